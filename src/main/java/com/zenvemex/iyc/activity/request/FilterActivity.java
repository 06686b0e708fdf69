/*
 * Shows the request filter screen: a vertically stacked RecyclerView whose rows come from the
 * external FilterAdapter, bound to this activity, under a toolbar titled with the filter editor
 * string.
 */
package com.zenvemex.iyc.activity.request;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.adapter.filter_recicler.FilterAdapter;
import com.zenvemex.iyc.util.Utils;

public class FilterActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        Utils.setToolbarTitleAndFontColor(this, getString(R.string.title_request_filter_editor));

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.filter_recycler_view);

        // A RecyclerView lays out nothing until it has a layout manager, so it is set before the
        // adapter is attached.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        recyclerView.setAdapter(new FilterAdapter(this));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Title and home items both go back and report the event as handled; any other item goes
        // to the superclass.
        switch (item.getItemId()) {
            case android.R.id.title:
                onBackPressed();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
