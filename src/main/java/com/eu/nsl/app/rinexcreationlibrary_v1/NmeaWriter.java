/*
 * Writes NMEA sentences to a text file in the app folder on external storage, one per line, each
 * prefixed by its timestamp. startFile must run first to create the file and write a four-line
 * comment header. onNmeaReceived then appends through the shared BufferedWriter, and saveFile
 * closes it so buffered lines reach the file. Measurement and navigation message callbacks are
 * ignored.
 */
package com.eu.nsl.app.rinexcreationlibrary_v1;

import android.content.Context;
import android.location.GnssMeasurementsEvent;
import android.location.GnssNavigationMessage;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Manage access to files used to log NMEA sentences.
 */

public class NmeaWriter implements RinexListener{

    private static Locale locale = Locale.ENGLISH;

     // Output file
     private FileWriter fileWriter;
     public File file;
     private BufferedWriter bufferedWriter;
     private String line;

    private WritingPreferences preferences;



    public NmeaWriter(WritingPreferences preferences) {
        this.preferences = preferences;
    }

    public void startFile(Context context) throws IOException {

        File geogLabDirectory = new File(Environment.getExternalStorageDirectory(),
                Constants.FOLDER_DIRECTORY);
        geogLabDirectory.mkdirs();
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        String dayOfYear = String.format(locale, "%03d", calendar.get(Calendar.DAY_OF_YEAR));
        // The name uses UTC fields, so day of year 36 at 09:05 gives the year followed by 0360905.
        // Two starts in the same minute pick the same name, and the delete below makes the later
        // one replace the earlier file.
        String endOfFileName = "nmea_" + Integer.toString(calendar.get(Calendar.YEAR)) + dayOfYear +
                String.format(locale, "%02d", calendar.get(Calendar.HOUR_OF_DAY)) +
                String.format(locale, "%02d", calendar.get(Calendar.MINUTE)) +
                ".txt";

        file = new File(geogLabDirectory, endOfFileName);
        file.delete();
        fileWriter = new FileWriter(file);

        bufferedWriter = new BufferedWriter(fileWriter);
        line = "# " + (new SimpleDateFormat("yyyy MM dd HH:mm:ss", locale)).format(calendar.getTime());
        bufferedWriter.write(line + "\n");
        line = "#";
        bufferedWriter.write(line + "\n");
        line = "# " +
                "Version: " + Build.VERSION.RELEASE + " " +
                "Manufacturer: " + Build.MANUFACTURER + " " +
                "Make: " + Build.MODEL;
        bufferedWriter.write(line + "\n");
        line = "#";
        bufferedWriter.write(line + "\n");


    }

    /**
     * Closing flushes buffered lines. The writer field stays set, so sentences arriving afterwards
     * hit a closed stream and only print a stack trace.
     */
    public void saveFile(Context context) {

        if(bufferedWriter != null) {
            try {
                bufferedWriter.close();
                Toast.makeText(context, "Sending file...", Toast.LENGTH_SHORT).show();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onNmeaReceived(long timestamp, String message) {
        // Each record is the timestamp in decimal, a comma, and the sentence as received.
        String nmeaRecord = 
        String.format(Locale.US, "%d,%s", timestamp, message);
        if (nmeaRecord == null) {
            return;
        }
        if (bufferedWriter != null) {
            try {
                bufferedWriter.write( nmeaRecord + "\n" );
            } catch ( IOException ex ) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Measurements are not logged by this writer.
     */
    @Override
    public void onGnssMeasurementsReceived(GnssMeasurementsEvent eventArgs) {

    }

    @Override
    public void onGnssNavigationMessageReceived(GnssNavigationMessage event) {

    }
}
