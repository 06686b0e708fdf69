/*
 * Holds one alert category as Gson reads it. Because children holds more of the same type,
 * categories form a tree whose depth is set only by the JSON, and children is null where the key
 * is absent.
 */
package com.zenvemex.iyc.model.gson;

import java.util.ArrayList;

/**
 * Gson model of an alert category with its child categories.
 */
public class GsonAlertCategory {
    private String id;
    private String name;
    private String icon;
    private String banner;
    private ArrayList<GsonAlertCategory> children;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getBanner() {
        return banner;
    }

    public ArrayList<GsonAlertCategory> getChildren() {
        return children;
    }
}
