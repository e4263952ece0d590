package com.eu.nsl.app.rinexcreationlibrary_v1;

import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Class GnssObservation stores all information from GnssMeasurement data and GnssClock and performs all necessary recalculations.
 * Prepares data for writing in rinex observation file for a single epoch:
 * GPS time
 * Number of all satellites
 * Number of GPS satellites
 * Pseudorange
 * Carrier phase
 * Satellite ID
 * Constellation type
 * Carrier frequency
 * C/N0
 * Doppler shift in Hz
 * GPS initial full bias in nanoseconds
 * GPS intial bias in nanoseconds
 *
 * All work is done in the constructor GnssObservation(GnssMeasurementsEvent event, WritingPreferences wp, double ... args)
 * where args can be 0 or 2: In case of 2 input arguments, in this order, there is
 * initFullBiasNanos initBiasNanos.
 *
 */
public class GnssObservation {

    double gpsTime; //!< GPS time
    int numOfObs; //!< number of all satellites in one epoch
    int numOfGpsObs; //!< number of GPS satellites in one epoch
    /**
     * All value lists below are parallel. Each accepted measurement adds exactly one entry to each
     * list, so index i is the same satellite everywhere and every list ends with numOfObs entries.
     */
    List<Double> pseudorange = new ArrayList<>(); //!< pseudorange in meters
    List<Double> carrierPhase = new ArrayList<>(); //!< carrier phase in cycles
    List<Integer> svid = new ArrayList<>(); //!< satellite ID (QZSS PRNs converted)
    List<Double> Cn0DbHz = new ArrayList<>(); //!< C/N0
    List<Double> doppler = new ArrayList<>(); //!< doppler shift in Hz
    List<String> constellationType = new ArrayList<>(); //!< constellation type string (G, S, R, J, C, E, U)
    List<Float> carrierFrequency = new ArrayList<>(); //!< carrier frequency in [s^-1]
    double initBiasNanos, initFullBiasNanos; //!< initial bias and full bias, from the first GnssClock or from the input arguments
    boolean isDualFrequency = false; //!< set when any measurement reports its carrier frequency
    double epochGps[]; //!< epoch calculated from gps time

    String TAG = "RawGNSSLogger";

    /**
     * Public constructor for GnssObservation class
     * @param event GnssMeasurementsEvent that triggers construction of a new object
     * @param wp WritingPreferences object
     * @param args array of input parameters that may be: initFullBiasNanos initBiasNanos
     */
    public GnssObservation(GnssMeasurementsEvent event, WritingPreferences wp, double ... args){

        GnssClock gnssClock = event.getClock();

        // With no extra arguments, this clock's own biases become the reference. Passing two
        // values from an earlier epoch keeps later epochs on that same reference instead of
        // re-zeroing each time.
        if (args.length == 0) {

            initFullBiasNanos = gnssClock.getFullBiasNanos();
            // The long cast drops the fractional nanoseconds of BiasNanos, e.g. 0.73 becomes 0.
            // Values given in args are used unrounded.
            initBiasNanos = (long) gnssClock.getBiasNanos();

        } else if (args.length == 2){

            // Order matters: the first argument is taken as the full bias and the second as the
            // bias.
            boolean isFirst = true;
            for (double arg: args) {
                if (isFirst){
                    initFullBiasNanos = arg;
                    isFirst = false;
                }else{
                    initBiasNanos = arg;
                }
            }
        } else {
            // With a wrong count both biases stay 0, so gpsTime below is the raw hardware clock
            // time.
            Log.e(TAG, "Incorrect number of input parameters... (event,FullBiasNanos,BiasNanos)");
        }

        // The same bias sum is subtracted again for tRx in findPseudorange, so both times share
        // one scale.
        gpsTime = gnssClock.getTimeNanos()-(initFullBiasNanos+initBiasNanos);
        epochGps = TimeConversions.nanoseconds2epoch(gpsTime,Constants.GPS_START_EPOCH,false);

        numOfObs=0;
        numOfGpsObs=0;

        //cycling through all GnssMeasurements
        for (GnssMeasurement measurement : event.getMeasurements()) {

            // Only measurements whose time state allows a pseudorange pass. SVIDs of 50 and above
            // are dropped except QZSS, whose IDs are remapped below.
            if (checkStatus(measurement) && (measurement.getSvid()<50
                    || measurement.getConstellationType()==GnssStatus.CONSTELLATION_QZSS)) { //TODO: add check of PRN range>100 sbas, >200 beidau, >300 galileo, >400 glonass

                if (checkConstellationPreferences(measurement,wp)) { //checking if user want's certain constellation written in rinex

                    // One measurement with a carrier frequency marks the whole epoch
                    // dual-frequency. The null keeps the frequency list aligned with the others.
                    if (measurement.hasCarrierFrequencyHz()) {
                        isDualFrequency = true;
                        carrierFrequency.add(measurement.getCarrierFrequencyHz());
                    } else {
                        carrierFrequency.add(null);
                    }

                    constellationType.add(findConstellation(measurement));
                    if (measurement.getConstellationType() == GnssStatus.CONSTELLATION_QZSS) {
                        svid.add(Transformations.qPrnToSvid(measurement.getSvid()));
                    } else {
                        svid.add(measurement.getSvid());
                    }
                    pseudorange.add(findPseudorange(measurement,gnssClock));
                    carrierPhase.add(findCarrierPhase(measurement,gnssClock));
                    Cn0DbHz.add(measurement.getCn0DbHz());
                    doppler.add(findDopplerShift(measurement));

                    numOfObs++;

                    if (measurement.getConstellationType() == GnssStatus.CONSTELLATION_GPS) {numOfGpsObs++;}
                }
            }
        }
    }

