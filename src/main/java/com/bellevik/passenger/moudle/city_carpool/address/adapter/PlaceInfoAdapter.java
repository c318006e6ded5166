/*
 * Binds PlaceInfo rows in a RecyclerView to the item_place_info layout, showing the name, the
 * district and an HTML type tag.
 */
package com.bellevik.passenger.moudle.city_carpool.address.adapter;

import android.support.v7.widget.RecyclerView;

import cn.bingoogolapple.androidcommon.adapter.BGARecyclerViewAdapter;
import cn.bingoogolapple.androidcommon.adapter.BGAViewHolderHelper;

import com.bellevik.passenger.R;
import com.jalvivik.aframework.model.PlaceInfo;

public class PlaceInfoAdapter extends BGARecyclerViewAdapter<PlaceInfo> {

    public PlaceInfoAdapter(RecyclerView recyclerView) {
        super(recyclerView);
    }

    /**
     * Every position returns the same layout id, which this adapter base uses as the view type, so
     * all rows share one layout.
     */
    @Override
    public int getItemViewType(int position) {
        return R.layout.item_place_info;
    }

    @Override
    protected void fillData(BGAViewHolderHelper helper, int position, PlaceInfo model) {

        helper.setText(R.id.placeName, model.getName());
        helper.setText(R.id.placeDistrict, model.getDistrict());
        helper.setHtml(R.id.placeType, formatPlaceType(model.getType()));
    }

    /**
     * Types 1 and 2 get a green tag. Any other type, such as the 3 that CityCarpoolAddressService
     * sets on search results, gets an empty string and shows no tag.
     */
    private String formatPlaceType(int type) {

        String html = "";

        switch (type) {
            case 1:
            case 2:
                html = "<font color=\"#00a854\">推荐</font>";
                break;
        }

        return html;
    }
}
