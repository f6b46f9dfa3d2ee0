/*
 * A screen that opens the payment DepositActivity prepared, read from its static depositModel, in
 * a WebView with JavaScript on. Every page start goes to PaymentWebViewController, which can call
 * showProgress to bring up the loader. With no form data the payment URL is loaded by GET;
 * otherwise the fields are posted to it as a form body.
 */
package ru.telnovel.betstand_android;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import ru.telnovel.betstand_android.controller.PaymentWebViewController;
import ru.telnovel.betstand_android.model.DepositModel;

/**
 * Opens the payment page that the deposit-methods screen prepared, posting its form data when
 * there is any, and hands every page the view starts to the controller.
 */
public class PaymentWebViewActivity extends BaseActivity {

    private PaymentWebViewController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_web_view);
        DepositModel model = DepositActivity.depositModel;
        controller = new PaymentWebViewController(model, this);
        WebView webView = (WebView) findViewById(R.id.payment_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                controller.proceedUrl(url);
            }
        });
        // An empty sendData means a plain GET; any field switches the request to a POST.
        if (model.sendData.isEmpty()) {
            webView.loadUrl(model.paymentUrl);
        } else {
            // Fields are form-encoded by Uri.Builder: amount 50 and promo "VIP" become
            // amount=50&promo=%22VIP%22, so quotes and backslashes reach the server escaped, and
            // the body is sent as UTF-8 bytes.
            Uri.Builder form = new Uri.Builder();
            for (Map.Entry<String, String> field : model.sendData.entrySet()) {
                form.appendQueryParameter(field.getKey(), field.getValue());
            }
            webView.postUrl(model.paymentUrl, form.build().getEncodedQuery().getBytes(StandardCharsets.UTF_8));
        }
    }

    public void showProgress() {
        showPreloader(false);
    }
}
