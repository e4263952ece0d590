/*
 * Builds a mixed RINEX 3.03 navigation file from Android GNSS navigation messages, for GPS L1 C/A
 * and GLONASS L1 as the preferences allow. startFile must run first: it opens the output file,
 * writes the version and program lines, and opens a temporary file for records. Each received
 * message feeds a per-satellite container, and once that container reports it is ready its
 * ephemeris is formatted into the temporary file. Ionospheric and clock corrections collect in one
 * shared object. saveFile then writes those corrections and END OF HEADER to the main file,
 * appends the temporary records and deletes the temporary file.
 */
package com.eu.nsl.app.rinexcreationlibrary_v1;

import android.content.Context;
import android.location.GnssMeasurementsEvent;
import android.location.GnssNavigationMessage;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Acts only on navigation messages from the listener callbacks. Ephemeris records are buffered in
 * a temporary file because the header correction lines are complete only when saving ends, and
 * they must come before the records.
 */
public class RinexNavWriter implements RinexListener {

    /**
     * Gates each branch of onGnssNavigationMessageReceived, so a disabled constellation's messages
     * are dropped before they reach any container.
     */
    private WritingPreferences preferences;
    /**
     * Indexed by GPS PRN minus one, so PRN 1..32 map to slots 0..31.
     */
    private List<GpsNavigation> gpsNavigationData = new ArrayList<>(32);
    /**
     * The FCN list serves GLONASS svids 93..116 and the OSN list the slot svids 1..24, so both
     * lookups must use the same index mapping.
     */
    private List<GlonassNavigation> glonassNavigationDataFCN = new ArrayList<>(24);
    /**
     * Indexed by GLONASS svid minus one for slot numbers 1..24. The capacity of 14 is only an
     * initial size; the constructor still adds 24 entries.
     */
    private List<GlonassNavigation> glonassNavigationDataOSN = new ArrayList<>(14);
    /**
     * Shared by GPS and GLONASS messages and read only by printCorrections when the file is saved.
     */
    private IonosphericClockNavigation ionClockCorrections;

    /**
     * Indexed by the container's OSN minus one and holds the t_b of the last record written for
     * that slot, so the container's OSN must be 1..24.
     */
    private int[] recentGlonass_t_b = new int[24];  //10000 means we don't have glonass_t_b fresh data for this satellite

    public File tmpNavFile;

    private FileWriter tmpNavFileWriter;

    private BufferedWriter tmpNavBufferedWriter;

    public File mainFile;

    private FileWriter mainFileWriter;

    private BufferedWriter mainBufferedWriter;

    /**
     * Scratch buffer shared by every writer method and by the copy loop in saveFile; it holds only
     * the most recent line.
     */
    private String line;

    /**
     * English is forced so that decimals and exponents always use '.' and Latin digits, whatever
     * the device locale, as the fixed-column format requires.
     */
    private final static Locale locale = Locale.ENGLISH;


    public String TAG = "Raw GNSS Logger";

    /**
     * Pre-fills one container per GPS PRN and per GLONASS index, so later get and set calls by
     * index never find an empty list. Each t_b slot starts at the 10000 sentinel, meaning nothing
     * has been printed yet.
     */
    public RinexNavWriter(WritingPreferences preferences) {
        this.preferences = preferences;
        for (int svid = 0; svid < 32; svid++) {
            gpsNavigationData.add(new GpsNavigation());
        }

        for (int i = 0; i < 24; i++) {
            glonassNavigationDataFCN.add(new GlonassNavigation());
            glonassNavigationDataOSN.add(new GlonassNavigation());
            recentGlonass_t_b[i] = 10000;
        }
        ionClockCorrections = new IonosphericClockNavigation();
    }


