/*
 * Holds one game's URL and its lifecycle state, an observable value that starts at INITIALIZING.
 * Listeners can also subscribe to the ON_OPEN_URL event type.
 */
package ru.telnovel.betstand_android.model;

import ru.telnovel.betstand_android.events.EventDispatcher;
import ru.telnovel.betstand_android.util.ActiveValue;

@SuppressWarnings("WeakerAccess")
public class GameModel extends EventDispatcher
{
    public static final String ON_OPEN_URL = "ON_OPEN_URL";

    /**
     * Lifecycle values 1 to 4, in the order a game moves through them.
     */
    static public final int INITIALIZING = 1;
    static public final int READY = 2;
    static public final int CLOSING = 3;
    static public final int CLOSE = 4;

    public String gameUrl;
    public ActiveValue<Integer> state;

    public GameModel()
    {
        super();
        state = new ActiveValue<>(INITIALIZING);
    }
}
