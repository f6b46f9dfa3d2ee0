/*
 * Supplies RecyclerView rows for the games of one category: image, title and badges, with Play and
 * Demo buttons revealed by tapping the image or title. setCategoryId rebuilds the row list from
 * the application model's games and categories, in the order of the category's comma-separated
 * game id list. onBindViewHolder resets each reused holder before filling it. Button taps go to
 * the GameItemAdapterClickListener given to the constructor, which each ViewHolder receives. A
 * static previousItem remembers which row last revealed its buttons, so that tapping another row
 * hides them there.
 */
package ru.telnovel.betstand_android.adapter;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import ru.telnovel.betstand_android.ApplicationContext;
import ru.telnovel.betstand_android.R;
import ru.telnovel.betstand_android.util.FileFinder;
import ru.telnovel.betstand_android.util.ScreenUtil;
import ru.telnovel.betstand_android.vo.CategoryVO;
import ru.telnovel.betstand_android.vo.GameVO;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> {

    /**
     * Receives the GameVO bound to the row whose Play or Demo button was tapped.
     */
    public interface GameItemAdapterClickListener {

        void playClick(GameVO gameData);

        void demoClick(GameVO gameData);

    }

    private ArrayList mDataset;
    /**
     * The holder whose buttons were last revealed. It is static, so it is shared across every
     * adapter instance.
     */
    private static ViewHolder previousItem;
    private GameItemAdapterClickListener listener;
    private int categoryId;

    // Provide a suitable constructor (depends on the kind of dataset)
    public RecyclerAdapter(GameItemAdapterClickListener listener) {
        // Stays -1 until setCategoryId runs, and getItemCount returns 0 until then.
        this.categoryId = -1;
        this.mDataset = new ArrayList();
        this.listener = listener;
    }

    /**
     * Must run before any rows appear. At least one category has to exist, since an empty map
     * leaves category null when its id list is read below.
     */
    public void setCategoryId(int id, Boolean isGetFromCache) {
        this.categoryId = id;
        this.mDataset = new ArrayList();
        ArrayMap<String, GameVO> games = ApplicationContext.getInstance().applicationModel.getGames(isGetFromCache);
        final ArrayMap<Integer, CategoryVO> categoryIntegerArrayMap = ApplicationContext.getInstance().applicationModel.getCategories(isGetFromCache);
        CategoryVO category = categoryIntegerArrayMap.get(id);

        // Unknown category: fall back to the first one
        if (category == null) {
            for (Map.Entry<Integer, CategoryVO> entry : categoryIntegerArrayMap.entrySet()) {
                category = entry.getValue();
                break;
            }
        }

        // No trimming is done, so "3, 7" looks up " 7", finds no game and gives it no row.
        String[] gameIds = category.getGameIdList().split(",");
        // Rows follow the list's order, and an id listed twice gives two rows for the same game.
        for (String currentId : gameIds) {
            GameVO game = games.get(currentId);
            // An id games.xml does not list gets no row, so no row keeps another game's data.
            if (game != null) mDataset.add(game);
        }
        // The whole list is replaced, so every visible row is rebound.
        this.notifyDataSetChanged();
    }

    /**
     * Returns the id that was requested, even when setCategoryId fell back to another category.
     */
    public int getCategoryId() {
        return this.categoryId;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public GameVO gameData;
        public TextView gameLabel;
        public ImageView gameImage;
        public ImageButton playButton;
        public Button demoButton;
        public ImageView equalIcon;
        public ImageView newIcon;
        private GameItemAdapterClickListener listener;

        public ViewHolder(View view, GameItemAdapterClickListener listener) {
            super(view);
            this.listener = listener;
            gameLabel = view.findViewById(R.id.game_label);
            gameImage = view.findViewById(R.id.game_image);
            playButton = view.findViewById(R.id.play_button);
            demoButton = view.findViewById(R.id.demo_button);
            equalIcon = view.findViewById(R.id.equal_icon);
            newIcon = view.findViewById(R.id.new_icon);
            playButton.setOnClickListener(this);
            demoButton.setOnClickListener(this);
            gameImage.setOnClickListener(this);
            gameLabel.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Tapping the image or title swaps the title for the two buttons here. It also
            // restores the title on the previously expanded row, if that is a different holder.
            switch (view.getId()) {
                case R.id.game_image:
                case R.id.game_label:
                    this.playButton.setVisibility(View.VISIBLE);
                    this.demoButton.setVisibility(View.VISIBLE);
                    this.gameLabel.setVisibility(View.GONE);
                    if (previousItem != null && previousItem != this) {
                        previousItem.playButton.setVisibility(View.GONE);
                        previousItem.demoButton.setVisibility(View.GONE);
                        previousItem.gameLabel.setVisibility(View.VISIBLE);
                    }
                    previousItem = this;
                    break;
                case R.id.play_button:
                    // gameData is whatever onBindViewHolder last set on this holder.
                    listener.playClick(gameData);
                    break;
                case R.id.demo_button:
                    listener.demoClick(gameData);
                default:
                    break;
            }
        }

    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the view itself. The parent is still
        // passed so the layout's params are applied.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.game_recycler_item, parent, false);

        ViewHolder holder = new ViewHolder(view, this.listener);
        return holder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Unknown ids get no entry in setCategoryId, so no entry is null.
        if (mDataset.get(position) != null) {
            GameVO element = (GameVO) mDataset.get(position);
            // Badges and padding are reset on every bind, because a reused holder still carries
            // the previous game's state.
            holder.equalIcon.setVisibility(View.INVISIBLE);
            holder.newIcon.setVisibility(View.INVISIBLE);
            holder.equalIcon.setPadding(0, 0, 0, 0);
            if (element.getIsEqual())
                holder.equalIcon.setVisibility(View.VISIBLE);
            if (element.getIsNew())
                holder.newIcon.setVisibility(View.VISIBLE);
            if (element.getIsNew() && element.getIsEqual())
            {
                holder.newIcon.setVisibility(View.VISIBLE);
                holder.equalIcon.setVisibility(View.VISIBLE);
                // When both badges show, the equal badge gets 40 dp of right padding. The reset
                // above removes that padding again for a row with only one badge.
                holder.equalIcon.setPadding(0, 0, (int) ScreenUtil.dpToPx(ApplicationContext.getInstance(), 40), 0);
            }

            holder.gameData = element;
            holder.gameLabel.setText(element.getTitle());
            // Buttons are hidden on bind, so a reused holder starts collapsed even if it was
            // expanded for another game.
            holder.playButton.setVisibility(View.GONE);
            holder.demoButton.setVisibility(View.GONE);
            holder.gameLabel.setVisibility(View.VISIBLE);
            try {
                // The image is read from a file on every bind, on the thread doing the binding. If
                // reading fails, the error is printed and the ImageView keeps whatever drawable
                // the holder showed before.
                InputStream imageStream = FileFinder.findStreamByFilename(element.getImage());
                Drawable d = Drawable.createFromStream(imageStream, null);
                imageStream.close();
                holder.gameImage.setImageDrawable(d);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

}
