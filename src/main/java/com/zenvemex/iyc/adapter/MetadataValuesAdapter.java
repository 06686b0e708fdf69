/*
 * Supplies the rows of a single-value metadata spinner, showing each value's name in one TextView.
 * getView reuses a recycled row through a holder kept in the row's tag. The dropdown rows come
 * from ArrayAdapter's own getDropDownView, using whatever dropdown resource the caller sets.
 */
package com.zenvemex.iyc.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.zenvemex.iyc.R;
import com.zenvemex.iyc.model.database.entity.ServiceMetadataValue;

import java.util.List;

public class MetadataValuesAdapter extends ArrayAdapter<ServiceMetadataValue> implements SpinnerAdapter {
	
	private final Context context;
	private final int layoutResourceId;
	private List<ServiceMetadataValue> data;

	public MetadataValuesAdapter(Context context, List<ServiceMetadataValue> data) {
		super(context, R.layout.row_metadata_text_entry, data);

		this.layoutResourceId = R.layout.row_metadata_text_entry;
		this.context = context;
		this.data = data;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        MetadataValuesHolder holder;

        // A new row is inflated only when no row is recycled. The holder saves repeating
        // findViewById when a row is reused.
        if(row == null)
        {
            LayoutInflater inflater; 
            
            // An Activity context supplies its inflater; otherwise the system inflater service is
            // used.
            try {
            	inflater = ((Activity) context).getLayoutInflater();
            } catch (ClassCastException e) {
            	inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            
            row = inflater.inflate(layoutResourceId, parent, false);
            
            holder = new MetadataValuesHolder();
            holder.textView = (TextView)row.findViewById(R.id.textViewLetterRight);
            
            row.setTag(holder);
        }
        else
        {
            holder = (MetadataValuesHolder)row.getTag();
        }


        
        // The entry is read from the list given to the constructor, which is also the list passed
        // to super.
        ServiceMetadataValue serviceMetadataValue = data.get(position);
        
        // A null entry or name shows an empty row, also when the row is recycled.
        holder.textView.setText(null);
        if (serviceMetadataValue != null && serviceMetadataValue.getName() != null) {
	        holder.textView.setText(serviceMetadataValue.getName());
        }
        
        return row;
	}
	
	static class MetadataValuesHolder
    {
        TextView textView;
    }
}
