/*
 * Models a passenger's trip order and drives its creation on the server. Callers fill the fields
 * through setters, register an OnCreateFinishListener, then call submitTravelOrder. That method
 * validates locally, runs the server pre-check in checkYY, and only then posts the whole object as
 * JSON. The create response writes the new oid back into this same instance and reports one of the
 * CREATE_* codes to the listener. A single shared LoadingDialog spans both requests: the pre-check
 * opens it, it may be closed and reopened around a confirmation alert, and the create response
 * closes it.
 */
package com.bellevik.passenger.model;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.amap.api.maps.model.LatLng;
import com.bellevik.passenger.constants.UrlMapping;
import com.bellevik.passenger.utils.DateFormatUtil;
import com.jalvivik.aframework.model.OrderSourceType;
import com.jalvivik.aframework.util.StringUtil;
import com.jalvivik.aframework.util.ToastUtil;
import com.jalvivik.aframework.vendor.network.RequestOnce;
import com.jalvivik.aframework.vendor.network.RequestUtil;
import com.jalvivik.aframework.vendor.network.ResponseResult;
import com.jalvivik.aframework.widget.alert.AlertViewUitl;
import com.jalvivik.aframework.widget.alert.OnItemClickListener;
import com.jalvivik.aframework.widget.dialog.LoadingDialog;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Description: 出行单
 */
public class TravelOrder
{
    /**
     * Result codes passed to OnCreateFinishListener.createFinish. CREATE_SUCCESS is sent after oid
     * is set, while CREATE_SYSTEM_REPAIR, CREATE_HAS_UNFINISH and CREATE_HAS_UNFINISH_HALFHOUR
     * correspond to server errorType 1, 2 and 3.
     */
    public static final int CREATE_SUCCESS = 0;
    public static final int CREATE_SYSTEM_REPAIR = 1;
    public static final int CREATE_HAS_UNFINISH = 2;
    public static final int CREATE_HAS_UNFINISH_HALFHOUR = 3;

    /**
     * Optional; every notification in createTravelOrder is skipped while it is null, so an
     * unregistered order still gets its oid set but nobody is told.
     */
    private OnCreateFinishListener mCreateFinishListener = null;

    private String oid;               //出行单ID
    private String customerId;        //乘客ID
    private String customerName;      //乘客名称
    private String customerTel;       //乘客电话
    private String fcCode;            //出发地区域Code
    private String fcName;            //出发地区域名称
    private String fromLocale;        //出发地名称
    private double fromLocaleLng;     //出发地经度
    private double fromLocaleLat;     //出发地纬度
    private String tcCode;            //目的地地区域Code
    private String tcName;            //目的地地区域名称
    private String toLocale;          //目的地名称
    private double toLocaleLng;       //目的地经度
    private double toLocaleLat;       //目的地纬度
    private int type;               //出行单类型
    private String routeId;         //线路ID
    private int hasPassenger;        //是否有乘客在,1有0无
    private String carryInfo;        //坐收集合
    private double totalPrice;       //总金额
    private String orderTime;        //下单时间
    private String planTime;         //计划时间
    private String boardingTime;     //登车时间
    private String drivingTime;      //起行时间
    private String arrivalTime;      //到达时间
    private String payState;         //支付状态
    private String photoId;          //头像ID
    private int orderType;           //出行单状态
    private int source;              //订单来源
    private String sourecInfo;       //来源信息
    private String remark;           //备注
    private String charteredInfo;    //包车信息
    /**
     * This and the other Boolean wrapper fields stay null until set, so unboxing a getter result
     * into a boolean before then throws a NullPointerException.
     */
    private Boolean rateState;        //评价状态
    private Boolean isCarpool;        //是否拼车
    private double discountPrice;    //打折金额
    private Boolean isConfirmPay;     //是否确认支付
    private String couponCodeIds;    //优惠单ID集合
    /**
     * Starts at -1, which matches none of the PayType codes, so an order whose payType was never
     * set differs from every real channel; isOnlinePay(-1) is false.
     */
    private int payType = -1;        //支付类型
    private int paymentType;         //支付方式
    private Boolean isScheduled;      //是否预约订单
    private Boolean isActivated;      //是否激活生效

