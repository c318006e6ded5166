/*
 * Tracks live activities through lifecycle callbacks: each created activity is appended and
 * removed again when destroyed, so the tail of the list is the newest one still alive. The single
 * shared instance only fills once it is registered with the Application, which BaseApplication
 * does in onCreate. Callers then read the current activity, finish it, or finish them all.
 */
package com.jalvivik.aframework.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.jalvivik.aframework.base.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app's activities in the order they were created; the last one is the current one.
 */
public class MyActivityManager implements Application.ActivityLifecycleCallbacks {

    private static MyActivityManager ourInstance = new MyActivityManager();

    private final List<Activity> activities = new ArrayList<>();

    public static MyActivityManager getInstance() {
        return ourInstance;
    }

    public Activity currentActivity() {
        // Gives null before any activity is created and after all have been destroyed.
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    public void finishActivity() {
        Activity activity = currentActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Ends every activity; a BaseActivity does its beforeExitDo first.
     */
    public void AppExit(Context context) {
        // Iterates over a copy, so removals made by onActivityDestroyed cannot disturb the loop
        // while it is running.
        for (Activity activity : new ArrayList<>(activities)) {
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).beforeExitDo();
            }
            // Runs after beforeExitDo, so a subclass's exit work happens while its activity is
            // still unfinished.
            activity.finish();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
