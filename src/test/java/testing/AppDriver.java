package testing;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bellevik.passenger.ActSplashScreen;
import com.bellevik.passenger.ContainerActivity;
import com.bellevik.passenger.R;
import com.bellevik.passenger.moudle.main.MainFragment;
import com.jalvivik.aframework.config.BaseSettings;
import com.jalvivik.aframework.vendor.msg.AntMsgUtil;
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
        // The app's singletons outlive a test; start each one logged out.
        BaseSettings.getInstance().setLoginResponse(null);
        RequestUtil.stop();
        RequestUtilV2.stop();
        WebSocketClientManager.getInstance().removeAllListener();
        // The socket stays open under the customer's alias: a new login's "logged in elsewhere"
        // would reach this very app.
        AntMsgUtil.setAlias("");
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

    public static MainFragment mainFragment(ContainerActivity container) {
        Fragment fragment = container.getSupportFragmentManager().findFragmentById(R.id.container);
        return fragment instanceof MainFragment ? (MainFragment) fragment : null;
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
