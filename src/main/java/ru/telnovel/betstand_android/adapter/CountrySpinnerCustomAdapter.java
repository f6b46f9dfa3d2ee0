package ru.telnovel.betstand_android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.telnovel.betstand_android.ApplicationContext;
import ru.telnovel.betstand_android.R;

/**
 * Spinner adapter whose rows show their text only while the static hasSelection is set. While it is
 * false, the row's TextView is kept so that highlightError can mark it.
 */
public class CountrySpinnerCustomAdapter extends ArrayAdapter {
    private int textViewResourceId;
    private Context context;
    private ArrayList<String> objects;
    private TextView initTextView;
    /**
     * Static, so it is shared by every instance of the adapter. Any selection in the spinner sets
     * it, the automatic first one included.
     */
    public static boolean hasSelection;
    public static boolean isSelectedByUser = false;

    public CountrySpinnerCustomAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.textViewResourceId = textViewResourceId;
        this.objects = objects;
        // A new list starts unselected, so a screen opened again neither crashes in highlightError
        // nor sends the country chosen on an earlier screen.
        hasSelection = false;
        isSelectedByUser = false;
    }

    /**
     * Needs getView to have run with hasSelection false first, otherwise initTextView is still null.
     */
    public void highlightError() {
        initTextView.setError("");
        initTextView.setTextColor(ApplicationContext.getInstance().getResources().getColor(R.color.colorAccent));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = View.inflate(context, textViewResourceId, null);
        }
        TextView textView = row.findViewById(R.id.countrySpinnerItemText);
        if (hasSelection) {
            textView.setText(objects.get(position));
            textView.setTextColor(ApplicationContext.getInstance().getResources().getColor(R.color.colorPrimaryDark));
        } else {
            initTextView = textView;
        }
        return row;
    }
}
