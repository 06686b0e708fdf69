package com.google.android.gms.common.api;

/**
 * Stand-in for Google sign-in's Scope (not the real Play services): an OAuth scope by its URI.
 */
public final class Scope {

    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }
}
