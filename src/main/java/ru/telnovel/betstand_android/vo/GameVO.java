/*
 * Describes one game and classifies it by searching its tag string: each flag getter and getType
 * test whether a given tag text occurs anywhere in the tags. Identity and display fields come from
 * the constructor, while gid, long gid and mode are set afterwards and carried over by clone.
 */
package ru.telnovel.betstand_android.vo;

public class GameVO {
    public static final String TYPE_EXTRA = "type";
    public static final int BETVOYAGER_TYPE = 1;
    public static final int BETSOFT_TYPE    = 2;
    public static final int UNSUPPORTED_BY_ANDROID = 3;

    public static final int REAL_MODE = 1;
    public static final int DEMO_MODE = 2;

    private final String BETSOFT_TAG = "betsoft";
    private final String BETVOYAGER_TAG = "html";
    private final String DESKTOP_ONLY_TAG = "desktop-only";
    private final String PORTRAIT_ORIENTATION_TAG = "android_portrait_orientation";
    private final String NEW_SERVER_TAG = "ns";
    private final String WIDE_VIEW_PORT_TAG = "wide-viewport";

    /**
     * Tag checks need _tags to be non-null, so they expect the six-argument constructor or clone
     * to have filled it.
     */
    private String _id, _title, _description, _image, _tags, _data, _longGid;
    /**
     * Starts at -1 until setGid is called.
     */
    private int _gid = -1;
    private int _mode;

    public GameVO(){}

    public GameVO(String id, String title, String description, String image, String tags, String data){
        this._id          = id;
        this._title       = title;
        this._description = description;
        this._image       = image;
        this._tags        = tags;
        this._data        = data;
    }

    public String getId() {
        return _id;
    }

    public String getTitle() {
        return _title;
    }

    public String getDescription() {
        return _description;
    }

    public String getImage() {
        return _image;
    }

    public String getData() {
        return _data;
    }

    public String getLongGid() {
        return this._longGid;
    }

    public void setLongGid(String value) {
        this._longGid = value;
    }

    public void setGid(int value) {
        this._gid = value;
    }

    public int getGid() {
        return this._gid;
    }

    public void setMode(int value) {
        this._mode = value;
    }

    public int getMode() {
        return this._mode;
    }

    public Boolean getIsEqual() {
        if(_tags.indexOf("equal") >= 0) return true;
        return false;
    }

    public Boolean getIsNew() {
        // Matching is by substring, so tags containing "newest" also count as new.
        if(_tags.indexOf("new") >= 0) return  true;
        return false;
    }

    public int getType(){
        // Order matters: a missing id wins, desktop-only beats the others, and betsoft is checked
        // before html, so tags "betsoft html" give BETSOFT_TYPE (2) and tags with neither give 0.
        if(this._id == null) return UNSUPPORTED_BY_ANDROID;
        if(this._tags.indexOf(DESKTOP_ONLY_TAG) >=0) return -1;
        if(this._tags.indexOf(BETSOFT_TAG) >= 0) return BETSOFT_TYPE;
        if(this._tags.indexOf(BETVOYAGER_TAG) >=0) return BETVOYAGER_TYPE;
        return 0;
    }

    public Boolean isNewServer() {
        if(_tags.indexOf(NEW_SERVER_TAG) >= 0) return  true;
        return false;
    }

    public Boolean isWideViewPort() {
        if(_tags.indexOf(WIDE_VIEW_PORT_TAG) >= 0) return  true;
        return false;
    }

    public Boolean isPortraitOrientation() {
        if(_tags.indexOf(PORTRAIT_ORIENTATION_TAG) >= 0) return  true;
        return false;
    }

    @Override
    public GameVO clone(){
        // Builds the copy through the constructor rather than super.clone; the shared Strings are
        // immutable, so the copy is independent.
        GameVO copy = new GameVO(this._id, this._title, this._description, this._image, this._tags, this._data);
        copy._gid     = this._gid;
        copy._longGid = this._longGid;
        copy._mode    = this._mode;
        return copy;
    }
}
