/*
 * Loads and interprets a route's bookable time slots. queryTravelTime asks the server for the slot
 * definition, sending the cached release time or an empty one when nothing matching is cached. It
 * caches the returned definition and its records as one JSON string in SPUtil under
 * "travel_time_define" plus the route id. getTravelTimeDefineByRouteId later rebuilds a
 * TravelTimeDefine with its record list from that cache. analysis then scans those records to
 * decide whether a given hour allows carpool, charter, both or neither.
 */
package com.bellevik.passenger.model;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bellevik.passenger.constants.UrlMapping;
import com.bellevik.passenger.utils.SPUtil;
import com.jalvivik.aframework.util.DateUtils;
import com.jalvivik.aframework.util.StringUtil;
import com.jalvivik.aframework.vendor.network.RequestOnce;
import com.jalvivik.aframework.vendor.network.RequestUtil;
import com.jalvivik.aframework.vendor.network.ResponseResult;
import com.jalvivik.aframework.widget.dialog.LoadingDialog;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 线路定义类
 */
public class TravelTimeDefine {
    private String oid;
    private String routeId;
    private int type;
    /**
     * Hour bounds default to 0 and 23 when neither the setter nor the parsed JSON sets them.
     */
    private int startHour = 0;//起始时间
    private int endHour = 23;//结束时间
    private String releaseTime;//版本

