/*
 * Tests the registration screen against the stub server. open() builds RegistrationActivity and
 * waits until the country spinner holds the five countries loaded for it. The type helpers
 * reproduce user typing by focusing the field first, so the screen's live checks run. A username
 * or email live check counts as over once its row layout holds exactly one child, which
 * typeChecked waits for. Results are read from field errors, the green tint on a field's underline
 * and dialogs. registerElsewhere posts a registration straight to the server, so a login can be
 * taken outside the screen.
 */
package ru.telnovel.betstand_android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.telnovel.betstand_android.TestSupport.*;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.graphics.drawable.NinePatchDrawable;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.telnovel.betstand_android.util.ApplicationUtil;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private RegistrationActivity reg;

    @Before
    public void setUp() throws Exception {
        startServer();
    }

    private Spinner open(Intent intent) {
        reg = Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
        Spinner countries = reg.findViewById(R.id.countrySpinner);
        // The country list loads asynchronously; the wait ends when all five entries are in the
        // spinner.
        waitFor("country list", () -> countries.getCount() == 5);
        return countries;
    }

    private EditText field(int id) {
        return reg.findViewById(id);
    }

    /** Types into a field as the user does: the field has focus first (the shadow keeps its own focus). */
    private void type(int id, String text) {
        // requestFocus alone does not change the focus the activity's shadow reports, so both are
        // set, and setText comes last so the screen sees this field as focused when the text
        // changes.
        field(id).requestFocus();
        shadowOf(reg).setCurrentFocus(field(id));
        field(id).setText(text);
    }

    /** Types a username or email and waits for its live check to end. */
    private void typeChecked(int id, int row, String text) {
        type(id, text);
        LinearLayout layout = reg.findViewById(row);
        waitFor("check of " + text, () -> layout.getChildCount() == 1);
    }

    private void submit() {
        reg.findViewById(R.id.reg_done_button).performClick();
    }

    private String error(int id) {
        // getError is null for a field with no error, and null is returned then so tests can
        // assertNull.
        CharSequence e = ((TextView) reg.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    /** The tint the activity puts on the field's background (the theme's nine-patch underline). */
    private boolean green(int id) {
        // The background wraps the theme's nine-patch underline; green means its paint carries a
        // filter equal to a fresh SRC_ATOP filter of colorAccentGreen.
        Drawable line = ((DrawableWrapper) field(id).getBackground()).getDrawable().getCurrent();
        return new PorterDuffColorFilter(reg.getResources().getColor(R.color.colorAccentGreen), PorterDuff.Mode.SRC_ATOP)
                .equals(((NinePatchDrawable) line).getPaint().getColorFilter());
    }

    /** From the lobby's Registration button to the lobby showing the new account logged in. */
    @Test
    public void registrationEndsLoggedInOnLobby() {
        ActivityController<MainActivity> lobby = Robolectric.buildActivity(MainActivity.class).setup();
        waitForLoggedOutStart();
        lobby.get().findViewById(R.id.toolbar).findViewById(R.id.registration_button).performClick();
        Intent intent = shadowOf(lobby.get()).getNextStartedActivity();
        lobby.pause().stop();
        Spinner countries = open(intent);
        // Germany is the first entry, so the server's country order reaches the spinner unchanged.
        assertEquals("Germany", countries.getAdapter().getItem(0));

        typeChecked(R.id.reg_username, R.id.reg_username_layout, "newbie");
        type(R.id.reg_firstname, "New");
        type(R.id.reg_lastname, "Bie");
        typeChecked(R.id.reg_email, R.id.reg_email_layout, "newbie@mail.example");
        type(R.id.reg_password, "secret1");
        type(R.id.reg_password_confirm, "secret1");
        reg.findViewById(R.id.reg_birthdate_button).performClick();
        // advance(0) runs posted work so the date dialog is shown; its positive button accepts the
        // date the picker opens with.
        advance(0);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The selection is handled through posted work, which advance(0) runs before the policy
        // box is ticked.
        countries.setSelection(2);
        advance(0);
        reg.findViewById(R.id.reg_policy_checkbox).performClick();
        submit();
        waitFor("registration screen closed", reg::isFinishing);

        // The new username is saved under betstand_settings; the lobby resumed below logs that
        // account in, and a new account's balance shows as 0.
        assertEquals("newbie", reg.getSharedPreferences("betstand_settings", Context.MODE_PRIVATE).getString("username", ""));
        lobby.restart().resume();
        waitFor("logged-in lobby", () -> authState() == 2);
        assertTrue(ApplicationContext.getInstance().applicationModel.isLoggedIn);
        assertEquals(ApplicationUtil.getCurrencyFormat().format(0.0),
                ((TextView) lobby.get().findViewById(R.id.app_bar_balance)).getText().toString());
        NavigationView nav = lobby.get().findViewById(R.id.nav_view);
        assertEquals("newbie", ((TextView) nav.getHeaderView(0).findViewById(R.id.username)).getText().toString());
    }

    /** Live checks: length, taken and free username; email format and taken email. */
    @Test
    public void liveChecksMarkUsernameAndEmail() {
        open(null);
        // Two characters fail the length rule without waiting for a check; demo is taken; a free
        // name clears the error and turns the underline green.
        type(R.id.reg_username, "ab");
        assertEquals(reg.getString(R.string.reg_username_error_length), error(R.id.reg_username));
        typeChecked(R.id.reg_username, R.id.reg_username_layout, "demo");
        assertEquals(reg.getString(R.string.reg_username_error_exist), error(R.id.reg_username));
        typeChecked(R.id.reg_username, R.id.reg_username_layout, "fresh1");
        assertNull(error(R.id.reg_username));
        assertTrue(green(R.id.reg_username));
        type(R.id.reg_email, "bad@");
        assertEquals(reg.getString(R.string.reg_email_wrong_format), error(R.id.reg_email));
        typeChecked(R.id.reg_email, R.id.reg_email_layout, "demo@mail.example");
        assertEquals(reg.getString(R.string.reg_email_exist), error(R.id.reg_email));
    }

    /** tryRegister's checks in order, each on its own field, then the server's refusal in a dialog. */
    @Test
    public void submitWalksChecksInOrderThenShowsServerRefusal() throws Exception {
        // A first screen gets a country picked, then a fresh screen is opened and used below, and
        // the country check later rejects that fresh screen's starting selection.
        open(null).setSelection(1);
        advance(0);
        Spinner countries = open(null);
        submit();
        assertEquals(reg.getString(R.string.reg_username_unfilled), error(R.id.reg_username));
        field(R.id.reg_username).setText("fresh1");
        submit();
        assertEquals(reg.getString(R.string.reg_email_unfilled), error(R.id.reg_email));
        field(R.id.reg_email).setText("fresh@mail.example");
        submit();
        // The username is filled but not yet live-checked, so submit marks it please wait...
        // instead of passing it.
        assertEquals("please wait...", error(R.id.reg_username));
        typeChecked(R.id.reg_username, R.id.reg_username_layout, "fresh1");
        submit();
        assertEquals(reg.getString(R.string.reg_firstname_unfilled), error(R.id.reg_firstname));
        field(R.id.reg_firstname).setText("Fresh");
        submit();
        assertEquals(reg.getString(R.string.reg_lastname_unfilled), error(R.id.reg_lastname));
        field(R.id.reg_lastname).setText("One");
        submit();
        assertEquals("please wait...", error(R.id.reg_email));
        typeChecked(R.id.reg_email, R.id.reg_email_layout, "fresh@mail.example");
        field(R.id.reg_password).setText("12345");
        submit();
        assertEquals(reg.getString(R.string.reg_password_unvalid_length), error(R.id.reg_password));
        field(R.id.reg_password).setText("secret1");
        field(R.id.reg_password_confirm).setText("secret2");
        submit();
        assertEquals(reg.getString(R.string.reg_password_doesnt_math), error(R.id.reg_password_confirm));
        field(R.id.reg_password_confirm).setText("secret1");
        submit();
        assertEquals(reg.getString(R.string.reg_birthdate_unfilled), error(R.id.reg_birthdate_button));
        // A date 17 years back is flagged when set and is also cleared, so the next submit reports
        // the birthdate as unfilled.
        Calendar under18 = Calendar.getInstance();
        under18.add(Calendar.YEAR, -17);
        reg.onDateSet(null, under18.get(Calendar.YEAR), under18.get(Calendar.MONTH), under18.get(Calendar.DAY_OF_MONTH));
        assertEquals(reg.getString(R.string.reg_birthdate_unvalid), error(R.id.reg_birthdate_button));
        submit();
        assertEquals(reg.getString(R.string.reg_birthdate_unfilled), error(R.id.reg_birthdate_button));
        // The month is zero-based, as in Calendar, so 0 is January; 1990 passes the age check.
        reg.onDateSet(null, 1990, 0, 1);
        submit();
        // A rejected country shows as the accent colour on the selected row's text rather than as
        // a field error.
        TextView countryRow = countries.getSelectedView().findViewById(R.id.countrySpinnerItemText);
        assertEquals(reg.getResources().getColor(R.color.colorAccent), countryRow.getCurrentTextColor());
        countries.setSelection(1);
        advance(0);
        submit();
        assertEquals(reg.getString(R.string.reg_policy_unchecked), error(R.id.reg_policy_checkbox));
        reg.findViewById(R.id.reg_policy_checkbox).performClick();
        // The username passed its live check earlier, so only the server's answer at submit finds
        // it taken; the refusal shows in an AlertDialog and the screen stays open.
        registerElsewhere("fresh1", "other1");
        submit();
        waitFor("refusal dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Login is already taken", message.getText().toString());
        assertFalse(reg.isFinishing());
    }

    /** Another client takes the login between the live check and the submit. */
    static void registerElsewhere(String login, String password) throws Exception {
        // Posts form fields named data[login], data[password] and data[email]; the password is
        // URL-encoded so &, # and + reach the server intact, and a 200 answer is required.
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.example/account/register").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("data[login]=" + login + "&data[password]=" + URLEncoder.encode(password, "UTF-8") + "&data[email]=other@mail.example").getBytes());
        }
        assertEquals(200, c.getResponseCode());
    }
}
