/*
 * Two public flags, one for email and one for push delivery.
 */
package com.zenvemex.iyc.model.gson;

public class Source {
    public boolean email;
    public boolean push;
}
