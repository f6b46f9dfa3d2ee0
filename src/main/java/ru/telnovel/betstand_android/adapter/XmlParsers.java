/*
 * Parses an asset-list XML into a map of SyncServerFilesManager.ServerAssetFile records, one per
 * file element. Each record is keyed by its name and version joined without a separator. The
 * String overload encodes the text as UTF-8 and hands it to the InputStream overload.
 */
package ru.telnovel.betstand_android.adapter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.telnovel.betstand_android.manager.SyncServerFilesManager;

public class XmlParsers {

    public static HashMap<String, SyncServerFilesManager.ServerAssetFile> parseServerAssets(InputStream inputStream) throws Exception {
        HashMap<String, SyncServerFilesManager.ServerAssetFile> resultSet = new HashMap<>();
        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XmlPullParser parser = parserFactory.newPullParser();
            parser.setInput(inputStream, null);
            // These two calls move past the first two tags: the root and the one after it. The
            // loop's first next() then moves past that second tag, so it is never checked as a
            // file.
            parser.nextTag();
            parser.nextTag();
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                int event = parser.getEventType();
                String tagName;
                if (event == XmlPullParser.START_TAG) {
                    tagName = parser.getName();
                    if (tagName.equals("file")) {
                        String id = parser.getAttributeValue(null, "title");
                        String name = parser.getAttributeValue(null, "name");
                        String version = parser.getAttributeValue(null, "version");
                        // A file with name "a.png" and version "3" gets the key "a.png3". The same
                        // pair again replaces the earlier entry, while another version of the same
                        // name gets its own entry.
                        resultSet.put(name + version, new SyncServerFilesManager.ServerAssetFile(name, id, version));
                    }
                }
            }
            // The caller's stream is closed here, but only after a complete parse.
            inputStream.close();
        } catch (XmlPullParserException ex) {
            throw ex;
        }
        return resultSet;
    }

    public static HashMap<String, SyncServerFilesManager.ServerAssetFile> parseServerAssets(String response) throws Exception {
        InputStream stream = new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8));
        return parseServerAssets(stream);
    }

}
