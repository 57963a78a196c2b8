/*
 * Loads the stop list of one route with a POST whose answer comes back as a broadcast, splits the
 * rows into go and back lists, and shows the selected direction; a one-second Handler tick counts
 * to 10 and reloads. The panel buttons and the stop menu use GET requests answered in
 * ApiConnectFinish by request id. OpenPanel names the one request whose answer should open a
 * dialog, so answers to background requests only set the "new" marks. The arrival alert form and
 * the booking dialog take their stop data from the rows in StationInfos and send the values kept
 * in activity fields. The receiver is registered only between onResume and onStop.
 */
package tms.tw.governmentcase.TainanBus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tms.tw.api.APICommand;
import tms.tw.api.MyAPI;
import tms.tw.api.response.GetUbikeStationResponse;
import tms.tw.utils.ApiCompatHelper;
import tms.tw.utils.Cfg;
import tms.tw.utils.pAES;
import tms.tw.utils.pDB;
import tms.tw.utils.pDialog;
import tms.tw.utils.pLib;
import tms.tw.utils.pLog;
import tms.tw.utils.postController;
import tms.tw.utils.firebase.FireBase;

/*路線即時到站*/
/**
 * Real-time arrivals of one route, started by RouteSelect and TaxiBus. Two tabs show the stops of
 * the go (GoBack 0, towards RouteEnd) and back (GoBack 1, towards RouteStart) direction with their
 * estimates, reloaded every 10 s. A stop tap opens the stop menu; the panel buttons open the
 * timetable, operation notices, traffic-control areas and smart-waiting bulletin; a reservable
 * route (isReserve "1") also offers booking.
 */
public class RealTimeRoute extends MainModule {
    /**
     * Used only to build TAG for log lines.
     */
    private static String ViewLabel = "RealTimeRoute";
    private static String TAG = "[" + ViewLabel + "] ";
    // No Msg_ constant exists for the timetable list itself, only for its status (26).
    private static final int Msg_TimeTable = 30;

    /**
     * Created and registered on the first onResume after each onStop, then unregistered and
     * cleared in onStop. POST answers and booking confirms reach this screen only while it is
     * started.
     */
    private BroadcastReceiver mBroadcastReceiver; // 廣播接收器

    // UI object
    TextView titleTv, UpDateTv, EmptyTv;
    ImageView SideMenuBtn, Btn_refresh_time;
    ProgressBar mProgressBar;
    ListView ListLv;
    LinearLayout ctl_content;
    /**
     * Index 0 is the go tab and 1 the back tab; SelectTab uses the index directly as goBack.
     */
    Button[] TopTab = new Button[2];
    TextView Btn_TimeTable, Btn_Operation, Btn_ControlArea, Btn_SmartWaitingBulletin, Btn_Order;
    ImageView img_TimeTableNew, img_OperationNew, img_ControlAreaNew, img_SmartWaitingBulletinNew;
    /**
     * Holds the last stop menu or panel dialog; each new one replaces the reference.
     */
    AlertDialog dialog;
    /**
     * Created with the activity on the main thread, so UpDateRunnable runs there and may touch
     * views.
     */
    Handler handler = new Handler();
    /**
     * Seconds since the last reload, shown in UpDateTv; it counts 1 to 10 and is reset to 0 on
     * each reload.
     */
    int Timer = 0;

    // 頁面傳值
    int TypeID = 0;
    /**
     * Filled from the intent extras in onCreate. isReserve "1" shows the booking button, and
     * RouteEnd and RouteStart name the go and back directions.
     */
    String RouteID = "", RouteName = "", RouteStart = "", RouteEnd = "", isReserve = "0";
    // 0:去程(往 RouteEnd) 1:返程(往 RouteStart)
    int goBack = 0;

    // 站牌資料 (keys as MyOrderFavorite's station parser: 2 StopId, 3 StopName, 7 Lat, 8 Lon, 10 Time, 11 TimeId)
    ArrayList<HashMap<Integer, Object>> Goinfos = new ArrayList<HashMap<Integer, Object>>();
    /**
     * Rows with GoBack "1". Rows with any other GoBack value go into neither list.
     */
    ArrayList<HashMap<Integer, Object>> Backinfos = new ArrayList<HashMap<Integer, Object>>();
    /**
     * Not a copy: ShowStations points it at Goinfos or Backinfos. The list positions, the booking
     * stop list and the stop menu all index this same list.
     */
    ArrayList<HashMap<Integer, Object>> StationInfos = new ArrayList<HashMap<Integer, Object>>();
    /**
     * Kept for every reload; only its text array is swapped.
     */
    adapterStation adpStation;

    // 路線資訊 (last answers, kept so a panel can be recorded as seen)
    String strTimeTableStatus = null;
    /**
     * The request id whose next answer should open its panel dialog, or -1 for none.
     * ApiConnectFinish clears it when an answer with that id arrives.
     */
    int OpenPanel = -1;
    /**
     * Parallel arrays from the last opened operation panel, indexed by the list position that
     * onItemClick_OperationInfo receives.
     */
    CharSequence[] sqcOperationDate, sqcOperationInfo, sqcOperationURL;

    // 智慧候車 (the stop last sent to request 27/28)
    String SmartWaitingStopID = "", SmartWaitingStopName = "";
    /**
     * The direction of that stop. ShowSmartWaiting matches the answer's stopId and goBack against
     * these fields.
     */
    int SmartWaitingGoBack = 0;

    // 到站提醒 (ctl_arrive_alert, as Alert_Arrived edits it)
    LinearLayout AlertLayout, LL_DayBtns, LL_SetDay, ArriveAlertNotice;
    TextView Alert_RouteName_tv, Alert_StopName_tv, Alert_GoName_tv, Alert_GoWeek_tv, Alert_Minutes_tv,
            Alert_StartTime_tv, Alert_EndTime_tv;
    Button Btn_Alert_Cancel_tv, Btn_Alert_OK_tv;
    ImageView Alert_OpenButton, Alert_IsSetWeekOpenButton;
    /**
     * Index 0 is Sunday through 6 Saturday, in the order of DayNames in SetAlertEvent.
     */
    TextView[] DayBtn = new TextView[7];
    SeekBar MinuteSeekBar;
    RelativeLayout RL_MinuteSeekBar;
    /**
     * Captured when the form opens, so a tab switch or reload afterwards does not change which
     * stop the alert is for.
     */
    String AlertRouteID = "", AlertStopID = "", AlertGoBack = "";
    /**
     * Alert_GoWeek lists the chosen day indexes, each followed by "|". isOpen_string is "1" for on
     * and "0" for off, as sent to the server.
     */
    String Alert_StartTime = "", Alert_EndTime = "", Alert_GoWeek = "", isOpen_string = "1";
    /**
     * Minutes before arrival. It is kept across forms, because OpenAlertForm does not reset it.
     */
    Integer Alert_Minutes = 5;
    boolean isOpen = true, isOpenSetDay = false;
    /**
     * One flag per weekday, toggled by the day buttons.
     */
    boolean[] DayType = new boolean[7];
    /**
     * Shared by both time pickers, so each opens at the last time chosen in either; the first
     * values are the time read in onCreate.
     */
    private int mHour, mMinute;

    // 預約訂車 (ctl_order_taxi): the dialog's views and values, setData, checkData, datePicker and
    // numberPicker are MyOrderHistory's, in MainModule
    private Dialog popupDialog;
    /**
     * The stop names of the shown direction, taken when the booking dialog opened. The from and to
     * picks show these names.
     */
    private CharSequence[] sqcStationList;
    /**
     * Cached in onCreate for SetRedLabel.
     */
    Resources resources;

