/*
 * Drives a RecyclerView filter panel from a FilterDataSet built at construction. The rows run as a
 * status title, then a heading and the typology nodes for each typology, then a service title,
 * then a heading and the selectable services for each typology. getItemViewType maps each flat
 * position to one of four row kinds using the data set's counts and heading positions.
 * onCreateViewHolder creates the matching holder, which shares that data set and works out its own
 * item in displayData.
 */
package com.zenvemex.iyc.adapter.filter_recicler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvemex.iyc.R;

public class FilterAdapter extends RecyclerView.Adapter<FilterViewHolder> {

    private static final int TITLES_VIEW = 10;
    private static final int TYPOLOGY_VIEW = 11;
    private static final int TYPOLOGY_NODE_VIEW = 12;
    private static final int SERVICE_VIEW = 13;
    /**
     * The two section titles, one for status and one for services.
     */
    private static final int TITLES_VIEWS_COUNT = 2;

    private LayoutInflater inflater;
    private Context context;

    private FilterDataSet filterDataSet;

    public FilterAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        filterDataSet = new FilterDataSet();
        filterDataSet.init();
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FilterViewHolder filterViewHolder = null;
        View view;
        switch (viewType) {
            case TITLES_VIEW:
                view = inflater.inflate(R.layout.row_filter_title_item, parent, false);
                filterViewHolder = new TitleFilterViewHolder(view);
                break;
            case TYPOLOGY_VIEW:
                // Typology headings are plain TextViews created here; TypologyFilterViewHolder
                // styles them when they are bound.
                view = new TextView(context);
                filterViewHolder = new TypologyFilterViewHolder(view, filterDataSet);
                break;
            case TYPOLOGY_NODE_VIEW:
                view = inflater.inflate(R.layout.row_filter_by_status_item, parent, false);
                filterViewHolder = new TypologyNodeFilterViewHolder(view, filterDataSet);
                break;
            case SERVICE_VIEW:
                view = inflater.inflate(R.layout.row_filter_by_service_item, parent, false);
                filterViewHolder = new StatusFilterViewHolder(view, filterDataSet);
                break;
        }
        return filterViewHolder;
    }

    @Override
    public void onBindViewHolder(FilterViewHolder holder, int position) {
        holder.displayData(position);
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        // Take two typologies with 3 and 2 nodes and 4 and 1 services: positions 0 and 2 + 1 + 5 =
        // 8 are titles, 1, 5, 9 and 14 are headings, 2-4 and 6-7 are nodes, and 10-13 and 15 are
        // services. Headings are tested before the node range so that 1 and 5 are not taken as
        // nodes.
        if (position == 0 || position == filterDataSet.typologiesCount + 1 + filterDataSet.totalTypologyNodesCount) {
            type = TITLES_VIEW;
        } else if (filterDataSet.positionsForTypologyTitles.contains(position)) {
            type = TYPOLOGY_VIEW;
        } else if (position > 1 && position < filterDataSet.typologiesCount + 1 + filterDataSet.totalTypologyNodesCount) {
            type = TYPOLOGY_NODE_VIEW;
        } else {
            type = SERVICE_VIEW;
        }
        return type;
    }

    @Override
    public int getItemCount() {

        // The typology count appears twice because each typology has a heading in both sections;
        // the example above gives 2 + 2 + 5 + 2 + 5 = 16 rows.
        return TITLES_VIEWS_COUNT + filterDataSet.typologiesCount + filterDataSet.totalTypologyNodesCount + filterDataSet.typologiesCount + filterDataSet.totalServicesCount;
    }


}
