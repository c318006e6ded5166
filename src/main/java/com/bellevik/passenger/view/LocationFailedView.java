/*
 * Inline panel inflated into this LinearLayout. It shows the customer service hotline from
 * Settings with a button that dials that number through CommonUtils.turnCall.
 */
package com.bellevik.passenger.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellevik.passenger.R;
import com.bellevik.passenger.utils.CommonUtils;
import com.bellevik.passenger.utils.config.Settings;

public class LocationFailedView extends LinearLayout {

    private Context mContext;

    public LocationFailedView(Context context) {
        super(context);
    }

    /**
     * Only this constructor inflates the layout and wires the views; the other two leave the panel
     * empty and mContext null.
     */
    public LocationFailedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_location_failed,
                this, true);

        initView();
    }

    public LocationFailedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void initView() {
        TextView customerServiceTel = (TextView) findViewById(R.id.customer_service_tel);
        customerServiceTel.setText("客服热线：" + Settings.getInstance().getServiceTel());

        Button callBtn = (Button) findViewById(R.id.call_btn);
        callBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is read from Settings again at tap time, not taken from the label.
                CommonUtils.turnCall(getContext(), Settings.getInstance().getServiceTel());
            }
        });
    }
}
