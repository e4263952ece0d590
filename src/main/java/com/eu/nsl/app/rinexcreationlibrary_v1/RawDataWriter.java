/*
 * Logs raw GNSS measurements as comma-separated text, one line per satellite measurement, to a
 * timestamped file on external storage. startFile creates the file and writes a comment header
 * plus a column header line. Each event delivered through onGnssMeasurementsReceived is then
 * formatted by writeMeasurement, which repeats the event's clock fields on every line and skips
 * measurements whose constellation is disabled in the WritingPreferences. saveFile closes the
 * writer.
 */
package com.eu.nsl.app.rinexcreationlibrary_v1;

import android.content.Context;
import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.GnssNavigationMessage;
import android.location.GnssStatus;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Manage access to files used to log raw measurements data.
 */

public class RawDataWriter implements RinexListener {

    private static Locale locale = Locale.ENGLISH;
    /**
     * Counts every event passed to writeMeasurement from 1, including events whose measurements
     * are all filtered out, so ObsNumber values in the file can have gaps.
     */
    private int obsNum = 0;

     // Raw file
     private FileWriter fileWriter;
     public File file;
     private BufferedWriter bufferedWriter;
     private String line;

    private WritingPreferences preferences;

    public RawDataWriter(WritingPreferences preferences) {
        this.preferences = preferences;
    }

    public void startFile(Context context) throws IOException {

        File geogLabDirectory = new File(Environment.getExternalStorageDirectory(),
                Constants.FOLDER_DIRECTORY);
        geogLabDirectory.mkdirs();
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        String dayOfYear = String.format(locale, "%03d", calendar.get(Calendar.DAY_OF_YEAR));
        // Uses the same naming scheme as the NMEA log with a raw_ prefix: UTC year, three-digit
        // day of year, hour and minute. Starting twice in one minute overwrites the earlier file
        // because of the delete below.
        String endOfFileName = "raw_" +
                Integer.toString(calendar.get(Calendar.YEAR)) +
                dayOfYear +
                String.format(locale, "%02d", calendar.get(Calendar.HOUR_OF_DAY)) +
                String.format(locale, "%02d", calendar.get(Calendar.MINUTE)) +
                ".txt";

        file = new File(geogLabDirectory, endOfFileName);
        file.delete();
        fileWriter = new FileWriter(file);

        bufferedWriter = new BufferedWriter(fileWriter);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
        // Setting UTC puts the header time on the same clock as the UTC fields in the file name.
        // Without it, SimpleDateFormat would use the device's default time zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        line = "# " + dateFormat.format(calendar.getTime());
        bufferedWriter.write(line + "\n");
        line = "#";
        bufferedWriter.write(line + "\n");
        line = "# " +
                "Version: " + Build.VERSION.RELEASE + " " +
                "Manufacturer: " + Build.MANUFACTURER + " " +
                "Make: " + Build.MODEL;
        bufferedWriter.write(line + "\n");
        line = "#";
        bufferedWriter.write(line + "\n");
            // Thirty column names. writeMeasurement must emit values in exactly this order with
            // one comma between each, or every later column shifts.
            line = 
            "ObsNumber," +
            "SatNumber," +
            "TimeNanos," +
            "BiasNanos," +
            "BiasUncertaintyNanos," +
            "FullBiasNanos," +
            "DriftNanosPerSecond," +
            "DriftUncertaintyNanospersecond," +
            "TimeUncertaintyNanos," +
            "HardwareClockDiscontinuityCount," +
            "LeapSecond," +
            "ConstellationType," +
            "Svid," +
            "State," +
            "ReceivedSvTimeNanos," +
            "ReceivedSvTimeNanosUncertainty," +
            "AccumulatedDeltaRangeMeters," +
            "AccumulatedDeltaRangeState," +
            "AccumulatedDeltaRangeUncertaintyMeters," +
            "SnrInDb," +
            "CarrierPhase," +
            "CarrierPhaseUncertainty," +
            "Cn0DbHz," +
            "TimeOffsetNanos," +
            "CarrierCycles," +
            "CarrierFrequencyHz," +
            "PseudorangeRatemetersperSecond," +
            "PseudorangeRateUncertaintymetersperSecond," +
            "AutomaticGainControlLevelDb," +
            "MultipathIndicator";
        bufferedWriter.write(line + "\n");
    }

