package com.eu.nsl.app.rinexcreationlibrary_v1;

import android.location.GnssNavigationMessage;

/**
 * Gathers GLONASS strings 1-5 plus the FCN string for one satellite. It marks itself ready once
 * all five strings share a frame and OSN and FCN are both known.
 */
public class GlonassNavigation {

	public boolean readyToPrint = false;
	public boolean isPrinted = false;

	/*** Broadcast Glonass Orbits Set - 1 ***/
	/*
	 * t_k         = Start of frame time                   (Seconds)
	 * x_doubledot = X-acceleration                        (Km/s2)
	 * x_dot       = X-velocity                            (Km/s)
	 * x           = X-coordinate                          (Km)
	 * tau_N       = SV Clock Bias                         (s)
	 * E_N         = Age of data                           (days)
	 * MFT         = Frame time
	 */
	private double t_k;
	public double x_doubledot;
	public double x_dot;
	public double x;
	public double tau_N;
	public double E_N;
	public double MFT;

	/**
	 * Broadcast Glonass Orbits Set - 2
	 * 													        Units  ID code 
    y_doubledot = Y-acceleration                               (Km/s2)    x 
    y_dot       = Y-velocity                                    (Km/s)    x 
    y           = Y-coordinate                                   (Km)     x 
    B_N 		= Health Flag
    t_b  		= Index of time interval within current day; t (sec) = t_b (index) x 15 (sec)
	 */
	public double y_doubledot;
	public double y_dot;
	public double y;
	public double B_N;
	public double t_b;

	/**
	 * Broadcast Glonass Orbits Set - 3
	 * 												            Units  ID code 
    z_doubledot = Z-acceleration                                  (Km/s2)   x
    z_dot       = Z-velocity                                      (Km/s)    x
    z           = Z-coordinate                                    (Km)      x
    gamma_N     = SV Freq Bias                                    (na)      **
	 */
	public double z_doubledot;
	public double z_dot;
	public double z;
	public double gamma_N;

	/**
	 * Broadcast Glonass Orbits Set - 4
	 * 															Units  ID code
    N_T     = Day number within the four year interval                (days) 
    N_4     = Four year interval number
    tau_C   = GLONASS time scale correction to universal time        (s) 
	 */
	private int N_T;
	private int N_4;
	private double tau_C;

	public int OSN;
	public double FCN;

	/** Flags **/
	private boolean isOSNKnown = false;
	private boolean isFCNKnown = false;
	private boolean isOSNFCNMatch = true;
	/**
	 * These hold the message ID of the frame each string last came from. They all start at 0, so
	 * they agree until the first string arrives.
	 */
	private int stringOneMessageId = 0;
	private int stringTwoMessageId = 0;
	private int stringThreeMessageId = 0;
	private int stringFourMessageId = 0;
	private int stringFiveMessageId = 0;

	public double[] epoch = new double[6];

