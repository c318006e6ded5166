/*
 * Shows a full-screen splash with an optional ad, then opens ContainerActivity. Once the version
 * check passes, an options request fills app settings and picks the ad. Its answer starts the
 * countdown, either at once or after a cached auto-login replies. A runnable on the shared handler
 * then checks once per interval until the skip flag is set or waitTime reaches delayTime. An ad
 * tap leaves sooner and cancels the pending check, and the back key ends the process.
 */
package com.bellevik.passenger;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bellevik.passenger.constants.UrlMapping;
import com.bellevik.passenger.model.Customer;
import com.bellevik.passenger.route.AddressService;
import com.bellevik.passenger.utils.config.Settings;
import com.jalvivik.aframework.base.activity.AmcBaseActivity;
import com.jalvivik.aframework.config.BaseSettings;
import com.jalvivik.aframework.config.CacheUtil;
import com.jalvivik.aframework.constants.BaseUrlMapping;
import com.jalvivik.aframework.util.StringUtil;
import com.jalvivik.aframework.vendor.amap.CFLocation;
import com.jalvivik.aframework.vendor.network.RequestOnce;
import com.jalvivik.aframework.vendor.network.RequestUtil;
import com.jalvivik.aframework.vendor.network.ResponseResult;
import com.jalvivik.aframework.vendor.network.login.LoginEntity;
import com.jalvivik.aframework.vendor.network.login.LoginResponse;
import com.jalvivik.aframework.vendor.network.login.LoginUtil;
import com.jalvivik.aframework.vendor.version.VersionListener;
import com.jalvivik.aframework.vendor.version.VersionManager;
import com.jalvivik.aframework.widget.view.WelcomeAdView;

import java.util.HashMap;
import java.util.Map;

public class ActSplashScreen extends AmcBaseActivity {
    /**
     * Set in onCreate, where its skip and ad-click callbacks drive isSkip and redirectToMainByAd;
     * preLogin later gives it the chosen ad.
     */
    WelcomeAdView adView;

    /**
     * 是否已跳过
     */
    private boolean isSkip = false;
    /**
     * 延迟时间
     */
    private long delayTime = 6 * 1000;
    /**
     * 等待时间
     */
    private long waitTime = 1000;
    /**
     * 间隔时间
     */

    private long intervalTime = 1000;
    /**
     * Created while the activity is constructed on the main thread, so posted ticks run there; the
     * countdown runnable is posted and removed only through this handler.
     */
    Handler handler = new Handler();
    /**
     * Countdown tick: redirectToMain either leaves the screen or advances waitTime, and a false
     * result reposts this runnable after intervalTime. With waitTime 1000 and delayTime 6000, the
     * ticks at 1s to 5s raise waitTime to 6000, so the sixth tick, about 6s after the countdown
     * starts, redirects.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (!redirectToMain()) {
                    //尚未跳转至主页面，间隔一段时间后再次检查
                    handler.postDelayed(this, intervalTime);
                }
            } catch (Exception e) {
                // An exception ends the countdown, because nothing reposts the runnable after the
                // catch.
                e.printStackTrace();
                System.out.println("exception...");
            }
        }
    };

    /**
     * Stops location, sends a logout, finishes and ends the whole process; used by the back key
     * and by a forced upgrade.
     */
    private void exit() {
        CFLocation.getInstance().onDestory();
        LoginUtil.logout(UrlMapping.LOGOUT());
        finish();
        System.exit(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on the splash quits the app, and returning true keeps the default back handling
        // from also running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this order cannot change.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏掉标题栏
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);//全屏显示广告图片，将会隐藏状态栏
        setContentView(R.layout.actsplashscreen);
        adView = (WelcomeAdView) findViewById(R.id.adView);
        // Skip only sets the flag, and the redirect waits for the next tick, at most intervalTime
        // later; if the countdown has not started yet, the redirect happens on its first tick.
        adView.setOnSkipClickListener(new WelcomeAdView.OnWelcomeAdInterface() {
            @Override
            public void onSkipClick() {
                isSkip = true;//手动中止，控制继续自动延时
            }

            @Override
            public void onAdClick(String target) {
                redirectToMainByAd(target);
            }
        });
        // The version check gates the rest: a forced upgrade quits, otherwise the options request
        // and then the countdown begin.
        VersionManager.checkVersion(this, "passenger", new VersionListener() {
            @Override
            public void onVersionCheckOver(boolean isForceUpgrade) {
                if (isForceUpgrade) {
                    exit();
                } else {
                    preLogin();
                }
            }
        });
    }

