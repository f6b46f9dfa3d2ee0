/*
 * Carries an event's type string with an optional payload and an optional source object; setters
 * can change all three after construction.
 */
package ru.telnovel.betstand_android.events;

public class BaseEvent {
    /**
     * Default type name; the field is public, static and not final, so other code can reassign it.
     */
    public static String CHANGED = "ON_CHANGE";

    private Object _data, _source;
    private String _type;

    public void setType(String value) {
        _type = value;
    }

    public String getType() {
        return _type;
    }

    public void setSource(Object value) {
        _source = value;
    }

    public Object getSource() {
        return _source;
    }

    public void setData(Object value) {
        _data = value;
    }

    public Object getData() {
        return _data;
    }

    public BaseEvent(String type) {
        _type = type;
    }

    public BaseEvent(String type, Object data) {
        _type = type;
        _data = data;
    }
}
