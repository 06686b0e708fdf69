/*
 * Robolectric tests of the map screen where a new request's place is picked. Each test opens the
 * screen on the jurisdiction centre loaded from a test server and lets the camera settle so the
 * screen's address lookup runs. It then checks the place returned on accept, the address field's
 * text and the request markers drawn on the map. A shadow replaces Geocoder: reverse lookups give
 * no address, and name searches give whatever a test put in its static list. Because timed work
 * and lookups finish later, tests advance the main looper's clock and poll conditions through
 * TestSupport.await.
 */
package com.zenvemex.iyc.activity.request;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.TestSupport;
import com.zenvemex.iyc.model.database.entity.Jurisdiction;
import com.zenvemex.iyc.model.database.entity.Service;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import open010.Open010Server;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The place picked on NewRequestMapActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NewRequestMapActivityTest.NameGeocoder.class)
public class NewRequestMapActivityTest {

    /**
     * A point away from the centre, where accept is expected to be refused with the
     * out-of-jurisdiction toast.
     */
    private static final LatLng OUTSIDE = new LatLng(40.50, -3.70);

    /**
     * Read in setUp only after the jurisdiction is loaded. openMap starts the camera here, and the
     * first test expects it back to within 1e-9 in each coordinate.
     */
    private LatLng centre;
    /**
     * A new server is started for each test; the icon test builds an icon URL from its address and
     * other tests can put it out of service.
     */
    private Open010Server server;

    /**
     * The host's Geocoder, answering reverse lookups with nothing and a name search with the
     * addresses that a test sets.
     */
    @Implements(Geocoder.class)
    public static class NameGeocoder {
        /**
         * Static, so the shadow instance Robolectric creates and the test methods see one list;
         * the list itself is returned, so addresses added after setUp are what searches find.
         */
        static List<Address> found = new ArrayList<>();
        /**
         * A test waits for this count to reach exactly 1 to know its name search has run.
         */
        static int searches;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // An empty list for every reverse lookup, so camera moves never yield a street name in
            // these tests.
            return new ArrayList<>();
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults, double lowerLeftLatitude,
                double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude) {
            searches++;
            return found;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The order matters: the jurisdiction is loaded after the server starts, and the centre is
        // read from the current jurisdiction only once it is loaded.
        server = TestSupport.startServer();
        TestSupport.loadJurisdiction();
        centre = ApplicationController.getCurrentJurisdiction().getCenterLatLng();
        // Both values are static and outlive a test instance, so they are reset here so that one
        // test's addresses and search count do not leak into the next.
        NameGeocoder.found = new ArrayList<>();
        NameGeocoder.searches = 0;
    }

    /**
     * Opens the map on the jurisdiction's centre, as the new request screen does.
     */
    private NewRequestMapActivity openMap() {
        // The LATLNG extra sets where the camera starts; the same key carries the chosen place
        // back in the result intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewRequestMapActivity.class)
                .putExtra(NewRequestMapActivity.LATLNG, centre);
        NewRequestMapActivity map = Robolectric.buildActivity(NewRequestMapActivity.class, intent).setup().get();
        // Runs the work the setup posted to the main looper, so the map and its first callbacks
        // are in place before a test uses it.
        shadowOf(getMainLooper()).idle();
        return map;
    }

