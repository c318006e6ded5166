/*
 * Runs a full-screen dialog for choosing the passenger count and the kid, pet and luggage flags,
 * and hands them to an OkClickListener as a JSONObject. setData stores an earlier selection that
 * showPicker restores after show(), and reset clears it. The plus and minus buttons move the count
 * between 1 and 7. At 7 the carry options are replaced by a call panel that shows the service
 * number, and OK refuses with a toast instead of closing.
 */
package com.bellevik.passenger.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bellevik.passenger.R;
import com.bellevik.passenger.utils.CommonUtils;
import com.bellevik.passenger.utils.config.Settings;
import com.jalvivik.aframework.util.StringUtil;
import com.jalvivik.aframework.util.ToastUtil;

public class PassengerDialogPicker extends Dialog implements View.OnClickListener{

    private View popupCarryPanel;
    private View popupCallPanel;

    private TextView popupHaspassengerText;
    private TextView popupPhoneNumberText;
    CheckBox popupLuggageCk;
    CheckBox popupPetCk;

    CheckBox popupKidCk;

    private OkClickListener onOkClickListener = null;

    /**
     * The buttons keep it within 1 to 7, while a value restored from initData is taken as it is.
     */
    int hasPassengerCount = 1;
    /**
     * Earlier selection set through setData; showPicker applies it on each show until reset clears
     * it. Its keys match those that getData writes.
     */
    JSONObject initData = null;

    public interface OkClickListener {
        void onOkClick(JSONObject data);
    }
    View rootView;
    Context mContext;

    public PassengerDialogPicker(Context context) {
        super(context);
        this.mContext=context;
    }

    public void setOnOkClickListener(OkClickListener listener) {
        onOkClickListener = listener;
    }

    /**
     * Runs on the first show(), so showPicker calls show() before reading any view; reset also
     * touches these views and can run only after the dialog has been shown once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.view_dialog_passenger_and_other_picker, null);
        setContentView(rootView);
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        initView();
    }

    private void initView() {
        TextView btn = (TextView) findViewById(R.id.cancel_btn);
        btn.setOnClickListener(this);
        btn = (TextView) findViewById(R.id.ok_btn);
        btn.setOnClickListener(this);
        TextView view = (TextView) findViewById(R.id.title);

        popupHaspassengerText = (TextView) findViewById(R.id.sfc_popup_haspassenger_text);
        popupCarryPanel = findViewById(R.id.sfc_popup_carry_panel);
        popupCallPanel = findViewById(R.id.sfc_popup_call_panel);
        ImageView imgBtn = (ImageView) findViewById(R.id.sfc_popup_increase_btn);
        imgBtn.setOnClickListener(this);
        imgBtn = (ImageView) findViewById(R.id.sfc_popup_decrease_btn);
        imgBtn.setOnClickListener(this);
        imgBtn = (ImageView) findViewById(R.id.sfc_popup_call_btn);
        imgBtn.setOnClickListener(this);

        popupPhoneNumberText = (TextView) findViewById(R.id.sfc_popup_phone_number);
        // The service number replaces the layout's text only when Settings holds a non-empty one;
        // the call button dials whatever text this view shows.
        if (!StringUtil.IsEmptyOrNullString(Settings.getInstance().getServiceTel())) {
            popupPhoneNumberText.setText(Settings.getInstance().getServiceTel());
        }

        popupLuggageCk = (CheckBox) findViewById(R.id.sfc_popup_luggage_check);
        popupPetCk = (CheckBox) findViewById(R.id.sfc_popup_pet_check);
        popupKidCk = (CheckBox) findViewById(R.id.sfc_popup_kid_check);

    }

    public void showPicker() {
        this.show();
        rootView.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.pop_bottom));

        // All four keys must be present, since the getInteger and getBoolean results are unboxed
        // into int and boolean.
        if (initData!=null) {
            hasPassengerCount = initData.getInteger("hasPassenger");
            popupPetCk.setChecked(initData.getBoolean("pet"));
            popupKidCk.setChecked(initData.getBoolean("kid"));
            popupLuggageCk.setChecked(initData.getBoolean("luggage"));
            popupHaspassengerText.setText(hasPassengerCount + "人");
            popupCarryPanel.setVisibility(View.VISIBLE);
            popupCallPanel.setVisibility(View.GONE);
        }
    }

    public void hidePicker() {
        // Dismisses only after hide_bottom ends, so the slide-down plays on the visible dialog.
        final Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.hide_bottom);
        rootView.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                PassengerDialogPicker.this.dismiss();
            }
        });
    }

    private void cancelAction() {
        hidePicker();
    }

    /**
     * A count above 6, which the buttons can only make 7, keeps the dialog open with a toast;
     * otherwise the dialog hides and the listener gets a fresh snapshot of the choices.
     */
    private void okAction() {
        if (hasPassengerCount > 6) {
            ToastUtil.show(getContext(), "人数大于6人，请预约专车服务");
        } else {
            hidePicker();
            if (onOkClickListener != null) {
                onOkClickListener.onOkClick(getData());
            }

        }
    }

