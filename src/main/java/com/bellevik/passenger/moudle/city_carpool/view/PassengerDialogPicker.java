/*
 * Full-screen dialog where the passenger sets a head count between 1 and 4, ticks luggage, pet and
 * kid boxes, and can call the service number. onCreate binds the views, and show() triggers
 * onCreate, so showPicker shows the dialog first and then copies any JSONObject given to setData
 * into the widgets. OK sends a new JSONObject with the same four keys to OkClickListener, so that
 * result can be passed back through setData to restore the state next time. reset clears both the
 * widgets and the stored data.
 */
package com.bellevik.passenger.moudle.city_carpool.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bellevik.passenger.R;
import com.bellevik.passenger.utils.CommonUtils;
import com.bellevik.passenger.utils.config.Settings;
import com.jalvivik.aframework.util.StringUtil;
import com.jalvivik.aframework.util.ToastUtil;

public class PassengerDialogPicker extends Dialog implements View.OnClickListener {


    //当前人数
    int hasPassengerCount = 1;

    //确认按钮回调
    private OkClickListener onOkClickListener = null;

    //当前乘车人数Text
    private TextView popupHaspassengerText;
    //当前客服电话
    private TextView popupPhoneNumberText;
    //当前行李复选框
    CheckBox popupLuggageCk;
    //当前宠物复选框
    CheckBox popupPetCk;
    //当前儿童复选框
    CheckBox popupKidCk;
    //外层view
    View rootView;

    private View popupCarryPanel;
    private View popupCallPanel;

    //初始化时数据
    JSONObject initData = null;
    Context mContext;

    public PassengerDialogPicker(Context context) {
        super(context);
        mContext = context;
    }

    public void setOnOkClickListener(OkClickListener onOkClickListener) {
        this.onOkClickListener = onOkClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //无标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.view_dialog_passenger_and_other_picker, null);
        setContentView(rootView);
        //设置对话框宽高
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        initView();
    }

    //初始化
    private void initView() {
        TextView cancelBtn = (TextView) findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(this);
        TextView okBtn = (TextView) findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(this);
        TextView view = (TextView) findViewById(R.id.title);
        popupHaspassengerText = (TextView) findViewById(R.id.sfc_popup_haspassenger_text);
        popupCarryPanel = findViewById(R.id.sfc_popup_carry_panel);
        popupCallPanel = findViewById(R.id.sfc_popup_call_panel);
        ImageView popupIncreaseBtn = (ImageView) findViewById(R.id.sfc_popup_increase_btn);
        popupIncreaseBtn.setOnClickListener(this);
        ImageView poputDecreaseBtn = (ImageView) findViewById(R.id.sfc_popup_decrease_btn);
        poputDecreaseBtn.setOnClickListener(this);
        ImageView popupCallBtn = (ImageView) findViewById(R.id.sfc_popup_call_btn);
        popupCallBtn.setOnClickListener(this);
        popupPhoneNumberText = (TextView) findViewById(R.id.sfc_popup_phone_number);

        // The phone text keeps its layout default unless Settings returns a non-empty service
        // number; the call button dials whatever this view shows.
        if (!StringUtil.IsEmptyOrNullString(Settings.getInstance().getServiceTel())) {
            popupPhoneNumberText.setText(Settings.getInstance().getServiceTel());
        }

        popupLuggageCk = (CheckBox) findViewById(R.id.sfc_popup_luggage_check);
        popupPetCk = (CheckBox) findViewById(R.id.sfc_popup_pet_check);
        popupKidCk = (CheckBox) findViewById(R.id.sfc_popup_kid_check);
    }

    //显示对话框
    public void showPicker() {
        // show() must come first: on first use it runs onCreate, which inflates rootView and finds
        // the widgets written below.
        show();
        rootView.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.pop_bottom));
        // The keys read here are the ones getData writes, so a previous result restores the count
        // and all three checkboxes. Without stored data the widgets keep their current state.
        if (initData != null) {
            //加载当前数据
            hasPassengerCount = initData.getInteger("hasPassenger");
            popupHaspassengerText.setText(hasPassengerCount + "人");
            popupPetCk.setChecked(initData.getBoolean("pet"));
            popupKidCk.setChecked(initData.getBoolean("kid"));
            popupLuggageCk.setChecked(initData.getBoolean("luggage"));
        }
    }

    //隐藏对话框
    public void hidePicker() {
        // The dialog is dismissed in onAnimationEnd, after the view has slid out.
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.hide_bottom);
        rootView.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void cancelAction() {
        hidePicker();
    }

    private void okAction() {
        // changeHasPassenger stops at 4, so a count above 4 can only come from data passed to
        // setData. In that case a toast asks for a private-car booking, and the dialog stays open
        // without calling back.
        if (hasPassengerCount > 4) {
            ToastUtil.show(getContext(), "人数大于4人，请预约专车服务");
        } else {
            // getData reads the widgets right away, before the hide animation ends and the dialog
            // is dismissed.
            hidePicker();
            if (onOkClickListener != null) {
                onOkClickListener.onOkClick(getData());
            }
        }
    }

    /**
     * The data is only stored here and takes effect at the next showPicker; it must hold
     * hasPassenger, pet, kid and luggage.
     */
    public void setData(JSONObject data) {
        this.initData = data;
    }

    private JSONObject getData() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("hasPassenger", hasPassengerCount);
        jsonObject.put("kid", popupKidCk.isChecked());
        jsonObject.put("pet", popupPetCk.isChecked());
        jsonObject.put("luggage", popupLuggageCk.isChecked());
        return jsonObject;
    }

    /**
     * 改变车内人数
     *
     * @param action 1 为增加，其他为减少
     */
    private void changeHasPassenger(int action) {
        // Increase stops at 4 and decrease stops at 1. For example, at 4 a further increase leaves
        // the count and its label unchanged.
        if (action == 1) {
            if (!(hasPassengerCount == 4)) {
                hasPassengerCount++;
                popupHaspassengerText.setText(hasPassengerCount + "人");
            }
        } else {
            if (hasPassengerCount > 1) {
                hasPassengerCount--;
                popupHaspassengerText.setText(hasPassengerCount + "人");
            }
        }
    }

    //重置
    public void reset() {
        // Needs the views created in onCreate, so call it only after the dialog has been shown
        // once. Clearing initData keeps the next showPicker from restoring old values.
        hasPassengerCount = 1;
        initData = null;
        popupHaspassengerText.setText("1人");
        popupPetCk.setChecked(false);
        popupKidCk.setChecked(false);
        popupLuggageCk.setChecked(false);
    }

    public int getHasPassengerCount() {
        return this.hasPassengerCount;
    }


    @Override
    public void onClick(View v) {
        // Every clickable widget registers this dialog as its listener, so the view id selects the
        // action.
        switch (v.getId()) {
            case R.id.sfc_popup_increase_btn:
                changeHasPassenger(1);
                break;
            case R.id.sfc_popup_decrease_btn:
                changeHasPassenger(-1);
                break;
            case R.id.sfc_popup_call_btn:
                CommonUtils.turnCall(getContext(), popupPhoneNumberText.getText().toString());
                break;
            case R.id.cancel_btn:
                cancelAction();
                break;
            case R.id.ok_btn:
                okAction();
                break;
        }
    }

    //确认按钮回调接口
    public interface OkClickListener {
        void onOkClick(JSONObject data);
    }
}
