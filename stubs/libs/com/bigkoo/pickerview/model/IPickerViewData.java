// Stand-in for the Android-PickerView library's item interface: the library is not served here.
package com.bigkoo.pickerview.model;

public interface IPickerViewData {

    String getPickerViewText();
}
