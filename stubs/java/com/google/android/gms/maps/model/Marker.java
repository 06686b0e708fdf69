package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' Marker (not the real library): a marker the stand-in GoogleMap
 * made from its MarkerOptions.
 */
public final class Marker {

    private final LatLng position;
    private final String title;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.title = options.getTitle();
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }
}
