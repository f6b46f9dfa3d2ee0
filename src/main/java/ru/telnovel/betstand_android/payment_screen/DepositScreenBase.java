/*
 * Base fragment for the deposit screens. It inflates the subclass layout, wires the amount field,
 * the six preset amount buttons, the promo field and the submit button, and keeps submit enabled
 * only while the amount text parses to a positive number. Subclasses supply the layout, the title
 * and the submit handling, and report to the OnScreenEvent set with setListener. Every change to
 * the amount, whether typed or from a preset, goes through changeAmount, and then to the
 * onChangeAmount hook.
 */
package ru.telnovel.betstand_android.payment_screen;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ru.telnovel.betstand_android.R;

public class DepositScreenBase extends Fragment implements View.OnClickListener {


    /**
     * Screen codes passed as the first argument of OnScreenEvent.onSubmitClick, one per subclass,
     * so the listener can tell which payment method submitted.
     */
    public static final int CREDITCARD_SCREEN = 1;
    public static final int NETELLER_SCREEN = 2;
    public static final int SKRILL_SCREEN = 3;
    public static final int ECO_SCREEN = 4;
    public static final int PAYSAFE_SCREEN = 5;
    public static final int WEBMONEY_SCREEN = 6;
    public static final int TRUSTLY_SCREEN = 7;
    protected EditText depositAmount;
    protected EditText promoEdit;
    protected Button submitButton;
    /**
     * Subclasses call this in onSubmitClicked without a null check, so setListener must be called
     * before the user can press submit.
     */
    protected OnScreenEvent rootListener;

    public void setListener(OnScreenEvent listener){
        this.rootListener = listener;
    }

    /**
     * Keeps the submit button in step with the amount text on every edit, including edits made by
     * setText in onClick.
     */
    protected TextWatcher onAmountTextChange = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Empty text disables submit. Text that parses goes to changeAmount, which decides by
            // sign: "25" enables submit, "0" or "-5" disables it, and "1e3" parses to 1000.0 and
            // enables it. Text that does not parse, such as "1.2.3", throws and is caught below.
            if (s.length() > 0){
                try {
                    Double.valueOf(s.toString());
                    changeAmount(Double.valueOf(s.toString()));
                } catch ( Exception e){
                    submitButton.setEnabled(false);
                }
            } else {
                submitButton.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getLayoutId comes from the subclass; init runs on the inflated root before it is
        // returned, so all fields are set once the view exists.
        ViewGroup root = (ViewGroup) inflater.inflate(getLayoutId(), container, false);
        init( root );
        return root;
    }

    /**
     * Each layout returned by getLayoutId must contain all the ids looked up here, because the
     * results are used without null checks. Subclasses that override init call this first, so the
     * shared fields exist before they add their own.
     */
    public void init(ViewGroup rootView){
        depositAmount = (EditText) rootView.findViewById(R.id.depositAmount);
        depositAmount.addTextChangedListener( onAmountTextChange );
        rootView.findViewById(R.id.deposit_amount_10).setOnClickListener( this );
        rootView.findViewById(R.id.deposit_amount_25).setOnClickListener( this );
        rootView.findViewById(R.id.deposit_amount_50).setOnClickListener( this );
        rootView.findViewById(R.id.deposit_amount_100).setOnClickListener( this );
        rootView.findViewById(R.id.deposit_amount_300).setOnClickListener( this );
        rootView.findViewById(R.id.deposit_amount_500).setOnClickListener( this );
        promoEdit = (EditText) rootView.findViewById(R.id.credit_card_promocode);
        submitButton = (Button) rootView.findViewById(R.id.deposit_submit_button);
        // Submit starts disabled and is only enabled by changeAmount. Subclasses therefore parse
        // depositAmount in onSubmitClicked only after the text has parsed to a positive value.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmitClicked();
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * A preset button sets the amount directly and then writes it into the field. The setText
     * fires the text watcher, so changeAmount and onChangeAmount run twice for a single click, the
     * second time with the same value.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.deposit_amount_10:
                changeAmount(10.0);
                depositAmount.setText(String.valueOf(10));
                break;
            case R.id.deposit_amount_25:
                changeAmount(25.0);
                depositAmount.setText(String.valueOf(25));
                break;
            case R.id.deposit_amount_50:
                changeAmount(50.0);
                depositAmount.setText(String.valueOf(50));
                break;
            case R.id.deposit_amount_100:
                changeAmount(100.0);
                depositAmount.setText(String.valueOf(100));
                break;
            case R.id.deposit_amount_300:
                changeAmount(300.0);
                depositAmount.setText(String.valueOf(300));
                break;
            case R.id.deposit_amount_500:
                changeAmount(500.0);
                depositAmount.setText(String.valueOf(500));
                break;
        }
    }

    /**
     * Enables submit for amounts above zero and disables it for zero or less.
     */
    private void changeAmount( double amount ){
        if ( amount > 0 ){
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
        // Called for every amount, including zero or less, so an override sees values that left
        // submit disabled.
        onChangeAmount(amount);
    }

    protected void onChangeAmount( double amount ){

    }

    /**
     * Subclasses return the layout resource to inflate; it must contain the ids that init looks
     * up.
     */
    protected int getLayoutId() {
        return 0;
    }

    /**
     * Runs when the enabled submit button is clicked; subclasses read the fields here and call
     * rootListener.
     */
    protected void onSubmitClicked() {

    }

    public String getTitle(){
        return null;
    }

    /**
     * Three overloads: amount and promo for most screens, an extra wallet type for the WebMoney
     * screen, and account id and secure code for the Neteller screen.
     */
    public interface OnScreenEvent {
        void onSubmitClick( int screenId, double depositAmount, String promocode );
        void onSubmitClick( int screenId, double depositAmount, String promocode, String webmoneyWallet );
        void onSubmitClick( int screenId, String accountID, String secureCode, double depositAmount, String promocode );
    }
}
