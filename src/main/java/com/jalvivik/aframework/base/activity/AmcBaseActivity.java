package com.jalvivik.aframework.base.activity;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the framework's plain activities, which lay themselves out.
 */
public class AmcBaseActivity extends FragmentActivity {
}
