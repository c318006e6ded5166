/*
 * Checks three framework services under Robolectric: URLs built by BaseSettings and its module
 * prefixes, FragmentParam delivery to a fragment both by class name and over EventBus, and the
 * positions AlertView reports for dialog buttons and action-sheet items. Tests that need a screen
 * build a BaseActivity with Robolectric and add their fragment or show their dialog on it.
 */
package com.jalvivik.aframework;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.bellevik.passenger.constants.UrlMapping;
import com.jalvivik.aframework.base.BaseApplication;
import com.jalvivik.aframework.base.activity.BaseActivity;
import com.jalvivik.aframework.base.fragment.BaseFragment;
import com.jalvivik.aframework.base.fragment.FragmentParam;
import com.jalvivik.aframework.config.BaseSettings;
import com.jalvivik.aframework.constants.BaseUrlMapping;
import com.jalvivik.aframework.model.PaymentType;
import com.jalvivik.aframework.widget.alert.AlertView;
import com.jalvivik.aframework.widget.alert.AlertViewUitl;
import com.jalvivik.aframework.widget.alert.OnItemClickListener;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FrameworkBaseTest {

    /**
     * Turns each of the two framework callbacks into a line of text in got, so one assertEquals on
     * the list checks which callbacks ran, in what order and with which values.
     */
    public static class RecordingFragment extends BaseFragment {
        final List<String> got = new ArrayList<>();

        @Override
        public void onTransferParam(FragmentParam fragmentParam) {
            got.add("transfer " + fragmentParam.getType() + " " + fragmentParam.getString("travelOrderId"));
        }

        @Override
        public void onReceiveMessageEvent(FragmentParam fragmentParam) {
            got.add("event " + fragmentParam.getType() + " " + fragmentParam.getString("subName"));
        }
    }

    @Test
    public void settingsGiveTheUrlsOfTheShippedConfigAndItsModules() {
        BaseSettings settings = BaseSettings.getInstance();
        // With no module prefix set, derived URLs are the base URL plus a path, e.g. base +
        // /option/sysValues and base + /login/login.
        assertEquals("http://127.0.0.1:38080/webApp", settings.getBaseUrl());
        assertEquals("ws://127.0.0.1:38081/websocket", settings.getMsgServerUrl());
        assertEquals("http://127.0.0.1:38080/webApp/option/sysValues", UrlMapping.URL_GET_OPTIONS());
        assertEquals("http://127.0.0.1:38080/webApp/login/login", BaseUrlMapping.URL_LOGIN());

        // addModule takes a JSON map from module key to path prefix; the asserts below show res
        // inserted after the base URL, while the auth URL is built from the host with /auth in
        // place of /webApp.
        settings.addModule("{\"res\":\"/res\",\"auth\":\"/auth\"}");
        assertEquals("http://127.0.0.1:38080/webApp/res/heartbeat/heartbeat", BaseUrlMapping.URL_HEARTBEAT());
        assertEquals("http://127.0.0.1:38080/auth/auth/menu/findUserMenus", UrlMapping.FIND_USER_MENUS());
        // A key that was never added gives an empty string, not null.
        assertEquals("", settings.getModuleByKey("shop"));
        // Setting both prefixes back to empty undoes the change on the shared BaseSettings
        // singleton, so other tests see the plain URLs again.
        settings.addModule("{\"res\":\"\",\"auth\":\"\"}");
    }

    @Test
    public void paramsReachTheFragmentByClassNameAndByEventBus() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        RecordingFragment fragment = new RecordingFragment();
        // The fragment transaction only runs once the main looper idles; setTransferParamListener
        // is called after that, so the fragment is in place before any param is transferred.
        activity.replaceContainerFrame(fragment);
        ShadowLooper.idleMainLooper();
        fragment.setTransferParamListener();

        FragmentParam param = new FragmentParam(-100);
        param.put("travelOrderId", "o1");
        BaseApplication.instance().transferParam(RecordingFragment.class.getName(), param);
        // A param addressed to another class name must not reach this fragment; the final list
        // holds exactly one transfer entry.
        BaseApplication.instance().transferParam("some.OtherFragment", new FragmentParam(203));
        FragmentParam event = new FragmentParam(-300);
        event.put("subName", "city_carpool");
        // A FragmentParam posted on the default EventBus arrives through onReceiveMessageEvent,
        // not onTransferParam.
        EventBus.getDefault().post(event);

        assertEquals("[transfer -100 o1, event -300 city_carpool]", fragment.got.toString());
    }

    @Test
    public void alertAndActionSheetReportTheButtonTapped() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        final List<Integer> positions = new ArrayList<>();
        OnItemClickListener listener = new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                positions.add(position);
            }
        };
        AlertViewUitl.showAlertView("提示", "确定取消？", listener);
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("确定", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Tapping the positive button is reported as position 0.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted to the main looper before the next dialog becomes the
        // latest one.
        ShadowLooper.idleMainLooper();
        AlertViewUitl.showAlertView("提示", "确定取消？", listener);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Shown as an ActionSheet, the payment types for PAYMENT_MIX become list items of an
        // AlertDialog, with the third argument as the cancel text.
        new AlertView("支付方式", null, "取消", null, PaymentType.getPaymentTypes(PaymentType.PAYMENT_MIX), activity, AlertView.Style.ActionSheet, listener).show();
        ShadowAlertDialog sheet = org.robolectric.Shadows.shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
        assertEquals("微信支付", sheet.getItems()[1].toString());
        sheet.clickOnItem(1);
        // Positive button 0, negative button -1 and action-sheet item 1, in the order they were
        // tapped.
        assertEquals("[0, -1, 1]", positions.toString());
    }
}
