/*
 * Shows one bus stop together with the bike-share stations passed in from the caller, as a list
 * and as markers on a Google Map. onCreate reads the stop and station data from the intent extras,
 * builds the screen, asks for the map asynchronously and starts an asynchronous request for
 * station details keyed by the stop id. The map callback and the network callback can arrive in
 * either order, so both check the shared map handle and the marker lists before drawing. The
 * static context field is set in initValues, and later steps read it, so that method has to run
 * before the network call.
 */
package tms.tw.governmentcase.TainanBus;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tms.tw.api.APICommand;
import tms.tw.api.MyAPI;
import tms.tw.api.response.GetUbikeInfoByStationIDResponse;
import tms.tw.api.response.GetUbikeStationResponse;
import tms.tw.utils.pLog;

public class StationWithUbikeInfo extends MainModule implements OnMapReadyCallback, LocationListener {
    /**
     * Label used to build the TAG prefix that tags the network call and its log lines.
     */
    private static String ViewLabel = "StationWithUbikeInfo";
    private static String TAG = "[" + ViewLabel + "] ";
    /**
     * Static handle to the current instance, read by OpenGPSSetting, chkPlayServiceAvailable,
     * checkPermission and the network setup.
     */
    private static Context context;
    private ImageView SideMenuBtn;
    private TextView titleTv;
    private ConstraintLayout csBusStationBK, ubikeStationBK, csMAP;
    private TextView txtBusStationTitle;
    private RecyclerView recycleUbikeInfos;
    private adapterUbikeInfos adapterUbikeInfos;
    private RelativeLayout GISLayout;
    private SupportMapFragment supportMapFragment;
    private GoogleMap mMap;
    private LocationManager manager;
    /**
     * Set by checkPermission and onRequestPermissionsResult; as a static, its value outlives any
     * single instance.
     */
    private static boolean mPermissionGranted = false;//是否取得GPS權限
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Holds the stop marker so onDestroy can remove it from the map.
     */
    private List<Marker> mMarkers_Center = new ArrayList<>();//地圖標註座標
    private List<Marker> mMarkers_Ubike = new ArrayList<>();//地圖標註Ubike座標
    /**
     * Zoom level moveMapCamera applies to every camera move, both to the stop and to a tapped
     * station.
     */
    private int mapZoomLevel = 17;//地圖縮放原始倍率大小
    /**
     * Built in initValues from mainLat and mainLon; it is the stop marker position and the first
     * camera target.
     */
    public LatLng mainPoint;

    private String mainLat;
    private String mainLon;

    /**
     * Bike-station markers actually added to the map; onMapReady uses an empty list to tell that
     * no station markers exist yet.
     */
    private List<Marker> mMarkers_UbikeStation = new ArrayList<>();//地圖標註Ubike站點座標

    /**
     * 0 selects the outbound colours and stop icon; any other value selects the return ones.
     */
    private int goBackStatus = 0;
    private String StopID, RouteName;
    private String prjID = "tn";

    /**
     * Entries from the network response that match an id in UbikesList, kept in UbikesList order;
     * it stays null until a non-null response is handled.
     */
    private ArrayList<GetUbikeInfoByStationIDResponse.dataInfo> ubikeStationList;
    /**
     * Station list from the intent extras, giving the id, name and string coordinates of each
     * station.
     */
    private ArrayList<GetUbikeStationResponse.dataInfo.ubikesInfo> UbikesList;

    /**
     * Order matters: the extras are read first, findViewById then creates the views initValues
     * writes to, and the request runs last because it reads the context set in initValues.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mainlayout);

        Intent i = getIntent();

        if( i!=null && i.getExtras()!=null ){
            Bundle bundle = getIntent().getExtras();

            this.goBackStatus = bundle.getInt("GoBackStatus");
            this.StopID = bundle.getString("StopID");
            this.RouteName = bundle.getString("RouteName");
            this.UbikesList = (ArrayList<GetUbikeStationResponse.dataInfo.ubikesInfo>) bundle.getSerializable("UbikesList");

            // Coordinates arrive as strings; a missing key falls back to "0.0", so the stop is
            // placed at latitude 0, longitude 0.
            mainLat = bundle.getString("StopLat", String.valueOf(0.0) );
            mainLon = bundle.getString("StopLon", String.valueOf(0.0) );

        } else {
            mainLat = String.valueOf(0.0);
            mainLon = String.valueOf(0.0);
        }

        findViewById();
        initValues();
        SetEvent();

        API_GetUbikeInfoByStationID();
    }

    /**
     * Inflates the top menu and the bike-info content into the main layout, then looks up the
     * views used later.
     */
    private void findViewById(){
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenHeight = dm.heightPixels;
        RelativeLayout inflate_top_menu = (RelativeLayout) RelativeLayout.inflate
                (this, R.layout.top_menu, null);
        RelativeLayout TopLayout=findViewById( R.id.TopLayout );
        // Gives the top menu 9% of the screen height; on a 1920-pixel-high screen, 1920 * .09 =
        // 172.8, which the int cast truncates to 172.
        TopLayout.addView(inflate_top_menu, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ( (int) (screenHeight * .09) )));

