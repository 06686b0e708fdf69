/*
 * Shows each Typology's visible name in a row_typology_item row, reusing recycled rows when given.
 */
package com.zenvemex.iyc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zenvemex.iyc.R;
import com.zenvemex.iyc.model.database.entity.Typology;

import java.util.List;

public class TypologyAdapter extends ArrayAdapter<Typology> implements ListAdapter {
    private final int layoutResourceId;
    private List<Typology> typologies;
    private LayoutInflater inflater;

    public TypologyAdapter(Context context, List<Typology> typologies) {
        super(context, R.layout.row_typology_item, typologies);
        this.layoutResourceId = R.layout.row_typology_item;
        // The same list object is handed to ArrayAdapter and kept here, so getView and the base
        // adapter's count read the same items.
        this.typologies = typologies;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = inflater.inflate(layoutResourceId, parent, false);
        }
        Typology typology = typologies.get(position);
        // The title view is looked up on every bind because rows keep no holder.
        TextView txtTitle = (TextView) row.findViewById(R.id.txtTitle);
        txtTitle.setText(typology.getVisibleName());
        return row;
    }
}
