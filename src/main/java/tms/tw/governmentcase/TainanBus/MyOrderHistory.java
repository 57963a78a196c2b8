/*
 * Shows one phone number's ride reservations in two swipeable list pages, pending orders and
 * finished ones, and lets the user re-book a listed trip, save it as a favourite or call its
 * driver. onCreate loads the stored phone in initValues, builds the pager and posts the history
 * request. The action names given to dialog OK buttons and to apiConnectModule.conn are handled by
 * the receiver registered in onStart, which either starts the next request or passes a reply to
 * getJsonResult. getJsonResult parses each reply by its service number, fills static scratch
 * lists, copies them into per-page parallel arrays and rebuilds the list adapters. Re-booking runs
 * OpenBuilder, then getStationList, then orderTaxi once the route's stops arrive, then sendOrder
 * after confirmation, and finally reloads the history.
 */
package tms.tw.governmentcase.TainanBus;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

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
 * The strOrder* values filled by the order form here are the ones setParams sends for service 21,
 * and context, language and apiConnectModule are used throughout as shared screen state.
 */
public class MyOrderHistory extends MainModule {

	/**
	 * Holds whichever of the station list or the taxi-info popup was opened last;
	 * onBtnClick_stationID cancels it after a pick, so opening one popup replaces the reference to
	 * the other.
	 */
	public static Dialog popupDialog;
	AlertDialog dialog;
	private LinearLayout menu_m3 , menu_m4;
	private View view_pop;
	private TextView menuItem1_orderHistory , menuItem_alert1 , menuItem2_orderFavorite , menuItem_alert2;

	/**
	 * Set in initValues and cleared in onDestroy only when it still points to this object, so a
	 * newer instance that has already replaced it is left in place.
	 */
	public static MyOrderHistory INSTANCE = null;
    
    RelativeLayout PagerLayout ,ListLayout1, ListLayout2;
    /**
     * Index 0 is the pending tab and index 1 the done tab; MyPagerOnPageChangeListener clicks the
     * entry whose index equals the selected page, so this array must keep the same length and
     * order as mPageViews.
     */
    LinearLayout Top_Btn_LinearLayout[] = new LinearLayout[2];
    ViewPager myViewPager;
    /**
     * Page views for the ViewPager, filled in CreateWidget with ListLayout1 (pending) and then
     * ListLayout2 (done); mPagerAdapter reads it by position.
     */
    ArrayList<View> mPageViews = new ArrayList<View>();
    mPagerAdapter myPagerAdapter;
    ListView lsDone, lsUnDone;
    TextView btnDone, btnUnDone;
    Resources resources;
    /**
     * adapterUnDone and adapterDone are rebuilt by getJsonResult whenever a history reply carries
     * their group, then set again on lsUnDone and lsDone.
     */
    adapterOrder_History adapterMyOrderHistory, adapterDone, adapterUnDone;

    ImageView SideMenuBtn, rightMenuBtn;
    TextView titleTv;
    private ImageView imgTaxiInfo;
    private TextView txtRoutename;
    private TextView txtDirection;
    private LinearLayout llSpinnerFrom;
    private LinearLayout llSpinnerTo;

    /**
     * Tab 0 copies RouteEnd and tab 1 copies RouteStart into directionName; RouteName becomes the
     * title of the help popup.
     */
    String RouteName = "";
    String RouteStart = "";
    String RouteEnd = "";
    
    LinearLayout AlertLayout;
    LinearLayout ArriveAlertNotice;
    TextView Alert_RouteName_tv,
	    	 Alert_StopName_tv,
	    	 Alert_GoName_tv,
	    	 Alert_GoWeek_tv,
	    	 Alert_Minutes_tv,
	    	 Alert_StartTime_tv,
	    	 Alert_EndTime_tv;
    TextView DayBtn[] = new TextView[7]; //日期按鈕
    ImageView Alert_OpenButton,
    		  Alert_IsSetWeekOpenButton;
    Button Btn_Alert_Cancel_tv,
	   	   Btn_Alert_OK_tv;
    LinearLayout LL_DayBtns,
    			 LL_SetDay;
    SeekBar MinuteSeekBar;
    RelativeLayout RL_MinuteSeekBar;
	HashMap<Integer,Object> FavoriteRouteData = new HashMap<>();
	StringBuilder WeekStr = new StringBuilder();
	StringBuilder Week = new StringBuilder();
	boolean beaconCheck = false;
	
    private String directionName;
	private String strContact, strContactPhone;
	private String strFromName, strToName, strFromNote, strToNote;

	/**
	 * Static, so the last selected tab (0 pending, 1 done) survives into the next instance and
	 * onCreate reopens that page; onBtnClick_selectID and onBtnClick_callDriver read it to decide
	 * which array set a row position refers to.
	 */
	private static int pageID;
	private int iFromID, iToID;

	/**
	 * Stop names in the same order as StationInfos, so a position chosen in the station popup
	 * indexes both this array and StationInfos.
	 */
	public static CharSequence[] sqcStationList;

	/**
	 * Scratch lists shared by both order groups: getJsonResult fills them for one group, copies
	 * them into that group's arrays and clears them before the next group. Each list gets exactly
	 * one entry per order, so one index means the same order in all of them.
	 */
	private static List<String> listReserveId;
	private static List<String> listPathId;
	private static List<String> listGoBack;
	private static List<String> listFromStopId;
	private static List<String> listToStopId;
	private static List<String> listPathInfo;
	private static List<String> listfromStopName;
	private static List<String> listFromStopNote;
	private static List<String> listToStopName;
	/**
	 * Holds the to-stop notes; it feeds the ToStopNote arrays of both groups.
	 */
	private static List<String> listStopNote;

	private static List<String> listSeatCount;
	private static List<String> listDateTime;
	private static List<String> listDutyStatus;
	private static List<String> listCarNum;
	private static List<String> listDriverName;
	private static List<String> listDriverPhoneNo;
	private static List<String> listContact;
	private static List<String> listContactPhone;

	/**
	 * Per-order arrays for the pending page, built from the server's dataOthers entries; index i
	 * in each array is the same order as row i of lsUnDone.
	 */
	private static CharSequence[] sqcUnDoneReserveId;
	private static CharSequence[] sqcUnDonePathId;
	private static CharSequence[] sqcUnDoneGoBack;
	private static CharSequence[] sqcUnDonePathInfo;
	private static CharSequence[] sqcUnDoneFromStopId;
	private static CharSequence[] sqcUnDoneToStopId;
	private static CharSequence[] sqcUnDoneFromStopName;
	private static CharSequence[] sqcUnDoneFromStopNote;
	private static CharSequence[] sqcUnDoneToStopName;
	private static CharSequence[] sqcUnDoneToStopNote;

	private static CharSequence[] sqcUnDoneSeatCount;
	private static CharSequence[] sqcUnDoneDateTime;
	private static CharSequence[] sqcUnDoneDutyStatus;
	private static CharSequence[] sqcUnDoneListCarNum;
	private static CharSequence[] sqcUnDoneListDriverName;
	private static CharSequence[] sqcUnDoneListDriverPhoneNo;
	private static CharSequence[] sqcUnDoneContact;
	private static CharSequence[] sqcUnDoneContactPhone;

	/**
	 * Same layout as the pending arrays, but built from dataDone and shown in lsDone.
	 */
	private static CharSequence[] sqcDoneReserveId;
	private static CharSequence[] sqcDonePathId;
	private static CharSequence[] sqcDoneGoBack;
	private static CharSequence[] sqcDonePathInfo;
	private static CharSequence[] sqcDoneFromStopId;
	private static CharSequence[] sqcDoneToStopId;
	private static CharSequence[] sqcDoneFromStopName;
    private static CharSequence[] sqcDoneFromStopNote;
	private static CharSequence[] sqcDoneToStopName;
    private static CharSequence[] sqcDoneToStopNote;

	private static CharSequence[] sqcDoneSeatCount;
	private static CharSequence[] sqcDoneDateTime;
	private static CharSequence[] sqcDoneDutyStatus;
	private static CharSequence[] sqcDoneListCarNum;
	private static CharSequence[] sqcDoneListDriverName;
	private static CharSequence[] sqcDoneListDriverPhoneNo;
	private static CharSequence[] sqcDoneContact;
	private static CharSequence[] sqcDoneContactPhone;

	/**
	 * strDriverPhoneNum is set by onBtnClick_callDriver and read when the tainanBus.CallDriver
	 * action arrives, so it holds the number of the last row whose call was requested.
	 */
	private String strDriverPhoneNum, strReserveTime;
	/**
	 * Static because popupStationList, which creates it, is static.
	 */
	private static adapterStations adpStationInfo;

	private BroadcastReceiver mBroadcastReceiver;

	private String routeName;
	private String strTime ;

	private TimePickerDialog timePickerDialog;
	private boolean isTaxiInfoOn = false;
  
  /**
   * Menu popup built on the first tap of rightMenuBtn and reused for later taps.
   */
  private PopupWindow mPopupwinow = null; 
  
