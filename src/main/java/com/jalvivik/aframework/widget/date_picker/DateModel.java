package com.jalvivik.aframework.widget.date_picker;

import com.bigkoo.pickerview.model.IPickerViewData;

import java.util.List;

/**
 * One option of the date picker: the text shown, the value DatePicker reads back (a day offset,
 * an hour or a minute) and the options under it.
 */
public class DateModel implements IPickerViewData {

    private String text;
    private String value;
    private List<DateModel> sub;

    public void setText(String text) {
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public List<DateModel> getSub() {
        return sub;
    }

    public void setSub(List<DateModel> sub) {
        this.sub = sub;
    }

    @Override
    public String getPickerViewText() {
        return text;
    }
}
