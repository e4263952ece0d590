/*
 * Decodes ionosphere, time offset and leap second fields from raw GPS L1 C/A, GLONASS L1 C/A and
 * Galileo F/NAV navigation messages and keeps them in public fields for other code to read.
 * addNavigationMessage is the single entry point. It drops messages without a passed parity check,
 * then routes each one by type and submessage id to one of four readers. Each reader expands the
 * data bytes into a string of '0' and '1' characters, cuts fixed ranges from it, scales them and
 * sets the flag for the group it filled. Values persist across calls, so each field holds the most
 * recently decoded message, and the leap second group is written by both the GPS and the Galileo
 * readers.
 */
package com.eu.nsl.app.rinexcreationlibrary_v1;

import android.location.GnssNavigationMessage;

/**
 * Ionosphere, time system correction and leap second parameters decoded from
 * GPS L1 C/A, GLONASS L1 C/A and Galileo F/NAV navigation messages.
 */
public class IonosphericClockNavigation {

    // Control Booleans
    public boolean isGAL = false;
    /**
     * The flags start false, and each reader sets its own flag to true after filling the matching
     * fields. Nothing in this class resets them, so a true flag means the group was filled at
     * least once, and a false one means its fields still hold Java's default of zero.
     */
    public boolean isGPSA = false;
    public boolean isGPSB = false;
    public boolean isQZSA = false;
    public boolean isQZSB = false;
    public boolean isBDSA = false;
    public boolean isBDSB = false;
    public boolean isIRNA = false;
    public boolean isIRNB = false;
    public boolean isGAUT = false;
    public boolean isGPUT = false;
    public boolean isSBUT = false;
    public boolean isGLUT = false;
    public boolean isGPGA = false;
    public boolean isGLGP = false;
    public boolean isQZGP = false;
    public boolean isQZUT = false;
    public boolean isBDUT = false;
    public boolean isIRUT = false;
    public boolean isIRGP = false;
    public boolean isLEAPSECONDS = false;

    // GAL Params
    public double GAL_a_i0;
    public double GAL_a_i1;
    public double GAL_a_i2;

    // GPSA Params
    public double GPSA_alpha_0;
    public double GPSA_alpha_1;
    public double GPSA_alpha_2;
    public double GPSA_alpha_3;

    // GPSB Params
    public double GPSB_beta_0;
    public double GPSB_beta_1;
    public double GPSB_beta_2;
    public double GPSB_beta_3;

    // GPUT Params
    public double GPUT_A_0;
    public double GPUT_A_1;
    public int GPUT_t_ot;
    public int GPUT_WN_t;

    // LEAPSECONDS Params
    public int LEAPSECONDS_Delta_t_LS;
    public int LEAPSECONDS_WN_LSF;
    public int LEAPSECONDS_DN;
    public int LEAPSECONDS_Delta_t_LSF;


    // GPGA Params
    public double GPGA_A_0G;
    public double GPGA_A_1G;
    public int GPGA_t_0G;
    public int GPGA_WN_0G;

    // GLUT Params
    public double GLUT_tau_C;

    // GLGP Params
    public double GLGP_tau_GPS;

    // GAUT Params
    public double GAUT_A_0;
    public double GAUT_A_1;
    public int GAUT_t_0t;
    public int GAUT_WN_0t;



    /**
     * Routes one message to at most one reader: GPS needs message id 18 and submessage id 4,
     * GLONASS needs submessage id 5, and Galileo F/NAV needs submessage id 1 or 4. Every other
     * message returns without touching any field.
     */
    public void addNavigationMessage(GnssNavigationMessage event) {

        // Skip messages that did not pass the parity check
        if ((event.getStatus() & GnssNavigationMessage.STATUS_PARITY_PASSED) == 0) {
            // A status without the parity-passed bit, including a status of 0, leaves every field
            // and flag as it was.
            return ;
        }
        // GPS Ionosphere params & GPS Time params
        if (event.getType() == GnssNavigationMessage.TYPE_GPS_L1CA
                && event.getMessageId() == 18) {
            // Subframe Four - Page 18
            if (event.getSubmessageId() == 4) {
                // This code reads the Subframe 4 message for GPS data
                readSubframeFourPageEighteen(event);
            }
        }
        // GLO Time diff Params
        else if (event.getType() == GnssNavigationMessage.TYPE_GLO_L1CA) {
            if (event.getSubmessageId() == 5){
                readStringFive(event);
            }
        }
        // GAL F/NAV, whose page types 1 and 4 carry these parameters
        else if(event.getType() == GnssNavigationMessage.TYPE_GAL_F){
            if (event.getSubmessageId() == 1)  {
                readPageOneF(event);
            } else if (event.getSubmessageId() == 4){
                readPageFourF(event);
            }
        }
    }

