package com.zenvemex.iyc.service;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.TestSupport;
import com.zenvemex.iyc.model.database.entity.NewsCategory;
import com.zenvemex.iyc.model.database.entity.NewsEntry;
import com.zenvemex.iyc.model.database.entity.NewsSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import open010.Open010Server;

import static com.zenvemex.iyc.TestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The RSS parser on a feed served by the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsServiceTest {

    @Test
    public void feedItemsAreStoredNewestFirst() throws Exception {
        Open010Server server = TestSupport.startServer();
        TestSupport.loadJurisdiction();
        assertTrue(call(JurisdictionService::loadNewsCategories));
        NewsCategory culture = null;
        for (NewsCategory category : ApplicationController.getCurrentJurisdiction().getSubscribedNewsCategory()) {
            if (category.getCategory_id().equals("news-culture")) {
                culture = category;
            }
        }

        NewsService.updateNewsCategory(culture, null);
        TestSupport.await(() -> NewsSource.getNewsSourcesWithCategoryId("news-culture").get(0).getReloaded_at().getTime() > 0);

        List<NewsEntry> entries = NewsEntry.getNewsEntriesWithCategoryId("news-culture");
        assertEquals(3, entries.size());
        NewsEntry newest = entries.get(0);
        assertEquals("Open-air concerts this weekend", newest.getTitle());
        assertEquals("https://demo-city.example/culture/concerts", newest.getUrl());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse("2015-03-06T18:00:00+0100"), newest.getDate());
        assertEquals(server.getUrl() + "/files/news-2.png", newest.getImage());
        assertEquals("Museum night", entries.get(1).getTitle());
        assertEquals("Library hours extended", entries.get(2).getTitle());
    }
}
