/*
 * Paysafe deposit screen: it supplies its layout and title and, on submit, sends the Paysafe
 * screen code, the parsed amount and the promo text to the listener.
 */
package ru.telnovel.betstand_android.payment_screen;

import ru.telnovel.betstand_android.R;

public class PaysafePayment extends DepositScreenBase {

    @Override
    protected void onSubmitClicked() {
        rootListener.onSubmitClick(
                PAYSAFE_SCREEN,
                Double.valueOf(depositAmount.getText().toString()),
                promoEdit.getText().toString() );
    }

    @Override
    protected int getLayoutId() {
        return R.layout.payment_paysafe;
    }

    @Override
    public String getTitle() {
        return "PaySafe";
    }
}
