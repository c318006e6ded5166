/*
 * Exercises the intercity dialogs and small views one at a time under Robolectric, with no
 * backend: the passenger picker, the complaint dialog, the car-type selector, the location-failed
 * view and the bottom popup. setUp fixes the service phone in Settings, which the picker and the
 * location-failed view display and dial. Interaction goes through performClick on views found in
 * each dialog's decor view, and results are read from listeners, toasts and started intents.
 */
package com.bellevik.passenger.intercity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bellevik.passenger.R;
import com.bellevik.passenger.utils.config.Settings;
import com.bellevik.passenger.view.CarSelectDialog;
import com.bellevik.passenger.view.ComplainDialog;
import com.bellevik.passenger.view.LocationFailedView;
import com.bellevik.passenger.view.PassengerDialogPicker;
import com.bellevik.passenger.view.PopupBottomWidow;
import com.jalvivik.aframework.base.activity.BaseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntercityDialogsTest {

    private BaseActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        Settings.getInstance().setServiceTel("4008001234");
    }

    private void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Consumes the next intent the activity started and renders it as its action and data, for
     * example a DIAL intent with tel:4008001234.
     */
    private String dialed() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getAction() + " " + intent.getData();
    }

    @Test
    public void passengersRunFromOneToSevenAndMoreThanSixAreRefused() {
        final List<JSONObject> picked = new ArrayList<>();
        PassengerDialogPicker picker = new PassengerDialogPicker(activity);
        picker.setOnOkClickListener(data -> picked.add(data));
        picker.showPicker();
        View root = picker.getWindow().getDecorView();
        // Decreasing at one rider keeps the count at 1.
        click(root, R.id.sfc_popup_decrease_btn);
        assertEquals("1人", text(root, R.id.sfc_popup_haspassenger_text));
        // Seven increments from 1 stop at 7, so the count is capped there.
        for (int i = 0; i < 7; i++) {
            click(root, R.id.sfc_popup_increase_btn);
        }
        assertEquals("7人", text(root, R.id.sfc_popup_haspassenger_text));
        // At seven riders the carry choices are hidden.
        assertEquals(View.GONE, root.findViewById(R.id.sfc_popup_carry_panel).getVisibility());
        assertEquals("4008001234", text(root, R.id.sfc_popup_phone_number));
        click(root, R.id.sfc_popup_call_btn);
        assertEquals("android.intent.action.DIAL tel:4008001234", dialed());
        // Confirming at seven is refused with a toast; the picker stays open and the listener is
        // not called.
        click(root, R.id.ok_btn);
        assertEquals("人数大于6人，请预约专车服务", ShadowToast.getTextOfLatestToast());
        assertTrue(picker.isShowing() && picked.isEmpty());

        // Five decrements from 7 leave 2 riders, and the carry panel comes back.
        for (int i = 0; i < 5; i++) {
            click(root, R.id.sfc_popup_decrease_btn);
        }
        assertEquals(View.VISIBLE, root.findViewById(R.id.sfc_popup_carry_panel).getVisibility());
        ((CheckBox) root.findViewById(R.id.sfc_popup_kid_check)).setChecked(true);
        ((CheckBox) root.findViewById(R.id.sfc_popup_luggage_check)).setChecked(true);
        click(root, R.id.ok_btn);
        // The listener gets the count as hasPassenger plus the three carry flags, with pet left
        // false.
        assertEquals(JSON.parseObject("{\"hasPassenger\":2,\"kid\":true,\"pet\":false,\"luggage\":true}"), picked.get(0));

        // Reopened with the stored choice after a cancelled change, it shows the stored count.
        picker.setData(picked.get(0));
        // An increase made after setData and then cancelled must not stick: reopening shows the
        // stored 2.
        click(root, R.id.sfc_popup_increase_btn);
        click(root, R.id.cancel_btn);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(picker.isShowing());
        picker.showPicker();
        assertEquals("2人", text(root, R.id.sfc_popup_haspassenger_text));
    }

    @Test
    public void aComplaintNeedsTextWhichGoesToTheListener() {
        final List<String> sent = new ArrayList<>();
        ComplainDialog dialog = new ComplainDialog(activity);
        dialog.setOnOkClickListener(content -> sent.add(content));
        dialog.showPicker();
        View root = dialog.getWindow().getDecorView();
        ((EditText) root.findViewById(R.id.complainEt)).setText("   ");
        // Blank text is refused even though it contains three spaces.
        click(root, R.id.complainBtn);
        assertEquals("请输入投诉内容", ShadowToast.getTextOfLatestToast());
        ((EditText) root.findViewById(R.id.complainEt)).setText(" 司机绕路 ");
        // Surrounding spaces are trimmed before the text reaches the listener, and sending leaves
        // the dialog open until it is cancelled.
        click(root, R.id.complainBtn);
        assertEquals("[司机绕路]", sent.toString());
        assertTrue(dialog.isShowing());
        click(root, R.id.cancelBtn);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(dialog.isShowing());
    }

    /**
     * Builds a row in the shape CarSelectDialog reads: a name, an image resource and a count kept
     * as a string, where empty means no count yet.
     */
    private Map<String, Object> car(String name, String number) {
        Map<String, Object> car = new HashMap<>();
        car.put("name", name);
        car.put("carImg", R.drawable.map_icon_fast);
        car.put("carNumber", number);
        return car;
    }

    @Test
    public void carSelectCountsEachVehicleType() {
        final List<JSONArray> confirmed = new ArrayList<>();
        List<Map<String, Object>> cars = new ArrayList<>();
        cars.add(car("经济型", "1"));
        cars.add(car("商务型", ""));
        CarSelectDialog select = new CarSelectDialog(activity, cars);
        select.setButtonClickListener(array -> confirmed.add(array));
        select.show();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = (ListView) shadowOf(dialog).getView();
        View row = list.getAdapter().getView(0, null, list);
        // Row 0 starts at "1", so two increments make "3".
        click(row, R.id.increase_btn);
        click(row, R.id.increase_btn);
        assertEquals("3", text(row, R.id.car_number));
        // The same row view shows the next type; the empty count takes no steps until typed.
        list.getAdapter().getView(1, row, list);
        assertEquals("商务型", text(row, R.id.car_type));
        click(row, R.id.increase_btn);
        ((EditText) row.findViewById(R.id.car_number)).setText("1");
        // Typed as 1, two decrements stop at 0 rather than going negative.
        click(row, R.id.decrease_btn);
        click(row, R.id.decrease_btn);
        assertEquals("0", text(row, R.id.car_number));
        // Here the negative button is the one that confirms; the result is delivered after the
        // looper runs.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Each entry pairs a row index with its count string.
        assertEquals(JSON.parseArray("[{\"index\":0,\"carNumber\":\"3\"},{\"index\":1,\"carNumber\":\"0\"}]"), confirmed.get(0));
        cars.get(0).put("carNumber", "");
        // setData writes the confirmed counts back into the cars' maps, restoring row 0's "3".
        select.setData(confirmed.get(0));
        assertEquals("3", cars.get(0).get("carNumber"));
    }

    @Test
    public void locationFailedViewDialsTheServicePhone() {
        LocationFailedView view = new LocationFailedView(activity, Robolectric.buildAttributeSet().build());
        // The view prefixes the Settings phone with 客服热线：.
        assertEquals("客服热线：4008001234", text(view, R.id.customer_service_tel));
        click(view, R.id.call_btn);
        assertEquals("android.intent.action.DIAL tel:4008001234", dialed());
    }

    @Test
    public void popupBottomWindowSlidesInAndOut() {
        PopupBottomWidow popup = new PopupBottomWidow(activity, Robolectric.buildAttributeSet().build());
        activity.setContentView(popup);
        // Starting hidden lets the check see showPopupButtomWindow make the popup visible.
        popup.setVisibility(View.GONE);
        popup.setPopupTitle("选择车型");
        assertEquals("选择车型", text(popup, R.id.popup_bottom_title));
        popup.showPopupButtomWindow();
        // A second on the main looper lets the slide animation finish.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, popup.getVisibility());
        click(popup, R.id.popup_bottom_ok_btn);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, popup.getVisibility());
        // After hiding, no animation remains attached to the popup.
        assertNull(popup.getAnimation());
    }
}
