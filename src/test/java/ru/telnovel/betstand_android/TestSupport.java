package ru.telnovel.betstand_android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * Shared steps of the tests: the stand-in server and running the main looper until the app's
 * requests have answered.
 */
public class TestSupport {
    private static File bundledFilesRoot;

    /**
     * Starts the stand-in server with its seeded state, no newer app version and the same file list
     * as the bundled one, so a lobby start neither proposes an update nor syncs files.
     */
    public static void startServer() throws Exception {
        StubServer.start();
        StubServer.reset();
        StubServer.updateVersion = "1.0.0";
        StubServer.filesRoot = bundledFilesRoot().getPath();
    }

    private static File bundledFilesRoot() throws Exception {
        if (bundledFilesRoot == null) {
            bundledFilesRoot = Files.createTempDirectory("bundled-files").toFile();
            File dir = new File(bundledFilesRoot, "download_a");
            dir.mkdirs();
            Files.copy(new File("src/main/assets/update.xml").toPath(), new File(dir, "update.xml").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        return bundledFilesRoot;
    }

    /** Runs the main looper until the condition holds, for at most 10 seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Moves the main looper's clock on, running what falls due. */
    public static void advance(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    public static int authState() {
        return ApplicationContext.getInstance().applicationModel.authState.value;
    }

    /** Waits for the app's start to settle: logged out (4) after its one-second delay. */
    public static void waitForLoggedOutStart() {
        advance(1000);
        waitFor("logged-out state", () -> authState() == 4);
    }
}
