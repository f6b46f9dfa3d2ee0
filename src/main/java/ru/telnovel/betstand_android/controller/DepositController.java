/*
 * Prepares deposits for several payment systems through Volley JSON requests on the application's
 * main request queue. It first logs in with the stored username and password and keeps the
 * returned uid and sid. A Handler loop repeats that login every eight minutes from startAuth until
 * stop. Each deposit method fills a MessageFormat template and posts it to the prepare URL, with
 * uid and sid as headers; on errorCode 0 it copies the returned URLs, and for some systems the
 * send fields, into the shared DepositModel before asking the listener to open a web view. Screens
 * reach the deposit methods through onDepositScreenEvent.
 */
package ru.telnovel.betstand_android.controller;

import android.os.Handler;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.telnovel.betstand_android.ApplicationContext;
import ru.telnovel.betstand_android.Logger;
import ru.telnovel.betstand_android.model.DepositModel;
import ru.telnovel.betstand_android.payment_screen.DepositScreenBase;
import ru.telnovel.betstand_android.promise_transport.PromiseItem;

public class DepositController {

    /**
     * Public, and also set through setListener; auth and every deposit call onBusy on it without a
     * null check, so it has to be set before startAuth or any deposit method runs.
     */
    public onDepositControllerEvent listener;
    /**
     * Shared with whatever shows the payment web view: each successful prepare response writes its
     * payment, success, failure and cancel URLs here, and for some systems the send fields.
     */
    private DepositModel model;

    public void setListener (onDepositControllerEvent l) {
        this.listener = l;
    }

    /**
     * Session values from the last successful login response; they stay 0 and null until then, and
     * every prepare request sends them as headers.
     */
    private int uid;
    private String sid;

    /**
     * Every login and prepare request carries this tag, so the queue's cancelAll with this tag can
     * cancel all of them together.
     */
    private final String DEPOSIT_REQUEST_TAG = "DEPOSIT_REQUEST_TAG";

    public DepositController (DepositModel model) {
        this.model = model;
    }

    /**
     * Routes deposit screen submissions to the deposit methods; the three overloads differ by the
     * extra fields the screen collects, and a paySystemId that an overload does not handle is
     * ignored without any listener callback.
     */
    public DepositScreenBase.OnScreenEvent onDepositScreenEvent = new DepositScreenBase.OnScreenEvent() {
        @Override
        public void onSubmitClick(int paySystemId, double sum, String promoCode, String webMoneyId) {
            if (paySystemId == DepositScreenBase.WEBMONEY_SCREEN) {
                depositWebmoney(sum, promoCode, webMoneyId);
            }
        }

        @Override
        public void onSubmitClick(int paySystemId, String accountId, String secureId, double sum, String promoCode) {
            if (paySystemId == DepositScreenBase.NETELLER_SCREEN) {
                depositNeteller(sum, accountId, secureId, promoCode);
            }
        }

        @Override
        public void onSubmitClick(int paySystemId, double sum, String promoCode) {
            switch (paySystemId) {
                case DepositScreenBase.CREDITCARD_SCREEN:
                    depositCreditCard(sum, promoCode);
                    break;
                case DepositScreenBase.SKRILL_SCREEN:
                    depositSkrill(sum, promoCode);
                    break;
                case DepositScreenBase.ECO_SCREEN:
                    depositEco(sum, promoCode);
                    break;
                case DepositScreenBase.PAYSAFE_SCREEN:
                    depositPaysafe(sum, promoCode);
                    break;
                case DepositScreenBase.TRUSTLY_SCREEN:
                    depositTrustly(sum, promoCode);
                    break;
            }
        }
    };

    /**
     * Created on the thread that builds the controller and bound to that thread's Looper, so the
     * re-login Runnable runs on that thread.
     */
    private Handler authHandler = new Handler();

    /**
     * Built on the first auth call and reused afterwards; each later auth adds the listener again
     * and re-runs init, which sends a new login request.
     */
    private PromiseItem authPromise;

    /**
     * 1000 ms × 60 × 8 = 480000 ms, the delay between two logins.
     */
    private final int AUTH_UPDATE_TIME = 1000 * 60 * 8;


