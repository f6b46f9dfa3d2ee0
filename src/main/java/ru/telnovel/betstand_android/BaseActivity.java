/*
 * A base screen that shows at most one connection-error dialog while it is started, and a loader
 * on request. Between onStart and onStop it listens on the shared application model for connection
 * error and recover events. Each error adds its failed request to failedItems and replaces the
 * dialog; Retry then re-runs every collected request at once. Recovering or stopping dismisses the
 * dialog, but the failed items stay collected for the next Retry.
 */
package ru.telnovel.betstand_android;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

import ru.telnovel.betstand_android.events.BaseEvent;
import ru.telnovel.betstand_android.events.EventListener;
import ru.telnovel.betstand_android.model.ApplicationModel;
import ru.telnovel.betstand_android.promise_transport.PromiseItem;

/**
 * Base of every screen: the loader, and while the screen is started, the dialog for a failed
 * request whose Retry runs the failed requests again.
 */
public class BaseActivity extends AppCompatActivity {
    private AlertDialog connectionErrorDialog;
    /** Every item failed since the last Retry: the one dialog retries them all. */
    private final ArrayList<PromiseItem> failedItems = new ArrayList<>();

    private EventListener onConnectionError = new EventListener() {
        @Override
        public void onEvent(BaseEvent event) {
            // The event's data must be the failed PromiseItem. A request already in the list is
            // not added again, and any open dialog is dismissed first, so the dialog shows the
            // latest failure's message.
            final PromiseItem failedItem = (PromiseItem) event.getData();
            if (!failedItems.contains(failedItem)) failedItems.add(failedItem);
            hideConnectionError();
            connectionErrorDialog = new AlertDialog.Builder(BaseActivity.this, R.style.AlertDialogCustom)
                    .setMessage(failedItem.getConnectionErrorMessage())
                    .setCancelable(false)
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            connectionErrorDialog = null;
                            // The list is copied and cleared before init runs, so a request that
                            // fails again during its retry is collected anew and not wiped by the
                            // clear.
                            ArrayList<PromiseItem> retried = new ArrayList<>(failedItems);
                            failedItems.clear();
                            for (PromiseItem item : retried) item.init();
                        }
                    })
                    .create();
            connectionErrorDialog.show();
        }
    };

    private EventListener onConnectionRecover = new EventListener() {
        @Override
        public void onEvent(BaseEvent event) {
            hideConnectionError();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        ApplicationModel applicationModel = ApplicationContext.getInstance().applicationModel;
        // Registered on start and removed on stop, so only a started screen reacts to connection
        // events.
        applicationModel.addListener(ApplicationModel.ON_CONNECTION_ERROR, onConnectionError);
        applicationModel.addListener(ApplicationModel.ON_CONNECTION_RECOVER, onConnectionRecover);
    }

    @Override
    protected void onStop() {
        ApplicationModel applicationModel = ApplicationContext.getInstance().applicationModel;
        applicationModel.removeListener(ApplicationModel.ON_CONNECTION_ERROR, onConnectionError);
        applicationModel.removeListener(ApplicationModel.ON_CONNECTION_RECOVER, onConnectionRecover);
        // Dismissed while stopping so no dialog outlives the visible screen; failedItems keeps its
        // requests.
        hideConnectionError();
        super.onStop();
    }

    private void hideConnectionError() {
        if (connectionErrorDialog != null) connectionErrorDialog.dismiss();
        connectionErrorDialog = null;
    }

    /**
     * Shows the loader; a cancelable one can be closed with the back key.
     */
    public void showPreloader(boolean cancelable) {
        PreloaderUtil.showPreloader(this);
        FragmentManager fm = getFragmentManager();
        // Runs the pending fragment transactions so the loader fragment tagged dialog can be found
        // right after PreloaderUtil shows it.
        fm.executePendingTransactions();
        ((DialogFragment) fm.findFragmentByTag("dialog")).setCancelable(cancelable);
    }

    public void hidePreloader() {
        PreloaderUtil.hidePreloader(this);
    }
}
