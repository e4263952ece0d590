/*
 * Stores orbital elements for GPS, GLONASS and Galileo satellites and predicts where each
 * satellite will appear in the receiver's sky. Each satellite's elements are kept in a
 * per-constellation SparseArray keyed by PRN. updatePlanner propagates every stored orbit through
 * 144 five-minute steps, starting at the stored UTC: Kepler elements become inertial coordinates,
 * then Earth-fixed coordinates, then azimuth and elevation seen from the receiver. The view also
 * keeps the latest live snapshot of visible satellites. setReceiverLocation and a UTC setter must
 * run before updatePlanner, and updatePlanner must run before any trace or future getter.
 */
package com.eu.nsl.app.rinexON.Skyplot;

import android.arch.lifecycle.ViewModel;
import android.location.GnssStatus;
import android.util.SparseArray;

import com.eu.nsl.app.rinexON.Utilities;

public class SkyplotViewModel extends ViewModel {

    /**
     * Keyed by PRN. SparseArray keeps keys in ascending order, so index-based lookups follow that
     * order.
     */
    private SparseArray<SatelliteParameters> gpsArray;
    private SparseArray<SatelliteParameters> glonassArray;
    private SparseArray<SatelliteParameters> galileoArray;

    /**
     * Live snapshot from setCurrentSatellites. These arrays are read in parallel, one entry per
     * visible satellite.
     */
    private float[] azi, elev;
    /**
     * utc is read as {year, month, day, hour, minute, second}, which is how utcPlus and
     * utc2theta_GMST index it.
     */
    private int[] svid, constellationType, utc;
    /**
     * Latitude and longitude in degrees plus height; planFuture converts only the first two to
     * radians.
     */
    private double[] llh_rx;
    private int satCount;

    /**
     * Stays 0 until updatePlanner runs. It must match the local step count in planFuture.
     */
    private int timeSeriesSize;

    public SkyplotViewModel() {
        gpsArray = new SparseArray<>();
        glonassArray = new SparseArray<>();
        galileoArray = new SparseArray<>();
    }

    /**
     * Angles are given in degrees and n in revolutions per day; the SatelliteParameters
     * constructor converts them to radians and rad/s.
     */
    public void addParameters(int prn, int constellation, double i, double Omega, double e, double omega, double M_0, double n, int epochYear, double epochDay) {
        // Any other constellation is ignored. A repeated prn replaces the stored entry.
        if (constellation == GnssStatus.CONSTELLATION_GPS) {
            gpsArray.put(prn, new SatelliteParameters(prn, i, Omega,e, omega, M_0, n, epochYear, epochDay));
        } else if (constellation == GnssStatus.CONSTELLATION_GLONASS) {
            glonassArray.put(prn, new SatelliteParameters(prn, i, Omega,e, omega, M_0, n, epochYear, epochDay));
        } else if (constellation == GnssStatus.CONSTELLATION_GALILEO) {
            galileoArray.put(prn, new SatelliteParameters(prn, i, Omega,e, omega, M_0, n, epochYear, epochDay));
        }
    }

    /**
     * Recomputes the future azimuth/elevation tracks of all stored satellites.
     *
     * <p> The planner covers 144 time steps of 5 minutes each (12 hours).
     */
    public void updatePlanner() {
        // Must equal the timeSeriesSize local in planFuture, or callers would index past the
        // arrays that planFuture allocated.
        timeSeriesSize = 144;

        // planFuture dereferences utc and llh_rx, so both must be set before this loop runs, or
        // any stored satellite will throw.
        for (int index = 0; index < gpsArray.size(); index++) {
            int key = gpsArray.keyAt(index);
            SatelliteParameters satelliteParameters = gpsArray.get(key);
            satelliteParameters.planFuture(utc, llh_rx);
            gpsArray.put(key, satelliteParameters);
        }
        for (int index = 0; index < glonassArray.size(); index++) {
            int key = glonassArray.keyAt(index);
            SatelliteParameters satelliteParameters = glonassArray.get(key);
            satelliteParameters.planFuture(utc, llh_rx);
            glonassArray.put(key, satelliteParameters);
        }
        for (int index = 0; index < galileoArray.size(); index++) {
            int key = galileoArray.keyAt(index);
            SatelliteParameters satelliteParameters = galileoArray.get(key);
            satelliteParameters.planFuture(utc, llh_rx);
            galileoArray.put(key, satelliteParameters);
        }
    }

