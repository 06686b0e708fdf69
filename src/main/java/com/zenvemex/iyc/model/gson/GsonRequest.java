/*
 * Holds one request as Gson reads it from the server's JSON, with each field matched by its name
 * except the two renamed below, and exposes everything through read-only getters. Status, medias
 * and following are nested models. The counts, priority and flags are primitives, so a key missing
 * from the JSON reads as 0 or false, while missing strings, dates and objects stay null.
 */
package com.zenvemex.iyc.model.gson;

import com.google.gson.annotations.SerializedName;

import java.util.Collection;
import java.util.Date;

/**
 * Gson model of a request as the server sends it.
 */
public class GsonRequest {
    private String token;
    private String service_request_id;
    private String service_id;
    private String jurisdiction_id;
    private String address_id;
    private String address;
    private String zipcode;
    private String agency_responsible;
    private String manage_unit_name;
    private String description;
    private String service_notice;
    private String status_notes;
    private GsonStatusNode status;
    private String media_url;
    /**
     * medias is declared as a Collection, so callers can iterate it but get no index access
     * through this type.
     */
    private Collection<GsonRequestMedia> medias;
    private int priority;
    private int comments_count;
    private boolean complaining;
    private int complaining_count;
    private Following following;
    private int following_count;
    private boolean supporting;
    private int supporting_count;
    /**
     * "public" is a Java keyword and cannot name a field, so the JSON key is mapped onto is_public
     * and read through isPublic.
     */
    @SerializedName("public")
    private boolean is_public;
    private double lat;
    /**
     * The JSON key "long" is mapped the same way onto lng, while lat needs no mapping.
     */
    @SerializedName("long")
    private double lng;
    private Date requested_datetime;
    private Date expected_datetime;
    private Date updated_datetime;

    public String getToken() {
        return token;
    }

    public String getService_request_id() {
        return service_request_id;
    }

    public String getService_id() {
        return service_id;
    }

    public String getJurisdiction_id() {
        return jurisdiction_id;
    }

    public String getAddress_id() {
        return address_id;
    }

    public String getAddress() {
        return address;
    }

    public String getZipcode() {
        return zipcode;
    }

    public String getAgency_responsible() {
        return agency_responsible;
    }

    public String getManage_unit_name() {
        return manage_unit_name;
    }

    public String getDescription() {
        return description;
    }

    public String getService_notice() {
        return service_notice;
    }

    public String getStatus_notes() {
        return status_notes;
    }

    public GsonStatusNode getStatus() {
        return status;
    }

    public String getMedia_url() {
        return media_url;
    }

    public Collection<GsonRequestMedia> getMedias() {
        return medias;
    }

    public int getPriority() {
        return priority;
    }

    public int getComments_count() {
        return comments_count;
    }

    public boolean isComplaining() {
        return complaining;
    }

    public int getComplaining_count() {
        return complaining_count;
    }

    /**
     * Returns the nested Following object as Gson filled it, which is null when the JSON has no
     * following key.
     */
    public Following isFollowing() {
        return following;
    }

    public int getFollowing_count() {
        return following_count;
    }

    public boolean isSupporting() {
        return supporting;
    }

    public int getSupporting_count() {
        return supporting_count;
    }

    public boolean isPublic() {
        return is_public;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public Date getRequested_datetime() {
        return requested_datetime;
    }

    public Date getExpected_datetime() {
        return expected_datetime;
    }

    public Date getUpdated_datetime() {
        return updated_datetime;
    }
}
