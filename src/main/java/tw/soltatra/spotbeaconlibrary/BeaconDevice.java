/*
 * Holds what is known about one beacon: its identifiers, the last RSSI, distance and zone, and a
 * "living" score. Each RSSI reading goes through processDistanceSignal. That method calls
 * estimateDistance, which works from the ratio of RSSI to measured power, and calculateZone, which
 * applies PhoneInfo thresholds. One of two filters then decides whether the stored values change.
 * Every weight and threshold comes from the PhoneInfo passed to the constructor.
 */
package tw.soltatra.spotbeaconlibrary;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

public class BeaconDevice implements Constants {

    public final static int UNKNOWN = 0;
    public final static int IMMEDIATE = 1;
    public final static int NEAR = 2;
    public final static int FAR = 3;

    /**
     * Bit masks for the flags argument of processDistanceSignal; when both bits are set, only the
     * pre-pulse filter runs.
     */
    public final static int PRE_PULSE_FILTER = 0x01;
    public final static int ZONE_FILTER = 0x01 << 1;

    private double distance;
    private int living;
    private int measuredPower;
    private int rssi;
    private int zone;

    private BluetoothDevice btDevice;
    private PhoneInfo phoneInfo;

    private UUID proximityId;
    private int majorId;
    private int minorId;

    private String shortUUID;
    private byte[] idInfo;
    private String advData;


    /**
     * Lets the pre-pulse filter accept the first reading without comparing it to a previous
     * distance.
     */
    private boolean firstData = true;

    /**
     * One score per zone; index i belongs to zone i+1 (IMMEDIATE, NEAR, FAR).
     */
    private int[] zoneSignal;


    /**
     * BeaconDevice constructor.
     *
     * @param btDevice      BT Device
     * @param measuredPower BT Measured Power
     * @param proximityId   Proximity ID
     * @param majorId       Major ID
     * @param minorId       Minor ID
     */
    protected BeaconDevice (PhoneInfo phoneInfo, BluetoothDevice btDevice, int measuredPower, UUID proximityId, int majorId, int minorId, byte [] idInfo, String advData) {
        this.btDevice = btDevice;
        this.measuredPower = measuredPower;
        this.proximityId = proximityId;
        this.majorId = majorId;
        this.minorId = minorId;
        // Starting value between the bounds used by addLiving (stops adding at 100) and
        // subtractLiving (stops at 0); a single step can pass either bound.
        this.living = 50;
        this.idInfo = idInfo;
        this.phoneInfo = phoneInfo;
        zoneSignal = new int [3];
        this.advData = advData;
    }

    protected byte [] getIDInfo() {
        return idInfo;
    }

    protected int getLiving() {
        return living;
    }

    protected int addLiving() {
        if (living >= 100) return living;
        living +=  phoneInfo.getAddLivingWeight();
        return living;
    }

    protected int subtractLiving(float scale) {
        // A zero or negative scale counts as 1.
        if (scale <= 0.0f) scale = 1.0f;
        if (living <= 0) return living;
        // The float result is narrowed back to int, e.g. 50 - 3*1.5 = 45.5 is stored as 45.
        living -= phoneInfo.getSubtractLivingWeight()*scale;
        return living;
    }

    protected boolean setShortUUID (String shortUUID) {
        if (shortUUID == null) return false;
        this.shortUUID = shortUUID;
        return true;
    }

    protected boolean setBTDev (BluetoothDevice dev) {
        if (dev == null) return false;
        this.btDevice = dev;
        return true;
    }

    public UUID getProximityID() {
        return proximityId;
    }

    public int getMajorID() {
        return majorId;
    }

    public int getMinorID() {
        return minorId;
    }

    public String getShortID() { return shortUUID; }

    public String getAddress() {
        if (btDevice == null) return null;
        return btDevice.getAddress();
    }

    /**
     * Estimate the distance of the device with the received RSSI
     *
     * @param rssi RSSI value received for the BT device
     * @return Estimated distance
     */
    public double estimateDistance (int rssi) {
        final double amp = 0.89976;
        final double exp = 7.7095;
        // Example with measuredPower -59: rssi -50 gives ratio 0.847 and 0.847^10 ≈ 0.19; rssi -70
        // gives ratio 1.186 and 0.89976*1.186^7.7095+0.111 ≈ 3.46.
        final double ratio = rssi * 1.0 / measuredPower;

        // An RSSI of 0 yields -1, which processDistanceSignal and calculateZone treat as no usable
        // reading.
        if (rssi == 0) {
            distance = -1.0;
            return -1;
        }
        if (ratio < 1) {
            return Math.pow (ratio, 10);
        } else {
            return (amp * Math.pow (ratio, exp) + 0.111);
        }
    }

