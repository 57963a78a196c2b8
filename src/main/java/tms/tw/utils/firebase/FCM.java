/*
 * Receives Firebase Cloud Messaging pushes and turns each one into a system notification that
 * opens StartUp, also broadcasting in-app intents for some message kinds. onMessageReceived picks
 * the payload according to baseOnData (the data map as sent, or a title/body map built from the
 * notification part), holds a partial wake lock through wakeup, then hands the map to
 * showNotification. showNotification derives the title, body and route fields, creates the channel
 * on Oreo and later, and posts the notification. onNewToken and getToken_2 both store the
 * registration token in pDB under KEY_FCM_TOKEN, and only getToken_2 broadcasts it. The wake lock
 * is a static field shared by every caller of wakeup.
 */
package tms.tw.utils.firebase;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import tms.tw.governmentcase.TainanBus.R;
import tms.tw.governmentcase.TainanBus.StartUp;
import tms.tw.utils.pDB;
import tms.tw.utils.pLib;
import tms.tw.utils.pLog;

public class FCM extends FirebaseMessagingService {


    private static final String ViewLabel = "FirebaseMessagingService";
    /**
     * Log prefix built from ViewLabel; createPartialWakeLock also passes it as the wake lock tag.
     */
    private static String TAG = "[" + ViewLabel + "] ";

    /**
     *  FCM 喚醒裝置的時效
     */
    private static long                     timeOut                 = 5000;
    /**
     * Created lazily by wakeup on first use and then reused, so all messages share one lock
     * instead of creating a new one each time.
     */
    private static PowerManager.WakeLock    mWakelock               = null;


    /**
     * ID is passed to both NotificationChannel and NotificationCompat.Builder, and the two must
     * match for notifications to land in this channel.
     */
    public interface CHANNEL{
        String  ID                  = "tainanbus";
        String  NAME                = "推播提醒";
        String  DESCRIPTION         = "Notification";
    }

    /**
     * notificationManager
     */
    NotificationManager     notificationManager     ;

    /**
     * alertDialog
     */
    private AlertDialog alertDialog;


    /**
     * base on Data
     */
    private boolean         baseOnData          = true;

    /**
     * When a message is received
     * @param remoteMessage
     */
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.w(TAG, "[FCM] <<<<<<<<<<<<<");
        Log.w(TAG, "[FCM] Message data payload : " + remoteMessage.getData());
        if (remoteMessage.getNotification() != null) Log.w(TAG, "[FCM] Message Notification title : " + remoteMessage.getNotification().getTitle() + " \n" + "body : " + remoteMessage.getNotification().getBody());

        Map<String, String> data = null;

        // With baseOnData true the data map is used as is, so an empty data map still reaches
        // showNotification and yields a notification titled with the app name and an empty body.
        if (baseOnData == true) {
            // Data 承載
            data = remoteMessage.getData();
            // The notification body is copied into the data map under reserveMsg, which
            // showNotification reads as the text for drtsReserve messages.
            if (data != null && !data.isEmpty() ) {

                // 將訊息內容代入
                if (remoteMessage.getNotification() != null) data.put("reserveMsg", remoteMessage.getNotification().getBody());

            }
        }else {

            // Notification 承載
            if (remoteMessage.getNotification() != null) {
                String title = remoteMessage.getNotification().getTitle();
                String body  = remoteMessage.getNotification().getBody();

                Log.w(TAG, "[FCM] Message Notification title : " + title + " body : " + body);

                // Gives showNotification the same title and body keys in either mode; a missing
                // body falls back to the title, so title "A" with no body gives body "A".
                data = new HashMap<>();
                data.put("title",   ( (title != null) ? title : "") );
                data.put("body",    ( (body  != null) ? body : title) );

            }
        }

        // Acquired before the notification is built; the lock releases itself after timeOut
        // milliseconds.
        FCM.wakeup(getApplicationContext(),timeOut);

