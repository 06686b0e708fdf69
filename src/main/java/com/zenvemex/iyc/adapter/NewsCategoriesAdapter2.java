/*
 * Lists news categories as rows that can be toggled for subscription. Each row shows the name's
 * first letter, the name in capitals and the category color. A subscribed category shows its color
 * at full strength with the image visible; an unsubscribed one shows a faded color with the image
 * hidden. Tapping a row flips the category's subscribed flag in the list itself, sets the static
 * NewsCategoriesActivity.changed flag and redraws, so the row's look follows the flag. Rows are
 * recycled through a holder stored in the view's tag.
 */
package com.zenvemex.iyc.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.news.NewsCategoriesActivity;
import com.zenvemex.iyc.model.database.entity.NewsCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * List of Category
 * 
 */
public class NewsCategoriesAdapter2 extends ArrayAdapter<NewsCategory> implements ListAdapter {
	
	private final Context context;
	private final int layoutResourceId;
	private List<NewsCategory> data = new ArrayList<NewsCategory>();
	/**
	 * category is shared by every row: getView overwrites it on each binding and each click
	 * overwrites it again. For that reason the click handler reads data.get(position) itself
	 * instead of relying on the last bound row.
	 */
	NewsCategory category;
	private LayoutInflater inflater;
		
	public NewsCategoriesAdapter2(Context context, List<NewsCategory> data) {
		super(context, R.layout.row_rss_category_option, data);

		this.layoutResourceId = R.layout.row_rss_category_option;
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.data = data;
	}
	
	@Override
    public int getCount() {
        return data.size();
    }

    @Override
    public NewsCategory getItem(int position) {

        // Delegates to ArrayAdapter. The data field and the list passed to super are the same
        // object given to the constructor.
        return super.getItem(position);
    }
		
	@Override
    public boolean hasStableIds() {
		return false;
	}

	@Override
    public long getItemId(int position) {
        // Every row returns id 0, which matches hasStableIds returning false.
        return 0;
    }
		
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        CategoryHolder holder;

        // The Roboto-Light.ttf asset is loaded once per newly inflated row, not on every binding.
        if(row == null)
        {
            LayoutInflater inflater; 
            
            try {
            	inflater = ((Activity) context).getLayoutInflater();
            } catch (ClassCastException e) {
            	inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            
            row = inflater.inflate(layoutResourceId, parent, false);
            
            holder = new CategoryHolder();
            holder.textViewLetterCategories = (TextView)row.findViewById(R.id.textViewLetterCategories);
            holder.textViewTitleCategories = (TextView)row.findViewById(R.id.textViewTitleCategories);
            holder.imageView = (ImageView) row.findViewById(R.id.imageViewCategories);
            holder.linearLayout = (LinearLayout) row.findViewById(R.id.layoutCategories);
          //------- Set Font Custom -------
    		Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
    		holder.textViewLetterCategories.setTypeface(typeFace);		
    		holder.textViewTitleCategories.setTypeface(typeFace);
    		//--------------------------------
         
            row.setTag(holder);
        }
        else
        {
            holder = (CategoryHolder)row.getTag();
        }
 
        category = data.get(position);
               
        if (category != null) {
        	
        	// The first character of the name becomes the letter badge. The full name is
        	// upper-cased in the default locale.
        	holder.textViewLetterCategories.setText(category.getName().substring(0,1));
            
        	holder.textViewTitleCategories.setText(category.getName().toUpperCase());
            
        	//allow this text view's text to be scrolled automatically
            holder.textViewTitleCategories.setSelected(true); 
            
            // The color string must be one that Color.parseColor accepts. The faded form assumes
            // "#RRGGBB" and swaps "#" for "#66", so "#RRGGBB" becomes "#66RRGGBB", about 40%
            // opacity.
            if (category.isSubscribed()) {
            	holder.imageView.setVisibility(View.VISIBLE);
            	holder.linearLayout.setBackgroundColor(Color.parseColor(category.getColor()));
            } else {
            	holder.imageView.setVisibility(View.GONE);
            	// faded background: same color with alpha 0x66
            	holder.linearLayout.setBackgroundColor(Color.parseColor("#66"+category.getColor().substring(1)));
            }
            /*This is used to call events on rows*/
    		holder.linearLayout.setOnClickListener(new View.OnClickListener() {
    			 
                // The listener is replaced on every binding, so a recycled row acts on its current
                // position.
                @Override
                public void onClick(View v) {
                	category = data.get(position);
                	NewsCategoriesActivity.changed = true;
                	if (category.isSubscribed()) {
                		category.setSubscribed(false);
                	} else {
                		category.setSubscribed(true);
                	}
                	// Rebinding every row makes the image and background reflect the new flag.
                	notifyDataSetChanged();
                }
             });
        }
        return row;
	}
	
	/**
	 * Redraws from the current list without changing it, after categories were edited in place.
	 */
	public void refresh() {
		notifyDataSetChanged();
    }

    static class CategoryHolder
    {
    	TextView textViewLetterCategories;
    	TextView textViewTitleCategories;
        ImageView imageView;
        LinearLayout linearLayout;
    }
}
