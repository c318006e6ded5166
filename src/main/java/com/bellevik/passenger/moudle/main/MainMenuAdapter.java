/*
 * Gives MainFragment's TabLayout its tab count and the custom view for each tab, taken from a list
 * of MainMenuModel held by reference. getItem returns the fragment already stored in each model.
 */
package com.bellevik.passenger.moudle.main;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;

import cn.bingoogolapple.badgeview.BGABadgeTextView;

import com.bellevik.passenger.R;

import java.util.List;

public class MainMenuAdapter extends FragmentPagerAdapter {

    private List<MainMenuModel> mMenuList;
    private Context mContext;

    /**
     * Leaves the list and context unset, so getCount and getTabView work only after the
     * three-argument constructor.
     */
    public MainMenuAdapter(FragmentManager supportFragmentManager) {
        super(supportFragmentManager);
    }

    public MainMenuAdapter(FragmentManager fm, Context context, List<MainMenuModel> menuList) {
        super(fm);

        this.mMenuList = menuList;
        this.mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        return mMenuList.get(position).getFragment();
    }

    @Override
    public int getCount() {
        return mMenuList.size();
    }


    /**
     * Inflates a new view on every call and sets its menuTV text to the model title.
     * MainFragment.setMenuStyle relies on that menuTV id.
     */
    public View getTabView(int position) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.menu_view_main_layout, null);
        BGABadgeTextView tv = (BGABadgeTextView) view.findViewById(R.id.menuTV);
        tv.setText(mMenuList.get(position).getTitle());

        return view;
    }
}
