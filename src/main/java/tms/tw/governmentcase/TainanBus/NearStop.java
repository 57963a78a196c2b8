/*
 * Shows the bus routes that stop near the user's GPS position within a chosen radius of 300, 500
 * or 700 and lets the user tap a row to see that entry's point on a map overlay. Each request goes
 * out as code 11 through apiConnectModule. ApiConnectFinish flattens the JSON reply into
 * Stopinfos, and NearStopAdapter reads that list directly to build the rows. UpDateRunnable ticks
 * once a second on handler and resends the request on every tenth tick. It is started by onResume
 * and by tab or refresh clicks, and it stops on pause, destroy, navigation away, errors or loss of
 * network. A broadcast receiver that exists between onResume and onStop forwards a waiting-alert
 * action to whichever activity is current.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tms.tw.utils.firebase.FireBase;
import tms.tw.utils.pLog;

/**
 * Relies on members this class inherits rather than declares, such as apiConnectModule,
 * apiConnectInterFace, isOnline, language, GetAddr and NearByStopURLFromJNI. ApiConnectFinish and
 * show are overrides that receive the request results.
 */
public class NearStop extends MainModule{
	// UI object
	TextView UpDateTv;
	ImageView Btn_refresh_time;
	ListView ListLv;
	TextView EmptyTv;
	ProgressBar mProgressBar;
	AlertDialog dialog;
	/**
	 * Counts the seconds since the last request. Every path that sends a request resets it to 0,
	 * so the visible countdown restarts with each send.
	 */
	int Timer = 0;

	// search radius around the user
	int Distance = 300;

	NearStopAdapter nearStopAdapter;
	GPSTracker gps;
	String NowLocation = "";
	String StopLocation = "";
	TextView titleTv;
	/**
	 * Each map is one route at one stop, with integer keys 0 to 11 filled in ApiConnectFinish. The
	 * list is replaced rather than cleared, so the adapter must be notified after each replacement
	 * before the rows reflect it.
	 */
	ArrayList<HashMap<Integer, Object>> Stopinfos = new ArrayList<HashMap<Integer, Object>>();

