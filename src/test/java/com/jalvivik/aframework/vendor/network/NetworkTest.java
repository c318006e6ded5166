/*
 * Robolectric tests that drive the network framework against a running Backend. They cover login
 * by SMS code, requests before and after login, a lost session that logs in again, an expired
 * login, an unreachable server, the heartbeat schedule, version checks with their dialogs and
 * install, menus and options, and message polling. Every listener puts its result in the shared
 * answers list, and Waits.until polls until the expected count is reached. setUp and tearDown stop
 * both request helpers and clear the "config" preferences, so state from one test does not reach
 * the next.
 */
package com.jalvivik.aframework.vendor.network;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.bellevik.passenger.constants.UrlMapping;
import com.bellevik.passenger.model.Customer;
import com.bellevik.passenger.model.Option;
import com.jalvivik.aframework.R;
import com.jalvivik.aframework.base.BaseApplication;
import com.jalvivik.aframework.base.activity.BaseActivity;
import com.jalvivik.aframework.config.CacheUtil;
import com.jalvivik.aframework.constants.BaseUrlMapping;
import com.jalvivik.aframework.vendor.network.login.LoginEntity;
import com.jalvivik.aframework.vendor.network.login.LoginResponse;
import com.jalvivik.aframework.vendor.network.login.LoginUtil;
import com.jalvivik.aframework.widget.dialog.LoadingDialog;
import com.jalvivik.aframework.vendor.network.pull.PullMessage;
import com.jalvivik.aframework.vendor.version.VersionListener;
import com.jalvivik.aframework.vendor.version.VersionManager;
import com.jalvivik.aframework.widget.auth_menu.MenuEntity;
import com.jalvivik.aframework.widget.auth_menu.MenuUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;
import testing.Waits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = NetworkTest.App.class)
public class NetworkTest {

    public static class App extends BaseApplication {
        int reLogins;

        @Override
        public void reLogin(String msg) {
            reLogins++;
        }
    }

    private static final String PHONE = "13812345678";
    private Backend backend;
    private BaseActivity activity;
    /**
     * Collects every callback result in arrival order; tests assert on its size and on indexes
     * into it.
     */
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void setUp() {
        backend = Backend.start();
        backend.reset();
        // Both helpers are stopped so that, as the first test checks, no request is answered until
        // a login.
        RequestUtil.stop();
        RequestUtilV2.stop();
        // A fresh activity serves as the context for login, dialogs and version checks.
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        RequestUtil.stop();
        RequestUtilV2.stop();
        // Clears what the test wrote to the "config" preferences, so the next test starts without
        // a cached login.
        activity.getSharedPreferences("config", Context.MODE_PRIVATE).edit().clear().commit();
    }

    private LoginResponse login(String code) {
        // A one-element array lets the callback hand out its response; the wait ends once the
        // callback has set it.
        final LoginResponse[] response = new LoginResponse[1];
        LoginUtil.login(activity, new LoginUtil.LoginListener() {
            @Override
            public void onLoginResult(LoginResponse loginResponse) {
                response[0] = loginResponse;
            }
        }, new LoginEntity(PHONE, "", code, BaseUrlMapping.URL_LOGIN(), "passenger", "passenger"), true);
        Waits.until(() -> response[0] != null);
        return response[0];
    }

    private LoginResponse login() {
        // Asks the backend to issue a code, waits until it holds one for the phone, then logs in
        // with that code.
        LoginUtil.getCode(UrlMapping.URL_GET_LOGIN_CODE(), PHONE);
        Waits.until(() -> backend.smsCode(PHONE) != null);
        return login(backend.smsCode(PHONE));
    }

    /**
     * Both adapters store the raw result, so tests cast entries back to ResponseResult.
     */
    private RequestOnce.ResponseListener v1() {
        return result -> answers.add(result);
    }

    private RequestOnceV2.ResponseListener v2() {
        return result -> answers.add(result);
    }

