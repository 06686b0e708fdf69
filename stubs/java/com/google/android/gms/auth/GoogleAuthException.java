package com.google.android.gms.auth;

/**
 * Stand-in for Google sign-in's GoogleAuthException (not the real Play services): a token could
 * not be had.
 */
public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
