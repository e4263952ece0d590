/*
 * Checks TimeConversions.nanoseconds2epoch, which adds a nanosecond count to a start epoch of
 * year, month, day, hour, minute and second. The expected dates come from java.time, across month,
 * year and leap-year ends. Its last argument rounds the seconds, and a second that rounds to 60
 * carries upward. The bit-field and GLONASS channel helpers of Transformations are checked against
 * fixed values.
 */
package com.eu.nsl.app.rinexcreationlibrary_v1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.eu.nsl.app.rinexON.Gnss;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDateTime;

@RunWith(RobolectricTestRunner.class)
public class TimeTest {

    /** Every day from 2023 to 2028 at noon, and around midnight, comes back as that date. */
    @Test
    public void gpsTimeBecomesTheDateAcrossMonthYearAndLeapYearEnds() {
        // Each day from 2023 through 2028 is tried at noon and at 23:59:30. This hits every month
        // and year rollover and 29 February of 2024 and 2028.
        for (LocalDateTime day = LocalDateTime.of(2023, 1, 1, 12, 0); day.getYear() < 2029; day = day.plusDays(1)) {
            for (LocalDateTime time : new LocalDateTime[]{day, day.withHour(23).withMinute(59).withSecond(30)}) {
                // Gnss.gpsTime counts from the GPS start, so converting back from
                // Constants.GPS_START_EPOCH without rounding must give the same date and time.
                double[] epoch = TimeConversions.nanoseconds2epoch(Gnss.gpsTime(time.getYear(), time.getMonthValue(),
                        time.getDayOfMonth(), time.getHour(), time.getMinute(), time.getSecond()), Constants.GPS_START_EPOCH, false);
                assertArrayEquals(time.toString(), new double[]{time.getYear(), time.getMonthValue(), time.getDayOfMonth(),
                        time.getHour(), time.getMinute(), time.getSecond()}, epoch, 1e-6);
            }
        }
    }

    /** Forty and four hundred days on from the 15th and from the last day of each month. */
    @Test
    public void longDurationsFromAnyStartDayEndOnTheRightDate() {
        for (LocalDateTime month = LocalDateTime.of(2023, 1, 15, 6, 0); month.getYear() < 2026; month = month.plusMonths(1)) {
            for (LocalDateTime start : new LocalDateTime[]{month, month.withDayOfMonth(month.toLocalDate().lengthOfMonth())}) {
                for (int days : new int[]{40, 400}) {
                    LocalDateTime end = start.plusDays(days).plusHours(3);
                    // The duration is built in double nanoseconds. For example, 400 days and 3
                    // hours is (34,560,000 + 10,800) × 1e9. The start's minute and second are
                    // zero.
                    double[] epoch = TimeConversions.nanoseconds2epoch((days * 86400.0 + 3 * 3600) * 1e9, new double[]{start.getYear(),
                            start.getMonthValue(), start.getDayOfMonth(), start.getHour(), 0, 0}, false);
                    assertArrayEquals(start + " + " + days, new double[]{end.getYear(), end.getMonthValue(), end.getDayOfMonth(),
                            end.getHour(), 0, 0}, epoch, 1e-6);
                }
            }
        }
    }

    @Test
    public void inALeapSecondTheSecondsAbove59CarryAndAreRounded() {
        double[] start = {2016, 12, 31, 0, 0, 0};
        double ns = (23 * 3600 + 59 * 60 + 59.6) * 1e9;
        assertArrayEquals(new double[]{2016, 12, 31, 23, 59, 59.6}, TimeConversions.nanoseconds2epoch(ns, start, false), 1e-6);
        // With rounding, 59.6 s becomes 60 and carries through minute, hour, day, month and year
        // to 2017-01-01 00:00:00. At 0.2 s less, 59.4 s rounds down to 59.
        assertArrayEquals(new double[]{2017, 1, 1, 0, 0, 0}, TimeConversions.nanoseconds2epoch(ns, start, true), 0);
        assertArrayEquals(new double[]{2016, 12, 31, 23, 59, 59}, TimeConversions.nanoseconds2epoch(ns - 0.2e9, start, true), 0);
        // 36012.6 s is 10 h 0 min 12.6 s, which rounds up to 13 s.
        assertArrayEquals(new double[]{2016, 12, 31, 10, 0, 13}, TimeConversions.nanoseconds2epoch(36012.6e9, start, true), 0);
    }

    @Test
    public void bitFieldsAndGlonassFrequencies() {
        // These are two's complement values of 4-bit strings: 1110 is −2. posNegConvert reads the
        // first bit as a sign on the rest, so 1011 is −3.
        assertEquals(-2, Transformations.getTwosComplement("1110"));
        assertEquals(6, Transformations.getTwosComplement("0110"));
        assertEquals(-3, Transformations.posNegConvert("1011"));
        assertEquals(3, Transformations.posNegConvert("0011"));
        // The GLONASS L1 frequency is 1602 MHz plus 0.5625 MHz per channel number: 6 gives
        // 1605.375 MHz and −7 gives 1598.0625 MHz.
        assertEquals(1602.0e6, Transformations.fcnToFrequency(0), 0);
        assertEquals(1605.375e6, Transformations.fcnToFrequency(6), 0);
        assertEquals(1598.0625e6, Transformations.fcnToFrequency(-7), 0);
        assertEquals(-4, Transformations.osnToFCN(2));
        // QZSS PRN 193 maps to svid 1 and 200 to svid 4. PRN 150 is outside that range and gives
        // 0.
        assertEquals(1, Transformations.qPrnToSvid(193));
        assertEquals(4, Transformations.qPrnToSvid(200));
        assertEquals(0, Transformations.qPrnToSvid(150));
    }
}