    private void preLogin() {
        // init option data
        Map<String, String> params = new HashMap<String, String>();
        // One comma-separated value names every option read from the response below.
        params.put("keys",
                "serviceTel,customerServiceUrl,protocolUrl,pricingRulesUrl,appAd,webAppModuleName,registerProtocol");
        RequestUtil.request(UrlMapping.URL_GET_OPTIONS(), params, false, true, new RequestOnce.ResponseListener() {
            @Override
            public void onResponse(ResponseResult result) {
                // Called before the result is checked, so the countdown starts whatever result
                // arrives, and the ad may be set after the timer is already running.
                AutoLogin();
                // Options are applied only when the result passes both checks; otherwise Settings
                // keeps its values and setAd is not called.
                if (result.isSysResult() && result.validCount(1)) {
                    JSONObject optionObj = JSON.parseObject(result.firstObjectString());
                    String adOption = optionObj.getString("appAd");
                    if (!StringUtil.isBlank(adOption)) {
                        JSONArray jsonArray = JSON.parseArray(adOption);
                        // The first entry whose position is "index" supplies the ad; later entries
                        // are skipped by the break.
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            if (object.get("position").equals("index")) {
                                adView.setAd(object.getString("adImgUrl"), object.getString("target"));
                                break;
                            }
                        }
                    }
                    BaseSettings.getInstance().addModule(optionObj.getString("webAppModuleName"));
                    Settings.getInstance().setServiceTel(optionObj.getString("serviceTel"));
                    Settings.getInstance().setCustomerServiceUrl(optionObj.getString("customerServiceUrl"));
                    Settings.getInstance().setProtocolUrl(optionObj.getString("protocolUrl"));
                    Settings.getInstance().setPricingRulesUrl(optionObj.getString("pricingRulesUrl"));
                    Settings.getInstance().setRegisterProtocol(optionObj.getString("registerProtocol"));
                }
            }
        });
    }

    private void AutoLogin() {
        LoginEntity loginEntity = CacheUtil.getLoginCache();
        // Without a cached entry marked for auto-login, the countdown starts at once. Otherwise it
        // starts only after the login answers, whatever the outcome, unless the screen is finishing.
        if (loginEntity == null || !loginEntity.isAutoLogin()) {
            handler.postDelayed(runnable, intervalTime);
        } else {
            loginEntity.setLoginUrl(BaseUrlMapping.URL_LOGIN());

            LoginUtil.login(MyApplication.getAppContext(), new LoginUtil.LoginListener() {
                @Override
                public void onLoginResult(LoginResponse loginResponse) {
                    if (loginResponse.isSuccess()) {
                        // The address service and customer are set only on success; a failed login
                        // still reaches ContainerActivity once the countdown ends.
                        AddressService.getInstance().init();
                        Settings.getInstance().setCustomer(loginResponse.pareUserInfoToObject(Customer.class));
                    }
                    // A tap on the ad has already left this screen.
                    if (!isFinishing()) {
                        handler.postDelayed(runnable, intervalTime);
                    }
                }
            }, loginEntity, true);
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the pending tick keeps a redirect from firing after this screen is destroyed.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    //**************************************************功能函数****************************************************
    private boolean redirectToMain() {
        //判断剩余时间和是否点击了跳过，跳转至主页面
        if (isSkip || waitTime - delayTime == 0) {
            // Leaves when skipped or when waitTime equals delayTime exactly, so delayTime must
            // stay waitTime plus a multiple of 1000 or the countdown never ends on its own.
            Intent intent = new Intent(getApplicationContext(), ContainerActivity.class);
            startActivity(intent);
            ActSplashScreen.this.finish();
            return true;
        } else {
            // The step is a fixed 1000, not intervalTime, so the wait is counted in ticks: (6000 -
            // 1000) / 1000 + 1 = 6 ticks.
            waitTime += 1000;
            return false;
        }
    }

    private void redirectToMainByAd(String adTarget) {
        // Cancelling the tick first stops the countdown from starting a second ContainerActivity;
        // the target goes along as the adTarget extra, which ContainerActivity opens in
        // HybridActivity.
        handler.removeCallbacks(runnable);
        Intent intent = new Intent(getApplicationContext(), ContainerActivity.class);
        intent.putExtra("adTarget", adTarget);
        startActivity(intent);
        ActSplashScreen.this.finish();
    }

}
