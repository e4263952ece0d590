/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which needs the Google Play services app:
 * only the members that MapFragment calls. It draws no map.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
