/*
 * Connects the platform LocationManager to a fixed set of RinexListener loggers. The constructor
 * keeps the loggers and looks up the location service. startReader registers for measurements,
 * navigation messages, NMEA sentences and location updates, and stopReader removes the same
 * callback objects. Each incoming item is passed to every logger in the order they were given to
 * the constructor.
 */
package com.eu.nsl.app.rinexcreationlibrary_v1;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GnssMeasurementsEvent;
import android.location.GnssNavigationMessage;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Bundle;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Registers for GNSS measurements, navigation messages and NMEA sentences with
 * {@link LocationManager} and forwards them to the given listeners.
 */

public class RinexContainer {
    private static final long LOCATION_RATE_NETWORK_MS = TimeUnit.SECONDS.toMillis(60);
    private static final long LOCATION_RATE_GPS_MS = TimeUnit.SECONDS.toMillis(1);

    private final List<RinexListener> loggers;

    private final LocationManager locationManager;

    @SuppressLint("MissingPermission")
    public RinexContainer(Context context, RinexListener... loggers) {
        super();
        // Arrays.asList gives a fixed-size view of the varargs array, so loggers cannot be added
        // or removed after construction. Passing no loggers makes every callback a no-op.
        this.loggers = Arrays.asList(loggers);
        this.locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The caller must already hold location permission. The lint check is suppressed, so a missing
     * grant surfaces as a SecurityException at run time.
     */
    @SuppressLint("MissingPermission")
    public void startReader() {
        locationManager.registerGnssMeasurementsCallback(gnssMeasurementsEventListener);
        locationManager.registerGnssNavigationMessageCallback(gnssNavigationMessageListener);
        // A minimum distance of 0 means these updates are limited by time only: every 60 s from
        // the network provider and every 1 s from GPS.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                LOCATION_RATE_NETWORK_MS,
                0,
                locationListener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                LOCATION_RATE_GPS_MS,
                0,
                locationListener);
        locationManager.addNmeaListener(nmeaListener);
    }

    /**
     * Unregisters the same final callback objects that startReader registered, so later data stops
     * reaching the loggers.
     */
    public void stopReader() {
        locationManager.unregisterGnssMeasurementsCallback(gnssMeasurementsEventListener);
        locationManager.unregisterGnssNavigationMessageCallback(gnssNavigationMessageListener);
        locationManager.removeUpdates(locationListener);
        locationManager.removeNmeaListener(nmeaListener);
    }

    /**
     * All four methods are empty, so location fixes are requested but never forwarded to the
     * loggers.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };

    private final GnssMeasurementsEvent.Callback gnssMeasurementsEventListener =
            new GnssMeasurementsEvent.Callback() {
        @Override
        public void onGnssMeasurementsReceived(GnssMeasurementsEvent eventArgs) {
            for (RinexListener logger : loggers) {
                logger.onGnssMeasurementsReceived(eventArgs);
            }
        }
    };

    private final GnssNavigationMessage.Callback gnssNavigationMessageListener =
            new GnssNavigationMessage.Callback() {
                @Override
                public void onGnssNavigationMessageReceived(GnssNavigationMessage event) {
                    for (RinexListener logger : loggers) {
                        logger.onGnssNavigationMessageReceived(event);
                    }
                }
            };

    private final OnNmeaMessageListener nmeaListener =
            new OnNmeaMessageListener() {
                @Override
                public void onNmeaMessage(String message, long timestamp) {
                    for (RinexListener logger : loggers) {
                        logger.onNmeaReceived(timestamp, message);
                    }
                }
            };
}
