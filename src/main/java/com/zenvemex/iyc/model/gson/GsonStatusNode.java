package com.zenvemex.iyc.model.gson;

/**
 * Gson model of a request's status: the typology node it is in.
 */
public class GsonStatusNode {
    private String id;
    private String typologyNodeId;
    private String visibleName;

    public String getId() {
        return id;
    }

    public String getTypologyNodeId() {
        return typologyNodeId;
    }

    public String getVisibleName() {
        return visibleName;
    }
}