    @Test
    public void loginCodeThenLoginOpensTheRequestHelpers() {
        // The number "1234" is rejected locally with a toast.
        LoginUtil.getCode(UrlMapping.URL_GET_LOGIN_CODE(), "1234");
        Waits.until(() -> "请输入正确的手机号码".equals(ShadowToast.getTextOfLatestToast()));
        // Sent before any login, so no answer arrives; answers is still empty after the failed
        // login below.
        RequestUtil.request(UrlMapping.URL_GET_OPTION(), Collections.singletonMap("key", "serviceTel"), v1());
        assertEquals("wrong code", "验证码错误", login("000000x").getTip());
        assertTrue(answers.isEmpty());
        // Clicking the positive button of the confirm dialog would show the loading dialog if the
        // request were sent.
        RequestUtil.requestConfirm("取消提示", "你确认取消当前订单吗？", "取消", "确定", "正在取消...", UrlMapping.URL_GET_OPTION(), null, v1());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(LoadingDialog.getInstance().isShowing()); // nothing is sent before the login

        LoginResponse response = login();
        assertTrue(response.isSuccess());
        assertEquals(PHONE, response.pareUserInfoToObject(Customer.class).getTel());
        assertTrue(CacheUtil.getLoginCache().isAutoLogin());
        // After the successful login, the same request as before is answered.
        RequestUtil.request(UrlMapping.URL_GET_OPTION(), Collections.singletonMap("key", "serviceTel"), v1());
        Waits.until(() -> answers.size() == 1);
        assertTrue(((ResponseResult) answers.get(0)).isSysResult());
    }

    @Test
    public void aLostSessionLogsInFastThenAnswersTheCaller() {
        login();
        // Dropping the cookies loses the session; the request then goes through loginFastV1, and
        // its answer reaches the caller as both a result and a toast.
        BaseApplication.instance().removeAllCookie();
        RequestUtil.request(UrlMapping.FIND_USER_MENUS(), Collections.singletonMap("clientCode", "nocode"), v1());
        Waits.until(() -> answers.size() == 1);
        assertEquals("没有该客户端的菜单：nocode", ((ResponseResult) answers.get(0)).getSysMsg());
        assertEquals("没有该客户端的菜单：nocode", ShadowToast.getTextOfLatestToast());
        // The fast login posts a loginEntity JSON whose userName is the phone.
        assertEquals(PHONE, JSON.parseObject(backend.lastParams("login/loginFastV1").get("loginEntity")).getString("userName"));
    }

    @Test
    public void withoutACachedLoginTheLoginExpiresAndABackendDownCannotBeReached() {
        // With no login cached, the heartbeat ends in exactly one reLogin call and a toast, and
        // the caller gets no answer.
        RequestUtil.request(BaseUrlMapping.URL_HEARTBEAT(), null, true, true, v1());
        Waits.until(() -> ((App) BaseApplication.instance()).reLogins == 1);
        assertEquals("登录已过期", ShadowToast.getTextOfLatestToast());
        assertTrue(answers.isEmpty());

        // With the backend stopped, the request fails with NETWORK_ERROR and a toast.
        backend.stop();
        try {
            RequestUtil.request(UrlMapping.URL_GET_OPTIONS(), null, true, true, v1());
            Waits.until(() -> answers.size() == 1);
            assertEquals(ResponseResult.NETWORK_ERROR, ((ResponseResult) answers.get(0)).getErrorType());
            assertEquals("无法连接到服务器", ShadowToast.getTextOfLatestToast());
        } finally {
            // Restarted in finally, so later tests have a backend even if an assert above fails.
            Backend.start();
        }
    }

    @Test
    public void theHeartbeatRunsAfterARequestAndAgainLaterUntilLogout() {
        login();
        RequestUtil.request(UrlMapping.URL_GET_OPTION(), Collections.singletonMap("key", "serviceTel"), v1());
        Waits.until(() -> answers.size() == 1);
        // No heartbeat is sent right after the request.
        assertNull(backend.lastParams("heartbeat/heartbeat"));
        // Advancing the main looper 5 minutes runs the delayed heartbeat.
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        Waits.until(() -> backend.lastParams("heartbeat/heartbeat") != null);
        Map<String, String> first = backend.lastParams("heartbeat/heartbeat");
        // Advances 1 minute at a time until a heartbeat records a new params map; the maps are
        // compared by identity.
        Waits.until(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
            return backend.lastParams("heartbeat/heartbeat") != first;
        });
        // Its answer schedules the next heartbeat before the logout stops it.
        Waits.until(() -> ShadowLooper.shadowMainLooper().getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());

