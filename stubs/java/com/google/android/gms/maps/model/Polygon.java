package com.google.android.gms.maps.model;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' Polygon (not the real library): a polygon the stand-in GoogleMap
 * draws into its view while it is visible.
 */
public final class Polygon {

    private final List<LatLng> points;
    private final int fillColor;
    private final int strokeColor;
    private final View mapView;
    private boolean visible = true;

    public Polygon(PolygonOptions options, View mapView) {
        this.points = new ArrayList<LatLng>(options.getPoints());
        this.fillColor = options.getFillColor();
        this.strokeColor = options.getStrokeColor();
        this.mapView = mapView;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        mapView.invalidate();
    }

    public boolean isVisible() {
        return visible;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }
}
