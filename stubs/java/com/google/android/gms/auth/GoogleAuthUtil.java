package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google sign-in's GoogleAuthUtil (not the real Play services): issues a token
 * "google-token-<account>-<n>" for a host account of type "com.google" and keeps it per account
 * and scope until it is invalidated.
 */
public final class GoogleAuthUtil {

    private static final String ACCOUNT_TYPE = "com.google";
    private static final Map<String, String> tokens = new HashMap<String, String>();
    private static int issued;

    private GoogleAuthUtil() {
    }

    /**
     * Throws GoogleAuthException "BadUsername" when the account is not on the host.
     */
    public static synchronized String getToken(Context context, String accountName, String scope)
            throws UserRecoverableAuthException, GoogleAuthException {
        boolean onDevice = false;
        for (Account account : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                onDevice = true;
            }
        }
        if (!onDevice) {
            throw new GoogleAuthException("BadUsername");
        }
        String key = accountName + " " + scope;
        String token = tokens.get(key);
        if (token == null) {
            issued++;
            token = "google-token-" + accountName + "-" + issued;
            tokens.put(key, token);
        }
        return token;
    }

    /**
     * The next getToken for that account and scope issues a new token.
     */
    public static synchronized void invalidateToken(Context context, String token) {
        tokens.values().remove(token);
    }
}
