package com.zenvemex.iyc.model.gson;

/**
 * Gson model of a successful sign-in answer.
 */
public class GsonAuthenticationObject {
    public String access_token;
}
