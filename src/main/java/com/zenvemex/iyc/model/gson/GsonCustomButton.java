package com.zenvemex.iyc.model.gson;

/**
 * Gson model of a jurisdiction's custom button.
 */
public class GsonCustomButton {
}
