package com.zenvemex.iyc.model.gson;

import java.util.List;

/**
 * Gson model of a device kind requests can come from.
 */
public class GsonOriginDevice {
    private String id;
    private String alias;
    private List<String> options;

    public String getId() {
        return id;
    }

    public String getAlias() {
        return alias;
    }

    public List<String> getOptions() {
        return options;
    }
}
