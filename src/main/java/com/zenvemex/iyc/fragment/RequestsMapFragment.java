package com.zenvemex.iyc.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.request.RequestViewActivity;
import com.zenvemex.iyc.model.database.entity.Coordinate;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Map tab of the request screens: a marker per request, which opens it, over the jurisdiction's
 * perimeter when asked.
 */
public class RequestsMapFragment extends Fragment {

    private static final float ZOOM = 14;

    private List<Request> requests = new ArrayList<Request>();
    private boolean near;
    private boolean showPerimeter;

    private GoogleMap map;

    /**
     * The list is kept by reference. near also shows the user's position on the map.
     */
    public static RequestsMapFragment newInstance(List<Request> requests, boolean near, boolean showPerimeter) {
        RequestsMapFragment fragment = new RequestsMapFragment();
        fragment.requests = requests;
        fragment.near = near;
        fragment.showPerimeter = showPerimeter;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_requests_map, container, false);

        SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.requestsMap);
        map = supportMapFragment.getMap();
        if (near && Utils.isLocationPermissionEnabled(getActivity())) {
            map.setMyLocationEnabled(true);
        }
        // The marker title holds the request token; the click is consumed so the map shows no
        // info window.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                Intent intent = new Intent(getActivity(), RequestViewActivity.class);
                intent.putExtra("request_token", marker.getTitle());
                startActivity(intent);
                return true;
            }
        });
        drawRequests();
        return view;
    }

    /**
     * Redraws the markers (and the perimeter) for the given requests. Before the view exists they
     * are drawn from the list when it is created.
     */
    public void updateMapView(List<Request> requests) {
        this.requests = requests;
        if (map != null) {
            drawRequests();
        }
    }

    /**
     * map.clear() also removes the perimeter, so it is added again before the markers. The camera
     * goes to the first (latest updated) request, or to the jurisdiction's centre when there is
     * none.
     */
    private void drawRequests() {
        map.clear();
        if (showPerimeter) {
            List<LatLng> latLngs = new ArrayList<LatLng>();
            for (Coordinate coordinate : ApplicationController.getCurrentJurisdiction().getGeo_perimeter()) {
                latLngs.add(coordinate.getLatLng());
            }
            if (latLngs.size() > 0) {
                map.addPolygon(new PolygonOptions()
                        .addAll(latLngs)
                        .strokeColor(Color.TRANSPARENT)
                        .fillColor(ApplicationController.getApplication().getMapOverlayColor()));
            }
        }

        Bitmap markerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_marker);
        for (Request request : requests) {
            map.addMarker(new MarkerOptions().position(request.getLocationLatLng())
                    .title(request.getToken())
                    .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap)));
        }

        LatLng target;
        if (requests.size() > 0) {
            target = requests.get(0).getLocationLatLng();
        } else {
            target = ApplicationController.getCurrentJurisdiction().getCenterLatLng();
        }
        CameraPosition cameraPosition = new CameraPosition.Builder().target(target).zoom(ZOOM).build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }
}
