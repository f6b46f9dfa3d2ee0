/*
 * Reads games.xml through FileFinder and turns each item element into a CategoryVO, stored in an
 * ArrayMap under its integer id. Parsing stops at the end of the groups element, so item elements
 * after it are ignored. A file that cannot be found or read gives an empty or partial map instead
 * of an exception.
 */
package ru.telnovel.betstand_android.adapter;

import android.util.ArrayMap;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.telnovel.betstand_android.util.FileFinder;
import ru.telnovel.betstand_android.vo.CategoryVO;

public class CategoriesDataParser {

    public CategoriesDataParser() {
    }

    public ArrayMap<Integer, CategoryVO> parse() {
        ArrayMap<Integer, CategoryVO> categories = new ArrayMap<>();
        InputStream inputStream;
        try {
            // If the file cannot be found, the empty map is returned at once.
            inputStream = FileFinder.findStreamByFilename("games.xml");
        } catch (Exception e) {
            e.printStackTrace();
            return categories;
        }
        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XmlPullParser parser = parserFactory.newPullParser();
            parser.setInput(inputStream, null);
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                int event = parser.getEventType();
                String tagName;
                if (event == XmlPullParser.START_TAG) {
                    tagName = parser.getName();
                    if (tagName.equals("item")) {
                        // A missing or non-numeric id throws NumberFormatException, which neither
                        // catch below handles, so it leaves parse. An id that appears again later
                        // replaces the earlier category.
                        int id = Integer.parseInt(parser.getAttributeValue(null, "id"));
                        String name = parser.getAttributeValue(null, "name");
                        String thumbSource = parser.getAttributeValue(null, "thumbSource");
                        String gameIdList = parser.getAttributeValue(null, "gameIdList");
                        categories.put(id, new CategoryVO(id, name, thumbSource, gameIdList));
                    }
                }
                if (event == XmlPullParser.END_TAG) {
                    tagName = parser.getName();
                    if (tagName.equals("groups"))
                        break;
                }
            }
            inputStream.close();
        } catch (XmlPullParserException e) {
            // On a parse error, the categories read up to that point are returned.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return categories;
    }

}
