/*
 * Feeds GCM intents straight into a new GcmBroadcastReceiver and reads the notifications from
 * Robolectric's shadow NotificationManager. Registration intents update the id kept by StorageGCM.
 * The push test signs jane in and follows request 1001 through a direct POST, then sends pushes of
 * each type. For each one, check finds the single new notification, compares its title and text,
 * and gives the intent its tap starts.
 */
package com.zenvemex.iyc.service.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zenvemex.iyc.TestSupport;
import com.zenvemex.iyc.activity.MainActivity;
import com.zenvemex.iyc.activity.alert.AlertViewNotificationActivity;
import com.zenvemex.iyc.activity.request.RequestViewActivity;
import com.zenvemex.iyc.service.Open010Service;
import com.zenvemex.iyc.service.ServiceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import open010.Open010Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The GCM receiver stores the registration id and shows a notification for each push.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

    /**
     * The application context serves as the receiver's context, the preferences file and the
     * notification service.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void registrationStoresTheIdAndAFailedOneKeepsIt() {
        receive(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-42"));
        assertEquals("reg-42", StorageGCM.getRegistrationId(app));
        // A registration intent that carries only an error leaves the stored id at "reg-42".
        receive(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        assertEquals("reg-42", StorageGCM.getRegistrationId(app));
    }

    @Test
    public void eachPushShowsItsNotificationWithItsTapIntent() throws Exception {
        Open010Server server = TestSupport.startServer();
        TestSupport.loadJurisdiction();
        TestSupport.signIn("jane");
        AtomicBoolean followed = new AtomicBoolean();
        HashMap<String, String> form = new HashMap<>();
        form.put("service_request_id", "1001");
        // The follow is posted directly to the follow URL with form service_request_id=1001; the
        // handler sets the flag whatever the result, so this only waits for the answer.
        ServiceUtils.performConnection(Open010Service.getFollowURL("demo-city"), form, true, "POST",
                (data, connection, error) -> followed.set(true));
        TestSupport.await(followed::get);

        // A comment on a request neither own nor followed shows nothing, once both lists are loaded.
        receive(push("comment", "Hello", "tkn-1002"));
        // No notification is expected here, so the test waits for the following_requests key in
        // prefs_update_dates instead of waiting for a new notification.
        TestSupport.await(() -> app.getSharedPreferences("prefs_update_dates", Context.MODE_PRIVATE).contains("following_requests"));
        assertEquals(0, notifications().size());

        // The push's msg becomes the text, and the tap opens the request view carrying the
        // request's token.
        Intent tap = check(push("request", "Your request is in progress", "tkn-1002"),
                "Request update", "Your request is in progress", RequestViewActivity.class);
        assertEquals("tkn-1002", tap.getStringExtra("request_token"));

        // A news push with a null msg is shown with the fixed text "There is news from your city".
        check(push("news", null, "news-7"), "News", "There is news from your city", MainActivity.class);

        // An alert push's id, "101", is passed to the alert screen as alert_code.
        tap = check(push("alert", "Gran Via closed", "101"), "Alert", "Gran Via closed", AlertViewNotificationActivity.class);
        assertEquals("101", tap.getStringExtra("alert_code"));

        // The earlier request update is kept so that, after the next push, its tap intent can be
        // checked again.
        Notification requestUpdate = notifications().stream()
                .filter(n -> "Request update".equals(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())).findFirst().get();
        // For a comment on tkn-1001, which jane follows, a null msg gives a text naming the token,
        // and the tap also sets show_comment.
        tap = check(push("comment", null, "tkn-1001"), "New comment", "New comment on request tkn-1001", RequestViewActivity.class);
        assertEquals("tkn-1001", tap.getStringExtra("request_token"));
        assertTrue(tap.getBooleanExtra("show_comment", false));
        // The request update shown before still opens its own request.
        assertEquals("tkn-1002", shadowOf(requestUpdate.contentIntent).getSavedIntent().getStringExtra("request_token"));
    }

    private static Intent push(String type, String msg, String id) {
        // Every push names the jurisdiction "demo-city"; a null msg is put as a null extra.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", type)
                .putExtra("msg", msg).putExtra("id", id).putExtra("jurisdiction_id", "demo-city");
    }

    private void receive(Intent intent) {
        // A new receiver is created for each intent, so no state is carried in a receiver instance
        // between pushes.
        new GcmBroadcastReceiver().onReceive(app, intent);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Receives the push, waits for its new notification, checks its title and text and gives
     * the intent its tap starts.
     */
    private Intent check(Intent push, String title, String text, Class<?> screen) {
        // The earlier notifications are copied first, so removing them from the new list leaves
        // only the one this push added.
        List<Notification> before = new ArrayList<>(notifications());
        receive(push);
        // The wait is for exactly one new notification; a push that adds none or two never
        // satisfies it.
        TestSupport.await(() -> notifications().size() == before.size() + 1);
        List<Notification> added = new ArrayList<>(notifications());
        added.removeAll(before);
        Notification notification = added.get(0);
        assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Compares the class name of the tap intent's component with the expected screen.
        assertEquals(screen.getName(), tap.getComponent().getClassName());
        return tap;
    }
}
