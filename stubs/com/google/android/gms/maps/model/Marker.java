/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which needs the Google Play services app:
 * only the members that MapFragment calls. It draws no map.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    public final LatLng position;
    public String title;

    public Marker(LatLng position, String title) {
        this.position = position;
        this.title = title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
