package testing;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bellevik.passenger.ActSplashScreen;
import com.bellevik.passenger.ContainerActivity;
import com.bellevik.passenger.R;
import com.bellevik.passenger.moudle.main.MainFragment;
import com.jalvivik.aframework.config.BaseSettings;
import com.jalvivik.aframework.vendor.msg.WebSocketClientManager;
import com.jalvivik.aframework.vendor.network.RequestUtil;
import com.jalvivik.aframework.vendor.network.RequestUtilV2;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.Backend;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app from its own start, as a passenger does: the splash, then the container with the
 * login screen, an SMS code from the backend stand-in, and the main screen.
 */
public class AppDriver {

    public static final String PHONE = "13812345678";

    public final Backend backend;

    public AppDriver() {
        backend = Backend.start();
        backend.reset();
        // The app's singletons outlive a test; each one starts the app anew.
        newStart();
        // The clock starts again with each test, the last click's time does not: forget it.
        try {
            java.lang.reflect.Field lastClick = com.bellevik.passenger.utils.CommonUtils.class.getDeclaredField("lastClickTime");
            lastClick.setAccessible(true);
            lastClick.setLong(null, Long.MIN_VALUE / 2);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The app starts anew: logged out, with no answer from before still on its way, and a message
     * socket that names no customer yet.
     */
    public static void newStart() {
        cancelRequests();
        BaseSettings.getInstance().setLoginResponse(null);
        RequestUtil.stop();
        RequestUtilV2.stop();
        WebSocketClientManager.getInstance().removeAllListener();
        WebSocketClientManager.getInstance().loginOut();
        WebSocketClientManager.getInstance().connect(BaseSettings.getInstance().getMsgServerUrl());
    }

    /** Cancels the requests on their way: an answer that came after its test would run in the next one's setup. */
    public static void cancelRequests() {
        com.jalvivik.aframework.vendor.network.VolleySingleton.getVolleySingleton(
                org.robolectric.RuntimeEnvironment.getApplication()).getRequestQueue().cancelAll(request -> true);
    }

    /** Starts the launcher activity and lets the splash run until it opens the next screen. */
    public Intent splash() {
        final ActSplashScreen splash = Robolectric.buildActivity(ActSplashScreen.class).setup().get();
        Waits.until(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return shadowOf(splash).peekNextStartedActivity() != null;
        });
        return shadowOf(splash).getNextStartedActivity();
    }

    public ContainerActivity container(Intent intent) {
        return Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
    }

    /** From the start to the main screen, through the login screen. */
    public ContainerActivity loggedIn() {
        ContainerActivity container = container(splash());
        login(container, PHONE);
        return container;
    }

    /** Logs in on the login screen with the SMS code the stand-in made, and waits for the menus. */
    public void login(ContainerActivity container, String phone) {
        ((EditText) container.findViewById(R.id.editAccount)).setText(phone);
        container.findViewById(R.id.btnGetCode).performClick();
        Waits.until(() -> backend.smsCode(phone) != null);
        ((EditText) container.findViewById(R.id.editCode)).setText(backend.smsCode(phone));
        container.findViewById(R.id.registerProtocolCb).performClick();
        container.findViewById(R.id.btnLogin).performClick();
        Waits.until(() -> mainFragment(container) != null && container.findViewById(R.id.menu_list) != null
                && ((android.widget.ListView) container.findViewById(R.id.menu_list)).getAdapter() != null);
    }

    /** Logs in through the framework's LoginUtil, with a code the stand-in made for the phone. */
    public static com.jalvivik.aframework.vendor.network.login.LoginResponse loginByCode(Backend backend, android.content.Context context, String phone) {
        com.jalvivik.aframework.vendor.network.login.LoginUtil.getCode(com.bellevik.passenger.constants.UrlMapping.URL_GET_LOGIN_CODE(), phone);
        Waits.until(() -> backend.smsCode(phone) != null);
        com.jalvivik.aframework.vendor.network.login.LoginResponse[] login = new com.jalvivik.aframework.vendor.network.login.LoginResponse[1];
        com.jalvivik.aframework.vendor.network.login.LoginUtil.login(context, response -> login[0] = response,
                new com.jalvivik.aframework.vendor.network.login.LoginEntity(phone, "", backend.smsCode(phone),
                        com.jalvivik.aframework.constants.BaseUrlMapping.URL_LOGIN(), "passenger", "passenger"), true);
        Waits.until(() -> login[0] != null);
        return login[0];
    }

    /**
     * The same account logs in on another device, straight over HTTP, with a new SMS code when the
     * stand-in has none for the phone yet.
     */
    public static void loginElsewhere(Backend backend, String phone) throws Exception {
        if (backend.smsCode(phone) == null) {
            post(com.bellevik.passenger.constants.UrlMapping.URL_GET_LOGIN_CODE(), "userName=" + phone);
        }
        String entity = "{\"userName\":\"" + phone + "\",\"idCode\":\"" + backend.smsCode(phone) + "\"}";
        post(com.jalvivik.aframework.constants.BaseUrlMapping.URL_LOGIN() + "V2", "loginEntity=" + java.net.URLEncoder.encode(entity, "UTF-8"));
    }

    private static void post(String url, String form) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("requestVersion", "V2");
        connection.getOutputStream().write(form.getBytes("UTF-8"));
        connection.getInputStream().close();
    }

    /** The main screen's fragment; null while another screen (the login) is shown. */
    public static MainFragment mainFragment(ContainerActivity container) {
        Object shown = container.getSupportFragmentManager().findFragmentById(R.id.container);
        return shown instanceof MainFragment ? (MainFragment) shown : null;
    }

    /** The texts a screen shows: each visible text view's text (or hint, when empty). */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0 && ((TextView) view).getHint() != null) {
                text = ((TextView) view).getHint();
            }
            if (text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }
}
