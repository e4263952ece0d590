package com.eu.nsl.app.rinexcreationlibrary_v1;

import android.location.GnssNavigationMessage;

/**
 * Collects Galileo F/NAV pages one at a time into broadcast ephemeris and clock fields. Each page
 * overwrites only its own fields, so the values can mix pages from different issues of data.
 */
public class GalileoNavigationF {

    /*** Broadcast Galileo Orbits Set - 3 ***/
    /* 													Units  IDs  <br>
     * M_0     = Mean Anomaly at Time for t_oe											(Radians)  *<br>
     * Delta_n = Mean Motion Difference from the computed value 						(Radians)  *<br>
     * e       = Eccentricity 																(na)  ** <br>
     * sqrt_a  = Square Root of the Semi-Major Axis 						 	 (Meters^(1/2))  ** <br>
     * t_oe    = Reference Time													 		   (sec)  ** <br>
     *********************************************************************************************/
    /*   
     * Omega_0 = Right Ascension of Node										    (Radians)  *	<br>
     * Omega_dot = Rate of Right Ascension										(Radians/Sec)  * <br>
     * omega   = Argument of Perigee 											(Radians)  *	<br>
     * i_0     = Inclination Angle                                              (Radians)  *	<br>
     * i_dot   = Rate of Inclination Angle                                      (Radians)  *	<br>
     * C_rc    = The amplitude cosine harmonic correction term to the 			(meters)   **  	<br>
     * 					                         orbit radius	                  												<br>
     * C_rs    = The amplitude sine harmonic correction term to the             (meters)   *	**	<br>
     * 				 							 orbit radius	                 												<br>
     * 																																<br>
     * C_uc    = The amplitude cosine harmonic correction to the 				(radians)  *		<br>
     * 							argument of latitude	                        												<br>
     * C_us    = The amplitude sine harmonic correction to the 					(radians)  * 		<br>
     * 							argument of latitude                            												<br>
     * 																																<br>
     * C_ic    = The amplitude cosine harmonic correction to the  				(radians)  *		<br>
     * 							argument of inclination                                                                             <br>
     * C_is    = The amplitude sine harmonic correction to the 					(radians)  *		<br>
     * 							 argument of inclination 																			<br>
     */
    /***  Units  ID code  ****/
    public double M_0;      // Radians     *
    public double Delta_n;  // Radians     *
    public double e;        // na          **
    public double sqrt_a;   // Meters^0.5  **
    public double t_oe;     // Time        **
    public double Omega_0;  // Radians     *
    public double Omega_dot; // Radians/Sec *
    public double omega;    // Radians     *
    public double i_0;      // Radians     *
    public double i_dot;    // Radians/Sec *
    public double C_rc;     // Meters      **
    public double C_rs;     // Meters      **
    public double C_uc;     // Radians     *
    public double C_us;     // Radians     *
    public double C_ic;     // Radians     **
    public double C_is;     // Radians     **

    /**
     * Each page keeps its own issue-of-data copy. The four copies start at the distinct values 0
     * to 3.
     */
    private double IOD_nav_one = 0.0;   // IODnav
    private double IOD_nav_two = 1.0;   // IODnav
    private double IOD_nav_three = 2.0; // IODnav
    private double IOD_nav_four = 3.0;  // IODnav
    public double IODnav;

    /*** Broadcast Galileo Orbits Set - 4 *******/
    /*          												Units  IDs 	<br>
     * SVHealth   = Health  ** 									(na)  <br>
     * data_health = Data Health								(na)  <br>
     * BNavDVS  = Data Validity Status								  <br>
     * BGDa      = Differential Group Delay e_5a/e_1 Term 	(sec)  **  <br>
     *******************************************************************************************/
    /***  Units  ID code  ****/
    public double WN; //        ** <br>
    public double a_f0; //      ** <br>
    public double a_f1; //      ** <br>
    public double a_f2; //      ** <br>
    public double TTOM;
    public double t_0c;
    public double SVHealth; //  ** <br>
    public double data_sources; // ** <br>
    public double SISA; //      ** use this for URA term
    public double BGDa; //      ** <br>

    /** Ready to be printed? */
    public boolean readyToPrint = false;

    /** Has been printed? */
    public boolean isPrinted = false;

    public double[] epoch = new double[6];

