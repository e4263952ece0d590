package com.eu.nsl.app.rinexcreationlibrary_v1;

import android.location.GnssMeasurementsEvent;
import android.location.GnssNavigationMessage;

/**
 * Interface (essentially callbacks) for logger which handle data via {@link RinexContainer}
 */

public interface RinexListener {
    void onGnssMeasurementsReceived(GnssMeasurementsEvent eventArgs);

    void onGnssNavigationMessageReceived(GnssNavigationMessage event);

    void onNmeaReceived(long timestamp, String message);
}
