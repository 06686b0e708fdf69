package com.google.android.gms.common.api;

/**
 * Stand-in for Google sign-in's Api (not the real Play services): an API a GoogleApiClient is
 * built with.
 */
public final class Api {
}
