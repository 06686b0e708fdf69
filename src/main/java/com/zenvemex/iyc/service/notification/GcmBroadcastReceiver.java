package com.zenvemex.iyc.service.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zenvemex.iyc.service.JurisdictionService;

/**
 * Receives the GCM intents: stores the registration id, and shows a notification for each push by
 * its "type" extra.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The alert and comment notifications are built after a download, when onReceive has
        // returned, so they get the application context.
        Context appContext = context.getApplicationContext();
        if (ACTION_REGISTRATION.equals(intent.getAction())) {
            // A failed or cancelled registration carries "error" or "unregistered" instead.
            String registrationId = intent.getStringExtra("registration_id");
            if (registrationId != null) {
                StorageGCM.storeRegistrationId(appContext, registrationId);
            }
        } else if (ACTION_RECEIVE.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            String type = extras.getString("type");
            if ("request".equals(type)) {
                JurisdictionService.createRequestNotification(appContext, extras);
            } else if ("news".equals(type)) {
                JurisdictionService.createNoticeNotification(appContext, extras);
            } else if ("alert".equals(type)) {
                JurisdictionService.createAlertNotification(appContext, extras);
            } else if ("comment".equals(type)) {
                JurisdictionService.createRequestCommentNotification(appContext, extras);
            }
        }
    }
}
