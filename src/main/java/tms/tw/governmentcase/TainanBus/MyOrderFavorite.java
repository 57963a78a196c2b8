/*
 * Shows the user's saved favorite bookings from the server, and lets them rebook one or remove it.
 * onCreate loads the stored phone and name, builds the screen and posts the favorites query. Each
 * server reply and each confirm button comes back as a broadcast to the receiver registered in
 * onStart, which routes it to getJsonResult or starts the next request. Parsed favorites live in
 * parallel lists and CharSequence arrays that share one row index. Picking a row copies its
 * fields, and booking then fetches the route's stops, opens the order dialog, validates the input
 * and sends the order after a second confirmation. Static fields such as context, INSTANCE and
 * sqcStationList let static and outside code reach the live screen.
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
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tms.tw.utils.pAES;
import tms.tw.utils.pDB;
import tms.tw.utils.pDialog;
import tms.tw.utils.pLib;
import tms.tw.utils.pLog;

/**
 * Static INSTANCE and context give other code a handle on the live screen, and onDestroy clears
 * them only while they still point at this object.
 */
public class MyOrderFavorite extends MainModule {
	/**
	 * Set in initValues and cleared in onDestroy only when it still equals this, so a newer
	 * instance's value survives an older one being destroyed.
	 */
	public static MyOrderFavorite INSTANCE;
	/**
	 * Non-null exactly while registered: registerBroadcastReceiver builds it only when null, and
	 * unregisterBroadcastReceiver sets it back to null.
	 */
	private BroadcastReceiver mBroadcastReceiver;

	// Layout 介面指標
	TextView titleTv;
	ImageView SideMenuBtn, rightMenuBtn;
	ListView lsData;
	private TextView menuItem1_orderHistory, menuItem2_orderFavorite, menuItem_alert1, menuItem_alert2;
	private LinearLayout menu_m3, menu_m4;
	
	private View view_pop; 
	/**
	 * Built lazily on the first right-menu tap and reused for every later tap.
	 */
	private PopupWindow mPopupwinow = null;
	private Dialog popupNumberDialog;
	private TimePickerDialog timePickerDialog;
	
	// Data list
	static Context context;
	/**
	 * Replaced with a new adapter on each successful favorites reply.
	 */
	adapterOrder_MyFavorite adapterOrderMyFavorite;
	//-- Data
	private int mYear, mMonth, mDay, mHour, mMinute;
	/**
	 * Request values that setParams sends for API id 21; orderTaxi resets them to empty, setData
	 * and the pickers fill them, and checkData rejects most of them while empty.
	 */
	private String strOrderPhone, strOrderDate, strOrderTime, strOrderPathID, strOrderGoBack, strOrderFromStopID, strOrderFromStopNote;  
	private String strOrderToStopID, strOrderToStopNote, strOrderSeatCount, strOrderContactNumber, strOrderContact;
	public static String strOrderLang;
	/**
	 * Indexes into the aryHour and aryMin resource arrays that numberPicker keeps in step with its
	 * two wheels.
	 */
	private int tempHourID = 0, tempMinID = 0;
	/**
	 * clickID is 0 while the station popup picks the origin, 1 for the destination and -1 after
	 * initValues; clickID_from and clickID_to are StationInfos positions, and checkData requires
	 * from to be less than to.
	 */
	public static int clickID, clickID_from, clickID_to;	// 控制 from to List 顯示的站位 	
	/**
	 * Phone and name after initValues decrypts or encrypts the stored copies; both are empty when
	 * no phone is stored, which makes booking send the user to settings.
	 */
	public static String order_phone, order_name;
	private boolean isTaxiInfoOn = false;

	// Order Taxi 對話框
	private Dialog myDialog;
    private LinearLayout llSpinnerFrom, llSpinnerTo;
    private EditText txtFromNote, txtToNote, txtPassengerNum, txtPassengerName, txtPassengerPhone;
    private TextView txtRoutename, txtDirection, txtDate, txtTime, txtFrom, txtTo;
    /**
     * Copied from the tapped favorite row by onBtnClick_selectID and used to prefill the order
     * dialog and to build the path and removal requests.
     */
    private String strReserveId, strPathID, strGoBack, routeName, directionName, strTime, strContact, strContactPhone;
    private String strFromName, strToName, strFromNote, strToNote; 
    private ImageView imgTaxiInfo;
    /**
     * StationInfos positions whose stop names match the saved origin and destination names; they
     * stay 0, the first stop, when no name matches.
     */
    private int iFromID, iToID;
    /**
     * Stop names for the station picker; static so the static popupStationList can read them.
     */
    public static CharSequence[] sqcStationList;
    Resources resources;
    
	// 宣告 Order Taxi Station 陣列
	ArrayList<HashMap<Integer, Object>> Goinfos = new ArrayList<HashMap<Integer, Object>>(); 
	/**
	 * Return-direction stops from the station reply; Goinfos holds the outbound ones (GoBack "0").
	 */
	ArrayList<HashMap<Integer, Object>> Backinfos = new ArrayList<HashMap<Integer, Object>>();
	/**
	 * Copy of Goinfos or Backinfos chosen by gobackStatus; each map uses keys 0 to 17 as filled in
	 * getJsonResult, and this screen reads key 2 (stop id) and key 3 (stop name).
	 */
	ArrayList<HashMap<Integer, Object>> StationInfos = new ArrayList<HashMap<Integer, Object>>();
	AlertDialog dialog;
	//----
	
	private static adapterStations adpStationInfo;
	
	/**
	 * Parallel lists with one entry per favorite in reply order, so index i in every list is the
	 * same favorite; listStopNote holds the destination notes.
	 */
	private static List<String> listReserveId = null, listPathId = null, listGoBack = null, listPathInfo = null,
		listFromStopId= null, listfromStopName = null, listFromStopNote = null, listToStopId = null, 
		listToStopName = null, listStopNote = null, listSeatCount = null, listReserveTime = null, listContact = null, listContactPhone = null;
	/**
	 * Shared by the station list and the help popup; each opening replaces the reference, and
	 * onBtnClick_stationID cancels whichever one it holds.
	 */
	public static Dialog popupDialog;
	/**
	 * Array snapshots of the lists above, rebuilt after each parse; onBtnClick_selectID and the
	 * list adapter index them by row.
	 */
	private static CharSequence[] 
		sqcReserveId, sqcPathId, sqcGoBack, sqcPathInfo, sqcFromStopId, sqcFromStopName, sqcFromStopNote,
		sqcToStopId, sqcToStopName, sqcToStopNote, sqcSeatCount, sqcReserveTime, sqcContact, sqcContactPhone;
	/**
	 * Numeric goBack of the chosen favorite: 0 selects outbound stops and 1 return stops when the
	 * station reply arrives.
	 */
	private static int gobackStatus;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before setContentView, since Android rejects window
		// features once content is set.
		super.onCreate(savedInstanceState);
				
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mainlayout);		
		
		// initValues must run first: it sets context, creates the lists and sets strOrderPhone,
		// and getMyOrderFavorite's request and reply parsing use all of them.
		initValues();
		GetProportion();
		CreateWidget();
		// SetEvent attaches listeners to the buttons that CreateWidget looks up, so it has to
		// follow it.
		SetEvent();
		
		getMyOrderFavorite(); 
	}

		
	/**
	 * Creates fresh empty lists and points every sq array at a zero-length snapshot of them, so
	 * row lookups find nothing until a favorites reply is parsed.
	 */
	public void initData() {
		//-- from API
		listReserveId = new ArrayList<String>(); 
		listPathId = new ArrayList<String>();
		listGoBack = new ArrayList<String>();
		listPathInfo = new ArrayList<String>();
		listFromStopId= new ArrayList<String>();
		listfromStopName = new ArrayList<String>();
		listFromStopNote = new ArrayList<String>(); 
		listToStopId = new ArrayList<String>(); 
		listToStopName = new ArrayList<String>(); 
		listStopNote = new ArrayList<String>();
		listSeatCount = new ArrayList<String>();
		listReserveTime = new ArrayList<String>();
		listContact = new ArrayList<String>();
		listContactPhone = new ArrayList<String>();
		
		sqcReserveId = getResources().getStringArray(R.array.emptyarray);
		sqcPathId = getResources().getStringArray(R.array.emptyarray);
		sqcGoBack = getResources().getStringArray(R.array.emptyarray);
		sqcPathInfo = getResources().getStringArray(R.array.emptyarray);
		sqcFromStopId = getResources().getStringArray(R.array.emptyarray);
		sqcFromStopName = getResources().getStringArray(R.array.emptyarray);
		sqcFromStopNote = getResources().getStringArray(R.array.emptyarray);
		sqcToStopId = getResources().getStringArray(R.array.emptyarray);
		sqcToStopName = getResources().getStringArray(R.array.emptyarray);
		sqcToStopNote = getResources().getStringArray(R.array.emptyarray);
		sqcSeatCount = getResources().getStringArray(R.array.emptyarray);
		sqcReserveTime = getResources().getStringArray(R.array.emptyarray);
		sqcContact = getResources().getStringArray(R.array.emptyarray);
		sqcContactPhone = getResources().getStringArray(R.array.emptyarray);
		
		sqcReserveId = listReserveId.toArray(new CharSequence[listReserveId.size()]);
		sqcPathId = listPathId.toArray(new CharSequence[listPathId.size()]);
		sqcGoBack = listGoBack.toArray(new CharSequence[listGoBack.size()]);
		sqcPathInfo = listPathInfo.toArray(new CharSequence[listPathInfo.size()]);
		sqcFromStopId = listFromStopId.toArray(new CharSequence[listFromStopId.size()]);
		sqcFromStopName = listfromStopName.toArray(new CharSequence[listfromStopName.size()]);
		sqcFromStopNote = listFromStopNote.toArray(new CharSequence[listFromStopNote.size()]);
		sqcToStopId = listToStopId.toArray(new CharSequence[listToStopId.size()]);
		sqcToStopName = listToStopName.toArray(new CharSequence[listToStopName.size()]);
		sqcToStopNote = listStopNote.toArray(new CharSequence[listStopNote.size()]);
		sqcSeatCount = listSeatCount.toArray(new CharSequence[listSeatCount.size()]);
		sqcReserveTime = listReserveTime.toArray(new CharSequence[listReserveTime.size()]);
		sqcContact = listContact.toArray(new CharSequence[listContact.size()]);
		sqcContactPhone = listContactPhone.toArray(new CharSequence[listContactPhone.size()]);
	}
	
	/**
	 * Empties the lists but leaves the sq arrays and the adapter as they are; runs in onStop and
	 * before a reload after removal, because the favorites parser appends to the lists rather than
	 * replacing them.
	 */
	private void clearData() {
		//-- from API
		if (!listReserveId.isEmpty()) {
			listReserveId.clear();
		}
		
		if (!listPathId.isEmpty()) {
			listPathId.clear();
		}

		if (!listGoBack.isEmpty()) {
			listGoBack.clear();
		}
	
		if (!listPathInfo.isEmpty()) {
			listPathInfo.clear();
		}
	
		if (!listFromStopId.isEmpty()) {
			listFromStopId.clear();
		}

		if (!listfromStopName.isEmpty()) {
			listfromStopName.clear();
		}
		
		if (!listFromStopNote.isEmpty()) {
			listFromStopNote.clear();
		}
		
		if (!listToStopId.isEmpty()) {
			listToStopId.clear();
		}
		
		if (!listToStopName.isEmpty()) {
			listToStopName.clear();
		}
		
		if (!listStopNote.isEmpty()) {
			listStopNote.clear();
		}

		if (!listSeatCount.isEmpty()) {
			listSeatCount.clear();
		}

		if (!listReserveTime.isEmpty()) {
			listReserveTime.clear();
		}
		
		if (!listContact.isEmpty()) {
			listContact.clear();
		}
		
		if (!listContactPhone.isEmpty()) {
			listContactPhone.clear();
		}	
	}	
	
	
