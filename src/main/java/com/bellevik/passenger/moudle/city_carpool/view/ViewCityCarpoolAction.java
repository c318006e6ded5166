/*
 * A custom LinearLayout panel for booking a city carpool ride. The two-argument constructor
 * inflates the layout, and every button click then goes through one onClick. Choosing carpool or
 * not writes isCarpool into the manager's travel order and reruns the price-calculation step. The
 * price area is switched by showActiveView and filled by setPrice from the CityCarpoolPriceService
 * singleton. The coupon button loads usable coupons over the network, and the action button drives
 * the manager's remaining steps. setManager must be called before any click, because only
 * switchRideModel checks manager for null.
 */
package com.bellevik.passenger.moudle.city_carpool.view;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bellevik.passenger.R;
import com.bellevik.passenger.constants.UrlMapping;
import com.bellevik.passenger.moudle.city_carpool.CityCarpoolManager;
import com.bellevik.passenger.moudle.city_carpool.price.CityCarpoolPriceService;
import com.bellevik.passenger.moudle.city_carpool.service_time.CityCarpoolServiceTimeService;
import com.bellevik.passenger.utils.CommonUtils;
import com.jalvivik.aframework.base.MyActivityManager;
import com.jalvivik.aframework.config.BaseSettings;
import com.jalvivik.aframework.model.Coupon;
import com.jalvivik.aframework.util.StringUtil;
import com.jalvivik.aframework.vendor.amc_hybrid.activity.HybridActivity;
import com.jalvivik.aframework.vendor.network.RequestOnceV2;
import com.jalvivik.aframework.vendor.network.RequestUtilV2;
import com.jalvivik.aframework.vendor.network.ResponseEntity;
import com.jalvivik.aframework.widget.auth_menu.MenuUtil;
import com.jalvivik.aframework.widget.dialog.LoadingDialog;
import com.jalvivik.aframework.widget.toasty.ToastyUtil;
import com.jaredrummler.android.util.HtmlBuilder;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用于操作面板上的内容
 * 需要绑定 CityCarpoolManager 来获取对应的数据及触发点击事件
 */
public class ViewCityCarpoolAction extends LinearLayout implements View.OnClickListener {
    /**
     * Null until setManager is called. switchRideModel checks for null, but onClick, setPrice and
     * openCouponSelect use it directly.
     */
    private CityCarpoolManager manager;

    /**
     * The first two values show or hide the whole content panel. The three price values only
     * switch the price area inside it, so a caller may need one of each.
     */
    public static final int SHOW_ONLY_ACTION_BTN = 0;

    public static final int SHOW_ACTION_PANEL = 1;

    public static final int SHOW_PRICE_LOADING = 2;

    public static final int SHOW_PRICE_LOAD_SUCCESS = 3;

    public static final int SHOW_PRICE_LOAD_FAILED = 4;

    View actionContentLayout;
    View pcBcLayout;
    TextView pcBtn;
    TextView unPcBtn;
    TextView tipsTv;
    TextView useCouponBtn;
    TextView priceLoadFailedTv;
    View priceLoadingLayout;
    View totalPriceLayout;
    TextView totalPriceTv;
    TextView discountTv;
    TextView rideExplainBtn;
    TextView priceRulesBtn;
    AVLoadingIndicatorView priceLoadingAvi;
    Button actionBtn;

    public ViewCityCarpoolAction(Context context) {
        super(context);
    }

    /**
     * Only this constructor, the one used when the view is inflated from XML, inflates the layout
     * and binds the child fields; the other two constructors leave every view field null.
     */
    public ViewCityCarpoolAction(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's children become children of this view, and
        // findViewById in initView can find them.
        inflater.inflate(R.layout.view_city_carpool_action, this, true);
        initView();
    }

