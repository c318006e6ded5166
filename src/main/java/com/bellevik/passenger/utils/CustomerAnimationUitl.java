/*
 * Six static slide animations that fade a view while moving it along one axis. Each method builds
 * an AnimationSet from an alpha and a translate animation, sets a duration, attaches a listener
 * that changes the view's visibility, and starts the set on the view. The "in" methods fade from 0
 * to 1 and move from an offset back to the view's own place. The "out" methods do the reverse and
 * set the view GONE when they end. A time of -1 keeps the 500 ms default.
 */
package com.bellevik.passenger.utils;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * 动画公用方法
 */
public class CustomerAnimationUitl {
    /**
     * 综合的View向上的跳入影藏进入动画
     */
    public static void slide_in_top(final View view, float offset_Y, long time) {
        AnimationSet as = new AnimationSet(true);
        AlphaAnimation aa = new AlphaAnimation(0, 1);
        aa.setInterpolator(new AccelerateDecelerateInterpolator());
        as.addAnimation(aa);
        // The four floats are pixel deltas from the view's own position; a start Y of -offset_Y
        // puts the view above its place, so an offset of 200 starts it 200 px higher and slides it
        // down to 0.
        TranslateAnimation ta = new TranslateAnimation(0, 0, -offset_Y, 0);
        ta.setInterpolator(new LinearInterpolator());
        as.addAnimation(ta);
        // 500 ms is the default; any time other than -1, including 0, replaces it.
        as.setDuration(500);
        if (time != -1) {
            as.setDuration(time);
        }
        as.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
                // The view is made visible as soon as the animation starts, so the fade-in shows
                // even if the view was hidden or gone before.
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
            }
        });
        // A view animation only changes how the view is drawn; its layout position and visibility
        // stay as they were unless the listener changes them.
        view.startAnimation(as);
    }

    /**
     * 综合的View向上的跳出影藏退出动画
     */
    public static void slide_out_top(final View view, float offset_Y, long time) {
        AnimationSet as = new AnimationSet(true);
        AlphaAnimation aa = new AlphaAnimation(1, 0);
        aa.setInterpolator(new AccelerateInterpolator());
        as.addAnimation(aa);
        // Moves from the view's place to offset_Y pixels above it.
        TranslateAnimation ta = new TranslateAnimation(0, 0, 0, -offset_Y);
        ta.setInterpolator(new LinearInterpolator());
        as.addAnimation(ta);
        as.setDuration(500);
        as.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE is set after the fade finishes so the view stops taking layout space; a
                // view animation does not keep its end state, so without this the view would
                // reappear when it ends.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Here the duration is set after the listener; either order works as long as it comes
        // before startAnimation.
        if (time != -1) {
            as.setDuration(time);
        }

        view.startAnimation(as);
    }

    /**
     * 综合的View向下的跳入影藏进入动画
     */
    public static void slide_in_bottom(final View view, float offset_Y, long time) {
        AnimationSet as = new AnimationSet(true);
        AlphaAnimation aa = new AlphaAnimation(0, 1);
        aa.setInterpolator(new AccelerateDecelerateInterpolator());
        as.addAnimation(aa);
        // A positive offset_Y starts the view below its place, so 300 starts it 300 px lower and
        // slides it up.
        TranslateAnimation ta = new TranslateAnimation(0, 0, offset_Y, 0);
        ta.setInterpolator(new LinearInterpolator());
        as.addAnimation(ta);
        as.setDuration(500);
        if (time != -1) {
            as.setDuration(time);
        }
        as.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
            }
        });
        view.startAnimation(as);
    }

    /**
     * 综合的View向下的跳出影藏退出动画
     */
    public static void slide_out_bottom(final View view, float offset_Y, long time) {
        AnimationSet as = new AnimationSet(true);
        AlphaAnimation aa = new AlphaAnimation(1, 0);
        aa.setInterpolator(new AccelerateInterpolator());
        as.addAnimation(aa);
        // Ends offset_Y pixels below the view's place; a negative value would move it up instead.
        TranslateAnimation ta = new TranslateAnimation(0, 0, 0, offset_Y);
        ta.setInterpolator(new LinearInterpolator());
        as.addAnimation(ta);
        as.setDuration(500);
        as.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        if (time != -1) {
            as.setDuration(time);
        }

        view.startAnimation(as);
    }

    /**
     * 综合的View向右的跳入影藏进入动画
     */
    public static void slide_in_right(final View view, float offset_X, long time) {
        AnimationSet as = new AnimationSet(true);
        AlphaAnimation aa = new AlphaAnimation(0, 1);
        // Unlike the vertical entry methods, this fade-in uses an accelerating interpolator.
        aa.setInterpolator(new AccelerateInterpolator());
        as.addAnimation(aa);
        // A positive offset_X starts the view to the right of its place and slides it left to its
        // own position.
        TranslateAnimation ta = new TranslateAnimation(offset_X, 0, 0, 0);
        ta.setInterpolator(new LinearInterpolator());
        as.addAnimation(ta);
        as.setDuration(500);
        as.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Here the view is made VISIBLE when the animation ends, not when it starts as in
                // the vertical entry methods.
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        if (time != -1) {
            as.setDuration(time);
        }
        view.startAnimation(as);
    }

    /**
     * 综合的View向右的跳出影藏退出动画
     */
    public static void slide_out_right(final View view, float offset_X, long time) {
        AnimationSet as = new AnimationSet(true);
        AlphaAnimation aa = new AlphaAnimation(1, 0);
        aa.setInterpolator(new AccelerateInterpolator());
        as.addAnimation(aa);
        // Moves from the view's place to offset_X pixels to its right when offset_X is positive.
        TranslateAnimation ta = new TranslateAnimation(0, offset_X, 0, 0);
        ta.setInterpolator(new LinearInterpolator());
        as.addAnimation(ta);
        as.setDuration(500);
        as.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE is set on end so the view leaves the layout once it has slid off.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        if (time != -1) {
            as.setDuration(time);
        }

        view.startAnimation(as);
    }
}
