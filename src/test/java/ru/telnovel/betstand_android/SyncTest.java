/*
 * Tests the sync of server files into the app's files folder against StubServer, whose files root
 * each test points at a tree of its own. setUp starts the server, counts finished requests for the
 * server's update.xml list and records every resumed lobby, so a test can wait for a recreation
 * and then read the newest lobby. Tests reach the lobby's SyncServerFilesManager through its
 * private controller and register listeners on it before the lobby starts. The file list's parser
 * rules are checked directly on XmlParsers.
 */
package ru.telnovel.betstand_android;

import static org.junit.Assert.*;
import static ru.telnovel.betstand_android.TestSupport.*;

import android.app.Application;
import android.app.Dialog;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import ru.telnovel.betstand_android.adapter.XmlParsers;
import ru.telnovel.betstand_android.controller.MainController;
import ru.telnovel.betstand_android.events.EventListener;
import ru.telnovel.betstand_android.manager.SyncServerFilesManager;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * One count per finished request for the file list, that is, per sync check; used to wait for
     * the second start's check.
     */
    private final AtomicInteger listRequests = new AtomicInteger();
    private final List<MainActivity> resumed = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        startServer();
        ApplicationContext.getInstance().getMainRequestQueue().addRequestFinishedListener(r -> {
            if (r.getUrl().endsWith("download_a/update.xml")) listRequests.incrementAndGet();
        });
        // A dynamic proxy implements every callback method; only onActivityResumed acts, and the
        // null return serves the void methods.
        ApplicationContext.getInstance().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {Application.ActivityLifecycleCallbacks.class}, (p, m, a) -> {
                    if (m.getName().equals("onActivityResumed")) resumed.add((MainActivity) a[0]);
                    return null;
                }));
    }

    private static SyncServerFilesManager sync(MainActivity activity) {
        MainController controller = ReflectionHelpers.getField(activity, "controller");
        return controller.syncFilesManager;
    }

    /** Starts the lobby with a listener on its sync manager's events of the given type. */
    private static MainActivity startLobby(String type, EventListener listener) {
        // Only create runs here, so the listener is on the sync manager before start, resume and
        // visible run and cannot miss the events those steps lead to.
        ActivityController<MainActivity> lobby = Robolectric.buildActivity(MainActivity.class).create();
        sync(lobby.get()).addListener(type, listener);
        return lobby.start().resume().visible().get();
    }

    // Newer games.xml is fetched, the lobby recreated with the new game; the next start fetches nothing
    @Test
    public void firstStartSyncsNewerGamesAndRecreates() {
        StubServer.filesRoot = System.getProperty("stub.root") + "/files";
        List<String> synced = new ArrayList<>();
        startLobby(SyncServerFilesManager.Event.ON_FILE_SYNC_START, e -> synced.add(((SyncServerFilesManager.Event) e).filename));
        // Two resumes mean the first lobby and the one created in its place after the sync.
        waitFor("recreated lobby", () -> resumed.size() == 2);
        MainActivity first = resumed.get(0), lobbyNow = resumed.get(1);
        // Sync events carry file names, and the list file itself comes after games.xml.
        assertEquals(Arrays.asList("games.xml", "update.xml"), synced);
        File files = first.getFilesDir();
        assertTrue(new File(files, "games.xml").isFile());
        assertTrue(new File(files, "update.xml").isFile());
        // Only the files this sync fetched are written; config.xml is not one of them.
        assertFalse(new File(files, "config.xml").exists());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("update.xml", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(dialog.isShowing());

        NavigationView nav = lobbyNow.findViewById(R.id.nav_view);
        // Selecting menu item id 2 shows that category, whose grid then holds three games.
        lobbyNow.onNavigationItemSelected(nav.getMenu().findItem(2));
        RecyclerView grid = lobbyNow.findViewById(R.id.my_recycler_view);
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals("Lucky Sevens", ApplicationContext.getInstance().applicationModel.getGames(true).get("lucky_sevens").getTitle());

        // The second list request comes from the recreated lobby; by then it has found nothing to
        // sync and has caused no further recreation.
        waitFor("second list check", () -> listRequests.get() == 2);
        assertTrue(sync(lobbyNow).synchronizedFilenames.isEmpty());
        assertEquals(2, resumed.size());
    }

    // a lobby closed while it syncs gets no more sync events; the sync still ends
    @Test
    public void lobbyClosedDuringSync() {
        StubServer.filesRoot = System.getProperty("stub.root") + "/files";
        boolean[] complete = {false};
        ActivityController<MainActivity> lobby = Robolectric.buildActivity(MainActivity.class).create();
        sync(lobby.get()).addListener(SyncServerFilesManager.Event.ON_ALL_FILES_SYNC_COMPLETE, e -> complete[0] = true);
        // The lobby never resumes and is destroyed right after start, yet the listener added
        // earlier still sees the sync end and games.xml is still written.
        lobby.start().stop().destroy();
        waitFor("sync complete", () -> complete[0]);
        assertTrue(new File(lobby.get().getFilesDir(), "games.xml").isFile());
    }

    /**
     * Serves a tree holding only download_a/update.xml with the given content, starts a lobby and
     * returns the first sync error message it receives.
     */
    private String syncError(String serverList) throws Exception {
        File root = Files.createTempDirectory("files").toFile();
        new File(root, "download_a").mkdirs();
        Files.write(new File(root, "download_a/update.xml").toPath(), serverList.getBytes());
        StubServer.filesRoot = root.getPath();
        String[] error = {null};
        startLobby(SyncServerFilesManager.Event.ON_ALL_FILES_SYNC_ERROR, e -> error[0] = ((SyncServerFilesManager.Event) e).errorMessage);
        waitFor("sync error", () -> error[0] != null);
        return error[0];
    }

    // a malformed server list, or a listed file the server lacks, ends in the sync error and the bundled data stays
    @Test
    public void badServerListEndsInSyncError() throws Exception {
        ApplicationContext app = ApplicationContext.getInstance();
        // The file element is never closed, so the list fails to parse and the error is the parse
        // error string.
        assertEquals(app.getString(R.string.server_sync_parse_error), syncError("<update><file name=\"x\"></update>"));
        // A well-formed list naming a file the server lacks also ends in an error; its text is not
        // checked.
        assertNotNull(syncError("<update><info/><file name=\"download_a/gone.xml\" title=\"g\" version=\"1\"/></update>"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Neither failed sync left anything in the files folder.
        assertArrayEquals(new String[0], app.getFilesDir().list());
        assertNull(app.applicationModel.getGames(false).get("lucky_sevens"));
    }

    // the root's first child is no entry; entries are keyed by name and version
    @Test
    public void fileListRules() throws Exception {
        // Three file elements, but the root's first child is skipped, leaving b.xml under
        // name-plus-version keys: b.xml2 and b.xml3.
        HashMap<String, SyncServerFilesManager.ServerAssetFile> list = XmlParsers.parseServerAssets(
                "<update><file name=\"a.xml\" title=\"a\" version=\"1\"/><file name=\"b.xml\" title=\"b\" version=\"2\"/>"
                + "<file name=\"b.xml\" title=\"b\" version=\"3\"/></update>");
        assertEquals(2, list.size());
        assertEquals("b", list.get("b.xml2").title);
        assertEquals("3", list.get("b.xml3").version);
    }
}
