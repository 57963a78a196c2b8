/*
 * Home screen activity that sets up storage, analytics and push messaging, wires nine feature
 * buttons and three language buttons, and routes push-message extras from its launching intent.
 * When the native library is loaded and the device is online, it requests version data (code 17)
 * and marquee messages (code 12). ApiConnectFinish handles both replies: it may show an update
 * dialog, or it fills up to five marquee slots and schedules a repeating scroll animation. A
 * broadcast receiver, live between onStart and onStop, takes in the push token and requests to
 * show the arrival dialog.
 */
package tms.tw.governmentcase.TainanBus;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import tms.share.manager.log_Manager;
import tms.tw.utils.firebase.FCM;
import tms.tw.utils.firebase.FireBase;
import tms.tw.utils.pAES;
import tms.tw.utils.pDB;
import tms.tw.utils.pLib;
import tms.tw.utils.pLog;
import tms.tw.utils.postController;

/** @noinspection ALL*/
public class StartUp extends MainModule {
    /**
     * Builds TAG below, so changing it changes the log prefix, e.g. "[StartUp] ".
     */
    public static String ViewLabel = "StartUp";
    public static String TAG = "[" + ViewLabel + "] ";

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps later getIntent calls in step with the newest push
        // message, which handleIntent then acts on while the screen is already open.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Sent as the TestModel query parameter of the marquee request, giving "&TestModel=false" as
     * set.
     */
    public static final boolean TEST_MODE = false;
    /**
     * Seconds of scrolling per displayed marquee item; ApiConnectFinish multiplies it by the
     * number of shown items to get both the animation length and the repeat delay.
     */
    public static final int MARQUEE_SPEED_SECOND = 15;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.start_up);
        setupStatusBarBlack();

        // ⭐ 初始化 Firebase
        initFirebaseEvent();

        // ⭐ 初始化 FCM
        initFCM();

        // Must be assigned before handleIntent below, because the reserveStop branch passes it to
        // the dialog; onResume and the language handler also read this static field.
        context = StartUp.this;

        Boolean show_dialog = false;
        pDB.init(this, "TainanBus", false);
        // A 16-character random key is generated only when none is stored yet, then persisted so
        // later launches reuse the same value.
        String RANDOM_KEY = pDB.get("RANDOM_KEY", "");
        if (RANDOM_KEY.equals("")) {
            RANDOM_KEY = pAES.getRandomNum(16);
            pDB.set("RANDOM_KEY", RANDOM_KEY);
        }

        // Read once here and later passed to setGcmStatus from onResume and the language buttons,
        // which may overwrite it with "0".
        Gcm_Status = log_Manager.getIntance(StartUp.this).getGcmSettingString("Gcm_Status");
        // CreateWidget fills the view arrays that SetEvent then iterates, so the two calls must
        // keep this order.
        CreateWidget();
        SetEvent();
        handleIntent(getIntent());
        postController.initTimeTable();
        postController.initControlArea();
        postController.initOperation();

        // Both requests are skipped when the native library is not loaded or the device is
        // offline, which leaves the marquee hidden and skips the update check. Replies arrive in
        // ApiConnectFinish keyed by 17 and 12.
        if (isLibraryLoaded && isOnline()) {
            /** JNI取得-更新檢查 */
            apiConnectModule.ConnectGetJsonObjectC(17, VersionURLFromJNI(), "", ApiConnectModule.Default_Timeout, apiConnectInterFace, show_dialog);
            /** JNI取得-跑馬燈資訊 */
            String MarqueeURL = MarqueeURLFromJNI() + "?Lang=" + language + "&TestModel=" + TEST_MODE;
            // With language "cht" the query appended to the native base URL is
            // "?Lang=cht&TestModel=false".
            apiConnectModule.ConnectGetJsonArrayC(12, MarqueeURL, "", ApiConnectModule.Default_Timeout, apiConnectInterFace, show_dialog);
        }
    }

    private void handleIntent(Intent intent) {
        // Intents without extras, such as a plain launcher start, are ignored.
        if (intent == null || intent.getExtras() == null) return;

        Bundle extras = intent.getExtras();
        pLog.w(false, "TainanBus", ">> Intent Extras received : " + extras.toString());

        // Only intents carrying FCM_MSG or type are treated as push messages. An absent type
        // defaults to empty and falls to the default branch, which only logs it.
        if (!extras.containsKey("FCM_MSG") && !extras.containsKey("type")) {
            return;
        }

        String type = extras.getString("type", "");

        switch (type) {
            case "reserveStop":
                String stopName = extras.getString("stopName", "");
                String routeName = extras.getString("routeName", "");
                String arriveTime = extras.getString("arriveTime", "");
                // Shows the arrival dialog with the route, stop and time from the message; any
                // missing extra becomes an empty string.
                showDialogSmartWaitingComing(context, routeName, stopName, arriveTime);
                break;

            case "arrivalAlarm":
                String stopName2 = extras.getString("stopName", "");
                String routeName2 = extras.getString("routeName", "");
                String arriveTime2 = extras.getString("arriveTime", "");
                // 到站提醒尚未顯示對話框
                break;

            case "drtsReserve":
                String reserveId = extras.getString("reserveId", "");
                String reserveMsg = extras.getString("reserveMsg", "");

                Intent intent1 = new Intent();
                intent1.setClass(StartUp.this, MyOrderHistory.class);
                // CLEAR_TOP removes activities above an existing order-history screen, and the
                // reservation id and message travel as extras.
                intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent1.putExtra("reserveId", reserveId);
                intent1.putExtra("reserveMsg", reserveMsg);
                startActivity(intent1);
                break;

            default:
                pLog.e(false, "TainanBus", ">> Unhandled FCM type: " + type);
        }
    }

        private void initFirebaseEvent () {
            FireBase.initFirebaseAnalytics(this);
        }

        private void initFCM () {
            // The token is requested only when Play services is available. It is delivered later
            // through the tainanBus.SetFCMToken broadcast handled below.
            if (pLib.checkPlayServices(this)) {
                FCM.getToken_2(this);
            }
        }

        @Override
        protected void onResume () {
            super.onResume();
            // Hands the saved context to setContext each time the screen returns to the front.
            setContext(context);
            if (isOnline()) {
                try {
                    String GcmUpdata = log_Manager.getIntance(StartUp.this).getString("GcmUpdata");
                    // A null token counts as empty. setGcmStatus therefore runs only after a token
                    // has arrived and the stored GcmUpdata flag is "0". Any exception is printed,
                    // and resume continues.
                    boolean isTokenEmpty = (Token != null) ? Token.equals("") : true;
                    if (GcmUpdata.equals("0") && !isTokenEmpty) {
                        setGcmStatus(Gcm_Status);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Runs whether or not the device is online.
            GetLanguage();
        }

        @Override
        public void onStart () {
            super.onStart();
            // Registering here and removing in onStop means the receiver listens only while the
            // screen is visible.
            registerBroadcastReceiver();
        }

        @Override
        public void onStop () { // 解除註冊@Receiver
            unregisterBroadcastReceiver();
            super.onStop();
        }

        @Override
        protected void onDestroy () {
            // A schedule exists only after a marquee reply has started one. cancel(false) lets a
            // running tick finish, and then the executor is shut down.
            if (mMarqueeSchedule != null) {
                mMarqueeSchedule.cancel(false);
                mMarqueeService.shutdown();
            }
            super.onDestroy();
        }

        /**
         * Index order matches the button ids assigned in CreateWidget, and SetEvent attaches
         * BtnClick to every entry.
         */
        ImageView[] Btn_image = new ImageView[9];
        /**
         * Slots 0, 1 and 2 hold the Chinese, Japanese and English buttons; the one for the current
         * language is disabled.
         */
        TextView[] Btn_Language = new TextView[3];
        public Dialog dialog;
        /**
         * Compared with "1" and reset to "0" by the Japanese and English buttons, both here and in
         * stored settings.
         */
        private String Gcm_Status;

        private void CreateWidget () {
            Btn_image[0] = (ImageView) findViewById(R.id.btn_route);
            Btn_image[1] = (ImageView) findViewById(R.id.btn_route_plan);
            Btn_image[2] = (ImageView) findViewById(R.id.btn_near_stop);
            Btn_image[3] = (ImageView) findViewById(R.id.btn_stop_alert);
            Btn_image[4] = (ImageView) findViewById(R.id.btn_taxi);
            Btn_image[5] = (ImageView) findViewById(R.id.btn_fare_inquiries_page);
            Btn_image[6] = (ImageView) findViewById(R.id.btn_historical_page);
            Btn_image[7] = (ImageView) findViewById(R.id.btn_favorite);
            Btn_image[8] = (ImageView) findViewById(R.id.btn_config_page);

            Btn_Language[0] = (TextView) findViewById(R.id.Language_cht);
            Btn_Language[1] = (TextView) findViewById(R.id.Language_jp);
            Btn_Language[2] = (TextView) findViewById(R.id.Language_en);

            // findViewsMarquee ends with resetMarquee, so every marquee view stays hidden until
            // data arrives.
            findViewsMarquee();
            // All three language buttons get the default colour first. The switch then marks the
            // active one black and disables it so it cannot be chosen again; an unrecognised
            // language leaves all three enabled.
            removeFocus();
            switch (language) {
                case "cht":
                    Btn_Language[0].setTextColor(getResources().getColor(R.color.black));
                    Btn_Language[0].setEnabled(false);
                    break;
                case "jp":
                    Btn_Language[1].setTextColor(getResources().getColor(R.color.black));
                    Btn_Language[1].setEnabled(false);
                    break;
                case "en":
                    Btn_Language[2].setTextColor(getResources().getColor(R.color.black));
                    Btn_Language[2].setEnabled(false);
                    break;
            }
        }

        private void SetEvent () {
            // Requires CreateWidget to have filled every slot of both arrays first.
            for (ImageView imageButton : Btn_image) imageButton.setOnClickListener(BtnClick);
            for (TextView textView : Btn_Language) textView.setOnClickListener(Btn_LanguageClick);
        }

        View.OnClickListener BtnClick = new View.OnClickListener() {
            public void onClick(View v) {
                // Each branch logs its analytics event before opening the matching screen through
                // SendInformatToNext; an unmatched id does nothing.
                int id = v.getId();
                if (id == R.id.btn_route) {
                    FireBase.logEvent(true, FireBase.Home_E_BusBtn);
                    SendInformatToNext(RouteSelect.class);
                } else if (id == R.id.btn_route_plan) {
                    FireBase.logEvent(true, FireBase.Home_TripPlanBtn);
                    SendInformatToNext(TravelPlan.class);
                } else if (id == R.id.btn_near_stop) {
                    FireBase.logEvent(true, FireBase.Home_NearbyBusStopBtn);
                    SendInformatToNext(NearStop.class);
                } else if (id == R.id.btn_stop_alert) {
                    FireBase.logEvent(true, FireBase.Home_ArrivalAlarmBtn);
                    SendInformatToNext(Alert_Arrived.class);
                } else if (id == R.id.btn_taxi) {
                    FireBase.logEvent(true, FireBase.Home_TaxiBtn);
                    SendInformatToNext(TaxiBus.class);
                } else if (id == R.id.btn_fare_inquiries_page) {
                    FireBase.logEvent(true, FireBase.Home_FareSearchBtn);
                    SendInformatToNext(Fare_Inquiries.class);
                } else if (id == R.id.btn_historical_page) {
                    FireBase.logEvent(true, FireBase.Home_NewsBtn);
                    SendInformatToNext(Billboard.class);
                } else if (id == R.id.btn_favorite) {
                    FireBase.logEvent(true, FireBase.Home_FavoriteBtn);
                    SendInformatToNext(Favorite.class);
                } else if (id == R.id.btn_config_page) {
                    FireBase.logEvent(true, FireBase.Home_SettingsBtn);
                    SendInformatToNext(Config.class);
                }
            }
        };

        private void removeFocus () {
            // Resets every language label to the default colour so that only the highlight applied
            // afterwards stands out.
            for (int i = 0; i < Btn_Language.length; i++) {
                Btn_Language[i].setTextColor(getResources().getColor(R.color.color43682A));
            }
        }

        View.OnClickListener Btn_LanguageClick = new View.OnClickListener() {
            public void onClick(View v) {
                // it holds the locale code for setLocale, while language holds the short code
                // saved under language_status; the Japanese button, for example, sets "ja" and
                // "jp". If no id matches, it stays empty.
                String it = "";
                int id = v.getId();
                if (id == R.id.Language_cht) {
                    it = "zh_TW";
                    language = "cht";
                    // Chinese re-applies the current status unchanged. Japanese and English below
                    // switch a status of "1" to "0" in storage and in the field before applying
                    // it.
                    setGcmStatus(Gcm_Status);
                    FireBase.logEvent(true, FireBase.Home_ChineseBtn);
                } else if (id == R.id.Language_jp) {
                    it = "ja";
                    language = "jp";
                    if (Gcm_Status.equals("1")) {
                        log_Manager.getIntance(StartUp.this).setGcmSettingString("Gcm_Status", "0");
                        Gcm_Status = "0";
                        setGcmStatus(Gcm_Status);
                    }
                    FireBase.logEvent(true, FireBase.Home_JapaneseBtn);
                } else if (id == R.id.Language_en) {
                    it = "en";
                    language = "en";
                    if (Gcm_Status.equals("1")) {
                        log_Manager.getIntance(StartUp.this).setGcmSettingString("Gcm_Status", "0");
                        Gcm_Status = "0";
                        setGcmStatus(Gcm_Status);
                    }
                    FireBase.logEvent(true, FireBase.Home_EnglishBtn);
                }
                // After the locale and preference are saved, SwitchPage reopens this screen so its
                // text is rebuilt in the new language.
                setLocale((Activity) context, it);
                log_Manager.getIntance(StartUp.this).setString("language_status", language);
                SwitchPage(StartUp.class);
            }
        };

        private void SendInformatToNext ( final Class<?> toActivity){
            Intent intent = new Intent();
            intent.setClass(StartUp.this, toActivity);
            // CLEAR_TOP removes activities above an existing instance of the target, so repeated
            // taps do not pile up copies in the back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            System.gc();
        }

        @Override
        public boolean onKeyDown ( int keyCode, KeyEvent event){
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // While iBeaconMonitorService.web_check is set and suspensionButton exists, back
                // calls cancelClick and is consumed. Otherwise the stored beacon coordinates are
                // reset to -1, the screen finishes, and the event still goes on to
                // super.onKeyDown.
                if (iBeaconMonitorService.web_check && suspensionButton != null) {
                    suspensionButton.cancelClick();
                    return true;
                } else {
                    log_Manager.getIntance(this).setInt("beaconX", -1);
                    log_Manager.getIntance(this).setInt("beaconY", -1);
                    finish();
                    System.gc();
                }
            }
            return super.onKeyDown(keyCode, event);
        }

        /**
         * Static reference to this activity, assigned in onCreate and read by onResume,
         * handleIntent and the language handler.
         */
        static Context context;

        @Override
        public void ApiConnectFinish ( int apiCode, ApiResponseData result){
            JSONArray Marquee = null;

            // Code 12 is the marquee array requested in onCreate and code 17 the version object;
            // any other code is ignored.
            if (apiCode == 12) {
                if (result.Response_Status.equals("Success")) {
                    if (result.Response_J.length() > 0) {
                        try {
                            // Clearing first hides every slot and cancels any earlier schedule, so
                            // a repeated reply replaces the old marquee rather than adding to it.
                            resetMarquee(false);
                            Marquee = result.Response_J;
                            // Only five text views and four spacers exist, so items beyond the
                            // fifth are not shown.
                            for (int j = 0; j < Marquee.length() && j < tvMarqueeArray.length; j++) {
                                JSONObject JSON_Data = Marquee.getJSONObject(j);
                                // A missing info or url key throws and ends the loop. Slots
                                // already filled stay visible, but no scroll is scheduled.
                                String msg = JSON_Data.getString("info");
                                String url = JSON_Data.getString("url");

                                // A link entry is underlined, coloured blue and tagged with its
                                // URL so the click listener from findViewsMarquee can open it.
                                // Plain entries stay red with the empty tag set by resetMarquee,
                                // so tapping them does nothing.
                                if (url != null && (url.contains("http://") || url.contains("https://"))) {
                                    SpannableString content = new SpannableString(msg);
                                    content.setSpan(new UnderlineSpan(), 0, msg.length(), 0);
                                    tvMarqueeArray[j].setText(content);
                                    tvMarqueeArray[j].setTextColor(getResources().getColor(R.color.blue));
                                    tvMarqueeArray[j].setTag(url);
                                } else {
                                    tvMarqueeArray[j].setText(msg);
                                    tvMarqueeArray[j].setTextColor(getResources().getColor(R.color.red));
                                }
                                tvMarqueeArray[j].setVisibility(View.VISIBLE);
                                // Spacer j-1 sits before item j, so n shown items reveal n-1
                                // spacers; three items show spacers 0 and 1.
                                if (j > 0)
                                    tvMarqueeSpaceArray[j - 1].setVisibility(View.VISIBLE);
                            }
                            if (Marquee.length() > 0) {
                                isMarqueeRunning = true;
                                // Only shown items count: 3 items give 15*3 = 45 seconds, while 7
                                // items are capped at 5 and give 75. The first scroll starts after
                                // 2 seconds, and each later one starts 45 seconds after the
                                // previous tick returns. Because a tick only posts to the UI
                                // thread, the animation length and the repeat period line up.
                                mMarqueeDuration = MARQUEE_SPEED_SECOND * Math.min(Marquee.length(), tvMarqueeArray.length);
                                mMarqueeSchedule = mMarqueeService.scheduleWithFixedDelay(mMarqueeRunnable, 2, mMarqueeDuration, TimeUnit.SECONDS);
                            }
                        } catch (Exception e) {
                            // 解析失敗時不顯示跑馬燈
                        }
                    }
                }
            } else if (apiCode == 17) {
                Boolean isUpgrade = false;
                if (result.Response_Status.equals("Success")) {
                    try {
                        JSONObject upgrade = result.Response_O;
                        // Integer.valueOf throws on a non-numeric appVerCode, and Boolean.valueOf
                        // yields true only for "true" in any letter case. Any parse failure is
                        // swallowed by the outer catch, so no dialog appears.
                        int appVerCode = Integer.valueOf(upgrade.getString("appVerCode"));
                        isUpgrade = Boolean.valueOf(upgrade.getString("isUpgrade"));
                        String appVerMsg = upgrade.getString("appVerMsg");
                        try {
                            // 版本控制
                            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            // Only a server code above the installed one, e.g. 42 against 41,
                            // creates the dialog; equal codes show nothing. isUpgrade and the
                            // message go to UpdateDialog, which is created and not kept.
                            if (appVerCode > packageInfo.versionCode) {
                                UpdateDialog updateDialog = new UpdateDialog(StartUp.this, isUpgrade, appVerMsg);
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        // 版本資訊解析失敗時略過
                    }
                }
            }
        }

        HorizontalScrollView marqueeView;
        LinearLayout marqueeContentView;
        /**
         * Five message slots and four spacers between them bound how many marquee items can
         * appear.
         */
        TextView[] tvMarqueeArray = new TextView[5];
        TextView[] tvMarqueeSpaceArray = new TextView[4];
        private int mMarqueeDuration;
        /**
         * Set true only when a schedule starts and false on reset, so a tick already queued before
         * a reset does nothing.
         */
        private boolean isMarqueeRunning = false;
        /**
         * A single thread runs the ticks one at a time until onDestroy shuts it down.
         */
        private ScheduledExecutorService mMarqueeService = Executors.newSingleThreadScheduledExecutor();
        private ScheduledFuture mMarqueeSchedule;
        private Runnable mMarqueeRunnable = new Runnable() {
            public void run() {
                if (isMarqueeRunning) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Widths are read on the UI thread at each tick, so layout changes
                            // between runs are picked up. shift is 5% of the visible width: a 1000
                            // px container with 3000 px content scrolls from -50 to 2050, which is
                            // 50 px beyond each end of the scrollable range.
                            int containerW = marqueeView.getWidth();
                            int contentW = marqueeContentView.getWidth();
                            int shift = (int) (containerW * 0.05);

                            ObjectAnimator anim = ObjectAnimator.ofInt(
                                    marqueeView,
                                    "scrollX",
                                    -shift,
                                    contentW - containerW + shift
                            );

                            // Seconds are converted to milliseconds, and the linear interpolator
                            // keeps the speed constant.
                            anim.setDuration(mMarqueeDuration * 1000);
                            anim.setInterpolator(new LinearInterpolator());
                            anim.start();
                        }
                    });
                }
            }
        };

        private void findViewsMarquee () {
            marqueeView = (HorizontalScrollView) findViewById(R.id.scroll_view);
            marqueeContentView = (LinearLayout) findViewById(R.id.content_marquee);

            tvMarqueeArray[0] = (TextView) findViewById(R.id.tv_marquee_1);
            tvMarqueeArray[1] = (TextView) findViewById(R.id.tv_marquee_2);
            tvMarqueeArray[2] = (TextView) findViewById(R.id.tv_marquee_3);
            tvMarqueeArray[3] = (TextView) findViewById(R.id.tv_marquee_4);
            tvMarqueeArray[4] = (TextView) findViewById(R.id.tv_marquee_5);

            tvMarqueeSpaceArray[0] = (TextView) findViewById(R.id.tv_space_1);
            tvMarqueeSpaceArray[1] = (TextView) findViewById(R.id.tv_space_2);
            tvMarqueeSpaceArray[2] = (TextView) findViewById(R.id.tv_space_3);
            tvMarqueeSpaceArray[3] = (TextView) findViewById(R.id.tv_space_4);

            // Every slot gets the same kind of listener, which opens its tag in a viewer only when
            // the tag holds an http or https address.
            for (TextView textView : tvMarqueeArray) {
                textView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        String url = textView.getTag().toString();
                        if (url != null && (url.contains("http://") || url.contains("https://"))) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        }
                    }
                });
            }

            // Consuming every touch on the scroll view stops the user from dragging the strip,
            // leaving the scrolling to the animator.
            findViewById(R.id.scroll_view).setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            // Starts with all slots and spacers hidden and no schedule running.
            resetMarquee(false);
        }

        /**
         * ShowView true makes all slots and spacers visible and false hides them; every call here
         * passes false. Each slot's text, tag and colour are reset as well.
         */
        private void resetMarquee(boolean ShowView){
            isMarqueeRunning = false;
            if (mMarqueeSchedule != null) {
                // cancel(false) stops future ticks without interrupting one in progress. The
                // executor stays alive for the next schedule.
                mMarqueeSchedule.cancel(false);
            }
            for (TextView tv : tvMarqueeArray) {
                tv.setText("");
                tv.setTag("");
                tv.setTextColor(getResources().getColor(R.color.red));
                if (ShowView) {
                    tv.setVisibility(View.VISIBLE);
                } else
                    tv.setVisibility(View.GONE);
            }
            for (TextView textView : tvMarqueeSpaceArray) {
                if (ShowView) {
                    textView.setVisibility(View.VISIBLE);
                } else
                    textView.setVisibility(View.GONE);
            }
        }

        private BroadcastReceiver mBroadcastReceiver = null;

        // 註冊BroadcastReceiver(若未註冊)
        private void registerBroadcastReceiver () {
            // The null check stops a second registration if onStart runs again before onStop.
            if (mBroadcastReceiver == null) {
                pLog.e(false, "TainanBus", "registerBroadcastReceiver");
                // 動態註冊自訂廣播事件，當收到廣播後進行資訊處理
                mBroadcastReceiver = new BroadcastReceiver() {
                    @Override public void onReceive(Context context, Intent intent) {
                        pLog.i(false, "TainanBus", "onReceive : " + intent.getAction().toString());
                        if (intent != null) {

                            if (intent.getAction().equals("tainanBus.SetFCMToken")) {
                                // The token stored here is what onResume checks before calling
                                // setGcmStatus.
                                Token = intent.getStringExtra("fcmTOKEN");

                            } else if (intent!=null && intent.getAction().equals("tainanBus.ShowDialogSmartWaitingComing")) {
                                String routeName = intent.getStringExtra("routeName");
                                String stationName = intent.getStringExtra("stationName");
                                String arriveTime = intent.getStringExtra("arriveTime");

                                // The dialog goes to whichever tracked activity is in front, not
                                // necessarily this one. It is skipped when none exists or that
                                // activity is finishing, and only MainModule subclasses can show
                                // it.
                                Activity currentActivity = AppActivityManager.getCurrentActivity();
                                if (currentActivity == null || currentActivity.isFinishing()) {
                                    pLog.w(false, "TainanBus", "No active Activity, cannot show dialog");
                                    return;
                                }
                                // Posting keeps the dialog work on that activity's own UI thread.
                                currentActivity.runOnUiThread(() -> {
                                    if (currentActivity instanceof MainModule) {
                                        ((MainModule) currentActivity).showDialogSmartWaitingComing(
                                                currentActivity, routeName, stationName, arriveTime);
                                    }
                                });
                            }
                        }
                    }
                };
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("tainanBus.SetFCMToken");
                intentFilter.addAction("tainanBus.ShowDialogSmartWaitingComing");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Android 13 以上註冊時需明確指定 RECEIVER_NOT_EXPORTED（僅接收本 App 發出的廣播）
                    registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    // Android 13 以下可直接註冊
                    registerReceiver(mBroadcastReceiver, intentFilter);
                }
            }
        }

        // 解除BroadcastReceiver(若已註冊)
        private void unregisterBroadcastReceiver () {
            try {
                if (mBroadcastReceiver != null) {
                    // Clearing the field after unregistering lets the next onStart register a new
                    // receiver. If the receiver was not registered, the catch logs the
                    // IllegalArgumentException instead of letting onStop fail.
                    unregisterReceiver(mBroadcastReceiver);
                    mBroadcastReceiver = null;
                }
            } catch (IllegalArgumentException e) {
                pLog.e(false, "TainanBus", "Receiver not registered or already unregistered: " + e.getMessage());
            }
        }
}