    /**
     * Reads the route from the extras, then builds the views and listeners. Loading starts in
     * onResume, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mainlayout);
        resources = getResources();

        Bundle bundle = getIntent().getExtras();
        // Without extras the route fields stay empty, and the requests from onResume go out with
        // an empty RouteID.
        if (bundle != null) {
            // 參數必須要與上頁Bundle的Key值一致 (RouteSelect / TaxiBus SendInformatToNext)
            TypeID = bundle.getInt("TypeID");
            RouteID = String.valueOf(bundle.getString("RouteID", ""));
            RouteName = String.valueOf(bundle.getString("RouteName", ""));
            RouteStart = String.valueOf(bundle.getString("RouteStart", ""));
            RouteEnd = String.valueOf(bundle.getString("RouteEnd", ""));
            isReserve = String.valueOf(bundle.getString("isReserve", "0"));
        } else {
            pLog.e(false, "TainanBus", TAG + "No extras found in the intent.");
        }

        // The current hour and minute are the first values the alert time pickers show.
        final Calendar c = Calendar.getInstance();
        mHour = c.get(Calendar.HOUR_OF_DAY);
        mMinute = c.get(Calendar.MINUTE);

        CreateWidget();
        SetEvent();
    }

    /**
     * Inflates the top bar and the two content layers into mainlayout and looks up every view the
     * screen uses. It must run before SetEvent, which attaches listeners to these views.
     */
    private void CreateWidget() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int winHeight = dm.heightPixels;
        //------TopLayout---------//
        RelativeLayout TopLayout = (RelativeLayout) RelativeLayout.inflate(this, R.layout.top_menu, null);
        RelativeLayout llayout_content = findViewById(R.id.TopLayout);
        // The top bar takes 9% of the screen height; for example, 2000 px gives 180 px.
        llayout_content.addView(TopLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (winHeight * 0.09)));
        /*------ContentLayout----------*/
        RelativeLayout ContentLayout = findViewById(R.id.ContentLayout);
        ctl_content = (LinearLayout) LinearLayout.inflate(this, R.layout.ctl_realtime_route, null);
        ContentLayout.addView(ctl_content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 到站提醒表單 (hidden until a stop's alert item is chosen)
        AlertLayout = (LinearLayout) LinearLayout.inflate(this, R.layout.ctl_arrive_alert, null);
        // Both layers sit in the same ContentLayout. The alert form covers the route content and
        // is switched by visibility in OpenAlertForm and CloseAlertForm.
        ContentLayout.addView(AlertLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        AlertLayout.setVisibility(View.GONE);

        titleTv = findViewById(R.id.TitleTv);
        titleTv.setText(RouteName);
        SideMenuBtn = findViewById(R.id.menu);
        SetNavMenu();
        mProgressBar = findViewById(R.id.mProgressBar);

        TopTab[0] = ctl_content.findViewById(R.id.Btn_tabGo);
        TopTab[1] = ctl_content.findViewById(R.id.Btn_tabBack);
        TopTab[0].setText(DirectionName(0));
        TopTab[1].setText(DirectionName(1));

        Btn_TimeTable = ctl_content.findViewById(R.id.Btn_TimeTable);
        Btn_Operation = ctl_content.findViewById(R.id.Btn_Operation);
        Btn_ControlArea = ctl_content.findViewById(R.id.Btn_ControlArea);
        Btn_SmartWaitingBulletin = ctl_content.findViewById(R.id.Btn_SmartWaitingBulletin);
        img_TimeTableNew = ctl_content.findViewById(R.id.img_TimeTableNew);
        img_OperationNew = ctl_content.findViewById(R.id.img_OperationNew);
        img_ControlAreaNew = ctl_content.findViewById(R.id.img_ControlAreaNew);
        img_SmartWaitingBulletinNew = ctl_content.findViewById(R.id.img_SmartWaitingBulletinNew);
        Btn_Order = ctl_content.findViewById(R.id.Btn_Order);
        // 預約訂車 only for reservable routes
        Btn_Order.setVisibility(isReserve.equals("1") ? View.VISIBLE : View.GONE);

        Btn_refresh_time = ctl_content.findViewById(R.id.Btn_refresh_time);
        UpDateTv = ctl_content.findViewById(R.id.refresh_time);
        ListLv = ctl_content.findViewById(R.id.ListLv);
        EmptyTv = ctl_content.findViewById(R.id.EmptyTv);
        EmptyTv.setText(getResources().getString(R.string.loading) + "...");
        // The empty view shows the loading text until a non-empty list arrives. Later it carries
        // the failure text.
        ListLv.setEmptyView(EmptyTv);
        // Starts with no rows; ShowStations fills it.
        adpStation = new adapterStation(this, new CharSequence[0]);
        ListLv.setAdapter(adpStation);

        Alert_RouteName_tv = AlertLayout.findViewById(R.id.Alert_RouteName_tv);
        Alert_StopName_tv = AlertLayout.findViewById(R.id.Alert_StopName_tv);
        Alert_GoName_tv = AlertLayout.findViewById(R.id.Alert_GoName_tv);
        Alert_GoWeek_tv = AlertLayout.findViewById(R.id.Alert_GoWeek_tv);
        Alert_Minutes_tv = AlertLayout.findViewById(R.id.Alert_Minutes_tv);
        Alert_StartTime_tv = AlertLayout.findViewById(R.id.Alert_StartTime_tv);
        Alert_EndTime_tv = AlertLayout.findViewById(R.id.Alert_EndTime_tv);
        Btn_Alert_Cancel_tv = AlertLayout.findViewById(R.id.Btn_Alert_Cancel_tv);
        Btn_Alert_OK_tv = AlertLayout.findViewById(R.id.Btn_Alert_OK_tv);
        Alert_OpenButton = AlertLayout.findViewById(R.id.Alert_OpenButton);
        Alert_IsSetWeekOpenButton = AlertLayout.findViewById(R.id.Alert_IsSetWeekOpenButton);
        ArriveAlertNotice = AlertLayout.findViewById(R.id.ArriveAlertNotice);
        // The arrival notice stays visible only for the "cht" language.
        if (!language.equals("cht")) {
            ArriveAlertNotice.setVisibility(View.GONE);
        }
        LL_DayBtns = AlertLayout.findViewById(R.id.LL_DayBtns);
        LL_SetDay = AlertLayout.findViewById(R.id.LL_SetDay);
        DayBtn[0] = AlertLayout.findViewById(R.id.DayBtn00);
        DayBtn[1] = AlertLayout.findViewById(R.id.DayBtn01);
        DayBtn[2] = AlertLayout.findViewById(R.id.DayBtn02);
        DayBtn[3] = AlertLayout.findViewById(R.id.DayBtn03);
        DayBtn[4] = AlertLayout.findViewById(R.id.DayBtn04);
        DayBtn[5] = AlertLayout.findViewById(R.id.DayBtn05);
        DayBtn[6] = AlertLayout.findViewById(R.id.DayBtn06);
        MinuteSeekBar = AlertLayout.findViewById(R.id.MinuteSeekBar);
        RL_MinuteSeekBar = AlertLayout.findViewById(R.id.RL_MinuteSeekBar);
    }

    /**
     * "To RouteEnd" for the go direction (0), "To RouteStart" for the back direction (1); Japanese
     * puts GoTo after the place name.
     */
    private String DirectionName(int GoBack) {
        String Dest = (GoBack == 0) ? RouteEnd : RouteStart;
        if (language.equals("jp"))
            return Dest + getResources().getString(R.string.GoTo);
        return getResources().getString(R.string.GoTo) + Dest;
    }

    /**
     * Attaches listeners to the views found in CreateWidget, then to the alert form's views
     * through SetAlertEvent.
     */
    private void SetEvent() {
        SideMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchDrawer();
            }
        });

        for (int i = 0; i < TopTab.length; i++) {
            // Copied into a final local so each listener keeps its own tab index.
            final int tab = i;
            TopTab[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SelectTab(tab);
                }
            });
        }

        Btn_refresh_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pending ticks are removed before a new one is posted, so taps do not add chains.
                handler.removeCallbacks(UpDateRunnable);
                // Online, the reload starts at once and the count restarts from 0. Offline, only
                // the network hint shows and no tick is posted, so automatic reloads stay stopped
                // until a later tap or onResume.
                if (isOnline()) {
                    FireBase.logEvent(true, FireBase.DynamicBus_ReflashBtn);
                    Btn_refresh_time.setVisibility(View.INVISIBLE);
                    mProgressBar.setVisibility(View.VISIBLE);
                    getStationList();
                    Timer = 0;
                    UpDateTv.setText(String.format(getResources().getString(R.string.UpdatingTime), Timer));
                    handler.postDelayed(UpDateRunnable, 1000);
                } else {
                    UpDateTv.setText(getResources().getString(R.string.CheckNetwork));
                    Btn_refresh_time.setVisibility(View.VISIBLE);
                }
            }
        });

        Btn_TimeTable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the request so that ApiConnectFinish opens the panel for this answer.
                // The format takes RouteID and language.
                OpenPanel = Msg_TimeTable;
                apiConnectModule.ConnectGetC(Msg_TimeTable, String.format(TimeTableURLFromJNI(), RouteID, language), "",
                        ApiConnectModule.Default_Timeout, 10003, apiConnectInterFace, false);
            }
        });

        Btn_Operation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The operations request is also sent from onResume; only this flag makes its
                // answer open the panel.
                OpenPanel = ApiConnectModule.Msg_GetOperationsStatus;
                getOperations();
            }
        });

        Btn_ControlArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FireBase.logEvent(true, FireBase.DynamicBus_BanList);
                // Control areas are asked for the shown direction only (goBack), so the panel
                // lists that direction.
                OpenPanel = ApiConnectModule.Msg_ControlAreaQuery;
                getControlArea();
            }
        });

        Btn_SmartWaitingBulletin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenPanel = ApiConnectModule.Msg_GetSmartWaitingBulletin;
                getSmartWaitingBulletin();
            }
        });

        Btn_Order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the stored phone on every tap, so a phone verified in Config in the
                // meantime is used.
                initOrderPhone();
                if (order_phone.equals("")) {
                    // 未驗證手機 → 設定頁 (as MyOrderHistory)
                    String title = getResources().getString(R.string.err_order_phone_title);
                    String message = getResources().getString(R.string.err_order_phone);
                    String ok = getResources().getString(R.string.action_ok);
                    // The dialog's OK action is actToSettingPage, which this screen's receiver
                    // turns into opening Config.
                    pDialog.popupDialog(RealTimeRoute.this, 19, 7, title, message, false, null, null, true, ok,
                            Cfg.actToSettingPage, null);
                } else if (StationInfos.size() != 0) {
                    // Needs loaded stops, because the from and to lists come from StationInfos.
                    // With a phone but no rows, the tap does nothing.
                    orderTaxi();
                }
            }
        });

        SetAlertEvent();
    }

    /**
     * Shows the stops of direction tab (0 go, 1 back) and asks the control areas of that
     * direction, whose "new" mark depends on the direction.
     */
    private void SelectTab(int tab) {
        // goBack is set first so that ShowStations and getControlArea read the new direction.
        goBack = tab;
        TopTab[0].setBackgroundResource(tab == 0 ? R.drawable.img_lite_green : R.drawable.img_lite_gray);
        TopTab[1].setBackgroundResource(tab == 1 ? R.drawable.img_lite_green : R.drawable.img_lite_gray);
        ShowStations();
        // Unlike a reload, a tab switch scrolls back to the first stop.
        ListLv.setSelection(0);
        // The old direction's mark is hidden until the answer for the new direction sets it again.
        img_ControlAreaNew.setVisibility(View.GONE);
        if (isOnline())
            getControlArea();
    }

    /**
     * Each resume posts a fresh tick chain and reloads everything. onPause removed the previous
     * chain, so one chain runs at a time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerBroadcastReceiver();
        mProgressBar.setVisibility(View.VISIBLE);

        if (isOnline()) {
            // The first tick comes one second from now, and the list is also loaded right away.
            handler.postDelayed(UpDateRunnable, 1000);//每一秒執行一次runnable.
            getStationList();
            EmptyTv.setText(getResources().getString(R.string.loading) + "...");
            // 路線資訊: the answers only mark the panel buttons that have something new
            apiConnectModule.ConnectGetC(ApiConnectModule.Msg_GetPathTimeTableStatus, String.format(GetPathTimeTableStatusJNI(), RouteID, language), "",
                    ApiConnectModule.Default_Timeout, 10003, apiConnectInterFace, false);
            // Unlike the button taps, these requests leave OpenPanel as it is. Their answers only
            // update the new marks, unless a tap on the same panel is still waiting.
            getOperations();
            getControlArea();
            getSmartWaitingBulletin();
        } else {
            handler.removeCallbacks(UpDateRunnable);
            UpDateTv.setText(getResources().getString(R.string.CheckNetwork));
            Btn_refresh_time.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
            EmptyTv.setText(getResources().getString(R.string.UnableLoad));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume posts a new chain, so the ticks stop here.
        handler.removeCallbacks(UpDateRunnable);
    }

    // 【生命周期】onStop 即將退出頁面
    @Override
    public void onStop() {
        // Unregistered here rather than in onPause, so a POST answer can still arrive while the
        // screen is paused, even though the tick has stopped.
        unregisterBroadcastReceiver();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(UpDateRunnable);
    }

    /**
     * Back first goes to the floating button's cancel, then closes the alert form, and only then
     * finishes the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) { //表示按返回鍵
            // iBeaconMonitorService.web_check and suspensionButton are MainModule state; when both
            // hold, Back only cancels that button.
            if (iBeaconMonitorService.web_check && suspensionButton != null) {
                suspensionButton.cancelClick();
                return true;
            }
            // While the alert form is open, Back only closes it.
            if (AlertLayout.getVisibility() == View.VISIBLE) {
                CloseAlertForm();
                return true;
            } else {
                System.gc();
                handler.removeCallbacks(UpDateRunnable);
                finish();
            }
        }
        // For Back this runs after finish() and still reaches the default handling; other keys go
        // to it unchanged.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Ticks once a second by reposting itself. Online, it advances Timer and reloads the list at
     * 10. Offline, it stops the chain and shows the retry state until a tap or onResume.
     */
    private Runnable UpDateRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                if (isOnline()) {
                    Timer += 1;
                    UpDateTv.setText(String.format(getResources().getString(R.string.UpdatingTime), Timer));
                    if (Timer >= 10) {//每10秒執行一次 而且當下不可再按下重新整理動作
                        // The chain is removed and then reposted below, so counting goes on from 0
                        // while the reload is under way.
                        handler.removeCallbacks(UpDateRunnable);
                        Btn_refresh_time.setVisibility(View.INVISIBLE); //重置開始時，停用重新整理按鈕。
                        mProgressBar.setVisibility(View.VISIBLE);
                        getStationList();
                        Timer = 0;
                        // After a reload is sent, the label shows the plain update text until the
                        // next tick replaces it with the count.
                        UpDateTv.setText(String.format(getResources().getString(R.string.UpdataTime)));
                    }
                    handler.postDelayed(this, 1000);//handler自帶方法實現定時器
                } else {
                    handler.removeCallbacks(UpDateRunnable);
                    UpDateTv.setText(getResources().getString(R.string.CheckNetwork));
                    Btn_refresh_time.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                    EmptyTv.setText(getResources().getString(R.string.UnableLoad));
                }
            } catch (Exception e) {
                // Any exception stops the chain with no message; a refresh tap or the next
                // onResume starts it again.
                handler.removeCallbacks(UpDateRunnable);
            }
        }

    };

