package com.eu.nsl.app.rinexcreationlibrary_v1;

import android.location.GnssNavigationMessage;

/**
 * Class GpsNavigation stores all values taken from decoding navigation message in GnssNavigationMessage.
 * In addNavigationMessage(), called for each message, subframes one to three are decoded and,
 * once all three carry the same issue of data, an "epoch" is determined.
 *
 * List of readable variables is in the GpsNavigation class
 *
 */
public class GpsNavigation {

    public boolean readyToPrint = false; //!< flag raised when a complete set of subframes has arrived
    public boolean isPrinted = false; //!<flag raised when the set of variables for one satellite is fully written to *.N file
    /**
     * The three IODs start as distinct short strings that never equal an 8-bit field. No set is
     * ready until each subframe has been decoded at least once.
     */
    private String IOD_one = "0"; //!< issue of data from subframe one
    private String IOD_two = "1"; //!< issue of data from subframe two
    private String IOD_three = "2"; //!< issue of data from subframe three
    public double WN; //!< week number
    public double URA; //!< User range accuracy
    public double SVHealth; //!< Status of satellite vehicle
    public double IODC; //!< Issue of data - clock, used as a maintenance of set for different satellites
    public double T_GD = 0.0; //!< Time delay for L1-L2 signal clock correction [s]
    public double TTOM; //!< Transmission time of message in seconds of week
    public double a_f0, a_f1, a_f2; //!< First three polynomial coefficients for clock correction
    public double IODE; //!< Issue of data - ephemeris, used as a maintenance of set for different satellites
    public double C_rs, Delta_n; //!< Model coefficients
    public double M_0; //!< Mean anomaly at epoch
    public double C_uc; //!< Model coefficients
    public double e; //!< Eccentricity
    public double C_us; //!< Model coefficients
    public double sqrt_a; //!< Square root of semi-major axis
    public double t_oe; //!< Epoch time
    public double C_ic; //!< Model coefficients
    public double Omega_0; //!< Longitude of acending node or right acension
    public double C_is; //!< Model coefficients
    public double i_0; //!< Inclination of the satellite
    public double C_rc; //!< Model coefficients
    public double omega; //!< Argument of perigee
    public double Omega_dot; //!< Right acension differenace
    public double i_dot; //!< Rate of inclination of the satellite
    public double FI; //!< not decoded from the subframes
    public double[] epoch = new double[6];

    /**
      * Public constructor of the class, creates an empty object.
      *
      */
    public GpsNavigation(){
    }

    /**
      * Proccesses the navigation messages. First it is checked if status of parity is on,
      * then in can be determined what subframe has arrived. After subframeOne(), subframeTwo() or
      * subframeThree() it is checked that all three messages are from the same satellite.
      * If so the readyToPrint is raised.
      *
      * @param message - arrived Navigation messages as GnssNavigationMessage
      */
    public void addNavigationMessage(GnssNavigationMessage message){

        // Messages that fail parity are skipped entirely, leaving stored values and IODs
        // untouched.
        if ((message.getStatus() & GnssNavigationMessage.STATUS_PARITY_PASSED) == 0) {
            return;
        }

        // Other submessage IDs decode nothing but still reach the IOD checks below.
        if (message.getSubmessageId() == 1) {
            subframeOne(message);
        } else if (message.getSubmessageId() == 2) {
            subframeTwo(message);
        } else if (message.getSubmessageId() == 3) {
            subframeThree(message);
        }

        // After a set has been written, any IOD change clears both flags so the next matching set
        // is reported again.
        if (isPrinted && (!IOD_one.equals(IOD_two) || !IOD_one.equals(IOD_three))){
            readyToPrint = false;
            isPrinted = false;
        }

        // While isPrinted stays set, matching IODs do nothing, so each set is reported only once.
        if (IOD_one.equals(IOD_two)  && IOD_one.equals(IOD_three) && !isPrinted) {

            epoch = tow2timenano(WN,t_oe);
            readyToPrint = true;
        }
    }

