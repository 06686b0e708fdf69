/*
 * Plain data holder pairing a follow flag with a Source object of per-channel switches, all as
 * public fields.
 */
package com.zenvemex.iyc.model.gson;

public class Following {
    public boolean isFollowing;
    public Source channels;
}