    public void startFile(Context context) throws IOException {

        // The folder sits under the external storage root; mkdirs reports no error if it already
        // exists, so repeated starts are harmless.
        File rinexFolder = new File(Environment.getExternalStorageDirectory(), Constants.FOLDER_DIRECTORY);
        rinexFolder.mkdirs();

        //create rinex file titled as the current date
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Zero-padded to three digits, so day 5 becomes "005" and the name keeps a fixed width.
        String day_of_year = String.format(locale, "%03d", today.get(Calendar.DAY_OF_YEAR));
        String year = Integer.toString(today.get(Calendar.YEAR));
        String hour = String.format(locale, "%02d", today.get(Calendar.HOUR_OF_DAY));
        String minute = String.format(locale, "%02d", today.get(Calendar.MINUTE));

        String countryCode = context.getResources().getConfiguration().locale.getISO3Country();


        if (countryCode.isEmpty()) {
            countryCode = "UNK";
        }

        // The name joins the country code, four-digit year, day of year, hour and minute, and the
        // extension is the year's last two digits followed by "n".
        String fileName = "SMAR00" + countryCode + "_R_" + year + day_of_year + hour + minute + "." + year.substring(2, 4) + "n";

        // The old file is deleted because the writer below opens in append mode; a file started in
        // the same UTC minute would otherwise be extended.
        mainFile = new File(rinexFolder, fileName);
        //if file exists delete it
        mainFile.delete();

        // open RINEX file for writing
        mainFileWriter = new FileWriter(mainFile, true);
        mainBufferedWriter = new BufferedWriter(mainFileWriter);

        // First header line in the fixed 80-column layout, declaring version 3.03 navigation data
        // for mixed systems.
        line = "     3.03           NAVIGATION DATA     M: Mixed            RINEX VERSION / TYPE";
        mainBufferedWriter.write(line);
        mainBufferedWriter.newLine();

        //write rinex File creation line, after the rinex version
        String PRG = "rinex ON";
        String RUNBY = "NSL";
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HHmmss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String DATE = dateFormat.format(today.getTime());
        String DUMMY = "                    ";//20 characters

        // Each name is padded to 20 columns with spaces taken from DUMMY. "rinex ON" has 8
        // characters and gets 12 spaces; "NSL" gets 17. A name longer than 20 characters would
        // make substring throw.
        line = PRG + DUMMY.substring(PRG.length(), 20) + RUNBY + DUMMY.substring(RUNBY.length(), 20) + DATE + " UTC PGM / RUN BY / DATE";
        mainBufferedWriter.write(line);
        mainBufferedWriter.newLine();

        //Temporarily write the nav messages to this file, since the header corrections have to be written first
        tmpNavFile = new File(rinexFolder, "tmpNav." + "txt");
        // The fixed temporary name is cleared first, so records left by a session that never
        // reached saveFile are discarded.
        tmpNavFile.delete();
        tmpNavFileWriter = new FileWriter(tmpNavFile, true);
        tmpNavBufferedWriter = new BufferedWriter(tmpNavFileWriter);
    }

    /**
     * Print all nav messages for that sv, which are stored in the corresponding navigation container
     */
    private void printGpsNavigationMessage(int sv) throws IOException {

        // sv is the 1-based PRN; the container was already filled by
        // onGnssNavigationMessageReceived.
        GpsNavigation localNavigation = gpsNavigationData.get(sv - 1);
        // The record starts with a line holding the PRN, the epoch and the three clock polynomial
        // terms. Each %19.12e field takes exactly 19 columns.
        line = "G" + String.format(locale, "%02d", sv)
                + String.format(locale, " %4d", (int) localNavigation.epoch[0])       // 4 digits for year
                + String.format(locale, " %02d", (int) localNavigation.epoch[1])            // 2 digits for month
                + String.format(locale, " %02d", (int) localNavigation.epoch[2])            // 2 digits for day
                + String.format(locale, " %02d", (int) localNavigation.epoch[3])            // 2 digits for hour
                + String.format(locale, " %02d", (int) localNavigation.epoch[4])            // 2 digits for minute
                + String.format(locale, " %02d", (int) localNavigation.epoch[5])            // 2 digits for second
                + String.format(locale, "%19.12e", localNavigation.a_f0)
                + String.format(locale, "%19.12e", localNavigation.a_f1)
                + String.format(locale, "%19.12e", localNavigation.a_f2);
        tmpNavBufferedWriter.write(line);
        tmpNavBufferedWriter.newLine();

        // The following orbit lines are indented four columns and hold four 19-column values each,
        // in the fixed order of the GPS record.
        line = "    " + String.format(locale, "%19.12e", localNavigation.IODE)
                + String.format(locale, "%19.12e", localNavigation.C_rs)
                + String.format(locale, "%19.12e", localNavigation.Delta_n)
                + String.format(locale, "%19.12e", localNavigation.M_0);
        tmpNavBufferedWriter.write(line);
        tmpNavBufferedWriter.newLine();

        line = "    " + String.format(locale, "%19.12e", localNavigation.C_uc)
                + String.format(locale, "%19.12e", localNavigation.e)
                + String.format(locale, "%19.12e", localNavigation.C_us)
                + String.format(locale, "%19.12e", localNavigation.sqrt_a);
        tmpNavBufferedWriter.write(line);
        tmpNavBufferedWriter.newLine();

        line = "    " + String.format(locale, "%19.12e", localNavigation.t_oe)
                + String.format(locale, "%19.12e", localNavigation.C_ic)
                + String.format(locale, "%19.12e", localNavigation.Omega_0)
                + String.format(locale, "%19.12e", localNavigation.C_is);
        tmpNavBufferedWriter.write(line);
        tmpNavBufferedWriter.newLine();

        line = "    " + String.format(locale, "%19.12e", localNavigation.i_0)
                + String.format(locale, "%19.12e", localNavigation.C_rc)
                + String.format(locale, "%19.12e", localNavigation.omega)
                + String.format(locale, "%19.12e", localNavigation.Omega_dot);
        tmpNavBufferedWriter.write(line);
        tmpNavBufferedWriter.newLine();

        // The second and fourth values on this line are always written as zero rather than taken
        // from the container.
        line = "    " + String.format(locale, "%19.12e", localNavigation.i_dot)
                + String.format(locale, "%19.12e", 0.0)
                + String.format(locale, "%19.12e", localNavigation.WN)
                + String.format(locale, "%19.12e", 0.0);
        tmpNavBufferedWriter.write(line);
        tmpNavBufferedWriter.newLine();

        line = "    " + String.format(locale, "%19.12e", localNavigation.URA)
                + String.format(locale, "%19.12e", localNavigation.SVHealth)
                + String.format(locale, "%19.12e", localNavigation.T_GD)
                + String.format(locale, "%19.12e", localNavigation.IODC);
        tmpNavBufferedWriter.write(line);
        tmpNavBufferedWriter.newLine();

        // The last orbit line holds only two values, transmission time and fit interval.
        line = "    " + String.format(locale, "%19.12e", localNavigation.TTOM)
                + String.format(locale, "%19.12e", localNavigation.FI);
        tmpNavBufferedWriter.write(line);
        tmpNavBufferedWriter.newLine();

    }


