/*
 * Lists the user's saved places: home, work and favorite spots, each with its own address for the
 * cht, jp and en languages. Every onResume rebuilds Collection_data from the home and work records
 * and the favorites database, and the inner adapter and the dialogs all read and change rows by
 * their index in that one list. Tapping a row, or "go" in its dialog, asks a server for routes
 * from TravelPlan's current position; ApiConnectFinish turns the reply into rows and opens
 * TravelPlanResult. The dialog can also copy a place into TravelPlan's static start or end fields,
 * or clear it. A broadcast receiver, registered in onResume and removed in onStop, forwards
 * arrival alerts to whichever MainModule screen is in front.
 */
package tms.tw.governmentcase.TainanBus;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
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

public class MyCollection extends MainModule {
    ProgressBar mProgressBar;

    ListView ListLv;
    LinearLayout Empty;
    CollectionAdapter collectionAdapter;

    /**
     * Rows the adapter shows and that every handler looks up by position, always in the order
     * home, work, then favorites; it is rebuilt whole by loadData and shrunk in place by the clear
     * button.
     */
    ArrayList<HashMap<String,String>> Collection_data = new ArrayList<>();
    /**
     * After loadData this holds the same list object as _Favorite_Plan_New.StoreDatasNew, not a
     * separate copy, so clearing it at the start of a reload empties whatever list it pointed to
     * before.
     */
    ArrayList<HashMap<String,String>> favorite_data = new ArrayList<>();

    ImageView btn_back,btn_addtravel;
    Dialog dialog;
    Dialog dialoginfo;

    /**
     * Start and end address text saved when a route request goes out, so ApiConnectFinish can
     * label the result in the language used for the request.
     */
    String tmsaddress ="",tmeaddress ="";

