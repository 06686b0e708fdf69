package com.zenvemex.iyc.util;

/**
 * Asked by the request list fragments to load the requests again.
 */
public interface RequestReloadDelegate {
    void reloadRequests();
}
