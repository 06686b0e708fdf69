package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Stand-in for Google sign-in's UserRecoverableAuthException (not the real Play services): a
 * token needs the user's action first, through the intent it carries.
 */
public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
