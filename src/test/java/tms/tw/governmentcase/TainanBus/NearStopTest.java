package tms.tw.governmentcase.TainanBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import standin.server.BusServer;

/** Nearby stops from the home screen's button: the GPS fix, the radius tabs, the map panel. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NearStopTest.HostGeocoder.class)
public class NearStopTest {

    /**
     * The host's geocoder: every Geocoder the app makes answers with the same address
     * (ShadowGeocoder keeps its answer per instance, and GetAddr makes a new one each time).
     */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        static List<Address> answer = List.of();

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            return answer;
        }
    }

    @Before
    public void setUp() throws Exception {
        Host.freshStart();
    }

    /** The host's fix (GPS provider) and its geocoder's answer, then NearStop from StartUp. */
    static NearStop openAt(double lat, double lon) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "1 Beimen Rd, Tainan");
        HostGeocoder.answer = List.of(address);
        Activity home = Host.launchApp();
        home.findViewById(R.id.btn_near_stop).performClick();
        return (NearStop) Host.next(home);
    }

    @Test
    public void nearbyStopsByRadiusWithMapPanel() throws Exception {
        NearStop near = openAt(22.9971, 120.2126);
        assertEquals(near.getString(R.string.YourPosition) + "1 Beimen Rd, Tainan", ShadowToast.getTextOfLatestToast());
        ListView list = near.findViewById(R.id.ListLv);
        assertTrue(Host.waitUntil(() -> Host.rows(list).size() > 0, 5000));
        assertEquals("300", BusServer.lastParams("/api/NearStop").get("distance"));
        // rows grouped by stop: the stop's name on its first row only, then route, direction, estimate
        List<String> rows = Host.rows(list);
        assertTrue(rows.toString(), rows.get(0).startsWith("Tainan Station 1 ") && rows.get(0).contains("→") && rows.get(1).startsWith("1 "));
        assertTrue(rows.stream().anyMatch(r -> r.startsWith("Green1 ")));
        assertTrue(rows.stream().noneMatch(r -> r.contains("Beimen Rd. Junction")));

        near.findViewById(R.id.Btn_tab2).performClick(); // 500 m: the stop 350 m away joins the list
        assertTrue(Host.waitUntil(() -> Host.rows(list).stream().anyMatch(r -> r.startsWith("Beimen Rd. Junction ")), 5000));

        int calls = BusServer.calls("/api/NearStop");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // the refresh asks again, and its 500 m list is in before a row is picked
        assertTrue(Host.waitUntil(() -> BusServer.calls("/api/NearStop") > calls
                && Host.rows(list).stream().anyMatch(r -> r.startsWith("Beimen Rd. Junction ")), 5000));

        // a row of the stop 350 m away: the map panel with that stop's marker
        int row = 0;
        while (!Host.rows(list).get(row).startsWith("Beimen Rd. Junction ")) row++;
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        assertTrue(near.findViewById(R.id.mapview).isShown());
        LatLng marker = near.Mapview.getMarkers().get(0).getPosition();
        assertEquals(22.9952, marker.latitude, 1e-6);
        assertEquals(120.2098, marker.longitude, 1e-6);
    }

    private QRCode qr;

    /**
     * NearStop's QR button: RealTimeStopNowStop, and the scan screen it starts, opened as the system
     * would; the scan screen covers the stop screen, which is paused and stopped.
     */
    private ActivityController<RealTimeStopNowStop> scan(NearStop near) throws Exception {
        near.findViewById(R.id.RightBtnMenu).performClick();
        ActivityController<RealTimeStopNowStop> stop = Robolectric.buildActivity(RealTimeStopNowStop.class, shadowOf(near).getNextStartedActivity()).setup();
        qr = (QRCode) Host.next(stop.get());
        stop.pause().stop();
        return stop;
    }

    /** Hands the scan's result back to the screen that asked for it, as the system does on finish. */
    private void deliver(ActivityController<RealTimeStopNowStop> stop) {
        assertTrue(qr.isFinishing());
        stop.restart();
        shadowOf(stop.get()).receiveResult(new Intent(stop.get(), QRCode.class), shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());
        stop.resume();
    }

    @Test
    public void qrScanOfAStopListsItsRoutesAndRefreshesThemAgainOnReturn() throws Exception {
        ActivityController<RealTimeStopNowStop> screen = scan(openAt(22.9971, 120.2126));
        RealTimeStopNowStop stop = screen.get();
        // the camera's preview frame (NV21) showing the stop's QR code: dark modules on white
        Field field = QRCode.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(qr);
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode("S004", BarcodeFormat.QR_CODE, Math.min(size.width, size.height), Math.min(size.width, size.height));
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                frame[y * size.width + x] = x < code.getWidth() && y < code.getHeight() && code.get(x, y) ? 0 : (byte) 255;
        shadowOf(camera).invokePreviewCallback(frame);
        deliver(screen);

        ListView list = stop.findViewById(R.id.ListLv);
        assertTrue(Host.waitUntil(() -> Host.rows(list).size() > 0, 5000));
        assertEquals("S004", BusServer.lastParams("/api/StopRoutes").get("stopId"));
        assertEquals("Chihkan Tower", ((TextView) stop.findViewById(R.id.tv_title_bus)).getText().toString());
        List<String> rows = Host.rows(list);
        assertTrue(rows.toString(), rows.size() == 6 && rows.stream().anyMatch(r -> r.startsWith("Brown3 ")));
        int calls = BusServer.calls("/api/StopRoutes");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(Host.waitUntil(() -> BusServer.calls("/api/StopRoutes") > calls, 5000));

        // left and come back to: the refresh starts again at once
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        int before = BusServer.calls("/api/StopRoutes");
        screen.restart().resume();
        assertTrue(Host.waitUntil(() -> BusServer.calls("/api/StopRoutes") > before && !stop.findViewById(R.id.mProgressBar).isShown(), 5000));
    }

    @Test
    public void noStopWithinTheRadiusAndACancelledScan() throws Exception {
        NearStop near = openAt(23.2, 120.5);
        assertTrue(Host.waitUntil(() -> Host.texts(near).contains(near.getString(R.string.NoNearStop)), 5000));

        ActivityController<RealTimeStopNowStop> stop = scan(near);
        qr.onBackPressed();
        deliver(stop);
        assertTrue(stop.get().isFinishing());
        assertEquals(near.getString(R.string.ScanningAgain), ShadowToast.getTextOfLatestToast());
        assertEquals(0, BusServer.calls("/api/StopRoutes"));
    }
}
