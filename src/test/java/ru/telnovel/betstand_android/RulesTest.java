package ru.telnovel.betstand_android;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.util.ArrayMap;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.telnovel.betstand_android.adapter.GamesDataParser;
import ru.telnovel.betstand_android.adapter.RecyclerAdapter;
import ru.telnovel.betstand_android.events.BaseEvent;
import ru.telnovel.betstand_android.events.EventDispatcher;
import ru.telnovel.betstand_android.events.EventListener;
import ru.telnovel.betstand_android.util.StringUtil;
import ru.telnovel.betstand_android.vo.GameVO;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /** A listener removing itself while dispatched gets no later events; the others still get this one, in order. */
    @Test
    public void listenerRemovesItselfWhileDispatched() {
        EventDispatcher dispatcher = new EventDispatcher();
        List<String> calls = new ArrayList<>();
        dispatcher.addListener("E", new EventListener() {
            @Override
            public void onEvent(BaseEvent event) {
                calls.add("once");
                dispatcher.removeListener("E", this);
            }
        });
        dispatcher.addListener("E", event -> calls.add("always"));
        dispatcher.dispatchEvent(new BaseEvent("E"));
        dispatcher.dispatchEvent(new BaseEvent("E"));
        assertEquals(asList("once", "always", "always"), calls);
    }

    /** GamesDataParser maps every game of the bundled games.xml by id, with its attributes and tags. */
    @Test
    public void parsesBundledGames() {
        ArrayMap<String, GameVO> games = new GamesDataParser().parse();
        assertEquals(6, games.size());
        GameVO poker = games.get("poker3");
        assertEquals("Three Card Poker", poker.getTitle());
        assertEquals("images/poker3.png", poker.getImage());
        assertEquals("poker3/index.html?gid={0}", poker.getData());
        assertTrue(poker.isNewServer() && poker.isPortraitOrientation());
        GameVO slots = games.get("gold_slots");
        assertEquals(GameVO.BETSOFT_TYPE, slots.getType());
        assertTrue(slots.getIsNew() && slots.getIsEqual());
    }

    /** The sync's file name, DownloadFileFromURL's output path and the folder it creates agree. */
    @Test
    public void splitsSyncUrls() {
        String base = StringUtil.getBaseUrl("http://files.example");
        assertEquals("http://files.example/", base);
        assertEquals(base, StringUtil.getBaseUrl("http://files.example/download_a/update.xml"));
        String url = base + "download_a/games.xml";
        String written = url.substring("download_a/".length() + "http://files.example/".length());
        assertEquals("games.xml", written);
        assertEquals(written, StringUtil.getFilenameFromUrl("download_a/games.xml"));
        assertEquals("/data/files", StringUtil.getDirectoryFromUrl("/data/files/" + written));
    }

    /** An unknown category id shows the games of the lowest-id category. */
    @Test
    public void unknownCategoryFallsBackToFirst() {
        RecyclerAdapter adapter = new RecyclerAdapter(null);
        adapter.setCategoryId(999, true);
        FrameLayout parent = new FrameLayout(ApplicationContext.getInstace());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerAdapter.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
            adapter.onBindViewHolder(holder, i);
            titles.add(holder.gameLabel.getText().toString());
        }
        assertEquals(asList("Roulette", "Gold Slots", "Dice"), titles);
    }
}
