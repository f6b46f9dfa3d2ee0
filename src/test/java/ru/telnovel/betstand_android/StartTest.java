package ru.telnovel.betstand_android;

import static org.junit.Assert.assertEquals;
import static ru.telnovel.betstand_android.TestSupport.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        startServer();
    }

    @Test
    public void firstStartEndsLoggedOut() {
        Robolectric.buildActivity(MainActivity.class).setup();
        waitForLoggedOutStart();
        assertEquals(4, authState());
    }
}
