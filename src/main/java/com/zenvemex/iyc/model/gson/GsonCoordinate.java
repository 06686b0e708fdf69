package com.zenvemex.iyc.model.gson;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one point of a jurisdiction's perimeter or bound.
 */
public class GsonCoordinate {
    private double lat;
    @SerializedName("long")
    private double lng;

    public double getLat() {
        return lat;
    }

    public double getLong() {
        return lng;
    }
}
