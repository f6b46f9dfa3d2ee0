/*
 * Stand-in for Crosswalk's XWalkResourceClient (org.xwalk.core): the callback that the XWalkView
 * stand-in calls when a load starts.
 */
package org.xwalk.core;

public class XWalkResourceClient {
    public XWalkResourceClient(XWalkView view) {
    }

    public void onLoadStarted(XWalkView view, String url) {
    }
}