    public void setCurrentSatellites(float[] azi, float[] elev, int[] svid, int[] constellationType, int[] utc) {
        this.azi = azi;
        this.elev = elev;
        this.svid = svid;
        this.constellationType = constellationType;
        // The count comes from azi alone, so the caller must pass elev, svid and constellationType
        // with at least the same length.
        this.satCount = azi.length;
        this.utc = utc;
    }

    public void setReceiverLocation(double[] llh) {
        this.llh_rx = llh;
    }

    public void setUtc(int[] utc) {
        this.utc = utc;
    }

    /**
     * True once any location array has been set, even an empty one.
     */
    public boolean isReceiverLocation() { return !(llh_rx == null);}

    public int[] getUtc() {
        return utc;
    }

    public int getSatelliteCount() {
        return satCount;
    }

    public float getAzimuth(int index) {
        return azi[index];
    }

    public float getElevation(int index) {
        return elev[index];
    }

    public int getSvid(int index) {
        return svid[index];
    }

    public int getConstellationType(int index) {
        return constellationType[index];
    }

    /**
     * The svid must already be stored for that constellation. Any other constellation returns
     * null. The array returned is the one planFuture filled, not a copy.
     */
    public int[] getTraceAzimuth (int cons, int svid) {
        int[] traceAzi;

        if (cons==GnssStatus.CONSTELLATION_GPS) {traceAzi = gpsArray.get(svid).getTraceAzi();}
        else if (cons==GnssStatus.CONSTELLATION_GLONASS) {traceAzi = glonassArray.get(svid).getTraceAzi();}
        else if (cons==GnssStatus.CONSTELLATION_GALILEO) {traceAzi = galileoArray.get(svid).getTraceAzi();}
        else {return null;}
        return traceAzi;
    }

    /**
     * Same lookup rules as getTraceAzimuth, returning the elevation row instead.
     */
    public int[] getTraceElevation(int cons, int svid) {
        int[] traceElev;

        if (cons == GnssStatus.CONSTELLATION_GPS) {
            traceElev = gpsArray.get(svid).getTraceElev();
        } else if (cons == GnssStatus.CONSTELLATION_GLONASS) {
            traceElev = glonassArray.get(svid).getTraceElev();
        } else if (cons == GnssStatus.CONSTELLATION_GALILEO) {
            traceElev = galileoArray.get(svid).getTraceElev();
        } else {
            return null;
        }
        return traceElev;
    }

    public int getTimeSeriesSize(){return timeSeriesSize;}

    /**
     * Gives the bound for index in getFutureSatelliteSvid. Unsupported constellations report 0.
     */
    public int getFutureSatelliteSize(int cons) {
        if (cons == GnssStatus.CONSTELLATION_GPS) {
            return gpsArray.size();
        } else if (cons == GnssStatus.CONSTELLATION_GLONASS) {
            return glonassArray.size();
        } else if (cons == GnssStatus.CONSTELLATION_GALILEO) {
            return galileoArray.size();
        } else {
            return 0;
        }
    }

    /**
     * index is the position in ascending PRN order, from 0 to getFutureSatelliteSize(cons) - 1.
     */
    public int getFutureSatelliteSvid(int index, int cons) {
        if (cons == GnssStatus.CONSTELLATION_GPS) {
            return gpsArray.keyAt(index);
        } else if (cons == GnssStatus.CONSTELLATION_GLONASS) {
            return glonassArray.keyAt(index);
        } else if (cons == GnssStatus.CONSTELLATION_GALILEO) {
            return galileoArray.keyAt(index);
        } else {
            return 0;
        }
    }

