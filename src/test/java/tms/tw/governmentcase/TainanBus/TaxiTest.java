/*
 * Drives the ride-booking screens end to end under Robolectric, with BusServer answering the app's
 * requests and holding the orders and favourites that are checked afterwards. Helpers first build
 * state at the server (verified, booked), then walk the UI from the home screen through taxiBus,
 * routeOf and fromMenu. Each step that needs a reply polls with Host.waitUntil for at most 5000
 * ms. Dialog helpers always act on the newest dialog, so their calls must follow the order in
 * which the app opens dialogs: form, picker, confirmation, message. In every test the order
 * numbers start at 1001 and rise by one per booking.
 */
package tms.tw.governmentcase.TainanBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.server.BusServer;
import tms.tw.utils.Cfg;
import tms.tw.utils.HttpRestful;
import tms.tw.utils.pAES;

/** Ride booking in Chinese: TaxiBus, booking from RealTimeRoute, the order history, favourite orders, the phone gate. */
@RunWith(RobolectricTestRunner.class)
public class TaxiTest {
    private static final String PHONE = "0912345678";
    private static final ZoneId TPE = ZoneId.of("Asia/Taipei");
    /**
     * Fixed once when the class loads, so every booking, clock setting and expected string in all
     * tests refers to the same day.
     */
    private static final LocalDate TOMORROW = LocalDate.now(TPE).plusDays(1);
    /**
     * Matches the date part of the server's dateTime field, which the assertions build as the
     * formatted date plus " HH:mm", e.g. "yyyy/MM/dd 07:00" for a 07:00 ride.
     */
    private static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    /**
     * Every test starts from freshStart with the language set to cht, which the expected Chinese
     * labels such as 綠21 and 預約成功 depend on.
     */
    @Before
    public void setUp() throws Exception {
        Host.freshStart();
        Host.prefer("language_status", "cht");
    }

    /** The phone verified at the server (requests 19 and 20) and stored as Config stores it. */
    private static void verified() throws Exception {
        // The server issues a code for the phone, and the next request sends that code back (read
        // from BusServer.lastCode), so the server treats the phone as verified from then on.
        Host.fetch("/api/VerifyCode?phone=" + PHONE + "&name=Tester");
        Host.fetch("/api/SettingUser?phone=" + PHONE + "&name=Tester&identityCode=" + BusServer.lastCode(PHONE));
        // The same bytes go into both key arguments and are stored as RANDOM_KEY beside the
        // encrypted phone and name. With these prefs the order form opens with PHONE and Tester
        // filled in, as the booking test asserts.
        byte[] key = "4820193746501928".getBytes();
        String t = "AES/CBC/PKCS5Padding";
        RuntimeEnvironment.getApplication().getSharedPreferences("TainanBus", 0).edit().putString("RANDOM_KEY", new String(key))
                .putString("ORDER_PHONE", new String(pAES.encryptAndBase64Encode(PHONE.getBytes(), key, key, t)))
                .putString("ORDER_NAME", new String(pAES.encryptAndBase64Encode("Tester".getBytes(), key, key, t))).commit();
    }

    /** A ride of route 7101 (綠21) from S010 to S011 tomorrow, booked at the server as request 21 does. */
    private static void booked(String time) throws Exception {
        // The time is given as HHmm, so booked("0700") becomes a ride whose dateTime ends in "
        // 07:00". goBack=0 is the direction the favourites list labels 去程.
        Host.fetch("/api/OrderTaxi?phone=" + PHONE + "&date=" + TOMORROW.format(YMD) + "&time=" + time
                + "&pathId=7101&goBack=0&fromStopId=S010&toStopId=S011&seatCount=1&contact=Tester&contactNumber=" + PHONE);
    }

