/*
 * Runs the main screen of a GNSS logging app. It stops startup until location permission is held,
 * copies bundled satellite element files into app storage, and stacks four visible fragments plus
 * a headless logger fragment in one frame, switched from a bottom bar. A background thread wakes
 * every second and, on the UI thread, refreshes the statistics fragment; while logging, it first
 * copies the logger's file sizes into it. Each onStart builds a fresh GnssContainer fed with the
 * statistics, skyplot and graphics fragments, and onStop stops its reader. The toolbar toggles
 * logging, adds numbered markers (as do the volume keys), opens the data folder and starts a
 * background download that replaces the element files.
 */
package com.eu.nsl.app.rinexON;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Chronometer;
import android.widget.Toast;

import com.eu.nsl.app.rinexON.Skyplot.SkyplotFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Objects;

public class MainActivity extends AppCompatActivity
{
    /**
     * Requested together at startup. Only location gates startup, since the check accepts
     * either fine or coarse location.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };
    /**
     * Request code passed to ActivityCompat.requestPermissions; onRequestPermissionsResult does
     * not compare it, since this is the only request made.
     */
    private static final int LOCATION_REQUEST_ID = 1;
    /**
     * The four visible fragments share the frame R.id.main_fragment, and after each navigation
     * switch one of them is shown with the other three hidden.
     */
    private SkyplotFragment skyplotFragment;
    private StatisticsFragment statisticsFragment;
    private GraphicsFragment graphicsFragment;
    /**
     * Created in onCreate only once location permission is available, so a null value here is how
     * onStart and onRequestPermissionsResult tell that onCreate stopped early.
     */
    private LoggerFragment loggerFragment;
    private MapFragment mapFragment;

