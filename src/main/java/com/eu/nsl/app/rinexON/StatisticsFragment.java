/*
 * Turns each batch of raw GNSS measurements into per-constellation counts of detected and usable
 * satellites, and shows them with recording file sizes. onGnssMeasurementsReceived recounts into
 * the counter fields, the size setters store values pushed in from outside, and updateStatistics
 * copies the fields into the layout's text views. Counting and display are separate steps, so new
 * numbers appear only when updateStatistics is next called. The other listener callbacks do
 * nothing.
 */
package com.eu.nsl.app.rinexON;

import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

/**
 * A fragment to display the statistics of the recording.
 */
public class StatisticsFragment extends Fragment implements GnssListener {

    /**
     * A fixed English locale keeps the decimal separator a dot whatever the device language, so a
     * size of 12.5 always shows as "12.50 kB".
     */
    private static final Locale locale = Locale.ENGLISH;

    /**
     * "Det" fields count every measurement in the latest event and "Meas" fields count only those
     * that checkStatus accepts. The totals also include constellations without their own pair,
     * such as an unknown type.
     */
    private int totalDet = 0;
    private int totalMeas = 0;
    private int gpsDet = 0;
    private int gpsMeas = 0;
    private int glonassDet = 0;
    private int glonassMeas = 0;
    private int galileoDet = 0;
    private int galileoMeas = 0;
    private int beidouDet = 0;
    private int beidouMeas = 0;
    private int qzssDet = 0;
    private int qzssMeas = 0;
    private int sbasDet = 0;
    private int sbasMeas = 0;
    /**
     * Sizes are shown with a "kB" suffix and two decimals. They change only through the setters
     * below.
     */
    private double rinexObsSize = 0;
    private double rinexNavSize = 0;
    private double nmeaSize = 0;
    private double rawSize = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_statistics, container, false);
    }

    /**
     * getView() is null before the layout is inflated or after it is destroyed, and then the call
     * does nothing. It sets TextView text, so it must run on the main thread.
     */
    public void updateStatistics() {

        View v = getView();

        if (v != null) {
            ((TextView) v.findViewById(R.id.satellites_all_detected)).setText(String.valueOf(totalDet));
            ((TextView) v.findViewById(R.id.satellites_all_measured)).setText(String.valueOf(totalMeas));

            ((TextView) v.findViewById(R.id.satellites_gps_detected)).setText(String.valueOf(gpsDet));
            ((TextView) v.findViewById(R.id.satellites_gps_measured)).setText(String.valueOf(gpsMeas));

            ((TextView) v.findViewById(R.id.satellites_glonass_detected)).setText(String.valueOf(glonassDet));
            ((TextView) v.findViewById(R.id.satellites_glonass_measured)).setText(String.valueOf(glonassMeas));

            ((TextView) v.findViewById(R.id.satellites_galileo_detected)).setText(String.valueOf(galileoDet));
            ((TextView) v.findViewById(R.id.satellites_galileo_measured)).setText(String.valueOf(galileoMeas));

            ((TextView) v.findViewById(R.id.satellites_beidou_detected)).setText(String.valueOf(beidouDet));
            ((TextView) v.findViewById(R.id.satellites_beidou_measured)).setText(String.valueOf(beidouMeas));

            ((TextView) v.findViewById(R.id.satellites_qzss_detected)).setText(String.valueOf(qzssDet));
            ((TextView) v.findViewById(R.id.satellites_qzss_measured)).setText(String.valueOf(qzssMeas));

            ((TextView) v.findViewById(R.id.satellites_sbas_detected)).setText(String.valueOf(sbasDet));
            ((TextView) v.findViewById(R.id.satellites_sbas_measured)).setText(String.valueOf(sbasMeas));
            ((TextView) v.findViewById(R.id.file_size_log)).setText(String.format(locale, "%.2f kB", rinexObsSize));
            ((TextView) v.findViewById(R.id.file_size_nav)).setText(String.format(locale, "%.2f kB", rinexNavSize));
            ((TextView) v.findViewById(R.id.file_size_nmea)).setText(String.format(locale, "%.2f kB", nmeaSize));
        }
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onStopped() {
    }

    @Override
    public void onFirstFix(int ttffSeconds) {
    }

    @Override
    public void onSatelliteStatusChanged(GnssStatus status) {
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    /**
     * Only the counters change here; the screen keeps the old figures until updateStatistics runs.
     */
    @Override
    public void onGnssMeasurementsReceived(GnssMeasurementsEvent event) {
        updateSatTable(event);
    }

    /**
     * Like the other size setters, this stores the value without redrawing.
     */
    public void setRinexObsSize(double rinexObsSize) {
        this.rinexObsSize = rinexObsSize;
    }

    public void setRinexNavSize(double rinexNavSize) {
        this.rinexNavSize = rinexNavSize;
    }

    public void setRawSize(double rawSize) {
        this.rawSize = rawSize;
    }

    public void setNmeaSize(double nmeaSize) {
        this.nmeaSize = nmeaSize;
    }

    /**
     * Every counter is reset before counting, so each event replaces the previous figures rather
     * than adding to them. An event with no measurements leaves all counts at zero.
     */
    private void updateSatTable(GnssMeasurementsEvent event) {

        totalDet = 0;
        totalMeas = 0;

        gpsDet = 0;
        gpsMeas = 0;

        glonassDet = 0;
        glonassMeas = 0;

        galileoDet = 0;
        galileoMeas = 0;

        beidouDet = 0;
        beidouMeas = 0;

        qzssDet = 0;
        qzssMeas = 0;

        sbasDet = 0;
        sbasMeas = 0;

        // Each measurement adds one to the totals and to at most one constellation pair, since the
        // type checks are mutually exclusive. Example: three GPS measurements, two with TOW
        // decoded, plus one GLONASS with TOD known give totalDet 4, totalMeas 3, gpsDet 3, gpsMeas
        // 2, glonassDet 1 and glonassMeas 1.
        for (GnssMeasurement meas: event.getMeasurements()) {

            totalDet++;

            boolean flag = checkStatus(meas);

            if (flag) {
                totalMeas++;
            }

            if (meas.getConstellationType() == GnssStatus.CONSTELLATION_GPS) {
                gpsDet++;
                if (flag) {
                    gpsMeas++;
                }
            }

            if (meas.getConstellationType() == GnssStatus.CONSTELLATION_GLONASS) {
                glonassDet++;
                if (flag) {
                    glonassMeas++;
                }
            }

            if (meas.getConstellationType() == GnssStatus.CONSTELLATION_GALILEO) {
                galileoDet++;
                if (flag) {
                    galileoMeas++;
                }
            }

            if (meas.getConstellationType() == GnssStatus.CONSTELLATION_BEIDOU) {
                beidouDet++;
                if (flag) {
                    beidouMeas++;
                }
            }

            if (meas.getConstellationType() == GnssStatus.CONSTELLATION_QZSS) {
                qzssDet++;
                if (flag) {
                    qzssMeas++;
                }
            }

            if (meas.getConstellationType() == GnssStatus.CONSTELLATION_SBAS) {
                sbasDet++;
                if (flag) {
                    sbasMeas++;
                }
            }
        }
    }

    /**
     * Accepts a measurement when its state bits show that satellite time is resolved. GPS, BeiDou
     * and QZSS need TOW decoded or known, and GLONASS needs time of day decoded or known. Galileo
     * also accepts E1C secondary code lock. Any other constellation type returns false.
     */
    private boolean checkStatus(GnssMeasurement meas) {
        if (meas.getConstellationType() == GnssStatus.CONSTELLATION_GPS) {
            if ((meas.getState() & GnssMeasurement.STATE_TOW_DECODED) != 0 || (meas.getState() & GnssMeasurement.STATE_TOW_KNOWN) != 0) {
                return true;
            }
        } else if (meas.getConstellationType() == GnssStatus.CONSTELLATION_GLONASS) {
            if ((meas.getState() & GnssMeasurement.STATE_GLO_TOD_DECODED) != 0 || (meas.getState() & GnssMeasurement.STATE_GLO_TOD_KNOWN) != 0) {
                return true;
            }
        } else if (meas.getConstellationType() == GnssStatus.CONSTELLATION_BEIDOU) {
            if ((meas.getState() & GnssMeasurement.STATE_TOW_KNOWN) != 0 || (meas.getState() & GnssMeasurement.STATE_TOW_DECODED) != 0) {
                return true;
            }
        } else if (meas.getConstellationType() == GnssStatus.CONSTELLATION_GALILEO) {
            if ((meas.getState() & GnssMeasurement.STATE_TOW_DECODED) != 0 || (meas.getState() & GnssMeasurement.STATE_TOW_KNOWN) != 0 || (meas.getState() & GnssMeasurement.STATE_GAL_E1C_2ND_CODE_LOCK) != 0) {
                return true;
            }
        } else if (meas.getConstellationType() == GnssStatus.CONSTELLATION_QZSS) {
            if ((meas.getState() & GnssMeasurement.STATE_TOW_DECODED) != 0 || (meas.getState() & GnssMeasurement.STATE_TOW_KNOWN) != 0) {
                return true;
            }
        } else if (meas.getConstellationType() == GnssStatus.CONSTELLATION_SBAS) {
            // Unlike the other branches, SBAS needs all three lock bits set and the
            // millisecond-ambiguous bit clear. For example, code lock with SBAS sync and symbol
            // sync but also MSEC_AMBIGUOUS is rejected.
            if ((meas.getState() & GnssMeasurement.STATE_CODE_LOCK) != 0 && (meas.getState() & GnssMeasurement.STATE_SBAS_SYNC) != 0  && (meas.getState() & GnssMeasurement.STATE_SYMBOL_SYNC) != 0 && (meas.getState() & GnssMeasurement.STATE_MSEC_AMBIGUOUS) == 0) {
                return true;
            }
        }
        return false;
    }
}
