/*
 * Brings local asset files up to date with a server listing by chaining four steps in a
 * PromiseQueue. The steps fetch and parse the server's update.xml, parse the local update.xml,
 * collect server entries missing locally, then download those entries one at a time, followed by
 * update.xml itself. Data passes between steps through the shared fields serverAssetFiles,
 * currentAssetFiles and newFiles, so each step depends on the ones queued before it having
 * finished. Listeners learn of progress and outcome through Event objects sent with dispatchEvent;
 * a queue failure becomes ON_ALL_FILES_SYNC_ERROR.
 */
package ru.telnovel.betstand_android.manager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import ru.telnovel.betstand_android.ApplicationContext;
import ru.telnovel.betstand_android.R;
import ru.telnovel.betstand_android.adapter.XmlParsers;
import ru.telnovel.betstand_android.events.BaseEvent;
import ru.telnovel.betstand_android.events.EventDispatcher;
import ru.telnovel.betstand_android.promise_transport.PromiseItem;
import ru.telnovel.betstand_android.promise_transport.PromiseQueue;
import ru.telnovel.betstand_android.util.FileFinder;
import ru.telnovel.betstand_android.util.StringUtil;

public class SyncServerFilesManager extends EventDispatcher {
    /**
     * объект для хранения информации о файле на сервере
     */
    public static class ServerAssetFile {
        public String name;
        public String title;
        public String version;

        public ServerAssetFile(String name, String title, String version) {
            this.name = name;
            this.title = title;
            this.version = version;
        }
    };

    private String UPDATE_MANAGER_REQUEST_TAG = "UPDATE_MANAGER_REQUEST_TAG";
    /**
     * Server entries missing from the local listing; the compare step fills it and the download
     * step reads it.
     */
    private ArrayList<ServerAssetFile> newFiles;
    /**
     * This class only adds entries, each with the value 1, for every file whose download has
     * started.
     */
    public HashMap<String, Integer> synchronizedFilenames = new HashMap<>();

    private HashMap<String, ServerAssetFile> serverAssetFiles;
    private HashMap<String, ServerAssetFile> currentAssetFiles;

    /**
     * filename is set only for ON_FILE_SYNC_START and errorMessage only for
     * ON_ALL_FILES_SYNC_ERROR.
     */
    public static class Event extends BaseEvent {
        public static final String ON_FILE_SYNC_START = "ON_FILE_SYNC_START";

        public static final String ON_ALL_FILES_SYNC_START = "ON_ALL_FILES_SYNC_START";
        public static final String ON_ALL_FILES_SYNC_COMPLETE = "ON_ALL_FILES_SYNC_COMPLETE";
        public static final String ON_ALL_FILES_SYNC_ERROR = "ON_ALL_FILES_SYNC_ERROR";

        public String filename;
        public String errorMessage;

        public Event(String type) {
            super(type);
        }

        public Event(String type, String filename) {
            super(type);

            this.filename = filename;
        }
    }

    /**
     * Builds a new queue on each call. Only failures are reported here, since the download step
     * dispatches completion itself.
     */
    public void updateFiles(PromiseQueue.QueueConnectionListener connectionListener) {

        PromiseQueue promiseQueue = new PromiseQueue();
        promiseQueue.addPromise(getServerFilesPromise());
        promiseQueue.addPromise(getCurrentFilesPromise());
        promiseQueue.addPromise(compareAssetsPromise());

        promiseQueue.addPromise(downloadItems());

        promiseQueue.setConnectionPromiseListener(connectionListener);

        promiseQueue.setQueuePromiseResultListener(new PromiseQueue.QueueResultListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFail(String message) {
                dispatchSyncError(message);
            }
        });

