/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which needs the Google Play services app:
 * only the members that MapFragment calls. It draws no map.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/** Keeps the camera, the style and the markers it is given, so that they can be read back. */
public final class GoogleMap {
    public LatLng cameraTarget;
    public float cameraZoom;
    public boolean myLocationEnabled;
    public MapStyleOptions style;
    public final List<Marker> markers = new ArrayList<>();

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean setMapStyle(MapStyleOptions style) {
        this.style = style;
        return true;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            cameraTarget = update.target;
        } else {
            cameraZoom = update.zoom;
        }
    }

    /** There is no animation here: the camera is where the update puts it at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.position, options.title);
        markers.add(marker);
        return marker;
    }
}
