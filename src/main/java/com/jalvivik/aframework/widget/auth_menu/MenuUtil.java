/*
 * Stores the app's menu list as a JSON string through SPUtil under "app_menus" and reads it back
 * as MenuEntity objects. queryMenus posts clientCode and version to the given URL. It stores the
 * response data only on success, then calls the finish callback in either case. Each lookup method
 * re-reads and re-parses the cache through loadMenus, so it sees the latest write but parses on
 * every call. getResource maps a drawable name to a resource id and falls back to a default icon.
 */
package com.jalvivik.aframework.widget.auth_menu;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.jalvivik.aframework.R;
import com.jalvivik.aframework.base.BaseApplication;
import com.jalvivik.aframework.util.SPUtil;
import com.jalvivik.aframework.util.StringUtil;
import com.jalvivik.aframework.vendor.network.RequestOnceV2;
import com.jalvivik.aframework.vendor.network.RequestUtilV2;
import com.jalvivik.aframework.vendor.network.ResponseEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MenuUtil {

    private static final int DEFAULT_ICON = R.drawable.menu_default;

    private static String APP_MENUS = "app_menus";

    public static void queryMenus(final Context c, String url, String clientCode, String version, final LoadMenusFinishedInterface loadMenusFinishedInterface) {

        Map<String, String> params = new HashMap<>();

        params.put("clientCode", clientCode);
        params.put("version", version);

        RequestUtilV2.request(url, params, false, true, new RequestOnceV2.ResponseListener() {
            @Override
            public void onResponse(ResponseEntity responseEntity) {
                if(responseEntity.isSuccess()) {
                    // The data is stored as its toString() text, and loadMenus later parses it as
                    // a JSON array, so it must serialize in array form.
                    MenuUtil.writeMenuToCache(c, responseEntity.getData().toString());
                }

                // Also called after a failed request; callers then work with whatever the cache
                // already holds and cannot tell the two cases apart.
                if(loadMenusFinishedInterface != null) {
                    loadMenusFinishedInterface.loadMenusFinished();
                }
            }
        });
    }

    /**
     * 将菜单写入到缓存中
     *
     * @param context
     * @param menuStr
     */
    public static void writeMenuToCache(Context context, String menuStr) {
        SPUtil.put(context, APP_MENUS, menuStr);
    }

    /**
     * 从缓存中读取菜单
     *
     * @param context
     * @return
     */
    public static String readMenuByCache(Context context) {

        // Returns "" when nothing is cached, which loadMenus treats as an empty list.
        return (String) SPUtil.get(context, APP_MENUS, "");
    }

    /**
     * 读取App菜单列表
     *
     * @param context
     * @return
     */
    public static List<MenuEntity> loadMenus(Context context) {

        List<MenuEntity> menus = null;

        String httpMenuOptionStr = MenuUtil.readMenuByCache(context);

        // An empty or missing cache skips parsing entirely.
        if (!StringUtil.IsEmptyOrNullString(httpMenuOptionStr)) {
            menus = JSON.parseArray(httpMenuOptionStr, MenuEntity.class);
        }

        // 如果菜单为空，创建一个菜单对象
        if (null == menus) {
            // Covers both the empty cache and a null result from parseArray, so callers always get
            // a list they can iterate.
            menus = new ArrayList<>();
        }

        return menus;
    }

    /**
     * 通过code获得菜单列表
     *
     * @param c
     * @param code
     * @return
     */
    public static List<MenuEntity> getMenusByCode(Context c, String code) {

        List<MenuEntity> menus = new ArrayList<>();

        for (MenuEntity menu : MenuUtil.loadMenus(c)) {
            // Collects every match in cache order, not just the first.
            if (menu.getCode().equals(code)) {
                menus.add(menu);
            }
        }

        return menus;
    }

    /**
     * 通过名称获得菜单
     *
     * @param subName
     * @return
     */
    public static MenuEntity getMenuBySubName(String subName) {
        // Uses the application context instead of taking one, and returns the first match or null
        // when none matches.
        List<MenuEntity> menus = MenuUtil.loadMenus(BaseApplication.getAppContext());

        for (MenuEntity menu : menus) {
            if (menu.getSubName().equals(subName)) {
                return menu;
            }
        }

        return null;
    }

    /**
     * 通过名称获得图标
     *
     * @param imageName
     * @return
     */
    public static int getResource(String imageName) {
        // getIdentifier returns 0 when the package has no drawable of that name, and 0 is then
        // replaced by the default icon.
        int resId = BaseApplication.getAppContext().getResources().getIdentifier(imageName, "drawable", BaseApplication.getAppContext().getPackageName());

        if (resId == 0) {
            resId = DEFAULT_ICON;
        }
        return resId;
    }

    public interface LoadMenusFinishedInterface {

        void loadMenusFinished();
    }
}