    /**
     * Every entry planned in one updatePlanner call gets its times from the same utc. The first
     * GPS entry's row therefore stands for all satellites, so at least one GPS satellite must be
     * stored.
     */
    public int[] getFutureTime (int idx){
        int key;
        int[] time;
        key = gpsArray.keyAt(0);
        time = gpsArray.get(key).getTimes(idx);
        return time;
    }

    /**
     * index selects a five-minute step from 0 to 143. The result is whole degrees, in -180..180.
     */
    public int getFutureAzimuth(int index, int cons, int svid) {
        if (cons == GnssStatus.CONSTELLATION_GPS) {
            return gpsArray.get(svid).getAzi(index);
        } else if (cons == GnssStatus.CONSTELLATION_GLONASS) {
            return glonassArray.get(svid).getAzi(index);
        } else if (cons == GnssStatus.CONSTELLATION_GALILEO) {
            return galileoArray.get(svid).getAzi(index);
        } else {
            return 0;
        }
    }

    /**
     * Whole degrees; negative values mean the satellite is below the local horizon at that step.
     */
    public int getFutureElevation(int index, int cons, int svid) {
        if (cons == GnssStatus.CONSTELLATION_GPS) {
            return gpsArray.get(svid).getElev(index);
        } else if (cons == GnssStatus.CONSTELLATION_GLONASS) {
            return glonassArray.get(svid).getElev(index);
        } else if (cons == GnssStatus.CONSTELLATION_GALILEO) {
            return galileoArray.get(svid).getElev(index);
        } else {
            return 0;
        }
    }

    // inner class - attach satellite parameters with future planner
    private class SatelliteParameters {
        private int prn, epochYear;
        private double i,Omega,e,omega,M_0,n,epochDay;
        /**
         * horizons[0] is azimuth and horizons[1] is elevation, each with one column per step.
         * times holds one {y,m,d,h,min,s} row per step. Both stay null until planFuture runs.
         */
        private int[][] horizons, times;

        SatelliteParameters(int prn, double i, double Omega, double e, double omega, double M_0, double n, int epochYear, double epochDay) {
            this.prn = prn; // index
            this.i = i * Math.PI / 180 ;
            this.Omega = Omega * Math.PI / 180;
            this.e = e;
            this.omega = omega * Math.PI / 180;
            this.M_0 = M_0 * Math.PI / 180;
            // Converts revolutions per day to radians per second: n = 2 rev/day gives 2·2π/86400 ≈
            // 1.454e-4 rad/s.
            this.n = 2*n*Math.PI/24/60/60;
            this.epochYear = epochYear;
            this.epochDay = epochDay;
        }

        /**
         * Each call allocates fresh arrays, so trace arrays handed out earlier keep the previous
         * plan.
         */
        public void planFuture(int[] utc, double[] llhRx) {
            // read in utc and LLH info
            double[] llh = new double[]{llhRx[0] * Math.PI / 180, llhRx[1] * Math.PI / 180, llhRx[2]};

            // initialize size of arrays
            int PLAN_STEP = 5; // minutes
            int timeSeriesSize = 144;
            // Six fields per row, matching the array that utcPlus returns.
            times = new int[timeSeriesSize][6];
            horizons = new int[2][timeSeriesSize];

            // plan every 5 minutes over the next 12 hours
            for (int futureTimeIndex = 0; futureTimeIndex < timeSeriesSize; futureTimeIndex++) {
                // perform the planning
                int[] futureTime = utcPlus(utc, PLAN_STEP * futureTimeIndex);
                // Step k is utc plus 5·k minutes, so step 143 is 715 minutes ahead.
                times[futureTimeIndex] = futureTime;
                double[] aziElev = getAziElev(futureTime, llh);
                // Azimuth is rounded to whole degrees; for example, 1.5708 rad becomes 90.
                horizons[0][futureTimeIndex] = (int) Math.round(aziElev[0] * 180 / Math.PI);  // in degrees
                horizons[1][futureTimeIndex] = (int) Math.round(aziElev[1] * 180 / Math.PI);  // in degrees
            }
        }