/* ------------------------------ Use HTTP POST API method (Start) ------------------------------ */
    // Call API - 即時到站路線站牌 (as MyOrderFavorite.getStationList)
    private void getStationList() {
        // The request id as text names the API both here and in getJsonResult. The answer comes as
        // a Cfg.actEstimatedToArrive broadcast, which the receiver hands to getJsonResult, so it
        // is received only while the receiver is registered.
        String _api = String.valueOf(ApiConnectModule.Msg_EstimatedToArrive);
        // /EstimatedToArrive
        String _parms = String.format(GoAndBackWithTimeURL_v3_FromJNI(), RouteID, language);

        // POST 使用
        ContentValues params = setParams(_api);
        apiConnectModule.conn(this, ApiConnectModule.POST, _api, _parms, params,
                Cfg.actEstimatedToArrive, true);
    }

    /**
     * Called only from the receiver after the booking is confirmed. It sends the strOrder values
     * that setData filled from the order dialog.
     */
    private void sendOrder() {
        String _api = String.valueOf(ApiConnectModule.Msg_OrderTaxi);    // /OrderTaxi
        String _parms = OrderTaxiFromJNI();

        // POST 使用
        ContentValues params = setParams(_api);
        apiConnectModule.conn(this, ApiConnectModule.POST, _api, _parms, params, Cfg.actOrderTaxi,
                true);
    }

    /**
     * Builds the values for each POST. The stop list sends route and language, and the order sends
     * the booking fields. Any other id gets an empty set.
     */
    private ContentValues setParams(String Api) {
        ContentValues values = new ContentValues();

        // 依 API 帶入對應的參數
        if (Api.equals(String.valueOf(ApiConnectModule.Msg_EstimatedToArrive))) {
            values.put("id", RouteID);
            values.put("lang", language);

        } else if (Api.equals(String.valueOf(ApiConnectModule.Msg_OrderTaxi))) {
            values.put("phone", strOrderPhone);
            values.put("date", strOrderDate);
            values.put("time", strOrderTime);
            values.put("pathId", strOrderPathID);
            values.put("goBack", strOrderGoBack);
            values.put("fromStopId", strOrderFromStopID);
            values.put("fromStopNote", strOrderFromStopNote);
            values.put("toStopId", strOrderToStopID);
            values.put("toStopNote", strOrderToStopNote);
            values.put("seatCount", strOrderSeatCount);
            values.put("contactNumber", strOrderContactNumber);
            values.put("contact", strOrderContact);
            values.put("lang", language);
        }
        return values;
    }

    /* HTTP Request RSP Parser */
    public void getJsonResult(String Api, String Result) {
        // Dispatches a POST answer by API id. The stop list answer is a JSON array of stop rows,
        // and the booking answer is an object with statusCode and message.
        pLog.i(false, "TainanBus", "[JSON] Call Back API    : " + Api);
        pLog.i(false, "TainanBus", "[JSON] Call Back result : " + Result);

        if (Api == null || Result == null) {
            pLog.e(false, "TainanBus", "[JSON] ***** SERVER ERROR *****");
            // Only the stop list has failure handling here, so a failed booking answer shows
            // nothing to the user.
            if (String.valueOf(ApiConnectModule.Msg_EstimatedToArrive).equals(Api)) StationListFailed();
        } else if (Api.equals(String.valueOf(ApiConnectModule.Msg_EstimatedToArrive))) {
/* ============================================================================================ 	*/
/* 									JNI.EstimatedToArrive - 取得即時到站路線站牌							 */
/* ============================================================================================ 	*/
            try {
                JSONArray jsonArray = new JSONArray(Result);
                ArrayList<HashMap<Integer, Object>> tmpGoinfos = new ArrayList<HashMap<Integer, Object>>();
                ArrayList<HashMap<Integer, Object>> tmpBackinfos = new ArrayList<HashMap<Integer, Object>>();
                // getString throws on any missing field. One incomplete row drops the whole answer
                // to StationListFailed.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jObject = jsonArray.getJSONObject(i);
                    String GoBack = jObject.getString("GoBack");
                    String CarId = jObject.getString("CarId");

                    int CarCnt;    // 即時到站用 - 車輛數量 (單趟)
                    // CarId lists the vehicles as comma-separated ids: two ids give 2, one id
                    // gives 1, and "" gives 0. A trailing comma adds nothing, because split drops
                    // trailing empty parts.
                    if (CarId.contains(",")) CarCnt = CarId.split(",").length;
                    else CarCnt = CarId.contentEquals("") ? 0 : 1;

                    // The keys are fixed numbers. ShowStations, the stop menu, the booking and
                    // AddFavorite read keys 2, 3, 7, 8, 10 and 11 by number, so they must not
                    // move.
                    HashMap<Integer, Object> items = new HashMap<Integer, Object>();
                    items.put(0, jObject.getString("PathId"));        // PathId
                    items.put(1, jObject.getString("PathName"));      // PathName
                    items.put(2, jObject.getString("StopId"));        // StopId
                    items.put(3, jObject.getString("StopName"));      // StopName
                    items.put(4, jObject.getString("LocationId"));    // LocationId
                    items.put(5, GoBack);                             // GoBack
                    items.put(6, jObject.getString("Seq"));           // Seq(站序)
                    items.put(7, jObject.getString("Lat"));           // Lat (緯度)
                    items.put(8, jObject.getString("Lon"));           // Lon (經度)
                    items.put(9, CarId);                              // CarId
                    items.put(10, jObject.getString("Time"));         // Time
                    items.put(11, jObject.getString("TimeId"));       // TimeId
                    items.put(12, jObject.getString("CarType"));      // CarType
                    items.put(13, jObject.getString("Beacon"));       // Beacon
                    items.put(14, jObject.getString("CarDirection")); // CarDirection
                    items.put(15, CarCnt);                            // CarCnt (行車狀態用)
                    items.put(16, jObject.getString("CarSize"));      // CarSize
                    items.put(17, jObject.getString("AllowSeatCount")); // 可乘車人數

                    // A GoBack other than "0" or "1" leaves the row out of both lists.
                    if (GoBack.equals("0")) tmpGoinfos.add(items);
                    if (GoBack.equals("1")) tmpBackinfos.add(items);
                }

                // 連續站點為同一台車時，只保留第一筆 CarId
                BlankRepeatedCar(tmpGoinfos);
                BlankRepeatedCar(tmpBackinfos);

                // The lists are replaced only after every row parsed, so a bad answer keeps the
                // last good one on screen.
                Goinfos = tmpGoinfos;
                Backinfos = tmpBackinfos;
                // ShowStations reads the list of the selected tab, so a reload keeps the direction
                // on screen.
                ShowStations();
                if (StationInfos.size() == 0)
                    EmptyTv.setText(getResources().getString(R.string.UnableLoad));
            } catch (JSONException e) {
                pLog.e(false, "TainanBus", "[JSON] JSONException error : " + e.getMessage());
                StationListFailed();
            }
            // The spinner and refresh button are reset after success and after a parse failure
            // alike.
            mProgressBar.setVisibility(View.GONE);
            Btn_refresh_time.setVisibility(View.VISIBLE);
        } else if (Api.equals(String.valueOf(ApiConnectModule.Msg_OrderTaxi))) {
/* ============================================================================================ 	*/
/* 									API_OrderTaxi: 	 - 訂車																								 */
/* ============================================================================================ 	*/
            try {
                // statusCode 0 and 1 show the message without a title, and other codes show it
                // under the error title. An answer without statusCode shows nothing.
                JSONObject json = new JSONObject(Result);
                if (json.has("statusCode")) {
                    int statusCode = json.getInt("statusCode");
                    String message = json.getString("message");    // code message
                    pLog.e(false, "TainanBus", "[ OrderTaxi ] code    : " + statusCode);
                    pLog.e(false, "TainanBus", "[ OrderTaxi ] message : " + message);

                    if (statusCode == 0 || statusCode == 1) {
                        pDialog.popupDialog01(this, "", message);
                    } else {
                        pDialog.popupDialog01(this, getResources().getString(R.string.status_error), message);
                    }
                }
            } catch (JSONException e) {
                pLog.e(false, "TainanBus", "[JSON] Json parse error : " + e.getMessage());
                // Only a parse failure of the booking answer reaches the user as a toast; a
                // non-JSON body lands here.
                Toast.makeText(this, "Json parse error", Toast.LENGTH_SHORT).show();
            }
        }
    }
