/*
 * Event dispatcher with no state of its own, used only for its event type names. The first group
 * covers the download of a new version: success, failure and progress. The second covers file
 * sync: start, overall completion and overall error.
 */
package ru.telnovel.betstand_android.model;

import ru.telnovel.betstand_android.events.EventDispatcher;

public class MainModel extends EventDispatcher
{

    public static final String ON_NEW_VERSION_DOWNLOAD_SUCCESS = "ON_NEW_VERSION_DOWNLOAD_SUCCESS";
    public static final String ON_NEW_VERSION_DOWNLOAD_FAIL = "ON_NEW_VERSION_DOWNLOAD_FAIL";
    public static final String ON_NEW_VERSION_DOWNLOAD_PROGRESS = "ON_NEW_VERSION_DOWNLOAD_PROGRESS";

    public static final String ON_FILE_SYNC_START = "ON_FILE_SYNC_START";
    public static final String ON_ALL_FILES_SYNC_COMPLETE = "ON_ALL_FILES_SYNC_COMPLETE";
    public static final String ON_ALL_FILES_SYNC_ERROR = "ON_ALL_FILES_SYNC_ERROR";


    public MainModel()
    {

    }
}
