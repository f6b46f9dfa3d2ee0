/*
 * Runs PromiseItems one after another. Each item's success starts the next, and the result
 * listener gets onSuccess after the last one or onFail on the first item failure. A connection
 * failure does not end the run: the queue marks the connection as broken, tells the connection
 * listener and waits for tryAgain, which restarts the current item. It reports recovery on the
 * next success. The queue listens to each item it holds, so the index and the broken flag are
 * changed through those item callbacks.
 */
package ru.telnovel.betstand_android.promise_transport;

import java.util.ArrayList;

public class PromiseQueue implements PromiseItem.PromiseListener {

    private ArrayList<PromiseItem> promiseItems;
    /**
     * Index of the item now running. It is advanced only by onItemSuccess and reset to 0 only by
     * start.
     */
    private int proceedingIndex;
    private QueueResultListener listener;
    private QueueConnectionListener connectionListener;
    /**
     * True between a connection failure and the next item success.
     */
    private Boolean _connectionBroken;

    public PromiseQueue(){
        promiseItems = new ArrayList<>();
        proceedingIndex = 0;
        _connectionBroken = false;
    }

    public void setQueuePromiseResultListener(QueueResultListener listener){
        this.listener = listener;
    }
    public void setConnectionPromiseListener( QueueConnectionListener connectionListener ){
        this.connectionListener = connectionListener;
    }

    /**
     * Starts the item at the current index; its success moves the index past it.
     */
    public void jumpNext(){
        promiseItems.get( proceedingIndex ).init();
    }

    /**
     * Registers the queue as the item's only listener, replacing any listener the item had.
     */
    public void addPromise( PromiseItem item ){
        item.addListener(this);
        promiseItems.add(item);
    }

    @Override
    public void onItemSuccess() {
        // The connection listener must be set when an item fails to connect and then succeeds,
        // because it is called here without a null check.
        if ( _connectionBroken ){
            connectionListener.onConnectionRecover();
            _connectionBroken = false;
        }
        // Moves past the finished item; after the last one, for example index 2 of 2 items,
        // proceedItem reports success.
        proceedingIndex++;
        proceedItem();
    }

    @Override
    public void onItemFail(String errorMessage) {
        finishFail(errorMessage);
    }

    public Boolean getConnectionBroken(){
        return _connectionBroken;
    }

    /**
     * Restarts the same item without moving the index, for use after onConnectionError.
     */
    public void tryAgain(){
        proceedItem();
    }

    @Override
    public void onConnectionFail(PromiseItem request) {
        // The run neither advances nor finishes here; it stays on this item until tryAgain or
        // forceSuccess.
        _connectionBroken = true;
        connectionListener.onConnectionError(request);
    }

    public void start(){
        proceedingIndex = 0;
        proceedItem();
    }

    /**
     * Only the list is replaced; the index keeps its old value until start sets it to 0.
     */
    public void reset(){
        promiseItems = new ArrayList<>();
    }


    private void proceedItem(){
        // With no items, start reports success at once.
        if ( proceedingIndex < promiseItems.size() ){
            promiseItems.get(proceedingIndex).init();
        } else {
            finishSuccess();
        }
    }

    private void finishFail(String errorMessage){
        if ( listener != null ){
            // The connection listener is dropped when the queue finishes, so it must be set again
            // before another run. Nothing happens here when no result listener is set.
            connectionListener = null;
            listener.onFail(errorMessage);
        }
    }

    private void finishSuccess(){
        if ( listener != null ){
            connectionListener = null;
            listener.onSuccess();
        }
    }


    public interface QueueResultListener {
        void onSuccess();
        void onFail(String errorMessage);
    }

    public interface QueueConnectionListener {
        void onConnectionError(PromiseItem request);
        void onConnectionRecover();
    }
}