    /**
     * Gives tests the map itself, so they can move the camera directly, as a drag would.
     */
    private static GoogleMap mapOf(NewRequestMapActivity map) {
        return ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map_sr)).getMap();
    }

    /**
     * Lets the camera rest for the address lookup and waits for its answer.
     */
    private Button rest(NewRequestMapActivity map) {
        // idleFor advances the main looper's clock, so work the screen delays after the camera
        // stops also runs; a plain idle runs only work that is already due.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        Button accept = map.findViewById(R.id.requestMap_aceptarButton);
        // An enabled accept button is taken as the sign that the lookup answered; await polls
        // until then.
        TestSupport.await(accept::isEnabled);
        return accept;
    }

    /**
     * Lets the camera rest for the address lookup, waits for its answer and taps accept.
     */
    private void restAndAccept(NewRequestMapActivity map) {
        rest(map).performClick();
    }

    /**
     * Only direct children of the map fragment's view are scanned. A child counts when its tag is
     * a Marker, and tests click these views to tap a marker.
     */
    private static List<View> markers(NewRequestMapActivity map) {
        ViewGroup mapView = (ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.map_sr).getView();
        List<View> markers = new ArrayList<>();
        for (int i = 0; i < mapView.getChildCount(); i++) {
            if (mapView.getChildAt(i).getTag() instanceof Marker) {
                markers.add(mapView.getChildAt(i));
            }
        }
        return markers;
    }

    @Test
    public void returnsPlaceOnlyInsidePerimeter() {
        NewRequestMapActivity inside = openMap();
        // At the centre, accept must finish the screen with RESULT_OK and put the centre back
        // under LATLNG.
        restAndAccept(inside);
        assertTrue(inside.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(inside).getResultCode());
        LatLng place = shadowOf(inside).getResultIntent().getParcelableExtra(NewRequestMapActivity.LATLNG);
        assertEquals(centre.latitude, place.latitude, 1e-9);
        assertEquals(centre.longitude, place.longitude, 1e-9);

        NewRequestMapActivity outside = openMap();
        // The camera moves before the wait, so the lookup runs for OUTSIDE and accept must leave
        // the screen open with the out-of-bounds toast.
        mapOf(outside).moveCamera(CameraUpdateFactory.newLatLng(OUTSIDE));
        restAndAccept(outside);
        assertFalse(outside.isFinishing());
        assertEquals(outside.getString(R.string.request_location_out_of_jurisdiction_bounds), ShadowToast.getTextOfLatestToast());

        // A place found inside is forgotten once the camera leaves; typing replaces the placeholder.
        NewRequestMapActivity left = openMap();
        // Here accept becomes enabled while the camera is at the centre. The camera then moves out
        // and accept is tapped at once, so the earlier inside answer must not be accepted.
        Button accept = rest(left);
        mapOf(left).moveCamera(CameraUpdateFactory.newLatLng(OUTSIDE));
        accept.performClick();
        assertFalse(left.isFinishing());
        EditText field = left.findViewById(R.id.newRequestMap_addressET);
        // getText does not include a hint, so reading back exactly "C" shows the field's real text
        // is only what was typed.
        field.append("C");
        assertEquals("C", field.getText().toString());
    }

    @Test
    public void aPlaceFoundByNameStaysInTheField() {
        Address address = new Address(Locale.getDefault());
        address.setLatitude(centre.latitude);
        address.setLongitude(centre.longitude);
        address.setAddressLine(0, "Calle Mayor 1, Demo City");
        // The single address returned for any name search lies at the centre.
        NameGeocoder.found.add(address);
        NewRequestMapActivity map = openMap();
        Button accept = rest(map);
        EditText field = map.findViewById(R.id.newRequestMap_addressET);
        field.setText("Calle Mayor 1");
        // Fires the field's editor action as the keyboard's search key does; the wait that follows
        // expects the found address line to fill the field.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.await(() -> field.getText().toString().equals("Calle Mayor 1, Demo City"));
        // Two seconds on the main clock let the camera move to the found place settle. The field
        // must then keep the found line rather than take the result of the empty reverse lookup.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.await(accept::isEnabled);
        assertEquals("Calle Mayor 1, Demo City", field.getText().toString());
        // Once the camera moves away, the found line must give way to the unknown-address text.
        mapOf(map).moveCamera(CameraUpdateFactory.newLatLng(OUTSIDE));
        assertEquals(map.getString(R.string.request_new_unknown_address), field.getText().toString());
    }

    @Test
    public void aSearchByButtonThatFindsNothingLetsCameraMovesUpdateTheField() {
        String unknown = RuntimeEnvironment.getApplication().getString(R.string.request_new_unknown_address);
        NewRequestMapActivity map = openMap();
        rest(map);
        EditText field = map.findViewById(R.id.newRequestMap_addressET);
        field.setText("Calle Mayor");
        map.findViewById(R.id.shareButton).performClick();
        // Name searches run on AsyncTask's shared pool. Waiting for one counted search and no
        // active task means the search returned before the main looper is idled.
        ThreadPoolExecutor lookups = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        TestSupport.await(() -> NameGeocoder.searches == 1 && lookups.getActiveCount() == 0);
        // Runs any result delivery the finished search posted to the main looper, so the field's
        // state is settled before the camera moves.
        shadowOf(getMainLooper()).idle();
        mapOf(map).moveCamera(CameraUpdateFactory.newLatLng(OUTSIDE));
        assertEquals(unknown, field.getText().toString());

        // Refused at once when the jurisdiction has no name: the wait dialog goes too.
        ApplicationController.getDatabaseInstance().execSQL("UPDATE " + Jurisdiction.TABLE_NAME
                + " SET " + Jurisdiction.COLUMN_KEY_NAME + " = NULL");
        // Opened after the update, so this screen sees a jurisdiction whose name is NULL.
        NewRequestMapActivity unnamed = openMap();
        rest(unnamed);
        EditText unnamedField = unnamed.findViewById(R.id.newRequestMap_addressET);
        unnamedField.setText("Calle Mayor");
        unnamed.findViewById(R.id.shareButton).performClick();
        // Checked right after the click, with no wait, so the dialog must be gone without any
        // lookup running.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        mapOf(unnamed).moveCamera(CameraUpdateFactory.newLatLng(OUTSIDE));
        assertEquals(unknown, unnamedField.getText().toString());
    }

    @Test
    public void markersWithLoadedIconsAreAddedOnceWhenRebuilt() {
        NewRequestMapActivity first = openMap();
        // The first map draws three markers for the requests loaded from the server before the
        // icons change.
        TestSupport.await(() -> markers(first).size() == 3);
        // Points every service's icon at the same file on the test server, so the next map builds
        // its markers with icons loaded from there.
        ApplicationController.getDatabaseInstance().execSQL("UPDATE " + Service.TABLE_NAME + " SET "
                + Service.COLUMN_SERVICE_ICON_URL + " = ?", new Object[]{server.getUrl() + "/files/news-2.png"});

        NewRequestMapActivity map = openMap();
        // A second load on top of the one the screen starts itself; the two must not give
        // duplicate markers.
        map.onLoadRequestsInMap();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.await(() -> markers(map).size() >= 3);
        // After at least three markers show up, another second lets any duplicate appear before
        // exactly three are asserted.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, markers(map).size());
    }

    @Test
    public void requestsLoadedFromTheServerAreMarkedAndATapShowsTheirCard() {
        NewRequestMapActivity map = openMap();
        TestSupport.await(() -> markers(map).size() == 3);
        List<View> markers = markers(map);
        View card = map.findViewById(R.id.included);
        assertEquals(View.GONE, card.getVisibility());

        // Clicking the marker's view is how the test taps a marker; the hidden card must then show
        // a non-empty title.
        markers.get(0).performClick();
        assertEquals(View.VISIBLE, card.getVisibility());
        assertFalse(((TextView) card.findViewById(R.id.textView_title)).getText().toString().isEmpty());
    }
}