    /**
     * Fills the GPSA, GPSB, GPUT and LEAPSECONDS groups from one message. The last range ends at
     * 278 and words yield 30 characters each, so the data needs at least 38 bytes. A shorter array
     * makes substring throw StringIndexOutOfBoundsException, and fields decoded before the failing
     * range keep their new values.
     */
    private void readSubframeFourPageEighteen(GnssNavigationMessage event) {

        StringBuilder rawMessage = new StringBuilder();

        byte[] rawMessageBytes = event.getData();

        // bytes array to string, the first byte of each 4-byte word keeps only its low 6 bits
        int count = -1;
        for (byte rawMessageByte : rawMessageBytes) {
            count++;
            // The & 0xFF makes the byte unsigned, and %8s with the space replacement left-pads it
            // to eight characters, so byte 5 becomes 00000101 while byte -1 becomes 11111111
            // rather than 32 ones.
            String eightBitString = String.format("%8s", Integer.toBinaryString(rawMessageByte & 0xFF)).replace(' ', '0');
            // Bytes 0, 4, 8 and so on open a word and lose their two top characters, so each
            // 4-byte word adds 30 characters. Offsets below count in these 30-character words:
            // offset 68 is character 8, from 0, of the third word.
            if (count % 4 == 0)
                eightBitString = eightBitString.substring(2, 8);
            rawMessage.append(eightBitString);
        }

        String rawGPSMessage = rawMessage.toString();

        GPSA_alpha_0 = Transformations.getTwosComplement(rawGPSMessage.substring(68, 76)) * Math.pow(2, -30);
        GPSA_alpha_1 = Transformations.getTwosComplement(rawGPSMessage.substring(76, 84)) * Math.pow(2, -27);
        GPSA_alpha_2 = Transformations.getTwosComplement(rawGPSMessage.substring(90, 98)) * Math.pow(2, -24);
        GPSA_alpha_3 = Transformations.getTwosComplement(rawGPSMessage.substring(98, 106)) * Math.pow(2, -24);

        isGPSA = true;

        // The beta scales are positive powers of two, so one raw step is worth 2048 for beta_0 and
        // 65536 for beta_2 and beta_3.
        GPSB_beta_0 = Transformations.getTwosComplement(rawGPSMessage.substring(106, 114)) * Math.pow(2, 11);
        GPSB_beta_1 = Transformations.getTwosComplement(rawGPSMessage.substring(120, 128)) * Math.pow(2, 14);
        GPSB_beta_2 = Transformations.getTwosComplement(rawGPSMessage.substring(128, 136)) * Math.pow(2, 16);
        GPSB_beta_3 = Transformations.getTwosComplement(rawGPSMessage.substring(136, 144)) * Math.pow(2, 16);

        isGPSB = true;

        // A_0 is 32 characters split over two words. The 24 from 180 to 203 and the 8 from 210 to
        // 217 are joined in that order, skipping the 6 characters from 204 to 209 that close the
        // seventh word.
        GPUT_A_0 = Transformations.getTwosComplement(rawGPSMessage.substring(180, 204)+rawGPSMessage.substring(210, 218)) * Math.pow(2, -30);
        GPUT_A_1 = Transformations.getTwosComplement(rawGPSMessage.substring(150, 174)) * Math.pow(2, -50);
        // The 8-bit value is unsigned and multiplied by 4096, so a raw 3 gives 12288. The int cast
        // of Math.pow(2, 12) is exact.
        GPUT_t_ot = Integer.parseInt(rawGPSMessage.substring(218, 226), 2) * (int) Math.pow(2, 12);
        GPUT_WN_t = Integer.parseInt(rawGPSMessage.substring(226, 234), 2);

        isGPUT = true;

        // Only Delta_t_LSF goes through the signed helper. The other three are parsed as unsigned
        // 8-bit values from 0 to 255. readPageFourF writes the same four fields, so whichever
        // reader ran last determines them.
        LEAPSECONDS_Delta_t_LS = Integer.parseInt(rawGPSMessage.substring(240, 248), 2);
        LEAPSECONDS_WN_LSF = Integer.parseInt(rawGPSMessage.substring(248, 256), 2);
        LEAPSECONDS_DN= Integer.parseInt(rawGPSMessage.substring(256, 264), 2);
        LEAPSECONDS_Delta_t_LSF = (int) Transformations.getTwosComplement(rawGPSMessage.substring(270, 278));

        isLEAPSECONDS = true;

    }

    /**
     * Keeps all eight characters of every byte, then only the first 85. The data must therefore
     * hold at least 11 bytes, or substring throws before any field changes.
     */
    private void readStringFive(GnssNavigationMessage event) {

        StringBuilder rawMessage = new StringBuilder();

        // get the array of bytes
        byte[] rawMessageByte = event.getData();
        // bytes array to string
        for (byte elem : rawMessageByte) {
            String eightBitString = String.format("%8s", Integer.toBinaryString(elem & 0xFF)).replace(' ', '0');
            rawMessage.append(eightBitString);
        }

        String rawData = rawMessage.substring(0, 85);

        // tau_C is a 32-character range scaled by 2^-31 and tau_GPS a 22-character range scaled by
        // 2^-30. Both are converted by Transformations.posNegConvert instead of the
        // getTwosComplement helper that the other readers use.
        GLUT_tau_C = Transformations.posNegConvert(rawData.substring(16, 48)) * Math.pow(2, -31);
        isGLUT = true;
        GLGP_tau_GPS  = Transformations.posNegConvert(rawData.substring(54, 76)) * Math.pow(2, -30);
        isGLGP = true;

    }