    public void setData(JSONObject data) {
        this.initData = data;
    }

    /**
     * Builds a new object on each call with the same keys that showPicker reads, so a result can
     * be passed back through setData.
     */
    private JSONObject getData() {
        JSONObject data = new JSONObject();
        data.put("hasPassenger", hasPassengerCount);
        data.put("kid", popupKidCk.isChecked());
        data.put("pet", popupPetCk.isChecked());
        data.put("luggage", popupLuggageCk.isChecked());

        return data;
    }

    /**
     * Any argument other than 1 counts as a decrement. From 6, plus gives 7 and shows the call
     * panel; plus again computes 8 and is clamped back to 7. From 7, minus gives 6 and restores
     * the carry panel; at 1, minus does nothing.
     */
    private void changeHasPassenger(int change) {
        if (change == 1) {
            hasPassengerCount += 1;
            if (hasPassengerCount >= 7) {
                hasPassengerCount = 7;
                popupCarryPanel.setVisibility(View.GONE);
                popupCallPanel.setVisibility(View.VISIBLE);
            } else {
                popupCarryPanel.setVisibility(View.VISIBLE);
                popupCallPanel.setVisibility(View.GONE);
            }
            popupHaspassengerText.setText(hasPassengerCount + "人");
        } else {
            if (hasPassengerCount > 1) {
                popupCarryPanel.setVisibility(View.VISIBLE);
                popupCallPanel.setVisibility(View.GONE);
                hasPassengerCount -= 1;
                popupHaspassengerText.setText(hasPassengerCount + "人");
            }
        }
    }

    /**
     * Clears the count, the flags and the stored initData, so the next showPicker skips the
     * restore and keeps these defaults.
     */
    public void reset() {

        hasPassengerCount = 1;
        initData = null;
        popupHaspassengerText.setText("1人");
        popupPetCk.setChecked(false);
        popupKidCk.setChecked(false);
        popupLuggageCk.setChecked(false);
    }

    public int getHasPassengerCount() {
        return hasPassengerCount;
    }

    /**
     * A single handler for all five buttons, dispatched on the clicked view's id.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.sfc_popup_increase_btn:
                changeHasPassenger(1);
                break;
            case R.id.sfc_popup_decrease_btn:
                changeHasPassenger(-1);
                break;
            case R.id.sfc_popup_call_btn:
                // Dials the number currently shown in the phone view, which is either the
                // configured service number or the layout's own text.
                CommonUtils.turnCall(getContext(), popupPhoneNumberText.getText().toString());
                break;
            case R.id.cancel_btn:
                cancelAction();
                break;
            case R.id.ok_btn:
                okAction();
                break;
            default:
                break;
        }
    }
}
