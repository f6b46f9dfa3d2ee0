/*
 * Immutable category record with an id, a name, a thumbnail source and its game ids, which are
 * kept as one string exactly as passed in rather than parsed into a list.
 */
package ru.telnovel.betstand_android.vo;

public class CategoryVO {
    private int _id;
    private String _name, _thumbSource, _gameIdList;

    public int getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public String getThumbSource() {
        return _thumbSource;
    }

    public String getGameIdList() {
        return this._gameIdList;
    }

    public CategoryVO(int id, String name, String thumbSource, String gameIds){
        _id          = id;
        _name        = name;
        _thumbSource = thumbSource;
        _gameIdList  = gameIds;
    }
}
