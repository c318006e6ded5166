/*
 * Hosts the app's fragments and reacts to app-wide push messages. On creation it opens any ad
 * target passed from the splash and registers with the websocket client for messages and forced
 * re-login. It then shows the login or main fragment, depending on whether a login response is
 * stored. Message handling runs on the UI thread. Exit tears down location and messaging and ends
 * the process once the logout request answers.
 */
package com.bellevik.passenger;

import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.bellevik.passenger.constants.UrlMapping;
import com.bellevik.passenger.fragment.LoginFragment;
import com.bellevik.passenger.moudle.main.MainFragment;
import com.jalvivik.aframework.base.BaseApplication;
import com.jalvivik.aframework.base.MyActivityManager;
import com.jalvivik.aframework.base.activity.BaseActivity;
import com.jalvivik.aframework.config.BaseSettings;
import com.jalvivik.aframework.util.StringUtil;
import com.jalvivik.aframework.util.ToastUtil;
import com.jalvivik.aframework.vendor.amap.CFLocation;
import com.jalvivik.aframework.vendor.amc_hybrid.activity.HybridActivity;
import com.jalvivik.aframework.vendor.msg.WebSocketClientManager;
import com.jalvivik.aframework.vendor.network.RequestOnce;
import com.jalvivik.aframework.vendor.network.RequestUtil;
import com.jalvivik.aframework.vendor.network.ResponseResult;
import com.jalvivik.aframework.vendor.network.VolleySingleton;
import com.jalvivik.aframework.widget.alert.AlertView;
import com.jalvivik.aframework.widget.alert.OnItemClickListener;

/**
 * Activity的容器，作用于展现Fragment
 * 最底层Activity的管理类，用于塞Fragment
 */
public class ContainerActivity extends BaseActivity implements WebSocketClientManager.OnMessageListener, WebSocketClientManager.OnReLoginListenner {
    static final String TAG = "ContainerActivity";

    @Override
    public void beforeExitDo() {
        super.beforeExitDo();
        RequestUtil.request(UrlMapping.LOGOUT(), new RequestOnce.ResponseListener() {
            @Override
            public void onResponse(ResponseResult result) {
                BaseApplication.instance().removeAllCookie();
                VolleySingleton.destroy(getApplicationContext());
                System.exit(0);
            }
        });
        CFLocation.getInstance().onDestory();
        WebSocketClientManager.getInstance().removeListener(this);
        WebSocketClientManager.getInstance().reLoginListenner = null;
        WebSocketClientManager.getInstance().loginOut();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTintResource(R.color.res_primary);
        // A non-blank ad target opens HybridActivity on top, and this screen still goes on to
        // register and load its fragment.
        if (!StringUtil.isBlank(getIntent().getStringExtra("adTarget"))) {
            Intent intent = new Intent(this, HybridActivity.class);
            intent.putExtra("url", getIntent().getStringExtra("adTarget"));
            startActivity(intent);
        }
        WebSocketClientManager.getInstance().addListener(this);
        // This screen becomes the socket client's relogin listener, replacing any earlier one;
        // beforeExitDo sets it back to null.
        WebSocketClientManager.getInstance().reLoginListenner = this;
        // No stored login response means a first login or a forced re-login; in the latter case,
        // reLoginConfigValue reconnects the socket that reLogin closed.
        if (BaseSettings.getInstance().getLoginResponse() == null) {
            replaceContainerFrame(new LoginFragment());
            ((MyApplication) MyApplication.instance()).reLoginConfigValue();
        } else {
            replaceContainerFrame(new MainFragment());
        }
    }

    @Override
    protected void onDestroy() {
        // Only the message listener is removed here; the relogin listener stays until beforeExitDo
        // clears it.
        WebSocketClientManager.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onMessageRecived(final int type, final JSONObject jsonObject) {
        // Handling is moved to the UI thread because both branches show toasts or dialogs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //公共推送消息
                switch (type) {
                    // These four types only show their msg text when it is present; every other
                    // type goes to dealNewMsg.
                    case 7:
                    case 10:
                    case 12:
                    case 24:
                        if (jsonObject.containsKey("msg")) {
                            ToastUtil.show(getApplicationContext(), jsonObject.getString("msg"));
                        }
                        break;
                    default:
                        dealNewMsg(type, jsonObject);
                        break;
                }
            }
        });

    }

    private void dealNewMsg(int type, JSONObject jsonObject) {
        switch (type) {

            case 10010://订单被取消
                // The cancel dialog appears only while this activity is the current one and role
                // is 0; fastjson's getIntValue also gives 0 when role is missing.
                if (MyActivityManager.getInstance().currentActivity().getClass().getName().equals(ContainerActivity.class.getName())
                        && jsonObject.getIntValue("role") == 0) {
                    new AlertView("行程提示", "没有找到同行车友接单，订单已经被取消！", "确认", null, null, this, AlertView.Style.Alert, new OnItemClickListener() {
                        @Override
                        public void onItemClick(Object o, int position) {
                        }
                    }).show();
                }
                break;

            // Types 10020 and 10070 show msg only when it is not blank; unlisted types are
            // ignored.
            case 10020:

                String msg1 = jsonObject.getString("msg");
                if (!StringUtil.isBlank(msg1)) {
                    ToastUtil.show(jsonObject.getString("msg"));
                }
                break;

            case 10070:

                String msg2 = jsonObject.getString("msg");
                if (!StringUtil.isBlank(msg2)) {
                    ToastUtil.show(jsonObject.getString("msg"));
                }
                break;

            default:

                break;
        }
    }

    @Override
    public void onRelogin() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The toast is shown before reLogin sends the user back to the login screen.
                ToastUtil.show(BaseApplication.getAppContext(), "您已在其他设备上进行了登录");
                MyApplication.instance().reLogin("");
            }
        });
    }
}
