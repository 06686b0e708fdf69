package com.zenvemex.iyc.activity.news;

import android.os.Bundle;
import android.widget.ListView;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.adapter.NewsCategoriesAdapter2;
import com.zenvemex.iyc.model.database.entity.NewsCategory;
import com.zenvemex.iyc.util.Utils;

/**
 * Every news category of the jurisdiction; a tap subscribes to it or unsubscribes from it.
 */
public class NewsCategoriesActivity extends BaseActionBarActivity {

    /**
     * Set when a subscription was toggled; the news grid reads and resets it.
     */
    public static boolean changed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_categories);
        Utils.setToolbarTitleAndFontColor(this, getString(R.string.title_news_categories));

        ListView listView = (ListView) findViewById(R.id.listViewNewsCategories);
        listView.setAdapter(new NewsCategoriesAdapter2(this,
                NewsCategory.getNewsCategoriesWithJurisdictionId(ApplicationController.getCurrentJurisdiction().getJurisdiction_id())));

        setResult(RESULT_OK);
    }
}
