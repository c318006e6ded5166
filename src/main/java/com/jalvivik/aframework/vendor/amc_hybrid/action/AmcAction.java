/*
 * Connects a web page's JavaScript bridge calls to native actions. The constructor stores the host
 * activity and the bridge web view, then registers one handler per action name. Each handler
 * parses the page's data string, mostly as JSON, and answers through the supplied callback only
 * where it returns something. Title bar requests go out through an IWebViewState listener that the
 * host sets with setOnWebViewStateListener. Handlers read that field only when the page calls
 * them, so the listener may be set after construction. doWebAction works the other way, calling a
 * handler the page registered and only logging its reply.
 */
package com.jalvivik.aframework.vendor.amc_hybrid.action;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalvivik.aframework.base.activity.BaseActivity;
import com.jalvivik.aframework.base.fragment.FragmentParam;
import com.jalvivik.aframework.config.BaseSettings;
import com.jalvivik.aframework.model.Address;
import com.jalvivik.aframework.util.AppUtil;
import com.jalvivik.aframework.util.StringUtil;
import com.jalvivik.aframework.vendor.amap.CFLocation;
import com.jalvivik.aframework.vendor.amc_hybrid.activity.HybridActivity;
import com.jalvivik.aframework.vendor.amc_hybrid.bridge.AmcWebView;
import com.jalvivik.aframework.vendor.amc_hybrid.bridge.IWebViewState;
import com.jalvivik.aframework.vendor.amc_hybrid.ex.UploadImgEx;
import com.jalvivik.aframework.vendor.amc_hybrid.ex.http.HybridAjax;
import com.jalvivik.aframework.vendor.version.VersionListener;
import com.jalvivik.aframework.vendor.version.VersionManager;
import com.jalvivik.aframework.widget.dialog.LoadingDialog;
import com.jalvivik.aframework.widget.qrcode.QrCodeActivity;
import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.CallBackFunction;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class AmcAction {

    final static String TAG = "AmcAction";

    private BaseActivity mActivity;

    private AmcWebView mAmcWebView;

    /**
     * Receives title bar requests from the page; it stays null until setOnWebViewStateListener is
     * called, and while it is null those requests are ignored.
     */
    private IWebViewState iWebViewState;

    public void setOnWebViewStateListener(IWebViewState iWebViewState){
        this.iWebViewState = iWebViewState;
    }

    /**
     * All handlers are registered during construction, so the web view must already exist; the
     * activity serves as the context for toasts, intents and version lookups.
     */
    public AmcAction(BaseActivity activity, AmcWebView webView){
        this.mActivity = activity;
        this.mAmcWebView = webView;

        init();
    }

    private void init(){
        Log.e(TAG,"----------------initAction------------------");
        // Expects JSON with titleBarState, titleBarColor and menus. A missing titleBarState
        // defaults to 1, which HybridActivity treats as visible. The page gets no reply.
        mAmcWebView.registerHandler("AMC_SET_TITLE_BAR", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                JSONObject jsonObject = JSON.parseObject(data);
                Integer titleBarState = jsonObject.getInteger("titleBarState");
                if(titleBarState == null){
                    titleBarState = 1;
                }
                if(iWebViewState != null)
                    iWebViewState.onSetTitleBar(titleBarState,jsonObject.getString("titleBarColor"),jsonObject.getString("menus"));
            }
        });

        // 获取版本号
        mAmcWebView.registerHandler("AMC_APP_VERSION", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                function.onCallBack(AppUtil.getVersion(mActivity));
            }
        });

        // Steps back through the web view's own history first; only when there is nothing left
        // does it clear history and hand back to the activity, so a stack of pages unwinds before
        // the screen closes.
        mAmcWebView.registerHandler("AMC_BACK", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                if (mAmcWebView.canGoBack()) {
                    mAmcWebView.goBack();
                } else {
                    mAmcWebView.clearHistory();
                    mActivity.onBackPressed();
                }
            }
        });

        mAmcWebView.registerHandler("AMC_CALL", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // The raw data is appended to a tel: URI, and the DIAL action only opens the
                // dialer with the number filled in; setFlags replaces any other flags with
                // FLAG_ACTIVITY_NEW_TASK.
                Intent phoneIntent = new Intent("android.intent.action.DIAL",
                        Uri.parse("tel:" + data));
                phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mActivity.startActivity(phoneIntent);
            }
        });

        // Finishes the host activity at once and ignores web history, unlike AMC_BACK.
        mAmcWebView.registerHandler("AMC_CLOSE_WINDOW", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                mActivity.finish();
            }
        });

        // Shows the content field as a short toast; no reply is sent.
        mAmcWebView.registerHandler("AMC_SHOW_TOAST", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                JSONObject jsonObject = JSON.parseObject(data);
                String content = jsonObject.getString("content");
                Toast.makeText(mActivity,content,Toast.LENGTH_SHORT).show();
            }
        });

        // Replies with AppUtil.getVersion for the host activity as a plain string.
        mAmcWebView.registerHandler("AMC_APP_VERSION", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.e(TAG,"----------------AMC_APP_VERSION------------------");
                function.onCallBack(AppUtil.getVersion(mActivity));
            }
        });

        // Hands the page's apkName to VersionManager.checkVersionShowToast; the listener ignores
        // the outcome and the page gets no reply.
        mAmcWebView.registerHandler("AMC_CHECK_VERSION", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.e(TAG,"----------------AMC_CHECK_VERSION------------------");

                JSONObject jsonObject  = JSON.parseObject(data);
                VersionManager.checkVersionShowToast(mActivity, jsonObject.getString("apkName"), new VersionListener() {
                    @Override
                    public void onVersionCheckOver(boolean exit) {

                    }
                });
            }
        });

        mAmcWebView.registerHandler("AMC_UPLOAD_IMG", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {

                Log.e(TAG,"----------------AMC_UPLOAD_IMG------------------");

                // callHandlerName and uploadUrl are given to UploadImgEx together with the web
                // view. This call's own callback is never used, and the flow starts from
                // checkPermissionsShow.
                String callBackFunction = JSON.parseObject(data).getString("callHandlerName");
                String uploadUrl = JSON.parseObject(data).getString("uploadUrl");
                UploadImgEx uploadImgEx = new UploadImgEx(mAmcWebView,uploadUrl,callBackFunction);
                uploadImgEx.checkPermissionsShow();
            }
        });


        // showLoading and hideLoading are tested only by key presence, so their values don't
        // matter. If a message carries both keys, the dialog is shown and then hidden at once.
        // Hiding is skipped when the shared dialog isn't showing.
        mAmcWebView.registerHandler("AMC_LOADING", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                JSONObject jsonObject  = JSON.parseObject(data);
                if(jsonObject.containsKey("showLoading")){
                    LoadingDialog.getInstance().showLoading(jsonObject.getString("text"),true);
                }
                if(jsonObject.containsKey("hideLoading") && LoadingDialog.getInstance().isShowing()){
                    LoadingDialog.getInstance().hideLoading();
                }
            }
        });

        // Replies with the whole BaseSettings singleton serialized to JSON by fastjson.
        mAmcWebView.registerHandler("AMC_LOAD_SETTINGS", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.e(TAG,"----------------AMC_LOAD_SETTINGS------------------");
                function.onCallBack(JSON.toJSONString(BaseSettings.getInstance()));
            }
        });

        //加载本地pageName
        mAmcWebView.registerHandler("AMC_JUMP_LOCAL", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {

                Log.e(TAG,"----------------AMC_JUMP_LOCAL------------------");

                JSONObject jsonObject  = JSON.parseObject(data);
                if(jsonObject != null){

                    // localName is a fully qualified activity class name resolved in this app's
                    // package.
                    String localName = jsonObject.getString("localName");
                    if(!StringUtil.isBlank(localName)){
                        // only an activity that this app declares is started; none is created here
                        Intent intent = new Intent().setClassName(mActivity, localName);
                        // getActivityInfo throws when the package declares no such activity. The
                        // handler then returns without a callback, so startActivity is never
                        // reached with an unknown class.
                        try {
                            mActivity.getPackageManager().getActivityInfo(intent.getComponent(), 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            return;
                        }
                        // params is a JSON string nested inside data. When it parses to null, the
                        // intent is started without extras.
                        JSONObject params = JSON.parseObject(jsonObject.getString("params"));

                        if (params != null) {
                            // Only String, Integer, Double and Boolean values become extras, and
                            // any other value type is dropped. For example, params
                            // {"id":5,"name":"a","tags":[1]} gives the extras id=5 and name="a"
                            // only.
                            for (Map.Entry<String, Object> entry : params.entrySet()) {
                                if (entry.getValue() instanceof String) {
                                    intent.putExtra(entry.getKey(), (String) entry.getValue());
                                }

                                if (entry.getValue() instanceof Integer) {
                                    intent.putExtra(entry.getKey(), (Integer) entry.getValue());
                                }

                                if (entry.getValue() instanceof Double) {
                                    intent.putExtra(entry.getKey(), (Double) entry.getValue());
                                }

                                if (entry.getValue() instanceof Boolean) {
                                    intent.putExtra(entry.getKey(), (Boolean) entry.getValue());
                                }
                            }
                        }
                        mActivity.startActivity(intent);

                        // The empty reply is sent only after startActivity has returned.
                        function.onCallBack("");
                    }

                }
            }
        });

        mAmcWebView.registerHandler("AMC_JUMP_WEB", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Intent intent = new Intent(mActivity, HybridActivity.class);
                JSONObject jsonObject  = JSON.parseObject(data);

                // The url must start with the configured domain followed by a slash to stay in
                // HybridActivity. A url equal to the bare domain, or one where other characters
                // follow the domain, is sent to ACTION_VIEW instead.
                if(jsonObject.getString("url") != null){
                    // only the app's own server gets the bridge; another address opens in the browser
                    if (!jsonObject.getString("url").startsWith(BaseSettings.getInstance().getDomainUrl() + "/")) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(jsonObject.getString("url")));
                    }
                    // The url extra is set in both cases; HybridActivity reads it in initHybrid.
                    intent.putExtra("url", jsonObject.getString("url"));
                    mActivity.startActivity(intent);
                    function.onCallBack("");
                }
            }
        });

        mAmcWebView.registerHandler("AMC_SEND_MESSAGE_TO_LOCAL", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // messageType is read and then removed, and the remaining fields become the
                // payload of a FragmentParam posted on the default EventBus. Blank data, or data
                // without messageType, posts nothing and gets no reply.
                if(!StringUtil.isBlank(data)){
                    JSONObject jsonObject = JSON.parseObject(data);
                    if(jsonObject.containsKey("messageType")){
                        int messageType = jsonObject.getInteger("messageType");
                        jsonObject.remove("messageType");
                        FragmentParam fragmentParam = new FragmentParam(messageType,jsonObject);
                        EventBus.getDefault().post(fragmentParam);
                        function.onCallBack("");
                    }
                }
            }
        });

        // Both ajax variants pass the raw data and the callback to HybridAjax, which is left to
        // answer the page through that callback.
        mAmcWebView.registerHandler("AMC_AJAX", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                HybridAjax.ajax(data, function);
            }
        });

        //新的Ajax
        mAmcWebView.registerHandler("AMC_AJAX_V2", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                HybridAjax.ajaxV2(data, function);
            }
        });
        // Reloads the current page without a reply.
        mAmcWebView.registerHandler("AMC_REFRESH", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                mAmcWebView.reload();
            }
        });

        mAmcWebView.registerHandler("AMC_QR", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // This callback is never used. The scan result returns as a message event that
                // HybridActivity.onReceiveMessageEvent matches on the AMC_HYBRID request tag. It
                // then calls the page handler named in success with the scanned code.
                Intent intent = new Intent(mActivity, QrCodeActivity.class);
                JSONObject jsonObject  = JSON.parseObject(data);

                intent.putExtra("request","AMC_HYBRID");
                intent.putExtra("needResult",jsonObject.getBoolean("needResult"));
                intent.putExtra("scanType",jsonObject.getString("scanType"));
                intent.putExtra("success",jsonObject.getString("success"));

                mActivity.startActivity(intent);
            }
        });

        mAmcWebView.registerHandler("AMC_GET_LOCATION", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Replies with an empty string when no address is known yet. Otherwise the last
                // known latitude and longitude are written onto the object getLastAddress returns,
                // and that object is serialized.
                if(CFLocation.getInstance().getLastAddress() == null){
                    function.onCallBack("");
                }else{
                    Address address = CFLocation.getInstance().getLastAddress();
                    address.setLatitude(CFLocation.getInstance().getLastKnownLatLng().latitude);
                    address.setLongitude(CFLocation.getInstance().getLastKnownLatLng().longitude);

                    function.onCallBack(JSON.toJSONString(address));
                }
            }
        });

    }

    /**
     * Calls a handler the page registered under actionName with actionData; the page's reply is
     * only logged, so callers get nothing back. HybridActivity uses this for socket messages and
     * QR results.
     */
    public void doWebAction(String actionName,String actionData){
        mAmcWebView.callHandler(actionName,actionData, new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                Log.e(TAG,"----------------actionName------------------");
            }
        });
    }
}