	/**
	 * Stop records from the route reply, split by goBack "0" into Goinfos and "1" into Backinfos;
	 * StationInfos is the set the order form uses. Each record is a HashMap keyed 0 to 17, with
	 * key 2 the stop id, 3 the stop name and 9 the car id.
	 */
	ArrayList<HashMap<Integer, Object>> Goinfos = new ArrayList<>(), Backinfos = new ArrayList<>(), StationInfos = new ArrayList<>();
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mainlayout);
          
    	// initValues must run first: it sets context and the static lists and arrays that
    	// CreateWidget and the adapters below depend on, and loads the phone number that
    	// getMyOrderHistory sends.
    	initValues();
    	GetProportion();
        CreateWidget();        
        SetEvent();

		// The request is asynchronous; its reply is handled later by getJsonResult, which replaces
		// the adapters, so the ones built just below start from the zero-length arrays made by
		// initData.
		getMyOrderHistory();

        adapterUnDone = new adapterOrder_History( context, sqcUnDonePathInfo,
                sqcUnDoneFromStopName, sqcUnDoneFromStopNote, sqcUnDoneToStopName, sqcUnDoneToStopNote,
                sqcUnDoneSeatCount, sqcUnDoneDateTime, sqcUnDoneDutyStatus, sqcUnDoneListCarNum,
                sqcUnDoneListDriverName, sqcUnDoneListDriverPhoneNo, sqcUnDoneContact, sqcUnDoneContactPhone );

		lsUnDone.setAdapter( adapterUnDone );
        
        adapterDone = new adapterOrder_History( context, sqcDonePathInfo,
                sqcDoneFromStopName, sqcDoneFromStopNote, sqcDoneToStopName, sqcDoneToStopNote,
                sqcDoneSeatCount, sqcDoneDateTime, sqcDoneDutyStatus, sqcDoneListCarNum,
                sqcDoneListDriverName, sqcDoneListDriverPhoneNo, sqcDoneContact, sqcDoneContactPhone);

		lsDone.setAdapter( adapterDone );
                      

		// Restores the tab recorded in the static pageID; any other value leaves the pager on its
		// default page with the colours CreateWidget set.
		if( pageID == 0 ){
			myViewPager.setCurrentItem( 0 );
			btnUnDone.setTextColor( getResources().getColor( R.color.white ) );
			btnDone.setTextColor( getResources().getColor( R.color.dark_gray2 ) );
		}else if( pageID == 1 ){
			myViewPager.setCurrentItem( 1 );
			btnUnDone.setTextColor( getResources().getColor( R.color.dark_gray2 ) );
			btnDone.setTextColor( getResources().getColor( R.color.white ) );
    }        
  }
  
    /**
     * Creates fresh empty scratch lists and then sets every array of both groups to a zero-length
     * copy of them, so the first adapters show no rows instead of receiving null arrays.
     */
    public void initData() {
	    listReserveId = new ArrayList<String>();
	    listPathId = new ArrayList<String>();
	    listGoBack = new ArrayList<String>();
        listPathInfo = new ArrayList<String>();
        listFromStopId= new ArrayList<String>();
        listfromStopName= new ArrayList<String>();
        listFromStopNote= new ArrayList<String>();
        listToStopId= new ArrayList<String>();
        listToStopName = new ArrayList<String>();
        listStopNote = new ArrayList<>();

        listSeatCount = new ArrayList<String>();
        listDateTime = new ArrayList<String>();
        listDutyStatus = new ArrayList<String>();
        listCarNum = new ArrayList<String>();
        listDriverName = new ArrayList<String>();
        listDriverPhoneNo = new ArrayList<String>();
        listContact = new ArrayList<String>();
        listContactPhone = new ArrayList<String>();

        //未配送
        sqcUnDoneReserveId = getResources().getStringArray( R.array.emptyarray );
        sqcUnDonePathId = getResources().getStringArray( R.array.emptyarray );
        sqcUnDoneGoBack = getResources().getStringArray( R.array.emptyarray );
        sqcUnDonePathInfo = getResources().getStringArray( R.array.emptyarray );
        sqcUnDoneFromStopId = getResources().getStringArray( R.array.emptyarray );
        sqcUnDoneToStopId = getResources().getStringArray( R.array.emptyarray );
        sqcUnDoneFromStopName = getResources().getStringArray( R.array.emptyarray );
        sqcUnDoneFromStopNote = getResources().getStringArray( R.array.emptyarray );
        sqcUnDoneToStopName = getResources().getStringArray( R.array.emptyarray );
        sqcUnDoneToStopNote = getResources().getStringArray( R.array.emptyarray );

        sqcUnDoneSeatCount = getResources().getStringArray( R.array.emptyarray );
        sqcUnDoneDateTime = getResources().getStringArray( R.array.emptyarray );
        sqcUnDoneDutyStatus = getResources().getStringArray( R.array.emptyarray );
        sqcUnDoneListCarNum = getResources().getStringArray( R.array.emptyarray );
        sqcUnDoneListDriverName = getResources().getStringArray( R.array.emptyarray );
        sqcUnDoneListDriverPhoneNo = getResources().getStringArray( R.array.emptyarray );
        sqcUnDoneContact = getResources().getStringArray( R.array.emptyarray );
        sqcUnDoneContactPhone = getResources().getStringArray( R.array.emptyarray );

        sqcUnDoneReserveId = listReserveId.toArray( new CharSequence[ listReserveId.size() ] );
        sqcUnDonePathId = listPathId.toArray( new CharSequence[ listPathId.size() ] );
        sqcUnDoneGoBack = listGoBack.toArray( new CharSequence[ listGoBack.size() ] );
        sqcUnDonePathInfo = listPathInfo.toArray( new CharSequence[ listPathInfo.size() ] );
        sqcUnDoneFromStopId = listFromStopId.toArray( new CharSequence[ listFromStopId.size() ] );
        sqcUnDoneFromStopName = listfromStopName.toArray( new CharSequence[ listfromStopName.size() ] );
        sqcUnDoneFromStopNote = listFromStopNote.toArray( new CharSequence[ listFromStopNote.size() ] );
        sqcUnDoneToStopId = listToStopId.toArray( new CharSequence[ listToStopId.size() ] );
        sqcUnDoneToStopName = listToStopName.toArray( new CharSequence[ listToStopName.size() ] );
        sqcUnDoneToStopNote = listStopNote.toArray( new CharSequence[ listStopNote.size() ] );

        sqcUnDoneSeatCount = listSeatCount.toArray( new CharSequence[ listSeatCount.size() ] );
        sqcUnDoneDateTime = listDateTime.toArray( new CharSequence[ listDateTime.size() ] );
        sqcUnDoneDutyStatus = listDutyStatus.toArray( new CharSequence[ listDutyStatus.size() ] );
        sqcUnDoneListCarNum = listCarNum.toArray( new CharSequence[ listCarNum.size() ] );
        sqcUnDoneListDriverName = listDriverName.toArray( new CharSequence[ listDriverName.size() ] );
        sqcUnDoneListDriverPhoneNo = listDriverPhoneNo.toArray( new CharSequence[ listDriverPhoneNo.size() ] );
        sqcUnDoneContact = listContact.toArray( new CharSequence[ listContact.size() ] );
        sqcUnDoneContactPhone = listContactPhone.toArray( new CharSequence[ listContactPhone.size() ] );

        //配送中/已配送

        sqcDoneReserveId = getResources().getStringArray( R.array.emptyarray );
        sqcDonePathId = getResources().getStringArray( R.array.emptyarray );
        sqcDoneGoBack = getResources().getStringArray( R.array.emptyarray );
        sqcDonePathInfo = getResources().getStringArray( R.array.emptyarray );
        sqcDoneFromStopId = getResources().getStringArray( R.array.emptyarray );
        sqcDoneToStopId = getResources().getStringArray( R.array.emptyarray );
        sqcDoneFromStopName = getResources().getStringArray( R.array.emptyarray );
        sqcDoneFromStopNote = getResources().getStringArray( R.array.emptyarray );
        sqcDoneToStopName = getResources().getStringArray( R.array.emptyarray );
        sqcDoneToStopNote = getResources().getStringArray( R.array.emptyarray );;

        sqcDoneSeatCount = getResources().getStringArray( R.array.emptyarray );
        sqcDoneDateTime = getResources().getStringArray( R.array.emptyarray );
        sqcDoneDutyStatus = getResources().getStringArray( R.array.emptyarray );
        sqcDoneListCarNum = getResources().getStringArray( R.array.emptyarray );
        sqcDoneListDriverName = getResources().getStringArray( R.array.emptyarray );
        sqcDoneListDriverPhoneNo = getResources().getStringArray( R.array.emptyarray );
        sqcDoneContact = getResources().getStringArray( R.array.emptyarray );
        sqcDoneContactPhone = getResources().getStringArray( R.array.emptyarray );

        sqcDoneReserveId = listReserveId.toArray( new CharSequence[ listReserveId.size() ] );
        sqcDonePathId = listPathId.toArray( new CharSequence[ listPathId.size() ] );
        sqcDoneGoBack = listGoBack.toArray( new CharSequence[ listGoBack.size() ] );
        sqcDonePathInfo = listPathInfo.toArray( new CharSequence[ listPathInfo.size() ] );
        sqcDoneFromStopId = listFromStopId.toArray( new CharSequence[ listFromStopId.size() ] );
        sqcDoneFromStopName = listfromStopName.toArray( new CharSequence[ listfromStopName.size() ] );
        sqcDoneFromStopNote = listFromStopNote.toArray( new CharSequence[ listFromStopNote.size() ] );
        sqcDoneToStopId = listToStopId.toArray( new CharSequence[ listToStopId.size() ] );
        sqcDoneToStopName = listToStopName.toArray( new CharSequence[ listToStopName.size() ] );
        sqcDoneToStopNote = listStopNote.toArray( new CharSequence[ listStopNote.size() ] );

        sqcDoneSeatCount = listSeatCount.toArray( new CharSequence[ listSeatCount.size() ] );
        sqcDoneDateTime = listDateTime.toArray( new CharSequence[ listDateTime.size() ] );
        sqcDoneDutyStatus = listDutyStatus.toArray( new CharSequence[ listDutyStatus.size() ] );
        sqcDoneListCarNum = listCarNum.toArray( new CharSequence[ listCarNum.size() ] );
        sqcDoneListDriverName = listDriverName.toArray( new CharSequence[ listDriverName.size() ] );
        sqcDoneListDriverPhoneNo = listDriverPhoneNo.toArray( new CharSequence[ listDriverPhoneNo.size() ] );
        sqcDoneContact = listContact.toArray( new CharSequence[ listContact.size() ] );
        sqcDoneContactPhone = listContactPhone.toArray( new CharSequence[ listContactPhone.size() ] );


    }

	/**
	 * Empties every scratch list in place; arrays already made from them with toArray are separate
	 * objects and keep their contents.
	 */
	private void clearData(){

		if( !listReserveId.isEmpty() )
			listReserveId.clear();

		if( !listPathId.isEmpty() )
			listPathId.clear();

		if( !listGoBack.isEmpty() )
			listGoBack.clear();

        if( !listPathInfo.isEmpty() )
            listPathInfo.clear();

        if( !listFromStopId.isEmpty() )
            listFromStopId.clear();

        if( !listfromStopName.isEmpty() )
            listfromStopName.clear();

        if( !listFromStopNote.isEmpty() )
            listFromStopNote.clear();

        if( !listToStopId.isEmpty() )
            listToStopId.clear();

        if( !listToStopName.isEmpty() )
            listToStopName.clear();

        if( !listStopNote.isEmpty() )
            listStopNote.clear();

        if( !listSeatCount.isEmpty() )
            listSeatCount.clear();

        if( !listDateTime.isEmpty() )
            listDateTime.clear();

        if( !listDutyStatus.isEmpty() )
            listDutyStatus.clear();

        if( !listCarNum.isEmpty() )
            listCarNum.clear();

        if( !listDriverName.isEmpty() )
            listDriverName.clear();

        if( !listDriverPhoneNo.isEmpty() )
            listDriverPhoneNo.clear();

        if( !listContact.isEmpty() )
            listContact.clear();

        if( !listContactPhone.isEmpty() )
            listContactPhone.clear();

	}

	/**
	 * Posts service 23 with the phone and language from setParams; the reply comes back under the
	 * action tainanBus.GetOrderHistory and getJsonResult rebuilds both lists from it. This request
	 * uses getBaseContext() while the other requests pass context.
	 */
	private void getMyOrderHistory(){

        final String webServiceNo = String.valueOf( 23 );
        String url = UserReserveHistoryJNI();
        ContentValues values = setParams( webServiceNo );
        apiConnectModule.conn( getBaseContext(), ApiConnectModule.POST, webServiceNo, url, values, "tainanBus.GetOrderHistory", true );

    }
	  
  /**
   * Asks for confirmation only; the OK button carries the action
   * tainanBus.CallAPI_AddOrderFromMyHistory, which the receiver turns into AddFavorite, so nothing
   * is sent when the user cancels.
   */
  private void chkAddFromMyFavorite () {
  	
		String message = getResources().getString( R.string.my_order_favorite_chk_add );
		String cancel_string = getResources().getString( R.string.action_cancel );
		String ok_string = getResources().getString( R.string.action_ok );
		pDialog.popupDialog( context, 19, 7, "", message, true, cancel_string, null, true, ok_string, "tainanBus.CallAPI_AddOrderFromMyHistory", null );



	}

	/**
	 * Sends service 25 with the phone, the strReserveId chosen in onBtnClick_selectID and setType
	 * ADD; when the reply has statusCode 1, getJsonResult clears strReserveId and calls
	 * showAddSuccess.
	 */
	private void AddFavorite(){

		final String webServiceNo = String.valueOf( 25 );
		String url = UserReserveFavoriteSettingJNI();
		ContentValues values = setParams( webServiceNo );
		apiConnectModule.conn( context, ApiConnectModule.POST, webServiceNo, url, values, "tainanBus.SetOrderFromMyFavorite", true );
	}
  
  /**
   * Shows the success message with only an OK button, which triggers no further action.
   */
  private void showAddSuccess () {
  	
		String message = getResources().getString( R.string.my_order_favorite_chk_add_success );		
		String cancel_string = getResources().getString( R.string.action_cancel );
		String ok_string = getResources().getString( R.string.action_ok );
		pDialog.popupDialog( context, 19, 7, "", message, false, cancel_string, null, true, ok_string, null, null );
		
	}
  
  /**
   * Fetches the stops of strPathID, which onBtnClick_selectID set; the URL template takes the path
   * id and then the language. The reply, under API code 2, builds Goinfos and Backinfos and then
   * opens orderTaxi.
   */
  private void getStationList(){
      	
      	final String webServiceNo = String.valueOf( 2 );
		String url = String.format( GoAndBackWithTimeURL_v3_FromJNI(), strPathID, language);
	
		ContentValues values = setParams( webServiceNo );
		apiConnectModule.conn( context, ApiConnectModule.POST, webServiceNo, url, values,  "tainanBus.EstimatedToArrive", true );
		
  	
  }
  
  private void orderTaxi(){
			
	
			// The dialog is sized from the display: full width and 19/20 of the height, dividing
			// first as integers, so a 1920-pixel-high screen gives 1920 / 20 * 19 = 1824.
			Display display = this.getWindowManager().getDefaultDisplay();
			Point outSize = new Point();
	
			display.getSize(outSize);
	
			int View_x = outSize.x;
			int View_y = outSize.y;

			myDialog = new Dialog( MyOrderHistory.this, R.style.MyCustomDialog  );
			myDialog.setContentView( R.layout.ctl_order_taxi );
	     myDialog.setCancelable( true );
	     myDialog.setCanceledOnTouchOutside( true );;
	     Window dialogWindow = myDialog.getWindow();
	     
	     if ( dialogWindow != null) {
	    	  WindowManager.LayoutParams lp = dialogWindow.getAttributes();
	    	   
	    		// Calculate the screen dynamically
	    	  lp.width = View_x;
	    	  lp.height = View_y / 20 * 19;
	    	  dialogWindow.setAttributes(lp);
	    	  dialogWindow.setLayout( lp.width, lp.height );
	    	   
	      }
  
	     // Clears every order field so values from an earlier form cannot carry into this request;
	     // the time and the two stop ids are derived again below from the selected order.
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

				
		TextView itemDate = (TextView) myDialog.findViewById( R.id.itemDate );
		// Each label gets a red span over a fixed character range, here characters 4 and 5 since
		// the end is exclusive, so these ranges must change with the label strings if their text
		// changes.
		SpannableString styledText = new SpannableString( resources.getString( R.string.item_date ) );    
		styledText.setSpan( new ForegroundColorSpan( resources.getColor( R.color.red ) ), 4, 6, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE );    
		itemDate.setText( styledText );
		
		TextView itemTime = (TextView) myDialog.findViewById( R.id.itemTime );
		styledText = new SpannableString( resources.getString( R.string.item_time ) );    
		styledText.setSpan( new ForegroundColorSpan( resources.getColor( R.color.red ) ), 4, 6, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE );    
		itemTime.setText( styledText );
		
		TextView itemFrom = (TextView) myDialog.findViewById( R.id.itemFrom );
		styledText = new SpannableString( resources.getString( R.string.item_from ) );    
		styledText.setSpan( new ForegroundColorSpan( resources.getColor( R.color.red ) ), 5, 7, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE );    
		itemFrom.setText( styledText );
		
		TextView itemTo = (TextView) myDialog.findViewById( R.id.itemTo );
		styledText = new SpannableString( resources.getString( R.string.item_to ) );    
		styledText.setSpan( new ForegroundColorSpan( resources.getColor( R.color.red ) ), 5, 7, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE );    
		itemTo.setText( styledText );
		
		TextView itemPassengerNum = (TextView) myDialog.findViewById( R.id.itemPassengerNum );
		styledText = new SpannableString( resources.getString( R.string.item_passenger_num ) );    
		styledText.setSpan( new ForegroundColorSpan( resources.getColor( R.color.red ) ), 4, 6, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE );    
		itemPassengerNum.setText( styledText );
		
		TextView itemPassengerPhone = (TextView) myDialog.findViewById( R.id.itemPassengerPhone );
		styledText = new SpannableString( resources.getString( R.string.item_passenger_phone ) );    
		styledText.setSpan( new ForegroundColorSpan( resources.getColor( R.color.red ) ), 7, 9, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE );    
		itemPassengerPhone.setText( styledText );
				
		TextView itemPassengerName = (TextView) myDialog.findViewById( R.id.itemPassengerName );
		styledText = new SpannableString( resources.getString( R.string.item_passenger_name ) );    
		styledText.setSpan( new ForegroundColorSpan( resources.getColor( R.color.red ) ), 5, 7, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE );    
		itemPassengerName.setText( styledText );
		
		imgTaxiInfo = (ImageView) myDialog.findViewById( R.id.imgRight );
		txtRoutename = (TextView) myDialog.findViewById( R.id.txt_routename );;
        txtDirection = (TextView) myDialog.findViewById( R.id.txt_direction );;
        txtDate = (TextView) myDialog.findViewById( R.id.txtDate );
        txtTime = (TextView) myDialog.findViewById( R.id.txtStation );
        llSpinnerFrom = (LinearLayout) myDialog.findViewById( R.id.llSpinnerFrom );
		txtFrom = (TextView) myDialog.findViewById( R.id.txtFrom );
		txtFromNote = (EditText) myDialog.findViewById( R.id.txtFromNote );
		llSpinnerTo = (LinearLayout) myDialog.findViewById( R.id.llSpinnerTo );
		txtTo = (TextView) myDialog.findViewById( R.id.txtTo );
		txtToNote = (EditText) myDialog.findViewById( R.id.txtToNote );
		txtPassengerNum = (EditText) myDialog.findViewById( R.id.txtPassengerNum );
		txtPassengerPhone = (EditText) myDialog.findViewById( R.id.txtPassengerPhone );
		txtPassengerName = (EditText) myDialog.findViewById( R.id.txtPassengerName );
		TextView btnConfirm = (TextView) myDialog.findViewById( R.id.btnConfirm );
		TextView btnCancel = (TextView) myDialog.findViewById( R.id.btnCancel );
		
		txtRoutename.setText( routeName );
		txtDirection.setText( " "+ directionName );
		txtPassengerPhone.setText( strContactPhone );
		txtPassengerName.setText( strContact );
    
		// Builds the stop-name list from key 3 of StationInfos and finds the rows whose names
		// equal the order's from and to stops; when a name occurs twice the later row wins, and
		// when it is absent iFromID or iToID keeps its earlier value.
		List<String> stationNameList = new ArrayList<String>();
		
		String[] stationTemp = new String[ StationInfos.size() ];
  
		for( int i = 0; i < StationInfos.size(); i++ ){
  	
			stationTemp[ i ] = String.valueOf( StationInfos.get( i).get( 3 ) );
  	
			stationNameList.add( String.valueOf( StationInfos.get( i ).get( 3 ) ) );

			if ( strFromName.equals( String.valueOf( StationInfos.get( i ).get( 3 ) ) ) ) {
	        	iFromID = i;
	        	clickID_from = i;
	        }
        
			if ( strToName.equals( String.valueOf( StationInfos.get( i ).get( 3 ) ) ) ) {
	        	iToID = i;
	        	clickID_to = i;
	        }
		}
        
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, stationTemp);
		sqcStationList = stationNameList.toArray( new CharSequence[ stationNameList.size() ] );
  		
		txtFrom.setText( sqcStationList[ iFromID ] );
		txtTo.setText( sqcStationList[ iToID ] );
		txtTime.setText( strReserveTime );
    
		txtFromNote.setText( strFromNote );
		txtToNote.setText( strToNote );

		// Stop ids come from key 2 of the matched rows, so the request carries ids although the
		// user only sees names.
		strOrderFromStopID = StationInfos.get( iFromID ).get( 2 ).toString();
		strOrderToStopID = StationInfos.get( iToID ).get( 2 ).toString();

		// Turns a time such as 08:30 into 0830, the same form timePicker produces; a reserve time
		// without a colon leaves strOrderTime empty from the reset above.
		if( strReserveTime.contains( ":" ) )
			strOrderTime = strReserveTime.split( ":" )[ 0 ] + strReserveTime.split( ":" )[ 1 ];
        
		// clickID tells onBtnClick_stationID which field the chosen stop fills: 0 for the from
		// stop, 1 for the to stop.
		llSpinnerFrom.setOnClickListener( new OnClickListener(){
			public void onClick (View v) {
				clickID = 0;
				popupStationList();
			}
		} );
    
		llSpinnerTo.setOnClickListener( new OnClickListener() {
			public void onClick(View v) {
				clickID = 1;
				popupStationList();
			}
		} );
         
		txtDate.setOnClickListener( new OnClickListener() {
			public void onClick(View v) {
				datePicker( v );
			}
		} );
		
		txtTime.setOnClickListener( new OnClickListener() {
			public void onClick(View v) {
				numberPicker( v );
			}
		} );
		
		imgTaxiInfo.setOnClickListener( new OnClickListener() {
			public void onClick (View v) {
				popupTaxiInfo( );
			}
		} );
		
		btnCancel.setOnClickListener( new OnClickListener() {
			public void onClick (View v) {
				// Clearing this list does not touch sqcStationList, which is a separate array
				// copied from it.
				stationNameList.clear();
				myDialog.cancel();
			}
		} );
		
		// An empty message from checkData means the form passed; only then is the confirmation
		// shown, whose OK action tainanBus.CallAPI_OrderTaxi makes the receiver call sendOrder,
		// and the form closes. An error message is shown over the form, which stays open for
		// correction.
		btnConfirm.setOnClickListener( new OnClickListener() {
			public void onClick (View v) {
				setData();
				String err_msg = checkData();
        			
				if ( err_msg.equals( "" ) ) {
					String msg = getResources().getString( R.string.confirm_order_taxi );
					String cancel_string = getResources().getString( R.string.action_cancel );
		    		String ok_string = getResources().getString( R.string.action_ok );
		    		pDialog.popupDialog( context, 19, 7, "", msg, true, cancel_string, null, true, ok_string, "tainanBus.CallAPI_OrderTaxi", null );
		    		myDialog.cancel();    				
				} else {
					String ok_string = getResources().getString( R.string.action_ok );
					pDialog.popupDialog( context, 19, 7, "", err_msg, false, null, null, true, ok_string, null, null );
				}
				stationNameList.clear();
			}
		} );
		
		
        // Underlines the notice text and opens an external page in the browser when it is tapped.
        TextView txtNoticeLink = ( TextView ) myDialog.findViewById( R.id.txtNotice6_link );
        txtNoticeLink.getPaint().setFlags( Paint.UNDERLINE_TEXT_FLAG );
        txtNoticeLink.setOnClickListener( new OnClickListener(){
			public void onClick( View v ){
				Intent browserIntent = new Intent( Intent.ACTION_VIEW, Uri.parse("http://accessible-transit.example/" ) );				
				startActivity(browserIntent);
			}
		} );
        
    
		myDialog.show();
	}
	  
	//viewpager 事件
	private class MyPagerOnPageChangeListener implements ViewPager.OnPageChangeListener{
		
		public void onPageScrollStateChanged(int arg0) {
		}
		
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}       
		
		/**
		 * Forwards a swipe to the matching tab's click handler, so tab colours, pageID,
		 * directionName and StationInfos change the same way whether the user swipes or taps.
		 */
		public void onPageSelected(int arg0) {
			Top_Btn_LinearLayout[arg0].performClick();
		}      
	}
	
	//viewpager 畫面元件
	public class mPagerAdapter extends PagerAdapter {
		 
		private Context context;
		private LayoutInflater inflater;
	
	 	 public mPagerAdapter(Context context) {
	 		 this.context = context;
	 	 }
	 
	 @Override
	 public int getCount() {
	  return mPageViews.size();
	 }
	 	      
	 @Override
	 public int getItemPosition( Object object ){
	  
	  return super.getItemPosition( object );
	 }
	 	 
	 @Override
	 public Object instantiateItem( View container, int position ) {

	  ((ViewPager) container).addView( mPageViews.get( position ) );

	  return mPageViews.get( position );

	 }
	 
	 @Override
	 public void destroyItem( View container, int position, Object object ) {
	  ((ViewPager) container).removeView( mPageViews.get( position ) );
	 }
	 
	 @Override
	 public boolean isViewFromObject(View view, Object object) {
	  return (view == (View) object);
	 }
	 
	 
	}
	  
	/**
	 * Takes a row position from one of the lists, opens the per-order menu and copies that order's
	 * fields from the array set of the current page; pageID must match the visible tab or the
	 * fields come from the other group.
	 */
	public void onBtnClick_selectID( int position ) {
  	
  	OpenBuilder();
  	
  	if( pageID == 0 ) {
  		strReserveId = sqcUnDoneReserveId[ position ].toString();
  		strPathID = sqcUnDonePathId[ position ].toString();
  		strGoBack = sqcUnDoneGoBack[ position ].toString();
  		strFromName = sqcUnDoneFromStopName[ position ].toString();
  		strToName = sqcUnDoneToStopName[ position ].toString();
  		strToNote = sqcUnDoneToStopNote[ position ].toString();
  		strFromNote = sqcUnDoneFromStopNote[ position ].toString();
  		strContact = sqcUnDoneContact[ position ].toString();
  		strContactPhone = sqcUnDoneContactPhone[ position ].toString();
  		// Keeps the part after the first space of dateTime, so a value of the form "day 08:30"
  		// gives "08:30"; a value without a space has no second part to take.
  		strReserveTime = sqcUnDoneDateTime[ position ].toString().split( " " )[ 1 ];
  		// pathInfo is split on spaces: "R1 North" gives routeName "R1" and directionName "North",
  		// and any further words are dropped.
  		String str[] = sqcUnDonePathInfo[ position ].toString().split( " " );
  		routeName = str[ 0 ];
  		directionName = str[ 1 ];
	  } else if ( pageID == 1 ){
  		strReserveId = sqcDoneReserveId[ position ].toString();
  		strPathID = sqcDonePathId[ position ].toString();
  		strGoBack = sqcDoneGoBack[ position ].toString();
  		strFromName = sqcDoneFromStopName[ position ].toString();
  		strToName = sqcDoneToStopName[ position ].toString();
  		strToNote = sqcDoneToStopNote[ position ].toString();
  		strFromNote = sqcDoneFromStopNote[ position ].toString();
  		strContact = sqcDoneContact[ position ].toString();
  		strContactPhone = sqcDoneContactPhone[ position ].toString();
  		strReserveTime = sqcDoneDateTime[ position ].toString().split( " " )[ 1 ];
  		String str[] = sqcDonePathInfo[ position ].toString().split( " " );
  		routeName = str[ 0 ];
  		directionName = str[ 1 ];
	  }
  	
  	// goBack must be a decimal integer here; the route reply later uses gobackStatus to give the
  	// form Goinfos (0) or Backinfos (1).
  	gobackStatus = Integer.valueOf( strGoBack );
  }

    public void onBtnClick_callDriver( int position ){

	  if( pageID == 0 ){
	      strDriverPhoneNum = sqcUnDoneListDriverPhoneNo[ position ].toString();
      }else if( pageID == 1 ){
	      strDriverPhoneNum = sqcDoneListDriverPhoneNo[ position ].toString();
      }

	  // The number is compared with the text "null" because getJsonResult stores String.valueOf of
	  // a missing driverPhoneNo, which is that text; for such orders the tap does nothing.
	  if( !strDriverPhoneNum.equals( "null" ) ){
		  // Without CALL_PHONE the permission is requested with request code 6601, with a toast
		  // first when no rationale is due; with it granted, a confirmation is shown whose OK
		  // action tainanBus.CallDriver makes the receiver dial strDriverPhoneNum.
		  if( ContextCompat.checkSelfPermission( MyOrderHistory.context, Manifest.permission.CALL_PHONE ) != PackageManager.PERMISSION_GRANTED ){

			  if( ActivityCompat.shouldShowRequestPermissionRationale( MyOrderHistory.this, Manifest.permission.CALL_PHONE ) ){
				  ActivityCompat.requestPermissions( MyOrderHistory.this, new String[]{ Manifest.permission.CALL_PHONE }, 6601 );
			  }else{

				  Toast.makeText( MyOrderHistory.context, MyOrderHistory.context.getResources().getString( R.string.permission_callcenter ), Toast.LENGTH_SHORT ).show();
				  ActivityCompat.requestPermissions( MyOrderHistory.this, new String[]{ Manifest.permission.CALL_PHONE }, 6601 );
			  }

		  }else{

			  String calldriver_msg = MyOrderHistory.context.getResources().getString( R.string.callservicecenter_confirm );
			  String cancel_string = MyOrderHistory.context.getResources().getString( R.string.action_cancel);
			  String ok_string = MyOrderHistory.context.getResources().getString( R.string.action_ok );
			  pDialog.popupDialog( MyOrderHistory.context, 19, 7, "", calldriver_msg, true, cancel_string, null, true, ok_string, "tainanBus.CallDriver", null );
		  }


	  }
    }
	
	/**
	 * Static, so it works from the static context and sqcStationList; orderTaxi must have filled
	 * that array first. The dialog is 17/20 of the width and 15/20 of the height with integer
	 * division, so 1080 x 1920 gives 54 * 17 = 918 by 96 * 15 = 1440.
	 */
	public static void popupStationList(){
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wManager = ( WindowManager ) context.getSystemService( Context.WINDOW_SERVICE );
		wManager.getDefaultDisplay().getMetrics( dm );
		int x = dm.widthPixels;
		int y = dm.heightPixels;
		popupDialog = new Dialog( context, R.style.popupDialog );
		popupDialog.setContentView( R.layout.popup_station_list );	
		popupDialog.setCancelable( true );
		WindowManager.LayoutParams params = popupDialog.getWindow().getAttributes();
		params.width = ( x / 20 ) * 17;
		params.height = ( y / 20 ) * 15;
	    ListView lv =  ( ListView ) popupDialog.findViewById( R.id.lsStation );
	    adpStationInfo = new adapterStations(context, 1, sqcStationList);
		lv.setAdapter( adpStationInfo );
		adpStationInfo.notifyDataSetChanged();
		popupDialog.show();

	}
	  
	/**
	 * Receives the tapped row of the station popup; clickID 0 updates the from stop and 1 the to
	 * stop, each setting the shown name and the stop id the order sends, while the initial -1 from
	 * initValues updates neither.
	 */
	public void onBtnClick_stationID( int position ) {
		
		if ( clickID == 0 ) {
			clickID_from = position;
			txtFrom.setText( sqcStationList[ position ] );
			strOrderFromStopID = StationInfos.get( position ).get( 2 ).toString();
		}
		
		if ( clickID == 1 ) {
			clickID_to = position;
			txtTo.setText( sqcStationList[ position ] );
			strOrderToStopID = StationInfos.get( position ).get( 2 ).toString();
		}
		
		if ( popupDialog.isShowing() ) {
			popupDialog.cancel();
		}
	}

    /**
     * Shows a full-screen help page in a WebView, clearing the cache first so a fresh copy is
     * loaded; it reuses popupDialog, the same field the station list uses.
     */
    public void popupTaxiInfo()       {

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wManager.getDefaultDisplay().getMetrics(dm);
        int x = dm.widthPixels;
        int y = dm.heightPixels;
        popupDialog = new Dialog(context, R.style.full_screen_dialog);
        popupDialog.setContentView(R.layout.popup_taxiinfo);
        popupDialog.setCancelable(true);
        WindowManager.LayoutParams params = popupDialog.getWindow().getAttributes();
        params.width = x;
        params.height =y;

		((TextView) popupDialog.findViewById(R.id.txt_title)).setText(RouteName);
		WebView webView = (WebView) popupDialog.findViewById(R.id.webinfo);
		webView.clearView( );
		webView.clearCache( true );
		webView.loadUrl("https://reservation-help.example/DRTS/jsp/drts/DrtsReservationHelp.html");
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		popupDialog.show();
	}

    
    /**
     * Opens a 24-hour picker preset to the current time; the choice is zero padded, so 8:05 shows
     * as "08 : 05" and is stored in strOrderTime as "0805".
     */
    public void timePicker( View v ) {
    	
    	Calendar cal = Calendar.getInstance();
		int hour = cal.get( Calendar.HOUR_OF_DAY );
		int minute = cal.get( Calendar.MINUTE );
    	
    	TimePickerDialog dialog = new TimePickerDialog( v.getContext(), new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet( TimePicker view, int hour, int minute ) {
				String h = hour < 10 ? "0" + String.valueOf( hour ) : String.valueOf( hour );
				String m = minute < 10 ? "0" + String.valueOf( minute ) : String.valueOf( minute );
				String time = h + " : " + m;
                
                strOrderTime = h + m;
                
				txtTime.setText( time );
			}
    	}, hour, minute, true );
    	
    	dialog.show();
    }
  
    public void initValues() {
      
    	INSTANCE = this;

	    resources = getResources();
		context = this;  
    
		// clickID -1 means no station field is being chosen yet, and both picks start at row 0.
		clickID = -1;
		clickID_from = 0;
		clickID_to = 0;
	
		initData();
	
		// The phone is the account key for the history, favourite and order requests; an empty
		// stored phone leaves order_phone empty, which sends the user to settings from the
		// re-order menu or a failed history reply.
		String _orderPhone = pDB.get( "ORDER_PHONE", "" );
		String _orderName = pDB.get( "ORDER_NAME", "" );
		
		if ( _orderPhone.equals( "" ) ) {
			order_phone = "";
			order_name = "";
		} else {
			String _randomKey = pDB.get("RANDOM_KEY", "");
			// a plain 10-digit phone is still unencrypted: encrypt and store it
			if (_orderPhone.length() == 10) {
				try {
					byte[] enbyte = pAES.encryptAndBase64Encode(_orderPhone.getBytes(), _randomKey.getBytes(),
							_randomKey.getBytes(), "AES/CBC/PKCS5Padding");
					pDB.set ("ORDER_PHONE", new String(enbyte));
					byte[] enbyte1 = pAES.encryptAndBase64Encode(_orderName.getBytes(), _randomKey.getBytes(),
							_randomKey.getBytes(), "AES/CBC/PKCS5Padding");
					pDB.set ("ORDER_NAME", new String(enbyte1));
					order_phone = _orderPhone;
					order_name = _orderName;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				try {
					byte[] debyte = pAES.decryptBase64EncodeData(_orderPhone.getBytes(), _randomKey.getBytes(),
							_randomKey.getBytes(), "AES/CBC/PKCS5Padding");
					order_phone = new String(debyte);
					byte[] debyte1 = pAES.decryptBase64EncodeData(_orderName.getBytes(), _randomKey.getBytes(),
							_randomKey.getBytes(), "AES/CBC/PKCS5Padding");
					order_name = new String(debyte1);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
			
		// The order phone and language are set here, so requests built by setParams start with the
		// loaded phone.
		strOrderPhone = order_phone;
		strOrderLang = language;
    
	}
 

    private void CreateWidget() {		        			    		
    	
    	// --------------------計算螢幕尺寸-------------
    	DisplayMetrics metrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics( metrics );
    	// The top menu is 9% of the screen height, truncated to whole pixels: 1920 pixels give
    	// 172.
    	int ScreenY = metrics.heightPixels;     
	   //---------------------------------------------	
	   
        //頂部菜單
        RelativeLayout TopMenu = (RelativeLayout) RelativeLayout.inflate( MyOrderHistory.this, R.layout.top_menu, null );        
        ((RelativeLayout)findViewById( R.id.TopLayout )).addView( TopMenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int) (ScreenY*0.09)) );
        RelativeLayout ContentLayout = (RelativeLayout)findViewById( R.id.ContentLayout );
        PagerLayout = (RelativeLayout) RelativeLayout.inflate( this, R.layout.ctl_viewpager_orderhistory, null );                
        ContentLayout.addView( PagerLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT) );

        //區間選擇頁籤
        myViewPager = new ViewPager( this );
        ((RelativeLayout)PagerLayout.findViewById( R.id.ViewPagerLayout )).addView( myViewPager, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT) );
        Top_Btn_LinearLayout[0] = (LinearLayout) PagerLayout.findViewById( R.id.top_menubtn1 );
        Top_Btn_LinearLayout[1] = (LinearLayout) PagerLayout.findViewById( R.id.top_menubtn2 );
        
          
        //到站提醒設定頁面
        AlertLayout = (LinearLayout) LinearLayout.inflate( this, R.layout.ctl_arrive_alert, null );        
        ContentLayout.addView( AlertLayout, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );
        Alert_RouteName_tv = (TextView) AlertLayout.findViewById( R.id.Alert_RouteName_tv );
        Alert_StopName_tv = (TextView) AlertLayout.findViewById( R.id.Alert_StopName_tv );
        Alert_GoName_tv = (TextView) AlertLayout.findViewById( R.id.Alert_GoName_tv );
        Alert_GoWeek_tv = (TextView) AlertLayout.findViewById( R.id.Alert_GoWeek_tv );
        Alert_Minutes_tv = (TextView) AlertLayout.findViewById( R.id.Alert_Minutes_tv );
        Alert_StartTime_tv = (TextView) AlertLayout.findViewById( R.id.Alert_StartTime_tv );
        Alert_EndTime_tv = (TextView) AlertLayout.findViewById( R.id.Alert_EndTime_tv );
        Alert_OpenButton = (ImageView) AlertLayout.findViewById( R.id.Alert_OpenButton );
        Alert_IsSetWeekOpenButton = (ImageView) AlertLayout.findViewById( R.id.Alert_IsSetWeekOpenButton );
        DayBtn[0] = (TextView)AlertLayout.findViewById( R.id.DayBtn00 );
        DayBtn[1] = (TextView)AlertLayout.findViewById( R.id.DayBtn01 );
        DayBtn[2] = (TextView)AlertLayout.findViewById( R.id.DayBtn02 );
        DayBtn[3] = (TextView)AlertLayout.findViewById( R.id.DayBtn03 );
        DayBtn[4] = (TextView)AlertLayout.findViewById( R.id.DayBtn04 );
        DayBtn[5] = (TextView)AlertLayout.findViewById( R.id.DayBtn05 );
        DayBtn[6] = (TextView)AlertLayout.findViewById( R.id.DayBtn06 );
        Btn_Alert_Cancel_tv = (Button)AlertLayout.findViewById( R.id.Btn_Alert_Cancel_tv );
        Btn_Alert_OK_tv = (Button)AlertLayout.findViewById( R.id.Btn_Alert_OK_tv );
        LL_DayBtns = (LinearLayout)AlertLayout.findViewById( R.id.LL_DayBtns );
        LL_SetDay = (LinearLayout)AlertLayout.findViewById( R.id.LL_SetDay );
        MinuteSeekBar = (SeekBar)AlertLayout.findViewById( R.id.MinuteSeekBar );
        RL_MinuteSeekBar = (RelativeLayout)AlertLayout.findViewById( R.id.RL_MinuteSeekBar );

        //預約狀態尚未到
        ListLayout1 = (RelativeLayout) RelativeLayout.inflate( this, R.layout.ctl_listview, null );        
        //預約狀態已抵達
        ListLayout2 = (RelativeLayout) RelativeLayout.inflate( this, R.layout.ctl_listview, null );        
        ArriveAlertNotice = ( LinearLayout ) AlertLayout.findViewById( R.id.ArriveAlertNotice );
        if( !language.equals( "cht" ) ){// 中文顯示否則隱藏
        	ArriveAlertNotice.setVisibility( View.GONE );
        }        
         
        AlertLayout.setVisibility( View.GONE );
        
        titleTv = ( TextView ) findViewById( R.id.TitleTv );
        titleTv.setText( getResources().getString( R.string.my_order_history ) );
    	SideMenuBtn = (ImageView) findViewById( R.id.menu );    	
        rightMenuBtn = ( ImageView ) findViewById( R.id.RightBtnMenu );
        rightMenuBtn.setImageResource( R.drawable.btn_time );

        // Both pages inflate the same layout, so each list is looked up inside its own page view,
        // not through the activity, to get two different ListViews.
        lsUnDone = (ListView) ListLayout1.findViewById( R.id.ListLv );
        lsDone = (ListView) ListLayout2.findViewById( R.id.ListLv );
        btnUnDone = (TextView) findViewById( R.id.tx_top_menubtn1 );
        btnDone = (TextView) findViewById( R.id.tx_top_menubtn2 );
        btnUnDone.setText( getResources().getString( R.string.item_my_order_waiting ) );    	    	     
        btnDone.setText( getResources().getString( R.string.item_my_order_delivered ) );
        // The done tab starts grey; onCreate then recolours both tabs from pageID.
        btnDone.setTextColor( getResources().getColor( R.color.gray ) );
       
        SetNavMenu();
        
        //為viewPager建立item陣列
        mPageViews.add( ListLayout1 );
        mPageViews.add( ListLayout2 );
        
        myPagerAdapter = new mPagerAdapter( context );
        myViewPager.setAdapter( myPagerAdapter );        
                
    }
    
    
    @Override
  public void onStart(){
    // Registered here and unregistered in onStop, so replies and dialog actions are only handled
    // while the screen is started.
    super.onStart();
      
    // 接收UI Broadcast事件
    registerBroadcastReceiver();
  }

    @Override
    public void onStop() {

        // Only the scratch lists are emptied; the arrays and adapters keep their rows, so the
        // lists are still filled when the screen starts again.
        clearData();

        unregisterBroadcastReceiver();
        super.onStop();
    }

    @Override
    protected void onResume(){
    super.onResume();

  }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (INSTANCE == this) {
            INSTANCE = null;
        }
        super.onDestroy();
    }

    private void SetEvent()
    {   	    
    	SideMenuBtn.setOnClickListener( new OnClickListener(){
			public void onClick(View v){
                switchDrawer();
		    }
		} ); 
        rightMenuBtn.setOnClickListener( new OnClickListener(){
            @Override
            public void onClick( View v ){
            	//隱藏menu內的選項
            	if( mPopupwinow == null ){
    			view_pop = LayoutInflater.from( MyOrderHistory.this ).inflate( R.layout.menu_businfo, null );
    			menuItem1_orderHistory = ( TextView ) view_pop.findViewById( R.id.menu_item1 );
    			menuItem1_orderHistory.setText( getResources().getString( R.string.menu_my_order_history ) );
    			menuItem_alert1 = ( TextView ) view_pop.findViewById( R.id.alert1 );
    			menuItem_alert1.setVisibility( View.INVISIBLE );
    			menuItem2_orderFavorite = ( TextView ) view_pop.findViewById( R.id.menu_item2 );
    			menuItem2_orderFavorite.setText( getResources().getString( R.string.menu_my_order_favorite ) );
    			menuItem_alert2 = ( TextView ) view_pop.findViewById( R.id.alert2 );
    			menuItem_alert2.setVisibility( View.INVISIBLE );            	
            	
            	// Rows three and four of the shared menu layout are hidden on this screen.
            	menu_m3 = ( LinearLayout ) view_pop.findViewById( R.id.menu_m3 );
            	    menu_m3.setVisibility( View.GONE );
            	menu_m4 = ( LinearLayout ) view_pop.findViewById( R.id.menu_m4 );
            	    menu_m4.setVisibility( View.GONE );            	
              
            	mPopupwinow = new PopupWindow( view_pop, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,true );
                menuItem1_orderHistory.setOnClickListener( new OnClickListener() {
                	@Override
                    public void onClick( View v ) {
                    	mPopupwinow.dismiss();
                    }
                });

                menuItem2_orderFavorite.setOnClickListener( new OnClickListener(){
                    public void onClick( View v ) {
                        GoToNext( MyOrderFavorite.class );
                        mPopupwinow.dismiss();
                    }
                } );

            }
                mPopupwinow.showAsDropDown( rightMenuBtn, 0, 0 );
            }
        } );
        
        // Besides switching page, each tab sets directionName and points StationInfos at Goinfos
        // or Backinfos themselves, the lists the route reply fills, not copies of them.
        Top_Btn_LinearLayout[ 0 ].setOnClickListener( new OnClickListener(){
			public void onClick(View v){
				myViewPager.setCurrentItem( 0 );
				btnUnDone.setTextColor( getResources().getColor( R.color.white ) );
	        	btnDone.setTextColor( getResources().getColor( R.color.dark_gray2 ) );
				directionName = RouteEnd;
				StationInfos = Goinfos;
				pageID = 0;
			}
		});
        
        Top_Btn_LinearLayout[ 1 ].setOnClickListener( new OnClickListener(){
			public void onClick(View v){
				myViewPager.setCurrentItem( 1 );        	
				btnUnDone.setTextColor( getResources().getColor( R.color.dark_gray2 ) );
	        	btnDone.setTextColor( getResources().getColor( R.color.white ) );	        	
	        	directionName = RouteStart;
	        	StationInfos = Backinfos;
	        	pageID = 1;
			}
		});
                        
        //設定viewPager事件
        myViewPager.setOnPageChangeListener( new MyPagerOnPageChangeListener() );    	
    }
    
    /**
     * FLAG_ACTIVITY_CLEAR_TOP makes an existing instance of the target in the task come forward
     * with the activities above it finished, instead of stacking a new one.
     */
    private void GoToNext( Class<?> cls ){		
		Intent intent = new Intent();
		intent.setClass( MyOrderHistory.this, cls );
		intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		startActivity( intent );		
	}
    
    /**
     * Pads a one-character number with a leading zero: 7 gives "07" and 12 stays "12"; a negative
     * one-digit value such as -5 already has two characters and is unchanged.
     */
    private String format( int value ) {
		String tmp = "" + value;
		if (tmp.length() == 1) tmp = "0" + tmp;
		return tmp;
	}
            
    /**
     * Shows the per-order menu with two image buttons that share menuBtnsClick; the dialog is kept
     * in a field so that handler can dismiss it.
     */
    private void OpenBuilder(){
        LinearLayout layout = (LinearLayout) LinearLayout.inflate( this, R.layout.menu_order_history, null );                
        dialog = new AlertDialog.Builder( this ).create();
        dialog.setCanceledOnTouchOutside( true );
        dialog.setView( layout );
        dialog.show();
        
        ImageView btns[] = new ImageView[ 2 ];
        btns[ 0 ] = ( ImageView ) layout.findViewById( R.id.StopMenuBtn1 );
        btns[ 1 ] = ( ImageView ) layout.findViewById( R.id.StopMenuBtn2 ); //加入我的最愛
        for(int i=0;i<btns.length;i++){
            btns[i].setOnClickListener( menuBtnsClick );
        }
        
    }
    
    OnClickListener menuBtnsClick = new OnClickListener(){
        
        public void onClick(View v){
            int id = v.getId();
            // Re-ordering needs a phone: with none, the user is offered the settings page through
            // the tainanBus.ToSettingPage action; otherwise the route's stops are fetched and the
            // form opens when they arrive.
            if( id == R.id.StopMenuBtn1 ){
                	        	
					strOrderPhone = order_phone;

					if ( strOrderPhone.equals( "" ) ) {
						String title_string = getResources().getString( R.string.err_order_phone_title );
						String msg_string = getResources().getString( R.string.err_order_phone );
						String ok_string = getResources().getString( R.string.action_ok );
						pDialog.popupDialog( context, 19, 7, title_string, msg_string, false, null, null, true, ok_string, "tainanBus.ToSettingPage", null );
					} else {
						getStationList();
					}
            }else if( id == R.id.StopMenuBtn2 ){
                	strOrderPhone = order_phone;
    		  			chkAddFromMyFavorite();
            }
            dialog.dismiss();
        }
    };
    
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        // Back finishes the activity here, and the key is still passed on to the superclass;
        // System.gc only asks the runtime to collect.
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
    		System.gc();
            finish();
    	}
        return super.onKeyDown( keyCode, event );
    }
    
	/**
	 * Steps the text size down by 1 from the view's current size until the string fits the view's
	 * width minus padding and 10 more pixels; width 300 with 8 pixels padding on each side leaves
	 * 274. It measures with a copy of the view's paint, so the view is unchanged, and a width of
	 * zero or less returns the current size.
	 */
	private float adjustTvTextSize(TextView tv, int pixelWidth,String strReserveTime) {
        int availableWidth = pixelWidth
                - tv.getPaddingLeft()
                - tv.getPaddingRight()-10;
        TextPaint paint = new TextPaint(tv.getPaint());
        // Store current tv text size.
        final float originalTextSize = paint.getTextSize();
        if (availableWidth <= 0)
            return originalTextSize;
        while (paint.measureText(strReserveTime) > availableWidth) {
        	// Shrink the text size to fit the available width.
        	float textSize = paint.getTextSize();
            paint.setTextSize(textSize - 1);
        }

        return paint.getTextSize();
    }

    /**
     * Posts service 21 with the order fields the form filled; the reply arrives under
     * tainanBus.OrderTaxi and is handled by getJsonResult.
     */
    private void sendOrder(){

	    final String webServiceNo = String.valueOf( 21 );
        String url = OrderTaxiFromJNI();
	    ContentValues values = setParams( webServiceNo  );
	    apiConnectModule.conn( MyOrderHistory.context, ApiConnectModule.POST, webServiceNo, url, values, "tainanBus.OrderTaxi", true );

    }

    /**
     * Builds the request body by service number: 23 history (phone, lang), 25 favourite (phone,
     * reserveId, setType), 2 route stops (id, lang) and 21 order (phone and every order field).
     * Any other number gives an empty body.
     */
    private ContentValues setParams( String _webServiceNo ) {
        ContentValues values = new ContentValues();

        if( Objects.equals( _webServiceNo, String.valueOf( 23 ) ) ){

            values.put( "phone", strOrderPhone );
            values.put( "lang", GetLanguage() );

        }else if( Objects.equals( _webServiceNo, String.valueOf( 25 ) ) ){

            values.put( "phone", strOrderPhone );
            values.put( "reserveId", strReserveId );
            values.put( "setType", "ADD" );

        }else if( Objects.equals( _webServiceNo, String.valueOf( 2 ) ) ){  //ROUTE

            values.put( "id", strPathID );
            values.put( "lang",GetLanguage() );

        }else if( Objects.equals( _webServiceNo, String.valueOf( 21 ) ) ){

            values.put( "phone", strOrderPhone );
            values.put( "date", strOrderDate );
            values.put( "time", strOrderTime );
            values.put( "pathId", strOrderPathID );
            values.put( "goBack", strOrderGoBack );
            values.put( "fromStopId", strOrderFromStopID );
            values.put( "fromStopNote", strOrderFromStopNote );
            values.put( "toStopId", strOrderToStopID );
            values.put( "toStopNote", strOrderToStopNote );
            values.put( "seatCount", strOrderSeatCount );
            values.put( "contactNumber", strOrderContactNumber );
            values.put( "contact", strOrderContact );
            values.put( "lang", GetLanguage() );

        }

        return values;
    }


	/**
	 * Handles every reply: null is shown as a server error toast and the text "timeout" as a
	 * timeout toast; anything else is parsed by the API code, which is the service number the
	 * request was sent with. A JSONException outside the inner stop loop ends in a parse-error
	 * toast.
	 */
	public void getJsonResult( String _apiCode, String _jsonValue ){

		pLog.i( false, "TainanBus", "[JSON] Call Back API    : " + _apiCode );
		pLog.i( false, "TainanBus", "[JSON] Call Back result : " + _jsonValue );

		if( _jsonValue == null ){

			pLog.e( false, "TainanBus", "[JSON] ***** SERVER ERROR *****" );
			Toast.makeText( context, "***** SERVER ERROR *****", Toast.LENGTH_SHORT ).show();

		}else if( _jsonValue.equals( "timeout" ) ){
			Toast.makeText( context, "TIMEOUT", Toast.LENGTH_LONG ).show();
		}else{

			try{

				// Route stops reply, requested by getStationList.
				if( _apiCode.equals( String.valueOf( 2 ) ) ){

					Log.d( mTAG, " --> " + "Station List" );

					JSONArray resultArr = new JSONArray( _jsonValue );

					// New lists each time, so stops of an earlier route never mix in; StationInfos
					// still points at the old set until the direction choice below.
					Goinfos = new ArrayList<HashMap<Integer, Object>>();
					Backinfos = new ArrayList<HashMap<Integer, Object>>();

					try{

						for( int i = 0; i < resultArr.length(); i++ ){

							JSONObject jb = resultArr.getJSONObject( i );

							String pathId = jb.getString( "PathId" );
							String pathName = jb.getString( "PathName" );
							String stopId = jb.getString( "StopId" );
							String stopName = jb.getString( "StopName" );
							String locationId = jb.getString( "LocationId" );
							String goBack = jb.getString( "GoBack" );
							String Seq = jb.getString( "Seq" );
							String Lat = jb.getString( "Lat" );
							String Lon = jb.getString( "Lon" );
							String carId = jb.getString( "CarId" );
							String carType = jb.getString( "CarType" );
							String CarDirection = jb.getString( "CarDirection" );

							String Time;
							String TimeId;
							String Beacon;
							String CarSize;
							String AllowSeatCount;
							int carCount;

							HashMap<Integer, Object> item = new HashMap<Integer, Object>();

							Time = jb.getString( "Time" );
							TimeId = jb.getString( "TimeId" );
							Beacon = jb.getString( "Beacon" );
							CarSize = jb.getString( "CarSize" );
							AllowSeatCount = jb.getString( "AllowSeatCount" );

							// carCount is the number of comma-separated car ids: "A,B" gives 2, an
							// empty id 0 and any other single id 1.
							String _carId = jb.getString( "CarId" );
							if( _carId.contains( "," ) ){

								String carIds[] = _carId.split( "," );
								carCount = carIds.length;

							}else if( _carId.contentEquals( "" ) && _carId.contentEquals( "" ) ){

								carCount = 0;
							}else{

								carCount = 1;
							}


							// Key order of each stop record; orderTaxi and onBtnClick_stationID
							// read key 2 (stop id) and key 3 (stop name).
							item.put( 0, pathId );
							item.put( 1, pathName );
							item.put( 2, stopId );
							item.put( 3, stopName );
							item.put( 4, locationId );
							item.put( 5, goBack );
							item.put( 6, Seq );
							item.put( 7, Lat );
							item.put( 8, Lon );
							item.put( 9, carId );
							item.put( 10, Time );
							item.put( 11, TimeId );
							item.put( 12, carType );
							item.put( 13, Beacon );
							item.put( 14, CarDirection );
							item.put( 15, carCount );

							item.put( 16, CarSize );
							item.put( 17, AllowSeatCount );


							// A goBack other than "0" or "1" leaves the stop out of both lists.
							if( goBack.equals( "0" ) )
								Goinfos.add( item );

							if( goBack.equals( "1" ) )
								Backinfos.add( item );

						}

						// Blanks a car id equal to the one read for the stop before, so a car is
						// shown only at the first stop of a run; savecarId takes the id read
						// before blanking, so X, X, X becomes X, blank, blank.
						String savecarId = "";
						for( int j = 0; j < Goinfos.size(); j++ ){

							String _tempCarId = ( String ) Goinfos.get( j ).get( 9 );

							if( j > 0 ){
								if( _tempCarId.compareTo( savecarId ) == 0 ){

									Goinfos.get( j ).put( 9, "" );
								}
							}

							savecarId = _tempCarId;
						}

						savecarId = "";
						for( int j = 0; j < Backinfos.size(); j++ ){
							String _tempCarId = ( String ) Backinfos.get( j ).get( 9 );

							if( j > 0 ){
								if( _tempCarId.compareTo( savecarId ) == 0 ){

									Backinfos.get( j ).put( 9, "" );
								}
							}
							savecarId = _tempCarId;
						}

						// Copies the list for the direction of the selected order; any other
						// gobackStatus leaves StationInfos as it was. The copy is shallow, so its
						// maps are shared with Goinfos or Backinfos.
						if( gobackStatus == 0 ){

							StationInfos = new ArrayList<HashMap<Integer,Object>>( Goinfos );
						}else if( gobackStatus == 1 ){
							StationInfos = new ArrayList<HashMap<Integer,Object>>( Backinfos );
						}

					} catch( JSONException e ){

						pLog.e( false, "TainanBus", "[JSON] JSONException error : " + e.getMessage() );
						return;
					}

					// The form opens only after the stops are in place, because orderTaxi matches
					// the order's stop names against StationInfos.
					orderTaxi();

				}else if( _apiCode.equals( String.valueOf( 23 ) ) ){

					// History reply, requested by getMyOrderHistory and again after a successful
					// order.
					Log.d( mTAG, " --> " + "我的預約記錄(小黃)" );

					JSONObject jsonObject = new JSONObject( _jsonValue );

                    if( jsonObject.has( "statusCode" ) ){

                        int statusCode = jsonObject.getInt( "statusCode" );
                        String message = jsonObject.getString( "message" );

                        pLog.e( false, "TainanBus", "[ Msg_GetOrderHistory ] code    : " + statusCode );
                        pLog.e( false, "TainanBus", "[ Msg_GetOrderHistory ] message : " + message );

                        if( statusCode == 1 ){

                            // The lists are cleared before each group, filled, copied into that
                            // group's arrays and cleared again, so the two groups never share
                            // entries.
                            clearData();

                            if( jsonObject.has( "dataOthers" ) ){

                                JSONArray resultArr = jsonObject.getJSONArray( "dataOthers" );
                                for( int i = 0; i < resultArr.length(); i++ ){

                                    JSONObject jData = ( JSONObject ) resultArr.get( i );

                                    // Missing number fields become 0 and missing text fields null;
                                    // String.valueOf later turns a null into the text "null",
                                    // which onBtnClick_callDriver tests for.
                                    int reserveId_dataOthers = jData.has( "reserveId" ) ? jData.getInt( "reserveId" ) : 0;
                                    int pathId_dataOthers = jData.has( "pathId" ) ? jData.getInt( "pathId" ) : 0;
                                    int seatCount_dataOthers = jData.has( "seatCount" ) ? jData.getInt( "seatCount" ) : 0;
                                    String goBack_dataOthers = jData.has( "goBack" ) ? jData.getString( "goBack" ) : null;

                                    String pathInfo_dataOthers = jData.has( "pathInfo" ) ? jData.getString( "pathInfo" ) : null;
                                    String fromStopId_dataOthers = jData.has( "fromStopId" ) ? jData.getString( "fromStopId" ) : null;
                                    String fromStopName_dataOthers = jData.has( "fromStopName" ) ? jData.getString( "fromStopName" ) : null;
                                    String fromStopNote_dataOthers = jData.has( "fromStopNote" ) ? jData.getString( "fromStopNote" ) : null;
                                	// A note received as the text "null" is shown blank, and the
                                	// isEmpty test keeps a missing note, which is null here, from
                                	// being dereferenced.
                                	if( !TextUtils.isEmpty( fromStopNote_dataOthers ) )
                                		if( fromStopNote_dataOthers.equals( "null" ) ){
											fromStopNote_dataOthers = "";
                                		}


                                    String toStopId_dataOthers = jData.has( "toStopId" ) ? jData.getString( "toStopId" ) : null;
                                    String toStopName_dataOthers = jData.has( "toStopName" ) ? jData.getString( "toStopName" ) : null;
                                    String toStopNote_dataOthers = jData.has( "toStopNote" ) ? jData.getString( "toStopNote" ) : null;
                                	if( !TextUtils.isEmpty( toStopNote_dataOthers ) )
                                		if( toStopNote_dataOthers.equals( "null" ) ){
											toStopNote_dataOthers = "";
										}

                                    String dateTime_dataOthers = jData.has( "dateTime" ) ? jData.getString( "dateTime" ) : null;
                                    String dutyStatus_dataOthers = jData.has( "dutyStatus" ) ? jData.getString( "dutyStatus" ) : null;
                                    String carNum_dataOthers = jData.has( "carNum" ) ? jData.getString( "carNum" ) : null;
                                    String driverName_dataOthers = jData.has( "driverName" ) ? jData.getString( "driverName" ) : null;
                                    String driverPhoneNo_dataOthers = jData.has( "driverPhoneNo" ) ? jData.getString( "driverPhoneNo" ) : null;
                                    String contact_dataOthers = jData.has( "contact" ) ? jData.getString( "contact" ) : null;
                                    String contactPhone_dataOthers = jData.has( "contactPhone" ) ? jData.getString( "contactPhone" ) : null;

                                    listReserveId.add( String.valueOf( reserveId_dataOthers ) );
                                    listPathId.add( String.valueOf( pathId_dataOthers ) );
                                    listGoBack.add( goBack_dataOthers );
                                    listPathInfo.add( pathInfo_dataOthers );
                                    listFromStopId.add( fromStopId_dataOthers );
                                    listfromStopName.add( fromStopName_dataOthers );
                                    listFromStopNote.add( fromStopNote_dataOthers );
                                    listToStopId.add( toStopId_dataOthers );
                                    listToStopName.add( toStopName_dataOthers );
                                    listStopNote.add( toStopNote_dataOthers );

                                    listSeatCount.add( String.valueOf( seatCount_dataOthers ) );
                                    listDateTime.add( dateTime_dataOthers );
                                    listDutyStatus.add( String.valueOf( dutyStatus_dataOthers ) );
                                    listCarNum.add( String.valueOf( carNum_dataOthers ) );
                                    listDriverName.add( String.valueOf( driverName_dataOthers ) );
                                    listDriverPhoneNo.add( String.valueOf( driverPhoneNo_dataOthers ) );
                                    listContact.add( String.valueOf( contact_dataOthers ) );
                                    listContactPhone.add( String.valueOf( contactPhone_dataOthers ) );

                                }

                                sqcUnDoneReserveId = listReserveId.toArray( new CharSequence[ listReserveId.size() ] );

                                sqcUnDonePathId = listPathId.toArray( new CharSequence[ listPathId.size() ] );
                                sqcUnDonePathInfo = listPathInfo.toArray( new CharSequence[ listPathInfo.size() ] );
                                sqcUnDoneGoBack = listGoBack.toArray( new CharSequence[ listGoBack.size() ] );
                                sqcUnDoneFromStopId = listFromStopId.toArray( new CharSequence[ listFromStopId.size() ] );
                                sqcUnDoneFromStopName = listfromStopName.toArray( new CharSequence[ listfromStopName.size() ] );
                                sqcUnDoneFromStopNote = listFromStopNote.toArray( new CharSequence[ listFromStopNote.size() ] );
                                sqcUnDoneToStopId = listToStopId.toArray( new CharSequence[ listToStopId.size() ] );
                                sqcUnDoneToStopName = listToStopName.toArray( new CharSequence[ listToStopName.size() ] );
                                sqcUnDoneToStopNote = listStopNote.toArray( new CharSequence[ listStopNote.size() ] );

                                sqcUnDoneSeatCount = listSeatCount.toArray( new CharSequence[ listSeatCount.size() ] );
                                sqcUnDoneDateTime = listDateTime.toArray( new CharSequence[ listDateTime.size() ] );
                                sqcUnDoneDutyStatus = listDutyStatus.toArray( new CharSequence[ listDutyStatus.size() ] );
                                sqcUnDoneListCarNum = listCarNum.toArray( new CharSequence[ listCarNum.size() ] );
                                sqcUnDoneListDriverName	= listDriverName.toArray( new CharSequence[ listDriverName.size() ] );
                                sqcUnDoneListDriverPhoneNo	= listDriverPhoneNo.toArray( new CharSequence[ listDriverPhoneNo.size() ] );
                                sqcUnDoneContact = listContact.toArray( new CharSequence[ listContact.size() ] );
                                sqcUnDoneContactPhone = listContactPhone.toArray( new CharSequence[ listContactPhone.size() ] );

                                // The adapter is replaced only when dataOthers is present; without
                                // it the previous adapter and arrays stay.
                                adapterUnDone = new adapterOrder_History( context, sqcUnDonePathInfo,
                                        sqcUnDoneFromStopName, sqcUnDoneFromStopNote, sqcUnDoneToStopName, sqcUnDoneToStopNote,
                                        sqcUnDoneSeatCount, sqcUnDoneDateTime, sqcUnDoneDutyStatus, sqcUnDoneListCarNum,
                                        sqcUnDoneListDriverName, sqcUnDoneListDriverPhoneNo, sqcUnDoneContact, sqcUnDoneContactPhone );
                            }

                            clearData();

                            if( jsonObject.has( "dataDone" ) ){

                                JSONArray resultArr_dataDone = jsonObject.getJSONArray( "dataDone" );
                                for( int i = 0; i < resultArr_dataDone.length(); i++ ){

                                    JSONObject jData_dataDone = ( JSONObject ) resultArr_dataDone.get( i );

                                    int reserveId_dataDone = jData_dataDone.has( "reserveId" ) ? jData_dataDone.getInt( "reserveId" ) : 0;
                                    int pathId_dataDone = jData_dataDone.has( "pathId" ) ? jData_dataDone.getInt( "pathId" ) : 0;
                                    int seatCount_dataDone = jData_dataDone.has( "seatCount" ) ? jData_dataDone.getInt( "seatCount" ) : 0;
                                    String goBack_dataDone = jData_dataDone.has( "goBack" ) ? jData_dataDone.getString( "goBack" ) : null;

                                    String pathInfo_dataDone = jData_dataDone.has( "pathInfo" ) ? jData_dataDone.getString( "pathInfo" ) : null;
                                    String fromStopId_dataDone = jData_dataDone.has( "fromStopId" ) ? jData_dataDone.getString( "fromStopId" ) : null;
                                    String fromStopName_dataDone = jData_dataDone.has( "fromStopName" ) ? jData_dataDone.getString( "fromStopName" ) : null;
                                    String fromStopNote_dataDone = jData_dataDone.has( "fromStopNote" ) ? jData_dataDone.getString( "fromStopNote" ) : null;
									// Same cleanup of "null" notes as for the pending group.
									if( !TextUtils.isEmpty( fromStopNote_dataDone ) )
										if( fromStopNote_dataDone.equals( "null" ) ){
											fromStopNote_dataDone = "";
										}

                                    String toStopId_dataDone = jData_dataDone.has( "toStopId" ) ? jData_dataDone.getString( "toStopId" ) : null;
                                    String toStopName_dataDone = jData_dataDone.has( "toStopName" ) ? jData_dataDone.getString( "toStopName" ) : null;
                                    String toStopNote_dataDone = jData_dataDone.has( "toStopNote" ) ? jData_dataDone.getString( "toStopNote" ) : null;
									if( !TextUtils.isEmpty( toStopNote_dataDone ) )
										if( toStopNote_dataDone.equals( "null" ) ){
											toStopNote_dataDone = "";
										}

                                    String dateTime_dataDone = jData_dataDone.has( "dateTime" ) ? jData_dataDone.getString( "dateTime" ) : null;
                                    String dutyStatus_dataDone = jData_dataDone.has( "dutyStatus" ) ? jData_dataDone.getString( "dutyStatus" ) : null;
                                    String carNum_dataDone = jData_dataDone.has( "carNum" ) ? jData_dataDone.getString( "carNum" ) : null;
                                    String driverName_dataDone = jData_dataDone.has( "driverName" ) ? jData_dataDone.getString( "driverName" ) : null;
                                    String driverPhoneNo_dataDone = jData_dataDone.has( "driverPhoneNo" ) ? jData_dataDone.getString( "driverPhoneNo" ) : null;
                                    String contact_dataDone = jData_dataDone.has( "contact" ) ? jData_dataDone.getString( "contact" ) : null;
                                    String contactPhone_dataDone = jData_dataDone.has( "contactPhone" ) ? jData_dataDone.getString( "contactPhone" ) : null;

                                    listReserveId.add( String.valueOf( reserveId_dataDone ) );
                                    listPathId.add( String.valueOf( pathId_dataDone ) );
                                    listGoBack.add( goBack_dataDone );
                                    listPathInfo.add( pathInfo_dataDone );
                                    listFromStopId.add( fromStopId_dataDone );
                                    listfromStopName.add( fromStopName_dataDone );
                                    listFromStopNote.add( fromStopNote_dataDone );
                                    listToStopId.add( toStopId_dataDone );
                                    listToStopName.add( toStopName_dataDone );
                                    listStopNote.add( toStopNote_dataDone );

                                    listSeatCount.add( String.valueOf( seatCount_dataDone ) );
                                    listDateTime.add( dateTime_dataDone );
                                    listDutyStatus.add( String.valueOf( dutyStatus_dataDone ) );
                                    listCarNum.add( String.valueOf( carNum_dataDone ) );
                                    listDriverName.add( String.valueOf( driverName_dataDone ) );
                                    listDriverPhoneNo.add( String.valueOf( driverPhoneNo_dataDone ) );
                                    listContact.add( String.valueOf( contact_dataDone ) );
                                    listContactPhone.add( String.valueOf( contactPhone_dataDone ) );

                                }

                                sqcDoneReserveId = listReserveId.toArray( new CharSequence[ listReserveId.size() ] );

                                sqcDonePathId = listPathId.toArray( new CharSequence[ listPathId.size() ] );
                                sqcDonePathInfo = listPathInfo.toArray( new CharSequence[ listPathInfo.size() ] );
                                sqcDoneGoBack = listGoBack.toArray( new CharSequence[ listGoBack.size() ] );
                                sqcDoneFromStopId = listFromStopId.toArray( new CharSequence[ listFromStopId.size() ] );
                                sqcDoneFromStopName = listfromStopName.toArray( new CharSequence[ listfromStopName.size() ] );
                                sqcDoneFromStopNote = listFromStopNote.toArray( new CharSequence[ listFromStopNote.size() ] );
                                sqcDoneToStopId = listToStopId.toArray( new CharSequence[ listToStopId.size() ] );
                                sqcDoneToStopName = listToStopName.toArray( new CharSequence[ listToStopName.size() ] );
                                sqcDoneToStopNote = listStopNote.toArray( new CharSequence[ listStopNote.size() ] );

                                sqcDoneSeatCount = listSeatCount.toArray( new CharSequence[ listSeatCount.size() ] );
                                sqcDoneDateTime = listDateTime.toArray( new CharSequence[ listDateTime.size() ] );
                                sqcDoneDutyStatus = listDutyStatus.toArray( new CharSequence[ listDutyStatus.size() ] );
                                sqcDoneListCarNum = listCarNum.toArray( new CharSequence[ listCarNum.size() ] );
                                sqcDoneListDriverName	= listDriverName.toArray( new CharSequence[ listDriverName.size() ] );
                                sqcDoneListDriverPhoneNo	= listDriverPhoneNo.toArray( new CharSequence[ listDriverPhoneNo.size() ] );
                                sqcDoneContact = listContact.toArray( new CharSequence[ listContact.size() ] );
                                sqcDoneContactPhone = listContactPhone.toArray( new CharSequence[ listContactPhone.size() ] );

                                // As with the pending group, only a present dataDone replaces the
                                // adapter.
                                adapterDone = new adapterOrder_History( context, sqcDonePathInfo,
                                        sqcDoneFromStopName, sqcDoneFromStopNote, sqcDoneToStopName, sqcDoneToStopNote,
                                        sqcDoneSeatCount, sqcDoneDateTime, sqcDoneDutyStatus, sqcDoneListCarNum,
                                        sqcDoneListDriverName, sqcDoneListDriverPhoneNo, sqcDoneContact, sqcDoneContactPhone );
                            }

                            // The adapters are set again because new adapter objects were built
                            // rather than their data changed.
                            lsUnDone.setAdapter( adapterUnDone );
                            adapterUnDone.notifyDataSetChanged();
                            lsDone.setAdapter( adapterDone );
                            adapterDone.notifyDataSetChanged();
                        }else{
                            // On failure with no phone the user is offered the settings page; with
                            // a phone the server's message is shown as an error.
                            String _phone = strOrderPhone;
                            if( _phone.equals( "" ) ){

                                String title_string = getResources().getString( R.string.err_order_phone_title );
                                String msg_string = getResources().getString( R.string.err_order_phone );
                                String ok_string = getResources().getString( R.string.action_ok );
                                pDialog.popupDialog( context, 19, 7, title_string, msg_string, false, null, null, true, ok_string, "tainanBus.ToSettingPage", null );
                            }else{
                                String status_Error = getResources().getString( R.string.status_error );
                                pDialog.popupDialog01( context, status_Error, message );
                            }
                        }
                    }

                }else if( _apiCode.equals( String.valueOf( 25 ) ) ){

                    Log.d( mTAG, " --> " + "加入我的最愛" );

                    JSONObject jsonObject = new JSONObject( _jsonValue );
                    if( jsonObject.has( "statusCode" ) ){

                        int statusCode = jsonObject.getInt( "statusCode" );
                        String message = jsonObject.getString( "message" );

                        pLog.e( false, "TainanBus", "[ Msg_SetOrderFromMyFavorite ] code    : " + statusCode );
                        pLog.e( false, "TainanBus", "[ Msg_SetOrderFromMyFavorite ] message : " + message );

                        if( statusCode == 1 ){//設定成功

                            // The chosen reservation is cleared after a successful add.
                            strReserveId = "";
                            showAddSuccess();

                        }else{//設定失敗

                            String status_Error = getResources().getString( R.string.status_error );
                            pDialog.popupDialog01( context, status_Error, message );
                        }
                    }
                }else if( _apiCode.equals( String.valueOf( 21 ) ) ){

                    JSONObject jsonObject = new JSONObject( _jsonValue );
                    if( jsonObject.has( "statusCode" ) ){

                        int statusCode = jsonObject.getInt( "statusCode" );
                        String message = jsonObject.getString( "message" );

                        pLog.e( false, "TainanBus", "[ GetIdentityCode ] code    : " + statusCode );
                        pLog.e( false, "TainanBus", "[ GetIdentityCode ] message : " + message );

                        // Codes 0 and 1 both show the server message without a title; only 1 also
                        // reloads the history so the new order appears in the lists.
                        if( statusCode == 0 ){
                            pDialog.popupDialog01( context, "", message );
                        }else if( statusCode == 1 ){
                            pDialog.popupDialog01( context, "", message );

                            clearData();
                            getMyOrderHistory();
                        }else{

                            // Any other code shows the server message under the error title.
                            String phoneCheck = message;
                            String title = getResources().getString( R.string.status_error );
                            pDialog.popupDialog01( context, title, phoneCheck );
                        }
                    }
                }
            }catch( JSONException e ){

                pLog.e( false, "TainanBus", "[JSON] Json parse error : " + e.getMessage() );
                Toast.makeText( context, "Json parse error", Toast.LENGTH_SHORT ).show();
            }
		}
	}


	private void registerBroadcastReceiver(){

		// Creates and registers the receiver once; the null test keeps a repeated onStart from
		// registering twice, and unregisterBroadcastReceiver resets the field so the next onStart
		// registers again.
		if( mBroadcastReceiver == null ){

			pLog.e( false, "TainanBus", "registerBroadcastReceiver" );

			mBroadcastReceiver = new BroadcastReceiver(){

				@Override
				public void onReceive( Context context, Intent intent ){


					pLog.i( false, "TainanBus", "onReceive : " + intent.getAction().toString() );

					if( intent != null ){

						// CallAPI actions are the OK actions of this screen's confirmation dialogs
						// and start the next request; the other response actions carry the
						// HTTP_API and HTTP_RESPONSE extras and go to getJsonResult, which
						// dispatches on the API code, not on the action.
						if( intent.getAction().equals( "tainanBus.CallAPI_OrderTaxi" ) ){

							sendOrder();

						}else if( intent.getAction().equals( "tainanBus.OrderTaxi" ) ){

							final String Tag = intent.getStringExtra( "HTTP_API" );
							final String getResponse = intent.getStringExtra( "HTTP_RESPONSE" );

							pLog.i( false, "TainanBus", " [" + Tag + "] RESPONSE = " + getResponse );

							getJsonResult( Tag, getResponse );


						}else if( intent.getAction().equals( "tainanBus.GetOrderHistory" ) ){

							final String Tag = intent.getStringExtra( "HTTP_API" );
							final String getResponse = intent.getStringExtra( "HTTP_RESPONSE" );

							pLog.i( false, "TainanBus", " [" + Tag + "] RESPONSE = " + getResponse );

							getJsonResult( Tag, getResponse );

						}else if( intent.getAction().equals( "tainanBus.CallAPI_AddOrderFromMyHistory" ) ){

							AddFavorite();

						}else if( intent.getAction().equals( "tainanBus.SetOrderFromMyFavorite" ) ){

							final String Tag = intent.getStringExtra( "HTTP_API" );
							final String getResponse = intent.getStringExtra( "HTTP_RESPONSE" );

							pLog.i( false, "TainanBus", " [" + Tag + "] RESPONSE = " + getResponse );

							getJsonResult( Tag, getResponse );

						}else if( intent.getAction().equals( "tainanBus.EstimatedToArrive" ) ){

							final String Tag = intent.getStringExtra( "HTTP_API" );
							final String getResponse = intent.getStringExtra( "HTTP_RESPONSE" );

							pLog.i( false, "TainanBus", " [" + Tag + "] RESPONSE = " + getResponse );

							getJsonResult( Tag, getResponse );

						}else if( intent.getAction().equals( "tainanBus.ToSettingPage" ) ){

							// Opens the settings screen with an empty Bundle of extras.
							Intent config_setting = new Intent();
							config_setting.setClass( MyOrderHistory.this, Config.class );

							Bundle b = new Bundle();
							config_setting.putExtras( b );

							startActivity( config_setting );

						}else if( intent.getAction().equals( "tainanBus.CallDriver" ) ){

							// ACTION_CALL places the call directly, which is why
							// onBtnClick_callDriver sends this action only after CALL_PHONE is
							// granted.
							Intent it = new Intent( Intent.ACTION_CALL );
							it.setData( Uri.parse( "tel:" + strDriverPhoneNum ) );
							startActivity( it );
						}else if( intent.getAction().equals( "tainanBus.ShowDialogSmartWaitingComing" ) ){
							// The arrival dialog is shown on whichever activity is current, not
							// necessarily this one, on that activity's UI thread and only when it
							// is a MainModule.
							final String routeName = intent.getStringExtra("routeName");
							final String stationName = intent.getStringExtra("stationName");
							final String arriveTime = intent.getStringExtra("arriveTime");
							Activity activity = AppActivityManager.getCurrentActivity();
							if (activity != null && !activity.isFinishing()) {
								activity.runOnUiThread(() -> {
									if (activity instanceof MainModule) {
										((MainModule) activity).showDialogSmartWaitingComing(activity,routeName,stationName,arriveTime);
									}
								});
							} else {
								pLog.w(false, "TainanBus", "No active Activity, cannot show dialog");
							}
						}

					}
				}
			};

			// Every action handled above must be added here, or broadcasts with that action never
			// reach the receiver.
			IntentFilter myFilter = new IntentFilter();
			myFilter.addAction( "tainanBus.CallAPI_OrderTaxi" );
			myFilter.addAction( "tainanBus.OrderTaxi" );
			myFilter.addAction( "tainanBus.GetOrderHistory" );

			myFilter.addAction( "tainanBus.CallAPI_AddOrderFromMyHistory" );
			myFilter.addAction( "tainanBus.SetOrderFromMyFavorite" );

			myFilter.addAction( "tainanBus.EstimatedToArrive" );
			myFilter.addAction( "tainanBus.ToSettingPage" );

			myFilter.addAction( "tainanBus.CallDriver" );

            myFilter.addAction( "tainanBus.ShowDialogSmartWaitingComing" );

			// Registered as not exported, so only broadcasts from inside this app reach these
			// handlers; before Android 13, which ignores that flag, the app's own permission does it.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
				registerReceiver( mBroadcastReceiver, myFilter, RECEIVER_NOT_EXPORTED );
			} else {
				registerReceiver( mBroadcastReceiver, myFilter, tms.tw.governmentcase.TainanBus.Manifest.permission.OWN_BROADCAST, null );
			}


		}
	}


	private void unregisterBroadcastReceiver(){

		// An IllegalArgumentException from a receiver that is not registered is only logged; in
		// that case mBroadcastReceiver keeps its value because the reset is skipped.
		try{

			if( mBroadcastReceiver != null ){
				unregisterReceiver( mBroadcastReceiver );
				mBroadcastReceiver = null;
			}

		}catch( IllegalArgumentException e ){

			pLog.e( false, "TainanBus", "Receiver not registered or already unregistered: " + e.getMessage() );

		}

	}

}
