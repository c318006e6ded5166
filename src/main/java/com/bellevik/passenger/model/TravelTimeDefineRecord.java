/*
 * Describes one time slot of a route, parsed by fastjson from the cached travelTimeDefineRecords
 * array; TravelTimeDefine.analysis reads its begin and end times and its two model strings.
 */
package com.bellevik.passenger.model;

/**
 * 线路时段定义类
 */
public class TravelTimeDefineRecord {
    private String oid;
    private String travelTimeDefineId;
    private String routeId;
    /**
     * Parsed with DateUtils.parseDate; analysis compares only the hour of these times, so minutes
     * do not narrow the slot.
     */
    private String beginTime;//开始时间
    private String endTime;//结束时间
    private int timeInterval;//时间间隔
    /**
     * Flag string read by analysis for begin-time checks. If its first character is "0", travel is
     * blocked; otherwise it needs at least three characters, where a second "1" allows carpool and
     * a third "1" allows charter.
     */
    private String inTimeModel;//进发地出行方式；
    /**
     * Same three-flag layout as inTimeModel, read by analysis for checks that are not begin-time
     * checks.
     */
    private String outTimeModel;//目的地出行方式；
    private int defaultTimeDelay;//默认延时
    private String inTimeMsg;//进发地提醒内容
    private String outTimeMsg;//目的地提醒内容

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getTravelTimeDefineId() {
        return travelTimeDefineId;
    }

    public void setTravelTimeDefineId(String travelTimeDefineId) {
        this.travelTimeDefineId = travelTimeDefineId;
    }

    public String getRouteId() {
        return routeId;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public int getTimeInterval() {
        return timeInterval;
    }

    public void setTimeInterval(int timeInterval) {
        this.timeInterval = timeInterval;
    }

    public String getInTimeModel() {
        return inTimeModel;
    }

    public void setInTimeModel(String inTimeModel) {
        this.inTimeModel = inTimeModel;
    }

    public String getOutTimeModel() {
        return outTimeModel;
    }

    public void setOutTimeModel(String outTimeModel) {
        this.outTimeModel = outTimeModel;
    }

    public int getDefaultTimeDelay() {
        return defaultTimeDelay;
    }

    public void setDefaultTimeDelay(int defaultTimeDelay) {
        this.defaultTimeDelay = defaultTimeDelay;
    }

    public String getInTimeMsg() {
        return inTimeMsg;
    }

    public void setInTimeMsg(String inTimeMsg) {
        this.inTimeMsg = inTimeMsg;
    }

    public String getOutTimeMsg() {
        return outTimeMsg;
    }

    public void setOutTimeMsg(String outTimeMsg) {
        this.outTimeMsg = outTimeMsg;
    }
}
