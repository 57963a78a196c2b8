/*
 * Shows a map page on which the user confirms or picks a place, then uses it as a trip start or
 * end point, home, work place or named favorite. The launching intent supplies a type, one address
 * per language and coordinates. Map taps reverse-geocode a new spot and replace the current place.
 * The set button acts on the type: start and end write static fields on TravelPlan, home and work
 * save a one-item list through MainModule.savedata, and favorite opens a naming dialog that calls
 * _Favorite_Plan_New.AddData. While the page is in the foreground, a broadcast receiver forwards
 * arrival notices to the current activity.
 */
package tms.tw.governmentcase.TainanBus;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import tms.tw.utils.pLog;

/**
 * Uses language, GetAddr, savedata, the dialog sizes and the back-key floating button state
 * through MainModule rather than defining them here.
 */
public class TravelPlanMap extends MainModule {

    TextView btn_set, btn_sent, address_tv;
    EditText Content_tv;
    ImageView btn_map_back, btn_map_close, btn_diag_clear, favorite_iv;
    /**
     * Filled from _Favorite_Plan_New.StoreDatasNew right after ReadDb in onCreate.
     */
    ArrayList<HashMap<String, String>> StoreDatas = new ArrayList<HashMap<String, String>>();

    /**
     * Address is the text shown in the current UI language and changes on a map tap. Address_cht,
     * Address_jp and Address_en keep the values the intent delivered, so a later comparison tells
     * whether Address still matches the original place.
     */
    String Type = "", Address = "", Address_cht = "", Address_jp = "", Address_en = "";
    /**
     * Coordinates of the chosen place, stored as the "Lat" and "Lon" values of every saved item.
     */
    Double Lat = 0.0, Lon = 0.0;