    /**
     * Print all nav messages for that sv, which are stored in the corresponding navigation container
     */
    private void printGlonassNavigationMessage(int sv) throws IOException {
        GlonassNavigation localNavigation;

        if (sv > 50) {
            // Svids above 50 are frequency-channel ids 93..116, mapped to slots 0..23; smaller
            // svids are slot numbers 1..24.
            localNavigation = glonassNavigationDataFCN.get(sv - 93);
        } else {
            localNavigation = glonassNavigationDataOSN.get(sv - 1);
        }

        //skip if t_b changed by less than 30 since the last printed message of this satellite
        if (Math.abs(localNavigation.t_b - recentGlonass_t_b[localNavigation.OSN - 1]) < 30.0 &&
                recentGlonass_t_b[localNavigation.OSN - 1] != 10000) {
            return;
        }
        recentGlonass_t_b[localNavigation.OSN - 1] = (int) localNavigation.t_b;

        // The record is labelled with the slot number from the container, not the svid, so both
        // lookup paths produce the same "R" label.
        line = "R" + String.format(locale, "%02d", localNavigation.OSN)
                + String.format(locale, " %4d", (int) localNavigation.epoch[0])       // 4 digits for year
                + String.format(locale, " %02d", (int) localNavigation.epoch[1])            // 2 digits for month
                + String.format(locale, " %02d", (int) localNavigation.epoch[2])            // 2 digits for day
                + String.format(locale, " %02d", (int) localNavigation.epoch[3])            // 2 digits for hour
                + String.format(locale, " %02d", (int) localNavigation.epoch[4])            // 2 digits for minute
                + String.format(locale, " %02d", (int) localNavigation.epoch[5])            // 2 digits for second
                + String.format(locale, "%19.12e", -localNavigation.tau_N)
                + String.format(locale, "%19.12e", localNavigation.gamma_N)
                + String.format(locale, "%19.12e", localNavigation.MFT);
        tmpNavBufferedWriter.write(line);
        tmpNavBufferedWriter.newLine();

        line = "    " + String.format(locale, "%19.12e", localNavigation.x)
                + String.format(locale, "%19.12e", localNavigation.x_dot)
                + String.format(locale, "%19.12e", localNavigation.x_doubledot)
                + String.format(locale, "%19.12e", localNavigation.B_N);
        tmpNavBufferedWriter.write(line);
        tmpNavBufferedWriter.newLine();

        line = "    " + String.format(locale, "%19.12e", localNavigation.y)
                + String.format(locale, "%19.12e", localNavigation.y_dot)
                + String.format(locale, "%19.12e", localNavigation.y_doubledot)
                + String.format(locale, "%19.12e", localNavigation.FCN - 100.0);
        tmpNavBufferedWriter.write(line);
        tmpNavBufferedWriter.newLine();

        line = "    " + String.format(locale, "%19.12e", localNavigation.z)
                + String.format(locale, "%19.12e", localNavigation.z_dot)
                + String.format(locale, "%19.12e", localNavigation.z_doubledot)
                + String.format(locale, "%19.12e", localNavigation.E_N);
        tmpNavBufferedWriter.write(line);
        tmpNavBufferedWriter.newLine();
    }

