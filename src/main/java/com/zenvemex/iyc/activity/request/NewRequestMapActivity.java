/*
 * Lets the user pick a location for a new request on a map of the current jurisdiction and hands
 * it back to the caller as an Address plus a LatLng. onCreate wires up the map, the perimeter
 * polygon, the address field and the buttons. Each camera change inside the perimeter schedules a
 * reverse geocode one second later through currentLocationTask. A typed search goes through
 * getByNameLocation, onUpdateLocation and onUpdateStreet, which move the camera and use
 * location_by_name so that the resulting camera change does not overwrite the found address.
 * Existing requests are drawn as markers whose titles are indexes into the shared requests list,
 * and finishWithResult returns RESULT_OK only for a latLng_result inside the perimeter.
 */
package com.zenvemex.iyc.activity.request;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseFragmentActivity;
import com.zenvemex.iyc.custom.CircledImageView;
import com.zenvemex.iyc.custom.CustomMarker;
import com.zenvemex.iyc.model.database.entity.Coordinate;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.service.JurisdictionService;
import com.zenvemex.iyc.service.LocationService;
import com.zenvemex.iyc.service.ServiceUtils;
import com.zenvemex.iyc.service.ServicesErrorHandler;
import com.zenvemex.iyc.util.SharedPreferencesHelper;
import com.zenvemex.iyc.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class NewRequestMapActivity extends BaseFragmentActivity {

    /**
     * Extra key used twice: for the starting position read from the launching intent, and for the
     * chosen position put in the result.
     */
    public static final String LATLNG = "LatLng";
    /**
     * Result extra key for address_result, which is null unless a geocoder lookup returned a
     * usable address.
     */
    public static final String ADDRESS = "address";
    Button acceptButton;
    /**
     * Perimeter vertex count. It stays 0, and both arrays stay null, if reading the jurisdiction
     * perimeter throws before they are filled.
     */
    int verticesNumber;
    /**
     * Parallel arrays for LocationService.pointInPolygon: verticesX holds latitudes and verticesY
     * holds longitudes, one entry per perimeter coordinate.
     */
    double verticesX[],verticesY[];

    private Polygon polygon;
    private EditText addressTV;
    /**
     * Location that finishWithResult returns. It is set by the delayed reverse geocode or by a
     * name search, and cleared when the camera leaves the perimeter or a new search starts.
     */
    private LatLng latLng_result;
    /**
     * True while a name search or its camera move is pending, so the camera listener skips reverse
     * geocoding for that change.
     */
    private boolean location_by_name;
    /**
     * Geocoded address for latLng_result. It is reset whenever onUpdateLocation runs.
     */
    private Address address_result;
    private ProgressDialog dialog;
    private DisplayImageOptions optionsThumb;
    /**
     * False when the jurisdiction bound corners could not be read; onMapLoaded then moves to the
     * intent position without a bounds check.
     */
    private boolean check_in_bounds = true;
    private ProgressBar loadingAddressProgressBar;
    /**
     * Built first from the two geo_bound corners, then replaced by the extent of the perimeter
     * points when those can be read. It is passed to both geocoder lookups.
     */
    private LatLngBounds bounds;
    /**
     * Marker titles hold indexes into this list, so it must stay the list the markers were built
     * from for getRequestById to find the right request.
     */
    private List<Request> requests;
    private CircledImageView image_left;
    private ImageView service_image;
    private TextView txtTitle;
    private TextView txtAddress;
    private Button commentsCount;
    private Button flagCount;
    private Button followCount;
    private TextView status;
    private RelativeLayout background;
    private Animation fadeOutAnimation;
    private AlertDialog alert;
    /**
     * Debounces reverse geocoding: each camera change cancels the pending currentLocationTask and
     * posts a new one.
     */
    private Handler locationHandler = new Handler();
    /**
     * Latest camera position. currentLocationTask reads it when it runs, not when it was posted.
     */
    private CameraPosition currentCameraPosition;
    private GoogleMap map;
    /**
     * Set once the map has loaded. Every animateCamera call in this class is skipped until then.
     */
    private boolean map_loaded_callback;
    /**
     * Perimeter points kept so onLoadRequestsInMap can redraw the overlay after map.clear()
     * removes it.
     */
    List<LatLng> latLngs;

    /**
     * Renders an inflated marker layout into an ARGB_8888 bitmap sized to its measured size,
     * measured and laid out against the screen's pixel dimensions. The context must be an
     * Activity, because it is cast to reach the window manager.
     */
    private static Bitmap createDrawableFromView(Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_map);
        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.wait));

        background = (RelativeLayout) findViewById(R.id.included);
        image_left = (CircledImageView) background.findViewById(R.id.image_left);
        service_image = (ImageView) background.findViewById(R.id.service_image);
        txtTitle = (TextView) background.findViewById(R.id.textView_title);
        txtAddress = (TextView) background.findViewById(R.id.textView_address);
        commentsCount = (Button) background.findViewById(R.id.button_count_comments);
        flagCount = (Button) background.findViewById(R.id.button_count_flag);
        followCount = (Button) background.findViewById(R.id.button_count_follow);
        status = (TextView) background.findViewById(R.id.button_status);
        background.setVisibility(View.GONE);
        // Must run after background is found, because it sets that view's selector.
        setDrawable();
        final LatLng latLng = getIntent().getParcelableExtra(LATLNG);

        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_sr);
        // Later setup calls map methods directly, so this depends on the fragment returning a map
        // here.
        map = supportMapFragment.getMap();
        // Without location permission the my-location layer stays off, and goToCurrentLocation
        // later gets no fix from map.getMyLocation.
        if (Utils.isLocationPermissionEnabled(this)) {
            map.setMyLocationEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(false);
        } else {
            List<String> permissions = new ArrayList<String>();
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            Utils.showPermissionDialog(this, permissions);
        }
        // A close zoom-20 jump on start; onMapLoaded then re-centres at zoom 17 or on the
        // jurisdiction centre.
        if (latLng != null) {
            CameraPosition camPos = new CameraPosition.Builder()
                    .target(latLng).zoom(20).build();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(camPos));
        }
        requests = Request.getRequestsForCurrentJurisdiction();

        // Fetches the first page only when nothing is stored locally and the stored flag says the
        // last page has not been reached, so an empty but complete list does not refetch each
        // time.
        if (requests.size() == 0 && !SharedPreferencesHelper.isRequestsListLastPage(NewRequestMapActivity.this)) {
            // Page 0 near the intent position, or (0, 0) when no position was passed.
            JurisdictionService.loadRequests(NewRequestMapActivity.this, 0, latLng != null ? latLng.latitude : 0, latLng != null ? latLng.longitude : 0, new ServiceUtils.CompletionHandlerWithError() {
                @Override
                public void call(boolean success, GsonOpen010Error error) {
                    if (success) {
                        // On success the list is re-read from storage and the markers are redrawn.
                        requests = Request.getRequestsForCurrentJurisdiction();
                        onLoadRequestsInMap();
                    } else if (error != null && error.code >= 501) {
                        ServicesErrorHandler.globalErrorHandler(error, NewRequestMapActivity.this);
                    }
                }
            });
        }

        try {
            // Any exception here, for example fewer than two bound corners or no current
            // jurisdiction, leaves check_in_bounds false.
            List<Coordinate> boundCoordinates = ApplicationController.getCurrentJurisdiction().getGeo_bound();
            List<Coordinate> coordinates = ApplicationController.getCurrentJurisdiction().getGeo_perimeter();
            verticesNumber= coordinates.size();
            verticesX =new double[verticesNumber];
            verticesY =new double[verticesNumber];
            for (int i = 0; i < verticesNumber; i++) {
                verticesX[i] = coordinates.get(i).getLatitude();
                verticesY[i] = coordinates.get(i).getLongitude();
            }

            LatLng north_east = boundCoordinates.get(0).getLatLng();
            LatLng south_west = boundCoordinates.get(1).getLatLng();
            // Orders the corners by latitude only. Example: corners at latitude 12 then 10 keep
            // their order; 10 then 12 are swapped so north_east is the 12 one.
            if (north_east.latitude < south_west.latitude){
                north_east = boundCoordinates.get(1).getLatLng();
                south_west = boundCoordinates.get(0).getLatLng();
            }
            bounds = new LatLngBounds(south_west, north_east);
            check_in_bounds = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            check_in_bounds = false;
        }
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                map_loaded_callback = true;
                if (latLng != null){
                    if (check_in_bounds){
                        if (bounds.contains(latLng)) {
                            CameraPosition camPos = new CameraPosition.Builder()
                                    .target(latLng).zoom(17).build();
                            map.moveCamera(CameraUpdateFactory.newCameraPosition(camPos));
                        } else {
                            goToJurisdictionCenterLocation();
                        }
                    } else {
                        CameraPosition camPos = new CameraPosition.Builder()
                                .target(latLng).zoom(17).build();
                        map.moveCamera(CameraUpdateFactory.newCameraPosition(camPos));
                    }
                } else {
                    Utils.toast(NewRequestMapActivity.this, getString(R.string.request_new_out_of_jurisdiction_bounds)).show();
                    goToJurisdictionCenterLocation();
                }
                onLoadRequestsInMap();
            }
        });

        // Tapping empty map hides the request card, because showRequest(null) only fades out.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            showRequest(null);
        }
        });

        // The marker title is the request's index as a string; returning true suppresses the
        // default info window, and the camera centres on the marker.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                showRequest(marker.getTitle());
                map.moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                return true;
            }
        });

        // Coordinates whose getLatLng throws are skipped. If no points remain, builder.build()
        // throws and the earlier corner-based bounds are kept.
        try {
            List<Coordinate> listCoordinates = ApplicationController.getCurrentJurisdiction().getGeo_perimeter();
            latLngs = new ArrayList<LatLng>();
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Coordinate coordinate : listCoordinates) {
                try {
                    latLngs.add(coordinate.getLatLng());
                    builder.include(coordinate.getLatLng());
                } catch (Exception ex) {}
            }
            if (latLngs.size() != 0) {
                // The polygon has no outline and is filled with the application's overlay colour.
                polygon = map.addPolygon(new PolygonOptions()
                        .addAll(latLngs)
                        .strokeColor(Color.TRANSPARENT)
                        .fillColor(ApplicationController.getApplication().getMapOverlayColor()));
            }
            bounds = builder.build();
        } catch (Exception ex) { }

        loadingAddressProgressBar = (ProgressBar) findViewById(R.id.loadingAddressProgressBar);
        addressTV = (EditText) findViewById(R.id.newRequestMap_addressET);

        addressTV.setHorizontallyScrolling(false);
        addressTV.setMaxLines(Integer.MAX_VALUE);
        // Lets the user type over the unknown-address placeholder. When the field still contains
        // the placeholder and characters were inserted whose first one differs from the
        // placeholder's first character, the field is replaced by just those characters with the
        // caret at the end. Example: appending "M" to the placeholder leaves "M".
        addressTV.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (charSequence != null &&  charSequence.toString().contains(getResources().getString(R.string.request_new_unknown_address))){
                    if (count - before > 0){
                        CharSequence typedText = charSequence.subSequence(start, start + count);
                        // Compared against the placeholder's first character so that the
                        // placeholder itself, when setText inserts it, is not stripped.
                        if (typedText.charAt(0) != getResources().getString(R.string.request_new_unknown_address).charAt(0)){
                            addressTV.setText(typedText);
                            Editable etext = addressTV.getText();
                            Selection.setSelection(etext, etext.length());
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The IME search action appends the jurisdiction key name when it is not already in the
        // text (case-insensitive) and then geocodes. It consumes the action only when a search was
        // started.
        addressTV.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent keyEvent) {
                boolean isActionDone = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String text = addressTV.getText().toString();
                    try {
                        String city = ApplicationController.getCurrentJurisdiction().getKey_name();
                        if (city == null) {
                            Utils.toast(getBaseContext(), getString(R.string.error_request_new_text_search)).show();
                        } else {
                            if (!text.toLowerCase().contains(city.toLowerCase())) {
                                text += " " + city;
                                addressTV.setText(text);
                            }
                            getByNameLocation(text);
                            isActionDone = true;
                            addressTV.clearFocus();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Utils.toast(getBaseContext(), getString(R.string.error_request_new_text_search)).show();
                    }
                }
                return isActionDone;
            }
        });

        // A tap selects all text while focused and empties the field when it shows the
        // placeholder.
        addressTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (addressTV.hasFocus()) {
                    addressTV.selectAll();
                }
                if ( addressTV.getText() != null && addressTV.getText().toString().contains(getString(R.string.request_new_unknown_address))){
                    addressTV.setText(null);
                }
            }
        });

        ImageButton locateMe = (ImageButton) findViewById(R.id.imageButton);
        locateMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToCurrentLocation();
            }
        });

        // Search button path. Unlike the IME path, it only checks the first four characters of the
        // city name; a key name shorter than four characters throws here and falls into the catch,
        // which shows the error toast. location_by_name is set before searching so camera changes
        // meanwhile skip reverse geocoding.
        ImageButton getLocationByNameButton = (ImageButton) findViewById(R.id.shareButton);
        getLocationByNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ( addressTV.getText() != null){
                    // getByNameLocation dismisses this dialog right after starting the lookup, so
                    // it is only on screen until the search is sent.
                    dialog.show();
                    location_by_name = true;
                    String text = addressTV.getText().toString();
                    try {
                        String city = ApplicationController.getCurrentJurisdiction().getKey_name();
                        if (city == null) {
                            dialog.dismiss();
                            location_by_name = false;
                            Utils.toast(getBaseContext(), getString(R.string.error_request_new_text_search)).show();
                        } else {
                            if (!text.toLowerCase().contains(city.toLowerCase().substring(0,4))) {
                                text += " " + city;
                                addressTV.setText(text);
                            }
                            getByNameLocation(text);
                            addressTV.clearFocus();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        dialog.dismiss();
                        location_by_name = false;
                        Utils.toast(getBaseContext(), getString(R.string.error_request_new_text_search)).show();
                    }
                }
            }
        });



        // Accepting keeps the screen open when the location is outside the perimeter, because
        // finishWithResult then only shows a toast.
        acceptButton = (Button) findViewById(R.id.requestMap_aceptarButton);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithResult();
                overridePendingTransition(0, R.anim.zoom_out);
            }
        });

        /* Only draw the Polygon when the map is displayed at zoom levels 0 to 15 */
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            // Last camera target and zoom seen by this listener instance.
            LatLng last_target = null;
            float last_zoom = 0;
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

                currentCameraPosition = cameraPosition;
                if (last_target != null &&
                        (last_target.latitude == cameraPosition.target.latitude ||
                            last_target.longitude == cameraPosition.target.longitude ||
                            last_zoom != cameraPosition.zoom)) {
                    last_target = cameraPosition.target;
                    last_zoom = cameraPosition.zoom;
                    return;
                }
                // The overlay shows at zoom 15 or less and is hidden when zoomed in closer.
                if(null != polygon){
                    if(cameraPosition.zoom <= 15)
                        polygon.setVisible(true);
                    else
                        polygon.setVisible(false);
                }
                if (!location_by_name) {
                    addressTV.clearFocus();
                    // The camera centre is tested against the perimeter arrays, not the
                    // rectangular bounds.
                    boolean isInJurisdictionBounds = LocationService.pointInPolygon(verticesNumber, verticesX, verticesY, cameraPosition.target.latitude, cameraPosition.target.longitude);
                    if (isInJurisdictionBounds) {
                        addressTV.setText("");
                        addressTV.setHint("");
                        loadingAddressProgressBar.setVisibility(View.VISIBLE);
                        acceptButton.setEnabled(false);
                        acceptButton.setText(getString(R.string.loading));
                        // Debounce: three camera changes 300 ms apart give one geocode, run 1000
                        // ms after the last change. Accept stays disabled until that lookup
                        // finishes.
                        locationHandler.removeCallbacks(currentLocationTask);
                        locationHandler.postDelayed(currentLocationTask, 1000);

                    } else {
                        // A place found before the camera left the perimeter is not returned.
                        latLng_result = null;
                        addressTV.setText(getString(R.string.request_new_unknown_address));
                    }
                } else {
                    // The camera change that a name search's move makes leaves the found address
                    // in the field; later camera moves resume reverse geocoding.
                    location_by_name = false;
                }
            }
        });
    }

    /**
     * Reverse-geocodes the camera target current at run time, posted by the camera listener
     * through locationHandler.
     */
    private Runnable currentLocationTask = new Runnable() {
        @Override
        public void run() {
            getCurrentLocation(currentCameraPosition.target);
        }
    };

    @Override
    public void onBackPressed() {
        // Backing out returns RESULT_CANCELED with no extras.
        setResult(Activity.RESULT_CANCELED);
        finish();
        overridePendingTransition(0, R.anim.zoom_out);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Built after onCreate; the request card and URL marker icons are given these options
        // (memory and disk cache, RGB_565, EXIF-aware scaling).
        optionsThumb = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .build();
        fadeOutAnimation = AnimationUtils.loadAnimation(this,R.anim.abc_fade_out);
    }

    /**
     * Redraws everything: map.clear() removes the polygon and all markers, so the overlay is
     * re-added before the markers. Each request gets a marker through addMarker, titled by its
     * index in requests.
     */
    public void onLoadRequestsInMap(){

        if(null != map){
            map.clear();
            if(latLngs!=null && latLngs.size()>0) {
                polygon = map.addPolygon(new PolygonOptions()
                        .addAll(latLngs)
                        .strokeColor(Color.TRANSPARENT)
                        .fillColor(ApplicationController.getApplication().getMapOverlayColor()));
            }
            requests = Request.getRequestsForCurrentJurisdiction();

            // Same first-page fetch as in onCreate, but centred on latLng_result. Its callback
            // only reports errors and does not redraw the markers.
            if (requests.size() == 0 && !SharedPreferencesHelper.isRequestsListLastPage(NewRequestMapActivity.this)) {
                JurisdictionService.loadRequests(NewRequestMapActivity.this, 0, latLng_result != null ? latLng_result.latitude : 0, latLng_result != null ? latLng_result.longitude : 0, new ServiceUtils.CompletionHandlerWithError() {
                    @Override
                    public void call(boolean success, GsonOpen010Error error) {
                        if (error != null && error.code >= 501) {
                            ServicesErrorHandler.globalErrorHandler(error, NewRequestMapActivity.this);
                        }
                    }
                });
            }

            int i = 0;
            for (Request request: requests) {
                CustomMarker customMarker = new CustomMarker(request, i);
                addMarker(customMarker);
                i++;
            }
        }

    }

    private void setDrawable() {
        background.setBackgroundDrawable(ApplicationController.getApplication().getStateListSelector(getResources()));
    }

    /**
     * When the card is hidden it is rendered for the id's request at once. When it is visible it
     * fades out and hides; if an id is given, the new request is rendered after the fade. A null
     * id clears the listener so an earlier pending render does not fire.
     */
    private void showRequest(final String id) {
        if ( background.getVisibility() == View.GONE ) {
            Utils.renderRequest(getRequestById(id), background, this, image_left, optionsThumb, service_image, txtTitle, txtAddress, commentsCount, flagCount, followCount, status);
        }else {
            if ( id != null ) {
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        Utils.renderRequest(getRequestById(id), background, NewRequestMapActivity.this, image_left, optionsThumb, service_image, txtTitle, txtAddress, commentsCount, flagCount, followCount, status);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            } else {
                fadeOutAnimation.setAnimationListener(null);
            }
            background.startAnimation(fadeOutAnimation);
            background.setVisibility(View.GONE);
        }
    }

    /**
     * Turns a marker title back into a list index. A null, non-numeric or out-of-range id gives
     * null through the catch.
     */
    private Request getRequestById(String id) {
        Request request = null;
        try {
            request = id != null ? requests.get(Integer.valueOf(id)) : null;
        } catch (Exception ex) { }
        return request;
    }

    /**
     * A latitude of exactly 0 counts as no position, and only re-enables Accept. latLng_result is
     * set to the camera target before the lookup, so it is kept if geocoding fails; on success
     * onUpdateLocation replaces it with the address's own coordinates.
     */
    private void getCurrentLocation(LatLng location){
        if (location != null && location.latitude != 0) {
            latLng_result = location;
            LocationService.getLocation(location, bounds, verticesNumber, verticesX, verticesY, new LocationService.LocationCompletionHandler() {
                @Override
                public void call(boolean success, Address address) {
                    // Runs when the lookup completes: it hides the spinner, restores the hint and
                    // re-enables Accept whether or not an address was found.
                    loadingAddressProgressBar.setVisibility(View.GONE);
                    addressTV.setHint(R.string.request_new_map_address_hint);
                    if ( success ) {
                        onUpdateLocation(address, false);
                    } else {
                        onUpdateStreet(getString(R.string.request_new_unknown_address), null, false);
                    }

                    acceptButton.setEnabled(true);
                    acceptButton.setText(getApplicationContext().getString(R.string.request_new_map_button));

                }
            });
        } else {
            acceptButton.setEnabled(true);
            acceptButton.setText(getApplicationContext().getString(R.string.request_new_map_button));
        }
    }

    /**
     * Text of three characters or fewer is ignored. latLng_result is cleared so a stale point
     * cannot be accepted while the search is pending.
     */
    private void getByNameLocation(String text){
        if (text != null && text.length() > 3){
            latLng_result = null;
            LocationService.getLocationByName(text, bounds, new LocationService.LocationCompletionHandler() {
                @Override
                public void call(boolean success, Address address) {
                    // A failed search lets camera moves reverse-geocode again. A found place sets
                    // it anew in onUpdateStreet, until the camera has moved there.
                    location_by_name = false;
                    if (success){
                        onUpdateLocation(address, true);
                    }
                }
            });
        }
        dialog.dismiss();
    }

    /**
     * Both results are reset first. An address with latitude 0 or no address lines shows the
     * placeholder plus a dialog whose negative button flies to the jurisdiction centre and whose
     * positive button only closes; any earlier such dialog is dismissed first so only one shows.
     */
    public void onUpdateLocation(Address address, boolean fromEditText){
        address_result = null;
        latLng_result = null;
        if(address!= null){
            if (address.getLatitude() == 0 || address.getMaxAddressLineIndex() == -1){
                    onUpdateStreet(getString(R.string.request_new_unknown_address), null, false);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.request_new_map_not_found_title))
                            .setCancelable(true)
                            .setNegativeButton(getString(R.string.request_new_map_not_found_negative_button), new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    goToJurisdictionCenterLocation();
                                }
                            }).setPositiveButton(getString(R.string.request_new_map_not_found_positive_button), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    if (alert != null && alert.isShowing()) alert.dismiss();
                    alert = builder.create();
                    alert.show();
            }else {
                address_result = address;
                // The result keeps the geocoder's coordinates, and the field shows the first
                // address line.
                latLng_result = new LatLng(address.getLatitude(), address.getLongitude());
                onUpdateStreet(address.getAddressLine(0), latLng_result, fromEditText);

            }
        } else {
            onUpdateStreet(getString(R.string.request_new_unknown_address), null, false);
        }
    }

    /**
     * Shows the address text. For name searches it also animates the camera to the found location
     * at zoom 17.
     */
    public void onUpdateStreet(String address, LatLng location, boolean fromEditText) {
        if (dialog.isShowing()) dialog.dismiss();
        // Looks the field up again if it is still null.
        if (addressTV == null) addressTV = (EditText) findViewById(R.id.newRequestMap_addressET);

        // This keeps the camera listener quiet for the camera change that a name search's move
        // makes. That change clears it.
        location_by_name = fromEditText;
        if (fromEditText){
            CameraPosition camPos = new CameraPosition.Builder().target(location).zoom(17).build();
            map.animateCamera(CameraUpdateFactory.newCameraPosition(camPos));
        }

        addressTV.setText(address);
    }

    /**
     * Uses the current my-location fix if permission allows. Otherwise it registers a one-shot
     * listener that removes itself after the first non-null fix; the listener is only removed once
     * a fix arrives.
     */
    private void goToCurrentLocation(){
        Location location = null;
        if(Utils.isLocationPermissionEnabled(this)){
            location = map.getMyLocation();
        }
        if (location != null) {
            LatLng to_location = new LatLng(location.getLatitude(), location.getLongitude());
            CameraPosition camPos = new CameraPosition.Builder().target(to_location).zoom(17).build();
            if ( map_loaded_callback ) {
                map.animateCamera(CameraUpdateFactory.newCameraPosition(camPos));
            }
        } else {
            map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location location) {
                    if (location != null) {
                        LatLng to_location = new LatLng(location.getLatitude(), location.getLongitude());
                        CameraPosition camPos = new CameraPosition.Builder().target(to_location).zoom(17).build();
                        if ( map_loaded_callback ) {
                            map.animateCamera(CameraUpdateFactory.newCameraPosition(camPos));
                        }
                        map.setOnMyLocationChangeListener(null);
                    }
                }
            });
        }
    }

    /**
     * Animates to the jurisdiction centre at zoom 15, the level where the overlay is still shown.
     * Any exception, such as no current jurisdiction, shows an error toast instead.
     */
    private void goToJurisdictionCenterLocation(){
        try {
            LatLng to_location = ApplicationController.getCurrentJurisdiction().getCenterLatLng();
            CameraPosition camPos = new CameraPosition.Builder().target(to_location).zoom(15).build();
            if ( map_loaded_callback ) {
                map.animateCamera(CameraUpdateFactory.newCameraPosition(camPos));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Utils.toast(getBaseContext(), getString(R.string.error_loading_center_location)).show();
        }
    }

    /**
     * Returns RESULT_OK with both extras only when latLng_result is set and inside the perimeter.
     * Otherwise it shows the out-of-bounds toast and the activity stays open.
     */
    private void finishWithResult() {
        Bundle resultExtras = new Bundle();
        resultExtras.putParcelable(ADDRESS, address_result);
        resultExtras.putParcelable(LATLNG, latLng_result);

        if(null!=latLng_result){
            if(LocationService.pointInPolygon(verticesNumber,verticesX,verticesY,latLng_result.latitude,latLng_result.longitude)){
                Intent intent = new Intent();
                intent.putExtras(resultExtras);
                setResult(RESULT_OK, intent);
                finish();
            }else{
                Toast.makeText(NewRequestMapActivity.this, getResources().getString(R.string.request_location_out_of_jurisdiction_bounds), Toast.LENGTH_SHORT).show();
            }
        }else{
            Toast.makeText(NewRequestMapActivity.this, getResources().getString(R.string.request_location_out_of_jurisdiction_bounds), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Builds one marker per request from the marker layout, with map_marker as the default image.
     * An icon given as a data: URI is Base64-decoded from after its first comma and drawn
     * synchronously. A valid URL is loaded asynchronously and the marker is added in the listener.
     * A request whose service has no icon URL, or an invalid one, gets no marker.
     */
    private void addMarker(final CustomMarker customMarker) {

        View marker = getLayoutInflater().inflate(R.layout.custom_view_marker_layout, null);
        final ImageView service_image_view = (ImageView) marker.findViewById(R.id.imageView_back);
        service_image_view.setImageResource(R.drawable.map_marker);
        Service service = customMarker.request.getService();
        if (service != null && service.getService_icon_url() != null){
            if (URLUtil.isValidUrl(service.getService_icon_url()) || ( service.getService_icon_url().contains("data:"))){
                if (service.getService_icon_url().contains("data:")){
                    byte[] imageBytes = Base64.decode(service.getService_icon_url().substring(service.getService_icon_url().indexOf(",")+1), Base64.DEFAULT);
                    service_image_view.setImageBitmap(Utils.convertBytesToBitmap(imageBytes));
                    map.addMarker(new MarkerOptions().position(customMarker.request.getLocationLatLng())
                            .title(String.valueOf(customMarker.requestIndex))
                            .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(this, marker))));
                }else {
                    // The marker bitmap is rendered once the image loader has filled the view or
                    // given up, unless the markers have been rebuilt since (a new requests list)
                    ImageLoader.getInstance().displayImage(service.getService_icon_url(), service_image_view, optionsThumb, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // A completed load goes through the failure path too, so both outcomes
                            // snapshot the view in the same way.
                            onLoadingFailed(imageUri, view, null);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // Skips adding the marker when the requests list has changed and this
                            // request no longer sits at its recorded index, since the title would
                            // point at the wrong request.
                            if (requests.indexOf(customMarker.request) != customMarker.requestIndex) return;
                            map.addMarker(new MarkerOptions().position(customMarker.request.getLocationLatLng())
                                .title(String.valueOf(customMarker.requestIndex))
                                .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(NewRequestMapActivity.this, marker)))
                        );
                        }
                    });
                }
            }
        }
    }

}
