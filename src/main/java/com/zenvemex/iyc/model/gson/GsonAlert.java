/*
 * Holds one alert as Gson fills it from the server's JSON, matching fields by name and exposing
 * them through read-only getters. The category and the list of links are nested Gson models of the
 * same kind.
 */
package com.zenvemex.iyc.model.gson;

import java.util.Date;
import java.util.List;

/**
 * Gson model of an alert published by the jurisdiction.
 */
public class GsonAlert {
    private String alert_code;
    private String title;
    private String description;
    private boolean heading;
    private Date date_start;
    private Date published_at;
    private String image;
    /**
     * These fields are primitives, so an alert without latitude or longitude in the JSON reads as
     * 0.0, and one without heading reads as false, rather than null.
     */
    private double latitude;
    private double longitude;
    private String address;
    private String more_info;
    private GsonAlertCategory category;
    private List<GsonAlertLink> links;

    public String getAlert_code() {
        return alert_code;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public boolean isHeading() {
        return heading;
    }

    public Date getDate_start() {
        return date_start;
    }

    public Date getPublished_at() {
        return published_at;
    }

    public String getImage() {
        return image;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }

    public String getMore_info() {
        return more_info;
    }

    public GsonAlertCategory getCategory() {
        return category;
    }

    public List<GsonAlertLink> getLinks() {
        return links;
    }
}
