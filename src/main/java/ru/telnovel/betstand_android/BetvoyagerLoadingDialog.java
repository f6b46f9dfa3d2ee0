/*
 * An indeterminate progress dialog in the app's progress style with the loading text, wrapped as a
 * dialog fragment so PreloaderUtil can show and hide it.
 */
package ru.telnovel.betstand_android;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * The blocking loader that PreloaderUtil shows and hides.
 */
public class BetvoyagerLoadingDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity(), R.style.MyProgressDialog);
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.loading));
        return dialog;
    }
}
