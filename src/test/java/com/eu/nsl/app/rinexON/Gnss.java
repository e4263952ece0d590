package com.eu.nsl.app.rinexON;

import android.Manifest;
import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.GnssNavigationMessage;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.support.v4.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Test helper: starts the app as its host does, and builds GNSS events and navigation messages with
 * real-shaped values, the message bits laid out at the offsets the decoders read.
 */
public final class Gnss {

    public static final double C = 299792458.0;
    public static final long WEEK_NS = 604800L * 1000000000L;
    public static final long DAY_NS = 86400L * 1000000000L;
    /** The receiver's full bias: its hardware clock counts from 2026-12-01 00:00 GPS time. */
    public static final long FULL_BIAS_NANOS = -gpsTime(2026, 12, 1, 0, 0, 0);

    private Gnss() {
    }

    /** Grants location (the user's answer to the dialog), then builds and sets up MainActivity. */
    public static MainActivity launch() {
        clearFileProviderCache();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** FileProvider keeps its roots in a static cache, while each test has its own storage folder. */
    private static void clearFileProviderCache() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static ShadowLocationManager locations(MainActivity activity) {
        return Shadows.shadowOf((LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE));
    }

    /** Hands messages to the navigation callback that the logger's RinexContainer registered. */
    public static void navigate(LoggerFragment logger, GnssNavigationMessage... messages) {
        GnssNavigationMessage.Callback callback =
                (GnssNavigationMessage.Callback) field(field(logger, "rinexContainer"), "gnssNavigationMessageListener");
        for (GnssNavigationMessage message : messages) {
            callback.onGnssNavigationMessageReceived(message);
        }
    }

    public static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The refresh threads sleep a second of real time, then post to the main looper. */
    public static void tick() {
        try {
            Thread.sleep(1300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
    }

    /** GPS time in nanoseconds since the GPS start epoch (GPS time has no leap seconds). */
    public static long gpsTime(int year, int month, int day, int hour, int minute, int second) {
        return Duration.between(LocalDateTime.of(1980, 1, 6, 0, 0),
                LocalDateTime.of(year, month, day, hour, minute, second)).toNanos();
    }

    public static GnssClock clock(long gpsTimeNanos) {
        GnssClock clock = new GnssClock();
        clock.setTimeNanos(gpsTimeNanos + FULL_BIAS_NANOS);
        clock.setFullBiasNanos(FULL_BIAS_NANOS);
        clock.setBiasNanos(0.0);
        clock.setBiasUncertaintyNanos(10.0);
        clock.setDriftNanosPerSecond(1.5);
        clock.setHardwareClockDiscontinuityCount(1);
        return clock;
    }

    /**
     * A measurement received at gpsTimeNanos with its time state known for its constellation, sent
     * travelMs before: GPS, Galileo and QZSS count time of week, BeiDou its own week 14 s behind,
     * GLONASS the Moscow time of day. Other constellations get only code lock.
     */
    public static GnssMeasurement measurement(int constellation, int svid, long gpsTimeNanos, double travelMs, double cn0) {
        GnssMeasurement m = new GnssMeasurement();
        m.setConstellationType(constellation);
        m.setSvid(svid);
        m.setTimeOffsetNanos(0);
        long travel = Math.round(travelMs * 1e6);
        long sent;
        int state;
        if (constellation == GnssStatus.CONSTELLATION_GLONASS) {
            state = GnssMeasurement.STATE_GLO_TOD_DECODED;
            sent = Math.floorMod(gpsTimeNanos % DAY_NS + 10800000000000L - 18000000000L - travel, DAY_NS);
        } else if (constellation == GnssStatus.CONSTELLATION_BEIDOU) {
            state = GnssMeasurement.STATE_TOW_DECODED;
            sent = gpsTimeNanos % WEEK_NS - 14000000000L - travel;
        } else if (constellation == GnssStatus.CONSTELLATION_SBAS) {
            state = GnssMeasurement.STATE_CODE_LOCK;
            sent = gpsTimeNanos % 1000000L;
        } else {
            state = GnssMeasurement.STATE_TOW_DECODED;
            sent = gpsTimeNanos % WEEK_NS - travel;
        }
        m.setState(state);
        m.setReceivedSvTimeNanos(sent);
        m.setReceivedSvTimeUncertaintyNanos(20);
        m.setCn0DbHz(cn0);
        m.setPseudorangeRateMetersPerSecond(-380.59);
        m.setPseudorangeRateUncertaintyMetersPerSecond(0.05);
        m.setAccumulatedDeltaRangeState(GnssMeasurement.ADR_STATE_VALID);
        m.setAccumulatedDeltaRangeMeters(1234.5);
        m.setAccumulatedDeltaRangeUncertaintyMeters(0.01);
        return m;
    }

    public static GnssMeasurementsEvent event(long gpsTimeNanos, GnssMeasurement... measurements) {
        return new GnssMeasurementsEvent.Builder().setClock(clock(gpsTimeNanos)).setMeasurements(measurements).build();
    }

    /** An event of count GPS satellites (svids 1..count) and one of each other constellation given. */
    public static GnssMeasurementsEvent gpsEvent(long gpsTimeNanos, int count, int... others) {
        List<GnssMeasurement> list = new ArrayList<>();
        for (int svid = 1; svid <= count; svid++) {
            list.add(measurement(GnssStatus.CONSTELLATION_GPS, svid, gpsTimeNanos, 70 + svid, 30 + svid));
        }
        for (int constellation : others) {
            list.add(measurement(constellation, 5, gpsTimeNanos, 72, 35));
        }
        return event(gpsTimeNanos, list.toArray(new GnssMeasurement[0]));
    }

    public static GnssNavigationMessage message(int type, int svid, int messageId, int submessageId, byte[] data) {
        GnssNavigationMessage message = new GnssNavigationMessage();
        message.setType(type);
        message.setSvid(svid);
        message.setMessageId(messageId);
        message.setSubmessageId(submessageId);
        message.setData(data);
        message.setStatus(GnssNavigationMessage.STATUS_PARITY_PASSED);
        return message;
    }

    /** A bit string of zeros, with fields written big-endian at the offsets the decoders read. */
    public static final class Bits {
        private final char[] bits;

        public Bits(int length) {
            bits = new char[length];
            Arrays.fill(bits, '0');
        }

        /** Two's complement, or plain unsigned. */
        public Bits set(int offset, int width, long value) {
            for (int i = 0; i < width; i++) {
                bits[offset + i] = ((value >> (width - 1 - i)) & 1) == 1 ? '1' : '0';
            }
            return this;
        }

        /** Sign and magnitude. */
        public Bits setSigned(int offset, int width, long value) {
            set(offset, 1, value < 0 ? 1 : 0);
            return set(offset + 1, width - 1, Math.abs(value));
        }

        /** GPS words: 30 bits each, behind two pad bits, in 4 bytes. */
        public byte[] words() {
            byte[] out = new byte[bits.length / 30 * 4];
            for (int w = 0; w < bits.length / 30; w++) {
                long word = Long.parseLong(new String(bits, w * 30, 30), 2);
                for (int b = 0; b < 4; b++) {
                    out[w * 4 + b] = (byte) (word >> (24 - 8 * b));
                }
            }
            return out;
        }

        /** GLONASS strings and Galileo pages: plain bytes. */
        public byte[] bytes() {
            byte[] out = new byte[(bits.length + 7) / 8];
            for (int i = 0; i < bits.length; i++) {
                if (bits[i] == '1') {
                    out[i / 8] |= (byte) (0x80 >> (i % 8));
                }
            }
            return out;
        }
    }

    /** GPS L1 C/A subframes 1-3 of one issue of data: week 2450, t_oe 352800 s, sqrt_a 5153.6. */
    public static GnssNavigationMessage[] gpsSubframes(int svid, int iod) {
        Bits one = new Bits(300)
                .set(30, 17, 58790)                 // TTOM in 6 s units
                .set(60, 10, 2450 - 2048)           // week
                .set(72, 4, 2)                      // URA index
                .set(196, 8, -10)                   // T_GD
                .set(210, 8, iod)                   // IODC, low bits
                .set(218, 16, 22050)                // t_oc
                .set(248, 16, 100)                  // a_f1
                .set(270, 22, -12345);              // a_f0
        long m0 = 1L << 29;                         // 0.25 semicircle
        long sqrtA = Math.round(5153.6 * (1 << 19));
        long e = Math.round(0.01 * Math.pow(2, 33));
        Bits two = new Bits(300)
                .set(60, 8, iod)                    // IODE
                .set(68, 16, -300)                  // C_rs
                .set(90, 16, 12000)                 // Delta_n
                .set(106, 8, m0 >> 24).set(120, 24, m0 & 0xFFFFFF)
                .set(150, 16, -100)                 // C_uc
                .set(166, 8, e >> 24).set(180, 24, e & 0xFFFFFF)
                .set(210, 16, 200)                  // C_us
                .set(226, 8, sqrtA >> 24).set(240, 24, sqrtA & 0xFFFFFF)
                .set(270, 16, 352800 / 16);         // t_oe
        long i0 = Math.round(0.3055 * (1L << 31)); // about 55 degrees
        Bits three = new Bits(300)
                .set(60, 16, 5)                     // C_ic
                .set(76, 8, 0).set(90, 24, 1 << 20) // Omega_0
                .set(120, 16, -5)                   // C_is
                .set(136, 8, i0 >> 24).set(150, 24, i0 & 0xFFFFFF)
                .set(180, 16, 6000)                 // C_rc
                .set(196, 8, 0).set(210, 24, 1 << 21) // omega
                .set(240, 24, -20000)               // Omega_dot
                .set(270, 8, iod)                   // IODE
                .set(278, 14, -50);                 // i_dot
        return new GnssNavigationMessage[]{
                message(GnssNavigationMessage.TYPE_GPS_L1CA, svid, 1, 1, one.words()),
                message(GnssNavigationMessage.TYPE_GPS_L1CA, svid, 1, 2, two.words()),
                message(GnssNavigationMessage.TYPE_GPS_L1CA, svid, 1, 3, three.words())};
    }

    /** GPS subframe 4 page 18: ionosphere alpha and beta, UTC terms and 18 leap seconds. */
    public static GnssNavigationMessage gpsPage18(int svid) {
        Bits bits = new Bits(300)
                .set(68, 8, 12).set(76, 8, 1).set(90, 8, -1).set(98, 8, -2)     // alpha 0-3
                .set(106, 8, 45).set(120, 8, -2).set(128, 8, -1).set(136, 8, 3)  // beta 0-3
                .set(150, 24, -4)                                                // A_1
                .set(180, 24, 0).set(210, 8, 40)                                 // A_0
                .set(218, 8, 147).set(226, 8, 146)                               // t_ot, WN_t
                .set(240, 8, 18).set(248, 8, 137).set(256, 8, 7).set(270, 8, 18);
        return message(GnssNavigationMessage.TYPE_GPS_L1CA, svid, 18, 4, bits.words());
    }

    /**
     * GLONASS L1 C/A strings 1-5 of one frame, received under svid (the slot, or 100 + FCN): slot
     * osn, t_k 12:00:00, day nT of the four-year interval n4.
     */
    public static GnssNavigationMessage[] glonassStrings(int svid, int osn, int frame, int nT, int n4) {
        Bits one = new Bits(85).set(9, 5, 12).set(14, 6, 0)
                .setSigned(21, 24, 2621440).setSigned(45, 5, -3).setSigned(50, 27, 24576000);
        Bits two = new Bits(85).set(9, 7, 48)
                .setSigned(21, 24, -1048576).setSigned(45, 5, 2).setSigned(50, 27, -16384000);
        Bits three = new Bits(85).setSigned(6, 11, 2)
                .setSigned(21, 24, 3145728).setSigned(45, 5, 1).setSigned(50, 27, 30720000);
        Bits four = new Bits(85).setSigned(5, 22, -12000).set(32, 5, 0).set(59, 11, nT).set(70, 5, osn);
        Bits five = new Bits(85).setSigned(16, 32, 25).set(49, 5, n4).setSigned(54, 22, 40);
        Bits[] strings = {one, two, three, four, five};
        GnssNavigationMessage[] messages = new GnssNavigationMessage[5];
        for (int i = 0; i < 5; i++) {
            messages[i] = message(GnssNavigationMessage.TYPE_GLO_L1CA, svid, frame, i + 1, strings[i].bytes());
        }
        return messages;
    }
}
