/*
 * WebMoney deposit screen: it adds four image buttons for choosing a WebMoney type to the shared
 * deposit form. Tapping a button marks only that button as selected and stores the matching type
 * string. Submit is refused with a toast until a type is chosen, and then sends the type through
 * the four-argument listener call.
 */
package ru.telnovel.betstand_android.payment_screen;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.ArrayList;

import ru.telnovel.betstand_android.ApplicationContext;
import ru.telnovel.betstand_android.R;

public class WebMoneyPayment extends DepositScreenBase {

    /**
     * Type strings sent as the last argument of onSubmitClick, one per type button.
     */
    public static final String WEB_MONEY_CARD_Z = "webmoney_cz";
    public static final String WEB_MONEY_CARD_E = "webmoney_ce";
    public static final String WEB_MONEY_Z = "webmoney_pz";
    public static final String WEB_MONEY_E = "webmoney_pe";
    private ViewGroup rootView;
    private ArrayList<ImageButton> webMoneyTypeButtons = new ArrayList<>();
    /**
     * Null until a type button is tapped, and reset to null by each init.
     */
    private String selectedType;

    @Override
    protected void onSubmitClicked() {
        // The amount is already valid when submit is enabled, so the only extra check needed is
        // the type.
        if ( null == selectedType){
            Toast.makeText( ApplicationContext.getInstance(), "Please select Webmoney type", Toast.LENGTH_SHORT).show();
            return;
        }
        rootListener.onSubmitClick(
                WEBMONEY_SCREEN,
                Double.valueOf(depositAmount.getText().toString()),
                promoEdit.getText().toString(),
                selectedType
        );
    }


    @Override
    public void init(ViewGroup rootView) {
        super.init(rootView);
        this.rootView = rootView;
        // Cleared because a new view has none of its buttons selected, so a type chosen before
        // would not match the screen.
        selectedType = null;
        // The list is a field created once. Each init call empties it and adds the buttons of the new view.
        webMoneyTypeButtons.clear();
        webMoneyTypeButtons.add( (ImageButton) rootView.findViewById(R.id.deposit_wme_cards) );
        webMoneyTypeButtons.add( (ImageButton) rootView.findViewById(R.id.deposit_wmz_cards) );
        webMoneyTypeButtons.add( (ImageButton) rootView.findViewById(R.id.deposit_wme) );
        webMoneyTypeButtons.add( (ImageButton) rootView.findViewById(R.id.deposit_wmz) );
        for ( ImageButton b : webMoneyTypeButtons ){
            b.setOnClickListener(onTypeSelected);
        }
    }

    /**
     * One listener is shared by all four type buttons; the view id tells which one was tapped.
     */
    View.OnClickListener onTypeSelected = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageButton clicked = (ImageButton) v;
            // Clearing every button before selecting the tapped one leaves exactly one button
            // shown as selected.
            deselectAllTypes();
            clicked.setSelected(true);
            // Maps each button id to its type string: the two card buttons give the card types and
            // the other two give the plain types.
            switch ( v.getId() ){
                case R.id.deposit_wme:
                    selectedType = WEB_MONEY_E;
                    break;
                case R.id.deposit_wme_cards:
                    selectedType = WEB_MONEY_CARD_E;
                    break;
                case R.id.deposit_wmz:
                    selectedType = WEB_MONEY_Z;
                    break;
                case R.id.deposit_wmz_cards:
                    selectedType = WEB_MONEY_CARD_Z;
                    break;
            }
        }
    };

    /**
     * Works on the buttons added by the last init.
     */
    private void deselectAllTypes(){
        for (ImageButton b : webMoneyTypeButtons ){
            b.setSelected(false);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.payment_webmoney;
    }
    @Override
    public String getTitle() {
        return "Web Money";
    }
}
