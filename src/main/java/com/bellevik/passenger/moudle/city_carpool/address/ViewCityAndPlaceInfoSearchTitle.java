/*
 * Builds a search title bar for picking a city or a place, inflated from its own layout and
 * reporting to a ViewCityAndLocaleSearchTitleInterface. switchModel moves between a city input,
 * where the place field is cleared and disabled, and a place input, where it is enabled.
 * setSelectType sets the hints and the city views for a departure or a destination search. Place
 * text is debounced through mHandler: each edit replaces the pending message, and 300 ms after the
 * last edit the trimmed text goes to onPlaceInputComplete. Call setSelectType before switchModel,
 * because switchModel reads the stored select type.
 */
package com.bellevik.passenger.moudle.city_carpool.address;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellevik.passenger.R;

public class ViewCityAndPlaceInfoSearchTitle extends LinearLayout implements View.OnClickListener {

    public static final int CITY_MODEL = 1;
    public static final int PLACE_MODEL = 2;

    private String currentSelectType = "";
    private TextView cityNameTv;
    private EditText cityNameEt;
    private EditText localeNameEt;

    /**
     * Starts as CITY_MODEL, but the views keep their layout defaults until switchModel is first
     * called.
     */
    private int currentModel = CITY_MODEL;

    ViewCityAndLocaleSearchTitleInterface anInterface;

    public ViewCityAndPlaceInfoSearchTitle(Context context,
                                           ViewCityAndLocaleSearchTitleInterface anInterface) {
        super(context);
        this.anInterface = anInterface;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_city_and_placeinfo_search_title, this, true);

        initView();
    }
    
    private void initView() {

        cityNameTv = (TextView) findViewById(R.id.cityNameTv);
        cityNameTv.setOnClickListener(this);
        cityNameEt = (EditText) findViewById(R.id.cityNameEt);

        localeNameEt = (EditText) findViewById(R.id.localeNameEt);

        TextView cancelBtn = (TextView) findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(this);

        localeNameEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String key = s.toString().trim();

                // Removing the pending message restarts the 300 ms wait on every edit. Typing
                // "abc" quickly therefore sends one search for "abc" instead of three.
                if (mHandler.hasMessages(MSG_SEARCH))
                    mHandler.removeMessages(MSG_SEARCH);

                Message message = new Message();
                message.what = MSG_SEARCH;
                Bundle bundle = new Bundle();
                bundle.putString("key", key);
                message.setData(bundle);

                mHandler.sendMessageDelayed(message, 300);
            }
        });
    }

    /**
     * 切换模式
     *
     * @param model
     */
    public void switchModel(int model) {

        currentModel = model;

        if (currentModel == CITY_MODEL) {

            cityNameEt.setVisibility(View.VISIBLE);
            cityNameTv.setVisibility(View.GONE);

            // Setting the text fires the watcher above, so an empty key can reach
            // onPlaceInputComplete 300 ms later.
            localeNameEt.setText("");
            localeNameEt.setEnabled(false);
        }

        if (currentModel == PLACE_MODEL) {

            cityNameEt.setVisibility(View.GONE);
            // The city label appears only for "fromAddress". With any other select type, including
            // the initial empty string, its visibility is left as it was.
            if (currentSelectType.equals("fromAddress"))
                cityNameTv.setVisibility(View.VISIBLE);

            localeNameEt.setEnabled(true);
        }

        if (anInterface != null)
            anInterface.onModelChange(currentModel);
    }

    public void setCityName(String cityName) {
        cityNameTv.setText(cityName);
    }

    public void setSelectType(String selectType) {
        currentSelectType = selectType;

        if (currentSelectType.equals("fromAddress")) {
            localeNameEt.setHint("请输入出发地点");
        }

        // Destination searches hide both city views whatever the current model. They also ask for
        // the keyboard on the place field 300 ms later.
        if (currentSelectType.equals("toAddress")) {
            cityNameEt.setVisibility(View.GONE);
            cityNameTv.setVisibility(View.GONE);
            localeNameEt.setHint("请输入目的地点");

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(localeNameEt, InputMethodManager.SHOW_FORCED);
                }
            }, 300);
        }
    }

    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(localeNameEt.getWindowToken(), 0);
    }

    /**
     * Tapping the city label returns to city mode. The cancel button is only forwarded to the
     * listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cityNameTv:
                switchModel(CITY_MODEL);
                break;
            case R.id.cancelBtn:
                if (anInterface != null) {
                    anInterface.onCancelClick();
                }
                break;
        }
    }

    /**
     * Callbacks for the host. onPlaceInputComplete gets the trimmed, debounced place text, which
     * may be empty. onModelChange gets the mode after each switchModel call.
     */
    public interface ViewCityAndLocaleSearchTitleInterface {
        void onPlaceInputComplete(String text);
        void onModelChange(int model);
        void onCancelClick();
    }

    private static final int MSG_SEARCH = 0x123;

    /**
     * Field initializers run before the constructor body, so this handler exists before initView
     * attaches the watcher that posts to it. A missing "key" is read as an empty string.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            String key = msg.getData().getString("key", "");
            if (ViewCityAndPlaceInfoSearchTitle.this.anInterface != null) {
                ViewCityAndPlaceInfoSearchTitle.this.anInterface.onPlaceInputComplete(key);
            }
        }
    };
}
