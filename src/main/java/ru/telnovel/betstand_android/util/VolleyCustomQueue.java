/*
 * Builds and starts a Volley request queue that caches responses on disk and sends requests over
 * HttpURLConnection one at a time.
 */
package ru.telnovel.betstand_android.util;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

public class VolleyCustomQueue {
    // request queue with a single network dispatcher thread
    public static RequestQueue prepareSerialRequestQueue(Context context) {
        // The disk cache lives in the app's cache directory and is capped at 1024 * 1024 bytes,
        // that is 1 MiB.
        Cache cache = new DiskBasedCache(context.getCacheDir(), 1024 * 1024);
        Network network = new BasicNetwork(new HurlStack());

        RequestQueue requestQueue = new RequestQueue(cache, network, 1);
        requestQueue.start();

        return requestQueue;
    }

    private static Network getNetwork() {
        HurlStack stack = new HurlStack();
        return new BasicNetwork(stack);
    }
}
