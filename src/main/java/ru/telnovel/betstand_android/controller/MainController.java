/*
 * Controls the main screen: onStart asks for the server state and starts a file sync whose events
 * the controller forwards to MainModel, reloading config or game data when those files changed.
 * User actions open other activities or browser pages, and a withdraw runs a payment-login POST
 * before it opens the withdraw page. A forced update is downloaded by an AsyncTask into app
 * storage and then handed to the installer, and the shared newVersion record keeps its download
 * and cancel state. onDestroy cancels the running download and withdraw requests, detaches the
 * sync listeners and nulls every field, so no other method may be called after it.
 */
package ru.telnovel.betstand_android.controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import ru.telnovel.betstand_android.ApplicationContext;
import ru.telnovel.betstand_android.DepositUniversal;
import ru.telnovel.betstand_android.GameActivity;
import ru.telnovel.betstand_android.Logger;
import ru.telnovel.betstand_android.LoginActivity;
import ru.telnovel.betstand_android.MainActivity;
import ru.telnovel.betstand_android.RegistrationActivity;
import ru.telnovel.betstand_android.events.BaseEvent;
import ru.telnovel.betstand_android.events.EventListener;
import ru.telnovel.betstand_android.manager.SyncServerFilesManager;
import ru.telnovel.betstand_android.model.ApplicationModel;
import ru.telnovel.betstand_android.model.MainModel;
import ru.telnovel.betstand_android.promise_transport.PromiseItem;
import ru.telnovel.betstand_android.vo.GameVO;

public class MainController {
    private MainActivity view;
    private MainModel model;
    private ApplicationModel applicationModel;
    private ApplicationController applicationController;

    /**
     * Public, and read in onAllFilesSyncComplete for the names of the files that changed during
     * the sync.
     */
    public SyncServerFilesManager syncFilesManager;

    /**
     * Non-null only while a withdraw login is running, so repeated taps on withdraw start no
     * second request.
     */
    private PromiseItem withdrawAuthPromise;

    /**
     * Non-null while an update download runs; onPostExecute and onHardUpdateDownloadFail clear it,
     * and applyHardUpdate starts no second one while it is set.
     */
    private AsyncTask<String, Integer, Integer> downloadTask = null;


    /**
     * Forwarded unchanged so the activity learns that a sync has begun.
     */
    private EventListener onFileSyncStart = new EventListener() {
        @Override
        public void onEvent(BaseEvent event) {
            model.dispatchEvent(event);
        }
    };
    private EventListener onAllFilesSyncComplete = new EventListener() {
        @Override
        public void onEvent(BaseEvent event) {
            // reload the models whose source files were updated
            if(syncFilesManager.synchronizedFilenames.containsKey("config.xml")){
                ApplicationContext.getInstance().getConfigModel(false);
            }
            if(syncFilesManager.synchronizedFilenames.containsKey("games.xml")){
                applicationModel.getGames(false);
                applicationModel.getCategories(false);
            }
            // Dispatched only after the reloads, so listeners of the complete event already see
            // the refreshed config and game lists.
            model.dispatchEvent(event);
        }
    };
    private EventListener onAllFilesSyncError = new EventListener() {
        @Override
        public void onEvent(BaseEvent event) {
            model.dispatchEvent(event);
        }
    };