        public int[] getTimes(int idx) {
            return times[idx];
        }

        public int getAzi(int idx) {
            return horizons[0][idx];
        }

        public int getElev(int idx) {
            return horizons[1][idx];
        }

        public int[] getTraceAzi() {
            return horizons[0];
        }

        public int[] getTraceElev() {
            return horizons[1];
        }


        // satellite coordinate conversion methods
        private double[] getAziElev (int[] futureTime, double[] llh) {
            // Seconds from the element epoch to this step; the value is negative if the step
            // precedes the epoch.
            long secDiff = timeDifference(this.epochYear,this.epochDay,futureTime);
            double[] eciRx = kepler2eci(i,Omega,e,omega,M_0,n,secDiff);
            double[] ecefSat = eci2ecef(eciRx,futureTime);
            double[] lgvAziElev = ecef2lgv(ecefSat,llh);
            return lgvAziElev;
        }

        private double[] kepler2eci (double i,double Omega,double e,double omega,double M_0,double n,double secDiff) {
            // With n ≈ 1.454e-4 rad/s the semi-major axis (mu/n²)^(1/3) is about 2.66e7 m.
            double[] eci_out = new double[]{0,0,0};
            // Mean anomaly grows linearly with elapsed time. It is left unwrapped, because the
            // sine and cosine used later are periodic.
            double Mk = (secDiff * n) + M_0;

            // solver for eccentric anomaly (Ek)
            double Ek = newtonRaphsonE(Mk, e);

            // Half-angle form of the true anomaly. atan2 keeps the quadrant correct for any Ek.
            double vk = 2 * Math.atan2(Math.sqrt((e + 1) / (1 - e)) * Math.sin(Ek / 2), Math.cos(Ek / 2));
            // semi-major axis from the mean motion, giving the orbit radius at true anomaly vk
            double r = (Math.pow(Utilities.MU / Math.pow(n, 2), (1/3D)) * (1 - Math.pow(e,2))) / (1 + (e * Math.cos(vk)));
            double ek_x = r * Math.cos(vk);
            double ek_y = r * Math.sin(vk);

            // Rotates the in-plane position by argument of perigee omega, inclination i and node
            // Omega into inertial axes.
            double eci_x = (ek_x * ((Math.cos(Omega) * Math.cos(omega)) - (Math.sin(Omega) * Math.sin(omega) * Math.cos(i)))) + ((ek_y) * ((-Math.cos(Omega) * Math.sin(omega)) - (Math.sin(Omega) * Math.cos(omega) * Math.cos(i))));
            double eci_y = (ek_x * ((Math.sin(Omega) * Math.cos(omega)) + (Math.cos(Omega) * Math.sin(omega) * Math.cos(i)))) + ((ek_y) * ((-Math.sin(Omega) * Math.sin(omega)) + (Math.cos(Omega) * Math.cos(omega) * Math.cos(i))));
            double eci_z = ((ek_x * (Math.sin(omega) * Math.sin(i))) + (ek_y * (Math.cos(omega) * Math.sin(i))));

            eci_out[0] = eci_x;
            eci_out[1] = eci_y;
            eci_out[2] = eci_z;

            return eci_out;
        }

        private double[] eci2ecef (double[] eci_in,int[] utc) {
            double[] ecef_out = new double[]{0, 0, 0};
            // The Earth has turned by the sidereal angle, so inertial x/y are rotated about z by
            // theta_GMST while z is unchanged.
            double theta_GMST = utc2theta_GMST(utc);
            double ecef_x = (eci_in[0] * Math.cos(theta_GMST)) + (eci_in[1] * Math.sin(theta_GMST));
            double ecef_y = (eci_in[0] * (-Math.sin(theta_GMST))) + (eci_in[1] * Math.cos(theta_GMST));
            double ecef_z = eci_in[2];

            ecef_out[0] = ecef_x;
            ecef_out[1] = ecef_y;
            ecef_out[2] = ecef_z;

            return ecef_out;
        }

