/*
 * Shows the device's bus arrival alerts as a list and lets the user edit one alert in an overlaid
 * form or delete alerts in edit mode, sending each change to the server. onCreate builds the
 * views, wires the listeners and requests the list as session 4. ApiConnectFinish turns the JSON
 * reply into rows that DataAdapter displays. Tapping a row copies it into the Activity's shared
 * fields (the IDs, times, DayType, Week, WeekStr) and opens the form. Saving uses ModAction "2"
 * and deleting uses "3"; both are sent as session 3, and a successful reply triggers a fresh
 * session-4 load. A broadcast receiver, registered in onResume and removed in onStop, passes an
 * incoming local action on to a dialog on the current MainModule activity.
 */
package tms.tw.governmentcase.TainanBus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tms.share.manager.log_Manager;
import tms.tw.utils.firebase.FireBase;
import tms.tw.utils.pLog;

/**
 * Unqualified members used here but not declared in this class, such as apiConnectModule,
 * language, Token, isOnline, show and TopHeight, are inherited from MainModule.
 */
public class Alert_Arrived extends MainModule {

    /**
     * Null while no receiver is registered. registerBroadcastReceiver creates one only when this
     * is null, and unregisterBroadcastReceiver sets it back to null after a successful unregister,
     * so an onResume/onStop cycle holds at most one registration.
     */
    private BroadcastReceiver mBroadcastReceiver; // 廣播接收器


    /**
     * The fields from here to Alert_Minutes describe the alert being edited or deleted.
     * onItemClick or the delete dialog fills them from a list row, and the OK and delete handlers
     * pass them into the SetAlertURLFromJNI format string.
     */
    String AlertGoBack = "";
    String Alert_GoWeek = "";
    String Alert_StartTime = "";
    String Alert_EndTime = "";
    /**
     * Stays -1 until a row is opened. After that it follows the seek bar, because
     * onProgressChanged overwrites it whenever the progress changes.
     */
    Integer Alert_Minutes = -1;
    /**
     * Filled from the current Calendar in onCreate. mHour and mMinute also seed both time pickers
     * and are overwritten by each pick, so the end-time picker opens at the last start time the
     * user chose.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMinute;

    TextView Alert_RouteName_tv, Alert_StopName_tv, Alert_GoName_tv, Alert_GoWeek_tv, Alert_Minutes_tv,
            Alert_StartTime_tv, Alert_EndTime_tv;
    Button Btn_Alert_Cancel_tv, Btn_Alert_OK_tv;
    ImageView Alert_OpenButton, Alert_IsSetWeekOpenButton;
    LinearLayout ArriveAlertNotice;
    LinearLayout AlertLayout,LL_DayBtns, LL_SetDay;
    /**
     * Index 0 is the Sunday button and index 6 the Saturday button, matching the positions in
     * DayType and the digits "0" to "6" written into WeekStr.
     */
    TextView[] DayBtn = new TextView[7];
    SeekBar MinuteSeekBar;
    RelativeLayout RL_MinuteSeekBar;

    TextView titleTv;
    RelativeLayout ctl_content;
    ProgressBar mProgressBar;
    ListView ListLv;
    /**
     * Created in onCreate but attached to ListLv only when the session-4 reply arrives, so until
     * then the list shows EmptyTv.
     */
    DataAdapter dataAdapter;
    AlertDialog dialog;
    /**
     * AlertEditBtn stays hidden until the list loads. Each tap toggles the row delete icons
     * through isClickEditBtn.
     */
    ImageView SideMenuBtn, AlertEditBtn;
    TextView EmptyTv;
    /**
     * Set to "2" when the form is saved and to "3" when a row is deleted. It is passed as the last
     * argument of the modify URL.
     */
    String ModAction = "";
    // 頁面傳值
    String AlertRouteID = "";
    String AlertStopID = "";
    /**
     * Holds "1" or "0" for the alert's on/off state and is sent as-is in the modify URL.
     */
    String isOpen_string = "";
    String isOpenSetDay_string = "";
    /**
     * When true, getView shows each row's delete button; otherwise the button is invisible.
     */
    boolean isClickEditBtn = false;
    // 是否開啟到站提醒(true:開啟、false:關閉)
    boolean isOpen = true;
    // 是否開啟星期(true:開啟、false:關閉)
    boolean isOpenSetDay = false;
    // 判斷星期的順序
    boolean[] DayType = new boolean[7];
    // 假日(用來判斷星期幾啟動)顯示
    StringBuilder WeekStr = new StringBuilder();
    // 假日(星期幾啟動)取值
    StringBuilder Week = new StringBuilder();
    // 日期按鈕監聽事件
    View.OnClickListener DayBtnsClick = new View.OnClickListener() {
        // A field of the listener object, so it keeps its value between clicks. The listener is
        // attached only to the seven DayBtn views, whose IDs are the ones tested below, so each
        // click sets an index from 0 to 6 before DayType is indexed.
        Integer Select = -1;

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.DayBtn00) {
                Select = 0;
            } else if (v.getId() == R.id.DayBtn01) {
                Select = 1;
            } else if (v.getId() == R.id.DayBtn02) {
                Select = 2;
            } else if (v.getId() == R.id.DayBtn03) {
                Select = 3;
            } else if (v.getId() == R.id.DayBtn04) {
                Select = 4;
            } else if (v.getId() == R.id.DayBtn05) {
                Select = 5;
            } else if (v.getId() == R.id.DayBtn06) {
                Select = 6;
            }
            // Flips the tapped day's selection. The loop below then rebuilds the colours and both
            // strings from DayType alone.
            if (DayType[Select] == true) {
                DayType[Select] = false;
            } else if (DayType[Select] == false) {
                DayType[Select] = true;
            }


            // Both builders are emptied first, so their new contents depend only on the current
            // DayType and not on earlier clicks.
            WeekStr.delete(0, WeekStr.length());
            Week.delete(0, Week.length());


