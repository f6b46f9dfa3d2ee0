/*
 * A screen that hosts a universal payment page in a Crosswalk view and hands everything to
 * DepositUniversalController. The page reports its success, failure and cancel URLs by calling
 * methods on the JavaScript object named Android. Every load start goes to the controller's
 * onUrlChanged, and the back key cancels through the controller instead of closing the screen.
 */
package ru.telnovel.betstand_android;

import android.os.Bundle;

import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

import ru.telnovel.betstand_android.controller.DepositUniversalController;
import ru.telnovel.betstand_android.model.DepositUniversalModel;

/**
 * Deposit through the universal payment page in a Crosswalk view. The page hands over its result
 * URLs through the "Android" JavaScript interface; each navigation goes to the controller.
 */
public class DepositUniversal extends BaseActivity {

    private DepositUniversalController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deposit_universal);
        XWalkView walkView = (XWalkView) findViewById(R.id.deposit_universal_view);
        controller = new DepositUniversalController(this, new DepositUniversalModel());
        // The JavaScript interface and the resource client are set before the controller's init
        // gets the view, so both are in place for whatever it loads.
        walkView.addJavascriptInterface(this, "Android");
        walkView.setResourceClient(new XWalkResourceClient(walkView) {
            @Override
            public void onLoadStarted(XWalkView view, String url) {
                controller.onUrlChanged(view, url);
            }
        });
        controller.init(walkView);
    }

    @JavascriptInterface
    public void setSuccessUrl(String url) {
        controller.setSuccessUrl(url);
    }

    @JavascriptInterface
    public void setFailureUrl(String url) {
        controller.setFailureUrl(url);
    }

    @JavascriptInterface
    public void setCancelUrl(String url) {
        controller.setCancelUrl(url);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back closes nothing by itself; the controller's cancel decides
        // what happens.
        controller.doCancel();
    }
}
