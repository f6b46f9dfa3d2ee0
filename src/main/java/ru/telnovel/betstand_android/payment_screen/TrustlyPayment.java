/*
 * Trustly deposit screen: it supplies its layout and title and, on submit, sends the Trustly
 * screen code, the parsed amount and the promo text to the listener.
 */
package ru.telnovel.betstand_android.payment_screen;

import ru.telnovel.betstand_android.R;

public class TrustlyPayment extends DepositScreenBase {

    @Override
    protected void onSubmitClicked() {
        rootListener.onSubmitClick(
                TRUSTLY_SCREEN,
                Double.valueOf(depositAmount.getText().toString()),
                promoEdit.getText().toString()
                );
    }

    @Override
    protected int getLayoutId() {
        return R.layout.payment_trustly;
    }

    @Override
    public String getTitle() {
        return "Trustly";
    }

}
