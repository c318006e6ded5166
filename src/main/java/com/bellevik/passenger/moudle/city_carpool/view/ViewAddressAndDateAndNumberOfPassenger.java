/*
 * Compound view for the carpool booking form, showing origin, destination, planned time, passenger
 * count and carried items. The address setters first write the choice into CityCarpoolManager and
 * then update the text. Taps on the four sections go to the manager as named steps, so the manager
 * decides which selector opens. Call setManager before any address setter or click. The child
 * views exist only when the two-argument constructor, the one used for XML inflation, creates this
 * view.
 */
package com.bellevik.passenger.moudle.city_carpool.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bellevik.passenger.R;
import com.bellevik.passenger.moudle.city_carpool.CityCarpoolManager;
import com.bellevik.passenger.utils.DateFormatUtil;
import com.jalvivik.aframework.model.PlaceInfo;
import com.jalvivik.aframework.util.StringUtil;

import java.util.Calendar;

public class ViewAddressAndDateAndNumberOfPassenger extends LinearLayout implements View.OnClickListener {

    LinearLayout fromBtn;
    LinearLayout toBtn;
    LinearLayout plainTimeAndNumberOfPassengerAndCarryLayout;
    LinearLayout plainTimeBtn;
    LinearLayout numberOfPassengerAndCarryBtn;
    TextView fromAddressTv;
    TextView toAddressTv;
    TextView plainTimeTv;
    TextView numberOfPassengerTv;
    ImageView carryPetIv;
    ImageView carryKidIv;
    ImageView carryLuggageIv;
    private CityCarpoolManager manager;

    public ViewAddressAndDateAndNumberOfPassenger(Context context) {
        super(context);
    }

    public ViewAddressAndDateAndNumberOfPassenger(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        // attachToRoot is true, so the inflated children are added to this layout and initView can
        // find them by id.
        inflater.inflate(R.layout.view_address_and_date_and_number_of_passenger, this, true);
        initView();
    }

