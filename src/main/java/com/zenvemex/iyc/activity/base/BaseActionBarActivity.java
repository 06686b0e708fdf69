package com.zenvemex.iyc.activity.base;

import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Base of the screens with an action bar: its title and home button close the screen.
 */
public abstract class BaseActionBarActivity extends AppCompatActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.title:
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
