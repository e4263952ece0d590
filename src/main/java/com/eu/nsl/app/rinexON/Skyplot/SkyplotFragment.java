package com.eu.nsl.app.rinexON.Skyplot;

import android.annotation.SuppressLint;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.eu.nsl.app.rinexON.GnssListener;
import com.eu.nsl.app.rinexON.R;
import com.eu.nsl.app.rinexON.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Hosts the Real-Time and Planner child fragments. Both share the SkyplotViewModel scoped to this
 * fragment, which they obtain through getParentFragment.
 */
public class SkyplotFragment extends Fragment implements GnssListener {

    /** Variables for the Skyplot views and ViewModel. */
    private SkyplotRealtimeFragment skyplotRealtimeFragment;
    private SkyplotPlannerFragment skyplotPlannerFragment;
    private SkyplotViewModel skyplotViewModel;

    /** Thread which refreshes the realtime plot at fixed intervals. */
    Thread updateRealtimeView = new Thread() {
        @Override
        public void run() {
            try {
                while (!isInterrupted()) {
                    // Refreshes once per second. getActivity is checked because the fragment may
                    // already be detached when the sleep ends.
                    Thread.sleep(1000);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Views may only be changed on the UI thread, so the redraw is
                                // posted there.
                                skyplotRealtimeFragment.updateRealtimePlot();
                            }
                        });
                    }
                }
            } catch (InterruptedException ignored) {
            }
        }
    };

    /** The tab layout view element. */
    private TabLayout tabLayout;

    /**
     * A fragment containing an embedded TabView with the Skyplots, Real-Time and Planner.
     */
    @SuppressLint("MissingPermission")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Connect to the ViewModel.
        skyplotViewModel = ViewModelProviders.of(this).get(SkyplotViewModel.class);

        /* Add TLE files to the database. */
        try {
            // Each TLE file must already exist in the files directory. The first one that fails to
            // open or read throws and skips the loaders after it.
            addGpsTle();
            addGlonassTle();
            addGalileoTle();
        } catch (IOException e) {
            e.printStackTrace();
        }


        View rootView = inflater.inflate(R.layout.fragment_skyplot, container, false);

        tabLayout = rootView.findViewById(R.id.skyplot_tab);

        /* Create the first tab. */
        TabLayout.Tab tabRealtime = tabLayout.newTab();
        tabRealtime.setText("Real-Time");
        tabLayout.addTab(tabRealtime, 0);

        /* Create the second tab. */
        TabLayout.Tab tabPlanner = tabLayout.newTab();
        tabPlanner.setText("Planner");
        tabLayout.addTab(tabPlanner, 1);

        /* Fragments to switch. */
        skyplotRealtimeFragment = new SkyplotRealtimeFragment();
        skyplotPlannerFragment = new SkyplotPlannerFragment();

        /* FragmentManager. */
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        /* Commit the fragments to replace in the layout. */
        ft.replace(R.id.frame_skyplot_fragment, skyplotRealtimeFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();


        /* Add a tab listener to deal with switching between fragments. */
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                /* FragmentManager. */
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();

                /* Switch fragments depending on the selected tab. */
                switch (tab.getPosition()) {
                    case 0:
                        // Redrawn before being shown so the tab opens on current data.
                        skyplotRealtimeFragment.updateRealtimePlot();
                        ft.replace(R.id.frame_skyplot_fragment, skyplotRealtimeFragment);
                        break;
                    case 1:
                        // The planner needs a receiver location. Without one nothing is replaced,
                        // so the Real-Time plot stays visible even though the Planner tab is
                        // selected.
                        if (checkLocationStatus()) {
                            skyplotViewModel.updatePlanner();
                            ft.replace(R.id.frame_skyplot_fragment, skyplotPlannerFragment);
                        }
                        break;
                }

                // Committed even when nothing was replaced.
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        /* Sets the current epoch. */
        Calendar currentDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Calendar.MONTH is zero-based, so +1 gives 1–12 (e.g. 2 becomes 3). The order is year,
        // month, day, hour, minute, second, all in UTC.
        int[] utc = {currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH) + 1, currentDate.get(Calendar.DAY_OF_MONTH), currentDate.get(Calendar.HOUR_OF_DAY), currentDate.get(Calendar.MINUTE), currentDate.get(Calendar.SECOND)};
        skyplotViewModel.setUtc(utc);

        /* Starts the thread for refreshing the realtime tab view. */
        updateRealtimeView.start();

        return rootView;
    }

    /**
     * Adds the GPS TLEs to the current database, over-riding an exisitng ones.
     *
     * @throws IOException
     */
    public void addGpsTle() throws IOException {
        /* Open the filestream. */
        File file = new File(getContext().getFilesDir(), Utilities.TLE_GPS_FILE);
        BufferedReader br = new BufferedReader(new FileReader(file));
        /* Buffer variables. */
        String tle;
        int prn=0;
        double epochDay=0;
        int epochYear =0;
        /* Read line by line. */
        while ((tle = br.readLine()) != null) {
            if (tle.startsWith("GPS")) {
                // Takes the two characters after "PRN ", e.g. "(PRN 13)" gives 13.
                prn = Integer.valueOf(tle.substring(tle.indexOf("PRN ") + 4, tle.indexOf("PRN ") + 6));
            } else if (tle.startsWith("1")) {
                // The TLE epoch year has two digits and adding 2000 places it in the 2000s. The
                // epoch day is the day of year with a fractional part.
                epochYear = Integer.valueOf(tle.substring(18, 20)) + 2000;
                epochDay = Double.valueOf(tle.substring(20, 32));
            } else if (tle.startsWith("2")) {
                // Fixed TLE line-2 columns (0-based substring indices). Angles are in degrees and
                // mean motion in revolutions per day.
                double inclination = Double.valueOf(tle.substring(8, 16));
                double raan = Double.valueOf(tle.substring(17, 25));
                // The eccentricity field has an implied leading decimal point, e.g. "0012345"
                // becomes 0.0012345.
                double eccentricity = Double.valueOf(tle.substring(26, 33)) * Math.pow(10.0, -7.0);
                double argofPerigee = Double.valueOf(tle.substring(34, 42));
                double meanAnomaly = Double.valueOf(tle.substring(43, 51));
                double meanMotion = Double.valueOf(tle.substring(52, 63));
                skyplotViewModel.addParameters(prn, GnssStatus.CONSTELLATION_GPS, inclination, raan, eccentricity, argofPerigee, meanAnomaly, meanMotion, epochYear, epochDay);
            }
        }
    }

    /**
     * Adds the GLONASS TLEs to the current database, over-riding an exisitng ones.
     * <p>
     * Note, the slot is equivalent to the PRN from GPS.
     *
     * @throws IOException
     */
    public void addGlonassTle() throws IOException {
        /* Open the SCC table filestream. */
        File sccFile = new File(getContext().getFilesDir(), Utilities.SCC_GLONASS_FILE);
        BufferedReader br = new BufferedReader(new FileReader(sccFile));
        /* Get the satellite numbers to get the conversion between them. */
        Integer[] glonassSCCNumber = new Integer[24];
        String scc;
        int cnt = 0;
        boolean readSCC = false;
        while ((scc = br.readLine()) != null) {
            /* If reach the start of the table, read the rest. */
            if (scc.startsWith("|-------")) {
                readSCC = true;
            } else if (cnt < 24 && readSCC) {
                /* Read in the SCC number and increment the counter. */
                glonassSCCNumber[cnt] = Integer.valueOf(scc.substring(3, 6));
                cnt++;
            } else if (cnt >= 24) {
                /* Stop reading once read all 24. */
                break;
            }
        }
        /* Open the TLE filestream. */
        File file = new File(getContext().getFilesDir(), Utilities.TLE_GLONASS_FILE);
        br = new BufferedReader(new FileReader(file));
        /* Buffer variables. */
        String tle;
        int prn=0;
        double epochDay=0;
        int epochYear =0;
        /* Read line by line. */
        while ((tle = br.readLine()) != null) {
            if (tle.startsWith("COSMOS")) {
                // Takes the three digits after "(", e.g. "(716" gives 716.
                int sccNumber = Integer.valueOf(tle.substring(tle.indexOf("(") + 1, tle.indexOf("(") + 4));
                /* Convert SCC number to satellite slot/ global satellite number. */
                prn = Arrays.asList(glonassSCCNumber).indexOf(sccNumber) + 1;
            } else if (tle.startsWith("1")) {
                epochYear = Integer.valueOf(tle.substring(18, 20)) + 2000;
                epochDay = Double.valueOf(tle.substring(20, 32));
            } else if (tle.startsWith("2")) {
                /* Parse the orbital parameters. */
                double inclination = Double.valueOf(tle.substring(8, 16));
                double raan = Double.valueOf(tle.substring(17, 25));
                double eccentricity = Double.valueOf(tle.substring(26, 33)) * Math.pow(10.0, -7.0);
                double argofPerigee = Double.valueOf(tle.substring(34, 42));
                double meanAnomaly = Double.valueOf(tle.substring(43, 51));
                double meanMotion = Double.valueOf(tle.substring(52, 63));
                skyplotViewModel.addParameters(prn, GnssStatus.CONSTELLATION_GLONASS, inclination, raan, eccentricity, argofPerigee, meanAnomaly, meanMotion, epochYear, epochDay);
            }
        }
    }

    /**
     * Adds the Galileo TLEs to the current database, over-riding an exisitng ones.
     *
     * @throws IOException
     */
    public void addGalileoTle() throws IOException {
        /* Open the filestream. */
        File file = new File(getContext().getFilesDir(), Utilities.TLE_GALILEO_FILE);
        BufferedReader br = new BufferedReader(new FileReader(file));
        /* Buffer variables. */
        String tle;
        int prn=0;
        double epochDay=0;
        int epochYear =0;
        /* Read line by line. */
        while ((tle = br.readLine()) != null) {
            if (tle.startsWith("GSAT")) {
                // Takes the two digits after "PRN E", e.g. "PRN E11" gives 11.
                prn = Integer.valueOf(tle.substring(tle.indexOf("PRN E") + 5, tle.indexOf("PRN E") + 7));
            } else if (tle.startsWith("1")) {
                epochYear = Integer.valueOf(tle.substring(18, 20)) + 2000;
                epochDay = Double.valueOf(tle.substring(20, 32));
            } else if (tle.startsWith("2")) {
                double inclination = Double.valueOf(tle.substring(8, 16));
                double raan = Double.valueOf(tle.substring(17, 25));
                double eccentricity = Double.valueOf(tle.substring(26, 33)) * Math.pow(10.0, -7.0);
                double argofPerigee = Double.valueOf(tle.substring(34, 42));
                double meanAnomaly = Double.valueOf(tle.substring(43, 51));
                double meanMotion = Double.valueOf(tle.substring(52, 63));
                skyplotViewModel.addParameters(prn, GnssStatus.CONSTELLATION_GALILEO, inclination, raan, eccentricity, argofPerigee, meanAnomaly, meanMotion, epochYear, epochDay);
            }
        }
    }

    /**
     * Checks the status of the current location. If it is unavilable it tries to find last recorded location.
     *
     * @return bool :   Returns a flag if the status is ok.
     */
    @SuppressLint("MissingPermission")
    public boolean checkLocationStatus() {

        /* If there is a current location there, ignore. */
        if (skyplotViewModel.isReceiverLocation()) {
            // A location from onLocationChanged takes precedence over the fallbacks below.
            return true;
        } else {
            /* Try to get the last known location. */
            LocationManager locationManager = (LocationManager) this.getContext().getSystemService(Context.LOCATION_SERVICE);
            // Providers are tried in the order network, GPS, passive, and the first non-null
            // result is used.
            Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }
            if (location == null) {
                /* Give up and notify the user. */
                Toast.makeText(getContext(), "Location services unavailable...", Toast.LENGTH_SHORT).show();
                // Returning false keeps the Planner tab from replacing the current view.
                return false;
            } else {
                /* Add the location to the model and return true. */
                double[] receiverLocation = {location.getLatitude(), location.getLongitude(), location.getAltitude()};
                skyplotViewModel.setReceiverLocation(receiverLocation);
                return true;
            }
        }
    }

    /**
     * Listens out for visible satellite changes and updates it in the model.
     *
     * @param status    :   The current satellite status.
     */
    @Override
    public void onSatelliteStatusChanged(GnssStatus status) {
        /* Buffer variables. */
        float[] azimuth = new float[status.getSatelliteCount()];
        float[] elevation = new float[status.getSatelliteCount()];
        int[] satellitesPrn = new int[status.getSatelliteCount()];
        int[] satelliteConstellation = new int[status.getSatelliteCount()];

        /* Add each satellite to the model. */
        for (int i = 0; i < status.getSatelliteCount(); i++) {
            azimuth[i] = status.getAzimuthDegrees(i);
            elevation[i] = status.getElevationDegrees(i);
            // The svid is only unique within a constellation, so it is always stored together with
            // the constellation type.
            satellitesPrn[i] = status.getSvid(i);
            satelliteConstellation[i] = status.getConstellationType(i);
        }
        Calendar currentDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Timestamp in the same layout as in onCreateView, with the month already 1-based.
        int[] utc = {currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH) + 1, currentDate.get(Calendar.DAY_OF_MONTH), currentDate.get(Calendar.HOUR_OF_DAY), currentDate.get(Calendar.MINUTE), currentDate.get(Calendar.SECOND)};
        skyplotViewModel.setCurrentSatellites(azimuth, elevation, satellitesPrn, satelliteConstellation, utc);
    }

    /**
     * If a new location is detected, then update the model.
     *
     * @param location  :   The new location of the receiver.
     */
    @Override
    public void onLocationChanged(Location location) {
        // A live fix replaces any location stored earlier by checkLocationStatus.
        double[] receiverLocation = {location.getLatitude(), location.getLongitude(), location.getAltitude()};
        skyplotViewModel.setReceiverLocation(receiverLocation);
    }


    @Override
    public void onStarted() {
    }

    @Override
    public void onStopped() {

    }

    @Override
    public void onGnssMeasurementsReceived(GnssMeasurementsEvent event) {

    }

    @Override
    public void onFirstFix(int ttffSeconds) {

    }
}
