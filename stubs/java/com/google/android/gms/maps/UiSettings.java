package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' UiSettings (not the real library): whether the map shows its
 * my-location button (shown by default while my-location is enabled).
 */
public final class UiSettings {

    private final GoogleMap map;
    private boolean myLocationButtonEnabled = true;

    UiSettings(GoogleMap map) {
        this.map = map;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
        map.updateMyLocationButton();
    }

    boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }
}
