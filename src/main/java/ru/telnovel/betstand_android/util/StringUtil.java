package ru.telnovel.betstand_android.util;

/**
 * Splits URLs and file paths at their slashes, e.g. "http://files.example/download_a/games.xml".
 */
public class StringUtil {

    /**
     * Everything before the last slash: "/data/files/games.xml" gives "/data/files".
     */
    public static String getDirectoryFromUrl(String url) {
        return url.substring(0, url.lastIndexOf('/'));
    }

    /**
     * Everything after the last slash: "download_a/games.xml" gives "games.xml".
     */
    public static String getFilenameFromUrl(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * Scheme and host with a closing slash: "http://files.example/download_a/update.xml" gives
     * "http://files.example/".
     */
    public static String getBaseUrl(String url) {
        int hostEnd = url.indexOf('/', url.indexOf("://") + 3);
        return hostEnd < 0 ? url + "/" : url.substring(0, hostEnd + 1);
    }
}
