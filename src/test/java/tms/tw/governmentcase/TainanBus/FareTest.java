package tms.tw.governmentcase.TainanBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import standin.server.BusServer;

/** Fares between two stops of a route, from the home screen's fare button. */
@RunWith(RobolectricTestRunner.class)
public class FareTest {
    private Activity fare;

    @Before
    public void setUp() throws Exception {
        Host.freshStart();
        Activity home = Host.launchApp();
        home.findViewById(R.id.btn_fare_inquiries_page).performClick();
        fare = Host.next(home);
        assertTrue(fare instanceof Fare_Inquiries);
    }

    /** Taps the first row of the list whose texts start with the given text. */
    private static void tap(ListView list, String text) {
        List<String> rows = Host.rows(list);
        int i = 0;
        while (!rows.get(i).startsWith(text)) i++;
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    private String text(int id) {
        return ((TextView) fare.findViewById(id)).getText().toString();
    }

    /** Lets the panels' slide animations end (taps are ignored while one runs). */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Taps the route, waits for its stops, and confirms the two stops in the stop dialog. */
    private void pick(String route, String from, String to) {
        tap(fare.findViewById(R.id.ListLv), route);
        assertTrue(Host.waitUntil(() -> fare.findViewById(R.id.fare_layout).isShown(), 5000));
        settle();
        fare.findViewById(R.id.start_stop_btn).performClick();
        Dialog stops = ShadowDialog.getLatestDialog();
        if (from != null) tap(stops.findViewById(R.id.StartStopLv), from);
        if (to != null) tap(stops.findViewById(R.id.EndStopLv), to);
        stops.findViewById(R.id.btn_finish).performClick();
    }

    @Test
    public void keypadFilterRouteStopsAndFares() throws Exception {
        ListView routes = fare.findViewById(R.id.ListLv);
        assertTrue(Host.waitUntil(() -> Host.rows(routes).size() == 15, 5000));
        fare.findViewById(R.id.buttom_layout).performClick();
        fare.findViewById(R.id.number_btn_11).performClick(); // Green
        fare.findViewById(R.id.number_btn_1).performClick();
        assertEquals("Green line 1", text(R.id.search_edit));
        assertEquals(List.of("Green1 Tainan Station-Annan District Office"), Host.rows(routes));

        pick("Green1", "Tainan Station", "Annan District Office");
        assertEquals("G1", BusServer.lastParams("/api/RouteStop").get("id"));
        assertEquals("Start stop\nTainan Station", text(R.id.start_stop_btn));
        fare.findViewById(R.id.seach_fare).performClick();
        assertTrue(Host.waitUntil(() -> fare.findViewById(R.id.fare_result_layout).isShown(), 5000));
        assertEquals("Annan District Office", BusServer.lastParams("/api/Fare").get("to"));
        assertEquals("Full fare: NT$26", text(R.id.fare_cash_tv));
        assertEquals("Half fare: NT$13", text(R.id.fare_cash_ha_tv));
        assertEquals("Full fare: NT$23", text(R.id.fare_ic_tv));
        assertEquals("Half fare: NT$12", text(R.id.fare_ic_ha_tv));

        // another start stop tapped, then the dialog cancelled: the next search keeps the confirmed stops
        settle();
        fare.findViewById(R.id.start_stop_btn).performClick();
        Dialog stops = ShadowDialog.getLatestDialog();
        tap(stops.findViewById(R.id.StartStopLv), "NCKU Hospital");
        stops.findViewById(R.id.btn_cancel).performClick();
        int asked = BusServer.calls("/api/Fare");
        fare.findViewById(R.id.seach_fare).performClick();
        assertTrue(Host.waitUntil(() -> BusServer.calls("/api/Fare") > asked, 5000));
        assertEquals("Tainan Station", BusServer.lastParams("/api/Fare").get("from"));

        fare.findViewById(R.id.RightBtnMenu).performClick();
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.webView);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/api/FareInformation?lang=en"));
    }

    @Test
    public void searchNeedsBothStopsOfTheChosenRoute() throws Exception {
        ListView routes = fare.findViewById(R.id.ListLv);
        assertTrue(Host.waitUntil(() -> Host.rows(routes).size() == 15, 5000));
        // stops confirmed for route 1, then route Green1 chosen with only its start stop tapped:
        // route 1's end stop is not kept, so the dialog is not confirmed and no fare is asked for
        pick("1", "Ximen Circle", "Anping Fort");
        settle();
        fare.findViewById(R.id.route_layout).performClick();
        pick("Green1", "Tainan Station", null);
        assertEquals(fare.getString(R.string.SelectSstop), text(R.id.start_stop_btn));
        settle();
        fare.findViewById(R.id.seach_fare).performClick();
        assertEquals(fare.getString(R.string.FareHint), text(R.id.fare_search_check));
        assertEquals(0, BusServer.calls("/api/Fare"));
    }
}
