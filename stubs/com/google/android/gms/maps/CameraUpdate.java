/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which needs the Google Play services app:
 * only the members that MapFragment calls. It draws no map.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A move of the camera: a new target, or a new zoom when target is null. */
public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
