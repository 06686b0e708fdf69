package com.zenvemex.iyc.model.gson;

/**
 * Gson model of a typology, the kind of problem a request reports.
 */
public class GsonTypology {
    private String id;
    private String name;
    private String visibleName;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getVisibleName() {
        return visibleName;
    }
}