        //側邊選單按鈕
        SideMenuBtn=(ImageView) findViewById(R.id.menu);
        //設定左右selector
        SetNavMenu();

        //標題
        titleTv=findViewById(R.id.TitleTv);

        ConstraintLayout inflate_content_menu = (ConstraintLayout) ConstraintLayout.inflate
                (this, R.layout.ubike_info, null);
        RelativeLayout ContentLayout=findViewById( R.id.ContentLayout );
        ContentLayout.addView(inflate_content_menu, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        csMAP = findViewById( R.id.csmap );
        csBusStationBK = findViewById( R.id.stationTitle );
        txtBusStationTitle = findViewById( R.id.txttitle );
        ubikeStationBK = findViewById( R.id.uStation );
        recycleUbikeInfos = findViewById( R.id.recycleStationInfos );
        // A vertical linear layout; the adapter is attached only once the network response
        // arrives.
        recycleUbikeInfos.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Sets the static context first, because chkPlayServiceAvailable below reads it.
     */
    private void initValues(){
        // Stored in a static field; cleared in onDestroy so it does not outlive this activity.
        context = this;
        titleTv.setText(RouteName);
        txtBusStationTitle.setText(RouteName);

        if( goBackStatus == 0) {
            csBusStationBK.setBackgroundColor(getResources().getColor(R.color.color_path_go));
            ubikeStationBK.setBackgroundColor(getResources().getColor(R.color.color_path_go));
        } else {
            csBusStationBK.setBackgroundColor(getResources().getColor(R.color.color_path_back));
            ubikeStationBK.setBackgroundColor(getResources().getColor(R.color.color_path_back));
        }

        // Double.parseDouble throws NumberFormatException if an extra is not a number, for example
        // an empty string.
        mainPoint = new LatLng( Double.parseDouble(mainLat), Double.parseDouble(mainLon) );

        // The fragment is looked up only when Play services reports success; onMapReady then
        // arrives asynchronously.
        if ( chkPlayServiceAvailable() && supportMapFragment == null) {
              SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mGoogleMap);
              supportMapFragment = fm;
            if (supportMapFragment != null) {
                supportMapFragment.getMapAsync(this);
            }
        }
    }

