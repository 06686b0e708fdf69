package com.zenvemex.iyc.model.gson;

/**
 * Gson model of a language the application offers.
 */
public class GsonLanguage {
}
