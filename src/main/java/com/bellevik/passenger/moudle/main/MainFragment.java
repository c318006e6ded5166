/*
 * Builds the passenger home screen: a toolbar, a side drawer of left menus, and a fixed tab bar
 * whose tabs each show a child fragment. onCreateView inflates the layout, fills the drawer header
 * from stored customer settings, then starts an asynchronous menu query. Only when that query
 * finishes does initMenus fill the drawer list and build the tabs, so mLeftMenus, mTopMenus,
 * mMainMenu and mainMenuList stay unset or empty until then. A second query offers to reopen an
 * unfinished order. Events from other fragments arrive through onTransferParam and
 * onReceiveMessageEvent, and either open web or travel screens or change
 * startCreateTravelOrderState, which initToolbar reads each time it redraws the toolbar.
 */
package com.bellevik.passenger.moudle.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.bingoogolapple.badgeview.BGABadgeImageView;
import cn.bingoogolapple.badgeview.BGABadgeTextView;
import cn.bingoogolapple.badgeview.BGABadgeViewHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bellevik.passenger.MyApplication;
import com.bellevik.passenger.R;
import com.bellevik.passenger.TravelActivity;
import com.bellevik.passenger.constants.TransferParameter;
import com.bellevik.passenger.constants.UrlMapping;
import com.bellevik.passenger.moudle.city_carpool.CityCarpoolExecuteActivity;
import com.bellevik.passenger.moudle.city_carpool.CityCarpoolFragment;
import com.bellevik.passenger.moudle.intercity_carpool.IntercityCarpoolFragment;
import com.bellevik.passenger.utils.CommonUtils;
import com.bellevik.passenger.utils.ImageUtil;
import com.bellevik.passenger.utils.config.Settings;
import com.jalvivik.aframework.base.BaseApplication;
import com.jalvivik.aframework.base.fragment.BaseFragment;
import com.jalvivik.aframework.base.fragment.FragmentParam;
import com.jalvivik.aframework.config.BaseSettings;
import com.jalvivik.aframework.util.AppUtil;
import com.jalvivik.aframework.util.StringUtil;
import com.jalvivik.aframework.util.ToastUtil;
import com.jalvivik.aframework.vendor.amc_hybrid.activity.HybridActivity;
import com.jalvivik.aframework.vendor.amc_hybrid.fragment.HybridFragment;
import com.jalvivik.aframework.vendor.msg.AntMsgUtil;
import com.jalvivik.aframework.vendor.network.RequestOnce;
import com.jalvivik.aframework.vendor.network.RequestUtil;
import com.jalvivik.aframework.vendor.network.ResponseResult;
import com.jalvivik.aframework.vendor.version.VersionListener;
import com.jalvivik.aframework.vendor.version.VersionManager;
import com.jalvivik.aframework.widget.alert.AlertViewUitl;
import com.jalvivik.aframework.widget.alert.OnItemClickListener;
import com.jalvivik.aframework.widget.auth_menu.LeftMenuAdapter;
import com.jalvivik.aframework.widget.auth_menu.MenuEntity;
import com.jalvivik.aframework.widget.auth_menu.MenuUtil;
import com.jalvivik.aframework.widget.dialog.LoadingDialog;
import com.jalvivik.aframework.widget.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 主页Fragment
 */
public class MainFragment extends BaseFragment {

    /**
     * Used only as the log tag in onActivityResult.
     */
    static final String TAG = "MainFragment";

    View rootView;
    private TabLayout mMainMenu;//首页菜单栏
    /**
     * Read only by initToolbar. START_CREATE_TRAVEL_ORDER sets it to 1; the toolbar back button,
     * switchMenu, START_QCPC_TRAVEL and jumpToTravelActivity set it back to 0, each followed by
     * initToolbar.
     */
    private int startCreateTravelOrderState = 0;//0:不创建行程 1:准备创建

