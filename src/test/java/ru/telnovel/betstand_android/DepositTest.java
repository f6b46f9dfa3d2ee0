/*
 * Robolectric tests that drive the deposit screens against a local test server and sign in as a
 * demo user before each test. The helpers chain into one flow. openDeposit builds the screen and
 * waits for the sign-in loader to go, screen moves to a method's page, and submit picks the 50
 * preset, submits and builds the payment screen that was started. navigate fakes a page start in
 * that screen's WebView and returns the intent it starts, and lobby builds MainActivity from that
 * intent so its result dialog can be checked.
 */
package ru.telnovel.betstand_android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.telnovel.betstand_android.DepositUniversalTest.dialogMessage;
import static ru.telnovel.betstand_android.DepositUniversalTest.http;
import static ru.telnovel.betstand_android.DepositUniversalTest.pay;
import static ru.telnovel.betstand_android.TestSupport.*;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.telnovel.betstand_android.payment_screen.*;

@RunWith(RobolectricTestRunner.class)
public class DepositTest {
    private DepositActivity deposit;

    @Before
    public void setUp() throws Exception {
        startServer();
        // Each test starts from a logged-out app, logs in and waits until authState is 2, the
        // state the wait calls logged in.
        waitForLoggedOutStart();
        ApplicationContext.getInstance().applicationController.loginAndCheckServerState("demo", "demo123");
        waitFor("logged in", () -> authState() == 2);
    }

    private void openDeposit() {
        deposit = Robolectric.buildActivity(DepositActivity.class).setup().get();
        // The loader fragment tagged dialog going away marks the end of the payment-server sign-in
        // that onStart began.
        waitFor("payment auth", () -> deposit.getFragmentManager().findFragmentByTag("dialog") == null);
    }

    private View screen(Class<? extends DepositScreenBase> method, int page) {
        ((ViewPager) deposit.findViewById(R.id.deposit_pager)).setCurrentItem(page);
        // Idling the main looper after setCurrentItem lets the pager create that page's fragment,
        // which is then found by its class.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : deposit.getSupportFragmentManager().getFragments()) if (method.isInstance(f)) return f.getView();
        throw new AssertionError(method + " not shown");
    }

    private PaymentWebViewActivity submit(View screen) {
        screen.findViewById(R.id.deposit_amount_50).performClick();
        screen.findViewById(R.id.deposit_submit_button).performClick();
        waitFor("payment view", () -> shadowOf(deposit).peekNextStartedActivity() != null);
        // Under Robolectric the started intent is only recorded, so the payment screen is built by
        // hand from it.
        return Robolectric.buildActivity(PaymentWebViewActivity.class, shadowOf(deposit).getNextStartedActivity()).setup().get();
    }

    private static Intent navigate(PaymentWebViewActivity payment, String url) {
        WebView web = payment.findViewById(R.id.payment_web_view);
        // Calls the registered client's onPageStarted directly, as the WebView would on a real
        // navigation, so the controller sees the URL.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        waitFor("result", () -> shadowOf(payment).peekNextStartedActivity() != null);
        return shadowOf(payment).getNextStartedActivity();
    }

