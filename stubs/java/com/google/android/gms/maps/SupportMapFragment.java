package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for Google Maps' SupportMapFragment (not the real renderer): a support Fragment whose
 * view is the stand-in GoogleMap's plain map view.
 */
public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap(inflater.getContext());
        }
        return map.getView();
    }

    /**
     * The map, or null while the fragment's view has not been created yet.
     */
    public GoogleMap getMap() {
        return map;
    }
}