    public void setCreateFinishListener(OnCreateFinishListener createFinishListener)
    {
        this.mCreateFinishListener = createFinishListener;
    }

    public String getOid()
    {
        return oid;
    }

    public void setOid(String oid)
    {
        this.oid = oid;
    }

    public String getCustomerId()
    {
        return customerId;
    }

    public void setCustomerId(String customerId)
    {
        this.customerId = customerId;
    }

    public String getCustomerName()
    {
        return customerName;
    }

    public void setCustomerName(String customerName)
    {
        this.customerName = customerName;
    }

    public String getCustomerTel()
    {
        return customerTel;
    }

    public void setCustomerTel(String customerTel)
    {
        this.customerTel = customerTel;
    }

    public String getFcCode()
    {
        return fcCode;
    }

    public void setFcCode(String fcCode)
    {
        this.fcCode = fcCode;
    }

    public String getFcName()
    {
        return fcName;
    }

    public void setFcName(String fcName)
    {
        this.fcName = fcName;
    }

    public String getFromLocale()
    {
        return fromLocale;
    }

    public void setFromLocale(String fromLocale)
    {
        this.fromLocale = fromLocale;
    }

    public double getFromLocaleLng()
    {
        return fromLocaleLng;
    }

    public void setFromLocaleLng(double fromLocaleLng)
    {
        this.fromLocaleLng = fromLocaleLng;
    }

    public double getFromLocaleLat()
    {
        return fromLocaleLat;
    }

    public void setFromLocaleLat(double fromLocaleLat)
    {
        this.fromLocaleLat = fromLocaleLat;
    }

    public String getTcCode()
    {
        return tcCode;
    }

    public void setTcCode(String tcCode)
    {
        this.tcCode = tcCode;
    }

    public String getTcName()
    {
        return tcName;
    }

    public void setTcName(String tcName)
    {
        this.tcName = tcName;
    }

    public String getToLocale()
    {
        return toLocale;
    }

    public void setToLocale(String toLocale)
    {
        this.toLocale = toLocale;
    }

    public double getToLocaleLng()
    {
        return toLocaleLng;
    }

    public void setToLocaleLng(double toLocaleLng)
    {
        this.toLocaleLng = toLocaleLng;
    }

    public double getToLocaleLat()
    {
        return toLocaleLat;
    }