/* ------------------------------ Use HTTP POST API method (End) -------------------------------- */

    private void StationListFailed() {
        // A failed load keeps the current list on screen. The failure text appears only when there
        // is nothing to show.
        mProgressBar.setVisibility(View.GONE);
        Btn_refresh_time.setVisibility(View.VISIBLE);
        if (StationInfos.size() == 0)
            EmptyTv.setText(getResources().getString(R.string.UnableLoad));
    }

    /**
     * Clears a row's CarId when the row before had the same id. It compares with the value read
     * before clearing, so a run keeps only its first id: "A","A","A","B" becomes "A","","","B".
     * Row order and the count at key 15 are unchanged.
     */
    private void BlankRepeatedCar(ArrayList<HashMap<Integer, Object>> infos) {
        String temp = "";
        for (int i = 0; i < infos.size(); i++) {
            String s = (String) infos.get(i).get(9); // CarId
            if (i > 0 && s.compareTo(temp) == 0)
                infos.get(i).put(9, "");
            temp = s;
        }
    }

    /**
     * Puts the stops of the shown direction in the list: stop name and its estimate. The adapter
     * is kept, so a reload does not move the list.
     */
    private void ShowStations() {
        // Each line is the stop name plus the estimate from ArriveTime, built from keys 3, 11 and
        // 10. The array index equals the StationInfos index, which the stop taps rely on.
        StationInfos = (goBack == 0) ? Goinfos : Backinfos;
        CharSequence[] sqcStation = new CharSequence[StationInfos.size()];
        for (int i = 0; i < StationInfos.size(); i++) {
            HashMap<Integer, Object> item = StationInfos.get(i);
            sqcStation[i] = item.get(3).toString() + "  " + ArriveTime(item.get(11).toString(), item.get(10).toString());
        }
        // Only the text array is replaced, and notifyDataSetChanged redraws without resetting the
        // scroll.
        adpStation.sqcStation = sqcStation;
        adpStation.notifyDataSetChanged();
    }

    /**
     * The estimate as RealTimeStop writes it: -5..-1, 0 and 1 show the server's Time as it is;
     * above 60 hours and minutes from TimeId; otherwise Time and the minute unit.
     */
    private String ArriveTime(String strTimeId, String Time) {
        int TimeId;
        try {
            TimeId = Integer.parseInt(strTimeId);
        } catch (NumberFormatException e) {
            // A TimeId that is not a number shows Time unchanged.
            return Time;
        }
        switch (TimeId) {
            case -1: //末班車已過
            case -2: //今日停駛
            case -3: //即將離站
            case -4: //交管不停靠
            case -5: //尚未發車
            case 0: //進站
            case 1: //即將進站
                return Time;
            // Other negative values, such as -6, also fall here and get Time followed by the
            // minute unit.
            default:
                // For example, TimeId 75 gives "1" hour "15" min with the localized units. A value
                // of exactly 60 is not above 60 and gives Time followed by the min text.
                if (TimeId > 60) {
                    int hour = TimeId / 60;
                    int min = TimeId % 60;
                    return hour + getResources().getString(R.string.hour) + min + getResources().getString(R.string.min);
                }
                return Time + getResources().getString(R.string.min);
        }
    }