    /**
     * Each line starts with the event count and a per-event satellite counter, then the clock
     * fields, then the measurement fields. An IOException partway through leaves the lines already
     * written for this event in the buffer and propagates to the caller.
     */
    public void writeMeasurement(GnssMeasurementsEvent event) throws IOException {

        obsNum++;
        String obsNumber = String.format(locale, "%d,", obsNum);


        final GnssClock clock = event.getClock();

        // Clock fields, shared by every measurement line of this event
        String timeNanos = String.format(locale, "%d,", clock.getTimeNanos());
        // These strings are built in a different order from the header, but the concatenation
        // below puts TimeUncertaintyNanos ninth, after the drift fields, as the header does.
        String timeUncertaintyNanos = String.format(locale, "%f,", clock.getTimeUncertaintyNanos());
        String biasNanos = String.format(locale, "%f,", clock.getBiasNanos());
        String biasUncertaintyNanos = String.format(locale, "%f,", clock.getBiasUncertaintyNanos());
        String fullBiasNanos = String.format(locale, "%d,", clock.getFullBiasNanos());
        String driftNanosPerSecond = String.format(locale, "%f,", clock.getDriftNanosPerSecond());
        String driftUncertaintyNanosPerSecond =
                String.format(locale, "%f,", clock.getDriftUncertaintyNanosPerSecond());
        String hardwareClockDiscontinuityCount =
                String.format(locale, "%d,", clock.getHardwareClockDiscontinuityCount());
        String leapSecond = String.format(locale, "%d,", clock.getLeapSecond());


        // Numbers only the kept measurements. With GPS, GLONASS and Galileo measurements and
        // GLONASS disabled, the GPS and Galileo lines get 1 and 2.
        int satellitesNumber = 0;
        for (GnssMeasurement measurement : event.getMeasurements()) {

            if (!checkConstellationPreferences(measurement, preferences)) {
                // Do not add data for measurements of excluded constellations
                continue;
            }

            satellitesNumber++;
            String field = String.format(locale, "%d,", satellitesNumber);
            line = obsNumber + field + timeNanos + biasNanos + biasUncertaintyNanos + fullBiasNanos
                    + driftNanosPerSecond + driftUncertaintyNanosPerSecond + timeUncertaintyNanos
                    + hardwareClockDiscontinuityCount + leapSecond;

            field = String.format(locale, "%d,", measurement.getConstellationType());
            line += field;

            field = String.format(locale, "%d,", measurement.getSvid());
            line += field;

            field = String.format(locale, "%d,", measurement.getState());
            line += field;

            field = String.format(locale, "%d,", measurement.getReceivedSvTimeNanos());
            line += field;

            field = String.format(locale, "%d,", measurement.getReceivedSvTimeUncertaintyNanos());
            line += field;
            
            field = String.format(locale, "%f,", measurement.getAccumulatedDeltaRangeMeters());
            line += field;

            field = String.format(locale, "%d,", measurement.getAccumulatedDeltaRangeState());
            line += field;

            field = String.format(locale, "%f,", measurement.getAccumulatedDeltaRangeUncertaintyMeters());
            line += field;

            field = String.format(locale, "%f,", measurement.getSnrInDb());
            line += field;

            field = String.format(locale, "%f,", measurement.getCarrierPhase());
            line += field;


            field = String.format(locale, "%f,", measurement.getCarrierPhaseUncertainty());
            line += field;


            field = String.format(locale, "%f,", measurement.getCn0DbHz());
            line += field;

            field = String.format(locale, "%f,", measurement.getTimeOffsetNanos());
            line += field;

            field = String.format(locale, "%d,", measurement.getCarrierCycles());
            line += field;

            field = String.format(locale, "%f,", measurement.getCarrierFrequencyHz());
            line += field;

            field = String.format(locale, "%f,", measurement.getPseudorangeRateMetersPerSecond());
            line += field;

            field = String.format(locale, "%f,", measurement.getPseudorangeRateUncertaintyMetersPerSecond());
            line += field;
            
            // Before Android O the gain control getter does not exist, so an empty value with its
            // comma keeps the line at thirty columns.
            field = ",";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                field = String.format(locale, "%f,", measurement.getAutomaticGainControlLevelDb());
            }
            line += field;


            // The last column has no trailing comma, so each line ends on the multipath value.
            field = String.format(locale, "%d", measurement.getMultipathIndicator());
            line += field;


            bufferedWriter.write( line + "\n" );

        }

    }

    /**
     * Must follow startFile, because the writer field is not checked here and calling this first
     * throws NullPointerException. Later events still pass the null check in
     * onGnssMeasurementsReceived, and their writes fail with an IOException that is only printed.
     */
    public void saveFile(Context context) {

        try {
            bufferedWriter.close();
            Toast.makeText(context, "Sending file...", Toast.LENGTH_SHORT).show();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onNmeaReceived(long timestamp, String message) {}

    @Override
    public void onGnssMeasurementsReceived(GnssMeasurementsEvent eventArgs) {
        // Events arriving before startFile are dropped. On a write error the stack trace is
        // printed and the rest of that event is lost, while the next event is tried again.
        if (bufferedWriter != null) {
            try {
                this.writeMeasurement(eventArgs);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Only GPS, GLONASS, BeiDou and Galileo can pass, each when its preference is on. Any other
     * constellation type, such as QZSS or SBAS, returns false.
     */
    private boolean checkConstellationPreferences(GnssMeasurement measurement, WritingPreferences preferences) {
        if (measurement.getConstellationType() == GnssStatus.CONSTELLATION_GPS
                && preferences.isGps()) {
            return true;
        }
        if (measurement.getConstellationType() == GnssStatus.CONSTELLATION_GLONASS
                && preferences.isGlonass()) {
            return true;
        }
        if (measurement.getConstellationType() == GnssStatus.CONSTELLATION_BEIDOU
                && preferences.isBeidou()) {
            return true;
        }
        return measurement.getConstellationType() == GnssStatus.CONSTELLATION_GALILEO
                && preferences.isGalileo();
    }

    @Override
    public void onGnssNavigationMessageReceived(GnssNavigationMessage event) {

    }
}
