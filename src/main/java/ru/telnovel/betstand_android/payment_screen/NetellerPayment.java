/*
 * Neteller deposit screen: it adds an account id field and a secure code field to the shared
 * deposit form. On submit it checks that both are filled before it sends them with the amount and
 * promo text through the five-argument listener call.
 */
package ru.telnovel.betstand_android.payment_screen;

import android.view.ViewGroup;
import android.widget.EditText;

import ru.telnovel.betstand_android.R;

public class NetellerPayment extends DepositScreenBase {

    private ViewGroup rootView;
    private EditText accountId;
    private EditText secureCode;


    @Override
    public void init(ViewGroup rootView) {
        // The base init must run first because it sets depositAmount, promoEdit and the submit
        // button that onSubmitClicked reads.
        super.init(rootView);
        this.rootView = rootView;
        accountId = (EditText) this.rootView.findViewById( R.id.neteller_account_id );
        secureCode = (EditText) this.rootView.findViewById(R.id.neteller_secure_code);
    }

    @Override
    protected void onSubmitClicked() {
        // Checks run in order and stop at the first empty field, so the secure code error only
        // appears once an account id is present.
        if ( accountId.length() == 0 ) {
            accountId.setError("Please enter account id");
            return;
        }
        if ( secureCode.length() == 0 ) {
            secureCode.setError( "Please enter secure code" );
            return;
        }
        rootListener.onSubmitClick(
                NETELLER_SCREEN,
                accountId.getText().toString(),
                secureCode.getText().toString(),
                Double.valueOf(depositAmount.getText().toString()),
                promoEdit.getText().toString() );


    }

    @Override
    protected int getLayoutId() {
        return R.layout.payment_neteller;
    }

    @Override
    public String getTitle() {
        return "Neteller";
    }

}