        // Only notification mode can leave data null, when the message has no notification part;
        // then nothing is posted.
        if (data == null) {
            Log.w(TAG, "[FCM] NO DATA !!");
        } else {

            // Both branches post the notification; only the background branch catches a
            // NullPointerException and logs it instead of letting it leave the callback.
            if (pLib.isAppInForeground(getApplicationContext())) {
                showNotification(this, data);
            } else {
                try {
                    showNotification(this, data);
                }catch (NullPointerException e) {
                    Log.e("FCM","" + TAG + " Exception: " + e.toString());
                }
            }

        }

    }

    /**
     * When token created or refresh  will be called onNewToken()
     * @param s
     */
    @Override
    public void onNewToken(@NonNull String s) {
        super.onNewToken(s);
        // Keeps KEY_FCM_TOKEN current when the token rotates; unlike getToken_2, no broadcast is
        // sent here.
        pDB.set("KEY_FCM_TOKEN", s);
        pLib.w(TAG,"[FCM][UPDATE_NEW_TOKEN] : " + s + "");
    }

    /**
     * 建立 WakeLock
     * @param context
     * @return
     */
    private static PowerManager.WakeLock createPartialWakeLock(Context context) {

        PowerManager.WakeLock       wakeLock    = null;
        PowerManager                pm          = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);

        // wakeLock stays null when the power service is unavailable, and wakeup checks for that
        // before acquiring.
        if (pm != null ) wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

        return wakeLock;

    }

    /**
     * 進行 WakeLock
     * @param context
     * @param timeout
     */
    public static void wakeup(final Context context, long timeout) {

        if (mWakelock == null) mWakelock = createPartialWakeLock(context);

        // While the lock is still held, acquire is skipped, so a second message inside the window
        // does not extend the timeout.
        if (mWakelock != null && !mWakelock.isHeld()) mWakelock.acquire(timeout);

    }

    /**
     * Fetches the current FCM token, stores it and broadcasts it
     * @param ctx
     */
    public static void getToken_2(final Context ctx){

        // The listener runs after the task completes, so the stored token is not yet updated when
        // this method returns.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener( new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    pLib.e(TAG,"[FCM] : Fetching FCM registration token failed - " + task.getException() +"");
                    // On failure the stored token is cleared and nothing is broadcast, so
                    // tainanBus.SetFCMToken receivers only get tokens from successful fetches.
                    pDB.set("KEY_FCM_TOKEN","");
                    return;
                }

                // Get new FCM registration token
                String token = task.getResult();

                pDB.set("KEY_FCM_TOKEN",token);
                pLib.w(TAG, "[FCM] : " + token);

                Intent intent = new Intent("tainanBus.SetFCMToken");
                intent.putExtra("fcmTOKEN",token);
                ctx.sendBroadcast(intent);
            }
        });
    }

    /**
     * PendingIntent
     * @param bundle
     * @param cls
     * @return
     */
    private PendingIntent getPendingIntent(Bundle bundle, Class<?> cls) {
        Intent intent = new Intent(this, cls);

        if (bundle != null) {
            intent.putExtras(bundle);
        }

        // CLEAR_TOP with SINGLE_TOP brings back an existing instance of cls and delivers the
        // intent to it rather than stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP // 回到舊 Activity
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent for equal
        // intents, with its extras replaced by the latest bundle.
        return PendingIntent.getActivity(this, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * show Notification
     * @param context
     * @param data
     */
    private void showNotification(Context context, Map<String, String> data) {
        // Every field starts as an empty string, so fields a branch does not set are still passed
        // on as "".
        String title        = "";
        String body         = "";
        String stationName  = "";
        String arriveTime   = "";
        String routeName    = "";
        String type         = "";
        String reserveId    = "";
        String reserveMsg   = "";

        if (baseOnData == true) {
            title = getString(R.string.app_name);
            if (data.containsKey("type")) type = ( (data.containsKey("type")) ?  data.get("type") : "" );

            // An unknown or missing type matches no case and leaves the body empty.
            switch (type) {
                case "reserveStop":
                    {
                        // reserveStop and arrivalAlarm both format the body with fcm_arrival_alarm
                        // from stopName, routeName and arriveTime, each defaulting to "".
                        stationName = (data.containsKey("stopName")) ? data.get("stopName") : "";
                        routeName   = (data.containsKey("routeName")) ? data.get("routeName") : "";
                        arriveTime  = (data.containsKey("arriveTime")) ? data.get("arriveTime") : "";

                        // 預約上車點
                        body = getString(R.string.fcm_arrival_alarm, stationName, routeName, arriveTime);

                        // Only reserveStop broadcasts the three fields for an in-app dialog;
                        // arrivalAlarm just sets the body.
                        Intent intent = new Intent("tainanBus.ShowDialogSmartWaitingComing");
                        intent.putExtra("stationName",stationName);
                        intent.putExtra("routeName",routeName);
                        intent.putExtra("arriveTime",arriveTime);
                        getApplicationContext().sendBroadcast(intent);
                     }
                    break;
                case "arrivalAlarm":
                    {
                        stationName = (data.containsKey("stopName")) ? data.get("stopName") : "";
                        routeName   = (data.containsKey("routeName")) ? data.get("routeName") : "";
                        arriveTime  = (data.containsKey("arriveTime")) ? data.get("arriveTime") : "";

                        // 開車前提醒
                        body = getString(R.string.fcm_arrival_alarm, stationName, routeName, arriveTime);
                     }

                    break;

                case "drtsReserve":
                    {
                        reserveId = (data.containsKey("reserveId")) ? data.get("reserveId") : "";

                        // The text comes from reserveMsg, which onMessageReceived copied from the
                        // notification body; without that key the body stays empty.
                        if (data.containsKey("reserveMsg")) {

                            reserveMsg = data.get("reserveMsg");
                            body       = data.get("reserveMsg");

                        }
                    }

                    break;
            }

            Log.w(TAG, "[FCM][Data] title : " + title);
            Log.w(TAG, "[FCM][Data] body  : " + body );

        } else {

            title = (data.get("title") != null && !data.get("title").isEmpty()) ? data.get("title") : "";
            body = (data.get("body") != null && !data.get("body").isEmpty()) ? data.get("body") : "";
            // In this mode the title shown is the app name, whatever the payload carried.
            title = getString(R.string.app_name);

            try {
                if (!TextUtils.isEmpty(body)) {
                    // Parse the body
                    // Example body: "未來國小站 - 紅23公車 11分鐘"
                    String[] parts = body.split("-");
                    // Parts are not trimmed: the example body gives stationName "未來國小站 ",
                    // routeName " 紅23" and arriveTime " 11"; a body with no "-" becomes
                    // stationName and leaves the others empty.
                    stationName = parts.length > 0 ? parts[0] : "";
                    String[] busParts = parts.length > 1 ? parts[1].split("公車") : new String[]{""};
                    routeName = busParts.length > 0 ? busParts[0] : "";
                    String[] minuteParts = busParts.length > 1 ? busParts[1].split("分鐘") : new String[]{""};
                    arriveTime = minuteParts.length > 0 ? minuteParts[0] : "";

                    Intent intent = new Intent("tainanBus.ShowDialogSmartWaitingComing");
                    intent.putExtra("stationName",stationName);
                    intent.putExtra("routeName",routeName);
                    intent.putExtra("arriveTime",arriveTime);
                    getApplicationContext().sendBroadcast(intent);

                    Log.w(TAG, "[FCM] title : " + title);
                    Log.w(TAG, "[FCM] body  : " + body);
                }
            } catch (Exception e) {
                // Log parsing errors, proceed with the values parsed so far
                pLog.e(false,"TainanBus", "Error parsing body: " + body + " error: " + e.getMessage());
            }
        }

        // The loop below copies every payload entry after these extras, so a payload key of the
        // same name (such as type) overwrites the value set here.
        Intent intent = new Intent(context, StartUp.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("FCM_MSG", title);
        intent.putExtra("type", type);
        intent.putExtra("stationName", stationName);
        intent.putExtra("routeName", routeName);
        intent.putExtra("arriveTime", arriveTime);
        intent.putExtra("reserveId", reserveId);
        intent.putExtra("reserveMsg", reserveMsg);

        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }

        // A time-based request code keeps each notification's PendingIntent distinct, so a new
        // message does not overwrite earlier extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        // Support Oreo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Recreating an existing channel does not reset its importance, lights or vibration,
            // so these settings only take effect when the channel is first created.
            NotificationChannel channel = new NotificationChannel(CHANNEL.ID, CHANNEL.NAME, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(CHANNEL.DESCRIPTION);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(channel);
        }

        // set type title
        if(type.equals("arrivalAlarm")){
            title += " " + getResources().getString(R.string.fcm_type_arrival);
        }else if(type.equals("reserveStop")){
            title += " " + getResources().getString(R.string.fcm_type_smartwaiting);
        }else if(type.equals("drtsReserve")){
            title += " " + getResources().getString(R.string.fcm_type_reserve);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL.ID)
                .setSmallIcon(R.drawable.ic_launcher2)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // The id comes from the current time, so each message posts a separate notification
        // instead of replacing the previous one.
        notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());
    }
}
