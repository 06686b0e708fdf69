package com.zenvemex.iyc.model.gson;

/**
 * Gson model of the author of a comment.
 */
public class GsonUser {
    private String avatar;
    private String nickname;
    private String visible_name;

    public String getAvatar() {
        return avatar;
    }

    public String getNickname() {
        return nickname;
    }

    public String getVisible_name() {
        return visible_name;
    }
}
