/*
 * Feeds hand-built FCM messages to the app's messaging service in a freshly started app set to
 * Chinese, then checks what the user sees: the one notification posted, the "bus is coming" dialog
 * and the screen reached by tapping. deliver builds the message, runs it through a created FCM
 * service and reads back the single posted notification. texts and dialog read that notification's
 * title and body and the latest dialog's three text fields. tap replays the notification's saved
 * intent and requires StartUp to receive it.
 */
package tms.tw.governmentcase.TainanBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import tms.tw.utils.firebase.FCM;

/** Push messages in Chinese, as FCM hands them to the app's service; a tap sends the notification's intent. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Activity home;

    @Before
    public void setUp() throws Exception {
        // The fresh start comes first so the language preference is written into the new state,
        // and the app is launched only after that so home already reads "cht".
        Host.freshStart();
        Host.prefer("language_status", "cht");
        home = Host.launchApp();
    }

    /** FCM delivers a message with a data payload and, unless body is null, a notification block; returns the notification posted. */
    private Notification deliver(Map<String, String> data, String body) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("tainanbus@fcm.googleapis.com").setData(data);
        // These keys add a notification block alongside the data payload; an empty body still adds
        // the block, and only a null body leaves a data-only message.
        if (body != null) message.addData("gcm.n.e", "1").addData("gcm.n.title", "TainanBus").addData("gcm.n.body", body);
        // Building the service through Robolectric's controller runs its onCreate before
        // onMessageReceived is called, as when the platform delivers a message.
        Robolectric.buildService(FCM.class).create().get().onMessageReceived(message.build());
        // The condition never holds, so this call only lets queued work run for up to 200 ms; its
        // result is ignored.
        Host.waitUntil(() -> false, 200);
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Exactly one notification must be posted, so a duplicate posting for one message fails
        // here.
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    private static List<String> texts(Notification n) {
        // Both extras must be present, since toString on a missing one throws.
        return List.of(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString(), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** The user taps the notification. */
    private static Activity tap(Notification n) throws ClassNotFoundException {
        // The PendingIntent is not sent; the intent saved inside it is opened directly, and it
        // must land on StartUp.
        Activity opened = Host.open(shadowOf(n.contentIntent).getSavedIntent());
        assertTrue(opened instanceof StartUp);
        return opened;
    }

    private static List<String> dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // Route, stop and waiting time, in that order, as the tests compare them.
        return List.of(((TextView) d.findViewById(R.id.txtRouteName)).getText().toString(),
                ((TextView) d.findViewById(R.id.txtStationName)).getText().toString(), ((TextView) d.findViewById(R.id.txtTime)).getText().toString());
    }

    @Test
    public void reserveStopShowsTheBusIsComingDialog() throws Exception {
        // For route 2 at 赤崁樓 arriving in 5 minutes, the body is passed as "", so the expected text
        // comes from the data fields, formatted by fcm_arrival_alarm, and not from the body.
        Notification n = deliver(Map.of("type", "reserveStop", "stopName", "赤崁樓", "routeName", "2", "arriveTime", "5"), "");
        assertEquals(List.of(home.getString(R.string.app_name) + " " + home.getString(R.string.fcm_type_smartwaiting),
                home.getString(R.string.fcm_arrival_alarm, "赤崁樓", "2", "5")), texts(n));
        List<String> coming = List.of(home.getString(R.string.smartWaiting_route, "2"), "赤崁樓", home.getString(R.string.smartWaiting_wait_min, "5"));
        assertEquals(coming, dialog());

        // The tap must raise a new dialog instance with the same three texts; an unchanged
        // instance would mean the tap showed nothing new.
        Dialog shown = ShadowDialog.getLatestDialog();
        tap(n);
        assertNotSame(shown, ShadowDialog.getLatestDialog());
        assertEquals(coming, dialog());
    }

    @Test
    public void aMessageWithOnlyADataPayloadIsShownToo() {
        Notification n = deliver(Map.of("type", "reserveStop", "stopName", "赤崁樓", "routeName", "2", "arriveTime", "5"), null);
        assertEquals(home.getString(R.string.fcm_arrival_alarm, "赤崁樓", "2", "5"), texts(n).get(1));
    }

    @Test
    public void drtsReserveTapOpensTheOrderHistory() throws Exception {
        Notification n = deliver(Map.of("type", "drtsReserve", "reserveId", "R7"), "預約成功，預約編號 R7");
        assertEquals(List.of(home.getString(R.string.app_name) + " " + home.getString(R.string.fcm_type_reserve), "預約成功，預約編號 R7"), texts(n));
        // StartUp is only a relay here: the activity it starts next must be the order history.
        assertTrue(Host.next(tap(n)) instanceof MyOrderHistory);
    }
}
