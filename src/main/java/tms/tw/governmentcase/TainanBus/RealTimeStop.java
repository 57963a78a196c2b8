/*
 * Shows the routes that stop at one bus stop, each with its estimated arrival, and re-requests
 * them from a remote API every ten seconds while the screen is visible and online. onCreate reads
 * the stop id and name from the intent, builds the layout and wires the menu and refresh buttons.
 * onResume starts the one-second ticker UpDateRunnable and sends the first request with id 9.
 * ApiConnectFinish parses the JSON reply into integer-keyed maps, hands them to ArrivalAdapter and
 * attaches the adapter to the list once the first non-empty result arrives. The shared Timer
 * counter and the handler queue tie the ticker, the manual refresh and the lifecycle methods
 * together, while a broadcast receiver forwards arrival alerts to the foreground activity.
 */
package tms.tw.governmentcase.TainanBus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tms.tw.utils.firebase.FireBase;
import tms.tw.utils.pLog;

/*路線停靠站點列表*/
public class RealTimeStop extends MainModule {
    TextView titleTv, UpDateTv, EmptyTv, title_bus;
    ImageView SideMenuBtn, Btn_refresh_time;
    /**
     * Both start empty; onCreate overwrites them from the intent extras, or with placeholder
     * literals when there are none.
     */
    String StopName = "", StopId = "";
    ProgressBar mProgressBar;
    ListView ListLv;
    /**
     * Seconds since the last request. UpDateRunnable adds one per tick and fires a new request
     * when it reaches 10; the manual refresh and the automatic request both reset it to 0.
     */
    int Timer = 0;
    ArrivalAdapter StoparrivalAdapter;
    /**
     * One map per route from the latest reply, keyed 0 to 12 in the order ApiConnectFinish fills
     * them; getView reads keys 1, 5, 6, 7, 11 and 12.
     */
    ArrayList<HashMap<Integer, Object>> Stopinfos = new ArrayList<>();
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Built while the activity is constructed on the main thread, so the runnables posted to it
     * run on the UI thread and may update views.
     */
    Handler handler = new Handler();
    AlertDialog dialog;
    /**
     * Stays true until the first non-empty result attaches the adapter to ListLv; later results
     * only notify the adapter.
     */
    boolean isFirst = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mainlayout);
        StoparrivalAdapter = new ArrivalAdapter(this);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // getString returns null for an absent key even when the bundle exists.
            StopId = bundle.getString("StopId"); // 參數必須要與上頁Bundle的Key值一致
            StopName = bundle.getString("StopName");
        } else {
            // Fallbacks used when the intent has no extras; the API request is then built with
            // these literals.
            StopId = "StopID";
            StopName = "StopName";
            pLog.e(false, "TainanBus", "No extras found in the intent.");
        }
        // CreateWidget must run first because SetEvent attaches listeners to the views it looks
        // up.
        CreateWidget();
        SetEvent();
    }

    private void CreateWidget() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int winHeight = dm.heightPixels;
        //------TopLayout---------//
        RelativeLayout TopLayout = (RelativeLayout) RelativeLayout.inflate(this, R.layout.top_menu, null);
        RelativeLayout llayout_content = findViewById(R.id.TopLayout);
        // The top bar height is 9% of the screen height in pixels; a 1920-pixel display gives
        // (int)(1920 * 0.09) = 172.
        llayout_content.addView(TopLayout, new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, (int) (winHeight * 0.09)));
        /*------ContentLayout----------*/
        RelativeLayout llayout_content2 = findViewById(R.id.ContentLayout);
        LinearLayout ContentLayout = (LinearLayout) LinearLayout.inflate(this, R.layout.route_stop_list, null);
        llayout_content2.addView(ContentLayout, new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        mProgressBar = findViewById(R.id.mProgressBar);
        Btn_refresh_time = ContentLayout.findViewById(R.id.Btn_refresh_time);
        UpDateTv = ContentLayout.findViewById(R.id.refresh_time);
        titleTv = findViewById(R.id.TitleTv);
        titleTv.setText(getResources().getString(R.string.ThroughRoute));
        SideMenuBtn = findViewById(R.id.menu);
        SetNavMenu();
        title_bus = findViewById(R.id.tv_title_bus);
        ListLv = ContentLayout.findViewById(R.id.ListLv);
        EmptyTv = ContentLayout.findViewById(R.id.EmptyTv);
        EmptyTv.setText(getResources().getString(R.string.loading) + "...");
        title_bus.setText(StopName);
        // While the adapter is unset or empty, ListLv shows EmptyTv, which starts with the loading
        // text.
        ListLv.setEmptyView(EmptyTv);
    }

    private void SetEvent() {
        SideMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchDrawer();
            }
        });
        Btn_refresh_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pending ticks are removed before the repost below, so only one ticker chain
                // stays alive; without this, each tap would add a chain and the count would run
                // faster.
                handler.removeCallbacks(UpDateRunnable);
                if (isOnline()) {
                    FireBase.logEvent(true, FireBase.PassingRoutes_Reflash);
                    Btn_refresh_time.setVisibility(View.INVISIBLE);
                    mProgressBar.setVisibility(View.VISIBLE);
                    // Request id 9 routes the reply to the matching branch in ApiConnectFinish;
                    // the URL template takes StopId and language in that order.
                    apiConnectModule.ConnectGetC(9, String.format(GetPathFromStopIdURLFromJNI(), StopId, language), "", ApiConnectModule.Default_Timeout, 10002, apiConnectInterFace, false);
                    // Restarting the count puts the next automatic refresh ten seconds after this
                    // manual one.
                    Timer = 0;
                    UpDateTv.setText(String.format(getResources().getString(R.string.UpdatingTime), Timer));
                    EmptyTv.setText(getResources().getString(R.string.loading) + "...");
                    handler.postDelayed(UpDateRunnable, 1000);//handler自帶方法實現定時器
                } else {
                    // In the offline branch the ticker stays removed until the next tap or
                    // onResume.
                    UpDateTv.setText(getResources().getString(R.string.CheckNetwork));
                    Btn_refresh_time.setVisibility(View.VISIBLE);
                }

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        registerBroadcastReceiver();
        // The spinner is shown before the online check; the offline branch hides it again.
        mProgressBar.setVisibility(View.VISIBLE);

        if (isOnline()) {
            // onPause removes this callback, so each resume starts a single chain. Timer is not
            // reset here, so the count continues from its last value.
            handler.postDelayed(UpDateRunnable, 1000);//每一秒執行一次runnable.
            apiConnectModule.ConnectGetC(9, String.format(GetPathFromStopIdURLFromJNI(), StopId, language), "", ApiConnectModule.Default_Timeout, 10002, apiConnectInterFace, false);
            EmptyTv.setText(getResources().getString(R.string.loading) + "...");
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
        // Stops the ticker while the screen is hidden, so no timed requests go out in the
        // background; onResume starts it again.
        handler.removeCallbacks(UpDateRunnable);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    // 【生命周期】onStop 即將退出頁面
    @Override
    public void onStop() {
        // Pairs with the registration in onResume, so the receiver stays active between onPause
        // and onStop.
        unregisterBroadcastReceiver();
        super.onStop();
    }// onStop

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(UpDateRunnable);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) { //表示按返回鍵
            // When the web-check flag is set and a floating button exists, Back is consumed to
            // dismiss it instead of leaving the screen.
            if (iBeaconMonitorService.web_check && suspensionButton != null) {
                suspensionButton.cancelClick();
                return true;
            } else {
                System.gc();
                handler.removeCallbacks(UpDateRunnable);
                // After finish(), the call still falls through to super.onKeyDown.
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void ApiConnectFinish(int id, ApiResponseData data) {
        if (id == 9) {
            // A failed call or an empty array skips parsing, so the adapter keeps its previous
            // list; the spinner and button below are still reset.
            if (data.Response_Status.equals("Success") && data.Response_J.length() != 0) {
                JSONArray jsonArr = data.Response_J;
                // A new list is built instead of clearing the old one, so the adapter only sees it
                // after the whole loop succeeds.
                Stopinfos = new ArrayList<>();
                try {
                    int z;
                    for (z = 0; z < jsonArr.length(); z++) {
                        JSONObject jsonData = jsonArr.getJSONObject(z);
                        HashMap<Integer, Object> dataItem = new HashMap<>();
                        // Each field is read with getString, so a missing key throws
                        // JSONException; the rest of the reply is dropped and the adapter keeps
                        // its old list.
                        dataItem.put(0, jsonData.getString("PathId")); //路線ID
                        dataItem.put(1, jsonData.getString("PathName")); //路線名稱
                        dataItem.put(2, jsonData.getString("StopId")); //站牌ID
                        dataItem.put(3, jsonData.getString("StopName")); //站牌名稱
                        dataItem.put(4, jsonData.getString("LocationId")); //站牌排序ID
                        dataItem.put(5, jsonData.getString("GoBack")); // 0:往 1:返 2:環
                        dataItem.put(6, jsonData.getString("Dept")); //起站
                        dataItem.put(7, jsonData.getString("Dest")); //迄站
                        dataItem.put(8, jsonData.getString("CarType")); //fuzzy一般低地板、Truck卡車、Wheelchair輪椅
                        dataItem.put(9, jsonData.getString("Descript")); // 估計到站:預計抵達XX分
                        dataItem.put(10, jsonData.getString("CarId")); //車牌號碼
                        dataItem.put(11, jsonData.getString("Time")); //預估到站剩餘時間
                        dataItem.put(12, jsonData.getString("TimeId")); //狀態ID，-1:"末班車已過",-2:"今日停駛", -3:"即將離站", -4:"交管不停靠", -5:"尚未發車",數字:剩餘分鐘
                        Stopinfos.add(dataItem);
                    }
                    StoparrivalAdapter.OneDatainfos = Stopinfos;

                } catch (JSONException e) {
                }
            }
            mProgressBar.setVisibility(View.GONE);
            Btn_refresh_time.setVisibility(View.VISIBLE);
            // The adapter is attached once, on the first non-empty list. Before that, an empty or
            // failed result calls Update on an adapter not yet set on ListLv, which only notifies
            // its own observers.
            if (StoparrivalAdapter.OneDatainfos.size() != 0 && isFirst) {
                ListLv.setAdapter(StoparrivalAdapter);
                ListLv.setOnItemClickListener(StoparrivalAdapter);
                isFirst = false;
            } else
                StoparrivalAdapter.Update();
        }

    }

    /**
     * Runs once per second. Each run adds one to Timer; at 10 it sends request id 9, resets Timer
     * and then posts itself again. Going offline, or any exception, ends the chain until onResume
     * or the refresh button posts it again.
     */
    private Runnable UpDateRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                if (isOnline()) {
                    Timer += 1;
                    UpDateTv.setText(String.format(getResources().getString(R.string.UpdatingTime), Timer));
                    // On the tenth tick Timer goes from 9 to 10, the request fires and Timer
                    // returns to 0, so a refresh comes every ten ticks.
                    if (Timer >= 10) {//每10秒執行一次 而且當下不可再按下重新整理動作
                        // Pending copies are removed before the repost at the end of this run, so
                        // only one chain continues.
                        handler.removeCallbacks(UpDateRunnable);
                        Btn_refresh_time.setVisibility(View.INVISIBLE); //重置開始時，停用重新整理按鈕。
                        mProgressBar.setVisibility(View.VISIBLE);
                        apiConnectModule.ConnectGetC(9, String.format(GetPathFromStopIdURLFromJNI(), StopId, language), "", ApiConnectModule.Default_Timeout, 10002, apiConnectInterFace, false);
                        Timer = 0;
                        // The updating text replaces the seconds count until the next tick writes
                        // Timer again.
                        UpDateTv.setText(String.format(getResources().getString(R.string.UpdataTime)));
                        EmptyTv.setText(getResources().getString(R.string.loading) + "...");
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
                handler.removeCallbacks(UpDateRunnable);
            }
        }

    };

    // Adapter
    public class ArrivalAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        Context ctx;
        /**
         * ApiConnectFinish replaces this whole list; getCount and getView read whatever list is
         * assigned here.
         */
        ArrayList<HashMap<Integer, Object>> OneDatainfos = new ArrayList<>();
        public ArrivalAdapter(Context context) {
            this.ctx = context;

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
            // The row position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout Layout;
            // A recycled row is reused when ListView supplies one; all three texts are rewritten
            // below, so no old values remain.
            if (convertView == null) {
                Layout = (LinearLayout) LinearLayout.inflate(ctx, R.layout.item_stop2, null);
            } else {
                Layout = (LinearLayout) convertView;
            }
            TextView RouteName_tv = Layout.findViewById(R.id.RouteId_tv); //路線名字
            TextView Arrive_time_tv = Layout.findViewById(R.id.Arrive_time_tv); //預估到站時間
            TextView RouteNumber_tv = Layout.findViewById(R.id.RouteName_tv); //Go 起站 Stop 迄站

            RouteName_tv.setText(OneDatainfos.get(position).get(1).toString());

            // TimeId and GoBack are parsed from strings; a non-numeric value throws
            // NumberFormatException out of getView.
            Integer TimeId = Integer.parseInt(OneDatainfos.get(position).get(12).toString());
            String Time = OneDatainfos.get(position).get(11).toString();
            // The status codes -5 to -1, 0 and 1 show the server's Time text unchanged.
            switch (TimeId) {
                case -1: //末班車已過
                    Arrive_time_tv.setText(Time);
                    break;
                case -2: //今日停駛
                    Arrive_time_tv.setText(Time);
                    break;
                case -3: //即將離站
                    Arrive_time_tv.setText(Time);
                    break;
                case -4: //交管不停靠
                    Arrive_time_tv.setText(Time);
                    break;
                case -5: //尚未發車
                    Arrive_time_tv.setText(Time);
                    break;
                case 0://進站
                    Arrive_time_tv.setText(Time);
                    break;
                case 1: //即將進站
                    Arrive_time_tv.setText(Time);
                    break;
                default:
                    // Both branches add the minutes suffix for values up to 60. Only values above
                    // 60 are split into hours and minutes, and codes below -5 also land here and
                    // get the suffix.
                    if ((TimeId > 1 && TimeId < 3) || TimeId > 60) {
                        if (TimeId > 60) {
                            // Integer division and remainder: TimeId 135 gives hour 2 and min 15,
                            // and 60 itself stays as "60" plus the minutes suffix.
                            int hour = TimeId / 60;
                            int min = TimeId % 60;
                            Arrive_time_tv.setText(hour + getResources().getString(R.string.hour) + min + getResources().getString(R.string.min));
                        } else
                            Arrive_time_tv.setText(Time + getResources().getString(R.string.min));
                    } else {
                        Arrive_time_tv.setText(Time + getResources().getString(R.string.min));
                    }
            }
            Integer GoBack = Integer.parseInt(OneDatainfos.get(position).get(5).toString());
            // 0 and 1 add a direction prefix. Any other GoBack value, such as 2 for a loop route,
            // shows only the origin and destination.
            switch (GoBack) {
                case 0: //去程
                    RouteNumber_tv.setText(getResources().getString(R.string.GoRoute) + OneDatainfos.get(position).get(6).toString() + "→" + OneDatainfos.get(position).get(7).toString());// Dept -> Dest
                    break;
                case 1: //返程
                    RouteNumber_tv.setText(getResources().getString(R.string.BackRoute) + OneDatainfos.get(position).get(6).toString() + "→" + OneDatainfos.get(position).get(7).toString());// Dept -> Dest
                    break;
                default:
                    RouteNumber_tv.setText(OneDatainfos.get(position).get(6).toString() + "→" + OneDatainfos.get(position).get(7).toString());// Dept -> Dest
                    break;
            }


            return Layout;
        }

        public void Update() {
            // Makes ListView call getCount and getView again against the current OneDatainfos.
            this.notifyDataSetChanged(); //通知listView 資料更新
        }

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        }
    }

    /**
     * 註冊廣播接收器
     */
    private void registerBroadcastReceiver() {
        // The null check keeps the receiver from being registered twice.
        // unregisterBroadcastReceiver sets the field back to null, so the next onResume registers
        // a new one.
        if (mBroadcastReceiver == null) {
            pLog.e(false, "TainanBus", "registerBroadcastReceiver");
            // BroadcastReceiver 實作
            mBroadcastReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    pLog.i(false, "TainanBus", "onReceive : " + intent.getAction().toString());
                    if (intent == null) return;

                    if (intent.getAction().equals("tainanBus.ShowDialogSmartWaitingComing")) {
                        // 取得廣播傳遞的參數
                        String routeName = intent.getStringExtra("routeName");
                        String stationName = intent.getStringExtra("stationName");
                        String arriveTime = intent.getStringExtra("arriveTime");
                        // The dialog goes to whichever activity is in front, not necessarily this
                        // one, and only if that activity extends MainModule.
                        Activity currentActivity = AppActivityManager.getCurrentActivity();
                        if (currentActivity != null && !currentActivity.isFinishing()) {
                            // runOnUiThread runs the dialog call on the UI thread of that
                            // activity.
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
            intentFilter.addAction("tainanBus.ShowDialogSmartWaitingComing");
            // From API 33 onward the export flag must be given; RECEIVER_NOT_EXPORTED stops other
            // apps from delivering this action.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mBroadcastReceiver, intentFilter);
            }
        }
    }

    /**
     * 取消註冊廣播接收器
     */
    private void unregisterBroadcastReceiver() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException; it is
        // logged and ignored here.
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