        promiseQueue.start();
    }

    private void dispatchSyncStart() {
        Event ev = new Event(Event.ON_ALL_FILES_SYNC_START);
        dispatchEvent(ev);
    }

    private void dispatchSyncComplete() {
        Event ev = new Event(Event.ON_ALL_FILES_SYNC_COMPLETE);
        dispatchEvent(ev);
    }

    private void dispatchSyncError(String error) {
        Event ev = new Event(Event.ON_ALL_FILES_SYNC_ERROR);
        ev.errorMessage = error;
        dispatchEvent(ev);
    }

    private void dispatchFileLoadStart(String filename) {
        synchronizedFilenames.put(filename, 1);

        Event ev = new Event(Event.ON_FILE_SYNC_START, filename);
        dispatchEvent(ev);
    }

    private PromiseItem getServerFilesPromise() {
        PromiseItem serverAssets = new PromiseItem() {
            @Override
            public void init() {
                super.init();

                StringRequest versionRequest = new StringRequest(Request.Method.GET, "http://files.example/download_a/update.xml", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A parse failure fails this step with a localized message.
                        try {
                            serverAssetFiles = XmlParsers.parseServerAssets(response);
                            success();
                        } catch (Exception e) {
                            String error = ApplicationContext.getInstance().getString(R.string.server_sync_parse_error);
                            fail(error);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network error goes to the global connection listener instead of
                        // calling fail, so this step neither succeeds nor fails from here.
                        ApplicationContext.getInstance().applicationModel.globalConnectionListener.onConnectionError(proceedVolleyError(error));
                    }
                });

                // Tagged so the request can be cancelled through Volley's queue by this tag.
                versionRequest.setTag(UPDATE_MANAGER_REQUEST_TAG);

                ApplicationContext.getInstance().getMainRequestQueue().add(versionRequest);
            }
        };

        return serverAssets;
    }

    private PromiseItem getCurrentFilesPromise() {
        PromiseItem currentAssetPromiseItem = new PromiseItem() {
            @Override
            public void init() {
                super.init();

                try {
                    // The local listing goes through the same parser as the server one, so both
                    // maps use the same kind of keys.
                    InputStream xmlStream = FileFinder.findStreamByFilename("update.xml");
                    currentAssetFiles = XmlParsers.parseServerAssets(xmlStream);
                } catch (Exception e) {
                    String error = ApplicationContext.getInstance().getString(R.string.server_sync_parse_error);
                    fail(error);
                    // The return keeps success from running after fail.
                    return;
                }

                success();
            }
        };

        return currentAssetPromiseItem;
    }

    private PromiseItem compareAssetsPromise() {
        PromiseItem compareAssetPromiseItem = new PromiseItem() {
            @Override
            public void init() {
                super.init();

                newFiles = new ArrayList<>();

                // Only keys absent from the local map are taken; an entry present in both is not
                // added even if its version differs. For server keys a and b and local key a,
                // newFiles becomes [b].
                for (String serverKey : serverAssetFiles.keySet()) {
                    if (!currentAssetFiles.containsKey(serverKey)) {
                        newFiles.add(serverAssetFiles.get(serverKey));
                    }
                }

                success();
            }
        };

        return compareAssetPromiseItem;
    }

    private PromiseItem downloadItems() {
        PromiseItem downloadFiles = new PromiseItem() {
            private String baseUrl;
            // Index into newFiles of the file being downloaded; init resets it.
            private int loadIndex = 0;

            // Downloads newFiles entries strictly one after another: each completion advances
            // loadIndex and starts the next, and after the last entry update.xml is fetched.
            private void loadIndex() {
                String currentFilename = newFiles.get(loadIndex).name;
                String url = baseUrl + currentFilename;

                dispatchFileLoadStart(StringUtil.getFilenameFromUrl(currentFilename));

                DownloadFileFromURL downloadIndexFile = new DownloadFileFromURL(new DownloadFileFromURL.StateListener() {
                    @Override
                    public void onComplete() {
                        loadIndex++;

                        if (loadIndex < newFiles.size()) {
                            loadIndex();
                        } else {
                            downloadServerFilesMd5();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        // Any single failed download fails the whole step, and later entries are
                        // not attempted.
                        fail(error);
                    }
                });
                downloadIndexFile.execute(url);
            }

            // The server's update.xml is fetched last, after every new file has been written.
            private void downloadServerFilesMd5() {
                // обновляем так же и главный файл
                DownloadFileFromURL downloadServerFilesMd5 = new DownloadFileFromURL(new DownloadFileFromURL.StateListener() {
                    @Override
                    public void onComplete() {
                        // success comes before the complete event, so the queue sees this step
                        // finish first.
                        success();
                        dispatchSyncComplete();
                    }

                    @Override
                    public void onError(String error) {
                        fail(error);
                    }
                });
                downloadServerFilesMd5.execute("http://files.example/download_a/update.xml");

                // This start event is dispatched after execute is called, while the other files
                // get theirs before their download starts.
                dispatchFileLoadStart("update.xml");
            }

            @Override
            public void init() {
                super.init();
                loadIndex = 0;
                baseUrl = StringUtil.getBaseUrl("http://files.example/");

                // With nothing new, the step succeeds without dispatching start or complete events
                // and without downloading update.xml.
                if (newFiles.size() > 0) {
                    dispatchSyncStart();
                    loadIndex();
                } else {
                    success();
                }
            }
        };

        return downloadFiles;
    }
}