/* ------------------------------ Use HTTP POST API method (Start) ------------------------------ */
	// Call API - 我的最愛
	private void getMyOrderFavorite() {
		// The string "24" is the key that setParams and getJsonResult branch on for this query;
		// setParams sends the phone and language.
		String _api = String.valueOf(24); 
		// /GetOrderFromMyFavorite
		String _parms = UserReserveFavoriteInfoJNI(); 

		// POST 使用
		ContentValues params = setParams(_api); 
		// The action string is the one the receiver routes to getJsonResult, and the same API id
		// arrives back in the HTTP_API extra.
		apiConnectModule.conn(context, ApiConnectModule.POST, _api, _parms, params, "tainanBus.GetOrderFromMyFavorite", 
				true);
	}

	
	// Call API - 刪除我的最愛 (先確認再執行)
	private void chkRemoveFromMyFavorite() {
		// Removal is two-step: the OK button's action,
		// tainanBus.CallAPI_RemoveOrderFromMyFavorite, makes the receiver call
		// removeFromMyFavorite, so nothing is sent until the user confirms.
		String title = getResources().getString(R.string.my_order_favorite_chk);
		String cancel_btn = getResources().getString(R.string.action_cancel);
		String ok_btn = getResources().getString(R.string.action_ok); 
		pDialog.popupDialog(context, 19, 7, "", title, true, cancel_btn, null, true, ok_btn, 
				"tainanBus.CallAPI_RemoveOrderFromMyFavorite", null);		
	}
	
	// 放在 CallAPI_RemoveOrderFromMyFavorite 之後
	private void removeFromMyFavorite() {
		// API id 25; setParams sends the phone, the selected row's strReserveId and setType
		// CANCEL.
		String _api = String.valueOf(25); 
		// /SetOrderFromMyFavorite
		String _parms = UserReserveFavoriteSettingJNI(); 

		// POST 使用
		ContentValues params = setParams(_api); 
		apiConnectModule.conn(context, ApiConnectModule.POST, _api, _parms, params, "tainanBus.SetOrderFromMyFavorite", 
				true);
	}
	
	
	// Call API - 取得訂車用的路線站牌
	private void getStationList() {
		// Fetches the stops of the selected favorite's path (strPathID); the reply opens orderTaxi
		// once StationInfos is built.
		String _api = String.valueOf(2);
		// /EstimatedToArrive
		String _parms = String.format(GoAndBackWithTimeURL_v3_FromJNI(),  strPathID, language); 

		// POST 使用
		ContentValues params = setParams(_api); 
		apiConnectModule.conn(context, ApiConnectModule.POST, _api, _parms, params, 
				"tainanBus.EstimatedToArrive", true);
	}
	
	/**
	 * Builds and shows the order dialog, prefilled from the chosen favorite and the freshly parsed
	 * StationInfos; it needs onBtnClick_selectID and the station reply to have run first.
	 */
	private void orderTaxi() {
		Point point = new Point(); 
		getWindowManager().getDefaultDisplay().getSize(point); 
		int dialogWidth = point.x; 
		// Integer math, so the height is 19/20 of the screen rounded down per twentieth: a height
		// of 1920 gives 1920/20 = 96, and 96*19 = 1824.
		int dialogHeight = point.y/20*19;	
		
		myDialog = new Dialog(this, R.style.MyCustomDialog);			 
		myDialog.setContentView(R.layout.ctl_order_taxi);
		myDialog.setCancelable(true);
		myDialog.setCanceledOnTouchOutside(true);

		Window window = myDialog.getWindow();
		if(window != null) {
			WindowManager.LayoutParams layoutParams = window.getAttributes();
			layoutParams.width = dialogWidth; 
			layoutParams.height = dialogHeight; 			 
			window.setAttributes(layoutParams);
		
			window.setLayout(layoutParams.width, layoutParams.height);
		}
		
		// ----------------
		// 初始化內容
		strOrderPhone = "";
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
		strOrderLang = "";
		
		TextView itemDate = (TextView) myDialog.findViewById(R.id.itemDate);
		SpannableString sItemDate = new SpannableString(resources.getString(R.string.item_date));
		// Colours characters 4 and 5 of the label red (the end offset 6 is exclusive); setSpan
		// throws if the string in the current language is shorter than the end offset.
		sItemDate.setSpan(new ForegroundColorSpan(resources.getColor(R.color.red)), 4, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		itemDate.setText(sItemDate);
		
		TextView itemTime = (TextView) myDialog.findViewById(R.id.itemTime);
		SpannableString sItemTime = new SpannableString(resources.getString(R.string.item_time));
		sItemTime.setSpan(new ForegroundColorSpan(resources.getColor(R.color.red)), 4, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		itemTime.setText(sItemTime);
		
		
		TextView itemFrom = (TextView) myDialog.findViewById(R.id.itemFrom);
		SpannableString sItemFrom = new SpannableString(resources.getString(R.string.item_from));
		// Same red marking at characters 5 and 6 of the origin label.
		sItemFrom.setSpan(new ForegroundColorSpan(resources.getColor(R.color.red)), 5, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		itemFrom.setText(sItemFrom);
		
		TextView itemTo = (TextView) myDialog.findViewById(R.id.itemTo);
		SpannableString sItemTo = new SpannableString(resources.getString(R.string.item_to));
		sItemTo.setSpan(new ForegroundColorSpan(resources.getColor(R.color.red)), 5, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		itemTo.setText(sItemTo);

		TextView itemPassengerNum = (TextView) myDialog.findViewById(R.id.itemPassengerNum);
		SpannableString sItemPassengerNum = new SpannableString(resources.getString(R.string.item_passenger_num));
		sItemPassengerNum.setSpan(new ForegroundColorSpan(resources.getColor(R.color.red)), 4, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		itemPassengerNum.setText(sItemPassengerNum);
		
		TextView itemPassengerPhone = (TextView) myDialog.findViewById(R.id.itemPassengerPhone);
		SpannableString sItemPassengerPhone = new SpannableString(resources.getString(R.string.item_passenger_phone));
		// The phone label's marked characters sit later, at offsets 7 and 8.
		sItemPassengerPhone.setSpan(new ForegroundColorSpan(resources.getColor(R.color.red)), 7, 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		itemPassengerPhone.setText(sItemPassengerPhone);
		
		TextView itemPassengerName = (TextView) myDialog.findViewById(R.id.itemPassengerName);
		SpannableString sItemPassengerName = new SpannableString(resources.getString(R.string.item_passenger_name));
		sItemPassengerName.setSpan(new ForegroundColorSpan(resources.getColor(R.color.red)), 5, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		itemPassengerName.setText(sItemPassengerName);
		
		
		imgTaxiInfo = (ImageView) myDialog.findViewById(R.id.imgRight);		
	
		txtRoutename = (TextView) myDialog.findViewById(R.id.txt_routename);
		txtDirection = (TextView) myDialog.findViewById(R.id.txt_direction);
		txtDate = (TextView) myDialog.findViewById(R.id.txtDate);
		// The time field is the view with id txtStation.
		txtTime = (TextView) myDialog.findViewById(R.id.txtStation);
	
		llSpinnerFrom = (LinearLayout) myDialog.findViewById(R.id.llSpinnerFrom);
		txtFrom = (TextView) myDialog.findViewById(R.id.txtFrom);
		txtFromNote = (EditText) myDialog.findViewById(R.id.txtFromNote);

		llSpinnerTo = (LinearLayout) myDialog.findViewById(R.id.llSpinnerTo);
		txtTo = (TextView) myDialog.findViewById(R.id.txtTo);
		txtToNote = (EditText) myDialog.findViewById(R.id.txtToNote);
		
		txtPassengerNum = (EditText) myDialog.findViewById(R.id.txtPassengerNum);
		txtPassengerPhone = (EditText) myDialog.findViewById(R.id.txtPassengerPhone);
		txtPassengerName = (EditText) myDialog.findViewById(R.id.txtPassengerName);
		TextView btnConfirm = (TextView) myDialog.findViewById(R.id.btnConfirm);
		TextView btnCancel= (TextView) myDialog.findViewById(R.id.btnCancel);
		
		txtRoutename.setText(routeName);
		// The leading space keeps the direction apart from the route name shown next to it.
		txtDirection.setText(" " + directionName);
        txtPassengerPhone.setText(strContactPhone);
        txtPassengerName.setText(strContact);
	
		List<String> lststops = new ArrayList<String>();
		String[] stationArr = new String[StationInfos.size()];
		iFromID = 0;
		iToID = 0;
		clickID_from = 0;
		clickID_to = 0;
		// Matches stop names to the saved origin and destination names; when a name occurs twice,
		// the last match wins.
		for(int i=0; i<StationInfos.size(); i++){
			stationArr[i] = String.valueOf(StationInfos.get(i).get(3));
			lststops.add(String.valueOf(StationInfos.get(i).get(3)));
			
			if(strFromName.equals(String.valueOf(StationInfos.get(i).get(3)))) {
				iFromID = i;
				clickID_from = i;
			}
			
			if(strToName.equals(String.valueOf(StationInfos.get(i).get(3)))) {
				iToID = i;
				clickID_to = i;
			}
		}
		
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
		android.R.layout.simple_spinner_dropdown_item,stationArr);
		// Same names as stationArr, stored in the static field that popupStationList and
		// onBtnClick_stationID read.
		sqcStationList = lststops.toArray(new CharSequence[lststops.size()]);
		
		// Guarded because indexing the empty array of a route with no stops would throw.
		if(!StationInfos.isEmpty()) {
			txtFrom.setText(sqcStationList[iFromID]);
			txtTo.setText(sqcStationList[iToID]);
		}
		
		txtTime.setText(strTime);
		txtFromNote.setText(strFromNote);
		txtToNote.setText(strToNote);
		
		if(!StationInfos.isEmpty()) {
			// Prefills the stop ids from key 2 so an unchanged origin and destination still pass
			// checkData.
			strOrderFromStopID = StationInfos.get(iFromID).get(2).toString();
			strOrderToStopID = StationInfos.get(iToID).get(2).toString();
		}
        
        // strTime is the "HH:mm" form the parser built, e.g. "08:30", and splitting puts back
        // "0830"; without a colon, as in the "null" text of a missing time, strOrderTime stays
        // empty and checkData asks for a time.
        if(strTime.contains(":")) {
        	String[] aryGetTime = strTime.split(":");
            strOrderTime =  aryGetTime[0] + aryGetTime[1];			        	
        }
        
		llSpinnerFrom.setOnClickListener(new View.OnClickListener() {	// 下拉式選單 站牌功能
			@Override
			public void onClick(View v) {
				// clickID must be set before the popup opens, since onBtnClick_stationID uses it
				// to choose which field the pick fills.
				clickID = 0;
				popupStationList();
			}
		});
		
		llSpinnerTo.setOnClickListener(new View.OnClickListener() {	// 下拉式選單 站牌功能
			@Override
			public void onClick(View v) {
				clickID = 1;
				popupStationList();
			}
		});
		
		txtDate.setOnClickListener(new View.OnClickListener() {	// 選定日期
			@Override
			public void onClick(View v) {
				datePicker(v);		
			}
		});
		
		txtTime.setOnClickListener(new View.OnClickListener() {	// 選定時間
			@Override
			public void onClick(View v) {
				numberPicker(v);		
			}
		});
		
		imgTaxiInfo.setOnClickListener(new View.OnClickListener() {	// 訂車資訊( 問號 )
			@Override
			public void onClick(View v) {
				popupTaxiInfo();		
			}
		});
	
		btnCancel.setOnClickListener(new View.OnClickListener() {	// 取消 [ 叫車 ]
			@Override
			public void onClick(View v) {	
				lststops.clear();				
				myDialog.cancel();
			}
		});
		
		btnConfirm.setOnClickListener(new View.OnClickListener() {	// 確認送出 [ 叫車 ]
			@Override
			public void onClick(View v) {				
				// setData copies the typed values into the strOrder fields first, because
				// checkData reads only those fields; an empty result means every check passed.
				setData();
                String result = checkData();
                
                if(result.equals("")){                
                	String message = getResources().getString(R.string.confirm_order_taxi);		
                	String cancel = getResources().getString(R.string.action_cancel);
                	String ok = getResources().getString(R.string.action_ok);
                	// The OK action tainanBus.CallAPI_OrderTaxi makes the receiver call sendOrder,
                	// which reads the strOrder fields that stay set after this dialog closes.
                	pDialog.popupDialog(context, 19, 7, "", message, true, cancel, null, true, ok, 
                			"tainanBus.CallAPI_OrderTaxi", null);
                	myDialog.cancel();
                } else 
                {
                	String ok = getResources().getString(R.string.action_ok);
                	// On a failed check only a message with OK is shown and the order dialog stays
                	// open, so the user can correct the field.
                	pDialog.popupDialog(context, 19, 7, "", result, false, null, null, true, ok, 
    						null, null);	
                }     
                
                lststops.clear();				
			}
		});		
		
		TextView txtNotice6_link = (TextView) myDialog.findViewById(R.id.txtNotice6_link);
		// setFlags replaces every paint flag with underline alone.
		txtNotice6_link.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG ); 
		txtNotice6_link.setOnClickListener(new View.OnClickListener() {	// 詳情 Web site
			@Override
			public void onClick(View v) {		
				// Opens the information page through ACTION_VIEW, so another app on the device
				// handles it.
				String strWebUrl = "http://tainanrehabus.com.tw/";
				Intent intent = new Intent();
			    intent.setAction(Intent.ACTION_VIEW);
			    Uri content_url = Uri.parse(strWebUrl);
			    intent.setData(content_url);
			    startActivity(intent);
			}
	    });
		myDialog.show();	
	}


	/**
	 * Takes a row index into the sq arrays and copies that favorite's fields. pathInfo must hold
	 * at least two space-separated tokens, e.g. "12 Go" gives route "12" and direction "Go", and
	 * goBack must be numeric or Integer.valueOf throws.
	 */
	public void onBtnClick_selectID(int id) {
		OpenBuilder();
		strReserveId = sqcReserveId[id].toString();		
		strPathID = sqcPathId[id].toString();
		strGoBack = sqcGoBack[id].toString();
		strFromName = sqcFromStopName[id].toString();
		strToName = sqcToStopName[id].toString();
		strToNote = sqcToStopNote[id].toString();
		strFromNote = sqcFromStopNote[id].toString();
		strTime = sqcReserveTime[id].toString();
		strContact = sqcContact[id].toString();
		strContactPhone = sqcContactPhone[id].toString();
		String[] aryPathInfo = sqcPathInfo[id].toString().split(" ");
		routeName = aryPathInfo[0];
		directionName = aryPathInfo[1];	
		gobackStatus = Integer.valueOf(strGoBack);
	}	

	
	/**
	 * Shows the two-button row menu and keeps it in the dialog field so menuBtnsClick can dismiss
	 * it after either choice.
	 */
	private void OpenBuilder(){

		LinearLayout menuLayout = (LinearLayout) LinearLayout.inflate(this, R.layout.menu_order_favorite, null);
		
		dialog = new AlertDialog.Builder(this).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.setView(menuLayout);
		dialog.show();

		// 初始化 item list
		ImageView StopMenuBtn1 = (ImageView)menuLayout.findViewById(R.id.StopMenuBtn1);
		ImageView StopMenuBtn2 = (ImageView)menuLayout.findViewById(R.id.StopMenuBtn2);
		ImageView[] menuBtn = {StopMenuBtn1, StopMenuBtn2}; 
		for(int i=0; i<menuBtn.length; i++ ){
			menuBtn[i].setOnClickListener(menuBtnsClick);
		}

	}

	
	/**
	 * Button 1 books and needs a stored phone: when it is empty, a dialog whose action opens the
	 * settings screen is shown, and otherwise the stop list is fetched. Button 2 starts the remove
	 * confirmation, and the menu closes either way.
	 */
	View.OnClickListener menuBtnsClick = new View.OnClickListener() {
	@Override
	public void onClick(View v) {
			int id = v.getId();
		// ------------------------------------------------------------------------//
			if (id == R.id.StopMenuBtn1) { // 叫車
				strOrderPhone = order_phone;
				
                if(strOrderPhone.equals("")){
                	String title = getResources().getString(R.string.err_order_phone_title);		
                	String message = getResources().getString(R.string.err_order_phone);		
                	String ok = getResources().getString(R.string.action_ok);
                	pDialog.popupDialog(context, 19, 7, title, message, false, null, null, true, ok, 
                			"tainanBus.ToSettingPage", null);		
                } else 
				getStationList();	// 取得可訂車路線資料
		// ------------------------------------------------------------------------//
			} else if (id == R.id.StopMenuBtn2) { // 移除我的最愛				
				// 	先確認再執行
				chkRemoveFromMyFavorite();
			}
			dialog.dismiss();
		} //onclick end.
	}; //onclick

	
	// Popup Dialog - 即時到站資訊的站牌列表 
	public static void popupStationList(){
		// Static, so it relies on the static context of the live screen; the popup is sized to
		// 17/20 of the width and 15/20 of the height, e.g. a width of 1080 gives 1080/20*17 = 918.
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager)context.getSystemService("window")).getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels, height = dm.heightPixels;
		 
		popupDialog = new Dialog(context, R.style.popupDialog); 
		popupDialog.setContentView(R.layout.popup_station_list);
		popupDialog.setCancelable(true); 
  		
		Window popWindow = popupDialog.getWindow();
		WindowManager.LayoutParams params = popWindow.getAttributes();
		params.width = width/20*17;
		params.height = height/20*15;
		
		ListView lstStation = (ListView) popupDialog.findViewById(R.id.lsStation);
		// Lists sqcStationList, so a position in this list is the same position in StationInfos.
		adpStationInfo = new adapterStations(context, 2, sqcStationList); 	// 2 站牌
		lstStation.setAdapter(adpStationInfo);
		adpStationInfo.notifyDataSetChanged();
			
		popupDialog.show();
	}

	
	/**
	 * pos indexes both sqcStationList and StationInfos, which orderTaxi builds in the same loop;
	 * the stop id comes from key 2 and the position is kept for checkData's order check.
	 */
	public void onBtnClick_stationID(int pos) {
			if(clickID == 0) { 
				clickID_from = pos;
				txtFrom.setText(sqcStationList[pos]); 
				strOrderFromStopID = StationInfos.get(pos).get(2).toString();
			}
			if((clickID == 1)) {	
				clickID_to = pos;
				txtTo.setText(sqcStationList[pos]); 
				strOrderToStopID = StationInfos.get(pos).get(2).toString();
			}
	
			// Checked first because the shared popupDialog may already be closed.
			if(popupDialog.isShowing())
				popupDialog.cancel();
		}


	/**
	 * Full-screen help page in a WebView; it reuses the shared popupDialog field, replacing any
	 * station popup reference.
	 */
	public void popupTaxiInfo(){
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager)context.getSystemService("window")).getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels, height = dm.heightPixels;
		 
		popupDialog = new Dialog(context, R.style.full_screen_dialog); 
		popupDialog.setContentView(R.layout.popup_taxiinfo);
		popupDialog.setCancelable(true); 
  		
		Window popWindow = popupDialog.getWindow();
		WindowManager.LayoutParams params = popWindow.getAttributes();
		params.width = width;
		params.height = height;
		
		TextView txtTitle = (TextView) popupDialog.findViewById(R.id.txt_title);
		txtTitle.setText(routeName);
			
		WebView mWebView = (WebView) popupDialog.findViewById(R.id.webinfo); 
	    // Clears the view and its cache so earlier content is not shown while the page loads.
	    mWebView.clearView();	    
	    mWebView.clearCache(true);
		String url = "https://2384.tainan.gov.tw/DRTS/jsp/drts/DrtsReservationHelp.html";
		mWebView.loadUrl(url);
				
		mWebView.setVerticalScrollBarEnabled(false);
	    mWebView.setHorizontalScrollBarEnabled(false);
		
		popupDialog.show();
	}

	
	/**
	 * The phone sent as the account is the stored order_phone, while the contact number is
	 * whatever the user typed; goBack comes from the chosen favorite.
	 */
	public void setData(){
		strOrderPhone = order_phone;
		strOrderPathID = strPathID;
		strOrderGoBack = String.valueOf(gobackStatus);							
		strOrderFromStopNote = txtFromNote.getText().toString();
		strOrderToStopNote = txtToNote.getText().toString();
		strOrderSeatCount = txtPassengerNum.getText().toString();
		strOrderContactNumber = txtPassengerPhone.getText().toString();
		strOrderContact = txtPassengerName.getText().toString();					
		strOrderLang = language;
	}
	
	
	/**
	 * Returns the message for the first failed check, in the order shown, or "" when all pass. The
	 * seat count must be numeric or Integer.valueOf throws, and the contact number must be exactly
	 * 10 characters and pass pLib's format check.
	 */
	public String checkData() {
		if (strOrderDate.equals("")) {
			return getResources().getString(R.string.err_date);
		
		} else if (strOrderTime.equals("")) {
			return getResources().getString(R.string.err_time);
		
		} else if (strOrderFromStopID.equals("")) {
			return getResources().getString(R.string.err_from);
		
		} else if (strOrderToStopID.equals("")) {
			return getResources().getString(R.string.err_to);
		
		} else if (strOrderSeatCount.equals("")) {
			return getResources().getString(R.string.err_passenger_num);
		
		} else if (Integer.valueOf(strOrderSeatCount) < 1) {
			return getResources().getString(R.string.err_passenger_num);
		
		} else if (strOrderContactNumber.equals("") || strOrderContactNumber.length() != 10) {
			return getResources().getString(R.string.setting_err_nophone);	// 號碼須為 10 碼才能叫車
		
		} else if (!pLib.verifyFormat_phone(strOrderContactNumber)) {
			return getResources().getString(R.string.setting_err_phone_format);
		
		} else if (strOrderContact.equals("")) {
			return getResources().getString(R.string.err_passenger_name);
		
		} else if (!pLib.validateInput_Contact(strOrderContact)) {
			return getResources().getString(R.string.setting_err_contact_format);
		
		} else if (clickID_from >= clickID_to) {
			return getResources().getString(R.string.err_station_from);
		
		} else {
			return "";
		}
	}

	
	/**
	 * Opens on today's date; the callback's month is zero-based, so adding 1 and zero-padding
	 * turns month 2 and day 5 into "/03/05" in the yyyy/MM/dd value.
	 */
	public void datePicker(View view){	// 取得選取的日期，並設定顯示		
		Calendar now = Calendar.getInstance();
		final int year = now.get(Calendar.YEAR);
		final int month = now.get(Calendar.MONTH);
		final int day = now.get(Calendar.DAY_OF_MONTH);	
		
		DatePickerDialog dateDlg = null;
		dateDlg = new DatePickerDialog(view.getContext(), new DatePickerDialog.OnDateSetListener(){
			
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day){
				month += 1;
				String strM = month < 10 ? "0" + String.valueOf(month) : String.valueOf(month);
				String strD = day < 10 ? "0" + String.valueOf(day) : String.valueOf(day);
				String strPickDate = String.valueOf(year) + "/" + strM + "/" + strD;	
				strOrderDate = strPickDate; // yyyy/MM/dd
				txtDate.setText(strPickDate);
				
			}
		}, year, month, day);
		
		dateDlg.show();
	}
 
	
	/**
	 * Opens two wheels whose positions index aryHour and aryMin; the minute starts rounded down to
	 * a multiple of ten, so 14:37 gives an hour index of 14 and a minute index of 3.
	 */
	public void numberPicker(View view){	// 取得選取的時間，並顯示
		String[] hour = getResources().getStringArray(R.array.aryHour);
		String[] min = getResources().getStringArray(R.array.aryMin);
		
		Calendar now = Calendar.getInstance();
		
		int h = now.get(Calendar.HOUR_OF_DAY);	// 24 Hour
		String hh = h < 10 ? "0" + String.valueOf(h) : String.valueOf(h);
		tempHourID = h;

		int m = ( now.get(Calendar.MINUTE) / 10) * 10; 	// 個位數捨去，取 10 的倍數
		String mm = m < 10 ? "0" + String.valueOf(m) : String.valueOf(m);
		tempMinID = m/10;

		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager)context.getSystemService("window")).getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels, height = dm.heightPixels;
		 
		popupNumberDialog = new Dialog(context, R.style.popupDialog); 
		popupNumberDialog.setContentView(R.layout.number_picker);
		// Not cancelable, so only the Cancel and OK buttons close it.
		popupNumberDialog.setCancelable(false); 
		
		Window popWindow = popupNumberDialog.getWindow();
		WindowManager.LayoutParams params = popWindow.getAttributes();

		params.width = width/20*16;
		params.height = height/20*8;
		
		TextView txtTitle = (TextView)popupNumberDialog.findViewById(R.id.str_0);
		txtTitle.setText(getResources().getString(R.string.title_order_time));
			
		MyOrderFavorite tmpThis = this;	
		ContextThemeWrapper ctw = new ContextThemeWrapper( tmpThis,R.style.numberPickerText);
		NumberPicker mNumberPickerH = new NumberPicker(ctw);
		mNumberPickerH = (NumberPicker) popupNumberDialog.findViewById(R.id.pickH);
		mNumberPickerH.setMinValue(0);
		// The wheel ranges come from the array lengths, so the starting positions h and m/10 must
		// exist in those arrays.
		mNumberPickerH.setMaxValue(hour.length - 1); // range 從 hour
		mNumberPickerH.setDisplayedValues(hour); 
		mNumberPickerH.setValue(h);
		mNumberPickerH.setWrapSelectorWheel(false);
		mNumberPickerH.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS); 
		mNumberPickerH.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
	    {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                    tempHourID = newVal-0;
            }
	    });
			
		NumberPicker mNumberPickerM = (NumberPicker) popupNumberDialog.findViewById(R.id.pickM);
		mNumberPickerM.setMinValue(0);
		mNumberPickerM.setMaxValue(min.length - 1); // range 從 min
		mNumberPickerM.setDisplayedValues(min); 
		mNumberPickerM.setValue(m/10);
		mNumberPickerM.setWrapSelectorWheel(false);
		mNumberPickerM.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS); 
		mNumberPickerM.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
	    {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                    tempMinID = newVal;
            }
	    });
		
		TextView txtCancel = (TextView)popupNumberDialog.findViewById(R.id.tv_cancel);
		txtCancel.setOnClickListener(new View.OnClickListener() {	// Cancel-button
			@Override
			public void onClick(View v) {
				popupNumberDialog.cancel();
				}
			});

		TextView txtOK = (TextView)popupNumberDialog.findViewById(R.id.tv_ok);
		txtOK.setOnClickListener(new View.OnClickListener() {	// OK-button
				@Override
				public void onClick(View v) {
					// The request time joins the chosen hour and minute strings without a
					// separator, while the label shows them with " : ".
					strOrderTime = hour[tempHourID] + min[tempMinID];
					txtTime.setText(hour[tempHourID] + " : " + min[tempMinID]);
					
					popupNumberDialog.cancel();
					}
				});
		
		popupNumberDialog.show();		
	}
    

	/**
	 * Alternative time chooser using the platform's 24-hour TimePickerDialog; it stores HHmm with
	 * zero padding, e.g. 9:05 becomes "0905".
	 */
	public void timePicker(View view){	// 取得選取的時間，並顯示
        Calendar now = Calendar.getInstance();
        final int hour = now.get(Calendar.HOUR_OF_DAY);
        final int minute = now.get(Calendar.MINUTE);      
		TimePickerDialog timeDlg = null;
		timeDlg = new TimePickerDialog(view.getContext(), new TimePickerDialog.OnTimeSetListener() {
			@Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
				String strH = hour < 10 ? "0" + String.valueOf(hour) : String.valueOf(hour);
				String strM = minute < 10  ? "0" + String.valueOf(minute) : String.valueOf(minute);
				String strPickTime = strH + " : " + strM; 
				strOrderTime = strH + strM;	// HHmm
				txtTime.setText(strPickTime);                
			}
		},hour, minute, true);

		timeDlg.show();


	}
	
	
