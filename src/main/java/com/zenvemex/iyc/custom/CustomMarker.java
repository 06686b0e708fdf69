package com.zenvemex.iyc.custom;

import com.zenvemex.iyc.model.database.entity.Request;

/**
 * A request to mark on the map, with its index in the map's request list.
 */
public class CustomMarker {

    public Request request;
    public int requestIndex;

    public CustomMarker(Request request, int requestIndex) {
        this.request = request;
        this.requestIndex = requestIndex;
    }
}