	/**
	 * Self-rescheduling one-second tick that drives the automatic refresh and the countdown text.
	 */
	private Runnable UpDateRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				if (isOnline()) {
					Timer = Timer + 1;
					UpDateTv.setText(String.format(getResources().getString(R.string.UpdatingTime), Timer));
					// Starting from 0, the tenth run makes Timer 10, which resends the request
					// with the current Distance and then resets Timer to 0. That gives roughly one
					// refresh every ten seconds.
					if (Timer >= 10) {
						// Drops any pending copy before the repost at the end, so only one tick
						// stays queued.
						handler.removeCallbacks(UpDateRunnable);
						Btn_refresh_time.setVisibility(View.INVISIBLE);
						mProgressBar.setVisibility(View.VISIBLE);
						// Stopinfos is not replaced here, unlike in CallRequest, so the old rows
						// stay visible until the reply arrives.
						nearStopAdapter.Update();
						apiConnectModule.ConnectGetC(11, String.format(NearByStopURLFromJNI(), UserLong, UserLat, Distance, language), "",
								ApiConnectModule.Default_Timeout, 10002, apiConnectInterFace, false);
						Timer = 0;
						UpDateTv.setText(String.format(getResources().getString(R.string.UpdataTime)));
					}
					// Reposting itself keeps the loop alive. Only a removeCallbacks call ends it.
					handler.postDelayed(this, 1000);
				} else {
					// When offline the loop stops for good, and the refresh button becomes the
					// only way to restart it.
					handler.removeCallbacks(UpDateRunnable);
					UpDateTv.setText(getResources().getString(R.string.CheckNetwork));
					Btn_refresh_time.setVisibility(View.VISIBLE);
					mProgressBar.setVisibility(View.GONE);
					EmptyTv.setText(getResources().getString(R.string.UnableLoad));
				}
			} catch (Exception e) {
				// Any failure inside the tick, such as a view not yet found, stops the loop
				// instead of retrying every second.
				handler.removeCallbacks(UpDateRunnable);
			}
		}
	};

	/**
	 * Created during field initialisation, so it binds to the looper of the thread that builds the
	 * activity, and the runnable touches views from that same thread.
	 */
	Handler handler = new Handler();
	/**
	 * Stays true until the first non-empty reply attaches the adapter and click listener to
	 * ListLv.
	 */
	boolean isFirst = true;
	RelativeLayout MapLayout;
	LatLng AreaPoint;

	// 目前選取路線名稱
	String OneStopName;
	/**
	 * Becomes true once a row is tapped in onItemClick. It is still false when onCreate runs.
	 */
	boolean isMap = false;
	Button[] TopTab = new Button[3];
	ImageView SideMenuBtn,QRBtn;
	GoogleMap Mapview = null;

	/**
	 * Read once from GPSTracker in onCreate and never refreshed here, so every later request
	 * searches around the first position. The URL receives longitude before latitude.
	 */
	double UserLat, UserLong;
	double AreaLat, AreaLong;

	/**
	 * Order matters: the adapter must exist before CallRequest calls Update, CreateWidget must
	 * find the views before SetEvent attaches listeners, and the coordinates must be set before
	 * CallRequest formats the URL.
	 */
	@Override
	protected void onCreate(Bundle _savedInstanceState) {

		super.onCreate(_savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mainlayout);

		nearStopAdapter = new NearStopAdapter(this);
		gps = new GPSTracker(this);
		UserLat = gps.getLatitude();
		UserLong = gps.getLongitude();

		AreaPoint = new LatLng(UserLat, UserLong);

		CreateWidget();
		SetEvent();
		CallRequest();

		NowLocation = GetAddr(this, UserLat, UserLong, language);
		
		if (isMap) {
			StopLocation = GetAddr(this, UserLat, UserLong, language);
		}
		// The position toast appears only when GetAddr returns a non-empty address.
		if(NowLocation.compareTo("")!=0){
			if (!isMap) {
				show(getResources().getString(R.string.YourPosition) + NowLocation);
			}
		}
		isOnline();

	}

	@SuppressWarnings("static-access")
	private void CreateWidget() {
		// Screen metrics size the top bar at 9 percent of the height; for example, 2000 pixels
		// gives a 180-pixel bar.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int H = dm.heightPixels;

		RelativeLayout TopLayout = (RelativeLayout) findViewById(R.id.TopLayout);
		RelativeLayout TopView = (RelativeLayout) TopLayout.inflate(this, R.layout.top_menu, null);
		TopLayout.addView(TopView, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (H * 0.09)));


		RelativeLayout viewpagerLayout = (RelativeLayout) findViewById(R.id.ContentLayout);
		RelativeLayout viewPager2 = (RelativeLayout) viewpagerLayout.inflate(this, R.layout.ctl_viewpager2, null);// 取得父容器中的xml布局檔的行為
		viewpagerLayout.addView(viewPager2, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));


		// The map layout is added after the list layout in the same RelativeLayout, so it covers
		// the list whenever it is visible.
		MapLayout = (RelativeLayout) viewpagerLayout.inflate(this, R.layout.ctl_mapview, null);// 取得父容器中的xml布局檔的行為
		viewpagerLayout.addView(MapLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		SupportMapFragment temp = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapview);

		// 初始化map
		temp.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				Mapview = googleMap;
				Mapview.setMapType(Mapview.MAP_TYPE_NORMAL);
				Mapview.getUiSettings().setZoomControlsEnabled(false);
				Mapview.getUiSettings().setCompassEnabled(false);
				Mapview.getUiSettings().setRotateGesturesEnabled(false);
				Mapview.getUiSettings().setTiltGesturesEnabled(false);
				Mapview.getUiSettings().setMapToolbarEnabled(false);
				Mapview.getUiSettings().setMyLocationButtonEnabled(false);
				MapLayout.setVisibility(View.GONE);
			}
		});

		UpDateTv = (TextView) viewPager2.findViewById(R.id.refresh_time);
		Btn_refresh_time = (ImageView) viewPager2.findViewById(R.id.Btn_refresh_time);
		titleTv = (TextView) findViewById(R.id.TitleTv);
		titleTv.setText(getResources().getString(R.string.NearStopTitle));
		SideMenuBtn = (ImageView) findViewById(R.id.menu);
		SetNavMenu();

		ListLv = (ListView) viewPager2.findViewById(R.id.ListLv);

		mProgressBar = (ProgressBar) findViewById(R.id.mProgressBar);
		EmptyTv = (TextView) viewPager2.findViewById(R.id.EmptyTv);
		EmptyTv.setText(getResources().getString(R.string.loading));
		// ListLv shows EmptyTv whenever the adapter is missing or has no rows. Its text is
		// switched between loading, unable-to-load and no-stop messages.
		ListLv.setEmptyView(EmptyTv);
		// Tab index 0, 1 and 2 correspond to Distance values 300, 500 and 700 in the listeners
		// below.
		TopTab[0] = (Button) findViewById(R.id.Btn_tab1);
		TopTab[1] = (Button) findViewById(R.id.Btn_tab2);
		TopTab[2] = (Button) findViewById(R.id.Btn_tab3);

		QRBtn = (ImageView) findViewById(R.id.RightBtnMenu);
		QRBtn.setImageResource(R.drawable.icon_qr);

	}
	private void SetEvent() {

		SideMenuBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				switchDrawer();

			}
		});

		QRBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The scanner screen opens, and the event is logged, only when the camera
				// permission check returns true.
				if(CameraPermissionCheck()){
					FireBase.logEvent(true,FireBase.NearBusStop_ScanQrcode);
					SendInformatToNext(RealTimeStopNowStop.class);
				}

			}
		});

		// Each tab click highlights its own tab, sets Distance, and cancels the pending tick. If
		// online, it clears the list via CallRequest, sends a new request and restarts the
		// countdown from 0.
		TopTab[0].setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FireBase.logEvent(true,FireBase.NearBusStop_Near300M);
				TopTab[0].setBackgroundResource(R.drawable.img_lite_green);
				TopTab[1].setBackgroundResource(R.drawable.img_lite_gray);
				TopTab[2].setBackgroundResource(R.drawable.img_lite_gray);
				Distance = 300;
				// Removing the queued tick first keeps the postDelayed below from leaving two
				// ticks running.
				handler.removeCallbacks(UpDateRunnable);
				if (isOnline()) {
					EmptyTv.setText(getResources().getString(R.string.loading));
			    	mProgressBar.setVisibility(View.VISIBLE);
			    	CallRequest();
					Timer = 0;
					UpDateTv.setText(String.format(getResources().getString(R.string.UpdataTime)));
					handler.postDelayed(UpDateRunnable, 1000);
					Btn_refresh_time.setVisibility(View.INVISIBLE);
				} else {
					UpDateTv.setText(getResources().getString(R.string.CheckNetwork));
					Btn_refresh_time.setVisibility(View.VISIBLE);
				}
			}
		});

		TopTab[1].setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FireBase.logEvent(true,FireBase.NearBusStop_Near500M);
				TopTab[0].setBackgroundResource(R.drawable.img_lite_gray);
				TopTab[1].setBackgroundResource(R.drawable.img_lite_green);
				TopTab[2].setBackgroundResource(R.drawable.img_lite_gray);
				Distance = 500;
				handler.removeCallbacks(UpDateRunnable);
				if (isOnline()) {
					EmptyTv.setText(getResources().getString(R.string.loading));
			    	mProgressBar.setVisibility(View.VISIBLE);
					CallRequest();
					Timer = 0;
					UpDateTv.setText(String.format(getResources().getString(R.string.UpdataTime)));
					handler.postDelayed(UpDateRunnable, 1000);
					Btn_refresh_time.setVisibility(View.INVISIBLE);
				} else {
					UpDateTv.setText(getResources().getString(R.string.CheckNetwork));
					Btn_refresh_time.setVisibility(View.VISIBLE);
				}

			}
		});

		TopTab[2].setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FireBase.logEvent(true,FireBase.NearBusStop_Near700M);
				TopTab[0].setBackgroundResource(R.drawable.img_lite_gray);
				TopTab[1].setBackgroundResource(R.drawable.img_lite_gray);
				TopTab[2].setBackgroundResource(R.drawable.img_lite_green);
				Distance = 700;
				handler.removeCallbacks(UpDateRunnable);

				if (isOnline()) {
					EmptyTv.setText(getResources().getString(R.string.loading));
			    	mProgressBar.setVisibility(View.VISIBLE);
					CallRequest();
					Timer = 0;
					UpDateTv.setText(String.format(getResources().getString(R.string.UpdataTime)));
					handler.postDelayed(UpDateRunnable, 1000);
					Btn_refresh_time.setVisibility(View.INVISIBLE);
				} else {
					UpDateTv.setText(getResources().getString(R.string.CheckNetwork));
					Btn_refresh_time.setVisibility(View.VISIBLE);
				}

			}
		});

		// Manual refresh resends the request without replacing Stopinfos, so the current rows stay
		// on screen while the reply is awaited.
		Btn_refresh_time.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				handler.removeCallbacks(UpDateRunnable);
				if (isOnline()) {
			    	mProgressBar.setVisibility(View.VISIBLE);
					apiConnectModule.ConnectGetC(11, String.format(NearByStopURLFromJNI(), UserLong, UserLat, Distance, language), "",
							ApiConnectModule.Default_Timeout, 10002, apiConnectInterFace, false);
					Timer = 0;
					UpDateTv.setText(String.format(getResources().getString(R.string.UpdataTime)));
					handler.postDelayed(UpDateRunnable, 1000);
					Btn_refresh_time.setVisibility(View.INVISIBLE);
				} else {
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
		// Points request callbacks at this activity so replies reach ApiConnectFinish. A prior
		// screen may have reset the shared listener.
		apiConnectInterFace = this;
    	mProgressBar.setVisibility(View.VISIBLE);
		if (isOnline()) {
			// onPause removed any pending tick, so this post starts a single loop.
			handler.postDelayed(UpDateRunnable, 1000);
			EmptyTv.setText(getResources().getString(R.string.loading));
		} else {
			handler.removeCallbacks(UpDateRunnable);
			UpDateTv.setText(getResources().getString(R.string.CheckNetwork));
			Btn_refresh_time.setVisibility(View.VISIBLE);
	    	mProgressBar.setVisibility(View.GONE);
			EmptyTv.setText(getResources().getString(R.string.UnableLoad));
		}
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		// The receiver is removed here, before super.onStop, so alerts are only forwarded while
		// the screen is started.
		unregisterBroadcastReceiver();
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the automatic refresh while the screen is not in the foreground.
		handler.removeCallbacks(UpDateRunnable);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(UpDateRunnable);
		gps.stopUsingGPS();
	}
	
	// 發出Request 取得附近站牌資料
	private void CallRequest() {

		Stopinfos = new ArrayList<HashMap<Integer, Object>>();
		nearStopAdapter.Update();
    	
		apiConnectModule.ConnectGetC(11, String.format(NearByStopURLFromJNI(), UserLong, UserLat, Distance, language), "",
				ApiConnectModule.Default_Timeout, 10002, apiConnectInterFace, false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed in priority order: first to cancel the floating web button when it is
		// active, then to close a visible map overlay and clear its markers and title. Otherwise
		// it finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (iBeaconMonitorService.web_check && suspensionButton != null) {
				suspensionButton.cancelClick();
				return true;
			} else if (MapLayout != null && MapLayout.getVisibility() == (View.VISIBLE)) {
				MapLayout.setVisibility(View.GONE);

				if (Mapview != null) {
					Mapview.clear();
				}
				if (titleTv != null) {
					titleTv.setText(getResources().getString(R.string.NearStopTitle));
				}

				return true;
			
			} else {
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reads the outer Stopinfos field on every call, so a replaced list becomes visible after the
	 * next notifyDataSetChanged.
	 */
	public class NearStopAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		Context ctx;

		public NearStopAdapter(Context _ctx) {
			ctx = _ctx;
		}

		@Override
		public int getCount() {
			return Stopinfos.size();
		}

		@Override
		public Object getItem(int position) {
			return Stopinfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("static-access")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row when there is one, and inflates item_stop_near only for new
			// rows.
			LinearLayout OneItem = convertView != null ? (LinearLayout) convertView : (LinearLayout) LinearLayout.inflate(
					ctx, R.layout.item_stop_near, null);
			try {
				TextView Near_Stop_name = (TextView) OneItem.findViewById(R.id.Near_Stop_name);
				TextView Near_route_name = (TextView) OneItem.findViewById(R.id.Near_route_name);
				TextView Near_route_name2 = (TextView) OneItem.findViewById(R.id.Near_route_name2);
				TextView Near_route_Time = (TextView) OneItem.findViewById(R.id.Near_route_Time);

				// A blank stop name means the row belongs to the same stop as the row above, so
				// the header is hidden and consecutive routes group under one stop name.
				if (Stopinfos.size() > 0 && (!Stopinfos.get(position).get(2).toString().contentEquals(""))) {
					Near_Stop_name.setText(Stopinfos.get(position).get(2).toString());
					Near_Stop_name.setVisibility(View.VISIBLE);
				} else {
					Near_Stop_name.setVisibility(View.GONE);
				}

				// Missing keys or non-numeric text throw here, and the empty catch swallows them,
				// leaving the row with whatever was set so far.
				Integer GoBack = Integer.parseInt(Stopinfos.get(position).get(3).toString());
				Integer tempTime = Integer.parseInt(Stopinfos.get(position).get(9).toString());// 下一台來醬時間
				String Time = Stopinfos.get(position).get(8).toString();
				String Path = Stopinfos.get(position).get(1).toString();
				String Dept = Stopinfos.get(position).get(4).toString();
				String Deat = Stopinfos.get(position).get(5).toString();

				Near_route_name.setText(Path);
				// GoBack 0 shows the Deat value first and the Dept value second. Any other value
				// reverses the order.
				if (GoBack == 0) {
					Near_route_name2.setText(Deat + "→" + Dept);
				} else {
					Near_route_name2.setText(Dept + "→" + Deat);
				}

				// Each TimeId from -5 to 1 shows Time unchanged, 2 gets the minute suffix, and
				// anything above 60 is rebuilt from TimeId. For example, 135 gives 2 hours and 15
				// minutes. Values from 3 to 60, and below -5, fall to the last branch with the
				// minute suffix.
				if (tempTime == -1) {
					Near_route_Time.setText(Time);
				} else if (tempTime == -2) {
					Near_route_Time.setText(Time);
				} else if (tempTime == -3) {
					Near_route_Time.setText(Time);
				} else if (tempTime == -4) {
					Near_route_Time.setText(Time);
				} else if (tempTime == -5) {
					Near_route_Time.setText(Time);
				} else if (tempTime == 0) {
					Near_route_Time.setText(Time);
				} else if (tempTime == 1) {
					Near_route_Time.setText(Time);
				} else if (tempTime > 1 && tempTime < 3) {
					Near_route_Time.setText(Time + getResources().getString(R.string.min));
				} else if (tempTime > 60) {
					int Min = tempTime % 60;
					int Hour = tempTime / 60;
					Near_route_Time.setText(Hour + getResources().getString(R.string.hour) + Min
							+ getResources().getString(R.string.min));
				} else {
					Near_route_Time.setText(Time + getResources().getString(R.string.min));
				}

				// PathType values 11 to 16 each pick a route colour. Any other value uses the
				// normal colour.
				int Type = Integer.parseInt(Stopinfos.get(position).get(11).toString());
				if (Type == 11) {
					Near_route_name.setTextColor(getResources().getColor(R.color.Bus_green));
				} else if (Type == 12) {
					Near_route_name.setTextColor(getResources().getColor(R.color.Bus_blue));
				} else if (Type == 13) {
					Near_route_name.setTextColor(getResources().getColor(R.color.Bus_coffee));
				} else if (Type == 14) {
					Near_route_name.setTextColor(getResources().getColor(R.color.Bus_orange));
				} else if (Type == 15) {
					Near_route_name.setTextColor(getResources().getColor(R.color.Bus_yellow));
				} else if (Type == 16) {
					Near_route_name.setTextColor(getResources().getColor(R.color.Bus_red));
				} else {
					Near_route_name.setTextColor(getResources().getColor(R.color.Bus_normal));
				}
			} catch (Exception e) {
			}

			return OneItem;
		}

		// 點選Listview 事件
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			HashMap<Integer, Object> Onemap = Stopinfos.get(position);
			// Key 1 holds the route's PathName, not the stop name.
			OneStopName = Onemap.get(1).toString();
			isMap = true;
			AreaLong = Double.parseDouble(Onemap.get(7).toString());
			AreaLat = Double.parseDouble(Onemap.get(6).toString());
			AreaPoint = new LatLng(AreaLat, AreaLong);

			Mapview.addMarker(new MarkerOptions().position(AreaPoint).icon(BitmapDescriptorFactory.fromResource(R.drawable.ball__pink0))
					.visible(true));

			Mapview.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(AreaLat, AreaLong), 17));
			MapLayout.setVisibility(View.VISIBLE);
		}

		public void Update() {
			notifyDataSetChanged();
		}

	}

	/**
	 * Stops the tick before leaving so no request fires while this screen is hidden. CLEAR_TOP
	 * reuses an existing instance of the target in the back stack.
	 */
	private void SendInformatToNext(Class<?> c) {
		this.handler.removeCallbacks(this.UpDateRunnable);
		Intent nextActivity = new Intent();
		nextActivity.setClass(this, c);
		nextActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(nextActivity);
	}

	@Override
	public void show(String result) {
		Toast.makeText(this, result, Toast.LENGTH_LONG).show();
		return;
	}

	@Override
	public void ApiConnectFinish(int requsetCode, ApiResponseData Data) {
		if (requsetCode == 11) {

			if (Data.Response_Status.equals("Success")) {

				if (Data.Response_J.length() != 0) {
                    JSONArray jsonArr = Data.Response_J;
					JSONArray jsonPath;

					try {
                        // A fresh list is built here, so a JSONException midway leaves only the
                        // entries parsed before the error.
                        Stopinfos = new ArrayList<HashMap<Integer, Object>>();
						for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject jsoninside = jsonArr.getJSONObject(i);
							// Path is re-parsed from its string form, so it is accepted whether
							// the server sends a nested array or an array encoded as a string.
							jsonPath = new JSONArray(jsoninside.get("Path").toString());
                            String StopName = jsoninside.getString("StopName");
							for (int j = 0; j < jsonPath.length(); j++) {
                                JSONObject jsoninsideinside = jsonPath.getJSONObject(j);
                                String PathId = jsoninsideinside.getString("PathId");
                                String PathName = jsoninsideinside.getString("PathName");
                                String GoBack = jsoninsideinside.getString("GoBack");
                                String Dept = jsoninsideinside.getString("Dept");
                                String Dest = jsoninsideinside.getString("Dest");
                                String Lat = jsoninsideinside.getString("Lat");
                                String Lon = jsoninsideinside.getString("Lon");
                                String Time = jsoninsideinside.getString("Time");
                                String TimeId = jsoninsideinside.getString("TimeId");
                                String CarId = jsoninsideinside.getString("CarId");
                                String PathType = jsoninsideinside.getString("PathType");

                                HashMap<Integer, Object> Onemap = new HashMap<Integer, Object>();
								Onemap.put(0, PathId);
								Onemap.put(1, PathName);
								Onemap.put(2, StopName);
								Onemap.put(3, GoBack);
								Onemap.put(4, Dept);
								Onemap.put(5, Dest);
								Onemap.put(6, Lat);
								Onemap.put(7, Lon);
								Onemap.put(8, Time);
								Onemap.put(9, TimeId);
								Onemap.put(10, CarId);
								Onemap.put(11, PathType);
								Stopinfos.add(Onemap);

							}
						}
                        // Blanks the stop name on consecutive rows with the same stop. The
                        // comparison uses the name read before blanking, so names A, A, A, B
                        // become A, "", "", B.
                        String TempStop = "";
						for (int i = 0; i < Stopinfos.size(); i++) {
                            String StopNameTemp = (String) Stopinfos.get(i).get(2);
							if (i > 0 && StopNameTemp.compareTo(TempStop) == 0) {
								Stopinfos.get(i).put(2, "");
							}
							TempStop = StopNameTemp;
						}

					} catch (JSONException e) {
						Log.d("_JSONException ERROR", e.getMessage());
					}

				}
			}
	    	mProgressBar.setVisibility(View.GONE);
			Btn_refresh_time.setVisibility(View.VISIBLE);
			// The adapter is attached only on the first non-empty reply. Later replies take the
			// else branch, which just notifies the adapter, and the no-stop text set there appears
			// only when the list is empty.
			if (Stopinfos.size() != 0 && isFirst) {
				ListLv.setAdapter(nearStopAdapter);
				ListLv.setOnItemClickListener(nearStopAdapter);
				isFirst = false;
			}else{
				EmptyTv.setText(getResources().getString(R.string.NoNearStop));
				nearStopAdapter.Update();
			}
		}
	}
	/**
	 * Null means no receiver is currently registered. The register and unregister methods keep it
	 * that way.
	 */
	private BroadcastReceiver mBroadcastReceiver;

	private void registerBroadcastReceiver() {

		// Repeated onResume calls without an onStop in between skip registration, because onStop
		// is what sets this back to null.
		if (mBroadcastReceiver == null) {
			pLog.e(false, "TainanBus", "registerBroadcastReceiver");
			mBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					pLog.i(false, "TainanBus", "onReceive : " + intent.getAction().toString());
					if (intent != null) {
						if (intent.getAction().equals("tainanBus.ShowDialogSmartWaitingComing")) {
							String routeName = intent.getStringExtra("routeName");
							String stationName = intent.getStringExtra("stationName");
							String arriveTime = intent.getStringExtra("arriveTime");
							// The dialog is shown on the current foreground activity and its UI
							// thread, which may not be this screen, as long as that activity
							// extends MainModule.
							Activity currentActivity = AppActivityManager.getCurrentActivity();
							if (currentActivity != null && !currentActivity.isFinishing()) {
								currentActivity.runOnUiThread(() -> {
									if (currentActivity instanceof MainModule) {
										((MainModule) currentActivity).showDialogSmartWaitingComing(
												currentActivity, routeName, stationName, arriveTime);
									}
								});
							} else {
								pLog.w(false, "TainanBus",
										"No active Activity, cannot show dialog");
							}
						}
					}
				}
			};

			IntentFilter filter = new IntentFilter();
			filter.addAction("tainanBus.ShowDialogSmartWaitingComing");
			// On API 33 and above, a dynamically registered receiver must declare its export
			// state. Not exported keeps other apps from delivering this action.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(mBroadcastReceiver, filter, RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(mBroadcastReceiver, filter);
			}
		}
	}

	/**
	 * 取消註冊廣播接收器
	 */
	private void unregisterBroadcastReceiver() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered. The catch only logs it, so onStop never fails because of this call.
		try {
			if (mBroadcastReceiver != null) {
				unregisterReceiver(mBroadcastReceiver);
				mBroadcastReceiver = null;
			}
		} catch (IllegalArgumentException e) {
			pLog.e(false, "TainanBus",
					"Receiver not registered or already unregistered: " + e.getMessage());
			// Ignore if the receiver isn't registered
		}
	}

}
