/*
 * Checks the beacon flow from a fresh install in Chinese, with the scan service started for real.
 * A simulated advertisement is fed to the service's LE scan callbacks, and each check waits by
 * advancing the main looper's clock. Expected lists, titles and URLs come from the same
 * information endpoint the app calls, never from fixed values. The helpers let the tests read the
 * stored beacon history and open an item's page from a list.
 */
package tms.tw.governmentcase.TainanBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import standin.server.BusServer;

/**
 * Beacons in Chinese: the service the home screen starts ranges a scan record, resolves it (S1 at
 * the beacon endpoint), asks for its information (S2) and shows the floating button; the history.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconTest {
    private static final UUID TAINAN = UUID.fromString("B01BCFC0-8F4B-11E5-A837-0821A8FF9A66");
    private Activity home;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        // The statics below are reset before launchApp, so the home screen starts with the cleared
        // values.
        Host.freshStart();
        Host.prefer("language_status", "cht");
        // statics of the app, as a new process has them
        iBeaconMonitorService.user_check = iBeaconMonitorService.web_check = false;
        iBeaconMonitorService.ibeacon_temp.clear();
        MainModule.suspensionButton = null;
        home = Host.launchApp();
        // Robolectric only records a started service, so the recorded intent is taken here and
        // used to build and run the service.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(iBeaconMonitorService.class.getName(), started.getComponent().getClassName());
        adapter = ((BluetoothManager) home.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter is switched on before startCommand, so Bluetooth is already enabled when the
        // service begins.
        shadowOf(adapter).setEnabled(true);
        Robolectric.buildService(iBeaconMonitorService.class, started).create().startCommand(0, 1);
    }

    /** A beacon of the Tainan UUID advertises: the radio hears it in its next scan window. */
    private void range(int major, int minor) throws InterruptedException {
        // Waits until the service has registered at least one scan callback, so the record is not
        // delivered before anyone listens.
        assertTrue(runUntil(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty()));
        // Nine fixed bytes, the UUID's two 64-bit halves, major and minor as 16-bit values, and
        // one last byte: 9+8+8+2+2+1 = 30, which fills the allocated buffer exactly.
        byte[] record = ByteBuffer.allocate(30).put(new byte[] {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15})
                .putLong(TAINAN.getMostSignificantBits()).putLong(TAINAN.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59).array();
        // Every registered callback gets the record. With minor 1 the device is
        // "AA:BB:CC:DD:EE:01", so different minors look like different devices.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks())
            callback.onLeScan(adapter.getRemoteDevice("AA:BB:CC:DD:EE:0" + minor), -60, record);
    }

    /** Lets the app's clock run (100 ms steps) with the main looper until the condition holds, at most 80 s of it. */
    private static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 800 steps of 100 ms gives the 80 s. The short real sleep lets background
        // threads, such as HTTP workers, make progress between steps.
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Checks once more, so a caller's assertTrue fails when the limit is reached first.
        return condition.getAsBoolean();
    }

    private static List<String> history() {
        // Keeps only the idname of each stored "ibeacon" row, in the order readdata returns them.
        return MainModule.readdata("ibeacon").stream().map(m -> m.get("idname")).collect(Collectors.toList());
    }

    private static JSONArray information(String idname) throws Exception {
        // Asks with source=beacon, as the app does when ranging, and returns the "data" array the
        // list is built from.
        return new JSONObject(Host.fetch("/OMS/jsp/BeaconJson.jsp?IDName=" + idname + "&source=beacon")).getJSONArray("data");
    }

    /** Opens the item's page from an information list and returns the URL its web view loads. */
    private static String open(Activity screen, ListView list, int item) throws Exception {
        // Clicking item n with id n opens that item's page as the next activity.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        Activity page = Host.next(screen);
        assertTrue(page instanceof WebviewInformation);
        return shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl();
    }

    @Test
    public void stopBeaconBringsTheFloatingButtonAndItsPages() throws Exception {
        // Major 1, minor 1 resolves to the stop "bsn-stp-S001", as the history check below shows.
        range(1, 1);
        assertTrue(runUntil(() -> home.findViewById(R.id.inforright) != null));
        View button = (View) home.findViewById(R.id.inforright).getParent();
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point 50 ms apart form a tap on the floating button, which
        // opens the information list.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        ListView list = home.findViewById(R.id.information_list);
        assertTrue(runUntil(list::isShown));
        JSONArray infos = information("bsn-stp-S001");
        // One row for each entry the server returns.
        assertEquals(infos.length(), list.getAdapter().getCount());
        // Waits until the second entry's title is on screen, not just counted by the adapter.
        assertTrue(runUntil(() -> Host.texts(home).contains(infos.optJSONObject(1).optString("title"))));
        assertEquals(infos.getJSONObject(1).getString("infoUrl"), open(home, list, 1));
        assertEquals(List.of("bsn-stp-S001"), history());
    }

    @Test
    public void beaconsWithoutInformationBringNoButtonAndTheNextStopStillDoes() throws Exception {
        // The first two beacons are ranged while the lookups fail.
        BusServer.start(80).stop(); // the information server does not answer
        range(3, 1); // a beacon that is neither a stop nor a bus
        range(1, 1);
        // The stop is written to the history even though its information failed, and the non-stop
        // beacon adds no row.
        assertTrue(runUntil(() -> !history().isEmpty()));
        assertEquals(List.of("bsn-stp-S001"), history());
        assertNull(home.findViewById(R.id.inforright));

        // With the server back, the next stop should still get its button.
        Host.startServer();
        range(1, 4);
        assertTrue(runUntil(() -> home.findViewById(R.id.inforright) != null));
        assertEquals("bsn-stp-S004", BusServer.lastParams("/OMS/jsp/BeaconJson.jsp").get("IDName"));
        // Exactly one lookup is counted, the one for S004.
        assertEquals(1, BusServer.calls("/OMS/jsp/BeaconJson.jsp"));
        assertEquals(List.of("bsn-stp-S001", "bsn-stp-S004"), history());
    }

    @Test
    public void historicalBeaconRowsShowEachTheirOwnInformation() throws Exception {
        range(1, 1);
        assertTrue(runUntil(() -> home.findViewById(R.id.inforright) != null));
        View button = (View) home.findViewById(R.id.inforright).getParent(); // dragged off the bottom
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Moving to y 5000 between DOWN and UP makes this a drag rather than the tap of the first
        // test.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 5, 5000, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 5, 5000, 0));
        range(1, 4);
        // The two stops, S001 and S004, give two history rows.
        assertTrue(runUntil(() -> history().size() == 2));
        Activity historical = Host.open(new Intent(home, Historical.class));
        ListView rows = historical.findViewById(R.id.historcal);
        assertEquals(2, rows.getAdapter().getCount());
        View layout = historical.findViewById(R.id.information_Layout);
        ListView panel = historical.findViewById(R.id.information_list);
        for (int row = 0; row < 2; row++) { // the second tap's panel holds its row's items alone
            rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
            assertTrue(Host.waitUntil(layout::isShown, 5000));
            // Lookups from the history screen are sent with source "history", not "beacon".
            assertEquals("history", BusServer.lastParams("/OMS/jsp/BeaconJson.jsp").get("source"));
            JSONArray infos = information(BusServer.lastParams("/OMS/jsp/BeaconJson.jsp").get("IDName"));
            // The panel's count is checked against the IDName that was requested last, so each row
            // is compared with its own stop's data.
            assertEquals(infos.length(), panel.getAdapter().getCount());
            // Clicking the layout closes the first row's panel before the second row is tapped.
            if (row == 0) layout.performClick();
            else assertEquals(infos.getJSONObject(0).getString("infoUrl"), open(historical, panel, 0));
        }
    }
}
