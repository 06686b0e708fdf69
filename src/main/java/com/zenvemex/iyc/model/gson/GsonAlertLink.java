package com.zenvemex.iyc.model.gson;

/**
 * Gson model of a link attached to an alert.
 */
public class GsonAlertLink {
    private String description;
    private String link;

    public String getDescription() {
        return description;
    }

    public String getLink() {
        return link;
    }
}
