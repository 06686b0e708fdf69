package com.zenvemex.iyc.model.gson;

/**
 * Gson model of one choice of a list question.
 */
public class GsonServiceMetadataValue {
    private String key;
    private String name;

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
