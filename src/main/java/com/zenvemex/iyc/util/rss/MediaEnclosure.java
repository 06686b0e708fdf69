/*
 * Holds an RSS media enclosure's URL, length and MIME type in final fields, and only classes in
 * this package can create one.
 */
package com.zenvemex.iyc.util.rss;

import android.net.Uri;

public final class MediaEnclosure {
	private final int length;
	private final String mimeType;
	private final Uri url;

	MediaEnclosure(Uri url, int length, String mimeType) {
		this.url = url;
		this.length = length;
		this.mimeType = mimeType;
	}

	public Uri getUrl() {
		return url;
	}

	public int getLength() {
		return length;
	}

	public String getMimeType() {
		return mimeType;
	}
}
