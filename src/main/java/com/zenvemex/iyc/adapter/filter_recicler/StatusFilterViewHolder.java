/*
 * Binds one selectable service row in the services section of the filter list, turning the adapter
 * position into a typology and an index into that typology's service list. The checkbox shows and
 * toggles the service in the static filter of RequestAbstractListActivity. The icon is decoded
 * from an inline data URI, loaded through ImageLoader, or replaced by a placeholder.
 */
package com.zenvemex.iyc.adapter.filter_recicler;

import android.graphics.Bitmap;
import android.util.Base64;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.request.RequestAbstractListActivity;
import com.zenvemex.iyc.custom.CircledImageView;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.model.database.entity.Typology;
import com.zenvemex.iyc.util.Utils;

class StatusFilterViewHolder extends FilterViewHolder {


    FilterDataSet filterDataSet;


    StatusFilterViewHolder(final View itemView, FilterDataSet filterDataSet) {
        super(itemView);
        this.filterDataSet = filterDataSet;
    }

    @Override
    public void displayData(int position) {
        int actualPositionInArray = position;
        int typologyPosition = 0, j;
        Typology actualTypology = null;

        // Scans only the services-section headings, which start at index typologies.size(). A
        // position strictly between two headings belongs to the earlier one, and if no earlier
        // pair matches, the final iteration picks the last typology. With headings at 9 and 14,
        // position 11 gives typology 0 and position 15 gives typology 1.
        for (j = filterDataSet.typologies.size(); j < filterDataSet.positionsForTypologyTitles.size(); j++) {
            if (j < filterDataSet.positionsForTypologyTitles.size() - 1) {
                if (position > filterDataSet.positionsForTypologyTitles.get(j) && position < filterDataSet.positionsForTypologyTitles.get(j + 1)) {
                    typologyPosition = j - filterDataSet.typologies.size();
                    actualTypology = filterDataSet.typologies.get(typologyPosition);
                    break;
                }
            } else {
                typologyPosition = filterDataSet.typologies.size() - 1;
                actualTypology = filterDataSet.typologies.get(typologyPosition);
            }
        }
        // Subtracts both section titles, the node-section headings and all nodes, then each
        // earlier typology's services plus its heading, then this typology's own heading. For
        // position 15: 15 - 2 - 2 - 5 = 6, minus 4 + 1 for typology 0 leaves 1, and minus 1 gives
        // index 0.
        actualPositionInArray -= 2;
        actualPositionInArray -= filterDataSet.typologies.size();
        actualPositionInArray -= filterDataSet.totalTypologyNodesCount;
        for (j = 0; j < typologyPosition; j++) {
            actualPositionInArray -= filterDataSet.services.get(filterDataSet.typologies.get(j)).size();
            actualPositionInArray--;
        }
        actualPositionInArray--;


        CircledImageView imageView = (CircledImageView) view.findViewById(R.id.serviceImageView);
        TextView nameTextView = (TextView) view.findViewById(R.id.serviceNameTextView);
        TextView descriptionTextView = (TextView) view.findViewById(R.id.serviceDescriptionNameTextView);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.serviceCheckBox);
        final Service service = filterDataSet.services.get(actualTypology).get(actualPositionInArray);
        // The old listener is removed first so that setting the state of a recycled row does not
        // toggle another service.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(RequestAbstractListActivity.filter.hasService(service));
        // Toggles rather than reading isChecked, so it relies on the box having started from
        // hasService.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RequestAbstractListActivity.filter.toggleService(service);
            }
        });

        // Built on every bind, with no loading delay or fade-in.
        DisplayImageOptions optionsThumb = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.no_image_cuad)
                .showImageOnFail(R.drawable.no_image_cuad)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .build();

        nameTextView.setText(service.getService_name());
        descriptionTextView.setText(service.getService_description());

        // A recycled row may still be loading another service's icon, which would land here later.
        ImageLoader.getInstance().cancelDisplayTask(imageView);
        if (service.getService_icon_url() != null && (URLUtil.isValidUrl(service.getService_icon_url()) || service.getService_icon_url().contains("data:"))) {
            if (service.getService_icon_url().contains("data:")) {
                // The Base64 text after the first comma is decoded; with no comma, indexOf gives
                // -1 and the whole string is decoded.
                byte[] imagen = Base64.decode(service.getService_icon_url().substring(service.getService_icon_url().indexOf(",") + 1), Base64.DEFAULT);
                Bitmap bitmap = Utils.convertBytesToBitmap(imagen);
                imageView.setImageBitmap(bitmap);
            } else {
                ImageLoader.getInstance().displayImage(service.getService_icon_url(), imageView, optionsThumb);
            }
        } else {
            imageView.setImageResource(R.drawable.no_image_cuad);
        }
    }
}
