/*
 * Lays out a ListView of cities beside a vertical bar of index letters, both built from one pass
 * over the given list. setCityData flattens the cities into rows. It inserts a letter header
 * wherever topc differs from the previous city's and adds a bar entry that jumps to that header's
 * row. RowAdapter reads the same rows list, drawing headers as grey disabled rows and cities as
 * tappable ones. A tap on a city is mapped back to its index in the caller's list and sent to the
 * listener along with its code and id.
 */
package com.jalvivik.aframework.widget.city_index;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of cities under their index letters, in the order given (sort them with
 * PinyinComparator first), with a bar of the letters at the side: a letter scrolls the list to it,
 * a city reports its position in the data, its code and its id.
 */
public class ViewCityIndexList extends LinearLayout {

    /**
     * This list is used only to map a tapped city back to its position in the data the caller
     * passed in.
     */
    private List<CityIndexModel> cities = new ArrayList<>();
    /** The rows: a letter (String) before the first city of that letter, then the cities. */
    private final List<Object> rows = new ArrayList<>();
    private final ListView listView;
    private final LinearLayout letterBar;
    private final RowAdapter adapter = new RowAdapter();
    private OnCityClickInterface onCityClickListener;

    public ViewCityIndexList(Context context, List<CityIndexModel> cities) {
        super(context);
        setOrientation(HORIZONTAL);
        listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ListView positions index rows, not cities, because headers take rows too.
                Object row = rows.get(position);
                if (row instanceof CityIndexModel && onCityClickListener != null) {
                    CityIndexModel city = (CityIndexModel) row;
                    // CityIndexModel has no equals of its own, so indexOf matches this same object
                    // and returns its first position in the data list.
                    onCityClickListener.onCityClick(ViewCityIndexList.this.cities.indexOf(city), city.getCityCode(), city.getId());
                }
            }
        });
        // Zero width with weight 1 lets the list take all the width the letter bar does not need.
        addView(listView, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        letterBar = new LinearLayout(context);
        letterBar.setOrientation(VERTICAL);
        letterBar.setGravity(Gravity.CENTER);
        addView(letterBar, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // This must run after letterBar is assigned, because setCityData clears and fills it.
        setCityData(cities);
    }

    public void setOnCityClickListener(OnCityClickInterface onCityClickListener) {
        this.onCityClickListener = onCityClickListener;
    }

    public void setCityData(List<CityIndexModel> cities) {
        this.cities = cities;
        rows.clear();
        letterBar.removeAllViews();
        // Starting from null makes the first city always open a header. Cities that are not
        // grouped by letter repeat headers: topc A, B, A gives three headers and three bar
        // entries.
        String letter = null;
        for (CityIndexModel city : cities) {
            if (!city.getTopc().equals(letter)) {
                letter = city.getTopc();
                rows.add(letter);
                // rows.size() - 1 is the header's own row, so the bar scrolls to the header rather
                // than to its first city.
                addLetter(letter, rows.size() - 1);
            }
            rows.add(city);
        }
        adapter.notifyDataSetChanged();
    }

    private void addLetter(String letter, final int row) {
        TextView letterView = new TextView(getContext());
        letterView.setText(letter);
        letterView.setPadding(12, 2, 12, 2);
        letterView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // setSelection scrolls the list so that this header row comes to the top.
                listView.setSelection(row);
            }
        });
        letterBar.addView(letterView);
    }

    private class RowAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Separate view types stop headers and cities from recycling each other's views. This
            // matters because the city branch never resets the grey background a header sets.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position) instanceof String ? 0 : 1;
        }

        @Override
        public boolean isEnabled(int position) {
            // Headers are disabled, so they take no clicks and no selection highlight.
            return rows.get(position) instanceof CityIndexModel;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = convertView != null ? (TextView) convertView : new TextView(parent.getContext());
            Object row = rows.get(position);
            if (row instanceof String) {
                view.setText((String) row);
                view.setBackgroundColor(Color.parseColor("#FFF2F2F2"));
                view.setPadding(24, 6, 24, 6);
            } else {
                view.setText(((CityIndexModel) row).getName());
                view.setPadding(24, 24, 24, 24);
            }
            return view;
        }
    }

    public interface OnCityClickInterface {
        void onCityClick(int position, String cityCode, String cityId);
    }
}
