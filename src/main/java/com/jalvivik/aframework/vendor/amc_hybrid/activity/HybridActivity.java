/*
 * Hosts a hybrid web page in a screen with a title bar, a progress bar and the bridge web view.
 * onCreate routes the web view's page and chrome client callbacks back to this activity as its
 * IWebViewState. It then applies the title bar color from the intent and loads the url extra. It
 * also builds the AmcAction that registers the bridge handlers. Without a url, the page state is
 * set to failed and no AmcAction exists. The page controls the title bar through
 * AMC_SET_TITLE_BAR, menu taps return to the page as AMC_MENU_CLICK, and socket messages and QR
 * results are forwarded into the page through doWebAction.
 */
package com.jalvivik.aframework.vendor.amc_hybrid.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalvivik.aframework.R;
import com.jalvivik.aframework.base.activity.BaseActivity;
import com.jalvivik.aframework.base.fragment.FragmentParam;
import com.jalvivik.aframework.constants.BaseTransferParameter;
import com.jalvivik.aframework.util.StringUtil;
import com.jalvivik.aframework.vendor.amc_hybrid.action.AmcAction;
import com.jalvivik.aframework.vendor.amc_hybrid.bridge.AmcWebChromeClient;
import com.jalvivik.aframework.vendor.amc_hybrid.bridge.AmcWebView;
import com.jalvivik.aframework.vendor.amc_hybrid.bridge.AmcWebViewClient;
import com.jalvivik.aframework.vendor.amc_hybrid.bridge.IWebViewState;
import com.jalvivik.aframework.vendor.amc_hybrid.ex.JsBridgeMixer;
import com.jalvivik.aframework.vendor.amc_hybrid.titlebar.TitleBarMenuItem;
import com.jalvivik.aframework.vendor.msg.WebSocketClientManager;
import com.jalvivik.aframework.widget.titleBar.AmcTitleBar;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.jaeger.library.StatusBarUtil;

import java.util.List;

public class HybridActivity extends BaseActivity implements IWebViewState, WebSocketClientManager.OnMessageListener {

    AmcWebView mAmcWebView;

    ProgressBar mProgressBar;

    AmcTitleBar mTitleBar;

    private static final String DEFAULT_TEXT_COLOR = "#ffffff";

    /**
     * Set from the titleBarBackgroundColor intent extra; while it is null, initTitle uses the
     * res_primary color.
     */
    private String defaultTitleBarBackgroundColor = null;

    // 页面当前状态
    private int currentPageState = PAGE_STATE_START;
    //页面开始
    private static final int PAGE_STATE_START = 0;
    //页面加载中
    private static final int PAGE_STATE_LOADING = 1;
    //页面加载完成
    private static final int PAGE_STATE_COMPLETE = 2;
    //页面加载失败
    private static final int PAGE_STATE_FAILD = 3;

    //title状态：显示
    private static final int TITLEBAR_VISIBLE = 1;
    //title状态：隐藏
    private static final int TITLEBAR_GONE = 0;

    /**
     * Created only on the branch of initMenus that handles any count other than one; the overflow
     * action shows it.
     */
    private PopupMenu mActionPopupMenu;
    /**
     * The latest menu list from the page; the popup listener looks items up here by id.
     */
    private List<TitleBarMenuItem> mMenuItems;

    /**
     * Stays null when the intent had no url, and both message forwarders check for that.
     */
    private AmcAction mAmcAction;