/* ======================================================================================== Stop */
    /**
     * Called by adapterStation. While the booking's stop list is open the tap picks the from or to
     * stop; otherwise it opens the menu of that stop of the shown direction.
     */
    public void onBtnClick_stationID(int position) {
        // The booking's stop list also uses adapterStation, so its taps arrive here too. An open
        // popupDialog tells them apart from taps on the route list.
        if (popupDialog != null && popupDialog.isShowing()) {
            // clickID 0 was set by the from field and 1 by the to field. The position reads the
            // stop id from StationInfos, the list sqcStationList was built from.
            if (clickID == 0) {
                clickID_from = position;
                txtFrom.setText(sqcStationList[position]);
                strOrderFromStopID = StationInfos.get(position).get(2).toString();
            }
            if (clickID == 1) {
                clickID_to = position;
                txtTo.setText(sqcStationList[position]);
                strOrderToStopID = StationInfos.get(position).get(2).toString();
            }
            // Closing the list returns to the booking dialog with the field filled.
            popupDialog.cancel();
            return;
        }
        if (position < 0 || position >= StationInfos.size()) return;
        OpenBuilder(position);
    }

    /**
     * The row and the direction are captured now. A reload or tab switch while the menu is open
     * does not change which stop the chosen item acts on.
     */
    private void OpenBuilder(final int position) {
        final HashMap<Integer, Object> station = StationInfos.get(position);
        final int stationGoBack = goBack;
        // The item order here matches the which values in the switch below, so both must change
        // together.
        CharSequence[] items = {
                getResources().getString(R.string.ThroughRoute),
                getResources().getString(R.string.rtr_add_favorite),
                getResources().getString(R.string.ArriveAlertTitle),
                getResources().getString(R.string.rtr_youbike),
                getResources().getString(R.string.rtr_smart_waiting)};

        dialog = new AlertDialog.Builder(this)
                .setTitle(station.get(3).toString())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        switch (which) {
                            case 0: // 經過路線
                                FireBase.logEvent(true, FireBase.DynamicBus_PassingRoutes);
                                Bundle bundle = new Bundle();
                                bundle.putString("StopId", station.get(2).toString());
                                bundle.putString("StopName", station.get(3).toString());
                                // Passes the stop id and name to RealTimeStop under the keys that
                                // screen reads.
                                BundleSendInformatToNext(bundle, RealTimeStop.class);
                                break;
                            case 1: // 加入我的最愛
                                FireBase.logEvent(true, FireBase.DynamicBus_AddToFavorite);
                                AddFavorite(station, stationGoBack);
                                break;
                            case 2: // 到站提醒
                                FireBase.logEvent(true, FireBase.DynamicBus_AddToNotification);
                                OpenAlertForm(station, stationGoBack);
                                break;
                            case 3: // YouBike
                                API_GetUbikeStation(station, stationGoBack);
                                break;
                            case 4: // 智慧候車
                                FireBase.logEvent(true, FireBase.DynamicBus_SmartWaiting);
                                SmartWaiting(ApiConnectModule.Msg_GetSmartWaitingInfo, "get", station, stationGoBack);
                                break;
                        }
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Builds the favorite row: 0 route name, 1 route id, 2 stop id, 3 stop name, 4 "lat,lon" from
     * keys 7 and 8, and 5 the direction as "0" or "1".
     */
    private void AddFavorite(HashMap<Integer, Object> station, int stationGoBack) {
        HashMap<Integer, Object> hashMap = new HashMap<Integer, Object>();
        hashMap.put(0, RouteName);
        hashMap.put(1, RouteID);
        hashMap.put(2, station.get(2).toString());
        hashMap.put(3, station.get(3).toString());
        hashMap.put(4, station.get(7).toString() + "," + station.get(8).toString());
        hashMap.put(5, String.valueOf(stationGoBack));
        // The result picks the message: added, already present, full, or failed for any other
        // result.
        switch (_Favorite.AddData(this, hashMap)) {
            case Success:
                show(getResources().getString(R.string.rtr_fav_added));
                break;
            case IsAvile:
                show(getResources().getString(R.string.rtr_fav_exists));
                break;
            case Full:
                show(getResources().getString(R.string.rtr_fav_full));
                break;
            default:
                show(getResources().getString(R.string.rtr_fav_failed));
                break;
        }
    }

    // YouBike stations of the route (base as StationWithUbikeInfo), then those near this stop
    private void API_GetUbikeStation(final HashMap<Integer, Object> station, final int stationGoBack) {
        // setInfo and setHeadData are called before create, and create uses MyAPI.retrofit.
        MyAPI.setInfo(false, "https://2384.tainan.gov.tw/IMP/jsp/",
                "", TAG, "API_GetUbikeStation", 30, 30);
        MyAPI.setHeadData(this);
        APICommand cmd = MyAPI.retrofit.create(APICommand.class);
        // Asks for the bike stations of the whole route in the tapped stop's direction, with "tn"
        // and the language. The reply holds one entry per stop.
        Call<GetUbikeStationResponse> call = cmd.GetUbikeStation(RouteID, String.valueOf(stationGoBack), "tn", language);
        call.enqueue(new Callback<GetUbikeStationResponse>() {
            @Override
            public void onResponse(Call<GetUbikeStationResponse> call, Response<GetUbikeStationResponse> LLMRes) {
                ArrayList<GetUbikeStationResponse.dataInfo.ubikesInfo> UbikesList = null;
                // Only the first entry whose stopId equals this stop's id is used. An unsuccessful
                // reply, a null body or list, no match, or an empty station list all end in the
                // no-station message.
                if (LLMRes.isSuccessful() && LLMRes.body() != null && LLMRes.body().getData() != null) {
                    for (GetUbikeStationResponse.dataInfo info : LLMRes.body().getData()) {
                        if (station.get(2).toString().equals(info.getStopId())) {
                            UbikesList = info.getUbikesInfo();
                            break;
                        }
                    }
                }
                if (UbikesList == null || UbikesList.size() == 0) {
                    show(getResources().getString(R.string.rtr_no_youbike));
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putString("StopID", station.get(2).toString());
                bundle.putString("RouteName", RouteName);
                bundle.putInt("GoBackStatus", stationGoBack);
                bundle.putString("StopLat", station.get(7).toString());
                bundle.putString("StopLon", station.get(8).toString());
                // The list is an ArrayList of Serializable entries, so it can travel in the
                // Bundle. The stop coordinates go along as text.
                bundle.putSerializable("UbikesList", UbikesList);
                BundleSendInformatToNext(bundle, StationWithUbikeInfo.class);
            }

            @Override
            public void onFailure(Call<GetUbikeStationResponse> call, Throwable t) {
                pLog.e(false, "TainanBus", TAG + "[API_GetUbikeStation] onFailure > " + t.getMessage());
                show(getResources().getString(R.string.UnableLoad));
            }
        });
    }

    /**
     * 智慧候車: request 27 asks this device's smart waiting on the route, 28 sets or cancels it
     * for the stop. The stop, direction, device and token go as query parameters.
     */
    private void SmartWaiting(int requestId, String action, HashMap<Integer, Object> station, int stationGoBack) {
        // Offline, nothing is sent and the stored stop fields stay as they were.
        if (!isOnline()) {
            show(getResources().getString(R.string.CheckNetwork));
            return;
        }
        // Stored before sending so that ShowSmartWaiting can match the answer to this stop, and
        // its set/cancel button can send the same stop again.
        SmartWaitingStopID = station.get(2).toString();
        SmartWaitingStopName = station.get(3).toString();
        SmartWaitingGoBack = stationGoBack;
        // The formatted base gets RouteID and language, and the rest is appended as query text.
        // Device, stop id and token are URL-encoded; action and goBack are plain words and digits.
        String url = String.format(GetSmartWaitingInfoJNI(), RouteID, language)
                + "&device=" + URLEncoder.encode(GetDeviceUUID())
                + "&action=" + action
                + "&stopId=" + URLEncoder.encode(SmartWaitingStopID)
                + "&goBack=" + SmartWaitingGoBack
                + "&token=" + URLEncoder.encode(String.valueOf(Token));
        apiConnectModule.ConnectGetC(requestId, url, "", ApiConnectModule.Default_Timeout, 10003, apiConnectInterFace, false);
    }

    /**
     * Builds the dialog text from a 27 or 28 answer. The stop name is the fallback text when the
     * answer has no entry for this stop.
     */
    private void ShowSmartWaiting(int requestId, String Result) {
        String message = SmartWaitingStopName;
        boolean isSet = false;
        try {
            JSONObject json = new JSONObject(Result);
            // statusCode 0, or a cancel (28 and no longer set): the server's message; otherwise the
            // stop, with its estimate when set
            if (json.optInt("statusCode", 1) != 1 || requestId == ApiConnectModule.Msg_SetSmartWaitingInfo)
                message = json.optString("message");
            // An entry for this stop and direction means the waiting is set. The last matching
            // entry supplies the name and estimate that are shown.
            JSONArray data = json.optJSONArray("data");
            if (data != null) {
                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.getJSONObject(i);
                    if (SmartWaitingStopID.equals(item.optString("stopId")) && String.valueOf(SmartWaitingGoBack).equals(item.optString("goBack"))) {
                        isSet = true;
                        message = item.optString("stopName") + "  " + ArriveTime(item.optString("TimeId"), item.optString("Time"));
                    }
                }
            }
        } catch (JSONException e) {
            show(getResources().getString(R.string.UnableLoad));
            return;
        }
        // A 28 answer only reports its result. A 27 answer offers the opposite action below.
        if (requestId == ApiConnectModule.Msg_SetSmartWaitingInfo) {
            pDialog.popupDialog01(this, getResources().getString(R.string.rtr_smart_waiting), message);
            return;
        }
        // SmartWaiting reads only keys 2 and 3, so this minimal row is enough to send the stop
        // again.
        final HashMap<Integer, Object> station = new HashMap<Integer, Object>();
        station.put(2, SmartWaitingStopID);
        station.put(3, SmartWaitingStopName);
        final int stationGoBack = SmartWaitingGoBack;
        // A stop that is set offers cancel; a stop that is not set offers set.
        final String action = isSet ? "cancel" : "set";
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.rtr_smart_waiting))
                .setMessage(message)
                .setPositiveButton(getResources().getString(isSet ? R.string.rtr_smart_waiting_cancel : R.string.rtr_smart_waiting_set),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                SmartWaiting(ApiConnectModule.Msg_SetSmartWaitingInfo, action, station, stationGoBack);
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.back), null)
                .show();
    }

