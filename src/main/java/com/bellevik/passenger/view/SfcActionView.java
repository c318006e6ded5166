/*
 * Lower action area of the ride-booking screen: it lets the user pick between carpool and full-car
 * mode, shows each mode's price, any discount and the total after coupons, and drives the order
 * steps through one main button. The order and price state all live on the
 * TravelOrderProcessManager's travel order process; this view reads it and writes only the carpool
 * flag and the coupon. Mode switches and retry taps ask the manager to recalculate, and the
 * listener set in init repaints the texts when the result arrives. setPriceAndCouponText shows
 * plain prices first, then setSpecialCouponText and setCouponText may each overwrite the total and
 * coupon label, so the last one that applies is what the user sees.
 */
package com.bellevik.passenger.view;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bellevik.passenger.R;
import com.bellevik.passenger.constants.TransferParameter;
import com.bellevik.passenger.manager.TravelOrderProcessManager;
import com.bellevik.passenger.model.Coupon;
import com.bellevik.passenger.model.TravelOrder;
import com.bellevik.passenger.model.TravelOrderPrice;
import com.bellevik.passenger.model.service.CouponService;
import com.bellevik.passenger.model.service.HttpServiceResponseListener;
import com.bellevik.passenger.moudle.intercity_carpool.IntercityCarpoolFragment;
import com.bellevik.passenger.moudle.main.MainFragment;
import com.bellevik.passenger.utils.CommonUtils;
import com.jalvivik.aframework.base.BaseApplication;
import com.jalvivik.aframework.base.MyActivityManager;
import com.jalvivik.aframework.base.fragment.FragmentParam;
import com.jalvivik.aframework.config.BaseSettings;
import com.jalvivik.aframework.util.StringUtil;
import com.jalvivik.aframework.util.ToastUtil;
import com.jalvivik.aframework.vendor.amc_hybrid.activity.HybridActivity;
import com.jalvivik.aframework.vendor.network.ResponseResult;
import com.jalvivik.aframework.widget.auth_menu.MenuUtil;

import java.math.BigDecimal;
import java.util.List;

/**
 * 专线中下部的操作视图
 *
 */
public class SfcActionView extends LinearLayout {
    private Context mContext;
    /**
     * Source of all order and price state; null until init is called.
     */
    private TravelOrderProcessManager mManager;

    public static final int NO_PC_BC_MODEL = -1;
    /** 满车、自由拼两种都存在模式 */
    public static final int PC_BC_MODEL = 2;
    /** 班次为自由拼模式 */
    public static final int PC_MODEL = 1;
    /** 班次为满车模式 */
    public static final int BC_MODEL = 0;

    private TextView timeFrameTips;
    private View timeFrameLayout, pcBtn, bcBtn;
    private TextView pcText1, pcText2, bcText1, bcText2;
    private Button actionBtn;
    private TextView priceLoadFailed;
    /** 只显示操作按钮  */
    public static final int SHOW_ONLY_ACTION_BTN = 0;
    /** 显示价格加载失败*/
    public static final int SHOW_PRICE_LOAD_FAILED = 1;
    /** 显示操作面板*/
    public static final int SHOW_ACTION_PANEL = 2;
    /** 显示操作提示*/
    public static final int SHOW_ACTION_TIPS = 3;
    private View actionPanel;
    private TextView totalMoney, useCouponBtn, discount, rideExplain, priceRules;
    /**
     * Recreated on every successful coupon-list response; the checked listener hides whichever
     * dialog this field holds at that moment.
     */
    CouponListDialog couponListDialog;
    /**
     * Created on the first coupon tap that passes the checks and reused after that.
     */
    CouponService couponService;

    private IntercityCarpoolFragment mFragment;

    public SfcActionView(Context context) {
        super(context);
    }

