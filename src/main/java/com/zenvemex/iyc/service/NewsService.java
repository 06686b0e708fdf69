/*
 * Refreshes news by downloading each source's XML feed on AsyncTasks and saving the parsed items.
 * The category-level methods loop over sources and start one updateNewsSource task per source.
 * They report completion once their loop has started those tasks, not when the downloads finish.
 * updateNewsSource fetches the feed URL and passes the stream to parserNewsSource, which collects
 * item elements into NewsEntry objects, bulk-saves them under the source id and stamps the
 * source's reload time.
 */
package com.zenvemex.iyc.service;

import android.os.AsyncTask;
import android.util.Xml;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.model.database.entity.Jurisdiction;
import com.zenvemex.iyc.model.database.entity.NewsCategory;
import com.zenvemex.iyc.model.database.entity.NewsEntry;
import com.zenvemex.iyc.model.database.entity.NewsSource;
import com.zenvemex.iyc.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NewsService {
	/**
	 * With only_30_minutes_old set, a source whose minutesSinceDate is 30 or less is skipped; at
	 * 31 it is fetched again.
	 */
	public static void updateNewsCategoriesForCurrentJurisdiction(
			final boolean only_30_minutes_old,
			final ServiceUtils.CompletionHandlerWithError completionHandler) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... voids) {
				Jurisdiction jurisdiction = ApplicationController
						.getCurrentJurisdiction();
				List<NewsCategory> categories = jurisdiction
						.getSubscribedNewsCategory();

				for (NewsCategory category : categories) {
					List<NewsSource> sources = category.getNewsSources();
					for (NewsSource source : sources) {
						if (only_30_minutes_old
								&& (Utils.minutesSinceDate(source
										.getReloaded_at()) <= 30)) {
							continue;
						}
						// The per-source handler ignores the outcome, so the caller always gets
						// true unless this task is cancelled.
						updateNewsSource(source,
								new ServiceUtils.CompletionHandler() {
									@Override
									public void call(boolean success) {

									}
								});
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void nothing) {
				super.onPostExecute(nothing);
				// The error argument is always null: true on normal completion, false on cancel.
				if (!isCancelled() && completionHandler != null) {
					completionHandler.call(true, null);
				}
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				if (completionHandler != null) {
					completionHandler.call(false, null);
				}
			}
		}.execute();
	}

	public static AsyncTask<Void, Void, Void> updateNewsCategory(
			final NewsCategory newsCategory,
			final ServiceUtils.CompletionHandler completionHandler) {
		// The returned task can be cancelled, but the per-source tasks it starts are not kept, so
		// cancelling it cannot stop them.
		return new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... voids) {
				List<NewsSource> newsSources = newsCategory.getNewsSources();
				for (NewsSource newsSource : newsSources) {
					NewsService.updateNewsSource(newsSource,
							new ServiceUtils.CompletionHandler() {
								@Override
								public void call(boolean success) {

								}
							});
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void nothing) {
				super.onPostExecute(nothing);
				if (!isCancelled() && completionHandler != null) {
					completionHandler.call(true);
				}
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				if (completionHandler != null) {
					completionHandler.call(false);
				}
			}
		}.execute();
	}

	public static AsyncTask<Void, Void, Void> updateNewsSource(
			final NewsSource newsSource,
			final ServiceUtils.CompletionHandler completionHandler) {
		return new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... voids) {

				try {
					URL url = new URL(newsSource.getUrl());
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					// A 15 s connect timeout and a 10 s read timeout.
					conn.setReadTimeout(10000 /* milliseconds */);
					conn.setConnectTimeout(15000 /* milliseconds */);
					conn.setRequestMethod("GET");
					conn.setRequestProperty(
							"User-Agent",
							"Mozilla/5.0 (Windows; U; Windows NT 6.1; en-GB;     rv:1.9.2.13) Gecko/20101203 Firefox/3.6.13 (.NET CLR 3.5.30729)");

					conn.setDoInput(true);
					// Starts the query
					conn.connect();
					int status = conn.getResponseCode();
					// A 4xx status is thrown and only logged, so the completion handler still
					// reports true.
					if (status >= 400 && status <= 499) {
						throw new Exception("Bad authentication status: "
								+ status);
					}

					InputStream stream = conn.getInputStream();
					try {
						NewsService.parserNewsSource(stream, newsSource);
					} finally {
						stream.close();
						conn.disconnect();
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void nothing) {
				super.onPostExecute(nothing);
				if (!isCancelled() && completionHandler != null) {
					completionHandler.call(true);
				}
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				if (completionHandler != null) {
					completionHandler.call(false);
				}
			}
		}.execute();
	}

	private static void parserNewsSource(InputStream stream,
			NewsSource newsSource) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			// With namespaces off, prefixed names such as dc:creator arrive literally and match
			// the switch below.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(stream, "UTF-8");
			// Holds the item being filled; tags before the first item are ignored because it is
			// still null.
			NewsEntry newsEntry = null;
			List<NewsEntry> entries = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser
					.next()) {
				String name;
				switch (event) {
				case (XmlPullParser.START_DOCUMENT):
					// The first event after setInput is START_DOCUMENT, so the list exists before
					// any item ends.
					entries = new ArrayList<NewsEntry>();
					break;
				case (XmlPullParser.START_TAG):
					name = parser.getName();

					if (name.equals("item")) {
						newsEntry = new NewsEntry();
					} else {
						if (newsEntry != null) {
							switch (name) {
							case ("title"):
								try {
									newsEntry.setTitle(parser.nextText());
								} catch (Exception ex) {

								}
								break;
							case ("link"):
								newsEntry.setUrl(parser.nextText());
								break;
							case ("author"):
							case ("dc:creator"):
								newsEntry.setAuthor(parser.nextText());
								break;
							case ("description"):
								try {
									newsEntry
											.setDescription(parser.nextText());
									// The description supplies an image only if an enclosure has
									// not set one; a later enclosure overwrites it.
									if (newsEntry.getImage() == null) {
										String url = NewsEntry
												.getImageUrlFromContent(newsEntry
														.getDescription());
										if (url != null) {
											newsEntry.setImage(url);
										}
									}
								} catch (Exception ex) {
								}
								break;
							case ("pubDate"): {

								String pubdate = parser.nextText();

								// Day and month names are parsed in English; a date that does not
								// match the RSS pattern leaves the entry's date unset.
								DateFormat formatter = new SimpleDateFormat(
										"EEE, dd MMM yyyy HH:mm:ss z",
										Locale.ENGLISH);
								try {
									newsEntry.setDate(formatter.parse(pubdate));
								} catch (ParseException e) {
								}

							}
								break;
							case "enclosure":
								// Takes the enclosure's url attribute, which is null when absent.
								String urlDrawable = parser.getAttributeValue(
										null, "url");
								newsEntry.setImage(urlDrawable);
							default:
								break;

							}

						}
					}

					break;
				case (XmlPullParser.END_TAG):
					name = parser.getName();
					// An entry is stored only when its closing item tag is reached.
					if (name.equals("item") && newsEntry != null) {
						if (entries != null) {
							entries.add(newsEntry);
						}
					}
					break;
				default:
					break;

				}
			}
			// Saving and stamping happen only for a non-empty list, so an empty feed keeps its old
			// reload time and is not skipped by the 30-minute check.
			if (entries != null) {
				if (entries.size() > 0) {
					NewsEntry.loadBulkData(entries, newsSource.getSource_id());

				}
				if (entries.size() > 0) {
					newsSource.setReloaded_at();
				}
			}

			// Here the stream is closed only when parsing completes without an exception; the
			// caller closes it and disconnects in any case.
			stream.close();

		} catch (XmlPullParserException e) {
			// A parse error loses every entry collected so far, because the save happens only
			// after the loop finishes.
			e.printStackTrace();
			System.out.println("Exception parser newsSource " + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			System.out
					.println("IOException parser newsSource " + e.getMessage());
		}

	}

}