    /**
     * Opens the TaxiBus screen from the home screen's btn_taxi and returns it only once its route
     * list has a row; the test fails if that takes over 5000 ms.
     */
    private static Activity taxiBus() throws Exception {
        Activity home = Host.launchApp();
        home.findViewById(R.id.btn_taxi).performClick();
        Activity taxi = Host.next(home);
        ListView list = taxi.findViewById(R.id.ListLv);
        assertTrue(Host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 5000));
        return taxi;
    }

    /** RealTimeRoute of the first route (綠21) with its stops loaded. */
    private static Activity routeOf(Activity taxi) throws Exception {
        // Row 0 is 綠21, the first route listed. Its lsItem opens RealTimeRoute, which is returned
        // once its stop list is filled.
        row(taxi.findViewById(R.id.ListLv), 0).findViewById(R.id.lsItem).performClick();
        Activity route = Host.next(taxi);
        ListView stops = route.findViewById(R.id.ListLv);
        assertTrue(Host.waitUntil(() -> stops.getAdapter().getCount() > 0, 5000));
        return route;
    }

    /**
     * Opens the right menu and taps item in the newest popup window. In these tests menu_item1
     * leads to MyOrderHistory and menu_item2 to the favourite orders; the return value is the
     * screen that taxi started.
     */
    private static Activity fromMenu(Activity taxi, int item) throws Exception {
        taxi.findViewById(R.id.RightBtnMenu).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        return Host.next(taxi);
    }

    /**
     * Builds a new row view from the adapter instead of finding one on screen, so the row exists
     * even if the ListView has not laid it out, and clicks reach the listeners that getView sets.
     */
    private static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    /**
     * Appends non-empty TextView texts to out depth first, each view before its children. The
     * green route's row yields ["綠21", "成大醫院-東門圓環"], so get(0) is a route's name.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /**
     * The newest dialog Robolectric has seen created, whether or not it is still showing.
     */
    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Whether the newest dialog is showing this message. */
    private static boolean says(String message) {
        Dialog d = latest();
        // Also false while a picker or the order form is the newest dialog, because neither has
        // str_1.
        return d != null && d.isShowing() && d.findViewById(R.id.str_1) != null && message.equals(text(d, R.id.str_1));
    }

    /**
     * Presses tv_ok on the newest dialog, both to answer the confirmation before a request is sent
     * and to close a message. The newest dialog must have tv_ok.
     */
    private static void ok() {
        latest().findViewById(R.id.tv_ok).performClick();
    }

    /** The order dialog once the stops of request 2 are in. */
    private static Dialog orderForm() {
        // Only the order form has btnConfirm, so this waits until that form, not an earlier
        // dialog, is the newest one.
        assertTrue(Host.waitUntil(() -> latest().findViewById(R.id.btnConfirm) != null, 5000));
        return latest();
    }

    private static void pickDate(Dialog form, LocalDate day) {
        form.findViewById(R.id.txtDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) latest();
        // DatePickerDialog counts months from 0, so June (month value 6) is passed as 5.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitUntil(() -> true, 0);
    }

    /** The hour and minute wheels turned (as a swipe would) to hour:00. */
    private static void pickTime(Dialog form, int hour) {
        form.findViewById(R.id.txtStation).performClick();
        Dialog picker = latest();
        NumberPicker h = picker.findViewById(R.id.pickH), m = picker.findViewById(R.id.pickM);
        // NumberPicker.setValue does not call the value-change listener, so each listener is
        // called directly with the old and new value, as a swipe would. Hour 7 with minute 0 is
        // recorded as 07:00 in the order.
        shadowOf(h).getOnValueChangeListener().onValueChange(h, h.getValue(), hour);
        shadowOf(m).getOnValueChangeListener().onValueChange(m, m.getValue(), 0);
        picker.findViewById(R.id.tv_ok).performClick();
    }

    private static void pickStop(Dialog form, int field, int index) {
        form.findViewById(field).performClick();
        // Index 0 gives stop S010 and index 2 gives S011, as the booking test's recorded order
        // shows.
        row(latest().findViewById(R.id.lsStation), index).findViewById(R.id.llStation).performClick();
    }

    private static void type(Dialog form, int field, String text) {
        ((EditText) form.findViewById(field)).setText(text);
    }

    @Test
    public void taxiBusListsTheReservableRoutesFiltersThemAndOpensOneForBooking() throws Exception {
        Activity taxi = taxiBus();
        ListView list = taxi.findViewById(R.id.ListLv);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(texts(row(list, i), new ArrayList<>()).get(0));
        assertEquals(List.of("綠21", "藍21", "棕21", "橘21", "黃21", "紅21"), names);
        // buttom_layout opens the filter buttons, and number_btn_11 keeps only the green route,
        // one of the six rows.
        taxi.findViewById(R.id.buttom_layout).performClick();
        taxi.findViewById(R.id.number_btn_11).performClick(); // Green
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(List.of("綠21", "成大醫院-東門圓環"), texts(row(list, 0), new ArrayList<>()));
        // imgOrderable opens RealTimeRoute in booking mode: isReserve is "1" and Btn_Order is
        // shown.
        row(list, 0).findViewById(R.id.imgOrderable).performClick();
        Activity route = Host.next(taxi);
        assertTrue(route instanceof RealTimeRoute);
        assertEquals("1", route.getIntent().getStringExtra("isReserve"));
        assertTrue(route.findViewById(R.id.Btn_Order).isShown());
    }

    @Test
    public void bookingFromRealTimeRouteSendsTheOrderWithTheVerifiedPhone() throws Exception {
        verified();
        Activity route = routeOf(taxiBus());
        // With a verified phone, Btn_Order opens the order form with the name and phone already
        // filled in from the prefs.
        route.findViewById(R.id.Btn_Order).performClick();
        Dialog form = orderForm();
        assertEquals(PHONE, text(form, R.id.txtPassengerPhone));
        assertEquals("Tester", text(form, R.id.txtPassengerName));
        pickDate(form, TOMORROW);
        pickTime(form, 7);
        pickStop(form, R.id.llSpinnerFrom, 0);
        pickStop(form, R.id.llSpinnerTo, 2);
        type(form, R.id.txtPassengerNum, "2");
        // btnConfirm shows a confirmation first, and ok() sends the order. As the test's first
        // order, it gets number 1001.
        form.findViewById(R.id.btnConfirm).performClick();
        ok();
        assertTrue(Host.waitUntil(() -> says("預約成功，預約編號 1001"), 5000));
        Map<String, Object> order = BusServer.orders(PHONE).get(0);
        assertEquals(TOMORROW.format(YMD) + " 07:00", order.get("dateTime"));
        // The server records seatCount as an Integer, 2 from the typed "2", while the stop ids
        // stay strings.
        assertEquals(List.of("S010", "S011", 2), List.of(order.get("fromStopId"), order.get("toStopId"), order.get("seatCount")));
    }

    @Test
    public void historyShowsWaitingAndDoneRidesCallsTheDriverReordersAndAddsAFavourite() throws Exception {
        verified();
        booked("0700");
        booked("1300");
        // With the server clock at 13:10 tomorrow, the 07:00 ride counts as done and the 13:00
        // ride as waiting with a car dispatched (已派車). That splits them between lsDone and
        // lsUnDone.
        BusServer.setClock(Clock.fixed(TOMORROW.atTime(13, 10).atZone(TPE).toInstant(), TPE));
        MyOrderHistory history = (MyOrderHistory) fromMenu(taxiBus(), R.id.menu_item1);
        ListView waiting = history.lsUnDone, done = history.lsDone;
        assertTrue(Host.waitUntil(() -> waiting.getAdapter().getCount() == 1 && done.getAdapter().getCount() == 1, 5000));
        assertTrue(texts(row(waiting, 0), new ArrayList<>()).containsAll(List.of(TOMORROW.format(YMD) + " 13:00", "已派車", "DRT-7101", "陳先生", "0911000071")));
        assertTrue(texts(row(done, 0), new ArrayList<>()).containsAll(List.of(TOMORROW.format(YMD) + " 07:00", "已完成")));

        // the driver's phone: the permission is asked first, the next tap calls after a confirmation
        row(waiting, 0).findViewById(R.id.cl_driverPhone).performClick();
        // The first tap without CALL_PHONE only requests the permission. After it is granted, the
        // second tap shows a confirmation, and ok() starts ACTION_CALL to the driver number shown
        // in the row.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(history).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        row(waiting, 0).findViewById(R.id.cl_driverPhone).performClick();
        ok();
        Intent[] call = new Intent[1];
        assertTrue(Host.waitUntil(() -> (call[0] = shadowOf(history).getNextStartedActivity()) != null, 5000));
        assertEquals(Intent.ACTION_CALL, call[0].getAction());
        assertEquals("tel:0911000071", call[0].getDataString());

        // the waiting ride again, the day after: the dialog comes filled from the row
        row(waiting, 0).findViewById(R.id.item).performClick();
        // StopMenuBtn1 books the ride again. The form comes filled with stops, time and phone from
        // the row, so only the date and seat count change.
        latest().findViewById(R.id.StopMenuBtn1).performClick();
        Dialog form = orderForm();
        assertEquals(List.of("成大醫院", "東門圓環", "13:00", PHONE), List.of(text(form, R.id.txtFrom), text(form, R.id.txtTo),
                text(form, R.id.txtStation), text(form, R.id.txtPassengerPhone)));
        pickDate(form, TOMORROW.plusDays(1));
        type(form, R.id.txtPassengerNum, "3");
        form.findViewById(R.id.btnConfirm).performClick();
        ok();
        // The test's third order gets 1003, and the waiting list reloads to hold both 13:00 rides.
        assertTrue(Host.waitUntil(() -> says("預約成功，預約編號 1003") && waiting.getAdapter().getCount() == 2, 5000));
        assertEquals(TOMORROW.plusDays(1).format(YMD) + " 13:00", BusServer.orders(PHONE).get(2).get("dateTime"));
        ok();

        // the done ride into the favourite orders
        history.findViewById(R.id.top_menubtn2).performClick();
        // The done ride is order 1001, booked first, so that is the reserveId the favourite gets.
        row(done, 0).findViewById(R.id.item).performClick();
        // In the history, StopMenuBtn2 adds the ride to the favourites, after the confirmation
        // answered by ok().
        latest().findViewById(R.id.StopMenuBtn2).performClick();
        ok();
        assertTrue(Host.waitUntil(() -> says(history.getString(R.string.my_order_favorite_chk_add_success)), 5000));
        assertEquals("1001", BusServer.favouriteOrders(PHONE).get(0).get("reserveId"));
    }

    @Test
    public void favouriteOrdersBookAgainAndAreRemoved() throws Exception {
        verified();
        booked("0700");
        // The favourite is added straight at the server, so the screen starts with a list of one.
        Host.fetch("/api/ReserveFavoriteSetting?phone=" + PHONE + "&reserveId=1001&setType=ADD");
        Activity favourites = fromMenu(taxiBus(), R.id.menu_item2);
        ListView list = favourites.findViewById(R.id.ListLv);
        assertTrue(Host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 5000));
        assertTrue(texts(row(list, 0), new ArrayList<>()).containsAll(List.of("綠21 去程", "成大醫院", "東門圓環", "07:00")));

        row(list, 0).findViewById(R.id.item).performClick();
        // As in the history, StopMenuBtn1 opens the form filled from the favourite's stops and
        // time.
        latest().findViewById(R.id.StopMenuBtn1).performClick();
        Dialog form = orderForm();
        assertEquals(List.of("成大醫院", "東門圓環", "07:00"), List.of(text(form, R.id.txtFrom), text(form, R.id.txtTo), text(form, R.id.txtStation)));
        pickDate(form, TOMORROW.plusDays(1));
        type(form, R.id.txtPassengerNum, "2");
        form.findViewById(R.id.btnConfirm).performClick();
        ok();
        assertTrue(Host.waitUntil(() -> says("預約成功，預約編號 1002"), 5000));
        assertEquals(TOMORROW.plusDays(1).format(YMD) + " 07:00", BusServer.orders(PHONE).get(1).get("dateTime"));
        ok();

        row(list, 0).findViewById(R.id.item).performClick();
        // In the favourite list StopMenuBtn2 removes the entry; after ok() both the list and the
        // server's favourites are empty.
        latest().findViewById(R.id.StopMenuBtn2).performClick();
        ok();
        assertTrue(Host.waitUntil(() -> list.getAdapter().getCount() == 0, 5000));
        assertTrue(BusServer.favouriteOrders(PHONE).isEmpty());
    }

    @Test
    public void orderDialogRejectsAnEmptyDateAFromStopAfterTheToStopAMalformedPhoneAndAPastTime() throws Exception {
        verified();
        Activity route = routeOf(taxiBus());
        route.findViewById(R.id.Btn_Order).performClick();
        Dialog form = orderForm();
        pickTime(form, 0);
        pickStop(form, R.id.llSpinnerFrom, 2);
        pickStop(form, R.id.llSpinnerTo, 0);
        type(form, R.id.txtPassengerNum, "1");
        form.findViewById(R.id.btnConfirm).performClick();
        assertTrue(says(route.getString(R.string.err_date)));
        ok();
        // Today is picked so that, once the stops and phone are corrected, only the 00:00 time is
        // left for the server to refuse.
        pickDate(form, LocalDate.now(TPE));
        form.findViewById(R.id.btnConfirm).performClick();
        assertTrue(says(route.getString(R.string.err_station_from)));
        ok();
        pickStop(form, R.id.llSpinnerFrom, 0);
        pickStop(form, R.id.llSpinnerTo, 2);
        // A ten-digit number that the form rejects, while PHONE passes.
        type(form, R.id.txtPassengerPhone, "1234567890");
        form.findViewById(R.id.btnConfirm).performClick();
        assertTrue(says(route.getString(R.string.setting_err_phone_format)));
        ok();
        // all checks pass; the server refuses 00:00 of today
        type(form, R.id.txtPassengerPhone, PHONE);
        form.findViewById(R.id.btnConfirm).performClick();
        ok();
        assertTrue(Host.waitUntil(() -> says("預約時間已過"), 5000));
        // The refused booking leaves no order at the server.
        assertTrue(BusServer.orders(PHONE).isEmpty());
    }

    @Test
    public void withoutAVerifiedPhoneBookingAndHistoryLeadToConfig() throws Exception {
        // No verified() here, so the prefs hold no order phone.
        Activity taxi = taxiBus();
        Activity route = routeOf(taxi);
        route.findViewById(R.id.Btn_Order).performClick();
        assertTrue(says(route.getString(R.string.err_order_phone)));
        ok();
        Intent[] next = new Intent[1];
        assertTrue(Host.waitUntil(() -> (next[0] = shadowOf(route).getNextStartedActivity()) != null, 5000));
        assertEquals(Config.class.getName(), next[0].getComponent().getClassName());
        // Robolectric does not pause or stop a screen when another covers it, so route is paused
        // and stopped by hand before the menu is used.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(route); // Config covers it: the system stops it
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(route);

        // the server refuses the history of an unverified (here empty) phone
        Activity history = fromMenu(taxi, R.id.menu_item1);
        // The history screen asks the server with an empty phone. The refusal shows the same
        // message and, after ok(), also leads to Config.
        assertTrue(Host.waitUntil(() -> says(history.getString(R.string.err_order_phone)), 5000));
        ok();
        assertTrue(Host.waitUntil(() -> (next[0] = shadowOf(history).getNextStartedActivity()) != null, 5000));
        assertEquals(Config.class.getName(), next[0].getComponent().getClassName());
    }

    /** A booking POST that cannot be made (here: no parameters) still answers its screen, with the error. */
    @Test
    public void aBookingPostThatCannotBeMadeStillAnswers() throws Exception {
        Activity home = Host.launchApp(); // loads the URL library
        // Collects the HTTP_API extra of every Cfg.actOrderTaxi broadcast received while the test
        // runs.
        List<String> answers = new ArrayList<>();
        home.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getStringExtra(HttpRestful.HTTP_API));
            }
        }, new IntentFilter(Cfg.actOrderTaxi), Context.RECEIVER_NOT_EXPORTED);
        // A POST with empty ContentValues and request id "21". The receiver must get exactly one
        // broadcast carrying "21", even though the request cannot be made.
        new ApiConnectModule(home).conn(home, ApiConnectModule.POST, "21", MainModule.OrderTaxiFromJNI(),
                new ContentValues(), Cfg.actOrderTaxi, true);
        // Runs the main looper's pending work, so the broadcast is delivered before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("21"), answers);
    }
}
