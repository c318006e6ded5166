/*
 * Builds its own view: a hidden content frame beneath a centred progress bar, so the spinner shows
 * first. After the activity is created it calls obtainData. A subclass then gives its view through
 * setContentView and reveals it with setContentShown(true), which also hides the spinner. Both of
 * those methods use views made in onCreateView, so calling them before that throws.
 */
package com.jalvivik.aframework.base.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A fragment that shows a progress spinner until its content is shown. Subclasses set their
 * content with setContentView and load their data in obtainData.
 */
public abstract class ProgressFragmentEx extends BaseFragment {

    private FrameLayout contentContainer;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        contentContainer = new FrameLayout(inflater.getContext());
        // Hidden from the start, so only the spinner shows until setContentShown(true).
        contentContainer.setVisibility(View.GONE);
        root.addView(contentContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(inflater.getContext());
        root.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after the views exist, so obtainData may call setContentView right away.
        obtainData();
    }

    public void setContentView(View view) {
        // Clears the frame first, so repeated calls keep one content view instead of stacking
        // them.
        contentContainer.removeAllViews();
        contentContainer.addView(view);
    }

    public void setContentShown(boolean shown) {
        contentContainer.setVisibility(shown ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(shown ? View.GONE : View.VISIBLE);
    }

    public abstract void obtainData();
}
