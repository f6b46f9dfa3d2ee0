/*
 * Tests opening games from the lobby grid against the stub server. tap() scrolls the grid to a
 * tile, opens it and presses Play or Demo, and follow() builds the GameActivity from the intent
 * the lobby recorded. loadedUrl waits for the game WebView's URL and then reports the page as
 * finished by hand. Server-side effects are read back through openGames(), which fills a config
 * URL template with the session's sid and uid and fetches it directly. State lives in the shared
 * ApplicationContext singleton, so logIn() and the application's onCreate() change what later
 * lobbies see.
 */
package ru.telnovel.betstand_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.telnovel.betstand_android.TestSupport.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.telnovel.betstand_android.model.ApplicationModel;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    private MainActivity lobby;

    @Before
    public void setUp() throws Exception {
        startServer();
        lobby = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForLoggedOutStart();
    }

    private static ApplicationModel app() {
        return ApplicationContext.getInstance().applicationModel;
    }

    private static String get(String template, Object... args) throws Exception {
        // Config entries are MessageFormat patterns: args fill {0}, {1} and so on in order, so a
        // session URL gets sid, then uid.
        String url = MessageFormat.format((String) ApplicationContext.getInstance().getConfigModel(true).get(template), args);
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The stand-in's list of the session's open games. */
    private static String openGames() throws Exception {
        // A session with no open game answers exactly {"status":"ok"}; open games appear as GID
        // and GAME_NAME entries, which the tests match against.
        return get("GET_SESSIONS_URL_TEMPLATE", app().sid, app().uid);
    }

    private void logIn() {
        ApplicationContext.getInstance().applicationController.loginAndCheckServerState("demo", "demo123");
        waitFor("logged in", () -> authState() == 2);
    }

    /** Taps the lobby tile at the position (category 1: roulette, gold_slots, dice), then its button. */
    private GameActivity tap(int position, int buttonId) {
        RecyclerView grid = (RecyclerView) lobby.findViewById(R.id.my_recycler_view);
        // RecyclerView binds holders only for laid-out positions, so the tile is scrolled into
        // range and awaited before its holder is read.
        grid.scrollToPosition(position);
        waitFor("tile " + position, () -> grid.findViewHolderForAdapterPosition(position) != null);
        View tile = grid.findViewHolderForAdapterPosition(position).itemView;
        // The image click opens the row so that its Play and Demo buttons are shown, and only then
        // is the button clicked.
        tile.findViewById(R.id.game_image).performClick();
        tile.findViewById(buttonId).performClick();
        return follow(lobby);
    }

    private static GameActivity follow(MainActivity from) {
        // getNextStartedActivity consumes the recorded intent; the assertion fails early if the
        // lobby started anything other than a game screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(GameActivity.class, intent).setup().get();
    }

    private static WebView webView(GameActivity game) {
        return (WebView) game.findViewById(R.id.game_web_view);
    }

    private static String loadedUrl(GameActivity game) {
        WebView web = webView(game);
        // Robolectric's WebView records the URL but loads nothing, so onPageFinished is called by
        // hand to run the activity's page-finished handling.
        waitFor("game url", () -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        return url;
    }

    // Demo of each kind loads its template's URL with the stand-in's gid, in a wide viewport when
    // tagged; a logged-out Play is a demo.
    @Test
    public void demoOfEachKindAndLoggedOutPlay() {
        GameActivity roulette = tap(0, R.id.demo_button);
        assertEquals("http://api.example/html/roulette/demo?gid=5001", loadedUrl(roulette));
        assertEquals("http://api.example/betsoft/demo?game=1201", loadedUrl(tap(1, R.id.demo_button)));
        // Play while logged out still yields a demo URL, and only dice, the wide-viewport game,
        // turns on wide viewport.
        GameActivity dice = tap(2, R.id.play_button);
        assertEquals("http://api.example/ns/dice/index.html?gid=ns-demo-5002", loadedUrl(dice));
        assertEquals(false, webView(roulette).getSettings().getUseWideViewPort());
        assertEquals(true, webView(dice).getSettings().getUseWideViewPort());
    }

    // A logged-in Play of each kind creates a real game on the stand-in and loads its real URL;
    // back or the close control ends it there and finishes the screen.
    @Test
    public void realPlayOfEachKindThenClose() throws Exception {
        logIn();
        // Each row pairs the expected real URL with the fragment the server lists for the created
        // game; gids follow creation order, 5001 to 5003, so the row order matters.
        String[][] kinds = {
                {"http://api.example/html/roulette/real?gid=5001", "\"GID\":5001,\"GAME_NAME\":\"roulette\""},
                {"http://api.example/betsoft/real?gid=5002&game=1201", "\"GID\":5002,\"GAME_NAME\":\"gold_slots\""},
                {"http://api.example/ns/dice/index.html?gid=ns-5003", "\"GID\":5003,\"GAME_NAME\":\"dice\""}};
        for (int i = 0; i < kinds.length; i++) {
            GameActivity game = tap(i, R.id.play_button);
            assertEquals(kinds[i][0], loadedUrl(game));
            assertTrue(openGames(), openGames().contains(kinds[i][1]));
            // The second kind is closed with its close button and the others with back, so both
            // ways of ending a game are covered.
            if (i == 1) game.findViewById(R.id.game_close_button).performClick();
            else game.onBackPressed();
            // Once the screen has finished, the session lists no game and the model holds no
            // opened game.
            waitFor("game screen finished", game::isFinishing);
            assertEquals("{\"status\":\"ok\"}", openGames());
            assertEquals(null, app().openedGame);
        }
    }

    // A game screen closed while its game is being created drops the server's answer.
    @Test
    public void screenClosedWhileCreatingDropsTheAnswer() {
        logIn();
        boolean[] answered = {false};
        // Flags the create_real request only when it has finished, which is after the game
        // activity below was created and destroyed.
        ApplicationContext.getInstance().getMainRequestQueue().addRequestFinishedListener(
                r -> answered[0] |= r.getUrl().contains("/create_real"));
        RecyclerView grid = (RecyclerView) lobby.findViewById(R.id.my_recycler_view);
        waitFor("tile", () -> grid.findViewHolderForAdapterPosition(0) != null);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.play_button).performClick();
        // create() sends the create request and destroy() follows at once, so the answer arrives
        // for a screen that is already gone.
        Robolectric.buildActivity(GameActivity.class, shadowOf(lobby).getNextStartedActivity()).create().destroy();
        waitFor("create request finished", () -> answered[0]);
        // Runs the main looper's queued work so the late answer is handled; the test passes if
        // handling it for the destroyed screen throws nothing.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    // A game left open gives state 3 after a restart; the opened-game button reopens it, creating none.
    @Test
    public void openGameAfterRestartIsReopened() throws Exception {
        logIn();
        // The game screen is never closed, so the game stays open on the server.
        loadedUrl(tap(1, R.id.play_button));
        // Re-running the application's onCreate plays a new process, whose state check finds the
        // open game and reports state 3.
        ApplicationContext.getInstance().onCreate();
        waitFor("state 3", () -> authState() == 3);
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Its start checks the server again (state 1) before the opened-game button is back.
        waitFor("restarted lobby in state 3", () -> authState() == 3);
        restarted.findViewById(R.id.opened_game_button).performClick();
        // The reopened URL carries gid 5001, the game created above, and the session lists exactly
        // one game, so reopening created none.
        assertEquals("http://api.example/betsoft/real?gid=5001&game=1201", loadedUrl(follow(restarted)));
        assertTrue(openGames().matches(".*\\[\\{\"GID\":5001,[^}]*\\}\\].*"));
    }

    // An open game unknown to games.xml shows the unsupported dialog; its Close ends the game.
    @Test
    public void unsupportedOpenGameClosesFromDialog() throws Exception {
        logIn();
        get("BETVOYAGER_HTML_REAL_CREATE_URL_TEMPLATE", "keno", app().sid, "100");
        // The keno game was created just above straight from the config's create template,
        // bypassing the lobby, so this state check finds an open game that games.xml lacks.
        ApplicationContext.getInstance().applicationController.checkServerState();
        waitFor("state 3", () -> authState() == 3);
        lobby.findViewById(R.id.opened_game_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(lobby.getString(R.string.opened_game_not_supported),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button is the dialog's Close: it ends the game on the server, returns to
        // state 2 and starts no game screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("state 2", () -> authState() == 2);
        assertEquals("{\"status\":\"ok\"}", openGames());
        assertEquals(null, shadowOf(lobby).getNextStartedActivity());
    }
}
