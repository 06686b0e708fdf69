/*
 * Base for RSS feeds and items, holding the title, description, link, categories and publication
 * date. The setters are package-private, so code outside this package can only read the values.
 * Two instances are equal exactly when their links are equal, and two instances whose links are
 * both null are also equal.
 */
package com.zenvemex.iyc.util.rss;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

abstract class RSSBase {
	private String title;
	private String description;
	private Uri link;
	private List<String> categories;
	private Date pubdate;

	RSSBase(byte maxNumCategories) {
		// A maximum of 0 leaves the list null; addCategory then creates it on first use with room
		// for 3.
		this.categories = (maxNumCategories == 0 ? null : new ArrayList<String>(
				maxNumCategories));

	}

	public String getTitle() {
		return title;
	}

	void setTitle(String s) {
		this.title = s;
	}

	public String getDescription() {
		return description;
	}

	void setDescription(String s) {
		this.description = s;
	}

	public Uri getLink() {
		return this.link;
	}

	void setLink(Uri uri) {
		this.link = uri;
	}

	public List<String> getCategories() {
		// Returns a read-only view, and an empty list when no category was added.
		return (categories == null ? Collections.<String> emptyList()
				: Collections.unmodifiableList(categories));
	}

	public Date getPubDate() {
		return this.pubdate;
	}

	void setPubDate(Date d) {
		this.pubdate = d;
	}

	void addCategory(String category) {
		if (this.categories == null) {
			this.categories = new ArrayList<String>(3);
		}
		this.categories.add(category);
	}

	@Override
	public String toString() {
		return this.title;
	}

	@Override
	public int hashCode() {
		// Hashes only the link, which keeps hashCode consistent with equals.
		return (this.link == null ? 0 : this.link.hashCode());
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (object instanceof RSSBase) {
			RSSBase other = (RSSBase) object;
			return (this.link == null ? other.link == null : this.link
					.equals(other.link));
		} else {
			return false;
		}
	}
}
