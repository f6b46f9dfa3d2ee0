/*
 * Pulls two values out of an XML string: the text of a version element and of a url element, each
 * searched for after the start of an and element. convertStringToIntegerVersion then turns a
 * dotted version into one integer. Each parse method runs the same search with its own parser and
 * returns null when the element is not found or the XML cannot be parsed. Callers must handle that
 * null before passing a version to convertStringToIntegerVersion.
 */
package ru.telnovel.betstand_android.adapter;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ServerVersionParser {

    public static String parseVersion(String xml) {
        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XmlPullParser parser = parserFactory.newPullParser();
            parser.setInput(new StringReader(xml));
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                int event = parser.getEventType();
                String tagName;
                String value;
                if (event == XmlPullParser.START_TAG) {
                    tagName = parser.getName();
                    if (tagName.equals("and")) {
                        // Once an and start tag is seen, this loop checks every later start tag
                        // for version, not only those inside the and element.
                        while (parser.next() != XmlPullParser.END_DOCUMENT) {
                            event = parser.getEventType();
                            if (event == XmlPullParser.START_TAG) {
                                tagName = parser.getName();
                                if (tagName.equals("version")) {
                                    // Steps to the event after the version start tag and returns
                                    // its text, so the value must be the element's direct text
                                    // content.
                                    event = parser.next();
                                    value = parser.getText();
                                    return value;
                                }
                            }

                        }
                    }
                }
            }
            return null;
        } catch (XmlPullParserException ex) {
            return null;
        } catch (IOException ex) {
            return null;
        }
    }

    public static String parseUrl(String xml) {
        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XmlPullParser parser = parserFactory.newPullParser();
            parser.setInput(new StringReader(xml));
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                int event = parser.getEventType();
                String tagName;
                String value;
                if (event == XmlPullParser.START_TAG) {
                    tagName = parser.getName();
                    if (tagName.equals("and")) {
                        while (parser.next() != XmlPullParser.END_DOCUMENT) {
                            event = parser.getEventType();
                            if (event == XmlPullParser.START_TAG) {
                                tagName = parser.getName();
                                if (tagName.equals("url")) {
                                    event = parser.next();
                                    value = parser.getText();
                                    return value;
                                }
                            }

                        }
                    }
                }
            }
            return null;
        } catch (XmlPullParserException ex) {
            return null;
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Weights the first three dot-separated parts by 100, 10 and 1, so "1.2.3" gives 100 + 20 + 3
     * = 123. Parts past the third are ignored. Fewer than three parts, or a non-numeric part,
     * return -1. A null version throws before the try is reached.
     */
    public static int convertStringToIntegerVersion(String version) {
        String[] tokens = version.split("\\.");
        int result = 0;
        try {
            result += Integer.parseInt(tokens[0]) * 100;
            result += Integer.parseInt(tokens[1]) * 10;
            result += Integer.parseInt(tokens[2]) * 1;
        } catch (RuntimeException e) {
            return -1;
        }
        return result;
    }

}
