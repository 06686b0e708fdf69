/*
 * Checks the launcher's first load against the local test server started by TestSupport. The first
 * test waits for the startup dialog to close, then checks the shown name and the jurisdiction,
 * typologies, services and alerts the load stored. The second test starts with the server refusing
 * requests, so the same dialog shows the error and a retry button. It then restores the server,
 * taps retry, and waits for the city to appear.
 */
package com.zenvemex.iyc.activity;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.TestSupport;
import com.zenvemex.iyc.model.database.entity.Alert;
import com.zenvemex.iyc.model.database.entity.Coordinate;
import com.zenvemex.iyc.model.database.entity.Jurisdiction;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.model.database.entity.Typology;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import open010.Open010Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The launcher loads the settings' jurisdiction from the server, or shows the error with retry.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheJurisdictionAndStoresItsData() throws Exception {
        TestSupport.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView name = (TextView) activity.findViewById(R.id.jurisdictionNameTextView);

        // The loading dialog is created during setup and closes only once the load ends. Waiting
        // on it, rather than on the text view, keeps the checks below from running against a
        // half-finished load.
        TestSupport.await(() -> !ShadowDialog.getLatestDialog().isShowing());

        assertEquals("Demo City", name.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.newsButton).getVisibility());
        Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();
        List<Coordinate> perimeter = jurisdiction.getGeo_perimeter();
        // Counts come from the server's seed for "demo-city": five perimeter points and two bound
        // corners.
        assertEquals(5, perimeter.size());
        assertEquals(2, jurisdiction.getGeo_bound().size());
        List<String> typologies = new ArrayList<>();
        for (Typology typology : Typology.selectTypologies("demo-city")) {
            typologies.add(typology.getId());
        }
        // Passing null sorts by natural String order, so the assertion does not depend on the
        // order the database returns rows in.
        typologies.sort(null);
        assertEquals("[typ-incidents, typ-suggestions]", typologies.toString());
        List<String> services = new ArrayList<>();
        for (Service service : jurisdiction.getChildServices()) {
            services.add(service.getService_id());
        }
        services.sort(null);
        assertEquals("[svc-pothole, svc-street, svc-streetlight, svc-suggestion]", services.toString());
        // The alerts are read back by jurisdiction id, which shows the load also saved the city's
        // alerts locally.
        assertEquals(2, Alert.getAlertsWithJurisdictionId("demo-city").size());
    }

    @Test
    public void failedLoadShowsErrorAndRetryLoadsTheCity() throws Exception {
        Open010Server server = TestSupport.startServer();
        // Set before the activity is built, so the very first request fails.
        server.setOutOfService(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dialog is captured here and reused after retry, so the final wait is on the same
        // dialog instance.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = (TextView) dialog.findViewById(R.id.messageTextView);
        View retry = dialog.findViewById(R.id.retryButton);

        // The error text is set asynchronously after the failed request, so the test polls until
        // the message matches the string resource.
        TestSupport.await(() -> activity.getString(R.string.main_loading_error).equals(message.getText().toString()));
        assertEquals(View.VISIBLE, retry.getVisibility());
        // A failed load must leave no current jurisdiction behind.
        assertNull(ApplicationController.getCurrentJurisdiction());

        server.setOutOfService(false);
        // Retry loads again from the now-working server.
        retry.performClick();
        TestSupport.await(() -> !dialog.isShowing());

        assertEquals("Demo City", ((TextView) activity.findViewById(R.id.jurisdictionNameTextView)).getText().toString());
    }
}
