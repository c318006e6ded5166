/*
 * Drives HybridActivity and HybridFragment under Robolectric the way a web page would, against a
 * test Backend started in setUp. call() plays the page by feeding a bridge message {handlerName,
 * data, callbackId} to AmcWebView.handlePageMessage; toPage() reads back the JSON argument of the
 * last script the WebView evaluated, and answer() joins the two, waiting for the reply whose
 * responseId matches. The tests cover page loading and back navigation, the screen handlers,
 * handlers that reach the backend or the location, pushed WebSocket messages, and image upload
 * from camera or gallery. Shared singletons are reset in tearDown so one test's state does not
 * reach the next.
 */
package com.jalvivik.aframework.vendor.amc_hybrid;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bellevik.passenger.constants.UrlMapping;
import com.jalvivik.aframework.R;
import com.jalvivik.aframework.base.activity.BaseActivity;
import com.jalvivik.aframework.base.fragment.FragmentParam;
import com.jalvivik.aframework.config.BaseSettings;
import com.jalvivik.aframework.vendor.amap.CFLocation;
import com.jalvivik.aframework.vendor.amc_hybrid.activity.HybridActivity;
import com.jalvivik.aframework.vendor.amc_hybrid.bridge.AmcWebView;
import com.jalvivik.aframework.vendor.amc_hybrid.fragment.HybridFragment;
import com.jalvivik.aframework.vendor.msg.AntMsgUtil;
import com.jalvivik.aframework.vendor.msg.WebSocketClientManager;
import com.jalvivik.aframework.vendor.network.RequestUtil;
import com.jalvivik.aframework.vendor.network.RequestUtilV2;
import com.jalvivik.aframework.widget.dialog.LoadingDialog;
import com.jalvivik.aframework.widget.qrcode.QrCodeActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.xutils.x;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import testing.AppDriver;
import testing.Waits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HybridActivityTest {

    /**
     * Pages under the app's own domain; the jump test contrasts an address with this prefix
     * against an outside one.
     */
    private static final String PAGE = BaseSettings.getInstance().getDomainUrl() + "/webApp/pages/";
    private static final String PHONE = "13812345678";

    private Backend backend;
    private HybridActivity activity;
    private AmcWebView web;
    /**
     * calls numbers the callback ids within one test; events collects every FragmentParam posted
     * on the EventBus while this test object is registered.
     */
    private int calls;
    private final List<FragmentParam> events = new ArrayList<>();

    @Before
    public void setUp() {
        backend = Backend.start();
        // reset clears what the backend recorded in earlier tests; registering this object on the
        // EventBus lets onEvent receive posts.
        backend.reset();
        x.Ext.init(RuntimeEnvironment.getApplication());
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Unregistering first keeps late posts out of events; the following lines log out of the
        // WebSocket, drop its listeners, stop location, clear the fix property and stop both
        // request utilities, all shared across tests.
        EventBus.getDefault().unregister(this);
        WebSocketClientManager.getInstance().loginOut();
        WebSocketClientManager.getInstance().removeAllListener();
        CFLocation.getInstance().onDestory();
        System.clearProperty("amap.location");
        RequestUtil.stop();
        RequestUtilV2.stop();
    }

    /** Plays the device's media store, where the platform registers the camera's output file. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Every call on this provider answers with the same fixed content Uri under
            // EXTRA_STREAM.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded; the query and write methods below
            // return null or 0.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Subscribe
    public void onEvent(FragmentParam event) {
        // AMC_SEND_MESSAGE_TO_LOCAL is checked through the params this method records.
        events.add(event);
    }

    private void open(String url) {
        // The page address travels as the url extra; setup() runs the activity up to resumed, so
        // the WebView has already been asked to load it.
        activity = Robolectric.buildActivity(HybridActivity.class, new Intent().putExtra("url", url)).setup().get();
        web = (AmcWebView) activity.findViewById(R.id.webview);
    }

    private static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Returns the first view whose text matches, or null when there is none, so callers can
        // test for absence too.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    private View find(String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /** Plays the page: calls a native handler; gives the callback id. */
    private String call(String handler, String data) {
        JSONObject message = new JSONObject();
        message.put("handlerName", handler);
        message.put("data", data);
        // Pre-increment gives cb1, cb2 and so on, unique within a test, and the returned id equals
        // the one sent.
        message.put("callbackId", "cb" + (++calls));
        web.handlePageMessage(message.toJSONString());
        return "cb" + calls;
    }

    /** Calls a native handler and waits for its answer to the page. */
    private String answer(String handler, String data) {
        final String id = call(handler, data);
        // Handlers may reply after a backend round trip, so this waits; matching responseId keeps
        // an earlier answer from being taken for this one.
        Waits.until(() -> toPage() != null && id.equals(toPage().getString("responseId")));
        return toPage().getString("responseData");
    }

    /** The last message the page got: an answer {responseId, responseData} or a call {handlerName, data}. */
    private JSONObject toPage() {
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // Keeps the text between the first ( and the last ), the JSON argument of the evaluated
        // call; a script ending in ({"responseId":"cb1"}) yields that object. Null before any
        // script has run.
        return js == null ? null : JSON.parseObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    private void result(Intent data) {
        // Takes the next request still waiting for a result and answers it with RESULT_OK and
        // data, so successive calls answer the activity's requests one after another.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, data);
    }

    @Test
    public void aPageOpensWithTitleBarProgressAndTitleAndBackWalksItsHistoryThenCloses() {
        open(PAGE + "a.html");
        assertEquals(PAGE + "a.html", shadowOf(web).getLastLoadedUrl());
        ProgressBar progress = (ProgressBar) activity.findViewById(R.id.progress);
        // Progress short of complete shows the bar and copies the value into it.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());

        // Two history entries leave one page to go back to; after the load callbacks and an idle
        // the bar is hidden and the title bar shows the page address and the close button.
        shadowOf(web).pushEntryToHistory(PAGE + "a.html");
        shadowOf(web).pushEntryToHistory(PAGE + "b.html");
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        web.loadUrl(PAGE + "b.html");
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, progress.getVisibility());
        assertTrue(find(PAGE + "b.html") != null && find("关闭") != null);
        // The first back walks the WebView history and leaves the activity open; the second, with
        // no history left, finishes it.
        find("返回").performClick();
        assertFalse(web.canGoBack() || activity.isFinishing());
        find("返回").performClick();
        assertTrue(activity.isFinishing());

        // A blank url loads nothing at all.
        open(" ");
        assertNull(shadowOf(web).getLastLoadedUrl());

        HybridFragment tab = new HybridFragment();
        Bundle args = new Bundle();
        args.putString("url", PAGE + "tab.html");
        tab.setArguments(args);
        // HybridFragment loads the url from its arguments once it is shown inside an activity.
        Robolectric.buildActivity(BaseActivity.class).setup().get().replaceContainerFrame(tab);
        ShadowLooper.idleMainLooper();
        assertEquals(PAGE + "tab.html", shadowOf((WebView) tab.getView().findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void theScreensHandlersDoWhatThePageAsks() {
        open(PAGE + "a.html");
        // menus is itself a JSON string inside data; each menu becomes a title bar button, and
        // tapping it sends AMC_MENU_CLICK to the page.
        call("AMC_SET_TITLE_BAR", "{'titleBarColor':'#123456','menus':\"[{'id':1,'title':'分享'}]\"}");
        find("分享").performClick();
        assertEquals("AMC_MENU_CLICK", toPage().getString("handlerName"));
        // titleBarState 0 hides the title bar.
        call("AMC_SET_TITLE_BAR", "{'titleBarState':0}");
        assertEquals(View.GONE, activity.findViewById(R.id.hybridTitleBar).getVisibility());

        assertEquals("1.0.7", answer("AMC_APP_VERSION", null));
        // AMC_CALL starts an activity whose data is a tel: URI of the number passed.
        call("AMC_CALL", "10086");
        assertEquals("tel:10086", shadowOf(activity).getNextStartedActivity().getDataString());
        call("AMC_SHOW_TOAST", "{'content':'你好'}");
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        // showLoading and hideLoading switch the shared LoadingDialog on and off.
        call("AMC_LOADING", "{'showLoading':1,'text':'加载中'}");
        assertTrue(LoadingDialog.getInstance().isShowing());
        call("AMC_LOADING", "{'hideLoading':1}");
        assertFalse(LoadingDialog.getInstance().isShowing());
        assertEquals(BaseSettings.getInstance().getBaseUrl(), JSON.parseObject(answer("AMC_LOAD_SETTINGS", null)).getString("baseUrl"));

        // params is a JSON string whose entries become extras of the started activity, here n = 2;
        // an unknown class name starts nothing.
        answer("AMC_JUMP_LOCAL", "{'localName':'" + QrCodeActivity.class.getName() + "','params':\"{'n':2}\"}");
        assertEquals(2, shadowOf(activity).getNextStartedActivity().getIntExtra("n", 0));
        call("AMC_JUMP_LOCAL", "{'localName':'com.bellevik.passenger.NoSuchActivity'}");
        assertNull(shadowOf(activity).getNextStartedActivity());
        // An address under the app's prefix is opened in a new activity with the address as its
        // url extra, while an outside address goes to an ACTION_VIEW intent.
        answer("AMC_JUMP_WEB", "{'url':'" + PAGE + "c.html'}");
        assertEquals(PAGE + "c.html", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
        answer("AMC_JUMP_WEB", "{'url':'https://www.example.com/'}");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://www.example.com/", browser.getAction() + " " + browser.getDataString());
        // messageType becomes the type of a FragmentParam posted on the EventBus, with the other
        // fields as its values.
        answer("AMC_SEND_MESSAGE_TO_LOCAL", "{'messageType':-300,'subName':'city_carpool'}");
        assertEquals("city_carpool", events.get(0).getString("subName"));
        call("AMC_REFRESH", null);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        shadowOf(web).pushEntryToHistory(PAGE + "a.html");
        shadowOf(web).pushEntryToHistory(PAGE + "b.html");
        // With a page to go back to, AMC_BACK steps back in history instead of closing.
        call("AMC_BACK", null);
        assertFalse(web.canGoBack() || activity.isFinishing());

        call("AMC_QR", "{'needResult':true,'scanType':'qr','success':'onScan'}");
        Intent scan = shadowOf(activity).getNextStartedActivity().putExtra("qrCode", "CODE-1");
        // Given a qrCode extra, the scan activity finishes at once and the code reaches the page
        // as a call to the handler named in success.
        assertTrue(Robolectric.buildActivity(QrCodeActivity.class, scan).create().get().isFinishing());
        assertEquals("onScan CODE-1", toPage().getString("handlerName") + " " + toPage().getString("data"));
        call("AMC_CLOSE_WINDOW", null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void handlersAskTheBackendAndTheLocation() {
        open(PAGE + "a.html");
        call("AMC_CHECK_VERSION", "{'apkName':'passenger.apk'}");
        // The version check answers asynchronously; waiting for the toast covers the round trip to
        // the backend.
        Waits.until(() -> "已经是最新版本！".equals(ShadowToast.getTextOfLatestToast()));
        // data is a JSON string; both AJAX handlers post it to the same URL and return the
        // backend's reply, with the value under objects for the first and under data for the
        // second.
        String ajax = "{'url':'" + UrlMapping.URL_GET_OPTION() + "','data':\"{'key':'serviceTel'}\"}";
        assertEquals("400-800-1234", JSON.parseObject(answer("AMC_AJAX", ajax)).getJSONArray("objects").getString(0));
        assertEquals("400-800-1234", JSON.parseObject(answer("AMC_AJAX_V2", ajax)).getString("data"));

        // Clearing the singleton field gives a fresh CFLocation with no fix, for which
        // AMC_GET_LOCATION answers an empty string.
        ReflectionHelpers.setStaticField(CFLocation.class, "instance", null);
        assertEquals("", answer("AMC_GET_LOCATION", null));
        System.setProperty("amap.location", "29.5616,106.5517");
        CFLocation.getInstance().start();
        ShadowLooper.idleMainLooper();
        // Once a fix has been fed and delivered, the answer is JSON carrying its longitude.
        assertEquals(106.5517, JSON.parseObject(answer("AMC_GET_LOCATION", null)).getDoubleValue("longitude"), 1e-9);
    }

    @Test
    public void aPushedMessageReachesThePage() {
        open(PAGE + "a.html");
        // Connecting and setting the alias register this client with the backend as cus001.
        WebSocketClientManager.getInstance().connect(BaseSettings.getInstance().getMsgServerUrl());
        AntMsgUtil.setAlias("cus001");
        final JSONObject data = new JSONObject();
        data.put("msg", "司机已接单");
        Waits.until(() -> {
            // The push is sent again on every poll, because the connection and alias may not be
            // ready when the first one goes out; a push that arrives is passed to the page as
            // AMC_MESSAGE.
            backend.push("cus001", 10, data);
            return toPage() != null && "AMC_MESSAGE".equals(toPage().getString("handlerName"));
        });
        // The data handed to the page is a JSON string holding the push type 10.
        assertEquals(10, JSON.parseObject(toPage().getString("data")).getIntValue("type"));
    }

    @Test
    public void aPageUploadsAnImageFromTheCameraOrTheGallery() {
        // Logs in against the backend before any upload is tried.
        AppDriver.loginByCode(backend, RuntimeEnvironment.getApplication(), PHONE);

        open(PAGE + "a.html");
        String upload = "{'uploadUrl':'" + BaseSettings.getInstance().getBaseUrl() + "/upload/image','callHandlerName':'onUploaded'}";
        call("AMC_UPLOAD_IMG", upload);
        // Without camera and storage permissions the handler only shows the denial toast.
        assertEquals("你拒绝了照相相关权限!", ShadowToast.getTextOfLatestToast());

        // Registering MediaStoreProvider under the media store authority and granting both
        // permissions lets the next attempt pass the permission check and offer the choice popup.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        call("AMC_UPLOAD_IMG", upload);
        find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "拍照").performClick();
        // The first result answers the camera capture and the second answers the next request with
        // a 300 by 300 bitmap under data; with that the upload starts and the loading dialog
        // shows.
        result(new Intent());
        result(new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
        assertTrue(LoadingDialog.getInstance().isShowing());
        Waits.until(() -> toPage() != null && "onUploaded".equals(toPage().getString("handlerName")));
        // The page receives the file value the backend recorded for upload/image, and the dialog
        // is gone once the upload has finished.
        assertEquals(backend.lastParams("upload/image").get("file"), toPage().getString("data"));
        assertFalse(LoadingDialog.getInstance().isShowing());

        call("AMC_UPLOAD_IMG", upload);
        find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "从相册选择").performClick();
        result(new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        // A gallery pick whose next result carries a null bitmap ends with the path error toast
        // and no loading dialog.
        result(new Intent().putExtra("data", (Bitmap) null));
        assertEquals("图片路径异常", ShadowToast.getTextOfLatestToast());
        assertFalse(LoadingDialog.getInstance().isShowing());

        // Clearing earlier toasts makes the last check pass only on a toast this attempt shows.
        ShadowToast.reset();
        call("AMC_UPLOAD_IMG", upload);
        find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "从相册选择").performClick();
        result(new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        result(new Intent()); // a crop result without extras
        assertEquals("图片路径异常", ShadowToast.getTextOfLatestToast());
    }
}
