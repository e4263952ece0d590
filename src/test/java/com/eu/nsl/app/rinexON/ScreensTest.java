/*
 * Drives the main activity through the simulated location manager and checks what the statistics,
 * graphics and map screens show. Each test launches the activity, feeds GNSS measurement events or
 * location fixes through the shadow location manager, lets the main looper run, and then reads
 * views, the plot registry or the map state. The statistics test also turns logging on so that
 * forty one-second events reach the RINEX writer. It then compares the real file length with the
 * size label.
 */
package com.eu.nsl.app.rinexON;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Color;
import android.location.GnssMeasurement;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.eu.nsl.app.rinexcreationlibrary_v1.RinexObsWriter;
import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Every measurement and the first event in each test carry this one time, and the later
     * logging events step forward from it in whole seconds.
     */
    private static final long T0 = Gnss.gpsTime(2026, 12, 16, 10, 0, 0);

    /**
     * Overwrites whatever state Gnss.measurement set with code lock alone; the statistics test
     * expects such a satellite to count as detected but not as measured.
     */
    private static GnssMeasurement unknown(int constellation, int svid) {
        GnssMeasurement m = Gnss.measurement(constellation, svid, T0, 70, 20);
        m.setState(GnssMeasurement.STATE_CODE_LOCK);
        return m;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void statisticsCountDetectedAndMeasuredSatellitesAndShowFileSizes() {
        MainActivity activity = Gnss.launch();
        ShadowLocationManager locations = Gnss.locations(activity);
        // A Galileo satellite with only the E1C second-code lock and an SBAS satellite with code,
        // SBAS and symbol sync are each expected to count as measured.
        GnssMeasurement galileoSecondCode = Gnss.measurement(GnssStatus.CONSTELLATION_GALILEO, 3, T0, 70, 30);
        galileoSecondCode.setState(GnssMeasurement.STATE_GAL_E1C_2ND_CODE_LOCK);
        GnssMeasurement sbasSynced = Gnss.measurement(GnssStatus.CONSTELLATION_SBAS, 33, T0, 70, 30);
        sbasSynced.setState(GnssMeasurement.STATE_CODE_LOCK | GnssMeasurement.STATE_SBAS_SYNC | GnssMeasurement.STATE_SYMBOL_SYNC);
        locations.simulateGnssMeasurementsEvent(Gnss.event(T0,
                Gnss.measurement(GnssStatus.CONSTELLATION_GPS, 1, T0, 70, 30),
                Gnss.measurement(GnssStatus.CONSTELLATION_GPS, 2, T0, 70, 30),
                unknown(GnssStatus.CONSTELLATION_GPS, 3),
                Gnss.measurement(GnssStatus.CONSTELLATION_GLONASS, 4, T0, 70, 30),
                unknown(GnssStatus.CONSTELLATION_GLONASS, 5),
                galileoSecondCode,
                unknown(GnssStatus.CONSTELLATION_BEIDOU, 6),
                Gnss.measurement(GnssStatus.CONSTELLATION_BEIDOU, 7, T0, 70, 30),
                unknown(GnssStatus.CONSTELLATION_QZSS, 193),
                sbasSynced,
                unknown(GnssStatus.CONSTELLATION_SBAS, 40)));
        Gnss.tick();

        // Each row is {name, detected, measured}. Example for GPS: three GPS satellites are sent
        // and the one built by unknown() has code lock only, so the row is 3 detected and 2
        // measured; the "all" row sums to 11 and 6.
        String[][] expected = {{"all", "11", "6"}, {"gps", "3", "2"}, {"glonass", "2", "1"}, {"galileo", "1", "1"},
                {"beidou", "2", "1"}, {"qzss", "1", "0"}, {"sbas", "2", "1"}};
        for (String[] row : expected) {
            // The ids are looked up by name, so each constellation row needs
            // satellites_<name>_detected and satellites_<name>_measured ids in the layout.
            int detected = activity.getResources().getIdentifier("satellites_" + row[0] + "_detected", "id", activity.getPackageName());
            int measured = activity.getResources().getIdentifier("satellites_" + row[0] + "_measured", "id", activity.getPackageName());
            assertEquals(row[0], row[1], text(activity, detected));
            assertEquals(row[0], row[2], text(activity, measured));
        }

        Shadows.shadowOf(activity).clickMenuItem(R.id.action_log);
        for (int second = 0; second < 40; second++) {
            // second * 1e9 advances each event by one second in nanoseconds, which gives the
            // writer forty epochs of nine-satellite data.
            locations.simulateGnssMeasurementsEvent(Gnss.gpsEvent(T0 + second * 1000000000L, 9));
        }
        ShadowLooper.idleMainLooper();
        Gnss.tick();
        LoggerFragment logger = (LoggerFragment) activity.getSupportFragmentManager().findFragmentByTag("loggerFragment");
        // Reads the private writer field so the label can be checked against the real file length.
        long bytes = ((RinexObsWriter) Gnss.field(logger, "rinexObsWriter")).file.length();
        // A size that is not a whole number of kilobytes makes the two decimals matter, so 12340
        // bytes must show "12.34 kB" and a label without the fraction would fail.
        assertNotEquals(0, bytes % 1000);
        // Locale.ENGLISH pins the decimal point to '.', whatever the device locale.
        assertEquals(String.format(Locale.ENGLISH, "%.2f kB", bytes / 1000.0), text(activity, R.id.file_size_log));
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_log);
    }

    @Test
    public void graphicsDrawOneBarPerMeasurementColouredByConstellation() {
        MainActivity activity = Gnss.launch();
        ShadowLocationManager locations = Gnss.locations(activity);
        View waiting = activity.findViewById(R.id.graphic_text);
        XYPlot plot = activity.findViewById(R.id.graphic_view);
        // The plot stays invisible until the first measurement event arrives.
        assertEquals(View.INVISIBLE, plot.getVisibility());

        locations.simulateGnssMeasurementsEvent(Gnss.event(T0,
                Gnss.measurement(GnssStatus.CONSTELLATION_GPS, 5, T0, 70, 41.5),
                Gnss.measurement(GnssStatus.CONSTELLATION_GLONASS, 12, T0, 70, 33),
                Gnss.measurement(GnssStatus.CONSTELLATION_GALILEO, 24, T0, 70, 28),
                Gnss.measurement(GnssStatus.CONSTELLATION_BEIDOU, 30, T0, 70, 22)));
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, waiting.getVisibility());
        assertEquals(View.VISIBLE, plot.getVisibility());
        // Bars follow the event's measurement order, and the last argument of Gnss.measurement
        // becomes the bar height: GPS svid 5 gives 41.5 at index 0 and BeiDou gives 22 at index 3.
        XYSeries bars = plot.getRegistry().getSeriesList().get(0);
        assertEquals(4, bars.size());
        assertEquals(41.5, bars.getY(0).doubleValue(), 1e-9);
        assertEquals(22.0, bars.getY(3).doubleValue(), 1e-9);
        BarRenderer<?> renderer = (BarRenderer<?>) plot.getRendererList().get(0);
        // Fill colours by constellation for GPS, GLONASS, Galileo and BeiDou. The bottom-axis
        // format turns a bar index into that satellite's svid padded to two digits.
        int[] colours = {Color.parseColor("#fb0000"), Color.parseColor("#0000ff"), Color.parseColor("#00ff00"), Color.parseColor("#e55300")};
        String[] labels = {"05", "12", "24", "30"};
        java.text.Format format = plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).getFormat();
        for (int i = 0; i < 4; i++) {
            assertEquals(colours[i], renderer.getFormatter(i, bars).getFillPaint().getColor());
            assertEquals(labels[i], format.format(i));
        }

        // A later event holding one GLONASS satellite replaces the bars instead of adding to them.
        // The renderer and label format fetched before are still checked, so the plot must update
        // those same objects.
        locations.simulateGnssMeasurementsEvent(Gnss.event(T0, Gnss.measurement(GnssStatus.CONSTELLATION_GLONASS, 7, T0, 70, 45)));
        ShadowLooper.idleMainLooper();
        bars = plot.getRegistry().getSeriesList().get(0);
        assertEquals(1, plot.getRegistry().getSeriesList().size());
        assertEquals(1, bars.size());
        assertEquals(45.0, bars.getY(0).doubleValue(), 1e-9);
        assertEquals(colours[1], renderer.getFormatter(0, bars).getFillPaint().getColor());
        assertEquals("07", format.format(0));
    }

    @Test
    public void theMapFollowsThePositionAndMarkersAreNumberedAcrossKeysAndMenu() {
        MainActivity activity = Gnss.launch();
        ShadowLocationManager locations = Gnss.locations(activity);
        // Relies on the map fragment being the fourth fragment added to the activity.
        MapFragment mapFragment = (MapFragment) activity.getSupportFragmentManager().getFragments().get(3);
        GoogleMap map = mapFragment.map;
        assertEquals("[]\n", map.style.json);

        // The fix is built for the provider the map fragment listens on, so simulateLocation
        // reaches it.
        Location fix = new Location(mapFragment.locationProvider);
        fix.setLatitude(46.05);
        fix.setLongitude(14.51);
        locations.simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        assertEquals(46.05, map.cameraTarget.latitude, 1e-9);
        assertEquals(14.51, map.cameraTarget.longitude, 1e-9);
        // Following a fix also sets the zoom to exactly 11.
        assertEquals(11f, map.cameraZoom, 0f);

        Location network = new Location(LocationManager.NETWORK_PROVIDER);
        network.setLatitude(46.06);
        network.setLongitude(14.52);
        // Markers take the last known network position, which is why the first marker is expected
        // at 46.06 and not at the 46.05 fix.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
        // Volume down, the marker menu item and volume up each add a marker, and one counter
        // numbers them across all three: 1, 2, then 3.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals("Marker 1 added", ShadowToast.getTextOfLatestToast());
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_marker);
        assertEquals("Marker 2 added", ShadowToast.getTextOfLatestToast());
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(3, map.markers.size());
        assertEquals("Marker 3", map.markers.get(2).title);
        assertEquals(46.06, map.markers.get(0).position.latitude, 1e-9);
    }
}
