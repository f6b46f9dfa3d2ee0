/*
 * Builds the game catalogue from games.xml, found through FileFinder, as a map from game id to
 * GameVO.
 */
package ru.telnovel.betstand_android.adapter;

import android.util.ArrayMap;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.telnovel.betstand_android.util.FileFinder;
import ru.telnovel.betstand_android.vo.GameVO;

public class GamesDataParser {

    /**
     * Reads every game element of games.xml into a map keyed by game id. If reading or parsing
     * fails, the map holds whatever was collected before the failure, like CategoriesDataParser.
     */
    public ArrayMap<String, GameVO> parse() {
        ArrayMap<String, GameVO> games = new ArrayMap<>();
        try {
            InputStream inputStream = FileFinder.findStreamByFilename("games.xml");
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XmlPullParser parser = parserFactory.newPullParser();
            parser.setInput(inputStream, null);
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // Each game element gives one GameVO built from its id, title, description, image,
                // tags and data attributes; a missing attribute comes through as null.
                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("game")) {
                    String id = parser.getAttributeValue(null, "id");
                    // The map is keyed by id, so a later game with the same id replaces the
                    // earlier one.
                    games.put(id, new GameVO(id,
                            parser.getAttributeValue(null, "title"),
                            parser.getAttributeValue(null, "description"),
                            parser.getAttributeValue(null, "image"),
                            parser.getAttributeValue(null, "tags"),
                            parser.getAttributeValue(null, "data")));
                }
            }
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return games;
    }
}