    /**
     * Filled once by initMainMenu with one entry per created tab, in tab order, so a tab position
     * is also an index into this list.
     */
    List<MainMenuModel> mainMenuList = new ArrayList<>();
    /**
     * Null until initMainMenu adds the first fragment.
     */
    private MainMenuModel currentMenu = null;//当前显示的菜单

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent; the returned view becomes the fragment's view and is kept for
        // all later findViewById calls.
        rootView = inflater.inflate(R.layout.fragment_main, null);

        //设置个人别名（告警消息）
        AntMsgUtil.setAlias(Settings.getInstance().getCustomer().getOid());
        // init must run before queryMenus, because the menu callback calls initMenus, which looks
        // up views in the already inflated rootView.
        init();
        // Asynchronous: the tabs and the drawer list appear only after the menu load callback
        // runs.
        queryMenus();
        queryUnFinishTravel();
        return rootView;
    }

    /**
     * Draws the toolbar, locks the drawer and fills the drawer header with either the nickname or
     * the masked phone number.
     */
    private void init() {
        this.initToolbar();
        mDrawerLayout = (DrawerLayout) rootView.findViewById(R.id.drawer_layout);
        // Locked closed stops the user from swiping it open, but the toolbar's user button still
        // opens it in code with openDrawer.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);//禁用侧滑
        userName = (TextView) rootView.findViewById(R.id.user_name);
        phoneNumber = (TextView) rootView.findViewById(R.id.phone_number);
        String name = Settings.getInstance().getCustomer().getNickname();

        // A null or empty nickname falls back to the phone number. Otherwise the nickname view is
        // shown and the phone view is hidden.
        if (name == null || name.equals("")) {
            String number = Settings.getInstance().getCustomer().getTel();
            // Needs a tel of at least 7 characters: the four characters at index 3–6 are masked,
            // e.g. "13812345678" becomes "138****5678".
            number = number.substring(0, 3) + "****" + number.substring(7);
            phoneNumber.setText(number);
        } else {
            userName.setVisibility(View.VISIBLE);
            phoneNumber.setVisibility(View.GONE);
            userName.setText(name);
        }
        headImgView = (CircleImageView) rootView.findViewById(R.id.menu_head);
        // The size is set before ImageUtil.setHead fills the view with the customer's head image.
        headImgView.setImgWidth(64);
        headImgView.setImgHeight(64);
        ImageUtil.setHead(headImgView);
        setTransferParamListener();//设置事件传递参数的监听

    }

    /**
     * i is a position in mLeftMenus, the same list the drawer adapter shows. The item acts only
     * when it has a version and AppUtil.versionComparison(item version, app version) returns zero
     * or less. An empty version, or a comparison above zero, shows an update toast and starts a
     * version check instead.
     */
    private void menuItemClick(int i) {
        if (!StringUtil.IsEmptyOrNullString(mLeftMenus.get(i).getVersion())
                && AppUtil.versionComparison(mLeftMenus.get(i).getVersion(), AppUtil.getVersion(getContext())) <= 0) {
            // Branches on the item's urlTarget string. Actions are taken for "logout", "local_web"
            // and "web".
            if (mLeftMenus.get(i).getUrlTarget().equals("pwd")) {

            } else if (mLeftMenus.get(i).getUrlTarget().equals("local")) {
                //本地页面
            } else if (mLeftMenus.get(i).getUrlTarget().equals("logout")) {
                // isFastDoubleClick keeps a quick second tap from running reLogin twice.
                if (!CommonUtils.isFastDoubleClick())
                    MyApplication.instance().reLogin("");
            } else if (mLeftMenus.get(i).getUrlTarget().equals("setting")) {

            } else if (mLeftMenus.get(i).getUrlTarget().equals("share")) {

            } else if (mLeftMenus.get(i).getUrlTarget().equals("local_web")) {
                if (!CommonUtils.isFastDoubleClick()) {
                    String url = "file:///android_asset" + mLeftMenus.get(i).getUrl().trim();
                    jumpWeb(url);
                }
            } else if (mLeftMenus.get(i).getUrlTarget().equals("web")) {
                if (!CommonUtils.isFastDoubleClick()) {
                    String url = "";
                    // contains, not startsWith: a URL holding a scheme anywhere is used as given.
                    // Any other URL is treated as relative to the domain, e.g. "/page" becomes
                    // domain URL + "/page".
                    if (mLeftMenus.get(i).getUrl().contains("http://")
                            || mLeftMenus.get(i).getUrl().contains("https://")) {
                        url = mLeftMenus.get(i).getUrl().trim();
                    } else {
                        url = BaseSettings.getInstance().getDomainUrl() + mLeftMenus.get(i).getUrl().trim();
                    }
                    jumpWeb(url);
                }
            }
        } else {
            ToastUtil.show(getContext(), "当前版本已经不支持该功能，请及时更新程序！");
            // The listener ignores the check result. The only effect here is the toast and
            // whatever VersionManager does itself.
            VersionManager.checkVersion(getContext(),"passenger",new VersionListener() {
                @Override
                public void onVersionCheckOver(boolean b) {

                }
            });
        }
    }

    /**
     * Runs from the queryMenus callback, after MenuUtil has finished loading, so getMenusByCode
     * reads the loaded menus.
     */
    private void initMenus() {
        // Left menus fill the drawer list. Top menus are read now and turned into tabs by
        // initMainMenu.
        mLeftMenus = MenuUtil.getMenusByCode(getContext(), MenuEntity.LEFT_MENU);
        mListView = (ListView) rootView.findViewById(R.id.menu_list);
        LeftMenuAdapter menuAdapter = new LeftMenuAdapter(getActivity(), mLeftMenus);
        // The adapter and the click handler both use mLeftMenus, which keeps the clicked position
        // aligned with the item passed to menuItemClick.
        mListView.setAdapter(menuAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                menuItemClick(position);
            }
        });

        mTopMenus = MenuUtil.getMenusByCode(getContext(), MenuEntity.TOP_MENU);

        initMainMenu();
    }

    /**
     * Redraws the toolbar from startCreateTravelOrderState and can run many times. Each call
     * replaces the click listeners on the left and right buttons, so handlers do not pile up.
     */
    private void initToolbar() {

        ImageView toolbarLeftImg = (ImageView) rootView.findViewById(R.id.toolbar_left_action_img);
        TextView toolbarLeftText = (TextView) rootView.findViewById(R.id.toolbar_left_action_text);
        TextView toolbarTitle = (TextView) rootView.findViewById(R.id.toolbar_title);
        BGABadgeImageView toolbarRightImg = (BGABadgeImageView) rootView.findViewById(R.id.toolbar_right_action_img);
        // Only the badge layout is set here. The notice image gets no badge count in this method.
        BGABadgeViewHelper helper = toolbarRightImg.getBadgeViewHelper();
        helper.setBadgeVerticalMarginDp(0);
        helper.setBadgeHorizontalMarginDp(0);
        helper.setBadgePaddingDp(4);
        View toolbarLeftBtn = rootView.findViewById(R.id.toolbar_left_action);
        View toolbarRightBtn = rootView.findViewById(R.id.toolbar_right_action);

        toolbarRightImg.setImageResource(R.drawable.notice);
        toolbarRightImg.setVisibility(View.VISIBLE);

        // State 1 is the "confirm call" mode: a back arrow with text. Pressing it returns to state
        // 0, redraws the toolbar and sends INIT_MSG to both carpool fragments.
        if (startCreateTravelOrderState == 1) {
            toolbarLeftImg.setImageResource(R.drawable.title_bar_left_arrows);
            toolbarLeftText.setVisibility(View.VISIBLE);
            toolbarTitle.setText("确认呼叫");
            toolbarLeftBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!CommonUtils.isFastDoubleClick()) {
                        startCreateTravelOrderState = 0;
                        initToolbar();
                        FragmentParam fragmentParam = new FragmentParam(TransferParameter.INIT_MSG);
                        MyApplication.instance().transferParam(IntercityCarpoolFragment.class.getName(), fragmentParam);
                        MyApplication.instance().transferParam(CityCarpoolFragment.class.getName(), fragmentParam);
                    }
                }
            });
        } else {
            // State 0: the user icon opens the drawer.
            toolbarLeftImg.setImageResource(R.drawable.user);
            toolbarLeftText.setVisibility(View.GONE);
            toolbarTitle.setText(this.getResources().getString(R.string.app_title));
            toolbarLeftBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.left_menu);
                    mDrawerLayout.openDrawer(linearLayout);
                    // The same MyApplication flag is cleared by the news button and by switchMenu.
                    MyApplication.isShowLoactionFailedDialog = false;
                }
            });
        }

        toolbarRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CommonUtils.isFastDoubleClick()) {
                    // The news page URL is always the domain URL plus the URL of the menu whose
                    // subName is "my_news". Unlike menu items, it gets no http/https check.
                    jumpWeb(BaseSettings.getInstance().getDomainUrl() + MenuUtil.getMenuBySubName("my_news").getUrl());
                    MyApplication.isShowLoactionFailedDialog = false;
                }
            }
        });
    }

    /**
     * Turns mTopMenus into tabs. A "web" target gets a HybridFragment with a "url" argument. A
     * "local" target with subName city_carpool or intercity_carpool gets the matching native
     * fragment. Any other menu gets no tab. Fragments are shown by child-fragment transactions in
     * mainFrameLayout, not by a pager.
     */
    private void initMainMenu() {
        mMainMenu = (TabLayout) rootView.findViewById(R.id.mainTabs);

        //不能滑动切换
        mMainMenu.setTabMode(TabLayout.MODE_FIXED);

        //将已加载的菜单数据放入界面显示列表中
        for (MenuEntity menuEntity : mTopMenus) {
            if (menuEntity.getUrlTarget().equals("web")) {
                // Each web tab gets its own HybridFragment, which reads the page to load from the
                // "url" argument.
                HybridFragment hybridFragment = new HybridFragment();
                Bundle bundle = new Bundle();
                String url = "";
                if (menuEntity.getUrl().contains("http://")
                        || menuEntity.getUrl().contains("https://")) {
                    url = menuEntity.getUrl();
                } else {
                    // Same rule as in menuItemClick, but without trim: a URL with no scheme is
                    // prefixed with the domain URL.
                    url = BaseSettings.getInstance().getDomainUrl() + menuEntity.getUrl();
                }

                bundle.putString("url", url);
                hybridFragment.setArguments(bundle);
                mainMenuList.add(new MainMenuModel(hybridFragment, menuEntity));
            } else if (menuEntity.getUrlTarget().equals("local")) {

                //本地页面
                if (menuEntity.getSubName().equals("city_carpool")) {

                    CityCarpoolFragment cityCarpoolFragment = new CityCarpoolFragment();
                    MainMenuModel mainMenuModel = new MainMenuModel(cityCarpoolFragment, menuEntity);
                    mainMenuList.add(mainMenuModel);

                } else if (menuEntity.getSubName().equals("intercity_carpool")) {

                    IntercityCarpoolFragment intercityCarpoolFragment = new IntercityCarpoolFragment();
                    MainMenuModel mainMenuModel = new MainMenuModel(intercityCarpoolFragment, menuEntity);
                    mainMenuList.add(mainMenuModel);
                }
            }

        }

        // The adapter is never attached to a ViewPager. setTabsFromPagerAdapter only uses its
        // count to create one tab per mainMenuList entry. It has no getPageTitle, so the tab text
        // comes from the custom views set below.
        MainMenuAdapter mainMenuAdapter = new MainMenuAdapter(getFragmentManager(), getContext(), mainMenuList);
        mMainMenu.setTabsFromPagerAdapter(mainMenuAdapter);

        //添加菜单按钮至TAB栏
        for (int i = 0; i < mMainMenu.getTabCount(); i++) {

            TabLayout.Tab tab = mMainMenu.getTabAt(i);
            // setMenuStyle later finds the menuTV view inside this custom view.
            tab.setCustomView(mainMenuAdapter.getTabView(i));

            //设置默认选中菜单
            if (i == 0) {
                tab.getCustomView().setSelected(true);
                // The tab listener is attached only below, so this select() does not run
                // switchMenu. The first fragment is therefore added at the end of this method, and
                // its selected style is applied by hand on the next line.
                tab.select();
                setMenuStyle(tab, true);
            }
        }

        //菜单按钮点击事件
        mMainMenu.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab position is used as an index into mainMenuList. This holds because
                // setTabsFromPagerAdapter made exactly one tab per mainMenuList entry, in the same
                // order. Top menus that the loop above skipped get no tab, so indices follow
                // mainMenuList, not mTopMenus.
                switchMenu(currentMenu, mainMenuList.get(tab.getPosition()));//菜单页面切换

                //设置选中菜单按钮样式
                setMenuStyle(tab, true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

                //设置未选中菜单按钮样式
                setMenuStyle(tab, false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        //设置第一页为当前选中菜单页面
        if (!mainMenuList.isEmpty()) {
            // currentMenu must be set before any tab change, because switchMenu hides
            // from.getFragment(). With an empty list no tab exists, so no switch can happen.
            currentMenu = mainMenuList.get(0);
            getChildFragmentManager().beginTransaction().add(R.id.mainFrameLayout, mainMenuList.get(0).getFragment()).commit();
        }
    }

    /**
     * 菜单页面切换
     */
    private void switchMenu(MainMenuModel from, MainMenuModel to) {

        // Selecting the tab that is already shown does nothing. from is always currentMenu, which
        // was set in initMainMenu or by an earlier switch.
        if(currentMenu != to){
            currentMenu = to;

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // Fragments are added on first selection and after that only hidden and shown, never
            // removed. Each tab's fragment therefore keeps its state across switches.
            if (!to.getFragment().isAdded()) {    // 先判断是否被add过
                transaction.hide(from.getFragment()).add(R.id.mainFrameLayout, to.getFragment()).commit(); // 隐藏当前的fragment，add下一个到Activity中
            } else {
                transaction.hide(from.getFragment()).show(to.getFragment()).commit(); // 隐藏当前的fragment，显示下一个
            }

            //初始化
            MyApplication.isShowLoactionFailedDialog = false;
            // Every real switch leaves confirm-call mode, redraws the toolbar and sends INIT_MSG
            // to both carpool fragments, whichever tab is shown.
            startCreateTravelOrderState = 0;
            initToolbar();
            FragmentParam fragmentParam = new FragmentParam(TransferParameter.INIT_MSG);
            MyApplication.instance().transferParam(IntercityCarpoolFragment.class.getName(), fragmentParam);
            MyApplication.instance().transferParam(CityCarpoolFragment.class.getName(), fragmentParam);
        }


    }

    /**
     * 菜单按钮样式
     */
    private void setMenuStyle(TabLayout.Tab tab, boolean isSelect) {

        // The custom view set in initMainMenu comes from getTabView, which guarantees a menuTV
        // view.
        BGABadgeTextView menuTv = (BGABadgeTextView) tab.getCustomView().findViewById(R.id.menuTV);

        if (isSelect) {

            // Selected tabs use the primary color at 16sp; unselected ones use the text color at
            // 14sp, so the two calls must stay paired.
            menuTv.setTextColor(getResources().getColor(R.color.res_primary));
            menuTv.setTextSize(16f);

        } else {
            menuTv.setTextColor(getResources().getColor(R.color.res_text_primary));
            menuTv.setTextSize(14f);
        }
    }

    @Override
    public void onTransferParam(FragmentParam fragmentParam) {
        if (fragmentParam != null) {
            switch (fragmentParam.getType()) {

                case TransferParameter.START_QCPC_TRAVEL:
                    // Request code 1, the same code as the travel screens, so a result of 8 from
                    // this activity also leads to the appraise page in onActivityResult.
                    Intent executeIntent = new Intent(getActivity(), CityCarpoolExecuteActivity.class);
                    executeIntent.putExtra("travelOrderId", fragmentParam.getString("travelOrderId"));
                    startActivityForResult(executeIntent, 1);

                    // With a null name and POP_BACK_STACK_INCLUSIVE, every entry on the activity's
                    // fragment back stack is popped at once, before the toolbar is reset.
                    getBaseActivity().getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    startCreateTravelOrderState = 0;
                    initToolbar();
                    break;
                case TransferParameter.SHOW_SEARCH_MSG:

                    Bundle bundle = fragmentParam.toBundle();
                    // Only this case adds the container id to the bundle before jump. The other
                    // jump cases pass the event bundle unchanged.
                    bundle.putInt("layoutId", getContainerResourcesId());

                    jump(bundle);
                    break;
                case TransferParameter.JUMP_WEB:

                    jumpWeb(fragmentParam.getString("url"));
                    break;
                case TransferParameter.START_CREATE_TRAVEL_ORDER:

                    // Enters confirm-call mode. The toolbar shows the back arrow until one of the
                    // resets returns the state to 0.
                    startCreateTravelOrderState = 1;

                    initToolbar();
                    break;
                case TransferParameter.PUBLISH_MSG:

                    jump(fragmentParam.toBundle());
                    break;
                case TransferParameter.START_TRAVEL:
                    // START_TRAVEL and START_YY_TRAVEL both take this same path.
                    jumpToTravelActivity(fragmentParam.getString("travelOrderId"));
                    break;
                case TransferParameter.TRAVEL_PRICE_DETAIL:
                    jump(fragmentParam.toBundle());
                    break;
                case TransferParameter.START_YY_TRAVEL:

                    jumpToTravelActivity(fragmentParam.getString("travelOrderId"));
                    break;
                case TransferParameter.JUMP:
                    jump(fragmentParam.toBundle());
                    break;
            }
        }
    }


    /**
     * 查询未完成行程
     */
    private void queryUnFinishTravel() {
        // When the query succeeds, the first object string is parsed as a JSON array of orders.
        // Only index 0 is offered in a dialog.
        RequestUtil.request(UrlMapping.QUERY_NOT_FINISHED_NO_YY(), new RequestOnce.ResponseListener() {
            @Override
            public void onResponse(ResponseResult responseResult) {
                // Only the first unfinished order is offered. It is started for a result, like
                // jumpToTravelActivity, so a finished trip (result 8) opens the appraise page.
                if (responseResult.isSysResult() && responseResult.validCount(1)) {
                    JSONArray travelOrders = JSON.parseArray(responseResult.firstObjectString());
                    if (!travelOrders.isEmpty()) {

                        final JSONObject order = travelOrders.getJSONObject(0);
                        AlertViewUitl.showAlertView("行程提示", "还有未完成顺风车行程，是否进入行程?", "取消", "进入行程", new OnItemClickListener() {
                            @Override
                            public void onItemClick(Object o, int i) {
                                // Button index 0 opens TravelActivity with the order's "oid" as
                                // travelOrderId. Any other index does nothing.
                                if (i == 0) {
                                    Intent mainIntent = new Intent(getActivity(), TravelActivity.class);
                                    mainIntent.putExtra("travelOrderId", order.getString("oid"));
                                    startActivityForResult(mainIntent, 1);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(TAG, "-----------------------------------" + resultCode);
        // Dispatches on resultCode alone. requestCode is not checked, so any started activity
        // returning 8 triggers this case.
        switch (resultCode) {

            case 8://订单完成
                // Result 8 must come with an Intent whose extras hold travelOrderId. For example,
                // id 42 gives domain URL + appraise menu URL + "?travelOrderId=42".
                String travelOrderId = data.getExtras().getString("travelOrderId");
                String url = BaseSettings.getInstance().getDomainUrl() + MenuUtil.getMenuBySubName("appraise").getUrl() + "?travelOrderId=" + travelOrderId;
                jumpWeb(url);
                break;
        }
    }

    private void showShare() {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("title", "德易行");
        jsonObject.put("titleUrl", "德阳人自己的绿色出行平台，欢迎你的加入!!!www.baidu.com");
    }

    /**
     * Every web page opened from this screen goes through HybridActivity with the address in the
     * "url" extra, started without expecting a result.
     */
    private void jumpWeb(String url) {
        Intent intent = new Intent(getActivity(), HybridActivity.class);

        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * Starts the travel screen for result code 1, then clears the fragment back stack and leaves
     * confirm-call mode, the same way as START_QCPC_TRAVEL.
     */
    private void jumpToTravelActivity(String travelOrderId) {
        Intent travelIntent = new Intent(getActivity(), TravelActivity.class);
        travelIntent.putExtra("travelOrderId", travelOrderId);
        startActivityForResult(travelIntent, 1);//启动Activity

        getBaseActivity().getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);//popbackStack
        startCreateTravelOrderState = 0;
        this.initToolbar();
    }

    DrawerLayout mDrawerLayout;
    private CircleImageView headImgView;
    private ListView mListView;
    private TextView userName;
    private TextView phoneNumber;
    /**
     * Null until initMenus runs from the menu load callback.
     */
    private List<MenuEntity> mLeftMenus;

    private List<MenuEntity> mTopMenus;

    /**
     * 动态加载菜单
     */
    private void queryMenus() {
        // The loading dialog stays up until the load callback hides it, just before the menus are
        // built.
        LoadingDialog.getInstance().showLoading("正在加载数据...");
        // The client code string and the current app version are sent with the menu query. The
        // callback builds the UI from what MenuUtil then holds.
        MenuUtil.queryMenus(getContext(), UrlMapping.FIND_USER_MENUS(), "rideEasyPassenger_v_1_0", AppUtil.getVersion(BaseApplication.instance().getApplicationContext()), new MenuUtil.LoadMenusFinishedInterface() {
            @Override
            public void loadMenusFinished() {
                //菜单加载完毕
                LoadingDialog.getInstance().hideLoading();
                initMenus();
            }
        });
    }

    @Override
    public void onReceiveMessageEvent(FragmentParam fragmentParam) {
        super.onReceiveMessageEvent(fragmentParam);
        // Only SWITCH_MAIN_MENU is handled here. "designated_driving" opens its menu URL as given.
        // "car_rental" prefixes it with the domain URL. Any other subName selects the tab whose
        // menu has that subName.
        if (fragmentParam.getType() == TransferParameter.SWITCH_MAIN_MENU) {
            String subName = fragmentParam.getString("subName");
            if (subName.equals("designated_driving")) {//呼代驾
                if (MenuUtil.getMenuBySubName("designated_driving") != null) {
                    jumpWeb(MenuUtil.getMenuBySubName("designated_driving").getUrl().trim());
                }
            } else if (subName.equals("car_rental")) {//汽车租赁
                if (MenuUtil.getMenuBySubName("car_rental") != null) {
                    jumpWeb(BaseSettings.getInstance().getDomainUrl() + MenuUtil.getMenuBySubName("car_rental").getUrl().trim());
                }
            } else {//菜单导航
                for (int i = 0; i < mainMenuList.size(); i++) {
                    MainMenuModel mainMenuModel = mainMenuList.get(i);
                    if (mainMenuModel.getMenuEntity().getSubName().equals(subName)) {
                        // select() calls onTabSelected, which runs switchMenu. Selecting the tab
                        // that is already shown calls onTabReselected instead, which does nothing.
                        // If no tab matches, or menus are not loaded yet and mainMenuList is
                        // empty, nothing happens.
                        mMainMenu.getTabAt(i).select();
                        break;
                    }
                }
            }
        }
    }
}