/* ======================================================================================== Alert */
    /**
     * Opens the arrival alert form for a stop: on, no weekdays, times to be chosen.
     */
    private void OpenAlertForm(HashMap<Integer, Object> station, int stationGoBack) {
        // Resets every value except Alert_Minutes, which keeps its last value (5 at first) and is
        // written back to the seek bar below. Then the form is shown over the route content.
        AlertRouteID = RouteID;
        AlertStopID = station.get(2).toString();
        AlertGoBack = String.valueOf(stationGoBack);
        Alert_StartTime = "";
        Alert_EndTime = "";
        Alert_GoWeek = "";
        isOpen = true;
        isOpen_string = "1";
        isOpenSetDay = false;
        for (int i = 0; i < DayType.length; i++) {
            DayType[i] = false;
            DayBtn[i].setTextColor(Color.WHITE);
            DayBtn[i].setBackgroundColor(getResources().getColor(R.color.blue));
        }

        Alert_RouteName_tv.setText(getResources().getString(R.string.ArriveAlert_route) + RouteName);
        Alert_StopName_tv.setText(getResources().getString(R.string.ArriveAlert_stop) + station.get(3).toString());
        // The direction line names the destination the same way DirectionName does, including the
        // Japanese word order.
        String Dest = (stationGoBack == 0) ? RouteEnd : RouteStart;
        if (language.equals("jp")) {
            Alert_GoName_tv.setText(Dest + getResources().getString(R.string.ArriveAlert_go));
        } else {
            Alert_GoName_tv.setText(getResources().getString(R.string.ArriveAlert_go) + Dest);
        }
        Alert_OpenButton.setImageResource(R.drawable.alert_open);
        Alert_IsSetWeekOpenButton.setImageResource(R.drawable.alert_close);
        LL_SetDay.setVisibility(View.GONE);
        LL_DayBtns.setVisibility(View.GONE);
        RL_MinuteSeekBar.setVisibility(View.GONE);
        Alert_GoWeek_tv.setText("");
        Alert_StartTime_tv.setText("");
        Alert_EndTime_tv.setText("");
        // setProgress can fire onProgressChanged, which writes the same value back to
        // Alert_Minutes and its label.
        MinuteSeekBar.setProgress(Alert_Minutes);
        Alert_Minutes_tv.setText(Alert_Minutes + getResources().getString(R.string.ArriveAlert_min));

        AlertLayout.setVisibility(View.VISIBLE);
        // INVISIBLE, not GONE, so the route content keeps its layout under the form.
        ctl_content.setVisibility(View.INVISIBLE);
    }

    /**
     * Leaves the entered values in the fields; the next OpenAlertForm resets them.
     */
    private void CloseAlertForm() {
        AlertLayout.setVisibility(View.GONE);
        LL_DayBtns.setVisibility(View.GONE);
        RL_MinuteSeekBar.setVisibility(View.GONE);
        ctl_content.setVisibility(View.VISIBLE);
    }

    /**
     * Each control first hides the day buttons and the seek bar that another control may have
     * opened, so at most one of them shows at a time.
     */
    private void SetAlertEvent() {
        View.OnClickListener DayBtnsClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < DayBtn.length; i++) {
                    // Only the tapped button's flag flips; the view is matched by identity against
                    // DayBtn.
                    if (v == DayBtn[i]) DayType[i] = !DayType[i];
                }
                // The week value and its label are rebuilt from the flags in day order, e.g. "1|5|".
                int[] DayNames = {R.string.ArriveAlert_sun01, R.string.ArriveAlert_mon01, R.string.ArriveAlert_tue01,
                        R.string.ArriveAlert_wed01, R.string.ArriveAlert_thu01, R.string.ArriveAlert_fri01, R.string.ArriveAlert_sat01};
                StringBuilder WeekStr = new StringBuilder();
                StringBuilder Week = new StringBuilder();
                for (int i = 0; i < DayType.length; i++) {
                    if (DayType[i]) {
                        DayBtn[i].setTextColor(Color.BLACK);
                        DayBtn[i].setBackgroundColor(getResources().getColor(R.color.orange));
                        WeekStr.append(i).append("|");
                        Week.append(getResources().getString(DayNames[i]));
                    } else {
                        DayBtn[i].setTextColor(Color.WHITE);
                        DayBtn[i].setBackgroundColor(getResources().getColor(R.color.blue));
                    }
                }
                //刪除最後一個字元
                if (Week.length() != 0) {
                    Week.delete(Week.length() - 1, Week.length());
                }
                Alert_GoWeek_tv.setText(Week);
                // Alert_GoWeek is sent only while isOpenSetDay is on. Turning the week setting off
                // keeps the flags for when it is turned on again.
                Alert_GoWeek = WeekStr.toString();
            }
        };
        for (TextView dayBtn : DayBtn) {
            dayBtn.setOnClickListener(DayBtnsClick);
        }

        Alert_GoWeek_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LL_DayBtns.setVisibility(View.VISIBLE);
                RL_MinuteSeekBar.setVisibility(View.GONE);
            }
        });

        Alert_OpenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LL_DayBtns.setVisibility(View.GONE);
                RL_MinuteSeekBar.setVisibility(View.GONE);
                // Only flips the on/off state. The value reaches the server with OK.
                isOpen = !isOpen;
                isOpen_string = isOpen ? "1" : "0";
                Alert_OpenButton.setImageResource(isOpen ? R.drawable.alert_open : R.drawable.alert_close);
            }
        });

        Alert_IsSetWeekOpenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LL_DayBtns.setVisibility(View.GONE);
                RL_MinuteSeekBar.setVisibility(View.GONE);
                // Turning the week setting on shows the week row. OK then requires at least one
                // day.
                isOpenSetDay = !isOpenSetDay;
                Alert_IsSetWeekOpenButton.setImageResource(isOpenSetDay ? R.drawable.alert_open : R.drawable.alert_close);
                LL_SetDay.setVisibility(isOpenSetDay ? View.VISIBLE : View.GONE);
            }
        });

        Alert_Minutes_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LL_DayBtns.setVisibility(View.GONE);
                RL_MinuteSeekBar.setVisibility(View.VISIBLE);
            }
        });

        MinuteSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The seek bar's range, set by its layout, decides which minute values can be
                // chosen.
                Alert_Minutes = seekBar.getProgress();
                Alert_Minutes_tv.setText(progress + getResources().getString(R.string.ArriveAlert_min));
            }
        });

        Alert_StartTime_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LL_DayBtns.setVisibility(View.GONE);
                RL_MinuteSeekBar.setVisibility(View.GONE);
                new TimePickerDialog(RealTimeRoute.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Written back to the shared hour and minute, so the end picker opens at
                        // this time. For example, 7:05 gives "07:05".
                        mHour = hourOfDay;
                        mMinute = minute;
                        Alert_StartTime = format(mHour) + ":" + format(mMinute);
                        Alert_StartTime_tv.setText(Alert_StartTime);
                    }
                }, mHour, mMinute, true).show();
            }
        });

        Alert_EndTime_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LL_DayBtns.setVisibility(View.GONE);
                RL_MinuteSeekBar.setVisibility(View.GONE);
                new TimePickerDialog(RealTimeRoute.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Also updates the shared time, so opening the start picker again starts
                        // from the end time.
                        mHour = hourOfDay;
                        mMinute = minute;
                        Alert_EndTime = format(mHour) + ":" + format(mMinute);
                        Alert_EndTime_tv.setText(Alert_EndTime);
                    }
                }, mHour, mMinute, true).show();
            }
        });

        Btn_Alert_Cancel_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloseAlertForm();
            }
        });

        Btn_Alert_OK_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: start time, end time, then days when the week setting is
                // on. The first missing value shows its message and nothing is sent.
                if (Alert_StartTime.contentEquals("")) {
                    show(getResources().getString(R.string.NotSetStm));
                    return;
                }
                if (Alert_EndTime.contentEquals("")) {
                    show(getResources().getString(R.string.NotSetEtm));
                    return;
                }
                if (isOpenSetDay && Alert_GoWeek.contentEquals("")) {
                    show(getResources().getString(R.string.NotSetWeek));
                    return;
                }
                if (isOnline()) {
                    show(getResources().getString(R.string.Uploading));
                    // Alert_Arrived's eleven arguments; action "1" adds the alert ("2" saves an
                    // edit, "3" deletes).
                    String ModAction = "1";
                    // The values go into the format in this fixed order: token, device, route,
                    // stop, direction, start, end, minutes, on flag, week, action. The times are
                    // URL-encoded because they contain ":", and the week is "" when the week
                    // setting is off.
                    String AddAlertTXT = String.format(SetAlertURLFromJNI(), Token, GetDeviceUUID(), AlertRouteID,
                            AlertStopID, AlertGoBack, URLEncoder.encode(Alert_StartTime), URLEncoder.encode(Alert_EndTime),
                            Alert_Minutes, isOpen_string, isOpenSetDay ? URLEncoder.encode(Alert_GoWeek) : "", ModAction);
                    // ApiConnectFinish treats a body of "1" as saved and closes the form. Any
                    // other answer leaves the form open with the failure message.
                    apiConnectModule.ConnectGetC(ApiConnectModule.Msg_SetUpAlert, AddAlertTXT, "", ApiConnectModule.Default_Timeout,
                            10003, apiConnectInterFace, false);
                } else {
                    show(getResources().getString(R.string.CheckNetwork));
                }
                // The pickers are hidden whether or not the request went out, and the form itself
                // stays open.
                LL_DayBtns.setVisibility(View.GONE);
                RL_MinuteSeekBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Zero-pads to two digits, e.g. 7 gives "07".
     */
    private String format(int x) {
        String s = "" + x;
        if (s.length() == 1)
            s = "0" + s;
        return s;
    }