    public void setToLocaleLat(double toLocaleLat)
    {
        this.toLocaleLat = toLocaleLat;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public String getRouteId()
    {
        return routeId;
    }

    public void setRouteId(String routeId)
    {
        this.routeId = routeId;
    }

    public int getHasPassenger()
    {
        return hasPassenger;
    }

    public void setHasPassenger(int hasPassenger)
    {
        this.hasPassenger = hasPassenger;
    }

    public String getCarryInfo()
    {
        return carryInfo;
    }

    public void setCarryInfo(String carryInfo)
    {
        this.carryInfo = carryInfo;
    }

    public double getTotalPrice()
    {
        return totalPrice;
    }

    public void setTotalPrice(double totalPrice)
    {
        this.totalPrice = totalPrice;
    }

    public String getOrderTime()
    {
        return orderTime;
    }

    public void setOrderTime(String orderTime)
    {
        this.orderTime = orderTime;
    }

    public String getPlanTime()
    {
        return planTime;
    }

    public void setPlanTime(String planTime)
    {
        this.planTime = planTime;
    }

    public String getBoardingTime()
    {
        return boardingTime;
    }

    public void setBoardingTime(String boardingTime)
    {
        this.boardingTime = boardingTime;
    }

    public String getDrivingTime()
    {
        return drivingTime;
    }

    public void setDrivingTime(String drivingTime)
    {
        this.drivingTime = drivingTime;
    }

    public String getArrivalTime()
    {
        return arrivalTime;
    }

    public void setArrivalTime(String arrivalTime)
    {
        this.arrivalTime = arrivalTime;
    }

    public int getOrderType()
    {
        return orderType;
    }

    public void setOrderType(int orderType)
    {
        this.orderType = orderType;
    }

    public String getRemark()
    {
        return remark;
    }

    public void setRemark(String remark)
    {
        this.remark = remark;
    }

    public String getCharteredInfo()
    {
        return charteredInfo;
    }

    public void setCharteredInfo(String charteredInfo)
    {
        this.charteredInfo = charteredInfo;
    }

    public int getSource()
    {
        return source;
    }

    public void setSource(int source)
    {
        this.source = source;
    }

    public String getSourecInfo()
    {
        return sourecInfo;
    }

    public void setSourecInfo(String sourecInfo)
    {
        this.sourecInfo = sourecInfo;
    }

    public String getPhotoId()
    {
        return photoId;
    }

    public void setPhotoId(String photoId)
    {
        this.photoId = photoId;
    }

    public Boolean getIsCarpool()
    {
        return isCarpool;
    }

    public void setIsCarpool(Boolean carpool)
    {
        isCarpool = carpool;
    }

    public String getPayState()
    {
        return payState;
    }

    public void setPayState(String payState)
    {
        this.payState = payState;
    }

    public Boolean getRateState()
    {
        return rateState;
    }

    public void setRateState(Boolean rateState)
    {
        this.rateState = rateState;
    }

    public Boolean getIsScheduled()
    {
        return isScheduled;
    }

    public void setIsScheduled(Boolean scheduled)
    {
        isScheduled = scheduled;
    }

    public Boolean getIsActivated()
    {
        return isActivated;
    }

    public void setIsActivated(Boolean activated)
    {
        isActivated = activated;
    }

    /**
     * Returns a fresh LatLng on each call. LatLng takes latitude first, the reverse of the lng/lat
     * order of the field pairs.
     */
    public LatLng getFromLocaleXY()
    {
        return new LatLng(fromLocaleLat, fromLocaleLng);
    }

    public LatLng getToLocaleXY()
    {
        return new LatLng(toLocaleLat, toLocaleLng);
    }

    public double getDiscountPrice()
    {
        return discountPrice;
    }

    public void setDiscountPrice(double discountPrice)
    {
        this.discountPrice = discountPrice;
    }

    public String getCouponCodeIds()
    {
        return couponCodeIds;
    }

    public void setCouponCodeIds(String couponCodeIds)
    {
        this.couponCodeIds = couponCodeIds;
    }

    public int getPaymentType()
    {
        return paymentType;
    }

    public void setPaymentType(int paymentType)
    {
        this.paymentType = paymentType;
    }

    public int getPayType()
    {
        return payType;
    }

    public void setPayType(int payType)
    {
        this.payType = payType;
    }

    public Boolean getIsConfirmPay()
    {
        return isConfirmPay;
    }

    public void setIsConfirmPay(Boolean confirmPay)
    {
        isConfirmPay = confirmPay;
    }

    /**
     * Returns an empty string when the order may be submitted, otherwise the message to show. The
     * checks run in a fixed order and each failure overwrites the message, so the last failing
     * check wins. For example, with both routeId and tcCode empty, the destination message is
     * returned. A null planTime skips the time check.
     */
    public String validTravelOrder()
    {
        String nullTips = "";

        if (StringUtil.IsEmptyOrNullString(routeId))
        {
            nullTips = "暂未开通当前城市线路";
        }

        if (StringUtil.IsEmptyOrNullString(fcCode))
        {
            nullTips = "请先选择有效出发地";
        }

        if (StringUtil.IsEmptyOrNullString(tcCode))
        {
            nullTips = "请先选择有效目的地";
        }

        // getMyTravelOrder is this instance, so this reads the same planTime field. The parsed
        // time is compared in epoch milliseconds against the device clock at the moment of
        // validation.
        if (getMyTravelOrder().getPlanTime() != null)
        {
            Date planedDate = DateFormatUtil.toDate(getMyTravelOrder().getPlanTime());
            Date nowDate = new Date();
            if (planedDate.getTime() < nowDate.getTime())
            {
                nullTips = "出行时间小于当前时间，请重新选择";
            }
        }
        return nullTips;
    }

    /**
     * Entry point for creating the order. A failing check is shown as a toast and nothing is sent,
     * so the listener is not called for validation failures.
     */
    public void submitTravelOrder(Context context)
    {
        String nullTips = validTravelOrder();

        if (!StringUtil.IsEmptyOrNullString(nullTips))
        {
            ToastUtil.show(context, nullTips);
            return;
        }

        //创建订单
        checkYY(context);
    }

    /**
     * Runs a server pre-check before creating. A system success goes straight on with the loading
     * dialog still open. errorType 1 hides the dialog and lets the user choose at an alert. Any
     * other failure just hides the dialog and stops without telling the listener.
     */
    private void checkYY(final Context context)
    {
        LoadingDialog.getInstance().showLoading("正在提交订单...");
        RequestUtil.request(UrlMapping.CHECK_HAS_YY_RECORD(), new RequestOnce.ResponseListener()
        {
            @Override
            public void onResponse(ResponseResult result)
            {
                if (result.isSysResult())
                {
                    createTravelOrder();
                }
                else if (result.getErrorType() == 1)
                {
                    LoadingDialog.getInstance().hideLoading();
                    AlertViewUitl.showAlertView("行程提示", "你最近半小时内已有预约行程，是否继续发布行程?",
                            "取消",
                            "发布", new OnItemClickListener()
                            {
                                @Override
                                public void onItemClick(Object o, int position)
                                {
                                    // Only the item at position 0 continues to creation; any other
                                    // choice ends the flow with the dialog already hidden.
                                    if (position == 0)
                                    {
                                        createTravelOrder();
                                    }
                                }
                            });
                }
                else
                {
                    LoadingDialog.getInstance().hideLoading();
                }
            }
        });
    }

    /**
     * Posts this order as JSON under the travelOrder parameter and turns the response into at most
     * one CREATE_* code for the listener.
     */
    private void createTravelOrder()
    {
        // Reached with the dialog still open from the pre-check's success path, but with it hidden
        // when coming from the alert. It is therefore reopened only when absent, so it is not
        // shown twice.
        if (!LoadingDialog.getInstance().isShowing())
        {
            LoadingDialog.getInstance().showLoading("正在提交订单...");
        }

        // Set before the JSON is built, so the serialized order always carries the app source,
        // whatever the caller assigned.
        source = OrderSourceType.FROM_APP;

        Map<String, String> param = new HashMap<>();
        // fastjson builds the payload from the object's getters, so a field with no getter, such
        // as the listener, is left out.
        param.put("travelOrder", JSON.toJSONString(getMyTravelOrder()));
        RequestUtil.request(UrlMapping.CREATE_TRAVEL(), param, new RequestOnce.ResponseListener()
        {
            @Override
            public void onResponse(ResponseResult result)
            {
                // On success the first returned object is taken as the new order id and stored
                // into oid before the listener runs, so the listener sees the updated id on the
                // same instance.
                if (result.isSysResult() && result.validCount(2))
                {
                    oid = result.getObjects().get(0);

                    if (mCreateFinishListener != null)
                    {
                        mCreateFinishListener.createFinish(getMyTravelOrder(), CREATE_SUCCESS);
                    }
                }
                else
                {
                    // The three errorType checks are independent, but a response carries one
                    // errorType, so at most one listener call happens. An errorType outside 1 to 3
                    // reports nothing, and the dialog is still hidden below.
                    if (result.getErrorType() == 2)
                    {
                        if (mCreateFinishListener != null)
                        {
                            mCreateFinishListener.createFinish(getMyTravelOrder(), CREATE_HAS_UNFINISH);
                        }
                    }

                    if (result.getErrorType() == 1)
                    {
                        if (mCreateFinishListener != null)
                        {
                            mCreateFinishListener.createFinish(getMyTravelOrder(), CREATE_SYSTEM_REPAIR);
                        }
                    }

                    if (result.getErrorType() == 3)
                    {
                        if (mCreateFinishListener != null)
                        {
                            mCreateFinishListener.createFinish(getMyTravelOrder(), CREATE_HAS_UNFINISH_HALFHOUR);
                        }
                    }
                }

                LoadingDialog.getInstance().hideLoading();
            }
        });
    }

    /**
     * Returns this same instance, not a copy; every use in the class therefore reads and reports
     * the live fields, including the oid written on success.
     */
    public TravelOrder getMyTravelOrder()
    {
        return this;
    }

    /**
     * Receives the order and one CREATE_* code after the create request answers. It is not called
     * for local validation failures or when the pre-check ends the flow.
     */
    public interface OnCreateFinishListener
    {
        void createFinish(TravelOrder travelOrder, int createState);
    }
}
