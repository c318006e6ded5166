/*
 * Turns a list of MenuEntity into drawer rows, each inflated from item_left_menu, with an icon and
 * a title. The adapter keeps the caller's list itself and does not copy it, so later changes to
 * that list show up after notifyDataSetChanged.
 */
package com.jalvivik.aframework.widget.auth_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvivik.aframework.R;

import java.util.List;

/**
 * The drawer's menu items: icon and title.
 */
public class LeftMenuAdapter extends BaseAdapter {

    private final Context context;
    private final List<MenuEntity> menus;

    public LeftMenuAdapter(Context context, List<MenuEntity> menus) {
        this.context = context;
        this.menus = menus;
    }

    @Override
    public int getCount() {
        return menus.size();
    }

    @Override
    public MenuEntity getItem(int position) {
        return menus.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an item's id changes whenever items before it are added or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused and only new rows are inflated. Both the icon and the title are
        // set on every call, so a reused row keeps nothing from its previous item.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_left_menu, parent, false);
        }
        // MenuUtil.getResource turns the icon string into the resource id that setImageResource
        // needs.
        MenuEntity menu = menus.get(position);
        ((ImageView) convertView.findViewById(R.id.menuIcon)).setImageResource(MenuUtil.getResource(menu.getIcon()));
        ((TextView) convertView.findViewById(R.id.menuTitle)).setText(menu.getTitle());
        return convertView;
    }
}