    private List<TravelTimeDefineRecord> travelTimeDefineRecordList;

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getRouteId() {
        return routeId;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStartHour() {
        return startHour;
    }

    public void setStartHour(int startHour) {
        this.startHour = startHour;
    }

    public int getEndHour() {
        return endHour;
    }

    public void setEndHour(int endHour) {
        this.endHour = endHour;
    }

    public String getReleaseTime() {
        return releaseTime;
    }

    public void setReleaseTime(String releaseTime) {
        this.releaseTime = releaseTime;
    }

    public List<TravelTimeDefineRecord> getTravelTimeDefineRecordList() {
        return travelTimeDefineRecordList;
    }

    public void setTravelTimeDefineRecordList(List<TravelTimeDefineRecord> travelTimeDefineRecordList) {
        this.travelTimeDefineRecordList = travelTimeDefineRecordList;
    }

    public static void queryTravelTime(final Context context, final String routeId, final OnCallBack onCallBack) {
        Map<String, String> param = new HashMap<>();
        param.put("routeId", routeId);
        param.put("releaseTime", "");

        // The cached string holds a travelTimeDefine object and a travelTimeDefineRecords array,
        // as written by the response handler below.
        String strTravelTime = (String) SPUtil.get(context, "travel_time_define" + routeId, "");

        if (!StringUtil.IsEmptyOrNullString(strTravelTime)) {
            TravelTimeDefine travelTimeDefine;
            JSONObject jsonTravelTime = JSON.parseObject(strTravelTime);

            travelTimeDefine = JSON.parseObject(jsonTravelTime.getString("travelTimeDefine"), TravelTimeDefine.class);

            // The cached release time is sent only when the cached definition belongs to the
            // requested route; otherwise the empty value set above is kept.
            if (travelTimeDefine != null && travelTimeDefine.getRouteId().equals(routeId)) {
                param.put("releaseTime", travelTimeDefine.getReleaseTime());
            }
        }

        LoadingDialog.getInstance().showLoading("正在加载可选时段...");
        RequestUtil.request(UrlMapping.URL_QUERY_TRAVEL_TIME(), param, true, true, new RequestOnce.ResponseListener() {
            @Override
            public void onResponse(ResponseResult result) {
                // On a system result the callback always gets "1", whether or not a new definition
                // was cached; any other result gives null. The loading dialog is hidden after the
                // callback either way.
                if (result.isSysResult()) {
                    if (result.validCount(2)) {
                        JSONObject jsonTravelTime = new JSONObject();
                        TravelTimeDefine travelTimeDefine = JSON.parseObject(result.getObjects().get(0), TravelTimeDefine.class);
                        // A definition with an empty or null oid is not cached, so any existing
                        // cache entry for the route stays as it was.
                        if (!StringUtil.IsEmptyOrNullString(travelTimeDefine.getOid())) {
                            // Both returned objects are stored under the keys that queryTravelTime
                            // and getTravelTimeDefineByRouteId read back.
                            jsonTravelTime.put("travelTimeDefine", result.getObjects().get(0));
                            jsonTravelTime.put("travelTimeDefineRecords", result.getObjects().get(1));
                            SPUtil.put(context, "travel_time_define" + routeId, jsonTravelTime.toJSONString());
                        }
                    }
                    if (onCallBack != null) {
                        onCallBack.doBack("1");
                    }
                } else {
                    if (onCallBack != null) {
                        onCallBack.doBack(null);
                    }
                }
                LoadingDialog.getInstance().hideLoading();
            }
        });
    }

    public interface OnCallBack {
        void doBack(String data);
    }

    public TravelTimeDefine() {
    }

    public static void getTravelTimeDefineByRouteId(Context context, String routeId, OnGetTravelDefineCallBack onGetTravelDefineCallBack) {

        // Reads only the local cache and calls back synchronously; the definition is null when
        // nothing is cached for the route.
        String strTravelTime = (String) SPUtil.get(context, "travel_time_define" + routeId, "");
        TravelTimeDefine travelTimeDefine = null;

        if (!StringUtil.IsEmptyOrNullString(strTravelTime)) {
            JSONObject jsonTravelTime = JSON.parseObject(strTravelTime);
            travelTimeDefine = JSON.parseObject(jsonTravelTime.getString("travelTimeDefine"), TravelTimeDefine.class);
            List<TravelTimeDefineRecord> travelTimeDefineRecords = JSON.parseArray(jsonTravelTime.getString("travelTimeDefineRecords"), TravelTimeDefineRecord.class);

            // Records are attached only when the cached definition's route id matches; otherwise
            // the definition is returned with its record list unset.
            if (travelTimeDefine.getRouteId().equals(routeId)) {
                travelTimeDefine.setTravelTimeDefineRecordList(travelTimeDefineRecords);
            }
        }

        if (onGetTravelDefineCallBack != null) {
            onGetTravelDefineCallBack.doBack(travelTimeDefine);
        }
    }

    public interface OnGetTravelDefineCallBack {
        void doBack(TravelTimeDefine travelTimeDefine);
    }

    /**
     * 时间分析：2-拼车和包车，1-拼车，0-包车，-1-不可出行，-2-无匹配时段
     */
    public int analysis(final boolean isBeginTravelTime, Date date, final TravelTimeDefine travelTimeDefine) {
        // Returns -2 when no record's hour range contains the given hour, including when the list
        // is empty.
        int flag = -2;
        // The list must be set, as getTravelTimeDefineByRouteId does for a matching cache. The
        // scan stops at the first record whose range matches, so record order decides overlaps.
        for (TravelTimeDefineRecord travelTimeDefineRecord : travelTimeDefine.getTravelTimeDefineRecordList()) {
            boolean isCarpool = false;
            boolean isCharter = false;
            String inTimeModel = "";

            Date beginDateTime = DateUtils.parseDate(travelTimeDefineRecord.getBeginTime());
            Date endDateTime = DateUtils.parseDate(travelTimeDefineRecord.getEndTime());

            assert beginDateTime != null;
            assert endDateTime != null;
            // Only hour fields are compared, with both ends inclusive; for example, 09:45 matches
            // a 08:00-09:30 record because 9 lies within 8..9.
            if (date.getHours() >= beginDateTime.getHours() &&
                    date.getHours() <= endDateTime.getHours()) {

                // A begin-time check reads inTimeModel; any other check reads outTimeModel.
                if (isBeginTravelTime) {
                    inTimeModel = travelTimeDefineRecord.getInTimeModel();
                } else {
                    inTimeModel = travelTimeDefineRecord.getOutTimeModel();
                }

                // The model is read as three flag characters. A first character of "0" means no
                // travel (-1); otherwise the second enables carpool and the third enables charter,
                // so "111" gives 2, "110" gives 1, "101" gives 0 and "100" gives -1. If the first
                // character is not "0" and the model is shorter than three characters, substring
                // throws.
                if (inTimeModel.substring(0, 1).equals("0")) {
                    flag = -1;
                } else {
                    if (inTimeModel.substring(1, 2).equals("1")) { //拼车
                        isCarpool = true;
                    }
                    if (inTimeModel.substring(2, 3).equals("1")) { //包车
                        isCharter = true;
                    }
                    if (isCharter && isCarpool) {
                        flag = 2;
                    } else if (isCarpool) {
                        flag = 1;
                    } else if (isCharter) {
                        flag = 0;
                    } else {
                        flag = -1;
                    }
                }
                break;
            }
        }
        return flag;
    }
}
