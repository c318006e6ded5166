/*
 * A panel shown while a city carpool order is in progress. setData fills in the driver and order
 * details. It also chooses the cancel button's state and the action button's visibility and text
 * from the dispatch execute state and the pay state. Cancel, complain, pay and fold taps are
 * forwarded to an optional listener, while the call button dials the driver directly using the
 * driver kept from setData.
 */
package com.bellevik.passenger.moudle.city_carpool.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bellevik.passenger.R;
import com.bellevik.passenger.utils.DateFormatUtil;
import com.bellevik.passenger.utils.PayStateFormatUtil;
import com.jalvivik.aframework.base.MyActivityManager;
import com.jalvivik.aframework.config.BaseSettings;
import com.jalvivik.aframework.model.Dispatch;
import com.jalvivik.aframework.model.Driver;
import com.jalvivik.aframework.model.TravelOrder;
import com.jalvivik.aframework.util.StringUtil;
import com.jalvivik.aframework.vendor.fresco.ImageLoader;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 同城拼车订单执行过程中的操作界面
 */
public class ViewCityCarpoolExecuteAction extends LinearLayout implements View.OnClickListener {
    SimpleDraweeView driverHeadImg;
    TextView driverDesTv;
    TextView carDesTv;
    TextView driverScoreTv;
    TextView travelDesTv;
    TextView travelFromLocalTv;
    TextView travelToLocalTv;
    TextView travelPriceTv;
    TextView travelPayStateTv;
    TextView cancelBtn;
    TextView complainBtn;
    TextView actionTipsTv;
    RatingBar driverScoreRb;
    ImageView callBtn;
    ImageView foldBtn;
    Button actionBtn;
    View actionLayout;
    /**
     * Set only by setData. The call button reads it, and it stays null until a complete setData
     * call.
     */
    Driver driver;
    Dispatch dispatch;
    /**
     * Optional; with no listener set, the cancel, complain, pay and fold taps do nothing.
     */
    ViewCityCarpoolExecuteActionInterface actionInterface;

    public void setViewCityCarpoolExecuteActionListener(ViewCityCarpoolExecuteActionInterface actionInterface) {
        this.actionInterface = actionInterface;
    }

    public ViewCityCarpoolExecuteAction(Context context) {
        super(context);
    }