        LoginUtil.logout(UrlMapping.LOGOUT());
        Waits.until(() -> backend.lastParams("login/loginout") != null);
        // After logout this request gets no answer; answers stays at one.
        RequestUtil.request(UrlMapping.URL_GET_OPTION(), Collections.singletonMap("key", "serviceTel"), v1());
        Map<String, String> last = backend.lastParams("heartbeat/heartbeat");
        // Six idle minutes bring no further heartbeat: the recorded map is still the same
        // instance.
        ShadowLooper.idleMainLooper(6, TimeUnit.MINUTES);
        assertEquals(1, answers.size());
        assertTrue(last == backend.lastParams("heartbeat/heartbeat"));
    }

    @Test
    public void versionCheckGoesOnOffersTheUpdateAndInstallsIt() {
        // Storage permissions are granted for the APK download and install.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        VersionListener listener = force -> answers.add(force);
        // At the backend's current version the listener receives false, and the toast variant
        // reports that the app is up to date.
        VersionManager.checkVersion(activity, "passenger.apk", listener);
        Waits.until(() -> answers.size() == 1);
        assertEquals(false, answers.get(0));
        VersionManager.checkVersionShowToast(activity, "passenger.apk", listener);
        Waits.until(() -> "已经是最新版本！".equals(ShadowToast.getTextOfLatestToast()));

        // With this version setting the dialog's negative button is the exit one, and clicking it
        // hands true to the listener.
        backend.setVersion("1.0.8", "1.0.8", false, "新版本");
        VersionManager.checkVersion(activity, "passenger.apk", listener);
        Waits.until(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("退出", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idles the looper so work posted by the click runs before the check.
        ShadowLooper.idleMainLooper();
        assertEquals(true, answers.get(1));

        // With this setting a new dialog appears, and its positive button downloads the APK,
        // starts an install intent with the APK MIME type and a non-empty file, and hands false to
        // the listener.
        backend.setVersion("1.0.8", "1.0.0", false, "新版本");
        VersionManager.checkVersion(activity, "passenger.apk", listener);
        Waits.until(() -> ShadowAlertDialog.getLatestDialog() != dialog);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until(() -> answers.size() == 3);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new File(install.getData().getPath()).length() > 0);
        assertEquals(false, answers.get(2));
    }

    @Test
    public void menusAndOptionsComeFromTheBackend() {
        login();
        // The callback adds "menus" when the query completes.
        MenuUtil.queryMenus(activity, UrlMapping.FIND_USER_MENUS(), "rideEasyPassenger_v_1_0", "1.0.7", () -> answers.add("menus"));
        Waits.until(() -> answers.size() == 1);
        // Every menu returned for TOP_MENU carries that code.
        for (MenuEntity menu : MenuUtil.getMenusByCode(activity, MenuEntity.TOP_MENU)) {
            assertEquals(MenuEntity.TOP_MENU, menu.getCode());
        }
        assertEquals("local", MenuUtil.getMenuBySubName("city_carpool").getUrlTarget());
        assertNull(MenuUtil.getMenuBySubName("no_such_menu"));
        // An unknown icon name falls back to menu_default.
        assertEquals(R.drawable.menu_default, MenuUtil.getResource("no_such_icon"));

        // The option value and the options request both land in answers in unknown order, so the
        // asserts pick the ResponseResult at index 1 or 2.
        Option.getOptionValue("serviceTel", value -> answers.add(value));
        Map<String, String> keys = new HashMap<>();
        keys.put("keys", "serviceTel,customerServiceUrl,protocolUrl,pricingRulesUrl,appAd,webAppModuleName,registerProtocol");
        RequestUtil.request(UrlMapping.URL_GET_OPTIONS(), keys, false, true, v1());
        Waits.until(() -> answers.size() == 3);
        assertTrue(answers.contains(JSON.parseObject(((ResponseResult) answers.get(answers.get(1) instanceof ResponseResult ? 1 : 2)).firstObjectString()).getString("serviceTel")));
        // Seven keys were requested, so seven fields come back.
        assertEquals(7, JSON.parseObject(((ResponseResult) answers.get(answers.get(1) instanceof ResponseResult ? 1 : 2)).firstObjectString()).size());
    }

    @Test
    public void pullMessageHandsOnThePolledMessages() {
        login();
        PullMessage pull = new PullMessage(activity, UrlMapping.URL_GET_NOTICE(), 1000);
        pull.setListener(messages -> answers.add(messages));
        pull.start();
        // Idling one second lets the first poll run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Waits.until(() -> answers.size() == 1);
        // Stopped before the assert so no further poll adds to answers.
        pull.stop();
        assertFalse(((JSONArray) answers.get(0)).isEmpty());
    }
}
