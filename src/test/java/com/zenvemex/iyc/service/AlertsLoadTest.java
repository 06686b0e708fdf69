/*
 * Robolectric test that loads alert categories and then alerts for the demo jurisdiction from a
 * test server and checks what is stored. A receiver registered on the local broadcast manager
 * counts ALERTS_DID_UPDATE_NOTIFICATION broadcasts. The count must reach one after a successful
 * load and stay at one after a failed load, while the stored alerts stay in place.
 */
package com.zenvemex.iyc.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.TestSupport;
import com.zenvemex.iyc.model.database.entity.Alert;
import com.zenvemex.iyc.model.database.entity.AlertCategory;
import com.zenvemex.iyc.model.database.entity.Jurisdiction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import open010.Open010Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Alert categories and alerts are stored for the jurisdiction and announced.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsLoadTest {

    @Test
    public void categoriesThenAlertsAreStoredAndBroadcast() throws Exception {
        Open010Server server = TestSupport.startServer();
        TestSupport.loadJurisdiction();
        AtomicInteger broadcasts = new AtomicInteger();
        // Registered before any load so no broadcast is missed. LocalBroadcastManager delivers on
        // the main looper, hence the await and the idle below.
        LocalBroadcastManager.getInstance(ApplicationController.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.incrementAndGet();
            }
        }, new IntentFilter("ALERTS_DID_UPDATE_NOTIFICATION"));

        assertTrue(TestSupport.call(handler -> JurisdictionService.loadAlertCategories(handler)));
        List<String> categories = new ArrayList<>();
        // Each category is written as its id, "<" and its parent id, then sorted, so the check
        // does not depend on the order the query returns.
        for (AlertCategory category : AlertCategory.getAlertCategoryWithJurisdictionId("demo-city", true, true)) {
            categories.add(category.getCategory_id() + "<" + category.getFatherCategoryId());
        }
        categories.sort(null);
        assertEquals(Arrays.asList("1<0", "2<0", "3<1"), categories);

        assertTrue(TestSupport.call(handler -> JurisdictionService.loadAlerts(handler)));
        TestSupport.await(() -> broadcasts.get() == 1);
        Alert alert = Alert.getAlertWithId("101");
        assertEquals("Gran Via closed", alert.getTitle());
        // Alert 101 belongs to category 3, the child of category 1 in the list above.
        assertEquals(3, alert.getCategory_id());
        assertEquals("Strong wind warning", Alert.getAlertWithId("102").getTitle());

        // A failed load reports it, keeps the stored alerts and announces nothing.
        server.setOutOfService(true);
        assertFalse(TestSupport.call(handler -> JurisdictionService.loadAlerts(handler)));
        // Runs any delivery the failed load could have posted before the broadcast count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.get());
        assertEquals("Gran Via closed", Alert.getAlertWithId("101").getTitle());

        // An empty list for another jurisdiction leaves this one's alerts in place.
        Alert.loadBulkData(new ArrayList<>(), new Jurisdiction("other-city"));
        assertEquals("Gran Via closed", Alert.getAlertWithId("101").getTitle());
    }
}
