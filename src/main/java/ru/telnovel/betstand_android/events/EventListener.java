/*
 * Callback contract: each dispatched event arrives as a single BaseEvent argument.
 */
package ru.telnovel.betstand_android.events;

public interface EventListener {
    void onEvent(BaseEvent event);
}