    /**
     * Signals busy and sends the login request; the result comes back later through onAuthEvent as
     * onReady, onError or a connection error.
     */
    private void auth () {
        listener.onBusy();


        // In MessageFormat a quoted '{' or '}' is a literal brace, so this pattern yields a JSON
        // object: username bob and password x become {"login": "bob", "password": "x"}.
        final String loginForm = "'{'\"login\": \"{0}\", \"password\": \"{1}\"'}'";

        // The credentials go through jsonText, so a quote or backslash in them is escaped rather
        // than ending the JSON string.
        String sendedStr = MessageFormat.format(loginForm, jsonText(ApplicationContext
                .getInstance().applicationModel.username), jsonText(ApplicationContext
                .getInstance().applicationModel.password));


        try {

            // The body is parsed only when the promise is first built, so later logins resend the
            // credentials read on that first call.
            if (authPromise == null) {
                 JSONObject sendedData = new JSONObject(sendedStr);

                authPromise = getAuthPromise(sendedData);
            }

            authPromise.addListener(onAuthEvent);
            authPromise.init();


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The value as the content of a JSON string, for the quoted fields of the request templates.
     */
    private static String jsonText (String value) {
        // JSONObject.quote wraps the text in double quotes and escapes quotes, backslashes and
        // control characters, and the substring drops the outer pair: a"b becomes a\"b. Through
        // String.valueOf a null value becomes the text null.
        String quoted = JSONObject.quote(String.valueOf(value));
        return quoted.substring(1, quoted.length() - 1);
    }

    public void stop () {
        // Removes only pending re-login runs from the handler; a login request already in the
        // queue still completes.
        authHandler.removeCallbacks(onAuthUpdate);
    }

    public void startAuth () {
        // Removing first keeps repeated startAuth calls from running two login loops; the zero
        // delay runs the first login on the handler's next turn instead of inside this call.
        authHandler.removeCallbacks(onAuthUpdate);
        authHandler.postDelayed(onAuthUpdate, 0);
    }

    private PromiseItem.PromiseListener onAuthEvent = new PromiseItem.PromiseListener() {
        @Override
        public void onItemFail(String message) {
            // Server-reported and parsing failures of the login reach the screen with their
            // message.
            listener.onError(message);
        }

        @Override
        public void onItemSuccess() {
            listener.onReady();
        }

        @Override
        public void onConnectionFail(PromiseItem proceededItem) {
            // Transport failures go to the app-wide connection listener instead of this
            // controller's listener.
            ApplicationContext.getInstance().applicationModel
                    .globalConnectionListener.onConnectionError(proceededItem);
        }
    };

    /**
     * The returned item's init posts sendedData to the LOGIN_PAYMENT_URL from config and settles
     * the item with success or fail according to the response.
     */
    private PromiseItem getAuthPromise(final JSONObject sendedData) {
        PromiseItem item = new PromiseItem() {
            @Override
            public void init() {
                super.init();

                // Read on every init, so each re-login uses the current config value.
                final String url = ApplicationContext.getInstance().getConfigModel(true).get("LOGIN_PAYMENT_URL");

                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url,
                        sendedData, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logger.log("Deposit Auth response : " + response.toString());
                        try {
                            // errorCode, message and data are all read before the branch, so a
                            // response missing any of them fails with the JSON exception's message
                            // instead of the server's message.
                            int errorCode = response.getInt("errorCode");
                            String message = response.getString("message");
                            JSONObject data = response.getJSONObject("data");

                            if (errorCode == 0) {
                                // These replace the previous session values; each later prepare
                                // request reads them in getHeaders.
                                uid = data.getInt("uid");
                                sid = data.getString("sid");
                                success();

                            } else {
                                fail(message);
                            }

                        } catch (JSONException e) {
                            fail(e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The Volley error goes through proceedVolleyError to the app-wide
                        // connection listener, not to this controller's listener.
                        ApplicationContext.getInstance().applicationModel.globalConnectionListener
                                .onConnectionError(proceedVolleyError(error));
                    }
                });

                request.setTag(DEPOSIT_REQUEST_TAG);

                ApplicationContext.getInstance().getMainRequestQueue()
                        .add(request);
            }
        };

        return item;
    }

    // Re-authenticates periodically to keep the payment session alive
    private Runnable onAuthUpdate = new Runnable() {
        @Override
        public void run() {

            auth();
            // Reposting from inside run keeps the loop going: each run logs in and schedules the
            // next run 480000 ms later, until stop removes it.
            authHandler.postDelayed(onAuthUpdate, AUTH_UPDATE_TIME);
        }
    };


    /**
     * Common path for every deposit: builds the JSON body, posts it to LOGIN_PAYMENT_PREPARE with
     * the session headers, and hands the response to the caller's listener, which decides what
     * goes into the model.
     */
    private void proceedUserPaymentData (String sendedStr, final Response.Listener<JSONObject> responseListener) {
        JSONObject sendedData = null;
        // Runs before every prepare request, ahead of the new response filling the URL fields.
        model.resetUrls();

        listener.onBusy();

        try {
            sendedData = new JSONObject(sendedStr);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String url = ApplicationContext.getInstance().getConfigModel(true).get("LOGIN_PAYMENT_PREPARE");
        final JSONObject finalSendedJson = sendedData;
        // Unlike the login promise, a new item is built and initialised for each deposit and is
        // not kept.
        new PromiseItem() {
            @Override
            public void init() {
                super.init();



                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url,
                        finalSendedJson, responseListener, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ApplicationContext.getInstance().applicationModel.globalConnectionListener
                                .onConnectionError(proceedVolleyError(error));
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // Volley reads the headers when it sends the request, so they carry the
                        // uid and sid current at that moment, not at the moment the deposit
                        // started.
                        Map<String, String> parameters = new HashMap<String, String>();
                        parameters.put("X-Auth-Token", sid);
                        parameters.put("X-Auth-UserId", String.valueOf(uid));

                        return parameters;
                    }
                };



                request.setTag(DEPOSIT_REQUEST_TAG);

                ApplicationContext.getInstance().getMainRequestQueue().add(request);
            }
        }.init();
    }

