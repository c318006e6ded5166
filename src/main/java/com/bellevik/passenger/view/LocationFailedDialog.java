/*
 * Full-screen transparent dialog for a failed location fix that slides in from the bottom on
 * showDialog. It slides out before dismissing when a tap lands anywhere on its root view.
 */
package com.bellevik.passenger.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.bellevik.passenger.R;

/**
 * 定位失败对话框
 */
public class LocationFailedDialog extends Dialog  {
    Context mContext;

    View rootView;

    public LocationFailedDialog(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView; the transparent, MATCH_PARENT window lets the layout
        // fill the screen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        rootView = ((LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.view_dialog_location_failed, null);
        setContentView(rootView);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        initView();
    }

    private void initView() {
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDialog();
            }
        });
    }

    /**
     * show() comes first because on the first call it runs onCreate, which sets rootView.
     */
    public void showDialog() {
        show();
        rootView.setAnimation(AnimationUtils.loadAnimation(mContext,
                R.anim.pop_bottom));
    }

    /**
     * Dismiss waits for hide_bottom to end. rootView is set only once the dialog has been shown,
     * so this needs a prior showDialog.
     */
    public void hideDialog() {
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

}
