package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' GoogleMap (not the real renderer): keeps the camera, markers and
 * polygons and draws them on a plain background in its own view, placed by a Web Mercator
 * projection around the camera target. A drag pans the camera, a tap on a marker is a marker
 * click and a tap elsewhere a map click. My-location comes from the host's LocationManager.
 */
public final class GoogleMap {

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private static final int BACKGROUND_COLOR = 0xffe8e4d8;
    private static final float STROKE_WIDTH = 10f;
    private static final int TILE_SIZE = 256;

    private final Context context;
    private final MapLayout view;
    private final ImageView myLocationButton;
    private final UiSettings uiSettings = new UiSettings(this);
    private final List<Polygon> polygons = new ArrayList<Polygon>();
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2).build();
    private boolean loaded;
    private boolean myLocationEnabled;

    private OnMapLoadedCallback mapLoadedCallback;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMyLocationChangeListener myLocationChangeListener;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (myLocationChangeListener != null) {
                myLocationChangeListener.onMyLocationChange(location);
            }
        }
    };

    GoogleMap(Context context) {
        this.context = context;
        view = new MapLayout(context);
        myLocationButton = new ImageView(context);
        myLocationButton.setImageResource(android.R.drawable.ic_menu_mylocation);
        myLocationButton.setVisibility(View.GONE);
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Location location = getMyLocation();
                if (location != null) {
                    animateCamera(CameraUpdateFactory.newLatLng(
                            new LatLng(location.getLatitude(), location.getLongitude())));
                }
            }
        });
        view.addView(myLocationButton, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    View getView() {
        return view;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
        updateLocationUpdates();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Moves at once; the camera change listener is called with the new position.
     */
    public void moveCamera(CameraUpdate update) {
        // The zoom is used as given, without the clamping to the map's minimum and maximum zoom
        // that Google Maps applies.
        camera = update.applyTo(camera);
        view.requestLayout();
        view.invalidate();
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    /**
     * The stand-in does not animate: the same as moveCamera.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        // A MarkerOptions without a position is accepted here, unlike Google Maps, which throws
        // IllegalArgumentException.
        final Marker marker = new Marker(options);
        ImageView markerView = new ImageView(context);
        if (options.getIcon() != null) {
            markerView.setImageBitmap(options.getIcon().getBitmap());
        } else {
            // With no icon the marker is a 16 dp red dot rather than Google Maps' default pin, and
            // its title is never drawn.
            int size = Math.round(16 * context.getResources().getDisplayMetrics().density);
            ShapeDrawable dot = new ShapeDrawable(new OvalShape());
            dot.getPaint().setColor(0xffdd3333);
            dot.setIntrinsicWidth(size);
            dot.setIntrinsicHeight(size);
            markerView.setImageDrawable(dot);
        }
        markerView.setTag(marker);
        // Without a listener, or when it does not consume the click, the camera centres on the
        // marker, as the real map does.
        markerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Google Maps' default here also opens an info window with the marker's title;
                // this stub only moves the camera.
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                }
            }
        });
        view.addView(markerView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, view);
        polygons.add(polygon);
        view.invalidate();
        return polygon;
    }

    /**
     * Removes every marker and polygon.
     */
    public void clear() {
        for (int i = view.getChildCount() - 1; i >= 0; i--) {
            if (view.getChildAt(i) != myLocationButton) {
                view.removeViewAt(i);
            }
        }
        polygons.clear();
        view.invalidate();
    }

    /**
     * Needs the host's location permission when enabling.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        updateMyLocationButton();
        updateLocationUpdates();
    }

    /**
     * The newest last known location of the host's enabled providers, or null while my-location
     * is disabled or no provider has a fix.
     */
    public Location getMyLocation() {
        if (!myLocationEnabled) {
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    void updateMyLocationButton() {
        myLocationButton.setVisibility(myLocationEnabled && uiSettings.isMyLocationButtonEnabled()
                ? View.VISIBLE : View.GONE);
    }

    /**
     * Location updates are requested only while my-location is enabled and a listener is set.
     */
    private void updateLocationUpdates() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(locationListener);
        if (myLocationEnabled && myLocationChangeListener != null) {
            for (String provider : locationManager.getProviders(true)) {
                locationManager.requestLocationUpdates(provider, 1000, 0, locationListener, Looper.getMainLooper());
            }
        }
    }

    private double worldSize() {
        return TILE_SIZE * context.getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
    }

    private double[] toWorld(LatLng latLng) {
        double size = worldSize();
        double sinLatitude = Math.sin(Math.toRadians(latLng.latitude));
        sinLatitude = Math.min(Math.max(sinLatitude, -0.9999), 0.9999);
        double x = (latLng.longitude + 180) / 360 * size;
        double y = (0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI)) * size;
        return new double[]{x, y};
    }

    private LatLng fromWorld(double x, double y) {
        double size = worldSize();
        double longitude = x / size * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI - 2 * Math.PI * y / size)));
        return new LatLng(latitude, longitude);
    }

    private float[] toScreen(LatLng latLng) {
        double[] point = toWorld(latLng);
        double[] centre = toWorld(camera.target);
        // The world is not repeated sideways: a point across the 180th meridian from the camera
        // lands a full world width away, where Google Maps would draw its nearer copy.
        return new float[]{(float) (point[0] - centre[0] + view.getWidth() / 2.0),
                (float) (point[1] - centre[1] + view.getHeight() / 2.0)};
    }

    private LatLng fromScreen(float x, float y) {
        double[] centre = toWorld(camera.target);
        return fromWorld(centre[0] + x - view.getWidth() / 2.0, centre[1] + y - view.getHeight() / 2.0);
    }

    /**
     * The map's view: a plain background, the visible polygons, and one child view per marker
     * with its bottom centre on the marker's position.
     */
    private final class MapLayout extends FrameLayout {

        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int touchSlop;
        private float downX, downY, lastX, lastY;
        private boolean dragging;

        MapLayout(Context context) {
            super(context);
            setWillNotDraw(false);
            setBackgroundColor(BACKGROUND_COLOR);
            fillPaint.setStyle(Paint.Style.FILL);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(STROKE_WIDTH);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int margin = Math.round(8 * getResources().getDisplayMetrics().density);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int width = child.getMeasuredWidth();
                int height = child.getMeasuredHeight();
                if (child == myLocationButton) {
                    child.layout(getWidth() - margin - width, margin, getWidth() - margin, margin + height);
                } else {
                    float[] point = toScreen(((Marker) child.getTag()).getPosition());
                    int x = Math.round(point[0]) - width / 2;
                    int y = Math.round(point[1]) - height;
                    child.layout(x, y, x + width, y + height);
                }
            }
            // The map counts as loaded after its first layout with a size.
            if (!loaded && getWidth() > 0 && getHeight() > 0) {
                loaded = true;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (mapLoadedCallback != null) {
                            mapLoadedCallback.onMapLoaded();
                        }
                    }
                });
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            for (Polygon polygon : polygons) {
                // Polygons are drawn in insertion order with straight screen edges; the z-index,
                // holes and geodesic outlines of Google Maps are not supported.
                if (!polygon.isVisible() || polygon.getPoints().isEmpty()) {
                    continue;
                }
                Path path = new Path();
                for (LatLng latLng : polygon.getPoints()) {
                    float[] point = toScreen(latLng);
                    if (path.isEmpty()) {
                        path.moveTo(point[0], point[1]);
                    } else {
                        path.lineTo(point[0], point[1]);
                    }
                }
                path.close();
                fillPaint.setColor(polygon.getFillColor());
                canvas.drawPath(path, fillPaint);
                strokePaint.setColor(polygon.getStrokeColor());
                canvas.drawPath(path, strokePaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only one-finger panning and taps are handled; Google Maps' pinch and double-tap
            // zoom, rotation and tilt gestures are not.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = lastX = event.getX();
                    downY = lastY = event.getY();
                    dragging = false;
                    // The map keeps its gestures from a scrolling parent, such as a ViewPager.
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                        dragging = true;
                    }
                    if (dragging) {
                        moveCamera(CameraUpdateFactory.newLatLng(fromScreen(
                                view.getWidth() / 2f - (event.getX() - lastX),
                                view.getHeight() / 2f - (event.getY() - lastY))));
                        lastX = event.getX();
                        lastY = event.getY();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (!dragging) {
                        performClick();
                        if (mapClickListener != null) {
                            mapClickListener.onMapClick(fromScreen(event.getX(), event.getY()));
                        }
                    }
                    return true;
                default:
                    return super.onTouchEvent(event);
            }
        }
    }
}
