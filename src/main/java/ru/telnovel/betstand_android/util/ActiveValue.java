/*
 * Holds a public value and dispatches a BaseEvent.CHANGED to its listeners whenever it is set
 * through setAndUpdate, or through setAndUpdateWithoutRetry when the new value differs.
 */
package ru.telnovel.betstand_android.util;

import ru.telnovel.betstand_android.events.BaseEvent;
import ru.telnovel.betstand_android.events.EventDispatcher;

public class ActiveValue<T> extends EventDispatcher {
    public static final String ON_CHANGE ="ON_CHANGE";
    public T value;
    protected Boolean isString = false;

    public ActiveValue(T value) {
        this.value = value;
    }

    public void setAndUpdate(T value){
        this.value = value;
        this.dispatchEvent(new BaseEvent(BaseEvent.CHANGED));
    }

    public void setAndUpdateWithoutRetry(T value){
        // Strings compare by content and other values by reference, so an equal but distinct
        // object still fires the event.
        if(value instanceof String){
            if(!value.equals(this.value)) this.setAndUpdate(value);
        } else {
            if(this.value != value) this.setAndUpdate(value);
        }
    }
}
