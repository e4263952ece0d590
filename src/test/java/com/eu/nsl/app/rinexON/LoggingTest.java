/*
 * Runs whole logging sessions through the real activity under Robolectric and checks the files
 * they leave. Each test starts logging with the log menu item and feeds GNSS measurement events
 * through the shadow location manager. Navigation messages go straight into the logger's
 * registered callback. The same menu item stops logging, and the test reads back the single zip in
 * rinex_ON_data. The helpers share the activity and location shadow that start() stores, so
 * start() must run before measure() or stop(). Some tests use reflection on the logger's private
 * fields to read its writers or to force an hour and day change.
 */
package com.eu.nsl.app.rinexON;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.GnssNavigationMessage;
import android.location.GnssStatus;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.Chronometer;

import com.eu.nsl.app.rinexcreationlibrary_v1.RinexNavWriter;
import com.eu.nsl.app.rinexcreationlibrary_v1.RinexObsWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    /**
     * Every epoch the tests feed is an offset from this GPS time in nanoseconds, so the expected
     * epoch lines follow from it directly: T0 plus 1000000000 ns shows up as seconds 1.0000000.
     */
    private static final long T0 = Gnss.gpsTime(2026, 12, 16, 10, 0, 0);
    /**
     * Set by start() and used by every helper after it; each test gets a fresh activity.
     */
    private MainActivity activity;
    /**
     * Shadow of the activity's LocationManager, through which measurement events and NMEA
     * sentences are injected.
     */
    private ShadowLocationManager locations;

    /**
     * Launches with location granted, then taps the log item once, which starts logging. Idling
     * runs what the click posted to the main looper before the fragment is looked up by its tag.
     * The fragment is returned so tests can reach its fields.
     */
    private LoggerFragment start() {
        activity = Gnss.launch();
        locations = Gnss.locations(activity);
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_log);
        ShadowLooper.idleMainLooper();
        return (LoggerFragment) activity.getSupportFragmentManager().findFragmentByTag("loggerFragment");
    }

    /**
     * One epoch of GPS svids 1 to 6 plus svid 5 of GLONASS, Galileo and BeiDou, nine satellites in
     * all. That is why epoch lines end in 0 9 unless a constellation is switched off.
     */
    private void measure(long gpsTime) {
        locations.simulateGnssMeasurementsEvent(Gnss.gpsEvent(gpsTime, 6, GnssStatus.CONSTELLATION_GLONASS,
                GnssStatus.CONSTELLATION_GALILEO, GnssStatus.CONSTELLATION_BEIDOU));
        ShadowLooper.idleMainLooper();
    }

    /** Stops logging and returns the zip's entries by name; the folder must hold the zip alone. */
    private TreeMap<String, String> stop() throws IOException {
        // A second tap on the same item ends logging; the checks below expect the zip to exist
        // once the looper is idle.
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_log);
        ShadowLooper.idleMainLooper();
        // The folder must exist, since listFiles gives null otherwise and the length check then
        // throws instead of failing an assertion.
        File[] left = new File(Environment.getExternalStorageDirectory(), "rinex_ON_data").listFiles();
        assertEquals(1, left.length);
        assertTrue(left[0].getName(), left[0].getName().matches("data_\\d{8}_\\d{6}\\.zip"));
        // A TreeMap keeps entries sorted by name, so named() returns matches in a stable order.
        TreeMap<String, String> entries = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(left[0]))) {
            // getNextEntry returns null after the last entry, and read returns -1 at the end of
            // each entry.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = zip.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                // Decoded as UTF-8 so the tests can search the RINEX and CSV contents as strings.
                entries.put(entry.getName(), out.toString("UTF-8"));
            }
        }
        return entries;
    }

    /**
     * Collects the contents, not the names, of every entry whose name matches, in name order; the
     * list is empty when none match.
     */
    private static List<String> named(TreeMap<String, String> entries, String regex) {
        List<String> found = new ArrayList<>();
        for (String name : entries.keySet()) {
            if (name.matches(regex)) {
                found.add(entries.get(name));
            }
        }
        return found;
    }

    /**
     * Fails unless exactly one entry matches, putting all entry names and the regex in the message
     * so a missing or split file shows what was there.
     */
    private static String only(TreeMap<String, String> entries, String regex) {
        List<String> found = named(entries, regex);
        assertEquals(entries.keySet() + " " + regex, 1, found.size());
        return found.get(0);
    }

    /**
     * Returns the first line starting with start plus the lines after it, count lines in all. The
     * list is shorter if the text ends first and empty if no line starts that way. For an epoch
     * header and count 10 it yields the header and the nine satellite lines below it.
     */
    private static List<String> linesAfter(String text, String start, int count) {
        List<String> lines = new ArrayList<>();
        String[] all = text.split("\n");
        for (int i = 0; i < all.length; i++) {
            if (all[i].startsWith(start)) {
                for (int j = i; j < i + count && j < all.length; j++) {
                    lines.add(all[j]);
                }
                return lines;
            }
        }
        return lines;
    }

    @Test
    public void loggingWritesTheFilesThenZipsAndSharesThem() throws IOException {
        LoggerFragment logger = start();
        Chronometer chronometer = activity.findViewById(R.id.chronometer);
        assertTrue(chronometer.getBase() <= SystemClock.elapsedRealtime());

        measure(T0);
        measure(T0 + 1000000000L);
        // An NMEA sentence with timestamp 1000, which must reappear with that prefix in the nmea
        // file.
        locations.simulateNmeaMessage("$GPGGA,100000.00,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47", 1000L);
        ShadowLooper.idleMainLooper();
        // Subframes 1 to 3 of svid 7 with issue of data 42 make one complete ephemeris.
        Gnss.navigate(logger, Gnss.gpsSubframes(7, 42));
        Gnss.navigate(logger, Gnss.gpsPage18(7));
        // svid 101 carries slot 1 in its fourth string, and the nav file lists it as R01.
        Gnss.navigate(logger, Gnss.glonassStrings(101, 1, 1, 1081, 8));
        // slot 9 is another satellite than the one under the FCN svid of the same index
        Gnss.navigate(logger, Gnss.glonassStrings(9, 9, 2, 1081, 8));
        // Frame 5, string 15 for svid 9, all zeros but a five-bit field at bit 71; the last
        // nav-file assertion depends on it.
        Gnss.navigate(logger, Gnss.message(GnssNavigationMessage.TYPE_GLO_L1CA, 9, 5, 15, new Gnss.Bits(88).set(71, 5, 30).bytes()));
        TreeMap<String, String> entries = stop();

        // Exactly one observation file (suffix o) and one navigation file (suffix n) are expected
        // in the zip.
        String obs = only(entries, "SMAR00\\w{3}_R_\\d{11}\\.\\d\\do");
        assertTrue(obs.startsWith("     3.03           OBSERVATION DATA    M: Mixed            RINEX VERSION / TYPE\n"));
        assertTrue(obs.contains("G    4 C1C L1C D1C S1C                                      SYS / # / OBS TYPES\n"));
        assertTrue(obs.contains("R    4 C1C L1C D1C S1C"));
        assertTrue(obs.contains("  2026    12    16    10    00    0.0000000     GPS         TIME OF FIRST OBS\n"));
        // The first epoch line follows the header directly, with flag 0 and nine satellites, and
        // G01 is the first satellite line.
        assertTrue(obs.contains("END OF HEADER\n> 2026 12 16 10 00  0.0000000  0  9\nG01"));
        assertTrue(obs.contains("> 2026 12 16 10 00  1.0000000  0  9\n"));
        List<String> epoch = linesAfter(obs, "> 2026 12 16 10 00  1.0000000", 10);
        for (String sv : new String[]{"G01", "G02", "G03", "G04", "G05", "G06", "R05", "E05", "C05"}) {
            assertTrue(sv, epoch.stream().anyMatch(line -> line.startsWith(sv)));
        }
        // G01 was sent 71 ms before it was received
        double range = Double.parseDouble(epoch.get(1).substring(3, 17));
        // Characters 3 to 16 hold the pseudorange after the three-character satellite id. 0.071 s
        // times c gives about 21285264.5 m, and the 1 m tolerance absorbs rounding.
        assertEquals(0.071 * Gnss.C, range, 1.0);

        String nav = only(entries, "SMAR00\\w{3}_R_\\d{11}\\.\\d\\dn");
        // Header lines before END OF HEADER; index 2 is the third line, the GPS alpha set.
        String[] header = nav.substring(0, nav.indexOf("END OF HEADER")).split("\n");
        // alpha0 = 12 times 2^-30 gives 1.1176e-08 and alpha1 = 1 times 2^-27 gives 7.4506e-09.
        // alpha2 and alpha3, -1 and -2 times 2^-24, give -5.9605e-08 and -1.1921e-07.
        assertEquals("GPSA   1.1176e-08  7.4506e-09 -5.9605e-08 -1.1921e-07       IONOSPHERIC CORR", header[2]);
        assertTrue(nav.contains("GPSB "));
        assertTrue(nav.contains("GPUT "));
        assertTrue(nav.contains("GLUT "));
        // The page-18 values as gpsPage18 writes them: delta t_LS 18, WN_LSF 137, DN 7 and delta
        // t_LSF 18.
        assertTrue(nav.contains("    18    18   137     7                                    LEAP SECONDS\n"));
        // The GPS record is keyed by t_oc, 22050 × 16 s = 352800 s into week 2450, which is 4 days
        // 2 hours. The record spans 8 lines, so the ninth line begins the next record, R01.
        List<String> gps = linesAfter(nav, "G07 2026 12 24 02 00 00", 9);
        assertEquals(9, gps.size());
        assertTrue(gps.get(7).startsWith("    "));
        assertTrue(gps.get(8).startsWith("R01 2026 12 16"));
        // Two 4-line GLONASS records end the file, so only 8 of the 9 lines asked for exist. R09
        // starts at index 4, and index 6 is its second orbit line, whose last field is the
        // frequency number.
        List<String> glonass = linesAfter(nav, "R01", 9);
        assertEquals(8, glonass.size());
        assertTrue(glonass.get(4).startsWith("R09 2026 12 16"));
        // its own frequency number, -2 in the almanac of slot 9
        assertTrue(glonass.get(6).endsWith("-2.000000000000e+00"));

        String raw = only(entries, "raw_\\d{11}\\.txt");
        assertTrue(raw.contains("\nObsNumber,SatNumber,TimeNanos,"));
        // Two epochs of nine measurements give 18 rows; the file holds 5 further lines, among them
        // the column line checked above.
        assertEquals(18, raw.split("\n").length - 5);
        String nmea = only(entries, "nmea_\\d{11}\\.txt");
        // Each NMEA line is prefixed by the timestamp passed to simulateNmeaMessage.
        assertTrue(nmea.contains("\n1000,$GPGGA,100000.00,"));

        Intent chooser = null;
        // Drains every started intent and keeps the last chooser, skipping any other activity
        // starts.
        for (Intent started; (started = Shadows.shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_CHOOSER.equals(started.getAction())) {
                chooser = started;
            }
        }
        assertNotNull(chooser);
        // The chooser wraps a send intent whose stream is a content Uri of the app's FileProvider
        // authority rather than a file path.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.eu.nsl.app.rinexON.provider", zip.getAuthority());
    }

    @Test
    public void whenTheArchiveCantBeWrittenTheLoggedFilesStayAndNothingIsShared() {
        LoggerFragment logger = start();
        measure(T0);
        File folder = new File(Environment.getExternalStorageDirectory(), "rinex_ON_data");
        // The logger already holds the zip's name after one epoch, so a directory created under
        // that name occupies the path the archive needs.
        assertTrue(new File(folder, (String) Gnss.field(logger, "zipFileName")).mkdir());
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_log);
        ShadowLooper.idleMainLooper();
        // The writers' files are read directly because a failed archive leaves nothing to unzip.
        assertTrue(((RinexObsWriter) Gnss.field(logger, "rinexObsWriter")).file.length() > 0);
        assertTrue(((RinexNavWriter) Gnss.field(logger, "rinexNavWriter")).mainFile.length() > 0);
        for (Intent started; (started = Shadows.shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertFalse(Intent.ACTION_CHOOSER.equals(started.getAction()));
        }
    }

    @Test
    public void theSettingsChooseFilesAndConstellations() throws IOException {
        // commit() writes synchronously, so both values are stored before start() launches the
        // activity and logging begins.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("pref_key_raw_log", false).putBoolean("pref_key_glonass", false).commit();
        LoggerFragment logger = start();
        measure(T0);
        Gnss.navigate(logger, Gnss.glonassStrings(101, 1, 1, 1081, 8));
        TreeMap<String, String> entries = stop();

        // With raw logging off, three entries remain and none is named raw_.
        assertEquals(entries.keySet().toString(), 3, entries.size());
        assertTrue(named(entries, "raw_.*").isEmpty());
        String obs = only(entries, ".*o");
        assertFalse(obs.contains("R    4"));
        assertFalse(obs.contains("\nR05"));
        // With GLONASS off, R05 is dropped and each epoch lists eight satellites.
        assertTrue(obs.contains("  0  8\n"));
        // GLONASS navigation strings are dropped too, so the nav file has no R01 record.
        assertFalse(only(entries, ".*n").contains("\nR01"));
    }

    @Test
    public void anHourAndADayChangeRenewTheFiles() throws IOException {
        LoggerFragment logger = start();
        measure(T0);
        // The files begun now would have the names of the running ones, which carry the minute:
        // the running ones take the names of files begun earlier.
        RinexObsWriter obsWriter = (RinexObsWriter) Gnss.field(logger, "rinexObsWriter");
        // Same folder, new name; the writer's field is reassigned so it refers to the renamed
        // file.
        File earlierObs = new File(obsWriter.file.getParentFile(), "earlier_" + obsWriter.file.getName());
        assertTrue(obsWriter.file.renameTo(earlierObs));
        obsWriter.file = earlierObs;
        RinexNavWriter navWriter = (RinexNavWriter) Gnss.field(logger, "rinexNavWriter");
        File earlierNav = new File(navWriter.mainFile.getParentFile(), "earlier_" + navWriter.mainFile.getName());
        assertTrue(navWriter.mainFile.renameTo(earlierNav));
        navWriter.mainFile = earlierNav;
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // One past the current UTC hour, with 23 wrapping to 0, so it never equals the clock's
        // hour.
        setInt(logger, "hour", (now.get(Calendar.HOUR_OF_DAY) + 1) % 24);
        // (d mod 28) + 1 maps days 1 to 27 to d + 1 and days 28 to 31 to 1 to 4, so it never
        // equals today's day.
        setInt(logger, "day", now.get(Calendar.DAY_OF_MONTH) % 28 + 1);
        // Waits for a refresh thread to run and post its work to the main looper.
        Gnss.tick();

        measure(T0 + 3600000000000L);
        Gnss.navigate(logger, Gnss.gpsSubframes(7, 42));
        TreeMap<String, String> entries = stop();

        // Six entries, among them the renamed pair and the new pair checked below.
        assertEquals(entries.keySet().toString(), 6, entries.size());
        String first = only(entries, "earlier_.*o");
        assertTrue(first.contains("> 2026 12 16 10 00"));
        assertFalse(first.contains("> 2026 12 16 11 00"));
        String second = only(entries, "SMAR.*o");
        // The new observation file starts with the epoch an hour after T0, with all nine
        // satellites.
        assertTrue(second.contains("END OF HEADER\n> 2026 12 16 11 00  0.0000000  0  9\n"));
        assertTrue(only(entries, "earlier_.*n").contains("END OF HEADER"));
        // The ephemeris sent after the change lands in the new navigation file.
        assertTrue(only(entries, "SMAR.*n").contains("\nG07 2026 12 24"));
    }

    @Test
    public void aMarkerWhileLoggingIsWrittenIntoTheObservationFile() throws IOException {
        start();
        measure(T0);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_marker);
        String obs = only(stop(), ".*o");
        assertTrue(obs.contains("\nMARKER 0001                                                 COMMENT\n"));
        assertTrue(obs.contains("\nMARKER 0002                                                 COMMENT\n"));
    }

    /**
     * Writes an int field declared on the owner's own class; getDeclaredField does not search
     * superclasses.
     */
    private static void setInt(Object owner, String name, int value) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.setInt(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
