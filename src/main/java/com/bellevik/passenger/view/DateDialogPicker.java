/*
 * Shows a full-screen dialog with three linked wheels (day, hour, minute) for picking a ride time
 * on a route, and hands the choice to an OkClickListener as a Calendar. showPicker loads the
 * route's TravelTimeDefine, reusing the cached one when its route id matches routeId. updateDay
 * then builds one nested JSONArray tree from the define's records: each day entry holds "value",
 * "text" and a "sub" list of hours, and each hour holds its own "sub" list of minutes. The wheels
 * only index into this shared dateArray: a day change reruns updateHour, which reruns updateMin,
 * so each lower wheel is rebuilt and reset to its first item. OK and cancel both play the
 * slide-out animation before dismiss; OK also passes getDate, read from the current wheel
 * positions, to the listener.
 */
package com.bellevik.passenger.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bellevik.passenger.R;
import com.bellevik.passenger.model.TravelTimeDefine;
import com.bellevik.passenger.model.TravelTimeDefineRecord;
import com.jalvivik.aframework.util.DateUtils;
import com.jalvivik.aframework.util.StringUtil;
import com.jalvivik.aframework.widget.wheelview.OnWheelChangedListener;
import com.jalvivik.aframework.widget.wheelview.OnWheelScrollListener;
import com.jalvivik.aframework.widget.wheelview.WheelView;
import com.jalvivik.aframework.widget.wheelview.adapter.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class DateDialogPicker extends Dialog implements
        View.OnClickListener {
    Context mContext;

    /**
     * Wheels for the day, hour and minute columns. Each shows only the "text" labels of one level
     * of dateArray, and its current index is mapped back to a "value" through that level.
     */
    private WheelView day;
    private WheelView hour;
    private WheelView min;

    private OkClickListener onOkClickListener = null;

    //日期线路ID
    String routeId;
    /**
     * Set only in onCreate, so it stays null until the dialog has been shown once; hidePicker
     * checks for that.
     */
    View rootView;
    /**
     * Reference time taken on each updateDay. The today filtering and the delays in initDateArray,
     * initHourArray and initMinArray all measure from it, so the lists reflect the moment the
     * picker was filled, not the moment of scrolling.
     */
    Date nowDate;

    /**
     * Receives the chosen time from getDate, which is null when the first day item (现在) is
     * selected.
     */
    public interface OkClickListener {
        public void onOkClick(Calendar cal);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_btn:
                cancelAction();
                break;
            case R.id.ok_btn:
                okAction();
                break;
        }
    }

    /**
     * Tree built by initDateArray: day objects with value, text and sub, hour objects under sub,
     * and minute objects under their sub. It is null until updateDay runs with a loaded define;
     * updateHour, updateMin, getHours, getMins and getDate all read it.
     */
    JSONArray dateArray = null;
    /**
     * Cached define for the route in routeId. initTravelDefine reuses it only when its route id
     * matches, and clears it at the start of every fresh query.
     */
    TravelTimeDefine mTravelTimeDefine = null;

    /**
     * With this constructor routeId stays null until setRouteId is called.
     */
    public DateDialogPicker(Context context) {
        super(context);
        mContext = context;
    }

    public DateDialogPicker(Context context, String routeId) {
        super(context);
        mContext = context;
        this.routeId = routeId;
    }

    public void setOnOkClickListener(OkClickListener listener) {
        onOkClickListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView. The transparent background and MATCH_PARENT layout below
        // let the inflated layout cover the whole screen instead of sitting in a framed dialog.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        rootView = ((LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.view_dialog_date_picker, null);
        setContentView(rootView);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        initView();
    }

    /**
     * Dialog sends here touches that no view in the window handled, so a tap outside the wheels
     * and buttons slides the picker out; the event still goes on to the default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        hidePicker();
        return super.onTouchEvent(event);
    }

    private void initView() {
        TextView cancelBtn = (TextView) findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(this);

        TextView okBtn = (TextView) findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(this);

        TextView titleText = (TextView) findViewById(R.id.title);

        initPicker();
    }

    private void initPicker() {
        day = (WheelView) findViewById(R.id.date_picker_day);
        day.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        day.addScrollingListener(scrollListener);
        // Changing the day rebuilds the hour list, and updateHour in turn rebuilds the minute
        // list, so both lower wheels fall back to their first item.
        day.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                //更新时间
                updateHour();
            }
        });

        // The hour wheel is bound to the view with id date_picker_min, and the minute wheel below
        // to date_picker_sec.
        hour = (WheelView) findViewById(R.id.date_picker_min);
        hour.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        hour.setCyclic(false);
        hour.addScrollingListener(scrollListener);
        // An hour change only rebuilds the minute list. The minute wheel has no change listener
        // because nothing reads it until getDate.
        hour.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                //更新分钟
                updateMin();
            }
        });

        min = (WheelView) findViewById(R.id.date_picker_sec);
        min.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        min.setCyclic(false);
        min.addScrollingListener(scrollListener);

        day.setVisibleItems(5);
        hour.setVisibleItems(5);
        min.setVisibleItems(5);

        day.setDrawShadows(false);
        hour.setDrawShadows(false);
        min.setDrawShadows(false);
    }

    private void cancelAction() {
        hidePicker();
    }

    /**
     * The listener gets the time at once from the current wheel positions; dismiss itself waits
     * for the slide-out animation to end.
     */
    private void okAction() {
        hidePicker();
        if (onOkClickListener != null) {
            onOkClickListener.onOkClick(getDate());
        }
    }

    OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
        public void onScrollingStarted(WheelView wheel) {
        }

        public void onScrollingFinished(WheelView wheel) {
        }
    };

    /**
     * Does not show the dialog directly. initTravelDefine shows it once a define is available, and
     * if the query returns empty data the dialog is not shown at all.
     */
    public void showPicker() {
        initTravelDefine();
    }

    /**
     * dismiss waits until hide_bottom ends, so the slide-out stays visible. Before the first show
     * there is nothing to hide.
     */
    public void hidePicker() {
        if (rootView == null) {
            return;
        }
        final Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.hide_bottom);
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

    private void initTravelDefine() {
        // Cache hit: the dialog was created on an earlier show, so the wheels already exist and
        // updateDay can run before show, refreshing nowDate and all lists.
        if (mTravelTimeDefine != null && mTravelTimeDefine.getRouteId().equals(routeId)) {
            updateDay();
            show();
            rootView.setAnimation(AnimationUtils.loadAnimation(mContext,
                    R.anim.pop_bottom));
            return;
        }
        // Works in two steps: queryTravelTime returns raw data, and only when that data is
        // non-empty is the define itself fetched by route id.
        TravelTimeDefine.queryTravelTime(getContext(), routeId, new TravelTimeDefine.OnCallBack() {
            @Override
            public void doBack(String data) {
                //重置时间定义
                mTravelTimeDefine = null;

                if (!StringUtil.IsEmptyOrNullString(data)) {
                    TravelTimeDefine.getTravelTimeDefineByRouteId(getContext(), routeId, new TravelTimeDefine.OnGetTravelDefineCallBack() {
                        @Override
                        public void doBack(TravelTimeDefine travelTimeDefine) {
                            mTravelTimeDefine = travelTimeDefine;
                            //更新日期
                            show();
                            // show() comes first here because on a first showing it runs onCreate,
                            // which sets rootView and finds the wheels that this line and
                            // updateDay need.
                            rootView.setAnimation(AnimationUtils.loadAnimation(mContext,
                                    R.anim.pop_bottom));
                            updateDay();
                        }
                    });
                }
            }
        });
    }

    /**
     * 更新日期
     */
    private void updateDay() {
        // Without a define all three wheels are emptied.
        if (mTravelTimeDefine == null) {
            //更新日期
            day.setViewAdapter(null);

            //更新时间
            hour.setViewAdapter(null);

            //更新分钟
            min.setViewAdapter(null);
        } else {
            nowDate = new Date();
            //更新日期
            dateArray = initDateArray();
            // Day items are labels only, in dateArray order, so day wheel index i always refers to
            // dateArray entry i.
            List<String> dayList = new ArrayList<>();
            for (int i = 0; i < dateArray.size(); i++) {
                dayList.add(dateArray.getJSONObject(i).getString("text"));
            }
            ArrayWheelAdapter adapter = new ArrayWheelAdapter<>(mContext, dayList
                    .toArray());
            adapter.setTextSize(18);
            day.setViewAdapter(adapter);
            day.setCurrentItem(0);

            //更新时间
            hour.setCurrentItem(0);
            updateHour();
        }
    }

    /**
     * 更新时间
     */
    private void updateHour() {
        List<String> hourList = new ArrayList<>();

        // The day is found by its parsed value, not by index, because dropping 今天 shifts indices.
        // With 今天 gone, index 1 is 明天 with value "01", which getHours matches as 1.
        JSONArray hourArray = getHours(formatValue(dateArray.getJSONObject(day.getCurrentItem()).getString("value")));
        assert hourArray != null;
        for (int i = 0; i < hourArray.size(); i++) {
            hourList.add(hourArray.getJSONObject(i).getString("text"));
        }
        ArrayWheelAdapter hourAdapter = new ArrayWheelAdapter<>(mContext, hourList
                .toArray());
        hourAdapter.setTextSize(18);
        hour.setViewAdapter(hourAdapter);
        hour.setCurrentItem(0);

        //更新分钟
        updateMin();

    }

    /**
     * 更新分钟
     */
    private void updateMin() {
        List<String> minList = new ArrayList<>();

        // Rebuilds the minute list for the current day and hour. For example, day value "01" and
        // hour value "08" give getMins(1, 8), the minutes under 8点 of 明天.
        JSONArray hourArray = getHours(formatValue(dateArray.getJSONObject(day.getCurrentItem()).getString("value")));
        assert hourArray != null;
        JSONArray minArray = getMins(formatValue(dateArray.getJSONObject(day.getCurrentItem()).getString("value")), formatValue(hourArray.getJSONObject(hour.getCurrentItem()).getString("value")));
        assert minArray != null;
        for (int i = 0; i < minArray.size(); i++) {
            minList.add(minArray.getJSONObject(i).getString("text"));
        }
        ArrayWheelAdapter minAdapter = new ArrayWheelAdapter<>(mContext, minList
                .toArray());
        minAdapter.setTextSize(18);
        min.setViewAdapter(minAdapter);
        min.setCurrentItem(0);
    }

    /**
     * 获取时间
     *
     * @param day 日期
     * @return 时间数组
     */
    private JSONArray getHours(int day) {
        for (int i = 0; i < dateArray.size(); i++) {
            if (formatValue(dateArray.getJSONObject(i).getString("value")) == day) {
                return dateArray.getJSONObject(i).getJSONArray("sub");
            }
        }
        return null;
    }

    /**
     * 获取分钟
     *
     * @param day 日期
     * @return 分钟数组
     */
    private JSONArray getMins(int day, int hour) {
        for (int i = 0; i < dateArray.size(); i++) {
            if (formatValue(dateArray.getJSONObject(i).getString("value")) == day) {
                JSONArray hourArray = dateArray.getJSONObject(i).getJSONArray("sub");
                for (int j = 0; j < hourArray.size(); j++) {
                    if (formatValue(hourArray.getJSONObject(j).getString("value")) == hour) {
                        return hourArray.getJSONObject(j).getJSONArray("sub");
                    }
                }
            }
        }
        return null;
    }

    /**
     * 格式化时间参数
     *
     * @param value 时间参数
     * @return 处理后的时间参数
     */
    private int formatValue(String value) {
        //首位为0，去0
        if (value.substring(0, 1).equals("0")) {
            return Integer.parseInt(value.substring(1, value.length()));
        } else {
            return Integer.parseInt(value);
        }
    }

    /**
     * 初始化日期列表
     *
     * @return 日期列表
     */
    private JSONArray initDateArray() {
        JSONArray dateArray = new JSONArray();

        //判断是否过了最后一班
        boolean isNextDay = false;
        // The record with the latest end hour decides whether today is dropped. With delay 30, end
        // 21:00 and now 20:45, 21:15 is past 21:00, so only 现在, 明天 and 后天 remain; so does a
        // time after the delay that falls on the next day, such as 00:10 from now 23:40.
        TravelTimeDefineRecord maxRecord = getMaxTravelTimeDefineRecord();
        assert maxRecord != null;
        if (DateUtils.addMinutes(nowDate, maxRecord.getDefaultTimeDelay()).getDate() != nowDate.getDate()
                || compareTime(DateUtils.addMinutes(nowDate, maxRecord.getDefaultTimeDelay()),
                DateUtils.parseDate(maxRecord.getEndTime())) > 0) {
            isNextDay = true;
        }
        // Offsets -1 to 2 become 现在 and three calendar days. The values "00", "01" and "02" later
        // give getDate its day offset. Only offset 0 can be skipped, so 现在 is always index 0.
        for (int i = -1; i < 3; i++) {
            //过了最后一班，去除【今天】
            if (isNextDay && i == 0) {
                continue;
            }
            JSONObject dateObj = new JSONObject();
            dateObj.put("sub", initHourArray(i));
            switch (i) {
                // 现在 carries a single placeholder hour and minute, both shown as "--" with value
                // -1.
                case -1:
                    dateObj.put("value", "-1");
                    dateObj.put("text", "现在");
                    break;
                case 0:
                    dateObj.put("value", "0" + i);
                    dateObj.put("text", "今天");
                    break;
                case 1:
                    dateObj.put("value", "0" + i);
                    dateObj.put("text", "明天");
                    break;
                case 2:
                    dateObj.put("value", "0" + i);
                    dateObj.put("text", "后天");
                    break;
            }
            dateArray.add(dateObj);
        }
        return dateArray;
    }

    /**
     * 初始化小时数组
     *
     * @param day 第几天
     * @return 小时数组
     */
    private JSONArray initHourArray(int day) {
        JSONArray hourArray = new JSONArray();
        //现在
        if (day == -1) {
            JSONObject hourObj = new JSONObject();
            hourObj.put("value", "-1");
            hourObj.put("text", "--");
            hourObj.put("sub", initMinArray(-1, -1));
            hourArray.add(hourObj);
        } else {
            List<Integer> hourList = new ArrayList<>();
            //今天
            if (day == 0) {
                for (int j = 0; j < mTravelTimeDefine.getTravelTimeDefineRecordList().size(); j++) {
                    TravelTimeDefineRecord record = mTravelTimeDefine.getTravelTimeDefineRecordList().get(j);
                    Date afterDate = DateUtils.addMinutes(nowDate, record.getDefaultTimeDelay());
                    if (afterDate.getDate() == nowDate.getDate() && compareTime(afterDate, DateUtils.parseDate(record.getEndTime())) <= 0) {
                        Date beginTime = DateUtils.parseDate(record.getBeginTime());
                        Date endTime = DateUtils.parseDate(record.getEndTime());
                        assert endTime != null;
                        assert beginTime != null;
                        int beginHour = 0;
                        if (afterDate.getHours() > beginTime.getHours()) {
                            beginHour = afterDate.getHours();
                        } else {
                            beginHour = beginTime.getHours();
                        }
                        for (int k = beginHour; k <= endTime.getHours(); k++) {
                            if (!hourList.contains(k)) {
                                hourList.add(k);
                            }
                        }
                    }
                }

            } else {
                for (int j = 0; j < mTravelTimeDefine.getTravelTimeDefineRecordList().size(); j++) {
                    TravelTimeDefineRecord record = mTravelTimeDefine.getTravelTimeDefineRecordList().get(j);
                    Date beginTime = DateUtils.parseDate(record.getBeginTime());
                    Date endTime = DateUtils.parseDate(record.getEndTime());
                    assert endTime != null;
                    assert beginTime != null;
                    for (int k = beginTime.getHours(); k <= endTime.getHours(); k++) {
                        if (!hourList.contains(k)) {
                            hourList.add(k);
                        }
                    }
                }
            }
            //排序
            Collections.sort(hourList);
            // Sorting puts hours from several records in clock order. Hours whose minute list
            // comes back empty are left out, so the hour wheel never shows an hour without
            // minutes.
            for (int k : hourList) {
                JSONArray minArray = initMinArray(day, k);
                //过滤无分钟数据
                if (!minArray.isEmpty()) {
                    JSONObject hourObj = new JSONObject();
                    // Values under 10 are zero-padded strings and the others are numbers;
                    // formatValue reads both.
                    hourObj.put("value", k < 10 ? ("0" + k) : (k));
                    hourObj.put("text", k + "点");
                    hourObj.put("sub", minArray);
                    hourArray.add(hourObj);
                }
            }
        }
        return hourArray;
    }

    /**
     * 初始化分钟数组
     *
     * @param day 第几天
     * @return 分钟数组
     */
    private JSONArray initMinArray(int day, int hour) {
        JSONArray minArray = new JSONArray();
        if (day == -1) {
            JSONObject minObj = new JSONObject();
            minObj.put("value", "-1");
            minObj.put("text", "--");
            minArray.add(minObj);
        } else {
            TravelTimeDefineRecord hourRecord = getHourTravelTimeDefineRecord(hour);
            assert hourRecord != null;
            Date afterDate = DateUtils.addMinutes(nowDate, hourRecord.getDefaultTimeDelay());
            int interval = hourRecord.getTimeInterval();
            int beginMin = 0;
            if (day == 0 && afterDate.getHours() == hour) {
                beginMin = afterDate.getMinutes();
            }
            // Candidates step from 0 by the record's interval; interval 10 gives 0, 10, 20, 30, 40
            // and 50.
            for (int j = 0; j < 60; j += interval) {
                // Only minutes within some record's begin and end times are kept: with a record
                // 08:30–12:00 alone, hour 8 starts at 30 and hour 12 holds only 0.
                Date slot = new Date(70, 0, 1, hour, j);
                // compareTime returns -1 for less or equal, so both ends of a record count as
                // inside.
                boolean inRecord = false;
                for (TravelTimeDefineRecord record : mTravelTimeDefine.getTravelTimeDefineRecordList()) {
                    if (compareTime(DateUtils.parseDate(record.getBeginTime()), slot) < 0
                            && compareTime(slot, DateUtils.parseDate(record.getEndTime())) < 0) {
                        inRecord = true;
                    }
                }
                if (j >= beginMin && inRecord) {
                    JSONObject minObj = new JSONObject();
                    minObj.put("value", j < 10 ? ("0" + j) : (j));
                    minObj.put("text", j + "分");
                    minArray.add(minObj);
                }
            }
        }

        return minArray;
    }

    /**
     * A different route makes the cached define miss on the next showPicker, which forces a new
     * query.
     */
    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    public String getRouteId() {
        return routeId;
    }

    /**
     * 获取最早截至的时间记录
     */
    private TravelTimeDefineRecord getMinTravelTimeDefineRecord() {
        TravelTimeDefineRecord minRecord;
        if (mTravelTimeDefine.getTravelTimeDefineRecordList().isEmpty()) {
            minRecord = null;
        } else {
            minRecord = mTravelTimeDefine.getTravelTimeDefineRecordList().get(0);
            for (TravelTimeDefineRecord record : mTravelTimeDefine.getTravelTimeDefineRecordList()) {
                int endHour = DateUtils.parseDate(record.getEndTime()).getHours();
                if (DateUtils.parseDate(minRecord.getEndTime()).getHours() >= endHour) {
                    minRecord = record;
                }
            }
        }
        return minRecord;
    }

    /**
     * 获取最后截至的时间记录
     */
    private TravelTimeDefineRecord getMaxTravelTimeDefineRecord() {
        TravelTimeDefineRecord maxRecord;
        if (mTravelTimeDefine.getTravelTimeDefineRecordList().isEmpty()) {
            maxRecord = null;
        } else {
            maxRecord = mTravelTimeDefine.getTravelTimeDefineRecordList().get(0);
            for (TravelTimeDefineRecord record : mTravelTimeDefine.getTravelTimeDefineRecordList()) {
                int endHour = DateUtils.parseDate(record.getEndTime()).getHours();
                if (DateUtils.parseDate(maxRecord.getEndTime()).getHours() <= endHour) {
                    maxRecord = record;
                }
            }
        }
        return maxRecord;
    }

    /**
     * 获取时间记录
     */
    private TravelTimeDefineRecord getHourTravelTimeDefineRecord(int hour) {
        if (!mTravelTimeDefine.getTravelTimeDefineRecordList().isEmpty()) {
            for (TravelTimeDefineRecord record : mTravelTimeDefine.getTravelTimeDefineRecordList()) {
                int beginHour = DateUtils.parseDate(record.getBeginTime()).getHours();
                int endHour = DateUtils.parseDate(record.getEndTime()).getHours();
                if (hour >= beginHour && hour <= endHour) {
                    return record;
                }
            }
        }
        return null;
    }

    /**
     * 比较时间（仅比较时分秒）
     *
     * @param compareTime  比较时间
     * @param standardTime 标准时间
     * @return result = -1 比较时间 <= 标准时间
     * result = 1 比较时间 > 标准时间
     */
    private int compareTime(Date compareTime, Date standardTime) {
        Calendar cal1 = Calendar.getInstance();
        cal1.set(1970, 1, 1, compareTime.getHours(), compareTime.getMinutes(), compareTime.getSeconds());
        Calendar cal2 = Calendar.getInstance();
        cal2.set(1970, 1, 1, standardTime.getHours(), standardTime.getMinutes(), standardTime.getSeconds());
        int result;
        if (cal1.getTimeInMillis() <= cal2.getTimeInMillis()) {
            result = -1;
        } else {
            result = 1;
        }
        return result;
    }

    /**
     * 获取乘车类型
     *
     * @param isArrive   是否为到站
     * @param selectDate 选择日期
     * @return 乘车类型
     */
    public int getRideModel(boolean isArrive, Date selectDate) {
        // Passes the negation of isArrive, the date and the define itself to the define's
        // analysis.
        return mTravelTimeDefine.analysis(!isArrive, selectDate, mTravelTimeDefine);
    }

    /**
     * 获取信息
     *
     * @param isArrive   是否为到站
     * @param selectDate 选择日期
     * @return 提示信息
     */
    public String getMsg(boolean isArrive, Date selectDate) {
        // The first record whose whole-hour range holds the chosen hour decides the message. An
        // arrival gets its out-time message and anything else its in-time message; the result is
        // null when no record covers the hour.
        for (TravelTimeDefineRecord record : mTravelTimeDefine.getTravelTimeDefineRecordList()) {
            Date startTime = DateUtils.parseDate(record.getBeginTime());
            Date endTime = DateUtils.parseDate(record.getEndTime());
            assert startTime != null;
            assert endTime != null;
            if (selectDate.getHours() >= startTime.getHours() && selectDate.getHours() <= endTime.getHours()) {
                return isArrive ? record.getOutTimeMsg() : record.getInTimeMsg();
            }
        }
        return null;
    }

    /**
     * 获取日期
     *
     * @return 日期
     */
    private Calendar getDate() {
        // Index 0 is always 现在, which yields null. Otherwise the values are parsed and added to
        // today: 明天 "01", hour "08" and minute "30" give tomorrow at 08:30. Calendar rolls a day
        // past month end into the next month, and seconds keep their current values.
        Calendar cal = null;
        if (day.getCurrentItem() != 0) {
            cal = Calendar.getInstance();
            int dayValue = formatValue(dateArray.getJSONObject(day.getCurrentItem()).getString("value"));
            int hourValue = formatValue(dateArray.getJSONObject(day.getCurrentItem()).getJSONArray("sub").getJSONObject(hour.getCurrentItem()).getString("value"));
            int minValue = formatValue(dateArray.getJSONObject(day.getCurrentItem()).getJSONArray("sub").getJSONObject(hour.getCurrentItem()).getJSONArray("sub").getJSONObject(min.getCurrentItem()).getString("value"));
            cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE) + dayValue, hourValue, minValue);
        }
        return cal;
    }
}