        private double[] llh2ecef (double[] llh) {

            double[] ecef_out = new double[]{0, 0, 0};

            // WGS-84 semi-major axis in metres and first eccentricity squared.
            double a = 6378137;
            double e_squared = 0.006694348761;

            double lat = llh[0];
            double lon = llh[1];
            double h = llh[2];

            // Prime-vertical radius of curvature. At latitude 0 it equals a, so the point (0, 0,
            // h) maps to x = a + h.
            double N = a / Math.sqrt(1 - (e_squared * Math.sin(lat) * Math.sin(lat)));

            double ecef_x = ((N + h) * Math.cos(lat)) * Math.cos(lon);
            double ecef_y = ((N + h) * Math.cos(lat)) * Math.sin(lon);
            double ecef_z = ((N * (1 - e_squared) + h) * Math.sin(lat));

            ecef_out[0] = ecef_x;
            ecef_out[1] = ecef_y;
            ecef_out[2] = ecef_z;

            return ecef_out;
        }

        private double[] ecef2lgv (double[] ecef_in, double[] llh) {
            double ref_lat = llh[0];
            double ref_lon = llh[1];
            double ref_h = llh[2];
            double[] ecef_ref = llh2ecef(llh);

            // Vector from the receiver to the satellite in Earth-fixed axes.
            double ecef_2ref_x = (ecef_in[0] - ecef_ref[0]);
            double ecef_2ref_y = (ecef_in[1] - ecef_ref[1]);
            double ecef_2ref_z = (ecef_in[2] - ecef_ref[2]);

            // azimuth, elevation
            double lgv_n = (-ecef_2ref_x) * Math.sin(ref_lat) * Math.cos(ref_lon) - Math.sin(ref_lat) * ecef_2ref_y * Math.sin(ref_lon) + Math.cos(ref_lat) * ecef_2ref_z;
            double lgv_e = Math.sin(ref_lon) * (-ecef_2ref_x) + Math.cos(ref_lon) * ecef_2ref_y;
            // This is the downward component, as in a north-east-down frame, which is why
            // elevation below negates it.
            double lgv_u = Math.cos(ref_lat) * Math.cos(ref_lon) * (-ecef_2ref_x) - Math.cos(ref_lat) * ecef_2ref_y * Math.sin(ref_lon) - Math.sin(ref_lat) * ecef_2ref_z;

            double hz_dist = Math.sqrt(lgv_n * lgv_n + lgv_e * lgv_e);
            // Azimuth is measured clockwise from north, in the range -π to π.
            double lgv_az = Math.atan2(lgv_e,lgv_n);
            // Elevation is the angle of the up component over the horizontal distance, between
            // -π/2 and π/2.
            double lgv_el = Math.atan(-lgv_u / hz_dist);

            double[] lgv = new double[]{lgv_az,lgv_el};

            return lgv;
        }

        // convert UTC to Greenwich Mean Sidereal Time (GMST)
        private double utc2theta_GMST (int[] utc) {
            int year = utc[0];
            int month = utc[1];
            int day = utc[2];

            // Julian date at 0h UT of the given day
            double JD = 367*year + 1721013.5 - Math.round((year + Math.round((month+9)/12)) * 7 / 4) + Math.round((275*month)/9) + day;
            // Julian centuries since J2000.0 (JD 2451545).
            double T = (JD - 2451545) / 36525;
            double T2 = Math.pow(T,2);
            double T3 = Math.pow(T,3);
            double UT = (utc[3] * 60 * 60) + (utc[4] * 60) + utc[5];

            // GMST in seconds of time. The sidereal rate 1.0027379 scales the UT seconds elapsed
            // since midnight.
            double s = 24110.54841 + ((8640184.812866 * T)) + (0.093104 * T2) - (0.0000062 * T3) + (1.002737909350795 * UT);
            // Reduces s to at most one day, so a value of 90000 becomes 3600.
            while (s > 86400) {
                s  = s - 86400;
            }
            // 86400 s / 360° = 240 s per degree, so s/240 gives degrees before the conversion to
            // radians.
            double d = 240;
            double theta_GMST = (s / d) * (Math.PI / 180);
            return theta_GMST;
        }