	/**
	 * Any other type or submessage is ignored without error.
	 */
	public void addNavigationMessage(GnssNavigationMessage message) {

        // If Message is not ready, exit the method
        if ( (message.getStatus() & GnssNavigationMessage.STATUS_PARITY_PASSED) == 0) {                
            return;
        }

        // Page 1  F/NAV message submessageID == 1
        if (message.getType() == GnssNavigationMessage.TYPE_GAL_F && message.getSubmessageId() == 1) {
            pageOneF(message);
        }
        // Page 2  F/NAV message submessageID == 2
        else if (message.getType() == GnssNavigationMessage.TYPE_GAL_F && message.getSubmessageId() == 2) {
            pageTwoF(message);
        }
        // Page 3  F/NAV message submessageID == 3
        else if (message.getType() == GnssNavigationMessage.TYPE_GAL_F && message.getSubmessageId() == 3) {
            pageThreeF(message);
        }
        // Page 4  F/NAV message submessageID == 4    
        else if (message.getType() == GnssNavigationMessage.TYPE_GAL_F && message.getSubmessageId() == 4) {
            pageFourF(message);
        }
	}

    private void pageOneF(GnssNavigationMessage message) {
        StringBuilder sb = new StringBuilder();
        byte[] gnssData = message.getData();
        for (byte b : gnssData) {
            // Masking with 0xFF stops a negative byte from sign-extending. The padding keeps
            // leading zeros, e.g. byte 5 gives "00000101".
            String s = String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0');

            sb.append(s);
        }

        // The platform packs the 238 bits of a page into 30 bytes, most significant bit first, so
        // the offsets below index the bytes' bits in order, from the page type at bit 0. A payload
        // too short for an offset makes substring throw.
        String data = sb.toString();

        // Substring end indices are exclusive, so "bits 12-22" is a 10-bit field.
        IOD_nav_one = Long.parseLong(data.substring(12, 22),2);      // IODnav    @ bits 12-22
        // The field counts 60-second units, e.g. a raw value of 10 gives 600 s.
        t_0c      = Long.parseLong(data.substring(22, 36),2)*60;   // t_0c      @ bits 22-36
        // Signed field scaled by 2^-34, so a raw value of 1 is about 5.8e-11 s.
        a_f0      = Transformations.getTwosComplement(data.substring(36, 67))*Math.pow(2, -34); // a_f0      @ bits 36-67
        a_f1      = Transformations.getTwosComplement(data.substring(67, 88))*Math.pow(2, -46); // a_f1      @ bits 67-88
        a_f2      = Transformations.getTwosComplement(data.substring(88, 94))*Math.pow(2, -59); // a_f2      @ bits 88-94
        // Stored as the raw 8-bit index, unscaled.
        SISA      = Long.parseLong(data.substring(94,102),2);      // SISA      @ bits 94-102
        BGDa      = Transformations.getTwosComplement(data.substring(143, 153))*Math.pow(2, -32);// BGDa @bits 143-153
        String bNavDVS = data.substring(153, 155); // E5a health/validity @ bits 153-155

        // Must run after bNavDVS is cut, because both health inputs feed one value.
        setSVHealth(data.substring(187, 188), bNavDVS);
        WN        = Long.parseLong(data.substring(155, 167),2);    // WN        @ bits 155-167
    }

    private void pageTwoF(GnssNavigationMessage message) {
        StringBuilder sb = new StringBuilder();
        byte[] gnssData = message.getData();
        for (byte b : gnssData) {
            String s = String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0');

            sb.append(s);
        }

        String data = sb.toString();

        IOD_nav_two = Long.parseLong(data.substring(6, 16),2);           // IODnav   @ bits 6-16
        // Semicircles times π give radians, e.g. a raw value of 2^30 × 2^-31 = 0.5 semicircle =
        // π/2 rad.
        M_0       = Transformations.getTwosComplement(data.substring(16, 48))*Math.pow(2, -31) 					// semi-circles -> radians	@ bits 16-48
        								* Math.PI;												// pi
        Omega_dot = Transformations.getTwosComplement(data.substring(48, 72))*Math.pow(2, -43) // semi-circles per sec -> radians per sec @ bits 48-72  
        								* Math.PI;												// pi
        // Parsed unsigned, so e is never negative. 32 bits × 2^-33 keeps it below 0.5.
        e         = Long.parseLong(data.substring(72, 104),2)*Math.pow(2, -33);        // Eccentricity    @ bits 72-104
        sqrt_a    = Long.parseLong(data.substring(104, 136),2)*Math.pow(2, -19); 				  // Sqrt semi major axis @ bits 104-136
        Omega_0   = Transformations.getTwosComplement(data.substring(136, 168))*Math.pow(2, -31)					// semi-circles -> radians  @ bits 136-168
        								* Math.PI;												// pi
        i_dot     = Transformations.getTwosComplement(data.substring(168, 182))*Math.pow(2, -43) // semi-circles per sec -> radians per sec @ bits 168-182
        								* Math.PI;												// pi	
    }

