package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google sign-in's GoogleApiClient (not the real Play services): connecting signs in
 * as the host's first AccountManager account of type "com.google"; with none, the connection
 * fails with SIGN_IN_REQUIRED and no resolution. Results are posted to the main looper.
 */
public final class GoogleApiClient {

    private static final String ACCOUNT_TYPE = "com.google";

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
            if (accounts.length > 0) {
                account = accounts[0];
                for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(connectionCallbacks)) {
                    callbacks.onConnected(null);
                }
            } else {
                ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, null);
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