            // Example: with Sunday and Wednesday selected, WeekStr becomes "0|3|" and Week holds
            // the sun01 label followed by the wed01 label. Selected buttons turn black on orange,
            // unselected ones white on blue.
            for (int i = 0; i < DayType.length; i++) {
                if (DayType[i]) {
                    DayBtn[i].setTextColor(Color.BLACK);
                    DayBtn[i].setBackgroundColor(getResources().getColor(R.color.orange));
                    if(i == 0){
                        WeekStr.append("0"+"|");
                        Week.append(getResources().getString(R.string.ArriveAlert_sun01));
                    }else if(i == 1){
                        WeekStr.append("1"+"|");
                        Week.append(getResources().getString(R.string.ArriveAlert_mon01));
                    }else if(i == 2){
                        WeekStr.append("2"+"|");
                        Week.append(getResources().getString(R.string.ArriveAlert_tue01));
                    }else if(i == 3){
                        WeekStr.append("3"+"|");
                        Week.append(getResources().getString(R.string.ArriveAlert_wed01));
                    }else if(i == 4){
                        WeekStr.append("4"+"|");
                        Week.append(getResources().getString(R.string.ArriveAlert_thu01));
                    }else if(i == 5){
                        WeekStr.append("5"+"|");
                        Week.append(getResources().getString(R.string.ArriveAlert_fri01));
                    }else if(i == 6){
                        WeekStr.append("6"+"|");
                        Week.append(getResources().getString(R.string.ArriveAlert_sat01));
                    }
                } else if (!DayType[i]) {
                    DayBtn[i].setTextColor(Color.WHITE);
                    DayBtn[i].setBackgroundColor(getResources().getColor(R.color.blue));
                    if(i == 0 && WeekStr.indexOf("0|")>0){
                        WeekStr = WeekStr.deleteCharAt(WeekStr.indexOf("0|"));
                        Week = Week.deleteCharAt(Week.indexOf(getResources().getString(R.string.ArriveAlert_sun02)));
                    }else if(i == 1 && WeekStr.indexOf("1|")>0){
                        WeekStr = WeekStr.deleteCharAt(WeekStr.indexOf("1|"));
                        Week = Week.deleteCharAt(Week.indexOf(getResources().getString(R.string.ArriveAlert_mon02)));
                    }else if(i == 2 && WeekStr.indexOf("2|")>0){
                        WeekStr = WeekStr.deleteCharAt(WeekStr.indexOf("2|"));
                        Week = Week.deleteCharAt(Week.indexOf(getResources().getString(R.string.ArriveAlert_tue02)));
                    }else if(i == 3 && WeekStr.indexOf("3|")>0){
                        WeekStr = WeekStr.deleteCharAt(WeekStr.indexOf("3|"));
                        Week = Week.deleteCharAt(Week.indexOf(getResources().getString(R.string.ArriveAlert_wed02)));
                    }else if(i == 4 && WeekStr.indexOf("4|")>0){
                        WeekStr = WeekStr.deleteCharAt(WeekStr.indexOf("4|"));
                        Week = Week.deleteCharAt(Week.indexOf(getResources().getString(R.string.ArriveAlert_thu02)));
                    }else if(i == 5 && WeekStr.indexOf("5|")>0){
                        WeekStr = WeekStr.deleteCharAt(WeekStr.indexOf("5|"));
                        Week = Week.deleteCharAt(Week.indexOf(getResources().getString(R.string.ArriveAlert_fri02)));
                    }else if(i == 6 && WeekStr.indexOf("6|")>0){
                        WeekStr = WeekStr.deleteCharAt(WeekStr.indexOf("6|"));
                        Week = Week.deleteCharAt(Week.indexOf(getResources().getString(R.string.ArriveAlert_sat02)));
                    }
                }
            }
            //刪除最後一個字元
            if (Week.length() != 0) {
                Week = Week.delete(Week.length()-1, Week.length());
            }
            Alert_GoWeek_tv.setText(Week);
            // Alert_GoWeek receives the code string, for example "0|3|". The OK handler
            // URL-encodes it when the week switch is on.
            Alert_GoWeek = WeekStr.toString();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: CreateWidget must run before SetEvent because SetEvent attaches
        // listeners to the views that CreateWidget looks up. Offline, EmptyTv shows the network
        // message and this method makes no further request.
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mainlayout);
        CreateWidget();
        SetEvent();

        dataAdapter = new DataAdapter(Alert_Arrived.this);

        final Calendar c = Calendar.getInstance();

        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        mHour = c.get(Calendar.HOUR_OF_DAY);
        mMinute = c.get(Calendar.MINUTE);

        if(isOnline()) {
            // The reply comes back through ApiConnectFinish with session 4, which parses it into
            // list rows.
            apiConnectModule.ConnectGetC(4,
                    String.format(GetAlertURLFromJNI(), GetDeviceUUID(), language), "", ApiConnectModule.Default_Timeout,
                    10002, apiConnectInterFace, false);
        }else{
            EmptyTv.setText(getResources().getString(R.string.NetworkBreak));
        }

    }

    @SuppressWarnings("deprecation")
    private void CreateWidget() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenHeight = dm.heightPixels;
        int eighteenHeight = (int) (screenHeight * 0.09);

        RelativeLayout TopMainLayout = (RelativeLayout) RelativeLayout.inflate(Alert_Arrived.this,
                R.layout.top_menu, null);
        RelativeLayout TopLayout = (RelativeLayout) findViewById(R.id.TopLayout);
        TopLayout.addView(TopMainLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, eighteenHeight));


        ctl_content = (RelativeLayout) RelativeLayout.inflate(this, R.layout.ctl_listview, null);
        RelativeLayout ContentLayout = (RelativeLayout) this.findViewById(R.id.ContentLayout);
        ContentLayout.addView(ctl_content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        AlertLayout = (LinearLayout) LinearLayout.inflate(Alert_Arrived.this,
                R.layout.ctl_arrive_alert, null);
        // The form is added after the list, so it draws on top of it. Rows are opened by switching
        // the visibility of the two layouts.
        RelativeLayout ContentLayout2 = (RelativeLayout) this.findViewById(R.id.ContentLayout);
        ContentLayout2.addView(AlertLayout,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        Alert_RouteName_tv = (TextView) AlertLayout.findViewById(R.id.Alert_RouteName_tv);
        Alert_StopName_tv = (TextView) AlertLayout.findViewById(R.id.Alert_StopName_tv);
        Alert_GoName_tv = (TextView) AlertLayout.findViewById(R.id.Alert_GoName_tv);
        Alert_GoWeek_tv = (TextView) AlertLayout.findViewById(R.id.Alert_GoWeek_tv);
        Alert_Minutes_tv = (TextView) AlertLayout.findViewById(R.id.Alert_Minutes_tv);
        Alert_StartTime_tv = (TextView) AlertLayout.findViewById(R.id.Alert_StartTime_tv);
        Alert_EndTime_tv = (TextView) AlertLayout.findViewById(R.id.Alert_EndTime_tv);
        Btn_Alert_Cancel_tv = (Button) AlertLayout.findViewById(R.id.Btn_Alert_Cancel_tv);
        Btn_Alert_OK_tv = (Button) AlertLayout.findViewById(R.id.Btn_Alert_OK_tv);
        Alert_OpenButton = (ImageView) AlertLayout.findViewById(R.id.Alert_OpenButton);
        Alert_IsSetWeekOpenButton = (ImageView) AlertLayout.findViewById(R.id.Alert_IsSetWeekOpenButton);
        ArriveAlertNotice = (LinearLayout) AlertLayout.findViewById(R.id.ArriveAlertNotice);
        // The notice panel is kept only when language is "cht".
        if (!language.equals("cht")) {
            ArriveAlertNotice.setVisibility(View.GONE);
        }
        // The form starts hidden and is shown only by onItemClick.
        AlertLayout.setVisibility(View.GONE);
        LL_DayBtns = (LinearLayout) AlertLayout.findViewById(R.id.LL_DayBtns);
        LL_SetDay = (LinearLayout) AlertLayout.findViewById(R.id.LL_SetDay);
        DayBtn[0] = (TextView) AlertLayout.findViewById(R.id.DayBtn00);
        DayBtn[1] = (TextView) AlertLayout.findViewById(R.id.DayBtn01);
        DayBtn[2] = (TextView) AlertLayout.findViewById(R.id.DayBtn02);
        DayBtn[3] = (TextView) AlertLayout.findViewById(R.id.DayBtn03);
        DayBtn[4] = (TextView) AlertLayout.findViewById(R.id.DayBtn04);
        DayBtn[5] = (TextView) AlertLayout.findViewById(R.id.DayBtn05);
        DayBtn[6] = (TextView) AlertLayout.findViewById(R.id.DayBtn06);
        MinuteSeekBar = (SeekBar) AlertLayout.findViewById(R.id.MinuteSeekBar);
        RL_MinuteSeekBar = (RelativeLayout) AlertLayout.findViewById(R.id.RL_MinuteSeekBar);



        titleTv = (TextView) findViewById(R.id.TitleTv);
        titleTv.setText(getResources().getString(R.string.ArriveAlertTitle));

        SideMenuBtn = (ImageView) this.findViewById(R.id.menu);
        SetNavMenu();

        ListLv = (ListView) ctl_content.findViewById(R.id.ListLv);
        mProgressBar = (ProgressBar) findViewById(R.id.mProgressBar);
        EmptyTv = (TextView) ctl_content.findViewById(R.id.EmptyTv);
        EmptyTv.setText(getResources().getString(R.string.loading));
        // While the adapter has no rows, ListView shows EmptyTv instead. Its text moves from
        // loading to the network or error message, depending on what happens next.
        ListLv.setEmptyView(EmptyTv);
        AlertEditBtn = (ImageView) this.findViewById(R.id.RightBtnMenu);
        // Kept invisible until a non-empty list arrives, because toggling edit mode needs rows to
        // act on.
        AlertEditBtn.setVisibility(View.INVISIBLE);
        AlertEditBtn.setImageResource(R.drawable.btn_edit);
    }

    /*
     * 在 MainModule 里面的 public void onResume() 執行時
     * 執行更新 GCM 註冊狀態的動作
     */
    @Override
    protected void onResume() {
        // The receiver is registered on every resume; the null check in registerBroadcastReceiver
        // makes repeated calls harmless.
        super.onResume();

        registerBroadcastReceiver(); // 註冊廣播接收器
        // 如果 GCM 要更新啟動狀態，則執行更新
        if (isOnline() && log_Manager.getIntance(this) != null
                && "0".equals(log_Manager.getIntance(this).getString("GcmUpdata"))
                && !TextUtils.isEmpty(Token)) {
            setGcmStatus(log_Manager.getIntance(this).getGcmSettingString("Gcm_Status"));
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        // Unregistering here, paired with registering in onResume, limits broadcast handling to
        // the visible period of this screen.
        unregisterBroadcastReceiver(); // 取消註冊廣播接收器
        super.onStop();
    }

    /**
     * Attaches every click, time and seek-bar listener. It must run after CreateWidget, since it
     * dereferences the views that CreateWidget assigns.
     */
    private void SetEvent() {
        SideMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchDrawer();
            }
        });

        AlertEditBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the analytics event on each tap, in both directions.
                FireBase.logEvent(true, FireBase.ArrivalAlarm_Edit);
                if (!isClickEditBtn) {
                    isClickEditBtn = true;
                    AlertEditBtn.setImageResource(R.drawable.btn_edit_ok);
                    // Redrawing the rows is what makes getView show or hide the delete buttons for
                    // the new isClickEditBtn value.
                    dataAdapter.UpDate();
                } else {
                    isClickEditBtn = false;
                    AlertEditBtn.setImageResource(R.drawable.btn_edit);
                    dataAdapter.UpDate();
                }

            }
        });

        /*
         * 日期按鈕監聯事件
         */
        for (TextView dayBtn : DayBtn) {
            dayBtn.setOnClickListener(DayBtnsClick);
        }

        // Opens the day-button panel and hides the seek bar. It empties WeekStr and Week but
        // leaves DayType as it is, so the next day click rebuilds both strings from the current
        // selection.
        Alert_GoWeek_tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                LL_DayBtns.setVisibility(View.VISIBLE);
                RL_MinuteSeekBar.setVisibility(View.GONE);
                WeekStr.delete(0, WeekStr.length());
                Week.delete(0, Week.length());
            }
        });
        /*
         * 按鈕
         */
        Alert_OpenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LL_DayBtns.setVisibility(View.GONE);
                RL_MinuteSeekBar.setVisibility(View.GONE);
                if (!isOpen) {
                    isOpen = true;
                    isOpen_string = "1";
                    Alert_OpenButton.setImageResource(R.drawable.alert_open);
                } else if (isOpen) {
                    isOpen = false;
                    isOpen_string = "0";
                    Alert_OpenButton.setImageResource(R.drawable.alert_close);
                }
            }
        });



        /*
         * 編輯Alert事件
         */
        Alert_Minutes_tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LL_DayBtns.setVisibility(View.GONE);
                RL_MinuteSeekBar.setVisibility(View.VISIBLE);
            }
        });
        // Opens a 24-hour picker at mHour:mMinute. On confirm it stores a zero-padded "HH:mm"
        // text; for example, 7 and 5 become "07:05".
        Alert_StartTime_tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LL_DayBtns.setVisibility(View.GONE);
                RL_MinuteSeekBar.setVisibility(View.GONE);
                new TimePickerDialog(Alert_Arrived.this, new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        mHour = hourOfDay;
                        mMinute = minute;
                        StringBuilder sb = new StringBuilder();
                        sb.append(format(mHour)).append(":").append(format(mMinute));
                        Alert_StartTime_tv.setText(sb);
                        Alert_StartTime = sb.toString();

                    }
                }, mHour, mMinute, true).show();
                LL_DayBtns.setVisibility(View.GONE);
                RL_MinuteSeekBar.setVisibility(View.GONE);
            }
        });
        // Works like the start-time picker and shares mHour and mMinute with it.
        Alert_EndTime_tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LL_DayBtns.setVisibility(View.GONE);
                RL_MinuteSeekBar.setVisibility(View.GONE);
                new TimePickerDialog(Alert_Arrived.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        mHour = hourOfDay;
                        mMinute = minute;
                        StringBuilder sb = new StringBuilder();
                        sb.append(format(mHour)).append(":").append(format(mMinute));
                        Alert_EndTime_tv.setText(sb);
                        Alert_EndTime = sb.toString();

                    }
                }, mHour, mMinute, true).show();
                LL_DayBtns.setVisibility(View.GONE);
                RL_MinuteSeekBar.setVisibility(View.GONE);
            }
        });

        // Btn_Alert_Cancel_tv監聽事件
        Btn_Alert_Cancel_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertLayout.setVisibility(View.GONE);
                ctl_content.setVisibility(View.VISIBLE);
                AlertEditBtn.setVisibility(View.VISIBLE);
                LL_DayBtns.setVisibility(View.GONE);
                RL_MinuteSeekBar.setVisibility(View.GONE);
                titleTv.setText(getResources().getString(R.string.ArriveAlertTitle));
                DayType[0] = false;
                DayType[1] = false;
                DayType[2] = false;
                DayType[3] = false;
                DayType[4] = false;
                DayType[5] = false;
                DayType[6] = false;

            }
        });

        // isOpenSetDay decides whether the OK handler requires and sends Alert_GoWeek or sends an
        // empty week argument. LL_SetDay is shown only while the switch is on.
        Alert_IsSetWeekOpenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LL_DayBtns.setVisibility(View.GONE);
                RL_MinuteSeekBar.setVisibility(View.GONE);
                if (!isOpenSetDay) {
                    isOpenSetDay = true;
                    isOpenSetDay_string = "1";
                    Alert_IsSetWeekOpenButton.setImageResource(R.drawable.alert_open);
                    LL_SetDay.setVisibility(View.VISIBLE);
                } else if (isOpenSetDay) {
                    isOpenSetDay = false;
                    isOpenSetDay_string = "0";
                    Alert_IsSetWeekOpenButton.setImageResource(R.drawable.alert_close);
                    LL_SetDay.setVisibility(View.GONE);
                }
            }
        });

        // Btn_Alert_OK_tv監聽事件
        Btn_Alert_OK_tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String ModifyAlertTXT = "";
                if (Alert_StartTime_tv.getText().toString().contentEquals("")) {
                    show(getResources().getString(R.string.NotSetStm));
                    return;
                }
                if (Alert_EndTime_tv.getText().toString().contentEquals("")) {
                    show(getResources().getString(R.string.NotSetEtm));
                    return;
                }

                for (TextView btn : DayBtn) {
                    btn.setClickable(true);
                }



                if (isOnline()) {
                    // "2" is the ModAction value used for saving from the form; the delete dialog
                    // uses "3".
                    ModAction = "2";

                    if (isOpenSetDay == true) {
                        if (Alert_GoWeek_tv.getText().toString().contentEquals("")) {
                            show(getResources().getString(R.string.NotSetWeek));
                            return;
                        } else {
                            show(getResources().getString(R.string.Uploading));
                            // The eleven arguments fill the format string returned by
                            // SetAlertURLFromJNI in order. The single-argument URLEncoder.encode
                            // uses the platform default charset and turns "07:05" into "07%3A05".
                            ModifyAlertTXT = String.format(SetAlertURLFromJNI(), Token, GetDeviceUUID(), AlertRouteID,
                                    AlertStopID, AlertGoBack, URLEncoder.encode(Alert_StartTime), URLEncoder.encode(Alert_EndTime),
                                    Alert_Minutes, isOpen_string, URLEncoder.encode(Alert_GoWeek), ModAction);
                        }
                    } else if (isOpenSetDay == false) {
                        show(getResources().getString(R.string.Uploading));
                        ModifyAlertTXT = String.format(SetAlertURLFromJNI(), Token, GetDeviceUUID(), AlertRouteID,
                                AlertStopID, AlertGoBack, URLEncoder.encode(Alert_StartTime), URLEncoder.encode(Alert_EndTime),
                                Alert_Minutes, isOpen_string, "", ModAction);
                    }

                    // Session 3 routes the reply to the upload branch of ApiConnectFinish, which
                    // reloads the list afterwards.
                    apiConnectModule.ConnectGetC(3, ModifyAlertTXT, "", ApiConnectModule.Default_Timeout,
                            10003, apiConnectInterFace, false);
                }
                WeekStr.delete(0, WeekStr.length());
                Week.delete(0, Week.length());

                LL_DayBtns.setVisibility(View.GONE);
                RL_MinuteSeekBar.setVisibility(View.GONE);
            }
        });

        MinuteSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // This also fires for the programmatic setProgress in onItemClick, because fromUser is
            // not checked. Opening a row therefore sets Alert_Minutes to the row's value again and
            // updates the label.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Alert_Minutes = seekBar.getProgress();
                Alert_Minutes_tv.setText(String.format(progress + getResources().getString(R.string.ArriveAlert_min)));
            }
        });


    }

    /**
     * Left-pads single-digit values with "0", so 5 becomes "05" while 12 stays "12". The pickers
     * supply hours 0 to 23 and minutes 0 to 59.
     */
    private String format(int x) {
        String s = "" + x;
        if (s.length() == 1)
            s = "0" + s;
        return s;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (iBeaconMonitorService.web_check && suspensionButton != null) {
                suspensionButton.cancelClick();
                return true;
            }
            if (AlertLayout.getVisibility() == View.VISIBLE) {
                AlertLayout.setVisibility(View.GONE);
                // Resets every day button to the unselected colours. DayType itself is left alone;
                // onItemClick clears it before the next row is shown.
                for (TextView btn : DayBtn) {
                    btn.setTextColor(Color.WHITE);
                    btn.setBackgroundColor(getResources().getColor(R.color.blue));
                }
                LL_DayBtns.setVisibility(View.GONE);
                RL_MinuteSeekBar.setVisibility(View.GONE);

                WeekStr.delete(0, WeekStr.length());
                Week.delete(0, Week.length());
                AlertLayout.setVisibility(View.INVISIBLE);
                ctl_content.setVisibility(View.VISIBLE);
                AlertEditBtn.setVisibility(View.VISIBLE);
                return true;
            } else {

                System.gc();
                Alert_Arrived.this.finish();
            }
        }
        // Reached for keys other than Back and after finish(), so the superclass still sees those
        // events.
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Parses a day string such as "0|3|". split drops the trailing empty piece, leaving {"0","3"};
     * the sun02 and wed02 labels are then appended to a new Week object, and DayType[0] and
     * DayType[3] are set. DayType entries are only ever set to true here, never cleared, so
     * callers reset or save DayType themselves. An empty string yields {""}, which adds nothing,
     * and unknown pieces are ignored.
     */
    public void ExplanWeek(String Alert_GoWeek){
        Week =  new StringBuilder();
        String week = Alert_GoWeek;
        String CutStr[] = week.split("\\|");

        for(int i=0;i<CutStr.length;i++){
            if (CutStr[i].compareTo("0")==0) {
                //星期日
                Week.append(getResources().getString(R.string.ArriveAlert_sun02));
                DayType[0] = true;
            }else if (CutStr[i].compareTo("1")==0) {
                //星期一
                Week.append(getResources().getString(R.string.ArriveAlert_mon02));
                DayType[1] = true;
            }else if (CutStr[i].compareTo("2")==0) {
                //星期二
                Week.append(getResources().getString(R.string.ArriveAlert_tue02));
                DayType[2] = true;
            }else if (CutStr[i].compareTo("3")==0) {
                //星期三
                Week.append(getResources().getString(R.string.ArriveAlert_wed02));
                DayType[3] = true;
            }else if (CutStr[i].compareTo("4")==0) {
                //星期四
                Week.append(getResources().getString(R.string.ArriveAlert_thu02));
                DayType[4] = true;
            }else if (CutStr[i].compareTo("5")==0) {
                //星期五
                Week.append(getResources().getString(R.string.ArriveAlert_fri02));
                DayType[5] = true;
            }else if (CutStr[i].compareTo("6")==0) {
                //星期六
                Week.append(getResources().getString(R.string.ArriveAlert_sat02));
                DayType[6] = true;
            }
        }
    }
    /**
     * Shows a one-button notice dialog whose button only dismisses it.
     */
    private void Nodata() {
        AlertDialog.Builder RemindDialog = new AlertDialog.Builder(Alert_Arrived.this);
        String title = String.format(getResources().getString(R.string.RemindTitle));
        String msg = String.format(getResources().getString(R.string.RemindMsg));
        RemindDialog.setTitle(title);
        RemindDialog.setMessage(msg);
        RemindDialog.setNegativeButton(getResources().getString(R.string.determine),
                new DialogInterface.OnClickListener() {
                    // 若選NO
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        RemindDialog.show();
    }

    /*
     * 須覆寫使用api後當連線完成後，執行的動作
     *
     * Session : 代表第幾筆Url，Response_J : return Json , Response_S : return String,
     * Response_Status : status message reference 常數參數
     */
    @Override
    public void ApiConnectFinish(int session, ApiResponseData apiData) {
        ArrayList<HashMap<Integer, Object>> Datainfos = new ArrayList<HashMap<Integer, Object>>();

        if (session == 4) {
            // Rows are built only for a "Success" status with a non-empty JSON array.
            if (apiData.Response_Status.equals("Success") && apiData.Response_J.length() != 0) {
                JSONArray const_array = apiData.Response_J;


                try {
                    for (int i = 0; i < const_array.length(); ++i) {
                        // 每筆資料 parse to json 格式

                        JSONObject json = const_array.getJSONObject(i);

                        // Each object must have all twelve keys. A missing key throws
                        // JSONException, which ends the loop; rows parsed before the failing
                        // object are kept.
                        String PathId, PathName, StopId, StopName, GoBack, Stime, Etime, Btime, isOpen, Days, Dest, Dept;
                        PathId = json.getString("PathId");
                        PathName = json.getString("PathName");
                        StopId = json.getString("StopId");
                        StopName = json.getString("StopName");
                        GoBack = json.getString("GoBack");
                        Stime = json.getString("Stime");
                        Etime = json.getString("Etime");
                        Btime = json.getString("Btime");
                        isOpen = json.getString("isOpen");
                        Days = json.getString("Days");
                        Dept = json.getString("Dept");
                        Dest = json.getString("Dest");

                        // create item
                        HashMap<Integer, Object> item = new HashMap<Integer, Object>();
                        // Key order used everywhere else: 0 PathId, 1 PathName, 2 StopId, 3
                        // StopName, 4 GoBack, 5 Stime, 6 Etime, 7 Btime, 8 isOpen, 9 Days, 10
                        // Dest, 11 Dept. Note that Dest is stored before Dept even though Dept is
                        // read first.
                        item.put(0, PathId);
                        item.put(1, PathName);
                        item.put(2, StopId);
                        item.put(3, StopName);
                        item.put(4, GoBack);
                        item.put(5, Stime);
                        item.put(6, Etime);
                        item.put(7, Btime);
                        item.put(8, isOpen);
                        item.put(9, Days);
                        item.put(10, Dest);
                        item.put(11, Dept);
                        Datainfos.add(item);
                    }
                } catch (JSONException e) {
                }

                dataAdapter.OneDatainfos = Datainfos;
                AlertEditBtn.setVisibility(View.VISIBLE);

                // The adapter is set again on each load, and it also serves as the item-click
                // handler.
                ListLv.setAdapter(dataAdapter);
                ListLv.setOnItemClickListener(dataAdapter);
            } else if (apiData.Response_Status.contentEquals("err02") || apiData.Response_Status.contentEquals("err03") || Datainfos.isEmpty()) {
                dataAdapter.OneDatainfos = Datainfos;
                AlertEditBtn.setVisibility(View.INVISIBLE);
                ListLv.setAdapter(dataAdapter);
                ListLv.setOnItemClickListener(dataAdapter);
                dataAdapter.UpDate();
                EmptyTv.setText(getResources().getString(R.string.ArriveAlertErr));
                // Any exception raised while building or showing the notice dialog is ignored, so
                // the empty list still stays on screen.
                try {
                    Nodata();
                } catch (Exception e) {
                }
            }
        } else if (session == 3) {
            // Only a "Success" status with a non-empty string reply is acted on; other replies
            // leave the screen unchanged.
            if (apiData.Response_Status.equals("Success") && apiData.Response_S.length() != 0) {
                // "1" counts as an accepted upload and closes the form. Any other text shows a
                // failure message and leaves the form open.
                if (apiData.Response_S.contentEquals("1")) {
                    show(getResources().getString(R.string.UploadSuccess));
                    AlertLayout.setVisibility(View.GONE);
                    ctl_content.setVisibility(View.VISIBLE);
                } else {
                    show(getResources().getString(R.string.UploadFailure));
                }
                // The list is reloaded after every handled upload reply. The session-4 reply then
                // shows the edit button again if rows come back.
                apiConnectModule.ConnectGetC(4,
                        String.format(GetAlertURLFromJNI(), GetDeviceUUID(), language), "",
                        ApiConnectModule.Default_Timeout,
                        10002, apiConnectInterFace, false);
            }
        }
    }

    /**
     * Renders the parsed alert rows and handles row taps. It reads and writes the enclosing
     * Activity's shared fields, including DayType, Week and the Alert_* values.
     */
    public class DataAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        // 畫面與資料整合
        ArrayList<HashMap<Integer, Object>> OneDatainfos = new ArrayList<HashMap<Integer, Object>>();
        /**
         * Updated to each position as getView runs. Each new delete listener copies it at
         * creation, so that listener keeps its own row index.
         */
        int Select = -1;

        Context ctx;

        public DataAdapter(Context context) {
            ctx = context;
        }

        @Override
        public int getCount() {
            return OneDatainfos.size();
        }

        @Override
        public Object getItem(int position) {
            return OneDatainfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when one is given; a newly inflated row gets TopHeight as its minimum
         * height. Every call attaches a new delete listener for the current position.
         */
        @Override
        public View getView(int selectIndex, View convertView, ViewGroup parent) {
            LinearLayout OneItem;
            if (convertView == null) {
                OneItem = (LinearLayout) LinearLayout.inflate(ctx, R.layout.item_stop_alert, null);
                OneItem.setMinimumHeight(TopHeight);
            } else {
                OneItem = (LinearLayout) convertView;
            }
            TextView tv_Alert_RouteName = (TextView) OneItem.findViewById(R.id.tv_Alert_RouteName);
            TextView tv_Alert_StopName = (TextView) OneItem.findViewById(R.id.tv_Alert_StopName);
            TextView tv_Alert_GoName = (TextView) OneItem.findViewById(R.id.tv_Alert_GoName);
            TextView tv_Alert_GoTime = (TextView) OneItem.findViewById(R.id.tv_Alert_GoTime);
            TextView tv_Alert_Week = (TextView) OneItem.findViewById(R.id.tv_Alert_Week);
            RelativeLayout img_Alert_delete = (RelativeLayout) OneItem.findViewById(R.id.img_Alert_delete);
            TextView tv_Alert_minutes = (TextView) OneItem.findViewById(R.id.tv_Alert_minutes);

            HashMap<Integer, Object> Objcet = OneDatainfos.get(selectIndex);
            String PathNamex = (String) Objcet.get(1);
            String StopNamey = (String) Objcet.get(3);
            String Stimez = (String) Objcet.get(5);
            String Etimez = (String) Objcet.get(6);
            String Btimez = (String) Objcet.get(7);
            // The isOpen value under key 8 must be numeric, otherwise parseInt throws
            // NumberFormatException.
            Integer Ischeck = Integer.parseInt(Objcet.get(8).toString());
            String Daysx = (String) Objcet.get(9);
            // ExplanWeek marks DayType entries as a side effect, so the form's current selection
            // is saved and restored around it. Week is not restored and afterwards holds this
            // row's labels.
            boolean[] savedDayType = DayType.clone();
            ExplanWeek(Daysx);
            DayType = savedDayType;
            // For "jp" the destination comes before the label; for other languages the label comes
            // first.
            if (language.equals("jp")) {
                tv_Alert_GoName.setText((String) Objcet.get(10) + getResources().getString(R.string.ArriveAlert_go));
            } else {
                tv_Alert_GoName.setText(getResources().getString(R.string.ArriveAlert_go) + (String) Objcet.get(10));
            }

            tv_Alert_RouteName.setText(PathNamex);
            tv_Alert_StopName.setText(StopNamey);
            // Only an isOpen of 1 shows the Btime minutes; any other value shows the closed text.
            if (Ischeck == 1) {
                tv_Alert_minutes
                        .setText(getResources().getString(R.string.ArrivalStation) + (Btimez)
                                + getResources().getString(R.string.AlertTime_min));
            } else {
                tv_Alert_minutes.setText(getResources().getString(R.string.AlertClose));
            }


            tv_Alert_GoTime.setText(getResources().getString(R.string.AlertTime) + Stimez + " - " + Etimez);
            // Trims the last character of the joined labels, as the day-button handler does.
            if (Week.length() != 0) {
                Week = Week.delete(Week.length() - 1, Week.length());
            }
            // An empty Days value shows the OnlyOne label instead of weekday names.
            if (!Daysx.contentEquals("")){
                tv_Alert_Week.setText(getResources().getString(R.string.AlertFrequency) + Week);
            }else {
                tv_Alert_Week.setText(getResources().getString(R.string.AlertFrequency)+getResources().getString(R.string.OnlyOne));
            }

            if (isClickEditBtn == false) {
                img_Alert_delete.setVisibility(View.INVISIBLE);
            } else {
                img_Alert_delete.setVisibility(View.VISIBLE);
            }

            Select = selectIndex; // 將更新前的索引 selectIndex 指定給 isSelect

            img_Alert_delete.setTag(selectIndex);
            img_Alert_delete.setOnClickListener(new View.OnClickListener() {
                // Copies the adapter's Select when the listener is created, so later getView calls
                // for other rows do not change which row this button deletes.
                int isSelect = Select;

                @SuppressWarnings("static-access")
                @Override
                public void onClick(View v) {
                    HashMap<Integer, Object> Object = OneDatainfos.get(isSelect);
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
                    alertDialog.setTitle(getResources().getString(R.string.delete));
                    // The confirmation text names the row as PathName-StopName.
                    alertDialog.setMessage(getResources().getString(R.string.DialogMsg) + " "
                            + Object.get(1).toString() + "-" + Object.get(3).toString() + "?");
                    alertDialog.setPositiveButton(getResources().getString(R.string.delete),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String ModifyAlertTXT = "";
                                    // The row's values are copied into the Activity's shared
                                    // fields, so the fields hold the deleted row's data after the
                                    // dialog closes.
                                    AlertRouteID = OneDatainfos.get(isSelect).get(0).toString();
                                    AlertStopID = OneDatainfos.get(isSelect).get(2).toString();
                                    AlertGoBack = OneDatainfos.get(isSelect).get(4).toString();
                                    Alert_StartTime = OneDatainfos.get(isSelect).get(5).toString();
                                    Alert_EndTime = OneDatainfos.get(isSelect).get(6).toString();
                                    Alert_Minutes = Integer.valueOf(OneDatainfos.get(isSelect).get(7).toString());
                                    Alert_GoWeek = OneDatainfos.get(isSelect).get(9).toString();
                                    isOpen_string = OneDatainfos.get(isSelect).get(8).toString();
                                    ModAction = "3";

                                    // This sets the Activity-wide isOpenSetDay flag as well, so
                                    // the form's week switch state changes too.
                                    if (Alert_GoWeek.contentEquals("")){
                                        isOpenSetDay = true;
                                    }else if (!Alert_GoWeek.contentEquals("")) {
                                        isOpenSetDay = false;
                                    }

                                    if (isOpenSetDay == true) {

                                        ModifyAlertTXT = String.format(SetAlertURLFromJNI(), Token, GetDeviceUUID(), AlertRouteID,
                                                AlertStopID, AlertGoBack, URLEncoder.encode(Alert_StartTime), URLEncoder.encode(Alert_EndTime),
                                                Alert_Minutes, isOpen_string, URLEncoder.encode(Alert_GoWeek), ModAction);
                                    } else if (isOpenSetDay == false) {
                                        ModifyAlertTXT = String.format(SetAlertURLFromJNI(), Token, GetDeviceUUID(), AlertRouteID,
                                                AlertStopID, AlertGoBack, URLEncoder.encode(Alert_StartTime), URLEncoder.encode(Alert_EndTime),
                                                Alert_Minutes, isOpen_string, "", ModAction);
                                    }
                                    // Sent as session 3, so a successful reply reloads the list.
                                    // UpDate redraws right away, but the rows stay the same until
                                    // that reload arrives.
                                    apiConnectModule.ConnectGetC(3, ModifyAlertTXT, "", ApiConnectModule.Default_Timeout,
                                            10003, apiConnectInterFace, false);
                                    UpDate();

                                }
                            });
                    // no button
                    alertDialog.setNegativeButton(getResources().getString(R.string.back),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            });

                    alertDialog.show();
                }
            });

            return OneItem;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String Dest = OneDatainfos.get(position).get(10).toString();

            AlertRouteID = OneDatainfos.get(position).get(0).toString();
            String Navigation = OneDatainfos.get(position).get(1).toString();
            AlertStopID = OneDatainfos.get(position).get(2).toString();
            String StopName = OneDatainfos.get(position).get(3).toString();
            AlertGoBack = OneDatainfos.get(position).get(4).toString();
            Alert_StartTime = OneDatainfos.get(position).get(5).toString();
            Alert_EndTime = OneDatainfos.get(position).get(6).toString();
            // Btime under key 7 is used as the minutes value and must be numeric, otherwise
            // valueOf throws NumberFormatException.
            Alert_Minutes = Integer.valueOf(OneDatainfos.get(position).get(7).toString());

            Integer isOPEN = Integer.parseInt(OneDatainfos.get(position).get(8).toString());
            // Values other than 0 or 1 leave isOpen, the switch icon and isOpen_string as the
            // previous row left them.
            if (isOPEN == 0) {
                isOpen = false;
                Alert_OpenButton.setImageResource(R.drawable.alert_close);
                isOpen_string = OneDatainfos.get(position).get(8).toString();
            } else if (isOPEN == 1) {
                isOpen = true;
                Alert_OpenButton.setImageResource(R.drawable.alert_open);
                isOpen_string = OneDatainfos.get(position).get(8).toString();
            }
            // Triggers onProgressChanged, which writes the same value back into Alert_Minutes.
            MinuteSeekBar.setProgress(Alert_Minutes);
            Alert_GoWeek = OneDatainfos.get(position).get(9).toString();
            //回復初始時間
            DayType[0] = false;
            DayType[1] = false;
            DayType[2] = false;
            DayType[3] = false;
            DayType[4] = false;
            DayType[5] = false;
            DayType[6] = false;
            ExplanWeek(Alert_GoWeek);

            AlertLayout.setVisibility(View.VISIBLE);
            ctl_content.setVisibility(View.INVISIBLE);
            titleTv.setText(getResources().getString(R.string.ArriveAlertTitle));
            Alert_RouteName_tv.setText(getResources().getString(R.string.ArriveAlert_route) + Navigation);
            Alert_StopName_tv.setText(getResources().getString(R.string.ArriveAlert_stop) + StopName);
            if (language.equals("jp")) {

                Alert_GoName_tv.setText(Dest + getResources().getString(R.string.ArriveAlert_go));
            } else {

                Alert_GoName_tv.setText(getResources().getString(R.string.ArriveAlert_go) + Dest);
            }
            // The week switch is on exactly when the row has a non-empty Days value.
            if (Alert_GoWeek.contentEquals("")){
                isOpenSetDay = false;
            }else if (!Alert_GoWeek.contentEquals("")) {
                isOpenSetDay = true;
            }
            if (isOpenSetDay == true) {
                if (Week.length() != 0) {
                    Week = Week.delete(Week.length() - 1, Week.length());
                }
                isOpenSetDay_string = "0";
                Alert_IsSetWeekOpenButton.setImageResource(R.drawable.alert_open);
                Alert_GoWeek_tv.setText(Week);
                LL_SetDay.setVisibility(View.VISIBLE);
            } else if (isOpenSetDay == false) {
                isOpenSetDay_string = "1";
                LL_SetDay.setVisibility(View.GONE);
                Alert_IsSetWeekOpenButton.setImageResource(R.drawable.alert_close);
                Alert_GoWeek_tv.setText("");
            }
            Alert_Minutes_tv.setText(Alert_Minutes + getResources().getString(R.string.ArriveAlert_min));
            Alert_StartTime_tv.setText(Alert_StartTime);
            Alert_EndTime_tv.setText(Alert_EndTime);

            //顯示星期幾
            for (int i = 0; i < DayType.length; i++) {
                if (DayType[i]) {
                    DayBtn[i].setTextColor(Color.BLACK);
                    DayBtn[i].setBackgroundColor(getResources().getColor(R.color.orange));
                    if(i == 0){
                        WeekStr.append("0"+"|");
                        Week.append(getResources().getString(R.string.ArriveAlert_sun02));
                    }else if(i == 1){
                        WeekStr.append("1"+"|");
                        Week.append(getResources().getString(R.string.ArriveAlert_mon02));
                    }else if(i == 2){
                        WeekStr.append("2"+"|");
                        Week.append(getResources().getString(R.string.ArriveAlert_tue02));
                    }else if(i == 3){
                        WeekStr.append("3"+"|");
                        Week.append(getResources().getString(R.string.ArriveAlert_wed02));
                    }else if(i == 4){
                        WeekStr.append("4"+"|");
                        Week.append(getResources().getString(R.string.ArriveAlert_thu02));
                    }else if(i == 5){
                        WeekStr.append("5"+"|");
                        Week.append(getResources().getString(R.string.ArriveAlert_fri02));
                    }else if(i == 6){
                        WeekStr.append("6"+"|");
                        Week.append(getResources().getString(R.string.ArriveAlert_sat02));
                    }
                } else if (!DayType[i]) {
                    DayBtn[i].setTextColor(Color.WHITE);
                    DayBtn[i].setBackgroundColor(getResources().getColor(R.color.blue));
                    if(i == 0 && Alert_GoWeek.indexOf("0|")>0){
                        WeekStr = WeekStr.deleteCharAt(WeekStr.indexOf("0|"));
                        Week = Week.deleteCharAt(Week.indexOf(getResources().getString(R.string.ArriveAlert_sun02)));
                    }else if(i == 1 && Alert_GoWeek.indexOf("1|")>0){
                        WeekStr = WeekStr.deleteCharAt(WeekStr.indexOf("1|"));
                        Week = Week.deleteCharAt(Week.indexOf(getResources().getString(R.string.ArriveAlert_mon02)));
                    }else if(i == 2 && Alert_GoWeek.indexOf("2|")>0){
                        WeekStr = WeekStr.deleteCharAt(WeekStr.indexOf("2|"));
                        Week = Week.deleteCharAt(Week.indexOf(getResources().getString(R.string.ArriveAlert_tue02)));
                    }else if(i == 3 && Alert_GoWeek.indexOf("3|")>0){
                        WeekStr = WeekStr.deleteCharAt(WeekStr.indexOf("3|"));
                        Week = Week.deleteCharAt(Week.indexOf(getResources().getString(R.string.ArriveAlert_wed02)));
                    }else if(i == 4 && Alert_GoWeek.indexOf("4|")>0){
                        WeekStr = WeekStr.deleteCharAt(WeekStr.indexOf("4|"));
                        Week = Week.deleteCharAt(Week.indexOf(getResources().getString(R.string.ArriveAlert_thu02)));
                    }else if(i == 5 && Alert_GoWeek.indexOf("5|")>0){
                        WeekStr = WeekStr.deleteCharAt(WeekStr.indexOf("5|"));
                        Week = Week.deleteCharAt(Week.indexOf(getResources().getString(R.string.ArriveAlert_fri02)));
                    }else if(i == 6 && Alert_GoWeek.indexOf("6|")>0){
                        WeekStr = WeekStr.deleteCharAt(WeekStr.indexOf("6|"));
                        Week = Week.deleteCharAt(Week.indexOf(getResources().getString(R.string.ArriveAlert_sat02)));
                    }

                }
            }

            // Hidden while the form is open; Cancel and the Back handler show it again.
            AlertEditBtn.setVisibility(View.INVISIBLE);
        }

        /**
         * notifyDataSetChanged makes the ListView call getView again, so delete-button visibility
         * and row text follow the current state.
         */
        public void UpDate() {
            notifyDataSetChanged();
        }
    }


    /**
     * 新增廣播接收器以接收到站提醒&啟動倒數計時 (dialog)
     */
    private void registerBroadcastReceiver() {
        if (mBroadcastReceiver == null) {
            pLog.e(false,"TainanBus", "registerBroadcastReceiver");
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    pLog.i(false, "TainanBus", "onReceive : " + intent.getAction().toString());
                    if (intent != null && intent.getAction().equals("tainanBus.ShowDialogSmartWaitingComing")) {
                        String routeName = intent.getStringExtra("routeName");
                        String stationName = intent.getStringExtra("stationName");
                        String arriveTime = intent.getStringExtra("arriveTime");

                        // 確保在 UI 線程顯示對話框
                        Activity activity = AppActivityManager.getCurrentActivity();
                        if (activity != null && !activity.isFinishing()) {
                            activity.runOnUiThread(() -> {
                                if (activity instanceof MainModule) {
                                    ((MainModule) activity).showDialogSmartWaitingComing(activity, routeName, stationName, arriveTime);
                                }
                            });
                        } else {
                            pLog.w(false,"TainanBus", "No active Activity, cannot show dialog");
                        }
                    }
                }
            };
            // 註冊廣播接收器
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("tainanBus.ShowDialogSmartWaitingComing");
            // 修改註冊廣播接收器，確保在 Android 13+ 上指定正確的標誌
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED); // 指定為 NOT_EXPORTED，僅接收本 App 的廣播
            } else {
                registerReceiver(mBroadcastReceiver, intentFilter);
            }

        }
    }

    /**
     * 取消註冊廣播接收器
     */
    private void unregisterBroadcastReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. That case is logged instead of crashing onStop, and the field is cleared
        // only after a successful unregister.
        try {
            if (mBroadcastReceiver != null) {
                unregisterReceiver(mBroadcastReceiver);
                mBroadcastReceiver = null;
            }
        } catch (IllegalArgumentException e) {
            pLog.e(false,"TainanBus", "Receiver not registered or already unregistered: " + e.getMessage());
        }
    }



}
