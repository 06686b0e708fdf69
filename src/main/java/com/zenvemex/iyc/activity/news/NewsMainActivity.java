package com.zenvemex.iyc.activity.news;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.GridView;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.adapter.NewsGridAdapter;
import com.zenvemex.iyc.model.database.entity.Jurisdiction;
import com.zenvemex.iyc.model.database.entity.NewsCategory;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.service.JurisdictionService;
import com.zenvemex.iyc.service.NewsService;
import com.zenvemex.iyc.service.ServiceUtils;
import com.zenvemex.iyc.util.Utils;

/**
 * Grid of the jurisdiction's subscribed news categories, each with its latest entry.
 */
public class NewsMainActivity extends BaseActionBarActivity {

    public static final int REQUEST_CATEGORIES = 1005;

    private GridView gridView;
    private NewsGridAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_main);
        Utils.setToolbarTitleAndFontColor(this, getString(R.string.title_news));

        gridView = (GridView) findViewById(R.id.gridViewNews);

        JurisdictionService.loadNewsCategories(new ServiceUtils.CompletionHandlerWithError() {
            @Override
            public void call(boolean finishedOk, GsonOpen010Error error) {
                // Stored categories are shown even when the load fails. The grid is built only
                // once.
                if (adapter == null) {
                    Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();
                    adapter = new NewsGridAdapter(NewsMainActivity.this,
                            jurisdiction.getSubscribedNewsCategory(),
                            NewsCategory.getNewsCategoriesWithJurisdictionId(jurisdiction.getJurisdiction_id()).size());
                    gridView.setAdapter(adapter);
                    updateNews();
                }
            }
        });
    }

    /**
     * Reloads the RSS sources of the subscribed categories that are more than 30 minutes old.
     */
    private void updateNews() {
        NewsService.updateNewsCategoriesForCurrentJurisdiction(true, new ServiceUtils.CompletionHandlerWithError() {
            @Override
            public void call(boolean finishedOk, GsonOpen010Error error) {
                refreshGrid();
                afterSourceDownloads(new Runnable() {
                    @Override
                    public void run() {
                        refreshGrid();
                    }
                });
            }
        });
    }

    /**
     * Runs on the main thread once the source downloads NewsService has launched are done: they
     * were queued on AsyncTask's serial executor, so a task queued now runs after all of them.
     */
    static void afterSourceDownloads(final Runnable refresh) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }

            @Override
            protected void onPostExecute(Void nothing) {
                refresh.run();
            }
        }.execute();
    }

    private void refreshGrid() {
        adapter.refresh(ApplicationController.getCurrentJurisdiction().getSubscribedNewsCategory());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CATEGORIES && NewsCategoriesActivity.changed) {
            NewsCategoriesActivity.changed = false;
            refreshGrid();
            updateNews();
        }
    }
}
