/*
 * Sets the section title: position 0 gets the status filter title and the other title position
 * gets the service filter title.
 */
package com.zenvemex.iyc.adapter.filter_recicler;

import android.view.View;
import android.widget.TextView;

import com.zenvemex.iyc.R;

class TitleFilterViewHolder extends FilterViewHolder {
    TitleFilterViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void displayData(int position) {
        TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);

        if (position == 0) {
            titleTextView.setText(R.string.requests_status_filter_title);

        } else {
            titleTextView.setText(R.string.requests_service_filter_title);

        }

    }
}
