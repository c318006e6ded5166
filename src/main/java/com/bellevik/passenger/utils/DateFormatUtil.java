/*
 * Converts between Date, Calendar and String using one shared "yyyy-MM-dd HH:mm:ss" pattern, and
 * turns a planned time into a relative label. formatPlanTime(Date) formats the date with that
 * pattern and passes the text to the String overload. That overload parses it back and compares
 * its calendar day with today and the next two days. It then puts a day word, or the month and
 * day, in front of the HH:mm time.
 */
package com.bellevik.passenger.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期格式化工具类
 */
public class DateFormatUtil {
    /**
     * Created once and shared by every method here that uses the default pattern.
     */
    static final SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static String toStr(Date date) {
        return dateFormater.format(date);
    }

    /**
     * Returns null when the text does not match the pattern, because the ParseException is only
     * printed.
     */
    public static Date toDate(String date) {
        Date temp = null;
        try {
            temp = dateFormater.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return temp;
    }

    public static Calendar toCalendar(String date) {
        Date temp = null;
        try {
            temp = dateFormater.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(temp);

        return cal;
    }

    public static String toStr(SimpleDateFormat sdf, Date date) {
        return sdf.format(date);
    }

    public static String formatPlanTime(String date) {
        Date temp = null;
        try {
            temp = dateFormater.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar planCalendar = Calendar.getInstance();
        planCalendar.setTime(temp);
        Calendar dayCalendar = Calendar.getInstance();
        dayCalendar.setTime(new Date());

        // 0, 1 and 2 for a date today, tomorrow or the day after (by calendar date, across a year
        // end too); any other day (-1) shows month and day.
        int day = -1;
        // Comparing yyyyMMdd strings ignores the time of day, so 00:05 and 23:55 on the current
        // day both give day 0.
        SimpleDateFormat ymd = new SimpleDateFormat("yyyyMMdd");
        // dayCalendar moves forward one day after each comparison; the three dates checked are all
        // different, so at most one pass can set day.
        for (int i = 0; i <= 2; i++, dayCalendar.add(Calendar.DATE, 1)) {
            if (ymd.format(planCalendar.getTime()).equals(ymd.format(dayCalendar.getTime()))) {
                day = i;
            }
        }
        String resultTime = "";

        switch (day) {
            case 0:
                // A plan at 08:30 on the current day gives the day word followed by "08:30".
                resultTime = "今天"
                        + DateFormatUtil.toStr(new SimpleDateFormat("HH:mm"), planCalendar.getTime());
                break;
            case 1:
                resultTime = "明天"
                        + DateFormatUtil.toStr(new SimpleDateFormat("HH:mm"), planCalendar.getTime());
                break;
            case 2:
                resultTime = "后天"
                        + DateFormatUtil.toStr(new SimpleDateFormat("HH:mm"), planCalendar.getTime());
                break;
            default:
                // Calendar.MONTH counts from zero, so a MONTH value of 2 with day 7 at 14:00
                // prints 3, the month sign, 7, the day sign, then "14:00".
                resultTime = (planCalendar.get(Calendar.MONTH) + 1) + "月"
                        + planCalendar.get(Calendar.DAY_OF_MONTH) + "日"
                        + DateFormatUtil.toStr(new SimpleDateFormat("HH:mm"), planCalendar.getTime());
                break;
        }
        return resultTime;
    }

    public static String formatPlanTime(Date date) {
        // The round trip through the shared pattern drops milliseconds, which the label does not
        // show anyway.
        return formatPlanTime(toStr(date));

    }


}
