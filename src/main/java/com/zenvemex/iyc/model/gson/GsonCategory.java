package com.zenvemex.iyc.model.gson;

import java.util.List;

/**
 * Gson model of a news category with the RSS sources it gathers.
 */
public class GsonCategory {
    private String id;
    private String name;
    private String color;
    private List<GsonSource> sources;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    public List<GsonSource> getSources() {
        return sources;
    }

    /**
     * One RSS feed of a category.
     */
    public static class GsonSource {
        private String id;
        private String url;

        public String getId() {
            return id;
        }

        public String getUrl() {
            return url;
        }
    }
}
