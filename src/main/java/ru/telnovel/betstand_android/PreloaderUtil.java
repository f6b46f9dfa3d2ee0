/*
 * Shows and hides a non-cancelable BetvoyagerLoadingDialog on an activity's fragment manager. The
 * fragment tag "dialog" is what links the two calls.
 */
package ru.telnovel.betstand_android;

import android.app.Activity;
import android.app.FragmentManager;

public class PreloaderUtil {

    public static void showPreloader(Activity activity) {
        FragmentManager fm = activity.getFragmentManager();
        BetvoyagerLoadingDialog dialogLoading = new BetvoyagerLoadingDialog();
        dialogLoading.show(fm, "dialog");
        dialogLoading.setCancelable(false);
    }

    public static void hidePreloader(Activity activity) {
        FragmentManager fm = activity.getFragmentManager();
        // A show() made just before this call may not be committed yet; running pending
        // transactions first lets the tag lookup find that dialog and dismiss it.
        fm.executePendingTransactions();
        BetvoyagerLoadingDialog dialogLoading = (BetvoyagerLoadingDialog) fm.findFragmentByTag("dialog");
        if (dialogLoading != null) dialogLoading.dismissAllowingStateLoss();
    }

}