    /**
     * The three sync listeners added here are the ones onDestroy removes.
     */
    public MainController(MainActivity view, MainModel model) {
        this.view = view;
        this.model = model;
        applicationModel = ApplicationContext.getInstance().applicationModel;
        applicationController = ApplicationContext.getInstance().applicationController;

        syncFilesManager = new SyncServerFilesManager();
        syncFilesManager.addListener("ON_FILE_SYNC_START",onFileSyncStart);
        syncFilesManager.addListener("ON_ALL_FILES_SYNC_COMPLETE",onAllFilesSyncComplete);
        syncFilesManager.addListener("ON_ALL_FILES_SYNC_ERROR",onAllFilesSyncError);
    }
    /**
     * Runs on every activity start, so the server check and the file sync repeat each time the
     * screen returns, and sync connection errors go to the global listener.
     */
    public void onStart(){
        ApplicationContext.getInstance().applicationController.checkServerState();
        syncFilesManager.updateFiles(applicationModel.globalConnectionListener);
    }
    public void onStop(){
    }
    public void onDestroy(){
        // What still runs would call back into the fields nulled below.
        if(downloadTask != null) downloadTask.cancel(true);
        ApplicationContext.getInstance().getMainRequestQueue().cancelAll("WITHDRAW_REQUEST_TAG");
        syncFilesManager.removeListener("ON_FILE_SYNC_START",onFileSyncStart);
        syncFilesManager.removeListener("ON_ALL_FILES_SYNC_COMPLETE",onAllFilesSyncComplete);
        syncFilesManager.removeListener("ON_ALL_FILES_SYNC_ERROR",onAllFilesSyncError);
        applicationModel = null;
        applicationController = null;
        view = null;
        model = null;
        syncFilesManager = null;
    }
    public void openLogin(){
        Intent intent = new Intent(view, LoginActivity.class);
        view.startActivity(intent);
    }
    public void openRegistration(){
        Intent intent = new Intent(view, RegistrationActivity.class);
        view.startActivity(intent);
    }
    public void openDeposit(){
        Intent intent = new Intent(view, DepositUniversal.class);
        view.startActivity(intent);
    }
    /**
     * Login success and login failure both open the same withdraw page with the session id
     * appended; the auth outcome changes only the log line.
     */
    public void openWithdraw(){
        if(withdrawAuthPromise == null){
            withdrawAuthPromise = getAuthPromise();
            withdrawAuthPromise.addListener(new PromiseItem.PromiseListener() {
                @Override
                public void onItemFail(String message) {
                    Logger.log("WITHDRAW OPEN FAIL");
                    view.hidePreloader();
                    withdrawAuthPromise = null;
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ApplicationContext.getInstance().getConfigModel(true).get("WITHDRAW_URL") + applicationModel.sid));
                    view.startActivity(browserIntent);
                }

                @Override
                public void onItemSuccess() {
                    Logger.log("WITHDRAW OPEN SUCCESS");
                    view.hidePreloader();
                    withdrawAuthPromise = null;
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ApplicationContext.getInstance().getConfigModel(true).get("WITHDRAW_URL") + applicationModel.sid));
                    view.startActivity(browserIntent);
                }

