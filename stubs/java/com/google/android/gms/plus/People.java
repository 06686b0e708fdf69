package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

/**
 * Stand-in for Google sign-in's Plus People API (not the real Google+ API): the signed-in user's
 * profile.
 */
public interface People {

    Person getCurrentPerson(GoogleApiClient googleApiClient);
}
