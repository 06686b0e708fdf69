/*
 * Fills the news main grid. There is one cell per category showing its letter, name and color,
 * plus the title and image of its latest news entry. A trailing "+" cell is added unless the total
 * category count is one. Tapping a category cell opens NewsViewListActivity with that category;
 * tapping "+" starts NewsCategoriesActivity for a result on NewsMainActivity, which the context
 * must be. Cells are recycled through a ViewHolder, so each binding resets whatever the other kind
 * of cell changed. A touch listener set once per cell shows a highlight while the cell is pressed.
 */
package com.zenvemex.iyc.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.news.NewsCategoriesActivity;
import com.zenvemex.iyc.activity.news.NewsMainActivity;
import com.zenvemex.iyc.activity.news.NewsViewListActivity;
import com.zenvemex.iyc.model.database.entity.NewsCategory;
import com.zenvemex.iyc.model.database.entity.NewsEntry;
import com.zenvemex.iyc.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class NewsGridAdapter extends BaseAdapter {

	private final Context context;
	private final int layoutResourceId;
	private List<NewsCategory> categories;
	private LayoutInflater mInflater;
	/**
	 * This is the overall category count, used only to decide whether the "+" cell is shown.
	 */
	private int totalNumOfCategories;

	public NewsGridAdapter(Context context,
			final List<NewsCategory> categories, int totalNumOfCategories) {
		super();
		this.layoutResourceId = R.layout.row_news_main_2;
		this.context = context;
		// The list is copied, so refresh edits only this adapter's copy.
		this.categories = new ArrayList<NewsCategory>(categories);
		this.totalNumOfCategories = totalNumOfCategories;
		
		try {
			mInflater = ((Activity) context).getLayoutInflater();
		} catch (ClassCastException e) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	}

	/**
	 * With 3 shown categories and a total of 5, getCount returns 4 and position 3 is the "+" cell.
	 * With a total of 1, it returns just the number of shown categories.
	 */
	@Override
	public int getCount() {
		// Return number of categories plus one for the "Subscribe New Categories"
		// button at the end, or just the categories if there is only one category
		// in total. If "categories" is null, return 1 for the button to be there.
		return categories != null ?
				totalNumOfCategories == 1?categories.size():categories.size() + 1
				: 1;
	}

	@Override
	public NewsCategory getItem(int position) {
		// The last item in GridView is supposed to return null to indicate the "Subscribe New Categories" 
		// button. You can not know the element at position "i" because different phones have different 
		// column sizes, so you cannot say that is supposed to be an empty cell, so the last cell that is
		// empty will have the button. 
		return position >= categories.size() ?
				null :
				categories.get(position);
	}

	@Override
    public boolean hasStableIds() {
		return false;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Views, fonts and the touch listener are set up only when a cell is first inflated;
		// recycled cells reuse the holder from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(layoutResourceId, parent, false);
			holder = new ViewHolder();
			holder.category_container_news_main = (RelativeLayout) convertView
					.findViewById(R.id.categoryContainerNewsMain);
			holder.textViewText = (TextView) convertView
					.findViewById(R.id.textViewText);
			holder.textViewLetter = (TextView) convertView
					.findViewById(R.id.textViewLetter);
			holder.textViewTitle = (TextView) convertView
					.findViewById(R.id.textViewTitle);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.imageViewBackground);
			holder.highlightView = convertView.findViewById(R.id.highlightView);
			// ------- Set Font Custom -------
			Typeface typeFace = Typeface.createFromAsset(context.getAssets(),"Roboto-Light.ttf");
			holder.textViewLetter.setTypeface(typeFace);
			holder.textViewTitle.setTypeface(typeFace);
			// --------------------------------
			holder.category_container_news_main
					.setOnTouchListener(new View.OnTouchListener() {
						// The highlight shows on press and hides on release, move or cancel.
						// Returning false lets the container's own touch handling continue, so its
						// click listener still fires.
						@Override
						public boolean onTouch(View view, MotionEvent event) {
							ViewHolder holder = (ViewHolder) view.getTag();
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								holder.highlightView.setVisibility(View.VISIBLE);
								break;
							case MotionEvent.ACTION_UP:
								holder.highlightView
										.setVisibility(View.GONE);
								break;
							case MotionEvent.ACTION_MOVE:
								holder.highlightView
										.setVisibility(View.GONE);
								break;
							case MotionEvent.ACTION_CANCEL:
								holder.highlightView
										.setVisibility(View.GONE);
								break;
							}
							return false;
						}
					});
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
        //make sure the respective view of view holder doesn't show the highlight
        holder.highlightView.setVisibility(View.GONE);

		// Cancelling the pending load stops an earlier request for this recycled ImageView from
		// drawing another category's picture. The image stays cleared until a new one arrives.
		ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
		holder.imageView.setImageDrawable(null);
		final NewsCategory category = this.getItem(position);

		// A null item is the "+" cell: the title and entry text are hidden, a larger centered "+"
		// is lifted by a 50 px bottom margin, and the background is grey.
		if (category == null) {
			holder.textViewTitle.setVisibility(View.GONE);
			holder.textViewText.setVisibility(View.GONE);

			holder.textViewLetter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 80);
			holder.textViewLetter.setText("+");
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.textViewLetter
					.getLayoutParams();
			layoutParams.gravity = Gravity.CENTER;
			layoutParams.setMargins(0, 0, 0, 50);
			holder.textViewLetter.setLayoutParams(layoutParams);
			holder.category_container_news_main.setBackgroundColor(Color
					.parseColor("#ADADAD"));

			// The cast requires NewsMainActivity, and the result comes back under
			// REQUEST_CATEGORIES.
			holder.category_container_news_main
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context,
									NewsCategoriesActivity.class);
							((NewsMainActivity) context).startActivityForResult(
									intent,
									NewsMainActivity.REQUEST_CATEGORIES);
						}
					});
		} else {
			// The latest entry for this category is looked up again on every binding.
			NewsEntry entry = NewsEntry.getLastNewsEntry(category.getCategory_id());
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.textViewLetter
					.getLayoutParams();
			// Margins and text size are reset, and the title made visible again, because this cell
			// may have been the "+" cell before it was recycled.
			layoutParams.setMargins(0, 0, 0, 0);
			holder.textViewLetter.setLayoutParams(layoutParams);
			holder.textViewLetter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60);
			holder.textViewLetter.setText(category.getName().substring(0, 1)
					.toUpperCase());

			holder.textViewTitle.setText(category.getName().toUpperCase());
			holder.textViewTitle.setVisibility(View.VISIBLE);
			holder.textViewTitle.setSelected(true); // allow this text view's
													// text to be scrolled
													// automatically
			holder.category_container_news_main.setBackgroundColor(Color
					.parseColor(category.getColor()));

			// A recycled cell may still show another category's entry.
			holder.textViewText.setVisibility(View.GONE);
			if (entry != null) {
				holder.textViewText.setText(entry.getTitle());
				holder.textViewText.setVisibility(View.VISIBLE);
				holder.imageView.setVisibility(View.VISIBLE);
			// The image is loaded with the application context and the screen density.
			Utils.showImageFromRss(ApplicationController.getApplication().getBaseContext(), entry, holder.imageView, ApplicationController.getApplication().getResources().getDisplayMetrics().density, false, null, null, null);
			AlphaAnimation alpha = new AlphaAnimation(0.0f, 0.3f); // Change
																	// alpha
																	// from 0
																	// to
																	// 0.3
			alpha.setDuration(3000); // fade in over three seconds
			alpha.setFillAfter(true); // Tell it to persist after the animation
										// ends
			holder.imageView.startAnimation(alpha);}
			// This listener replaces the "+" listener, or a previous category's listener, on a
			// recycled cell, and it captures the category bound now.
			holder.category_container_news_main.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context,NewsViewListActivity.class);
							intent.putExtra("com.zenvemex.iyc.intent.category",category);
							context.startActivity(intent);
						}
					});
		}
		return convertView;
	}

	class ViewHolder {
		RelativeLayout category_container_news_main;
		TextView textViewTitle;
		ImageView imageView;
		@SuppressWarnings("unused")
		ViewGroup layout;
		TextView textViewLetter;
		TextView textViewText;
		View highlightView;
	}

	/**
	 * Replaces the contents of the copied list and redraws. totalNumOfCategories is not updated,
	 * so whether the "+" cell appears still follows the count given to the constructor.
	 */
	public void refresh(List<NewsCategory> categories) {
		this.categories.clear();
		this.categories.addAll(categories);
		notifyDataSetChanged();
	}
}
