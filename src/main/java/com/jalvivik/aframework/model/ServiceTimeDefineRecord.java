/*
 * Mutable bean for one service time definition on a route. It links a travel time setting to begin
 * and end times, an interval, per-direction time models and broadcast messages. Every field is
 * read and written through plain accessors with no validation or conversion.
 */
package com.jalvivik.aframework.model;

public class ServiceTimeDefineRecord {

    /**
     * Identifier of this record; it stays null until set.
     */
    private String oid;

    /**
     * 出行时间设置表oid
     */
    private String travelTimeDefineId;

    /**
     * 线路oid
     */
    private String routeId;

    /**
     * 开始时间
     */
    private String beginTime;

    /**
     * 结束时间
     */
    private String endTime;

    /**
     * 时间间隔
     */
    private int timeInterval;

    /**
     * 进入方向时间模型
     */
    private String inTimeModel;

    /**
     * 出去方向时间模型
     */
    private String outTimeModel;

    /**
     * 默认时间延迟
     */
    private int defaultTimeDelay;

    /**
     * 进入方向时间播报内容
     */
    private String inTimeMsg;

    /**
     * 出去方向时间播报内容
     */
    private String outTimeMsg;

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

    /**
     * Times are kept as the raw strings given. Neither their format nor their order relative to
     * endTime is checked.
     */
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

    /**
     * Int fields default to 0 when never set, so a 0 here cannot be told apart from an unset
     * value.
     */
    public int getTimeInterval() {
        return timeInterval;
    }

    /**
     * Accepts any value, including zero or a negative number.
     */
    public void setTimeInterval(int timeInterval) {
        this.timeInterval = timeInterval;
    }

    /**
     * The in and out pairs of model and message are independent fields, so setting one direction
     * leaves the other untouched.
     */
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
