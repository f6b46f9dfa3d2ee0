/*
 * Opens the game the user picked in the game screen and builds the URL the activity loads.
 * onCreate reads the game from the shared application model and goes one of two ways: it formats a
 * view URL at once for a game that already has a gid, or it first sends a Volley GET that creates
 * a session and builds the URL from the gid in the reply. The create and open paths end in
 * openUrl, which stores the URL in GameModel and dispatches ON_OPEN_URL. Closing runs through
 * requestClose and a one-shot ON_GAME_CLOSED listener, and onDestroy cancels every request tagged
 * GAME_REQUEST_TAG.
 */
package ru.telnovel.betstand_android.controller;

import android.content.pm.ActivityInfo;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.text.MessageFormat;

import org.json.JSONException;
import org.json.JSONObject;

import ru.telnovel.betstand_android.ApplicationContext;
import ru.telnovel.betstand_android.GameActivity;
import ru.telnovel.betstand_android.Logger;
import ru.telnovel.betstand_android.events.BaseEvent;
import ru.telnovel.betstand_android.events.EventListener;
import ru.telnovel.betstand_android.model.ApplicationModel;
import ru.telnovel.betstand_android.model.GameModel;
import ru.telnovel.betstand_android.promise_transport.PromiseItem;
import ru.telnovel.betstand_android.vo.GameVO;

public class GameController {

    /**
     * The activity that owns this controller; it receives the orientation request and owns any
     * fatal error dialog.
     */
    private final GameActivity view;
    private final GameModel model;
    /**
     * Not final because onDestroy sets it to null, so no method that reads it may run after
     * onDestroy.
     */
    private ApplicationModel applicationModel;
    /**
     * Set in onCreate to the same object as applicationModel.openedGame, so a setGid through
     * either reference is seen through both.
     */
    private GameVO game;
    /**
     * One shared tag on every request lets onDestroy cancel them all in a single cancelAll call.
     */
    private final String GAME_REQUEST_TAG = "GAME_REQUEST_TAG";

    /**
     * One-shot listener: requestClose adds it and its first event removes it again before moving
     * the game model to CLOSE.
     */
    private EventListener onGameClosed = new EventListener() {
        @Override
        public void onEvent(BaseEvent event) {
            applicationModel.removeListener("ON_GAME_CLOSED",onGameClosed);
            model.state.setAndUpdate(GameModel.CLOSE);
        }
    };


    /**
     * Only stores references; the game is read later in onCreate, so applicationModel.openedGame
     * must already be set, as MainController.openGame does before it starts the activity.
     */
    public GameController(GameActivity view, GameModel model) {
        this.view = view;
        this.model = model;
        applicationModel = ApplicationContext.getInstance().applicationModel;
    }

    public void onDestroy(){
        // A create request still running would answer into the nulled fields below.
        ApplicationContext.getInstance().getMainRequestQueue().cancelAll(GAME_REQUEST_TAG);
        applicationModel.removeListener("ON_GAME_CLOSED",onGameClosed);
        applicationModel = null;
        game = null;
    }
    public  void onCreate(){
        game = applicationModel.openedGame;
        // Only portrait is forced; for other games the activity keeps its current orientation
        // setting.
        if(game.isPortraitOrientation()) view.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // an already created game (gid set) is opened directly
        if(game.getGid() > 0){
            // Only the Betvoyager and Betsoft types are matched, and the return below runs in
            // every case, so a game of another type with a gid opens nothing.
            switch (game.getType()){
                case GameVO.BETVOYAGER_TYPE:
                    openBetvoyagerCreatedRealGame();
                    break;
                case GameVO.BETSOFT_TYPE:
                    openBetsoftCreatedRealGame();
                    break;
            }
            return;
        }
        // With no gid, the mode that MainController.openGame stored picks between a real and a
        // demo session.
        switch (game.getMode()){
            case GameVO.REAL_MODE:
                createRealGame();
                break;
            case GameVO.DEMO_MODE:
                createDemoGame();
                break;
        }
    }
    /**
     * A Betvoyager demo needs a server-issued gid, either from the new server or from the older
     * create URL; a Betsoft demo is opened straight from its template with no request.
     */
    private void createDemoGame(){
        String betvoyagerDemoGameUrl;
        switch (game.getType()){
            case GameVO.BETVOYAGER_TYPE:
                if(game.isNewServer()) createNewServerDemoGame();
                else {
                    betvoyagerDemoGameUrl = MessageFormat.format(ApplicationContext.getInstance().getConfigModel(true).get("BETVOYAGER_HTML_DEMO_CREATE_URL_TEMPLATE"),game.getId());
                    getBetvoyagerGameGid(betvoyagerDemoGameUrl);
                }
                break;
            case GameVO.BETSOFT_TYPE:
                // game data must hold a plain integer here, or parseInt throws a
                // NumberFormatException that is not caught here; the round trip also normalizes
                // the text, so "042" becomes "42".
                String betsoftGameUrl = MessageFormat.format(ApplicationContext.getInstance().getConfigModel(true).get("BETSOFT_VIEW_DEMO_URL_TEMPLATE"),String.valueOf(Integer.parseInt(game.getData())));
                Logger.log("betsoftGameUrl : " + betsoftGameUrl);
                openUrl(betsoftGameUrl);
                break;
        }
    }

