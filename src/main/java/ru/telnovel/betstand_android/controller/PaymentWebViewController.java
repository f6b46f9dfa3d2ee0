/*
 * Watches each URL the payment web view reports and, when it contains the success, failure, cancel
 * or service marker from the deposit model, opens MainActivity with a matching "state" extra.
 * Success and failure also pass a "message" extra. On success the balance is first re-checked
 * through the application controller, and the message depends on whether it grew past the value
 * captured before the check. The four tests are independent ifs, so a URL containing several
 * markers runs every matching branch.
 */
package ru.telnovel.betstand_android.controller;

import android.content.Intent;

import java.text.MessageFormat;

import ru.telnovel.betstand_android.ApplicationContext;
import ru.telnovel.betstand_android.Logger;
import ru.telnovel.betstand_android.MainActivity;
import ru.telnovel.betstand_android.PaymentWebViewActivity;
import ru.telnovel.betstand_android.R;
import ru.telnovel.betstand_android.model.DepositModel;
import ru.telnovel.betstand_android.promise_transport.PromiseQueue;

public class PaymentWebViewController {
    private DepositModel model;
    private PaymentWebViewActivity view;

    public PaymentWebViewController(DepositModel model, PaymentWebViewActivity view) {
        this.model = model;
        this.view = view;
    }

    public void proceedUrl(String url){
        Logger.log("payment view url : " + url);

        // Captured before the asynchronous check so onSuccess can compare against it. It is final
        // so the anonymous listener can read it.
        final double moneyBeforeCheck = ApplicationContext.getInstance().applicationModel.balance;

        // The empty-string guard matters because every string contains "", so an unset marker
        // would otherwise match every URL.
        if(!model.successUrl.equals("") && url.contains(model.successUrl)) {

            view.showProgress();
            ApplicationContext.getInstance().applicationController.checkAddMoney(
                    new PromiseQueue.QueueResultListener() {
                        @Override
                        public void onSuccess() {
                            Intent intent = new Intent(view, MainActivity.class);
                            intent.putExtra("state", "success");
                            
                            Double newBalance = ApplicationContext.getInstance().applicationModel.balance;

                            Logger.log("moneyBeforeCheck : " + moneyBeforeCheck);
                            Logger.log("newBalance : " + newBalance);

                            String message;
                            
                            // Example: 100.0 before and 150.0 after selects the success text with
                            // the new balance as its format argument. 100.0 both times takes the
                            // else branch.
                            if (newBalance > moneyBeforeCheck) {
                                message = MessageFormat.format(view.getString(R.string.deposit_success), ApplicationContext.getInstance().applicationModel.balance);
                            } else {
                                // balance not updated yet: keep polling for the deposit
                                ApplicationContext.getInstance().applicationController.startBalanceMonitoring();
                                message = view.getString(R.string.deposit_success_but_money_dont_come);
                            }

                            intent.putExtra("message", message);
                            view.startActivity(intent);
                        }

                        @Override
                        public void onFail(String message) {
                            // The server's failure text is ignored and the generic
                            // unforeseen-error string is shown instead.
                            Intent intent = new Intent(view, MainActivity.class);
                            intent.putExtra("state", "errorMessage");
                            intent.putExtra("message", view.getString(R.string.unforeseen_error));
                            view.startActivity(intent);
                        }
                    }
            );
        }

        // Not an else branch, so this test still runs after the success branch has queued its
        // asynchronous check.
        if(!model.failureUrl.equals("") && url.contains(model.failureUrl)){
            Intent intent = new Intent(view, MainActivity.class);
            intent.putExtra("state", "errorMessage");
            intent.putExtra("message", view.getString(R.string.deposit_unsuccess));
            view.startActivity(intent);
        }

        if(!model.cancelUrl.equals("") && url.contains(model.cancelUrl)){
            Intent intent = new Intent(view, MainActivity.class);
            intent.putExtra("state", "cancel");
            view.startActivity(intent);
        }

        if(!model.serviceUrl.equals("") && url.contains(model.serviceUrl)){
            Intent intent = new Intent(view, MainActivity.class);
            intent.putExtra("state", "service");
            view.startActivity(intent);
        }
    }
}