    public ViewCityCarpoolAction(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setManager(CityCarpoolManager manager) {
        this.manager = manager;
    }

    /**
     * Binds the child views and makes this view the click listener for all seven buttons. The
     * final switchRideModel(1) runs while manager is still null, so it only highlights "拼车" and
     * does not recalculate the price.
     */
    private void initView() {
        actionContentLayout = findViewById(R.id.actionContentLayout);
        priceLoadingLayout = findViewById(R.id.priceLoadingLayout);
        totalPriceLayout = findViewById(R.id.totalPriceLayout);
        pcBcLayout = findViewById(R.id.pcBcLayout);
        pcBtn = (TextView) findViewById(R.id.pcBtn);
        unPcBtn = (TextView) findViewById(R.id.unPcBtn);
        tipsTv = (TextView) findViewById(R.id.tipsTv);
        useCouponBtn = (TextView) findViewById(R.id.useCouponBtn);
        priceLoadFailedTv = (TextView) findViewById(R.id.priceLoadFailedTv);
        totalPriceTv = (TextView) findViewById(R.id.totalPriceTv);
        discountTv = (TextView) findViewById(R.id.discountTv);
        rideExplainBtn = (TextView) findViewById(R.id.rideExplainBtn);
        priceRulesBtn = (TextView) findViewById(R.id.priceRulesBtn);
        priceLoadingAvi = (AVLoadingIndicatorView) findViewById(R.id.priceLoadingAvi);
        actionBtn = (Button) findViewById(R.id.actionBtn);
        pcBtn.setOnClickListener(this);
        unPcBtn.setOnClickListener(this);
        useCouponBtn.setOnClickListener(this);
        priceLoadFailedTv.setOnClickListener(this);
        rideExplainBtn.setOnClickListener(this);
        priceRulesBtn.setOnClickListener(this);
        actionBtn.setOnClickListener(this);
        // 初始化View
        switchRideModel(1);
    }

    /**
     * Returns the panel to its starting look: carpool selected, content panel hidden and tips
     * hidden. If a manager is already set, selecting carpool here also reruns the price step.
     */
    public void restView() {
        switchRideModel(1);
        showActiveView(SHOW_ONLY_ACTION_BTN);
        setTipsStr("");
    }

    /**
     * 设置面板显示状态
     */
    public void showActiveView(int type) {
        // Values outside the five constants are ignored. Only the loading case calls show() on the
        // indicator; the success and failed cases hide its layout instead.
        switch (type) {
            case SHOW_ONLY_ACTION_BTN:
                actionContentLayout.setVisibility(GONE);
                break;
            case SHOW_ACTION_PANEL:
                actionContentLayout.setVisibility(VISIBLE);
                break;
            case SHOW_PRICE_LOADING:
                totalPriceLayout.setVisibility(GONE);
                priceLoadFailedTv.setVisibility(GONE);
                priceLoadingLayout.setVisibility(VISIBLE);
                priceLoadingAvi.show();
                break;
            case SHOW_PRICE_LOAD_SUCCESS:
                totalPriceLayout.setVisibility(VISIBLE);
                priceLoadFailedTv.setVisibility(GONE);
                priceLoadingLayout.setVisibility(GONE);
                break;
            case SHOW_PRICE_LOAD_FAILED:
                totalPriceLayout.setVisibility(GONE);
                priceLoadFailedTv.setVisibility(VISIBLE);
                priceLoadingLayout.setVisibility(GONE);
                break;
            default:
                break;
        }
    }

    /**
     * 设置可乘车模式
     */
    public void setCanRideModel(int rideModel) {
        // The single-model values are passed unchanged to switchRideModel, which handles only 0
        // (no carpool) and 1 (carpool) and shows an error toast for anything else. So these
        // constants' values decide which branch runs. PC_BC_MODEL shows both choice buttons and
        // keeps the current selection. Values matching no case change nothing.
        switch (rideModel) {
            case CityCarpoolServiceTimeService.FAILED_PC_BC_MODEL:
            case CityCarpoolServiceTimeService.NO_PC_BC_MODEL:
            case CityCarpoolServiceTimeService.BC_MODEL:
            case CityCarpoolServiceTimeService.PC_MODEL:
                switchRideModel(rideModel);
                pcBcLayout.setVisibility(GONE);
                break;
            case CityCarpoolServiceTimeService.PC_BC_MODEL:
                pcBcLayout.setVisibility(VISIBLE);
                pcBtn.setVisibility(VISIBLE);
                unPcBtn.setVisibility(VISIBLE);
                break;
        }
    }

    /**
     * 设置提示
     */
    public void setTipsStr(String tip) {
        // A null or blank tip hides the text view, which is how restView clears it; any other tip
        // is shown after the "温馨提示：" prefix.
        if (StringUtil.isBlank(tip)) {
            tipsTv.setVisibility(GONE);
        } else {
            tipsTv.setVisibility(VISIBLE);
            tipsTv.setText("温馨提示：" + tip);
        }
    }

    /**
     * 配置价格
     */
    public void setPrice() {
        manager.getTravelOrder().getHasPassenger();
        if (manager.getTravelOrder().getIsCarpool()) {
        }
        // The price is shown as the service's value followed by "元", and the discount line is
        // always hidden here.
        totalPriceTv.setText(CityCarpoolPriceService.getInstance().getPrice() + "元");
        discountTv.setVisibility(GONE);
        // The order charge may be null, in which case couponStr is null and the default label is
        // used.
        String couponStr = CityCarpoolPriceService.getInstance().getOrderCharge() == null ? null : CityCarpoolPriceService.getInstance().getOrderCharge().getCouponDesc();
        // With no coupon description, the button reads an underlined "使用优惠券" in the primary text
        // colour. Otherwise it shows the underlined description in the assistant colour.
        if (StringUtil.isBlank(couponStr)) {
            useCouponBtn.setText(Html.fromHtml("<u>使用优惠券</u>"));
            useCouponBtn.setTextColor(getResources().getColor(R.color.res_text_primary));
        } else {
            useCouponBtn.setText(Html.fromHtml("<u>" + couponStr + "</u>"));
            useCouponBtn.setTextColor(getResources().getColor(R.color.res_assistant));
        }
    }

    /**
     * 设置操作按钮状态
     */
    public void setAction(boolean isEnabled, String titleStr) {
        // Both clickable and enabled are set. A disabled button gets a flat colour background, and
        // an enabled one gets the selector drawable back.
        actionBtn.setClickable(isEnabled);
        actionBtn.setEnabled(isEnabled);
        if (!isEnabled) {
            actionBtn.setBackgroundColor(getResources().getColor(R.color.res_disabled));
        } else {
            actionBtn.setBackgroundResource(R.drawable.selector_btn_primary_radius);
        }
        // A blank title keeps whatever text the button already has.
        if (!StringUtil.isBlank(titleStr)) {
            actionBtn.setText(titleStr);
        }
    }

    /**
     * 拼车切换
     *
     * @param idx 0 不拼车 1 拼车
     */
    private void switchRideModel(int idx) {
        switch (idx) {
            case 0:
                pcBtn.setText(createHtml(false, "拼车"));
                unPcBtn.setText(createHtml(true, "不拼车"));
                break;
            case 1:
                pcBtn.setText(createHtml(true, "拼车"));
                unPcBtn.setText(createHtml(false, "不拼车"));
                break;
            default:
                ToastyUtil.showError("系统维护，暂停服务！");
                break;
        }
        // This block runs even after the default toast, and then isCarpool becomes false. Each
        // call, including taps on the button already selected, starts a new price calculation.
        if (manager != null) {
            // 是否拼车
            manager.getTravelOrder().setIsCarpool(idx == 1);
            manager.doOneProcessByName(CityCarpoolManager.CALCULATE_PRICE_STEP);
        }
    }

    /**
     * Wraps the label in a font tag. It uses the primary colour when the label is active and the
     * assistant text colour otherwise, so the selected choice stands out.
     */
    private Spanned createHtml(boolean isActive, String label) {
        HtmlBuilder pcHtml = new HtmlBuilder();
        int color = getResources().getColor(R.color.res_text_assistant);
        if (isActive) {
            color = getResources().getColor(R.color.res_primary);
        }
        pcHtml.font().color(color).text(label);
        return pcHtml.build();
    }

    /**
     * 打开优惠券选择
     */
    private void openCouponSelect() {
        // When checkOrderParams returns false, nothing is requested here.
        if (manager.checkOrderParams()) {
            LoadingDialog.getInstance().showLoading("获取优惠券...");
            JSONObject pageableHS = new JSONObject();
            // Asks for page 1 with a page size of 100000, so the usable coupons come back in a
            // single page.
            pageableHS.put("pageSize", 100000);
            pageableHS.put("pageNumber", 1);
            // 拼接参数
            Map<String, String> postDataParams = new HashMap<>();
            postDataParams.put("travelOrder", JSON.toJSONString(manager.getTravelOrder()));
            postDataParams.put("pageable", JSON.toJSONString(pageableHS));
            RequestUtilV2.request(UrlMapping.QUEY_USABLE_FOR_CQPC_ORDER(), postDataParams, new RequestOnceV2.ResponseListener() {
                @Override
                public void onResponse(ResponseEntity responseEntity) {
                    // The loading dialog is hidden on every response before success is checked. A
                    // failed response shows nothing more here.
                    LoadingDialog.getInstance().hideLoading();
                    if (responseEntity.isSuccess()) {
                        List<Coupon> couponList = responseEntity.pareToArray("realCouponCodes", Coupon.class);
                        CouponListDialog couponListDialog = new CouponListDialog(getContext(), couponList);
                        couponListDialog.setCouponCheckedListener(new CouponListDialog.CouponCheckedListener() {
                            @Override
                            public void couponChecked(Coupon coupon) {
                                // A null coupon means no coupon was chosen. The coupon ids are
                                // cleared on the order and the charge, the discount and
                                // description are cleared, and setPrice redraws locally without a
                                // new request.
                                if (coupon == null) {
                                    // 关闭所有优惠券
                                    manager.getTravelOrder().setCouponCodeIds("");
                                    CityCarpoolPriceService.getInstance().getOrderCharge().setDiscountCharge(null);
                                    CityCarpoolPriceService.getInstance().getOrderCharge().setCouponCodeIds("");
                                    CityCarpoolPriceService.getInstance().getOrderCharge().setCouponDesc("");
                                    setPrice();
                                } else {
                                    // 重新发起请求
                                    manager.getTravelOrder().setCouponCodeIds(coupon.getId().toString());
                                    manager.doOneProcessByName(CityCarpoolManager.CALCULATE_PRICE_STEP);
                                }
                            }
                        });
                        couponListDialog.showDialog();
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pcBtn:
                //拼车
                switchRideModel(1);
                break;
            case R.id.unPcBtn:
                //不拼车
                switchRideModel(0);
                break;
            case R.id.useCouponBtn:
                openCouponSelect();
                break;
            case R.id.priceLoadFailedTv:
                //重新获取价格
                if (!CommonUtils.isFastDoubleClick()) {
                    manager.doOneProcessByName(CityCarpoolManager.CALCULATE_PRICE_STEP);
                }
                break;
            case R.id.rideExplainBtn:
                // The page URL is the domain plus the trimmed URL of the "ride_protocol" menu
                // entry, and HybridActivity opens it through the "url" extra. If the menu has no
                // such entry, the tap does nothing.
                if (MenuUtil.getMenuBySubName("ride_protocol") != null) {
                    String url = BaseSettings.getInstance().getDomainUrl()
                            + MenuUtil.getMenuBySubName("ride_protocol").getUrl().trim();
                    Intent intent = new Intent(MyActivityManager.getInstance().currentActivity(), HybridActivity.class);
                    intent.putExtra("url", url);
                    MyActivityManager.getInstance().currentActivity().startActivity(intent);
                }
                break;
            case R.id.priceRulesBtn:
                // Same flow as the ride explanation, using the "price_rule" menu entry.
                if (MenuUtil.getMenuBySubName("price_rule") != null) {
                    String url = BaseSettings.getInstance().getDomainUrl()
                            + MenuUtil.getMenuBySubName("price_rule").getUrl().trim();
                    Intent intent = new Intent(MyActivityManager.getInstance().currentActivity(), HybridActivity.class);
                    intent.putExtra("url", url);
                    MyActivityManager.getInstance().currentActivity().startActivity(intent);
                }
                break;
            case R.id.actionBtn:
                // 点击操作按钮 逻辑
                if (!CommonUtils.isFastDoubleClick()) {
                    // While steps remain, only the first unfinished step is rerun, and only if it
                    // is one of the five listed below; any other unfinished step makes the tap do
                    // nothing. Once all steps have run, the tap starts the create-travel step.
                    if (!manager.isAllProcessExecuted()) {
                        //有步骤没有执行完成
                        if (manager.getUnFinishedProcess() != null) {
                            switch (manager.getUnFinishedProcess().getProcessName()) {
                                case CityCarpoolManager.FROM_ADDRESS_SELECTED_STEP:
                                case CityCarpoolManager.TO_ADDRESS_SELECTED_STEP:
                                case CityCarpoolManager.PLAINTIME_SELECTED_STEP:
                                case CityCarpoolManager.NUMBER_OF_PASSENGER_SELECTED_STEP:
                                case CityCarpoolManager.CALCULATE_PRICE_STEP:
                                    manager.doOneProcess(manager.getUnFinishedProcess());
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        manager.doOneProcessByName(CityCarpoolManager.CREATE_TRAVEL_STEP);
                    }
                }
                break;
            default:
                break;
        }
    }
}
