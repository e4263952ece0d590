/*
 * Feeds hand-built navigation messages to the GPS, GLONASS, Galileo F/NAV and ionospheric/clock
 * decoders and checks the decoded fields. Messages come from Gnss helpers that place values at bit
 * positions. The tests check when a decoder becomes readyToPrint, that messages marked with a
 * failed status are ignored, and that raw integers are scaled into physical values. The tolerances
 * are usually one least significant bit of the field.
 */
package com.eu.nsl.app.rinexcreationlibrary_v1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.GnssNavigationMessage;

import com.eu.nsl.app.rinexON.Gnss;
import com.eu.nsl.app.rinexON.Gnss.Bits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * STATUS_UNKNOWN marks a message whose check failed; the tests expect every decoder to skip
     * such a message.
     */
    private static GnssNavigationMessage parityFailed(GnssNavigationMessage message) {
        message.setStatus(GnssNavigationMessage.STATUS_UNKNOWN);
        return message;
    }

    @Test
    public void gpsSetIsReadyOnlyWhenSubframesOneToThreeShareTheIssueOfData() {
        GpsNavigation nav = new GpsNavigation();
        GnssNavigationMessage[] set = Gnss.gpsSubframes(7, 42);
        // A failed copy of subframe 1 does not count, so subframes 2 and 3 alone leave the set
        // incomplete until the valid subframe 1 arrives.
        nav.addNavigationMessage(parityFailed(Gnss.gpsSubframes(7, 42)[0]));
        nav.addNavigationMessage(set[1]);
        nav.addNavigationMessage(set[2]);
        assertFalse(nav.readyToPrint);
        nav.addNavigationMessage(set[0]);
        assertTrue(nav.readyToPrint);

        // The tolerances of 2^−19 and 2^−33 are one unit of the sqrt(A) and eccentricity fields.
        assertEquals(2450, nav.WN, 0);
        assertEquals(352800, nav.t_oe, 0);
        assertEquals(5153.6, nav.sqrt_a, Math.pow(2, -19));
        assertEquals(0.01, nav.e, Math.pow(2, -33));
        assertEquals(-12345 * Math.pow(2, -31), nav.a_f0, 0);
        assertEquals(100 * Math.pow(2, -43), nav.a_f1, 0);
        assertEquals(4.0, nav.URA, 0);
        assertEquals(42, nav.IODC, 0);
        // Week 2450 starts on 2026-12-20, and t_oe 352800 s is 4 days and 7200 s into it, which
        // gives 2026-12-24 02:00.
        assertArrayEquals(new double[]{2026, 12, 24, 2, 0, 0}, nav.epoch, 0);

        // printed; the next issue of data is ready again once all three subframes carry it
        nav.isPrinted = true;
        GnssNavigationMessage[] next = Gnss.gpsSubframes(7, 43);
        // The first subframe of a new issue of data clears both readyToPrint and isPrinted, and
        // all three subframes of issue 43 are needed again.
        nav.addNavigationMessage(next[0]);
        assertFalse(nav.readyToPrint);
        assertFalse(nav.isPrinted);
        nav.addNavigationMessage(next[1]);
        assertFalse(nav.readyToPrint);
        nav.addNavigationMessage(next[2]);
        assertTrue(nav.readyToPrint);

        // an odd accuracy index below 6 keeps its half step: 2^2.5 m
        nav.addNavigationMessage(Gnss.message(GnssNavigationMessage.TYPE_GPS_L1CA, 7, 1, 1, new Bits(300).set(72, 4, 3).words()));
        assertEquals(5.7, nav.URA, 0);
    }

    @Test
    public void glonassIsReadyOnlyForOneFrameWithSlotAndFrequencyKnown() {
        // under an FCN svid: the frequency from the svid, the slot from string 4
        GlonassNavigation nav = new GlonassNavigation();
        GnssNavigationMessage[] first = Gnss.glonassStrings(101, 3, 1, 1081, 8);
        GnssNavigationMessage[] second = Gnss.glonassStrings(101, 3, 2, 1081, 8);
        for (int i = 0; i < 4; i++) {
            nav.addNavigationMessage(first[i]);
        }
        // A string from the second frame after four strings of the first frame does not complete a
        // set, so readiness needs the strings of one frame.
        nav.addNavigationMessage(second[4]);
        assertFalse(nav.readyToPrint);
        for (int i = 0; i < 3; i++) {
            nav.addNavigationMessage(second[i]);
        }
        // a stray svid marks a mismatch for its own message only
        nav.addNavigationMessage(Gnss.message(GnssNavigationMessage.TYPE_GLO_L1CA, 102, 2, 6, new byte[11]));
        assertFalse(nav.readyToPrint);
        nav.addNavigationMessage(second[3]);
        assertTrue(nav.readyToPrint);
        assertEquals(3, nav.OSN);
        // The frequency number is kept as the svid value 101, not reduced by 100.
        assertEquals(101, nav.FCN, 0);
        assertArrayEquals(new double[]{2026, 12, 16, 9, 0, 0}, nav.epoch, 0);
        assertEquals(12000, nav.x, 0);

        // under the slot svid: the frequency number comes from the almanac string of that slot
        GlonassNavigation bySlot = new GlonassNavigation();
        for (GnssNavigationMessage message : Gnss.glonassStrings(5, 5, 4, 426, 8)) {
            bySlot.addNavigationMessage(message);
        }
        assertFalse(bySlot.readyToPrint);
        bySlot.addNavigationMessage(Gnss.message(GnssNavigationMessage.TYPE_GLO_L1CA, 5, 1, 7,
                new Bits(88).set(71, 5, 30).bytes()));
        assertTrue(bySlot.readyToPrint);
        assertEquals(100 - 2, bySlot.FCN, 0);
        assertEquals(5, bySlot.OSN);
    }

    @Test
    public void glonassEpochUsesTheLengthOfEachMonth() {
        // Each row is {N_T, year, month, day}, counted from January 1 of leap year 2024. Example:
        // 426 − 366 = 60, and January 31 plus February 28 is 59, so day 60 of 2025 is March 1; for
        // 1081, 1081 − 731 = 350 is December 16, 2026.
        int[][] days = {{426, 2025, 3, 1}, {487, 2025, 5, 1}, {60, 2024, 2, 29}, {1081, 2026, 12, 16}};
        for (int[] day : days) {
            GlonassNavigation nav = new GlonassNavigation();
            for (GnssNavigationMessage message : Gnss.glonassStrings(101, 1, 1, day[0], 8)) {
                nav.addNavigationMessage(message);
            }
            assertArrayEquals("N_T " + day[0], new double[]{day[1], day[2], day[3], 9, 0, 0}, nav.epoch, 0);
        }
    }

    @Test
    public void correctionsComeFromGpsPage18GlonassString5AndGalileoPages() {
        IonosphericClockNavigation corrections = new IonosphericClockNavigation();
        // A failed page 18 sets no GPS flag.
        corrections.addNavigationMessage(parityFailed(Gnss.gpsPage18(7)));
        assertFalse(corrections.isGPSA);
        corrections.addNavigationMessage(Gnss.gpsPage18(7));
        assertTrue(corrections.isGPSA && corrections.isGPSB && corrections.isGPUT && corrections.isLEAPSECONDS);
        assertEquals(12 * Math.pow(2, -30), corrections.GPSA_alpha_0, 0);
        assertEquals(-2 * Math.pow(2, -24), corrections.GPSA_alpha_3, 0);
        assertEquals(45 * Math.pow(2, 11), corrections.GPSB_beta_0, 0);
        assertEquals(-2 * Math.pow(2, 14), corrections.GPSB_beta_1, 0);
        assertEquals(40 * Math.pow(2, -30), corrections.GPUT_A_0, 0);
        assertEquals(-4 * Math.pow(2, -50), corrections.GPUT_A_1, 0);
        assertEquals(147 * 4096, corrections.GPUT_t_ot);
        assertEquals(146, corrections.GPUT_WN_t);
        assertEquals(18, corrections.LEAPSECONDS_Delta_t_LS);
        assertEquals(137, corrections.LEAPSECONDS_WN_LSF);
        assertEquals(7, corrections.LEAPSECONDS_DN);
        assertEquals(18, corrections.LEAPSECONDS_Delta_t_LSF);

        // Index 4 of the GLONASS strings is string 5, which carries the GLONASS–UTC and
        // GLONASS–GPS time offsets.
        corrections.addNavigationMessage(Gnss.glonassStrings(101, 1, 1, 1081, 8)[4]);
        assertTrue(corrections.isGLUT && corrections.isGLGP);
        assertEquals(25 * Math.pow(2, -31), corrections.GLUT_tau_C, 0);
        assertEquals(40 * Math.pow(2, -30), corrections.GLGP_tau_GPS, 0);

        // F/NAV pages come as plain bytes; an I/NAV word of the same number holds no such values
        byte[] pageOne = new Bits(240).set(102, 11, 100).set(113, 11, -3).set(124, 14, 2).bytes();
        corrections.addNavigationMessage(Gnss.message(GnssNavigationMessage.TYPE_GAL_I, 11, 1, 1, pageOne));
        // The same bytes sent as an I/NAV word with the same number are expected to set nothing.
        assertFalse(corrections.isGAL);
        corrections.addNavigationMessage(Gnss.message(GnssNavigationMessage.TYPE_GAL_F, 11, 1, 1, pageOne));
        assertTrue(corrections.isGAL);
        // The expected ionospheric values include the decoder's 1e−22 factor, and the tolerances
        // are sized to those tiny values.
        assertEquals(100 * Math.pow(2, -2) * 1e-22, corrections.GAL_a_i0, 1e-30);
        assertEquals(-3 * Math.pow(2, -8) * 1e-22, corrections.GAL_a_i1, 1e-35);
        corrections.addNavigationMessage(Gnss.message(GnssNavigationMessage.TYPE_GAL_F, 11, 1, 4,
                new Bits(240).set(48, 32, -20).set(104, 8, 19).set(112, 8, 5).set(120, 8, 146)
                        .set(128, 8, 200).set(136, 3, 3).set(139, 8, 19).set(147, 8, 10).set(183, 6, 60).bytes()));
        // Page 4 fills the Galileo–UTC and GPS–Galileo values. Its leap second fields replace the
        // GPS ones: 18 becomes 19, week 137 becomes 200 and day 7 becomes 3.
        assertTrue(corrections.isGAUT && corrections.isGPGA);
        assertEquals(-20 * Math.pow(2, -30), corrections.GAUT_A_0, 0);
        assertEquals(5 * 3600, corrections.GAUT_t_0t);
        assertEquals(146, corrections.GAUT_WN_0t);
        // the Galileo leap seconds replace those of GPS
        assertEquals(19, corrections.LEAPSECONDS_Delta_t_LS);
        assertEquals(200, corrections.LEAPSECONDS_WN_LSF);
        assertEquals(3, corrections.LEAPSECONDS_DN);
        assertEquals(10 * 3600, corrections.GPGA_t_0G);
        assertEquals(60, corrections.GPGA_WN_0G);
    }

    @Test
    public void galileoFNavPagesDecodeIntoTheEphemerisAndClock() {
        GalileoNavigationF nav = new GalileoNavigationF();
        // sqrt(A) and eccentricity are built as scaled integers, so decoding must return them
        // within one unit of the scale.
        long sqrtA = Math.round(5440.6 * (1 << 19));
        long e = Math.round(0.0003 * Math.pow(2, 33));
        byte[] one = new Bits(240).set(12, 10, 77).set(22, 14, 600).set(36, 31, -4000).set(67, 21, 30)
                .set(94, 8, 107).set(143, 10, -6).set(153, 2, 1).set(155, 12, 1322).set(187, 1, 1).bytes();
        byte[] two = new Bits(240).set(6, 10, 77).set(16, 32, 1L << 30).set(48, 24, -300).set(72, 32, e)
                .set(104, 32, sqrtA).set(136, 32, -(1L << 29)).set(168, 14, 20).bytes();
        byte[] three = new Bits(240).set(6, 10, 77).set(16, 32, 1L << 29).set(48, 32, 1L << 28).set(80, 16, 9000)
                .set(96, 16, -50).set(112, 16, 60).set(128, 16, 5000).set(144, 16, -70).set(160, 14, 600).bytes();
        byte[] four = new Bits(240).set(6, 10, 77).set(16, 16, 8).set(32, 16, -9).bytes();
        // 1538 is the value of GnssNavigationMessage.TYPE_GAL_F; all four pages share issue of
        // data 77.
        nav.addNavigationMessage(Gnss.message(1538, 11, 1, 1, one));
        nav.addNavigationMessage(Gnss.message(1538, 11, 1, 2, two));
        // The failed zero page 3 and the all-zero I/NAV page 2 are both ignored; otherwise M_0,
        // i_0 and the other fields would decode as zero.
        nav.addNavigationMessage(parityFailed(Gnss.message(1538, 11, 1, 3, new byte[30])));
        nav.addNavigationMessage(Gnss.message(1538, 11, 1, 3, three));
        nav.addNavigationMessage(Gnss.message(1538, 11, 1, 4, four));
        nav.addNavigationMessage(Gnss.message(GnssNavigationMessage.TYPE_GAL_I, 11, 1, 2, new byte[30]));

        // Both t_0c and t_oe use 60-second units: 600 × 60 = 36000 s.
        assertEquals(36000, nav.t_0c, 0);
        assertEquals(-4000 * Math.pow(2, -34), nav.a_f0, 0);
        assertEquals(30 * Math.pow(2, -46), nav.a_f1, 0);
        assertEquals(107, nav.SISA, 0);
        assertEquals(-6 * Math.pow(2, -32), nav.BGDa, 0);
        assertEquals(1322, nav.WN, 0);
        // The two health bits set in page one combine into 8 + 32.
        assertEquals(8 + 32, nav.SVHealth, 0);
        // 2^30 × 2^−31 semicircles is 0.5, that is π/2; −2^29 and 2^29 give −π/4 and π/4.
        assertEquals(Math.PI / 2, nav.M_0, 1e-12);
        assertEquals(0.0003, nav.e, Math.pow(2, -33));
        assertEquals(5440.6, nav.sqrt_a, Math.pow(2, -19));
        assertEquals(-Math.PI / 4, nav.Omega_0, 1e-12);
        assertEquals(Math.PI / 4, nav.i_0, 1e-12);
        assertEquals(-70 * Math.pow(2, -5), nav.C_rs, 0);
        assertEquals(36000, nav.t_oe, 0);
        assertEquals(8 * Math.pow(2, -29), nav.C_ic, 0);
        assertEquals(-9 * Math.pow(2, -29), nav.C_is, 0);
    }
}
