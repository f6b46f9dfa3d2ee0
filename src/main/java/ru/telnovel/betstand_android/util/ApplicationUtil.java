/*
 * Lazily builds one currency formatter for the default locale, set to euros, and returns that same
 * instance on later calls.
 */
package ru.telnovel.betstand_android.util;

import java.text.NumberFormat;
import java.util.Currency;

public class ApplicationUtil {
    private static NumberFormat _currencyFormat;

    public static NumberFormat getCurrencyFormat(){
        if(_currencyFormat == null){
            _currencyFormat = NumberFormat.getCurrencyInstance();
            _currencyFormat.setCurrency(Currency.getInstance("EUR"));
        }
        return _currencyFormat;
    }
}
