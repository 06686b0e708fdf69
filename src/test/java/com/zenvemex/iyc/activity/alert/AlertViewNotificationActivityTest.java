/*
 * Drives an alert from push message to screen. A simulated push message carrying only a type, a
 * title and an id makes GcmBroadcastReceiver post a notification. The tests then open the activity
 * with the intent saved in that notification's PendingIntent. The fuller alert fields checked
 * afterwards, such as the description, address, links and image, come from the stored alert for
 * that id. A second test opens the screen for an id that is not stored and expects it to finish at
 * once.
 */
package com.zenvemex.iyc.activity.alert;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvemex.iyc.R;
import com.zenvemex.iyc.TestSupport;
import com.zenvemex.iyc.model.database.entity.Alert;
import com.zenvemex.iyc.service.notification.GcmBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The alert screen opened from an alert notification.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertViewNotificationActivityTest {

    @Test
    public void showsTheAlertMarksItSeenAndClearsItsNotification() throws Exception {
        TestSupport.startServer();
        TestSupport.loadJurisdiction();
        Context app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The intent uses the GCM receive action with extras "type", "msg" and "id". The activity
        // later shows "msg" as the title and looks up alert "101".
        new GcmBroadcastReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("type", "alert").putExtra("msg", "Gran Via closed").putExtra("id", "101"));
        // The notification is posted asynchronously, so the test polls until exactly one exists.
        TestSupport.await(() -> notifications.size() == 1);
        // Takes the intent wrapped in the notification's PendingIntent, so the activity is
        // launched with the same extras a real tap would deliver.
        Intent tap = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();

        Activity activity = Robolectric.buildActivity(AlertViewNotificationActivity.class, tap).setup().get();
        assertEquals("Gran Via closed", text(activity, R.id.textViewAlertTitle));
        // The expected date is the seed timestamp formatted with the default MEDIUM/SHORT
        // date-time format. This keeps the assertion valid under whatever default locale and time
        // zone the test JVM runs in.
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse("2015-03-05T07:00:00+0100")),
                text(activity, R.id.textViewAlertDate));
        assertEquals("Gran Via is closed to traffic for road works until Friday.", text(activity, R.id.textViewAlertDescription));
        assertEquals("Gran Via, Demo City", text(activity, R.id.textViewAlertAddress));
        assertEquals("Buses 1, 2 and 46 take detours.", text(activity, R.id.textViewAlertMoreInfo));
        LinearLayout links = activity.findViewById(R.id.layoutAlertLinks);
        assertEquals(2, links.getChildCount());
        assertEquals("Detour map", ((TextView) links.getChildAt(0)).getText().toString());
        ImageView image = activity.findViewById(R.id.imageViewAlert);
        // The image loads asynchronously, so the test waits for a drawable before the next checks.
        TestSupport.await(() -> image.getDrawable() != null);
        assertTrue(Alert.getAlertWithId("101").isSeen());
        // Opening the alert both marks it seen and cancels its notification, leaving zero posted.
        assertEquals(0, notifications.size());

        // The second link, not the first "Detour map" link, is clicked. It must start an
        // ACTION_VIEW intent for its URL.
        links.getChildAt(1).performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("https://demo-city.example/buses"), link.getData());
    }

    @Test
    public void anAlertNoLongerStoredClosesTheScreen() throws Exception {
        TestSupport.startServer();
        TestSupport.loadJurisdiction();
        // "999" matches no stored alert, so the activity finishes during setup instead of showing
        // an empty screen.
        Intent intent = new Intent().putExtra("alert_code", "999");
        assertTrue(Robolectric.buildActivity(AlertViewNotificationActivity.class, intent).setup().get().isFinishing());
    }

    /**
     * Assumes the view with that id is a TextView; any other view type throws ClassCastException.
     */
    private static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
