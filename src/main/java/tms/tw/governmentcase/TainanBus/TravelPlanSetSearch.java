/*
 * Lets the user pick a place for a travel plan's start, end, home, work or favorite entry, chosen
 * by the "type" extra, from the current position, a map, a typed keyword or a geocoded search.
 * Typing restarts a 1.5 second CountDownTimer; when it expires, an API request (code 14) goes out
 * with the URL-encoded keyword and language. ApiConnectFinish turns the JSON reply into
 * Search_data, which SearchDataAdapter shows. Picking a row, the map button or the search button
 * all pass through SendInformatToMAP to TravelPlanMap. A broadcast receiver is registered in
 * onResume and removed in onStop, and it forwards arrival alerts to whichever activity is in
 * front.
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
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tms.tw.utils.firebase.FireBase;
import tms.tw.utils.pLog;

public class TravelPlanSetSearch extends MainModule {
    /**
     * Static handle to the running instance, set in onCreate; other classes can reach the screen
     * through it.
     */
    static Activity travelPlanSetSearch;
    //輸入框
    EditText seach_edit_text;
    //上一頁
    ImageView btn_back;
    //清除搜尋關鍵字
    ImageView btn_clear_search;
    //搜尋
    ImageView btn_search_location;
    //現在位置
    LinearLayout btn_now_location;
    //地圖選點
    LinearLayout btn_map_location;
    //列表
    ListView search_lv;
    // 儲存家或公司位置
    ArrayList<HashMap<String, String>> temp_data = new ArrayList<>();
    /**
     * One map reused by the home and work branches; it and temp_data are cleared before each save,
     * so the saved list always holds exactly one entry.
     */
    HashMap<String, String> tempHashMap = new HashMap<>();
    //Layout
    SearchDataAdapter searchDataAdapter;
    //鍵盤 輸入法
    InputMethodManager imm;
    //搜尋列表資料
    ArrayList<HashMap<String, String>> Search_data = new ArrayList<>();
    //關鍵字
    String SearchStr = "";
    //搜尋結果關鍵字
    String KeywordName;
    /**
     * KeywordName and its jp/en siblings hold the names from the last tapped result row, or null
     * if no row has been tapped; SendInformatToMAP forwards all three.
     */
    String KeywordName_jp;
    String KeywordName_en;
    //類型
    String Type = "";
    //現在位置資訊
    Double NowLat = 0.0;
    Double NowLon = 0.0;
    /**
     * Coordinates and address handed in by the caller through the intent extras; a zero latitude
     * or longitude means nothing is stored yet, so the home/work prefill is skipped.
     */
    Double ULat = 0.0;
    Double ULon = 0.0;
    String NowAddress = "";
    String UAddress = "";
    /**
     * One listener object serves as the TextWatcher of the search box and drives the debounce
     * timer.
     */
    LocationEtFocusEvent lefe = new LocationEtFocusEvent();
    /**
     * Addresses for the current position in the three supported languages, filled just before a
     * home, work or favorite entry is saved.
     */
    String tmpadd_cht;
    String tmpadd_en;
    String tmpadd_jp;

    //命名 Layout
    Dialog dialog;
    /**
     * dialog is the favorite-naming popup and dialoginfo the short message popup that
     * mCountDownTimer1 closes after three seconds.
     */
    Dialog dialoginfo;
    EditText Content_tv;
    ImageView btn_diag_clear;
    TextView btn_sent;

    /**
     * Name typed into the favorite dialog, kept in step with that dialog's text box by its
     * TextWatcher; reset to empty each time the dialog opens.
     */
    String favorate = "";

    // BroadcastReceiver for receiving dialog requests
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * Reads the current position from TravelPlan, the target type and the caller's address from
     * the extras, then builds the views and wires the listeners. The extras must include "type",
     * because every button compares against it.
     */
    protected void onCreate(Bundle param) {
        super.onCreate(param);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mainlayout);
        travelPlanSetSearch = this;
        NowLat = TravelPlan.nowLat;
        NowLon = TravelPlan.nowLon;

        // Resolved once here for the app's current language; the buttons later re-resolve the same
        // point per language when saving.
        NowAddress = GetAddr(this, NowLat, NowLon, MainModule.language);
        Bundle data = this.getIntent().getExtras();
        Type = data.getString("type");

        UAddress = data.getString("Address");
        ULat = data.getDouble("Lat");
        ULon = data.getDouble("Lon");

        //create widget
        CreateWidget();
        // add event
        SetEvent();
        //close Drawer
        CloseDrawer();

        //如果改的是家或公司 預設為之前的地址
        if ((Type.equals("home") || Type.equals("work")) && ULat != 0 && ULon != 0) {
            SearchStr = UAddress;
            seach_edit_text.setText(SearchStr);
            //顯示刪除鍵
            btn_clear_search.setVisibility(View.VISIBLE);
        }

        // A single adapter instance is kept for the activity's lifetime, and ApiConnectFinish
        // re-attaches it after replacing Search_data.
        searchDataAdapter = new SearchDataAdapter(this);
        search_lv.setAdapter(searchDataAdapter);
        search_lv.setOnItemClickListener(searchDataAdapter);
        seach_edit_text.addTextChangedListener(lefe);
        setEditTextInhibitInputSpeChat(seach_edit_text);
    }

    /**
     * Inflates the top search bar into TopLayout at 10% of the screen height and the body into
     * ContentLayout, then looks up the controls from those two inflated trees.
     */
    @SuppressLint("SetTextI18n")
    private void CreateWidget() {
        //create Layout
        LinearLayout topview = (LinearLayout) RelativeLayout.inflate(this, R.layout.top_search, null);
        LinearLayout centerview = (LinearLayout) LinearLayout.inflate(this, R.layout.ctl_travel_search, null);
        ((RelativeLayout) findViewById(R.id.TopLayout)).addView(topview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (vHeight * 0.10)));
        ((RelativeLayout) findViewById(R.id.ContentLayout)).addView(centerview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        //find widget
        btn_back = topview.findViewById(R.id.btn_back);
        seach_edit_text = topview.findViewById(R.id.seach_edit_text);
        btn_clear_search = topview.findViewById(R.id.btn_clear_search);
        btn_search_location = topview.findViewById(R.id.btn_search_location);
        btn_now_location = centerview.findViewById(R.id.btn_now_location);
        btn_map_location = centerview.findViewById(R.id.btn_map_location);
        search_lv = centerview.findViewById(R.id.searchdata_lv);
    }

    //add event
    private void SetEvent() {
        // Back arrow closes the screen without passing any result.
        btn_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                System.gc();
                finish();
            }
        });
        //清除搜尋結果
        btn_clear_search.setOnClickListener(new View.OnClickListener() {
            // Clearing the text fires the TextWatcher with an empty string, which cancels any
            // pending search timer.
            public void onClick(View v) {
                btn_clear_search.setVisibility(View.GONE);
                SearchStr = "";
                seach_edit_text.setText(SearchStr);
            }
        });
        //使用現在位置
        btn_now_location.setOnClickListener(new View.OnClickListener() {
            // Handles "use current location" by the target type: start and end write TravelPlan's
            // static fields and close, home and work persist a one-entry list and close, and
            // favorite first asks for a name. Any other type does nothing apart from the log
            // event.
            @SuppressLint("ShowToast")
            public void onClick(View v) {
                FireBase.logEvent(true, FireBase.RoutePlanSearch_CurrentLocation);
                //改起始
                if (Type.equals("start")) {
                    TravelPlan.SAddress = getResources().getString(R.string.CurrentPosition);
                    TravelPlan.SLat = NowLat;
                    TravelPlan.SLon = NowLon;
                    finish();
                }
                //改結束
                else if (Type.equals("end")) {
                    TravelPlan.EAddress = getResources().getString(R.string.CurrentPosition);
                    TravelPlan.ELat = NowLat;
                    TravelPlan.ELon = NowLon;
                    finish();
                }
                //改家
                else if (Type.equals("home")) {
                    temp_data.clear();
                    tempHashMap.clear();
                    // The address is looked up in all three languages, so the saved entry can be
                    // shown whatever language is chosen later.
                    tmpadd_cht = GetAddr(TravelPlanSetSearch.this, NowLat, NowLon, "cht");
                    tmpadd_jp = GetAddr(TravelPlanSetSearch.this, NowLat, NowLon, "jp");
                    tmpadd_en = GetAddr(TravelPlanSetSearch.this, NowLat, NowLon, "en");

                    tempHashMap.put("type", "home");
                    tempHashMap.put("Lat", String.valueOf(NowLat));
                    tempHashMap.put("Lon", String.valueOf(NowLon));
                    tempHashMap.put("Address", tmpadd_cht);
                    tempHashMap.put("Address_jp", tmpadd_jp);
                    tempHashMap.put("Address_en", tmpadd_en);
                    temp_data.add(tempHashMap);
                    // Stored under the "travelhome" key; the work branch below is identical except
                    // for the type value and the "travelwork" key.
                    MainModule.savedata(temp_data, "travelhome");
                    finish();
                }
                //改公司
                else if (Type.equals("work")) {
                    temp_data.clear();
                    tempHashMap.clear();
                    tmpadd_cht = GetAddr(TravelPlanSetSearch.this, NowLat, NowLon, "cht");
                    tmpadd_jp = GetAddr(TravelPlanSetSearch.this, NowLat, NowLon, "jp");
                    tmpadd_en = GetAddr(TravelPlanSetSearch.this, NowLat, NowLon, "en");

                    tempHashMap.put("type", "work");
                    tempHashMap.put("Lat", String.valueOf(NowLat));
                    tempHashMap.put("Lon", String.valueOf(NowLon));
                    tempHashMap.put("Address", tmpadd_cht);
                    tempHashMap.put("Address_jp", tmpadd_jp);
                    tempHashMap.put("Address_en", tmpadd_en);
                    temp_data.add(tempHashMap);
                    MainModule.savedata(temp_data, "travelwork");
                    finish();
                }
                //存我的最愛
                else if (Type.equals("favorite")) {
                    showDialogset();
                }


            }
        });
        //地圖點選
        btn_map_location.setOnClickListener(new View.OnClickListener() {
            // If the caller's address is one of the placeholder labels (current position, select
            // stop, new home, new office), the map opens at the user's position with a "click map"
            // hint; otherwise it opens at the previously chosen point under its address.
            @SuppressLint("ShowToast")
            public void onClick(View v) {
                FireBase.logEvent(true, FireBase.RoutePlanSearch_LocationFormMap);
                if (UAddress.equals(getResources().getString(R.string.CurrentPosition)) || UAddress.equals(getResources().getString(R.string.SelectStop)) ||
                        UAddress.equals(getResources().getString(R.string.NewHome)) || UAddress.equals(getResources().getString(R.string.NewOffice))) {
                    SendInformatToMAP(getResources().getString(R.string.ClickMap), NowLat, NowLon);
                } else {
                    SendInformatToMAP(UAddress, ULat, ULon);
                }
            }
        });
        //搜尋關鍵字
        btn_search_location.setOnClickListener(new View.OnClickListener() {
            // Explicit search: the city name string is appended to the keyword before geocoding,
            // so a keyword such as "station" is looked up as that keyword followed by the city. An
            // empty keyword does nothing, and any exception is silently dropped.
            public void onClick(View v) {
                if (SearchStr != null) {
                    if (!SearchStr.equals("")) {
                        FireBase.logEvent(true, FireBase.RoutePlanSearch_Search);
                        {
                            try {
                                getLocation(SearchStr + getResources().getString(R.string.tainan));
                            } catch (Exception e) {
                            }
                        }

                    }
                }
            }
        });
        //滑動ListView 時隱藏keyboard
        search_lv.setOnScrollListener(new ListView.OnScrollListener() {
            // State 1 is AbsListView.SCROLL_STATE_TOUCH_SCROLL, so the keyboard hides as soon as
            // the user starts dragging the list.
            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {
                switch (arg1) {
                    case 1:
                        imm.hideSoftInputFromWindow(arg0.getWindowToken(), 0);
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView arg0, int arg1, int arg2,
                                 int arg3) {
            }
        });
    }

    /**
     * The broadcast receiver is registered here and removed in onStop, so it is active only while
     * the screen is started.
     */
    protected void onResume() {
        super.onResume();

        // Register broadcast receiver for dialog requests
        registerBroadcastReceiver();

        // Points the shared callback field, which the search timer passes with each request, at
        // this activity, so the replies reach ApiConnectFinish here.
        apiConnectInterFace = this;
    }

    public void onStop() {
        // Unregister broadcast receiver
        unregisterBroadcastReceiver();

        super.onStop();
    }

    /**
     * Back key: when the floating button's web view is open it is closed and the key is consumed;
     * otherwise the activity finishes, and the event still goes on to the superclass.
     */
    public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
        if (paramInt == KeyEvent.KEYCODE_BACK) {
            if (iBeaconMonitorService.web_check && suspensionButton != null) {
                suspensionButton.cancelClick();
                return true;
            }
            System.gc();
            finish();
        }

        return super.onKeyDown(paramInt, paramKeyEvent);
    }

    /**
     * Debounces the search box. onTextChanged cancels the timer, then afterTextChanged restarts it
     * when text remains. Typing "abc" quickly therefore sends one request for "abc", 1.5 seconds
     * after the last key.
     */
    public class LocationEtFocusEvent implements View.OnFocusChangeListener, TextWatcher {

        @Override
        public void afterTextChanged(Editable arg0) {
            // SearchStr mirrors the box on every edit, and both search paths read it.
            SearchStr = arg0.toString();
            if (SearchStr.length() > 0) {
                btn_clear_search.setVisibility(View.VISIBLE);
                mCountDownTimer.start();
            } else {
                btn_clear_search.setVisibility(View.GONE);

            }

        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {

        }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {
            mCountDownTimer.cancel();
        }

        @Override
        public void onFocusChange(View arg0, boolean arg1) {

        }

    }

    /**
     * Returns true when either GPS or network location is enabled. Otherwise it shows a dialog
     * whose confirm button opens the system location settings with request code 0, and it returns
     * false at once without waiting for the user.
     */
    public boolean OpenGPSSetting() {
        LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (locManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return true;
        }

        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.OpGPS))
                .setMessage(getResources().getString(R.string.GotoGPS))
                .setPositiveButton(getResources().getString(R.string.Confirm),
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent it = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(it, 0);
                            }
                        }).setNegativeButton(getResources().getString(R.string.cancel),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
        return false;
    }

    //傳地圖點選
    private void SendInformatToMAP(String Address, double lat, double lon) {
        Bundle data = new Bundle();
        data.putString("type", Type);
        data.putString("Address", Address);
        data.putDouble("Lat", lat);
        data.putDouble("Lon", lon);
        data.putString("Address_cht", KeywordName);
        data.putString("Address_jp", KeywordName_jp);
        data.putString("Address_en", KeywordName_en);
        BundleSendInformatToNext(data, TravelPlanMap.class);
    }

    /**
     * Debounce timer: only onFinish matters, so the tick interval has no effect. The request URL
     * is built from the format string FindStopRequestFromJNI returns, filled with the URL-encoded
     * keyword and the language code, and is sent with request code 14, the code ApiConnectFinish
     * checks.
     */
    CountDownTimer mCountDownTimer = new CountDownTimer(1500, 1000) {

        @Override
        public void onFinish() {

            try {
                apiConnectModule.ConnectGetC(14, String.format(FindStopRequestFromJNI(), URLEncoder.encode(SearchStr, "UTF-8"), MainModule.language),
                        "", ApiConnectModule.Default_Timeout, 10002, apiConnectInterFace, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onTick(long arg0) {

        }
    };

    //list adapter
    public class SearchDataAdapter extends BaseAdapter implements android.widget.AdapterView.OnItemClickListener {
        Context ctx;

        public SearchDataAdapter(Context ctx) {
            this.ctx = ctx;
        }

        public int getCount() {
            return Search_data.size();
        }

        public Object getItem(int position) {
            return Search_data.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycles convertView when one is given and sets the row height only on newly inflated
         * rows. The label comes from "name", "JPName" or "EName" to match the language; a language
         * outside those three leaves the row's earlier text.
         */
        @SuppressLint("SetTextI18n")
        public View getView(int position, View convertView, ViewGroup parent) {

            LinearLayout view;
            AbsListView.LayoutParams nLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ListItemHeight);
            //view define
            if (convertView == null) {
                view = (LinearLayout) LinearLayout.inflate(ctx, R.layout.item_search_data, null);
                view.setLayoutParams(nLayoutParams);
            } else {
                view = (LinearLayout) convertView;
            }
            TextView name_tv = view.findViewById(R.id.name_tv);
            switch (MainModule.language) {
                case "cht":
                    name_tv.setText(Search_data.get(position).get("name"));
                    break;
                case "jp":
                    name_tv.setText(Search_data.get(position).get("JPName"));
                    break;
                case "en":
                    name_tv.setText(Search_data.get(position).get("EName"));
                    break;
            }
            return view;
        }

        /**
         * Keeps all three names of the tapped row, then opens the map at the row's "lat"/"lon",
         * parsed from their string form, with the name in the current language as the label.
         */
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            KeywordName = Search_data.get(position).get("name");
            KeywordName_jp = Search_data.get(position).get("JPName");
            KeywordName_en = Search_data.get(position).get("EName");
            switch (MainModule.language) {
                case "cht":
                    SendInformatToMAP(KeywordName, Double.valueOf(Search_data.get(position).get("lat")), Double.valueOf(Search_data.get(position).get("lon")));
                    break;
                case "jp":
                    SendInformatToMAP(KeywordName_jp, Double.valueOf(Search_data.get(position).get("lat")), Double.valueOf(Search_data.get(position).get("lon")));
                    break;
                case "en":
                    SendInformatToMAP(KeywordName_en, Double.valueOf(Search_data.get(position).get("lat")), Double.valueOf(Search_data.get(position).get("lon")));
                    break;
            }

        }
    }

    /*
     * 設定我的最愛名稱
     * */
    private void showDialogset() {
        dialog = new Dialog(this, R.style.popupDialog);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = (LinearLayout) LinearLayout.inflate(this.getLayoutInflater().getContext(), R.layout.diag_information_button2, null);
        dialog.setContentView(view, new ViewGroup.LayoutParams(TravelDialogWidth, TravelDialogHeight));
        dialog.setCanceledOnTouchOutside(true);

        favorate = "";

        Content_tv = dialog.findViewById(R.id.seach_edit_text);
        Content_tv.setText(favorate);
        btn_diag_clear = dialog.findViewById(R.id.btn_clear_search);
        btn_diag_clear.setVisibility(View.GONE);
        TextView btn_cancel = dialog.findViewById(R.id.btn_cancel);
        btn_sent = dialog.findViewById(R.id.btn_sent);
        // Grey marks the send button as idle; the TextWatcher below turns it to the title colour
        // once the box has text.
        btn_sent.setTextColor(getResources().getColor(R.color.disable_color));

        Content_tv.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
                if (arg0.toString().length() > 0) {
                    btn_diag_clear.setVisibility(View.VISIBLE);
                    btn_sent.setTextColor(getResources().getColor(R.color.historical_title));
                    favorate = arg0.toString();
                } else {
                    btn_diag_clear.setVisibility(View.GONE);
                    favorate = arg0.toString();
                    btn_sent.setTextColor(getResources().getColor(R.color.disable_color));
                }

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {

            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {

            }
        });

        btn_diag_clear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                btn_diag_clear.setVisibility(View.GONE);
                Content_tv.setText("");
                favorate = "";
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btn_sent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name is ignored here, matching the grey button colour.
                if (favorate.length() > 0) {
                    HashMap<String, String> tempdata = new HashMap<String, String>();

                    tmpadd_cht = GetAddr(TravelPlanSetSearch.this, NowLat, NowLon, "cht");
                    tmpadd_jp = GetAddr(TravelPlanSetSearch.this, NowLat, NowLon, "jp");
                    tmpadd_en = GetAddr(TravelPlanSetSearch.this, NowLat, NowLon, "en");

                    tempdata.put("type", "favorite");
                    tempdata.put("FavName", favorate);
                    tempdata.put("Lat", String.valueOf(NowLat));
                    tempdata.put("Lon", String.valueOf(NowLon));
                    tempdata.put("Address", tmpadd_cht);
                    tempdata.put("Address_jp", tmpadd_jp);
                    tempdata.put("Address_en", tmpadd_en);

                    // When AddData answers IsAvile, the dialog closes and a message built from
                    // LocationRepeat and _Favorite_Plan_New.name is shown, and the screen stays
                    // open. Any other answer closes both the screen and the dialog.
                    if (_Favorite_Plan_New.AddData(TravelPlanSetSearch.this, tempdata) == _Favorite_Plan_New.ReturnCode.IsAvile) {
                        dialog.dismiss();
                        showDialoginfo(getResources().getString(R.string.LocationRepeat) + _Favorite_Plan_New.name);
                    } else {
                        finish();
                        dialog.dismiss();
                    }
                }
            }
        });

        dialog.show();
    }

    /**
     * Closes the message popup three seconds after showDialoginfo starts it.
     */
    CountDownTimer mCountDownTimer1 = new CountDownTimer(3000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            dialoginfo.dismiss();
        }
    };

    /**
     * Shows a popup at 80% of screen width and 12% of height that touching outside cannot close;
     * it disappears only through mCountDownTimer1.
     */
    @SuppressLint("SetTextI18n")
    private void showDialoginfo(String string) {
        dialoginfo = new Dialog(this, R.style.popupDialog);
        dialoginfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        RelativeLayout view = (RelativeLayout) RelativeLayout.inflate(this.getLayoutInflater().getContext(),
                R.layout.diag_travel_info, null);
        dialoginfo.setContentView(view, new ViewGroup.LayoutParams((int) (vWidth * 0.8), (int) (vHeight * 0.12)));
        dialoginfo.setCanceledOnTouchOutside(false);
        TextView info_tv = (TextView) dialoginfo.findViewById(R.id.info_tv);
        info_tv.setText(string);
        dialoginfo.show();
        mCountDownTimer1.start();
    }

    //地圖搜尋資訊
    private void getLocation(String sSearch) {
        LatLng sLatLng;
        sLatLng = getLocationByAddress(sSearch);
        //找到點
        if (sLatLng != null) {
            SendInformatToMAP(SearchStr, sLatLng.latitude, sLatLng.longitude);
        } else {
            //通知查無資訊
            showDialoginfo(getResources().getString(R.string.CheckNoPlace));
        }
    }
    /**
     * Handles only request code 14, and only a "Success" reply with a non-empty array. Each JSON
     * object becomes a map of its keys to string values. Any other reply leaves the current list
     * as it is.
     */
    @Override
    public void ApiConnectFinish(int what, ApiResponseData ResponseData) {
        if(what==14) {
            ArrayList<HashMap<String, String>> tmpData = new ArrayList<HashMap<String, String>>();
            if (ResponseData.Response_Status.equals("Success") && ResponseData.Response_J.length() != 0) {
                try {
                    JSONArray Data = ResponseData.Response_J;
                    JSONObject tmpJsonObject;
                    for (int i = 0; i < Data.length(); i++) {
                        tmpJsonObject = Data.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();

                        JSONArray JA = tmpJsonObject.names();
                        if (JA != null) {
                            for (int j = 0; j < JA.length(); j++) {
                                String DataKey = JA.getString(j);
                                map.put(DataKey, tmpJsonObject.getString(DataKey));
                            }
                        }
                        tmpData.add(map);
                    }

                } catch (JSONException e1) {
                    // A JSONException stops the loop, but the objects parsed before it are still
                    // shown, because the list is replaced below anyway.
                    e1.printStackTrace();
                }

                Search_data.clear();

                if (!tmpData.isEmpty()) {
                    Search_data.addAll(tmpData);
                }

                // The adapter is set again before notifying, so the list shows the new
                // Search_data.
                search_lv.setAdapter(searchDataAdapter);
                searchDataAdapter.notifyDataSetChanged();
            }
        }
    }
    // ========================================
    // Broadcast Receiver for Dialog Display
    // ========================================

    /**
     * Register broadcast receiver to receive dialog display requests
     */
    private void registerBroadcastReceiver() {
        // The null check keeps repeated onResume calls from registering a second receiver.
        if (mBroadcastReceiver == null) {
            pLog.e(false, "TainanBus", "registerBroadcastReceiver");
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    pLog.i(false, "TainanBus", "onReceive : " + intent.getAction().toString());

                    // Only the smart waiting alert action is handled; its route, station and
                    // arrival time extras are passed on unchanged.
                    if (intent != null && intent.getAction().equals("tainanBus.ShowDialogSmartWaitingComing")) {
                        String routeName = intent.getStringExtra("routeName");
                        String stationName = intent.getStringExtra("stationName");
                        String arriveTime = intent.getStringExtra("arriveTime");

                        // Get current active activity
                        Activity currentActivity = AppActivityManager.getCurrentActivity();
                        if (currentActivity != null && !currentActivity.isFinishing()) {
                            currentActivity.runOnUiThread(() -> {
                                // Show dialog from current activity
                                if (currentActivity instanceof MainModule) {
                                    ((MainModule) currentActivity).showDialogSmartWaitingComing(
                                            currentActivity, routeName, stationName, arriveTime);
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

            // Android 13+ requires an explicit export flag
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From Android 13, a receiver registered at runtime needs an export flag;
                // RECEIVER_NOT_EXPORTED accepts broadcasts only from this app.
                registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mBroadcastReceiver, filter);
            }
        }
    }

    /**
     * Unregister broadcast receiver
     */
    private void unregisterBroadcastReceiver() {
        // Clearing the field lets the next onResume register again. A receiver already removed
        // throws IllegalArgumentException, which is logged and ignored.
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
