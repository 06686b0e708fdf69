package com.zenvemex.iyc.activity.request;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J2: the place picked on NewRequestMapActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class NewRequestMapActivityTest {

    private static final LatLng OUTSIDE = new LatLng(40.50, -3.70);

    private LatLng centre;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.loadJurisdiction();
        centre = ApplicationController.getCurrentJurisdiction().getCenterLatLng();
    }

    /**
     * Opens the map on the jurisdiction's centre, as the new request screen does.
     */
    private NewRequestMapActivity openMap() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewRequestMapActivity.class)
                .putExtra(NewRequestMapActivity.LATLNG, centre);
        NewRequestMapActivity map = Robolectric.buildActivity(NewRequestMapActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return map;
    }

    /**
     * Lets the camera rest for the address lookup, waits for its answer and taps accept.
     */
    private void restAndAccept(NewRequestMapActivity map) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        Button accept = map.findViewById(R.id.requestMap_aceptarButton);
        TestSupport.await(accept::isEnabled);
        accept.performClick();
    }

    @Test
    public void returnsPlaceOnlyInsidePerimeter() {
        NewRequestMapActivity inside = openMap();
        restAndAccept(inside);
        assertTrue(inside.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(inside).getResultCode());
        LatLng place = shadowOf(inside).getResultIntent().getParcelableExtra(NewRequestMapActivity.LATLNG);
        assertEquals(centre.latitude, place.latitude, 1e-9);
        assertEquals(centre.longitude, place.longitude, 1e-9);

        NewRequestMapActivity outside = openMap();
        GoogleMap googleMap = ((SupportMapFragment) outside.getSupportFragmentManager().findFragmentById(R.id.map_sr)).getMap();
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(OUTSIDE));
        restAndAccept(outside);
        assertFalse(outside.isFinishing());
        assertEquals(outside.getString(R.string.request_location_out_of_jurisdiction_bounds), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void requestsLoadedFromTheServerAreMarkedAndATapShowsTheirCard() {
        NewRequestMapActivity map = openMap();
        ViewGroup mapView = (ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.map_sr).getView();
        List<View> markers = new ArrayList<>();
        TestSupport.await(() -> {
            markers.clear();
            for (int i = 0; i < mapView.getChildCount(); i++) {
                if (mapView.getChildAt(i).getTag() instanceof Marker) {
                    markers.add(mapView.getChildAt(i));
                }
            }
            return markers.size() == 3;
        });
        View card = map.findViewById(R.id.included);
        assertEquals(View.GONE, card.getVisibility());

        markers.get(0).performClick();
        assertEquals(View.VISIBLE, card.getVisibility());
        assertFalse(((TextView) card.findViewById(R.id.textView_title)).getText().toString().isEmpty());
    }
}
