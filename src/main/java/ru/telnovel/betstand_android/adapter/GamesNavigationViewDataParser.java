/*
 * Fills a navigation submenu from games.xml, adding one menu item per item element. Each item uses
 * the element's id as its item id and gets an icon chosen by its thumbSource. All the work happens
 * in the constructor, which throws if the file cannot be found or parsed, so a caller gets either
 * a filled submenu or an exception. The item ids are the same values CategoriesDataParser keys its
 * categories by, since both read the id attribute of the same item elements.
 */
package ru.telnovel.betstand_android.adapter;

import android.view.Menu;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.telnovel.betstand_android.R;
import ru.telnovel.betstand_android.util.FileFinder;

public class GamesNavigationViewDataParser {

    private Menu menu;

    public GamesNavigationViewDataParser(Menu menuBase) throws Exception {
        // The base menu's first item must have a submenu; every item is added there.
        this.menu = menuBase.getItem(0).getSubMenu();
        InputStream inputStream = FileFinder.findStreamByFilename("games.xml");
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
                        String itemName = parser.getAttributeValue(null, "name");
                        int itemId = Integer.parseInt(parser.getAttributeValue(null, "id"));
                        // thumbSource must be present, since a null value fails at the first
                        // equals call below.
                        String thumb = parser.getAttributeValue(null, "thumbSource");
                        if (thumb.equals("PopularGameButtonsGS")) {
                            // Every item gets order 1, so the items keep the order in which they
                            // appear in the file.
                            this.menu.add(Menu.NONE, itemId, 1, itemName).setIcon(R.drawable.popular_category);
                        } else if (thumb.equals("PokerGameButtonGS")) {
                            this.menu.add(Menu.NONE, itemId, 1, itemName).setIcon(R.drawable.poker_category);
                        } else if (thumb.equals("SlotsGameButtonGS")) {
                            this.menu.add(Menu.NONE, itemId, 1, itemName).setIcon(R.drawable.slots_category);
                        } else if (thumb.equals("OtherGameButtonGS")) {
                            this.menu.add(Menu.NONE, itemId, 1, itemName).setIcon(R.drawable.other_games_category);
                        } else if (thumb.equals("EqualGameButtonsGS")) {
                            this.menu.add(Menu.NONE, itemId, 1, itemName).setIcon(R.drawable.equal_category);
                        } else if (thumb.equals("BlackJackGameButtonGS")) {
                            this.menu.add(Menu.NONE, itemId, 1, itemName).setIcon(R.drawable.bj_category);
                        } else this.menu.add(Menu.NONE, itemId, 1, itemName).setIcon(R.drawable.other_games_category);
                    }
                }
                if (event == XmlPullParser.END_TAG) {
                    tagName = parser.getName();
                    // Reading stops at the end of groups, as in CategoriesDataParser, so both
                    // parsers see the same items.
                    if (tagName.equals("groups"))
                        break;
                }
            }
            inputStream.close();
        } catch (XmlPullParserException e) {
            throw e;
        }
    }
}