    /**
     * Makes onPageFinished add the close action only the first time its condition holds.
     */
    boolean isShowClose = false; //是否显示关闭按钮

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hybrid);

        // 监听服务器消息
        WebSocketClientManager.getInstance().addListener(this);

        mTitleBar = (AmcTitleBar) findViewById(R.id.hybridTitleBar);
        mProgressBar = (ProgressBar) findViewById(R.id.progress);

        mAmcWebView = (AmcWebView)findViewById(R.id.webview);
        // Together the two clients report page start, finish, errors, progress and title back to
        // this activity.
        AmcWebViewClient amcWebViewClient = new AmcWebViewClient(mAmcWebView,this);
        amcWebViewClient.setOnWebViewStateListener(this);
        mAmcWebView.setWebViewClient(amcWebViewClient);

        AmcWebChromeClient amcWebChromeClient = new AmcWebChromeClient(this);
        amcWebChromeClient.setOnWebViewStateListener(this);
        mAmcWebView.setWebChromeClient(amcWebChromeClient);

        // Must be read before initTitle runs, because initTitle picks colors from
        // defaultTitleBarBackgroundColor.
        String titleBarBackgroundColor = getIntent().getStringExtra("titleBarBackgroundColor");
        if(!StringUtil.isBlank(titleBarBackgroundColor)){
            defaultTitleBarBackgroundColor = titleBarBackgroundColor;
        }

        // initTitle runs before initHybrid, so the default colors are set before the page can
        // override them through AMC_SET_TITLE_BAR.
        initTitle();
        initHybrid();
    }

    private void initTitle(){

        // With no custom color, the status bar and title bar use res_primary with white text.
        // Otherwise the extra goes through Color.parseColor, which throws IllegalArgumentException
        // for a string it can't parse.
        if(StringUtil.isBlank(defaultTitleBarBackgroundColor)){
            StatusBarUtil.setColor(this,
                    getResources().getColor(R.color.res_primary), 0);

            mTitleBar.setColor(getResources().getColor(R.color.res_primary),
                    getResources().getColor(R.color.res_white));
        }else{
            StatusBarUtil.setColor(this,
                    Color.parseColor(defaultTitleBarBackgroundColor), 0);
            mTitleBar.setColor(defaultTitleBarBackgroundColor, DEFAULT_TEXT_COLOR);
        }

        mTitleBar.setLeftText("返回");
        mTitleBar.setLeftImageResource(R.drawable.title_bar_left_arrows);
        // The left button follows the history-first rule of onBackClick.
        mTitleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClick();
            }
        });
    }

    private void initHybrid() {
        String url = getIntent().getStringExtra("url");
        // With no url nothing is loaded and mAmcAction stays null.
        if (StringUtil.isBlank(url)) {
            currentPageState = PAGE_STATE_FAILD;
        } else {
            mAmcWebView.loadUrl(url);
            mAmcAction = new AmcAction(this,mAmcWebView);
            // AMC_SET_TITLE_BAR reaches onSetTitleBar only through this listener
            mAmcAction.setOnWebViewStateListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the addListener call in onCreate, so socket messages stop reaching this
        // activity once it is destroyed.
        WebSocketClientManager.getInstance().removeListener(this);
        super.onDestroy();
    }

    /**
     * A single item becomes a direct title bar action with its own text and icon. Any other count
     * becomes one overflow icon whose popup lists each title keyed by its item id. An empty list
     * takes the popup branch and shows no entries.
     */
    public void initMenus(List<TitleBarMenuItem> _menuItems) {
        mMenuItems = _menuItems;
        if (mMenuItems != null) {
            if (mMenuItems.size() == 1) {
                final TitleBarMenuItem menuItem = mMenuItems.get(0);
                //只有一个，直接显示
                AmcTitleBar.Action action = new AmcTitleBar.Action() {
                    @Override
                    public String getText() {
                        return menuItem.getTitle();
                    }

                    @Override
                    public int getDrawable() {
                        // The item's icon name is looked up as a drawable each time the title bar
                        // asks, so an unknown name falls back to title_bar_more.
                        return getResource(HybridActivity.this,menuItem.getIconName());
                    }

                    @Override
                    public void performAction(View view) {
                        onMenuClick(menuItem);
                    }
                };
                mTitleBar.addAction(action);

            } else {
                //多于一个，显示弹出菜单
                AmcTitleBar.Action action = new AmcTitleBar.Action() {
                    @Override
                    public String getText() {
                        return null;
                    }

                    @Override
                    public int getDrawable() {
                        return R.drawable.title_bar_more;
                    }

                    @Override
                    public void performAction(View view) {
                        mActionPopupMenu.show();
                    }
                };

                mTitleBar.addAction(action);
                // The popup anchors to the view created for the overflow action, so it can only be
                // built after addAction.
                mActionPopupMenu = new PopupMenu(this,
                        mTitleBar.getViewByAction(action));
                mActionPopupMenu
                        .setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // Matches the clicked id against the stored list, and with
                                // duplicate ids the first item wins; returning false leaves the
                                // click unconsumed.
                                TitleBarMenuItem titleBarMenuItem = null;
                                for(TitleBarMenuItem _titleBarMenuItem:mMenuItems){
                                    if(_titleBarMenuItem.getId() == item.getItemId()){
                                        titleBarMenuItem = _titleBarMenuItem;
                                        break;
                                    }
                                }
                                if(titleBarMenuItem != null){
                                    onMenuClick(titleBarMenuItem);
                                }
                                return false;
                            }
                        });

                for (TitleBarMenuItem _titleBarMenuItem : mMenuItems) {
                    mActionPopupMenu.getMenu()
                            .add(0, _titleBarMenuItem.getId(), 0, _titleBarMenuItem.getTitle());
                }
            }
        }
    }

    /**
     * getIdentifier returns 0 when no drawable has that name, for example an icon name the app
     * doesn't contain, and title_bar_more is used instead.
     */
    private static int getResource(Context mContext,String imageName){
        int resId = mContext.getResources().getIdentifier(imageName, "drawable", mContext.getPackageName());
        if (resId == 0) {
            // no found resource id
            resId = R.drawable.title_bar_more;
        }
        return resId;
    }

    @Override
    public void onPageStart(WebView view, String url) {
        currentPageState = PAGE_STATE_LOADING;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        currentPageState = PAGE_STATE_COMPLETE;
        // More than one entry in the back-forward list means the user has moved between pages. A
        // close action is then put first, so the user can leave without stepping back through
        // every page.
        if(view.copyBackForwardList().getSize() > 1 && isShowClose == false){
            mTitleBar.addActionFirstIndex(new AmcTitleBar.Action() {
                @Override
                public String getText() {
                    return "关闭";
                }

                @Override
                public int getDrawable() {
                    return 0;
                }

                @Override
                public void performAction(View view) {
                    onCloseClick();
                }
            });

            isShowClose = true;
        }
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        currentPageState = PAGE_STATE_LOADING;
        if (mProgressBar != null) {
            mProgressBar.setProgress(progress);
            if (progress == 100) {
                mProgressBar.setProgress(100);
                mProgressBar.setVisibility(View.GONE);
            }else{
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.setProgress(progress);
        if (progress == 100){
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageError(WebView view, int errorCode) {
        currentPageState = PAGE_STATE_FAILD;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        // Each title the page reports replaces the bar's current title.
        mTitleBar.setTitle(title);
    }

    @Override
    public void onSetTitleBar(int titleBarState, String titleBarColor,String menus) {
        //设置TitleBar状态
        if (titleBarState == TITLEBAR_VISIBLE) {
            mTitleBar.setVisibility(View.VISIBLE);
        } else {
            mTitleBar.setVisibility(View.GONE);
        }

        //设置头部背景颜色
        if (!StringUtil.isBlank(titleBarColor)) {
            StatusBarUtil.setColor(this,
                    Color.parseColor(titleBarColor), 0);
            mTitleBar.setColor(titleBarColor, HybridActivity.DEFAULT_TEXT_COLOR);
        }

        List<TitleBarMenuItem> menuItemList = null;
        try{
             menuItemList = JSON.parseArray(menus, TitleBarMenuItem.class);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        if(menuItemList != null){
            initMenus(menuItemList);
        }
    }

    //返回
    public void onBackClick() {
        if (mAmcWebView.canGoBack()) {
            mAmcWebView.goBack();
        } else {
            mAmcWebView.clearHistory();
            onBackPressed();
        }
    }

    //关闭窗口
    public void onCloseClick() {
        onBackPressed();
    }

    //点击菜单
    public void onMenuClick(TitleBarMenuItem menuItem){
        mAmcWebView.callHandler("AMC_MENU_CLICK", JSON.toJSONString(menuItem), new CallBackFunction() {
            @Override
            public void onCallBack(String data) {

            }
        });
    }

    @Override
    public void onMessageRecived(final int _type,final JSONObject _data) {
        // called on the socket's thread: the bridge is a web view, so hand over to the UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // no page loaded, so no bridge to forward to
                if (mAmcAction == null) {
                    return;
                }
                // The message's type and data are wrapped in a FragmentParam, and its JSON goes to
                // the page's AMC_MESSAGE handler.
                FragmentParam fragmentParam = new FragmentParam(_type,_data);
                mAmcAction.doWebAction("AMC_MESSAGE",fragmentParam.toJSONString());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // camera, gallery and crop results go to the page's task waiting for them
        JsBridgeMixer.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onReceiveMessageEvent(FragmentParam event) {
        super.onReceiveMessageEvent(event);
        // Only QR results tagged AMC_HYBRID, the tag AMC_QR sets when it opens the scanner, are
        // forwarded. The scanned qrCode goes to the page handler whose name the page supplied as
        // success.
        if(event.getType()  == BaseTransferParameter.QR_SUCCESS && mAmcAction != null){ //-200来自扫码
            if(event.getString("request").equals("AMC_HYBRID")){
                mAmcAction.doWebAction(event.getString("success"),event.getString("qrCode"));
            }
        }
    }
}