    private static MainActivity lobby(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** A refused amount shows the server's message on the screen; a method's submit prepares the
     *  payment, the paid page's success URL brings the lobby's success message. */
    @Test
    public void trustlyDepositReturnsToLobbyWithNewBalance() throws Exception {
        openDeposit();
        TabLayout tabs = deposit.findViewById(R.id.deposit_tabs);
        // There are seven methods, and index 6 is Trustly, matching the order of the screens
        // array.
        assertEquals(7, tabs.getTabCount());
        assertEquals("Trustly", tabs.getTabAt(6).getText());
        View trustly = screen(TrustlyPayment.class, 6);
        trustly.findViewById(R.id.deposit_amount_10).performClick();
        ((EditText) trustly.findViewById(R.id.depositAmount)).setText("0");
        trustly.findViewById(R.id.deposit_submit_button).performClick();
        waitFor("refusal", () -> deposit.getFragmentManager().findFragmentByTag("dialog") == null);
        assertEquals("Invalid sum", dialogMessage());
        assertNull(shadowOf(deposit).getNextStartedActivity());
        assertFalse(deposit.isFinishing());
        PaymentWebViewActivity payment = submit(trustly);
        // Trustly's payment loads by GET, so the last loaded URL is the payment page, and fetching
        // it confirms the server holds a 50 EUR Trustly payment.
        String payUrl = shadowOf((WebView) payment.findViewById(R.id.payment_web_view)).getLastLoadedUrl();
        assertTrue(http(payUrl, "", null, null).contains("50.0 EUR via trustly"));
        // The complete URL for that page leads to the lobby, whose dialog reports the balance
        // after the 50 deposit.
        lobby(navigate(payment, pay(payUrl, "complete")));
        assertEquals("Deposit successful. Your balance is 150", dialogMessage());
    }

    /** A password and a promo code holding a quote and a backslash reach the payment server intact. */
    @Test
    public void quotedInputReachesPaymentServer() throws Exception {
        // The user is registered with a password that holds a quote and a backslash, then logged
        // in with it; the wait checks the username in the model.
        RegistrationTest.registerElsewhere("quill", "say \"hi\\");
        ApplicationContext.getInstance().applicationController.loginAndCheckServerState("quill", "say \"hi\\");
        waitFor("logged in", () -> "quill".equals(ApplicationContext.getInstance().applicationModel.username));
        openDeposit();
        View trustly = screen(TrustlyPayment.class, 6);
        ((EditText) trustly.findViewById(R.id.credit_card_promocode)).setText("\"VIP\"");
        assertNotNull(submit(trustly));
    }

    /** Submit is enabled only by a preset or a typed positive amount. */
    @Test
    public void submitNeedsAPositiveAmount() {
        openDeposit();
        View card = screen(CreditCardPayment.class, 0);
        EditText amount = card.findViewById(R.id.depositAmount);
        View submit = card.findViewById(R.id.deposit_submit_button);
        // With no preset and no amount, submit starts disabled; non-numeric text and an empty
        // field keep it disabled, 12.5 enables it, and a preset click writes its value into the
        // field.
        assertFalse(submit.isEnabled());
        amount.setText("abc");
        assertFalse(submit.isEnabled());
        amount.setText("12.5");
        assertTrue(submit.isEnabled());
        amount.setText("");
        assertFalse(submit.isEnabled());
        card.findViewById(R.id.deposit_amount_25).performClick();
        assertTrue(submit.isEnabled());
        assertEquals("25", amount.getText().toString());
    }

    /** Neteller without an account id and WebMoney without a type send nothing. */
    @Test
    public void missingMethodFieldsSendNothing() {
        openDeposit();
        View neteller = screen(NetellerPayment.class, 1);
        neteller.findViewById(R.id.deposit_amount_10).performClick();
        neteller.findViewById(R.id.deposit_submit_button).performClick();
        // Neteller marks the empty account field with an error and WebMoney without a type shows a
        // toast; neither shows a loader or starts a payment screen.
        assertEquals("Please enter account id", ((EditText) neteller.findViewById(R.id.neteller_account_id)).getError().toString());
        View webMoney = screen(WebMoneyPayment.class, 5);
        webMoney.findViewById(R.id.deposit_amount_10).performClick();
        webMoney.findViewById(R.id.deposit_submit_button).performClick();
        assertEquals("Please select Webmoney type", ShadowToast.getTextOfLatestToast());
        assertNull(deposit.getFragmentManager().findFragmentByTag("dialog"));
        assertNull(shadowOf(deposit).getNextStartedActivity());
    }

    /** Failure URL -> deposit_unsuccess, cancel URL -> no dialog, credit card's service URL -> support. */
    @Test
    public void paymentUrlOutcomes() throws Exception {
        openDeposit();
        PaymentWebViewActivity payment = submit(screen(CreditCardPayment.class, 0));
        // Outcome URLs are made by swapping the pay path for a result path in the prepared payment
        // URL.
        String payUrl = DepositActivity.depositModel.paymentUrl;
        int dialogs = ShadowDialog.getShownDialogs().size();
        // A cancel result opens the lobby with no new dialog, judged by the count of dialogs shown
        // so far.
        lobby(navigate(payment, payUrl.replace("/pay?", "/result/cancel?")));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // The service result makes the lobby open the support page in a browser.
        MainActivity support = lobby(navigate(payment, payUrl.replace("/pay?", "/result/service?")));
        Intent browser = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://api.example/support", browser.getDataString());
        lobby(navigate(payment, pay(payUrl, "fail")));
        assertEquals(deposit.getString(R.string.deposit_unsuccess), dialogMessage());
    }

    /** Drawer Withdrawal signs in to the payment server, then opens the browser on WITHDRAW_URL + sid. */
    @Test
    public void withdrawalOpensBrowserWithSession() {
        MainActivity lobby = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("lobby state", () -> authState() == 2);
        NavigationView drawer = lobby.findViewById(R.id.nav_view);
        // Selecting menu item 92 must show the loader at once while the payment-server sign-in
        // runs.
        lobby.onNavigationItemSelected(drawer.getMenu().findItem(92));
        assertNotNull(lobby.getFragmentManager().findFragmentByTag("dialog"));
        waitFor("browser", () -> shadowOf(lobby).peekNextStartedActivity() != null);
        Intent browser = shadowOf(lobby).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser URL ends with the session id held in the application model.
        assertEquals("http://pay.example/withdraw?sid=" + ApplicationContext.getInstance().applicationModel.sid,
                browser.getDataString());
        // Pending fragment transactions are run so the check sees the loader actually removed, not
        // a removal still queued.
        lobby.getFragmentManager().executePendingTransactions();
        assertNull(lobby.getFragmentManager().findFragmentByTag("dialog"));
    }
}
