package com.zenvemex.iyc.activity.base;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the screens with an action bar.
 */
public abstract class BaseActionBarActivity extends AppCompatActivity {
}
