/*
 * Runs the trip planner screens under Robolectric, with a GPS fix, a shadowed Geocoder and
 * BusServer at a fixed clock standing in for the world outside the app. Robolectric only records
 * the intents a screen starts, so open builds each next screen from the newest intent and keeps
 * its controller. back then takes that screen through pause, stop, restart and resume, as if the
 * screens above it had closed. idle advances the main looper's clock so delayed work runs. Tests
 * check the shown texts as well as the parameters and call counts that BusServer recorded for
 * /api/TripPlan and /api/FindPlace.
 */
package tms.tw.governmentcase.TainanBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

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
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Clock;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.server.BusServer;

/** The trip planner in Chinese, from StartUp's plan button, with the host's GPS fix and Geocoder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TravelPlanTest.HostGeocoder.class)
public class TravelPlanTest {
    /** The host's Geocoder: places by name, and one address line per language for any point. */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        /**
         * Maps a place name to {latitude, longitude}; a name that is not a key finds nothing.
         * setUp clears it, so places put by one test do not reach the next.
         */
        static final Map<String, double[]> PLACES = new HashMap<>();
        /**
         * Maps the Geocoder locale's language code to the address line returned for any point.
         * setUp sets zh, en and ja, and a test may change one before the reverse lookup it is
         * meant for.
         */
        static final Map<String, String> LINES = new HashMap<>();
        /**
         * The locale the app built this Geocoder with, so a lookup from an English Geocoder
         * returns the en line.
         */
        private Locale locale;

        @Implementation
        protected void __constructor__(Context context, Locale locale) {
            this.locale = locale;
        }

        @Implementation
        protected static boolean isPresent() {
            // Reports that a Geocoder exists, so app code that checks isPresent goes on to use it.
            return true;
        }

        private Address at(double lat, double lon) {
            Address a = new Address(locale);
            a.setLatitude(lat);
            a.setLongitude(lon);
            a.setAddressLine(0, LINES.get(locale.getLanguage()));
            return a;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            // Returns one address for any point whatever max is, so a reverse lookup never comes
            // back empty.
            return List.of(at(lat, lon));
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            double[] p = PLACES.get(name);
            // An unknown name gives an empty list, which the search screen reports as 查無此地點.
            return p == null ? new ArrayList<>() : List.of(at(p[0], p[1]));
        }
    }

    /**
     * Holds the controller of each screen that open built, keyed by its activity, so back can
     * drive its lifecycle. A screen not opened through open has no entry.
     */
    private final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        Host.freshStart();
        Host.prefer("language_status", "cht");
        // 10:00 in Taipei, when the server still finds a bus plan. The Clock's own zone is UTC,
        // but the instant is that Taipei time.
        BusServer.setClock(Clock.fixed(ZonedDateTime.of(2025, 6, 18, 10, 0, 0, 0, ZoneId.of("Asia/Taipei")).toInstant(), ZoneId.of("UTC")));
        // a new process: the planner's statics start empty
        for (Field f : TravelPlan.class.getDeclaredFields())
            if (Modifier.isStatic(f.getModifiers())) f.set(null, f.getType() == String.class ? "" : (Object) 0.0);
        HostGeocoder.PLACES.clear();
        // Names the current position in each language: the home and history entries show the zh
        // line, and the English planner shows the en line.
        HostGeocoder.LINES.put("zh", "台南市東區大學路");
        HostGeocoder.LINES.put("en", "Daxue Rd, East Dist, Tainan");
        HostGeocoder.LINES.put("ja", "台南市東区大学路");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // This fix is sent as the start: 22.9975 and 120.2130 arrive as sLat "22.9975" and sLon
        // "120.213", because Double.toString drops the trailing zero.
        fix.setLatitude(22.9975);
        fix.setLongitude(120.2130);
        // the user granted what the home screen asks for, and the phone has a GPS fix
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Opens the screen that {@code from} started last, keeping its controller for {@link #back}. */
    private Activity open(Activity from) throws ClassNotFoundException {
        // from must have started a screen not yet taken. getNextStartedActivity removes the
        // intent, so each started screen can be opened only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // setup() takes the new screen through create, start and resume with the intent the app
        // built.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        screens.put(c.get(), c);
        return c.get();
    }

    /** The user is back on {@code screen} after the screens above it closed. */
    private void back(Activity screen) {
        // Idling after resume lets work posted by onRestart or onResume finish before the test
        // reads the screen.
        screens.get(screen).pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward by millis and runs every task that falls due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The newest notice (diag_travel_info, which its own timer closes) said {@code message}, within 5 s. */
    private static boolean notice(String message) {
        return Host.waitUntil(() -> {
            // Null while no dialog has been created or the newest one has no info_tv.
            TextView info = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(R.id.info_tv);
            return info != null && message.equals(info.getText().toString());
        }, 5000);
    }

    private static View row(Activity a, int list, int position) {
        ListView lv = a.findViewById(list);
        return lv.getAdapter().getView(position, null, lv);
    }

    private static void tap(Activity a, int list, int position) {
        ListView lv = a.findViewById(list);
        // Clicks through the ListView's item listener with a freshly built row, passing the
        // position as the id too.
        lv.performItemClick(row(a, list, position), position, position);
    }

    /** StartUp's plan button; the first start's migration has nothing to move and ends its progress bar. */
    private Activity planner() throws Exception {
        Activity home = Host.launchApp();
        home.findViewById(R.id.btn_route_plan).performClick();
        Activity plan = open(home);
        // 5000 ms of looper time lets the first start's migration finish and hide its progress bar
        // before the test uses the screen.
        idle(5000);
        return plan;
    }

    /** Types {@code keyword} on the search screen that {@code button} opens, taps the first place found. */
    private TravelPlanMap pick(Activity from, int button, String keyword) throws Exception {
        from.findViewById(button).performClick();
        Activity search = open(from);
        ((EditText) search.findViewById(R.id.seach_edit_text)).setText(keyword);
        // 1500 ms of looper time runs first; then the search list is polled for up to 5000 ms
        // until it shows a place.
        idle(1500);
        ListView lv = search.findViewById(R.id.searchdata_lv);
        assertTrue(Host.waitUntil(() -> lv.getAdapter().getCount() > 0, 5000));
        tap(search, R.id.searchdata_lv, 0);
        return (TravelPlanMap) open(search);
    }

    /** The results screen, once the plan's reply is in. */
    private Activity result(Activity from) throws Exception {
        // peekNextStartedActivity leaves the intent in place, so open can still take it once the
        // plan's reply has started the results screen.
        assertTrue(Host.waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 5000));
        return open(from);
    }

    @Test
    public void plansFromTheCurrentPositionToASearchedPlaceAndKeepsTheTripInTheHistory() throws Exception {
        Activity plan = planner();
        // Before any choice, the start is the current position and no end is set.
        assertEquals(List.of("目前位置", "請選擇目的地"), List.of(text(plan, R.id.start_tv), text(plan, R.id.end_tv)));
        TravelPlanMap map = pick(plan, R.id.btn_end, "安平");
        idle(10);
        assertEquals("安平樹屋", text(map, R.id.address_tv));
        // The marker sits on the point the search returned for 安平樹屋.
        assertEquals(new LatLng(23.0033, 120.1596), map.Mapview.getMarkers().get(0).getPosition());
        map.findViewById(R.id.btn_set).performClick();
        back(plan);
        // btn_switch swaps start and end. Pressing it twice restores the order before planning.
        plan.findViewById(R.id.btn_switch).performClick();
        assertEquals(List.of("安平樹屋", "目前位置"), List.of(text(plan, R.id.start_tv), text(plan, R.id.end_tv)));
        plan.findViewById(R.id.btn_switch).performClick();
        plan.findViewById(R.id.btn_result).performClick();
        Activity result = result(plan);
        // The start is the GPS fix, the end is the picked place, and lang follows language_status.
        assertEquals(Map.of("sLat", "22.9975", "sLon", "120.213", "eLat", "23.0033", "eLon", "120.1596", "lang", "cht"), BusServer.lastParams("/api/TripPlan"));
        // In the results screen, texts 3 to 5 are the plan number, the trip label and the duration
        // 41分.
        assertEquals(List.of("1", "目前位置→安平樹屋", "41分"), Host.texts(result).subList(3, 6));
        tap(result, R.id.travel_lv, 0);
        idle(10);
        List<String> shown = Host.texts(result);
        assertEquals(List.of("目前位置", "步行 60公尺 (約1分鐘)：目前位置 → 臺南火車站", "搭乘 1 開往 安平古堡\n臺南火車站 上車，安平古堡 下車，共5站",
                "1", "臺南火車站", "2", "北門路口", "3", "民生綠園", "4", "西門圓環", "5", "安平路口", "6", "安平古堡",
                "步行 215公尺 (約3分鐘)：安平古堡 → 安平樹屋", "安平樹屋"), shown.subList(shown.indexOf("41分") + 1, shown.size()));
        ViewGroup legs = row(result, R.id.travel_lv, 0).findViewById(R.id.item_two_layout);
        List<Integer> icons = new ArrayList<>();
        for (int i = 0; i < legs.getChildCount(); i++) {
            ImageView icon = legs.getChildAt(i).findViewById(R.id.tool_iv);
            if (icon != null) icons.add(shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // Each leg with a tool_iv contributes one icon, in leg order: walk, bus, walk.
        assertEquals(List.of(R.drawable.icon_travel_walk, R.drawable.icon_travel_bus, R.drawable.icon_travel_walk), icons);

        // the trip is in the history (the start as the host's Geocoder names the fix); a tap plans it again
        back(plan);
        // The history stores the start under the Geocoder's zh line for the fix, not 目前位置.
        assertTrue(Host.texts(plan).containsAll(List.of("歷史查詢", "起點 : 台南市東區大學路", "訖點 : 安平樹屋")));
        // Rows 0 to 2 are home, work and the collection, as the next tests tap them, so row 3 is
        // the saved trip. Tapping it sends a second TripPlan request.
        tap(plan, R.id.travel_lv, 3);
        assertEquals("台南市東區大學路→安平樹屋", Host.texts(result(plan)).get(4));
        assertEquals(2, BusServer.calls("/api/TripPlan"));
        back(plan);
        row(plan, R.id.travel_lv, 3).findViewById(R.id.travel_edit_iv).performClick();
        // btn2_clear removes the trip from the history.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn2_clear).performClick();
        idle(10);
        assertFalse(Host.texts(plan).contains("訖點 : 安平樹屋"));
    }

    @Test
    public void homeFromTheCurrentPositionWorkFromTheGeocoderAndAMapTapUsedAndCleared() throws Exception {
        Activity plan = planner();
        // Row 0 is home. btn_now_location takes the current position at once and closes the search
        // screen.
        tap(plan, R.id.travel_lv, 0);
        Activity search = open(plan);
        search.findViewById(R.id.btn_now_location).performClick();
        assertTrue(search.isFinishing());
        back(plan);
        assertTrue(Host.texts(plan).containsAll(List.of("回家", "台南市東區大學路")));

        // work: the search button asks the Geocoder for the typed place; a tap on the map moves the point
        HostGeocoder.PLACES.put("奇美博物館 台南市", new double[] {22.9346, 120.2258});
        tap(plan, R.id.travel_lv, 1);
        search = open(plan);
        ((EditText) search.findViewById(R.id.seach_edit_text)).setText("奇美博物館");
        search.findViewById(R.id.btn_search_location).performClick();
        TravelPlanMap map = (TravelPlanMap) open(search);
        idle(10);
        assertEquals("奇美博物館", text(map, R.id.address_tv));
        assertEquals(new LatLng(22.9346, 120.2258), map.Mapview.getMarkers().get(0).getPosition());
        // Changed before the tap, so the reverse lookup for the new point returns a different line
        // from the search.
        HostGeocoder.LINES.put("zh", "台南市仁德區文華路");
        View surface = map.getSupportFragmentManager().findFragmentById(R.id.Mapview).getView();
        // 40 px right of the centre, at centre height: the point moves only east, so the latitude
        // stays 22.9346 within 1e-9 while the longitude grows.
        float x = surface.getWidth() / 2f + 40, y = surface.getHeight() / 2f;
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals("台南市仁德區文華路", text(map, R.id.address_tv));
        LatLng work = map.Mapview.getMarkers().get(0).getPosition();
        // The tap moves the one marker rather than adding a second.
        assertEquals(1, map.Mapview.getMarkers().size());
        assertEquals(22.9346, work.latitude, 1e-9);
        assertTrue(work.longitude > 120.2258);
        map.findViewById(R.id.btn_set).performClick();
        back(plan);
        assertTrue(Host.texts(plan).containsAll(List.of("去公司", "台南市仁德區文華路")));

        tap(plan, R.id.travel_lv, 1);
        Activity result = result(plan);
        // The moved point is sent as eLon exactly as the marker's longitude prints.
        assertEquals(String.valueOf(work.longitude), BusServer.lastParams("/api/TripPlan").get("eLon"));
        assertEquals("目前位置→台南市仁德區文華路", Host.texts(result).get(4));

        back(plan);
        row(plan, R.id.travel_lv, 0).findViewById(R.id.travel_edit_iv).performClick();
        // btn3_clear clears home, and row 0 shows the 設定住家地址 prompt again.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn3_clear).performClick();
        idle(10);
        assertTrue(Host.texts(plan).contains("設定住家地址"));
        assertFalse(Host.texts(plan).contains("台南市東區大學路"));
    }

    /** The name dialog of a favourite place: types the name (when given) and sends it. */
    private static void name(String name) {
        // With null the dialog keeps its suggested name, e.g. 赤崁樓 for the place found by 赤崁.
        if (name != null) ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.seach_edit_text)).setText(name);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sent).performClick();
    }

    @Test
    public void myCollectionAddsPlacesPlansToThemUsesOneAsTheEndAndDeletes() throws Exception {
        Activity plan = planner();
        // Row 2 opens the collection, which starts empty.
        tap(plan, R.id.travel_lv, 2);
        Activity places = open(plan);
        assertTrue(places.findViewById(R.id.Empty).isShown());
        places.findViewById(R.id.btn_addtravel).performClick();
        Activity search = open(places);
        // Saving the current position asks for a name before the search screen closes. The place's
        // address is the Geocoder's zh line.
        search.findViewById(R.id.btn_now_location).performClick();
        name("巷口");
        assertTrue(search.isFinishing());
        back(places);
        TravelPlanMap map = pick(places, R.id.btn_addtravel, "赤崁");
        map.findViewById(R.id.btn_set).performClick();
        name(null);
        assertTrue(map.isFinishing());
        back(places);
        assertTrue(Host.texts(places).containsAll(List.of("巷口", "台南市東區大學路", "赤崁樓")));

        // Row 1 is 赤崁樓. Tapping it plans from the current position, hence sLon 120.213 and eLon
        // 120.2024.
        tap(places, R.id.collection, 1);
        Activity result = result(places);
        assertEquals("目前位置→赤崁樓", Host.texts(result).get(4));
        assertEquals(List.of("120.213", "120.2024"), List.of(BusServer.lastParams("/api/TripPlan").get("sLon"), BusServer.lastParams("/api/TripPlan").get("eLon")));

        back(places);
        row(places, R.id.collection, 0).findViewById(R.id.travel_edit_iv).performClick();
        // btn4_clear deletes 巷口, so 赤崁樓 moves to row 0. There btn4_end makes it the planner's end
        // and closes the list.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn4_clear).performClick();
        idle(10);
        assertFalse(Host.texts(places).contains("巷口"));
        row(places, R.id.collection, 0).findViewById(R.id.travel_edit_iv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn4_end).performClick();
        assertTrue(places.isFinishing());
        back(plan);
        assertEquals("赤崁樓", text(plan, R.id.end_tv));
        plan.findViewById(R.id.btn_result).performClick();
        assertEquals("目前位置→赤崁樓", Host.texts(result(plan)).get(4));
    }

    @Test
    public void theFirstStartMovesTheOldPlacesAndTripsAndAddsTheirOtherNames() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // ReadDb is called before AddData on each old table, as the first start finds them.
        _Favorite_Plan.ReadDb(app); // the old version's tables, as a new process finds them
        _Travel_Historical.ReadDb(app);
        _Favorite_Plan.AddData(app, new HashMap<>(Map.of("type", "favorite", "FavName", "老家", "Address", "林百貨", "Lat", "22.9912", "Lon", "120.2028")));
        _Travel_Historical.AddData(app, new HashMap<>(Map.of("type", "historical", "SAddress", "臺南火車站", "EAddress", "安平古堡",
                "SLat", "22.9971", "SLon", "120.2126", "ELat", "23.0016", "ELon", "120.1606")));
        Host.prefer("travelhome", "[{\"type\":\"home\",\"Address\":\"赤崁樓\",\"Lat\":\"22.9975\",\"Lon\":\"120.2024\"}]");
        Host.prefer("travelwork", "[{\"type\":\"work\",\"Address\":\"民族路二段\",\"Lat\":\"22.995\",\"Lon\":\"120.204\"}]");
        Activity plan = planner();
        // Polls for up to 10000 ms, running 500 ms of looper time before each check, until
        // UpdataStatus is "1".
        assertTrue(Host.waitUntil(() -> {
            idle(500);
            return "1".equals(app.getSharedPreferences("share", 0).getString("UpdataStatus", "0"));
        }, 10000));
        // Five names are looked up, one FindPlace call each: 林百貨, 赤崁樓, 民族路二段, 臺南火車站 and 安平古堡.
        assertEquals(5, BusServer.calls("/api/FindPlace"));
        assertTrue(Host.texts(plan).containsAll(List.of("赤崁樓", "民族路二段", "起點 : 臺南火車站", "訖點 : 安平古堡")));
        _Favorite_Plan_New.ReadDb(app);
        // The moved favourite keeps its name 老家 and gains the server's Japanese and English names
        // for its address.
        assertEquals(List.of("老家", "林百貨店", "Hayashi Department Store"), List.of(_Favorite_Plan_New.StoreDatasNew.get(0).get("FavName"),
                _Favorite_Plan_New.StoreDatasNew.get(0).get("Address_jp"), _Favorite_Plan_New.StoreDatasNew.get(0).get("Address_en")));

        // in English the planner shows the names the server gave, or (民族路二段, unknown to it) the host's Geocoder
        Host.prefer("language_status", "en");
        plan = planner();
        // The server's names cover 赤崁樓 and the history ends; the work place comes from the
        // Geocoder's en line at its point.
        assertTrue(Host.texts(plan).containsAll(List.of("Chihkan Tower", "Daxue Rd, East Dist, Tainan", "Start : Tainan Station", "End : Anping Fort")));
    }

    @Test
    public void theFirstStartEndsAlsoWhenAPlaceHasNoOtherNames() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        _Favorite_Plan.ReadDb(app);
        _Favorite_Plan.AddData(app, new HashMap<>(Map.of("type", "favorite", "FavName", "巷口", "Address", "巷口", "Lat", "22.9912", "Lon", "120.2028")));
        // Empty lines give the Geocoder no other names to offer.
        HostGeocoder.LINES.put("en", ""); // the server does not know the place, and the Geocoder has no other names for it
        HostGeocoder.LINES.put("ja", "");
        planner();
        assertTrue(Host.waitUntil(() -> {
            idle(500);
            return "1".equals(app.getSharedPreferences("share", 0).getString("UpdataStatus", "0"));
        }, 10000));
        // One FindPlace call for the single place, and the migration still sets UpdataStatus to
        // "1".
        assertEquals(1, BusServer.calls("/api/FindPlace"));
    }

    @Test
    public void planningNeedsAnEndAndTellsWhenTheServerFindsNoPlan() throws Exception {
        Activity plan = planner();
        // With no end chosen, btn_result sends nothing. The always-false condition only lets 300
        // ms pass, and the progress bar stays gone.
        plan.findViewById(R.id.btn_result).performClick();
        Host.waitUntil(() -> false, 300);
        assertEquals(View.GONE, plan.findViewById(R.id.mProgressBar).getVisibility());
        assertEquals(0, BusServer.calls("/api/TripPlan"));
        pick(plan, R.id.btn_end, "安平").findViewById(R.id.btn_set).performClick();
        back(plan);
        // 23:30: the last buses have gone, and it is too far to walk
        BusServer.setClock(Clock.fixed(ZonedDateTime.of(2025, 6, 18, 23, 30, 0, 0, ZoneId.of("Asia/Taipei")).toInstant(), ZoneId.of("UTC")));
        plan.findViewById(R.id.btn_result).performClick();
        // The server finds no plan: a notice appears, no results screen starts, and the trip is
        // not added to the history.
        assertTrue(notice("查無建議路線"));
        assertEquals(null, shadowOf(plan).peekNextStartedActivity());
        assertFalse(Host.texts(plan).contains("訖點 : 安平樹屋"));

        // back to the home screen and into the planner again: no end is chosen, so nothing is planned
        plan.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        plan = planner();
        assertEquals("請選擇目的地", text(plan, R.id.end_tv));
        plan.findViewById(R.id.btn_result).performClick();
        Host.waitUntil(() -> false, 300);
        assertEquals(View.GONE, plan.findViewById(R.id.mProgressBar).getVisibility());
        assertEquals(1, BusServer.calls("/api/TripPlan"));
    }

    @Test
    public void searchTellsAPlaceTheGeocoderCannotFindAndAPlaceSavedTwice() throws Exception {
        Activity plan = planner();
        plan.findViewById(R.id.btn_end).performClick();
        Activity search = open(plan);
        ((EditText) search.findViewById(R.id.seach_edit_text)).setText("無此地");
        // 無此地 is not a key of PLACES, so the Geocoder finds nothing and no map screen starts.
        search.findViewById(R.id.btn_search_location).performClick();
        assertTrue(notice("查無此地點"));
        assertEquals(null, shadowOf(search).peekNextStartedActivity());
        search.findViewById(R.id.btn_back).performClick();

        TravelPlanMap map = pick(plan, R.id.btn_end, "安平");
        // The first save keeps the suggested name. The second, under another name, is refused with
        // the name already saved, and the new table holds one row.
        map.findViewById(R.id.favorite_tv).performClick();
        name(null);
        map.findViewById(R.id.favorite_tv).performClick();
        name("又一次");
        assertTrue(notice("此地點已收藏為：安平樹屋"));
        _Favorite_Plan_New.ReadDb(map);
        assertEquals(1, _Favorite_Plan_New.StoreDatasNew.size());
    }
}
