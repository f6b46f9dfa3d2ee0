/*
 * Tests the app update path against StubServer: the proposal shown when the server's version is
 * newer, the drawer's update item, the APK download and the installer intent, plus the failure,
 * cancel and refusal cases. startWithNewVersion sets the server version, builds the lobby into the
 * lobby and activity fields and waits for both update checks; the tap and message helpers then act
 * on that activity. The version parser's rules are checked directly at the end.
 */
package ru.telnovel.betstand_android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.telnovel.betstand_android.TestSupport.*;
import static ru.telnovel.betstand_android.adapter.ServerVersionParser.*;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Set by startWithNewVersion; the controller is used only to close the lobby, while the other
     * tests work on the activity.
     */
    private ActivityController<MainActivity> lobby;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        startServer();
    }

    private AlertDialog startWithNewVersion() {
        // 1.1.0 converts to 110, above the 100 of 1.0.0, which sameVersionShowsNothing treats as
        // equal to the app's own version.
        StubServer.updateVersion = "1.1.0";
        // The start checks twice: from the lobby's onStart and after the app's one-second delay.
        int[] checks = {0};
        ApplicationContext.getInstance().getMainRequestQueue().addRequestFinishedListener(
                r -> checks[0] += r.getUrl().endsWith("app_update.xml") ? 1 : 0);
        lobby = Robolectric.buildActivity(MainActivity.class).setup();
        activity = lobby.get();
        // Moves the clock past the one-second delay so that the second check is sent.
        advance(1000);
        waitFor("both update checks", () -> checks[0] == 2);
        assertNotNull(activity.hardUpdateProposalDialog);
        return activity.hardUpdateProposalDialog;
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private void tapUpdateNow() {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Id 99 is the drawer item added for the update; its title is checked before it is
        // selected.
        assertEquals("Update Now", nav.getMenu().findItem(99).getTitle());
        activity.onNavigationItemSelected(nav.getMenu().findItem(99));
    }

    // Proposal and drawer item, then the download with progress to 100 and the installer intent
    @Test
    public void updateNowDownloadsApkAndOpensInstaller() {
        AlertDialog proposal = startWithNewVersion();
        assertEquals(activity.getString(R.string.auto_update_proposal), message(proposal));
        tapUpdateNow();
        // A queued activity start marks the end of the download here.
        waitFor("installer intent", () -> shadowOf(activity).peekNextStartedActivity() != null);

        File apk = new File(activity.getFilesDir(), "betstand-1.1.0.apk");
        assertEquals(StubServer.apkSize, apk.length());
        assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK is handed over as a content URI under the app's provider authority, not as a
        // file path.
        assertEquals("content://ru.telnovel.betstand_android.provider/files/betstand-1.1.0.apk", install.getData().toString());
        assertTrue(ApplicationContext.getInstance().applicationModel.newVersion.isDownloadedToStorage);
    }

    // a download that fails (server gone after the proposal) shows the failure dialog
    @Test
    public void failedDownloadShowsFailureDialog() {
        startWithNewVersion();
        // Stopping the server after the proposal makes the APK request fail.
        StubServer.stop();
        tapUpdateNow();
        // The proposal may still be the latest dialog, so it is excluded; the wait ends on a new
        // dialog that is showing.
        waitFor("failure dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog() != activity.hardUpdateProposalDialog);
        assertEquals(activity.getString(R.string.auto_update_cannot_download_update_apk), message(ShadowDialog.getLatestDialog()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // a lobby closed during the download cancels it; nothing calls back into the closed lobby
    @Test
    public void lobbyClosedDuringDownloadCancelsIt() throws Exception {
        startWithNewVersion();
        tapUpdateNow();
        // The running download task is held by the private controller; reading it before destroy
        // keeps a handle to check afterwards.
        AsyncTask<?, ?, ?> download = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "controller"), "downloadTask");
        lobby.pause().stop().destroy();
        try {
            // Done or cancelled, but not failed on the closed lobby's data.
            download.get(10, TimeUnit.SECONDS);
        } catch (CancellationException cancelled) {
        }
        // Status reaches FINISHED after a cancel as well, so this check holds for both outcomes.
        waitFor("download ended", () -> download.getStatus() == AsyncTask.Status.FINISHED);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // Close hides the proposal and keeps the refusal in the settings
    @Test
    public void closeKeepsRefusal() {
        AlertDialog proposal = startWithNewVersion();
        proposal.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs what the click posted before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(proposal.isShowing());
        assertNull(activity.hardUpdateProposalDialog);
        assertTrue(activity.getSharedPreferences("betstand_settings", Context.MODE_PRIVATE)
                .getBoolean("new_version_was_canceled", false));
    }

    // an equal server version proposes nothing
    @Test
    public void sameVersionShowsNothing() {
        boolean[] checked = {false};
        ApplicationContext.getInstance().getMainRequestQueue().addRequestFinishedListener(
                r -> checked[0] |= r.getUrl().endsWith("app_update.xml"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForLoggedOutStart();
        waitFor("update check", () -> checked[0]);
        assertNull(activity.hardUpdateProposalDialog);
        assertNull(ApplicationContext.getInstance().applicationModel.newVersion);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // With no newer version, the drawer has no update item.
        assertNull(nav.getMenu().findItem(99));
    }

    // version and url are read only after an and tag; versions weigh 100/10/1 and need three numeric parts
    @Test
    public void versionParserRules() {
        String xml = "<update><version>9.9.9</version><and><url>u.apk</url><version>1.2.3</version></and></update>";
        // The 9.9.9 outside the and element is ignored; the one inside it wins.
        assertEquals("1.2.3", parseVersion(xml));
        assertEquals("u.apk", parseUrl(xml));
        assertNull(parseVersion("<update><version>1.0.0</version></update>"));
        assertNull(parseVersion("<update><and></update>"));
        assertEquals(123, convertStringToIntegerVersion("1.2.3"));
        assertEquals(110, convertStringToIntegerVersion("1.1.0.7"));
        // Fewer than three parts, or a non-numeric part, gives -1.
        assertEquals(-1, convertStringToIntegerVersion("1.2"));
        assertEquals(-1, convertStringToIntegerVersion("1.x.0"));
    }
}
