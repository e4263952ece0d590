/*
 * Holds the choice of which satellite systems to include, plus the anySatNum option. All values
 * are fixed by the constructor and can only be read back through getters.
 */
package com.eu.nsl.app.rinexcreationlibrary_v1;

public class WritingPreferences {

    /**
     * One flag per system: gps, glonass, galileo, beidou, qzss and sbas. The constructor takes
     * them in that order, which differs from the getter order.
     */
    private boolean gps;
    private boolean glonass;
    private boolean galileo;
    private boolean beidou;
    private boolean qzss;
    private boolean sbas;

    /**
     * Only stored and returned by isAnySatNum.
     */
    private boolean anySatNum;

    public WritingPreferences(boolean gps, boolean glonass, boolean galileo, boolean beidou, boolean qzss, boolean sbas, boolean anySatNum) {
        this.gps = gps;
        this.glonass = glonass;
        this.galileo = galileo;
        this.beidou = beidou;
        this.qzss = qzss;
        this.sbas = sbas;

        this.anySatNum = anySatNum;
    }

    public boolean isGps() {
        return gps;
    }

    public boolean isGlonass() {
        return glonass;
    }

    public boolean isBeidou() {return beidou;}

    public boolean isGalileo() {return galileo;}

    public boolean isQzss() {
        return qzss;
    }

    public boolean isSbas() {return sbas;}

    public boolean isAnySatNum() {
        return anySatNum;
    }
}
