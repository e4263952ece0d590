/*
 * Checks the skyplot screens and the skyplot view model, mostly through the pixels a user would
 * see. The real-time test feeds a GnssStatus and samples the drawn bitmap where each satellite
 * should appear. The planner tests need a last known position, switch tabs and move the seek bar.
 * The model tests set a receiver location and UTC, call updatePlanner, and then read satellites,
 * traces and future times from the bundled TLE data. Native graphics mode makes the drawing
 * produce real pixels.
 */
package com.eu.nsl.app.rinexON.Skyplot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.SeekBar;

import com.eu.nsl.app.rinexON.Gnss;
import com.eu.nsl.app.rinexON.MainActivity;
import com.eu.nsl.app.rinexON.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkyplotTest {

    /**
     * Opaque ARGB marker colours; marker() compares pixels for exact equality, so any blending or
     * change of colour breaks the checks.
     */
    private static final int GPS_RED = 0xFFC62828;
    private static final int GLONASS_BLUE = 0xFF1565C0;
    private static final int GALILEO_GREEN = 0xFF2E7D32;

    /**
     * Searches by type so the test does not depend on fragment order, and fails with an
     * AssertionError if no skyplot fragment exists.
     */
    private static SkyplotFragment skyplot(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SkyplotFragment) {
                return (SkyplotFragment) fragment;
            }
        }
        throw new AssertionError();
    }

    /** What a user sees: the view drawn at 800 x 1000 pixels, so that the plot radius is 360. */
    private static Bitmap draw(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 1000);
        Bitmap bitmap = Bitmap.createBitmap(800, 1000, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The colour just above the label of a satellite at that azimuth and elevation. */
    private static int marker(Bitmap bitmap, double azimuth, double elevation) {
        // Maps elevation to radius, 90° at the centre (400, 400) and 0° at 360 px. Example:
        // azimuth 45°, elevation 60° gives r = 120, x = 400 + 84.85 → 485, y = 400 − 84.85 → 315,
        // and 15 px higher the pixel (485, 300) is sampled.
        double r = (90 - elevation) / 90 * 360;
        return bitmap.getPixel((int) Math.round(400 + r * Math.sin(Math.toRadians(azimuth))),
                (int) Math.round(400 - r * Math.cos(Math.toRadians(azimuth))) - 15);
    }

    /**
     * Counts the pixels of one exact colour in the half-open rectangle [left, right) × [top,
     * bottom).
     */
    private static int count(Bitmap bitmap, int colour, int left, int top, int right, int bottom) {
        int n = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (bitmap.getPixel(x, y) == colour) {
                    n++;
                }
            }
        }
        return n;
    }

    private static SkyplotViewModel model(SkyplotFragment fragment) {
        // Reads the fragment's private model field.
        return (SkyplotViewModel) Gnss.field(fragment, "skyplotViewModel");
    }

    @Test
    public void realTimeDrawsTheSatellitesOfTheLatestStatusWithTheTime() {
        MainActivity activity = Gnss.launch();
        // The Builder arguments run constellation, svid, C/N0, elevation, azimuth and then flags,
        // so GPS 5 sits at elevation 60° and azimuth 45°, which matches marker(bitmap, 45, 60).
        GnssStatus status = new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 40, 60, 45, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GLONASS, 12, 35, 30, 200, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GALILEO, 24, 30, 75, 300, true, true, true, false, 0, false, 0)
                .build();
        Gnss.locations(activity).simulateGnssStatus(status);
        ShadowLooper.idleMainLooper();
        Gnss.tick();

        Bitmap bitmap = draw(activity.findViewById(R.id.skyplot_realtime_view));
        assertEquals(GPS_RED, marker(bitmap, 45, 60));
        assertEquals(GLONASS_BLUE, marker(bitmap, 200, 30));
        assertEquals(GALILEO_GREEN, marker(bitmap, 300, 75));
        // the white labels on the markers, and the UTC time under the plot
        assertTrue(count(bitmap, Color.WHITE, 475, 305, 495, 325) > 0);
        // Rows 800–849 lie below the plot circle, which ends at y = 760, so white pixels there
        // come from the time text.
        assertTrue(count(bitmap, Color.WHITE, 0, 800, 800, 850) > 50);
    }

    @Test
    public void thePlannerShowsTwelveHoursFromTheLastKnownPosition() {
        MainActivity activity = Gnss.launch();
        Location known = new Location(LocationManager.NETWORK_PROVIDER);
        known.setLatitude(46.05);
        known.setLongitude(14.51);
        known.setAltitude(300);
        // Altitude is set as well, since the planner uses the full last known position.
        Gnss.locations(activity).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, known);
        SkyplotFragment fragment = skyplot(activity);
        TabLayout tabs = activity.findViewById(R.id.skyplot_tab);
        tabs.getTabAt(1).select();
        ShadowLooper.idleMainLooper();

        assertTrue(fragment.getChildFragmentManager().findFragmentById(R.id.frame_skyplot_fragment) instanceof SkyplotPlannerFragment);
        SeekBar seekBar = activity.findViewById(R.id.skyplot_planner_seekbar);
        // A maximum of 143 gives 144 positions. 72 steps are checked as six hours below, so each
        // step is five minutes and the whole bar covers twelve hours.
        assertEquals(143, seekBar.getMax());
        View planner = activity.findViewById(R.id.skyplot_planner_view);
        Bitmap now = draw(planner);
        assertTrue(count(now, GPS_RED, 0, 0, 800, 800) + count(now, GLONASS_BLUE, 0, 0, 800, 800) + count(now, GALILEO_GREEN, 0, 0, 800, 800) > 0);
        seekBar.setProgress(72);
        Bitmap later = draw(planner);
        // Moving the seek bar must change the drawing, so the planner view redraws for the
        // selected future time.
        assertFalse(now.sameAs(later));
        SkyplotViewModel model = model(fragment);
        int[] start = model.getFutureTime(0);
        int[] sixHours = model.getFutureTime(72);
        // The modulo keeps the check true across midnight, for example a start hour of 20 gives 2.
        assertEquals((start[3] + 6) % 24, sixHours[3]);
    }

    @Test
    public void withoutAPositionThePlannerTabKeepsTheRealTimePlot() {
        MainActivity activity = Gnss.launch();
        SkyplotFragment fragment = skyplot(activity);
        TabLayout tabs = activity.findViewById(R.id.skyplot_tab);
        tabs.getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        // With no last known location the tab shows a toast and the real-time child fragment stays
        // in place.
        assertEquals("Location services unavailable...", ShadowToast.getTextOfLatestToast());
        assertTrue(fragment.getChildFragmentManager().findFragmentById(R.id.frame_skyplot_fragment) instanceof SkyplotRealtimeFragment);
    }

    @Test
    public void theBundledTlesAreReadWithTheirNumbersAndPropagatedAboveTheHorizon() {
        SkyplotViewModel model = model(skyplot(Gnss.launch()));
        // The expected svids per constellation, in the order that getFutureSatelliteSvid returns
        // them for GPS, GLONASS and Galileo.
        int[][] expected = {{1, 3, 5, 6, 9, 11, 13, 14, 18, 20, 25, 28}, {1, 2, 3, 9, 10, 11, 17, 18, 19},
                {1, 2, 7, 11, 12, 19, 24, 26, 30}};
        int[] constellations = {GnssStatus.CONSTELLATION_GPS, GnssStatus.CONSTELLATION_GLONASS, GnssStatus.CONSTELLATION_GALILEO};
        // Receiver position as {latitude, longitude, altitude}.
        model.setReceiverLocation(new double[]{46.05, 14.51, 300});
        model.setUtc(new int[]{2026, 12, 17, 12, 0, 0});
        model.updatePlanner();
        int above = 0;
        for (int k = 0; k < 3; k++) {
            int[] svids = new int[model.getFutureSatelliteSize(constellations[k])];
            for (int i = 0; i < svids.length; i++) {
                svids[i] = model.getFutureSatelliteSvid(i, constellations[k]);
                for (int elevation : model.getTraceElevation(constellations[k], svids[i])) {
                    // Every traced elevation must stay within −90 to 90 degrees.
                    assertTrue(elevation >= -90 && elevation <= 90);
                }
                if (model.getFutureElevation(0, constellations[k], svids[i]) > 0) {
                    above++;
                }
            }
            assertArrayEquals(expected[k], svids);
        }
        // At least four satellites across the three constellations must be above the horizon at
        // step 0.
        assertTrue(above >= 4);
    }

    @Test
    public void plannerTimesRollOverTheLeapDayAndTheYear() {
        SkyplotViewModel model = model(skyplot(Gnss.launch()));
        model.setReceiverLocation(new double[]{46.05, 14.51, 300});
        model.setUtc(new int[]{2028, 2, 28, 23, 30, 0});
        model.updatePlanner();
        // Step 6 is thirty minutes after 23:30. 2028 is a leap year, so the result is February 29,
        // and the next case rolls the year over.
        assertArrayEquals(new int[]{2028, 2, 29, 0, 0, 0}, model.getFutureTime(6));
        model.setUtc(new int[]{2026, 12, 31, 23, 30, 0});
        model.updatePlanner();
        assertArrayEquals(new int[]{2027, 1, 1, 0, 0, 0}, model.getFutureTime(6));
    }
}
