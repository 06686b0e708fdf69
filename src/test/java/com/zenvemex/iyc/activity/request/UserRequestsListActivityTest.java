/*
 * Robolectric tests of the signed-in user's request list screen, with its list, grid and map tabs.
 * Requests are created on the test server through JurisdictionService.sendRequest, and
 * Request.deleteMyRequests then runs before the screen is expected to show them from the server.
 * Tabs are compared by the sets of request tokens they show, read from the list and grid adapters
 * and from the titles of Marker-tagged views in the map. A pull is done by turning the spinner on
 * and calling the layout's private refresh listener through reflection; tests then wait for the
 * spinner to stop.
 */
package com.zenvemex.iyc.activity.request;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.TestSupport;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.service.JurisdictionService;
import com.zenvemex.iyc.util.RequestTemplate;
import com.zenvemex.iyc.util.RequestTemplateMetadata;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import open010.Open010Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The signed-in user's requests, loaded from the server, in the list, map and grid tabs, and
 * reloaded by a pull.
 */
@RunWith(RobolectricTestRunner.class)
public class UserRequestsListActivityTest {

    /**
     * Started in setUp; the pull test puts it out of service.
     */
    private Open010Server server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.loadJurisdiction();
        // The same user is signed in for every test, so requests sent here count as that user's.
        TestSupport.signIn("jane");
    }

    @Test
    public void myRequestsFromTheServerShowInEveryTabAndARowOpensOne() {
        String streetlight = sendRequest("svc-streetlight", "Lamp out");
        String suggestion = sendRequest("svc-suggestion", "A bench here");
        // After this call, both requests are expected to reach the screen from the server.
        Request.deleteMyRequests();

        UserRequestsListActivity activity = Robolectric.setupActivity(UserRequestsListActivity.class);
        // requests is the screen's own field, read directly; two entries means the first load is
        // done.
        TestSupport.await(() -> activity.requests.size() == 2);

        AbsListView list = activity.findViewById(R.id.requestsListView);
        AbsListView grid = activity.findViewById(R.id.requestsGridView);
        assertEquals(new TreeSet<>(Arrays.asList(streetlight, suggestion)), tokens(list));
        assertEquals(tokens(list), tokens(grid));
        // The map tab's markers carry request tokens as their titles, so all three tabs must show
        // one set of tokens.
        assertEquals(tokens(list), new TreeSet<>(markerTitles(activity.getIssuesAdapter().getMapFragment().getView())));

        // Row 0 is built through the adapter with no recycled view. Its title must be the
        // description, and its background click must open RequestViewActivity with the token under
        // "request_token".
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(((Request) list.getAdapter().getItem(0)).getRequest_description(),
                ((TextView) row.findViewById(R.id.textView_title)).getText().toString());
        row.findViewById(R.id.background).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(RequestViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(((Request) list.getAdapter().getItem(0)).getToken(), opened.getStringExtra("request_token"));
    }

    @Test
    public void aPullReloadsFromTheServerAndAnOutOfServiceReloadKeepsTheList() throws Exception {
        // Only this request exists when the screen first loads.
        sendRequest("svc-streetlight", "Lamp out");
        UserRequestsListActivity activity = Robolectric.setupActivity(UserRequestsListActivity.class);
        AbsListView list = activity.findViewById(R.id.requestsListView);
        TestSupport.await(() -> list.getAdapter().getCount() == 1);

        // This request is sent after the screen has loaded, and deleteMyRequests runs after it, so
        // only a reload from the server can show it.
        String later = sendRequest("svc-suggestion", "A bench here");
        Request.deleteMyRequests();
        SwipeRefreshLayout listSwipe = activity.findViewById(R.id.requestsListSwipeRefresh);
        pull(listSwipe);
        // Waiting on both the count and the spinner stopping shows the pull's reload has finished,
        // not just the first load.
        TestSupport.await(() -> list.getAdapter().getCount() == 2 && !listSwipe.isRefreshing());
        assertTrue(tokens(list).contains(later));

        // A failed reload from the grid tab must show the server's message in an alert while both
        // tabs keep the two requests they had.
        server.setOutOfService(true);
        SwipeRefreshLayout gridSwipe = activity.findViewById(R.id.requestsGridSwipeRefresh);
        pull(gridSwipe);
        TestSupport.await(() -> !gridSwipe.isRefreshing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("The server is out of service", shadowOf(dialog).getMessage().toString());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, ((AbsListView) activity.findViewById(R.id.requestsGridView)).getAdapter().getCount());
    }

    @Test
    public void afterARecreationTheTabsShowTheRequests() throws Exception {
        String token = sendRequest("svc-streetlight", "Lamp out");
        // Built through a controller so the same activity can be recreated later.
        ActivityController<UserRequestsListActivity> controller = Robolectric.buildActivity(UserRequestsListActivity.class).setup();
        TestSupport.await(() -> controller.get().requests.size() == 1);

        // recreate gives a new activity instance; a pull on it must still fill the list and the
        // grid with the one request.
        UserRequestsListActivity activity = controller.recreate().get();
        AbsListView list = activity.findViewById(R.id.requestsListView);
        SwipeRefreshLayout listSwipe = activity.findViewById(R.id.requestsListSwipeRefresh);
        pull(listSwipe);
        TestSupport.await(() -> !listSwipe.isRefreshing() && list.getAdapter().getCount() == 1);
        assertEquals(new TreeSet<>(Arrays.asList(token)), tokens(list));
        assertEquals(tokens(list), tokens(activity.findViewById(R.id.requestsGridView)));
    }

    /**
     * Sends a request of the signed-in user (a pothole needs its required answers) and gives its
     * token.
     */
    static String sendRequest(String serviceId, String description) {
        // Every request gets the same address and coordinates.
        RequestTemplate template = new RequestTemplate();
        template.setService_id(serviceId);
        template.setRequest_description(description);
        template.setAddress_string("Calle Mayor 1, Demo City");
        template.setLocation_lat(40.4155);
        template.setLocation_lng(-3.7074);
        // Only the pothole service gets answers, for "depth" and "danger"; the other services are
        // sent without any.
        if (serviceId.equals("svc-pothole")) {
            template.addMetadata(answer("depth", "10"));
            template.addMetadata(answer("danger", "low"));
        }
        assertTrue("request sent", TestSupport.call(handler -> JurisdictionService.sendRequest(template, handler)));
        // The token is read from the template once the send has completed; callers compare it with
        // the tokens the tabs show.
        return template.getToken();
    }

    private static RequestTemplateMetadata answer(String key, String value) {
        RequestTemplateMetadata metadata = new RequestTemplateMetadata();
        metadata.setKey(key);
        metadata.setValue(value);
        return metadata;
    }

    /**
     * The tokens of the requests a list or grid tab shows.
     */
    static TreeSet<String> tokens(AbsListView view) {
        // A sorted set, so tabs compare regardless of order and duplicate tokens collapse into
        // one.
        TreeSet<String> tokens = new TreeSet<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            tokens.add(((Request) view.getAdapter().getItem(i)).getToken());
        }
        return tokens;
    }

    /**
     * The titles (request tokens) of the markers the map tab draws.
     */
    private static List<String> markerTitles(View view) {
        List<String> titles = new ArrayList<>();
        // Walks the whole view tree recursively; any view tagged with a Marker adds that marker's
        // title.
        if (view.getTag() instanceof Marker) {
            titles.add(((Marker) view.getTag()).getTitle());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                titles.addAll(markerTitles(((ViewGroup) view).getChildAt(i)));
            }
        }
        return titles;
    }

    /**
     * A pull to refresh: the spinner shows and the layout's refresh listener is called.
     */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        // The spinner is turned on first, so a later wait for isRefreshing to be false shows the
        // screen ended the refresh.
        swipe.setRefreshing(true);
        // mListener is read by name from the layout's private field; if it were renamed,
        // getDeclaredField would throw NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }
}
