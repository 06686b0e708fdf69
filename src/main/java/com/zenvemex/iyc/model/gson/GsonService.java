/*
 * Holds one service as Gson reads it from the server's JSON, with read-only getters. The nested
 * typology is its own model, and the string fields stay null when their keys are missing.
 */
package com.zenvemex.iyc.model.gson;

/**
 * Gson model of a service a request can be sent to.
 */
public class GsonService {
    private String id;
    private String service_code;
    private String service_name;
    private String description;
    private String group;
    private String keywords;
    private String service_icon;
    /**
     * All three booleans default to false when the JSON omits them, so a missing key reads the
     * same as an explicit false.
     */
    private boolean metadata;
    private boolean social;
    private boolean public_requests;
    private GsonTypology typology;

    public String getId() {
        return id;
    }

    public String getService_code() {
        return service_code;
    }

    public String getService_name() {
        return service_name;
    }

    public String getDescription() {
        return description;
    }

    public String getGroup() {
        return group;
    }

    public String getKeywords() {
        return keywords;
    }

    public String getService_icon() {
        return service_icon;
    }

    public boolean isMetadata() {
        return metadata;
    }

    public boolean isSocial() {
        return social;
    }

    public boolean isPublic_requests() {
        return public_requests;
    }

    public GsonTypology getTypology() {
        return typology;
    }
}
