/*
 * Collects GNSS engine status, raw measurements and location fixes from the system LocationManager
 * and forwards each event to every listener passed to the constructor, in the order given. The
 * three callback objects share one read-only list of loggers, so every logger sees the same event
 * object. All registration happens in the constructor, so data starts flowing as soon as the
 * object exists, and stopReader is the only way to stop it. Location permission has to be granted
 * before construction, because the permission lint check is suppressed and the system rejects the
 * requests without it.
 */
package com.eu.nsl.app.rinexON;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Class responsible for gathering data from GNSS sensors
 * and passing it to the registered loggers
 *
 **/
public class GnssContainer {
   
    //GPS logging frequency
    private final static long LOCATION_RATE_GPS_MS = TimeUnit.SECONDS.toMillis(1);
    /**
     * Interval for the slower request to the best provider, 60 s against 1 s for GPS.
     */
    private final static long LOCATION_RATE_NETWORK_MS = TimeUnit.SECONDS.toMillis(60);

    private final LocationManager locationManager;
    /**
     * Fixed-size list backed by the varargs array, so loggers cannot be added or removed after
     * construction.
     */
    private final List<GnssListener> loggers;

    //sensor data listener instances
    private final GnssMeasurementsEvent.Callback gnssMeasurementsEventListener =
            new GnssMeasurementsEvent.Callback() {
                @Override
                public void onGnssMeasurementsReceived(GnssMeasurementsEvent event) {
                    // Called by the system once per measurement batch, and each logger gets the
                    // same event.
                    for (GnssListener logger : loggers) {
                        logger.onGnssMeasurementsReceived(event);
                    }
                }
            };

    private final GnssStatus.Callback gnssStatusListener = new GnssStatus.Callback(){
        @Override
        public void onStarted() {
            // Each status callback calls the base class first, then fans out to every logger.
            super.onStarted();
            for (GnssListener logger : loggers) {
                logger.onStarted();
            }
        }

        @Override
        public void onStopped() {
            super.onStopped();
            for (GnssListener logger : loggers) {
                logger.onStopped();
            }
        }

        @Override
        public void onFirstFix(int ttffMillis) {
            super.onFirstFix(ttffMillis);
            for (GnssListener logger : loggers) {
                logger.onFirstFix(ttffMillis);
            }
        }

        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            super.onSatelliteStatusChanged(status);
            for (GnssListener logger : loggers) {
                logger.onSatelliteStatusChanged(status);
            }
        }
    };

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            for (GnssListener logger : loggers) {
                logger.onLocationChanged(location);
            }
        }

        // Provider enable, disable and status changes are not forwarded to the loggers.
        @Override public void onProviderDisabled(String provider) {}
        @Override public void onProviderEnabled(String provider) {}
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    @SuppressLint("MissingPermission")
    public GnssContainer(Context context, GnssListener... loggers) {
        this.loggers = Arrays.asList(loggers);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.registerGnssStatusCallback(gnssStatusListener);
        locationManager.registerGnssMeasurementsCallback(gnssMeasurementsEventListener);
        // getBestProvider with empty Criteria and enabledOnly false may pick a disabled provider;
        // it is polled every 60 s with a minimum distance of 0.
        locationManager.requestLocationUpdates(locationManager.getBestProvider
                        (new Criteria(), false), LOCATION_RATE_NETWORK_MS,
                0.f, locationListener);

        // The same listener also gets 1 s GPS fixes, so loggers receive locations from both
        // requests without any marker of their source.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                LOCATION_RATE_GPS_MS, 0.f, locationListener);
    }

    /**
     * Undoes every registration made by the constructor.
     */
    public void stopReader() {
        // removeUpdates with the listener drops both location requests made in the constructor.
        locationManager.unregisterGnssStatusCallback(gnssStatusListener);
        locationManager.unregisterGnssMeasurementsCallback(gnssMeasurementsEventListener);
        locationManager.removeUpdates(locationListener);
    }
}
