package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google sign-in's GoogleApiClient (not the real Play services): connecting signs in
 * as the account chosen for the app while the host's AccountManager still holds it (type
 * "com.google"). Otherwise the connection fails with SIGN_IN_REQUIRED, resolved by
 * AccountChooserActivity when the host has Google accounts and without resolution when it has none.
 * The chosen account is kept in the app's preferences, where Play services keeps it device-wide.
 * Results are posted to the main looper.
 */
public final class GoogleApiClient {

    static final String ACCOUNT_TYPE = "com.google";
    private static final String DEFAULT_ACCOUNT_PREFERENCES = "gms_default_account";
    private static final String DEFAULT_ACCOUNT_NAME = "account_name";

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> connectionFailedListeners;
    private final List<Api> apis;
    private final Handler handler;
    private boolean connecting;
    private volatile Account account;

    private final Runnable connectTask = new Runnable() {
        @Override
        public void run() {
            connecting = false;
            Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
            String chosen = context.getSharedPreferences(DEFAULT_ACCOUNT_PREFERENCES, Context.MODE_PRIVATE)
                    .getString(DEFAULT_ACCOUNT_NAME, null);
            for (Account hostAccount : accounts) {
                if (hostAccount.name.equals(chosen)) {
                    account = hostAccount;
                }
            }
            if (account != null) {
                for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(connectionCallbacks)) {
                    callbacks.onConnected(null);
                }
            } else {
                PendingIntent chooser = accounts.length == 0 ? null : PendingIntent.getActivity(context, 0,
                        new Intent(context, AccountChooserActivity.class), PendingIntent.FLAG_IMMUTABLE);
                ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, chooser);
                for (OnConnectionFailedListener listener : new ArrayList<OnConnectionFailedListener>(connectionFailedListeners)) {
                    listener.onConnectionFailed(result);
                }
            }
        }
    };

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        connectionCallbacks = builder.connectionCallbacks;
        connectionFailedListeners = builder.connectionFailedListeners;
        apis = builder.apis;
        handler = new Handler(context.getMainLooper());
    }

    /**
     * Does nothing while connecting or connected.
     */
    public void connect() {
        if (connecting || account != null) {
            return;
        }
        connecting = true;
        handler.post(connectTask);
    }

    /**
     * Also drops a connection attempt that has not reported yet.
     */
    public void disconnect() {
        handler.removeCallbacks(connectTask);
        connecting = false;
        account = null;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean isConnected() {
        return account != null;
    }

    public boolean hasConnectedApi(Api api) {
        return account != null && apis.contains(api);
    }

    /**
     * Keeps the account the app signs in with; null forgets it.
     */
    static void setDefaultAccount(Context context, String accountName) {
        context.getSharedPreferences(DEFAULT_ACCOUNT_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(DEFAULT_ACCOUNT_NAME, accountName).apply();
    }

    /**
     * Forgets the chosen account, so the next connection asks for one again.
     */
    public void clearDefaultAccount() {
        setDefaultAccount(context, null);
    }

    /**
     * The device account this client is signed in as, or null while not connected; the stand-in
     * Plus API reads it.
     */
    public Account getAccount() {
        return account;
    }

    /**
     * Collects the callbacks and APIs of a new client.
     */
    public static final class Builder {

        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> connectionFailedListeners = new ArrayList<OnConnectionFailedListener>();
        private final List<Api> apis = new ArrayList<Api>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            connectionCallbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            connectionFailedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        /**
         * The stand-in asks no consent, so scopes are accepted and not kept.
         */
        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