                @Override
                public void onConnectionFail(PromiseItem item) {
                    ApplicationContext.getInstance().applicationModel.globalConnectionListener.onConnectionError(item);
                }
            });
            // The preloader is shown before the request starts and hidden again in both the
            // success and the fail callback.
            view.showPreloader(true);
            withdrawAuthPromise.init();
        }

    }
    public void openContactUs(){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ApplicationContext.getInstance().getConfigModel(true).get("CONTACT_PAGE")));
        view.startActivity(browserIntent);
    }
    public void logout(){
        // Stored preferences are cleared before the logout call.
        applicationController.sharedManager.clear();
        applicationController.logout();
    }
    public void openOpenedGame(){
        Intent intent = new Intent(view, GameActivity.class);
        view.startActivity(intent);
    }
    public void closeUnsupportedGame(){
        // The auth state goes back to INITIALIZING before the game is closed and the server state
        // is checked again.
        applicationModel.authState.setAndUpdateWithoutRetry(ApplicationModel.INITIALIZING_STATE);
        applicationController.closeGame();
        applicationController.checkServerState();
    }
    public void openGame(GameVO game,int type){
        // The game and its mode go on the shared model before GameActivity starts, because its
        // controller reads openedGame in onCreate; type is expected to be GameVO.REAL_MODE or
        // GameVO.DEMO_MODE.
        applicationModel.openedGame = game;
        applicationModel.openedGame.setMode(type);
        Intent intent = new Intent(view, GameActivity.class);
        view.startActivity(intent);
    }
    public void denyHardUpdate(){
        // The refusal is stored and persisted, then the version promise is forced to succeed so
        // the flow waiting on it goes on without the update.
        applicationModel.newVersion.wasCanceled = true;
        applicationController.rememberNewVersion();
        applicationModel.newVersion.promise.forceSuccess();
    }
    public void applyHardUpdate(){
        // A file already downloaded earlier goes straight to the installer with no second
        // download.
        if(applicationModel.newVersion.isDownloadedToStorage){
            onHardUpdateDownloadSuccess();
        }else{
            if(downloadTask != null) return;
            downloadTask = new DownloadUpdateTask();
            // The file name goes along, so the download does not read the model from its own thread.
            downloadTask.execute(applicationModel.newVersion.url, applicationModel.newVersion.filename);
        }
    }
    /**
     * Sends login, password and sid as a JSON POST; errorCode 0 counts as success and any other
     * code fails with the server message, so {"errorCode":3,"message":"x","data":{}} gives
     * fail("x").
     */
    private PromiseItem getAuthPromise(){
        return new PromiseItem(){
            @Override
            public void init(){
                super.init();
                Logger.log("'{'\"login\": \"{0}\", \"password\": \"{1}\", \"sid\": \"{2}\"'}'");
                Logger.log("Withdraw sended data : login " + applicationModel.username + ", sid " + applicationModel.sid) ;
                JSONObject data = new JSONObject();
                try {
                    // String.valueOf turns a null field into the text "null" rather than leaving
                    // the key out.
                    data.put("login", String.valueOf(applicationModel.username));
                    data.put("password", String.valueOf(applicationModel.password));
                    data.put("sid", String.valueOf(applicationModel.sid));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // If building the body fails, the request goes out with a null body.
                    data = null;
                }

                final String url = ApplicationContext.getInstance().getConfigModel(true).get("LOGIN_PAYMENT_URL");
                JsonObjectRequest resourceRequest = new JsonObjectRequest(Request.Method.POST, url, data,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Logger.log("Withdraw Auth response : " + response.toString());
                            try {
                                int errorCode = response.getInt("errorCode");
                                String message = response.getString("message");
                                // Only checks that a "data" object exists; without it
                                // JSONException makes the login fail with the exception message.
                                response.getJSONObject("data");

                                if(errorCode == 0){
                                    success();
                                }else{
                                    fail(message);
                                }
                            } catch (JSONException e) {
                                String message = e.getMessage();
                                fail(message);
                            }
                        }
                    }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ApplicationContext.getInstance().applicationModel.globalConnectionListener.onConnectionError(proceedVolleyError(error));
                    }
                });
                resourceRequest.setTag("WITHDRAW_REQUEST_TAG");
                ApplicationContext.getInstance().getMainRequestQueue().add(resourceRequest);

            }
        };
    }
    /**
     * The flag is stored and persisted first, so the next applyHardUpdate skips the download; the
     * file is looked up under the app files directory by the name from newVersion.
     */
    private void onHardUpdateDownloadSuccess(){
        applicationModel.newVersion.isDownloadedToStorage = true;
        applicationController.rememberNewVersion();
        File f  = new File(ApplicationContext.getInstance().getFilesDir()+"/"+applicationModel.newVersion.filename);
        if(f.exists()){
            Intent intent = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From Android N on, the file stays private and the installer gets a content Uri
                // through this FileProvider authority.
                Uri contentUri = FileProvider.getUriForFile(view, "ru.telnovel.betstand_android.provider", f);
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(contentUri);
            }else{
                // Before N the installer gets a plain file Uri with the package-archive MIME type.
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
            }
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            view.startActivityForResult(intent, 1);

        }else{
            Toast.makeText(ApplicationContext.getInstance(), "Application update file is missing. Cannot update", Toast.LENGTH_SHORT).show();
        }
    }
    private void onHardUpdateProgress(int percent){
        // percent is 0 to 100, computed in doInBackground from bytes read against the content
        // length.
        model.dispatchEvent(new BaseEvent("ON_NEW_VERSION_DOWNLOAD_PROGRESS",percent));
    }
    private void onHardUpdateDownloadFail(){
        // Clears the task so a later applyHardUpdate can start a fresh download.
        if(downloadTask!=null){
            downloadTask.cancel(true);
            downloadTask = null;
        }
        // The promise is forced to succeed so the app is not left waiting on an update that
        // failed.
        applicationModel.newVersion.promise.forceSuccess();
        model.dispatchEvent(new BaseEvent("ON_NEW_VERSION_DOWNLOAD_FAIL"));
    }

    public void checkUpdateOnNewFiles(){

    }

    /**
     * Downloads the update file off the main thread and reports DOWNLOAD_SUCCESS or DOWNLOAD_FAIL
     * back on it.
     */
    private class DownloadUpdateTask extends AsyncTask<String, Integer, Integer>{
        public static final int DOWNLOAD_SUCCESS = 1;
        public static final int DOWNLOAD_FAIL = 2;
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Cleared before the result is handled, so a success or failure handler that runs
            // afterwards does not see a stale task.
            downloadTask = null;
            switch (result){
                case DOWNLOAD_SUCCESS:
                    onHardUpdateDownloadSuccess();
                    break;
                case DOWNLOAD_FAIL:
                    onHardUpdateDownloadFail();
                    break;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Progress posted before a cancel still arrives.
            if(isCancelled()) return;
            onHardUpdateProgress(values[0]);
        }

        @Override
        protected Integer doInBackground(String... strings) {
            // Connect and read each time out after 3 seconds; a reply other than 200 and any
            // IOException both end as DOWNLOAD_FAIL.
            try {
                URL url = new URL(strings[0]);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setConnectTimeout(3000);
                c.setReadTimeout(3000);
                c.setDoInput(true);
                c.connect();
                int response = c.getResponseCode();
                if (response == HttpURLConnection.HTTP_OK) {
                    InputStream is = c.getInputStream();
                    BufferedInputStream in = new BufferedInputStream(is);
                    long contentLength = c.getContentLength();

                    FileOutputStream fos;
                    // The mode choice follows the install path: from N on the file is shared
                    // through FileProvider, while before N the installer opens the file Uri
                    // itself.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        fos = ApplicationContext.getInstance().openFileOutput(strings[1], Context.MODE_PRIVATE);
                    }else{
                        fos = ApplicationContext.getInstance().openFileOutput(strings[1], Context.MODE_WORLD_READABLE);
                    }

                    int b;
                    byte[] buffer = new byte[4096];
                    long totalReadedBytes = 0;
                    try {
                        // read returns -1 at end of stream, which ends the loop; with a content
                        // length of 200000 and 50000 bytes read, progress is 50000 * 100 / 200000
                        // = 25.
                        while((b = in.read(buffer))>0){
                            totalReadedBytes = totalReadedBytes+b;
                            fos.write(buffer, 0, b);
                            // No percentage without a content length.
                            if(contentLength > 0) publishProgress((int) (totalReadedBytes * 100/ contentLength));
                        }
                    } finally {
                        // The streams and the connection are closed even when a write fails, and
                        // the IOException then falls through to DOWNLOAD_FAIL.
                        in.close();
                        fos.close();
                        c.disconnect();
                    }
                    return DOWNLOAD_SUCCESS;
                } else {
                    c.disconnect();
                    return DOWNLOAD_FAIL;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return DOWNLOAD_FAIL;
            }
        }
    }
}
