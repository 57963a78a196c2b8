/*
 * Drives the route list, real-time route screen, stop screen, favourites, arrival alerts, YouBike
 * stations and route panels through the UI against BusServer, with its clock fixed to a Taipei
 * time. Expected texts are built from the same server endpoints, fetched in English, so the
 * assertions follow the server's data rather than fixed strings. Helpers chain the navigation:
 * routeList opens the keypad list, open taps its first route, stopMenu picks an item from a stop's
 * menu and sideMenu an entry of the drawer. rows and estimate render list rows and estimates the
 * way the screens show them.
 */
package tms.tw.governmentcase.TainanBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.server.BusServer;

/** The route list, the real-time route screen, its stop menu (routes, favourite, alert, YouBike) and its panels. */
@RunWith(RobolectricTestRunner.class)
public class RealTimeRouteTest {

    @Before
    public void setUp() throws Exception {
        Host.freshStart();
        Host.retrofitAsOnAPhone();
        setClock("2024-06-20T08:10"); // a Thursday morning: the buses run
        _Favorite.ReadDb(RuntimeEnvironment.getApplication()); // a new process has read no favourites yet
    }

    private static void setClock(String taipei) {
        // The local Taipei time becomes an instant in a fixed UTC clock; 08:10 in Taipei (UTC+8)
        // is 00:10 UTC.
        BusServer.setClock(Clock.fixed(LocalDateTime.parse(taipei).atZone(ZoneId.of("Asia/Taipei")).toInstant(), ZoneOffset.UTC));
    }

    /** RouteSelect from the home screen once its list is in, with these keypad keys pressed. */
    private static Activity routeList(int... keys) throws Exception {
        Activity home = Host.launchApp();
        home.findViewById(R.id.btn_route).performClick();
        Activity list = Host.next(home);
        ListView routes = list.findViewById(R.id.ListLv);
        // The keys are pressed only after the list has rows, so the filtering acts on loaded data.
        assertTrue(Host.waitUntil(() -> routes.getChildCount() > 0, 5000));
        for (int key : keys) list.findViewById(key).performClick();
        Host.waitUntil(() -> false, 50);
        return list;
    }

    /** Taps the first route of the list; the route screen once its stops are in. */
    private static Activity open(Activity list) throws Exception {
        ((ListView) list.findViewById(R.id.ListLv)).getChildAt(0).findViewById(R.id.lsItem).performClick();
        Activity route = Host.next(list);
        ListView stops = route.findViewById(R.id.ListLv);
        // Callers may read the stop list at once, because this waits until the stops have arrived.
        assertTrue(Host.waitUntil(() -> stops.getChildCount() > 0, 5000));
        return route;
    }