    /**
     * Constellations not listed here, such as IRNSS or unknown, are always rejected whatever the
     * preferences.
     */
    private boolean checkConstellationPreferences(GnssMeasurement measurement, WritingPreferences wp){

        if (measurement.getConstellationType()==GnssStatus.CONSTELLATION_GPS && wp.isGps()) {
            return true;
        }else if (measurement.getConstellationType()==GnssStatus.CONSTELLATION_GLONASS && wp.isGlonass()){
            return true;
        }else if (measurement.getConstellationType()==GnssStatus.CONSTELLATION_QZSS && wp.isQzss()){
            return true;
        }else if (measurement.getConstellationType()==GnssStatus.CONSTELLATION_BEIDOU && wp.isBeidou()){
            return true;
        }else if (measurement.getConstellationType()==GnssStatus.CONSTELLATION_SBAS && wp.isSbas()){
            return true;
        }else if (measurement.getConstellationType()==GnssStatus.CONSTELLATION_GALILEO && wp.isGalileo()){
            return true;
        }else {
            return false;
        }

    }

    /**
     * Galileo also passes with only E1C secondary code lock, which findPseudorange treats as a 100
     * ms ambiguous time.
     */
    private boolean checkStatus(GnssMeasurement measurement){

        if (measurement.getConstellationType()==GnssStatus.CONSTELLATION_GPS && ((measurement.getState()&GnssMeasurement.STATE_TOW_DECODED)!=0 || (measurement.getState()&GnssMeasurement.STATE_TOW_KNOWN)!=0) ) {
            return true;
        }else if (measurement.getConstellationType()==GnssStatus.CONSTELLATION_GLONASS && (((measurement.getState()&GnssMeasurement.STATE_GLO_TOD_DECODED)!=0 || (measurement.getState()&GnssMeasurement.STATE_GLO_TOD_KNOWN)!=0) ) ){
            return true;
        }else if (measurement.getConstellationType()==GnssStatus.CONSTELLATION_BEIDOU && ((measurement.getState()&GnssMeasurement.STATE_TOW_KNOWN)!=0 || (measurement.getState()&GnssMeasurement.STATE_TOW_DECODED)!=0) ) {
            return true;
        }else if (measurement.getConstellationType()==GnssStatus.CONSTELLATION_GALILEO && ((measurement.getState()&GnssMeasurement.STATE_TOW_DECODED)!=0 || (measurement.getState()&GnssMeasurement.STATE_TOW_KNOWN)!=0 || (measurement.getState()&GnssMeasurement.STATE_GAL_E1C_2ND_CODE_LOCK)!=0) ) {
            return true;
        }else if (measurement.getConstellationType()==GnssStatus.CONSTELLATION_QZSS && ((measurement.getState()&GnssMeasurement.STATE_TOW_DECODED)!=0 || (measurement.getState()&GnssMeasurement.STATE_TOW_KNOWN)!=0) ){ // TODO: test this on pixel 6 or s22 (not xiaomi)
            return true;
        }else if (measurement.getConstellationType()==GnssStatus.CONSTELLATION_SBAS && (measurement.getState()&GnssMeasurement.STATE_CODE_LOCK)!=0 && (measurement.getState()&GnssMeasurement.STATE_SBAS_SYNC)!=0 && (measurement.getState()&GnssMeasurement.STATE_SYMBOL_SYNC)!=0 && (measurement.getState()&GnssMeasurement.STATE_MSEC_AMBIGUOUS)==0){
            return true;
        }else {
            return false;
        }

    }