    /**
     * Print all ionospheric corr and time system corr data, followed by the end of the header
     */
    private void printCorrections() throws IOException {

        // Each block is written only if its flag is set, so missing data leaves the line out
        // instead of writing zeros. The GPS alpha and beta sets use four %12.4e fields.
        if (ionClockCorrections.isGPSA) {
            line = "GPSA " + String.format(locale, "%12.4e", ionClockCorrections.GPSA_alpha_0)
                    + String.format(locale, "%12.4e", ionClockCorrections.GPSA_alpha_1)
                    + String.format(locale, "%12.4e", ionClockCorrections.GPSA_alpha_2)
                    + String.format(locale, "%12.4e", ionClockCorrections.GPSA_alpha_3)
                    + "       IONOSPHERIC CORR";
            mainBufferedWriter.write(line);
            mainBufferedWriter.newLine();
        }
        if (ionClockCorrections.isGPSB) {
            line = "GPSB " + String.format(locale, "%12.4e", ionClockCorrections.GPSB_beta_0)
                    + String.format(locale, "%12.4e", ionClockCorrections.GPSB_beta_1)
                    + String.format(locale, "%12.4e", ionClockCorrections.GPSB_beta_2)
                    + String.format(locale, "%12.4e", ionClockCorrections.GPSB_beta_3)
                    + "       IONOSPHERIC CORR";
            mainBufferedWriter.write(line);
            mainBufferedWriter.newLine();
        }

        if (ionClockCorrections.isGPUT) {
            // The A0, A1, reference time and week fields use 17, 16, 7 and 5 columns, so the label
            // starts in column 61 like the other header lines.
            line = "GPUT " + String.format(locale, "%17.10e", ionClockCorrections.GPUT_A_0)
                    + String.format(locale, "%16.9e", ionClockCorrections.GPUT_A_1)
                    + String.format(locale, "%7d", ionClockCorrections.GPUT_t_ot)
                    + String.format(locale, "%5d", ionClockCorrections.GPUT_WN_t)
                    + "          TIME SYSTEM CORR";
            mainBufferedWriter.write(line);
            mainBufferedWriter.newLine();
        }

        if (ionClockCorrections.isGLUT) {
            // Only the GLONASS offset is known here; it is negated like tau_N, and the remaining
            // fields are filled with zeros.
            line = "GLUT " + String.format(locale, "%17.10e", -ionClockCorrections.GLUT_tau_C)
                    + String.format(locale, "%16.9e", 0.0)
                    + String.format(locale, "%7d", 0)
                    + String.format(locale, "%5d", 0)
                    + "          TIME SYSTEM CORR";
            mainBufferedWriter.write(line);
            mainBufferedWriter.newLine();
        }

        if (ionClockCorrections.isGLGP) {
            line = "GLGP " + String.format(locale, "%17.10e", ionClockCorrections.GLGP_tau_GPS)
                    + String.format(locale, "%16.9e", 0.0)
                    + String.format(locale, "%7d", 0)
                    + String.format(locale, "%5d", 0)
                    + "          TIME SYSTEM CORR";
            mainBufferedWriter.write(line);
            mainBufferedWriter.newLine();
        }

        if (ionClockCorrections.isLEAPSECONDS) {
            // Four 6-column integers, followed by padding so the label lines up in column 61.
            line = String.format(locale, "%6d", ionClockCorrections.LEAPSECONDS_Delta_t_LS)
                    + String.format(locale, "%6d", ionClockCorrections.LEAPSECONDS_Delta_t_LSF)
                    + String.format(locale, "%6d", ionClockCorrections.LEAPSECONDS_WN_LSF)
                    + String.format(locale, "%6d", ionClockCorrections.LEAPSECONDS_DN)
                    + "                                    LEAP SECONDS";
            mainBufferedWriter.write(line);
            mainBufferedWriter.newLine();
        }

        // Must be the last header line; saveFile appends the data records immediately after it.
        line = "                                                            END OF HEADER";
        mainBufferedWriter.write(line);
        mainBufferedWriter.newLine();
    }

