package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

/**
 * Stand-in for Google sign-in's Plus entry point (not the real Google+ API): the account and
 * profile come from the host account that a client built with Plus.API is connected as.
 */
public final class Plus {

    public static final Api API = new Api();

    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");

    public static final Account AccountApi = new Account() {
        @Override
        public String getAccountName(GoogleApiClient googleApiClient) {
            return connectedAccount(googleApiClient).name;
        }

        /**
         * Requires a connected client; the next connection asks for an account again.
         */
        @Override
        public void clearDefaultAccount(GoogleApiClient googleApiClient) {
            connectedAccount(googleApiClient);
            googleApiClient.clearDefaultAccount();
        }
    };

    /**
     * The person's id is derived from the account name; the given and family names are the parts
     * of the name before '@', split at the first '.' (no family name without one).
     */
    public static final People PeopleApi = new People() {
        @Override
        public Person getCurrentPerson(GoogleApiClient googleApiClient) {
            String accountName = connectedAccount(googleApiClient).name;
            String localPart = accountName.contains("@")
                    ? accountName.substring(0, accountName.indexOf('@')) : accountName;
            String givenName = localPart;
            String familyName = null;
            if (localPart.contains(".")) {
                givenName = localPart.substring(0, localPart.indexOf('.'));
                familyName = localPart.substring(localPart.indexOf('.') + 1);
            }
            String id = String.valueOf(accountName.toLowerCase().hashCode() & 0xffffffffL);
            return new Person(id, givenName, familyName);
        }
    };

    private Plus() {
    }

    private static android.accounts.Account connectedAccount(GoogleApiClient googleApiClient) {
        android.accounts.Account account = googleApiClient.getAccount();
        if (account == null || !googleApiClient.hasConnectedApi(API)) {
            throw new IllegalStateException("GoogleApiClient is not connected with Plus.API");
        }
        return account;
    }
}
