/*
 * Checks that NewsService's refresh of subscribed sources skips a source whose stored reload time
 * falls in the last 30 minutes. After the news categories are loaded, one refresh stores the city
 * entry. The test then deletes that source's entries straight from SQLite and refreshes again,
 * then back-dates the source's reload time and refreshes a third time. Each refresh goes through
 * reloadSubscribedSources, which waits on AsyncTask's serial queue.
 */
package com.zenvemex.iyc.service;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.TestSupport;
import com.zenvemex.iyc.model.database.entity.NewsEntry;
import com.zenvemex.iyc.model.database.entity.NewsSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The news refresh skips sources reloaded in the last 30 minutes.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsSourceReloadTest {

    @Test
    public void sourcesReloadedWithin30MinutesAreSkipped() throws Exception {
        TestSupport.startServer();
        TestSupport.loadJurisdiction();
        // The success flag of this call is not checked; the assertions below only look at the
        // stored entries.
        TestSupport.call(handler -> JurisdictionService.loadNewsCategories(handler));
        reloadSubscribedSources();
        assertEquals("New cycle lanes open", NewsEntry.getLastNewsEntry("news-city").getTitle());

        // The stored entries are dropped; a reload right after fetches nothing.
        SQLiteDatabase db = ApplicationController.getDatabaseInstance();
        // Only the entries are deleted and the source's reload time is kept, so the 30-minute skip
        // is all that stands between the next refresh and new rows.
        db.delete(NewsEntry.TABLE_NAME, NewsEntry.COLUMN_SOURCE_ID + " = ?", new String[]{"src-city"});
        reloadSubscribedSources();
        assertNull(NewsEntry.getLastNewsEntry("news-city"));

        // 31 minutes later the source is fetched again.
        ContentValues values = new ContentValues();
        // 31 * 60000 is 1,860,000 ms, one minute past the 30-minute window, so the next refresh
        // counts the source as stale.
        values.put(NewsSource.COLUMN_RELOADED_AT, System.currentTimeMillis() - 31 * 60000);
        db.update(NewsSource.TABLE_NAME, values, NewsSource.COLUMN_SOURCE_ID + " = ?", new String[]{"src-city"});
        reloadSubscribedSources();
        assertEquals("New cycle lanes open", NewsEntry.getLastNewsEntry("news-city").getTitle());
    }

    /**
     * Runs the grid's refresh and waits for its source downloads, which run one after the other
     * on AsyncTask's serial executor.
     */
    private static void reloadSubscribedSources() {
        AtomicBoolean done = new AtomicBoolean();
        // The handler queues an empty task, and its onPostExecute sets the flag only after the
        // downloads queued before it have run.
        NewsService.updateNewsCategoriesForCurrentJurisdiction(true, (success, error) ->
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        // The task does no work; it serves only as a marker behind the source
                        // downloads.
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void nothing) {
                        done.set(true);
                    }
                }.execute());
        // await blocks until the marker task has posted its result.
        TestSupport.await(done::get);
    }
}