	/**
	 * Unlike the Galileo class, the message type is not checked here. An SVID of exactly 50 updates neither the OSN nor the FCN.
	 */
	public void addNavigationMessage(GnssNavigationMessage message) {

        // If Message is not ready, exit the method
        if ( (message.getStatus() & GnssNavigationMessage.STATUS_PARITY_PASSED) == 0) {                
            return;
        }
        // String 1, Ephemeris
        if (message.getSubmessageId() == 1) {
            stringOne(message);
        } 
        // String 2, Ephemeris
        else if (message.getSubmessageId() == 2) {
            stringTwo(message);
        }
        // String 3, Ephemeris
        else if (message.getSubmessageId() == 3) {
            stringThree(message);
        }		
        // String 4
        else if (message.getSubmessageId() == 4) {
            stringFour(message);
        }
        // String 5
        else if (message.getSubmessageId() == 5) {
            stringFive(message);
        }
        // An SVID above 50 is taken as the FCN
        if (message.getSvid() > 50) {
            if (!isFCNKnown) {
                // Stores the SVID itself. getFCN later overwrites it with the decoded 5-bit field.
                FCN = message.getSvid();
                isFCNKnown = true;
            }
            else if (message.getSvid() != FCN) {
                isOSNFCNMatch = false; // An FCN is different, it's not constant
            }
        }

        // OSN is the SVID when it's less than 50
        if (message.getSvid() < 50) {
            // This branch does not set isOSNKnown, so the OSN keeps following the SVID until
            // string 4 sets the flag.
            if (!isOSNKnown) {
                OSN = message.getSvid();
            }
            else if (message.getSvid() != OSN) {
                isOSNFCNMatch = false; // An OSN is different, it's not constant
            }
        }

        // Find the specific MsgIDs, SubMsgIDs for each OSN to obtain FCN
        if (isOSNKnown) {
            // Example: OSN 7 gives 7 % 5 = 2, so the FCN is read from message 3, submessage 11.
            int curSubMsgID = ((OSN % 5) * 2) + 7; // 7 is the base
            int curMsgID = (OSN % 5) + 1; // 1 is the base

            if ((message.getMessageId() == curMsgID) && (message.getSubmessageId() == curSubMsgID)) {
                getFCN(message);
            }
        }

		// Strings from different frames or changed OSN/FCN: no longer printed
		if ((isPrinted) && ((stringOneMessageId != stringTwoMessageId) || (stringOneMessageId != stringThreeMessageId) || (stringOneMessageId != stringFourMessageId)
				|| (stringOneMessageId != stringFiveMessageId) || (!isOSNFCNMatch))) {
			// Clearing both flags lets the satellite be printed again once a consistent frame is
			// complete.
			readyToPrint = false;
			isPrinted = false;
		}

		// All strings belong to the same frame and have not been printed yet
		if ((stringOneMessageId == stringTwoMessageId) && (stringOneMessageId == stringThreeMessageId) && (stringOneMessageId == stringFourMessageId)
				&& (stringOneMessageId == stringFiveMessageId) && (isOSNFCNMatch) && (isFCNKnown) && (isOSNKnown) && (!isPrinted)) {
			// Get the SV's current day/month/year
			getEpoch();
			readyToPrint = true; // Ready to print
		}
		// The mismatch flag only lasts for the current call, so a single stray SVID does not block
		// later frames.
		isOSNFCNMatch = true;
	}

    private void stringOne(GnssNavigationMessage message) {
        // The GLONASS message is 85 bits in total length; the remaining bits are dropped
        StringBuilder sb = new StringBuilder();
        byte[] gnssData = message.getData();
        for (byte b : gnssData) {
            String s = String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0');
            sb.append(s);
        } // for

        // The payload needs at least 11 bytes (88 bits), or substring throws.
        String data = sb.toString().substring(0, 85);

        // Hours × 3600 plus minutes × 60 plus one 30-s bit. For example, 3 h, 15 min and bit 1
        // give 10800 + 900 + 30 = 11730 s.
        t_k       = (Integer.parseInt(data.substring(9, 14),2)*3600.0)
                + (Integer.parseInt(data.substring(14, 20),2)*60.0)
                + (Integer.parseInt(data.substring(20, 21),2)*30); // t_k   @ bits 9-21
        x_doubledot = Transformations.posNegConvert(data.substring(45, 50)) // X-acceleration   @ bits 45-50
                *Math.pow(2, -30);
        x_dot     = Transformations.posNegConvert(data.substring(21, 45)) // X-velocity       @ bits 21-45
                *Math.pow(2, -20);
        x         = Transformations.posNegConvert(data.substring(50, 77))  // X-coordinate    @ bits 50-77
                *Math.pow(2, -11);

        // The message ID tags which frame this string came from, for the consistency check.
        stringOneMessageId = message.getMessageId();
    }

