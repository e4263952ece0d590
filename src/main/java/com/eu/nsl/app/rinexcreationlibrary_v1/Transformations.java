/*
 * Static helpers that turn bit strings into signed integers, map GLONASS channel numbers to L1
 * frequencies through Constants tables, and map certain PRN values to small identifiers. None of
 * the methods keeps state between calls.
 */
package com.eu.nsl.app.rinexcreationlibrary_v1;

public class Transformations {

    private static final double flattening = 0.00335;
    private static final double earthRadius = 6.3781370e6;

    /**
     * A leading 1 marks a negative value: every bit is flipped, the result is parsed, one is added
     * and the sign is changed. Example: "1110" flips to "0001" = 1, and adding one and negating
     * gives -2.
     */
    public static long getTwosComplement(String binary) {
        long value = 0;
        if (binary.startsWith("1")) {
            String complement = binary.replace("0", " ").replace("1", "0").replace(" ", "1");
            value = (Long.parseLong(complement, 2) + 1) * -1;
        } else {
            value = Long.parseLong(binary, 2);
        }
        return value;
    }

    /**
     * Reads the string as sign and magnitude, where only the leading bit carries the sign.
     * Example: "1101" becomes "0101" = 5, giving -5.
     */
    public static long posNegConvert(String binary) {
        long value = 0;
        if (binary.startsWith("1")) {
            String replaced = binary.replaceFirst("1","0");
            value = Long.parseLong(replaced, 2) * -1;
        } else {
            value = Long.parseLong(binary, 2);
        }
        return value;
    }

    public static double fcnToFrequency(int fcn) {
        // The table is indexed by 6 - fcn, so fcn 6 reads entry 0 and lower channels read later
        // entries. The MHz value is scaled to Hz.
        double frequency = Constants.L1_FREQUENCY_MHz_GLONASS[6 - fcn] * Math.pow(10, 6);
        return frequency;
    }

    public static int osnToFCN(int osn) {
        // The table index is osn - 1, so osn starts at 1.
        int fcn = Constants.FCN_GLONASS[osn - 1];
        return fcn;
    }

    /**
     * Several PRN values share each result from 1 to 4. Any value not listed returns 0.
     */
    public static int qPrnToSvid(int qPrn) {
        int svid;

        switch (qPrn) {
            case 193: case 183: svid = 1; break;
            case 194: case 184: case 196: svid = 2; break;
            case 199: case 189: case 197: case 187: svid = 3; break;
            case 195: case 185: case 200: svid = 4; break;
            default: svid = 0; break;
        }
        return svid;
    }

}
