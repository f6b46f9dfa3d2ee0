package ru.telnovel.betstand_android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.util.ArrayMap;
import android.widget.FrameLayout;

import java.io.File;
import java.nio.file.Files;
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
import ru.telnovel.betstand_android.promise_transport.PromiseItem;
import ru.telnovel.betstand_android.promise_transport.PromiseQueue;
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

    /** An unknown category id shows the games of the lowest-id category; a game id the game list
     *  lacks gets no row, so a reused row never keeps another game. */
    @Test
    public void unknownIdsFallBackOrGetNoRow() throws Exception {
        File games = new File(ApplicationContext.getInstance().getFilesDir(), "games.xml");
        String bundled = new String(Files.readAllBytes(new File("src/main/assets/games.xml").toPath()), UTF_8);
        Files.write(games.toPath(), bundled.replace("roulette,gold_slots,dice", "roulette,keno,gold_slots,dice").getBytes(UTF_8));
        RecyclerAdapter adapter = new RecyclerAdapter(null);
        adapter.setCategoryId(999, false);
        RecyclerAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(ApplicationContext.getInstance()), 0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            adapter.onBindViewHolder(holder, i);
            titles.add(holder.gameLabel.getText().toString());
        }
        assertEquals(asList("Roulette", "Gold Slots", "Dice"), titles);
    }

    /** jumpNext runs the current item, and its success runs the next one: no item is skipped. */
    @Test
    public void jumpNextSkipsNoItem() {
        PromiseQueue queue = new PromiseQueue();
        List<Integer> ran = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            final int item = i;
            queue.addPromise(new PromiseItem() {
                @Override
                public void init() {
                    ran.add(item);
                    success();
                }
            });
        }
        queue.jumpNext();
        assertEquals(asList(0, 1, 2), ran);
    }

    /** A cloned game keeps the gid, long gid and mode set on the original. */
    @Test
    public void cloneKeepsOpenedGameState() {
        GameVO game = new GameVO("dice", "Dice", null, null, "html,ns", "dice/index.html?gid={0}");
        game.setGid(5001);
        game.setLongGid("ns-5001");
        game.setMode(GameVO.REAL_MODE);
        GameVO copy = game.clone();
        assertEquals(5001, copy.getGid());
        assertEquals("ns-5001", copy.getLongGid());
        assertEquals(GameVO.REAL_MODE, copy.getMode());
    }
}