    private void subframeOne(GnssNavigationMessage message) {

        StringBuilder bits = new StringBuilder(); //!< Full message with aligned bits
        int index = -1;

        for (byte b: message.getData()){ //!< Cages of 32 bits in full message
            index++;
            // Masking with 0xFF turns a negative byte such as -64 into 192, so the string has 8
            // digits rather than a sign-extended 32-bit one.
            String binary = String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0');
            // Each 4-byte word keeps its low 30 bits, so word n starts at 30*n (third word at 60,
            // tenth at 270). The last 6 bits of each word are parity.
            if (index%4 == 0){ //!< dropping the two leading pad bits of every word (4 bytes)
                binary = binary.substring(2,8);
            }
            bits.append(binary);
        }

        String bin_message = bits.toString();

        int da; //!< data bits

        // Subframe one words
        da = 60; //!< third word beginning

        // The 10-bit week gets 2048 added, e.g. 200 becomes 2248.
        WN = Long.parseLong(bin_message.substring(da,da+=10),2)+2048; //!< Full week number (one rollover added)

        da = 72; //!< URA index follows the two L2 code bits
        int ura_floor = Integer.parseInt(bin_message.substring(da,da+=4),2);
        if (ura_floor <6){
            // 2^(1+n/2) rounded to a tenth, e.g. index 3 gives 2^2.5 = 5.7 and index 4 gives 8.0.
            // From 6 up the value is 2^(n-2), e.g. 6 gives 16.
            URA = Math.round(10*Math.pow(2,ura_floor/2.0+1))/10.0;
        } else {
            URA = Math.pow(2,ura_floor-2);
        }

        //!TODO: UPDATE SVHealth in subframeOne
        SVHealth = Integer.parseInt(bin_message.substring(da,da+=6),2); //!< six health bits

        da = 196; //!< T_GD position in the seventh word

        T_GD = Transformations.getTwosComplement(bin_message.substring(da,da+=8))*Math.pow(2,-31); //!< 8 bits
        // IODC joins two high bits from the third word with eight low bits from the eighth word.
        // Those eight bits alone are compared with the IODE of subframes two and three.
        IODC = Long.parseLong(bin_message.substring(82,84)+bin_message.substring(210,210+8),2);

        da = 30;

        // The 17-bit count is in 6 s units (4*1.5), e.g. 1000 gives 6000 s.
        TTOM = Long.parseLong(bin_message.substring(da,da+=17),2)*4*1.5; //!< First element of one epoch


        //!TODO: probably not needed
        da = 218;
        double t_oc = Long.parseLong(bin_message.substring(da,da+=16),2)*Math.pow(2,4); //!< clock reference time, not stored


        da = 240; //!< beggining of ninth word

        // Scale factors 2^-55, 2^-43 and 2^-31 give the clock terms in s/s^2, s/s and s.
        a_f2 =  Transformations.getTwosComplement(bin_message.substring(da,da+=8))*Math.pow(2,-55);

        a_f1 =  Transformations.getTwosComplement(bin_message.substring(da,da+=16))*Math.pow(2,-43);

        da = 270; //!< beggining of tenth word
        a_f0 =  Transformations.getTwosComplement(bin_message.substring(da,da+22))*Math.pow(2,-31);

        IOD_one = bin_message.substring(210,210+8);
    }

