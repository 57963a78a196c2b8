/*
 * Runs a route-planning screen. The user sets a start and an end point, or taps a saved home,
 * work, favorite or history row, and the screen sends a plan request (request code 10). Its JSON
 * reply becomes a list of plan rows that is handed to TravelPlanResult. The chosen points sit in
 * static fields and outlast any single instance of the screen; onResume redraws the two pickers
 * from them. While the stored UpdataStatus flag is "0", a chain of stop lookups (request code 14),
 * one row per reply, fills jp and en names into stored favorites, history, home and work rows and
 * writes them to the newer stores. The progress bar's visibility doubles as a busy flag that
 * blocks most taps while a request is pending.
 */
package tms.tw.governmentcase.TainanBus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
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

import tms.share.manager.log_Manager;
import tms.tw.utils.firebase.FireBase;
import tms.tw.utils.pLog;

/**
 * Fields and methods used here but not declared here, such as apiConnectModule,
 * apiConnectInterFace, language, vHeight, TravelHeight, readdata, savedata, GetAddr and the
 * BundleSendInformatToNext and NBSendInformatToNext helpers, come from MainModule or its
 * ancestors, since the file has no static imports.
 */
public class TravelPlan extends MainModule
{
    /**
     * Coordinates for the start, the end and the current position. A start or end coordinate of
     * exactly 0 counts as not set: the result button, its icon in onResume and comparisonData's
     * callers all test for nonzero values. Because the fields are static, a chosen end survives
     * leaving and reopening the screen.
     */
    static double SLat,SLon,ELat,ELon,nowLat,nowLon;
    /**
     * SAddress and EAddress are the labels shown in the two pickers. When a label equals the
     * CurrentPosition string, that picker gets the start icon. The ...Data strings hold
     * reverse-geocoded text that onResume fills when it is empty and the coordinates are set.
     */
    static String SAddress= "",SAddressData = "" ,EAddress= "",EAddressData= "",NowAddress = "";
    /**
     * Per-language text for the start point. ApiConnectFinish passes the set matching the current
     * language to comparisonData, which copies all three into a saved history row.
     */
    static String SAddressData_cht = "" ,SAddressData_jp = "",SAddressData_en = "";
    /**
     * Per-language text for the end point, used by comparisonData in the same way as the start
     * set.
     */
    static String EAddressData_cht= "",EAddressData_jp= "",EAddressData_en= "";
    /**
     * Fresh GPS reading, taken in onCreate and again in every onResume while a location provider
     * is enabled.
     */
    double UserLat,UserLong;
    GPSTracker gps;
    ImageView btn_switch,StartIv,EndIv,btn_result;
    ProgressBar mProgressBar;
    TextView StarTv,EndTv;
    ListView travel_lv;
    /**
     * Rows behind the list. loadData always builds them in this order: home row, work row, the
     * fixed favorite entry, then history rows. List positions index straight into this list, and
     * the dialogs keep those indexes.
     */
    ArrayList<HashMap<String, String>> TravelDatas =new ArrayList<HashMap<String, String>>();
    TravelDataAdapter travelDataAdapter;
    LinearLayout btn_start, btn_end;
    /**
     * Labels and mode for the plan request in flight. tmtype "save" makes a successful reply store
     * a history row; "notsave", used by the one-tap and history paths, does not. The labels are
     * copied now, so the result screen gets the names that were current when the request was sent.
     */
    String tmsaddress = "",tmeaddress = "",tmtype = "";
    Dialog dialog;
    Dialog dialoginfo;
    Button mCancel;
    /**
     * Rows of the migration stage in progress. FavoriteUpdata and TravelHistoricalUpdata point it
     * at a store's StoreDatas list, so their puts change that same list object. The home and work
     * stages copy rows into it instead.
     */
    ArrayList<HashMap<String, String>> Tem_Data =new ArrayList<HashMap<String, String>>();
    /**
     * "0" means the migration chain must run. loadData sets "1", and UpDateRunnable writes it to
     * log_Manager so the next onCreate skips the chain.
     */
    String UpdataStatus = "0";
    /**
     * address_jp and address_en hold the names found by the last stop lookup; keyword is the text
     * sent in that lookup and matched against each reply's "name".
     */
    String address_jp = "" , address_en = "",keyword = "";
    /**
     * Index into Tem_Data of the row being looked up. It starts at 0 and each stage resets it to 0
     * when it ends, so the next stage scans from its first row.
     */
    int datanumber = 0;
    /**
     * Current migration stage: "Favorite", "TravelHistorical", "TravelHome" or "TravelWork". It
     * picks the branch in ApiConnectFinish that handles request 14.
     */
    String datatype = "";
    /**
     * For the history stage, 0 means the start address is being looked up and 1 the end address.
     * The single-address stages set it to -1, which getKeywordData and saveAddress treat as the
     * Address field.
     */
    int StartEnd = 0;
    /**
     * Reads GPS when a provider is on, builds the views, wires events, starts the migration chain
     * if the stored flag is "0", and attaches the adapter. If OpenGPSSetting returns false, the
     * static start and end keep whatever values they held before.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.mainlayout);
        // 要求開GPS
        if(OpenGPSSetting())
        {
            // The start is reset to the current position on every creation, replacing any start
            // left from an earlier visit.
            gps = new GPSTracker(this);
            UserLat = gps.getLatitude();
            UserLong = gps.getLongitude();
            SLat =UserLat;
            SLon = UserLong;
            SAddress = getResources().getString(R.string.CurrentPosition);
            EAddress = getResources().getString(R.string.SelectStop);
            // The end's coordinates go with its label, so an end from an earlier visit is not planned unseen.
            ELat = ELon = 0;
            // NowAddress and nowLat/nowLon are the origin for the one-tap home and work plans;
            // those plans are skipped while either coordinate is 0.
            NowAddress =  getResources().getString(R.string.CurrentPosition);
            nowLat = UserLat;
            nowLon = UserLong;
        }


        // CreateWidget must run first, because SetEvent attaches listeners to the views it looks
        // up.
        CreateWidget();
        SetNavMenu();
        SetEvent();

        UpdataStatus = log_Manager.getIntance(TravelPlan.this).getString("UpdataStatus");

        // 判斷是否需要讀取資料
        if(UpdataStatus.equals("0"))
        {
            // The poller starts at once, and the visible progress bar blocks picker and list taps
            // until it sees UpdataStatus "1". FavoriteUpdata then sends the first lookup of the
            // chain.
            handler.postDelayed(UpDateRunnable, 0);
            mProgressBar.setVisibility(View.VISIBLE);
            mCancel.setVisibility(View.VISIBLE);
            FavoriteUpdata();
        }

        // 設定Adapter
        travelDataAdapter = new TravelDataAdapter(this);
        travel_lv.setAdapter(travelDataAdapter);
        travel_lv.setOnItemClickListener(travelDataAdapter);
        isOnline();
    }


    /**
     * 建立畫面元件
     */
    private void CreateWidget()
    {
        // Both layouts are inflated without a parent and then added with explicit sizes. The top
        // menu takes 9% of vHeight; for example, a vHeight of 1920 gives (int)172.8 = 172 pixels.
        LinearLayout this_View;
        RelativeLayout TopMenu = (RelativeLayout)RelativeLayout.inflate(this, R.layout.top_menu, null);
        this_View = (LinearLayout)LinearLayout.inflate(this, R.layout.ctl_travel_index, null);

        RelativeLayout TopLayout = (RelativeLayout)findViewById(R.id.TopLayout);
        TopLayout.addView(TopMenu,new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(vHeight*0.09)));

