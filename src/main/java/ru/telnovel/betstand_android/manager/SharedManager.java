/*
 * Wraps a private SharedPreferences file that holds saved login data, the current version string,
 * the last hard-update check time and details of a pending new version. The constructor reads
 * every value into fields once. The apply methods write back asynchronously but leave those fields
 * untouched, so the getters keep returning the values read at construction until a new instance is
 * created.
 */
package ru.telnovel.betstand_android.manager;

import android.content.Context;
import android.content.SharedPreferences;

import ru.telnovel.betstand_android.ApplicationContext;
import ru.telnovel.betstand_android.vo.NewVersionVo;

public class SharedManager {
    private final static String SHARED_PREFERENCES = "betstand_settings";
    private final static String SHARED_PREFERENCES_PASSWORD = "password";
    private final static String SHARED_PREFERENCES_USERNAME = "username";
    private final static String SHARED_PREFERENCES_HARD_UPDATE_CHECK_TIME = "hard_update_check_time";
    private final static String SHARED_CURRENT_VERSION = "current_version";

    private NewVersionVo newVersion = null;
    private String currentVersion = "";

    private long hardUpdateCheckTime = 0;
    private String username, password;

    /**
     * Package-private handle opened in the constructor and used by every write method.
     */
    SharedPreferences preferences;

    public SharedManager() {
        preferences = ApplicationContext.getInstance().getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);

        // Missing keys fall back to an empty string, or to 0 for the check time.
        username = preferences.getString(SHARED_PREFERENCES_USERNAME, "");
        password = preferences.getString(SHARED_PREFERENCES_PASSWORD, "");

        currentVersion = preferences.getString(SHARED_CURRENT_VERSION, "");

        hardUpdateCheckTime = preferences.getLong(SHARED_PREFERENCES_HARD_UPDATE_CHECK_TIME, 0);

        // если данные о новой версии есть - читаем
        if (preferences.contains("new_version_code")) {
            // The version code key alone decides whether the object is built; any other missing
            // new-version key takes its default, such as an empty filename or false flags.
            newVersion = new NewVersionVo();
            newVersion.filename = preferences.getString("new_version_file", "");
            newVersion.url = preferences.getString("new_version_url", "");
            newVersion.versionCode = preferences.getInt("new_version_code", 0);
            newVersion.isDownloadedToStorage = preferences.getBoolean("new_version_is_downloaded", false);
            newVersion.wasCanceled = preferences.getBoolean("new_version_was_canceled", false);
        }
    }

    public String getUsername() { return username; }
    public String getPassword() { return password; }

    public long getHardUpdateCheckTime() { return hardUpdateCheckTime; }

    /**
     * Returns null when no new-version data was stored before construction.
     */
    public NewVersionVo getNewVersion() {
        return newVersion;
    }
    public String getCurrentVersion() {
        return currentVersion;
    }

    public void clear() {
        // Removes every key in this file and uses commit, which writes synchronously, unlike the
        // apply-based setters.
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
    }

    public void applyCurrentVersion(String val) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SHARED_CURRENT_VERSION, val);
        editor.apply();
    }

    public void applyHardUpdateWasCheckedTime(long time) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(SHARED_PREFERENCES_HARD_UPDATE_CHECK_TIME, time);
        editor.apply();
    }

    public void applyAuthData(String username, String password) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SHARED_PREFERENCES_USERNAME, username);
        editor.putString(SHARED_PREFERENCES_PASSWORD, password);
        editor.apply();
    }

    /**
     * Writes all five new-version keys, including new_version_code, so the next constructor
     * rebuilds the object from them.
     */
    public void applyNewVersion(NewVersionVo newVersion) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("new_version_file", newVersion.filename);
        editor.putString("new_version_url", newVersion.url);
        editor.putInt("new_version_code", newVersion.versionCode);
        editor.putBoolean("new_version_is_downloaded", newVersion.isDownloadedToStorage);
        editor.putBoolean("new_version_was_canceled", newVersion.wasCanceled);
        editor.apply();
    }
}
