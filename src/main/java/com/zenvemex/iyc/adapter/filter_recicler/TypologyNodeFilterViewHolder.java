package com.zenvemex.iyc.adapter.filter_recicler;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.request.RequestAbstractListActivity;
import com.zenvemex.iyc.model.database.entity.Typology;
import com.zenvemex.iyc.model.database.entity.TypologyNode;

/**
 * Binds one typology node (status) row with a checkbox that toggles that status in the shared list
 * filter.
 */
class TypologyNodeFilterViewHolder extends FilterViewHolder {

    FilterDataSet filterDataSet;

    TypologyNodeFilterViewHolder(View itemView, FilterDataSet filterDataSet) {
        super(itemView);
        this.filterDataSet = filterDataSet;
    }

    @Override
    public void displayData(int position) {
        int actualPositionInArray = position;
        int typologyPosition = 0, j;
        Typology actualTypology = null;

        // Only the node-section titles are searched, the first typologiesCount entries. A position
        // past the last of them belongs to the last typology.
        for (j = 0; j < filterDataSet.typologies.size(); j++) {
            if (j < filterDataSet.typologies.size() - 1) {
                if (position > filterDataSet.positionsForTypologyTitles.get(j) && position < filterDataSet.positionsForTypologyTitles.get(j + 1)) {
                    typologyPosition = j;
                    actualTypology = filterDataSet.typologies.get(typologyPosition);
                    break;
                }
            } else {
                typologyPosition = filterDataSet.typologies.size() - 1;
                actualTypology = filterDataSet.typologies.get(typologyPosition);
            }
        }
        // Drops the section title, every earlier typology's title and nodes, and this typology's
        // own title. With 3 nodes in the first typology, position 7 gives 7 - 1 - 3 - 1 - 1 = 1.
        actualPositionInArray--;
        for (j = 0; j < typologyPosition; j++) {
            actualPositionInArray -= filterDataSet.typologyNodes.get(filterDataSet.typologies.get(j)).size();
            actualPositionInArray--;
        }
        actualPositionInArray--;

        TextView descriptionTextView = (TextView) view.findViewById(R.id.statusDescriptionTextView);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.statusCheckBox);
        final TypologyNode typologyNode = filterDataSet.typologyNodes.get(actualTypology).get(actualPositionInArray);

        descriptionTextView.setText(typologyNode.getVisibleName());
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(RequestAbstractListActivity.filter.hasStatus(typologyNode));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RequestAbstractListActivity.filter.toggleStatus(typologyNode);
            }
        });
    }
}