        RelativeLayout ContentLayout = (RelativeLayout)findViewById(R.id.ContentLayout);
        ContentLayout.addView(this_View,new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // The progress bar and cancel button are looked up on the whole window. Every handler
        // below treats the bar being GONE as "not busy".
        mProgressBar = (ProgressBar) findViewById(R.id.mProgressBar);
        mCancel = (Button)findViewById(R.id.mCancel);
        TextView TitleTv = (TextView)findViewById(R.id.TitleTv);
        TitleTv.setText(getResources().getString(R.string.RoutePlanning));

        SideMenuBtn = (ImageView)findViewById(R.id.menu);

        btn_start = (LinearLayout)this_View.findViewById(R.id.btn_start);
        btn_end = (LinearLayout)this_View.findViewById(R.id.btn_end);
        StartIv = (ImageView)this_View.findViewById(R.id.start_iv);
        EndIv = (ImageView)this_View.findViewById(R.id.end_iv);
        StarTv = (TextView)this_View.findViewById(R.id.start_tv);
        EndTv = (TextView) this_View.findViewById(R.id.end_tv);
        btn_switch = (ImageView)this_View.findViewById(R.id.btn_switch);

        travel_lv = (ListView)this_View.findViewById(R.id.travel_lv);

        btn_result = (ImageView)this_View.findViewById(R.id.btn_result);
    }

