/*
 * Runs a logging session. startDataCollection reads the preferences, builds the observation,
 * navigation, raw and NMEA writers, opens files for the enabled ones and wraps them in a
 * RinexContainer that feeds them GNSS data. While logging, a background thread ticks every second
 * and, on the UI thread, rotates the observation file on each UTC hour change and the navigation
 * file on each UTC day change, keeping every finished file in files. stopDataCollection stops the
 * reader, saves the open files, zips everything into one archive named at start, deletes the
 * originals and opens a share chooser. startDataCollection must run first, because preferences and
 * the writers are only set there.
 */
package com.eu.nsl.app.rinexON;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;

import com.eu.nsl.app.rinexcreationlibrary_v1.NmeaWriter;
import com.eu.nsl.app.rinexcreationlibrary_v1.RawDataWriter;
import com.eu.nsl.app.rinexcreationlibrary_v1.RinexContainer;
import com.eu.nsl.app.rinexcreationlibrary_v1.RinexNavWriter;
import com.eu.nsl.app.rinexcreationlibrary_v1.RinexObsWriter;
import com.eu.nsl.app.rinexcreationlibrary_v1.WritingPreferences;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Class holding data from measurements in
 * appropriate writes and managing collection
 *
 **/

public class LoggerFragment extends Fragment {

    String TAG =  "loggerFragment";
    private static final Locale locale = Locale.ENGLISH;
    private WritingPreferences writingPreferences;
    private RinexObsWriter rinexObsWriter;
    private RinexContainer rinexContainer;
    private RinexNavWriter rinexNavWriter;
    private RawDataWriter rawDataWriter;
    private NmeaWriter nmeaWriter;
    /**
     * Finished files from every rotation plus the final ones, zipped together when collection
     * stops.
     */
    private Collection<File> files;

    //variables needed for collecting files
    private SharedPreferences preferences;
    /**
     * Fixed at start, so all rotated files end up in one archive.
     */
    private String zipFileName;
    private boolean isLogging = false;
    /**
     * UTC hour and day of the last start or rotation, compared with the clock every second.
     */
    private int hour;
    private int day;

