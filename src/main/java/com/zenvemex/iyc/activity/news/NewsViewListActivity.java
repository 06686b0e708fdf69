/*
 * Lists the stored entries of one news category, which arrives in the intent as a Parcelable. The
 * list is filled from storage at once, and then NewsService refreshes the category. The list is
 * rebuilt from storage twice more: when that call answers, and again once the source downloads it
 * queued have finished, through NewsMainActivity.afterSourceDownloads. Rows are recycled through a
 * ViewHolder, and each row's image is loaded with Utils.showImageFromRss.
 */
package com.zenvemex.iyc.activity.news;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.model.database.entity.NewsCategory;
import com.zenvemex.iyc.model.database.entity.NewsEntry;
import com.zenvemex.iyc.service.NewsService;
import com.zenvemex.iyc.service.ServiceUtils;
import com.zenvemex.iyc.util.Utils;

import java.text.DateFormat;

/**
 * Entries of one news category, newest first; a tap opens the entry's link.
 */
public class NewsViewListActivity extends BaseActionBarActivity {

    private static final String EXTRA_CATEGORY = "com.zenvemex.iyc.intent.category";

    private NewsCategory category;
    private NewsEntryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_view_list);

        // The category is needed for the title and for every reload, by its category id.
        category = getIntent().getParcelableExtra(EXTRA_CATEGORY);
        Utils.setToolbarTitleAndFontColor(this, category.getName());

        ListView listView = (ListView) findViewById(R.id.listViewNewsEntries);
        adapter = new NewsEntryAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped entry's URL is handed to whatever app handles ACTION_VIEW for it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adapter.getItem(position).getUrl()));
                startActivity(intent);
            }
        });
        // Shows the stored entries before the network refresh, so the list is not empty while the
        // refresh runs.
        refreshEntries();

        NewsService.updateNewsCategory(category, new ServiceUtils.CompletionHandler() {
            @Override
            public void call(boolean success) {
                refreshEntries();
                // The first rebuild shows what NewsService has stored by the time it answers. This
                // second one runs after the source downloads that were queued on AsyncTask's
                // serial executor.
                NewsMainActivity.afterSourceDownloads(new Runnable() {
                    @Override
                    public void run() {
                        refreshEntries();
                    }
                });
            }
        });
    }

    private void refreshEntries() {
        // ArrayAdapter.addAll appends to what the adapter already holds, so clearing first keeps a
        // reload from listing the entries twice.
        adapter.clear();
        adapter.addAll(NewsEntry.getNewsEntriesWithCategoryId(category.getCategory_id()));
    }

    /**
     * One row per entry: title, date and image.
     */
    private static class NewsEntryAdapter extends ArrayAdapter<NewsEntry> {

        private final LayoutInflater inflater;
        /**
         * One formatter per adapter, reused for every row: medium date, short time, default
         * locale.
         */
        private final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

        NewsEntryAdapter(Context context) {
            // The layout passed to super is not used for rows, because getView below inflates its
            // own.
            super(context, R.layout.row_news_entry);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when the list offers no recycled view. The holder keeps the
            // three child views, so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_news_entry, parent, false);
                holder = new ViewHolder();
                holder.textViewTitle = (TextView) convertView.findViewById(R.id.textViewEntryTitle);
                holder.textViewDate = (TextView) convertView.findViewById(R.id.textViewEntryDate);
                holder.imageView = (ImageView) convertView.findViewById(R.id.imageViewEntry);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            NewsEntry entry = getItem(position);
            holder.textViewTitle.setText(entry.getTitle());
            // Entries whose pubDate could not be parsed have no date.
            holder.textViewDate.setText(entry.getDate() != null ? dateFormat.format(entry.getDate()) : "");

            // A recycled row may still be loading the image of an earlier entry.
            ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
            // Clearing the image stops a recycled row from showing the previous entry's picture
            // until the new one arrives.
            holder.imageView.setImageDrawable(null);
            Utils.showImageFromRss(getContext(), entry, holder.imageView, getContext().getResources().getDisplayMetrics().density, false, null, null, null);
            return convertView;
        }

        static class ViewHolder {
            TextView textViewTitle;
            TextView textViewDate;
            ImageView imageView;
        }
    }
}
