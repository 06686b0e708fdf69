/*
 * An RSS feed: the base fields plus its items, last build date and time-to-live. addItem appends
 * items in call order, and getItems returns a read-only view of that list.
 */
package com.zenvemex.iyc.util.rss;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class RSSFeed extends RSSBase {

	private final List<RSSItem> items;
	private Date lastBuildDate;
	/**
	 * Stays null until setTTL is called.
	 */
	private Integer ttl;

	RSSFeed() {
		// Reserves room for 3 categories up front.
		super((byte) 3);
		this.items = new LinkedList<RSSItem>();
	}

	public List<RSSItem> getItems() {
		return Collections.unmodifiableList(items);
	}

	void addItem(RSSItem item) {
		items.add(item);
	}

	public Date getLastBuildDate() {
		return lastBuildDate;
	}

	void setLastBuildDate(Date date) {
		this.lastBuildDate = date;
	}

	public Integer getTTL() {
		return ttl;
	}

	void setTTL(Integer value) {
		this.ttl = value;
	}
}