    /**
     * Returns false and shows a dialog only when both the GPS and the network location providers
     * are off; returns true if either one is on. It relies on the static context, so initValues
     * must already have run.
     */
    public boolean OpenGPSSetting(){
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean status = true;

        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ) {
            status = false;
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.OpGPS))
                    .setMessage(getResources().getString(R.string.GotoGPS))

                    .setPositiveButton(getResources().getString(R.string.Confirm),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    // Opens the system location settings screen with request code
                                    // 0.
                                    startActivityForResult(intent, 0);
                                }
                            })

                    .setNegativeButton(getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    dialog.dismiss();
                                }
                            }).show();
        }
        return status;
    }

    /**
     * Returns true only when Play services answers SUCCESS; any other result logs and shows a
     * short toast.
     */
    private boolean chkPlayServiceAvailable(){
        boolean blfg = false;

        if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS){
            blfg = true;
            pLog.i(false, "TainanBus", " Google Map Ready ..." );
        } else {
            pLog.e(false, "TainanBus", " 版本不符合,無法執行MAP ..." );
            //版本不符合,無法執行MAP
            Toast.makeText(this, "版本不符合,無法執行MAP", Toast.LENGTH_SHORT).show();
        }
        return blfg;
    }

    private void SetEvent(){
        SideMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchDrawer();
            }
        });
    }

    /**
     * Configures MyAPI with the base URL, the log tag and two timeout values of 30, sets the
     * headers from the context, and only then creates the command interface from MyAPI.retrofit.
     */
    private void API_GetUbikeInfoByStationID(){
        MyAPI.setInfo( false, "https://2384.tainan.gov.tw/IMP/jsp/",
                "", TAG , "API_GetUbikeInfoByStationID",30, 30);
        MyAPI.setHeadData( context );
        APICommand cmd = MyAPI.retrofit.create(APICommand.class);
        Call<GetUbikeInfoByStationIDResponse> call;

        // Asks for bike details for the current stop id under the project code "tn"; enqueue runs
        // the call off the main thread and delivers the result to the callback.
        call = cmd.GetUbikeInfoByStationID( StopID, prjID);
        call.enqueue(new Callback<GetUbikeInfoByStationIDResponse>() {
            @Override
            public void onResponse(Call<GetUbikeInfoByStationIDResponse> call, Response<GetUbikeInfoByStationIDResponse> LLMRes) {
                if ( LLMRes.isSuccessful() ) {

                    // A successful response that still carries an error body is logged, and
                    // nothing is shown.
                    if (LLMRes.errorBody() != null) {
                        String errBody = "";
                        try {
                            errBody = LLMRes.errorBody().string();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        pLog.e(false, "TainanBus", TAG + "[" + "API_GetUbikeInfoByStationID" + "] errorBody > " + errBody);
                        return;
                    }


                    if (LLMRes.body() != null) {
                        try {
                            String Jstr = new Gson().toJson(LLMRes.body());
                        }catch ( Exception e ){
                            e.printStackTrace();
                        }
                    }
                    // Reached even when the body is null; setUbikeStationInfo ignores a null
                    // response.
                    setUbikeStationInfo( LLMRes.body() );

                } else{
                    if (!LLMRes.isSuccessful()) {
                        if (LLMRes.errorBody()!=null) {
                            try {
                                String errBody = LLMRes.errorBody().string();
                            }catch (IOException e){
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<GetUbikeInfoByStationIDResponse> call, Throwable t) {
                // Network or parsing failures are only logged, so the list and the station markers
                // stay empty.
                pLog.e(false, "TainanBus", TAG+"[" +"API_GetUbikeInfoByStationID" + "] onFailure > " + t.getMessage() );
            }
        });
    }

    /**
     * Matches response entries to UbikesList ids, builds the list adapter from the matches, and
     * draws the station markers.
     */
    private void setUbikeStationInfo( GetUbikeInfoByStationIDResponse response ){
        if (response != null) {
            ubikeStationList = new ArrayList<>();

            // For each id in UbikesList, takes the first response entry whose integer id, turned
            // into a string, equals it. For example, ids "12","7" against response ids 7,12 give
            // [entry 12, entry 7]. Ids with no match are skipped, so the result can be shorter
            // than UbikesList.
            for( int i=0;i<UbikesList.size();i++){
                String sUID = UbikesList.get(i).getId();
                for( int j=0;j<response.getData().size();j++){
                    int iId = response.getData().get( j ).getId();
                    if( ( String.valueOf( iId ) ).equals( sUID ) ){
                        ubikeStationList.add( response.getData().get( j ) );
                        break;
                    }
                }
            }

            adapterUbikeInfos = new adapterUbikeInfos(this, ubikeStationList, UbikesList );
            adapterUbikeInfos.setOnItemClickListener(new adapterUbikeInfos.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // The position indexes UbikesList, not ubikeStationList; the bounds check
                    // stops an out-of-range index.
                    if( position >=0  && position < UbikesList.size() ){
                        // Double.valueOf parses the string coordinates; a value that is not a
                        // number throws.
                        Double LatUbike = Double.valueOf( UbikesList.get( position ).getLat());
                        Double LonUbike = Double.valueOf( UbikesList.get( position ).getLon());
                        LatLng point = new LatLng(LatUbike, LonUbike);
                        moveMapCamera( point );
                    }

                }
            });
            recycleUbikeInfos.setAdapter(adapterUbikeInfos);

            // Markers are drawn here if the map is already ready; when the response arrives before
            // onMapReady, onMapReady draws them later.
            drawUbikeStationOnMap( UbikesList );
        }
    }

    /**
     * Adds one marker per station, titled with its name, at z-index 1. Markers are added and
     * recorded only when mMap is non-null; otherwise the loop builds options that are never used.
     */
    private void drawUbikeStationOnMap( ArrayList<GetUbikeStationResponse.dataInfo.ubikesInfo> UbikesList ){
        Bitmap bitmap, newBitmap;
        int resource_Icon = R.drawable.icon_ubike;

        if( UbikesList != null ) {
            for (int i = 0; i < UbikesList.size(); i++) {
                String lat = UbikesList.get(i).getLat();
                String lon = UbikesList.get(i).getLon();

                // The icon is decoded again for every station and copied onto a new ARGB_8888
                // bitmap of the same size, which becomes the marker icon.
                bitmap = BitmapFactory.decodeResource(getResources(), resource_Icon);
                newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas bitmap_canvas = new Canvas(newBitmap);
                bitmap_canvas.drawBitmap(bitmap, 0, 0, null);

                String title = UbikesList.get(i).getName();

                MarkerOptions markerOptions = new MarkerOptions()
                        .position(new LatLng( Double.parseDouble(lat), Double.parseDouble(lon)))
                        .icon(BitmapDescriptorFactory.fromBitmap(newBitmap))
                        .zIndex(1)
                        .title(title);

                if (mMap != null) {
                    Marker aMarker = mMap.addMarker(markerOptions);
                    mMarkers_UbikeStation.add(aMarker);
                }
            }
        }
    }

    /**
     * Removes every recorded station marker from the map, then empties the list, so a later
     * onMapReady check sees no markers.
     */
    private void clearMarker_UbikeStation() {
        for (Marker marker : mMarkers_UbikeStation){
            marker.remove();
        }
        mMarkers_UbikeStation.clear();
    }

    /**
     * Same as the station clear, for the stop marker list.
     */
    private void clearMarker_center(){
        if(mMarkers_Center != null)
        {
            for(Marker marker : mMarkers_Center)
            {
                marker.remove();
            }
            mMarkers_Center.clear();
        }
    }

    /**
     * Measures the bounding rectangle of text drawn at the given pixel size and returns {width,
     * height}.
     */
    private int[] getTextSize(String text, int px){
        Paint FontPaint=new Paint();
        FontPaint.setTextSize( px );
        Rect result = new Rect();
        FontPaint.getTextBounds(text, 0, text.length() , result);
        int[] v=new int[2];
        v[0]=result.width();
        v[1]=result.height();

        return v;
    }
    private void checkPermission(){
        String[] permissionArrays = new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
        // Either the fine or the coarse location permission is enough; otherwise it asks for both
        // under request code 6600.
        if(context.checkSelfPermission(permissionArrays[0]) == PackageManager.PERMISSION_GRANTED || context.checkSelfPermission(permissionArrays[1]) == PackageManager.PERMISSION_GRANTED){
            mPermissionGranted = true;
        }else{
            requestPermissions(permissionArrays, 6600);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try{
            if(permissions == null || grantResults == null){
                pLog.e(false, "TainanBus",getResources().getString(R.string.err_msg_no_permission));
                return;
            }
            mPermissionGranted = true;
            switch (requestCode) {
                case 6600:
                    if (grantResults.length > 0){
                        for (int grantResult : grantResults){
                            if (grantResult != PackageManager.PERMISSION_GRANTED){
                                mPermissionGranted = false;
                                break;
                            }
                        }
                    }
                    if(mPermissionGranted == false){
                        break;
                    }
                    SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mGoogleMap);
                    supportMapFragment = fm;
                    // If the fragment is missing, this throws a NullPointerException, which the
                    // surrounding catch prints.
                    supportMapFragment.getMapAsync(this);
                    break;
            }
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }catch (Exception e){
            e.printStackTrace();
        }
        return;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        pLog.w(false, "TainanBus", "onMapReady() >>>");
        mMap = googleMap;
        mMap.getUiSettings().setMapToolbarEnabled(false);//隱藏右下角圖標

        drawStopPosition();

        // The empty-list check stops duplicate markers when setUbikeStationInfo already drew them
        // after the map was set.
        if (ubikeStationList != null && mMarkers_UbikeStation.isEmpty()) {
            drawUbikeStationOnMap( UbikesList );
        }

        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                //地圖位置改變
            }
        });

    }

    /**
     * Uses the outbound or return stop icon according to goBackStatus, centres it on mainPoint and
     * moves the camera there.
     */
    private void drawStopPosition(){
        if( mMap != null) {
            int resourceIcon;
            if( goBackStatus == 0 ){
                resourceIcon = R.drawable.stop_go;
            } else {
                resourceIcon = R.drawable.stop_back;
            }

            Bitmap bImage = BitmapFactory.decodeResource(getResources(), resourceIcon);
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(mainPoint)
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromBitmap(bImage))
                    .draggable(false);
            Marker aMarker = mMap.addMarker(markerOptions);
            mMarkers_Center.add(aMarker);
            moveMapCamera(mainPoint);
        }
    }
    //移動地圖畫面
    private void moveMapCamera(LatLng point){
        // Does nothing before the map is ready or for a null point.
        if(mMap != null && point != null){
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(point, mapZoomLevel));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removes the map markers before the activity is torn down.
        clearMarker_center();
        clearMarker_UbikeStation();
        // Clears the static handle only if it still points to this instance, so a newer instance
        // that set it stays untouched.
        if (context == this) {
            context = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On back, the activity finishes, and the key event still goes on to the superclass
        // handler.
        if(keyCode==KeyEvent.KEYCODE_BACK) {
            System.gc();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
