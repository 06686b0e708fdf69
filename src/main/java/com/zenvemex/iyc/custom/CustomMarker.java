package com.zenvemex.iyc.custom;

import com.zenvemex.iyc.model.database.entity.Request;

/**
 * A request to mark on the map, with its index in the map's request list.
 */
public class CustomMarker {

    public Request request;
    public int request_id;

    public CustomMarker(Request request, int request_id) {
        this.request = request;
        this.request_id = request_id;
    }
}
