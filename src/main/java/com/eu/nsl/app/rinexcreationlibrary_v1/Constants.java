package com.eu.nsl.app.rinexcreationlibrary_v1;

/**
 * Shared physical and time constants. All members are static and the class cannot be instantiated.
 * Time spans are doubles in nanoseconds, e.g. a day is 86400 s × 1e9 = 8.64e13 ns.
 */
public final class Constants {

    /**
     * Throwing, instead of relying only on private access, also stops instances being created
     * through reflection.
     */
    private Constants() {
        // restrict instantiation
        throw new java.lang.AssertionError();
    }

    /** Directory where the RINEX observation, navigation files will be saved */
    public static final String FOLDER_DIRECTORY = "rinex_ON_data";

    /** Speed of light  */
    public static final double c = 299792458.0; // meters/second

    /** The number of nanoseconds in a year */
    public static final double NUMBER_NANO_SECONDS_YEAR = 31536000000000000.0; // 31536000000000000.0

    /** The number of nanoseconds in a leap year */
    public static final double NUMBER_NANO_SECONDS_YEAR_LEAP = 31622400000000000.0;

    /** The number of nanoseconds in a day */
    public static final double NUMBER_NANO_SECONDS_DAY = 86400000000000.0; // 1 day = 86400000000000.0

    /** The number of nanoseconds in a week */
    public static final double NUMBER_NANO_SECONDS_WEEK = 604800000000000.0; // 1 week = 604800000000000.0

    /** The number of nanoseconds in 100 ms */
    public static final double NUMBER_NANO_SECONDS_100_MILLI = 100000000.0;

    /** The number of seconds in a day */
    public static final double NUMBER_SECONDS_DAY = 86400.0;

    /** The number of seconds in one hour */
    public static final double NUMBER_SECONDS_HOUR = 3600.0;

    /** The number of seconds in a minute */
    public static final double NUMBER_SECONDS_MINUTES = 60.0;

    /** L1 Frequency in Hz for GPS */
    public static final double L1_FREQUENCY_Hz_GPS = 1.57542e9;

    /** L1 frequency in Hz for QZSS */
    public static final double L1_FREQUENCY_Hz_QZSS = 1.57542e9;

    /** Leap seconds in nanoseconds (18 s) */
    public static final double LEAP_SECOND_2016 = 18e9;

    /**
     * The epoch in [year, month, day, hour, minute, second] from which GPS Time
     * is defined.
     */
    public final static double[] GPS_START_EPOCH = { 1980d, 1d, 6d, 0d, 0d, 0d};

    /** Galileo E1-B frequency in Hz */
    public static final double E1_FREQUENCY_Hz_GALILEO = 1.57542e9;

    /** BeiDou B2 frequency in Hz */
    public static final double B2_FREQUENCY_Hz_BEIDOU = 1.20714e9;

    /** Glonass L1 frequencies in MHz */
    public static final double[] L1_FREQUENCY_MHz_GLONASS = { 1605.375, 1604.812500000, 1604.250000000, 1603.687500000, 1603.125000000,
            1602.562500000, 1602.000000000, 1601.437500000, 1600.875000000, 1600.312500000, 1599.750000000, 1599.187500000, 1598.625000000,
            1598.062500000};

    /**
     * Holds 24 signed values, each between -7 and 6. Nothing here maps an index to a satellite, so
     * callers must keep indices within 0-23.
     */
    public static final int[] FCN_GLONASS = { 1, -4, 5, 6, 1, -4, 5, 6, -2, -7, 0, -1, -2, -7, 0, -1, 4, -3, 3, 2, 4, -3, 3, 2};
}
