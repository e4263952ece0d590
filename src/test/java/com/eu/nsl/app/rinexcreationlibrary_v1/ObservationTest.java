/*
 * Checks, under Robolectric, how GnssObservation, RinexObsWriter and RawDataWriter handle
 * measurement events built by the Gnss helpers. GnssObservation turns an event into filtered
 * observation lists, RinexObsWriter into RINEX observation text, and RawDataWriter into raw CSV
 * rows. Each test builds events around the fixed GPS time T0 and passes them through the code
 * under test with a WritingPreferences. It then asserts on the resulting fields, or on the file
 * text read back as UTF-8. File assertions therefore match exact header labels, column widths and
 * epoch lines.
 */
package com.eu.nsl.app.rinexcreationlibrary_v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.GnssMeasurement;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;

import com.eu.nsl.app.rinexON.Gnss;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ObservationTest {

    /**
     * Every event here is stamped from this one GPS time, so the expected epoch lines all begin
     * 2026 12 16 10 00.
     */
    private static final long T0 = Gnss.gpsTime(2026, 12, 16, 10, 0, 0);
    /**
     * The writers need this context to start and save their files, and the header test gets the
     * location service from it.
     */
    private static final Context CONTEXT = RuntimeEnvironment.getApplication();

    /**
     * The first six flags are set and only the last varies. With false, the tests expect no first
     * epoch with fewer than five GPS or five satellites in all. With true, a one-satellite first
     * epoch is written.
     */
    private static WritingPreferences all(boolean anySatNum) {
        return new WritingPreferences(true, true, true, true, true, true, anySatNum);
    }

    /**
     * Sets the state bits in place and returns the same object, so a measurement can be built
     * inside an event's argument list.
     */
    private static GnssMeasurement withState(GnssMeasurement measurement, int state) {
        measurement.setState(state);
        return measurement;
    }

    private static GnssMeasurement on(float frequencyHz, GnssMeasurement measurement) {
        measurement.setCarrierFrequencyHz(frequencyHz);
        return measurement;
    }

    @Test
    public void measurementsPassByTheirConstellationsTimeStateAndThePreferences() {
        // Built apart so that the SBAS sync bits can be set on it. SBAS 33 is expected to pass,
        // while SBAS 35, which also has the millisecond-ambiguous bit, is dropped.
        GnssMeasurement sbas = Gnss.measurement(GnssStatus.CONSTELLATION_SBAS, 33, T0, 70, 30);
        int sbasSynced = GnssMeasurement.STATE_CODE_LOCK | GnssMeasurement.STATE_SBAS_SYNC | GnssMeasurement.STATE_SYMBOL_SYNC;
        // With the third flag false, the result keeps five of the eleven measurements. Galileo and
        // IRNSS are gone. So are GPS 2 with only code lock, GPS 60, GLONASS 4 with only TOW
        // decoded, and SBAS 35.
        GnssObservation observation = new GnssObservation(Gnss.event(T0,
                Gnss.measurement(GnssStatus.CONSTELLATION_GPS, 1, T0, 70, 30),
                withState(Gnss.measurement(GnssStatus.CONSTELLATION_GPS, 2, T0, 70, 30), GnssMeasurement.STATE_CODE_LOCK),
                Gnss.measurement(GnssStatus.CONSTELLATION_GPS, 60, T0, 70, 30),
                Gnss.measurement(GnssStatus.CONSTELLATION_GLONASS, 3, T0, 70, 30),
                withState(Gnss.measurement(GnssStatus.CONSTELLATION_GLONASS, 4, T0, 70, 30), GnssMeasurement.STATE_TOW_DECODED),
                Gnss.measurement(GnssStatus.CONSTELLATION_GALILEO, 5, T0, 70, 30),
                withState(Gnss.measurement(GnssStatus.CONSTELLATION_BEIDOU, 6, T0, 70, 30), GnssMeasurement.STATE_TOW_KNOWN),
                Gnss.measurement(GnssStatus.CONSTELLATION_QZSS, 193, T0, 70, 30),
                withState(sbas, sbasSynced),
                withState(Gnss.measurement(GnssStatus.CONSTELLATION_SBAS, 35, T0, 70, 30), sbasSynced | GnssMeasurement.STATE_MSEC_AMBIGUOUS),
                Gnss.measurement(GnssStatus.CONSTELLATION_IRNSS, 7, T0, 70, 30)),
                new WritingPreferences(true, true, false, true, true, true, true));
        assertEquals(Arrays.asList("G", "R", "C", "J", "S"), observation.constellationType);
        // QZSS PRN 193 is listed as svid 1, as Transformations.qPrnToSvid(193) gives in TimeTest.
        assertEquals(Arrays.asList(1, 3, 6, 1, 33), observation.svid);
        assertEquals(5, observation.numOfObs);
        assertEquals(1, observation.numOfGpsObs);
        assertFalse(observation.isDualFrequency);
        // The SBAS entry at index 4 is kept but its pseudorange is expected to be exactly zero.
        assertEquals(0.0, observation.pseudorange.get(4), 0);
    }

    @Test
    public void pseudorangesFollowEachConstellationsTimeScale() {
        long late = Gnss.gpsTime(2026, 12, 16, 22, 30, 0);
        GnssMeasurement galileo = Gnss.measurement(GnssStatus.CONSTELLATION_GALILEO, 5, late, 80, 30);
        galileo.setState(GnssMeasurement.STATE_GAL_E1C_2ND_CODE_LOCK);
        // Only the received time modulo 100 ms is left. With the Galileo second-code-lock state,
        // the range is still expected to come out as 0.080 s times Gnss.C.
        galileo.setReceivedSvTimeNanos(galileo.getReceivedSvTimeNanos() % 100000000L);
        // taken about 1 ms after the clock time
        GnssMeasurement offset = Gnss.measurement(GnssStatus.CONSTELLATION_GPS, 1, late + 1024000L, 67, 30);
        // The measurement is stamped late + 1024000 ns and given that same offset. The test
        // expects the offset to bring its range back to 0.067 s times Gnss.C.
        offset.setTimeOffsetNanos(1024000);
        GnssObservation observation = new GnssObservation(Gnss.event(late,
                offset,
                Gnss.measurement(GnssStatus.CONSTELLATION_BEIDOU, 6, late, 75, 30),
                Gnss.measurement(GnssStatus.CONSTELLATION_GLONASS, 3, late, 70, 30),
                galileo), all(true));
        // The tolerance is one unit. Each expected range traces to the number given to
        // Gnss.measurement, read as thousandths of a second: 67 gives 0.067 × C.
        assertEquals(0.067 * Gnss.C, observation.pseudorange.get(0), 1);
        assertEquals(0.075 * Gnss.C, observation.pseudorange.get(1), 1);
        assertEquals(0.070 * Gnss.C, observation.pseudorange.get(2), 1);
        assertEquals(0.080 * Gnss.C, observation.pseudorange.get(3), 1);
        // The arrays are compared as printed text, so every double, including 0.0 seconds, must
        // print exactly.
        assertEquals(Arrays.toString(new double[]{2026, 12, 16, 22, 30, 0}), Arrays.toString(observation.epochGps));
    }

    /**
     * The calls must run in this order: startFile, then each event in turn, then saveFile. Only
     * after that is writer.file read.
     */
    private static String write(WritingPreferences preferences, android.location.GnssMeasurementsEvent... events) throws IOException {
        RinexObsWriter writer = new RinexObsWriter(preferences);
        writer.startFile(CONTEXT);
        for (android.location.GnssMeasurementsEvent event : events) {
            writer.onGnssMeasurementsReceived(event);
        }
        writer.saveFile(CONTEXT);
        return new String(Files.readAllBytes(writer.file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void theFirstEpochNeedsFiveGpsAndFiveInAllUnlessAnyCountIsAllowed() throws IOException {
        // With all(false), the event at T0 is left out and the event at T0 + 1 s becomes the first
        // epoch and the time of first observation. The event at T0 + 2 s, with only two
        // satellites, is still written, so the count gates the first epoch only.
        String file = write(all(false), Gnss.gpsEvent(T0, 4, GnssStatus.CONSTELLATION_GALILEO),
                Gnss.gpsEvent(T0 + 1000000000L, 5), Gnss.gpsEvent(T0 + 2000000000L, 2));
        assertFalse(file.contains("> 2026 12 16 10 00  0.0000000"));
        assertTrue(file.contains("  2026    12    16    10    00    1.0000000     GPS         TIME OF FIRST OBS"));
        assertTrue(file.contains("END OF HEADER\n> 2026 12 16 10 00  1.0000000  0  5\n"));
        assertTrue(file.contains("\n> 2026 12 16 10 00  2.0000000  0  2\n"));

        // GPS is turned off by the first flag. The header is then expected to have no GPS line of
        // four observation types, and the first epoch needs only five satellites in all.
        WritingPreferences noGps = new WritingPreferences(false, true, true, true, true, true, false);
        file = write(noGps, Gnss.gpsEvent(T0, 0, GnssStatus.CONSTELLATION_GALILEO, GnssStatus.CONSTELLATION_GLONASS),
                Gnss.gpsEvent(T0 + 1000000000L, 9, GnssStatus.CONSTELLATION_GALILEO, GnssStatus.CONSTELLATION_GLONASS,
                        GnssStatus.CONSTELLATION_BEIDOU, GnssStatus.CONSTELLATION_QZSS, GnssStatus.CONSTELLATION_GALILEO));
        assertFalse(file.contains("G    4"));
        assertTrue(file.contains("END OF HEADER\n> 2026 12 16 10 00  1.0000000  0  5\n"));

        // With the last flag true, a single GPS satellite at T0 opens the file.
        file = write(all(true), Gnss.gpsEvent(T0, 1));
        assertTrue(file.contains("END OF HEADER\n> 2026 12 16 10 00  0.0000000  0  1\nG01"));
    }

    @Test
    public void dualFrequencyEpochsPairTheSignalsOfASatellite() throws IOException {
        // GPS 5 has an L1 and an L5 signal, GPS 7 only L1, and GLONASS 5 no set frequency. The
        // header then lists eight GPS types, and GPS 5's two signals share one row.
        String file = write(all(true), Gnss.event(T0,
                on(1575.42e6f, Gnss.measurement(GnssStatus.CONSTELLATION_GPS, 5, T0, 70, 40)),
                on(1575.42e6f, Gnss.measurement(GnssStatus.CONSTELLATION_GPS, 7, T0, 72, 38)),
                on(1176.45e6f, Gnss.measurement(GnssStatus.CONSTELLATION_GPS, 5, T0, 70, 37)),
                Gnss.measurement(GnssStatus.CONSTELLATION_GLONASS, 5, T0, 71, 30)));
        assertTrue(file.contains("G    8 C1C L1C D1C S1C C5X L5X D5X S5X                      SYS / # / OBS TYPES\n"));
        String[] epoch = file.substring(file.indexOf("\n> ") + 1).split("\n");
        assertEquals("> 2026 12 16 10 00  0.0000000  0  3", epoch[0]);
        assertTrue(epoch[1].startsWith("G05"));
        // The row is 3 + 14 + 7 × 16 = 129 characters: the satellite code, one 14-wide value and
        // seven 16-wide values. It ends with the L5 strength, 37.000.
        assertEquals(3 + 14 + 7 * 16, epoch[1].length());
        assertTrue(epoch[1].endsWith("          37.000"));
        // GPS 7 has no L5 signal, so after its L1 strength, 38.000, the row is filled with 60
        // blanks.
        assertTrue(epoch[2].startsWith("G07") && epoch[2].endsWith("          38.000" + String.format("%60s", "")));
        assertTrue(epoch[3].startsWith("R05"));
        // One epoch line and three rows: GPS 5's L5 signal adds no fourth row.
        assertEquals(4, epoch.length);

        // a header of single-frequency types keeps later epochs to each satellite's first signal
        long next = T0 + 1000000000L;
        // The first event carries a single signal, so the header gets four GPS types. In the next
        // epoch GPS 5's L5 signal is dropped, leaving a row of 3 + 14 + 3 × 16 = 65 characters.
        file = write(all(true), Gnss.event(T0, Gnss.measurement(GnssStatus.CONSTELLATION_GPS, 5, T0, 70, 40)),
                Gnss.event(next, on(1575.42e6f, Gnss.measurement(GnssStatus.CONSTELLATION_GPS, 5, next, 70, 40)),
                        on(1176.45e6f, Gnss.measurement(GnssStatus.CONSTELLATION_GPS, 5, next, 70, 37))));
        assertTrue(file.contains("G    4 C1C L1C D1C S1C "));
        epoch = file.substring(file.lastIndexOf("\n> ") + 1).split("\n");
        assertEquals("> 2026 12 16 10 00  1.0000000  0  1", epoch[0]);
        assertEquals(3 + 14 + 3 * 16, epoch[1].length());
    }

    @Test
    public void theHeaderGivesTheLastKnownPositionOnce() throws IOException {
        // A Location with no coordinates set is returned by every provider. The header turns it
        // into X = 6378137.0 m, the WGS 84 equatorial radius, with Y and Z zero.
        Location fix = new Location("gps");
        LocationManager manager = (LocationManager) CONTEXT.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getAllProviders()) {
            Shadows.shadowOf(manager).setLastKnownLocation(provider, fix);
        }
        String file = write(all(true), Gnss.gpsEvent(T0, 1));
        // Splitting on the label gives one more piece than there are matches, so subtracting one
        // counts the label's occurrences.
        assertEquals(1, file.split("APPROX POSITION XYZ").length - 1);
        assertTrue(file.contains("\n  6378137.0000        0.0000        0.0000                  APPROX POSITION XYZ\n"));
    }

    @Test
    public void rawRowsCarryTheKeptMeasurementsAndTheirCarrierPhaseUncertainty() throws IOException {
        GnssMeasurement gps = Gnss.measurement(GnssStatus.CONSTELLATION_GPS, 1, T0, 70, 30);
        gps.setCarrierPhase(123.25);
        gps.setCarrierPhaseUncertainty(0.5);
        // The second flag is false. The file is expected to hold five header lines, with the
        // column names on the fifth, and then two measurement rows.
        RawDataWriter writer = new RawDataWriter(new WritingPreferences(true, false, true, true, true, true, true));
        writer.startFile(CONTEXT);
        android.location.GnssMeasurementsEvent event = Gnss.event(T0, gps,
                Gnss.measurement(GnssStatus.CONSTELLATION_GLONASS, 2, T0, 70, 30),
                Gnss.measurement(GnssStatus.CONSTELLATION_QZSS, 193, T0, 70, 30),
                Gnss.measurement(GnssStatus.CONSTELLATION_GALILEO, 3, T0, 70, 30));
        // A leap second set on the event's clock must come back in the LeapSecond column.
        event.getClock().setLeapSecond(18);
        writer.onGnssMeasurementsReceived(event);
        writer.saveFile(CONTEXT);
        String[] lines = new String(Files.readAllBytes(writer.file.toPath()), StandardCharsets.UTF_8).split("\n");
        assertEquals(7, lines.length);
        String[] header = lines[4].split(",");
        String[] row = lines[5].split(",");
        assertEquals("CarrierPhaseUncertainty", header[21]);
        // Carrier phase and its uncertainty are printed with six decimals, in columns 20 and 21.
        assertEquals("123.250000", row[20]);
        assertEquals("0.500000", row[21]);
        assertEquals("LeapSecond", header[10]);
        assertEquals("18", row[10]);
        assertTrue(lines[6].startsWith("1,2,") && lines[6].contains(",6,3,"));
    }
}
