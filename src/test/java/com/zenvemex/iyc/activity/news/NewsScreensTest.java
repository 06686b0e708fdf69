/*
 * Exercises the news screens against the seeded server after a jurisdiction load. The grid test
 * covers several steps in order. It checks each subscribed category's latest entry and that entry
 * text is not clipped. It follows a category tap and the "+" cell into NewsCategoriesActivity. It
 * feeds that screen's result back by hand and checks the grid shrinks. Last, it rebinds a cell
 * after its category's entries are cleared. The list test opens Culture's entries and checks
 * newest-first order, formatted dates, loaded images and the link each row opens. The texts helper
 * counts only visible text views, so hidden fields drop out of every comparison.
 */
package com.zenvemex.iyc.activity.news;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvemex.iyc.R;
import com.zenvemex.iyc.TestSupport;
import com.zenvemex.iyc.model.database.entity.NewsCategory;
import com.zenvemex.iyc.model.database.entity.NewsEntry;
import com.zenvemex.iyc.service.JurisdictionService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The news grid, subscriptions, and a category's entries.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsScreensTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.loadJurisdiction();
    }

    /**
     * Real text metrics (native graphics), at Robolectric's default phone width of 320dp.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void gridShowsSubscribedCategoriesWithLatestEntryAndUnsubscribingRemovesOne() {
        NewsMainActivity main = Robolectric.buildActivity(NewsMainActivity.class).setup().get();
        ViewGroup grid = main.findViewById(R.id.gridViewNews);
        // Entries arrive asynchronously, so the test polls. The third "+" cell's entry text is not
        // visible, so only two texts are expected.
        TestSupport.await(() -> texts(grid, R.id.textViewText).equals(
                Arrays.asList("New cycle lanes open", "Open-air concerts this weekend")));
        assertEquals(Arrays.asList("CITY HALL", "CULTURE"), texts(grid, R.id.textViewTitle));
        for (int i = 0; i < 2; i++) {
            TextView entry = grid.getChildAt(i).findViewById(R.id.textViewText);
            ViewGroup cell = (ViewGroup) entry.getParent();
            // A text is whole when its view is at least as tall as its laid-out text and its
            // bottom stays inside the cell's padding. This needs real text measurement, hence
            // native graphics mode.
            assertTrue("entry " + i + " laid out whole", entry.getHeight() >= entry.getLayout().getHeight()
                    && entry.getBottom() <= cell.getHeight() - cell.getPaddingBottom());
        }

        // A category opens its entries.
        grid.getChildAt(0).findViewById(R.id.categoryContainerNewsMain).performClick();
        Intent entries = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsViewListActivity.class.getName(), entries.getComponent().getClassName());
        // The category travels as a Parcelable extra under this key. "news-city" is the first
        // cell, City Hall.
        assertEquals("news-city", entries.<NewsCategory>getParcelableExtra("com.zenvemex.iyc.intent.category").getCategory_id());

        // "+" opens the categories, where Culture is unsubscribed.
        grid.getChildAt(2).findViewById(R.id.categoryContainerNewsMain).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1005, forResult.requestCode);
        NewsCategoriesActivity categories = Robolectric.buildActivity(NewsCategoriesActivity.class, forResult.intent).setup().get();
        ListView list = categories.findViewById(R.id.listViewNewsCategories);
        // Lets the categories list populate before its rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("CITY HALL", "CULTURE"), texts(list, R.id.textViewTitleCategories));
        // Row 1 is Culture; tapping its layout toggles the subscription off.
        list.getChildAt(1).findViewById(R.id.layoutCategories).performClick();
        categories.finish();
        // The two activities were built separately, so the test finishes the categories screen and
        // forwards its result code to the grid itself.
        shadowOf(main).receiveResult(forResult.intent, shadowOf(categories).getResultCode(), null);

        TestSupport.await(() -> texts(grid, R.id.textViewTitle).equals(Arrays.asList("CITY HALL")));
        // One category cell plus the "+" cell.
        assertEquals(2, grid.getChildCount());

        // The cell that showed an entry, bound again once the category has none, drops it.
        NewsEntry.loadBulkData(new ArrayList<NewsEntry>(), "src-city");
        ((GridView) grid).getAdapter().getView(0, grid.getChildAt(0), grid);
        assertEquals(Arrays.asList(), texts(grid, R.id.textViewText));
    }

    @Test
    public void entriesComeFromTheFeedNewestFirstAndOpenTheirLink() throws Exception {
        TestSupport.call(handler -> JurisdictionService.loadNewsCategories(handler));
        // Index 1 relies on the categories being returned in City Hall, Culture order.
        NewsCategory culture = NewsCategory.getNewsCategoriesWithJurisdictionId("demo-city").get(1);
        Intent intent = new Intent().putExtra("com.zenvemex.iyc.intent.category", culture);
        Activity activity = Robolectric.buildActivity(NewsViewListActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.listViewNewsEntries);

        // Rows and their images load asynchronously, so the test waits for three of each.
        TestSupport.await(() -> list.getChildCount() == 3 && images(list) == 3);
        assertEquals(Arrays.asList("Open-air concerts this weekend", "Museum night", "Library hours extended"),
                texts(list, R.id.textViewEntryTitle));
        DateFormat seed = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        DateFormat shown = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        List<String> dates = new ArrayList<>();
        // Expected dates are the three entries' seed times, newest first, formatted as the screen
        // formats them.
        for (String date : new String[]{"2015-03-06T18:00:00+0100", "2015-03-02T10:00:00+0100", "2015-02-27T08:30:00+0100"}) {
            dates.add(shown.format(seed.parse(date)));
        }
        assertEquals(dates, texts(list, R.id.textViewEntryDate));

        // Position 1 is "Museum night", whose link is checked next.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("https://demo-city.example/culture/museum-night"), link.getData());
    }

    /**
     * Every child must contain a view with that id; a missing one throws NullPointerException.
     */
    private static List<String> texts(ViewGroup group, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            TextView text = group.getChildAt(i).findViewById(id);
            if (text.getVisibility() == View.VISIBLE) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    private static int images(ViewGroup group) {
        int count = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (((ImageView) group.getChildAt(i).findViewById(R.id.imageViewEntry)).getDrawable() != null) {
                count++;
            }
        }
        return count;
    }
}
