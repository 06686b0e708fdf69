package com.zenvemex.iyc.model.gson;

import java.util.Date;

/**
 * Gson model of a comment on a request, written by a user or by the back office.
 */
public class GsonRequestComment {
    private String comment_code;
    private String description;
    private Date created_datetime;
    private GsonUser user;
    private GsonUser backoffice_user;

    public String getComment_code() {
        return comment_code;
    }

    public String getDescription() {
        return description;
    }

    public Date getCreated_datetime() {
        return created_datetime;
    }

    public GsonUser getUser() {
        return user;
    }

    public GsonUser getBackoffice_user() {
        return backoffice_user;
    }
}