    //starting timer on create
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The timer runs for the fragment's whole life, but does work only while isLogging is
        // true.
        updateTime.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The interrupt wakes the sleep with InterruptedException, which ends the loop and the
        // thread.
        updateTime.interrupt();
    }

    //timer for tracking when files are created
    Thread updateTime = new Thread()  {

        @Override
        public void run() {
            try {
                while (!isInterrupted()) {
                    Thread.sleep(1000);
                    // The check runs only while logging. Renewal does file I/O on the UI thread,
                    // and getActivity must be non-null while logging.
                    if (!isLogging) continue;
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // UTC, as in startDataCollection; e.g. at 13:00 the hour moves from 12
                            // to 13 and the observation file is rotated.
                            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                            int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
                            // Rotation needs both the format and the log preference, each
                            // defaulting to true.
                            if (currentHour != LoggerFragment.this.hour &&
                                    LoggerFragment.this.preferences.getBoolean("pref_key_obs_format", true)
                                    && LoggerFragment.this.preferences.getBoolean("pref_key_obs_log", true)) {
                                renewRinexObservationCollection();
                                // The hour is stored even when the renewal failed, so the next
                                // attempt waits for the next hour change.
                                hour = currentHour;
                            }
                            // Comparing the day of the month catches every midnight, including
                            // month ends such as 31 to 1.
                            int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
                            if(currentDay != LoggerFragment.this.day &&
                                    LoggerFragment.this.preferences.getBoolean("pref_key_nav_format", true)
                                    && LoggerFragment.this.preferences.getBoolean("pref_key_nav_log", true)){
                                renewRinexNavigationCollection();
                                LoggerFragment.this.day = currentDay;
                            }
                        }
                    });
                }
            } catch (InterruptedException ie) {
            }
            return;
        }

    };


    @SuppressLint("MissingPermission")
    public void startDataCollection()
    {
        Context context = getContext();
        // UTC, so the stored hour and day match what the timer compares.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        //variables to track time for file creation
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        String dataFileName = "data"; //without suffix extension
        // The archive name is "data" plus the UTC start time in the form _yyyyMMdd_HHmmss, plus
        // ".zip".
        SimpleDateFormat dataDateFormat = new SimpleDateFormat("_yyyyMMdd_HHmmss", locale);
        dataFileName = dataFileName + dataDateFormat.format(calendar.getTime()) + ".zip";
        zipFileName = dataFileName;

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Every preference defaults to true, so unset settings enable all constellations and
        // outputs.
        boolean GPS = preferences.getBoolean("pref_key_gps", true);
        boolean GLO = preferences.getBoolean("pref_key_glonass", true);
        boolean GAL = preferences.getBoolean("pref_key_galileo", true);
        boolean BEI = preferences.getBoolean("pref_key_beidou", true);
        boolean QZSS = preferences.getBoolean("pref_key_qzss", true);
        boolean SBAS = preferences.getBoolean("pref_key_sbas", true);
        boolean obsAlways = preferences.getBoolean("pref_key_obs_always", true);

        //class with writing preferences read from the shared preferences
        writingPreferences = new WritingPreferences(GPS, GLO, GAL, BEI, QZSS, SBAS, obsAlways);
        // A new list per session, so files from an earlier session are not zipped again.
        files = new ArrayList<File>();
        boolean obsLog = preferences.getBoolean("pref_key_obs_log", true);
        boolean navLog = preferences.getBoolean("pref_key_nav_log", true);
        boolean rawLog = preferences.getBoolean("pref_key_raw_log", true);
        boolean nmeaLog = preferences.getBoolean("pref_key_nmea_log", true);

        // All four writers are built whatever the log flags say, but only enabled ones open a
        // file, which is why later code checks file for null.
        rinexObsWriter = new RinexObsWriter(writingPreferences);
        rawDataWriter = new RawDataWriter(writingPreferences);
        nmeaWriter = new NmeaWriter(writingPreferences);
        rinexNavWriter = new RinexNavWriter(writingPreferences);

        // An IOException from one startFile skips the remaining ones, and the session still
        // starts.
        try {
            if (obsLog) rinexObsWriter.startFile(context);
            if (navLog) rinexNavWriter.startFile(context);
            if (rawLog) rawDataWriter.startFile(context);
            if (nmeaLog) nmeaWriter.startFile(context);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The container holds these exact writer instances, so replacing a writer means building a
        // new container.
        rinexContainer= new RinexContainer(context,
                rinexObsWriter, rawDataWriter, nmeaWriter,
                rinexNavWriter);
        rinexContainer.startReader();
        // Set last, so the timer does not rotate before the writers and container exist.
        isLogging = true;
    }

    //saving the current observation file and starting a new one
    public void renewRinexObservationCollection(){
        // Saves the current observation file, records it for the archive, then starts a fresh
        // writer and file; if any step throws, the later steps are skipped and the old writer is
        // kept.
        Context context = getContext();
        try{
            rinexObsWriter.saveFile(context);
            files.add(rinexObsWriter.file);
            rinexObsWriter = new RinexObsWriter(writingPreferences);
            rinexObsWriter.startFile( context);
            restartReader(context);
        } catch(IOException e){
            e.printStackTrace();
        }
    }

    //saving the current navigation file and starting a new one
    public void renewRinexNavigationCollection(){
        // Same rotation as for observations, but for the navigation writer, whose file is mainFile
        // and whose saveFile takes no context.
        Context context = getContext();
        try {
            rinexNavWriter.saveFile();
            files.add(rinexNavWriter.mainFile);
            rinexNavWriter = new RinexNavWriter(writingPreferences);
            rinexNavWriter.startFile(context);
            restartReader(context);
        } catch (IOException e){
            e.printStackTrace();
        }
    }

    //handing the current writers on to the events, since a container keeps the writers it was built with
    private void restartReader(Context context){
        // The old container is stopped first, so the saved writer gets no further events.
        rinexContainer.stopReader();
        rinexContainer = new RinexContainer(context,
                rinexObsWriter, rawDataWriter, nmeaWriter,
                rinexNavWriter);
        rinexContainer.startReader();
    }

    public void stopDataCollection(){
        Context context = getContext();

        // The log flags are read again here, so this reflects the preferences at stop time.
        boolean obsLog = preferences.getBoolean("pref_key_obs_log", true);
        boolean navLog = preferences.getBoolean("pref_key_nav_log", true);
        boolean rawLog = preferences.getBoolean("pref_key_raw_log", true);
        boolean nmeaLog = preferences.getBoolean("pref_key_nmea_log", true);
        try {
            // Stopping the reader before saving means no new data reaches the writers while their
            // files are closed.
            rinexContainer.stopReader();
            // A null file means the writer never started, so there is nothing to save.
            if (obsLog && rinexObsWriter.file != null) rinexObsWriter.saveFile(context);
            if (navLog && rinexNavWriter.mainFile != null) rinexNavWriter.saveFile();
            if (rawLog && rawDataWriter.file != null) rawDataWriter.saveFile(context);
            if (nmeaLog && nmeaWriter.file != null) nmeaWriter.saveFile(context);
        } catch (IOException e) {
            e.printStackTrace();
        }

        //adding files to zipping file
        if (obsLog && rinexObsWriter.file != null) files.add(rinexObsWriter.file);
        if (navLog && rinexNavWriter.mainFile != null) files.add(rinexNavWriter.mainFile);
        if (rawLog && rawDataWriter.file != null) files.add(rawDataWriter.file);
        if (nmeaLog && nmeaWriter.file != null) files.add(nmeaWriter.file);

        //finding path of folder where prepared files should be zipped and shared
        File appDir = new File(Environment.getExternalStorageDirectory(),
                Utilities.FOLDER_DIRECTORY);
        // The archive is written into the app folder on external storage, under the name chosen at
        // start.
        File zipFile = new File(appDir, zipFileName);
        // zip catches its own exceptions and reports whether the archive was written. Without it,
        // the logged files stay in the folder and nothing is shared.
        if (!zip(files, zipFile)) {
            isLogging = false;
            return;
        }
        // Originals are deleted only after the archive was written successfully.
        for(File file : files){
            file.delete();
        }

        //stopping timer and sending file to other application using intent
        Uri fileUri = FileProvider.getUriForFile(getContext(),
                getContext().getApplicationContext().getPackageName() + ".provider", zipFile);
        Intent sendLogFile = new Intent();
        sendLogFile.setAction(Intent.ACTION_SEND);
        sendLogFile.putExtra(Intent.EXTRA_STREAM, fileUri);
        sendLogFile.setType("application/zip");
        startActivity(Intent.createChooser(sendLogFile, "Share logged data to..."));
        // Clearing the flag stops rotation checks; the timer thread keeps running until onDestroy.
        isLogging = false;
    }

    //if marker button is clicked marker information is put into rinex observation file
    public void addMarker(int marker){
        try {
            rinexObsWriter.addMarker(marker);
        } catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Size in kilobytes of 1000 bytes, e.g. 2500 bytes gives 2.5, or 0 when the output is
     * disabled, not started or has no file.
     */
    public double getRinexObsSize(){
        boolean obsSelected = preferences.getBoolean("pref_key_obs_log", true);
        return obsSelected &&
                this.rinexObsWriter != null && this.rinexObsWriter.file != null &&
                this.rinexObsWriter.file.exists() ?
                this.rinexObsWriter.file.length() / 1000.0 : 0.0;
    }

    public double getRinexNavSize(){
        boolean navSelected = preferences.getBoolean("pref_key_nav_log", true);
        // The navigation size is the sum of the main and temporary files, and is 0 unless both
        // exist.
        return navSelected &&
                this.rinexNavWriter != null && this.rinexNavWriter.mainFile != null &&
                this.rinexNavWriter.tmpNavFile != null && this.rinexNavWriter.mainFile.exists() &&
                this.rinexNavWriter.tmpNavFile.exists() ?
                (this.rinexNavWriter.mainFile.length() + this.rinexNavWriter.tmpNavFile.length())/1000.0 : 0.0;
    }

    public double getNmeaSize(){
        boolean nmeaSelected = preferences.getBoolean("pref_key_nmea_log", true);
        return nmeaSelected &&
                this.nmeaWriter != null && this.nmeaWriter.file != null &&
                this.nmeaWriter.file.exists() ?
                this.nmeaWriter.file.length() / 1000.0 : 0.0;

    }

    public double getRawSize(){
        boolean rawSelected = preferences.getBoolean("pref_key_raw_log", true);
        return rawSelected &&
                this.rawDataWriter != null && this.rawDataWriter.file != null &&
                this.rawDataWriter.file.exists() ?
                this.rawDataWriter.file.length() / 1000.0 : 0.0;
    }

    /**
     * Writes each file as one entry in zipFile, in collection order, and tells whether it did.
     */
    private boolean zip(Collection<File> files, File zipFile) {
        // Copies each file into its entry in 2048-byte chunks until read returns -1; entries are
        // named by bare file name, so two files with the same name make ZipOutputStream throw and
        // the method return false.
        try  {
            BufferedInputStream origin = null;
            final int BUFFER = 2048;
            FileOutputStream dest = new FileOutputStream(zipFile);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            byte data[] = new byte[BUFFER];

            for (File f : files) {
                FileInputStream fi = new FileInputStream(f);
                origin = new BufferedInputStream(fi, BUFFER);

                ZipEntry entry = new ZipEntry(f.getName());
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }

            // Closing finishes the archive's central directory and closes the underlying file
            // stream.
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while opening, reading or writing is reported as false rather than
            // thrown.
            return false;
        }
        return true;
    }

}
