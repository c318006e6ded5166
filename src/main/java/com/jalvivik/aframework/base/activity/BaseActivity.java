/*
 * Every subclass gets the same container layout and an EventBus subscription that lasts from
 * onCreate to onDestroy. Fragments are swapped into R.id.container by replaceContainerFrame.
 * FragmentParam events posted on the default bus reach onReceiveMessageEvent on the main thread;
 * it is empty here so that subclasses can override it.
 */
package com.jalvivik.aframework.base.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.jalvivik.aframework.R;
import com.jalvivik.aframework.base.fragment.FragmentParam;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Activity base: a container layout for fragments, the status bar colour, and the EventBus
 * messages of the app.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        // EventBus refuses to register a class with no @Subscribe method; onReceiveMessageEvent
        // supplies one.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy so that no event reaches an activity that is being
        // torn down.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void replaceContainerFrame(Fragment fragment) {
        // commitAllowingStateLoss lets the swap run even after state has been saved, at the cost
        // of losing that change if the activity is recreated.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
    }

    public void setStatusBarTintResource(int colorRes) {
        getWindow().setStatusBarColor(ContextCompat.getColor(this, colorRes));
    }

    /**
     * Called when the app exits, before the activity finishes.
     */
    public void beforeExitDo() {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMessageEvent(FragmentParam event) {
    }
}