    private void stringTwo(GnssNavigationMessage message) {
        // The GLONASS message is 85 bits in total length; the remaining bits are dropped
        StringBuilder sb = new StringBuilder();
        byte[] gnssData = message.getData();
        for (byte b : gnssData) {
            String s = String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0');

            sb.append(s);
        }

        String data = sb.toString().substring(0, 85);

        B_N       = Long.parseLong(data.substring(5, 6),2);// B_N      @ bits 5-6
        // Example: index 10 × 15 = 150 s.
        t_b     = Long.parseLong(data.substring(9, 16),2)*15;// t_b    @ bits 9-16
        y_doubledot = Transformations.posNegConvert(data.substring(45, 50)) // Y-acceleration   @ bits 45-50
                *Math.pow(2, -30);
        y_dot     = Transformations.posNegConvert(data.substring(21, 45)) // Y-velocity       @ bits 21-45
                *Math.pow(2, -20);
        y         = Transformations.posNegConvert(data.substring(50, 77))  // Y-coordinate    @ bits 50-77
                *Math.pow(2, -11);

        stringTwoMessageId = message.getMessageId();
    }

    private void stringThree(GnssNavigationMessage message) {
        // The GLONASS message is 85 bits in total length; the remaining bits are dropped
        StringBuilder sb = new StringBuilder();
        byte[] gnssData = message.getData();
        for (byte b : gnssData) {
            String s = String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0');

            sb.append(s);
        }

        String data = sb.toString().substring(0, 85);

        gamma_N = Transformations.posNegConvert(data.substring(6, 6 + 11))*Math.pow(2, -40);    // GammaN    @ bits 6-17

        z_doubledot = Transformations.posNegConvert(data.substring(45, 50)) // Z-acceleration   @ bits 45-50
                *Math.pow(2, -30);
        z_dot     = Transformations.posNegConvert(data.substring(21, 45)) // Z-velocity       @ bits 21-45
                *Math.pow(2, -20);
        z         = Transformations.posNegConvert(data.substring(50, 77))  // Z-coordinate    @ bits 50-77
                *Math.pow(2, -11);

        stringThreeMessageId = message.getMessageId();
    }

    private void stringFour(GnssNavigationMessage message) {
        // The GLONASS message is 85 bits in total length; the remaining bits are dropped
        StringBuilder sb = new StringBuilder();
        byte[] gnssData = message.getData();
        for (byte b : gnssData) {
            String s = String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0');

            sb.append(s);
        }

        String data = sb.toString().substring(0, 85);
        tau_N   = Transformations.posNegConvert(data.substring(5, 5 + 22))*Math.pow(2, -30); // SV Clock Bias   @ bits 5-27  (Sec)                                    
        // Stored unscaled, in days.
        E_N     = (Transformations.posNegConvert(data.substring(32, 32 + 5))); // Age of data (current) @ bits 32-37 (days)  

        N_T     = Integer.parseInt(data.substring(59, 70),2);    // N_T       @ bits 59-70 (days)
        OSN     = Integer.parseInt(data.substring(70, 75),2);    // OSN       @ bits 70-75

        // Setting the flag here stops later SVIDs below 50 from overwriting the decoded OSN.
        isOSNKnown = true;
        stringFourMessageId = message.getMessageId();
    }

    private void stringFive(GnssNavigationMessage message) {
        // The GLONASS message is 85 bits in total length; the remaining bits are dropped
        StringBuilder sb = new StringBuilder();
        byte[] gnssData = message.getData();
        for (byte b : gnssData) {
            String s = String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0');

            sb.append(s);
        }

        String data = sb.toString().substring(0, 85);

        tau_C   = Transformations.posNegConvert(data.substring(16, 16 + 32))*Math.pow(2, -31); // Time scale correction   @ bits 16-48 (Sec)                 
        N_4     = Integer.parseInt(data.substring(49, 54),2);    // N_4       @ bits 49-54

        stringFiveMessageId = message.getMessageId();
    }

