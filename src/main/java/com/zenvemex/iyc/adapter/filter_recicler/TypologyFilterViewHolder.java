/*
 * Styles and labels a typology heading row, finding the typology from the heading's index in the
 * shared heading positions.
 */
package com.zenvemex.iyc.adapter.filter_recicler;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.zenvemex.iyc.R;
import com.zenvemex.iyc.util.Utils;

class TypologyFilterViewHolder extends FilterViewHolder {

    private FilterDataSet filterDataSet;

    TypologyFilterViewHolder(View itemView, FilterDataSet filterDataSet) {
        super(itemView);

        this.filterDataSet = filterDataSet;
    }

    @Override
    public void displayData(int position) {
        Context context = view.getContext();
        TextView typologyTextView = (TextView) view;
        // The style is reapplied on every bind because the view is a plain TextView with no layout
        // file.
        typologyTextView.setTextColor(ContextCompat.getColor(context, R.color.black));
        typologyTextView.setPadding(Utils.fromDpToPx(context, 15),
                Utils.fromDpToPx(context, 5),
                0,
                Utils.fromDpToPx(context, 5));
        typologyTextView.setTypeface(Typeface.DEFAULT_BOLD);
        // Indices at or past typologies.size() are services-section headings, so typologies.size()
        // is subtracted: position 14 has index 3 and gives typology 1, and position 5 has index 1
        // and also gives typology 1.
        if (filterDataSet.positionsForTypologyTitles.indexOf(position) >= filterDataSet.typologies.size()) {
            typologyTextView.setText(
                    filterDataSet.typologies
                            .get(filterDataSet.positionsForTypologyTitles.indexOf(position) - filterDataSet.typologies.size())
                            .getVisibleName());
        } else {
            typologyTextView.setText(
                    filterDataSet.typologies
                            .get(filterDataSet.positionsForTypologyTitles.indexOf(position))
                            .getVisibleName());
        }
    }
}
