/*
 * EcoPayz deposit screen: it supplies its layout and title and, on submit, sends the Eco screen
 * code, the parsed amount and the promo text to the listener.
 */
package ru.telnovel.betstand_android.payment_screen;

import ru.telnovel.betstand_android.R;

public class EcoPayment extends DepositScreenBase {

    @Override
    protected void onSubmitClicked() {
        rootListener.onSubmitClick(
                ECO_SCREEN,
                Double.valueOf(depositAmount.getText().toString()),
                promoEdit.getText().toString() );
    }



    @Override
    protected int getLayoutId() {
        return R.layout.payment_eco;
    }
    @Override
    public String getTitle() {
        return "EcoPayz";
    }

}
