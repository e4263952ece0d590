/*
 * Callback contract through which GnssContainer forwards engine start and stop, first fix,
 * satellite status, locations and raw measurement batches to each logger.
 */
package com.eu.nsl.app.rinexON;

import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;
import android.location.Location;

/**
 * GNSS listener logger interface
 * with described callback functions
 *
 */

public interface GnssListener {
    void onStarted();
    void onStopped();
    /**
     * Time to first fix, in milliseconds.
     */
    void onFirstFix(int ttffMillis);
    void onSatelliteStatusChanged(GnssStatus status);
    void onLocationChanged(Location location);
    void onGnssMeasurementsReceived(GnssMeasurementsEvent event);
}
