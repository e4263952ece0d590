package com.eu.nsl.app.rinexON;

/**
 * Class that holds parameters for shared use across the app.
 */
public final class Utilities {

    /**
     * The email address of the receiver.
     */
    public static final String [] EMAIL = { "support@mail.example" };

    /**
     * The directory to store measurements.
     */
    public static final String FOLDER_DIRECTORY = "rinex_ON_data";

    /**
     * Earth parameters, the gravitational parameter µ (m^3/s^2) and mean radius (m).
     */
    public static final double MU = 3.986004418E14, R_E = 6371000;

    /**
     * Celestrak TLE file URLs.
     */
    public static final String TLE_GPS_URL = "http://www.celestrak.com/NORAD/elements/gps-ops.txt";

    public static final String TLE_GLONASS_URL = "https://www.celestrak.com/NORAD/elements/glo-ops.txt";

    public static final String TLE_GALILEO_URL = "https://www.celestrak.com/NORAD/elements/galileo.txt";

    /**
     * The page saved as SCC_GLONASS_FILE. addGlonassTle reads its table to turn the number in
     * brackets into a slot.
     */
    public static final String SCC_GLONASS_URL = "https://www.glonass-iac.ru/en/CUSGLONASS/getCUSMessage.php";


    /**
     * File names.
     */
    public static final String TLE_GPS_FILE = "tle_gps.txt";

    /**
     * All of these file names are opened relative to the app's internal files directory.
     */
    public static final String TLE_GLONASS_FILE = "tle_glonass.txt";

    public static final String TLE_GALILEO_FILE = "tle_galileo.txt";

    public static final String SCC_GLONASS_FILE = "scc_glonass.txt";
}
