/*
 * Caches service-time definition records per route and turns them into ride options.
 * checkAreaHasServiceTimeDefine fills the shared list from the network the first time a route is
 * asked for. The other public methods only read that cache, so until it has run for a route they
 * return an empty list, null or a failure code. createDateOptions1Items builds a three-level
 * picker tree of day, hour and minute entries through createHour and createMin, starting from the
 * current time shifted by a record's default delay. analysisServiceCanRideModel picks the record
 * whose hour span holds a given time and decodes its model string into one of the ride-model
 * constants.
 */
package com.bellevik.passenger.moudle.city_carpool.service_time;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bellevik.passenger.constants.UrlMapping;
import com.jalvivik.aframework.model.ServiceTimeDefineRecord;
import com.jalvivik.aframework.util.DateUtils;
import com.jalvivik.aframework.vendor.network.RequestOnce;
import com.jalvivik.aframework.vendor.network.RequestUtil;
import com.jalvivik.aframework.vendor.network.ResponseResult;
import com.jalvivik.aframework.widget.date_picker.DateModel;
import com.jalvivik.aframework.widget.dialog.LoadingDialog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CityCarpoolServiceTimeService {

    /**
     * Ride-model codes returned under "rideModel" by analysisServiceCanRideModel; BC_MODEL also
     * selects the seat tiers in the price service's getDiscount.
     */
    public static final int NO_PC_BC_MODEL = -1;
    public static final int FAILED_PC_BC_MODEL = -2;
    public static final int BC_MODEL = 0;
    public static final int PC_MODEL = 1;
    public static final int PC_BC_MODEL = 2;

    /**
     * Shared instance; the constructor is public, so an instance made with new starts with its own
     * empty cache.
     */
    private static CityCarpoolServiceTimeService ourInstance = new CityCarpoolServiceTimeService();

    public static CityCarpoolServiceTimeService getInstance() {
        return ourInstance;
    }

    /**
     * Records of every route loaded so far, kept in one list and filtered by getRouteId; this
     * class only ever adds to it.
     */
    List<ServiceTimeDefineRecord> serviceTimeDefineRecordList;

    public CityCarpoolServiceTimeService() {
        serviceTimeDefineRecordList = new ArrayList<>();
    }

    /**
     * 查询服务（服务区域）的时间定义的运营记录
     */
    private void queryServiceTimeDefineRecordByServiceId(String serviceId, RequestOnce.ResponseListener listener){
        // The dialog is hidden inside the listener passed by checkAreaHasServiceTimeDefine, the
        // only caller, when the response arrives.
        LoadingDialog.getInstance().showLoading("获取数据...");
        Map<String, String> param = new HashMap<>();
        // The service id is sent as routeId, and releaseTime is sent empty.
        param.put("routeId",serviceId);
        param.put("releaseTime","");
        RequestUtil.request(UrlMapping.URL_QUERY_TRAVEL_TIME(),param, false, true,listener);
    }


    /**
     * Linear scan of the cache by exact route id; returns a new list, empty when the route was
     * never loaded.
     */
    public List<ServiceTimeDefineRecord> getServiceTimeDefineRecordByCache(String serviceId){
        List<ServiceTimeDefineRecord> recordList = new ArrayList<>();
        for (ServiceTimeDefineRecord serviceTimeDefineRecord : serviceTimeDefineRecordList) {
            if(serviceTimeDefineRecord.getRouteId().equals(serviceId)){
                recordList.add(serviceTimeDefineRecord);
            }
        }
        return recordList;
    }

    /**
     * 检查服务是否已经有运营信息
     */
    public Observable<List<ServiceTimeDefineRecord>> checkAreaHasServiceTimeDefine(final String serviceId){

        // Each subscription emits one list: the cached records when present, otherwise the fetched
        // records, or an empty list when the response is not a valid system result or holds no
        // records.
        return Observable.create(new ObservableOnSubscribe<List<ServiceTimeDefineRecord>>() {
            @Override
            public void subscribe(final ObservableEmitter e) throws Exception {
                List<ServiceTimeDefineRecord> cachedRecordList = new ArrayList<>();
                for (ServiceTimeDefineRecord serviceTimeDefineRecord : serviceTimeDefineRecordList) {
                    if(serviceTimeDefineRecord.getRouteId().equals(serviceId)){
                        cachedRecordList.add(serviceTimeDefineRecord);
                    }
                }
                if(cachedRecordList.isEmpty()){
                    queryServiceTimeDefineRecordByServiceId(serviceId, new RequestOnce.ResponseListener() {
                        @Override
                        public void onResponse(ResponseResult result) {
                            LoadingDialog.getInstance().hideLoading();
                            // validCount(2) is checked before reading getObjects().get(1), the
                            // second object, which holds the JSON array of records.
                            if(result.isSysResult() && result.validCount(2)){
                                List<ServiceTimeDefineRecord> recordList = JSON.parseArray(result.getObjects().get(1),ServiceTimeDefineRecord.class);
                                if(recordList.isEmpty()){
                                    // An empty answer is not cached, so the next call for this
                                    // route goes to the network again.
                                    e.onNext(new ArrayList<ServiceTimeDefineRecord>());
                                }else{
                                    ServiceTimeDefineRecord serviceTimeDefineRecord = recordList.get(0);
                                    // Only the first returned record's route is checked against
                                    // the cache. If it is already there (another call loaded it
                                    // meanwhile), nothing is added and the records are emitted.
                                    for (ServiceTimeDefineRecord tempServiceTimeDefineRecord : serviceTimeDefineRecordList) {
                                        if(serviceTimeDefineRecord.getRouteId().equals(tempServiceTimeDefineRecord.getRouteId())){
                                            // 该路线已在缓存中，不重复添加
                                            e.onNext(recordList);
                                            return;
                                        }
                                    }
                                    serviceTimeDefineRecordList.addAll(recordList);
                                    e.onNext(recordList);
                                }
                            }else{
                                e.onNext(new ArrayList<ServiceTimeDefineRecord>());
                            }
                        }
                    });
                }else{
                    e.onNext(cachedRecordList);
                }
            }
        });
    }

    /**
     * 创建日期数据1级数据
     */
    public List<DateModel> createDateOptions1Items(String serviceId){
        List<DateModel> options1Items = new ArrayList<>();
        Date nowDate = new Date();
        List<ServiceTimeDefineRecord> serviceTimeList = getServiceTimeDefineRecordByCache(serviceId);
        // Returns null, not an empty list, when the route has no cached records.
        if(serviceTimeList.isEmpty()){
            return null;
        }

        // The record with the latest end hour decides whether today can still be booked.
        ServiceTimeDefineRecord serviceTimeDefineRecord = getMaxServiceTimeDefineRecord(serviceTimeList);
        if(serviceTimeDefineRecord == null){
            return null;
        }

        boolean skipToday = false;// 是否不要今天

        // Example: delay 30, now 21:50 and latest end 22:00 give 22:20, which compares as later,
        // so today is skipped.
        if(compareTime(DateUtils.addMinutes(nowDate,serviceTimeDefineRecord.getDefaultTimeDelay()),DateUtils.parseDate(serviceTimeDefineRecord.getEndTime())) > 0){
            // 当前时间加上延迟时间晚于最大结束时间，不能约今天
            skipToday = true;
        }else if(!DateUtils.isSameDay(DateUtils.addMinutes(nowDate,serviceTimeDefineRecord.getDefaultTimeDelay()))){// 时间超过了一天，则不能预约今天
            // Needed because compareTime ignores the date: 23:50 plus 30 minutes reads as 00:20,
            // which would compare as earlier than the end time.
            skipToday = true;
        }

        // Indexes -1 to 2 give the entries now, today, tomorrow and the day after, so there are
        // four entries, or three when today is skipped; each index becomes its entry's value.
        for(int i=-1;i<2+1;i++){
            if(skipToday && i == 0){// 不要今天
                continue;
            }
            DateModel dateModel = new DateModel();
            // Every day entry gets its hours from createHour with the same base time, which
            // createHour only shifts by a delay for today.
            dateModel.setSub(createHour(serviceTimeList,i, nowDate));
            switch (i){
                case -1:
                    dateModel.setText("现在");
                    dateModel.setValue(""+i);
                    break;
                case 0:
                    dateModel.setText("今天");
                    dateModel.setValue(""+i);
                    break;
                case 1:
                    dateModel.setText("明天");
                    dateModel.setValue(""+i);
                    break;
                case 2:
                    dateModel.setText("后天");
                    dateModel.setValue(""+i);
                    break;
            }
            options1Items.add(dateModel);
        }
        return options1Items;
    }


    private List<DateModel> createHour(List<ServiceTimeDefineRecord> serviceTimeList,int dayIndex, Date date){
        List<DateModel> children2 = new ArrayList<>();
        // The now entry gets a single "--" hour whose only minute is also "--", both with value
        // -1.
        if(dayIndex == -1){
            DateModel dateModel2 = new DateModel();
            dateModel2.setText("--");
            dateModel2.setValue("-1");
            dateModel2.setSub(createMin(serviceTimeList, date,dayIndex,-1));
            children2.add(dateModel2);
        }else{
            List<Integer> serviceByhour = new ArrayList<>();
            if(dayIndex == 0){// 如果是今天，则要从当前时间到针对该服务 多个定义的结束时间集合里面取
                for(int i=0;i<serviceTimeList.size();i++){
                    ServiceTimeDefineRecord serviceTimeDefineRecord = serviceTimeList.get(i);
                    Date fixDate = DateUtils.addMinutes(date,serviceTimeDefineRecord.getDefaultTimeDelay());// 固定时间
                    if(compareTime(fixDate,DateUtils.parseDate(serviceTimeDefineRecord.getEndTime())) > 0){
                        // 固定时间已晚于该定义的结束时间，取下一个定义
                        continue;
                    }else{
                        Date startTime = DateUtils.parseDate(serviceTimeDefineRecord.getBeginTime());// 开始时间
                        Date endTime = DateUtils.parseDate(serviceTimeDefineRecord.getEndTime());// 结束时间
                        assert endTime != null;
                        assert startTime != null;
                        int startIndex = 0;
                        // Start is the later of the fix hour and the begin hour; e.g. now 9:40,
                        // delay 30 and a record from 08:00 to 12:00 give fix time 10:10 and hours
                        // 10, 11 and 12.
                        if(fixDate.getHours() > startTime.getHours()){
                            startIndex = fixDate.getHours();
                        }else{
                            startIndex = startTime.getHours();
                        }
                        // The end hour is inclusive, so a record ending at 12:00 still offers the
                        // 12 hour.
                        for (int j = startIndex; j <= endTime.getHours(); j++) {
                            if(!serviceByhour.contains(j)){
                                serviceByhour.add(j);
                            }
                        }
                    }
                }
            } else{
                // For later days every record adds its whole span from begin hour to end hour,
                // with no delay applied.
                for(int i=0;i<serviceTimeList.size();i++){
                    ServiceTimeDefineRecord serviceTimeDefineRecord = serviceTimeList.get(i);
                    Date startTime = DateUtils.parseDate(serviceTimeDefineRecord.getBeginTime());// 开始时间
                    Date endTime = DateUtils.parseDate(serviceTimeDefineRecord.getEndTime());// 结束时间
                    assert endTime != null;
                    assert startTime != null;
                    for (int j = startTime.getHours(); j <= endTime.getHours(); j++) {// 多个时间集合装进去
                        if(!serviceByhour.contains(j)){
                            serviceByhour.add(j);
                        }
                    }
                }
            }
            // An hour that overlapping definitions share is added once.
            Collections.sort(serviceByhour);// 按小时排序
            for (int j : serviceByhour){
                // An hour with no minutes left is dropped, e.g. fix time 10:50 with interval 15
                // leaves nothing in hour 10 because 0, 15, 30 and 45 all lie before 50.
                List<DateModel> children3 = createMin(serviceTimeList,date,dayIndex,j);
                if(children3.isEmpty()){// 如果这个小时没有数据则跳过
                    continue;
                }
                DateModel dateModel2 = new DateModel();
                dateModel2.setText(j + "点");
                dateModel2.setValue("" +j);
                dateModel2.setSub(children3);
                children2.add(dateModel2);
            }
        }
        return children2;
    }


    private List<DateModel> createMin(List<ServiceTimeDefineRecord> serviceTimeList,Date date,int dayIndex,int hour){
        List<DateModel> children3 = new ArrayList<>();
        if(dayIndex == -1){
            DateModel dateModel = new DateModel();
            dateModel.setText("--");
            dateModel.setValue("-1");
            children3.add(dateModel);
        }else{
            // The first record in list order whose hour span holds this hour supplies the delay
            // and the step, so where records overlap the earlier one wins.
            ServiceTimeDefineRecord serviceTimeDefineRecord = getHourServiceTimeDefineRecord(serviceTimeList,hour);// 获取指定时间内的 服务区域时间定义
            if(serviceTimeDefineRecord == null){
                return null;
            }
            Date fixDate = DateUtils.addMinutes(date,serviceTimeDefineRecord.getDefaultTimeDelay());// 固定时间
            int interval = serviceTimeDefineRecord.getTimeInterval();// 时间间隔

            int startMin = 0;

            ServiceTimeDefineRecord maxServiceTimeDefineRecord = getMaxServiceTimeDefineRecord(serviceTimeList);// 获取结束时间最大的定义
            if(maxServiceTimeDefineRecord == null){
                return null;
            }

            if(dayIndex == 0 || (!DateUtils.isSameDay(DateUtils.addMinutes(date,maxServiceTimeDefineRecord.getDefaultTimeDelay())) && dayIndex == 1)){// 今天，或延迟后已跨天时的明天
                // 固定时间所在的小时从固定时间的分钟开始
                if(fixDate.getHours() == hour){
                    startMin = fixDate.getMinutes();
                }
            }

            // Minutes step from 0 by the record's interval, skipping those before startMin; e.g.
            // interval 15 and fix time 10:20 give 30 and 45 in hour 10, while other hours give 0,
            // 15, 30 and 45.
            for (int j = 0; j < 60; j+= interval) {
                if(j < startMin){
                    continue;
                }
                DateModel dateModel = new DateModel();
                dateModel.setText(j + "分");
                dateModel.setValue("" + j);
                children3.add(dateModel);
            }
        }

        return children3;
    }


    private ServiceTimeDefineRecord getMaxServiceTimeDefineRecord(List<ServiceTimeDefineRecord> serviceTimeDefineRecordList){
        if(serviceTimeDefineRecordList.isEmpty()){
            return null;
        }
        ServiceTimeDefineRecord serviceTimeDefineRecord = serviceTimeDefineRecordList.get(0);
        // Compares only end hours and uses <=, so among records that share the latest end hour the
        // last one in the list wins.
        for (ServiceTimeDefineRecord tempServiceTimeDefineRecord : serviceTimeDefineRecordList) {
            int endHour = DateUtils.parseDate(tempServiceTimeDefineRecord.getEndTime()).getHours();
            if(DateUtils.parseDate(serviceTimeDefineRecord.getEndTime()).getHours() <= endHour){
                serviceTimeDefineRecord = tempServiceTimeDefineRecord;
            }
        }
        return serviceTimeDefineRecord;
    }

    /**
     * 根据小时获取对应的规则
     */
    private ServiceTimeDefineRecord getHourServiceTimeDefineRecord(List<ServiceTimeDefineRecord> serviceTimeDefineRecordList,int hour){
        if(serviceTimeDefineRecordList.isEmpty()){
            return null;
        }
        // Spans are checked by hour only and include both ends; the first match in list order is
        // returned, and null when none matches.
        for (ServiceTimeDefineRecord serviceTimeDefineRecord : serviceTimeDefineRecordList) {
            int startHour = DateUtils.parseDate(serviceTimeDefineRecord.getBeginTime()).getHours();
            int endHour = DateUtils.parseDate(serviceTimeDefineRecord.getEndTime()).getHours();
            if(hour >= startHour && hour <= endHour){
                return serviceTimeDefineRecord;
            }
        }
        return null;
    }

    // 只比较时分秒：1 大于，-1 小于或等于
    private int compareTime(Date date1,Date date2){
        Calendar calendar = Calendar.getInstance();
        // Both times are placed on the same fixed date, so only hour, minute and second decide the
        // order.
        calendar.set(1970,1,1,date1.getHours(),date1.getMinutes(),date1.getSeconds());
        long time1 = calendar.getTimeInMillis();
        calendar = Calendar.getInstance();
        calendar.set(1970,1,1,date2.getHours(),date2.getMinutes(),date2.getSeconds());
        long time2 = calendar.getTimeInMillis();
        // Equal times give -1, so callers treat an exact match as not later.
        if(time1 <= time2){
            return -1;
        }else{
            return 1;
        }
    }
    /**
     * 分析当前服务可否运营当前定义的ridemodel
     * @param serviceId 服务区域（服务）的ID
     * @param isScheduled false 取 inTime 定义，true 取 outTime 定义
     * @param calendar 为空则使用当前时间
     * @return 根据当前服务区域信息返回
     */
    public JSONObject analysisServiceCanRideModel(String serviceId, boolean isScheduled, Calendar calendar){
        JSONObject rideModel = new JSONObject();
        Date nowDate;
        if(calendar == null){
            nowDate = new Date();
        }else{
            nowDate = calendar.getTime();
        }
        List<ServiceTimeDefineRecord> recordList = this.getServiceTimeDefineRecordByCache(serviceId);
        // Records are tried in cache order and the first whose hours hold the time decides; a
        // record with a time that cannot be parsed fails the whole call at once, even when a later
        // record would match.
        for (ServiceTimeDefineRecord serviceTimeDefineRecord : recordList) {
            Date startTime = DateUtils.parseDate(serviceTimeDefineRecord.getBeginTime());// 开始时间
            Date endTime = DateUtils.parseDate(serviceTimeDefineRecord.getEndTime());// 结束时间
            if(startTime == null || endTime == null){
                rideModel.put("rideModel",FAILED_PC_BC_MODEL);
                rideModel.put("msg","解析失败");
                return rideModel;
            }
            // Only hours count and both ends are included: with a record from 08:00 to 12:00,
            // 12:59 still matches and 07:59 does not.
            if(nowDate.getHours() < startTime.getHours() || nowDate.getHours() > endTime.getHours()){// 按小时比较
                // 不在该定义的时间段内。
                continue;
            }else{
                String rideModelByServiceAndRule;
                String rideMsg;
                if(!isScheduled){
                    rideModelByServiceAndRule = serviceTimeDefineRecord.getInTimeModel();
                    rideMsg = serviceTimeDefineRecord.getInTimeMsg();
                }else{
                    rideModelByServiceAndRule = serviceTimeDefineRecord.getOutTimeModel();
                    rideMsg = serviceTimeDefineRecord.getOutTimeMsg();
                }

                // The model string is read by position: a first char of 0 stops service, otherwise
                // a second char of 1 allows PC and a third char of 1 allows BC. E.g. "111" gives
                // PC_BC_MODEL (2), "110" PC_MODEL (1), "101" BC_MODEL (0) and "100" NO_PC_BC_MODEL
                // (-1).
                if(rideModelByServiceAndRule.substring(0,1).equals("0")){// 停运
                    rideModel.put("rideModel",NO_PC_BC_MODEL);
                    rideModel.put("msg",rideMsg);
                }else{// 独享和拼单
                    boolean isPC = false;// true 是拼单 默认不是
                    boolean isBC = false;// true 是独享 默认不是

                    if(rideModelByServiceAndRule.substring(1,2).equals("1")){
                        isPC = true;
                    }

                    if(rideModelByServiceAndRule.substring(2,3).equals("1")){
                        isBC = true;
                    }

                    if(isBC && isPC){
                        rideModel.put("rideModel",PC_BC_MODEL);
                        rideModel.put("msg",rideMsg);
                    }else if(isPC){
                        rideModel.put("rideModel",PC_MODEL);
                        rideModel.put("msg",rideMsg);
                    }else if(isBC){
                        rideModel.put("rideModel",BC_MODEL);
                        rideModel.put("msg",rideMsg);
                    }else{
                        rideModel.put("rideModel",NO_PC_BC_MODEL);
                        rideModel.put("msg",rideMsg);
                    }
                }
                return rideModel;
            }
        }
        // Reached when no cached record covers the hour, including a route never loaded; the
        // result is then the same as for a parse failure.
        rideModel.put("rideModel",FAILED_PC_BC_MODEL);
        rideModel.put("msg","解析失败");
        return rideModel;
    }
}
