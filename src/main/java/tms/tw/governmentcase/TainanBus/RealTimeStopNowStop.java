/*
 * Shows arrivals at a stop chosen by scanning a QR code. onCreate builds the layout and opens the
 * QRCode activity, and its result stores StopId. onResume then taps the refresh button, which
 * sends a type 9 request for that stop and starts UpDateRunnable, a once-a-second counter that
 * asks again every 10 ticks. ApiConnectFinish turns the JSON array into index-keyed maps that the
 * inner ArrivalAdapter draws, and it attaches the adapter on the first reply that has rows. From
 * onResume until onStop a receiver also forwards smart-waiting broadcasts as a dialog on the
 * current MainModule activity.
 */
package tms.tw.governmentcase.TainanBus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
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

import tms.tw.utils.pLog;

public class RealTimeStopNowStop extends MainModule
{
    /**
     * Stop id taken from the QR result and used in every request URL; it stays null until a scan
     * succeeds, which keeps onResume from sending a request.
     */
    String StopId;

    ImageView Btn_refresh_time;
    ProgressBar mProgressBar;
    TextView UpDateTv;

    /**
     * Seconds since the last request, shown in UpDateTv; it is reset to 0 whenever a request is
     * sent, and reaching 10 triggers the next one.
     */
    int Timer = 0;

    TextView title_bus , titleTv ;
    ImageView SideMenuBtn;
    /**
     * Non-null only while registered, so repeated onResume calls do not register twice and onStop
     * knows whether there is anything to remove.
     */
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * One map per arrival, with keys 0 to 11 as filled in ApiConnectFinish; a successful reply
     * replaces it with a new list.
     */
    ArrayList<HashMap<Integer, Object>> Stopinfos = new ArrayList<>();
    ArrivalAdapter StoparrivalAdapter;
    ListView ListLv;
    TextView EmptyTv;

    Handler handler = new Handler();

    AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mainlayout);

        StoparrivalAdapter = new ArrivalAdapter(this);

        CreateWidget();

        Intent mIntent = new Intent();
        mIntent.setClass(this, QRCode.class);
        // The stop comes from the scanner, whose result arrives in onActivityResult under request
        // code QRCode_Content (100).
        startActivityForResult(mIntent, QRCode_Content);

        // Listeners are attached after CreateWidget because they go on the views it looks up.
        SetEvent();
    }

    private void CreateWidget()
    {
        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        int screenHeight = mDisplayMetrics.heightPixels;

        RelativeLayout topMenu = (RelativeLayout)RelativeLayout.inflate(this, R.layout.top_menu, null);
        RelativeLayout TopMenu_Rv = (RelativeLayout)findViewById(R.id.TopLayout);
        // The top bar gets 9% of the screen height; on a 2000-pixel-high screen that is (int)(2000
        // * 0.09) = 180 pixels.
        TopMenu_Rv.addView(topMenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(screenHeight * 0.09)));

        RelativeLayout mRelativeLayout = (RelativeLayout)findViewById(R.id.ContentLayout);
        LinearLayout addLayout = (LinearLayout)LinearLayout.inflate(this, R.layout.route_stop_list, null);
        mRelativeLayout.addView(addLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mProgressBar = (ProgressBar)findViewById(R.id.mProgressBar);
        Btn_refresh_time = (ImageView)addLayout.findViewById(R.id.Btn_refresh_time);
        UpDateTv = (TextView)addLayout.findViewById(R.id.refresh_time);

        titleTv = (TextView)findViewById(R.id.TitleTv);
        titleTv.setText(getResources().getString(R.string.NowNearStop));

        SideMenuBtn = (ImageView)findViewById(R.id.menu);
        SetNavMenu();

        title_bus = (TextView)findViewById(R.id.tv_title_bus);

        ListLv = (ListView)addLayout.findViewById(R.id.ListLv);
        EmptyTv = (TextView)addLayout.findViewById(R.id.EmptyTv);
        EmptyTv.setText(getResources().getString(R.string.loading) + "...");
        // The list shows EmptyTv whenever the adapter has no rows, so its text is what the user
        // sees before data arrives or after an empty reply.
        ListLv.setEmptyView(EmptyTv);
    }

    private void SetEvent()
    {
        SideMenuBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                switchDrawer();

            }
        });

        Btn_refresh_time.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Dropping a pending tick first keeps two counter chains from running when the
                // button is tapped while one is already active.
                handler.removeCallbacks(UpDateRunnable);

                if(isOnline())
                {
                    Btn_refresh_time.setVisibility(View.INVISIBLE);
                    mProgressBar.setVisibility(View.VISIBLE);

                    // Type 9 is the value ApiConnectFinish checks to pick up this reply; the URL
                    // template is filled with the stop id and the current language.
                    apiConnectModule.ConnectGetC(9, String.format(GetPathFromStopIdURLFromJNI(), StopId, language), "", ApiConnectModule.Default_Timeout, 10002 , apiConnectInterFace ,false);
                    Timer = 0;

                    UpDateTv.setText(String.format(getResources().getString(R.string.UpdatingTime), Timer));

                    EmptyTv.setText(getResources().getString(R.string.loading) + "...");

                    // Starts the one-second counter, which sends the next request after 10 ticks.
                    handler.postDelayed(UpDateRunnable, 1000);
                }
                else
                {
                    // When offline the counter is not restarted, and the button stays visible so
                    // the user can retry.
                    UpDateTv.setText(getResources().getString(R.string.CheckNetwork));
                    Btn_refresh_time.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    protected void onResume()
    {
        super.onResume();

        // Paired with unregisterBroadcastReceiver in onStop, so the receiver is live only from
        // onResume until onStop.
        registerBroadcastReceiver();

        // With a scanned stop, the refresh that onPause stopped starts again as on a refresh tap.
        mProgressBar.setVisibility(View.VISIBLE);
        if(StopId != null) Btn_refresh_time.performClick();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        unregisterBroadcastReceiver();
        super.onStop();
    }

    protected void onPause() {
        super.onPause();

        // Stops the counter while the screen is in the background; onResume restarts it through
        // the refresh button.
        handler.removeCallbacks(UpDateRunnable);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        handler.removeCallbacks(UpDateRunnable);
    }

    /**
     * Ticks once per second and reposts itself. When Timer reaches 10 it sends the same request as
     * the refresh button, so an update happens about every 10 seconds. Going offline or any
     * exception ends the chain, and only a refresh tap, a new scan or a resume restarts it.
     */
    private Runnable UpDateRunnable = new Runnable() {
        @Override
        public void run()
        {
            try
            {
                if(isOnline())
                {
                    Timer++;
    
                    UpDateTv.setText(String.format(getResources().getString(R.string.UpdatingTime), Timer));
    
                    if(Timer >= 10)
                    {
                        // Clears any other queued tick before this one reposts itself below, so
                        // only one chain stays pending.
                        handler.removeCallbacks(UpDateRunnable);
    
                        Btn_refresh_time.setVisibility(View.INVISIBLE);
                        mProgressBar.setVisibility(View.VISIBLE);

                        apiConnectModule.ConnectGetC(9, String.format(GetPathFromStopIdURLFromJNI(), StopId, language), "", ApiConnectModule.Default_Timeout, 10002 , apiConnectInterFace ,false);
                        Timer = 0;
    
                        // Shown in place of the counter text while the automatic request is in
                        // flight.
                        UpDateTv.setText(String.format(getResources().getString(R.string.UpdataTime)));
                        EmptyTv.setText(getResources().getString(R.string.loading) + "...");
                    }
    
                    handler.postDelayed(this, 1000);
                }
                else
                {
                    // The chain stops here, the button comes back for a manual retry, and the
                    // empty-list text changes to the unable-to-load message.
                    handler.removeCallbacks(UpDateRunnable);
    
                    UpDateTv.setText(getResources().getString(R.string.CheckNetwork));
                    Btn_refresh_time.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                    EmptyTv.setText(getResources().getString(R.string.UnableLoad));
                }
            }catch (Exception e){
                handler.removeCallbacks(UpDateRunnable);
            }
        }
    };

    /**
     * Request code that onActivityResult matches to recognise the QR scanner's result.
     */
    private final static int QRCode_Content = 100;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        GetLanguage();

        switch (requestCode) {
            case QRCode_Content:
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    // The scanner returns the stop id in the "StopId" extra.
                    StopId = bundle.getString("StopId");

                    mProgressBar.setVisibility(View.VISIBLE);
                    // The loading branch needs both a connection and a non-empty StopId.
                    if(isOnline() && !StopId.contentEquals(""))
                    {
                        // onResume, which follows, sends the request and starts the counter.
                        EmptyTv.setText(getResources().getString(R.string.loading) + "...");
                    }
                    else
                    {
                        handler.removeCallbacks(UpDateRunnable);

                        UpDateTv.setText(getResources().getString(R.string.CheckNetwork));
                        Btn_refresh_time.setVisibility(View.VISIBLE);
                        mProgressBar.setVisibility(View.GONE);
                        EmptyTv.setText(getResources().getString(R.string.UnableLoad));
                    }
                } else {
                    // A cancelled or failed scan closes this screen, since there is no stop to
                    // show, and asks the user to scan again.
                    handler.removeCallbacks(UpDateRunnable);
                    finish();
                    show(getResources().getString(R.string.ScanningAgain));
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // When the web_check flag is set and a floating button exists, Back only cancels that
            // button's click and this screen stays open.
            if(iBeaconMonitorService.web_check){
                if(suspensionButton != null){
                    suspensionButton.cancelClick();
                    return true;
                }
            }
            System.gc();
            // Stops the counter before finishing so that no tick runs on a closing activity.
            handler.removeCallbacks(UpDateRunnable);
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * True until the first reply with rows attaches the adapter to the list; later replies only
     * redraw it.
     */
    boolean isFirst = true;
    @Override
    public void ApiConnectFinish(int type , ApiResponseData mApiResponseData)
    {
        if(type == 9)
        {
            String status = mApiResponseData.Response_Status;
            JSONArray arrivalsJson = mApiResponseData.Response_J;
            // A failed or empty reply skips parsing, so the adapter keeps the rows it already has.
            if(status.equals("Success") && arrivalsJson.length() != 0)
            {
                Stopinfos = new ArrayList<HashMap<Integer, Object>>();

                String PathId;
                String PathName;
                // This local StopId shadows the field, so parsing never changes the id used for
                // requests.
                String StopId;
                String StopName;
                String LocationId;
                String GoBack;
                String Descript;
                String Dept;
                String Dest;
                String CarId;
                String Time;
                String TimeId;

                try {
                    HashMap<Integer, Object> Stopinfo;
                    JSONObject infos;
                    for(int i = 0 ; i < arrivalsJson.length() ; i++)
                    {
                        infos = arrivalsJson.getJSONObject(i);

                        PathId = infos.getString("PathId");
                        PathName = infos.getString("PathName");
                        StopId = infos.getString("StopId");
                        StopName = infos.getString("StopName");
                        LocationId = infos.getString("LocationId");
                        GoBack = infos.getString("GoBack");
                        Descript = infos.getString("Descript");
                        Dept = infos.getString("Dept");
                        Dest = infos.getString("Dest");
                        CarId = infos.getString("CarId");
                        Time = infos.getString("Time");
                        TimeId = infos.getString("TimeId");

                        // getView reads fixed keys: 1 is the route name, 5 the description, 10 the
                        // time text and 11 the numeric time code, and the header takes key 3, the
                        // stop name.
                        Stopinfo = new HashMap<Integer, Object>();
                        Stopinfo.put(0,PathId);
                        Stopinfo.put(1,PathName);
                        Stopinfo.put(2,StopId);
                        Stopinfo.put(3,StopName);
                        Stopinfo.put(4,LocationId);
                        // Descript goes under key 5 and GoBack under key 6, the reverse of the
                        // order in which they are read above.
                        Stopinfo.put(5,Descript);
                        Stopinfo.put(6,GoBack);
                        Stopinfo.put(7,Dept);
                        Stopinfo.put(8,Dest);
                        Stopinfo.put(9,CarId);
                        Stopinfo.put(10,Time);
                        Stopinfo.put(11,TimeId);
                        Stopinfos.add(Stopinfo);
                    }

                    // The adapter gets the new rows only after the whole array has parsed; a
                    // JSONException leaves it on the previous list.
                    StoparrivalAdapter.OneDatainfos = Stopinfos;

                }catch (JSONException e){}
            }

            // Whatever the reply, the spinner gives way to the refresh button again.
            mProgressBar.setVisibility(View.GONE);
            Btn_refresh_time.setVisibility(View.VISIBLE);

            // With no rows, or after the first fill, only a redraw is needed; the else branch runs
            // once, on the first reply that has rows.
            if(StoparrivalAdapter.OneDatainfos.size() == 0 || !isFirst)
            {
                StoparrivalAdapter.Update();
            }
            else
            {
                ListLv.setAdapter(StoparrivalAdapter);
                ListLv.setOnItemClickListener(StoparrivalAdapter);
                // The header shows the stop name (key 3) of the first arrival.
                title_bus.setText(Stopinfos.get(0).get(3).toString());
                isFirst = false;
            }

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Draws the arrival maps as item_stop3 rows; it holds the list that ApiConnectFinish assigns
     * and redraws when Update is called.
     */
    public class ArrivalAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
    {
        Context ctx;
        ArrayList<HashMap<Integer, Object>> OneDatainfos = new ArrayList<HashMap<Integer, Object>>();

        public ArrivalAdapter(Context ctx)
        {
            super();
            this.ctx = ctx;
        }

        @Override
        public int getCount()
        {
            return OneDatainfos.size();
        }

        @Override
        public Object getItem(int position)
        {
            return OneDatainfos.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout item;

            // Reuses the recycled row when the list passes one in, and inflates a new row only
            // otherwise.
            if(convertView == null)
            {
                item = (LinearLayout)LinearLayout.inflate(ctx, R.layout.item_stop3, null);
            }
            else
            {
                item = (LinearLayout)convertView;
            }

            TextView tv;

            //PathName
            tv = (TextView)item.findViewById(R.id.RouteId_tv);
            tv.setText(OneDatainfos.get(position).get(1).toString());

            //Time
            tv = (TextView)item.findViewById(R.id.Arrive_time_tv);
            // TimeId (key 11) picks the format and Time (key 10) supplies the text; TimeId has to
            // parse as an integer, or parseInt throws NumberFormatException.
            Integer time = Integer.parseInt(OneDatainfos.get(position).get(11).toString());
            String TimeString = OneDatainfos.get(position).get(10).toString();
            // Codes -5 through 1 show the Time text unchanged.
            if(time == -1)
            {
                tv.setText(TimeString);
            }
            else if(time == -2)
            {
                tv.setText(TimeString);
            }
            else if(time == -3)
            {
                tv.setText(TimeString);
            }
            else if(time == -4)
            {
                tv.setText(TimeString);
            }
            else if(time == -5)
            {
                tv.setText(TimeString);
            }
            else if(time == 0)
            {
                tv.setText(TimeString);
            }
            else if(time == 1)
            {
                tv.setText(TimeString);
            }
            else if( (time > 1 && time < 3) )
            {
                tv.setText(TimeString + getResources().getString(R.string.min));
            }
            else
            {
                // Codes above 60 are shown as hours and minutes, so 135 gives 2 hours 15 minutes;
                // 3 to 60, and anything below -5, show the Time text with the minute suffix.
                if( (time > 60) )
                {
                    int hour = time / 60;
                    int minute = time % 60;

                    tv.setText(hour + getResources().getString(R.string.hour) + minute + getResources().getString(R.string.min));
                }
                else
                {
                    tv.setText(TimeString + getResources().getString(R.string.min));
                }
            }

            //Descript
            tv = (TextView)item.findViewById(R.id.RouteName_tv);
            tv.setText(OneDatainfos.get(position).get(5).toString());

            return item;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }

        /**
         * ApiConnectFinish calls this after a reply so the list redraws from OneDatainfos.
         */
        public void Update()
        {
            notifyDataSetChanged();
        }
    }

    private void registerBroadcastReceiver() {
        // Registering only when the field is null prevents a second receiver on repeated onResume
        // calls.
        if (mBroadcastReceiver == null) {
            pLog.e(false , "TainanBus" ,"registerBroadcastReceiver");
            mBroadcastReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    pLog.i(false, "TainanBus", "onReceive : " + intent.getAction().toString());
                    if (intent != null && intent.getAction().equals("tainanBus.ShowDialogSmartWaitingComing"))
                    {
                        String routeName = intent.getStringExtra("routeName");
                        String stationName = intent.getStringExtra("stationName");
                        String arriveTime = intent.getStringExtra("arriveTime");

                        // The dialog goes to whichever activity is current, which may not be this
                        // one.
                        Activity currentActivity = AppActivityManager.getCurrentActivity();

                        if (currentActivity != null && !currentActivity.isFinishing()) {
                            currentActivity.runOnUiThread(() -> {
                                // The cast needs a MainModule, so other activities get no dialog.
                                if (currentActivity instanceof MainModule) {
                                    ((MainModule)currentActivity).showDialogSmartWaitingComing(currentActivity, routeName, stationName, arriveTime);
                                }
                            });
                        } else {
                            pLog.w(false, "TainanBus", "No active Activity, cannot show dialog");
                        }
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction("tainanBus.ShowDialogSmartWaitingComing");

            // From API 33 a receiver must declare whether other apps may send to it, and
            // RECEIVER_NOT_EXPORTED keeps them out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mBroadcastReceiver, filter);
            }
        }
    }


    private void unregisterBroadcastReceiver() {
        try {
            if (mBroadcastReceiver != null) {
                unregisterReceiver(mBroadcastReceiver);
                // Cleared so that the next onResume registers the receiver again.
                mBroadcastReceiver = null;
            }
        } catch (IllegalArgumentException e) {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is logged and otherwise ignored.
            pLog.e(false , "TainanBus", "Receiver not registered or already unregistered: " + e.getMessage());
        }
    }
}