    public ViewAddressAndDateAndNumberOfPassenger(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setManager(CityCarpoolManager manager) {
        this.manager = manager;
    }

    private void initView() {
        fromBtn = (LinearLayout) findViewById(R.id.fromBtn);
        toBtn = (LinearLayout) findViewById(R.id.toBtn);
        plainTimeAndNumberOfPassengerAndCarryLayout = (LinearLayout) findViewById(R.id.plainTimeAndNumberOfPassengerAndCarryLayout);
        plainTimeBtn = (LinearLayout) findViewById(R.id.plainTimeBtn);
        numberOfPassengerAndCarryBtn = (LinearLayout) findViewById(R.id.numberOfPassengerAndCarryBtn);
        fromAddressTv = (TextView) findViewById(R.id.fromAddressTv);
        toAddressTv = (TextView) findViewById(R.id.toAddressTv);
        plainTimeTv = (TextView) findViewById(R.id.plainTimeTv);
        numberOfPassengerTv = (TextView) findViewById(R.id.numberOfPassengerTv);
        carryKidIv = (ImageView) findViewById(R.id.carryKidIv);
        carryPetIv = (ImageView) findViewById(R.id.carryPetIv);
        carryLuggageIv = (ImageView) findViewById(R.id.carryLuggageIv);
        fromBtn.setOnClickListener(this);
        toBtn.setOnClickListener(this);
        plainTimeBtn.setOnClickListener(this);
        numberOfPassengerAndCarryBtn.setOnClickListener(this);
    }

    public void setFromAddress(PlaceInfo placeInfo, String fcCode, String fcName, String serviceId) {
        // The manager is updated first, so the destination code read below reflects the order
        // after the new origin is stored.
        manager.setTravelOrderFcParams(placeInfo, fcCode, fcName, serviceId);
        if (placeInfo == null) {
            fromAddressTv.setText("你从哪里出发？");
        } else {
            // A destination already chosen with a different city code is cleared. For example,
            // destination code A with new origin code B resets the destination text and its
            // manager fields, while equal codes keep the destination.
            if (!StringUtil.isBlank(manager.getTravelOrder().getTcCode())) {
                if (!manager.getTravelOrder().getTcCode().equals(fcCode)) {
                    setToAddress(null, null, null);
                }
            }
            fromAddressTv.setText(placeInfo.getName());
        }
    }

    public void setToAddress(PlaceInfo placeInfo, String tcCode, String tcName) {
        // Clearing with null restores the prompt text but leaves the time and passenger row
        // visible; only resetView hides that row.
        manager.setTravelOrderTcParams(placeInfo, tcCode, tcName);
        if (placeInfo == null) {
            toAddressTv.setText("你要到哪里去？");
        } else {
            toAddressTv.setText(placeInfo.getName());
            // The time and passenger row appears only once a destination has been chosen.
            plainTimeAndNumberOfPassengerAndCarryLayout.setVisibility(VISIBLE);
        }
    }


    /**
     * Changes only the origin label; the manager's order is not touched.
     */
    public void showLoactionText(String text) {
        fromAddressTv.setText(text);
    }

    /**
     * A null time shows the prompt when isReset is true and the immediate-departure label
     * otherwise; any other time is formatted by DateFormatUtil.
     */
    public void setPlainTime(Calendar time, boolean isReset) {
        if (time == null) {
            if (isReset) {
                plainTimeTv.setText("出行时间？");
            } else {
                plainTimeTv.setText("立即出行");
            }
        } else {
            plainTimeTv.setText(DateFormatUtil.formatPlanTime(time.getTime()));
        }
    }

    public void setNumberOfPassengerAndCarry(int numberOfPassenger, JSONObject carry) {
        // 0 means no count has been chosen yet, so no carry icon is shown.
        if (numberOfPassenger == 0) {
            numberOfPassengerTv.setText("乘车人数?");
            carryKidIv.setVisibility(GONE);
            carryPetIv.setVisibility(GONE);
            carryLuggageIv.setVisibility(GONE);
        } else {
            numberOfPassengerTv.setText(numberOfPassenger + "人");
            if (carry == null) {
                carryKidIv.setVisibility(GONE);
                carryPetIv.setVisibility(GONE);
                carryLuggageIv.setVisibility(GONE);
            } else {
                // Each icon is hidden first and shown only when its flag is true, so no icon from
                // an earlier call stays visible.
                carryLuggageIv.setVisibility(GONE);
                if (carry.getBoolean("luggage")) {
                    carryLuggageIv.setVisibility(VISIBLE);
                }
                carryPetIv.setVisibility(GONE);
                if (carry.getBoolean("pet")) {
                    carryPetIv.setVisibility(VISIBLE);
                }
                carryKidIv.setVisibility(GONE);
                if (carry.getBoolean("kid")) {
                    carryKidIv.setVisibility(VISIBLE);
                }
            }
        }
    }

    public void resetView() {
        // Hides the time and passenger row first, because clearing the destination alone does not
        // hide it. Then every field is reset through its setter, so the manager's order is cleared
        // as well.
        plainTimeAndNumberOfPassengerAndCarryLayout.setVisibility(GONE);
        setFromAddress(null, null, null, null);
        setToAddress(null, null, null);
        setPlainTime(null, true);
        setNumberOfPassengerAndCarry(0, null);
    }

    @Override
    public void onClick(View v) {
        // Each section only names a step, and the manager carries it out.
        switch (v.getId()) {
            case R.id.fromBtn:
                manager.doOneProcessByName(CityCarpoolManager.FROM_ADDRESS_SELECTED_STEP);
                break;
            case R.id.toBtn:
                manager.doOneProcessByName(CityCarpoolManager.TO_ADDRESS_SELECTED_STEP);
                break;
            case R.id.plainTimeBtn:
                manager.doOneProcessByName(CityCarpoolManager.PLAINTIME_SELECTED_STEP);
                break;
            case R.id.numberOfPassengerAndCarryBtn:
                manager.doOneProcessByName(CityCarpoolManager.NUMBER_OF_PASSENGER_SELECTED_STEP);
                break;
        }
    }
}
