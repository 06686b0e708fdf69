package com.google.android.gms.common;

import android.app.PendingIntent;

/**
 * Stand-in for Google sign-in's ConnectionResult (not the real Play services): why a connection
 * failed, and the intent that resolves it if there is one.
 */
public final class ConnectionResult {

    public static final int SIGN_IN_REQUIRED = 4;

    private final int statusCode;
    private final PendingIntent resolution;

    public ConnectionResult(int statusCode, PendingIntent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public int getErrorCode() {
        return statusCode;
    }

    public PendingIntent getResolution() {
        return resolution;
    }
}