	private void getFCN(GnssNavigationMessage message) {
		StringBuilder sb = new StringBuilder();
		byte[] gnssData = message.getData();
		for (byte b : gnssData) {
			String s = String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0');
			sb.append(s);
		} // for

		String data = sb.toString().substring(0, 85);
		// Read signed, -7 to 6, and kept as 100 plus it, the form an FCN-based SVID has.
		FCN = 100 + Transformations.getTwosComplement(data.substring(71, 71 + 5)); // FCN @ bits 71-76

		isFCNKnown = true;
	}

    /**
     * Builds the satellite epoch from N_4, N_T and the time fields. It also sets MFT. Year 1 of
     * each four-year block is treated as the leap year.
     */
    private void getEpoch() {
        // Day count within 4 year period 
        int nYr;
        int yr;
        double nS;

        // All days include the current one
        if (N_T < 367) {         // days 1 - 366
            nYr = 1;             // first year of the 4 year period
        }
        else if (N_T < 732) {    // days 367 - 731
            nYr = 2;             // second year of the 4 year period
        }
        else if (N_T < 1097) {   // days 732 - 1096
            nYr = 3;             // third year of the 4 year period
        }
        else {                   // days 1097 - 1461
            nYr = 4;             // fourth year of the 4 year period
        }

        // year of origin (1996) is a leap year with 366 days
        yr = 1996 + (N_4 - 1)*4 + (nYr - 1);

        // The extra decrement after year 1 removes the leap day. For example, N_T = 400 gives 400
        // - 365 - 1 = 34, which the loop turns into February 3.
        int day = N_T - (nYr - 1)*365;
        // Account for leap year days
        if (nYr > 1) {
            day--;
        }

        int month = 1;                      // month number starting from 01
        while (day > (month == 4 || month == 6 || month == 9 || month == 11 ? 30 : month == 2 ? (nYr == 1 ? 29 : 28) : 31)) { // days of this month
            if (month == 4 || month == 6 || month == 9 || month == 11) {
                day = day - 30;
                month++;
            }
            else if (month == 2 && nYr == 1) {  // Leap year
                day = day - 29;
                month++;
            }
            else if (month == 2) {               // February
                day = day - 28;
                month++;
            }
            else {
                day = day - 31;
                month++;
            }
        }

        // Convert to nanoseconds, 3 hours subtracted for GMT time since GLONASS uses Moscow time, GMT+3hrs
        nS = (t_k + tau_C + tau_N - (gamma_N * (t_k - t_b)) - 10800)*1e9;

        // Start of the current day as [year, month, day, hour, minute, second]
        epoch = new double[6];
        // The epoch is filled before month and yr are shifted below, so the shift does not change
        // it.
        epoch[0] = yr;
        epoch[1] = month;
        epoch[2] = day;
        epoch[3] = 0;
        epoch[4] = 0;
        epoch[5] = 0;

        epoch = TimeConversions.nanoseconds2epoch(nS, epoch, true);

        // Calculate the Day of week
        if (month > 2) {
            // Shifts March to 1 and moves January and February to 11 and 12 of the previous year,
            // as the weekday formula requires.
            month = month - 2;
        }
        else if (month == 2) {
            month = 12;
            yr = yr - 1;
        }
        else if (month == 1) {
            month = 11;
            yr = yr - 1;
        }
        // Splits the year as text, which assumes four digits. For example, 2021 gives 21 and 20.
        int yearOfCentury = Integer.parseInt(Integer.toString(yr).substring(2, 4));
        int century = Integer.parseInt(Integer.toString(yr).substring(0, 2));
        int dayOfWeek = (int) ((day + Math.floor((2.6 * month) - 0.2) + (yearOfCentury) + Math.floor(yearOfCentury / 4) + Math.floor(century / 4) - 2 * century) % 7);
        // Example: dayOfWeek 2 with t_k 11730 gives 172800 + 11730 - 10800 = 173730 s.
        MFT = t_k + (dayOfWeek * 86400) - 10800; // Frame time || 86400 seconds in a day, 10800 seconds for 3 hrs
    }


}