    /**
     * Letters follow RINEX system identifiers, and anything unmatched is written as U.
     */
    private String findConstellation(GnssMeasurement measurement){
        String constellation_string = "U";
        if (measurement.getConstellationType()==GnssStatus.CONSTELLATION_GPS){
            constellation_string = "G";
        } else if (measurement.getConstellationType()==GnssStatus.CONSTELLATION_SBAS){
            constellation_string = "S";
        } else if (measurement.getConstellationType()==GnssStatus.CONSTELLATION_GLONASS){
            constellation_string = "R";
        } else if (measurement.getConstellationType()==GnssStatus.CONSTELLATION_QZSS){
            constellation_string = "J";
        } else if (measurement.getConstellationType()==GnssStatus.CONSTELLATION_BEIDOU){
            constellation_string = "C";
        } else if (measurement.getConstellationType()==GnssStatus.CONSTELLATION_GALILEO){
            constellation_string = "E";
        }
        return constellation_string;
    }

    private double findPseudorange(GnssMeasurement measurement,GnssClock gnssClock){

        double tRx, tTx, pseudorange = 0;

        // This is the receive time in the same GPS scale as gpsTime, at this measurement's own time
        // offset from the clock time.
        tRx = gnssClock.getTimeNanos() + measurement.getTimeOffsetNanos() - (initFullBiasNanos + initBiasNanos);

        if ( (measurement.getConstellationType()==GnssStatus.CONSTELLATION_GPS
                || measurement.getConstellationType()==GnssStatus.CONSTELLATION_GALILEO
                || measurement.getConstellationType()==GnssStatus.CONSTELLATION_QZSS)
                && ((measurement.getState() & GnssMeasurement.STATE_TOW_DECODED)!=0 || (measurement.getState() & GnssMeasurement.STATE_TOW_KNOWN)!=0) ){

            // Both times are reduced to time of week so their difference is the travel time.
            tTx = measurement.getReceivedSvTimeNanos() % Constants.NUMBER_NANO_SECONDS_WEEK; //!< week number left out
            tRx = tRx % Constants.NUMBER_NANO_SECONDS_WEEK; //!< week number left out

        }else if (measurement.getConstellationType()==GnssStatus.CONSTELLATION_BEIDOU
                && ((measurement.getState() & GnssMeasurement.STATE_TOW_DECODED)!=0 || (measurement.getState() & GnssMeasurement.STATE_TOW_KNOWN)!=0) ){

            tTx = measurement.getReceivedSvTimeNanos() % Constants.NUMBER_NANO_SECONDS_WEEK; //!< week number left out
            // BeiDou time runs 14 s behind GPS time, so 1.4E10 ns is taken off the receive time.
            tRx = tRx % Constants.NUMBER_NANO_SECONDS_WEEK - 1.4E10; //!< week number left out + BeiDou skew of 14 s

        } else if  (measurement.getConstellationType()==GnssStatus.CONSTELLATION_GALILEO
                && (measurement.getState() & GnssMeasurement.STATE_GAL_E1C_2ND_CODE_LOCK)!=0 ){

            // Only the 100 ms code period is known here, so both times are reduced modulo 100 ms.
            // The range is corrected after it is computed.
            tTx = measurement.getReceivedSvTimeNanos() % Constants.NUMBER_NANO_SECONDS_100_MILLI; //!< 100 ms code period
            tRx = tRx % Constants.NUMBER_NANO_SECONDS_100_MILLI;

        } else if  (measurement.getConstellationType()==GnssStatus.CONSTELLATION_GLONASS
                && ((measurement.getState() & GnssMeasurement.STATE_GLO_TOD_DECODED)!=0 || (measurement.getState() & GnssMeasurement.STATE_GLO_TOD_KNOWN)!=0) ) {

            tTx = measurement.getReceivedSvTimeNanos() % Constants.NUMBER_NANO_SECONDS_DAY; //!< time of day
            // 1.08E13 ns is 3 h.
            tRx = (tRx % Constants.NUMBER_NANO_SECONDS_DAY + 1.08E13 - Constants.LEAP_SECOND_2016) % Constants.NUMBER_NANO_SECONDS_DAY; //!< plus 3 h to Moscow time, minus 18 s leap seconds, wrapped to the day

        } else {

            // This is reached for SBAS and for any other unmatched state, and the caller stores 0
            // as the pseudorange.
            return 0;

        }

        // Nanoseconds become seconds, then are multiplied by the speed of light, e.g. 70 ms of
        // travel time gives about 20 985 472 m.
        pseudorange = (tRx - tTx) / 1E09 * Constants.c;

        if ( measurement.getConstellationType()==GnssStatus.CONSTELLATION_GALILEO
                && (measurement.getState() & GnssMeasurement.STATE_GAL_E1C_2ND_CODE_LOCK)!=0 ){

            // resolve the 100 ms ambiguity around the expected range
            int range_ambiguity = (int) Math.round((2.6681528762E07 - pseudorange)/2.99792458E07);
            // 2.99792458E07 m is 100 ms of light travel. Whole periods are rounded so the result
            // lands nearest the expected range, e.g. -5 000 000 m gets 1 period and becomes 24 979
            // 245.8 m.
            pseudorange = pseudorange + range_ambiguity * 0.1 * Constants.c;
        }

        return pseudorange;
    }

