/*
 * A screen that plays the game opened in the application model, inside a WebView with JavaScript
 * and DOM storage turned on. GameController drives it through GameModel: an open-URL event loads
 * model.gameUrl, a change of state to CLOSE finishes the screen, and finished page loads are
 * reported back. The close button and the back key both ask the controller to close. Listeners are
 * added in onCreate before the controller exists and removed in onDestroy before the view is
 * destroyed.
 */
package ru.telnovel.betstand_android;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.telnovel.betstand_android.controller.GameController;
import ru.telnovel.betstand_android.events.BaseEvent;
import ru.telnovel.betstand_android.events.EventListener;
import ru.telnovel.betstand_android.model.GameModel;

/**
 * Plays the opened game in a web view. The controller finds the game's URL; closing goes through
 * the controller and the screen finishes once the game is closed.
 */
public class GameActivity extends BaseActivity {

    private GameModel model;
    private GameController controller;
    private WebView webView;

    private EventListener onOpenUrl = new EventListener() {
        @Override
        public void onEvent(BaseEvent event) {
            // Wide viewport and overview mode are set only for games flagged for them, and before
            // loading, so they apply to this page.
            if (ApplicationContext.getInstance().applicationModel.openedGame.isWideViewPort()) {
                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setLoadWithOverviewMode(true);
            }
            webView.loadUrl(model.gameUrl);
        }
    };

    private EventListener onStateChange = new EventListener() {
        @Override
        public void onEvent(BaseEvent event) {
            if (model.state.value == GameModel.CLOSE) finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        webView = (WebView) findViewById(R.id.game_web_view);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                controller.onPageLoaded();
            }
        });
        findViewById(R.id.game_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controller.requestClose();
            }
        });
        model = new GameModel();
        model.addListener(GameModel.ON_OPEN_URL, onOpenUrl);
        // Both listeners are added before the controller is built and started, so an open-URL or
        // state event it raises at once is not missed.
        model.state.addListener(BaseEvent.CHANGED, onStateChange);
        controller = new GameController(this, model);
        controller.onCreate();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never finishes the screen directly; it finishes only when
        // the state becomes CLOSE.
        controller.requestClose();
    }

    @Override
    protected void onDestroy() {
        model.removeListener(GameModel.ON_OPEN_URL, onOpenUrl);
        model.state.removeListener(BaseEvent.CHANGED, onStateChange);
        controller.onDestroy();
        // Listeners are removed and the controller is stopped first, so no later event loads a URL
        // into the destroyed view.
        webView.destroy();
        super.onDestroy();
    }
}
