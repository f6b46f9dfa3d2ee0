/*
 * Drives a full lobby start under Robolectric and prints what it shows, asserting nothing. A
 * lifecycle callback keeps the latest resumed activity, so every read after the settle loop goes
 * to the lobby on screen at the end, even if the first one was replaced. The menu, grid and dialog
 * output all come from that activity, and the server is stopped only after the last print.
 */
package ru.telnovel.betstand_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * The README's start command: the host's part of a phone. It starts the stand-in server, creates
 * the Application and the launcher activity, lets the main looper run until the start settles,
 * then prints what the lobby shows. Not part of the test run (Surefire excludes it).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Set on each resume, so it ends as the last activity resumed; it stays null if no activity
     * resumed.
     */
    private Activity shown;

    @Test
    public void launch() throws Exception {
        StubServer.start();
        ApplicationContext.getInstance().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) { shown = activity; }
            public void onActivityCreated(Activity activity, Bundle state) { }
            public void onActivityStarted(Activity activity) { }
            public void onActivityPaused(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            public void onActivityDestroyed(Activity activity) { }
        });
        Robolectric.buildActivity(MainActivity.class).setup();
        // Sixty rounds each move the looper clock 100 ms and sleep 50 ms of real time for
        // background work, so about six seconds of app time pass in about three seconds.
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== Lobby (" + shown.getClass().getSimpleName() + ")");
        System.out.println("auth state: " + ApplicationContext.getInstance().applicationModel.authState.value);
        Menu categories = ((NavigationView) shown.findViewById(R.id.nav_view)).getMenu().getItem(0).getSubMenu();
        for (int i = 0; i < categories.size(); i++) {
            System.out.println("category " + categories.getItem(i).getItemId() + ": " + categories.getItem(i).getTitle());
        }
        RecyclerView games = (RecyclerView) shown.findViewById(R.id.my_recycler_view);
        // The grid has no child views until it is measured and laid out; a 1080 by 1920 pass
        // creates the rows that fit.
        games.measure(1080, 1920);
        games.layout(0, 0, 1080, 1920);
        for (int i = 0; i < games.getChildCount(); i++) {
            System.out.println("game: " + ((TextView) games.getChildAt(i).findViewById(R.id.game_label)).getText());
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            // A dialog's context may be a wrapper such as a themed one; unwrapping it up to the
            // Activity lets the check below compare it with the shown lobby.
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (!dialog.isShowing() || context != shown) continue;
            TextView message = (TextView) dialog.findViewById(android.R.id.message);
            System.out.println("dialog: " + (message == null ? "" : message.getText()));
        }
        StubServer.stop();
    }
}
