package com.zenvemex.iyc.model.gson;

/**
 * Gson model of a typology node, one status a request of that typology can have.
 */
public class GsonTypologyNode {
    private String id;
    private String visibleName;
    private GsonTypology typology;

    public String getId() {
        return id;
    }

    public String getVisibleName() {
        return visibleName;
    }

    public GsonTypology getTypology() {
        return typology;
    }
}
