/*
 * Drives the registration form. It loads the country list, checks a login and an email against the
 * server, validates the whole form locally, and posts it. Each network call is an anonymous
 * PromiseItem whose init builds a Volley request, tags it and adds it to the shared main request
 * queue. Results go to RegistrationModel setters, connection errors go to the global connection
 * listener, and JSON parse errors go to fail in the check methods. validUsername and validMail
 * hold the last values the server reported as free, and tryRegister refuses to post until the
 * current fields equal them, so the two checks must complete before registering.
 */
package ru.telnovel.betstand_android.controller;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.telnovel.betstand_android.ApplicationContext;
import ru.telnovel.betstand_android.R;
import ru.telnovel.betstand_android.model.RegistrationModel;
import ru.telnovel.betstand_android.promise_transport.PromiseItem;
import ru.telnovel.betstand_android.vo.RegistrationParamsVo;

public class RegistrationController {
    /**
     * Tags let cancelAll drop a still-pending request of the same kind, so a newer check replaces
     * an older one that is in flight.
     */
    private final String CHECK_USERNAME_REQUEST_TAG = "CHECK_USERNAME_REQUEST_TAG";
    private final String CHECK_EMAIL_REQUEST_TAG = "CHECK_EMAIL_REQUEST_TAG";
    private final String REGISTRATION_REQUEST_TAG = "REGISTRATION_REQUEST_TAG";

    private RegistrationModel model;

    /**
     * Serves both as the form's field store, keyed by names such as "data[login]", and as the POST
     * body in register. Any entry put here is therefore sent to the server.
     */
    public final RegistrationParamsVo params = new RegistrationParamsVo();

    public RegistrationController(RegistrationModel model) {
        this.model = model;
    }

    /**
     * Both start empty. tryRegister rejects an empty field before comparing, so these initial
     * values never let an unchecked field through.
     */
    private String validMail = "";
    private String validUsername = "";

