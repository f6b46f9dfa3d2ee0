/*
 * Drives the universal deposit screen from end to end against the stub server. setUp logs the demo
 * account in, taps the lobby's floating button and builds the deposit activity from the intent the
 * lobby recorded. Each test then plays the deposit page's script over plain HTTP: payment auth,
 * then a prepare of 50. It hands the returned success, failure and cancel URLs to the activity
 * before loading a result URL into its XWalkView. Outcomes are read from the shared
 * ApplicationContext model, from the dialog the lobby rebuilt by leave() shows, and from the
 * server's stored balance.
 */
package ru.telnovel.betstand_android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.telnovel.betstand_android.TestSupport.*;

import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.xwalk.core.XWalkView;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DepositUniversalTest {
    private DepositUniversal deposit;
    private XWalkView page;

    @Before
    public void setUp() throws Exception {
        // The server has to run before the lobby is built, since the lobby's start already checks
        // the server state; waitForLoggedOutStart lets that first start settle before the login
        // below.
        startServer();
        MainActivity lobby = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForLoggedOutStart();
        // Logs in through the shared application controller rather than the Login screen, then
        // waits for state 2 so the deposit screen opens for a logged-in account.
        ApplicationContext.getInstance().applicationController.loginAndCheckServerState("demo", "demo123");
        waitFor("logged in", () -> authState() == 2);
        lobby.findViewById(R.id.fab).performClick();
        // The floating button only records the intent it starts; building DepositUniversal from
        // that intent is what opens the screen with whatever extras the lobby set.
        deposit = Robolectric.buildActivity(DepositUniversal.class, shadowOf(lobby).getNextStartedActivity()).setup().get();
        page = deposit.findViewById(R.id.deposit_universal_view);
    }

    /** A request to the stand-in without following redirects: the Location, else the body. */
    static String http(String url, String body, String token, String uid) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a result endpoint's redirect target comes back as a
        // string that a test can load into the page itself.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        // Token and user id come from the same auth answer and are sent together; a null token
        // sends neither header.
        if (token != null) {
            c.setRequestProperty("X-Auth-Token", token);
            c.setRequestProperty("X-Auth-UserId", uid);
        }
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(UTF_8));
        String location = c.getHeaderField("Location");
        // The Location header wins when present; only otherwise is the response body read and
        // returned.
        return location != null ? location : new String(c.getInputStream().readAllBytes(), UTF_8);
    }

    /** Completes ("complete") or fails ("fail") the order of a payment page URL; returns the result URL. */
    static String pay(String payUrl, String how) throws Exception {
        // A URL holding /pay?... becomes /pay/complete?... or /pay/fail?...; the answer is the
        // Location the server redirects to, which is the page the browser would land on.
        return http(payUrl.replace("/pay?", "/pay/" + how + "?"), "", null, null);
    }

    /** Plays the page's script: payment auth and prepare of 50, then hands the URLs over; returns the payment URL. */
    private String prepareOnPage() throws Exception {
        // auth answers with data.sid and data.uid, which go to prepare as X-Auth-Token and
        // X-Auth-UserId; prepare's data.params carries the payment URL and the three result URLs.
        JSONObject auth = new JSONObject(http("http://pay.example/auth",
                "{\"login\":\"demo\",\"password\":\"demo123\"}", null, null)).getJSONObject("data");
        JSONObject params = new JSONObject(http("http://pay.example/prepare", "{\"paySystem\":\"universal\",\"sum\":\"50\"}",
                auth.getString("sid"), auth.getString("uid"))).getJSONObject("data").getJSONObject("params");
        // The result URLs are set before any result page is loaded, so that loading one of them is
        // what the activity reacts to in the tests below.
        deposit.setSuccessUrl(params.getString("successUrl"));
        deposit.setFailureUrl(params.getString("failureUrl"));
        deposit.setCancelUrl(params.getString("cancelUrl"));
        return params.getString("url");
    }

    private MainActivity leave() {
        // Back on the deposit screen starts the lobby with an intent carrying the outcome;
        // rebuilding MainActivity from that intent is what shows the dialog that dialogMessage
        // reads.
        deposit.onBackPressed();
        return Robolectric.buildActivity(MainActivity.class, shadowOf(deposit).getNextStartedActivity()).setup().get();
    }

    static String dialogMessage() {
        // Reads the newest dialog Robolectric recorded; a dialog must have been shown first, or
        // getLatestDialog returns null and this throws.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Paid deposit, balance check finds B+N, the lobby shows the new balance. */
    @Test
    public void paidDepositShowsNewBalanceOnLobby() throws Exception {
        // The page opens with the account's credentials and both script endpoints in its query.
        assertEquals("http://pay.example/universal?username=demo&password=demo123&authUrl=http://pay.example/auth"
                + "&paymentPrepareUrl=http://pay.example/prepare", page.getUrl());
        // The seeded 100 plus the 50 prepared gives 150; result=1 marks a completed order's result
        // page, and result=2 marks a failed one below.
        page.loadUrl(pay(prepareOnPage(), "complete"));
        assertTrue(page.getUrl().endsWith("&result=1"));
        waitFor("balance check", () -> ApplicationContext.getInstance().applicationModel.balance == 150);
        leave();
        assertEquals("Deposit successful. Your balance is 150", dialogMessage());
    }

    /** Success URL before the money arrived: the lobby says so and monitoring polls until the balance grows. */
    @Test
    public void moneyNotArrivedStartsBalanceMonitoring() throws Exception {
        String payUrl = prepareOnPage();
        // Counts every request finished on the main queue, so the wait below ends once the balance
        // check after the success URL has been answered.
        int[] answered = {0};
        ApplicationContext.getInstance().getMainRequestQueue().addRequestFinishedListener(r -> answered[0]++);
        // The success result is loaded directly, skipping /pay/complete, so the activity sees
        // success while the server balance is still 100.
        page.loadUrl(payUrl.replace("/pay?", "/result/success?"));
        waitFor("balance check", () -> answered[0] > 0);
        leave();
        assertEquals(ApplicationContext.getInstance().getString(R.string.deposit_success_but_money_dont_come), dialogMessage());
        waitFor("lobby state", () -> authState() == 2);
        // Only now is the order paid; moving the clock forward lets a delayed monitoring poll run
        // and find 150.
        pay(payUrl, "complete");
        advance(5000);
        waitFor("monitoring", () -> ApplicationContext.getInstance().applicationModel.balance == 150);
    }

    /** Failure URL loads the failed result page; the page's cancel URL returns with state cancel and no dialog. */
    @Test
    public void failedPaymentThenCancelReturnsWithoutDialog() throws Exception {
        String payUrl = prepareOnPage();
        page.loadUrl(pay(payUrl, "fail"));
        assertTrue(page.getUrl().endsWith("&result=2"));
        // The cancel URL finishes the deposit with state cancel; the lobby built from that intent
        // shows no dialog, and the failed order leaves the server balance at 100.
        page.loadUrl(payUrl.replace("/pay?", "/result/cancel?"));
        android.content.Intent back = shadowOf(deposit).getNextStartedActivity();
        assertEquals("cancel", back.getStringExtra("state"));
        Robolectric.buildActivity(MainActivity.class, back).setup();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(100.0, StubServer.balance("demo"), 0);
    }
}
