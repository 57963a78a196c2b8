/*
 * Receives Firebase Cloud Messaging events for the app: it stores the registration token in pDB
 * under KEY_FCM_TOKEN and, for each incoming message, briefly holds a wake lock, picks the app
 * name for the saved language and posts a system notification. When the message has a notification
 * title, initNotification splits it into stop name, route and minutes and broadcasts them inside
 * the app's own package so a dialog can open. getToken_2 fetches the token on demand, saves it to
 * the same key and broadcasts it to the app. A static wake lock is shared by all calls, and the
 * channel constants come from CHANNEL.
 */
package tms.tw.governmentcase.TainanBus;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import tms.share.manager.log_Manager;
import tms.tw.utils.pDB;
import tms.tw.utils.pLog;

public class FirebaseMessaging extends FirebaseMessagingService {
    /**
     * Used only to build TAG, the prefix put on this class's log lines.
     */
    private static String ViewLabel = "FirebaseMessagingService";
    private static String TAG = "[" + ViewLabel + "] ";
    private AlertDialog alertDialog;

    /**
     * Created lazily by wakeup and kept for the process lifetime, so every message reuses one lock
     * instead of making a new one.
     */
    private static PowerManager.WakeLock mWakelock;

    /**
     * Wake lock duration in milliseconds: 5 * 1000 = 5000, so each message keeps the CPU awake for
     * at most five seconds.
     */
    private static long timeOut = 5 * 1000;
    /**
     * Assigned in onMessageReceived; getNotification reads this field, so it needs
     * onMessageReceived to have run first.
     */
    NotificationManager notificationManager;

    @Override
    public void onNewToken(@NonNull String s) {
        super.onNewToken(s);
        Log.e("FCM"," onNewToken : " + s);
        pDB.set("KEY_FCM_TOKEN", s);
        pLog.w(false, "TainanBus", TAG + "[FCM][UPDATE_NEW_TOKEN] : " + s);
    }

    private static PowerManager.WakeLock createPartialWakeLock(Context context) {
        // Uses the application context so the lock does not hold on to a short-lived Context. A
        // null PowerManager makes the method return null, which wakeup checks for.
        PowerManager wakeLockManager = ((PowerManager) context.getApplicationContext().getSystemService("power"));
        if (wakeLockManager != null) {
            return wakeLockManager.newWakeLock(1, TAG);
        }
        return null;
    }

    /**
     * The lock is acquired with a timeout, so it releases itself after `time` ms and needs no
     * release call. If it is still held from an earlier message, nothing is done, so overlapping
     * messages do not extend the wake time.
     */
    public static void wakeup(Context context, long time) {
        if (mWakelock == null) {
            mWakelock = createPartialWakeLock(context);
        }
        if (mWakelock != null && !mWakelock.isHeld()) {
            mWakelock.acquire(time);
        }
    }

    /**
     * Asynchronous: this returns at once and the listener runs later. On failure it only logs, so
     * nothing is saved or broadcast.
     */
    public static void getToken_2(Context context) {
        com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            pLog.w(false, "TainanBus", TAG + "[FCM] : Fetching FCM registration token failed -" + task.getException());
                            return;
                        }
                        // Get new FCM registration token
                        String token = task.getResult();
                        pDB.set("KEY_FCM_TOKEN", token);

                        pLog.e(false, "TainanBus", TAG + "[FCM] : " + token);

