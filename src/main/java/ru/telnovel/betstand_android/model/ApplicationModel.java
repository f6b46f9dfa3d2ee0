/*
 * Holds app-wide login and session state, caches the game and category maps, and turns connection
 * loss and recovery from a request queue into events on this model. Each map is built by its
 * parser on the first request, or whenever the caller passes false for caching, and the same
 * instance is reused after that. Most fields are public and set directly by other code. The auth
 * state is an observable wrapper that starts at INITIALIZING_STATE. Once globalConnectionListener
 * is handed to a PromiseQueue, both of its callbacks dispatch on this model.
 */
package ru.telnovel.betstand_android.model;

import android.util.ArrayMap;

import ru.telnovel.betstand_android.adapter.CategoriesDataParser;
import ru.telnovel.betstand_android.adapter.GamesDataParser;
import ru.telnovel.betstand_android.events.BaseEvent;
import ru.telnovel.betstand_android.events.EventDispatcher;
import ru.telnovel.betstand_android.promise_transport.PromiseItem;
import ru.telnovel.betstand_android.promise_transport.PromiseQueue;
import ru.telnovel.betstand_android.util.ActiveValue;
import ru.telnovel.betstand_android.vo.CategoryVO;
import ru.telnovel.betstand_android.vo.GameVO;
import ru.telnovel.betstand_android.vo.NewVersionVo;

@SuppressWarnings("WeakerAccess")
public class ApplicationModel extends EventDispatcher
{
    /**
     * Of these event types, the code here dispatches only ON_CONNECTION_ERROR and
     * ON_CONNECTION_RECOVER.
     */
    public static final String ON_GAME_CLOSED = "ON_GAME_CLOSED";
    public static final String ON_CONNECTION_ERROR = "ON_CONNECTION_ERROR";
    public static final String ON_CONNECTION_RECOVER = "ON_CONNECTION_RECOVER";
    public static final String ON_NEW_VERSION = "ON_NEW_VERSION";

    static public final int INITIALIZING_STATE = 1;
    static public final int LOGINNED_REGULAR_STATE = 2;
    static public final int LOGINNED_OPENEDGAME_STATE = 3;
    static public final int UNLOGINNED_STATE = 4;

    /**
     * File-update stages numbered 0 to 3; they reuse 1 to 3 from the auth state values above, so
     * the two sets must not share one variable.
     */
    static public final int NEW_FILES_NOTHING = 0;
    static public final int NEW_FILES_DETECT_STATE = 1;
    static public final int NEW_FILES_INITIALIZING_STATE = 2;
    static public final int NEW_FILES_COMPLETE = 3;

    public String sid;
    public String partnerCode;
    public GameVO openedGame;
    /**
     * Boxed Boolean, set to false in the constructor so that reading it as a boolean right after
     * construction does not throw.
     */
    public Boolean isLoggedIn;
    public String uid;
    public String username;
    public String password;
    public double balance;
    public ActiveValue<Integer> authState;
    public NewVersionVo newVersion;


    /**
     * Both caches stay null until their getter first runs; since they are public, setting one to
     * null makes the next getter call parse again.
     */
    public ArrayMap<String, GameVO> _games;
    public ArrayMap<Integer, CategoryVO> _categories;


    public ApplicationModel()
    {
        super();
        isLoggedIn = false;
        balance = 0.00;
        openedGame = null;
        newVersion = null;
        authState = new ActiveValue<>(INITIALIZING_STATE);

        _games = null;
        _categories = null;
    }

    /**
     * Parses again when nothing is cached or useCache is false, e.g. getGames(true) twice returns
     * the same map instance, while getGames(false) replaces it; once the cache is filled, useCache
     * must not be null, because comparing it to false unboxes it.
     */
    public ArrayMap<String, GameVO> getGames(Boolean useCache)
    {
        if(_games == null || useCache == false) {
            _games = new GamesDataParser().parse();
        }
        return _games;
    }

    /**
     * Same caching rule as getGames, applied to the category map keyed by Integer.
     */
    public ArrayMap<Integer, CategoryVO> getCategories(Boolean useCache)
    {
        if(_categories == null || useCache == false) {
            _categories = new CategoriesDataParser().parse();
        }
        return _categories;
    }


    /**
     * True exactly when openedGame is non-null.
     */
    public Boolean isOpenedGame()
    {
        if(openedGame != null) {
            return true;
        }
        return false;
    }

    /**
     * Anonymous listener whose dispatchEvent calls go to the enclosing model; the error event
     * carries the failed PromiseItem as its payload, and the recover event carries none.
     */
    public PromiseQueue.QueueConnectionListener globalConnectionListener = new PromiseQueue.QueueConnectionListener()
    {
        @Override
        public void onConnectionError(PromiseItem promiseItem)
        {
            dispatchEvent( new BaseEvent(ApplicationModel.ON_CONNECTION_ERROR, promiseItem) );
        }

        @Override
        public void onConnectionRecover()
        {
            dispatchEvent( new BaseEvent(ApplicationModel.ON_CONNECTION_RECOVER) );
        }
    };
}
