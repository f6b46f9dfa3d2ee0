/*
 * Stand-in for Crosswalk's XWalkPreferences (org.xwalk.core): keeps the values set.
 */
package org.xwalk.core;

import java.util.HashMap;

public class XWalkPreferences {
    public static final String REMOTE_DEBUGGING = "remote-debugging";
    private static final HashMap<String, Boolean> values = new HashMap<>();

    public static void setValue(String key, boolean enabled) {
        values.put(key, enabled);
    }
}
