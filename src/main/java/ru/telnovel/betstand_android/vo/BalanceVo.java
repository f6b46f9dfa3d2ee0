/*
 * Immutable pair of a currency string and an amount, set once in the constructor and read through
 * getters.
 */
package ru.telnovel.betstand_android.vo;

public class BalanceVo {
    public String getCurrency() {
        return currency;
    }

    private String currency;

    public double getValue() {
        return value;
    }

    private double value;

    public BalanceVo(String currency, double value){
        this.currency = currency;
        this.value = value;
    }
}
