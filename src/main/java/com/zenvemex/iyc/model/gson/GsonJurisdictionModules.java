/*
 * Holds three on/off flags for a jurisdiction's requests, news and alerts modules, filled by Gson
 * or through the setters. Any flag absent from the JSON stays false.
 */
package com.zenvemex.iyc.model.gson;

/**
 * Gson model of the modules a jurisdiction has switched on.
 */
public class GsonJurisdictionModules {
    private boolean requests;
    private boolean news;
    private boolean alerts;

    /**
     * Gson can build the object through this no-argument constructor before setting the fields.
     */
    public GsonJurisdictionModules() {
    }

    public boolean isRequests() {
        return requests;
    }

    public void setRequests(boolean requests) {
        this.requests = requests;
    }

    public boolean isNews() {
        return news;
    }

    public void setNews(boolean news) {
        this.news = news;
    }

    public boolean isAlerts() {
        return alerts;
    }

    public void setAlerts(boolean alerts) {
        this.alerts = alerts;
    }
}
