/*
 * A bottom pop-up panel that inflates its own layout, binds a title, a cancel button, an ok button
 * and a content container, and slides itself in or out from the bottom. Only the two-argument
 * constructor inflates the layout and binds the views; the other two leave every view field unset.
 * Both buttons lead to hidePopupButtomWindow, and cancelAction and okAction are public, so each
 * tap only runs that slide-out.
 */
package com.bellevik.passenger.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellevik.passenger.R;
import com.bellevik.passenger.utils.CustomerAnimationUitl;
import com.jalvivik.aframework.util.DisplayUtil;

/**
 * 底部弹出窗
 *
 */
public class PopupBottomWidow extends LinearLayout {
    private TextView cancelBtn , okBtn , title;
    public RelativeLayout contentLayout;

    /**
     * Leaves the child views unbound; only the attrs constructor inflates the layout.
     */
    public PopupBottomWidow(Context context) {
        super(context);
    }

    public PopupBottomWidow(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates popup_bottom_window as children of this LinearLayout, so the findViewById calls
        // below search that inflated tree.
        LayoutInflater.from(context).inflate(R.layout.popup_bottom_window, this);
        cancelBtn = (TextView)findViewById(R.id.popup_bottom_cancel_btn);
        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAction();
            }
        });
        okBtn = (TextView)findViewById(R.id.popup_bottom_ok_btn);
        okBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                okAction();
            }
        });

        title = (TextView)findViewById(R.id.popup_bottom_title);
        // Public so that outside code can place its own views inside the panel body.
        contentLayout = (RelativeLayout)findViewById(R.id.popup_bottom_content_container);
    }

    public PopupBottomWidow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /***************************************************************************************
     *  Function
     ***************************************************************************************/
    public void setPopupTitle(String s) {
        // Needs the view to have been built with the attrs constructor, since title is only
        // assigned there.
        title.setText(s);
    }

    /***************************************************************************************
     *  Action
     ***************************************************************************************/
    public void cancelAction() {
        hidePopupButtomWindow();
    }

    public void okAction() {
        hidePopupButtomWindow();
    }

    /***************************************************************************************
     *  UI Method
     ***************************************************************************************/
    public void showPopupButtomWindow(){
        // Slides the panel in from the bottom over 250 dp, converted to pixels for the current
        // screen density.
        CustomerAnimationUitl.slide_in_bottom(this, DisplayUtil.dip2px(getContext(), 250), -1);
    }

    public void hidePopupButtomWindow(){
        // Mirrors the show animation with the same 250 dp distance so the panel leaves along the
        // path it entered.
        CustomerAnimationUitl.slide_out_bottom(this, DisplayUtil.dip2px(getContext(), 250), -1);
    }
}
