/*
 * Full-screen, untitled dialog with a text box for a complaint, sliding in from the bottom on
 * showPicker and sliding out before it dismisses on hidePicker. Submitting trims the text and, if
 * it is not blank, passes it to the registered listener; blank text shows a warning toast instead.
 * Views are looked up in onCreate, which runs on the first show, so hidePicker and the click
 * handling depend on the dialog having been shown. Submitting does not close the dialog; the
 * caller has to call hidePicker.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bellevik.passenger.R;
import com.jalvivik.aframework.util.StringUtil;
import com.jalvivik.aframework.widget.toasty.ToastyUtil;

public class ComplainDialog extends Dialog implements View.OnClickListener
{
    Context mContext;

    TextView cancelBtn;

    EditText complainEt;

    Button complainBtn;

    /**
     * Receives the trimmed complaint text, and only after it has passed the blank check.
     */
    public interface OkClickListener
    {
        void onOkClick(String content);
    }

    private OkClickListener onOkClickListener = null;

    View rootView;

    public void setOnOkClickListener(OkClickListener onOkClickListener)
    {
        this.onOkClickListener = onOkClickListener;
    }

    public ComplainDialog(Context context)
    {
        super(context);

        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before content is added, so this comes
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent background together with the match_parent layout below lets the inflated
        // layout fill the whole screen.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.view_dialog_complain, null);
        setContentView(rootView);

        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        initView();
    }

    private void initView()
    {
        cancelBtn = (TextView) findViewById(R.id.cancelBtn);
        complainEt = (EditText) findViewById(R.id.complainEt);
        complainBtn = (Button) findViewById(R.id.complainBtn);

        cancelBtn.setOnClickListener(this);
        complainBtn.setOnClickListener(this);
    }

    public void showPicker()
    {
        show();
        // onCreate runs during the first show, so rootView is only non-null once show has been
        // called.
        rootView.setAnimation(AnimationUtils.loadAnimation(mContext,R.anim.pop_bottom));
    }

    public void hidePicker()
    {
        // Hides the keyboard and clears the text, so a dialog that is shown again opens empty.
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(complainEt.getWindowToken(), 0);
        complainEt.setText("");

        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.hide_bottom);
        rootView.startAnimation(animation);

        // dismiss waits for the end of the slide-out, so the dialog stays on screen for the length
        // of the animation.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
    }

    private void cancelAction()
    {
        hidePicker();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.cancelBtn:
                cancelAction();
                break;

            case R.id.complainBtn:
                // Example: "   " trims to empty, so the warning is shown, the listener is not
                // called and the dialog stays open.
                if (StringUtil.isBlank(complainEt.getText().toString().trim())) {
                    ToastyUtil.showWarning("请输入投诉内容");
                    return;
                }
                if (onOkClickListener != null) {
                    onOkClickListener.onOkClick(complainEt.getText().toString().trim());
                }
                break;
        }
    }


}