    private void subframeTwo(GnssNavigationMessage message){

        StringBuilder bits = new StringBuilder(); //!< Full message with aligned bits
        int index = -1;

        for (byte b: message.getData()){ //!< Cages of 32 bits in full message
            index++;
            String binary = String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0');
            if (index%4 == 0){ //!< dropping the two leading pad bits of every word (4 bytes)
                binary = binary.substring(2,8);
            }
            bits.append(binary);
        }

        String bin_message = bits.toString();

        int da; //!< data bits

        da = 60; //!< third word beginning

        IODE = Long.parseLong(bin_message.substring(da,da+=8),2); //!< 8 bits

        C_rs = Transformations.getTwosComplement(bin_message.substring(da,da+=16))*Math.pow(2,-5); //!< 16 bits

        // Multiplying by Math.PI turns semicircle units into radians for the angle terms.
        da = 90; //!< fourth word beginning

        //!TODO: TEST IF RADIAN
        Delta_n = Transformations.getTwosComplement(bin_message.substring(da,da+=16))*Math.pow(2,-43)*Math.PI; //!< 16 bits

        //!TODO: TEST IF RADIAN
        M_0 = Transformations.getTwosComplement(bin_message.substring(106,114)+bin_message.substring(120,144))*Math.pow(2,-31)*Math.PI; //!< 32 bits split over two words

        da = 150;
        C_uc = Transformations.getTwosComplement(bin_message.substring(da,da+=16))*Math.pow(2,-29); //!< 16 bits

        // e and sqrt_a are unsigned, so they use parseLong rather than two's complement. Like M_0
        // they skip the 6 parity bits between words, e.g. 166-173 then 180-203.
        e = Long.parseLong(bin_message.substring(166,174)+bin_message.substring(180,204),2)*Math.pow(2,-33); //!< 32 bits split over two words

        da = 210;
        C_us = Transformations.getTwosComplement(bin_message.substring(da,da+=16))*Math.pow(2,-29); //!< 16 bits

        sqrt_a = Long.parseLong(bin_message.substring(226,234)+bin_message.substring(240,264),2)*Math.pow(2,-19); //!< 32 bits split over two words

        da = 270;
        // t_oe is in 16 s units, e.g. 225 gives 3600 s. It also sets the epoch in
        // addNavigationMessage.
        t_oe = Long.parseLong(bin_message.substring(da,da+=16),2)* Math.pow(2,4); //!< 16 bits

        // IOD_two is the IODE just read, kept as its bit string for the match check.
        IOD_two = bin_message.substring(60,68);
    }

    private void subframeThree(GnssNavigationMessage message){

        StringBuilder bits = new StringBuilder(); //!< Full message with aligned bits
        int index = -1;

        for (byte b: message.getData()){ //!< Cages of 32 bits in full message
            index++;
            String binary = String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0');
            if (index%4 == 0){ //!< dropping the two leading pad bits of every word (4 bytes)
                binary = binary.substring(2,8);
            }
            bits.append(binary);
        }

        String bin_message = bits.toString();

        int da; //!< data bits

        da = 60; //!< third word beginning

        C_ic = Transformations.getTwosComplement(bin_message.substring(da,da+=16))*Math.pow(2,-29); //!< 16 bits

        Omega_0 = Transformations.getTwosComplement(bin_message.substring(76,84)+bin_message.substring(90,114))*Math.pow(2,-31)*Math.PI; //!< 32 bits split over two words

        da = 120;
        C_is = Transformations.getTwosComplement(bin_message.substring(da,da+=16))*Math.pow(2,-29); //!< 16 bits

        i_0 = Transformations.getTwosComplement(bin_message.substring(136,144)+bin_message.substring(150,174))*Math.pow(2,-31)*Math.PI; //!< 32 bits split over two words

        da = 180;
        C_rc = Transformations.getTwosComplement(bin_message.substring(da,da+=16))*Math.pow(2,-5); //!< 16 bits

        omega = Transformations.getTwosComplement(bin_message.substring(196,204)+bin_message.substring(210,234))*Math.pow(2,-31)*Math.PI; //!< 32 bits split over two words

        da = 240;
        Omega_dot = Transformations.getTwosComplement(bin_message.substring(da,da+=24))*Math.pow(2,-43)*Math.PI; //!< 24 bits

        da = 270;
        // This IODE overwrites the one from subframe two. IOD_three keeps the same eight bits for
        // the match check.
        IODE = Long.parseLong(bin_message.substring(da,da+=8),2); //!< 8 bits

        i_dot = Transformations.getTwosComplement(bin_message.substring(da,da+=14))*Math.pow(2,-43)*Math.PI; //!< 14 bits

        IOD_three = bin_message.substring(270,270+8);
    }

    /**
     * Week number and t_oe in seconds become nanoseconds since the GPS start epoch, e.g. WN 2248
     * and t_oe 3600 give 2248*6.048E14 + 3.6E12 ns.
     */
    private double[] tow2timenano(double wn, double toe) {
        return TimeConversions.nanoseconds2epoch(wn*Constants.NUMBER_NANO_SECONDS_WEEK+toe*1E09,Constants.GPS_START_EPOCH, true);
    }

}
