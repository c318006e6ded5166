/*
 * A RelativeLayout built in code, with three parts. A left TextView is pinned to the left edge, a
 * single-line title is centred, and a horizontal LinearLayout of actions is pinned to the right.
 * Each action becomes a TextView when it has text, or otherwise an ImageView of its drawable. The
 * view is tagged with the Action so getViewByAction can find it later. mTextColor keeps the
 * current text colour, so text actions added after setColor match the rest of the bar.
 */
package com.jalvivik.aframework.widget.titleBar;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A title bar: a left button (text and image), the title in the middle and actions on the right,
 * each shown as its text or, without one, as its icon.
 */
public class AmcTitleBar extends RelativeLayout {

    public interface Action {
        String getText();

        int getDrawable();

        void performAction(View view);
    }

    private TextView mLeftText;
    private TextView mTitleText;
    private LinearLayout mActions;
    /**
     * This is the colour given to text actions created later; it stays white until setColor
     * changes it.
     */
    private int mTextColor = Color.WHITE;

    public AmcTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This converts 12dp to pixels; at density 2.0 it is 24 px.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);

        mLeftText = new TextView(context);
        mLeftText.setGravity(Gravity.CENTER_VERTICAL);
        mLeftText.setPadding(padding, 0, padding, 0);
        LayoutParams left = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        left.addRule(ALIGN_PARENT_LEFT);
        addView(mLeftText, left);

        mTitleText = new TextView(context);
        mTitleText.setTextSize(17);
        mTitleText.setSingleLine(true);
        mTitleText.setEllipsize(TextUtils.TruncateAt.END);
        // Together with single line and end ellipsis, this cuts titles longer than about ten
        // characters with an ellipsis and keeps the centred title narrow.
        mTitleText.setMaxEms(10);
        LayoutParams title = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        title.addRule(CENTER_IN_PARENT);
        addView(mTitleText, title);

        mActions = new LinearLayout(context);
        mActions.setPadding(0, 0, padding, 0);
        LayoutParams right = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        right.addRule(ALIGN_PARENT_RIGHT);
        addView(mActions, right);
    }

    public void setColor(int backgroundColor, int textColor) {
        mTextColor = textColor;
        setBackgroundColor(backgroundColor);
        mLeftText.setTextColor(textColor);
        mTitleText.setTextColor(textColor);
        // Only text actions are recoloured; image actions keep their drawable's own colours.
        for (int i = 0; i < mActions.getChildCount(); i++) {
            if (mActions.getChildAt(i) instanceof TextView) {
                ((TextView) mActions.getChildAt(i)).setTextColor(textColor);
            }
        }
    }

    public void setColor(String backgroundColor, String textColor) {
        // Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB". It throws
        // IllegalArgumentException on anything it cannot parse.
        setColor(Color.parseColor(backgroundColor), Color.parseColor(textColor));
    }

    public void setLeftText(String text) {
        mLeftText.setText(text);
    }

    public void setLeftImageResource(int resId) {
        // The image is drawn to the left of the left text inside the same TextView, so text and
        // image share one click listener.
        mLeftText.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
    }

    public void setLeftClickListener(View.OnClickListener listener) {
        mLeftText.setOnClickListener(listener);
    }

    public void setTitle(String title) {
        mTitleText.setText(title);
    }

    public void addAction(Action action) {
        mActions.addView(createActionView(action));
    }

    public void addActionFirstIndex(Action action) {
        // Index 0 puts this action leftmost among the actions, the farthest from the right edge.
        mActions.addView(createActionView(action), 0);
    }

    public View getViewByAction(Action action) {
        // This matches by tag, which createActionView sets to the action itself; it returns null
        // for an action that was never added.
        return mActions.findViewWithTag(action);
    }

    private View createActionView(final Action action) {
        View view;
        // Null or empty text falls back to the icon, so getDrawable is read only when getText has
        // nothing.
        if (!TextUtils.isEmpty(action.getText())) {
            TextView text = new TextView(getContext());
            text.setText(action.getText());
            text.setTextColor(mTextColor);
            text.setGravity(Gravity.CENTER_VERTICAL);
            view = text;
        } else {
            ImageView image = new ImageView(getContext());
            image.setImageResource(action.getDrawable());
            view = image;
        }
        // This is half the left button's padding: 12dp there gives 6dp on each side of every
        // action.
        int padding = mLeftText.getPaddingLeft() / 2;
        view.setPadding(padding, 0, padding, 0);
        view.setTag(action);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.performAction(v);
            }
        });
        return view;
    }
}