/* ======================================================================================== Panels */
    private void getOperations() {
        // Answered in ApiConnectFinish under Msg_GetOperationsStatus; OpenPanel decides whether
        // that answer opens the panel or only sets the mark.
        apiConnectModule.ConnectGetC(ApiConnectModule.Msg_GetOperationsStatus, String.format(ControlOperationsQueryJNI(), RouteID, language), "",
                ApiConnectModule.Default_Timeout, 10003, apiConnectInterFace, false);
    }

    private void getControlArea() {
        // Includes goBack, so the answer covers the direction that was shown when the request was
        // made.
        apiConnectModule.ConnectGetC(ApiConnectModule.Msg_ControlAreaQuery, String.format(ControlAreaQueryJNI(), RouteID, String.valueOf(goBack), language), "",
                ApiConnectModule.Default_Timeout, 10003, apiConnectInterFace, false);
    }

    private void getSmartWaitingBulletin() {
        apiConnectModule.ConnectGetC(ApiConnectModule.Msg_GetSmartWaitingBulletin, String.format(ControlSmartWaitingBulletinJNI(), RouteID, language), "",
                ApiConnectModule.Default_Timeout, 10003, apiConnectInterFace, false);
    }

    /**
     * Shows one route panel: its list, or the no-data text when the list is empty.
     */
    private void ShowPanel(String title, android.widget.BaseAdapter adapter) {
        // Any earlier dialog reference in dialog is replaced by this one.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title);
        if (adapter == null || adapter.getCount() == 0) {
            builder.setMessage(getResources().getString(R.string.rtr_no_data));
        } else {
            ListView lsPanel = new ListView(this);
            lsPanel.setAdapter(adapter);
            builder.setView(lsPanel);
        }
        builder.setNegativeButton(getResources().getString(R.string.back), null);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Called by adapterOperation: a notice with an http(s) link opens it in WebViewDialog, as
     * Billboard does.
     */
    public void onItemClick_OperationInfo(int position) {
        // Positions outside the last operation arrays, or taps before any operation panel was
        // opened, are ignored.
        if (sqcOperationURL == null || position < 0 || position >= sqcOperationURL.length) return;
        String url = sqcOperationURL[position].toString();
        if (url.contains("http://") || url.contains("https://")) {
            WebViewDialog webViewDialog = new WebViewDialog(RealTimeRoute.this, sqcOperationInfo[position].toString(), url);
        }
    }

    /**
     * Handles every GET answer by request id. A success needs a "Success" status and a non-empty
     * body.
     */
    @Override
    public void ApiConnectFinish(int id, ApiResponseData data) {
        boolean success = data.Response_Status.equals("Success") && data.Response_S.length() != 0;
        String Result = data.Response_S;
        // The open flag is used up by the first answer with that id, so a later background answer
        // with the same id does not open a dialog.
        boolean open = (OpenPanel == id);
        if (open) OpenPanel = -1;

        if (id == ApiConnectModule.Msg_SetUpAlert) {
            // 到站提醒新增: "1" = saved
            if (success && Result.contentEquals("1")) {
                show(getResources().getString(R.string.UploadSuccess));
                CloseAlertForm();
            } else {
                show(getResources().getString(R.string.UploadFailure));
            }
        } else if (id == ApiConnectModule.Msg_GetSmartWaitingInfo || id == ApiConnectModule.Msg_SetSmartWaitingInfo) {
            if (success) ShowSmartWaiting(id, Result);
            else show(getResources().getString(R.string.UnableLoad));
        } else if (id == ApiConnectModule.Msg_GetPathTimeTableStatus) {
            // 班表異動 {id, pathId, isUpdated}
            if (success) {
                // Kept so that opening the timetable can record this status as seen.
                strTimeTableStatus = Result;
                // The timetable is marked new only when checkTimeTable returns 1.
                img_TimeTableNew.setVisibility(postController.checkTimeTable(Result) == 1 ? View.VISIBLE : View.GONE);
            }
        } else if (id == Msg_TimeTable) {
            // 時刻表 {PathId, PathName, data:[{GoBack, Dept, Dest, Days, Times}]}
            if (!open) return;
            ArrayList<CharSequence> lines = new ArrayList<CharSequence>();
            // On failure the list stays empty and the panel shows the no-data text.
            if (success) {
                try {
                    JSONArray jArray = new JSONObject(Result).optJSONArray("data");
                    for (int i = 0; jArray != null && i < jArray.length(); i++) {
                        JSONObject jobj = jArray.getJSONObject(i);
                        String Dest = jobj.optString("Dest");
                        StringBuilder line = new StringBuilder(language.equals("jp")
                                ? Dest + getResources().getString(R.string.GoTo)
                                : getResources().getString(R.string.GoTo) + Dest);
                        line.append("\n");
                        JSONArray Times = jobj.optJSONArray("Times");
                        for (int j = 0; Times != null && j < Times.length(); j++) {
                            // Times are joined with two spaces under the direction line; for
                            // example, "06:00" and "06:30" give "06:00  06:30".
                            line.append(j == 0 ? "" : "  ").append(Times.getString(j));
                        }
                        lines.add(line.toString());
                    }
                } catch (JSONException e) {
                    pLog.e(false, "TainanBus", TAG + "TimeTable : " + e.getMessage());
                }
            }
            ShowPanel(getResources().getString(R.string.rtr_timetable),
                    new adapterTimeTable(this, lines.toArray(new CharSequence[lines.size()])));
            // 已讀: the status seen now is recorded
            if (strTimeTableStatus != null) {
                // Without an earlier status answer nothing is recorded, and the mark is left as it
                // is.
                postController.setTimeTable(RouteID, strTimeTableStatus);
                img_TimeTableNew.setVisibility(View.GONE);
            }
        } else if (id == ApiConnectModule.Msg_GetOperationsStatus) {
            // 營運公告 {id, total, data:[{date, info, url}]}
            if (!success) return;
            img_OperationNew.setVisibility(postController.checkOperation(RouteID, Result) == 1 ? View.VISIBLE : View.GONE);
            if (!open) return;
            ArrayList<CharSequence> dates = new ArrayList<CharSequence>(), infos = new ArrayList<CharSequence>(), urls = new ArrayList<CharSequence>();
            try {
                JSONArray jArray = new JSONObject(Result).optJSONArray("data");
                for (int i = 0; jArray != null && i < jArray.length(); i++) {
                    JSONObject jobj = jArray.getJSONObject(i);
                    dates.add(jobj.optString("date"));
                    infos.add(jobj.optString("info"));
                    // A JSON null url becomes "", which onItemClick_OperationInfo then ignores.
                    urls.add(jobj.isNull("url") ? "" : jobj.optString("url"));
                }
            } catch (JSONException e) {
                pLog.e(false, "TainanBus", TAG + "Operations : " + e.getMessage());
            }
            // After a parse error the arrays hold the rows read before it.
            sqcOperationDate = dates.toArray(new CharSequence[dates.size()]);
            sqcOperationInfo = infos.toArray(new CharSequence[infos.size()]);
            sqcOperationURL = urls.toArray(new CharSequence[urls.size()]);
            ShowPanel(getResources().getString(R.string.rtr_operation),
                    new adapterOperation(this, sqcOperationDate, sqcOperationInfo, sqcOperationURL));
            // The answer just shown is recorded as seen, and then the mark is hidden.
            postController.setOperation(RouteID, Result);
            img_OperationNew.setVisibility(View.GONE);
        } else if (id == ApiConnectModule.Msg_ControlAreaQuery) {
            // 交管區域 of the shown direction {id, total, time, data:[{areaName, stations}]}
            if (!success) return;
            // checkControlArea and setControlArea are keyed by route and the current goBack, so
            // each direction has its own new mark.
            img_ControlAreaNew.setVisibility(postController.checkControlArea(RouteID, goBack, Result) == 1 ? View.VISIBLE : View.GONE);
            if (!open) return;
            ArrayList<CharSequence> areaNames = new ArrayList<CharSequence>(), stations = new ArrayList<CharSequence>();
            try {
                JSONArray jArray = new JSONObject(Result).optJSONArray("data");
                for (int i = 0; jArray != null && i < jArray.length(); i++) {
                    JSONObject jobj = jArray.getJSONObject(i);
                    areaNames.add(jobj.optString("areaName"));
                    stations.add(jobj.optString("stations"));
                }
            } catch (JSONException e) {
                pLog.e(false, "TainanBus", TAG + "ControlArea : " + e.getMessage());
            }
            ShowPanel(getResources().getString(R.string.rtr_control_area) + " " + DirectionName(goBack),
                    new adapterControlArea(this, areaNames.toArray(new CharSequence[areaNames.size()]), stations.toArray(new CharSequence[stations.size()])));
            postController.setControlArea(RouteID, goBack, Result);
            img_ControlAreaNew.setVisibility(View.GONE);
        } else if (id == ApiConnectModule.Msg_GetSmartWaitingBulletin) {
            // 智慧候車公告 {} or {routeId, id, total, data:[text]}
            if (!success) return;
            img_SmartWaitingBulletinNew.setVisibility(postController.checkSmartWaiting(RouteID, Result) == 1 ? View.VISIBLE : View.GONE);
            if (!open) return;
            ArrayList<CharSequence> contents = new ArrayList<CharSequence>();
            try {
                // data holds plain strings. An empty {} answer gives no rows, and the panel shows
                // the no-data text.
                JSONArray jArray = new JSONObject(Result).optJSONArray("data");
                for (int i = 0; jArray != null && i < jArray.length(); i++) {
                    contents.add(jArray.getString(i));
                }
            } catch (JSONException e) {
                pLog.e(false, "TainanBus", TAG + "SmartWaitingBulletin : " + e.getMessage());
            }
            ShowPanel(getResources().getString(R.string.rtr_smart_waiting_bulletin),
                    new adapterSmartWaiting(this, contents.toArray(new CharSequence[contents.size()])));
            postController.setSmartWaitingBulletin(RouteID, Result);
            img_SmartWaitingBulletinNew.setVisibility(View.GONE);
        }
    }

/* ======================================================================================== Order */
    /**
     * The verified phone and name that Config stores AES-encrypted (a plain 10-digit phone is
     * taken as it is); "" when no phone was verified.
     */
    private void initOrderPhone() {
        // order_phone and order_name are MainModule fields. They are cleared first, so a failed
        // read leaves them "".
        String _orderPhone = pDB.get("ORDER_PHONE", "");
        String _orderName = pDB.get("ORDER_NAME", "");
        order_phone = "";
        order_name = "";
        if (_orderPhone.equals("")) return;
        // A 10-character value is taken as a plain phone, and the name is used as stored.
        if (_orderPhone.length() == 10) {
            order_phone = _orderPhone;
            order_name = _orderName;
            return;
        }
        String _randomKey = pDB.get("RANDOM_KEY", "");
        try {
            // The bytes of RANDOM_KEY serve as both the AES key and the IV.
            byte[] debyte = pAES.decryptBase64EncodeData(_orderPhone.getBytes(), _randomKey.getBytes(),
                    _randomKey.getBytes(), "AES/CBC/PKCS5Padding");
            order_phone = new String(debyte);
            if (!_orderName.equals("")) {
                byte[] debyte1 = pAES.decryptBase64EncodeData(_orderName.getBytes(), _randomKey.getBytes(),
                        _randomKey.getBytes(), "AES/CBC/PKCS5Padding");
                order_name = new String(debyte1);
            }
        } catch (Exception ex) {
            // If the phone fails to decrypt, both values stay "". If only the name fails, the
            // phone is kept with an empty name.
            ex.printStackTrace();
        }
    }

    /**
     * The order dialog for the shown direction: date, time, from and to stop, notes, seats,
     * contact name and phone (filled with the verified ones).
     */
    private void orderTaxi() {
        // Resets the booking fields, builds the dialog from ctl_order_taxi, and connects its
        // fields to MainModule's pickers and checks.
        Point outSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(outSize);

        myDialog = new Dialog(this, R.style.MyCustomDialog);
        myDialog.setContentView(R.layout.ctl_order_taxi);
        myDialog.setCancelable(true);
        myDialog.setCanceledOnTouchOutside(true);
        Window dialogWindow = myDialog.getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = outSize.x;
            // Integer division comes first: a 1920 px screen gives 1920 / 20 * 19 = 1824 px.
            lp.height = outSize.y / 20 * 19;
            dialogWindow.setAttributes(lp);
            dialogWindow.setLayout(lp.width, lp.height);
        }

        // 初始化內容
        strOrderPhone = "";
        // Emptied each time, so an earlier cancelled booking leaves nothing behind. sendOrder
        // reads these fields after the confirm.
        strOrderDate = "";
        strOrderTime = "";
        strOrderPathID = "";
        strOrderGoBack = "";
        strOrderFromStopID = "";
        strOrderFromStopNote = "";
        strOrderToStopID = "";
        strOrderToStopNote = "";
        strOrderSeatCount = "";
        strOrderContactNumber = "";
        strOrderContact = "";
        // -1 means no from or to stop has been picked yet.
        clickID = -1;
        clickID_from = -1;
        clickID_to = -1;

        // Each pair of numbers marks the characters of the label to colour red, as SetRedLabel
        // applies them.
        SetRedLabel(R.id.itemDate, R.string.item_date, 4, 6);
        SetRedLabel(R.id.itemTime, R.string.item_time, 4, 6);
        SetRedLabel(R.id.itemFrom, R.string.item_from, 5, 7);
        SetRedLabel(R.id.itemTo, R.string.item_to, 5, 7);
        SetRedLabel(R.id.itemPassengerNum, R.string.item_passenger_num, 4, 6);
        SetRedLabel(R.id.itemPassengerPhone, R.string.item_passenger_phone, 7, 9);
        SetRedLabel(R.id.itemPassengerName, R.string.item_passenger_name, 5, 7);

        TextView txtRoutename = myDialog.findViewById(R.id.txt_routename);
        TextView txtDirection = myDialog.findViewById(R.id.txt_direction);
        txtDate = myDialog.findViewById(R.id.txtDate);
        txtTime = myDialog.findViewById(R.id.txtStation);
        LinearLayout llSpinnerFrom = myDialog.findViewById(R.id.llSpinnerFrom);
        txtFrom = myDialog.findViewById(R.id.txtFrom);
        txtFromNote = myDialog.findViewById(R.id.txtFromNote);
        LinearLayout llSpinnerTo = myDialog.findViewById(R.id.llSpinnerTo);
        txtTo = myDialog.findViewById(R.id.txtTo);
        txtToNote = myDialog.findViewById(R.id.txtToNote);
        txtPassengerNum = myDialog.findViewById(R.id.txtPassengerNum);
        txtPassengerPhone = myDialog.findViewById(R.id.txtPassengerPhone);
        txtPassengerName = myDialog.findViewById(R.id.txtPassengerName);
        TextView btnConfirm = myDialog.findViewById(R.id.btnConfirm);
        TextView btnCancel = myDialog.findViewById(R.id.btnCancel);

        txtRoutename.setText(RouteName);
        txtDirection.setText(" " + DirectionName(goBack));
        txtPassengerPhone.setText(order_phone);
        txtPassengerName.setText(order_name);

        // The names are copied now. The from/to picks index StationInfos at the same positions.
        sqcStationList = new CharSequence[StationInfos.size()];
        for (int i = 0; i < StationInfos.size(); i++) {
            sqcStationList[i] = String.valueOf(StationInfos.get(i).get(3));
        }
        // what MyOrderHistory's setData and numberPicker read: the route and direction ordered, the screen
        strPathID = RouteID;
        // strPathID, gobackStatus and context are MainModule fields read by setData and
        // numberPicker.
        gobackStatus = goBack;
        context = this;

        llSpinnerFrom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clickID = 0;
                popupStationList();
            }
        });

        llSpinnerTo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clickID = 1;
                popupStationList();
            }
        });

        txtDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                datePicker(v);
            }
        });

        txtTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                numberPicker(v);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                myDialog.cancel();
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // setData copies the dialog's entries into the strOrder fields, and checkData
                // returns "" when they all pass.
                setData();
                String err_msg = checkData();
                if (err_msg.equals("")) {
                    String msg = getResources().getString(R.string.confirm_order_taxi);
                    String cancel_string = getResources().getString(R.string.action_cancel);
                    String ok_string = getResources().getString(R.string.action_ok);
                    // Confirming broadcasts CallAPI_OrderTaxi; the receiver then sends the order.
                    pDialog.popupDialog(RealTimeRoute.this, 19, 7, "", msg, true, cancel_string, null, true, ok_string, Cfg.actCallAPI_OrderTaxi, null);
                    // The order dialog closes before confirmation. The strOrder values stay set
                    // for sendOrder.
                    myDialog.cancel();
                } else {
                    String ok_string = getResources().getString(R.string.action_ok);
                    pDialog.popupDialog(RealTimeRoute.this, 19, 7, "", err_msg, false, null, null, true, ok_string, null, null);
                }
            }
        });

        myDialog.show();
    }

    /**
     * Colours the characters from start up to end. A label shorter than end stays plain; for
     * example, a 5-character label with end 6 is not coloured.
     */
    private void SetRedLabel(int viewId, int stringId, int start, int end) {
        TextView label = myDialog.findViewById(viewId);
        SpannableString styledText = new SpannableString(resources.getString(stringId));
        if (styledText.length() >= end)
            styledText.setSpan(new ForegroundColorSpan(resources.getColor(R.color.red)), start, end, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        label.setText(styledText);
    }

    // Popup Dialog - 訂車的站牌列表 (the shown direction), picked through onBtnClick_stationID
    private void popupStationList() {
        // Lists sqcStationList through adapterStation, so a tap reaches onBtnClick_stationID. That
        // method sees popupDialog showing and fills the from or to field.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        popupDialog = new Dialog(this, R.style.popupDialog);
        popupDialog.setContentView(R.layout.popup_station_list);
        popupDialog.setCancelable(true);
        WindowManager.LayoutParams params = popupDialog.getWindow().getAttributes();
        params.width = (dm.widthPixels / 20) * 17;
        params.height = (dm.heightPixels / 20) * 15;
        ListView lv = popupDialog.findViewById(R.id.lsStation);
        lv.setAdapter(new adapterStation(this, sqcStationList));
        popupDialog.show();
    }

/* ======================================================================================== Receiver */
    /**
     * 註冊廣播接收器: the stop list and booking answers (POST by broadcast), the booking confirm,
     * the way to Config, and the smart-waiting dialog as on the other screens.
     */
    private void registerBroadcastReceiver() {
        // Registers only when no receiver is held, so repeated onResume calls do not register it
        // twice.
        if (mBroadcastReceiver == null) {
            pLog.e(false, "TainanBus", "registerBroadcastReceiver");
            mBroadcastReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null || intent.getAction() == null) return;
                    pLog.i(false, "TainanBus", "onReceive : " + intent.getAction());

                    // Both POST answers carry the API id and the body as extras and go through
                    // getJsonResult.
                    if (intent.getAction().equals(Cfg.actEstimatedToArrive) || intent.getAction().equals(Cfg.actOrderTaxi)) {
                        String _api = intent.getStringExtra("HTTP_API");
                        String _response = intent.getStringExtra("HTTP_RESPONSE");
                        pLog.i(false, "TainanBus", " [" + _api + "] RESPONSE = " + _response);
                        getJsonResult(_api, _response);
                    } else if (intent.getAction().equals(Cfg.actCallAPI_OrderTaxi)) {
                        // This is the booking confirm dialog's action; the order fields set in
                        // orderTaxi are sent now.
                        sendOrder();
                    } else if (intent.getAction().equals(Cfg.actToSettingPage)) {
                        Intent iIntent = new Intent();
                        iIntent.setClass(RealTimeRoute.this, Config.class);
                        iIntent.putExtras(new Bundle());
                        startActivity(iIntent);
                    } else if (intent.getAction().equals("tainanBus.ShowDialogSmartWaitingComing")) {
                        // 取得廣播傳遞的參數
                        String routeName = intent.getStringExtra("routeName");
                        String stationName = intent.getStringExtra("stationName");
                        String arriveTime = intent.getStringExtra("arriveTime");
                        // The dialog goes to whichever activity is in front, which need not be
                        // this one. Only a MainModule can show it.
                        Activity currentActivity = AppActivityManager.getCurrentActivity();
                        if (currentActivity != null && !currentActivity.isFinishing()) {
                            currentActivity.runOnUiThread(() -> {
                                if (currentActivity instanceof MainModule) {
                                    ((MainModule) currentActivity).showDialogSmartWaitingComing(currentActivity, routeName, stationName, arriveTime);
                                }
                            });
                        } else {
                            pLog.w(false, "TainanBus", "No active Activity, cannot show dialog");
                        }
                    }
                }
            };

            // 註冊廣播接收器
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Cfg.actEstimatedToArrive);
            intentFilter.addAction(Cfg.actOrderTaxi);
            intentFilter.addAction(Cfg.actCallAPI_OrderTaxi);
            intentFilter.addAction(Cfg.actToSettingPage);
            intentFilter.addAction("tainanBus.ShowDialogSmartWaitingComing");
            // From Android 13 the receiver is registered as not exported. Before that, senders
            // need the OWN_BROADCAST permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ApiCompatHelper.registerReceiver(this, mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mBroadcastReceiver, intentFilter, Manifest.permission.OWN_BROADCAST, null);
            }
        }
    }

    /**
     * 取消註冊廣播接收器
     */
    private void unregisterBroadcastReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. Here that exception is logged.
        try {
            if (mBroadcastReceiver != null) {
                unregisterReceiver(mBroadcastReceiver);
                mBroadcastReceiver = null;
            }
        } catch (IllegalArgumentException e) {
            pLog.e(false, "TainanBus", "Receiver not registered or already unregistered: " + e.getMessage());
        }
    }
}
