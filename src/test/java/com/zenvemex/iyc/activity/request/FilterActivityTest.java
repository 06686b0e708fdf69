/*
 * Tests both filter screens against the seeded server. FilterActivity's RecyclerView is forced to
 * lay out every row, so rows can be read by their first text and checkboxes toggled in place. Each
 * toggle is checked against the static RequestAbstractListActivity.filter. The second test sends
 * three requests as a signed-in user and opens the filter from the list's search item. It walks
 * the list activity through stop and restart around each filter screen, so its tokens are re-read
 * under the changed filter. Both tests also rebind a service row from a remote icon to an inline
 * one and require the pending image load to be cleared.
 */
package com.zenvemex.iyc.activity.request;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.TestSupport;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.model.database.entity.TypologyNode;
import com.zenvemex.iyc.util.FilterStatusAndServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import open010.Open010Server;

import static com.zenvemex.iyc.activity.request.UserRequestsListActivityTest.sendRequest;
import static com.zenvemex.iyc.activity.request.UserRequestsListActivityTest.tokens;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The filter screens. FilterActivity's rows for the seed's two typologies, and toggles there
 * and on FilterEditorActivity narrowing my requests on return.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {

    private Open010Server server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.loadJurisdiction();
    }

    @Test
    public void rowsOfTwoTypologiesShowTheirTitlesNodesAndServicesAndToggleTheirOwnItem() {
        // The filter is static, so it is reset here. The assertions on untoggled items below rely
        // on this starting filter including them.
        RequestAbstractListActivity.filter = new FilterStatusAndServices(true);
        RecyclerView recycler = filterRows(Robolectric.setupActivity(FilterActivity.class));

        // "Incidents" and "Suggestions" appear twice, as status group and as service group. That
        // is why row() picks the last match.
        assertEquals(Arrays.asList("Status",
                "Incidents", "Closed", "In progress", "Open",
                "Suggestions", "Answered", "Received",
                "Services",
                "Incidents", "Pothole", "Broken streetlight",
                "Suggestions", "Suggestion"), rowTexts(recycler));

        ((CheckBox) row(recycler, "Answered").findViewById(R.id.statusCheckBox)).performClick();
        ((CheckBox) row(recycler, "Suggestion").findViewById(R.id.serviceCheckBox)).performClick();
        // Only the two toggled items leave the filter; their untoggled siblings stay in.
        FilterStatusAndServices filter = RequestAbstractListActivity.filter;
        assertFalse(filter.hasStatus(TypologyNode.selectTypologyNode("tn-sug-answered")));
        assertTrue(filter.hasStatus(TypologyNode.selectTypologyNode("tn-sug-received")));
        assertFalse(filter.hasService(Service.getService("svc-suggestion")));
        assertTrue(filter.hasService(Service.getService("svc-streetlight")));

        // A row loading Suggestion's remote icon, bound again to Pothole (an inline icon), drops
        // that load, so it can't land there.
        RecyclerView.Adapter adapter = recycler.getAdapter();
        int suggestion = rowTexts(recycler).lastIndexOf("Suggestion");
        // A holder built outside the recycler is bound first to Suggestion, then to Pothole. No
        // image load may remain attached to its icon view.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(suggestion));
        adapter.bindViewHolder(holder, suggestion);
        adapter.bindViewHolder(holder, rowTexts(recycler).indexOf("Pothole"));
        assertNull(ImageLoader.getInstance().getLoadingUriForView((ImageView) holder.itemView.findViewById(R.id.serviceImageView)));
    }

    @Test
    public void aStatusAndAServiceToggledNarrowMyRequestsOnReturn() {
        TestSupport.signIn("jane");
        // sendRequest returns the request's token, which is what tokens(listView) compares
        // against.
        String pothole = sendRequest("svc-pothole", "Hole");
        sendRequest("svc-streetlight", "Lamp out");
        String suggestion = sendRequest("svc-suggestion", "A bench here");

        ActivityController<UserRequestsListActivity> list = Robolectric.buildActivity(UserRequestsListActivity.class).setup();
        AbsListView listView = list.get().findViewById(R.id.requestsListView);
        // The three requests load asynchronously into the list.
        TestSupport.await(() -> listView.getAdapter().getCount() == 3);

        shadowOf(list.get()).clickMenuItem(R.id.search);
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        // The list is stopped before the filter screen opens, so restarting it mimics returning to
        // it.
        list.pause().stop();
        ActivityController<FilterActivity> filterScreen = Robolectric.buildActivity(FilterActivity.class, intent).setup();
        RecyclerView recycler = filterRows(filterScreen.get());
        ((CheckBox) row(recycler, "Received").findViewById(R.id.statusCheckBox)).performClick();
        ((CheckBox) row(recycler, "Broken streetlight").findViewById(R.id.serviceCheckBox)).performClick();
        filterScreen.pause().stop().destroy();
        list.restart().start().resume();
        // Unchecking Received drops the suggestion, and unchecking Broken streetlight drops the
        // lamp request. Only the pothole remains.
        assertEquals(new TreeSet<>(Arrays.asList(pothole)), tokens(listView));

        list.pause().stop();
        ActivityController<FilterEditorActivity> editor = Robolectric.buildActivity(FilterEditorActivity.class).setup();
        ListView rows = editor.get().findViewById(R.id.filterListView);
        // Each index stays -1 until its matching row is found in the loop.
        int received = -1, remoteIcon = -1, inlineIcon = -1;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object item = rows.getAdapter().getItem(i);
            if (item instanceof TypologyNode && ((TypologyNode) item).getVisibleName().equals("Received")) {
                received = i;
            } else if (item instanceof Service) {
                // The ternaries keep the earlier value when the service id does not match.
                remoteIcon = ((Service) item).getService_id().equals("svc-suggestion") ? i : remoteIcon;
                inlineIcon = ((Service) item).getService_id().equals("svc-pothole") ? i : inlineIcon;
            }
        }
        // A row loading Suggestion's remote icon, bound again to Pothole (an inline icon), drops
        // that load, so it can't land there.
        View serviceRow = rows.getAdapter().getView(remoteIcon, null, rows);
        rows.getAdapter().getView(inlineIcon, serviceRow, rows);
        assertNull(ImageLoader.getInstance().getLoadingUriForView((ImageView) serviceRow.findViewById(R.id.serviceImageView)));
        // Converts the adapter position to a child index, since a ListView's children start at its
        // first visible position.
        View receivedRow = rows.getChildAt(received - rows.getFirstVisiblePosition());
        CheckBox checkBox = receivedRow.findViewById(R.id.statusCheckBox);
        assertFalse(checkBox.isChecked());
        // Clicking the row, not the checkbox, toggles Received back on.
        rows.performItemClick(receivedRow, received, rows.getAdapter().getItemId(received));
        assertTrue(checkBox.isChecked());
        editor.pause().stop().destroy();
        list.restart().start().resume();
        // Received is back, so the suggestion returns. The streetlight service is still off, so
        // the lamp request stays hidden.
        assertEquals(new TreeSet<>(Arrays.asList(pothole, suggestion)), tokens(listView));
    }

    /**
     * The filter screen's recycler, laid out tall enough to bind every row.
     */
    private static RecyclerView filterRows(FilterActivity activity) {
        // The 480 by 10000 px exact size makes the recycler bind every row. Otherwise
        // findViewHolderForAdapterPosition returns null for unbound positions.
        RecyclerView recycler = activity.findViewById(R.id.filter_recycler_view);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 10000);
        return recycler;
    }

    private static List<String> rowTexts(RecyclerView recycler) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            texts.add(firstText(recycler.findViewHolderForAdapterPosition(i).itemView));
        }
        return texts;
    }

    /**
     * Fails with the searched text as the message when no row has it. Otherwise it returns the
     * last matching row.
     */
    private static View row(RecyclerView recycler, String text) {
        List<String> texts = rowTexts(recycler);
        assertTrue(text, texts.contains(text));
        return recycler.findViewHolderForAdapterPosition(texts.lastIndexOf(text)).itemView;
    }

    /**
     * Searches depth-first for the first TextView and returns its text, or null when the subtree
     * has none.
     */
    private static String firstText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = firstText(((ViewGroup) view).getChildAt(i));
            if (text != null) {
                return text;
            }
        }
        return null;
    }
}