    /**
     * Position of the marker; rebuilt from Lat and Lon whenever a tap is accepted.
     */
    LatLng AreaPoint;
    /**
     * Stays null until the async map callback in CreateWidget runs, so nothing outside that
     * callback may touch it safely before then.
     */
    GoogleMap Mapview = null;
    String maplanguage = "";
    /**
     * Favorite name being typed; seeded with Address and kept in sync by the dialog's TextWatcher.
     */
    String favorate;
    TextView favorite_tv;
    /**
     * Both are replaced by a new Dialog on each show call, so the fields always point at the
     * latest one.
     */
    Dialog dialog, dialoginfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mainlayout);
        // ReadDb must run first so that StoreDatasNew holds the stored favorites when it is read
        // on the next line.
        _Favorite_Plan_New.ReadDb(TravelPlanMap.this);
        StoreDatas = _Favorite_Plan_New.StoreDatasNew;
        // Fallback coordinates. They are overwritten whenever the intent carries extras, and
        // Bundle.getDouble yields 0.0 for a missing key.
        Lat = 22.9970738;
        Lon = 120.2099493;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Type = extras.getString("type");
            Address = extras.getString("Address");
            Address_cht = extras.getString("Address_cht");
            Address_jp = extras.getString("Address_jp");
            Address_en = extras.getString("Address_en");
            Lat = extras.getDouble("Lat");
            Lon = extras.getDouble("Lon");

            // The order below matters: the locale is set before the views are built, and SetEvent
            // attaches listeners to views that CreateWidget looks up. Without extras none of this
            // runs, and the page gets no map content or handlers.
            AreaPoint = new LatLng(Lat, Lon);
            setMapLanguage();
            CreateWidget();
            SetEvent();
            CloseDrawer();
        }

    }

    /**
     * Maps the app language code to a map locale. "jp" becomes "ja", "en" stays "en", and any
     * other value, including "cht", becomes "zh-TW".
     */
    private void setMapLanguage() {
        maplanguage = "";
        if (language.equals("jp")) {
            maplanguage = "ja";
        } else if (language.equals("en")) {
            maplanguage = "en";
        } else
            maplanguage = "zh-TW";

        Locale locale = new Locale(maplanguage);
        // Changes the JVM-wide default locale, which affects every later locale-dependent
        // formatting in the process, not only this page.
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config = getBaseContext().getResources().getConfiguration();
        config.setLocale(locale);
        getBaseContext().createConfigurationContext(config);
    }

    private void CreateWidget() {
        // Inflates the map layout into ContentLayout. The -1 values are MATCH_PARENT, so it fills
        // the container.
        RelativeLayout rl_travel_map = (RelativeLayout) RelativeLayout.inflate(this, R.layout.ctl_travel_map, null);
        ((RelativeLayout) findViewById(R.id.ContentLayout)).addView(rl_travel_map, new ViewGroup.LayoutParams(-1, -1));

        // The fragment is looked up after the layout is added, because R.id.Mapview only exists in
        // the activity's view tree from that point on.
        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.Mapview);
        supportMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                Mapview = googleMap;
                // Turns off zoom buttons, compass, rotation, tilt, the toolbar and the location
                // button, so the only map interactions left are pan, pinch zoom and taps.
                Mapview.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                Mapview.getUiSettings().setZoomControlsEnabled(false);
                Mapview.getUiSettings().setCompassEnabled(false);
                Mapview.getUiSettings().setRotateGesturesEnabled(false);
                Mapview.getUiSettings().setTiltGesturesEnabled(false);
                Mapview.getUiSettings().setMapToolbarEnabled(false);
                Mapview.getUiSettings().setMyLocationButtonEnabled(false);
                // The initial place uses icon_no_marker, while a tapped place uses
                // icon_map_location, so the icon tells the user whether they have picked a spot.
                // Zoom level 17 is used both here and after a tap.
                Mapview.addMarker(new MarkerOptions().position(AreaPoint).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_no_marker)).visible(true));
                Mapview.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Lat, Lon), 17));
                // A tap that reverse geocoding cannot name is ignored. The label, marker, address
                // and stored coordinates then all keep the old place.
                Mapview.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng arg0) {
                        Double tapLat = arg0.latitude;
                        Double tapLon = arg0.longitude;

                        // Geocodes in the current UI language only. The other language fields are
                        // filled when the place is saved.
                        String tapAddress = GetAddr(TravelPlanMap.this, tapLat, tapLon, language);
                        if (!tapAddress.equals("")) {
                            Lat = tapLat;
                            Lon = tapLon;
                            Address = tapAddress;
                            AreaPoint = new LatLng(Lat, Lon);
                            address_tv.setText(Address);
                            // clear removes the previous marker, including the initial one, so at
                            // most one marker is on the map after a tap.
                            Mapview.clear();
                            Mapview.addMarker(new MarkerOptions().position(AreaPoint).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_location)).visible(true));
                            Mapview.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Lat, Lon), 17));
                        }
                    }

                });
            }
        });

        btn_map_back = (ImageView) rl_travel_map.findViewById(R.id.map_back);
        btn_map_close = (ImageView) rl_travel_map.findViewById(R.id.map_close);
        favorite_iv = (ImageView) rl_travel_map.findViewById(R.id.favorite_iv);
        favorite_tv = (TextView) rl_travel_map.findViewById(R.id.favorite_tv);

        address_tv = (TextView) rl_travel_map.findViewById(R.id.address_tv);
        address_tv.setText(Address);
        btn_set = (TextView) rl_travel_map.findViewById(R.id.btn_set);

        // The type also decides whether the favorite shortcut appears. It shows only for start and
        // end; home, work and favorite hide it but keep its space, because INVISIBLE still takes
        // up layout room. An unknown type leaves the button label unchanged.
        if (Type.equals("start")) {
            btn_set.setText(getResources().getString(R.string.SetStartStop));
            favorite_iv.setVisibility(View.VISIBLE);
            favorite_tv.setVisibility(View.VISIBLE);
        } else if (Type.equals("end")) {
            btn_set.setText(getResources().getString(R.string.SetEndStop));
            favorite_iv.setVisibility(View.VISIBLE);
            favorite_tv.setVisibility(View.VISIBLE);
        } else if (Type.equals("home")) {
            btn_set.setText(getResources().getString(R.string.SetMyHome));
            favorite_iv.setVisibility(View.INVISIBLE);
            favorite_tv.setVisibility(View.INVISIBLE);
        } else if (Type.equals("work")) {
            btn_set.setText(getResources().getString(R.string.SetMyOffice));
            favorite_iv.setVisibility(View.INVISIBLE);
            favorite_tv.setVisibility(View.INVISIBLE);
        } else if (Type.equals("favorite")) {
            btn_set.setText(getResources().getString(R.string.SetCollection));
            favorite_iv.setVisibility(View.INVISIBLE);
            favorite_tv.setVisibility(View.INVISIBLE);
        }
    }


    private void SetEvent() {
        btn_map_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Back closes only this page, while btn_map_close uses closepage to also close the
                // search page.
                System.gc();
                finish();
            }
        });

        btn_map_close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closepage();
            }
        });

        btn_set.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                HashMap<String, String> item = new HashMap<>();
                ArrayList<HashMap<String, String>> storeData = new ArrayList<>();

                // When Address still equals the ClickMap prompt text, no place has been chosen, so
                // the tap does nothing.
                if (Address.equals(getResources().getString(R.string.ClickMap))) {


                } else if (Type.equals("start")) {

                    // The per-language fields are copied as the intent delivered them; only
                    // SAddress, SLat and SLon reflect a map tap. closepage then returns past the
                    // search page to the trip planner.
                    TravelPlan.SAddress = Address;
                    TravelPlan.SLat = Lat;
                    TravelPlan.SLon = Lon;
                    TravelPlan.SAddressData = Address;
                    TravelPlan.SAddressData_cht = Address_cht;
                    TravelPlan.SAddressData_jp = Address_jp;
                    TravelPlan.SAddressData_en = Address_en;
                    closepage();
                } else if (Type.equals("end")) {

                    // Same as the start branch, but for the end point of the trip.
                    TravelPlan.EAddress = Address;
                    TravelPlan.ELat = Lat;
                    TravelPlan.ELon = Lon;
                    TravelPlan.EAddressData = Address;
                    TravelPlan.EAddressData_cht = Address_cht;
                    TravelPlan.EAddressData_jp = Address_jp;
                    TravelPlan.EAddressData_en = Address_en;
                    closepage();
                } else if (Type.equals("home")) {
                    // storeData is a fresh list, so the saved "travelhome" value always holds a
                    // single item and replaces any earlier home.
                    storeData.clear();
                    item.put("type", "home");
                    // Coordinates are saved as text; for example, 22.9970738 becomes "22.9970738".
                    item.put("Lat", String.valueOf(Lat));
                    item.put("Lon", String.valueOf(Lon));
                    // Address is stored under the current language's key. If it still equals that
                    // language's original string, the other two translations are reused.
                    // Otherwise, the place changed by a tap, and the other two are geocoded again
                    // at Lat and Lon. Example: language "en", the user taps, Address becomes a new
                    // English string different from Address_en, so "Address" and "Address_jp" come
                    // from GetAddr with "cht" and "jp". For a language other than cht, jp or en,
                    // the item gets no address keys at all.
                    switch (language) {
                        case "cht":
                            item.put("Address", Address);
                            if (Address.equals(Address_cht)) {
                                item.put("Address_jp", Address_jp);
                                item.put("Address_en", Address_en);
                            } else {
                                item.put("Address_jp", GetAddr(TravelPlanMap.this, Lat, Lon, "jp"));
                                item.put("Address_en", GetAddr(TravelPlanMap.this, Lat, Lon, "en"));
                            }
                            break;
                        case "jp":
                            item.put("Address_jp", Address);
                            if (Address.equals(Address_jp)) {
                                item.put("Address", Address_cht);
                                item.put("Address_en", Address_en);
                            } else {
                                item.put("Address", GetAddr(TravelPlanMap.this, Lat, Lon, "cht"));
                                item.put("Address_en", GetAddr(TravelPlanMap.this, Lat, Lon, "en"));
                            }
                            break;
                        case "en":
                            item.put("Address_en", Address);
                            if (Address.equals(Address_en)) {
                                item.put("Address", Address_cht);
                                item.put("Address_jp", Address_jp);
                            } else {
                                item.put("Address", GetAddr(TravelPlanMap.this, Lat, Lon, "cht"));
                                item.put("Address_jp", GetAddr(TravelPlanMap.this, Lat, Lon, "jp"));
                            }
                            break;
                    }
                    storeData.add(item);
                    // Saved under "travelhome" before closing, so the planner sees the new home as
                    // soon as the page closes.
                    MainModule.savedata(storeData, "travelhome");
                    closepage();
                } else if (Type.equals("work")) {
                    // Mirrors the home branch, but with type "work" and the key "travelwork".
                    storeData.clear();
                    item.put("type", "work");
                    item.put("Lat", String.valueOf(Lat));
                    item.put("Lon", String.valueOf(Lon));
                    switch (language) {
                        case "cht":
                            item.put("Address", Address);
                            if (Address.equals(Address_cht)) {
                                item.put("Address_jp", Address_jp);
                                item.put("Address_en", Address_en);
                            } else {
                                item.put("Address_jp", GetAddr(TravelPlanMap.this, Lat, Lon, "jp"));
                                item.put("Address_en", GetAddr(TravelPlanMap.this, Lat, Lon, "en"));
                            }
                            break;
                        case "jp":
                            item.put("Address_jp", Address);
                            if (Address.equals(Address_jp)) {
                                item.put("Address", Address_cht);
                                item.put("Address_en", Address_en);
                            } else {
                                item.put("Address", GetAddr(TravelPlanMap.this, Lat, Lon, "cht"));
                                item.put("Address_en", GetAddr(TravelPlanMap.this, Lat, Lon, "en"));
                            }
                            break;
                        case "en":
                            item.put("Address_en", Address);
                            if (Address.equals(Address_en)) {
                                item.put("Address", Address_cht);
                                item.put("Address_jp", Address_jp);
                            } else {
                                item.put("Address", GetAddr(TravelPlanMap.this, Lat, Lon, "cht"));
                                item.put("Address_jp", GetAddr(TravelPlanMap.this, Lat, Lon, "jp"));
                            }
                            break;
                    }
                    storeData.add(item);
                    MainModule.savedata(storeData, "travelwork");
                    closepage();
                } else if (Type.equals("favorite")) {
                    // 存入最愛.開自定義dialog
                    showDialog("set");
                }
            }
        });

		/* 最愛icon */
        favorite_iv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The shortcut also ignores taps until a real place is chosen. The "se" mode keeps
                // this page open after saving, so a start or end point can still be set.
                if (Address.equals(getResources().getString(R.string.ClickMap))) {
                } else
                    showDialog("se");
            }
        });
		/* 最愛text */
        favorite_tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Address.equals(getResources().getString(R.string.ClickMap))) {
                } else
                    showDialog("se");
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When web_check is set and a floating button exists, back only cancels that button's
        // click and consumes the key. Otherwise, finish is called and the key still falls through
        // to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (iBeaconMonitorService.web_check && suspensionButton != null) {
                suspensionButton.cancelClick();
                return true;
            } else {
                System.gc();
                finish();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    //判斷GPS是否開啟
    public boolean OpenGPSSetting() {
        // Location counts as enabled if either the GPS or the network provider is on.
        boolean GPS_Enabled = true;
        LocationManager alm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        if (alm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) || alm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            ;
        else {
            GPS_Enabled = false;
            // The dialog is asynchronous, so the method has already returned false before the user
            // chooses.
            new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.OpGPS)).setMessage(getResources().getString(R.string.GotoGPS))
                    .setPositiveButton(getResources().getString(R.string.Confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // 轉到手機設定界面，用戶設置GPS
                            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // Request code 0 is passed to the settings screen.
                            startActivityForResult(intent, 0); // 設置完成後返回到原來的界面
                        }
                    }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();

        }
        return GPS_Enabled;
    }

    /* Show Dialog */
    private void showDialog(final String checktype) {
        //客製化Dialog
        dialog = new Dialog(this, R.style.popupDialog);
        // 去除Dialog視窗上方讓人眼花撩亂的Title bar
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 設定你的Layout
        LinearLayout myLayout = (LinearLayout) LinearLayout.inflate(getLayoutInflater().getContext(), R.layout.diag_information_button2, null);

        // TravelDialogWidth and TravelDialogHeight size the dialog; a touch outside it cancels it
        // without saving.
        dialog.setContentView(myLayout, new ViewGroup.LayoutParams(TravelDialogWidth, TravelDialogHeight));
        dialog.setCanceledOnTouchOutside(true);

        // The name defaults to the current address, so sending without edits stores the address
        // itself as the favorite name.
        favorate = Address;
        Content_tv = (EditText) dialog.findViewById(R.id.seach_edit_text);
        Content_tv.setText(favorate);

        btn_diag_clear = (ImageView) dialog.findViewById(R.id.btn_clear_search);
        // Shown from the start because the field is prefilled; afterTextChanged hides it again
        // once the text becomes empty.
        btn_diag_clear.setVisibility(View.VISIBLE);
        TextView btn_cancel = (TextView) dialog.findViewById(R.id.btn_cancel);
        btn_sent = (TextView) dialog.findViewById(R.id.btn_sent);

        Content_tv.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                //判斷文字是否有輸入,有輸入右邊icon才會出現
                if (s.toString().length() > 0) {
                    btn_diag_clear.setVisibility(View.VISIBLE);
                    btn_sent.setTextColor(getResources().getColor(R.color.historical_title));
                    // favorate always mirrors the field text, and the send button's color shows
                    // whether sending is possible.
                    favorate = s.toString();
                } else {
                    btn_diag_clear.setVisibility(View.GONE);
                    favorate = s.toString();
                    btn_sent.setTextColor(getResources().getColor(R.color.disable_color));
                }
            }
        });

        btn_diag_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_diag_clear.setVisibility(View.GONE);
                //清除文字
                Content_tv.setText("");
                // Set directly as well, since setText("") also triggers afterTextChanged, which
                // sets the same empty value.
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
                // An empty name does nothing and leaves the dialog open.
                if (favorate.length() > 0) {
                    HashMap<String, String> item = new HashMap<>();
                    item.put("type", "favorite");
                    item.put("FavName", favorate);
                    item.put("Lat", String.valueOf(Lat));
                    item.put("Lon", String.valueOf(Lon));
                    // Same per-language fill as the home and work branches, with "FavName" added.
                    switch (language) {
                        case "cht":
                            item.put("Address", Address);
                            if (Address.equals(Address_cht)) {
                                item.put("Address_jp", Address_jp);
                                item.put("Address_en", Address_en);
                            } else {
                                item.put("Address_jp", GetAddr(TravelPlanMap.this, Lat, Lon, "jp"));
                                item.put("Address_en", GetAddr(TravelPlanMap.this, Lat, Lon, "en"));
                            }
                            break;
                        case "jp":
                            item.put("Address_jp", Address);
                            if (Address.equals(Address_jp)) {
                                item.put("Address", Address_cht);
                                item.put("Address_en", Address_en);
                            } else {
                                item.put("Address", GetAddr(TravelPlanMap.this, Lat, Lon, "cht"));
                                item.put("Address_en", GetAddr(TravelPlanMap.this, Lat, Lon, "en"));
                            }
                            break;
                        case "en":
                            item.put("Address_en", Address);
                            if (Address.equals(Address_en)) {
                                item.put("Address", Address_cht);
                                item.put("Address_jp", Address_jp);
                            } else {
                                item.put("Address", GetAddr(TravelPlanMap.this, Lat, Lon, "cht"));
                                item.put("Address_jp", GetAddr(TravelPlanMap.this, Lat, Lon, "jp"));
                            }
                            break;
                    }
                    // A result of IsAvile means the place is already stored. The duplicate message
                    // is the LocationRepeat text followed by _Favorite_Plan_New.name, and the page
                    // stays open. On any other result, only "set" mode closes the page.
                    if (_Favorite_Plan_New.AddData(TravelPlanMap.this, item) == _Favorite_Plan_New.ReturnCode.IsAvile) {
                        showDialoginfo(getResources().getString(R.string.LocationRepeat) + _Favorite_Plan_New.name);
                    } else {
                        if (checktype.equals("set"))
                            closepage();
                    }
                    // Runs on every non-empty send, whether the save succeeded or was a duplicate.
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /* Show Dialog */
    private void showDialoginfo(String msg) {
        //客製化Dialog
        dialoginfo = new Dialog(this, R.style.popupDialog);
        dialoginfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        RelativeLayout rl_diag_travel_info = (RelativeLayout) RelativeLayout.inflate(getLayoutInflater().getContext(), R.layout.diag_travel_info, null);

        // Sized at 80% of vWidth and 12% of vHeight. For example, vWidth 1080 gives a width of
        // 864.
        dialoginfo.setContentView(rl_diag_travel_info, new ViewGroup.LayoutParams((int) (vWidth * 0.8), (int) (vHeight * 0.12)));
        // Outside touches do not close it; only the timer dismisses it.
        dialoginfo.setCanceledOnTouchOutside(false);

        TextView info_tv = (TextView) dialoginfo.findViewById(R.id.info_tv);
        info_tv.setText(msg);
        dialoginfo.show();

        // The dialog disappears on its own after the shared 3000 ms timer finishes.
        mCountDownTimer1.start();
    }

    /**
     * The one-second tick does nothing; only onFinish matters.
     */
    CountDownTimer mCountDownTimer1 = new CountDownTimer(3000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // Dismisses whichever dialoginfo is current when the timer ends.
            dialoginfo.dismiss();
        }
    };

    private void closepage() {
        // Finishes the search page first, if it exists and is not already finishing, so the user
        // goes back past both screens.
        if (TravelPlanSetSearch.travelPlanSetSearch != null)
            if (!TravelPlanSetSearch.travelPlanSetSearch.isFinishing())
                TravelPlanSetSearch.travelPlanSetSearch.finish();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and removed in onStop, so arrival notices are handled only while
        // this page is in front.
        registerBroadcastReceiver();
    }

    @Override
    public void onStop() {
        // Unregistered before super.onStop. Setting the field to null afterwards lets the next
        // onResume register again.
        unregisterBroadcastReceiver();
        super.onStop();
    }

    private BroadcastReceiver mBroadcastReceiver;

    private void registerBroadcastReceiver() {
        // The null check stops a second registration when onResume runs again without a matching
        // onStop.
        if (mBroadcastReceiver == null) {
            pLog.e(false, "TainanBus", "registerBroadcastReceiver");
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    pLog.i(false, "TainanBus", "onReceive : " + intent.getAction().toString());
                    if (intent != null && intent.getAction().equals("tainanBus.ShowDialogSmartWaitingComing")) {
                        String routeName = intent.getStringExtra("routeName");
                        String stationName = intent.getStringExtra("stationName");
                        String arriveTime = intent.getStringExtra("arriveTime");

                        // The dialog goes to whichever activity is current, which may not be this
                        // one, and runs on that activity's UI thread. It is shown only if that
                        // activity is a MainModule.
                        Activity activity = AppActivityManager.getCurrentActivity();
                        if (activity != null && !activity.isFinishing()) {
                            activity.runOnUiThread(() -> {
                                if (activity instanceof MainModule) {
                                    ((MainModule) activity).showDialogSmartWaitingComing(activity,
                                            routeName, stationName, arriveTime);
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
            // From API 33 on, RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within
            // the app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                //noinspection UnspecifiedRegisterReceiverFlag
                registerReceiver(mBroadcastReceiver, intentFilter);
            }
        }
    }

    private void unregisterBroadcastReceiver() {
        // The IllegalArgumentException from unregisterReceiver is caught and logged instead of
        // crashing onStop.
        try {
            if (mBroadcastReceiver != null) {
                unregisterReceiver(mBroadcastReceiver);
                mBroadcastReceiver = null; // 清除 Receiver 引用
            }
        } catch (IllegalArgumentException e) {
            pLog.e(false, "TainanBus", "Receiver not registered or already unregistered: " + e.getMessage());
        }
    }
}