                        // setPackage limits the broadcast to this app's own receivers. The token
                        // travels in the "fcmTOKEN" extra.
                        Intent intent = new Intent("tainanBus.SetFCMToken");
                        intent.setPackage(context.getPackageName());
                        intent.putExtra("fcmTOKEN", token);
                        context.sendBroadcast(intent);
                    }
                });
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        pLog.e(false, "TainanBus", TAG + "[FCM] onMessageReceived : " + remoteMessage.getData());
        wakeup(getApplicationContext(), timeOut);

        try {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String msgId = remoteMessage.getMessageId(); // get message ID
            String sendTime = String.valueOf(remoteMessage.getSentTime());  // get time
            String TTL = String.valueOf(remoteMessage.getTtl());  // time to live
            // If the message has no notification part, getNotification() is null and this line
            // throws. The catch below then logs it and skips initNotification, so no notification
            // is posted for data-only messages.
            String msgTitle = remoteMessage.getNotification().getTitle(); // get title
            String msgBody = remoteMessage.getNotification().getBody(); // get body

            Log.d("FCM", "\nMessage ID : " + msgId);
            Log.d("FCM", "\nSent Time  : " + sendTime);
            Log.d("FCM", "\nTtl        : " + TTL);
            Log.d("FCM", "\nNotification Title : " + msgTitle);
            Log.d("FCM", "\nNotification Body  : " + msgBody);
            if (remoteMessage.getData() != null) {
                Log.w(TAG, "[FCM] Message data payload : " + remoteMessage.getData());
            }
            if (remoteMessage.getNotification() != null) {
                Log.w(TAG, "[FCM] Message Notification Body : " + remoteMessage.getNotification().getBody());
            }
            // If the stored language is null, the switch throws a NullPointerException, which the
            // catch handles. Any value other than "en", "cht" or "jp" keeps the default
            // R.string.app_name.
            String lan_status = log_Manager.getIntance(this).getString("language_status");
            String APP_NAME = getString(R.string.app_name);
            String app_name = getString(R.string.app_name);
            switch (lan_status) {
                case "en":
                    APP_NAME = getString(R.string.app_name_en);
                    app_name = getString(R.string.app_name_en);
                    break;
                case "cht":
                    APP_NAME = getString(R.string.app_name_cht);
                    app_name = getString(R.string.app_name_cht);
                    break;
                case "jp":
                    APP_NAME = getString(R.string.app_name_jp);
                    app_name = getString(R.string.app_name_jp);
                    break;
            }

            // Only app_name is passed on; APP_NAME holds the same value.
            initNotification(this, app_name, remoteMessage);

        } catch (NullPointerException e) {
            Log.e("FCM", TAG + " Exception: " + e.toString());
        }
    }

    /**
     * Does three things in order: broadcasts the parsed title to the app, posts a high-importance
     * notification on the CHANNEL channel, then logs every data key.
     */
    private void initNotification(Context context, String appName, RemoteMessage remoteMessage) {
        Log.d(TAG, "[FCM] From: " + remoteMessage.getFrom());
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "[FCM] Message data payload: " + remoteMessage.getData());
        }
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "[FCM] Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        Intent resultIntent = new Intent(context, StartUp.class);
        if (remoteMessage.getNotification() != null) {
            resultIntent.putExtra("FCM_MSG", remoteMessage.getNotification().getTitle());
        }

        PendingIntent resultPendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The request code is the current time truncated to int, so intents from calls in
            // different milliseconds do not replace one another. The title goes along in the
            // "FCM_MSG" extra.
            resultPendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), resultIntent, PendingIntent.FLAG_MUTABLE);
        } else {
            resultPendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        }
        String bodyTitle = "";
        if (remoteMessage.getNotification() != null) {
            bodyTitle = remoteMessage.getNotification().getTitle();
        }
        try {
            if (!TextUtils.isEmpty(bodyTitle)) {
                // 檢查bodyTitle是否有值，解析字串後發送廣播開啟對話框
                String[] bodys = bodyTitle.split("-");
                String stationName; // 站牌
                String routeName; // 公車號碼
                String arriveTime; // 預估分鐘
                if (bodys.length > 0) {
                    stationName = bodys[0];
                } else {
                    stationName = "";
                }

                String[] routeParts;
                if (bodys.length > 1) {
                    routeParts = bodys[1].split("公車");
                } else {
                    routeParts = new String[]{""};
                }
                routeName = routeParts.length > 0 ? routeParts[0] : "";

                String[] timeParts;
                if (routeParts.length > 1) {
                    timeParts = routeParts[1].split("分鐘");
                } else {
                    timeParts = new String[]{""};
                }
                arriveTime = timeParts.length > 0 ? timeParts[0] : "";

                // Scoped to this package like the token broadcast. It is sent before the
                // notification is posted, and it is skipped when the title is empty.
                Intent serviceIntent = new Intent("tainanBus.ShowDialogSmartWaitingComing");
                serviceIntent.setPackage(getApplicationContext().getPackageName());
                serviceIntent.putExtra("stationName", stationName);
                serviceIntent.putExtra("routeName", routeName);
                serviceIntent.putExtra("arriveTime", arriveTime);
                getApplicationContext().sendBroadcast(serviceIntent);
            }
        } catch (Exception exception) {
            pLog.e(false, "TainanBus", "Error parsing body: " + bodyTitle + " error: " + exception.getMessage());
        }

        // The large icon is decoded from the launcher drawable for each message, and the full
        // title is shown as the content text.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, CHANNEL.ID)
                        .setSmallIcon(R.drawable.ic_launcher2)
                        .setLargeIcon(bitmap)
                        .setContentTitle(appName)
                        .setContentText(bodyTitle)
                        .setAutoCancel(true)
                        .setContentIntent(resultPendingIntent)
                        .setWhen(System.currentTimeMillis())
                        .setShowWhen(true);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O onward. Creating one whose ID already exists does not
        // reset the lights, vibration or importance the user may have changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL.ID, CHANNEL.NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(CHANNEL.DESCRIPTION);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The notification ID also comes from the current time, so each message adds a new
        // notification instead of replacing the last one.
        notificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());

        for (String key : remoteMessage.getData().keySet()) {
            Log.d(TAG, "-> [FCM] " + key + " : " + remoteMessage.getData().get(key).toString());
        }
    }

    /**
     * Shared channel constants. The builder in initNotification and the channel it creates must
     * use the same ID, or the notification is not linked to this channel's settings on Android O
     * and later.
     */
    public interface CHANNEL {
        String ID = "tainan_bus";
        String NAME = "Tainan Bus 推播";
        String DESCRIPTION = "Notification";
    }

    /**
     * NEW_TASK lets the activity start from a non-activity context. CLEAR_TOP with SINGLE_TOP
     * reuses an existing instance of cls at the top of the stack instead of stacking a new one. A
     * null bundle adds no extras.
     */
    private PendingIntent getPendingIntent(@Nullable Bundle bundle, Class<?> cls) {
        Intent resultIntent = new Intent(this, cls);
        if (bundle != null) {
            resultIntent.putExtras(bundle);
        }
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_MUTABLE);
    }

    /**
     * On Android O and later, vibration belongs to the channel built here. On older versions it is
     * set on the notification itself, with the default sound. The channel ID is the resource's
     * integer ID written as a string, not the resource text.
     */
    private Notification getNotification(String ticker, String title, String body, PendingIntent contentIntent) {

        long[] vibrate = {0, 100, 200, 900, 100};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String channelId = String.valueOf(R.string.app_channel_id);
            NotificationChannel notificationChannel = new NotificationChannel(channelId, getResources().getString(R.string.SoundSettings), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(getResources().getString(R.string.SoundSettings));
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(vibrate);
            notificationManager.createNotificationChannel(notificationChannel);

            return new Notification.Builder(this, channelId)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.ic_launcher2)
                    .setTicker(ticker)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .build();
        } else {
            return new Notification.Builder(this)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.ic_launcher2)
                    .setTicker(ticker)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setVibrate(vibrate)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .build();
        }
    }

    /**
     * Uses a fixed notification ID of 0, so each call replaces the previous notification.
     * setOnlyAlertOnce keeps those updates from vibrating again. The pending intent has request
     * code 0 and clears activities above StartUp.
     */
    private void showNotification(Context context, String title, RemoteMessage remoteMessage) {
        Intent notificationIntent = new Intent(this, StartUp.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_MUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "notification_channel")
                .setSmallIcon(R.drawable.ic_launcher2)
                .setAutoCancel(true)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)
                .setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL.ID, CHANNEL.NAME, importance);
            manager.createNotificationChannel(notificationChannel);
        }
        Notification notification = builder.build();
        manager.notify(0, notification);
    }
}
