package ru.telnovel.betstand_android;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.telnovel.betstand_android.TestSupport.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.telnovel.betstand_android.model.ApplicationModel;
import ru.telnovel.betstand_android.util.ApplicationUtil;
import ru.telnovel.betstand_android.util.DownloadFile;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LobbyTest {
    @Before
    public void setUp() throws Exception {
        startServer();
    }

    /** A first start stays initializing, then is logged out after its 1 s delay. */
    @Test
    public void firstStartEndsLoggedOut() {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, authState());
        waitForLoggedOutStart();
    }

    /** A start with the seeded account saved logs in and shows its balance and name. */
    @Test
    public void savedAccountStartsLoggedIn() {
        MainActivity a = startWithSavedAccount().get();
        assertEquals(ApplicationUtil.getCurrencyFormat().format(StubServer.seedBalance), text(a.getWindow().getDecorView(), R.id.app_bar_balance));
        assertEquals(StubServer.seedLogin, text(nav(a).getHeaderView(0), R.id.username));
    }

    /** The drawer lists games.xml's categories, a chosen one shows its games in order, a tapped
     *  game shows Play/Demo, keeps them on a second tap and closes the row opened before (also a reused
     *  row after a category switch), and recreation keeps the category. */
    @Test
    public void lobbyShowsChosenCategory() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Menu categories = categories(c.get());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < categories.size(); i++) names.add(categories.getItem(i).getTitle().toString());
        assertEquals(asList("Popular", "Slots", "Table games", "Equal games"), names);

        c.get().onNavigationItemSelected(categories.findItem(3));
        List<String> tableGames = asList("Blackjack", "Roulette", "Three Card Poker");
        assertEquals(tableGames, shownGames(c.get()));
        RecyclerView grid = c.get().findViewById(R.id.my_recycler_view);
        View first = grid.getChildAt(0), second = grid.getChildAt(1);
        first.findViewById(R.id.game_image).performClick();
        assertOpen(first, true);
        first.findViewById(R.id.game_label).performClick();
        assertOpen(first, true);
        second.findViewById(R.id.game_image).performClick();
        assertOpen(first, false);
        assertOpen(second, true);

        c.recreate();
        assertEquals(tableGames, shownGames(c.get()));

        // The grid reuses the opened row's view for the first game of the next category.
        grid = c.get().findViewById(R.id.my_recycler_view);
        grid.getChildAt(0).findViewById(R.id.game_image).performClick();
        c.get().onNavigationItemSelected(categories(c.get()).findItem(2));
        assertEquals(asList("Gold Slots", "Fruit Slots"), shownGames(c.get()));
        first = grid.getChildAt(0);
        first.findViewById(R.id.game_image).performClick();
        assertOpen(first, true);
    }

    /** Drawer Support and a lobby intent with state=service open CONTACT_PAGE in the browser;
     *  state=success shows its message. */
    @Test
    public void supportOpensContactPage() {
        String page = (String) ApplicationContext.getInstance().getConfigModel(true).get("CONTACT_PAGE");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.onNavigationItemSelected(nav(a).getMenu().getItem(1).getSubMenu().findItem(93));
        assertBrowserOn(page, a);

        MainActivity service = Robolectric.buildActivity(MainActivity.class, lobbyIntent("service", null)).setup().get();
        assertBrowserOn(page, service);

        Robolectric.buildActivity(MainActivity.class, lobbyIntent("success", "Deposit done")).setup();
        assertEquals("Deposit done", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
    }

    /** Back on the lobby with the server down, the failure's message is shown; Retry after the
     *  server is back completes the state check and closes the dialog. */
    @Test
    public void connectionErrorIsRetried() throws Exception {
        ActivityController<MainActivity> c = startWithSavedAccount();
        int[] failures = {0};
        ApplicationContext.getInstance().applicationModel.addListener(ApplicationModel.ON_CONNECTION_ERROR, event -> failures[0]++);
        StubServer.stop();
        c.pause().stop().restart().resume();
        // The balance request fails once; the sync's list request is reported by its queue and by its own error handler.
        waitFor("the state check's and the sync's failures", () -> failures[0] == 3);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Cannot connect to Internet. Please check your connection.",
                text(dialog.getWindow().getDecorView(), android.R.id.message));

        StubServer.start();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("state check after retry", () -> authState() == 2);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The manifest's receiver for PACKAGE_REPLACED starts the lobby for this package only. */
    @Test
    public void packageReplacedStartsLobby() throws Exception {
        Application app = ApplicationContext.getInstance();
        broadcastReplaced(app, "com.other.app");
        assertNull(shadowOf(app).getNextStartedActivity());
        broadcastReplaced(app, app.getPackageName());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** DownloadFile writes the served file's bytes to external storage under the given name;
     *  a file the server lacks gives an error instead of null. */
    @Test
    public void downloadFileWritesBytes() throws Exception {
        byte[] served = Files.readAllBytes(new File("src/main/assets/update.xml").toPath());
        File out = new File(Environment.getExternalStorageDirectory(), "update-copy.xml");
        assertNull(new DownloadFile("update-copy.xml").execute("http://files.example/download_a/update.xml").get(10, TimeUnit.SECONDS));
        assertArrayEquals(served, Files.readAllBytes(out.toPath()));
        assertNotNull(new DownloadFile("gone.xml").execute("http://files.example/download_a/gone.xml").get(10, TimeUnit.SECONDS));
    }

    private static ActivityController<MainActivity> startWithSavedAccount() {
        ApplicationContext.getInstance().applicationController.sharedManager.applyAuthData(StubServer.seedLogin, StubServer.seedPassword);
        ApplicationContext.getInstance().onCreate();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("logged-in state", () -> authState() == 2);
        return c;
    }

    private static void broadcastReplaced(Application app, String pkg) throws Exception {
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + pkg));
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(replaced, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, replaced);
    }

    private static Intent lobbyIntent(String state, String message) {
        return new Intent(ApplicationContext.getInstance(), MainActivity.class).putExtra("state", state).putExtra("message", message);
    }

    private static void assertBrowserOn(String url, MainActivity a) {
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
    }

    private static void assertOpen(View row, boolean open) {
        assertEquals(open ? View.VISIBLE : View.GONE, row.findViewById(R.id.play_button).getVisibility());
        assertEquals(open ? View.VISIBLE : View.GONE, row.findViewById(R.id.demo_button).getVisibility());
        assertEquals(open ? View.GONE : View.VISIBLE, row.findViewById(R.id.game_label).getVisibility());
    }

    private static List<String> shownGames(MainActivity a) {
        RecyclerView grid = a.findViewById(R.id.my_recycler_view);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) titles.add(text(grid.getChildAt(i), R.id.game_label));
        return titles;
    }

    private static Menu categories(MainActivity a) {
        return nav(a).getMenu().getItem(0).getSubMenu();
    }

    private static NavigationView nav(MainActivity a) {
        return a.findViewById(R.id.nav_view);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