    /**
     * Stays null while unregistered; registerBroadcastReceiver checks it to avoid registering
     * twice.
     */
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Closes the info dialog 3000 ms after showDialoginfo starts it; the 1000 ms ticks do nothing.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mainlayout);
        CreateWidget();
        SetEvent();
        CloseDrawer();

        // The adapter is attached here while the list is still empty; onResume fills it through
        // loadData.
        collectionAdapter = new CollectionAdapter(MyCollection.this);
        ListLv.setAdapter(collectionAdapter);
        ListLv.setOnItemClickListener(collectionAdapter);
    }

    private void CreateWidget() {
        RelativeLayout TopMenuLayout = (RelativeLayout)RelativeLayout.inflate(MyCollection.this, R.layout.top_menu, null);
        RelativeLayout MainCollectionLayout = (RelativeLayout)RelativeLayout.inflate(MyCollection.this, R.layout.ctl_collection, null);

        RelativeLayout TopLayout = (RelativeLayout)this.findViewById(R.id.TopLayout);
        // The top bar is one tenth of the screen height, for example 192 px when vHeight is 1920.
        TopLayout.addView(
                TopMenuLayout,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int)(vHeight * 0.1))
        );

        RelativeLayout ContentLayout = (RelativeLayout)this.findViewById(R.id.ContentLayout);
        ContentLayout.addView(
                MainCollectionLayout,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)
        );

        mProgressBar = (ProgressBar) findViewById(R.id.mProgressBar);

        TextView TitleTv = (TextView)TopMenuLayout.findViewById(R.id.TitleTv);
        TitleTv.setText(getResources().getString(R.string.CollectionTitle));

        btn_back = (ImageView)TopMenuLayout.findViewById(R.id.menu);
        btn_back.setImageResource(R.drawable.go_back_left);

        Empty = (LinearLayout)MainCollectionLayout.findViewById(R.id.Empty);

        ListLv = (ListView)findViewById(R.id.collection);

        btn_addtravel = (ImageView)MainCollectionLayout.findViewById(R.id.btn_addtravel);
    }

    /**
     * Needs CreateWidget to have run first, because both buttons are looked up there.
     */
    private void SetEvent() {

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btn_addtravel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the place search as a new favorite, starting from latitude and longitude
                // 0.0 and labelled with the current-position string.
                Bundle sBundle = new Bundle();
                sBundle.putString("type", "favorite");
                sBundle.putDouble("Lat", 0.0);
                sBundle.putDouble("Lon", 0.0);
                sBundle.putString("Address", MyCollection.this.getResources().getString(R.string.CurrentPosition));
                MyCollection.this.BundleSendInformatToNext(sBundle, TravelPlanSetSearch.class);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        //註冊廣播接收器
        registerBroadcastReceiver();
        // The route requests pass apiConnectInterFace as their callback, so it must point at this
        // activity before any request is sent, and it is reset here each time the screen comes
        // back.
        apiConnectInterFace =  MyCollection.this;
        // Reloading on each resume picks up places added or changed on other screens.
        loadData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)){
            // When web_check is set and a floating button exists, the back key only cancels that
            // button and is consumed; otherwise the activity finishes and the key still goes on to
            // super.
            if (iBeaconMonitorService.web_check == true && suspensionButton != null){
                suspensionButton.cancelClick();
                return true;
            }else{
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void loadData() {
        Collection_data.clear();
        favorite_data.clear();

        // Home and work each come from a stored list and are added only when that list has entries
        // and its first entry's Lat and Lon are not the string "0.0"; when they pass, the whole
        // list is added, not just its first entry.
        if(!readdata("travelhome").isEmpty()  && !(readdata("travelhome").get(0)).get("Lat").equals("0.0") && !(readdata("travelhome").get(0)).get("Lon").equals("0.0")){
            Collection_data.addAll(readdata("travelhome"));
        }
        if(!readdata("travelwork").isEmpty() && !(readdata("travelwork").get(0)).get("Lat").equals("0.0") && !(readdata("travelwork").get(0)).get("Lon").equals("0.0") ) {
            Collection_data.addAll(readdata("travelwork"));
        }

        // ReadDb must run before StoreDatasNew is read so the favorites reflect the database now.
        _Favorite_Plan_New.ReadDb(MyCollection.this);
        favorite_data = _Favorite_Plan_New.StoreDatasNew;
        if(!favorite_data.isEmpty()) {
            Collection_data.addAll(favorite_data);
        }

        // When the list is empty the empty view is shown and the adapter is told the data changed.
        if(!Collection_data.isEmpty()){
            Empty.setVisibility(View.GONE);
            // The adapter is set again before the refresh so the list view redraws from the
            // rebuilt data.
            ListLv.setAdapter(collectionAdapter);
            collectionAdapter.notifyDataSetChanged();               //重新整理資料
        }else{
            Empty.setVisibility(View.VISIBLE);
            collectionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * One adapter object both draws the rows and handles row taps, so both work from the same
     * Collection_data index.
     */
    public class CollectionAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        Context ctx;
        /**
         * Holds the last position drawn; each edit button's listener copies it when created.
         */
        int isSelect = -1;

        public CollectionAdapter(Context context) {
            ctx = context;
        }

        @Override
        public int getCount() {
            return Collection_data.size();
        }

        @Override
        public Object getItem(int position)
        {
            return Collection_data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout base;

            // Every row, new or recycled, gets the fixed height TravelHeight.
            int aHeight = TravelHeight;
            AbsListView.LayoutParams ListParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, aHeight);

            // A recycled row is reused as is, so every view in it is set again below, listener
            // included.
            if (convertView == null) {
                base = (LinearLayout) LinearLayout.inflate(ctx, R.layout.item_travelplan_01, null);
                base.setLayoutParams(ListParams);
            } else {
                base = (LinearLayout) convertView;
            }
            isSelect = position;

            ImageView Edit_ic     = (ImageView) base.findViewById(R.id.travel_edit_iv);
            ImageView Type_ic     = (ImageView) base.findViewById(R.id.travel_type_iv);
            TextView info_tv   = (TextView) base.findViewById(R.id.travel_info_tv);
            TextView title_tv   = (TextView) base.findViewById(R.id.travel_info_title);

            // The edit icon is hidden when either coordinate is the string "0.0", so such rows
            // have no dialog.
            if(Collection_data.get(position).get("Lat").equals("0.0") || Collection_data.get(position).get("Lon").equals("0.0")) {
                Edit_ic.setVisibility(View.GONE);
            }else{
                Edit_ic.setVisibility(View.VISIBLE);
            }

            // The drawable is found by name from the type, so type "home" loads icon_home;
            // getIdentifier returns 0 when no drawable has that name.
            Type_ic.setImageResource(getResources().getIdentifier("icon_" + Collection_data.get(position).get("type"), "drawable", getPackageName()));
            if(Collection_data.get(position).get("type").equals("home")) {
                title_tv.setText(getResources().getString(R.string.MyHome));
                // The address shown follows the language code: Address for cht, Address_jp for jp,
                // Address_en for en; any other code leaves the text as it was.
                switch (language) {
                    case "cht":
                        info_tv.setText(Collection_data.get(position).get("Address"));
                        break;
                    case "jp":
                        info_tv.setText(Collection_data.get(position).get("Address_jp"));
                        break;
                    case "en":
                        info_tv.setText(Collection_data.get(position).get("Address_en"));
                        break;
                }
            }else if(Collection_data.get(position).get("type").equals("work")) {
                title_tv.setText(getResources().getString(R.string.MyOffice));
                switch (language) {
                    case "cht":
                        info_tv.setText(Collection_data.get(position).get("Address"));
                        break;
                    case "jp":
                        info_tv.setText(Collection_data.get(position).get("Address_jp"));
                        break;
                    case "en":
                        info_tv.setText(Collection_data.get(position).get("Address_en"));
                        break;
                }
            }else {
                title_tv.setText(Collection_data.get(position).get("FavName"));
                switch (language) {
                    case "cht":
                        info_tv.setText(Collection_data.get(position).get("Address"));
                        break;
                    case "jp":
                        info_tv.setText(Collection_data.get(position).get("Address_jp"));
                        break;
                    case "en":
                        info_tv.setText(Collection_data.get(position).get("Address_en"));
                        break;
                }
            }

            // The field initializer copies isSelect when the listener is made, just after it was
            // set to this row's position, so a later redraw of another row does not change which
            // entry this button opens.
            Edit_ic.setOnClickListener(new View.OnClickListener() {
                //取得最後被點選的按鈕
                int edit_Select = isSelect;
                @Override
                public void onClick(View v) {
                    showFeatureDialog(Collection_data.get(edit_Select).get("type"),edit_Select);
                }
            });
            return base;
        }

        /**
         * A tap does something only when TravelPlan holds a non-zero current position and the
         * row's Lat and Lon are not "0.0"; otherwise it is silently ignored.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(TravelPlan.nowLat!=0 && TravelPlan.nowLon!=0 && !(Collection_data.get(position).get("Lat").equals("0.0")) && !(Collection_data.get(position).get("Lon").equals("0.0"))) {
                mProgressBar.setVisibility(View.VISIBLE);
                tmsaddress = TravelPlan.NowAddress;
                switch (language) {
                    case "cht":
                        tmeaddress = Collection_data.get(position).get("Address");
                        break;
                    case "jp":
                        tmeaddress = Collection_data.get(position).get("Address_jp");
                        break;
                    case "en":
                        tmeaddress = Collection_data.get(position).get("Address_en");
                        break;
                }
                // Request number 10 is what ApiConnectFinish switches on. The URL template gets,
                // in order, current latitude, current longitude, target Lat, target Lon and the
                // language code.
                apiConnectModule.ConnectGetC(
                        10,
                        String.format(GetPlanResultURLFromJNI(),
                                String.valueOf(TravelPlan.nowLat), String.valueOf(TravelPlan.nowLon),
                                Collection_data.get(position).get("Lat"), Collection_data.get(position).get("Lon"),
                                language), "",
                        ApiConnectModule.Default_Timeout,
                        10002,
                        apiConnectInterFace,false);
            }
        }
    }

    /**
     * Builds the place dialog for the row at position; type only picks the title, My Home, My
     * Office or the favorite's FavName. Each call makes a new Dialog stored in the shared field,
     * which its handlers dismiss.
     */
    public void showFeatureDialog(final String type,final int position){
        dialog = new Dialog(MyCollection.this, R.style.popupDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout Popup_Announce = (LinearLayout) LinearLayout.inflate(this.getLayoutInflater().getContext(), R.layout.diag_travel_mask, null);
        dialog.setContentView(Popup_Announce);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The cancel view and a touch outside both close the dialog without changing anything.
        dialog.setCanceledOnTouchOutside(true);

        TextView info = (TextView) dialog.findViewById(R.id.info_tv);
        View finish = (View) dialog.findViewById(R.id.cancel_view);
        if(type.equals("home")){
            info.setText(getResources().getString(R.string.MyHome));
        }else if(type.equals("work")){
            info.setText(getResources().getString(R.string.MyOffice));
        }else{
            info.setText(Collection_data.get(position).get("FavName"));
        }

        LinearLayout Selectbtn = (LinearLayout)dialog.findViewById(R.id.btn4_layout);
        Selectbtn.setVisibility(View.VISIBLE);

        ImageView go = (ImageView)dialog.findViewById(R.id.btn4_go);
        ImageView start = (ImageView)dialog.findViewById(R.id.btn4_start);
        ImageView end = (ImageView)dialog.findViewById(R.id.btn4_end);
        ImageView clear = (ImageView)dialog.findViewById(R.id.btn4_clear);

        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same check and request as a row tap, but the dialog closes either way, even when
                // no request is sent.
                if(TravelPlan.nowLat!=0 && TravelPlan.nowLon!=0 && !(Collection_data.get(position).get("Lat").equals("0.0")) && !(Collection_data.get(position).get("Lon").equals("0.0")))
                {
                    mProgressBar.setVisibility(View.VISIBLE);
                    tmsaddress = TravelPlan.NowAddress;
                    switch (language){
                        case "cht":
                            tmeaddress = Collection_data.get(position).get("Address");
                            break;
                        case "jp":
                            tmeaddress = Collection_data.get(position).get("Address_jp");
                            break;
                        case "en":
                            tmeaddress = Collection_data.get(position).get("Address_en");
                            break;
                    }
                    apiConnectModule.ConnectGetC(
                            10,
                            String.format(GetPlanResultURLFromJNI(),
                                    String.valueOf(TravelPlan.nowLat), String.valueOf(TravelPlan.nowLon),
                                    Collection_data.get(position).get("Lat"), Collection_data.get(position).get("Lon"),
                                    language), "",
                            ApiConnectModule.Default_Timeout,
                            10002,
                            apiConnectInterFace,false);

                }
                dialog.dismiss();
            }
        });

        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the place into TravelPlan's static start fields and closes this screen.
                // The stored Lat and Lon strings must parse as doubles or Double.valueOf throws.
                // SAddress and SAddressData take the current language's address, while the three
                // suffixed fields always get all three languages.
                TravelPlan.SLat = Double.valueOf(Collection_data.get(position).get("Lat"));
                TravelPlan.SLon = Double.valueOf(Collection_data.get(position).get("Lon"));
                switch (language){
                    case "cht":
                        TravelPlan.SAddress = Collection_data.get(position).get("Address");
                        TravelPlan.SAddressData = Collection_data.get(position).get("Address");
                        TravelPlan.SAddressData_cht = Collection_data.get(position).get("Address");
                        TravelPlan.SAddressData_jp = Collection_data.get(position).get("Address_jp");
                        TravelPlan.SAddressData_en = Collection_data.get(position).get("Address_en");
                        break;
                    case "jp":
                        TravelPlan.SAddress = Collection_data.get(position).get("Address_jp");
                        TravelPlan.SAddressData = Collection_data.get(position).get("Address_jp");
                        TravelPlan.SAddressData_cht = Collection_data.get(position).get("Address");
                        TravelPlan.SAddressData_jp = Collection_data.get(position).get("Address_jp");
                        TravelPlan.SAddressData_en = Collection_data.get(position).get("Address_en");
                        break;
                    case "en":
                        TravelPlan.SAddress = Collection_data.get(position).get("Address_en");
                        TravelPlan.SAddressData = Collection_data.get(position).get("Address_en");
                        TravelPlan.SAddressData_cht = Collection_data.get(position).get("Address");
                        TravelPlan.SAddressData_jp = Collection_data.get(position).get("Address_jp");
                        TravelPlan.SAddressData_en = Collection_data.get(position).get("Address_en");
                        break;
                }
                dialog.dismiss();
                // Closing the screen returns to the earlier one, which reads the start values just
                // written.
                finish();
            }
        });

        // Same as the start button but fills TravelPlan's end fields.
        end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TravelPlan.ELat = Double.valueOf(Collection_data.get(position).get("Lat"));
                TravelPlan.ELon = Double.valueOf(Collection_data.get(position).get("Lon"));
                switch (language){
                    case "cht":
                        TravelPlan.EAddress = Collection_data.get(position).get("Address");
                        TravelPlan.EAddressData = Collection_data.get(position).get("Address");
                        TravelPlan.EAddressData_cht = Collection_data.get(position).get("Address");
                        TravelPlan.EAddressData_jp = Collection_data.get(position).get("Address_jp");
                        TravelPlan.EAddressData_en = Collection_data.get(position).get("Address_en");
                        break;
                    case "jp":
                        TravelPlan.EAddress = Collection_data.get(position).get("Address_jp");
                        TravelPlan.EAddressData = Collection_data.get(position).get("Address_jp");
                        TravelPlan.EAddressData_cht = Collection_data.get(position).get("Address");
                        TravelPlan.EAddressData_jp = Collection_data.get(position).get("Address_jp");
                        TravelPlan.EAddressData_en = Collection_data.get(position).get("Address_en");
                        break;
                    case "en":
                        TravelPlan.EAddress = Collection_data.get(position).get("Address_en");
                        TravelPlan.EAddressData = Collection_data.get(position).get("Address_en");
                        TravelPlan.EAddressData_cht = Collection_data.get(position).get("Address");
                        TravelPlan.EAddressData_jp = Collection_data.get(position).get("Address_jp");
                        TravelPlan.EAddressData_en = Collection_data.get(position).get("Address_en");
                        break;
                }
                dialog.dismiss();
                finish();
            }
        });

        // Clearing a row removes it from the list at once, so later rows shift down one index; the
        // list rows are redrawn right after, so each edit listener is made again with its new
        // index.
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home and work are reset to their default records through SetDefaultData rather
                // than deleted, so the next loadData skips them only if that default fails its Lat
                // and Lon check.
                if(Collection_data.get(position).get("type").equals("home")){
                    TravelPlan.SetDefaultData("home", getResources().getString(R.string.NewHome), "travelhome");
                    Collection_data.remove(position);
                } else if(Collection_data.get(position).get("type").equals("work")){
                    TravelPlan.SetDefaultData("work", getResources().getString(R.string.NewOffice),"travelwork");
                    Collection_data.remove(position);
                } else {
                    HashMap<String, String> item = new HashMap<>();
                    item.putAll(Collection_data.get(position));
                    // A favorite is deleted from the database using a copy of its row, and it
                    // leaves the list only when DelData returns Success; on any other code the row
                    // stays.
                    _Favorite_Plan_New.ReturnCode flag = _Favorite_Plan_New.DelData(MyCollection.this, item);
                    if(flag == _Favorite_Plan_New.ReturnCode.Success){
                        Collection_data.remove(position);
                    }
                }

                // Both branches set the adapter and refresh; they differ only in showing or hiding
                // the empty-list view.
                if(!Collection_data.isEmpty()){
                    Empty.setVisibility(View.GONE);
                    ListLv.setAdapter(collectionAdapter);
                    collectionAdapter.notifyDataSetChanged();               //重新整理資料
                }else {
                    Empty.setVisibility(View.VISIBLE);
                    ListLv.setAdapter(collectionAdapter);
                    collectionAdapter.notifyDataSetChanged();               //重新整理資料
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows a short message in a small dialog that closes itself after three seconds.
     */
    private void showDialoginfo(String strmessage){
        mCountDownTimer1.cancel();
        // The timer is cancelled and any open message is closed first, so a fast second call
        // replaces the first message instead of stacking a second dialog.
        if (dialoginfo != null && dialoginfo.isShowing()) {
            dialoginfo.dismiss();
        }
        dialoginfo = new Dialog(MyCollection.this,R.style.popupDialog);
        dialoginfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        RelativeLayout RL = (RelativeLayout)RelativeLayout.inflate(this.getLayoutInflater().getContext(), R.layout.diag_travel_info, null);
        // The dialog is 80% of the screen width and 12% of its height, for example 864 by 230 px
        // on a 1080 by 1920 screen.
        dialoginfo.setContentView(RL,
                new ViewGroup.LayoutParams((int)(vWidth * 0.8),(int)(vHeight * 0.12)));
        dialoginfo.setCanceledOnTouchOutside(false);
        TextView info = (TextView)dialoginfo.findViewById(R.id.info_tv);
        info.setText(strmessage);
        dialoginfo.show();
        // Started after show so the three seconds count from when the message appears, and
        // onFinish then dismisses this dialog, the one now in the field.
        mCountDownTimer1.start();
    }

    /**
     * Receives replies for the requests sent with number 10; other numbers are ignored.
     */
    @Override
    public void ApiConnectFinish(int APINo, ApiResponseData result) {
        switch (APINo) {
            case 10:
                ArrayList<HashMap<String, String>> TMLdata = new ArrayList<>();
                // Parsing happens only on a Success status with a non-empty array; any other reply
                // shows the no-route message.
                if (result.Response_Status.equals("Success") && result.Response_J.length() != 0) {
                    JSONArray array = result.Response_J;
                    try {
                        // Each route becomes a map of End, Start, Plan, TransType and Time, with
                        // Click set to "false". A JSONException stops the loop and keeps the rows
                        // already read, so a failure at the first row gives an empty list, no
                        // message and no new screen.
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = array.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("End", jsonObject.getString("End"));
                            map.put("Start", jsonObject.getString("Start"));
                            map.put("Plan", jsonObject.getString("Plan"));
                            map.put("TransType", jsonObject.getString("TransType"));
                            map.put("Time", jsonObject.getString("Time"));
                            map.put("Click", "false");
                            TMLdata.add(map);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    showDialoginfo(getResources().getString(R.string.NotCheckRoute));
                }
                // The progress bar shown when the request went out is hidden here on every
                // outcome.
                mProgressBar.setVisibility(View.GONE);
                // The result screen opens only when at least one route was read.
                if (!TMLdata.isEmpty()) {
                    Bundle sBundle = new Bundle();
                    sBundle.putSerializable("arraylist", TMLdata);

                    // The key names carry the language suffix, SAddress for cht and SAddress_jp
                    // for jp for example; for any other language code no address is sent.
                    switch (language){
                        case "cht":
                            sBundle.putString("SAddress", tmsaddress);
                            sBundle.putString("EAddress", tmeaddress);
                            break;
                        case "jp":
                            sBundle.putString("SAddress_jp", tmsaddress);
                            sBundle.putString("EAddress_jp", tmeaddress);
                            break;
                        case "en":
                            sBundle.putString("SAddress_en", tmsaddress);
                            sBundle.putString("EAddress_en", tmeaddress);
                            break;
                    }
                    BundleSendInformatToNext(sBundle, TravelPlanResult.class);
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Cancelled before the dialog is dismissed, so onFinish cannot fire after the activity is
        // gone.
        mCountDownTimer1.cancel();
        if (dialoginfo != null && dialoginfo.isShowing()) {
            dialoginfo.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // Pairs with the register call in onResume, so alerts are handled only while this screen
        // is on view.
        unregisterBroadcastReceiver();
        super.onStop();
    }

    /**
     * 註冊廣播接收器
     */
    private void registerBroadcastReceiver() {
        // The null check keeps a second onResume from registering another receiver;
        // unregisterBroadcastReceiver sets the field back to null, so the next resume registers
        // again.
        if (mBroadcastReceiver == null) {
            pLog.e(false, "TainanBus", "registerBroadcastReceiver");

            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    pLog.i(false, "TainanBus", "onReceive : " + intent.getAction().toString());
                    // Only this one action is acted on; it is the only action the filter below
                    // lets through.
                    if (intent != null && intent.getAction().equals("tainanBus.ShowDialogSmartWaitingComing")) {
                        String routeName = intent.getStringExtra("routeName");
                        String stationName = intent.getStringExtra("stationName");
                        String arriveTime = intent.getStringExtra("arriveTime");
                        
                        // Show dialog on current activity
                        final Activity currentActivity = AppActivityManager.getCurrentActivity();
                        // The alert goes to the activity now in front, not to this one, and is
                        // skipped with a warning when there is none or it is finishing.
                        if (currentActivity != null && !currentActivity.isFinishing()) {
                            // Dialogs must be shown on the UI thread, and only MainModule screens
                            // have showDialogSmartWaitingComing; any other activity gets nothing.
                            currentActivity.runOnUiThread(() -> {
                                if (currentActivity instanceof tms.tw.governmentcase.TainanBus.MainModule) {
                                    ((tms.tw.governmentcase.TainanBus.MainModule) currentActivity).showDialogSmartWaitingComing(
                                        currentActivity, routeName, stationName, arriveTime);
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

            // 兼容多版本註冊
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The three-argument form with RECEIVER_NOT_EXPORTED exists only from API 33, and
                // it keeps the receiver from getting broadcasts sent by other apps.
                registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mBroadcastReceiver, intentFilter);
            }
        }
    }

    private void unregisterBroadcastReceiver() {
        try {
            if (mBroadcastReceiver != null) {
                unregisterReceiver(mBroadcastReceiver);
                // Clearing the field lets the next onResume register a fresh receiver; if the
                // system says the receiver was not registered, the error is logged instead of
                // crashing.
                mBroadcastReceiver = null;
            }
        } catch (IllegalArgumentException e) {
            pLog.e(false, "TainanBus", "Receiver not registered or already unregistered: " + e.getMessage());
        }
    }
}