    /**
     * Shared by the real and demo Betvoyager create paths; the choice by mode is made later, in
     * openBetvoyagerGame.
     */
    private void getBetvoyagerGameGid(final String url){
        Logger.log("Betvoyager create gameUrl : " + url);
        // The PromiseItem only wraps the request: it is initialized at once and no listener is
        // attached to it here.
        new PromiseItem(){
            @Override
            public void init(){
                super.init();
                JsonObjectRequest resourceRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The reply must contain a "result" object with an integer "gid"; if
                            // either is missing, JSONException brings up the fatal error dialog
                            // instead of opening a game.
                            JSONObject result = response.getJSONObject("result");
                            int gid = result.getInt("gid");
                            openBetvoyagerGame(gid);
                        } catch (JSONException e) {
                            ApplicationContext.getInstance().getFatalError(e.getMessage(),view).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP failures go to the app-wide connection listener rather
                        // than to this screen.
                        ApplicationContext.getInstance().applicationModel.globalConnectionListener.onConnectionError(proceedVolleyError(error));
                    }
                });
                resourceRequest.setTag(GAME_REQUEST_TAG);
                ApplicationContext.getInstance().getMainRequestQueue().add(resourceRequest);
            }
        }.init();
    }
    /**
     * Used only for real Betsoft games; the reply's gid becomes the session id for the real view
     * URL.
     */
    private void getBetsoftGameGid(final String url){
        Logger.log("getBetsoftGameGid : " +url);
        new PromiseItem(){
            @Override
            public void init(){
                super.init();
                JsonObjectRequest resourceRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logger.log("create real betsoft response : " + response.toString());
                        try {
                            JSONObject result = response.getJSONObject("result");
                            int gid = result.getInt("gid");
                            // The gid must be stored before the next call, because
                            // openBetsoftCreatedRealGame reads it back from openedGame.
                            applicationModel.openedGame.setGid(gid);
                            openBetsoftCreatedRealGame();
                        } catch (JSONException e) {
                            ApplicationContext.getInstance().getFatalError(e.getMessage(),view).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ApplicationContext.getInstance().applicationModel.globalConnectionListener.onConnectionError(proceedVolleyError(error));
                    }
                });
                resourceRequest.setTag(GAME_REQUEST_TAG);
                ApplicationContext.getInstance().getMainRequestQueue().add(resourceRequest);
            }
        }.init();
    }
    /**
     * On the new server the gid is a string kept through setLongGid, and game data is itself a
     * MessageFormat template whose {0} takes that gid; for example, data "play/{0}" with gid "a1"
     * gives NEW_SERVER_BASE_URL followed by "play/a1".
     */
    private void createNewServerDemoGame(){
        new PromiseItem(){
            @Override
            public void init(){
                super.init();
                // The URL is built inside init, so the game id is read when the request starts.
                String url = MessageFormat.format(ApplicationContext.getInstance().getConfigModel(true).get("NEW_SERVER_CREATE_DEMO_GAME"),game.getId());

                Logger.log("create NewServer demo game : " + url);
                JsonObjectRequest resourceRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject result = response.getJSONObject("result");
                            String gid = result.getString("gid");
                            game.setLongGid(gid);
                            String baseUrl = ApplicationContext.getInstance().getConfigModel(true).get("NEW_SERVER_BASE_URL");
                            String urlExtension = MessageFormat.format(game.getData(),gid);
                            String requestUrl = baseUrl + urlExtension;
                            openUrl(requestUrl);

                        } catch (JSONException e) {
                            ApplicationContext.getInstance().getFatalError(e.getMessage(),view).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ApplicationContext.getInstance().applicationModel.globalConnectionListener.onConnectionError(proceedVolleyError(error));
                    }
                });
                resourceRequest.setTag(GAME_REQUEST_TAG);
                ApplicationContext.getInstance().getMainRequestQueue().add(resourceRequest);
            }
        }.init();
    }
    /**
     * Reached from openBetvoyagerCreatedRealGame when a real game already has a numeric gid; the
     * server is still asked for a new string gid, and the URL is built the same way as for the
     * new-server demo.
     */
    private void createNewServerRealGame(){
        new PromiseItem(){
            @Override
            public void init(){
                super.init();
                // String.valueOf keeps MessageFormat from grouping the number by locale; gid 12345
                // would otherwise come out as "12,345" in an English locale.
                String url = MessageFormat.format(ApplicationContext.getInstance().getConfigModel(true).get("NEW_SERVER_CREATE_REAL_GAME"),String.valueOf(game.getGid()),game.getId());
                JsonObjectRequest resourceRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject result = response.getJSONObject("result");
                            String gid = result.getString("gid");
                            game.setLongGid(gid);
                            String baseUrl = ApplicationContext.getInstance().getConfigModel(true).get("NEW_SERVER_BASE_URL");
                            String urlExtension = MessageFormat.format(game.getData(),gid);
                            String requestUrl = baseUrl + urlExtension;
                            openUrl(requestUrl);

                        } catch (JSONException e) {
                            ApplicationContext.getInstance().getFatalError(e.getMessage(),view).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ApplicationContext.getInstance().applicationModel.globalConnectionListener.onConnectionError(proceedVolleyError(error));
                    }
                });
                resourceRequest.setTag(GAME_REQUEST_TAG);
                ApplicationContext.getInstance().getMainRequestQueue().add(resourceRequest);
            }
        }.init();
    }
    /**
     * Needs a gid already on openedGame: the real-view template takes the gid as {0} and the
     * numeric game data as {1}.
     */
    private void openBetsoftCreatedRealGame(){
        Integer gameId = Integer.parseInt(game.getData());
        String url = MessageFormat.format(ApplicationContext.getInstance().getConfigModel(true).get("BETSOFT_VIEW_REAL_URL_TEMPLATE"), String.valueOf(applicationModel.openedGame.getGid()), String.valueOf(gameId));
        Logger.log("opened betsoft gameUrl : " + url);
        openUrl(url);
    }
    /**
     * In real mode the gid is saved and the already-created path is reused; in demo mode the view
     * URL is formatted right away with game data as {0} and the gid as {1}.
     */
    private void openBetvoyagerGame(int gid){
        Logger.log("GID : " + Integer.toString(gid));

        switch (game.getMode()){
            case GameVO.REAL_MODE:
                applicationModel.openedGame.setGid(gid);
                openBetvoyagerCreatedRealGame();
                break;
            case GameVO.DEMO_MODE:
                String demoGameTemplate = game.getData();
                // Integer.toString keeps the gid free of locale grouping inside MessageFormat.
                String demoGameUrl = MessageFormat.format(ApplicationContext.getInstance().getConfigModel(true).get("BETVOYAGER_HTML_DEMO_VIEW_URL_TEMPLATE"),demoGameTemplate, Integer.toString(gid));
                openUrl(demoGameUrl);
                break;
        }
    }
    /**
     * A new-server game goes through a create call even when it has a gid; an older-server game
     * formats its data and gid into the real-view template directly.
     */
    private void openBetvoyagerCreatedRealGame(){
        if(game.isNewServer()){
            createNewServerRealGame();
            return;
        }
        String betvoyagerHtmlRealGameGidTemplate = game.getData();
        String createdRealGameUrl = MessageFormat.format(ApplicationContext.getInstance().getConfigModel(true).get("BETVOYAGER_HTML_REAL_VIEW_URL_TEMPLATE"),betvoyagerHtmlRealGameGidTemplate, Integer.toString(applicationModel.openedGame.getGid()));
        Logger.log("createdRealGameUrl : " + createdRealGameUrl);
        openUrl(createdRealGameUrl);
    }
    /**
     * The URL must be on the model before the event is dispatched, since listeners read
     * model.gameUrl when they handle ON_OPEN_URL.
     */
    private void openUrl(String gameUrl){
        model.gameUrl = gameUrl;
        Logger.log("GAME URL : " + gameUrl);
        model.dispatchEvent(new BaseEvent("ON_OPEN_URL"));
    }
    /**
     * The real create URL carries the user's session id and balance, and the two templates take
     * the arguments in a different order: Betvoyager gets id, sid, balance; Betsoft gets sid, id,
     * balance.
     */
    private void createRealGame(){
        String getGidUrl;
        switch (game.getType()){
            case GameVO.BETVOYAGER_TYPE:
                getGidUrl = MessageFormat.format(ApplicationContext.getInstance().getConfigModel(true).get("BETVOYAGER_HTML_REAL_CREATE_URL_TEMPLATE"),game.getId(), applicationModel.sid, String.valueOf(applicationModel.balance));
                getBetvoyagerGameGid(getGidUrl);
                break;
            case GameVO.BETSOFT_TYPE:
                getGidUrl = ApplicationContext.getInstance().getConfigModel(true).get("BETSOFT_CREATE_REAL_URL_TEMPLATE");
                Logger.log("BETSOFT URL : " + getGidUrl);
                String betsoftRealUrl = MessageFormat.format(getGidUrl,applicationModel.sid,game.getId(),String.valueOf(applicationModel.balance));
                getBetsoftGameGid(betsoftRealUrl);
                break;
        }
    }

    /**
     * Called once the game page has loaded; it moves the game model to READY.
     */
    public void onPageLoaded() {
        model.state.setAndUpdateWithoutRetry(GameModel.READY);
    }

    /**
     * The listener is registered after the state becomes CLOSING but before closeGame runs, so an
     * ON_GAME_CLOSED dispatched during closeGame is still caught.
     */
    public void requestClose() {
        model.state.setAndUpdateWithoutRetry(GameModel.CLOSING);
        applicationModel.addListener("ON_GAME_CLOSED",onGameClosed);
        ApplicationContext.getInstance().applicationController.closeGame();
    }
}
