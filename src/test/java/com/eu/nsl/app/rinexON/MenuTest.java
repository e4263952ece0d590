/*
 * Exercises the main screen's menu items under Robolectric: settings, app information, contact,
 * ephemeris update and the data folder. Effects are observed through shadows. Started intents are
 * drained from the activity's shadow and toasts are read from ShadowToast. Handler apps are added
 * to the shadow package manager and network state is set on the shadow connectivity manager. HTTP
 * downloads are answered from the SERVED map by a URL handler installed once for the class, so a
 * test puts the bodies it needs there before triggering a download.
 */
package com.eu.nsl.app.rinexON;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eu.nsl.app.rinexcreationlibrary_v1.NmeaWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /** The web servers can't be reached from here: their files are served from this map. */
    private static final Map<String, String> SERVED = new HashMap<>();

    static {
        // A stream handler factory can be set only once per JVM, and a second call throws an
        // Error. Returning null for other protocols keeps their default handlers, and the http
        // prefix covers https as well.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.startsWith("http") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                // Looked up by the full URL string, so a test must store exactly the address the
                // app requests; anything else fails with an IOException, as an unreachable server
                // would.
                String body = SERVED.get(url.toString());
                if (body == null) {
                    throw new IOException("not served here: " + url);
                }
                return new URLConnection(url) {
                    @Override
                    public void connect() {
                    }

                    @Override
                    public InputStream getInputStream() {
                        return new SequenceInputStream(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)),
                                new InputStream() {
                                    @Override
                                    public int read() throws IOException {
                                        if (body.startsWith("cut")) {
                                            throw new IOException("connection reset");
                                        }
                                        return -1;
                                    }
                                });
                    }
                };
            }
        });
    }

    /** The next started intent with that action or for that activity class. */
    private static Intent nextStarted(MainActivity activity, String actionOrClass) {
        // Intents polled before the match are consumed and lost, so later calls see only starts
        // after it; the method returns null when none match.
        for (Intent started; (started = Shadows.shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (actionOrClass.equals(started.getAction())
                    || started.getComponent() != null && actionOrClass.equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    private static void install(MainActivity activity, String name, IntentFilter filter) {
        ShadowPackageManager packages = Shadows.shadowOf(activity.getPackageManager());
        ComponentName component = new ComponentName("com.example." + name, "com.example." + name + ".Main");
        packages.addActivityIfNotPresent(component);
        // Implicit intents resolve only to activities whose filter has the DEFAULT category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(component, filter);
    }

    @Test
    public void settingsShowThePreferencesAndLoggingReadsAChangedOne() {
        MainActivity activity = Gnss.launch();
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent settings = nextStarted(activity, SettingsActivity.class.getName());
        // Built with the very intent the menu item started.
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        CheckBoxPreference nmea = (CheckBoxPreference) screen.findPreference("pref_key_nmea_log");
        assertTrue(nmea.isChecked());
        // Thirteen preferences sit directly on the screen; a change in that count fails here.
        assertEquals(13, screen.getPreferenceScreen().getPreferenceCount());
        // The unchecked value is stored in the default shared preferences, which the logging
        // session started next picks up.
        nmea.setChecked(false);

        Shadows.shadowOf(activity).clickMenuItem(R.id.action_log);
        ShadowLooper.idleMainLooper();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar_main)).getMenu();
        // While logging, the settings and information items are hidden from the toolbar menu.
        assertFalse(menu.findItem(R.id.action_settings).isVisible());
        assertFalse(menu.findItem(R.id.action_info).isVisible());
        LoggerFragment logger = (LoggerFragment) activity.getSupportFragmentManager().findFragmentByTag("loggerFragment");
        // With NMEA off, the NMEA writer has no file.
        assertNull(((NmeaWriter) Gnss.field(logger, "nmeaWriter")).file);
        // Ends the session started above.
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_log);
    }

    @Test
    public void appInformationShowsItsTextAndGoesUpToTheMainScreen() {
        MainActivity activity = Gnss.launch();
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_info);
        Intent intent = nextStarted(activity, AppInformationActivity.class.getName());
        AppInformationActivity info = Robolectric.buildActivity(AppInformationActivity.class, intent).setup().get();
        Toolbar toolbar = info.findViewById(R.id.toolbar_app_information);
        // The text view is the second child of the toolbar's parent layout.
        TextView text = (TextView) ((ViewGroup) toolbar.getParent()).getChildAt(1);
        assertEquals(info.getString(R.string.app_information), text.getText().toString());
        assertTrue((info.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // clickMenuItem returns true when the up item was handled; the parent is declared as
        // MainActivity.
        assertTrue(Shadows.shadowOf(info).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), info.getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void contactWritesToTheSupportAddressWhenAMailAppExists() {
        MainActivity activity = Gnss.launch();
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_contact);
        // With no mail app installed, the contact item starts nothing.
        assertNull(nextStarted(activity, Intent.ACTION_SENDTO));

        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addDataScheme("mailto");
        install(activity, "mail", mail);
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_contact);
        Intent sent = nextStarted(activity, Intent.ACTION_SENDTO);
        // An empty mailto: Uri with the addresses in EXTRA_EMAIL limits the send to mail apps.
        assertEquals(Uri.parse("mailto:"), sent.getData());
        assertArrayEquals(Utilities.EMAIL, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void updateEphemerisDownloadsTheFourFilesOnlyWithAConnection() throws IOException {
        MainActivity activity = Gnss.launch();
        String[] names = {"tle_gps.txt", "tle_glonass.txt", "tle_galileo.txt", "scc_glonass.txt"};
        String[] urls = {"https://www.celestrak.com/NORAD/elements/gps-ops.txt", "https://www.celestrak.com/NORAD/elements/glo-ops.txt",
                "https://www.celestrak.com/NORAD/elements/galileo.txt", "https://www.glonass-iac.ru/en/CUSGLONASS/getCUSMessage.php"};
        // The first file already exists at launch; its contents are the baseline for the
        // no-connection case.
        String bundled = read(new File(activity.getFilesDir(), names[0]));
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_update);
        // Without a connection, the update only shows a toast and leaves the files as they were.
        assertEquals("No connection available...", ShadowToast.getTextOfLatestToast());
        assertEquals(bundled, read(new File(activity.getFilesDir(), names[0])));

        Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        for (int i = 0; i < 4; i++) {
            SERVED.put(urls[i], "served " + names[i] + "\n");
        }
        // AsyncTask work runs inline, so the downloads finish within the click and idling only
        // runs what they post back.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_update);
        ShadowLooper.idleMainLooper();
        for (String name : names) {
            assertEquals("served " + name + "\n", read(new File(activity.getFilesDir(), name)));
        }

        // a download cut off half way leaves the file as it was
        SERVED.put(urls[0], "cut off");
        // The 7 bytes of cut off are delivered before the read fails, and the assertion expects
        // the earlier contents rather than that partial text.
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_update);
        ShadowLooper.idleMainLooper();
        assertEquals("served " + names[0] + "\n", read(new File(activity.getFilesDir(), names[0])));
    }

    @Test
    public void openDataFolderOffersTheFolderWhenAFileManagerExists() throws IntentFilter.MalformedMimeTypeException {
        MainActivity activity = Gnss.launch();
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_folder);
        // Without an app for GET_CONTENT on text/csv, the item only shows a toast and starts no
        // chooser.
        assertEquals("No file directory app available...", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(activity, Intent.ACTION_CHOOSER));

        IntentFilter files = new IntentFilter(Intent.ACTION_GET_CONTENT);
        // addDataType can throw MalformedMimeTypeException, hence the throws clause.
        files.addDataType("text/csv");
        install(activity, "files", files);
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_folder);
        Intent open = nextStarted(activity, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, open.getAction());
        // The folder is offered as a content Uri of the app's FileProvider under its external
        // root, not as a file path.
        assertEquals(Uri.parse("content://com.eu.nsl.app.rinexON.provider/external/rinex_ON_data"), open.getData());
    }

    /**
     * Reads the whole file as UTF-8. Files.readAllBytes throws NoSuchFileException when the file
     * is absent, so the first read also checks that the bundled file exists.
     */
    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
