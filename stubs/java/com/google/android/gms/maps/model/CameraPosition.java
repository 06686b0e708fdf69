package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' CameraPosition (not the real library): the point the camera looks at
 * and its zoom level.
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    /**
     * Builds a camera position; the zoom is 0 unless set.
     */
    public static final class Builder {

        private LatLng target;
        private float zoom;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom);
        }
    }
}