    protected void setRssiDistance (int rssi, double distance) {
        this.distance = distance;
        this.rssi = rssi;
    }

    protected void setRssiDistanceZone (int rssi, double distance, int zone) {
        this.distance = distance;
        this.rssi = rssi;
        this.zone = zone;
    }

    /**
     * Get the estimated distance of the device
     *
     * @return Last estimated distance
     */
    public double getDistance () {
        // Rounds to two decimals, e.g. 3.4567 becomes 3.46.
        return Math.round (distance * 100.0) / 100.0;
    }

    /**
     * Get the RSSI strength of the device
     *
     * @return RSSI strength
     */
    public int getRssi () {
        return rssi;
    }

    /**
     * Get the device zone where this device is located (0: Unknown, 1: Immediate, 2: Near, 3: Far)
     *
     * @return Current zone
     */
    public int getZone() {
        return zone;
    }

    public String getAdvData() {
        return advData;
    }


    /**
     * Thresholds come from PhoneInfo: below getImmediate is IMMEDIATE, below getNear is NEAR,
     * anything larger is FAR. Negative input and NaN both end as UNKNOWN.
     */
    public int calculateZone (double distance) {
        int zone = UNKNOWN;

        if (distance < 0.0)
            return zone;
        if (distance >= 0.0 && distance < phoneInfo.getImmediate())
            zone = BeaconDevice.IMMEDIATE;
        else if (distance >= phoneInfo.getImmediate() && distance < phoneInfo.getNear())
            zone = BeaconDevice.NEAR;
        else if (distance >= phoneInfo.getNear())
            zone = BeaconDevice.FAR;
        else
            zone = BeaconDevice.UNKNOWN;

        return zone;
    }

    protected boolean processDistanceSignal (int rssi, int flags) {
        double d = estimateDistance (rssi);
        if (d < 0)
            return false;
        if (PRE_PULSE_FILTER == (flags & PRE_PULSE_FILTER)) {
            if (firstData == true) {
                setRssiDistanceZone(rssi, d, calculateZone (d));
                firstData = false;
                return true;
            } else {
                // Later readings are kept only if they lie within 3 of the stored distance; for
                // example, a stored 2.0 rejects a new 5.5, and the method returns false.
                if (Math.abs(d - distance) < 3) {
                    setRssiDistanceZone(rssi, d, calculateZone (d));
                    return true;
                }
            }
        } else if (ZONE_FILTER == (flags & ZONE_FILTER)) {
            return zoneFilter (rssi, d);
        }
        return false;
    }


    /**
     * Smooths zone changes. Each reading raises the score of its own zone (unless it is already at
     * 50 or more) and lowers the others (unless they are at 0 or less). The reported zone is the
     * one with the highest positive score, and the lower zone wins a tie. Example: scores [0,0,0]
     * with an add signal of 10 and a NEAR reading become [0,10,0], so the zone is NEAR. If every
     * score is at most 0, the zone is UNKNOWN.
     */
    protected boolean zoneFilter (int rssi, double distance) {
        int dZone =  calculateZone (distance);
        // An UNKNOWN distance zone leaves all scores and stored values unchanged.
        if ((dZone <= 0) || (dZone > zoneSignal.length))
           return false;

        int rZone = 0;
        int maxSignal = 0;

        //pick the zone with highest distance signal
        for (int i = 0; i < zoneSignal.length; i++) {
            if (dZone == (i+1)) {
                //raise the signal of the matching zone, capped at 50
                if (zoneSignal[i] >= 50)
                    zoneSignal[i] += 0;
                else
                    zoneSignal[i] += phoneInfo.getAddDistanceSignal();
            } else {
                if (zoneSignal[i] <= 0)
                    zoneSignal[i] -= 0;
                else
                    zoneSignal[i] -= phoneInfo.getSubtractDistanceSignal();
            }
            //pick up the highest signal zone
            if (zoneSignal[i] > maxSignal) {
                maxSignal = zoneSignal[i];
                rZone = i + 1;
            }
        }
        // RSSI and distance are stored on every accepted reading, even when the chosen zone stays
        // the same.
        this.rssi = rssi;
        this.distance = distance;
        this.zone = rZone;
        firstData = false;
        return true;
    }


}
