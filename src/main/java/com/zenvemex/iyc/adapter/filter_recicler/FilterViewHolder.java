package com.zenvemex.iyc.adapter.filter_recicler;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Base of the filter screen's rows: each binds itself from its list position.
 */
abstract class FilterViewHolder extends RecyclerView.ViewHolder {

    View view;

    FilterViewHolder(View itemView) {
        super(itemView);
        this.view = itemView;
    }

    public abstract void displayData(int position);
}
