/*
 * A single step that a PromiseQueue runs. Its success, its failure or a connection error is
 * reported to the one PromiseListener attached to it. init starts the item, and in this class it
 * only clears the connection error message. proceedVolleyError turns a network exception into a
 * readable message and reports a connection failure. The message stays readable through
 * getConnectionErrorMessage until the next init.
 */
package ru.telnovel.betstand_android.promise_transport;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;

import java.io.FileNotFoundException;

public class PromiseItem {

    /**
     * Only one listener is kept; addListener replaces any earlier one, and PromiseQueue.addPromise
     * sets it to the queue.
     */
    private PromiseListener listener;

    private Request _volleyRequest;
    /**
     * Empty after init; set by proceedVolleyError, and left unchanged for exception types it does
     * not recognise.
     */
    private String _connectionErrorMessage;

    public String getConnectionErrorMessage() {
        return _connectionErrorMessage;
    }


    public PromiseItem(){

    }

    public void addListener( PromiseListener listener ){
        this.listener = listener;
    }


    public void init(){
        _connectionErrorMessage = "";
    }

    /**
     * Reports success without doing the item's work, which moves a queue on to its next item.
     */
    public void forceSuccess(){
        success();
    }

    public void setVolleyRequest(Request request ){
        _volleyRequest = request;
    }

    public Request getVolleyRequest(){
        return _volleyRequest;
    }

    /**
     * Success and failure are silently dropped when no listener is attached.
     */
    protected void  success(){
        if ( null != listener ){
            listener.onItemSuccess();
        }
    }
    protected void fail(String errorMessage){
        if ( null != listener ){
            listener.onItemFail(errorMessage);
        }
    }

    /**
     * Branch order matters for subclasses: a NoConnectionError is also a NetworkError in Volley,
     * so it matches the first branch (with the same message). The listener is told about the
     * connection failure even when no branch matched. Returns this for chaining.
     */
    protected PromiseItem proceedVolleyError( Exception e ) {


        if ( e instanceof NetworkError) {
            _connectionErrorMessage = "Cannot connect to Internet. Please check your connection.";

        } else if ( e instanceof ServerError) {
            _connectionErrorMessage = "The server could not be found. Please try again after some time.";

        } else if ( e instanceof AuthFailureError) {
            _connectionErrorMessage = "Cannot connect to Internet. Please check your connection.";

        } else if ( e instanceof ParseError) {
            _connectionErrorMessage = "Parsing errorMessage. Please try again after some time.";

        } else if ( e instanceof NoConnectionError) {
            _connectionErrorMessage = "Cannot connect to Internet. Please check your connection.";

        } else if ( e instanceof TimeoutError) {
            _connectionErrorMessage = "Connection TimeOut. Please check your internet connection.";
        } else if (e instanceof FileNotFoundException) {
            _connectionErrorMessage = "File Not Found";
        }
        if ( null != listener ){
            listener.onConnectionFail( this );
        }
        return this;
    }

    /**
     * Returns this item itself.
     */
    public PromiseItem getInstance(){
        return this;
    }



    public interface PromiseListener {
        void onItemSuccess();
        void onItemFail(String errorMessage);
        void onConnectionFail(PromiseItem request);
    }
}
