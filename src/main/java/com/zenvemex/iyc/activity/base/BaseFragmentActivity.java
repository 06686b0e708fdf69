package com.zenvemex.iyc.activity.base;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the screens that host support fragments without an action bar.
 */
public abstract class BaseFragmentActivity extends FragmentActivity {
}
