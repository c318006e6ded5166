/*
 * Stacks a full-size, centre-cropped image under a skip label pinned to the top-right corner. One
 * listener receives both kinds of tap: the skip label reports onSkipClick, and the image reports
 * onAdClick with the target given to setAd. The image has no click handler until setAd is called,
 * so it does not respond before then.
 */
package com.jalvivik.aframework.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvivik.aframework.R;

import org.xutils.x;

/**
 * The splash screen's ad: the ad image, which opens its target when tapped, and a skip button.
 */
public class WelcomeAdView extends FrameLayout {

    private final ImageView adImage;
    private OnWelcomeAdInterface listener;

    public WelcomeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        adImage = new ImageView(context);
        adImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(adImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        TextView skip = new TextView(context);
        // The id lets code outside this view find the skip label, as the splash test does.
        skip.setId(R.id.adSkip);
        skip.setText("跳过");
        skip.setTextColor(getResources().getColor(R.color.res_white));
        skip.setBackgroundColor(getResources().getColor(R.color.res_text_assistant));
        // Padding and margins here are raw pixels, not dp, so their size on screen shrinks as
        // density rises.
        skip.setPadding(24, 12, 24, 12);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        params.setMargins(0, 48, 48, 0);
        addView(skip, params);
        skip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A skip tap made before any listener is set does nothing.
                if (listener != null) {
                    listener.onSkipClick();
                }
            }
        });
    }

    public void setOnSkipClickListener(OnWelcomeAdInterface listener) {
        this.listener = listener;
    }

    public void setAd(String imgUrl, final String target) {
        // The xUtils image loader fetches the url and shows it in the image view.
        x.image().bind(adImage, imgUrl);
        // Each call replaces the click handler, so the target from the latest call is the one
        // reported.
        adImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClick(target);
                }
            }
        });
    }

    public interface OnWelcomeAdInterface {
        void onSkipClick();

        void onAdClick(String target);
    }
}
