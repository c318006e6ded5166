/*
 * Shows a three-level day, hour and minute picker built from a tree of DateModel items, and
 * reports the choice as a Calendar. showDatePicker first flattens the tree with initOption into
 * the second- and third-level lists the picker expects. The lists are kept as fields so the
 * selection callback can index them. The chosen values then go through formatDate, which reads the
 * day value as an offset from today.
 */
package com.jalvivik.aframework.widget.date_picker;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.jalvivik.aframework.R;
import com.bigkoo.pickerview.OptionsPickerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 日期选择器
 */
public class DatePicker {

    /**
     * Parallel to options1Items: options2Items[day][hour] and options3Items[day][hour][min],
     * rebuilt on every show.
     */
    private List<List<DateModel>> options2Items = new ArrayList<>();
    private List<List<List<DateModel>>> options3Items = new ArrayList<>();

    public void showDatePicker(Context context, final List<DateModel> options1Items, final DateSelectInterface listener) {

        // A null list shows nothing, and the listener is never called.
        if (options1Items != null) {

            initOption(options1Items);

            OptionsPickerView pvOptions = new OptionsPickerView.Builder(context, new OptionsPickerView.OnOptionsSelectListener() {
                @Override
                public void onOptionsSelect(int options1, int options2, int options3, View v) {
                    if (listener != null) {
                        // The picker gives only indexes, which are mapped back to models through
                        // the three parallel lists.
                        listener.onDateSelect(formatDate(options1Items.get(options1).getValue(), options2Items.get(options1).get(options2).getValue(), options3Items.get(options1).get(options2).get(options3).getValue()));
                    }
                }
            })
                    .setTitleText("请选择时间")//标题
                    .setDividerColor(Color.WHITE)//设置分割线的颜色
                    .setTextColorCenter(context.getResources().getColor(R.color.res_text_primary))//设置选中项的颜色
                    .setContentTextSize(18)
                    .setTitleColor(context.getResources().getColor(R.color.res_text_primary))
                    .setSubmitColor(context.getResources().getColor(R.color.res_btn_primary))
                    .setCancelColor(context.getResources().getColor(R.color.res_text_assistant))
                    .build();
            pvOptions.setPicker(options1Items, options2Items, options3Items);//三级选择器
            pvOptions.show();
        }
    }

    private void initOption(List<DateModel> options1Items) {

        // 重新打开时清除上一次的选项
        options2Items.clear();
        // Without clearing, reusing this instance would append a second copy of each level and
        // shift the indexes.
        options3Items.clear();

        for (DateModel day : options1Items) {

            List<List<DateModel>> minList = new ArrayList<>();

            // The hour level is the day's own sub list, while the minute level is copied into new
            // lists.
            options2Items.add(day.getSub());

            for (DateModel hour : day.getSub()) {

                List<DateModel> hour_minList = new ArrayList<>();

                for (DateModel min : hour.getSub()) {
                    hour_minList.add(min);
                }
                minList.add(hour_minList);
            }
            options3Items.add(minList);
        }
    }

    private Calendar formatDate(String day, String hour, String min) {

        Calendar c = null;

        // A day value of "-1" yields a null Calendar, which the listener receives as is.
        if (day.equals("-1")) {
            c = null;
        } else {
            c = Calendar.getInstance();
            // The day value is added to today's day of month, and the lenient Calendar rolls over
            // months; day "1", hour "9" and min "30" gives tomorrow at 09:30. Seconds and
            // milliseconds keep their current values.
            c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE) + Integer.parseInt(day), Integer.parseInt(hour), Integer.parseInt(min));
        }

        return c;
    }

    /**
     * date is null when the "-1" day option is chosen.
     */
    public interface DateSelectInterface {
        void onDateSelect(Calendar date);
    }
}
