/*
 * Checks the activity's start-up, permission handling, screen switching and shutdown under
 * Robolectric. The first test launches normally and switches the bottom navigation through the
 * four screens. The second answers the permission request by hand, once denied and once granted.
 * The third presses back and then destroys the activity, expecting the location requests and the
 * background threads to be released.
 */
package com.eu.nsl.app.rinexON;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsStatisticsAndSwitchesScreens() {
        MainActivity activity = Gnss.launch();
        // Launching must request fine location permission.
        assertTrue(Arrays.asList(Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));

        // The activity asks to ignore battery optimisations by starting the system settings
        // intent.
        Intent battery = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        // Start-up must write these four files into the app's files directory, each non-empty.
        for (String name : new String[]{"tle_gps.txt", "tle_glonass.txt", "tle_galileo.txt", "scc_glonass.txt"}) {
            assertTrue(name, new File(activity.getFilesDir(), name).length() > 0);
        }
        Toolbar toolbar = activity.findViewById(R.id.toolbar_main);
        assertNotNull(toolbar.getLogo());

        // Statistics is the screen shown first.
        assertVisible(activity, StatisticsFragment.class);
        BottomNavigationView navigation = activity.findViewById(R.id.navigation_bar);
        navigation.setSelectedItemId(R.id.navigation_graphics);
        ShadowLooper.idleMainLooper();
        assertVisible(activity, GraphicsFragment.class);
        navigation.setSelectedItemId(R.id.navigation_skyplot);
        ShadowLooper.idleMainLooper();
        assertVisible(activity, com.eu.nsl.app.rinexON.Skyplot.SkyplotFragment.class);
        navigation.setSelectedItemId(R.id.navigation_map);
        ShadowLooper.idleMainLooper();
        assertVisible(activity, MapFragment.class);
    }

    @Test
    public void withoutLocationNothingStartsUntilTheUserGrantsIt() {
        // The order and the request code 1 used below must match what onRequestPermissionsResult
        // expects.
        String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};
        // Without a granted location permission, setup adds no fragments.
        MainActivity denied = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(denied.getSupportFragmentManager().getFragments().isEmpty());
        // Denying only fine location (the first entry) finishes the activity, even though the
        // other two results are 0, PERMISSION_GRANTED.
        denied.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED, 0, 0});
        assertTrue(denied.isFinishing());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The permissions are granted on the application before the result is delivered, so the
        // activity's own checks see them.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        controller.get().onRequestPermissionsResult(1, asked, new int[]{0, 0, 0});
        ShadowLooper.idleMainLooper();
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("loggerFragment"));
    }

    @Test
    public void backLeavesTheScreensWholeAndLeavingReleasesTheLocationUpdates() throws InterruptedException {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Back finishes the activity but leaves all five fragments in the fragment manager.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(5, activity.getSupportFragmentManager().getFragments().size());
        assertTrue(activity.isFinishing());

        LoggerFragment logger = (LoggerFragment) activity.getSupportFragmentManager().findFragmentByTag("loggerFragment");
        // After pause, stop and destroy, no provider may keep a location request.
        controller.pause().stop().destroy();
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getAllProviders()) {
            assertTrue(provider, Shadows.shadowOf(manager).getLocationRequests(provider).isEmpty());
        }
        // Both background threads must end within five seconds of destruction.
        activity.updateFragments.join(5000);
        assertFalse(activity.updateFragments.isAlive());
        logger.updateTime.join(5000);
        assertFalse(logger.updateTime.isAlive());
    }

    /**
     * For each fragment that has a view, only the expected class may be visible; the activity must
     * also not be finishing.
     */
    private static void assertVisible(MainActivity activity, Class<?> shown) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getView() != null) {
                assertEquals(f.getClass().getSimpleName(), f.getClass() == shown, f.isVisible());
            }
        }
        assertFalse(activity.isFinishing());
    }
}
