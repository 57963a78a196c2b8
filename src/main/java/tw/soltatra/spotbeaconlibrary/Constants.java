/*
 * Shared names for the scanner: the fixed advertisement header, the byte offsets and lengths of
 * the ID block, and the timing, living and signal limits. BeaconManager implements this
 * package-private interface to use the names unqualified.
 */
package tw.soltatra.spotbeaconlibrary;

interface Constants {
    String TAG = "SpotBeaconLibrary";
    byte[] BEACON_HEADER = createBeaconHeader();
    int BEACON_HEADER_LENGTH = BEACON_HEADER.length;
    double PULSE_CHECK = 3.0;
    int DISTANCE_ADD_SIGNAL = 20;
    int DISTANCE_MINUS_SIGNAL = 20;
    int MINIMUM_DISTANCE_SIGNAL = 0;
    int MAXIMUM_DISTANCE_SIGNAL = 50;
    int MINIMUM_LIVING_VALUE = 0;
    int MAXIMUM_LIVING_VALUE = 100;
    int INITIAL_LIVING_VALUE = 50;
    long NOTIFY_PERIOD = 1000;
    int UUID_INDEX = 9;
    int MAJORID_INDEX = 16;
    int MINORID_INDEX = 18;
    /**
     * Equals BEACON_HEADER_LENGTH + ID_INFO_LENGTH (9 + 20), so the power byte directly follows
     * the ID block and needs a record of at least 30 bytes.
     */
    int POWER_INDEX = 29;
    int UUID_LENGTH = 16;
    int MAJORID_LENGTH = 2;
    int MINORID_LENGTH = 2;
    int ID_INFO_LENGTH = UUID_LENGTH + MAJORID_LENGTH + MINORID_LENGTH;
    /**
     * 9 + 20 = 29 bytes, enough for the header and ID block but not the power byte.
     */
    int MINIMUM_PACKET_LENGTH = BEACON_HEADER_LENGTH + ID_INFO_LENGTH;
    int BT_ENABLE_DELAY = 1000; //miliseconds
    int ZONE_NUMBERS = 3;
    /**
     * Caps how many scans may be counted as running at once.
     */
    int MAXIMUM_START_SCAN = 1;

    static byte[] createBeaconHeader() {
        byte[] beaconHeader = new byte[9];
        beaconHeader[0] = 0x02;
        beaconHeader[1] = 0x01;
        beaconHeader[2] = 0x06;
        beaconHeader[3] = 0x1A;
        beaconHeader[4] = (byte) 0xFF;
        beaconHeader[5] = 0x4C;
        beaconHeader[6] = 0x00;
        beaconHeader[7] = 0x02;
        beaconHeader[8] = 0x15;
        return beaconHeader;
    }
}
