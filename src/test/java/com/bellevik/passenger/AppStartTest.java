/*
 * Robolectric tests that drive the app from the splash screen through login to the main screen.
 * Each test gets a new AppDriver in setUp, and AppDriver.cancelRequests runs after each test. The
 * tests cover start-up settings, the splash ad and skip paths, version handling and the back key,
 * cached login, login input checks and the code countdown, the main screen, the drawer, trips and
 * pushed messages. Waits.until polls for results that arrive asynchronously, and ShadowLooper
 * advances the main looper's clock so delayed steps run.
 */
package com.bellevik.passenger;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bellevik.passenger.constants.UrlMapping;
import com.bellevik.passenger.utils.config.Settings;
import com.jalvivik.aframework.base.fragment.FragmentParam;
import com.jalvivik.aframework.config.BaseSettings;
import com.jalvivik.aframework.vendor.amap.CFLocation;
import com.jalvivik.aframework.vendor.amc_hybrid.activity.HybridActivity;
import com.jalvivik.aframework.vendor.network.RequestUtil;
import com.jalvivik.aframework.widget.auth_menu.MenuEntity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.xutils.x;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import testing.AppDriver;
import testing.NoExit;
import testing.Waits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private AppDriver app;

    @Before
    public void setUp() {
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, including tests that fail.
        AppDriver.cancelRequests();
    }

    private static String domain() {
        return BaseSettings.getInstance().getDomainUrl();
    }

    /**
     * Pops the activity's next started intent, asserts that it opens HybridActivity, and returns
     * its url extra. Each call consumes one start, so calls must follow the order in which
     * activities were started.
     */
    private static String nextUrl(android.app.Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HybridActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("url");
    }

    private static void waitToast(String text) {
        // Polls until the latest toast has exactly this text, for toasts that appear only after a
        // request completes.
        Waits.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theAppSetsUpSettingsImagesAndLocation() {
        assertEquals("http://127.0.0.1:38080/webApp", BaseSettings.getInstance().getBaseUrl());
        assertNotNull(x.app());
        // Runs the main looper's pending tasks before the last known location is read.
        ShadowLooper.idleMainLooper();
        assertNotNull(CFLocation.getInstance().getLastKnownLatLng());
    }

    @Test
    public void theSplashLoadsOptionsAndOpensTheAdOrTheContainerWhenSkipped() {
        ActSplashScreen splash = Robolectric.buildActivity(ActSplashScreen.class).setup().get();
        View ad = ((ViewGroup) splash.findViewById(R.id.adView)).getChildAt(0);
        // The ad image gets a click handler only once setAd has run, so this waits for the ad to
        // be set; the service phone and protocol path are checked after that.
        Waits.until(ad::hasOnClickListeners);
        assertEquals("400-800-1234", Settings.getInstance().getServiceTel());
        assertEquals("/webApp/pages/registerProtocol.html", Settings.getInstance().getRegisterProtocol());
        // The tap starts an activity carrying the ad target and finishes the splash; opening that
        // intent in a container must then start the hybrid page with the same url.
        ad.performClick();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(domain() + "/webApp/pages/adIndex.html", next.getStringExtra("adTarget"));
        assertTrue(splash.isFinishing());
        assertEquals(domain() + "/webApp/pages/adIndex.html", nextUrl(app.container(next)));

        ActSplashScreen skipped = Robolectric.buildActivity(ActSplashScreen.class).setup().get();
        skipped.findViewById(com.jalvivik.aframework.R.id.adSkip).performClick();
        Waits.until(() -> {
            // Each poll idles one second of main-looper time, so a start that the skip delays can
            // fire.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return shadowOf(skipped).peekNextStartedActivity() != null;
        });
        assertEquals(ContainerActivity.class.getName(), shadowOf(skipped).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aForcedNewVersionAndTheBackKeyExit() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The version set here makes the splash show a dialog; clicking its negative button must
        // end the app, which is checked through NoExit.exits.
        app.backend.setVersion("1.0.8", "1.0.8", false, "必须更新");
        Robolectric.buildActivity(ActSplashScreen.class).setup();
        Waits.until(() -> ShadowAlertDialog.getLatestDialog() != null);
        assertTrue(NoExit.exits(() -> {
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
        }));

        // With this version set, the back key on the splash must also end the app and finish the
        // splash.
        app.backend.setVersion("1.0.7", "1.0.0", false, "");
        ActSplashScreen splash = Robolectric.buildActivity(ActSplashScreen.class).setup().get();
        assertTrue(NoExit.exits(() -> splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aCachedLoginGoesStraightToTheMainScreen() {
        // With a cached login, the splash's intent leads straight to a container that holds the
        // main fragment.
        app.loggedIn();
        AppDriver.newStart();
        ContainerActivity container = app.container(app.splash());
        assertNotNull(AppDriver.mainFragment(container));

        // The session is lost: the main screen's menus come after a fast login.
        MyApplication.instance().removeAllCookie();
        // The test waits for both the fast-login request and the menu adapter before reading the
        // first menu title.
        ContainerActivity again = app.container(new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class));
        ListView menus = again.findViewById(R.id.menu_list);
        Waits.until(() -> app.backend.lastParams("login/loginFastV2") != null && menus.getAdapter() != null);
        assertEquals("我的消息", ((MenuEntity) menus.getAdapter().getItem(0)).getTitle());

        // A tap on the ad while the auto-login is on its way opens the main screen once.
        AppDriver.newStart();
        // The customer is cleared so the splash starts its login again while the ad is tapped.
        Settings.getInstance().setCustomer(null);
        ActSplashScreen splash = Robolectric.buildActivity(ActSplashScreen.class).setup().get();
        View ad = ((ViewGroup) splash.findViewById(R.id.adView)).getChildAt(0);
        Waits.until(ad::hasOnClickListeners);
        ad.performClick();
        // The ad tap queues exactly one start. After the customer returns and seven more seconds
        // are idled, no second start is queued.
        assertNotNull(shadowOf(splash).getNextStartedActivity());
        Waits.until(() -> Settings.getInstance().getCustomer() != null);
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void theLoginScreenChecksItsInputAndCountsTheCodeDown() {
        ContainerActivity container = app.container(app.splash());
        TextView account = container.findViewById(R.id.editAccount);
        TextView code = container.findViewById(R.id.editCode);
        TextView getCode = container.findViewById(R.id.btnGetCode);
        // The checks fire in this order: the protocol checkbox, the empty account, the phone
        // format (on the code button), then the empty code.
        container.findViewById(R.id.btnLogin).performClick();
        assertEquals("请先阅读并同意注册协议！", ShadowToast.getTextOfLatestToast());
        container.findViewById(R.id.registerProtocolCb).performClick();
        container.findViewById(R.id.btnLogin).performClick();
        assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
        // A seven-digit account is rejected by the code button, but the login button only reports
        // the missing code.
        account.setText("1381234");
        getCode.performClick();
        assertEquals("请输入正确的手机号码！", ShadowToast.getTextOfLatestToast());
        container.findViewById(R.id.btnLogin).performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());

        account.setText(AppDriver.PHONE);
        getCode.performClick();
        Waits.until(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return !getCode.isEnabled();
        });
        // The label must read 50 to 59 seconds, because whole seconds are idled while the test
        // waits for the button to be disabled.
        assertTrue(getCode.getText().toString().matches("5\\d秒后获取"));
        // Sixty more seconds end the countdown and restore the button's label.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals("获取验证码", getCode.getText().toString());

        // A wrong code is rejected only after the response arrives, so the test waits for the
        // toast.
        code.setText("000000x");
        container.findViewById(R.id.btnLogin).performClick();
        waitToast("验证码错误");
        container.findViewById(R.id.registerProtocolBtn).performClick();
        assertEquals(domain() + "/webApp/pages/registerProtocol.html", nextUrl(container));
        // The code the backend issued for this phone completes the login and shows the main
        // fragment.
        code.setText(app.backend.smsCode(AppDriver.PHONE));
        container.findViewById(R.id.btnLogin).performClick();
        Waits.until(() -> AppDriver.mainFragment(container) != null);
    }

    @Test
    public void theMainScreenShowsMenusTabsAndTheHeader() {
        ContainerActivity container = app.container(app.splash());
        app.login(container, "13987654321");
        TabLayout tabs = container.findViewById(R.id.mainTabs);
        assertEquals(3, tabs.getTabCount());
        assertTrue(AppDriver.texts(tabs).containsAll(java.util.Arrays.asList("市内拼车", "城际拼车", "定制公交")));
        ListView menus = container.findViewById(R.id.menu_list);
        assertEquals("我的消息", ((MenuEntity) menus.getAdapter().getItem(0)).getTitle());
        // The header masks the middle four digits of the phone number.
        assertEquals("139****4321", ((TextView) container.findViewById(R.id.phone_number)).getText().toString());
        container.findViewById(R.id.toolbar_right_action).performClick();
        assertEquals(domain() + "/webApp/pages/myNews.html", nextUrl(container));

        TextView title = container.findViewById(R.id.toolbar_title);
        RuntimeEnvironment.getApplication();
        ((MyApplication) MyApplication.instance()).transferParam(
                com.bellevik.passenger.moudle.main.MainFragment.class.getName(), new FragmentParam(203));
        // Passing FragmentParam 203 to the main fragment changes the toolbar title, and selecting
        // the second tab changes it again.
        assertEquals("确认呼叫", title.getText().toString());
        tabs.getTabAt(1).select();
        assertEquals("Bellevik", title.getText().toString());
    }

    /**
     * Clicks the first row whose subName matches, after idling one second. If no row matches,
     * nothing is clicked and the next assertion fails.
     */
    private static void clickMenu(ListView menus, String subName) {
        for (int i = 0; i < menus.getCount(); i++) {
            if (((MenuEntity) menus.getAdapter().getItem(i)).getSubName().equals(subName)) {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                menus.performItemClick(null, i, i);
                return;
            }
        }
    }

    @Test
    public void drawerItemsOpenPagesAskToUpdateOrLogOut() {
        ContainerActivity container = app.loggedIn();
        ListView menus = container.findViewById(R.id.menu_list);
        clickMenu(menus, "travel");
        assertEquals(domain() + "/webApp/pages/travel.html", nextUrl(container));
        clickMenu(menus, "about");
        assertEquals("file:///android_asset/web/pages/about.html", nextUrl(container));
        clickMenu(menus, "wallet");
        // The wallet item shows an update toast instead of opening a page.
        assertEquals("当前版本已经不支持该功能，请及时更新程序！", ShadowToast.getTextOfLatestToast());
        // Logging out clears the stored login response and starts a new container from the
        // application context.
        clickMenu(menus, "logout");
        assertNull(BaseSettings.getInstance().getLoginResponse());
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void anUnfinishedTripFinishedTripsAndPageRequests() {
        app.loggedIn();
        JSONObject order = new JSONObject();
        order.put("routeId", "r1");
        order.put("hasPassenger", 1);
        order.put("isCarpool", true);
        final boolean[] created = {false};
        // A one-element array lets the callback set a flag that the test polls.
        RequestUtil.request(UrlMapping.CREATE_TRAVEL(), Collections.singletonMap("travelOrder", order.toJSONString()), result -> created[0] = true);
        Waits.until(() -> created[0]);
        // A trip created before the container opens makes the container show a dialog; its
        // positive button starts TravelActivity for a result.
        ContainerActivity container = app.container(new Intent());
        Waits.until(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent trip = shadowOf(container).getNextStartedActivityForResult().intent;
        assertEquals(TravelActivity.class.getName(), trip.getComponent().getClassName());

        // Returning result code 8 with the order id makes the container open the appraise page for
        // that order.
        shadowOf(container).receiveResult(trip, 8, new Intent().putExtra("travelOrderId", trip.getStringExtra("travelOrderId")));
        assertEquals(domain() + "/webApp/pages/appraise.html?travelOrderId=" + trip.getStringExtra("travelOrderId"), nextUrl(container));

        // A FragmentParam of -300 posted on EventBus is routed by its subName: car_rental opens a
        // page, and intercity_carpool selects the second tab.
        FragmentParam page = new FragmentParam(-300);
        page.put("subName", "car_rental");
        EventBus.getDefault().post(page);
        assertEquals(domain() + "/webApp/pages/carRental.html", nextUrl(container));
        page.put("subName", "intercity_carpool");
        EventBus.getDefault().post(page);
        assertEquals(1, ((TabLayout) container.findViewById(R.id.mainTabs)).getSelectedTabPosition());
    }

    @Test
    public void pushedMessagesShowOnTheContainerAndAnotherLoginEndsTheSession() throws Exception {
        ContainerActivity container = app.loggedIn();
        JSONObject data = new JSONObject();
        data.put("msg", "司机已出发");
        // The push is resent on each poll, with a second idled each time, until its message shows
        // as a toast.
        Waits.until(() -> {
            app.backend.push("cus001", 12, data);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return "司机已出发".equals(ShadowToast.getTextOfLatestToast());
        });
        // A push of type 10010 with role 0 brings up a dialog; type 10020 then shows its message
        // as a toast.
        data.put("role", 0);
        app.backend.push("cus001", 10010, data);
        Waits.until(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
        data.put("msg", "已有司机接单");
        app.backend.push("cus001", 10020, data);
        waitToast("已有司机接单");

        // A login on another device shows a toast, clears the login response, starts a new
        // container and finishes this one.
        AppDriver.loginElsewhere(app.backend, AppDriver.PHONE);
        waitToast("您已在其他设备上进行了登录");
        assertNull(BaseSettings.getInstance().getLoginResponse());
        assertEquals(ContainerActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(container.isFinishing());
    }
}
