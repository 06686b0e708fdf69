package com.zenvemex.iyc.util.rss;

/**
 * One item of an RSSFeed. Only code in this package can create instances.
 */
public class RSSItem extends RSSBase {

	RSSItem(byte maxNumCategories) {
		super(maxNumCategories);
	}
}
