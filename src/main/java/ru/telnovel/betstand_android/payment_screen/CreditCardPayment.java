/*
 * Credit card deposit screen: it shows its own layout inside the shared deposit form and, on
 * submit, sends the credit card screen code, the amount typed and the promo text to the listener.
 */
package ru.telnovel.betstand_android.payment_screen;

import ru.telnovel.betstand_android.R;

public class CreditCardPayment extends DepositScreenBase {

    @Override
    protected void onSubmitClicked() {
        rootListener.onSubmitClick(
                CREDITCARD_SCREEN,
                Double.valueOf(depositAmount.getText().toString()),
                promoEdit.getText().toString()
        );
    }

    @Override
    protected int getLayoutId() {
        return R.layout.payment_creditcard;
    }

    @Override
    public String getTitle() {
        return "Credit Card";
    }



}
