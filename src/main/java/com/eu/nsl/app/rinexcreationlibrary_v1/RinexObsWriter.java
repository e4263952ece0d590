/*
 * Writes a RINEX 3.03 mixed-constellation observation file from Android GNSS measurement events.
 * startFile must run first: it creates the file and writes the header lines that do not depend on
 * measurements. Measurement callbacks then count events in obsCounter. The first accepted event
 * goes to firstObservation, which finishes the header (observation types, time of first
 * observation, END OF HEADER) and writes the first epoch. Every later event goes to observation,
 * which appends epoch records. addMarker adds comment lines, and saveFile closes the stream; all
 * of them share the one BufferedWriter and the latest GnssObservation.
 */
package com.eu.nsl.app.rinexcreationlibrary_v1;

import android.content.Context;
import android.location.Criteria;
import android.location.GnssMeasurementsEvent;
import android.location.GnssNavigationMessage;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class RinexObsWriter implements RinexListener {

    /**
     * Counts events since the file was started; 1 selects firstObservation and higher values
     * select observation. Rejected events decrement it, so the same slot is used again on the next
     * event.
     */
    private int obsCounter;
    /**
     * The output file built in startFile; it stays null until startFile has run.
     */
    public File file;
    private FileWriter fileWriter;
    private BufferedWriter bufferedWriter;
    /**
     * Scratch buffer that every writing method reuses for the record it is building; it holds
     * nothing between calls.
     */
    private String line;
    private WritingPreferences preferences;
    /**
     * Sixty-column-ready X, Y, Z block for APPROX POSITION XYZ: three 14-character fields, or
     * zeros when no last known fix exists.
     */
    private String initialPosition;
    /**
     * English locale keeps '.' as the decimal separator in every formatted number, whatever the
     * device language is.
     */
    private static final Locale locale = Locale.ENGLISH;
    /**
     * Latest parsed epoch; observation reads its initial bias values before replacing it, so it
     * must be set by firstObservation first.
     */
    private GnssObservation gnssObservation;
    /**
     * Records whether the header declared dual-frequency observation types, so later epochs can
     * match the header's layout even if their own data differs.
     */
    private boolean isDualFrequencyHeader;


    /**
     * Only stores the preferences; no file exists until startFile is called.
     */
    public RinexObsWriter(WritingPreferences preferences) {

        this.obsCounter = 0;
        this.preferences = preferences;

    }


    /**
     * Converts geodetic latitude and longitude in degrees and height in meters to WGS84
     * Earth-centered X, Y, Z in meters. N is the prime-vertical radius of curvature. Example: lat
     * 0, lon 0, h 0 gives N = a and the result (6378137, 0, 0). At lat 90, N = a/sqrt(1-e2) and Z
     * = a*sqrt(1-e2), about 6356752.3, the polar radius.
     */
    private double[] llh2ecef(double[] llh_pos) {

        double a, e2, pi, Lat, Long, h, ecef[];
        pi = Math.PI;
        a = 6378137;     // semi-major axis of WGS84 ellipsoid in meters
        e2 = 0.00669437999014;   // squared first eccentricity of WGS84 ellipsoid

        Lat = llh_pos[0] * pi / 180;
        Long = llh_pos[1] * pi / 180;
        h = llh_pos[2];
        ecef = new double[3];

        double N = a / Math.sqrt(1 - e2 * Math.sin(Lat) * Math.sin(Lat));
        ecef[0] = (N + h) * Math.cos(Lat) * Math.cos(Long);
        ecef[1] = (N + h) * Math.cos(Lat) * Math.sin(Long);
        ecef[2] = (N * (1 - e2) + h) * Math.sin(Lat);
        return ecef;

    }


    /**
     * Creates the output folder and file and writes the fixed header records. Each record is
     * padded so its label starts at column 61. Call it before any measurement arrives, because the
     * callbacks write nothing while bufferedWriter is null.
     */
    public void startFile(Context context) throws IOException {

        File path = new File(Environment.getExternalStorageDirectory(), Constants.FOLDER_DIRECTORY);
        path.mkdirs();
        // UTC time drives both the file name and the PGM / RUN BY / DATE stamp, so the two agree.
        final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        String day = String.format(locale,"%03d" , c.get(Calendar.DAY_OF_YEAR));
        String year = Integer.toString(c.get(Calendar.YEAR));
        String hour = String.format(locale,"%02d" , c.get(Calendar.HOUR_OF_DAY));
        String minute = String.format(locale,"%02d" , c.get(Calendar.MINUTE));
        // The ISO3 country code of the configured locale goes into the name; an empty code becomes
        // UNK.
        String country = context.getResources().getConfiguration().locale.getISO3Country();
        if (country.isEmpty())
            country = "UNK";

        // Name layout: SMAR00, country, _R_, four-digit year, three-digit day of year, hour and
        // minute, then a dot, the two-digit year and o. For example, day 7 appears as 007.
        String filename = "SMAR00" + country + "_R_" + year + day + hour + minute + "." + year.substring(2, 4) + "o";

        file = new File(path, filename);
        // Any earlier file with the same minute-stamped name is removed, so opening in append mode
        // afterwards starts from empty.
        file.delete();
        fileWriter = new FileWriter(file, true);
        bufferedWriter = new BufferedWriter(fileWriter);


        //RINEX VERSION / TYPE
        line = "     3.03           OBSERVATION DATA    M: Mixed            RINEX VERSION / TYPE";
        bufferedWriter.write(line + "\n");
        //PGM / RUN BY / DATE
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HHmmss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        line = "rinex ON            " + "NSL                 " + dateFormat.format(c.getTime()) + " UTC PGM / RUN BY / DATE";
        bufferedWriter.write(line + "\n");
        //MARKER NAME
        line = "                                                            MARKER NAME";
        bufferedWriter.write(line + "\n");
        //MARKER TYPE
        line = "                                                            MARKER TYPE";
        bufferedWriter.write(line + "\n");
        //OBSERVER / AGENCY
        line = "rinex ON User                                               OBSERVER / AGENCY";
        bufferedWriter.write(line + "\n");



        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // Default used when there is no location service or no last fix: three zeroed 14-character
        // fields.
        initialPosition = "        0.0000        0.0000        0.0000";

        // getBestProvider is called with enabledOnly false, so the chosen provider may be disabled
        // and return no last fix.
        if (locationManager != null) {

            // getLastKnownLocation needs location permission, otherwise it throws a
            // SecurityException. The position replaces the zeros only when a last fix exists.
            Location loc = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, false));
            if (loc != null) {

                double[] llh = new double[3];
                llh[0] = loc.getLatitude();
                llh[1] = loc.getLongitude();
                llh[2] = loc.getAltitude();
                double[] ecef_first_app = llh2ecef(llh);
                String x_first = String.format(locale,"%14.4f" , ecef_first_app[0]);
                String y_first = String.format(locale,"%14.4f" , ecef_first_app[1]);
                String z_first = String.format(locale,"%14.4f" , ecef_first_app[2]);

                initialPosition = x_first + y_first + z_first;
            }
        }


        // Pad manufacturer and model to 20 columns each
        String receiver_brand_ = Build.MANUFACTURER;
        // For example, a 6-character manufacturer gets 14 trailing spaces. Names already 20 or
        // more characters long are written unchanged.
        String receiver_model_ = Build.MODEL;
        int man_size_ = receiver_brand_.length();
        for (int i = man_size_ ; i < 20 ; i++)
            receiver_brand_ = receiver_brand_ + " ";

        int size_ = receiver_model_.length();
        for (int j = size_ ; j < 20 ; j++)
            receiver_model_ = receiver_model_ + " ";

        //REC # / TYPE / VERS
        line = "XXXXXXXX" + "            " + receiver_brand_ + receiver_model_ + "REC # / TYPE / VERS";
        bufferedWriter.write(line + "\n");

        // The model string is already 20 wide here; the loop widens it to 40, filling the TYPE
        // column of ANT # / TYPE with the model plus blanks.
        int size2_ = receiver_model_.length();
        for (int k = size2_ ; k < 40 ; k++)
            receiver_model_ = receiver_model_ + " ";
        //ANT # / TYPE
        line = "XXXXXXXX" + "            " + receiver_model_ + "ANT # / TYPE";
        bufferedWriter.write(line + "\n");
        //APPROX POSITION XYZ
        line = initialPosition + "                  APPROX POSITION XYZ";
        // 42 characters of coordinates plus 18 spaces put the label at column 61.
        bufferedWriter.write(line + "\n");
        //ANTENNA: DELTA H/E/N
        line = "        0.0000        0.0000        0.0000                  ANTENNA: DELTA H/E/N";
        bufferedWriter.write(line + "\n");

    }


    /**
     * Finishes the header and writes the first epoch, but only when enough satellites are seen. If
     * it rejects an event it writes nothing and decrements obsCounter, so the next event comes
     * back here. Until then the header still lacks END OF HEADER.
     */
    public void firstObservation(GnssMeasurementsEvent event) throws IOException {

        gnssObservation = new GnssObservation(event, preferences);

        // With GPS enabled and no 'any number of satellites' preference, fewer than 5 GPS
        // measurements reject the event. For example, 4 GPS and 10 Galileo measurements still fail
        // here.
        if ((gnssObservation.numOfGpsObs < 5) && (preferences.isGps()) && !preferences.isAnySatNum()) {
            obsCounter--;
            return;
        }

        // Fewer than 5 measurements across all constellations also reject the event unless any
        // satellite count is allowed.
        if ((gnssObservation.numOfObs < 5) && !preferences.isAnySatNum()) {
            obsCounter--;
            return;
        }

        //SYS / # / OBS TYPES
        isDualFrequencyHeader = gnssObservation.isDualFrequency;
        // The first accepted epoch fixes the header layout. Single-frequency lists four types per
        // system; dual-frequency adds the L5/E5a C5X, L5X, D5X, S5X set for GPS, Galileo and QZSS.
        // GLONASS, BeiDou and SBAS stay at four types in both cases.
        if (!gnssObservation.isDualFrequency) {
            line = "";
            if (preferences.isGps())
                line = line + "G    4 C1C L1C D1C S1C                                      SYS / # / OBS TYPES\n";
            if (preferences.isGlonass())
                line = line + "R    4 C1C L1C D1C S1C                                      SYS / # / OBS TYPES\n";
            if (preferences.isGalileo())
                line = line + "E    4 C1C L1C D1C S1C                                      SYS / # / OBS TYPES\n";
            if (preferences.isBeidou())
                line = line + "C    4 C2I L2I D2I S2I                                      SYS / # / OBS TYPES\n";
            if (preferences.isQzss())
                line = line + "J    4 C1C L1C D1C S1C                                      SYS / # / OBS TYPES\n";
            if (preferences.isSbas())
                line = line + "S    4 C1C L1C D1C S1C                                      SYS / # / OBS TYPES\n";
            // Only the systems enabled in the preferences get a SYS / # / OBS TYPES line, and each
            // built line already ends with a newline.
            bufferedWriter.write(line);
        } else {
            line = "";
            if (preferences.isGps())
                line = line + "G    8 C1C L1C D1C S1C C5X L5X D5X S5X                      SYS / # / OBS TYPES\n";
            if (preferences.isGlonass())
                line = line + "R    4 C1C L1C D1C S1C                                      SYS / # / OBS TYPES\n";
            if (preferences.isGalileo())
                line = line + "E    8 C1C L1C D1C S1C C5X L5X D5X S5X                      SYS / # / OBS TYPES\n";
            if (preferences.isBeidou())
                line = line + "C    4 C2I L2I D2I S2I                                      SYS / # / OBS TYPES\n";
            if (preferences.isQzss())
                line = line + "J    8 C1C L1C D1C S1C C5X L5X D5X S5X                      SYS / # / OBS TYPES\n";
            if (preferences.isSbas())
                line = line + "S    4 C1C L1C D1C S1C                                      SYS / # / OBS TYPES\n";
            bufferedWriter.write(line);
        }


        // epochGps holds year, month, day, hour, minute and fractional second. Those strings are
        // reused for both TIME OF FIRST OBS and the epoch record.
        double[] epoch = gnssObservation.epochGps;
        String year_first = String.format(locale, "%4d", (int)epoch[0]);
        String month_first = String.format(locale,"%02d", (int)epoch[1]);
        String day_first = String.format(locale,"%02d", (int)epoch[2]);
        String hour_first = String.format(locale,"%02d", (int)epoch[3]);
        String minute_first = String.format(locale,"%02d", (int)epoch[4]);
        String second_first = String.format(locale,"%10.7f", epoch[5]);

        // Time of first observation, labeled as GPS time.
        line = "  " + year_first + "    " + month_first + "    " + day_first + "    " + hour_first + "    " +   minute_first + "   " + second_first + "     " + "GPS         TIME OF FIRST OBS";
        bufferedWriter.write(line + "\n");
        //END OF HEADER
        line = "                                                            END OF HEADER";
        bufferedWriter.write(line + "\n");


        String NumOfSatellites;
        // Holds indices already consumed, so the second signal of a satellite is not counted again
        // as a satellite.
        ArrayList<Integer> indexes = new ArrayList<>();

        if (gnssObservation.isDualFrequency){

            int count = 0;
            // Counts satellites, not measurements, by pairing each entry with the next one of the
            // same satellite. For example, entries G05 L1, G05 L5 and G12 L1 give count 2: index 0
            // takes 1, index 1 is skipped, and index 2 is alone. A third signal of one satellite
            // would count as another satellite.
            for (int i = 0; i < gnssObservation.numOfObs; i++){
                if (!indexes.contains(i)){
                    count++;
                    indexes.add(i);
                    int nextIndex = findNextIndex(gnssObservation, i);
                    if (nextIndex != -1)
                        indexes.add(nextIndex);
                }
            }
            NumOfSatellites = String.format(locale,"%2d", count);
        } else
            NumOfSatellites = String.format(locale,"%2d", gnssObservation.numOfObs);
        String flag ="0";

        //Observation Body - Epoch Header
        line = "> " + year_first + " " + month_first + " " + day_first + " " + hour_first + " " +   minute_first + " " + second_first + "  " + flag + " " + NumOfSatellites;
        bufferedWriter.write(line + "\n");




        // The same pairing runs again to write the rows, so the list must start empty to match the
        // count above.
        indexes.clear();
        //Observation Body - Epoch Data
        if (gnssObservation.isDualFrequency) {
            for (int i = 0; i < gnssObservation.numOfObs; i++) {

                if (!indexes.contains(i)) {
                    indexes.add(i);
                    int nextIndex = findNextIndex(gnssObservation, i);
                    // A paired satellite gets one row: the first signal's four values, then the
                    // second signal's four values in the same order.
                    if (nextIndex != -1) {
                        indexes.add(nextIndex);
                        String sv = gnssObservation.constellationType.get(i) + String.format(locale, "%02d", gnssObservation.svid.get(i));
                        String c1cFirst = String.format(locale, "%14.3f", gnssObservation.pseudorange.get(i));
                        String l1cFirst = String.format(locale, "%16.3f", gnssObservation.carrierPhase.get(i));
                        String D1CFirst = String.format(locale, "%16.3f", gnssObservation.doppler.get(i));
                        String S1CFirst = String.format(locale, "%16.3f", gnssObservation.Cn0DbHz.get(i));
                        String c1cSecond = String.format(locale, "%16.3f", gnssObservation.pseudorange.get(nextIndex));
                        String l1cSecond = String.format(locale, "%16.3f", gnssObservation.carrierPhase.get(nextIndex));
                        String D1CSecond = String.format(locale, "%16.3f", gnssObservation.doppler.get(nextIndex));
                        String S1CSecond = String.format(locale, "%16.3f", gnssObservation.Cn0DbHz.get(nextIndex));
                        line = sv + c1cFirst + l1cFirst + D1CFirst + S1CFirst + c1cSecond + l1cSecond + D1CSecond + S1CSecond;
                        bufferedWriter.write(line + "\n");
                    } else {
                        String sv = gnssObservation.constellationType.get(i) + String.format(locale, "%02d", gnssObservation.svid.get(i));
                        String c1cFirst = String.format(locale, "%14.3f", gnssObservation.pseudorange.get(i));
                        String l1cFirst = String.format(locale, "%16.3f", gnssObservation.carrierPhase.get(i));
                        String D1CFirst = String.format(locale, "%16.3f", gnssObservation.doppler.get(i));
                        String S1CFirst = String.format(locale, "%16.3f", gnssObservation.Cn0DbHz.get(i));
                        // An unpaired satellite in a dual-frequency epoch gets trailing blanks
                        // where the second signal's fields would be.
                        line = sv + c1cFirst + l1cFirst + D1CFirst + S1CFirst + "                                                            ";
                        bufferedWriter.write(line + "\n");
                    }
                }
            }
        } else {
            // Single-frequency epochs write one row per measurement: a satellite code such as G05,
            // then pseudorange, carrier phase, Doppler and C/N0 with three decimals.
            for (int i = 0; i < gnssObservation.numOfObs; i++) {

                String sv = gnssObservation.constellationType.get(i) + String.format(locale,"%02d", gnssObservation.svid.get(i));
                String c1cFirst = String.format(locale,"%14.3f",gnssObservation.pseudorange.get(i));
                String l1cFirst = String.format(locale,"%16.3f",gnssObservation.carrierPhase.get(i));
                String D1CFirst = String.format(locale,"%16.3f",gnssObservation.doppler.get(i));
                String S1CFirst = String.format(locale,"%16.3f",gnssObservation.Cn0DbHz.get(i));

                line = sv + c1cFirst + l1cFirst + D1CFirst + S1CFirst;
                bufferedWriter.write(line + "\n");

            }
        }
    }


    /**
     * Appends one epoch after the header is done. It relies on gnssObservation from an earlier
     * call, which the obsCounter order in onGnssMeasurementsReceived ensures.
     */
    public void observation(GnssMeasurementsEvent event) throws IOException {

        // The previous object's initial full bias and bias values go to the new one's constructor,
        // so this epoch is built with values taken from the earlier observation.
        double fullBias =  gnssObservation.initFullBiasNanos;
        double biasNanos = gnssObservation.initBiasNanos;
        gnssObservation = new GnssObservation(event, preferences, fullBias, biasNanos);

        // An empty epoch is dropped. Decrementing obsCounter only undoes this event's increment,
        // so it stays at 1 or more and never goes back to firstObservation.
        if (gnssObservation.numOfObs == 0){
            obsCounter--;
            return;
        }

        double[] epoch = gnssObservation.epochGps;
        String year = String.format(locale,"%4d", (int)epoch[0]);
        String month = String.format(locale,"%02d", (int)epoch[1]);
        String day = String.format(locale,"%02d", (int)epoch[2]);
        String hour = String.format(locale,"%02d", (int)epoch[3]);
        String minute = String.format(locale,"%02d", (int)epoch[4]);
        String second = String.format(locale,"%10.7f", epoch[5]);



        String NumOfSatellites;
        ArrayList<Integer> indexes = new ArrayList<>();

        // Same satellite count as in firstObservation; for example, 3 satellites, 2 of them
        // dual-frequency, give " 3".
        if (gnssObservation.isDualFrequency){

            int count = 0;
            for (int i = 0; i < gnssObservation.numOfObs; i++){
                if (!indexes.contains(i)){
                    count++;
                    indexes.add(i);
                    int nextIndex = findNextIndex(gnssObservation, i);
                    if (nextIndex != -1)
                        indexes.add(nextIndex);
                }
            }
            NumOfSatellites = String.format(locale,"%2d", count);
        } else
            NumOfSatellites = String.format(locale,"%2d", gnssObservation.numOfObs);
        String flag ="0";

        //Observation Body - Epoch Header
        line = "> " + year + " " + month + " " + day + " " + hour + " " +   minute + " " + second + "  " + flag + " " + NumOfSatellites;
        bufferedWriter.write(line + "\n");

        // Cleared so that the row loop repeats the pairing used for the count.
        indexes.clear();
        //Observation Body - Epoch Data
        if (gnssObservation.isDualFrequency){
            for (int i = 0; i < gnssObservation.numOfObs; i++){

                if (!indexes.contains(i)){
                    indexes.add(i);
                    int nextIndex = findNextIndex(gnssObservation, i);
                    if (nextIndex != -1){
                        indexes.add(nextIndex);
                        String sv = gnssObservation.constellationType.get(i) + String.format(locale,"%02d", gnssObservation.svid.get(i));
                        String c1cFirst = String.format(locale,"%14.3f",gnssObservation.pseudorange.get(i));
                        String l1cFirst = String.format(locale,"%16.3f",gnssObservation.carrierPhase.get(i));
                        String D1CFirst = String.format(locale,"%16.3f",gnssObservation.doppler.get(i));
                        String S1CFirst = String.format(locale,"%16.3f",gnssObservation.Cn0DbHz.get(i));
                        String c1cSecond = String.format(locale,"%16.3f",gnssObservation.pseudorange.get(nextIndex));
                        String l1cSecond = String.format(locale,"%16.3f",gnssObservation.carrierPhase.get(nextIndex));
                        String D1CSecond = String.format(locale,"%16.3f",gnssObservation.doppler.get(nextIndex));
                        String S1CSecond = String.format(locale,"%16.3f",gnssObservation.Cn0DbHz.get(nextIndex));

                        // A header of single-frequency types takes the first signal's values only.
                        line = sv + c1cFirst + l1cFirst + D1CFirst + S1CFirst + (isDualFrequencyHeader ? c1cSecond + l1cSecond + D1CSecond + S1CSecond : "");
                        // With a dual-frequency header, both signals go on one row; otherwise only
                        // the first signal's values are written.
                        bufferedWriter.write(line + "\n");
                    } else {
                        indexes.add(i);
                        String sv = gnssObservation.constellationType.get(i) + String.format(locale,"%02d", gnssObservation.svid.get(i));
                        String c1cFirst = String.format(locale,"%14.3f",gnssObservation.pseudorange.get(i));
                        String l1cFirst = String.format(locale,"%16.3f",gnssObservation.carrierPhase.get(i));
                        String D1CFirst = String.format(locale,"%16.3f",gnssObservation.doppler.get(i));
                        String S1CFirst = String.format(locale,"%16.3f",gnssObservation.Cn0DbHz.get(i));
                        line = sv + c1cFirst + l1cFirst + D1CFirst + S1CFirst + "                                                            ";
                        bufferedWriter.write(line + "\n");
                    }
                }
            }
        } else {
            for (int i = 0; i < gnssObservation.numOfObs; i++) {

                String sv = gnssObservation.constellationType.get(i) + String.format(locale,"%02d", gnssObservation.svid.get(i));
                String c1cFirst = String.format(locale,"%14.3f",gnssObservation.pseudorange.get(i));
                String l1cFirst = String.format(locale,"%16.3f",gnssObservation.carrierPhase.get(i));
                String D1CFirst = String.format(locale,"%16.3f",gnssObservation.doppler.get(i));
                String S1CFirst = String.format(locale,"%16.3f",gnssObservation.Cn0DbHz.get(i));

                line = sv + c1cFirst + l1cFirst + D1CFirst + S1CFirst;
                bufferedWriter.write(line + "\n");

            }
        }
    }


    /**
     * Writes a MARKER comment line numbered to four digits, for example 7 becomes MARKER 0007. It
     * writes only after startFile, at the current end of the file, so before the first accepted
     * epoch it lands among the header lines.
     */
    public void addMarker(int markerCounter) throws IOException {

        if (bufferedWriter != null) {

            String formattedMarkerCounter = String.format(locale, "%04d", markerCounter);
            line = "MARKER " + formattedMarkerCounter + "                                                 COMMENT";
            bufferedWriter.write(line + "\n");
        }
    }


    /**
     * Closing the buffer flushes all pending records to the file. The Saved toast shows only when
     * the close succeeds; an IOException is just printed.
     */
    public void saveFile(Context context) {

        if (bufferedWriter != null) {
            try {

                bufferedWriter.close();
                Toast.makeText(context, "Saved", Toast.LENGTH_SHORT).show();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when the external storage state is MEDIA_MOUNTED.
     */
    private boolean isExternalStorageWritable() {

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Navigation messages are not written to the observation file.
     */
    @Override
    public void onGnssNavigationMessageReceived(GnssNavigationMessage event) {

    }

    /**
     * NMEA sentences are not written to the observation file.
     */
    @Override
    public void onNmeaReceived(long timestamp, String message) {

    }

    /**
     * Entry point for measurement events; events that arrive before startFile are ignored.
     */
    @Override
    public void onGnssMeasurementsReceived(GnssMeasurementsEvent event) {

        if (bufferedWriter != null) {
            // The counter goes up before dispatch, so the first event after startFile sees 1. The
            // two writing methods decrement it to undo a rejected event.
            obsCounter++;
            try {
                if (obsCounter == 1)
                    firstObservation(event);
                else
                    observation(event);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    // Searching for duplicating satellites (carrier frequencies)
    private int findNextIndex(GnssObservation gnssObservation, int currentIndex){

        // Scans forward only, from the entry after currentIndex, and returns the first one with
        // equal svid and constellation type. The returned index is always greater than
        // currentIndex, so each pair is found from its earlier entry.
        for (int i = currentIndex + 1; gnssObservation.numOfObs > i; i++){
            if (gnssObservation.svid.get(i).equals(gnssObservation.svid.get(currentIndex)) &&
                    gnssObservation.constellationType.get(i).equals(gnssObservation.constellationType.get(currentIndex)))
                return i;
        }
        // No other entry for this satellite, so it is treated as single-frequency.
        return -1;
    }
}
