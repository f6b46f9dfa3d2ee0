/*
 * A deposit screen that lists the payment methods as tabs over one DepositController. onCreate
 * builds a fresh DepositModel in a static field, wires every method screen's events to the
 * controller and fills the pager. onStart begins the payment-server sign-in and onStop stops the
 * controller. The controller reports back through four callbacks: busy shows a non-cancelable
 * loader, ready hides it, an error shows its message, and a prepared payment opens
 * PaymentWebViewActivity, which reads the static model.
 */
package ru.telnovel.betstand_android;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;

import ru.telnovel.betstand_android.controller.DepositController;
import ru.telnovel.betstand_android.model.DepositModel;
import ru.telnovel.betstand_android.payment_screen.CreditCardPayment;
import ru.telnovel.betstand_android.payment_screen.DepositScreenBase;
import ru.telnovel.betstand_android.payment_screen.EcoPayment;
import ru.telnovel.betstand_android.payment_screen.NetellerPayment;
import ru.telnovel.betstand_android.payment_screen.PaysafePayment;
import ru.telnovel.betstand_android.payment_screen.SkrillPayment;
import ru.telnovel.betstand_android.payment_screen.TrustlyPayment;
import ru.telnovel.betstand_android.payment_screen.WebMoneyPayment;

/**
 * Deposit by payment method: one page per method, titled by the method. The controller signs in
 * to the payment server while the screen is started and fills the model that the payment web
 * view then opens.
 */
public class DepositActivity extends BaseActivity implements DepositController.onDepositControllerEvent {

    /**
     * Shared with PaymentWebViewActivity, which opens the payment this screen prepared.
     */
    public static DepositModel depositModel;

    private DepositController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deposit);
        // Replaced on every create, so a PaymentWebViewActivity started later reads the model of
        // the latest deposit screen.
        depositModel = new DepositModel();
        controller = new DepositController(depositModel);
        controller.setListener(this);
        // The array order fixes the tab positions: 0 is credit card and 6 is Trustly, which the
        // tests depend on.
        final DepositScreenBase[] screens = {new CreditCardPayment(), new NetellerPayment(), new SkrillPayment(),
                new EcoPayment(), new PaysafePayment(), new WebMoneyPayment(), new TrustlyPayment()};
        for (DepositScreenBase screen : screens) {
            // Every method screen reports to the same controller listener, so one controller
            // serves all tabs.
            screen.setListener(controller.onDepositScreenEvent);
        }
        ViewPager pager = (ViewPager) findViewById(R.id.deposit_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // The page at each position is the screen at the same array index, and its tab
                // title comes from that screen's getTitle.
                return screens[position];
            }

            @Override
            public int getCount() {
                return screens.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return screens[position].getTitle();
            }
        });
        ((TabLayout) findViewById(R.id.deposit_tabs)).setupWithViewPager(pager);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sign-in starts on every start, so coming back from the payment view signs in again.
        controller.startAuth();
    }

    @Override
    protected void onStop() {
        controller.stop();
        super.onStop();
    }

    @Override
    public void onBusy() {
        // Not cancelable, so the back key cannot close the loader while the controller works.
        showPreloader(false);
    }

    @Override
    public void onReady() {
        hidePreloader();
    }

    @Override
    public void onError(String message) {
        hidePreloader();
        // Close only dismisses the dialog; the screen stays open for another try.
        new AlertDialog.Builder(this, R.style.AlertDialogCustom).setMessage(message)
                .setPositiveButton(R.string.close, null).show();
    }

    @Override
    public void onOpenWebView() {
        hidePreloader();
        // The loader is hidden before the payment view starts, so it is not left behind on this
        // screen.
        startActivity(new Intent(this, PaymentWebViewActivity.class));
    }
}