    public void getCountryList(){
        // Uses the same tag as register, so fetching countries cancels a pending registration
        // post, and registering cancels a pending country fetch.
        ApplicationContext.getInstance().getMainRequestQueue().cancelAll(REGISTRATION_REQUEST_TAG);

        String url = ApplicationContext.getInstance().getConfigModel(true).get("GET_COUNTRY_LIST");

        new PromiseItem(){

            @Override
            public void init() {
                super.init();

                JsonObjectRequest jsObjRequest = new JsonObjectRequest
                        (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // Expects {"data":[{"id":...,"text":...},...]}. A missing key
                                    // throws JSONException, which goes to fail, and the model is
                                    // left unchanged.
                                    JSONArray jsonArray = response.getJSONArray("data");

                                    ArrayList<RegistrationModel.Country> countries = new ArrayList<>();

                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject item = jsonArray.getJSONObject(i);
                                        RegistrationModel.Country country = new RegistrationModel.Country(item.getString("id"), item.getString("text"));
                                        countries.add(country);
                                    }

                                    // The model receives the list only after every item has
                                    // parsed.
                                    model.setCountryListReceived(countries);

                                }catch (JSONException e){
                                    String errorText = e.toString();
                                    fail(errorText);
                                }
                            }
                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                ApplicationContext.getInstance().applicationModel.globalConnectionListener.onConnectionError(proceedVolleyError(error));
                            }

                        });

                jsObjRequest.setTag(REGISTRATION_REQUEST_TAG);
                ApplicationContext.getInstance().getMainRequestQueue().add(jsObjRequest);

            }

        }.init();

    }

    public void checkUsernameValid(final String login){
        // Cancelling before validation means a stale response for an earlier login cannot arrive
        // after, and overwrite, the format error set below.
        ApplicationContext.getInstance().getMainRequestQueue().cancelAll(CHECK_USERNAME_REQUEST_TAG);

        // Both bounds are inclusive: a login of exactly MIN_USERNAME_LENGTH or MAX_USERNAME_LENGTH
        // characters goes to the server.
        if(TextUtils.isEmpty(login) || login.length() < RegistrationModel.MIN_USERNAME_LENGTH || login.length() > RegistrationModel.MAX_USERNAME_LENGTH){
            model.setUsernameLengthFormatError();
            return;
        }

        String url = ApplicationContext.getInstance().getConfigModel(true).get("LOGIN_CHECK_USERNAME");
        // Uri.encode keeps the login from breaking the query string; for example, "a b&c" becomes
        // "a%20b%26c".
        url += "?login=" + Uri.encode(login);

        final String finalUrl = url;

        model.setStartCheckUserName();

        new PromiseItem(){

            @Override
            public void init() {
                super.init();

                JsonObjectRequest jsObjRequest = new JsonObjectRequest
                        (Request.Method.GET, finalUrl, null, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try{
                                    // "result" is read before "status" is checked, so a response
                                    // without "result" ends in fail even when the status is not
                                    // ok.
                                    JSONObject result = response.getJSONObject("result");

                                    String status = response.getString("status");

                                    // A non-ok status is reported as an error with placeholder
                                    // text, and validUsername keeps its previous value.
                                    if(!status.equals("ok")){
                                        model.setResultCheckUserName(true, "unknown errorMessage");
                                        return;
                                    }

                                    if(!result.getBoolean("exists")){
                                        // The login is recorded only when the server says it is
                                        // free. A taken login leaves the older value in place, so
                                        // the next tryRegister still stops on the mismatch.
                                        validUsername = login;
                                        model.setResultCheckUserName(false, "");
                                    }else{
                                        model.setResultCheckUserName(true, ApplicationContext.getInstance().getString(R.string.reg_username_error_exist));
                                    }

                                }catch (JSONException e){
                                    String errorText = e.toString();
                                    fail(errorText);
                                }
                            }
                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                ApplicationContext.getInstance().applicationModel.globalConnectionListener.onConnectionError(proceedVolleyError(error));
                            }

                        });

                jsObjRequest.setTag(CHECK_USERNAME_REQUEST_TAG);
                ApplicationContext.getInstance().getMainRequestQueue().add(jsObjRequest);

            }

        }.init();
    }

    public void checkEmailValid(final String email){
        // Cancels any pending email check first, for the same reason as in checkUsernameValid.
        ApplicationContext.getInstance().getMainRequestQueue().cancelAll(CHECK_EMAIL_REQUEST_TAG);

        // Patterns.EMAIL_ADDRESS must match the whole string, so trailing text after a valid
        // address fails.
        if(email.length() == 0 || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            model.setEmailFormatError();
            return;
        }

        String url = ApplicationContext.getInstance().getConfigModel(true).get("LOGIN_CHECK_EMAIL");
        url += "?email=" + Uri.encode(email);

        final String finalUrl = url;

        model.setStartCheckEmail();

        new PromiseItem(){

            @Override
            public void init() {
                super.init();

                JsonObjectRequest jsObjRequest = new JsonObjectRequest
                        (Request.Method.GET, finalUrl, null, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    JSONObject result = response.getJSONObject("result");

                                    String status = response.getString("status");

                                    if(!status.equals("ok")){
                                        model.setResultCheckEmail(true, "unknown errorMessage");
                                        return;
                                    }

                                    if(!result.getBoolean("exists")){
                                        // Mirrors the username check: only a confirmed free
                                        // address becomes validMail.
                                        validMail = email;
                                        model.setResultCheckEmail(false, "");
                                    }else{
                                        model.setResultCheckEmail(true, ApplicationContext.getInstance().getString(R.string.reg_email_exist));
                                    }

                                }catch (JSONException e){
                                    String errorText = e.toString();
                                    fail(errorText);
                                }
                            }
                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                ApplicationContext.getInstance().applicationModel.globalConnectionListener.onConnectionError(proceedVolleyError(error));
                            }

                        });

                jsObjRequest.setTag(CHECK_EMAIL_REQUEST_TAG);
                ApplicationContext.getInstance().getMainRequestQueue().add(jsObjRequest);

            }

        }.init();
    }

    /**
     * The checks run in a fixed order and return at the first failure, so each attempt reports
     * exactly one error to the model. The username and email checks are interleaved with the name
     * checks rather than grouped.
     */
    public void tryRegister(){
        String username    = params.get("data[login]");
        String name        = params.get("data[name_first]");
        String lastName    = params.get("data[name_last]");
        String email       = params.get("data[email]");
        String password    = params.get("data[password]");
        String passwordConfirm = params.get("data[password_confirm]");
        Boolean agree  = params.policyChecked;

        String day = params.get("data[birthdate_day]");
        String month = params.get("data[birthdate_month]");
        String year = params.get("data[birthdate_year]");
        String country = params.get("data[country]");


        if(username.length() == 0){
            model.setResultCheckUserName(true, ApplicationContext.getInstance().getString(R.string.reg_username_unfilled));
            return;
        }

        if(email.length() == 0){
            model.setResultCheckEmail(true, ApplicationContext.getInstance().getString(R.string.reg_email_unfilled));
            return;
        }

        // Fires when the field differs from the last server-confirmed free login, either because a
        // check is still running or because the name was taken. Either way, no request is sent.
        if(username.length() > 0 && !username.equals(validUsername)){
            model.setResultCheckUserName(true, "please wait...");
            return;
        }

        if(name.length() == 0){
            model.setFirstnameUnfilled();
            return;
        }

        if(lastName.length() == 0){
            model.setLastnameUnfilled();
            return;
        }

        // The email counterpart of the username gate: registration waits until the current address
        // equals the one confirmed free.
        if(email.length() > 0 && !email.equals(validMail)){
            model.setResultCheckEmail(true, "please wait...");
            return;
        }

        // A password of exactly MIN_PASSWORD_LENGTH characters passes; one character fewer is
        // rejected.
        if(password.length() < RegistrationModel.MIN_PASSWORD_LENGTH){
            model.setMinPasswordLengthError();
            return;
        }

        if(!password.equals(passwordConfirm)){
            model.setPasswordConfirmError();
            return;
        }

        // Birthdate parts and country are tested for null rather than for length, and any one
        // missing part stops the attempt.
        if(day == null || month == null || year == null){
            model.setBirthdateUnfilled();
            return;
        }

        if(country == null){
            model.setCountryUnfilled();
            return;
        }

        if(!agree){
            model.setPolicyUnchecked();
            return;
        }

        // Reached only when every field check above has passed.
        register();
    }

    private void register(){

        // The model enters the processing state before any earlier registration request is
        // cancelled and the new one is queued.
        model.setRegistrationProcessing();

        ApplicationContext.getInstance().getMainRequestQueue().cancelAll(REGISTRATION_REQUEST_TAG);

        String url = ApplicationContext.getInstance().getConfigModel(true).get("REGISTRATION_URL");

        new PromiseItem(){

            @Override
            public void init() {
                super.init();

                StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>()
                        {
                            @Override
                            public void onResponse(String response) {
                                try{

                                    JSONObject jObject = new JSONObject(response);
                                    // Zero means the account was created. Any other code shows the
                                    // server's "message" field.
                                    int errorCode = jObject.getInt("error_code");

                                    if(errorCode == 0){

                                        String name = jObject.getString("nick");
                                        String id = jObject.getString("user_id");
                                        String session = jObject.getString("session_id");

                                        // The auth info is built from the response and from the
                                        // password in params, because the response does not
                                        // contain the password.
                                        ApplicationContext.getInstance().applicationController.attachNewAuthInfo(name, id, session, params.get("data[password]"));
                                        ApplicationContext.getInstance().applicationController.sharedManager.applyAuthData(name, params.get("data[password]"));


                                        // Success is reported only after the follow-up balance
                                        // request succeeds. A failed balance load therefore
                                        // appears as a registration error even though the server
                                        // already returned error_code 0.
                                        PromiseItem promiseItem = ApplicationContext.getInstance().applicationController.getBalancePromise();

                                        promiseItem.addListener(new PromiseItem.PromiseListener() {
                                            @Override
                                            public void onItemSuccess() {
                                                model.setRegistrationSuccess();
                                            }

                                            @Override
                                            public void onItemFail(String errorMessage) {
                                                model.setRegistrationError(errorMessage);
                                            }

                                            @Override
                                            public void onConnectionFail(PromiseItem promiseItem) {
                                                ApplicationContext.getInstance().applicationModel.globalConnectionListener.onConnectionError(promiseItem);
                                            }
                                        });

                                        // The listener is attached before init, so it is in place
                                        // before the balance request starts.
                                        promiseItem.init();

                                    }else{
                                        String message = jObject.getString("message");
                                        model.setRegistrationError(message);
                                    }

                                }catch (JSONException e){
                                    // Malformed JSON is reported to the model as a registration
                                    // error, unlike the check methods, which call fail.
                                    model.setRegistrationError(e.getMessage());
                                }

                            }
                        },
                        new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                ApplicationContext.getInstance().applicationModel.globalConnectionListener.onConnectionError(proceedVolleyError(error));
                            }
                        }
                ) {
                    @Override
                    protected Map<String, String> getParams() {
                        // Volley form-encodes this map as the POST body, so every entry of params,
                        // including the password confirmation, is sent as a field.
                        return RegistrationController.this.params;
                    }
                };

                postRequest.setTag(REGISTRATION_REQUEST_TAG);
                ApplicationContext.getInstance().getMainRequestQueue().add(postRequest);


            }

        }.init();

    }

}