    /**
     * Writes everything (nav messages) to the main file
     */
    public void saveFile() throws IOException {

        // Skips everything if startFile never ran, since the writers would still be null.
        if (tmpNavBufferedWriter != null) {

            //print the corrections to the output file
            printCorrections();

            //append the files to be printed at the end
            tmpNavBufferedWriter.close();
            tmpNavFileWriter.close();

            FileInputStream tmpNavInputStream = new FileInputStream(tmpNavFile);
            BufferedReader tmpNavReader = new BufferedReader(new InputStreamReader(tmpNavInputStream));
            // Copies the records line by line, keeping their order; newLine uses the platform line
            // separator.
            while ((line = tmpNavReader.readLine()) != null) {
                mainBufferedWriter.write(line);
                mainBufferedWriter.newLine();
            }
            tmpNavReader.close();
            // Closing the main writer flushes the whole file. Before this point, the header and
            // records exist only in the buffer.
            mainBufferedWriter.close();

            tmpNavFile.delete();

        }


    }

    @Override
    public void onGnssNavigationMessageReceived(GnssNavigationMessage navigationMessage) {


        int msgType = navigationMessage.getType();
        int msgId = navigationMessage.getMessageId();
        int subMsgId = navigationMessage.getSubmessageId();
        int satId = navigationMessage.getSvid();


        // Messages that arrive before startFile, when no writer exists yet, are dropped.
        if (mainBufferedWriter == null || tmpNavBufferedWriter == null) {
            return;
        }

        try {

            //check which type of navigation message is it
            if (msgType == GnssNavigationMessage.TYPE_GPS_L1CA &&
                    (subMsgId == 1 ||
                            subMsgId == 2 ||
                            subMsgId == 3) && preferences.isGps()) {

                //this navigation message is GPS L1CA

                //obtain the gpsNavigationData navigation object for the received navigation message
                GpsNavigation localNavigation = gpsNavigationData.get(satId - 1);
                // The container builds up the subframes and sets readyToPrint itself; this class
                // only reads that flag.
                localNavigation.addNavigationMessage(navigationMessage);

                //update navigation data list with the new navigation message data
                gpsNavigationData.set(satId - 1, localNavigation);

                //print the local navigation once it is ready
                if (localNavigation.readyToPrint && !localNavigation.isPrinted) {
                    printGpsNavigationMessage(satId);
                    localNavigation.isPrinted = true;
                }

            } else if (msgType == GnssNavigationMessage.TYPE_GPS_L1CA &&
                    msgId == 18 &&
                    subMsgId == 4 && preferences.isGps()) {

                ionClockCorrections.addNavigationMessage(navigationMessage);

            } else if (msgType == GnssNavigationMessage.TYPE_GLO_L1CA && preferences.isGlonass()) {

                GlonassNavigation localNavigation;

                // Same svid mapping as printGlonassNavigationMessage, so the record is read from
                // the container just updated.
                if (satId > 50) {
                    localNavigation = glonassNavigationDataFCN.get(satId - 93);
                    localNavigation.addNavigationMessage(navigationMessage);
                    glonassNavigationDataFCN.set(satId - 93, localNavigation);

                } else {
                    localNavigation = glonassNavigationDataOSN.get(satId - 1);
                    localNavigation.addNavigationMessage(navigationMessage);
                    glonassNavigationDataOSN.set(satId - 1, localNavigation);

                }

                // Every GLONASS message also goes to the correction object, which extracts the
                // GLONASS time offsets for the header.
                ionClockCorrections.addNavigationMessage(navigationMessage);

                //print the local navigation once it is ready
                if (localNavigation.readyToPrint && !localNavigation.isPrinted) {
                    // isPrinted is set even when the t_b check inside
                    // printGlonassNavigationMessage skipped writing.
                    printGlonassNavigationMessage(satId);
                    localNavigation.isPrinted = true;
                }
            }
        } catch (IOException e) {
            // A write failure is only logged; the message is lost and later callbacks keep going.
            e.printStackTrace();
        }
    }

    @Override
    public void onGnssMeasurementsReceived(GnssMeasurementsEvent event) {
        //we ignore measurements in this writer - we make nav files only
    }

    @Override
    public void onNmeaReceived(long timestamp, String message) {
        //nav files do not use nmea messages
    }
}