    private void SetEvent()
    {
        // SideMenuBtn is assigned in CreateWidget, so SetEvent must not run before it.
        SideMenuBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // 控制menu
                switchDrawer();
            }
        });
        // Opens the search screen for the start slot with the current label and coordinates. Taps
        // are ignored while a request is pending.
        btn_start.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //跳轉搜尋
                if(mProgressBar.getVisibility()==View.GONE)
                {
                    SendInformatToSet("start",SAddress ,SLat ,SLon );
                }
            }
        });
        btn_end.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                //跳轉搜尋
                if(mProgressBar.getVisibility()==View.GONE)
                {
                    // EAddress, ELat and ELon are passed as they are; 0 coordinates tell the
                    // search screen no end is set.
                    SendInformatToSet( "end" ,EAddress ,ELat ,ELon );
                }
            }
        });
        btn_result.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                //規劃路線
                if(mProgressBar.getVisibility()==View.GONE&& SLat != 0 && SLon != 0 && ELat != 0 && ELon != 0)
                {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mCancel.setVisibility(View.VISIBLE);

                    tmsaddress =SAddress;
                    tmeaddress =EAddress;
                    tmtype = "save";
                    FireBase.logEvent(true, FireBase.TripPlan_PlanRouteBtn);
                    // Request code 10 routes the reply to the plan branch of ApiConnectFinish. The
                    // format string receives start lat, start lon, end lat, end lon and language,
                    // in that order, each coordinate written with String.valueOf.
                    apiConnectModule.ConnectGetC(10, String.format(GetPlanResultURLFromJNI(), String.valueOf(SLat), String.valueOf(SLon), String.valueOf(ELat), String.valueOf(ELon), language), "", ApiConnectModule.Default_Timeout,10002,apiConnectInterFace,false);

                }
            }
        });
        btn_switch.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                //站牌顛倒
                if(mProgressBar.getVisibility()==View.GONE)
                {
                    // Swaps the labels, the geocoded strings and the coordinates. The per-language
                    // ...Data_cht/_jp/_en fields are left in place; comparisonData checks each
                    // label against both sets, so a swapped pair still finds its text.
                    String tmpaddress = SAddress;
                    SAddress = EAddress;
                    EAddress = tmpaddress;
                    String tmpdata = SAddressData;
                    SAddressData = EAddressData;
                    EAddressData = tmpdata;
                    double tmp = SLat;
                    SLat = ELat;
                    ELat = tmp;
                    tmp = SLon;
                    SLon = ELon;
                    ELon = tmp;

                    StarTv.setText(SAddress);
                    EndTv.setText(EAddress);
                    // After the swap, each icon again follows its own label: the CurrentPosition
                    // label gets the start icon and any other label the end icon.
                    if(SAddress.equals(getResources().getString(R.string.CurrentPosition)))
                    {
                        StartIv.setImageDrawable(getResources().getDrawable(R.drawable.icon_travel_start));
                    }
                    else
                    {
                        StartIv.setImageDrawable(getResources().getDrawable(R.drawable.icon_travel_end));
                    }
                    if(EAddress.equals(getResources().getString(R.string.CurrentPosition)))
                    {
                        EndIv.setImageDrawable(getResources().getDrawable(R.drawable.icon_travel_start));
                    }
                    else
                    {
                        EndIv.setImageDrawable(getResources().getDrawable(R.drawable.icon_travel_end));
                    }
                }
            }
        });
        mCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The bar is hidden so taps work again. cancelQuery makes ApiConnectFinish ignore
                // any reply that still arrives, because that method first checks isQueryCanceled.
                mProgressBar.setVisibility(View.GONE);
                apiConnectModule.cancelQuery();
                mCancel.setVisibility(View.GONE);

            }
        });
    }


    /**
     * Runs on every return to the screen, including after the search or result screens. It
     * re-registers the receiver, takes back the API callback, refreshes GPS, redraws both pickers
     * and the result icon from the static fields, and rebuilds the list unless a request is
     * pending.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerBroadcastReceiver();
        // Every ConnectGetC call in this class passes apiConnectInterFace, so replies go to this
        // instance only after this assignment.
        apiConnectInterFace = this;
        if(OpenGPSSetting())
        {
            // The old tracker is stopped before a new one is made, so only one tracker stays live.
            if (gps != null)
            {
                gps.stopUsingGPS();
            }
            gps = new GPSTracker(this);
            UserLat = gps.getLatitude();
            UserLong = gps.getLongitude();
        }
        StarTv.setText(SAddress);
        EndTv.setText(EAddress);
        if(SAddress.equals(getResources().getString(R.string.CurrentPosition)))
        {
            StartIv.setImageDrawable(getResources().getDrawable(R.drawable.icon_travel_start));
            // Reverse geocoding runs only when the text is still empty and both coordinates are
            // set. Once filled, the text is kept until something else clears it.
            if(SAddressData.equals("") && SLat!= 0 && SLon != 0)
            {
                SAddressData = GetAddr(TravelPlan.this,SLat,SLon,language);
            }
        }
        else
        {
            StartIv.setImageDrawable(getResources().getDrawable(R.drawable.icon_travel_end));
        }
        if(EAddress.equals(getResources().getString(R.string.CurrentPosition)))
        {
            EndIv.setImageDrawable(getResources().getDrawable(R.drawable.icon_travel_start));
            if(EAddressData.equals("") && ELat!= 0  && ELon != 0 )
            {
                EAddressData =  GetAddr(TravelPlan.this,ELat,ELon,language);
            }

        }
        else
        {
            EndIv.setImageDrawable(getResources().getDrawable(R.drawable.icon_travel_end));
        }

        // 判斷按鈕狀態
        if(SLat!=0 && SLon!=0&& ELat!=0 && ELon!=0)
        {
            btn_result.setImageResource(R.drawable.btn_search_enable);
        }
        else
        {
            btn_result.setImageResource(R.drawable.btn_search_disable);
        }

        // 判斷是否需要讀取資料
        if(mProgressBar.getVisibility()==View.GONE)
        {
            loadData();

            travel_lv.setAdapter(travelDataAdapter);
            travelDataAdapter.notifyDataSetChanged();
            if(handler!=null)
            {
                handler.removeCallbacks(UpDateRunnable);
            }
        }

    }


    /**
     * Unregistered on stop and registered again in onResume; the null check in
     * registerBroadcastReceiver keeps a second registration from happening between the two.
     */
    @Override
    public void onStop()
    {
        unregisterBroadcastReceiver();
        super.onStop();
    }

    /**
     * The tracker is dropped on pause, and onResume builds a new one only if a provider is
     * enabled.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        if (gps != null)
        {
            gps.stopUsingGPS();
            gps = null;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (gps != null)
        {
            gps.stopUsingGPS();
        }
        // Removing the runnable stops it from reposting itself after the activity is gone.
        handler.removeCallbacks(UpDateRunnable);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back finishes the screen but still passes the key to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {

            System.gc();
            finish();

        }

        return super.onKeyDown(keyCode, event);
    }


    @SuppressLint("InflateParams")
    public boolean OpenGPSSetting() {
        // Returns true if either the GPS or the network provider is enabled. Otherwise it shows
        // the dialog and returns false at once, without waiting for the user, so callers skip
        // reading coordinates on that pass.
        LocationManager alertManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!alertManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !alertManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.OpGPS)).setMessage(getResources().getString(R.string.GotoGPS)).setPositiveButton(getResources().getString(R.string.Confirm), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 開啟定位設定
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // Confirm opens the system location settings; the next onResume checks the
                    // providers again.
                    startActivityForResult(intent, 0);
                }
            }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 取消
                    dialog.dismiss();
                }
            }).show();
            return false;
        }
        return true;
    }

    /**
     * 自動載入資料
     */
    @SuppressLint("SetTextI18n")
    private void loadData()
    {
        // Rebuilds TravelDatas from scratch. The stored home and work rows are read through
        // readdata, and a placeholder row replaces them when their first row is missing or unset.
        // Then come the fixed favorite entry and the history rows from _Travel_Historical_New.
        ArrayList<HashMap<String, String>> datas_tohome = new ArrayList<HashMap<String, String>>();
        datas_tohome.clear();
        TravelDatas.clear();
        // The store's first row decides the case. If it is missing or its Lat or Lon is the string
        // "0.0", a placeholder row labelled NewHome in all three language keys is shown instead.
        // For example, a stored row with Lat "22.9" and Lon "0.0" still gets the placeholder.
        if(readdata("travelhome").isEmpty() || readdata("travelhome").get(0).get("Lat").equals("0.0") || readdata("travelhome").get(0).get("Lon").equals("0.0"))
        {
            HashMap<String, String> home = new HashMap<String, String>();
            home.put("type", "home");
            home.put("Address", getResources().getString(R.string.NewHome));
            home.put("Address_jp", getResources().getString(R.string.NewHome));
            home.put("Address_en", getResources().getString(R.string.NewHome));
            home.put("Lat", "0.0");
            home.put("Lon", "0.0");
            datas_tohome.add(home);
            TravelDatas.addAll(datas_tohome);
        }
        else
        {
            datas_tohome.addAll(readdata("travelhome"));
            TravelDatas.addAll(datas_tohome);
        }
        ArrayList<HashMap<String, String>> datas_towork = new ArrayList<HashMap<String, String>>();
        datas_towork.clear();
        // Same rule for the work slot, with NewOffice as the placeholder label.
        if(readdata("travelwork").isEmpty() || readdata("travelwork").get(0).get("Lat").equals("0.0") || readdata("travelwork").get(0).get("Lon").equals("0.0"))
        {
            HashMap<String, String> work = new HashMap<>();
            work.put("type", "work");
            work.put("Address", getResources().getString(R.string.NewOffice));
            work.put("Address_jp", getResources().getString(R.string.NewOffice));
            work.put("Address_en", getResources().getString(R.string.NewOffice));
            work.put("Lat", "0.0");
            work.put("Lon", "0.0");
            datas_towork.add(work);
            TravelDatas.addAll(datas_towork);
        }
        else
        {
            datas_towork.addAll(readdata("travelwork"));
            TravelDatas.addAll(datas_towork);
        }
        // The favorite entry is always present with "0.0" coordinates; getView hides its edit icon
        // and onItemClick opens MyCollection for it.
        HashMap<String, String> favorite = new HashMap<String, String>();
        favorite.put("type", "favorite");
        favorite.put("Address", getResources().getString(R.string.CollectionTitle));
        favorite.put("Address_jp", getResources().getString(R.string.CollectionTitle));
        favorite.put("Address_en", getResources().getString(R.string.CollectionTitle));
        favorite.put("Lat", "0.0");
        favorite.put("Lon", "0.0");
        TravelDatas.add(favorite);
        ArrayList<HashMap<String, String>> datas = new ArrayList<HashMap<String, String>>();
        datas.clear();
        // History is reread from the database on every call, so rows added or deleted through
        // _Travel_Historical_New show up at once.
        _Travel_Historical_New.ReadDb(TravelPlan.this);
        datas = _Travel_Historical_New.StoreDatas_new;
        if(!datas.isEmpty())
        {
            TravelDatas.addAll(datas);
        }
        // Each call marks the data as loaded. At the end of the migration chain this is what lets
        // UpDateRunnable hide the bar and persist the flag.
        UpdataStatus = "1";
        datas_tohome = null;
        datas_towork = null;
    }


    /**
     * Opens the full-screen action dialog for a row's edit icon. Home and work rows get go, edit
     * and clear; any other type gets go and clear. edselect is the row's index in TravelDatas when
     * its icon listener was built.
     */
    @SuppressLint("SetTextI18n")
    public void showFeatureDialog(String edtype ,int edselect )
    {
        /* 宣告,Init */
        dialog = new Dialog(this, R.style.popupDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout this_View = (LinearLayout)LinearLayout.inflate(getLayoutInflater().getContext(), R.layout.diag_travel_mask, null);
        dialog.setContentView(this_View);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        /* 宣告 Button View */
        dialog.setCanceledOnTouchOutside(true);
        TextView info_tv = (TextView)dialog.findViewById(R.id.info_tv);
        View cancel_view = dialog.findViewById(R.id.cancel_view);
        cancel_view.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        if(edtype.equals("home") || edtype.equals("work"))
        {
            if(edtype.equals("home"))
            {
                info_tv.setText(getResources().getString(R.string.KeyGohome));
            }
            else
            {
                info_tv.setText(getResources().getString(R.string.KeyOffice));
            }
            LinearLayout btn3_layout =(LinearLayout)dialog.findViewById(R.id.btn3_layout);
            btn3_layout.setVisibility(View.VISIBLE);
            ImageView btn3_go = (ImageView)dialog.findViewById(R.id.btn3_go);
            ImageView btn3_edit = (ImageView)dialog.findViewById(R.id.btn3_edit);
            ImageView btn3_clear = (ImageView)dialog.findViewById(R.id.btn3_clear);

            btn3_go.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    //出發
                    if(mProgressBar.getVisibility()==View.GONE && nowLat != 0 && nowLon != 0 && !TravelDatas.get(edselect).get("Lat").equals("0.0") && !TravelDatas.get(edselect).get("Lon").equals("0.0"))
                    {
                        mProgressBar.setVisibility(View.VISIBLE);
                        mCancel.setVisibility(View.VISIBLE);

                        tmsaddress = NowAddress;
                        tmtype = "notsave";

                        // The destination label follows the language. If language is none of cht,
                        // jp or en, tmeaddress keeps the value from the previous request.
                        switch (language)
                        {
                            case "cht":
                                tmeaddress = TravelDatas.get(edselect).get("Address");
                                break;
                            case "jp":
                                tmeaddress = TravelDatas.get(edselect).get("Address_jp");
                                break;
                            case "en":
                                tmeaddress = TravelDatas.get(edselect).get("Address_en");
                                break;
                        }

                        apiConnectModule.ConnectGetC(10, String.format(GetPlanResultURLFromJNI(), String.valueOf(nowLat), String.valueOf(nowLon), TravelDatas.get(edselect).get("Lat"), TravelDatas.get(edselect).get("Lon"), language), "", ApiConnectModule.Default_Timeout,10002,apiConnectInterFace,false);
                    }
                    dialog.dismiss();
                }
            });
            btn3_edit.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 編輯
                    switch (language)
                    {
                        case "cht":
                            SendInformatToSet(TravelDatas.get(edselect).get("type"),TravelDatas.get(edselect).get("Address") ,Double.valueOf(TravelDatas.get(edselect).get("Lat")) ,Double.valueOf(TravelDatas.get(edselect).get("Lon")) );
                            break;
                        case "jp":
                            SendInformatToSet(TravelDatas.get(edselect).get("type"),TravelDatas.get(edselect).get("Address_jp") ,Double.valueOf(TravelDatas.get(edselect).get("Lat")) ,Double.valueOf(TravelDatas.get(edselect).get("Lon")) );
                            break;
                        case "en":
                            SendInformatToSet(TravelDatas.get(edselect).get("type"),TravelDatas.get(edselect).get("Address_en") ,Double.valueOf(TravelDatas.get(edselect).get("Lat")) ,Double.valueOf(TravelDatas.get(edselect).get("Lon")) );
                            break;
                    }
                    dialog.dismiss();
                }
            });
            btn3_clear.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Clearing writes a placeholder row with "0.0" coordinates to the slot's
                    // table. loadData then shows the NewHome or NewOffice placeholder, and
                    // resetting the adapter redraws the list.
                    if(edtype.equals("home"))
                    {
                        SetDefaultData("home",getResources().getString(R.string.NewHome),"travelhome");
                    }
                    else
                    {
                        SetDefaultData("work",getResources().getString(R.string.NewOffice),"travelwork");
                    }
                    loadData();
                    travel_lv.setAdapter(travelDataAdapter);
                    travelDataAdapter.notifyDataSetChanged();

                    dialog.dismiss();
                }
            });
        }
        else
        {
            info_tv.setText(getResources().getString(R.string.HistoricalInquiry));
            LinearLayout btn2_layout =(LinearLayout)dialog.findViewById(R.id.btn2_layout);
            btn2_layout.setVisibility(View.VISIBLE);
            ImageView btn2_go = (ImageView)dialog.findViewById(R.id.btn2_go);
            ImageView btn2_clear = (ImageView)dialog.findViewById(R.id.btn2_clear);
            btn2_go.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // History rows need all four stored coordinates to differ from "0.0". There is
                    // no busy check here because the edit icon opens this dialog only while the
                    // bar is hidden.
                    if(!TravelDatas.get(edselect).get("SLat").equals("0.0") && !TravelDatas.get(edselect).get("SLon").equals("0.0") && !TravelDatas.get(edselect).get("ELat").equals("0.0") && !TravelDatas.get(edselect).get("ELon").equals("0.0"))
                    {
                        mProgressBar.setVisibility(View.VISIBLE);
                        mCancel.setVisibility(View.VISIBLE);

                        tmsaddress = TravelDatas.get(edselect).get("SAddress");
                        tmeaddress = TravelDatas.get(edselect).get("EAddress");
                        tmtype = "notsave";

                        // These cases overwrite the defaults set just above with the
                        // language-specific labels.
                        switch (language)
                        {
                            case "cht":
                                tmsaddress = TravelDatas.get(edselect).get("SAddress");
                                tmeaddress = TravelDatas.get(edselect).get("EAddress");
                                break;
                            case "jp":
                                tmsaddress = TravelDatas.get(edselect).get("SAddress_jp");
                                tmeaddress = TravelDatas.get(edselect).get("EAddress_jp");
                                break;
                            case "en":
                                tmsaddress = TravelDatas.get(edselect).get("SAddress_en");
                                tmeaddress = TravelDatas.get(edselect).get("EAddress_en");
                                break;
                        }

                        apiConnectModule.ConnectGetC(10, String.format(GetPlanResultURLFromJNI(), TravelDatas.get(edselect).get("SLat"), TravelDatas.get(edselect).get("SLon"), TravelDatas.get(edselect).get("ELat"), TravelDatas.get(edselect).get("ELon"), language), "", ApiConnectModule.Default_Timeout,10002,apiConnectInterFace,false);

                    }
                    dialog.dismiss();
                }
            });
            btn2_clear.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A copy of the selected row is handed to DelData, and the list is rebuilt
                    // right away from the database.
                    HashMap<String, String> delData = new HashMap<String, String>();
                    delData.putAll(TravelDatas.get(edselect));
                    _Travel_Historical_New.DelData(TravelPlan.this, delData);
                    loadData();
                    travel_lv.setAdapter(travelDataAdapter);
                    travelDataAdapter.notifyDataSetChanged();
                    dialog.dismiss();
                }
            });
        }
        dialog.show();
    }

    /**
     * Shows a short message that cannot be dismissed by an outside touch. mCountDownTimer1 closes
     * it after three seconds.
     */
    private void showDialoginfo(String msg) {
        /* 宣告,Init */
        dialoginfo = new Dialog(this, R.style.popupDialog);
        dialoginfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        RelativeLayout this_View = (RelativeLayout) RelativeLayout.inflate(getLayoutInflater().getContext(), R.layout.diag_travel_info, null);
        dialoginfo.setContentView(this_View, new ViewGroup.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
        dialoginfo.setCanceledOnTouchOutside(false);
        /* 宣告 Button View */
        TextView info_tv = (TextView)dialoginfo.findViewById(R.id.info_tv);
        info_tv.setText(msg);
        // The dialog is not shown while the activity is finishing, but the timer still starts.
        if(!isFinishing())
        {
            if(dialoginfo!=null)
            {
                dialoginfo.show();
            }
        }
        mCountDownTimer1.start();
    }


    /**
     * Static helper that writes a single row with "0.0" coordinates to the given table. It has no
     * Address_jp or Address_en keys; loadData never reads them, because it swaps any row with
     * "0.0" coordinates for a placeholder.
     */
    public static void  SetDefaultData(String eType,String eAddress,String table)
    {
        ArrayList<HashMap<String, String>> datas = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> home = new HashMap<String, String>();
        home.put("type", eType);
        home.put("Address", eAddress);
        home.put("Lat", "0.0");
        home.put("Lon", "0.0");
        datas.add(home);
        savedata(datas,table);
        datas = null;
        home = null;
    }


    /**
     * Runs 3000 ms with 1000 ms ticks; the ticks do nothing, and onFinish closes dialoginfo.
     */
    CountDownTimer mCountDownTimer1 = new CountDownTimer(3000, 1000)
    {
        public void onTick(long millisUntilFinished){

        }

        public void onFinish()
        {
            dialoginfo.dismiss();
        }
    };


    /**
     * 開啟設定搜尋介面
     */
    private void SendInformatToSet(String eType,String eAdress,double Lat,double Lon)
    {
        // Packs the slot type ("start", "end", "home" or "work"), its label and its coordinates
        // into the bundle that opens TravelPlanSetSearch.
        Bundle mbundle = new Bundle();
        mbundle.putString("type", eType);
        mbundle.putString("Address",eAdress);
        mbundle.putDouble("Lat",Lat);
        mbundle.putDouble("Lon",Lon);
        BundleSendInformatToNext(mbundle, TravelPlanSetSearch.class);
    }

    /**
     * Adapter over the outer TravelDatas list; it also handles row taps, so one object is both the
     * adapter and the click listener.
     */
    public class TravelDataAdapter extends BaseAdapter implements OnItemClickListener
    {
        /**
         * Position of the row getView is currently building. Each row's edit listener copies it
         * when the listener is created, because the field itself moves on with the next getView
         * call.
         */
        int isSelect=-1;
        Context ctx;
        public TravelDataAdapter(Context ctx)
        {
            this.ctx = ctx;

        }
        @Override
        public int getCount()
        {
            return TravelDatas.size();
        }
        @Override
        public Object getItem(int position)
        {
            return TravelDatas.get(position);
        }
        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Each new row gets a fixed height of TravelHeight. Recycled rows keep the layout
            // params they got when first inflated.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, TravelHeight);
            LinearLayout this_View = null;
            if (convertView == null)
            {
                this_View = (LinearLayout)LinearLayout.inflate(ctx, R.layout.item_travelplan_01, null);
                this_View.setLayoutParams(params);
            }
            else
            {
                this_View = (LinearLayout)convertView;
            }



            ImageView travel_edit_iv = (ImageView)this_View.findViewById(R.id.travel_edit_iv);
            ImageView travel_type_iv = (ImageView)this_View.findViewById(R.id.travel_type_iv);
            TextView travel_info_tv = (TextView)this_View.findViewById(R.id.travel_info_tv);
            TextView travel_info_title = (TextView)this_View.findViewById(R.id.travel_info_title);
            TextView travel_info_one = (TextView)this_View.findViewById(R.id.travel_info_one);
            TextView travel_info_tv_1 = (TextView)this_View.findViewById(R.id.travel_info_tv_1);
            isSelect = position;

            // History rows always show the edit icon. The favorite entry and any home or work
            // placeholder (Lat or Lon "0.0") hide it, so an unset slot can only be opened by
            // tapping the row.
            if(TravelDatas.get(position).get("type").equals("historical"))
            {
                travel_edit_iv.setVisibility(View.VISIBLE);

            }
            else if(TravelDatas.get(position).get("type").equals("favorite") || TravelDatas.get(position).get("Lat").equals("0.0") || TravelDatas.get(position).get("Lon").equals("0.0"))
            {
                travel_edit_iv.setVisibility(View.GONE);
            }
            else
            {
                travel_edit_iv.setVisibility(View.VISIBLE);
            }
            // The type icon is found by resource name: type "work" looks up the drawable icon_work
            // in this package.
            travel_type_iv.setImageResource(getResources().getIdentifier("icon_"+TravelDatas.get(position).get("type"), "drawable", getPackageName()));



            // History rows show a title and two lines, start and end, each prefixed with a fixed
            // word in the current language. Home and work rows show a title and one line.
            if(TravelDatas.get(position).get("type").equals("historical"))
            {
                travel_info_title.setVisibility(View.VISIBLE);
                travel_info_tv.setVisibility(View.VISIBLE);
                travel_info_one.setVisibility(View.GONE);
                travel_info_tv_1.setVisibility(View.VISIBLE);
                travel_info_title.setText(getResources().getString(R.string.HistoricalInquiry));
                switch (language)
                {
                    case "cht":
                        travel_info_tv.setText("起點 : "+TravelDatas.get(position).get("SAddress"));
                        travel_info_tv_1.setText("訖點 : "+TravelDatas.get(position).get("EAddress"));
                        break;
                    case "jp":
                        travel_info_tv.setText("出発地 : "+TravelDatas.get(position).get("SAddress_jp"));
                        travel_info_tv_1.setText("目的地 : "+TravelDatas.get(position).get("EAddress_jp"));
                        break;
                    case "en":
                        travel_info_tv.setText("Start : "+TravelDatas.get(position).get("SAddress_en"));
                        travel_info_tv_1.setText("End : "+TravelDatas.get(position).get("EAddress_en"));
                        break;
                }
            }
            else if(TravelDatas.get(position).get("type").equals("home"))
            {
                travel_info_title.setVisibility(View.VISIBLE);
                travel_info_tv.setVisibility(View.VISIBLE);
                travel_info_one.setVisibility(View.GONE);
                travel_info_tv_1.setVisibility(View.GONE);
                travel_info_title.setText(getResources().getString(R.string.KeyGohome));
                switch (language)
                {
                    case "cht":
                        travel_info_tv.setText(TravelDatas.get(position).get("Address"));
                        break;
                    case "jp":
                        travel_info_tv.setText(TravelDatas.get(position).get("Address_jp"));
                        break;
                    case "en":
                        travel_info_tv.setText(TravelDatas.get(position).get("Address_en"));
                        break;
                }
            }
            else if(TravelDatas.get(position).get("type").equals("work"))
            {
                travel_info_title.setVisibility(View.VISIBLE);
                travel_info_tv.setVisibility(View.VISIBLE);
                travel_info_one.setVisibility(View.GONE);
                travel_info_tv_1.setVisibility(View.GONE);
                travel_info_title.setText(getResources().getString(R.string.KeyOffice));
                switch (language)
                {
                    case "cht":
                        travel_info_tv.setText(TravelDatas.get(position).get("Address"));
                        break;
                    case "jp":
                        travel_info_tv.setText(TravelDatas.get(position).get("Address_jp"));
                        break;
                    case "en":
                        travel_info_tv.setText(TravelDatas.get(position).get("Address_en"));
                        break;
                }
            }
            else
            {
                // The favorite entry, and any type not named above, uses the single centred line
                // with the title and both detail lines hidden.
                travel_info_one.setVisibility(View.VISIBLE);
                travel_info_title.setVisibility(View.GONE);
                travel_info_tv_1.setVisibility(View.GONE);
                travel_info_tv.setVisibility(View.GONE);
                switch (language)
                {
                    case "cht":
                        travel_info_one.setText(TravelDatas.get(position).get("Address"));
                        break;
                    case "jp":
                        travel_info_one.setText(TravelDatas.get(position).get("Address_jp"));
                        break;
                    case "en":
                        travel_info_one.setText(TravelDatas.get(position).get("Address_en"));
                        break;
                }
            }
            // A new listener is made on every getView. Its instance initializer copies isSelect,
            // which was set to this position above, so the listener for row 3 keeps edit_Select 3
            // after other rows are drawn.
            travel_edit_iv.setOnClickListener(new OnClickListener() {
                int edit_Select ;
                {
                    edit_Select = isSelect;
                }
                @Override
                public void onClick(View v) {
                    //編輯
                    if(mProgressBar.getVisibility()==View.GONE)
                    {
                        showFeatureDialog(TravelDatas.get(edit_Select).get("type"),edit_Select);
                    }
                }
            });

            return this_View;

        }
        /**
         * Does nothing while busy. A home or work placeholder opens the search screen; a set home
         * or work plans from the current position; the favorite entry opens MyCollection; history
         * rows plan between their stored coordinates.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,long id)
        {
            if(mProgressBar.getVisibility()==View.GONE)
            {
                if(TravelDatas.get(position).get("type").equals("home"))
                {
                    // The search screen opens only when both coordinates are the string "0.0".
                    if(TravelDatas.get(position).get("Lat").equals("0.0") && TravelDatas.get(position).get("Lon").equals("0.0"))
                    {
                        SendInformatToSet(TravelDatas.get(position).get("type"),TravelDatas.get(position).get("Address") ,Double.valueOf(TravelDatas.get(position).get("Lat")) ,Double.valueOf(TravelDatas.get(position).get("Lon")) );
                    }
                    else if(nowLat != 0 && nowLon != 0)
                    {
                        mProgressBar.setVisibility(View.VISIBLE);
                        mCancel.setVisibility(View.VISIBLE);

                        tmsaddress = NowAddress;
                        tmtype = "notsave";
                        switch (language)
                        {
                            case "cht":
                                tmeaddress = TravelDatas.get(position).get("Address");
                                break;
                            case "jp":
                                tmeaddress = TravelDatas.get(position).get("Address_jp");
                                break;
                            case "en":
                                tmeaddress = TravelDatas.get(position).get("Address_en");
                                break;
                        }
                        // The analytics event is logged before the request, so it is counted even
                        // if the request is later cancelled.
                        FireBase.logEvent(true, FireBase.TripPlan_OneClickToHomeBtn);
                        apiConnectModule.ConnectGetC(10, String.format(GetPlanResultURLFromJNI(), String.valueOf(nowLat), String.valueOf(nowLon), TravelDatas.get(position).get("Lat"), TravelDatas.get(position).get("Lon"), language), "", ApiConnectModule.Default_Timeout,10002,apiConnectInterFace,false);

                    }

                }
                else if(TravelDatas.get(position).get("type").equals("work"))
                {
                    // 詢問前往
                    if(TravelDatas.get(position).get("Lat").equals("0.0") && TravelDatas.get(position).get("Lon").equals("0.0"))
                    {
                        SendInformatToSet(TravelDatas.get(position).get("type"),TravelDatas.get(position).get("Address") ,Double.valueOf(TravelDatas.get(position).get("Lat")) ,Double.valueOf(TravelDatas.get(position).get("Lon")) );
                    }
                    else if(nowLat != 0 && nowLon != 0)
                    {
                        mProgressBar.setVisibility(View.VISIBLE);
                        mCancel.setVisibility(View.VISIBLE);

                        tmsaddress = NowAddress;
                        tmtype = "notsave";
                        switch (language)
                        {
                            case "cht":
                                tmeaddress = TravelDatas.get(position).get("Address");
                                break;
                            case "jp":
                                tmeaddress = TravelDatas.get(position).get("Address_jp");
                                break;
                            case "en":
                                tmeaddress = TravelDatas.get(position).get("Address_en");
                                break;
                        }
                        FireBase.logEvent(true, FireBase.TripPlan_OneClickToOfficeBtn);
                        apiConnectModule.ConnectGetC(10, String.format(GetPlanResultURLFromJNI(), String.valueOf(nowLat), String.valueOf(nowLon), TravelDatas.get(position).get("Lat"), TravelDatas.get(position).get("Lon"), language), "", ApiConnectModule.Default_Timeout,10002,apiConnectInterFace,false);

                    }
                }
                else if(TravelDatas.get(position).get("type").equals("favorite"))
                {
                    //進入我的收藏
                    FireBase.logEvent(true, FireBase.TripPlan_SaveLocationsBtn);
                    // The favorite entry carries no coordinates; tapping it only opens the
                    // collection screen.
                    NBSendInformatToNext(MyCollection.class);
                }
                else
                {
                    // A history row plans straight from its stored coordinate strings, which go
                    // into the format string without being parsed.
                    if( !TravelDatas.get(position).get("SLat").equals("0.0") && !TravelDatas.get(position).get("SLon").equals("0.0") && !TravelDatas.get(position).get("ELat").equals("0.0") && !TravelDatas.get(position).get("ELon").equals("0.0") )
                    {
                        mProgressBar.setVisibility(View.VISIBLE);
                        mCancel.setVisibility(View.VISIBLE);

                        tmsaddress = TravelDatas.get(position).get("SAddress_jp");
                        tmeaddress = TravelDatas.get(position).get("EAddress_jp");
                        tmtype = "notsave";
                        switch (language)
                        {
                            case "cht":
                                tmsaddress = TravelDatas.get(position).get("SAddress");
                                tmeaddress = TravelDatas.get(position).get("EAddress");
                                break;
                            case "jp":
                                tmsaddress = TravelDatas.get(position).get("SAddress_jp");
                                tmeaddress = TravelDatas.get(position).get("EAddress_jp");
                                break;
                            case "en":
                                tmsaddress = TravelDatas.get(position).get("SAddress_en");
                                tmeaddress = TravelDatas.get(position).get("EAddress_en");
                                break;
                        }

                        FireBase.logEvent(true, FireBase.TripPlan_SearchHistoryBtn);
                        apiConnectModule.ConnectGetC(10, String.format(GetPlanResultURLFromJNI(), TravelDatas.get(position).get("SLat"), TravelDatas.get(position).get("SLon"), TravelDatas.get(position).get("ELat"), TravelDatas.get(position).get("ELon"), language), "", ApiConnectModule.Default_Timeout,10002,apiConnectInterFace,false);

                    }
                }
            }
        }
    }

    /******************************************** 收藏事件************************************************/

    /**
     * 收藏
     */
    public  void  FavoriteUpdata()
    {
        //文字比對網路api 之後更新資料庫
        datatype = "Favorite";
        // First stage of the migration chain. Both favorite stores are read, and every old row
        // gets empty Address_jp and Address_en values, so getKeywordData(-1) picks the rows one by
        // one from datanumber. With no old favorites, the chain goes straight to history.
        StartEnd = -1;
        Tem_Data.clear();
        _Favorite_Plan.ReadDb(TravelPlan.this);
        _Favorite_Plan_New.ReadDb(TravelPlan.this);
        Tem_Data = _Favorite_Plan.StoreDatas;

        if(!Tem_Data.isEmpty())
        {

            for(int i = 0 ; i < Tem_Data.size();i++)
            {
                Tem_Data.get(i).put("Address_jp","");
                Tem_Data.get(i).put("Address_en","");
            }
            getKeywordData(StartEnd);
        }
        else if(Tem_Data.isEmpty())
        {
            TravelHistoricalUpdata();
        }
    }



    /**
     * 歷史查詢
     */
    private void  TravelHistoricalUpdata()
    {
        // StartEnd 0 makes the first lookup for each row use its start address.
        datatype = "TravelHistorical";
        StartEnd = 0;
        Tem_Data.clear();
        _Travel_Historical.ReadDb(TravelPlan.this);
        _Travel_Historical_New.ReadDb(TravelPlan.this);
        Tem_Data = _Travel_Historical.StoreDatas;
        if(!Tem_Data.isEmpty())
        {

            // All four per-language fields are cleared, so each history row takes two lookups,
            // start then end, before datanumber moves on.
            for(int i = 0 ; i < Tem_Data.size();i++)
            {
                Tem_Data.get(i).put("SAddress_jp","");
                Tem_Data.get(i).put("SAddress_en","");
                Tem_Data.get(i).put("EAddress_jp","");
                Tem_Data.get(i).put("EAddress_en","");
            }
            getKeywordData(StartEnd);
        }
        else if(Tem_Data.isEmpty())
        {
            TravelHomeUpdata();
        }
    }
    private void  TravelHomeUpdata()
    {
        // Unlike the first two stages, the stored rows are copied into Tem_Data with addAll. When
        // the lookups end, the named rows are written back to the same travelhome table.
        datatype = "TravelHome";
        StartEnd = -1;
        Tem_Data.clear();
        Tem_Data.addAll(readdata("travelhome"));

        if(!Tem_Data.isEmpty())
        {
            for(int i = 0 ; i < Tem_Data.size();i++)
            {
                Tem_Data.get(i).put("Address_jp","");
                Tem_Data.get(i).put("Address_en","");
            }
            getKeywordData(StartEnd);
        }
        else if(Tem_Data.isEmpty())
        {
            // No stored home rows means this stage is skipped and the work stage runs next.
            TravelWorkUpdata();
        }

    }
    private void  TravelWorkUpdata()
    {
        datatype = "TravelWork";
        StartEnd = -1;
        Tem_Data.clear();
        Tem_Data.addAll(readdata("travelwork"));
        if(!Tem_Data.isEmpty())
        {
            for(int i = 0 ; i < Tem_Data.size();i++)
            {
                Tem_Data.get(i).put("Address_jp","");
                Tem_Data.get(i).put("Address_en","");
            }
            getKeywordData(StartEnd);
        }
        else if(Tem_Data.isEmpty())
        {
            // With no work rows the chain ends here; loadData sets UpdataStatus to "1", which the
            // poller then picks up.
            loadData();
        }
    }






    /**
     * 放關鍵字進去
     * @param we 0 開始 1 結束 else 單一
     */
    private void  getKeywordData(int we)
    {
        // Picks the text to look up, then sends request 14. With we 0 it scans from datanumber for
        // the first row whose start jp or en name is empty and moves datanumber there. With we 1
        // it uses the same row's end address. Any other value scans the Address fields like the
        // start case.
        if(we == 0)
        {
            for(int i = datanumber ; i < Tem_Data.size(); i++)
            {
                if(Tem_Data.get(i).get("SAddress_jp").isEmpty() || Tem_Data.get(i).get("SAddress_en").isEmpty())
                {
                    keyword = Tem_Data.get(i).get("SAddress");
                    datanumber = i;
                    break;
                }
            }
        }
        else if(we == 1)
        {
            if(Tem_Data.get(datanumber).get("EAddress_jp").isEmpty() || Tem_Data.get(datanumber).get("EAddress_en").isEmpty())
            {
                keyword = Tem_Data.get(datanumber).get("EAddress");
            }
        }
        else
        {
            // If no row from datanumber on has an empty name, keyword and datanumber keep their
            // last values and the request is still sent.
            for(int i = datanumber ; i < Tem_Data.size(); i++)
            {
                if(Tem_Data.get(i).get("Address_jp").isEmpty() || Tem_Data.get(i).get("Address_en").isEmpty())
                {
                    keyword = Tem_Data.get(i).get("Address");
                    datanumber = i;
                    break;
                }
            }
        }
        // The lookup always asks in "cht" and URL-encodes the keyword, because reply names are
        // matched against the stored text as written.
        apiConnectModule.ConnectGetC(14, String.format(FindStopRequestFromJNI(), Uri.encode(keyword), "cht"), "", ApiConnectModule.Default_Timeout,10002,apiConnectInterFace,false);
    }


    /**
     * 放資料類去
     * @param we -1 正常 0 開始 1 結束
     */
    private void  saveAddress(int we)
    {
        // Writes the names from the last lookup into row datanumber. For history it also flips
        // StartEnd, 0 to 1 after a start and 1 to 0 after an end, so lookups alternate within a
        // row. It does nothing when Tem_Data is empty.
        if(Tem_Data.size()!= 0)
        {

            if(we == 0)
            {
                Tem_Data.get(datanumber).put("SAddress_jp",address_jp);
                Tem_Data.get(datanumber).put("SAddress_en",address_en);
                StartEnd = 1;
            }
            else if(we == 1)
            {
                Tem_Data.get(datanumber).put("EAddress_jp",address_jp);
                Tem_Data.get(datanumber).put("EAddress_en",address_en);
                StartEnd = 0;
            }
            else
            {
                Tem_Data.get(datanumber).put("Address_jp",address_jp);
                Tem_Data.get(datanumber).put("Address_en",address_en);

            }
        }
    }
    /**
     * 設定其他類別資料
     */
    private HashMap<String, String>  comparisonData(String start , String end)
    {
        // Builds the history row saved after a successful "save" plan, using the static
        // coordinates. start and end are the current language's start and end strings. For each
        // picker label, matching start takes the start text, matching end takes the end text (as
        // after a swap), and any other label is reverse-geocoded in all three languages.
        HashMap<String, String> histyricalData = new HashMap<String, String>();
        histyricalData.put("type","historical");
        histyricalData.put("SLat",String.valueOf(SLat));
        histyricalData.put("SLon",String.valueOf(SLon));
        histyricalData.put("ELat",String.valueOf(ELat));
        histyricalData.put("ELon",String.valueOf(ELon));
        if(SAddress.equals(start))
        {
            histyricalData.put("SAddress",SAddressData_cht);
            histyricalData.put("SAddress_jp",SAddressData_jp);
            histyricalData.put("SAddress_en",SAddressData_en);
        }
        else if(SAddress.equals(end))
        {
            histyricalData.put("SAddress",EAddressData_cht);
            histyricalData.put("SAddress_jp",EAddressData_jp);
            histyricalData.put("SAddress_en",EAddressData_en);
        }

        else
        {
            histyricalData.put("SAddress",GetAddr(TravelPlan.this,SLat,SLon,"cht"));
            histyricalData.put("SAddress_jp",GetAddr(TravelPlan.this,SLat,SLon,"jp"));
            histyricalData.put("SAddress_en",GetAddr(TravelPlan.this,SLat,SLon,"en"));
        }
        // The end side checks end first, then start, the mirror of the start side's order.
        if(EAddress.equals(end))
        {
            histyricalData.put("EAddress",EAddressData_cht);
            histyricalData.put("EAddress_jp",EAddressData_jp);
            histyricalData.put("EAddress_en",EAddressData_en);
        }
        else if(EAddress.equals(start))
        {
            histyricalData.put("EAddress",SAddressData_cht);
            histyricalData.put("EAddress_jp",SAddressData_jp);
            histyricalData.put("EAddress_en",SAddressData_en);
        }
        else
        {
            histyricalData.put("EAddress",GetAddr(TravelPlan.this,ELat,ELon,"cht"));
            histyricalData.put("EAddress_jp",GetAddr(TravelPlan.this,ELat,ELon,"jp"));
            histyricalData.put("EAddress_en",GetAddr(TravelPlan.this,ELat,ELon,"en"));
        }
        return histyricalData;
    }

    /**
     * Single callback for both request codes: 10 for route plans, 14 for stop lookups. Replies are
     * dropped once apiConnectModule reports the query was cancelled.
     */
    @Override
    public void ApiConnectFinish(int requestCode, ApiResponseData result) {
        if(!apiConnectModule.isQueryCanceled())
        {
            if(requestCode == 10){
                ArrayList<HashMap<String, String>> datas = new ArrayList<HashMap<String, String>>();
                // Each array element must have End, Start, Plan, TransType and Time strings. A
                // JSONException stops parsing, but the rows read before it are kept, and each row
                // gets Click set to "false".
                if(result.Response_Status.equals("Success") && result.Response_J.length() != 0)
                {
                    try
                    {
                        JSONArray returnArray = result.Response_J;
                        for(int i =0; i < returnArray.length(); i ++)
                        {
                            JSONObject subObject = returnArray.getJSONObject(i);
                            HashMap<String , String> hash = new HashMap<String , String>();
                            hash.put("End",subObject.getString("End"));
                            hash.put("Start",subObject.getString("Start"));
                            hash.put("Plan",subObject.getString("Plan"));
                            hash.put("TransType",subObject.getString("TransType"));
                            hash.put("Time",subObject.getString("Time"));
                            hash.put("Click","false");
                            datas.add(hash);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(!datas.isEmpty())
                    {
                        // Only a plan started from the pickers adds a history row. loadData is
                        // then called so the list already holds it when the user comes back.
                        if(tmtype.equals("save"))
                        {
                            HashMap<String, String> histyricalData = new HashMap<String, String>();
                            switch (language)
                            {
                                case "cht":
                                    histyricalData= comparisonData(SAddressData_cht,EAddressData_cht);
                                    break;
                                case "jp":
                                    histyricalData = comparisonData(SAddressData_jp,EAddressData_jp);
                                    break;
                                case "en":
                                    histyricalData = comparisonData(SAddressData_en,EAddressData_en);
                                    break;
                            }
                            _Travel_Historical_New.AddData(TravelPlan.this,histyricalData);
                            loadData();
                        }
                        Bundle mbundle = new Bundle();
                        mbundle.putSerializable("arraylist",datas);
                        // The bundle keys follow the language, e.g. "en" stores the labels as
                        // SAddress_en and EAddress_en. With a language outside the three cases, no
                        // label is put.
                        switch (language)
                        {
                            case "cht":
                                mbundle.putString("SAddress", tmsaddress);
                                mbundle.putString("EAddress", tmeaddress);
                                break;
                            case "jp":
                                mbundle.putString("SAddress_jp", tmsaddress);
                                mbundle.putString("EAddress_jp", tmeaddress);
                                break;
                            case "en":
                                mbundle.putString("SAddress_en", tmsaddress);
                                mbundle.putString("EAddress_en", tmeaddress);
                                break;
                        }
                        // The bar is hidden before leaving, so on return onResume sees the screen
                        // as idle and rebuilds the list.
                        mProgressBar.setVisibility(View.GONE);
                        mCancel.setVisibility(View.GONE);
                        BundleSendInformatToNext(mbundle, TravelPlanResult.class);

                    }
                }
                //查不到路線
                else
                {
                    // A failed status or an empty array hides the bar and shows the no-route
                    // message for three seconds.
                    mProgressBar.setVisibility(View.GONE);
                    mCancel.setVisibility(View.GONE);
                    showDialoginfo(getResources().getString(R.string.NotCheckRoute));
                }

            }
            else if(requestCode == 14){
                // Every key of each reply object is copied as a string, so the match below can
                // read "name", "JPName" and "EName".
                ArrayList<HashMap<String, String>> datas = new ArrayList<HashMap<String, String>>();
                if(result.Response_Status.equals("Success") && result.Response_J.length() != 0)
                {
                    try
                    {
                        JSONArray returnArray = result.Response_J;
                        for(int i =0; i < returnArray.length(); i ++)
                        {
                            JSONObject subObject = returnArray.getJSONObject(i);
                            HashMap<String , String> hash = new HashMap<String , String>();
                            JSONArray arr = subObject.names();
                            if(arr != null)
                            {
                                for(int k = 0; k < arr.length(); k++)
                                {

                                    String str =  arr.getString(k);

                                    hash.put(str, subObject.getString(str));

                                }
                            }
                            datas.add(hash);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Only an exact match of the reply's "name" with the keyword counts; the first
                // match supplies both names.
                boolean found = false;
                if(!datas.isEmpty())
                {
                    for(HashMap<String, String> hash :datas)
                    {
                        if(keyword.equals(hash.get("name")))
                        {
                            address_jp = hash.get("JPName");
                            address_en = hash.get("EName");
                            found = true;
                            break;
                        }
                    }
                }
                if(!found)
                {
                    // When the stop lookup returns no matching stop, the jp and en names come from reverse
                    // geocoding the row's own coordinates. For historical rows, StartEnd picks the
                    // start pair (0) or the end pair (1).
                    double lat = 0.0,lon = 0.0;
                    if(Tem_Data.size() != 0)
                    {
                        if(datatype.equals("TravelHistorical"))
                        {
                            if(StartEnd == 0)
                            {
                                lat = Double.parseDouble(Tem_Data.get(datanumber).get("SLat"));
                                lon = Double.parseDouble(Tem_Data.get(datanumber).get("SLon"));
                            }
                            else if(StartEnd == 1)
                            {
                                lat = Double.parseDouble(Tem_Data.get(datanumber).get("ELat"));
                                lon = Double.parseDouble(Tem_Data.get(datanumber).get("ELon"));
                            }
                        }
                        else
                        {
                            lat = Double.parseDouble(Tem_Data.get(datanumber).get("Lat"));
                            lon = Double.parseDouble(Tem_Data.get(datanumber).get("Lon"));
                        }
                        // The fallback runs only when Tem_Data has rows. Otherwise address_jp and
                        // address_en keep the values from the previous lookup.
                        address_jp =GetAddr(TravelPlan.this,lat,lon,"jp");
                        address_en =GetAddr(TravelPlan.this,lat,lon,"en");
                    }
                }
                // The migration runs as a chain driven by request 14 replies, in this order:
                // favorites, history, home, work, and then loadData. Each stage finishes after the
                // last row's lookup.
                switch (datatype)
                {
                    // The favorite row gets its names. After the last row, every row is written to
                    // _Favorite_Plan_New by refilling one map per row before AddData, and the
                    // history stage starts.
                    case "Favorite":
                        saveAddress(-1);

                        // The stage is done once the last row has had its lookup. Otherwise the next
                        // row is requested.
                        if(datanumber+1==Tem_Data.size())
                        {
                            HashMap<String, String> favoriteData = new HashMap<String, String>();
                            // Reset before the next stage so getKeywordData scans the history rows
                            // from index 0.
                            datanumber = 0;
                            for(int i = 0 ;i < Tem_Data.size();i++)
                            {
                                favoriteData.put("type", Tem_Data.get(i).get("type"));
                                favoriteData.put("FavName", Tem_Data.get(i).get("FavName"));
                                favoriteData.put("Address", Tem_Data.get(i).get("Address"));
                                favoriteData.put("Lat", Tem_Data.get(i).get("Lat"));
                                favoriteData.put("Lon", Tem_Data.get(i).get("Lon"));
                                favoriteData.put("Address_jp", Tem_Data.get(i).get("Address_jp"));
                                favoriteData.put("Address_en", Tem_Data.get(i).get("Address_en"));
                                _Favorite_Plan_New.AddData(TravelPlan.this,favoriteData);
                            }
                            TravelHistoricalUpdata();
                        }
                        else
                        {
                            datanumber++;
                            getKeywordData(-1);
                        }
                        break;

                    case "TravelHistorical":
                        saveAddress(StartEnd);
                        // A stage ends only after the last row's end lookup. With two rows: start
                        // of row 0 sets StartEnd 1 and requests its end; that end sets StartEnd 0
                        // and moves datanumber to 1; row 1's start gives 2 == size but StartEnd is
                        // 1, so its end is still requested; only after that does the stage finish.
                        if(datanumber+1==Tem_Data.size() && StartEnd == 0)
                        {
                            HashMap<String, String> Data = new HashMap<String, String>();
                            datanumber = 0;
                            for(int i = 0 ;i < Tem_Data.size();i++)
                            {
                                Data.put("type", Tem_Data.get(i).get("type"));
                                Data.put("SAddress", Tem_Data.get(i).get("SAddress"));
                                Data.put("EAddress", Tem_Data.get(i).get("EAddress"));
                                Data.put("SLat", Tem_Data.get(i).get("SLat"));
                                Data.put("SLon", Tem_Data.get(i).get("SLon"));
                                Data.put("ELat", Tem_Data.get(i).get("ELat"));
                                Data.put("ELon", Tem_Data.get(i).get("ELon"));
                                Data.put("SAddress_jp", Tem_Data.get(i).get("SAddress_jp"));
                                Data.put("EAddress_jp", Tem_Data.get(i).get("EAddress_jp"));
                                Data.put("SAddress_en", Tem_Data.get(i).get("SAddress_en"));
                                Data.put("EAddress_en", Tem_Data.get(i).get("EAddress_en"));
                                _Travel_Historical_New.AddData(TravelPlan.this,Data);
                            }
                            TravelHomeUpdata();
                        }
                        else
                        {
                            // datanumber moves on only after an end lookup, so both lookups of a
                            // row use the same index.
                            if(StartEnd == 0)
                            {
                                datanumber++;
                            }
                            getKeywordData(StartEnd);
                        }
                        break;

                    case "TravelHome":
                        saveAddress(-1);
                        if(datanumber+1==Tem_Data.size())
                        {
                            // Home rows, now with names, go back to the travelhome table before
                            // the work stage.
                            savedata(Tem_Data,"travelhome");
                            datanumber = 0;
                            TravelWorkUpdata();
                        }
                        else
                        {
                            datanumber++;
                            getKeywordData(-1);
                        }
                        break;
                    case "TravelWork":
                        saveAddress(-1);
                        if(datanumber+1==Tem_Data.size())
                        {
                            savedata(Tem_Data,"travelwork");
                            datanumber = 0;
                            // End of the chain. loadData sets UpdataStatus to "1", and the poller
                            // then hides the bar and stores the flag.
                            loadData();
                        }
                        else
                        {
                            datanumber++;
                            getKeywordData(-1);
                        }
                        break;
                }

            }

        }
    }
    /**
     * Null means no receiver is registered; register and unregister both keep this field in step
     * with the registration.
     */
    private BroadcastReceiver mBroadcastReceiver = null;

    /**
     * Register broadcast receiver for specific actions
     */
    private void registerBroadcastReceiver() {
        // Registering only when null keeps repeated onResume calls from adding a second receiver.
        if (mBroadcastReceiver == null) {
            pLog.e(false, "TainanBus", "registerBroadcastReceiver");
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    pLog.i(false, "TainanBus", "onReceive : " + intent.getAction().toString());

                    // Only this action is handled; it carries the routeName, stationName and
                    // arriveTime extras.
                    if (intent != null && intent.getAction().equals("tainanBus.ShowDialogSmartWaitingComing")) {
                        String routeName = intent.getStringExtra("routeName");
                        String stationName = intent.getStringExtra("stationName");
                        String arriveTime = intent.getStringExtra("arriveTime");

                        // Get current Activity and ensure it's valid
                        Activity currentActivity = AppActivityManager.getCurrentActivity();
                        if (currentActivity != null && !currentActivity.isFinishing()) {
                            // Ensure execution on main thread
                            currentActivity.runOnUiThread(() -> {
                                // Check Activity type and call showDialogSmartWaitingComing
                                if (currentActivity instanceof MainModule) {
                                    MainModule mainModule = (MainModule) currentActivity;
                                        mainModule.showDialogSmartWaitingComing(currentActivity, routeName, stationName, arriveTime);
                                }
                            });
                        } else {
                            pLog.w(false, "TainanBus", "No active Activity, cannot show dialog");
                        }
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("tainanBus.ShowDialogSmartWaitingComing");

            // The RECEIVER_NOT_EXPORTED flag keeps broadcasts from other apps out of this
            // receiver.
            if (Build.VERSION.SDK_INT >= 33) {
                // Android 13+ requires specifying export state
                registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mBroadcastReceiver, intentFilter);
            }
        }
    }

    /**
     * Unregister broadcast receiver
     */
    private void unregisterBroadcastReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that is caught and logged, so onStop goes on.
        try {
            if (mBroadcastReceiver != null) {
                unregisterReceiver(mBroadcastReceiver);
                mBroadcastReceiver = null;
            }
        } catch (IllegalArgumentException e) {
            pLog.e(false, "TainanBus", "Receiver not registered or already unregistered: " + e.getMessage());
        }
    }


    /**
     * Created with the activity, so the runnable runs on the thread that built it.
     */
    Handler handler = new Handler();
    /**
     * Counts runnable passes. At 500 ms per pass, every tenth pass, about every five seconds,
     * checks the migration state; passes 1 to 9 do nothing and pass 10 resets the count to 0.
     */
    int UpDateX = 0;
    private Runnable UpDateRunnable = new Runnable() {

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void run() {

            UpDateX ++;
            if(UpDateX%10 == 0)
            {
                UpDateX = 0;
                // Acts once loadData has set "1" while the bar is still visible. It hides the bar,
                // redraws the list and stores the flag, so the next onCreate skips the chain.
                if(UpdataStatus.equals("1") && mProgressBar.getVisibility()==View.VISIBLE)
                {
                    mProgressBar.setVisibility(View.GONE);
                    mCancel.setVisibility(View.GONE);
                    travel_lv.setAdapter(travelDataAdapter);
                    travelDataAdapter.notifyDataSetChanged();
                    log_Manager.getIntance(TravelPlan.this).setString("UpdataStatus",UpdataStatus);
                }
            }
            // The runnable reposts itself on every pass. onResume removes it while the progress
            // bar is hidden, and onDestroy removes it.
            handler.postDelayed(this, 500);
        }
    };

}
