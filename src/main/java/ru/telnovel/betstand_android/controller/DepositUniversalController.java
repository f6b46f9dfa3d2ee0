/*
 * Runs a deposit inside a Crosswalk XWalkView. init loads a page built from the
 * UNIVERSAL_PAYMENT_URL pattern with the user's credentials and the login and prepare URLs, and
 * the setters store the result URLs in the shared model. onUrlChanged compares each new URL with
 * them: success reloads the page with result=1 and checks the balance, failure reloads with
 * result=2, and cancel returns to MainActivity with a state chosen from the flags the balance
 * check set.
 */
package ru.telnovel.betstand_android.controller;

import android.content.Intent;
import android.net.Uri;

import java.text.MessageFormat;

import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkView;

import ru.telnovel.betstand_android.ApplicationContext;
import ru.telnovel.betstand_android.DepositUniversal;
import ru.telnovel.betstand_android.Logger;
import ru.telnovel.betstand_android.MainActivity;
import ru.telnovel.betstand_android.R;
import ru.telnovel.betstand_android.model.DepositUniversalModel;
import ru.telnovel.betstand_android.promise_transport.PromiseQueue;

public class DepositUniversalController {

    private final String LOCAL_PAYMENT_URL = "upayment/index.html";
    private final String STORAGE_UPAYMENT_TEMPLATE = "file://{0}?username={1}&password={2}&authUrl={3}&paymentPrepareUrl={4}";

    private String upaymentUrl;

    /**
     * Set by the balance check after a success and cleared by setSuccessUrl; doCancel reads them
     * to pick the state and message.
     */
    private Boolean isSuccess = false;
    private Boolean isMoneyAdded = false;


    private DepositUniversal view;
    private DepositUniversalModel model;
    private XWalkView walkView;

    public DepositUniversalController (DepositUniversal view, DepositUniversalModel model) {
        this.view = view;
        this.model = model;
    }

    public void init (XWalkView walkView) {

        XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, false);
        this.walkView = walkView;

        final String url = ApplicationContext.getInstance().getConfigModel(true).get("UNIVERSAL_PAYMENT_URL");
        // The config value is a MessageFormat pattern: {0} and {1} get the percent-encoded
        // username and password, {2} and {3} the login and prepare URLs; Uri.encode turns a&b into
        // a%26b so a credential cannot split the query.
        upaymentUrl = MessageFormat.format(url,
                Uri.encode(ApplicationContext.getInstance().applicationModel.username),
                Uri.encode(ApplicationContext.getInstance().applicationModel.password),
                ApplicationContext.getInstance().getConfigModel(true).get("LOGIN_PAYMENT_URL"),
                ApplicationContext.getInstance().getConfigModel(true).get("LOGIN_PAYMENT_PREPARE"));

        // Logs the pattern before formatting, so the credentials filled into upaymentUrl are not
        // in this line.
        Logger.log("upayment absolute path : " + url);

        walkView.clearCache(true);
        walkView.loadUrl(upaymentUrl, null);
    }

    public void onUrlChanged (XWalkView view, String url) {

        Logger.log("onUrlChanged : " + withoutQuery(url));

        // Matching is by substring and the three checks are independent, so a URL containing
        // several stored URLs triggers each action; a null stored URL skips its check.
        if (model.successUrl != null && url.contains(model.successUrl)) {
            doSuccess();
        }

        if (model.failureUrl != null && url.contains(model.failureUrl)) {

            doFail();
        }

        if (model.cancelUrl != null && url.contains(model.cancelUrl)) {
            doCancel();
        }
    }

    private static String withoutQuery(String url) {
        if (url == null) {
            return null;
        }
        int queryStart = url.indexOf('?');
        return queryStart < 0 ? url : url.substring(0, queryStart);
    }

    public void setSuccessUrl(String url) {

        // A new success URL starts a new attempt, clearing the flags and the result-page mark of
        // the previous one.
        isSuccess = isMoneyAdded = false;
        model.isResultPage = false;

        Logger.log("setSuccessUrl : " + url);
        model.successUrl = url;
    }

    public void setFailureUrl (String url) {
        model.failureUrl = url;
    }

    public void setCancelUrl (String url) {
        model.cancelUrl = url;
    }

    public void doCancel() {
        Intent runMain = new Intent(view, MainActivity.class);
        runMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        String message;

        if (isSuccess) {
            message = isMoneyAdded ?
                    MessageFormat.format(view.getString(R.string.deposit_success), ApplicationContext.getInstance()
                            .applicationModel.balance) : view.getString(R.string.deposit_success_but_money_dont_come);
            runMain.putExtra("message", message);
            runMain.putExtra("state", "success");
        } else {
            runMain.putExtra("state", "cancel");
        }

        view.startActivity(runMain);
    }

    private void doFail() {
        // Appending with & relies on upaymentUrl already having a query string from its pattern.
        walkView.loadUrl(upaymentUrl + "&result=2");
        model.isResultPage = true;
    }


    private void doSuccess() {


        walkView.loadUrl(upaymentUrl + "&result=1");
        model.isResultPage = true;

        // Read before checkAddMoney so onSuccess can compare: 100 before and 150 after sets
        // isMoneyAdded; 100 and 100 starts balance monitoring instead.
        double moneyBeforeCheck = ApplicationContext.getInstance().applicationModel.balance;

        PromiseQueue.QueueResultListener resultListener = new PromiseQueue.QueueResultListener() {

            @Override
            public void onSuccess() {

                Double balanceAfter = ApplicationContext.getInstance().applicationModel.balance;

                isSuccess = true;

                if (balanceAfter > moneyBeforeCheck) {
                    isMoneyAdded = true;
                } else {
                    isMoneyAdded = false;
                    ApplicationContext.getInstance().applicationController.startBalanceMonitoring();
                }
            }

            @Override
            public void onFail(String message) {

                Intent runMain = new Intent(view, MainActivity.class);
                runMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);

                runMain.putExtra("state", "errorMessage");
                runMain.putExtra("message", view.getString(R.string.unforeseen_error));

                view.startActivity(runMain);
            }
        };

        ApplicationContext.getInstance().applicationController.checkAddMoney(resultListener);

    }
}
