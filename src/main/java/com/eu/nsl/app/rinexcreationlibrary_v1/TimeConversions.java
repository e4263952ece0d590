/*
 * Adds a span of nanoseconds to a calendar epoch held as a six-element array of year, month, day,
 * hour, minute and second, and returns the result as a new array in the same order. It strips
 * whole units from the largest down, first years, then months, days, hours and minutes, carrying
 * into the larger fields at each month or year end. The remainder, a minute or less, becomes
 * fractional seconds. A single carry step then handles a second of 60 or more. With inLeapSecond
 * set, that carry uses a lower threshold and the second is rounded to a whole number. The input
 * array is only read.
 */
package com.eu.nsl.app.rinexcreationlibrary_v1;

public final class TimeConversions {

    /**
     * Precondition: epoch holds at least six entries, with month 1 to 12 and day valid for that
     * month. A span of zero or less skips every loop and only adds to the seconds, so the epoch
     * comes back unchanged apart from the seconds step.
     */
    public static double[] nanoseconds2epoch(double nanoseconds, double[] epoch, boolean inLeapSecond) {

        double year = epoch[0];
        double month = epoch[1];
        double day = epoch[2];
        double hour = epoch[3];
        double minute = epoch[4];
        double second = epoch[5];

        // Each loop strips whole units only while strictly more than one unit remains, so an exact
        // multiple falls through to the smaller units. A leap year here is any year divisible by 4; the year counts whose February the
        // step crosses, this one before March and the next one from March on. 29 February has no
        // same day a year on, so from it the days are counted below.
        while (nanoseconds > Constants.NUMBER_NANO_SECONDS_YEAR_LEAP && !(month == 2 && day == 29)) {
            // Example: from 10 March 2019 the year checked is 2020, so 366 days are removed. From
            // 10 January 2019 it is 2019 itself, so 365 days are removed.
            if ((month > 2 ? year + 1 : year) % 4 == 0) {
                //leap year
                nanoseconds = nanoseconds - Constants.NUMBER_NANO_SECONDS_YEAR_LEAP;
                year += 1;
            } else {
                //normal year
                nanoseconds = nanoseconds - Constants.NUMBER_NANO_SECONDS_YEAR;
                year += 1;
            }
        }
        // Month lengths in seconds: 2678400 is 31 days, 2592000 is 30, 2505600 is 29 and 2419200
        // is 28. This loop runs only while more than 31 days remain, and only from a day that
        // every month has; later days are counted one by one below.
        while (nanoseconds > 2678400 * 1e9 && day <= 28) {
            // April, June, September and November each cost 30 days, and the month advances
            // without any year change.
            if (month == 4 || month == 6 || month == 9 || month == 11) {
                nanoseconds = nanoseconds - 2592000 * 1e9;
                month += 1;
            } else if (month == 2 && year % 4 == 0) {
                nanoseconds = nanoseconds - 2505600 * 1e9;
                month += 1;
            } else if (month == 2) {
                nanoseconds = nanoseconds - 2419200 * 1e9;
                month += 1;
            } else if (month == 12) {
                nanoseconds = nanoseconds - 2678400 * 1e9;
                year += 1;
                month = 1;
            } else {
                nanoseconds = nanoseconds - 2678400 * 1e9;
                month += 1;
            }
        }

        // The day is incremented first and then checked against the month's length, so overflowing
        // gives day 1 of the next month. Example: 28 February 2019 plus one day gives day 29,
        // which is more than 28 in a non-leap year, so the result is 1 March. A span of exactly
        // one day fails the strict test and is left to the hour loop.
        while (nanoseconds > Constants.NUMBER_NANO_SECONDS_DAY) {
            nanoseconds = nanoseconds - Constants.NUMBER_NANO_SECONDS_DAY;
            day += 1;
            if (day > 29 && month == 2 && year % 4 == 0) {
                day = 1;
                month += 1;
            } else if (day > 28 && month == 2 && year % 4 != 0) {
                day = 1;
                month += 1;
            } else if (day > 30 && (month == 4 || month == 6 || month == 9 || month == 11)) {
                day = 1;
                month += 1;
            } else if (day > 31 && month == 12) {
                day = 1;
                month = 1;
                year += 1;
            } else if (day > 31) {
                day = 1;
                month += 1;
            }
        }

        // Unlike the day loop, the month-end checks here test the current day before it moves.
        // Example: 23:00 on 30 April plus one hour makes the hour 24 with day 30 and month 4, so
        // the result is 00:00 on 1 May. Any other day takes the last branch and only the day
        // advances.
        while (nanoseconds > 3600 * 1e9) {
            nanoseconds = nanoseconds - 3600 * 1e9;
            hour += 1;
            if (hour > 23 && day == 29 && month == 2 && year % 4 == 0) {
                hour = 0;
                day = 1;
                month += 1;
            } else if (hour > 23 && day == 28 && month == 2 && year % 4 != 0) {
                hour = 0;
                day = 1;
                month += 1;
            } else if (hour > 23 && day == 30 && (month == 4 || month == 6 || month == 9 || month == 11)) {
                hour = 0;
                day = 1;
                month += 1;
            } else if (hour > 23 && day == 31 && month == 12) {
                hour = 0;
                day = 1;
                month = 1;
                year += 1;
            } else if (hour > 23 && day == 31) {
                hour = 0;
                day = 1;
                month += 1;
            } else if (hour > 23) {
                hour = 0;
                day += 1;
            }
        }

        // A minute overflow reaches the day and month only when the hour is already 23. Otherwise
        // the last branch just advances the hour.
        while (nanoseconds > 60 * 1e9) {
            nanoseconds = nanoseconds - 60 * 1e9;
            minute += 1;
            if (minute > 59 && hour == 23 && day == 29 && month == 2 && year % 4 == 0) {
                minute = 0;
                hour = 0;
                day = 1;
                month += 1;
            } else if (minute > 59 && hour == 23 && day == 28 && month == 2 && year % 4 != 0) {
                minute = 0;
                hour = 0;
                day = 1;
                month += 1;
            } else if (minute > 59 && hour == 23 && day == 30 && (month == 4 || month == 6 || month == 9 || month == 11)) {
                minute = 0;
                hour = 0;
                day = 1;
                month += 1;
            } else if (minute > 59 && hour == 23 && day == 31 && month == 12) {
                minute = 0;
                hour = 0;
                day = 1;
                month = 1;
                year += 1;
            } else if (minute > 59 && hour == 23 && day == 31) {
                minute = 0;
                hour = 0;
                day = 1;
                month += 1;
            } else if (minute > 59 && hour == 23) {
                minute = 0;
                hour = 0;
                day += 1;
            } else if (minute > 59) {
                minute = 0;
                hour += 1;
            }
        }

        // The strict loop tests leave at most 60 s here. A starting second below 60 therefore
        // needs at most one carry below.
        second = second + nanoseconds/1e9;

        // Each branch takes 60 from the seconds and advances the minute. It carries further up
        // only when the minute, hour and day are all at their limits, matching the cascade used in
        // the loops above.
        if (!inLeapSecond) {
            if (second >= 60 && minute == 59 && hour == 23 && day == 29 && month == 2 && year % 4 == 0) {
                second = second - 60;
                minute = 0;
                hour = 0;
                day = 1;
                month += 1;
            } else if (second >= 60 && minute == 59 && hour == 23 && day == 28 && month == 2 && year % 4 != 0) {
                second = second - 60;
                minute = 0;
                hour = 0;
                day = 1;
                month += 1;
            } else if (second >= 60 && minute == 59 && hour == 23 && day == 30 && (month == 4 || month == 6 || month == 9 || month == 11)) {
                second = second - 60;
                minute = 0;
                hour = 0;
                day = 1;
                month += 1;
            } else if (second >= 60 && minute == 59 && hour == 23 && day == 31 && month == 12) {
                second = second - 60;
                minute = 0;
                hour = 0;
                day = 1;
                month = 1;
                year += 1;
            } else if (second >= 60 && minute == 59 && hour == 23 && day == 31) {
                second = second - 60;
                minute = 0;
                hour = 0;
                day = 1;
                month += 1;
            } else if (second >= 60 && minute == 59 && hour == 23) {
                second = second - 60;
                minute = 0;
                hour = 0;
                day += 1;
            } else if (second >= 60 && minute == 59) {
                second = second - 60;
                minute = 0;
                hour += 1;
            } else if (second >= 60) {
                second = second - 60;
                minute += 1;
            }
        } else {
            // During a leap second, the result is rounded to a whole second, so the carry fires
            // for any value that rounds to 60.
            if (second >= 59.5 && minute == 59 && hour == 23 && day == 29 && month == 2 && year % 4 == 0) {
                second = second - 60;
                minute = 0;
                hour = 0;
                day = 1;
                month += 1;
            } else if (second >= 59.5 && minute == 59 && hour == 23 && day == 28 && month == 2 && year % 4 != 0) {
                second = second - 60;
                minute = 0;
                hour = 0;
                day = 1;
                month += 1;
            } else if (second >= 59.5 && minute == 59 && hour == 23 && day == 30 && (month == 4 || month == 6 || month == 9 || month == 11)) {
                second = second - 60;
                minute = 0;
                hour = 0;
                day = 1;
                month += 1;
            } else if (second >= 59.5 && minute == 59 && hour == 23 && day == 31 && month == 12) {
                second = second - 60;
                minute = 0;
                hour = 0;
                day = 1;
                month = 1;
                year += 1;
            } else if (second >= 59.5 && minute == 59 && hour == 23 && day == 31) {
                second = second - 60;
                minute = 0;
                hour = 0;
                day = 1;
                month += 1;
            } else if (second >= 59.5 && minute == 59 && hour == 23) {
                second = second - 60;
                minute = 0;
                hour = 0;
                day += 1;
            } else if (second >= 59.5 && minute == 59) {
                second = second - 60;
                minute = 0;
                hour += 1;
            } else if (second >= 59.5) {
                second = second - 60;
                minute += 1;
            }
            // Math.round returns a long, which is widened back to double. Example: 59.6 s becomes
            // -0.4 after the carry, and that rounds to 0.
            second = Math.round(second);
        }

        // The order matches the input epoch, so the result can be passed back in as the epoch of a
        // later call.
        double[] date = new double[]{year, month, day, hour, minute, second};
        return date;
    }

}
