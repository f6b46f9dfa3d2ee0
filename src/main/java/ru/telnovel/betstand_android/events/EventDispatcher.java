package ru.telnovel.betstand_android.events;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps listeners per event type and calls them in the order they were added. A listener may add
 * or remove listeners, itself included, while an event is dispatched: the dispatch walks a copy.
 */
public class EventDispatcher {
    private final HashMap<String, ArrayList<EventListener>> listeners = new HashMap<>();

    public void addListener(String type, EventListener listener) {
        ArrayList<EventListener> typeListeners = listeners.get(type);
        if (typeListeners == null) {
            typeListeners = new ArrayList<>();
            listeners.put(type, typeListeners);
        }
        if (!typeListeners.contains(listener)) typeListeners.add(listener);
    }

    public void removeListener(String type, EventListener listener) {
        ArrayList<EventListener> typeListeners = listeners.get(type);
        if (typeListeners != null) typeListeners.remove(listener);
    }

    public void dispatchEvent(BaseEvent event) {
        ArrayList<EventListener> typeListeners = listeners.get(event.getType());
        if (typeListeners == null) return;
        event.setSource(this);
        for (EventListener listener : new ArrayList<>(typeListeners)) {
            listener.onEvent(event);
        }
    }
}
