/*
 * Scans for Bluetooth LE advertisements and reports the devices it has seen, on a timer. init
 * builds a scan callback and four runnables that share one set of flags. startRangingBeacons then
 * starts a cycle: the scan runnable starts a scan, and the stop runnable ends it after the scan
 * period, ages out stale entries and schedules the next scan. Meanwhile the notify runnable pushes
 * results about once a second. The callback fills two maps: records with a matching fixed header,
 * keyed by their ID bytes, and records passing the raw filter, keyed by device address. Only
 * beacons whose ID matches an added Region go to the range notifier; every raw entry goes to the
 * raw notifier.
 */
package tw.soltatra.spotbeaconlibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BeaconManager implements Constants {
    /**
     * Uppercase digits, so every hex key built by bytesToHex is uppercase and lookups must use the
     * same form.
     */
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    private BluetoothAdapter m_bluetoothAdapter;
    private BluetoothAdapter.LeScanCallback m_leScanCallback;
    private RangeNotifier m_rangeNotifier;
    private RangeNotifier m_rawRangeNotifier;
    private int m_rawFilterBeginByte;
    private String m_rawFilterHexString;
    private String m_rawFilterName;

    /**
     * Keyed by the hex of each Region's ID bytes, so adding a Region with the same ID replaces the
     * earlier one.
     */
    private ConcurrentHashMap<String, Region> m_regionMap;
    /**
     * Keyed by the hex string of the raw 20 ID bytes. Lookups must use that same construction
     * or they will miss.
     */
    private ConcurrentHashMap<String, BeaconDevice> m_beaconMap;
    /**
     * Devices that passed the raw filter, keyed by the device address, so one entry per physical
     * device however its record changes.
     */
    private ConcurrentHashMap<String, BeaconDevice> m_beaconRawMap;
    /**
     * Scratch map rebuilt for each notification; it is cleared before both the region pass and the
     * raw pass, so its content is only meaningful right after a notify.
     */
    private ConcurrentHashMap<String, BeaconDevice> m_beaconTarget;

    /**
     * Extra delay in milliseconds set by setScanInterval; any value above zero also doubles the
     * scan period and changes how fast entries age.
     */
    private int backgroundDelayTime;
    private boolean isAutoEnableBLE;
    private boolean m_bScan;
    private boolean m_bInit;
    private boolean m_bNotifyBTClosed;
    private boolean m_bNeedReset;
    private boolean m_bRangingControl;
    /**
     * Counts scans started but not yet stopped: the scan runnable raises it, stopScan lowers it,
     * and both clamp it at zero, so with MAXIMUM_START_SCAN at 1 at most one scan runs at a time.
     */
    private int m_startScanCounter;
    private Handler m_handler;
    private Handler m_scanHandler;
    private Thread m_scanThread;
    private Runnable m_scanRunnable;
    private Runnable m_stopRunnable;
    private Runnable m_notifyRunnable;
    private Runnable m_startRangingRunnable;
    private Context m_context;

    private PhoneInfo m_phoneInfo;

    public BeaconManager(Context c) {
        m_startScanCounter = 0;
        m_bluetoothAdapter = null;
        m_leScanCallback = null;
        m_rangeNotifier = null;
        m_rawRangeNotifier = null;
        m_rawFilterBeginByte = 0;
        m_rawFilterHexString = null;
        m_rawFilterName = null;
        m_regionMap = null;
        m_beaconMap = null;
        m_beaconRawMap = null;
        m_beaconTarget = null;
        backgroundDelayTime = 0;
        isAutoEnableBLE = true;
        m_bScan = false;
        m_bInit = false;
        m_bNotifyBTClosed = false;
        m_bNeedReset = false;
        m_bRangingControl = false;
        m_handler = null;
        m_scanHandler = null;
        m_scanThread = null;
        m_scanRunnable = null;
        m_stopRunnable = null;
        m_notifyRunnable = null;
        m_startRangingRunnable = null;
        m_context = null;
        m_phoneInfo = new PhoneInfo();

        m_context = c;
        m_regionMap = new ConcurrentHashMap<>();
        m_beaconMap = new ConcurrentHashMap<>();
        m_beaconRawMap = new ConcurrentHashMap<>();
        m_beaconTarget = new ConcurrentHashMap<>();
    }

    /**
     * Reads two bytes as an unsigned big-endian value; for example {0x01, 0x2C} gives 256 + 44 =
     * 300. Any other length returns -1.
     */
    public int byteArrayToInt(byte[] b) {
        if (b == null || b.length != 2)
            return -1;
        return ((b[0] & 0xff) << 8) | (b[1] & 0xff);
    }

    private BluetoothAdapter getBluetoothAdapter() {
        BluetoothManager bluetoothManager = (BluetoothManager) m_context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter btAdapter = bluetoothManager.getAdapter();
        return btAdapter;
    }

    /**
     * Linear search returning the first region whose compareIDInfo accepts the bytes; if several
     * match, which one wins depends on map iteration order.
     */
    private Region searchRegionMap(byte[] barr, ConcurrentHashMap<String, Region> mapref) {
        for (Iterator<Map.Entry<String, Region>> it = mapref.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Region> entry = it.next();
            Region obj = entry.getValue();
            if (obj != null) {
                if (obj.compareIDInfo(barr)) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Lowers each device's living value by the given step and removes it once the value reaches
     * zero; removing through the iterator is allowed on a ConcurrentHashMap while it is being
     * walked.
     */
    private void examineLiving(ConcurrentHashMap<String, BeaconDevice> mapref, float increase) {
        for (Iterator<Map.Entry<String, BeaconDevice>> it = mapref.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, BeaconDevice> entry = it.next();
            BeaconDevice obj = entry.getValue();
            int livingcount = obj.subtractLiving(increase);
            if (livingcount <= 0) {
                it.remove();
            }
        }
    }

    /**
     * The first 8 bytes become the high half and the next 8 the low half, both read big-endian by
     * ByteBuffer; any bytes past UUID_LENGTH are ignored.
     */
    private UUID byteArrayToUUID(byte[] barr) {
        if (barr == null || barr.length < UUID_LENGTH) {
            return null;
        }
        byte[] b1 = Arrays.copyOfRange(barr, 0, UUID_LENGTH / 2);
        byte[] b2 = Arrays.copyOfRange(barr, UUID_LENGTH / 2, UUID_LENGTH);
        long high = ByteBuffer.wrap(b1).getLong();
        long low = ByteBuffer.wrap(b2).getLong();

        UUID uuid;
        try {
            uuid = new UUID(high, low);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Not standrad UUID format!");
            return null;
        }

        return uuid;
    }

    /**
     * Two uppercase hex characters per byte; for example {0x0A, 0xFF} gives "0AFF" and an empty
     * array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Byte 2 of the header is not compared, so records that differ from BEACON_HEADER only there
     * still match.
     */
    private boolean examineBeaconHeader(byte[] barr) {
        if (barr != null && barr.length >= BEACON_HEADER_LENGTH) {
            if (barr[0] == BEACON_HEADER[0] && barr[1] == BEACON_HEADER[1]
                    && barr[3] == BEACON_HEADER[3] && barr[4] == BEACON_HEADER[4]
                    && barr[5] == BEACON_HEADER[5] && barr[6] == BEACON_HEADER[6]
                    && barr[7] == BEACON_HEADER[7] && barr[8] == BEACON_HEADER[8]) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    public boolean init() {
        return init(true);
    }

    /**
     * Returns false for a null context, a second call, or no adapter; m_bInit is set only after
     * every part is built. When Bluetooth is off and autoEnableBLE is true, it requests enabling
     * and blocks the calling thread for BT_ENABLE_DELAY ms.
     */
    public boolean init(boolean autoEnableBLE) {
        isAutoEnableBLE = autoEnableBLE;
        if (m_context == null) {
            Log.e(TAG, "No Activity or Context instance!");
            return false;
        }

        if (m_bInit) {
            Log.e(TAG, "Beacon Manager has been initialized!");
            return false;
        }

        m_bluetoothAdapter = getBluetoothAdapter();
        if (m_bluetoothAdapter == null) {
            Log.e(TAG, "No bluetooth adapter returned!");
            return false;
        }

        if (!m_bluetoothAdapter.isEnabled() && autoEnableBLE) {
            m_bluetoothAdapter.enable();
            try {
                Thread.currentThread().sleep(BT_ENABLE_DELAY);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }

        // Default LeScanCallback
        m_leScanCallback = new BluetoothAdapter.LeScanCallback() {

            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
                if (!m_bluetoothAdapter.isEnabled()) {
                    return;
                }

                if (!m_bScan) {
                    return;
                }

                if (scanRecord == null) {
                    return;
                }

                // Without a raw notifier only beacon parsing matters, so short records or a
                // missing region map end the callback early; with a raw notifier, short records
                // still reach the raw filter.
                if (m_rawRangeNotifier == null && (scanRecord.length < MINIMUM_PACKET_LENGTH || m_regionMap == null)) {
                    return;
                }

                // Raw Filter
                boolean bFilterPass = m_rawFilterHexString == null && m_rawFilterName == null;

                if (m_rawFilterHexString != null) {
                    String recordHex = bytesToHex(scanRecord);
                    // The begin offset counts bytes, and each byte is two hex characters. For
                    // example, begin byte 3 and filter "1AFF" compare characters 6 to 9 of the
                    // record's hex. Using long arithmetic keeps a large begin value from
                    // overflowing past the bounds check.
                    long filterBegin = (long) m_rawFilterBeginByte * 2;
                    long filterEnd = filterBegin + m_rawFilterHexString.length();
                    if (filterBegin >= 0 && filterEnd <= recordHex.length()
                            && recordHex.substring((int) filterBegin, (int) filterEnd).compareTo(m_rawFilterHexString) == 0) {
                        bFilterPass = true;
                    }
                }

                if (m_rawFilterName != null && device.getName() != null && device.getName().compareTo(m_rawFilterName) == 0) {
                    bFilterPass = true;
                }

                if (m_rawFilterHexString == null && m_rawFilterName == null && m_rawRangeNotifier != null) {
                    Log.w(TAG, "BLE device scanned:" + device.getName() + " " + device.getAddress() + "[" + bytesToHex(scanRecord) + "] rssi=" + rssi);
                }

                // Raw BLE Scanning
                if (bFilterPass) {
                    String id = device.getAddress();
                    String idinfo = bytesToHex(scanRecord);

                    // The raw map is filled whenever the filter passes, even if no raw notifier is
                    // set; a known address is refreshed instead of replaced, so its stored record
                    // stays the first one seen.
                    BeaconDevice foundBeaconDevice = m_beaconRawMap.get(id);
                    if (foundBeaconDevice != null) {
                        foundBeaconDevice.addLiving();
                        foundBeaconDevice.processDistanceSignal(rssi, 2);
                    }
                    else
                    {
                        BeaconDevice beaconDevcie = new BeaconDevice(m_phoneInfo, device, (byte) 0, null, (int) 0, (int) 0, scanRecord, bytesToHex(scanRecord));
                        beaconDevcie.processDistanceSignal(rssi, 2);
                        m_beaconRawMap.put(id, beaconDevcie);
                    }
                }

                // Find beacon
                if (examineBeaconHeader(scanRecord) && scanRecord.length > POWER_INDEX
                        && scanRecord.length >= BEACON_HEADER_LENGTH + ID_INFO_LENGTH) {
                    byte[] idInfo = Arrays.copyOfRange(scanRecord, BEACON_HEADER_LENGTH, BEACON_HEADER_LENGTH + ID_INFO_LENGTH);
                    byte power = scanRecord[POWER_INDEX];

                    // A known beacon only gets its living value and signal refreshed, and the
                    // callback returns; its stored power, UUID and IDs stay as first parsed.
                    BeaconDevice foundBeaconDevice = m_beaconMap.get(bytesToHex(idInfo));
                    if (foundBeaconDevice != null) {
                        foundBeaconDevice.addLiving();
                        foundBeaconDevice.processDistanceSignal(rssi, 2);
                        return;
                    }

                    // Major and minor offsets are relative to the 20-byte ID block, not the whole
                    // record.
                    byte[] majorIDInfo = Arrays.copyOfRange(idInfo, MAJORID_INDEX, MAJORID_INDEX + MAJORID_LENGTH);
                    byte[] minorIDInfo = Arrays.copyOfRange(idInfo, MINORID_INDEX, MINORID_INDEX + MINORID_LENGTH);
                    UUID uuid = byteArrayToUUID(idInfo);
                    if (uuid == null) {
                        Log.e(TAG, "Format UUID error!");
                        return;
                    }
                    int majorID = byteArrayToInt(majorIDInfo);
                    int minorID = byteArrayToInt(minorIDInfo);

                    BeaconDevice beaconDevcie = new BeaconDevice(m_phoneInfo, device, power, uuid, majorID, minorID, idInfo, "");
                    beaconDevcie.processDistanceSignal(rssi, 2);
                    m_beaconMap.put(bytesToHex(idInfo), beaconDevcie);
                }
            }
        };

        // Handlers are created without a Looper argument, so they bind to the calling thread's
        // Looper; init must run on a thread that has one, and every runnable below then runs on
        // that thread.
        m_handler = new Handler();
        m_scanHandler = new Handler();

        m_scanRunnable = new Runnable() {
            @Override
            public void run() {
                // A scan posted before stopRangingBeacons is ignored once m_bScan is false.
                if (!m_bScan) return;

                m_startScanCounter++;
                // Refuses to start a second overlapping scan; the counter is lowered back so the
                // rejected attempt is not counted.
                if (m_startScanCounter > MAXIMUM_START_SCAN) {
                    Log.e("TAG", "startScanCounter:" + m_startScanCounter + " , ignored!");
                    m_startScanCounter--;
                    return;
                } else if (m_startScanCounter <= 0) {
                    m_startScanCounter = 0;
                }

                startScan();
                int delay = 1;
                if (backgroundDelayTime > 0) {
                    delay = 2;
                }

                // Schedules the matching stop; for example, a scan period of 3000 ms becomes 6000
                // ms when a background delay is set.
                m_scanHandler.postDelayed(m_stopRunnable, m_phoneInfo.getScanPeriod() * delay);
            }
        };

        // Ends the current scan. If Bluetooth went off, it clears everything and stops the cycle.
        // Otherwise it ages both maps and, only if scanning is still wanted and no scan is counted
        // as running, schedules the next scan after the stop period plus the background delay.
        m_stopRunnable = new Runnable() {
            @Override
            public void run() {
                if (!m_bluetoothAdapter.isEnabled()) {
                    stopScan();
                    clearScan();
                    m_bScan = false;
                } else {
                    stopScan();
                    float increase = 1.0f;
                    if (backgroundDelayTime > 0) {
                        // Uses a custom ageing step in the background; for example, add weight 2
                        // and subtract weight 3 give 2 * 1.5 / 3 = 1.0.
                        increase = (float) (m_phoneInfo.getAddLivingWeight() * 1.5 / m_phoneInfo.getSubtractLivingWeight());
                    }
                    examineLiving(m_beaconMap, increase);
                    examineLiving(m_beaconRawMap, increase);
                    if (m_bScan && m_startScanCounter <= 0) {
                        long delay = 0;

                        delay = m_phoneInfo.getStopPeriod() + backgroundDelayTime;

                        m_scanHandler.postDelayed(m_scanRunnable, delay);
                        m_startScanCounter = 0;
                    }
                }

            }
        };

        // Runs about every NOTIFY_PERIOD plus half the background delay; for example, 1000 + 4000
        // / 2 = 3000 ms. It also restarts the scan cycle when ranging is still wanted but scanning
        // stopped, such as after Bluetooth comes back.
        m_notifyRunnable = new Runnable() {
            @Override
            public void run() {
                // While Bluetooth is off, the loop keeps polling only if ranging is still
                // requested, so it can resume scanning once Bluetooth returns.
                if (examineIsBTClosed()) {
                    long delay = NOTIFY_PERIOD + backgroundDelayTime / 2;
                    if (m_bRangingControl) {
                        m_handler.postDelayed(m_notifyRunnable, delay);
                    }
                    return;
                }

                // Waits one second on the handler thread, then restarts the scan cycle; stopScan
                // first clears any scan left running and lowers the counter so the scan runnable
                // is not rejected.
                if (!m_bScan && m_bRangingControl) {
                    try {
                        Thread.currentThread().sleep(1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }

                    m_bScan = true;
                    stopScan();
                    m_scanHandler.post(m_scanRunnable);
                    long delay = NOTIFY_PERIOD + backgroundDelayTime / 2;
                    m_handler.postDelayed(m_notifyRunnable, delay);
                    return;
                } else if (!m_bScan) {
                    return;
                }

                if (m_rangeNotifier != null) {
                    m_beaconTarget.clear();
                    for (Iterator<Map.Entry<String, BeaconDevice>> it = m_beaconMap.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry<String, BeaconDevice> entry = it.next();
                        BeaconDevice beaconDevice = entry.getValue();

                        // Only beacons whose ID matches a registered Region are reported, and the
                        // Region's shortUUID, when present, is copied onto the device before it is
                        // delivered.
                        Region region = searchRegionMap(beaconDevice.getIDInfo(), m_regionMap);
                        if (region != null) {
                            m_beaconTarget.put(bytesToHex(beaconDevice.getIDInfo()), beaconDevice);

                            if (region.shortUUID != null) {
                                beaconDevice.setShortUUID(region.shortUUID);
                            }
                        }
                    }

                    m_rangeNotifier.didRangeBeaconsInRegion(new ArrayList<BeaconDevice>(m_beaconTarget.values()));
                } else {
                    Log.e(TAG, "Pleasee create and specify a RangeNotifier!");
                }

                // Lists every device in the raw map that has not yet aged out; entries are not
                // filtered by region.
                if (m_rawRangeNotifier != null) {
                    m_beaconTarget.clear();
                    for (Iterator<Map.Entry<String, BeaconDevice>> iterator = m_beaconRawMap.entrySet().iterator(); iterator.hasNext(); ) {
                        Map.Entry<String, BeaconDevice> entry = iterator.next();
                        BeaconDevice beaconDevcie = entry.getValue();
                        m_beaconTarget.put(entry.getKey(), beaconDevcie);
                    }
                    m_rawRangeNotifier.didRangeBeaconsInRegion(new ArrayList<BeaconDevice>(m_beaconTarget.values()));
                }

                long delay = NOTIFY_PERIOD + backgroundDelayTime / 2;
                m_handler.postDelayed(m_notifyRunnable, delay);
            }
        };

        // The first run starts the thread, which runs m_scanRunnable on it; later runs call
        // Thread.run directly, which runs m_scanRunnable on the handler thread.
        m_startRangingRunnable = new Runnable() {
            public void run() {
                if (m_scanThread.getState() == Thread.State.NEW) {
                    m_scanThread.start();
                } else {
                    m_scanThread.run();
                }
            }
        };

        m_scanThread = new Thread(m_scanRunnable);


        m_bInit = true;
        return true;
    }

    private boolean startScan() {
        if (m_bluetoothAdapter == null || m_leScanCallback == null) {
            Log.e(TAG, "Important scan instances are not created!");
            return false;
        }

        // Returns false when the adapter refuses to start the LE scan; the scan counter has
        // already been raised by the caller either way.
        if (!m_bluetoothAdapter.startLeScan(m_leScanCallback)) {
            return false;
        }
        return true;
    }

    /**
     * Lowers the running-scan counter, clamped at zero, before stopping, so the stop runnable can
     * tell that no scan is still counted.
     */
    private boolean stopScan() {
        if (m_bluetoothAdapter == null || m_leScanCallback == null) {
            Log.e(TAG, "Important scan instances are not created!");
            return false;
        }

        m_startScanCounter--;
        if (m_startScanCounter < 0) {
            m_startScanCounter = 0;
        }

        m_bluetoothAdapter.stopLeScan(m_leScanCallback);
        return true;
    }

    /**
     * The first time Bluetooth is seen off, it stops scanning, clears all maps and sends the range
     * notifier an empty list, since m_beaconTarget was just cleared. m_bNotifyBTClosed keeps this
     * to once per outage until Bluetooth is seen on again.
     */
    private boolean examineIsBTClosed() {
        if (!m_bluetoothAdapter.isEnabled()) {
            m_bNeedReset = true;

            if (!m_bNotifyBTClosed) {
                m_bScan = false;

                clearScan();
                stopScan();

                if (m_rangeNotifier != null && m_beaconTarget != null) {
                    Log.e(TAG, "Bluetooth is disabled! Notify the application with no beacon targets!");
                    m_rangeNotifier.didRangeBeaconsInRegion(new ArrayList<BeaconDevice>(m_beaconTarget.values()));
                }
                m_bNotifyBTClosed = true;
            }

            return true;
        } else {
            m_bNotifyBTClosed = false;
            return false;
        }
    }

    private void clearScan() {
        if (m_beaconMap != null) {
            m_beaconMap.clear();
        }
        if (m_beaconRawMap != null) {
            m_beaconRawMap.clear();
        }
        if (m_beaconTarget != null) {
            m_beaconTarget.clear();
        }
    }

    /**
     * Replaces any Region with the same ID bytes, since the key is the hex of those bytes.
     */
    public boolean addRegion(Region r) {
        if (r == null) {
            Log.e(TAG, "Please create a Region instance!");
            return false;
        }

        m_regionMap.put(bytesToHex(r.getIDInfo()), r);
        return true;
    }

    /**
     * Removes by the hex of the ID bytes, so any Region with equal ID bytes removes the stored
     * one.
     */
    public boolean removeRegion(Region r) {
        if (r == null) {
            Log.e(TAG, "Please create a Region instance!");
            return false;
        }

        m_regionMap.remove(bytesToHex(r.getIDInfo()));
        return true;
    }

    /**
     * Needs a prior successful init, since the handlers and runnables are created there. Does
     * nothing while already scanning; otherwise it drops pending callbacks so only one loop runs,
     * starts scanning, and sends the first notification after 2000 ms.
     */
    public boolean startRangingBeacons() {
        if (!m_bScan) {
            m_bScan = true;
            m_bRangingControl = true;
            m_handler.removeCallbacks(m_startRangingRunnable);
            m_handler.removeCallbacks(m_notifyRunnable);
            m_scanHandler.removeCallbacks(m_scanRunnable);
            m_scanHandler.removeCallbacks(m_stopRunnable);
            m_handler.post(m_startRangingRunnable);
            m_handler.postDelayed(m_notifyRunnable, 2000);
        }
        return true;
    }

    /**
     * Pending runnables are not removed; each still fires but sees m_bScan false and ends its loop
     * without posting again.
     */
    public boolean stopRangingBeacons() {
        m_bScan = false;
        m_bRangingControl = false;
        stopScan();
        clearScan();
        return true;
    }

    public void setRangeNotifier(RangeNotifier rn) {
        m_rangeNotifier = rn;
    }

    /**
     * Interval in milliseconds: added to the stop period, with half of it added to the notify
     * period; any value above zero also doubles the scan period and switches ageing to the
     * weight-based step.
     */
    public void setScanInterval(int interval) {
        backgroundDelayTime = interval;
    }

    public void disRangeNotifier() {
        m_rangeNotifier = null;
    }

    public void setRawRangeNotifier(RangeNotifier rn, int filterBeginByte, String filterHexString, String filterName) {
        m_rawRangeNotifier = rn;
        m_rawFilterBeginByte = filterBeginByte;
        m_rawFilterHexString = filterHexString;
        m_rawFilterName = filterName;
    }

    /**
     * Filter settings stay in place, so records matching them are still collected into the raw
     * map.
     */
    public void disRawRangeNotifier() {
        m_rawRangeNotifier = null;
    }

    public boolean isScan() {
        return m_bScan;
    }

    public boolean isRanging() {
        return m_bScan & m_bRangingControl;
    }

    public boolean isInit() {
        return m_bInit;
    }

    /**
     * Converts a signed byte to 0 to 255; for example, (byte) 0xC5 gives 197.
     */
    public int byteToInt(byte b) {
        return b & 0xFF;
    }

}