        //Returns Eccentric Anomaly using newton-raphson algorithm
        private double newtonRaphsonE (double Mk, double e) {
            // Kepler's equation E − e·sin E = M is started from E = M; with e = 0 the loop ends at
            // once.
            double Ek = Mk;
            double Fk = Ek - (e * Math.sin(Ek)) - Mk;

            // Stops when the residual of Kepler's equation is within 1e-6 rad. Each step divides
            // by the derivative 1 − e·cos E.
            while (Math.abs(Fk) > 0.000001) {
                Ek = Ek - (Fk / (1 - (e * Math.cos(Ek))));
                Fk = Ek - (e * Math.sin(Ek)) - Mk;
            }
            return Ek;
        }

        //Subtracts current Date & Time from Ephemeris Date & Time, and returns the difference in seconds
        private long timeDifference(int epochYear, double epochDay, int[] currEpochUTC) {
            int year = currEpochUTC[0];
            int month = currEpochUTC[1];
            // day of year of the current UTC, with the time of day as a fraction
            double dayOfYear = currEpochUTC[2] + currEpochUTC[3] / 24.0 + currEpochUTC[4] / 24.0 / 60.0 + currEpochUTC[5] / 24.0 / 60.0 / 60.0;

            // Adds the lengths of the months before the current one, using year % 4 as the leap
            // rule. For example, March 1 at 12:00 in 2020 gives 1.5 + 31 + 29 = 61.5.
            for (int m = 1; m < month; m++){
                if (m == 2 && year % 4 == 0) dayOfYear = dayOfYear + 29;
                else if (m == 2) dayOfYear = dayOfYear + 28;
                else if (m != 4 && m != 6 && m != 9 && m != 11) dayOfYear = dayOfYear + 31;
                else dayOfYear = dayOfYear + 30;
            }

            // epochDay is compared as a fractional day of year on the same scale.
            double dayDiff = dayOfYear - epochDay;
            // Adds each full year from epochYear up to the current year, so epochYear must use the
            // same numbering as utc[0].
            for (int y = epochYear; y < year; y++) {
                if (y % 4 == 0) dayDiff = dayDiff + 366;
                else dayDiff = dayDiff + 365;
            }
            // Converts days to whole seconds; 0.5 day becomes 43200.
            return Math.round(dayDiff * 24 * 60 * 60);
        }

        private int[] utcPlus (int[] utc, int time) {
            int d = utc[2];
            int m = utc[1];
            int y = utc[0];
            int hh = utc[3];
            int mm = utc[4];
            int ss = utc[5];
            // Only minutes are added; seconds are carried over unchanged.
            mm = mm + time;

            // Carries overflow upward, so 23:58 plus 5 minutes becomes 00:03 on the next day.
            while (mm > 59) {mm = mm - 60;hh++;}
            while (hh > 23) {hh=hh-24;d++;}
            // Rolls the day into the next month; January 32 becomes February 1. The checks run in
            // this order after the hour carry.
            while (d > 31 && (m==1 || m==3 || m==5 || m==7 || m==8 || m==10 || m==12)) {d=d-31;m++;}
            while (d > 30 && (m==4 || m==6 || m==9 || m==11)) {d=d-30;m++;}
            while (d > 29 && (m==2 && (y%4 == 0))) {d=d-29;m++;}
            while (d > 28 && m==2 && y%4 != 0) {d=d-28;m++;}
            // December 32 has become month 13 by this point, which wraps to January of the
            // following year.
            while (m > 12) {m=m-12;y++;}

            int[] utcPlusTime = {y,m,d,hh,mm,ss};
            return utcPlusTime;
        }
    }
}