/* ------------------------------ Use HTTP POST API method (End) -------------------------------- */

	public void initValues() {
		// Statics are set before anything else so that later dialogs and API calls in this method
		// have a context.
		INSTANCE = this;
		resources = getResources();
		context = this;
		clickID = -1;
		initData();
		
		// 更新個資 - 電話 & 姓名
		String phone = pDB.get("ORDER_PHONE", "");
		String name = pDB.get("ORDER_NAME", "");
		
		String randomKey;
		// No stored phone means both values are cleared, and the name is not read further.
		if(phone.equals("")) {
			order_phone = "";
			order_name = "";
		} else {
			
			// 取 Get key 
			randomKey = pDB.get("RANDOM_KEY", "");
			
			// 10 碼為未加密的號碼，加密後存回；否則為已加密資料，解密後使用
			if(phone.length() == 10) {
				// A 10-character stored phone counts as plain text: phone and name are
				// AES/CBC/PKCS5 encrypted with the stored random key's bytes as both key and IV,
				// base64-encoded and written back, and the plain values stay in memory.
				try {
					byte[] encryptedText = pAES.encryptAndBase64Encode(
							phone.getBytes(),
							randomKey.getBytes(),
							randomKey.getBytes(),
							"AES/CBC/PKCS5Padding");
					
					// 轉譯完後，與 Read 一樣使用 new String
					pDB.set("ORDER_PHONE", new String(encryptedText));
					
					encryptedText = pAES.encryptAndBase64Encode(
							name.getBytes(),
							randomKey.getBytes(),
							randomKey.getBytes(),
							"AES/CBC/PKCS5Padding");

					// 轉譯完後，與 Read 一樣使用 new String
					pDB.set("ORDER_NAME", new String(encryptedText));
					
					order_phone = phone;	
					order_name = name;
					
				} catch (Exception e) {
					// On failure order_phone and order_name keep their earlier static values.
					e.printStackTrace();
				}
			} else {
				try {
					// Any other length is treated as an encrypted value and is decrypted with the
					// same key and IV bytes.
					byte[] decryptedText = pAES.decryptBase64EncodeData(
							phone.getBytes(),
							randomKey.getBytes(),
							randomKey.getBytes(),
							"AES/CBC/PKCS5Padding");
					order_phone = new String(decryptedText);			
					
					decryptedText = pAES.decryptBase64EncodeData(
							name.getBytes(),
							randomKey.getBytes(),
							randomKey.getBytes(),
							"AES/CBC/PKCS5Padding");
					
					// 轉譯完後，與 Read 一樣使用 new String
					order_name = new String(decryptedText);	
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// Seeds strOrderPhone so the first favorites query in onCreate sends it.
		strOrderPhone = order_phone;
		strOrderLang = language;
	}	

	
	/**
	 * Inflates the header into TopLayout at 9% of the screen height, e.g. 1920 * 0.09 = 172.8,
	 * cast down to 172, and fills ContentLayout with the list view.
	 */
	private void CreateWidget() {

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int Height = dm.heightPixels;

		// css - 上方型態列
		RelativeLayout layout = (RelativeLayout) RelativeLayout.inflate(this, R.layout.top_menu,
				null);
		RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.TopLayout);
		double a = 0.09;
		int dheight = (int) (Height * a);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, dheight);
		headerLayout.addView(layout, params);

		// css - 內容列
		RelativeLayout layout_list = (RelativeLayout) RelativeLayout.inflate(this,
				R.layout.ctl_listview, null);
		RelativeLayout ContentLayout = (RelativeLayout) findViewById(R.id.ContentLayout);
		ContentLayout.addView(layout_list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		//---ListView Style Define
		lsData = (ListView) layout_list.findViewById(R.id.ListLv);
		
		// set 標題
		titleTv = (TextView) findViewById(R.id.TitleTv);
		titleTv.setText(getResources().getString(R.string.menu_my_order_favorite));

		SideMenuBtn = (ImageView) findViewById(R.id.menu);
		rightMenuBtn = (ImageView)findViewById(R.id.RightBtnMenu);
		rightMenuBtn.setImageResource(R.drawable.btn_time);
		SetNavMenu();
	}

	
	/**
	 * Registering in onStart and removing in onStop means replies and confirmations that arrive
	 * while the screen is stopped are not handled.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Register Broadcast Receiver
		registerBroadcastReceiver();				
	}

	
	@Override
	public void onStop() { 
		// Empties the favorite lists before the receiver is removed.
		clearData();               
		 
		// unregister BroadcastReceiver 避免資源被佔用                 
		unregisterBroadcastReceiver();			       	
		super.onStop();

	}

	
	/**
	 * Stores the current date and time fields in mYear through mMinute.
	 */
	public void SetNowTime() {
		Calendar cal = Calendar.getInstance();
		mYear = cal.get(Calendar.YEAR);
		mMonth = cal.get(Calendar.MONTH);
		mDay = cal.get(Calendar.DAY_OF_MONTH);
		mHour = cal.get(Calendar.HOUR_OF_DAY);
		mMinute = cal.get(Calendar.MINUTE);
	}
	
	
	private void SetEvent() {

		// 左上選單鈕
		SideMenuBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchDrawer();
			}
		});


		// 右上選單鈕
		rightMenuBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu is built only once; items 3 and 4 are hidden, the alert badges are
				// invisible, and the second item is this screen, so it only dismisses.
				if (mPopupwinow == null) {
					view_pop = LayoutInflater.from(MyOrderFavorite.this).inflate(
							R.layout.menu_businfo, null);
					menuItem1_orderHistory = (TextView) view_pop.findViewById(R.id.menu_item1);
					menuItem1_orderHistory.setText(getResources().getString(R.string.menu_my_order_history));
					menuItem_alert1 = (TextView) view_pop.findViewById(R.id.alert1);
					menuItem_alert1.setVisibility(View.INVISIBLE); 	
					menuItem2_orderFavorite = (TextView) view_pop.findViewById(R.id.menu_item2);
					menuItem2_orderFavorite.setText(getResources().getString(R.string.menu_my_order_favorite));
					menuItem_alert2 = (TextView) view_pop.findViewById(R.id.alert2);
					menuItem_alert2.setVisibility(View.INVISIBLE);
					menu_m3 = (LinearLayout) view_pop.findViewById(R.id.menu_m3);
					menu_m3.setVisibility(View.GONE);
					menu_m4 = (LinearLayout) view_pop.findViewById(R.id.menu_m4);
					menu_m4.setVisibility(View.GONE);
					
					mPopupwinow = new PopupWindow(view_pop,
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT, true);

					menuItem1_orderHistory.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							GoToNext(MyOrderHistory.class);
							mPopupwinow.dismiss();
						}
					});
					
					menuItem2_orderFavorite.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mPopupwinow.dismiss();
						}
					});
					
				}
				// use btnRight to show popupwindow
				mPopupwinow.showAsDropDown(rightMenuBtn, 0, 0);
			}

		});

	}

	
	/* 切換到下個 Intent */
	private void GoToNext(Class<?> cls) {
		Intent intent = new Intent();
		intent.setClass(MyOrderFavorite.this, cls);
		// CLEAR_TOP closes any activities above the target when it is already in the task and
		// brings it forward.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	
	/**
	 * Pads one-character numbers to two: 7 gives "07" and 12 stays "12"; -5 is already two
	 * characters and stays "-5".
	 */
	private String format(int x) {
		String s = "" + x;
		if (s.length() == 1)
			s = "0" + s;
		return s;
	}

	
	@Override
	protected void onResume() {
		super.onResume();
	}

	
	@Override
	protected void onPause() {
		super.onPause();
	}

	
	@Override
	protected void onDestroy() {
		// Clears the statics only if a newer instance has not replaced them.
		if (context == this) {
			context = null;
		}
		if (INSTANCE == this) {
			INSTANCE = null;
		}
		super.onDestroy();
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back finishes the screen; System.gc is only a request to the runtime.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			System.gc();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Called only from the receiver after the confirm dialog's CallAPI_OrderTaxi broadcast, so the
	 * strOrder fields are those that setData and checkData just accepted.
	 */
	private void sendOrder() {
		String _api = String.valueOf(21);	// /OrderTaxi
		String _parms = OrderTaxiFromJNI();
		
		// POST 使用
		ContentValues params = setParams(_api); 	
		apiConnectModule.conn(context, ApiConnectModule.POST, _api, _parms, params, "tainanBus.OrderTaxi", 
				true);
	}	
	
	
	/**
	 * Builds the POST fields for API ids 24, 25, 2 and 21; any other id gives empty ContentValues.
	 */
	private ContentValues setParams(String Api) {
		ContentValues values = new ContentValues();
		
		// 依 API 帶入對應的參數
		if(Objects.equals(Api, String.valueOf(24))) {
			values.put("phone", strOrderPhone);
			values.put("lang", language);
			
		} else if(Objects.equals(Api, String.valueOf(25))) {
			values.put("phone", strOrderPhone);
			values.put("reserveId", strReserveId);
			values.put("setType", "CANCEL");
			
		} else if(Objects.equals(Api, String.valueOf(2))) {
			values.put("id", strPathID);
			values.put("lang", language);
			
		} else if(Objects.equals(Api, String.valueOf(21))) {		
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
		
		// value 增加 key-value pair string 
		return values;
	}
	
	
	/* ======================================================================================== HTTP */
	/* HTTP Request RSP Parser */
	public void getJsonResult(String Api, String Result){		
  		// A null result shows a server error and the literal "timeout" shows a timeout notice;
  		// anything else is parsed according to the API id.
  		pLog.i(false, "TainanBus", "[JSON] Call Back API    : " + Api);	
  		pLog.i(false, "TainanBus", "[JSON] Call Back result : " + Result);	

  		if(Result == null) {
  			pLog.e(false, "TainanBus", "[JSON] ***** SERVER ERROR *****");
  			Toast.makeText(context, "***** SERVER ERROR *****", Toast.LENGTH_SHORT).show();
		} else if(Result.equals("timeout")) {
			Toast.makeText(context, "TIMEOUT", Toast.LENGTH_LONG).show();
  	
  		} else {
			try {
			    JSONObject json = null;
/* ============================================================================================ 	*/
/* 									API_OrderTaxi: 	 - 訂車																								 */
/* ============================================================================================ 	*/  		
  		if(Api.equals(String.valueOf(21))) { 	
  			
  			// For the order reply, status codes 0 and 1 show the server message without a title,
  			// any other code shows it under the status-error title, and a reply without statusCode
  			// shows nothing.
  			json = new JSONObject(Result);					

  	        if(json.has("statusCode")) {
  				int statusCode = json.getInt("statusCode");	
  		        String message = json.getString("message");	// code message
  		     
  			    pLog.e(false, "TainanBus", "[ GetIdentityCode ] code    : " + statusCode);
  			    pLog.e(false, "TainanBus", "[ GetIdentityCode ] message : " + message);
  		    			
  		    	if(statusCode == 0) { 
  		    		pDialog.popupDialog01(context, "", message);

  		    	} else if(statusCode == 1) { 
  		    		pDialog.popupDialog01(context, "", message);

  		    	} else {
  		    		String statError = getResources().getString(R.string.status_error);
  		    		pDialog.popupDialog01(context, statError, message);
  		    	}		                  
  	        }

/* ============================================================================================ 	*/
/* 									API_GetOrderFromMyFavorite: 	 - 取得 我的最愛																								 */
/* ============================================================================================ 	*/  		
  		} else if(Api.equals(String.valueOf(24))) {
  			Log.d(mTAG, " --> 我的最愛");
  			
  			json = new JSONObject(Result);					

  	        if(json.has("statusCode")) {
  				int statusCode = json.getInt("statusCode");	
  		        String message = json.getString("message");	// code message
  		     
  			    pLog.e(false, "TainanBus", "[ Msg_GetOrderHistory ] code    : " + statusCode);
  			    pLog.e(false, "TainanBus", "[ Msg_GetOrderHistory ] message : " + message);
  		    			
  		    	// Status 1 with a data array appends one entry per item to every list. Missing
  		    	// ints become 0, and missing strings become null or, where String.valueOf wraps
  		    	// them, the text "null"; notes that are empty or "null" become "".
  		    	if(statusCode == 1) { 
					if (json.has("data")) {
						// 拆解我的最愛 JSON 
						JSONArray jArray = json.getJSONArray("data");
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject jobj = (JSONObject) jArray.get(i);
							int reserveId = 0, pathId = 0, seatCount = 0;
							String goBack = null, pathInfo = null, fromStopId = null, fromStopName = null, fromStopNote = null,
									toStopId = null, toStopName = null, stopNote = null, reserveTime = null, contact = null, contactPhone = null; 
							
							if (jobj.has("reserveId")) 
								reserveId = jobj.getInt("reserveId");
							if (jobj.has("pathId")) 
								pathId = jobj.getInt("pathId");
							if (jobj.has("seatCount")) 
								seatCount = jobj.getInt("seatCount");
							if (jobj.has("goBack")) 
								goBack = jobj.getString("goBack");
							if (jobj.has("pathInfo"))
								pathInfo = jobj.getString("pathInfo");

							if (jobj.has("fromStopId"))
								fromStopId = jobj.getString("fromStopId");
							if (jobj.has("fromStopName")) 
								fromStopName = jobj.getString("fromStopName");
							if (jobj.has("fromStopNote")) {
								fromStopNote = jobj.getString("fromStopNote");
								if(TextUtils.isEmpty(fromStopNote) || fromStopNote.equals("null")) fromStopNote = "";
							}
							
							if (jobj.has("toStopId"))
								toStopId = jobj.getString("toStopId");
							if (jobj.has("toStopName"))
								toStopName = jobj.getString("toStopName");
							if (jobj.has("toStopNote")) {
								stopNote =jobj.getString("toStopNote");
								if(TextUtils.isEmpty(stopNote) || stopNote.equals("null")) stopNote = "";
							}
							
							// A time such as "0830" becomes "08:30"; a non-empty value shorter
							// than four characters makes substring throw.
							if (jobj.has("reserveTime")) {
								reserveTime = jobj.getString("reserveTime");
								if(!TextUtils.isEmpty(reserveTime))
									reserveTime = reserveTime.substring(0, 2) + ":" + reserveTime.substring(2, 4);								
							}
							if (jobj.has("contact")) 
								contact = jobj.getString("contact");
							if (jobj.has("contactPhone")) 
								contactPhone = jobj.getString("contactPhone");
														
							listReserveId.add(String.valueOf(reserveId));  
							listPathId.add(String.valueOf(pathId));
							listGoBack.add(goBack);
							listPathInfo.add(pathInfo);
							listFromStopId.add(fromStopId);
							listfromStopName.add(fromStopName);
							listFromStopNote.add(fromStopNote);
							listToStopId.add(toStopId);
							listToStopName.add(toStopName);
							listStopNote.add(stopNote);
							listSeatCount.add(String.valueOf(seatCount));
							listReserveTime.add(String.valueOf(reserveTime));
							listContact.add(String.valueOf(contact));
							listContactPhone.add(String.valueOf(contactPhone));
						}

						// The arrays are rebuilt after the loop so their row indexes match the
						// lists again.
						sqcReserveId = listReserveId.toArray(new CharSequence[listReserveId.size()]);
						sqcPathId = listPathId.toArray(new CharSequence[listPathId.size()]);
						sqcPathInfo = listPathInfo.toArray(new CharSequence[listPathInfo.size()]);
						sqcGoBack = listGoBack.toArray(new CharSequence[listGoBack.size()]);
						sqcFromStopId = listFromStopId.toArray(new CharSequence[listFromStopId.size()]);
						sqcFromStopName = listfromStopName.toArray(new CharSequence[listfromStopName.size()]);
						sqcFromStopNote = listFromStopNote.toArray(new CharSequence[listFromStopNote.size()]);
						sqcToStopId = listToStopId.toArray(new CharSequence[listToStopId.size()]);
						sqcToStopName = listToStopName.toArray(new CharSequence[listToStopName.size()]);
						sqcToStopNote = listStopNote.toArray(new CharSequence[listStopNote.size()]);
						sqcSeatCount = listSeatCount.toArray(new CharSequence[listSeatCount.size()]);
						sqcReserveTime = listReserveTime.toArray(new CharSequence[listReserveTime.size()]);
						sqcContact = listContact.toArray(new CharSequence[listContact.size()]);
						sqcContactPhone = listContactPhone.toArray(new CharSequence[listContactPhone.size()]);
						
						adapterOrderMyFavorite = new adapterOrder_MyFavorite(context, 2, sqcPathInfo, sqcFromStopName, sqcToStopName, sqcSeatCount, sqcReserveTime, sqcFromStopNote, sqcToStopNote, sqcContact, sqcContactPhone);	// 2 : 我的最愛
						lsData.setAdapter(adapterOrderMyFavorite);
						adapterOrderMyFavorite.notifyDataSetChanged();
					}  			
  		    	} else {

	                  // When the query fails, an empty phone sends the user to settings; otherwise
	                  // the server message is shown.
	                  if(strOrderPhone.equals("")){
		                  	String title = getResources().getString(R.string.err_order_phone_title);		
	  	                	String phoneMessage = getResources().getString(R.string.err_order_phone);		
	  	                	String btnOk = getResources().getString(R.string.action_ok);
	  	                	pDialog.popupDialog(context, 19, 7, title, phoneMessage, false, null, null, true, btnOk, 
	  	                			"tainanBus.ToSettingPage", null);	
	                  } else {
	  		    		String statError = getResources().getString(R.string.status_error);
	  		    		pDialog.popupDialog01(context, statError, message);
	                  }			  		    			  			    			  		    	
  		    	}		                  
  	        }

/* ============================================================================================ 	*/
/* 									API_SetOrderFromMyFavorite: 	 - 移除 我的最愛																								 */
/* ============================================================================================ 	*/  		
  		} else if(Api.equals(String.valueOf(25))) {
  			Log.d(mTAG, " --> 移除我的最愛");
  			
  			json = new JSONObject(Result);					

  	        if(json.has("statusCode")) {
  				int statusCode = json.getInt("statusCode");	
  		        String message = json.getString("message");	// code message
  		     
  			    pLog.e(false, "TainanBus", "[ Msg_SetOrderFromMyFavorite ] code    : " + statusCode);
  			    pLog.e(false, "TainanBus", "[ Msg_SetOrderFromMyFavorite ] message : " + message);
  		    			
  		    	// On success the selection is dropped and the lists are emptied before the
  		    	// re-query, because the parser appends, so the list is rebuilt without the removed
  		    	// favorite.
  		    	if(statusCode == 1) { 
  		    		// 歷史記錄重新取得
  		    		strReserveId = "";
  		    		clearData();  
  		    		getMyOrderFavorite();
  		    		  		    			
  		    	} else { 
  		    		String statError = getResources().getString(R.string.status_error);
  		    		pDialog.popupDialog01(context, statError, message);
  		    	}		                  
  	        }			
  			
/* ============================================================================================ 	*/
/* 									JNI.EstimatedToArrive - 取得即時到站路線站牌							 */
/* ============================================================================================ 	*/  		
  		} else if(Api.equals(String.valueOf(2))) { 	
  			Log.d(mTAG, " --> Station List");
  			
  			// This reply is a top-level JSON array; if any field is missing, getString throws, the
  			// inner catch logs it and the order dialog does not open.
  			JSONArray jsonArray = new JSONArray(Result);									
			Goinfos = new ArrayList<HashMap<Integer, Object>>(); 
			Backinfos = new ArrayList<HashMap<Integer, Object>>();

			try {
  			for(int i=0; i<jsonArray.length(); i++) {
  				JSONObject jObject = jsonArray.getJSONObject(i);  			
  				String PathId = jObject.getString("PathId");
                String PathName = jObject.getString("PathName");  
   
                String StopId = jObject.getString("StopId");
                String StopName = jObject.getString("StopName"); 
                String LocationId = jObject.getString("LocationId");
                String GoBack = jObject.getString("GoBack");
                String Seq = jObject.getString("Seq");
                String Lat = jObject.getString("Lat");
                String Lon = jObject.getString("Lon");
                String CarId = jObject.getString("CarId");
                String CarType = jObject.getString("CarType");
                String CarDirection = jObject.getString("CarDirection");
                String Time = jObject.getString("Time");
                String TimeId = jObject.getString("TimeId");
                String Beacon = jObject.getString("Beacon");
                String CarSize = jObject.getString("CarSize");
                // 搭乘人數 
                String AllowSeatCount = jObject.getString("AllowSeatCount");
                               
                // Counts cars in a comma list, so "A,B,C" gives 3, "" gives 0 and a single id
                // gives 1.
                int CarCnt = 0;  	// 即時到站用 - 車輛數量 (單趟)
                if(CarId.contains(",")) {
                	CarCnt = CarId.split(",").length;
                } else {
                	if(CarId.contentEquals("") && CarId.contentEquals("")) CarCnt = 0;
                	else CarCnt = 1;                		
                }               
                
                // Integer keys 0 to 17 hold the fields in the order shown; this screen later reads
                // keys 2, 3 and 9.
                HashMap<Integer, Object> items = new HashMap<Integer, Object>();
                items.put(0, PathId); 		// PathId
                items.put(1, PathName);		// PathName
                items.put(2, StopId); 		// StopId
                items.put(3, StopName);		// StopName
                items.put(4, LocationId); 	// LocationId
                items.put(5, GoBack);		// GoBack
                items.put(6, Seq); 		// Seq(站序)
                items.put(7, Lat);         // Lat (緯度)
                items.put(8, Lon);         // Lon (經度) 
                items.put(9, CarId);     	// CarId 
                items.put(10, Time);       // Time 
                items.put(11, TimeId);       // TimeId 
                items.put(12, CarType);       // CarType                    
                items.put(13, Beacon);       // Beacon
                items.put(14, CarDirection);       // CarDirection  
                items.put(15, CarCnt);       // CarCnt (行車狀態用)
                items.put(16, CarSize); 	// CarSize
                items.put(17, AllowSeatCount); 	// 可乘車人數
                
                // Only GoBack "0" and "1" are kept; stops with any other value are dropped.
                if(GoBack.equals("0")) Goinfos.add(items);
    			if(GoBack.equals("1")) Backinfos.add(items);                	
  			}  				
  			        


			// 連續站點為同一台車時，只保留第一筆 CarId
			String temp = "";
			// Blanks a CarId equal to the previous stop's original value, so "7","7","7","8"
			// becomes "7","","","8"; temp holds the unblanked value so a whole run is blanked.
			for(int i=0; i<Goinfos.size(); i++) {
				String s = (String)Goinfos.get(i).get(9); // CarId
				if(i>0) {
					if( (s.compareTo(temp) == 0) ) 
						Goinfos.get(i).put(9,  "");
				}
				temp = s;
			}
  			
			temp = "";
			for(int i=0; i<Backinfos.size(); i++) {
				String s = (String)Backinfos.get(i).get(9); // CarId
				if(i>0) {
					if( (s.compareTo(temp) == 0) ) 
						Backinfos.get(i).put(9,  "");
				}
				temp = s;
			}
			
			
			// When gobackStatus is neither 0 nor 1, StationInfos keeps its previous contents.
			if(gobackStatus == 0)
				StationInfos = new ArrayList<HashMap<Integer, Object>>(Goinfos);
	        else
	        	if(gobackStatus == 1)
	        		StationInfos = new ArrayList<HashMap<Integer, Object>>(Backinfos);

			// The order dialog opens only after the stops are parsed, because it prefills from
			// StationInfos.
			orderTaxi(); 
			} catch (JSONException e) {
				pLog.e(false, "TainanBus", "[JSON] JSONException error : " + e.getMessage());
			}
  		}

		} catch (JSONException e) {		
			// The outer catch covers malformed JSON from any of the four replies.
			pLog.e(false, "TainanBus", "[JSON] Json parse error : " + e.getMessage());
			Toast.makeText(context, "Json parse error", Toast.LENGTH_SHORT).show();
		} 
  		
  		}		
	}
	/* ======================================================================================== HTTP */

	
	// Register Broadcast Receiver
    private void registerBroadcastReceiver() {
    	// Guards against registering twice between onStart calls.
    	if (mBroadcastReceiver == null) {
    		
    		pLog.e(false, "TainanBus", "registerBroadcastReceiver");
    		mBroadcastReceiver = new BroadcastReceiver() {
    			
    			@Override
    			public void onReceive(Context context, Intent intent) {
    				pLog.i(false, "TainanBus", "onReceive : " + intent.getAction().toString());     				
    				if(intent != null) {
					//-----------------------------------------------------	
						if(intent.getAction().equals("tainanBus.CallAPI_OrderTaxi")) {
							sendOrder();
						//----------------------------------------------------
						} else if(intent.getAction().equals("tainanBus.OrderTaxi")) {
							String _api = intent.getStringExtra("HTTP_API");
							String _response = intent.getStringExtra("HTTP_RESPONSE");
							
							pLog.i(false, "TainanBus", " [" + _api + "] RESPONSE = " + _response);
							getJsonResult(_api, _response);		
						} else if(intent.getAction().equals("tainanBus.GetOrderFromMyFavorite")) {
							String _api = intent.getStringExtra("HTTP_API");
							String _response = intent.getStringExtra("HTTP_RESPONSE");
							
							pLog.i(false, "TainanBus", " [" + _api + "] RESPONSE = " + _response);
							getJsonResult(_api, _response);					
						} else if(intent.getAction().equals("tainanBus.CallAPI_RemoveOrderFromMyFavorite")) {
							removeFromMyFavorite();
							
						} else if(intent.getAction().equals("tainanBus.SetOrderFromMyFavorite")) {
							String _api = intent.getStringExtra("HTTP_API");
							String _response = intent.getStringExtra("HTTP_RESPONSE");
							
							pLog.i(false, "TainanBus", " [" + _api + "] RESPONSE = " + _response);
							getJsonResult(_api, _response); 			
						} else if(intent.getAction().equals("tainanBus.EstimatedToArrive")) {
							String _api = intent.getStringExtra("HTTP_API");
							String _response = intent.getStringExtra("HTTP_RESPONSE");
							
							pLog.i(false, "TainanBus", " [" + _api + "] RESPONSE = " + _response);
							getJsonResult(_api, _response); 
						} else if(intent.getAction().equals("tainanBus.ToSettingPage")) {
							// Opens Config with an empty bundle.
							Intent iIntent = new Intent(); 
						    Bundle iBundle = new Bundle();
						    iIntent.setClass(MyOrderFavorite.this, Config.class);
						    iIntent.putExtras(iBundle);
						    startActivity(iIntent);	
  					
						} else if(intent.getAction().equals("tainanBus.ShowDialogSmartWaitingComing")) {	// 即時到站 - 進站通報			
							// Shows the arrival dialog on whichever activity AppActivityManager
							// reports as current, on its UI thread, and only when it is a
							// MainModule that is not finishing.
							final String _routeName_toShow_SmartWaitingComingDlg = intent.getStringExtra("routeName");
							final String _stopName_toShow_SmartWaitingComingDlg = intent.getStringExtra("stationName");
							final String _waitingMessage_toShow_SmartWaitingComingDlg = intent.getStringExtra("arriveTime");
							
							// 使用當前Activity，檢查顯示對話框
					        Activity currentActivity = AppActivityManager.getCurrentActivity();
					        if (currentActivity != null && !currentActivity.isFinishing()) {
					            // 在UI執行緒中顯示對話框
					            currentActivity.runOnUiThread(() -> {
					                if (currentActivity instanceof MainModule) {
					                    ((MainModule) currentActivity).showDialogSmartWaitingComing(
					                    		currentActivity, 
					                    		_routeName_toShow_SmartWaitingComingDlg, 
					                    		_stopName_toShow_SmartWaitingComingDlg, 
					                    		_waitingMessage_toShow_SmartWaitingComingDlg
					                    );
					                }
					            });
					        } else {
					            pLog.w(false, "TainanBus", "No active Activity, cannot show dialog");
					        }
							                
						}
						//-----------------------------------------------------
					}		 				  	           
    			}
    		};
    		
    		IntentFilter filter = new IntentFilter();
    		filter.addAction("tainanBus.CallAPI_OrderTaxi");
     		filter.addAction("tainanBus.OrderTaxi"); 
     		filter.addAction("tainanBus.GetOrderFromMyFavorite"); 	
     		filter.addAction("tainanBus.CallAPI_RemoveOrderFromMyFavorite");	
     		filter.addAction("tainanBus.SetOrderFromMyFavorite");    
     		filter.addAction("tainanBus.EstimatedToArrive");    
     		filter.addAction("tainanBus.ToSettingPage");    
     		// 即時到站 - 進站通報
     		filter.addAction("tainanBus.ShowDialogSmartWaitingComing");
     		
     		// From Android 13 the receiver is marked not exported; on older versions a sender must
     		// hold the OWN_BROADCAST permission.
     		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {    		
     		registerReceiver(mBroadcastReceiver, filter, Manifest.permission.OWN_BROADCAST, null);
            }
    	}
    }
    
    
    // 避免 Broadcast Receiver Memory Leak
    private void unregisterBroadcastReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that case is logged, and the field is reset only after a successful
        // unregister.
        try {
            if (mBroadcastReceiver != null) {
                unregisterReceiver(mBroadcastReceiver);
                mBroadcastReceiver = null;  // 避免重複取消註冊
            }
        } catch (IllegalArgumentException e) {
            pLog.e(false, "TainanBus", "Receiver not registered or already unregistered: " + e.getMessage());
        }
    }
	

}