    public void depositWebmoney (double sum, String promoCode, String webmoneyId) {

        // Placeholder {1}, the second argument, fills paySystem, so webmoneyId is sent as the pay
        // system; {0} is the sum and {2} the promo code.
        final String webmoneyJsonTemplate = "'{'\"paySystem\" : \"{1}\", \"isStandalone\" : \"1\", \"sum\" : \"{0}\", \"promoCode\" : \"{2}\" '}'";
        // The sum is turned into text with String.valueOf first, so MessageFormat applies no
        // locale number format: 1500.5 is sent as 1500.5, not 1,500.5, and 10 as 10.0.
        String webmoneyParams = MessageFormat.format(webmoneyJsonTemplate, String.valueOf(sum), jsonText(webmoneyId), jsonText(promoCode));

        final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.log ("Webmoney response : " + response.toString());

                try {
                    int errorCode = response.getInt("errorCode");
                    String message = response.getString("message");
                    JSONObject data = response.getJSONObject("data");

                    if (errorCode == 0) {

                        // Both send and params have to be present on success; a missing one ends
                        // in onError with the JSON exception's message.
                        JSONObject sendObject = data.getJSONObject("send");
                        JSONObject paramsObject = data.getJSONObject("params");


                        model.paymentUrl = data.getJSONObject("params").getString("url");
                        model.successUrl = paramsObject.getString("successUrl");
                        model.failureUrl = paramsObject.getString("failureUrl");
                        model.cancelUrl = paramsObject.getString("cancelUrl");

                        // Each send field is stored as text through String.valueOf, so a number 10
                        // becomes "10" and a nested object becomes its JSON text.
                        Iterator<String> keysIter = sendObject.keys();

                        while (keysIter.hasNext()) {
                            String key = keysIter.next();
                            String value = String.valueOf(sendObject.get(key));

                            model.sendData.put(key, value);
                        }

                        // Called only once the model holds the URLs and send data, so the listener
                        // can read them at once.
                        listener.onOpenWebView();

                    } else {
                        // A non-zero errorCode passes the server's message to the screen
                        // unchanged.
                        listener.onError(message);
                    }

                } catch (JSONException e) {
                    listener.onError(e.getMessage());
                }
            }
        };

        proceedUserPaymentData(webmoneyParams, responseListener);
    }

    public void depositTrustly (double sum, String promoCode) {



        // Trustly has a fixed paySystem, and its response handling copies only the params URLs,
        // with no send fields.
        final String trustlyJsonTemplate = "'{'\"paySystem\" : \"trustly\", \"isStandalone\" : \"1\", \"sum\" : \"{0}\", \"promoCode\" : \"{1}\" '}'";
        String trustlyParams = MessageFormat.format(trustlyJsonTemplate, String.valueOf(sum), jsonText(promoCode));
        Logger.log("TRUSTLY PARAMS : " + trustlyParams);


        final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.log("Trustly response : " + response.toString());
                try {
                    int errorCode = response.getInt("errorCode");
                    String message = response.getString("message");
                    JSONObject data = response.getJSONObject("data");

                    if (errorCode == 0) {
                        JSONObject paramsObject = data.getJSONObject("params");
                        model.paymentUrl = paramsObject.getString("url");
                        model.successUrl = paramsObject.getString("successUrl");
                        model.failureUrl = paramsObject.getString("failureUrl");
                        model.cancelUrl = paramsObject.getString("cancelUrl");


                        listener.onOpenWebView();

                    } else {
                        listener.onError(message);
                    }

                } catch (JSONException e) {
                    listener.onError(e.getMessage());
                }
            }
        };

        proceedUserPaymentData(trustlyParams, responseListener);
    }

    public void depositCreditCard (double sum, String promoCode) {

        final String creditCardJsonTemplate = "'{'\"paySystem\" : \"credit_card\", \"isStandalone\" : \"1\", \"sum\" : \"{0}\", \"promoCode\" : \"{1}\" '}'";
        final String creditCardParams = MessageFormat.format(creditCardJsonTemplate, String.valueOf(sum), jsonText(promoCode));


        final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.log ("CreditCard response : " + response.toString());
                try {
                    int errorCode = response.getInt("errorCode");
                    String message = response.getString("message");
                    JSONObject data = response.getJSONObject("data");

                    if (errorCode == 0) {
                        // For credit cards the result URLs come from send, not params, under the
                        // keys successUrl, FAILUREURL, CANCELURL and SERVICEURL in exactly that
                        // case; only this method sets serviceUrl.
                        JSONObject sendObject = data.getJSONObject("send");


                        model.paymentUrl = data.getJSONObject("params").getString("url");
                        model.successUrl = sendObject.getString("successUrl");
                        model.failureUrl = sendObject.getString("FAILUREURL");
                        model.cancelUrl = sendObject.getString("CANCELURL");
                        model.serviceUrl = sendObject.getString("SERVICEURL");

                        // The whole send object, those URL fields included, is also copied into
                        // sendData.
                        Iterator<String> keysIter = sendObject.keys();

                        while (keysIter.hasNext()) {
                            String key = keysIter.next();
                            String value = String.valueOf(sendObject.get(key));

                            model.sendData.put(key, value);
                        }

                        listener.onOpenWebView();

                    } else {
                        listener.onError(message);
                    }

                } catch (JSONException e) {
                    listener.onError(e.getMessage());
                }
            }
        };

        proceedUserPaymentData(creditCardParams, responseListener);
    }

    public void depositNeteller (double sum, String accountId, String secureId, String promoCode) {

        final String netellerJsonTemplate = "'{'\"paySystem\" : \"neteller\", \"isStandalone\" : \"1\", \"sum\" : \"{0}\", \"netellerAccountId\" : \"{1}\", \"netellerSecureId\" : \"{2}\", \"promoCode\" : \"{3}\" '}'";
        // {1} and {2} take the Neteller account id and secure id, each escaped by jsonText.
        String netellerParams = MessageFormat.format(netellerJsonTemplate, String.valueOf(sum), jsonText(accountId), jsonText(secureId), jsonText(promoCode));
        // The logged copy shows *** in place of the secure id and uses the unescaped account id
        // and promo code, so it can differ from the JSON that is sent.
        Logger.log("NETELLER JSON PARAMS : " + MessageFormat.format(netellerJsonTemplate, String.valueOf(sum), accountId, "***", promoCode));


        final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.log("Neteller response : " + response.toString());
                try {
                    int errorCode = response.getInt("errorCode");
                    String message = response.getString("message");
                    JSONObject data = response.getJSONObject("data");



                    if (errorCode == 0) {
                        JSONObject paramsObject = data.getJSONObject("params");

                        // This second lookup of params returns the same object as paramsObject.
                        model.paymentUrl = data.getJSONObject("params").getString("url");
                        model.successUrl = paramsObject.getString("successUrl");
                        model.failureUrl = paramsObject.getString("failureUrl");
                        model.cancelUrl = paramsObject.getString("cancelUrl");

                        Logger.log("model.paymentUrl : " + model.paymentUrl);
                        Logger.log("model.successUrl : " + model.successUrl);
                        Logger.log("model.failureUrl : " + model.failureUrl);
                        Logger.log("model.cancelUrl : " + model.cancelUrl);


                        listener.onOpenWebView();

                    } else {
                        listener.onError(message);
                    }

                } catch (JSONException e) {
                    listener.onError(e.getMessage());
                }
            }
        };

        proceedUserPaymentData(netellerParams, responseListener);
    }

    public void depositPaysafe (double sum, String promoCode) {

        // Sent as paysafecard; only the params URLs are read, as for Trustly and Neteller.
        final String paysafeJsonTemplate = "'{'\"paySystem\" : \"paysafecard\", \"isStandalone\" : \"1\", \"sum\" : \"{0}\", \"promoCode\" : \"{1}\" '}'";
        final String paysafeParams = MessageFormat.format(paysafeJsonTemplate, String.valueOf(sum), jsonText(promoCode));


        final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.log ("Paysafe response : " + response.toString());
                try {
                    int errorCode = response.getInt("errorCode");
                    String message = response.getString("message");
                    JSONObject data = response.getJSONObject("data");

                    if (errorCode == 0) {
                        JSONObject paramsObject = data.getJSONObject("params");

                        model.paymentUrl = data.getJSONObject("params").getString("url");
                        model.successUrl = paramsObject.getString("successUrl");
                        model.failureUrl = paramsObject.getString("failureUrl");
                        model.cancelUrl = paramsObject.getString("cancelUrl");

                        listener.onOpenWebView();

                    } else {
                        listener.onError(message);
                    }

                } catch (JSONException e) {
                    listener.onError(e.getMessage());
                }
            }
        };

        proceedUserPaymentData(paysafeParams, responseListener);
    }

    public void depositEco (double sum, String promoCode) {

        // Sent as ecocard; besides the params URLs, the send fields are copied into sendData.
        final String ecoJsonTemplate = "'{'\"paySystem\" : \"ecocard\", \"isStandalone\" : \"1\", \"sum\" : \"{0}\", \"promoCode\" : \"{1}\" '}'";
        final String ecoParams = MessageFormat.format(ecoJsonTemplate, String.valueOf(sum), jsonText(promoCode));


        final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.log ("Eco response : " + response.toString());
                try {
                    int errorCode = response.getInt("errorCode");
                    String message = response.getString("message");
                    JSONObject data = response.getJSONObject("data");

                    if (errorCode == 0) {
                        JSONObject paramsObject = data.getJSONObject("params");
                        JSONObject sendObject = data.getJSONObject("send");

                        model.paymentUrl = data.getJSONObject("params").getString("url");
                        model.successUrl = paramsObject.getString("successUrl");
                        model.failureUrl = paramsObject.getString("failureUrl");
                        model.cancelUrl = paramsObject.getString("cancelUrl");

                        Iterator<String> keysIter = sendObject.keys();

                        while (keysIter.hasNext()) {
                            String key = keysIter.next();
                            String value = String.valueOf(sendObject.get(key));

                            model.sendData.put(key, value);
                        }


                        listener.onOpenWebView();
                    } else {
                        listener.onError(message);
                    }

                } catch (JSONException e) {
                    listener.onError(e.getMessage());
                }
            }
        };

        proceedUserPaymentData(ecoParams, responseListener);
    }

    public void depositSkrill (double sum, String promoCode) {

        // Sent as moneybookers; handled like Eco, with params URLs plus send fields.
        final String skrillJsonTemplate = "'{'\"paySystem\" : \"moneybookers\", \"isStandalone\" : \"1\", \"sum\" : \"{0}\", \"promoCode\" : \"{1}\" '}'";
        final String skrillParams = MessageFormat.format(skrillJsonTemplate, String.valueOf(sum), jsonText(promoCode));


        final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.log ("Skrill response : " + response.toString());
                try {
                    int errorCode = response.getInt("errorCode");
                    String message = response.getString("message");
                    JSONObject data = response.getJSONObject("data");

                    if (errorCode == 0) {


                        JSONObject paramsObject = data.getJSONObject("params");
                        JSONObject sendObject = data.getJSONObject("send");


                        model.paymentUrl = data.getJSONObject("params").getString("url");
                        model.successUrl = paramsObject.getString("successUrl");
                        model.failureUrl = paramsObject.getString("failureUrl");
                        model.cancelUrl = paramsObject.getString("cancelUrl");

                        Iterator<String> keysIter = sendObject.keys();

                        while (keysIter.hasNext()) {
                            String key = keysIter.next();
                            String value = String.valueOf(sendObject.get(key));

                            model.sendData.put(key, value);
                        }


                        listener.onOpenWebView();

                    } else {
                        listener.onError(message);
                    }

                } catch (JSONException e) {
                    listener.onError(e.getMessage());
                }
            }
        };

        proceedUserPaymentData(skrillParams, responseListener);
    }

    /**
     * Screen callbacks: onBusy before each login or prepare request, onReady after a successful
     * login, onError with a server or parsing message, and onOpenWebView once the model holds the
     * payment URLs.
     */
    public interface onDepositControllerEvent {
        void onBusy();
        void onReady();
        void onError(String message);
        void onOpenWebView();
    }
}