    /**
     * Only this constructor inflates the layout and binds the child fields.
     */
    public ViewCityCarpoolExecuteAction(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_city_carpool_execute_action, this, true);
        initView();
    }

    public ViewCityCarpoolExecuteAction(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void initView() {
        driverHeadImg = (SimpleDraweeView) findViewById(R.id.driverHeadImg);
        driverDesTv = (TextView) findViewById(R.id.driverDesTv);
        carDesTv = (TextView) findViewById(R.id.carDesTv);
        driverScoreTv = (TextView) findViewById(R.id.driverScoreTv);
        travelDesTv = (TextView) findViewById(R.id.travelDesTv);
        travelFromLocalTv = (TextView) findViewById(R.id.travelFromLocalTv);
        travelToLocalTv = (TextView) findViewById(R.id.travelToLocalTv);
        travelPriceTv = (TextView) findViewById(R.id.travelPriceTv);
        travelPayStateTv = (TextView) findViewById(R.id.travelPayStateTv);
        cancelBtn = (TextView) findViewById(R.id.cancelBtn);
        complainBtn = (TextView) findViewById(R.id.complainBtn);
        actionTipsTv = (TextView) findViewById(R.id.actionTipsTv);
        driverScoreRb = (RatingBar) findViewById(R.id.driverScoreRb);
        callBtn = (ImageView) findViewById(R.id.callBtn);
        foldBtn = (ImageView) findViewById(R.id.foldBtn);
        actionBtn = (Button) findViewById(R.id.actionBtn);
        actionLayout = findViewById(R.id.actionLayout);
        cancelBtn.setOnClickListener(this);
        complainBtn.setOnClickListener(this);
        callBtn.setOnClickListener(this);
        foldBtn.setOnClickListener(this);
        actionBtn.setOnClickListener(this);
    }

    /**
     * If dispatch, its order info or driver is null, the method returns at once and the panel
     * keeps its earlier content and stored driver.
     */
    public void setData(Dispatch dispatch, Driver driver) {
        if (dispatch == null || dispatch.getOrderInfo() == null || driver == null) {
            return;
        }
        this.driver = driver;
        this.dispatch = dispatch;
        // 配置数据
        String driverHeadUrl = BaseSettings.getInstance().getDomainUrl() + BaseSettings.getInstance().getModuleByKey("res") + "/" + driver.getPhotoId();
        ImageLoader.loadImage(driverHeadImg, driverHeadUrl);
        driverDesTv.setText(driver.getDriverName() + "." + driver.getCarNO());
        carDesTv.setText(driver.getCarName());
        driverScoreTv.setText(driver.getScore() + "分");
        driverScoreRb.setRating(driver.getScore());
        TravelOrder travelOrder = dispatch.getOrderInfo();
        travelPriceTv.setText(travelOrder.getTotalPrice() + "元");
        travelPayStateTv.setText(PayStateFormatUtil.getFormatString(travelOrder.getPayState()));
        // Shows the formatted plan time, the passenger count, and "拼车" or "包车" from the order's
        // carpool flag, separated by spaces.
        travelDesTv.setText(DateFormatUtil.formatPlanTime(travelOrder.getPlanTime()) + " " + travelOrder.getHasPassenger() + " " + (travelOrder.getIsCarpool() ? "拼车" : "包车"));
        travelFromLocalTv.setText(travelOrder.getFcName() + "." + travelOrder.getFromLocale());
        travelToLocalTv.setText(travelOrder.getTcName() + "." + travelOrder.getToLocale());
        // An execute state of 40 or higher disables cancel and greys its text; lower states enable
        // it again with the primary text colour.
        if (dispatch.getExecuteState() >= 40) {
            cancelBtn.setEnabled(false);
            cancelBtn.setTextColor(getResources().getColor(R.color.res_grey));
        } else {
            cancelBtn.setEnabled(true);
            cancelBtn.setTextColor(getResources().getColor(R.color.res_text_primary));
        }
        // An order counts as paid when its pay state is "TRADE_SUCCESS" or "TRADE_FINISHED". At
        // state 30 the action area is always shown, and the text changes to "确认上车并支付" only when
        // unpaid. A paid order keeps the button's earlier text.
        if (dispatch.getExecuteState() == 30) {
            actionLayout.setVisibility(VISIBLE);
            if (!travelOrder.getPayState().equals("TRADE_SUCCESS") && !travelOrder.getPayState().equals("TRADE_FINISHED")) {
                actionBtn.setText("确认上车并支付");
            }
        } else {
            // In other states, an unpaid order hides the action area when the state is 20 or the
            // confirm-pay flag is set. Otherwise it shows "去支付". A paid order always hides it.
            if (!travelOrder.getPayState().equals("TRADE_SUCCESS") && !travelOrder.getPayState().equals("TRADE_FINISHED")) {
                if (dispatch.getExecuteState() == 20 || travelOrder.getIsConfirmPay()) {
                    actionLayout.setVisibility(GONE);
                } else {
                    // 其他状态
                    actionLayout.setVisibility(VISIBLE);
                    actionBtn.setText("去支付");
                }
            } else {
                actionLayout.setVisibility(GONE);
            }

        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancelBtn:
                //取消订单
                if (actionInterface != null) {
                    actionInterface.onCancelClick();
                }
                break;
            case R.id.complainBtn:
                //投诉
                if (actionInterface != null) {
                    actionInterface.onComplainClick();
                }
                break;
            case R.id.actionBtn:
                //支付
                if (actionInterface != null) {
                    actionInterface.onPayClick();
                }
                break;
            case R.id.callBtn:
                // 拨打电话
                if (driver != null && !StringUtil.isBlank(driver.getTel())) {
                    Intent intent = new Intent(android.content.Intent.ACTION_DIAL, Uri.parse("tel:" + driver.getTel()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MyActivityManager.getInstance().currentActivity().startActivity(intent);
                }
                break;
            case R.id.foldBtn:
                // 折叠点击
                if (actionInterface != null) {
                    actionInterface.onFoldClick();
                }
                break;
            default:
                break;
        }
    }

    /**
     * One callback per forwarded button. onPayClick fires for the action button whatever its text
     * says.
     */
    public interface ViewCityCarpoolExecuteActionInterface {
        void onCancelClick();

        void onComplainClick();

        void onPayClick();

        void onFoldClick();
    }
}