    /**
     * Rebuilt in every onStart and stopped in onStop, so it reads only while the activity is
     * visible.
     */
    private GnssContainer gnssContainer;
    /**
     * Flipped by the toolbar log action; read on the UI thread by the refresh loop, the marker
     * handlers, onPrepareOptionsMenu and runLogging.
     */
    private boolean isLogging = false;
    /**
     * Shared by the volume keys and the toolbar marker action and incremented before use, so the
     * first marker is numbered 1 and numbers keep rising for the activity's lifetime.
     */
    private int markerCounter = 0;
    /**
     * Started from onStart only while not running, and interrupted in onDestroy; an interrupt
     * during sleep raises InterruptedException, which leaves the loop and ends the thread.
     */
    Thread updateFragments = new Thread() {
        // UPDATE FRAGMENT'S TEXTVIEWS FROM UI THREAD
        @Override
        public void run() {
            try {
                while(!isInterrupted()) {
                    Thread.sleep(1000);
                    // Fragment views may only be touched on the UI thread, so each tick posts the
                    // work there rather than calling the fragments from this thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // File sizes are copied only while logging, but the statistics are
                            // refreshed on every tick either way.
                            if (isLogging){
                                statisticsFragment.setRinexObsSize(loggerFragment.getRinexObsSize());
                                statisticsFragment.setRinexNavSize(loggerFragment.getRinexNavSize());
                                statisticsFragment.setNmeaSize(loggerFragment.getNmeaSize());
                                statisticsFragment.setRawSize(loggerFragment.getRawSize());
                            }
                            statisticsFragment.updateStatistics();
                        }
                    });
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runs before the fragments are created, so nothing below starts until location permission
        // is granted: without it, onCreate ends here and onRequestPermissionsResult starts again.
        if (!requestPermissions(this)) {
            return;
        }
        // Runs on every creation but copies only files that are not yet present.
        transferSatelliteData();

        // INITIALIZE FRAGMENTS
        statisticsFragment = new StatisticsFragment();
        graphicsFragment = new GraphicsFragment();
        skyplotFragment = new SkyplotFragment();
        mapFragment = new MapFragment();
        loggerFragment = new LoggerFragment();
        // Fragments are added once and then only shown or hidden, so each keeps its state and
        // views while off screen.
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.add(R.id.main_fragment,statisticsFragment);
        t.add(R.id.main_fragment,graphicsFragment);
        t.add(R.id.main_fragment,skyplotFragment);
        t.add(R.id.main_fragment,mapFragment);
        // Added by tag with no container, so it takes no place in the frame and the navigation
        // listener never shows or hides it.
        t.add(loggerFragment,"loggerFragment");
        // Statistics stays visible as the starting page.
        t.hide(skyplotFragment);
        t.hide(graphicsFragment);
        t.hide(mapFragment);
        t.commit();

        // With readAgain false, defaults from the preferences XML are applied only on first run,
        // leaving values the user has changed.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // SETUP APP'S TOOLBAR
        Toolbar toolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setLogo(R.drawable.nsl_logo_w);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // CREATE BOTTOM NAVIGATION BAR TO MOVE BETWEEN FRAGMENTS ON FRAME LAYOUT
        BottomNavigationView navigation = findViewById(R.id.navigation_bar);
        navigation.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Nothing starts while the location permission is still asked for.
        if (loggerFragment == null) {
            return;
        }
        gnssContainer = new GnssContainer(this, statisticsFragment, skyplotFragment, graphicsFragment);
        // onStart runs every time the activity becomes visible, and a thread can be started only
        // once, so start is called only when it is not already running.
        if(!updateFragments.isAlive()){
            updateFragments.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The next onStart builds a new container.
        if (gnssContainer != null) {
            gnssContainer.stopReader();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the refresh loop so it no longer posts work for this activity.
        updateFragments.interrupt();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // onCreate ended early without location: start again once it is granted, else close.
        if (loggerFragment == null) {
            // grantResults[0] answers ACCESS_FINE_LOCATION, the first entry of
            // REQUIRED_PERMISSIONS.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // recreate runs onCreate again, where the permission check now passes and the
                // fragments are built.
                recreate();
            } else {
                finish();
            }
        }
    }

    // VOLUME KEY LISTENER TO ADD MARKERS ON THE MAP
    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        // Returning true consumes both volume keys, so they add markers instead of changing the
        // volume; other keys return false as unhandled.
        switch(keycode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                markerCounter ++;
                // The map marker is added whether or not logging is on, while the logger records
                // it only during a session.
                mapFragment.addMarker(markerCounter);
                if(isLogging){
                    loggerFragment.addMarker(markerCounter);
                }
                String text = "Marker " + Integer.toString(markerCounter);
                Toast.makeText(this, text + " added",Toast.LENGTH_SHORT).show();
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                markerCounter ++;
                mapFragment.addMarker(markerCounter);
                if(isLogging){
                    loggerFragment.addMarker(markerCounter);
                }
                String text1 = "Marker " + Integer.toString(markerCounter);
                Toast.makeText(this, text1 + " added",Toast.LENGTH_SHORT).show();
                return true;
            default:
                return false;
        }
    }