    /** Taps a stop of the shown direction and an item of its menu. */
    private static void stopMenu(Activity route, String stop, int item) {
        ListView stops = route.findViewById(R.id.ListLv);
        // Stop rows read "name  estimate", so matching the name plus two spaces keeps a longer
        // name with the same prefix out. The menu items used here are 0 for the routes through the
        // stop, 1 for favourite, 2 for alert and 3 for YouBike.
        for (int i = 0; i < stops.getAdapter().getCount(); i++) {
            View row = stops.getAdapter().getView(i, null, stops);
            if (Host.texts(row).get(0).startsWith(stop + "  ")) row.findViewById(R.id.llStation).performClick();
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
    }

    /**
     * Drawer entries by position: the tests use 4 for alerts and 7 for favourites.
     */
    private static Activity sideMenu(Activity from, int entry) throws Exception {
        ((ListView) from.findViewById(R.id.left_drawer)).performItemClick(null, entry, entry);
        return Host.next(from);
    }

    private static boolean toasted(Activity a, int text) {
        // Waits up to 5 s for the latest toast to read exactly the given string.
        return Host.waitUntil(() -> a.getString(text).equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The texts of every row of a list, as scrolling through it shows them. */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        // Each row is built through the adapter with no recycled view, so rows off screen count
        // too; a list without an adapter yields an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) out.addAll(Host.texts(list.getAdapter().getView(i, null, list)));
        return out;
    }

    /** An estimate as the screens write TimeId and Time. */
    private static String estimate(Activity a, JSONObject row) throws JSONException {
        int id = row.getInt("TimeId");
        String time = row.getString("Time");
        // A TimeId above 60 is split into hours and minutes: 75 gives "1" hour "15" min.
        if (id > 60) return id / 60 + a.getString(R.string.hour) + id % 60 + a.getString(R.string.min);
        // From 2 to 60 the server's Time gets the minute suffix (5 gives "5" min); 1 or less shows
        // Time alone, as for a bus not yet departed.
        return id > 1 ? time + a.getString(R.string.min) : time;
    }

    @Test
    public void routePickedByColourAndNumberShowsItsStopsWithEstimatesBothWays() throws Exception {
        Activity list = routeList(R.id.number_btn_11); // Green
        // The colour key alone keeps only Green routes; plain number routes and other colours are
        // filtered out.
        List<String> green = rows(list.findViewById(R.id.ListLv));
        assertTrue(green.contains("Green1") && green.contains("Green21"));
        assertFalse(green.contains("1") || green.contains("Blue10"));
        list.findViewById(R.id.number_btn_1).performClick();
        Host.waitUntil(() -> false, 50);
        // Pressing 1 after Green narrows the list to Green1, whose row shows its name and its two
        // ends.
        assertEquals(List.of("Green1", "Tainan Station - Annan District Office"), rows(list.findViewById(R.id.ListLv)));

        Activity route = open(list);
        assertEquals("Green1", ((TextView) route.findViewById(R.id.TitleTv)).getText().toString());
        JSONArray stops = new JSONArray(Host.fetch("/api/GoAndBackWithTime?id=G1&lang=en"));
        // "0" is the go direction and "1" the way back; each tab must list that direction's stops
        // in the server's order.
        for (String goBack : new String[]{"0", "1"}) {
            route.findViewById(goBack.equals("0") ? R.id.Btn_tabGo : R.id.Btn_tabBack).performClick();
            Host.waitUntil(() -> false, 50);
            List<String> expected = new ArrayList<>();
            for (int i = 0; i < stops.length(); i++) {
                JSONObject stop = stops.getJSONObject(i);
                if (stop.getString("GoBack").equals(goBack)) expected.add(stop.getString("StopName") + "  " + estimate(route, stop));
            }
            assertEquals(expected, rows(route.findViewById(R.id.ListLv)));
        }
        // Counts stop fetches so far, lets 10 s pass on the main looper and expects at least one
        // more fetch: the screen refreshes on its own.
        int calls = BusServer.calls("/api/GoAndBackWithTime");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(Host.waitUntil(() -> BusServer.calls("/api/GoAndBackWithTime") > calls, 5000));
    }

    @Test
    public void stopShowsTheRoutesThroughItAndRefreshesThem() throws Exception {
        Activity route = open(routeList(R.id.number_btn_1));
        stopMenu(route, "Minsheng Green Park", 0);
        Activity stop = Host.next(route);
        assertTrue(stop instanceof RealTimeStop);
        // For each clock time, 10 s of looper time is needed before the stop screen fetches again
        // and shows the new estimates.
        for (String at : new String[]{"2024-06-20T08:10", "2024-06-20T08:20"}) {
            setClock(at);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            // S003 is the stop tapped above; each route is expected as its path name followed by
            // its estimate.
            JSONArray routes = new JSONArray(Host.fetch("/api/StopRoutes?stopId=S003&lang=en"));
            List<String> expected = new ArrayList<>();
            for (int i = 0; i < routes.length(); i++) {
                expected.add(routes.getJSONObject(i).getString("PathName"));
                expected.add(estimate(stop, routes.getJSONObject(i)));
            }
            assertTrue(at, Host.waitUntil(() -> {
                List<String> shown = rows(stop.findViewById(R.id.ListLv));
                shown.removeIf(text -> text.contains(":") && text.contains("→")); // the direction lines
                return shown.equals(expected);
            }, 5000));
        }
    }

    @Test
    public void stopAddedToFavouritesIsShownWithItsEstimateAndDeleted() throws Exception {
        setClock("2024-06-20T05:30"); // before the first bus: "not departed" shows its time alone
        Activity route = open(routeList(R.id.number_btn_1));
        stopMenu(route, "Anping Fort", 1);
        assertTrue(toasted(route, R.string.rtr_fav_added));
        // A second add of the same stop on the same route is refused with its own toast.
        stopMenu(route, "Anping Fort", 1);
        assertTrue(toasted(route, R.string.rtr_fav_exists));

        Activity favourites = sideMenu(route, 7);
        JSONObject row = new JSONArray(Host.fetch("/api/FavoriteEstimate?routeIds=R1&stopIds=S007&goBacks=0&lang=en")).getJSONObject(0);
        // Route number, stop, "go to" plus the destination, then the estimate; containsAll allows
        // the rows' other texts.
        List<String> expected = List.of("1", "Anping Fort", favourites.getString(R.string.GoTo) + "Anping Fort", estimate(favourites, row));
        ListView list = favourites.findViewById(R.id.ListLv);
        assertTrue(Host.waitUntil(() -> rows(list).containsAll(expected), 5000));

        // The top-right button turns the list into the mode where its delete control can be
        // tapped.
        favourites.findViewById(R.id.RightBtnMenu).performClick();
        Host.waitUntil(() -> false, 50);
        list.getChildAt(0).findViewById(R.id.Fav_Delete).performClick();
        confirm();
        assertTrue(toasted(favourites, R.string.DeletSuccess));
        // The stored favourites must be empty, not just the list on screen.
        assertTrue(_Favorite.StoreDatas.isEmpty());
        assertEquals(favourites.getString(R.string.NoFavoriteRoute), ((TextView) favourites.findViewById(R.id.EmptyTv)).getText().toString());
    }

    @Test
    public void aStopIsAFavouriteOnEachRouteThroughItWithThatRoutesEstimate() throws Exception {
        stopMenu(open(routeList(R.id.number_btn_1)), "Anping Fort", 1);
        Activity route = open(routeList(R.id.number_btn_14, R.id.number_btn_1, R.id.number_btn_0)); // Blue10
        stopMenu(route, "Anping Fort", 1);
        assertTrue(toasted(route, R.string.rtr_fav_added));

        Activity favourites = sideMenu(route, 7);
        // Parallel comma lists: route R1 and route B10, the same stop twice, direction 0 for both.
        JSONArray estimates = new JSONArray(Host.fetch("/api/FavoriteEstimate?routeIds=R1,B10&stopIds=S007,S007&goBacks=0,0&lang=en"));
        Set<String> expected = new HashSet<>();
        for (int i = 0; i < estimates.length(); i++) {
            JSONObject row = estimates.getJSONObject(i);
            expected.add(String.join(" ", row.getString("PathName"), "Anping Fort", favourites.getString(R.string.GoTo) + row.getString("Dest"),
                    favourites.getString(R.string.layout_b_delete), estimate(favourites, row)));
        }
        ListView list = favourites.findViewById(R.id.ListLv);
        // Compared as sets, so the order of the two favourites does not matter; each row also
        // carries the delete label.
        assertTrue(Host.waitUntil(() -> new HashSet<>(Host.rows(list)).equals(expected), 5000));
    }

    private static void setTime(Activity a, int field, int hour, int minute) {
        // Opens the picker behind the field, sets the time and confirms it.
        a.findViewById(field).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void arrivalAlertIsSavedThenListedEditedAndDeletedInTheAlertScreen() throws Exception {
        Activity route = open(routeList(R.id.number_btn_1));
        stopMenu(route, "Ximen Circle", 2);
        // Saving before any time is set is refused with a toast.
        route.findViewById(R.id.Btn_Alert_OK_tv).performClick();
        assertTrue(toasted(route, R.string.NotSetStm));
        setTime(route, R.id.Alert_StartTime_tv, 7, 0);
        setTime(route, R.id.Alert_EndTime_tv, 9, 30);
        route.findViewById(R.id.Btn_Alert_OK_tv).performClick();
        assertTrue(toasted(route, R.string.UploadSuccess));
        assertTrue(route.findViewById(R.id.ListLv).isShown());
        // The device id sent with the save is kept to query the server's copy of the alerts later;
        // action "1" marks the save.
        String device = BusServer.lastParams("/api/SetAlert").get("device");
        assertEquals("1", BusServer.lastParams("/api/SetAlert").get("action"));

        Activity alerts = sideMenu(route, 4);
        ListView list = alerts.findViewById(R.id.ListLv);
        assertTrue(Host.waitUntil(() -> list.getChildCount() == 1, 5000));
        String row = String.join("|", Host.texts(list));
        // One row with route 1, the stop, the 07:00-09:30 window and 5, which no step here set.
        assertTrue(row, row.contains("1|Ximen Circle") && row.contains("07:00 - 09:30") && row.contains("5"));

        list.performItemClick(list.getChildAt(0), 0, 0);
        ((SeekBar) alerts.findViewById(R.id.MinuteSeekBar)).setProgress(12);
        alerts.findViewById(R.id.Btn_Alert_OK_tv).performClick();
        assertTrue(Host.waitUntil(() -> "12".equals(BusServer.alerts(device).get(0).get("Btime"))
                && String.join("|", Host.texts(list)).contains("12"), 5000));

        // switched off there, then on again from a new alert screen
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Toggling the switch and saving turns the alert off on the server (isOpen "0"); a new
        // alert screen must then turn it back on.
        alerts.findViewById(R.id.Alert_OpenButton).performClick();
        alerts.findViewById(R.id.Btn_Alert_OK_tv).performClick();
        assertTrue(Host.waitUntil(() -> "0".equals(BusServer.alerts(device).get(0).get("isOpen")), 5000));
        Activity again = sideMenu(alerts, 4);
        ListView againList = again.findViewById(R.id.ListLv);
        assertTrue(Host.waitUntil(() -> againList.getChildCount() == 1, 5000));
        againList.performItemClick(againList.getChildAt(0), 0, 0);
        again.findViewById(R.id.Alert_OpenButton).performClick();
        again.findViewById(R.id.Btn_Alert_OK_tv).performClick();
        assertTrue(Host.waitUntil(() -> "1".equals(BusServer.alerts(device).get(0).get("isOpen")), 5000));

        again.findViewById(R.id.RightBtnMenu).performClick();
        Host.waitUntil(() -> false, 50);
        againList.getChildAt(0).findViewById(R.id.img_Alert_delete).performClick();
        confirm();
        // Deleting must empty both the server's alerts for this device and the list.
        assertTrue(Host.waitUntil(() -> BusServer.alerts(device).isEmpty() && againList.getAdapter().getCount() == 0, 5000));
    }

    @Test
    public void stopOpensItsYouBikeStationsWithCountsAndMarkers() throws Exception {
        Activity route = open(routeList(R.id.number_btn_1));
        // Clears earlier starts so the check below sees only what this stop menu starts.
        shadowOf(route).clearNextStartedActivities();
        stopMenu(route, "Minsheng Green Park", 3); // no station near it
        assertTrue(toasted(route, R.string.rtr_no_youbike));
        assertNull(shadowOf(route).getNextStartedActivity());

        Host.installPlayServices(); // the map needs them
        stopMenu(route, "Tainan Station", 3);
        // The station screen opens only after its data arrives, so this waits for the start.
        assertTrue(Host.waitUntil(() -> shadowOf(route).peekNextStartedActivity() != null, 5000));
        Activity bikes = Host.next(route);
        assertTrue(bikes instanceof StationWithUbikeInfo);
        JSONObject station = new JSONObject(Host.fetch("/IMP/jsp/rwd_api/ajax_ubikesInfo.jsp?stopId=S001&prj=tn")).getJSONArray("data").getJSONObject(0);
        RecyclerView rows = bikes.findViewById(R.id.recycleStationInfos);
        assertTrue(Host.waitUntil(() -> rows.getChildCount() == 1, 5000));
        List<String> row = Host.texts(rows);
        // Station S001's name and its rent and return counts from the server must appear in the
        // one row.
        assertTrue(row.toString(), row.contains("Tainan Station (Front)") && row.contains(station.getString("availRentBikes"))
                && row.contains(station.getString("availReturnBikes")));

        // A one-slot array lets the map callback hand the map out of the lambda.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((FragmentActivity) bikes).getSupportFragmentManager().findFragmentById(R.id.mGoogleMap)).getMapAsync(m -> map[0] = m);
        assertTrue(Host.waitUntil(() -> map[0] != null, 5000));
        List<String> titles = new ArrayList<>();
        for (Marker marker : map[0].getMarkers()) titles.add(marker.getTitle());
        assertEquals(2, titles.size()); // the stop and its station
        assertTrue(titles.contains("Tainan Station (Front)"));
    }

    private static List<String> openPanel(Activity route, int button) {
        route.findViewById(button).performClick();
        Dialog before = ShadowDialog.getLatestDialog();
        // Waits for a new dialog instance rather than any latest dialog, so an earlier panel is
        // not read again.
        assertTrue(Host.waitUntil(() -> ShadowDialog.getLatestDialog() != before, 5000));
        Host.waitUntil(() -> false, 50);
        return Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * The "new" marks of the time table, operation, control area and smart-waiting bulletin
     * panels.
     */
    private static int[] marks = {R.id.img_TimeTableNew, R.id.img_OperationNew, R.id.img_ControlAreaNew, R.id.img_SmartWaitingBulletinNew};

    private static boolean marked(Activity route, boolean shown) {
        // True only when all four marks match the wanted visibility.
        for (int mark : marks) if (route.findViewById(mark).isShown() != shown) return false;
        return true;
    }

    @Test
    public void panelsShowTheServersItemsAndAreMarkedUntilSeen() throws Exception {
        Activity route = open(routeList(R.id.number_btn_2));
        // On a first visit all four panels are marked.
        assertTrue(Host.waitUntil(() -> marked(route, true), 5000));

        JSONArray times = new JSONObject(Host.fetch("/api/TimeTable?id=R2&lang=en")).getJSONArray("data").getJSONObject(0).getJSONArray("Times");
        // The time table shows times in pairs joined by two spaces.
        assertTrue(String.join("|", openPanel(route, R.id.Btn_TimeTable)).contains(times.getString(0) + "  " + times.getString(1)));

        JSONArray notices = new JSONObject(Host.fetch("/api/Operations?id=R2&lang=en")).getJSONArray("data");
        List<String> shown = openPanel(route, R.id.Btn_Operation);
        JSONObject linked = null;
        for (int i = 0; i < notices.length(); i++) {
            assertTrue(shown.contains(notices.getJSONObject(i).getString("info")));
            // The last notice with a URL is kept; exactly one "read more" means one linked notice.
            if (!notices.getJSONObject(i).getString("url").isEmpty()) linked = notices.getJSONObject(i);
        }
        assertEquals(1, Collections.frequency(shown, route.getString(R.string.layout_a_read_more)));
        ArrayList<View> found = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, linked.getString("info"), View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick(); // the row
        WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.web_view);
        assertEquals(linked.getString("url"), shadowOf(web).getLastLoadedUrl());

        JSONObject area = new JSONObject(Host.fetch("/api/ControlArea?id=R2&goBack=0&lang=en")).getJSONArray("data").getJSONObject(0);
        shown = openPanel(route, R.id.Btn_ControlArea);
        assertTrue(shown.contains(area.getString("stations")));

        String bulletin = new JSONObject(Host.fetch("/api/SmartWaitingBulletin?id=R2&lang=en")).getJSONArray("data").getString(0);
        assertTrue(openPanel(route, R.id.Btn_SmartWaitingBulletin).contains(bulletin));

        // Having opened all four panels clears every mark, and they stay cleared on a later visit
        // after waiting 1 s for its data.
        assertTrue(marked(route, false));
        Activity again = open(routeList(R.id.number_btn_2));
        Host.waitUntil(() -> false, 1000);
        assertTrue(marked(again, false));
    }
}