    /**
     * Only this constructor inflates view_sfc_action and binds the views; the other two leave
     * every view field null.
     */
    public SfcActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_sfc_action, this, true);

        initView();
    }

    public SfcActionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This must be called before any tap or price method, since they all go through mManager. A
     * failed calculation disables the button and offers a retry; a successful one with a price
     * puts the action panel back in place of the retry. A successful one with a null price leaves
     * the button state as it was but still repaints the texts as zero.
     */
    public void init(IntercityCarpoolFragment fragment, TravelOrderProcessManager mManager) {
        mFragment = fragment;
        this.mManager = mManager;
        this.mManager.setOnProcessManagerListener(new TravelOrderProcessManager.OnProcessManagerInterface() {
            @Override
            public void onCalculatePrice(TravelOrderPrice travelOrderPrice, boolean success) {
                if (!success) {
                    setActionBtnState(false);
                    showActiveView(SfcActionView.SHOW_PRICE_LOAD_FAILED);
                }else {
                    if (travelOrderPrice != null) {
                        setActionBtnState(true);
                        // Only swaps the retry text back to the panel; if the panel was hidden for
                        // tips or button-only mode, that state is kept.
                        if (priceLoadFailed.getVisibility() == VISIBLE) {
                            showActiveView(SfcActionView.SHOW_ACTION_PANEL);
                        }
                    }
                    setPriceAndCouponText();
                }
            }
        });
    }

    private void initView() {
        priceLoadFailed = (TextView) findViewById(R.id.price_load_failed);
        actionPanel = findViewById(R.id.action_panel);
        pcBtn = findViewById(R.id.pc_btn);
        bcBtn = findViewById(R.id.bc_btn);
        pcText1 = (TextView) findViewById(R.id.pc_text1);
        pcText2 = (TextView) findViewById(R.id.pc_text2);
        bcText1 = (TextView) findViewById(R.id.bc_text1);
        bcText2 = (TextView) findViewById(R.id.bc_text2);
        timeFrameLayout = findViewById(R.id.time_frame_layout);
        timeFrameTips = (TextView) findViewById(R.id.time_frame_tips);
        useCouponBtn = (TextView) findViewById(R.id.use_coupons);
        totalMoney = (TextView) findViewById(R.id.total_money);
        discount = (TextView) findViewById(R.id.discount);
        rideExplain = (TextView) findViewById(R.id.ride_explain);
        priceRules = (TextView) findViewById(R.id.price_rules);
        actionBtn = (Button) findViewById(R.id.action_btn);

        initEvent();
    }

    private void initEvent() {
        pcBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchRideModel(SfcActionView.PC_MODEL);
            }
        });

        bcBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchRideModel(SfcActionView.BC_MODEL);
            }
        });

        priceLoadFailed.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry: the new result comes back through the listener installed in init.
                mManager.calculatePrice();
            }
        });

        useCouponBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showCouponDialog();
            }
        });

        rideExplain.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu entry is looked up again to build the URL: its trimmed path is appended
                // to the configured domain and opened in HybridActivity, started from whichever
                // activity is current.
                if (MenuUtil.getMenuBySubName("ride_protocol") != null) {
                    String url = BaseSettings.getInstance().getDomainUrl()
                            + MenuUtil.getMenuBySubName("ride_protocol").getUrl().trim();
                    Intent intent = new Intent(MyActivityManager.getInstance().currentActivity(), HybridActivity.class);
                    intent.putExtra("url", url);
                    MyActivityManager.getInstance().currentActivity().startActivity(intent);
                }
            }
        });

        priceRules.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the ride explanation link, but for the price_rule menu entry.
                if (MenuUtil.getMenuBySubName("price_rule") != null) {
                    String url = BaseSettings.getInstance().getDomainUrl()
                            + MenuUtil.getMenuBySubName("price_rule").getUrl().trim();
                    Intent intent = new Intent(MyActivityManager.getInstance().currentActivity(), HybridActivity.class);
                    intent.putExtra("url", url);
                    MyActivityManager.getInstance().currentActivity().startActivity(intent);
                }
            }
        });

        actionBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops rapid repeat taps as judged by CommonUtils.isFastDoubleClick.
                if (!CommonUtils.isFastDoubleClick()) {
                    if (!mManager.isAllProcessExecuted()) {
                        // While steps remain, only an unfinished step named 1 to 4 is run from
                        // here and other names do nothing; once every step has run, step 5 is
                        // started by name instead.
                        switch (mManager.getUnFinishedProcess().getProcessName()){
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                mManager.doOneProcess(mManager.getUnFinishedProcess());
                                break;
                            default:
                        }
                    } else {
                        mManager.doOneProcessByName(5);
                    }
                }
            }
        });
    }

    /**
     * Toggles only the retry text and the action panel; SHOW_ONLY_ACTION_BTN and SHOW_ACTION_TIPS
     * give the same visibility here, and an unknown type changes nothing.
     */
    public void showActiveView(int type) {
        switch (type) {
            case SHOW_ONLY_ACTION_BTN:
                priceLoadFailed.setVisibility(GONE);
                actionPanel.setVisibility(GONE);
                break;
            case SHOW_PRICE_LOAD_FAILED:
                priceLoadFailed.setVisibility(VISIBLE);
                actionPanel.setVisibility(GONE);
                break;
            case SHOW_ACTION_PANEL:
                priceLoadFailed.setVisibility(GONE);
                actionPanel.setVisibility(VISIBLE);
                break;
            case SHOW_ACTION_TIPS:
                priceLoadFailed.setVisibility(GONE);
                actionPanel.setVisibility(GONE);
                break;
        }
    }

    /**
     * Highlights the chosen mode in res_primary and greys the other, then stores the choice and
     * recalculates. Any type other than PC_MODEL, including PC_BC_MODEL, skips the recolouring and
     * stores carpool as false, but still triggers a recalculation whose result arrives through the
     * init listener.
     */
    private void switchRideModel(int type) {
        switch (type) {
            case BC_MODEL:
                // 班次为满车模式
                bcText1.setTextColor(getResources().getColor(R.color.res_primary));
                bcText2.setTextColor(getResources().getColor(R.color.res_primary));
                pcText1.setTextColor(getResources().getColor(R.color.color_BCBCBC));
                pcText2.setTextColor(getResources().getColor(R.color.color_BCBCBC));
                break;
            case PC_MODEL:
                // 班次为自由拼模式
                pcText1.setTextColor(getResources().getColor(R.color.res_primary));
                pcText2.setTextColor(getResources().getColor(R.color.res_primary));
                bcText1.setTextColor(getResources().getColor(R.color.color_BCBCBC));
                bcText2.setTextColor(getResources().getColor(R.color.color_BCBCBC));
                break;
        }
        mManager.getTravelOrderProcess().setCarpool(type == PC_MODEL ? true : false);
        mManager.calculatePrice();
    }

    /**
     * Empty or null text clears the tip and hides its whole row; otherwise the row is shown before
     * the text is set.
     */
    public void showTimeFrameTips(String text) {
        if (StringUtil.IsEmptyOrNullString(text)) {
            timeFrameTips.setText("");
            timeFrameLayout.setVisibility(GONE);
        } else {
            timeFrameLayout.setVisibility(VISIBLE);
            timeFrameTips.setText(text);
        }
    }

    /**
     * A single-mode route hides the other button and selects its mode at once, which also
     * recalculates the price; the two-mode case only shows both buttons and leaves the current
     * selection and price untouched.
     */
    public void setRideModel(int type) {
        switch (type) {
            case BC_MODEL:
                pcBtn.setVisibility(GONE);
                bcBtn.setVisibility(VISIBLE);
                switchRideModel(type);
                break;
            case PC_MODEL:
                bcBtn.setVisibility(GONE);
                pcBtn.setVisibility(VISIBLE);
                switchRideModel(type);
                break;
            case PC_BC_MODEL:
                pcBtn.setVisibility(VISIBLE);
                bcBtn.setVisibility(VISIBLE);
                break;
        }
    }

    /**
     * Only the panel visibility changes here; the string serves solely as a presence check, and
     * empty or null tips leave the view as it is.
     */
    public void setActionTips(String tips) {
        if (!StringUtil.IsEmptyOrNullString(tips)) {
            showActiveView(SHOW_ACTION_TIPS);
        }
    }

    /**
     * Sets both clickable and enabled so taps are blocked, and swaps the background between a grey
     * colour and the green drawable.
     */
    public void setActionBtnState(boolean state) {
        actionBtn.setClickable(state);
        actionBtn.setEnabled(state);
        if (!state) {
            actionBtn.setBackgroundColor(getResources().getColor(R.color.close_bdbdbd));
        } else {
            actionBtn.setBackgroundResource(R.drawable.btn_green);
        }
    }

    public void setActionBtnText(String text) {
        actionBtn.setText(text);
    }

    /**
     * Hides the panel and the retry text, then repaints the prices from the current process state.
     */
    public void resetPageView() {
        showActiveView(SHOW_ACTION_TIPS);
        setPriceAndCouponText();
    }

    /**
     * Hands a JUMP_WEB parameter carrying url and tag to MainFragment through the application's
     * transferParam; mFragment must already be set by init.
     */
    private void jumpWeb(String url, String tag) {
        FragmentParam param = new FragmentParam(TransferParameter.JUMP_WEB);
        param.put("url", url);
        param.put("tag", tag);
        mFragment.getBaseApplication().transferParam(MainFragment.class.getName(), param);
    }

    /**
     * 获取可用优惠券并显示优惠券列表
     */
    private void showCouponDialog() {
        TravelOrder travelOrder = mManager.createTravelOrder();
        // The tap does nothing unless an order can be built and a price exists, since the coupon
        // check needs both.
        if (travelOrder != null && mManager.getTravelOrderProcess().getTravelOrderPrice() != null) {
            if (couponService == null) {
                couponService = new CouponService();
            }
            couponService.getUsableCouponList(travelOrder, new HttpServiceResponseListener() {
                @Override
                public void onServiceResponse(ResponseResult response) {

                }

                @Override
                public void onServiceResponseObject(Object object) {
                    // A chosen coupon is stored on the process and repainted; setCouponText then
                    // validates it again and may clear it if the threshold or range does not fit.
                    couponListDialog = new CouponListDialog(getContext(), (List<Coupon>)object);
                    couponListDialog.setCouponCheckedListener(new CouponListDialog.CouponCheckedListener() {
                        @Override
                        public void couponChecked(Coupon coupon) {
                            mManager.getTravelOrderProcess().setCoupon(coupon);
                            setPriceAndCouponText();
                            couponListDialog.hideDialog();
                        }
                    });
                    couponListDialog.showDialog();
                }
            });
        }
    }

    public void setPriceAndCouponText() {
        // Starts from the default underlined label in grey; the special-offer and coupon methods
        // below may overwrite it.
        useCouponBtn.setText(Html.fromHtml("<u>使用优惠券</u>"));
        useCouponBtn.setTextColor(getResources().getColor(R.color.close_bdbdbd));
        if (mManager.getTravelOrderProcess().getTravelOrderPrice() == null) {
            // With no price, both mode labels and the total show zero and the discount is hidden;
            // the coupon methods are skipped because they read the price.
            pcText2.setText("￥0.00" + "/人");
            bcText2.setText("￥0.00");
            discount.setVisibility(GONE);
            totalMoney.setText("￥0.00");
        } else {
            TravelOrderPrice travelOrderPrice = mManager.getTravelOrderProcess().getTravelOrderPrice();
            int passengerCount = mManager.getTravelOrderProcess().getPassengerCount();
            int model = mManager.getTravelOrderProcess().isCarpool() ? PC_MODEL : BC_MODEL;
            // The carpool label is always the price for one passenger, while the full-car label
            // and the total use the current count; e.g. with 3 passengers in carpool mode the
            // label shows calculatePrice(PC_MODEL, 1) but the total shows calculatePrice(PC_MODEL,
            // 3).
            pcText2.setText("￥" + travelOrderPrice.calculatePrice(PC_MODEL, 1) + "/人");
            bcText2.setText("￥" + travelOrderPrice.calculatePrice(BC_MODEL, passengerCount));
            totalMoney.setText("￥" + travelOrderPrice.calculatePrice(model, passengerCount));
            // An empty or null discount hides the badge; otherwise discount is called again to
            // build its text.
            if (StringUtil.IsEmptyOrNullString(travelOrderPrice.discount(model, passengerCount))) {
                discount.setVisibility(GONE);
            } else {
                discount.setVisibility(VISIBLE);
                discount.setText(travelOrderPrice.discount(model, passengerCount) + "折");
            }
            setSpecialCouponText();
            setCouponText();
        }
    }

    /**
     * 设置使用特惠券文本
     */
    public void setSpecialCouponText() {
        // Needs a non-null price, since the special coupons are read from it;
        // setPriceAndCouponText calls this only after that check.
        TravelOrderPrice travelOrderPrice = mManager.getTravelOrderProcess().getTravelOrderPrice();
        double totalPrice = getTotalPrice();
        BigDecimal specialDiscountPrice = calculateSpecialDiscount(travelOrderPrice.getSpecialDiscountCoupons(), totalPrice);
        if (specialDiscountPrice != null) {
            // The label shows the saving as total minus the discounted price, in double
            // arithmetic; e.g. a total of 100 with a 20 voucher gives a discounted price of 80, a
            // saving of 20.0, and a total text of ￥80.0.
            useCouponBtn.setText(Html.fromHtml("<u>已使用特惠券减免" + (totalPrice - specialDiscountPrice.doubleValue()) + "元</u>"));
            useCouponBtn.setTextColor(getResources().getColor(R.color.word_ff6600));
            totalMoney.setText("￥" + specialDiscountPrice.doubleValue());
        }
    }

    /**
     * 判断预存优惠券是否可用
     */
    private void calculateCoupon() {
        // With no price there is nothing to check a coupon against, so the stored coupon is
        // cleared and a toast asks the user to choose again.
        if (mManager.getTravelOrderProcess().getTravelOrderPrice() == null) {
            mManager.getTravelOrderProcess().setCoupon(null);
            ToastUtil.show(BaseApplication.getAppContext(), "优惠券不可用，请重新选择");
        } else {
            Coupon coupon = mManager.getTravelOrderProcess().getCoupon();
            double totalPrice = getTotalPrice();
            // A coupon applies only if it has no threshold or its threshold is at most the current
            // total; e.g. a validPrice of 50 with a total of 49.5 fails and the coupon is cleared
            // without a toast.
            if (coupon != null && (coupon.getValidPrice() == null
                    || coupon.getValidPrice().compareTo(BigDecimal.valueOf(totalPrice)) <= 0)) {
                // 预存优惠券存在且满足使用金额，
                JSONObject jsonObject = JSON.parseObject(coupon.getBizInfo());
                // bizInfo that does not parse to an object clears the coupon and shows the same
                // toast as the no-price case.
                if (jsonObject == null) {
                    mManager.getTravelOrderProcess().setCoupon(null);
                    ToastUtil.show(BaseApplication.getAppContext(), "优惠券不可用，请重新选择");
                } else {
                    String useRange = jsonObject.getString("useRange");
                    // useRange is matched as comma-terminated entries: a blank range is accepted
                    // anywhere; otherwise it must contain "all-" plus the getFcCityInfo city code
                    // plus a comma, or the route's FCCode, "-", TCCode and a comma, e.g. "A-B,"
                    // for codes A and B.
                    if (StringUtil.isBlank(useRange) || useRange.contains("all-" + mManager.getTravelOrderProcess().getFcCityInfo().getCityCode() + ",")
                            || useRange.contains(mManager.getTravelOrderProcess().getRoute().getFCCode() + "-" + mManager.getTravelOrderProcess().getRoute().getTCCode() + ",")) {
                        // 该优惠券在当前城市使用或者在当前线路使用
                        mManager.getTravelOrderProcess().setCoupon(coupon);
                    } else {
                        // 优惠券超出使用范围
                        mManager.getTravelOrderProcess().setCoupon(null);
                        ToastUtil.show(BaseApplication.getAppContext(), "优惠券超出使用范围,请重新选择");
                    }
                }
            } else {
                // 预存优惠券不存在或者不满足使用金额
                mManager.getTravelOrderProcess().setCoupon(null);
            }
        }
    }

    /**
     * 设置使用优惠券文本
     */
    public void setCouponText() {
        // Validates the stored coupon first, so one that no longer fits the new price, threshold
        // or range is cleared before anything is drawn.
        calculateCoupon();

        if (mManager.getTravelOrderProcess().getCoupon() != null) {
            StringBuilder deduction = new StringBuilder();
            Coupon coupon = mManager.getTravelOrderProcess().getCoupon();
            // Type 1 is shown as a fixed amount; any other type is shown as its deduction times
            // ten, e.g. 0.8 becomes 8.0折.
            if (coupon.getType() == 1) {
                // 代金券
                deduction.append(coupon.getDeduction()).append("元代金券");
            } else {
                // 折扣券
                deduction.append(coupon.getDeduction().doubleValue() * 10).append("折打折券");
            }
            useCouponBtn.setText(Html.fromHtml("<u>已使用" + deduction + "</u>"));
            useCouponBtn.setTextColor(getResources().getColor(R.color.word_ff6600));

            // 设置优惠券后的金额
            double totalPrice = getTotalPrice();
            // new BigDecimal(double) keeps the full binary value of the total, so the result can
            // carry a long decimal tail before doubleValue turns it back into a double.
            BigDecimal totalPriceBigDecimal = new BigDecimal(totalPrice);
            BigDecimal couponDiscountBigDecimal;
            // Type 1 subtracts the fixed deduction from the total; e.g. 30 minus 50 gives -20,
            // which is raised to 0 below. The total comes from getTotalPrice, not from any
            // special-offer price.
            if (coupon.getType() == 1) {
                // 代金券
                couponDiscountBigDecimal = totalPriceBigDecimal.subtract(coupon.getDeduction());
            } else {
                // 折扣券
                couponDiscountBigDecimal = totalPriceBigDecimal.multiply
                        (new BigDecimal(1).subtract(coupon.getDeduction()));
                // For other types the saving is total times (1 minus deduction), capped at
                // cappedPrice when set; e.g. total 200, deduction 0.8, cap 30: the saving of 40 is
                // capped to 30, so the shown total is 170.
                if (coupon.getCappedPrice() != null && couponDiscountBigDecimal.compareTo(coupon.getCappedPrice()) > 0) {
                    couponDiscountBigDecimal = coupon.getCappedPrice();
                }
                couponDiscountBigDecimal = totalPriceBigDecimal.subtract(couponDiscountBigDecimal);
            }

            if (couponDiscountBigDecimal.compareTo(new BigDecimal(0)) < 0) {
                // 使用优惠券后金额不得小于0
                couponDiscountBigDecimal = new BigDecimal(0);
            }
            totalMoney.setText("￥" + couponDiscountBigDecimal.doubleValue());
        }
    }

    /**
     * Uses only the first coupon, in list order, whose threshold the total meets (a null threshold
     * counts as met), and returns the price after it, floored at zero; the break means no later
     * coupon is tried. Returns null when the list is null or empty, when no route is set, or when
     * no coupon qualifies.
     */
    private BigDecimal calculateSpecialDiscount(List<Coupon> discountCoupons, double totalPrice) {
        BigDecimal specialDiscountPriceBigDecimal = null;
        if (discountCoupons != null && !discountCoupons.isEmpty() && mManager.getTravelOrderProcess().getRoute() != null) {
            for (Coupon coupon : discountCoupons) {
                if (coupon.getValidPrice() != null && coupon.getValidPrice().compareTo(BigDecimal.valueOf(totalPrice)) > 0) {
                    // 总金额未达到使用门槛
                    continue;
                }
                BigDecimal totalPriceBigDecimal = new BigDecimal(totalPrice);
                if (coupon.getType() == 1) {
                    // 代金券
                    specialDiscountPriceBigDecimal = totalPriceBigDecimal.subtract(coupon.getDeduction());
                } else {
                    // 折扣券
                    specialDiscountPriceBigDecimal = totalPriceBigDecimal.multiply
                            (new BigDecimal(1).subtract(coupon.getDeduction()));
                    if (coupon.getCappedPrice() != null && specialDiscountPriceBigDecimal.compareTo(coupon.getCappedPrice()) > 0) {
                        specialDiscountPriceBigDecimal = coupon.getCappedPrice();
                    }
                    specialDiscountPriceBigDecimal = totalPriceBigDecimal.subtract(specialDiscountPriceBigDecimal);
                }

                if (specialDiscountPriceBigDecimal.compareTo(new BigDecimal(0)) < 0) {
                    // 使用优惠券后金额不得小于0
                    specialDiscountPriceBigDecimal = new BigDecimal(0);
                }
                break;
            }
        }

        return specialDiscountPriceBigDecimal;
    }

    /**
     * With no price yet, the total is 0.0.
     */
    private double getTotalPrice() {
        double totalPrice;
        if (mManager.getTravelOrderProcess().getTravelOrderPrice() == null) {
            totalPrice = 0.0;
        } else {
            TravelOrderPrice travelOrderPrice = mManager.getTravelOrderProcess().getTravelOrderPrice();
            int passengerCount = mManager.getTravelOrderProcess().getPassengerCount();
            // Uses the mode stored on the process, not the highlighted button, together with the
            // current passenger count.
            totalPrice = travelOrderPrice.calculatePrice(mManager.getTravelOrderProcess().isCarpool()
                    ? PC_MODEL : BC_MODEL, passengerCount);
        }
        return totalPrice;
    }
}