    /**
     * Galileo F/NAV pages come as plain bytes, most significant bit first, with the page type at
     * bit 0. The last field ends at bit 138, so at least 18 bytes are needed.
     */
    private void readPageOneF(GnssNavigationMessage event) {

        // Fewer than 15 bytes change nothing, since the first range already ends at 113. With 15
        // to 17 bytes, GAL_a_i0 is updated and the next range throws, leaving isGAL unchanged.
        StringBuilder rawMessage = new StringBuilder();

        byte[] rawMessageBytes = event.getData();

        // bytes array to string, every byte with all its 8 bits
        for (byte rawMessageByte : rawMessageBytes) {
            String eightBitString = String.format("%8s", Integer.toBinaryString(rawMessageByte & 0xFF)).replace(' ', '0');
            rawMessage.append(eightBitString);
        }

        String rawGALMessage = rawMessage.toString();

        // a_i0 is parsed as unsigned, while a_i1 and a_i2 go through the signed helper. All three
        // get the same 10^-22 factor after their power of two, so a raw a_i0 of 4 gives 4 × 0.25 ×
        // 10^-22 = 1 × 10^-22.
        GAL_a_i0 = Long.parseLong(rawGALMessage.substring(102, 113), 2) * Math.pow(2, -2) * Math.pow(10, -22);
        GAL_a_i1 = Transformations.getTwosComplement(rawGALMessage.substring(113, 124)) * Math.pow(2, -8) * Math.pow(10, -22);
        GAL_a_i2 = Transformations.getTwosComplement(rawGALMessage.substring(124, 138)) * Math.pow(2, -15) * Math.pow(10, -22);

        isGAL = true;
    }

    /**
     * Uses the same packing. Fields reach bit 189, so at least 24 bytes are needed.
     */
    private void readPageFourF(GnssNavigationMessage event) {

        // Fills three groups in the order GAUT, LEAPSECONDS, GPGA, setting each flag right after
        // its group. A page that covers some ranges but not all throws partway, leaving earlier
        // groups updated and later flags unchanged.
        StringBuilder rawMessage = new StringBuilder();

        byte[] rawMessageBytes = event.getData();

        // bytes array to string, every byte with all its 8 bits
        for (byte rawMessageByte : rawMessageBytes) {
            String eightBitString = String.format("%8s", Integer.toBinaryString(rawMessageByte & 0xFF)).replace(' ', '0');
            rawMessage.append(eightBitString);
        }

        String rawGALMessage = rawMessage.toString();

        GAUT_A_0 = Transformations.getTwosComplement(rawGALMessage.substring(48, 80)) * Math.pow(2, -30);
        GAUT_A_1 = Transformations.getTwosComplement(rawGALMessage.substring(80, 104)) * Math.pow(2, -50);
        // The 8-bit value is multiplied by 60 × 60, so a raw 2 gives 7200. GPGA_t_0G below uses
        // the same scaling.
        GAUT_t_0t = Integer.parseInt(rawGALMessage.substring(112, 120), 2) * 60 * 60;
        GAUT_WN_0t = Integer.parseInt(rawGALMessage.substring(120, 128), 2) ;

        isGAUT = true;

        // These four fields are also written by the GPS page 18 reader, so the last message of
        // either kind wins. DN here is only 3 characters wide, ranging from 0 to 7.
        LEAPSECONDS_Delta_t_LS = (int) Transformations.getTwosComplement(rawGALMessage.substring(104, 112));
        LEAPSECONDS_WN_LSF = Integer.parseInt(rawGALMessage.substring(128, 136), 2);
        LEAPSECONDS_DN = Integer.parseInt(rawGALMessage.substring(136, 139), 2);
        LEAPSECONDS_Delta_t_LSF = (int) Transformations.getTwosComplement(rawGALMessage.substring(139, 147));

        isLEAPSECONDS = true;

        // GPGA_t_0G, at 147, comes before A_0G and A_1G in the page even though it is assigned
        // after them. WN_0G is 6 characters wide, ranging from 0 to 63.
        GPGA_A_0G = Transformations.getTwosComplement(rawGALMessage.substring(155, 171)) * Math.pow(2, -35);
        GPGA_A_1G = Transformations.getTwosComplement(rawGALMessage.substring(171, 183)) * Math.pow(2, -51);
        GPGA_t_0G = Integer.parseInt(rawGALMessage.substring( 147, 155), 2) * 60 * 60;
        GPGA_WN_0G = Integer.parseInt(rawGALMessage.substring(183, 189), 2) ;

        isGPGA = true;

    }

}
