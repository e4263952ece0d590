package com.eu.nsl.app.rinexON;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsStatisticsAndSwitchesScreens() {
        MainActivity activity = Gnss.launch();
        assertTrue(Arrays.asList(Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));

        Intent battery = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        for (String name : new String[]{"tle_gps.txt", "tle_glonass.txt", "tle_galileo.txt", "scc_glonass.txt"}) {
            assertTrue(name, new File(activity.getFilesDir(), name).length() > 0);
        }
        Toolbar toolbar = activity.findViewById(R.id.toolbar_main);
        assertNotNull(toolbar.getLogo());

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

    private static void assertVisible(MainActivity activity, Class<?> shown) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getView() != null) {
                assertEquals(f.getClass().getSimpleName(), f.getClass() == shown, f.isVisible());
            }
        }
        assertFalse(activity.isFinishing());
    }
}
