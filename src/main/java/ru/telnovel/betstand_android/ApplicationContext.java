/*
 * An Application subclass that builds the app-wide model and controller when the process starts
 * and exposes them through a static instance. It also lends out a lazily built request queue and
 * the settings read from config.xml. onCreate stores the instance before it creates anything, and
 * screens reach the shared model and controller through getInstance. getFatalError builds a
 * non-cancelable dialog that finishes the screen it is given.
 */
package ru.telnovel.betstand_android;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.android.volley.RequestQueue;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.telnovel.betstand_android.controller.ApplicationController;
import ru.telnovel.betstand_android.model.ApplicationModel;
import ru.telnovel.betstand_android.model.ConfigModel;
import ru.telnovel.betstand_android.util.FileFinder;
import ru.telnovel.betstand_android.util.VolleyCustomQueue;

/**
 * The Application: holds the app-wide model, controller, settings and request queue, and starts
 * the application controller.
 */
public class ApplicationContext extends Application {
    /**
     * Set only in onCreate, so getInstance returns null to any code that runs before the platform
     * has created the Application.
     */
    private static ApplicationContext instance;

    public ApplicationModel applicationModel;
    public ApplicationController applicationController;
    private ConfigModel configModel;
    private RequestQueue mainRequestQueue;

    public static ApplicationContext getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the model and controller are built, so anything they or later screens do
        // through getInstance sees this instance.
        instance = this;
        applicationModel = new ApplicationModel();
        // The controller gets the same model object that screens read through applicationModel, so
        // the listeners those screens register hear what the controller changes.
        applicationController = new ApplicationController(applicationModel);
        applicationController.onApplicationCreate();
    }

    /**
     * Reads config.xml (files dir first, then assets) into entry key/value pairs. With useCache the
     * settings read before are returned.
     */
    public ConfigModel getConfigModel(boolean useCache) {
        // The cached config is returned only when one exists and useCache is true; otherwise the
        // file is read again and the cache is replaced.
        if (configModel != null && useCache) return configModel;
        ConfigModel config = new ConfigModel();
        try {
            InputStream inputStream = FileFinder.findStreamByFilename("config.xml");
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(inputStream, null);
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // Only start tags named entry are used: the key attribute (null if absent) maps to
                // the element's text with surrounding whitespace trimmed, and nextText also moves
                // the parser past that element.
                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("entry")) {
                    String key = parser.getAttributeValue(null, "key");
                    config.put(key, parser.nextText().trim());
                }
            }
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        configModel = config;
        return configModel;
    }

    public RequestQueue getMainRequestQueue() {
        // Built on first use and kept for the life of the process, so every caller shares one
        // queue.
        if (mainRequestQueue == null) mainRequestQueue = VolleyCustomQueue.prepareSerialRequestQueue(this);
        return mainRequestQueue;
    }

    /**
     * A dialog with the error text whose Close button leaves the given screen.
     */
    public AlertDialog getFatalError(String message, final Activity activity) {
        // Because it is not cancelable, Close is the only way out; Close dismisses the dialog and
        // then finishes the activity passed in.
        return new AlertDialog.Builder(activity, R.style.AlertDialogCustom)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        activity.finish();
                    }
                })
                .create();
    }
}