    private void pageThreeF(GnssNavigationMessage message) {
        StringBuilder sb = new StringBuilder();
        byte[] gnssData = message.getData();
        for (byte b : gnssData) {
            String s = String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0');

            sb.append(s);
        }

        String data = sb.toString();

        IOD_nav_three = Long.parseLong(data.substring(6, 16),2);         // IODnav   @ bits 6-16
        i_0       = Transformations.getTwosComplement(data.substring(16, 48))*Math.pow(2, -31) 				// semi-circles -> radians  @ bits 16-48
        								* Math.PI;												// pi
        omega     = Transformations.getTwosComplement(data.substring(48, 80))*Math.pow(2, -31) 				// semi-circles -> radians  @ bits 48-80
        								* Math.PI;												// pi
        Delta_n   = Transformations.getTwosComplement(data.substring(80, 96))*Math.pow(2, -43) 				// semi-circles per sec -> radians per sec @ bits 80-96
        								* Math.PI; 												// pi
        C_uc      = Transformations.getTwosComplement(data.substring(96, 112))*Math.pow(2, -29); // C_uc    @ bits 96-112
        C_us      = Transformations.getTwosComplement(data.substring(112, 128))*Math.pow(2, -29);// C_us    @ bits 112-128
        C_rc      = Transformations.getTwosComplement(data.substring(128, 144))*Math.pow(2, -5); // C_rc    @ bits 128-144
        C_rs      = Transformations.getTwosComplement(data.substring(144, 160))*Math.pow(2, -5); // C_rs    @ bits 144-160
        t_oe      = Long.parseLong(data.substring(160, 174),2)*60;  // t_oe @ bits 160-174
    }

    private void pageFourF(GnssNavigationMessage message) {

        StringBuilder sb = new StringBuilder();
        byte[] gnssData = message.getData();
        for (byte b : gnssData) {
            String s = String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0');

            sb.append(s);
        }

        String data = sb.toString();

        IOD_nav_four = Long.parseLong(data.substring(6, 16),2);          // IODnav @ bits 6-16
        C_ic      = Transformations.getTwosComplement(data.substring(16, 32))*Math.pow(2, -29); 					// C_ic @ bits 16-32
        C_is      = Transformations.getTwosComplement(data.substring(32, 48))*Math.pow(2, -29); 					// C_is @ bits 32-48
    }

    private void setData_sources() {
        // Sets the data source bits:
        //   0  => Galileo E1-B I/NAV OS/CS/SoL Navigation Message
        //   8  => Galileo E5b I/NAV OS/CS/SoL Navigation Message
        //   9  => Galileo E5a F/NAV OS/SoL Navigation Message
        //  10  => Galileo E1-B F/NAV Safety-of-Life  Navigation
        //  11  => Galileo E6-B C/NAV Commercial Navigation

        data_sources = Math.pow(2, 0) + Math.pow(2, 8);
    }

    /**
     * The value is reset first so that bits from an earlier page do not survive. dataHealth sets
     * 8, the first bNavDVS char sets 16 and the second sets 32. For example, "1" with "11" gives
     * 56. bNavDVS must be two chars for the last test to match.
     */
    private void setSVHealth(String dataHealth, String bNavDVS) {
        SVHealth = 0.0;

        // Set bit 3
        if (dataHealth.equals("1")) SVHealth = SVHealth + Math.pow(2, 3);
        // Set bit 4
        if (bNavDVS.substring(0,1).equals("1")) SVHealth = SVHealth + Math.pow(2, 4);
        // Set bit 5
        if (bNavDVS.substring(1).equals("1"))   SVHealth = SVHealth + Math.pow(2, 5);
    }
}
