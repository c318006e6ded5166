/*
 * Draws the image clipped to a circle centred in the view, with a diameter equal to the shorter
 * side. Centre-crop scaling fills that circle without distortion. The two size setters convert dp
 * to pixels and write the result into the view's existing layout params, so the view must already
 * have layout params.
 */
package com.jalvivik.aframework.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An image shown in a circle, e.g. a head photo.
 */
public class CircleImageView extends ImageView {

    private final Path circle = new Path();

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    /** The height, in dp. */
    public void setImgHeight(int dp) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Density is multiplied in and the result truncated, so 48 dp at density 2.75 becomes 132
        // px.
        params.height = (int) (dp * getResources().getDisplayMetrics().density);
        setLayoutParams(params);
    }

    /** The width, in dp. */
    public void setImgWidth(int dp) {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = (int) (dp * getResources().getDisplayMetrics().density);
        setLayoutParams(params);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is rebuilt on every draw because the view's size can change between draws.
        circle.reset();
        circle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // Saving and restoring around the clip limits it to what super draws.
        canvas.save();
        canvas.clipPath(circle);
        super.onDraw(canvas);
        canvas.restore();
    }
}
