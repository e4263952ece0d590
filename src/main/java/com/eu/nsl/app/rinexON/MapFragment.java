/*
 * Shows a styled Google map that follows the device as location updates arrive, and lets the host
 * activity drop numbered markers at the last network-based position. The map arrives
 * asynchronously through onMapReady, so map stays null until then, and both onLocationChanged and
 * addMarker skip map work while it is null. Location updates are requested in onCreateView and
 * removed in onDestroyView.
 */
package com.eu.nsl.app.rinexON;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Objects;

/**
 * Lint's permission check is suppressed because the host activity creates this fragment only after
 * a location permission is held.
 */
@SuppressLint("MissingPermission")
public class MapFragment extends Fragment implements OnMapReadyCallback, LocationListener {

    GoogleMap map;
    LocationManager locationManager;
    String locationProvider;
    SupportMapFragment mapFragment;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);

        // CREATE MAP WITHIN MAPFRAGMENT
        mapFragment = SupportMapFragment.newInstance();
        // The map lives in a child fragment inside R.id.google_maps; getMapAsync later delivers it
        // to onMapReady.
        getChildFragmentManager().beginTransaction().replace(R.id.google_maps,mapFragment).commit();
        mapFragment.getMapAsync(this);

        // LOCATION MANAGER TO CHECK POSITIONING
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // Passing false lets getBestProvider return a provider even if it is currently disabled.
        locationProvider = locationManager.getBestProvider(criteria, false);

        locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        // Zero minimum time and distance ask for every update the chosen provider produces.
        locationManager.requestLocationUpdates(locationProvider, 0, 0, this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next onCreateView asks for updates again.
        locationManager.removeUpdates(this);
    }

    // ON MAP READY CREATE AND SHOW MAP
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        // Needs location permission at runtime, which the host activity checks before creating
        // this fragment.
        map.setMyLocationEnabled(true);
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(Objects.requireNonNull(getActivity()).getBaseContext(),R.raw.map_style));
    }

    // ON LOCATION CHANGED SHOW ON MAP :)
    @Override
    public void onLocationChanged(Location location) {
        LatLng currentLocation = new LatLng(location.getLatitude(),location.getLongitude());
        MarkerOptions marker1 = new MarkerOptions();
        marker1.position(currentLocation);
        marker1.title("Current Position");

        if(map!= null){
            // The camera centres on the new fix at once, then animates to zoom level 11.
            map.moveCamera(CameraUpdateFactory.newLatLng(currentLocation));
            map.animateCamera(CameraUpdateFactory.zoomTo(11));
        }
    }

    // METHOD TO ADD MARKER ON CURRENT POSITION
    public void addMarker(int markerCounter){
        // Uses the network provider's cached fix rather than the provider chosen in onCreateView;
        // with no cached fix or no map yet, no marker is added.
        Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if(location !=null && map != null){
            LatLng currentLocation = new LatLng(location.getLatitude(),location.getLongitude());
            String title = "Marker " + Integer.toString(markerCounter);
            map.addMarker(new MarkerOptions().position(currentLocation)).setTitle(title);
        }
    }

    /**
     * Empty bodies complete the LocationListener interface, so status and provider changes are
     * ignored.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }
}
