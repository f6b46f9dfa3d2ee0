/*
 * Mutable holder for an update offer: version code, download url and file name, flags for whether
 * it was downloaded or canceled, and a PromiseItem, with constant key names for storing these
 * values.
 */
package ru.telnovel.betstand_android.vo;

import ru.telnovel.betstand_android.promise_transport.PromiseItem;

public class NewVersionVo {
    public static final String SHARED_PREFERENCES_URL = "new_version_url";
    public static final String SHARED_PREFERENCES_VERSION_CODE = "new_version_code";
    public static final String SHARED_PREFERENCES_IS_DOWNLOADED = "new_version_is_downloaded";
    public static final String SHARED_PREFERENCES_WAS_CANCELED = "new_version_was_canceled";
    public static final String SHARED_PREFERENCES_FILE = "new_version_file";

    public int versionCode;
    public String url;
    public String filename;
    public Boolean isDownloadedToStorage = false;
    public Boolean wasCanceled = false;

    public PromiseItem promise;

    public NewVersionVo(){ }
}
