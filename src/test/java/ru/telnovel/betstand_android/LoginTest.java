/*
 * Covers the Login screen and session persistence against the stub server. openLogin clicks the
 * toolbar's login button, pauses and stops the lobby and builds LoginActivity from the recorded
 * intent. loginAs submits the credentials, waits for that screen to finish and resumes the lobby
 * until the shared state reaches 2, logged in. restartApp re-runs the application's onCreate over
 * the saved settings and builds a new lobby, so auto-login and the persistence of logout can be
 * checked. All state is read from the ApplicationContext singleton.
 */
package ru.telnovel.betstand_android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.telnovel.betstand_android.TestSupport.*;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.telnovel.betstand_android.util.ApplicationUtil;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private ActivityController<MainActivity> lobby;

    @Before
    public void setUp() throws Exception {
        startServer();
        lobby = Robolectric.buildActivity(MainActivity.class).setup();
        waitForLoggedOutStart();
    }

    private LoginActivity openLogin() {
        lobby.get().findViewById(R.id.toolbar).findViewById(R.id.login_button).performClick();
        Intent intent = shadowOf(lobby.get()).getNextStartedActivity();
        // The lobby is stopped while the login screen is up, so its later restart and resume take
        // the return path a user would.
        lobby.pause().stop();
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private void submit(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_submit_button).performClick();
    }

    private void loginAsDemo() {
        loginAs("demo", "demo123");
    }

    private void loginAs(String user, String password) {
        LoginActivity login = openLogin();
        submit(login, user, password);
        // The login screen finishes only on success; the lobby picks up the new account only after
        // it is restarted and resumed.
        waitFor("login screen closed", login::isFinishing);
        lobby.restart().resume();
        waitFor("logged-in lobby", () -> authState() == 2);
    }

    /** Simulates a new process: the Application starts again over the saved settings. */
    private void restartApp() {
        // Replaces the lobby controller too, so later checks look at the new lobby rather than the
        // old one.
        ApplicationContext.getInstance().onCreate();
        lobby = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The seeded account logs in, the lobby shows it, a restart logs in by itself. */
    @Test
    public void loginShowsAccountAndIsRestoredOnRestart() {
        loginAsDemo();
        MainActivity main = lobby.get();
        // 100.0 is the demo account's seeded balance, formatted the way the app bar formats it.
        assertEquals(ApplicationUtil.getCurrencyFormat().format(100.0),
                ((TextView) main.findViewById(R.id.app_bar_balance)).getText().toString());
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertEquals("demo", ((TextView) nav.getHeaderView(0).findViewById(R.id.username)).getText().toString());
        // Item 1 of the drawer menu is the system group, whose items are checked in order.
        Menu system = nav.getMenu().getItem(1).getSubMenu();
        assertEquals("Deposit", system.getItem(0).getTitle().toString());
        assertEquals("Withdrawal", system.getItem(1).getTitle().toString());
        assertEquals("Support", system.getItem(2).getTitle().toString());

        restartApp();
        waitFor("auto-login", () -> authState() == 2);
        assertTrue(ApplicationContext.getInstance().applicationModel.isLoggedIn);
    }

    /** Login with a password holding &, # and +: the Login screen sends it intact and logs in. */
    @Test
    public void loginKeepsPasswordSymbols() throws Exception {
        // The account is registered directly on the server with a URL-encoded password, so only
        // the Login screen's own sending of &, # and + is under test.
        RegistrationTest.registerElsewhere("tide", "tide&pool#7+");
        loginAs("tide", "tide&pool#7+");
        assertEquals("tide", ApplicationContext.getInstance().applicationModel.username);
    }

    /** A wrong password and an empty username both show the server's message and keep the screen. */
    @Test
    public void refusedLoginShowsServerMessage() {
        LoginActivity login = openLogin();
        TextView error = login.findViewById(R.id.login_error);
        submit(login, "demo", "wrong");
        waitFor("error shown", () -> error.getText().length() > 0);
        assertEquals("Wrong login or password", error.getText().toString());
        // Submitting clears the previous error at once, so the empty check shows the message came
        // from the new answer and not the old one.
        submit(login, "", "demo123");
        assertEquals("", error.getText().toString());
        waitFor("error shown", () -> error.getText().length() > 0);
        assertEquals("Wrong login or password", error.getText().toString());
        assertFalse(login.isFinishing());
        // State 4 shows that each refused attempt ended logged out.
        assertEquals(4, authState());
    }

    /** The drawer's logout button logs out on the server and a restart stays logged out. */
    @Test
    public void logoutReturnsToLoggedOutAndRestartStaysThere() {
        loginAsDemo();
        NavigationView nav = lobby.get().findViewById(R.id.nav_view);
        // Logout runs on the server before the state reaches 4; the restart then reads the cleared
        // settings and stays logged out.
        nav.getHeaderView(0).findViewById(R.id.logout_button).performClick();
        waitFor("logged out", () -> authState() == 4);
        assertFalse(ApplicationContext.getInstance().applicationModel.isLoggedIn);

        restartApp();
        waitForLoggedOutStart();
        assertFalse(ApplicationContext.getInstance().applicationModel.isLoggedIn);
    }
}
