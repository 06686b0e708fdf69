package com.zenvemex.iyc.service;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.zenvemex.iyc.ApplicationController;

import java.util.List;

/**
 * Geocoding through the platform Geocoder, and the point-in-perimeter test.
 */
public class LocationService {

    private static final int MAX_RESULTS = 5;

    public interface LocationCompletionHandler {
        void call(boolean success, Address address);
    }

    /**
     * Ray casting: true when the point lies inside the polygon whose nvert vertices are given as
     * latitudes and longitudes.
     */
    public static boolean pointInPolygon(int nvert, double[] lats, double[] lngs, double testLat, double testLng) {
        boolean inside = false;
        for (int i = 0, j = nvert - 1; i < nvert; j = i++) {
            if (((lngs[i] > testLng) != (lngs[j] > testLng))
                    && (testLat < (lats[j] - lats[i]) * (testLng - lngs[i]) / (lngs[j] - lngs[i]) + lats[i])) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Reverse-geocodes the point in the background; the handler gets, on the main thread, the
     * first address found that lies inside the perimeter (nvert vertices, lats and lngs).
     */
    public static void getLocation(final LatLng latLng, LatLngBounds bounds, final int nvert, final double[] lats, final double[] lngs, final LocationCompletionHandler handler) {
        new AsyncTask<Void, Void, Address>() {

            @Override
            protected Address doInBackground(Void... voids) {
                try {
                    Geocoder geocoder = new Geocoder(ApplicationController.getApplication());
                    List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, MAX_RESULTS);
                    for (Address address : addresses) {
                        if (address.hasLatitude() && address.hasLongitude()
                                && pointInPolygon(nvert, lats, lngs, address.getLatitude(), address.getLongitude())) {
                            return address;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Address address) {
                handler.call(address != null, address);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Geocodes the text in the background, within the bounds when there are any; the handler gets
     * the first address found on the main thread.
     */
    public static void getLocationByName(final String name, final LatLngBounds bounds, final LocationCompletionHandler handler) {
        new AsyncTask<Void, Void, Address>() {

            @Override
            protected Address doInBackground(Void... voids) {
                try {
                    Geocoder geocoder = new Geocoder(ApplicationController.getApplication());
                    List<Address> addresses;
                    if (bounds != null) {
                        addresses = geocoder.getFromLocationName(name, 1,
                                bounds.southwest.latitude, bounds.southwest.longitude,
                                bounds.northeast.latitude, bounds.northeast.longitude);
                    } else {
                        addresses = geocoder.getFromLocationName(name, 1);
                    }
                    if (addresses.size() > 0) {
                        return addresses.get(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Address address) {
                handler.call(address != null, address);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
