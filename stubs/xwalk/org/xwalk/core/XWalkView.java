/*
 * Stand-in for Crosswalk's XWalkView (org.xwalk.core), which no package registry serves. It is not
 * a renderer: it draws nothing and runs no script. It keeps the URLs it was asked to load and
 * reports each load to its resource client as the start of a navigation. Only the members the app
 * calls are here.
 */
package org.xwalk.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class XWalkView extends FrameLayout {
    private final List<String> loadedUrls = new ArrayList<>();
    private XWalkResourceClient resourceClient;

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadUrl(String url, String content) {
        loadedUrls.add(url);
        if (resourceClient != null) resourceClient.onLoadStarted(this, url);
    }

    public void loadUrl(String url) {
        loadUrl(url, null);
    }

    /** The last URL loaded, or null before any load. */
    public String getUrl() {
        return loadedUrls.isEmpty() ? null : loadedUrls.get(loadedUrls.size() - 1);
    }

    public void clearCache(boolean includeDiskFiles) {
    }

    /** The stand-in runs no script, so the object is not reachable from any page. */
    public void addJavascriptInterface(Object object, String name) {
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client;
    }
}