    // METHOD TO MOVE BETWEEN FRAGMENTS ON FRAME LAYOUT
    private BottomNavigationView.OnNavigationItemSelectedListener onNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener(){
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // SHOW TARGETED FRAGMENT GIVEN FROM USER
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            // Each case shows one page and hides the other three; addToBackStack lets the back key
            // undo the switch.
            switch (item.getItemId()){
                case R.id.navigation_statistics:
                    t.show(statisticsFragment);
                    t.hide(graphicsFragment);
                    t.hide(skyplotFragment);
                    t.hide(mapFragment);
                    t.addToBackStack(null);
                    t.commit();
                    return true;
                case R.id.navigation_graphics:
                    t.show(graphicsFragment);
                    t.hide(statisticsFragment);
                    t.hide(skyplotFragment);
                    t.hide(mapFragment);
                    t.addToBackStack(null);
                    t.commit();
                    return true;
                case R.id.navigation_skyplot:
                    t.show(skyplotFragment);
                    t.hide(statisticsFragment);
                    t.hide(graphicsFragment);
                    t.hide(mapFragment);
                    t.addToBackStack(null);
                    t.commit();
                    return true;
                case R.id.navigation_map:
                    t.show(mapFragment);
                    t.hide(statisticsFragment);
                    t.hide(graphicsFragment);
                    t.hide(skyplotFragment);
                    t.addToBackStack(null);
                    t.commit();
                    return true;
            }
            // Unknown items return false so the bar does not mark them as selected.
            return false;
        }
    };

    // INITIALIZE AND HANDLE OPTIONS MENU ON TOOLBAR
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu_toolbar_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case R.id.action_log: {
                if (!isLogging) {
                    isLogging = true;
                } else {
                    isLogging = false;
                }
                // invalidateOptionsMenu makes onPrepareOptionsMenu run again so the icon and
                // visible items match the new isLogging, and runLogging then starts or stops
                // collection from that same value.
                invalidateOptionsMenu();
                runLogging();
                return true;
            }
            case R.id.action_info:{
                Intent intent = new Intent(MainActivity.this,AppInformationActivity.class);
                startActivity(intent);
                return true;
            }
            case R.id.action_update:{
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // The download task starts only with a connected active network; otherwise a toast
                // is shown and nothing is fetched.
                if (networkInfo != null && networkInfo.isConnected()){
                    new UpdateEphemerisTask().execute();
                }else{
                    Toast.makeText(getApplicationContext(), "No connection available...", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            case R.id.action_contact:{
                Intent i = new Intent(Intent.ACTION_SENDTO);
                i.setData(Uri.parse("mailto:"));
                i.putExtra(Intent.EXTRA_EMAIL,Utilities.EMAIL);
                // Starts a mail app only when one resolves the intent, so startActivity cannot
                // fail for lack of a handler.
                if(i.resolveActivity(getPackageManager())!= null){
                    startActivity(i);
                }
                return true;
            }
            case R.id.action_settings:{
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
                return true;
            }
            case R.id.action_marker:{
                markerCounter ++;
                mapFragment.addMarker(markerCounter);
                if(isLogging){
                    loggerFragment.addMarker(markerCounter);
                }
                String text = "Marker " + Integer.toString(markerCounter);
                Toast.makeText(this, text + " added",Toast.LENGTH_SHORT).show();
                return true;
            }
            case R.id.action_folder:{
                File folder = new File(Environment.getExternalStorageDirectory(), Utilities.FOLDER_DIRECTORY);
                // FileProvider builds a content URI, and the authority given must equal the one
                // declared for the app's FileProvider, here the package name plus ".provider".
                Uri folderURI = FileProvider.getUriForFile(this,getApplicationContext().getPackageName()+".provider",folder);
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setDataAndType(folderURI,"text/csv");
                // A chooser opens only if some app resolves the intent; otherwise the user is told
                // none is available.
                if (intent.resolveActivityInfo(getPackageManager(), 0) != null){
                    startActivity(Intent.createChooser(intent,"Open data folder..."));
                }else{
                    Toast.makeText(getApplicationContext(),"No file directory app available...",Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // Runs again after each invalidateOptionsMenu in the log action, so the log icon and the
        // settings and information items follow isLogging every time it flips.
        if (isLogging){
            menu.findItem(R.id.action_log).setIcon(R.drawable.ic_stop_white_48dp);
            menu.findItem(R.id.action_settings).setVisible(false);
            menu.findItem(R.id.action_info).setVisible(false);
        }else{
            menu.findItem(R.id.action_log).setIcon(R.drawable.ic_play_arrow_white_48dp);
            menu.findItem(R.id.action_settings).setVisible(true);
            menu.findItem(R.id.action_info).setVisible(true);
        }
        return true;
    }

    // START OR STOP SAVING DATA TO FILES
    public void runLogging(){
        // The caller sets isLogging before calling, so true starts a session and false ends it.
        if (isLogging) {
            Chronometer chronometer = findViewById(R.id.chronometer);
            // Setting the base to the current elapsed time makes the chronometer count from zero
            // for each session.
            chronometer.setBase(SystemClock.elapsedRealtime());
            chronometer.start();
            loggerFragment.startDataCollection();
        }else {
            Chronometer chronometer2 = findViewById(R.id.chronometer);
            chronometer2.stop();
            loggerFragment.stopDataCollection();
        }
    }

    // TASK TO REQUEST LOCATION AND STORAGE PERMISSIONS
    private boolean requestPermissions(Activity activity)
    {
        // This call is asynchronous; the user's answer comes to onRequestPermissionsResult.
        ActivityCompat.requestPermissions(activity, REQUIRED_PERMISSIONS, LOCATION_REQUEST_ID);

        // NOTHING MORE UNTIL A LOCATION PERMISSION IS GRANTED
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED)
        {
            // On first launch the dialog is still open at this point, so this returns false and
            // onCreate stops; the user's answer arrives later in onRequestPermissionsResult.
            return false;
        }

        // REQUEST IGNORE BATTERY OPTIMISATION
        Intent intent = new Intent();
        // Reached only once location is available, and the prompt opens only if the app is not
        // already exempt; startActivity does not wait for the user's choice.
        String packageName = getPackageName();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
            startActivity(intent);
        }
        return true;
    }

    // WRITE DATA FROM RAW FOLDER TO INTERNAL APP FOLDER
    private void transferSatelliteData(){
        // GPS FILE
        File file = new File(getFilesDir(), Utilities.TLE_GPS_FILE);
        // Copies only when missing, so a file already replaced by UpdateEphemerisTask under the
        // same name is kept on later launches.
        if (!file.exists()){
            try{
                InputStream input = getResources().openRawResource(R.raw.tle_gps);
                FileOutputStream output = new FileOutputStream(file);
                byte[] buf = new byte[1024];
                int count;
                // Copies in 1024-byte chunks; read returns -1 at end of stream, which ends the
                // loop.
                while ((count = input.read(buf)) > 0) {
                    output.write(buf, 0, count);
                }
                input.close();
                output.close();
            }catch(IOException e) {
                e.printStackTrace();
            }
        }
        // GLONASS FILE
        File file2 = new File(getFilesDir(), Utilities.TLE_GLONASS_FILE);
        // Same copy as for the GPS file, for the GLONASS element data.
        if (!file2.exists()){
            try{
                InputStream input = getResources().openRawResource(R.raw.tle_glonass);
                FileOutputStream output = new FileOutputStream(file2);
                byte[] buf2 = new byte[1024];
                int count2;
                while ((count2 = input.read(buf2)) > 0) {
                    output.write(buf2, 0, count2);
                }
                input.close();
                output.close();
            }catch(IOException e) {
                e.printStackTrace();
            }
        }
        // GALILEO FILE
        File file3 = new File(getFilesDir(), Utilities.TLE_GALILEO_FILE);
        // Same copy, for the Galileo element data.
        if(!file3.exists()){
            try{
                InputStream input = getResources().openRawResource(R.raw.tle_galileo);
                FileOutputStream output = new FileOutputStream(file3);
                byte[] buf3 = new byte[1024];
                int count3;
                while ((count3 = input.read(buf3)) > 0) {
                    output.write(buf3, 0, count3);
                }
                input.close();
                output.close();
            }catch(IOException e) {
                e.printStackTrace();
            }
        }
        // GLOBAL GLONASS FILE
        File file4 = new File(getFilesDir(), Utilities.SCC_GLONASS_FILE);
        // Same copy, for the second GLONASS file.
        if(!file4.exists()){
            try{
                InputStream input = getResources().openRawResource(R.raw.scc_glonass);
                FileOutputStream output = new FileOutputStream(file4);
                byte[] buf4 = new byte[1024];
                int count4;
                while ((count4 = input.read(buf4)) > 0) {
                    output.write(buf4, 0, count4);
                }
                input.close();
                output.close();
            }catch(IOException e) {
                e.printStackTrace();
            }
        }
    }

    // TASK TO UPDATE SATELLITE EPHEMERIS DATA FROM INTERNET
    @SuppressLint("StaticFieldLeak")
    public class UpdateEphemerisTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Fetches the four files one after another off the UI thread; one try covers all four, so
         * an IOException stops the remaining downloads while files already renamed stay updated.
         */
        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                // GPS
                URL gps_ops = new URL("https://www.celestrak.com/NORAD/elements/gps-ops.txt");
                URLConnection connection = gps_ops.openConnection();
                connection.connect();

                InputStream inputStream = gps_ops.openStream();
                // Uses the same names as transferSatelliteData, so a download replaces the bundled
                // copy. It is written beside it first and replaces it only once complete.
                File file = new File(getApplicationContext().getFilesDir(), Utilities.TLE_GPS_FILE);
                FileOutputStream outputStream = new FileOutputStream(file + ".part");
                byte buf[] = new byte[1024];
                int len;

                // Loops until read returns -1, writing only the len bytes actually read in each
                // pass.
                while((len = inputStream.read(buf)) != -1)
                {
                    outputStream.write(buf, 0, len);
                }

                outputStream.flush();
                outputStream.close();
                inputStream.close();
                // Closing before the rename puts every byte on disk before the .part file takes
                // the final name that other code reads.
                new File(file + ".part").renameTo(file);

                // GLONASS
                URL glonass_ops = new URL("https://www.celestrak.com/NORAD/elements/glo-ops.txt");
                URLConnection connection2 = glonass_ops.openConnection();
                connection2.connect();

                InputStream inputStream2 = glonass_ops.openStream();
                File file2 = new File(getApplicationContext().getFilesDir(), Utilities.TLE_GLONASS_FILE);
                FileOutputStream outputStream2 = new FileOutputStream(file2 + ".part");
                byte buf2[] = new byte[1024];
                int len2;

                while((len2 = inputStream2.read(buf2)) != -1)
                {
                    outputStream2.write(buf2, 0, len2);
                }

                outputStream2.flush();
                outputStream2.close();
                inputStream2.close();
                new File(file2 + ".part").renameTo(file2);

                // GALILEO
                URL galileo_ops = new URL("https://www.celestrak.com/NORAD/elements/galileo.txt");
                URLConnection connection3 = galileo_ops.openConnection();
                connection3.connect();

                InputStream inputStream3 = galileo_ops.openStream();
                File file3 = new File(getApplicationContext().getFilesDir(), Utilities.TLE_GALILEO_FILE);
                FileOutputStream outputStream3 = new FileOutputStream(file3 + ".part");
                byte buf3[] = new byte[1024];
                int len3;

                while((len3 = inputStream3.read(buf3)) != -1)
                {
                    outputStream3.write(buf3, 0, len3);
                }

                outputStream3.flush();
                outputStream3.close();
                inputStream3.close();
                new File(file3 + ".part").renameTo(file3);

                // GLOBAL GLONASS
                URL scc_glonass = new URL("https://www.glonass-iac.ru/en/CUSGLONASS/getCUSMessage.php");
                URLConnection connection4 = scc_glonass.openConnection();
                connection4.connect();

                InputStream inputStream4 = scc_glonass.openStream();
                File file4 = new File(getApplicationContext().getFilesDir(), Utilities.SCC_GLONASS_FILE);
                FileOutputStream outputStream4 = new FileOutputStream(file4 + ".part");
                byte buf4[] = new byte[1024];
                int len4;

                while((len4 = inputStream4.read(buf4)) != -1)
                {
                    outputStream4.write(buf4, 0, len4);
                }

                outputStream4.flush();
                outputStream4.close();
                inputStream4.close();
                new File(file4 + ".part").renameTo(file4);

            }

            catch (IOException e)
            {
                e.printStackTrace();
            }

            // The task has no result and no onPostExecute, so null is returned.
            return null;
        }
    }
}