    /**
     * Accumulated delta range in meters is divided by the wavelength to give cycles. The result is
     * 0 when no wavelength is known, e.g. SBAS without a reported frequency.
     */
    private double findCarrierPhase(GnssMeasurement measurement, GnssClock gnssClock){

        double wavelength, carrier_phase;
        carrier_phase = measurement.getAccumulatedDeltaRangeMeters();

        if (measurement.hasCarrierFrequencyHz()){
            // A reported frequency takes precedence over the per-constellation defaults below.
            wavelength = Constants.c/measurement.getCarrierFrequencyHz();
        } else {
            if (measurement.getConstellationType()==GnssStatus.CONSTELLATION_GPS){
                wavelength = 0.19029367279836487; //!< L1 wavelength
            } else if (measurement.getConstellationType()==GnssStatus.CONSTELLATION_GALILEO
                    || measurement.getConstellationType()==GnssStatus.CONSTELLATION_QZSS){
                wavelength = 0.19029367279836487; //!< E1/L1 wavelength
            } else if (measurement.getConstellationType()==GnssStatus.CONSTELLATION_BEIDOU){
                wavelength = 0.2483493695843067; //!< BeiDou wavelength
            } else if (measurement.getConstellationType()==GnssStatus.CONSTELLATION_GLONASS){
                // The GLONASS wavelength differs per satellite, so it is derived from the SVID
                // through Transformations.
                wavelength = Constants.c/Transformations.fcnToFrequency(Transformations.osnToFCN(measurement.getSvid()));
            } else {return 0;}
        }

        return carrier_phase/wavelength;
    }

    private double findDopplerShift(GnssMeasurement measurement){

        double wavelength;

        if (measurement.hasCarrierFrequencyHz()){
            wavelength = Constants.c/measurement.getCarrierFrequencyHz();
        } else {
            if (measurement.getConstellationType()==GnssStatus.CONSTELLATION_GPS){
                wavelength = 0.19029367279836487; //!< L1 wavelength
            } else if (measurement.getConstellationType()==GnssStatus.CONSTELLATION_GALILEO
                    || measurement.getConstellationType()==GnssStatus.CONSTELLATION_QZSS){
                wavelength = 0.19029367279836487; //!< E1/L1 wavelength
            } else if (measurement.getConstellationType()==GnssStatus.CONSTELLATION_BEIDOU){
                wavelength = 0.2483493695843067; //!< BeiDou wavelength
            } else if (measurement.getConstellationType()==GnssStatus.CONSTELLATION_GLONASS){
                wavelength = Constants.c/Transformations.fcnToFrequency(Transformations.osnToFCN(measurement.getSvid()));
            } else { return 0; }
        }

        // The sign is flipped so an approaching satellite (negative range rate) gives positive
        // Doppler, e.g. -380.59 m/s at 0.19029 m is about +2000 Hz.
        return -measurement.getPseudorangeRateMetersPerSecond()/wavelength;
    }

}
