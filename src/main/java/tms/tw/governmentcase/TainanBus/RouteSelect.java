/*
 * Shows the bus routes downloaded from a remote API and lets the user narrow the list with an
 * on-screen keypad of digits and route-category keys. onCreate builds the views, wires the keypad
 * and sends request 1. ApiConnectFinish turns the JSON reply into integer-keyed maps held in
 * AllRoutes and copies them into the adapter. Each key press edits KeyWord or FunType, and
 * SetSearchLv then asks FoundRoutes to rebuild the adapter's list from AllRoutes and retitles the
 * screen. Tapping a row reads the adapter's list by position and opens RealTimeRoute; a receiver
 * registered in onResume and dropped in onStop shows arrival dialogs.
 */
package tms.tw.governmentcase.TainanBus;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tms.share.manager.log_Manager;
import tms.tw.utils.firebase.FireBase;
import tms.tw.utils.pLog;

public class RouteSelect extends MainModule{

	/** Widget **/
    ImageView descriptioniv;
    TextView titleTv;
    ListView ListLv;	
    TextView EmptyTv;
        
    /**
     * Replaced by a new Dialog on every showdescriptiondialog call; only the latest one is
     * referenced here.
     */
    Dialog dialog;
    
    /**
     * Shared by the list view and the static row click handlers, which read its AllRouteInfos by
     * position, so it must exist before any row is bound.
     */
    RouteAdapter routeAdapter;
    
    /**
     * Stays null while no receiver is registered; registerBroadcastReceiver tests it to avoid
     * registering twice, and unregisterBroadcastReceiver resets it to null.
     */
    private BroadcastReceiver mBroadcastReceiver;
    
    /** Data Model */
    String FunType = "";
    
    /** 鍵盤  **/
	LinearLayout number_keyboard_layout;        
    /**
     * Bar shown while the keypad is hidden; tapping it opens the keypad.
     */
    LinearLayout keyboard_open_layout;
    ImageView keyboard_close;
    /** 數字鍵0~9與路線類別鍵*/
    ImageView[] Number_btn = new ImageView[19];
    /**
     * Its layout weight is 11 while the keypad is closed and 6.5 while it is open, so the list
     * gives up space to the keypad.
     */
    LinearLayout list_layout;
    
    ProgressBar mProgressBar;

    /**輸入路線*/
	TextView title_bus;
           
    /** 暫存搜尋路線的關鍵字  **/
	StringBuilder KeyWord = new StringBuilder();
	
	/** 所有路線 **/
	ArrayList<HashMap<Integer, Object>> AllRoutes = new ArrayList<HashMap<Integer, Object>>();

    
    /**
     * Screen size in pixels, read in CreateWidget; the top menu takes 9% of the height and the
     * description dialog 78% by 70% of the screen.
     */
    int vHeight, vWidth;


    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Android only accepts window feature requests before content is set, so this must stay
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mainlayout);
        
        // SetEvent attaches listeners to the views that CreateWidget looks up, so swapping these
        // two calls would leave those fields null.
        CreateWidget();   
        SetEvent();
        
        // The adapter is not attached to ListLv here; ApiConnectFinish or SetSearchLv attaches it
        // once there is data.
        routeAdapter = new RouteAdapter(this);
    	ListLv.setOnItemClickListener(routeAdapter);
        
       
       	// With no connection, no request is made, AllRoutes stays empty and SetSearchLv leaves the
       	// list untouched on every key press.
       	if (isOnline()) {
 
       		// Request ID 1 is the one ApiConnectFinish handles; the URL template from
       		// AllRouteselectFromJNI receives the current language through String.format.
       		apiConnectModule.ConnectGetC(1, String.format(AllRouteselectFromJNI(),language), "", ApiConnectModule.Default_Timeout, 10002, apiConnectInterFace,false);
       	}
      
       	
    
    }
    

	private void CreateWidget() {

		// Real display size in pixels, stored for the layout ratios used here and in
		// showdescriptiondialog.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		vHeight = metrics.heightPixels;
		vWidth = metrics.widthPixels;

		/** 實體物件 **/
		RelativeLayout TopMenu = (RelativeLayout) RelativeLayout.inflate(this, R.layout.top_menu, null);
		RelativeLayout ChooseRoute = (RelativeLayout) RelativeLayout.inflate(this, R.layout.ctl_fare,null);
		LinearLayout number_keyboard = (LinearLayout) LinearLayout.inflate(this, R.layout.number_keyboard, null);

		RelativeLayout TopLayout = (RelativeLayout) findViewById(R.id.TopLayout);
		RelativeLayout ContentLayout = (RelativeLayout) findViewById(R.id.ContentLayout);

		/** 加入View **/
		TopLayout.addView(TopMenu, new LayoutParams(LayoutParams.FILL_PARENT,(int) (vHeight * 0.09)));
		ContentLayout.addView(ChooseRoute, new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		// The keypad layout is inflated on its own and placed inside the number_layout container
		// of the route screen.
		number_keyboard_layout = (LinearLayout) ChooseRoute.findViewById(R.id.number_layout);
		number_keyboard_layout.addView(number_keyboard, new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));

		titleTv = (TextView) findViewById(R.id.TitleTv);
		titleTv.setText(getResources().getString(R.string.i_Bus));

		// This text view works as the search title; SetSearchLv rewrites it after each key press
		// to show the chosen category and digits.
		title_bus = (TextView) ChooseRoute.findViewById(R.id.search_edit);
		title_bus.setText(getResources().getString(R.string.AllRoute));

		SetNavMenu();

		list_layout = (LinearLayout) ChooseRoute.findViewById(R.id.ListLayout);
		ListLv = (ListView) ChooseRoute.findViewById(R.id.ListLv);

						
		// Whichever language is set, both branches below leave this button invisible.
		descriptioniv = (ImageView) findViewById(R.id.RightBtnMenu);	
		descriptioniv.setImageResource(R.drawable.btn_description);	
				
		if (language.equals("cht")) {
			descriptioniv.setVisibility(View.INVISIBLE);
		} else {		
			descriptioniv.setVisibility(View.INVISIBLE);
		}
		
		mProgressBar = (ProgressBar) findViewById(R.id.mProgressBar);

		
		
		/*鍵盤*/
		keyboard_open_layout = (LinearLayout) ChooseRoute.findViewById(R.id.buttom_layout);
		keyboard_close = (ImageView) number_keyboard.findViewById(R.id.keyboard_close);
		// Slots 0 to 9 are digit keys, 10 clears, and 11 to 18 pick a category, matching the id
		// checks in NumberBtnsClick. SetEvent sets a listener on each slot, so all 19 must be
		// found.
		Number_btn[0] = (ImageView) findViewById(R.id.number_btn_0);
		Number_btn[1] = (ImageView) findViewById(R.id.number_btn_1);
		Number_btn[2] = (ImageView) findViewById(R.id.number_btn_2);
		Number_btn[3] = (ImageView) findViewById(R.id.number_btn_3);
		Number_btn[4] = (ImageView) findViewById(R.id.number_btn_4);
		Number_btn[5] = (ImageView) findViewById(R.id.number_btn_5);
		Number_btn[6] = (ImageView) findViewById(R.id.number_btn_6);
		Number_btn[7] = (ImageView) findViewById(R.id.number_btn_7);
		Number_btn[8] = (ImageView) findViewById(R.id.number_btn_8);
		Number_btn[9] = (ImageView) findViewById(R.id.number_btn_9);
		Number_btn[10] = (ImageView) findViewById(R.id.number_btn_10);
		Number_btn[11] = (ImageView) findViewById(R.id.number_btn_11);
		Number_btn[12] = (ImageView) findViewById(R.id.number_btn_12);
		Number_btn[13] = (ImageView) findViewById(R.id.number_btn_13);
		Number_btn[14] = (ImageView) findViewById(R.id.number_btn_14);
		Number_btn[15] = (ImageView) findViewById(R.id.number_btn_15);
		Number_btn[16] = (ImageView) findViewById(R.id.number_btn_16);
		Number_btn[17] = (ImageView) findViewById(R.id.number_btn_17);
		Number_btn[18] = (ImageView) findViewById(R.id.number_btn_18);
		
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first cancels the suspension button when web_check is set and the button exists,
		// and consumes the key; otherwise the activity finishes and the key still reaches super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
	    	if (iBeaconMonitorService.web_check && suspensionButton != null) {
	    		suspensionButton.cancelClick();
	    		return true;
	    	}else {
			    System.gc();
		        finish();
	    	}

		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();	
		// The receiver is registered on each resume, and the null check inside keeps it from being
		// registered twice; onStop removes it.
		registerBroadcastReceiver();
		 if (isOnline()) {
		    	try {
		    		// Push settings are sent only when the stored GcmUpdata flag is "0" and a
		    		// token is present; any exception is printed, so resume goes on.
		    		String loginUpdata = log_Manager.getIntance(this).getString("GcmUpdata");
		    		boolean Token_Success = !Token.equals("");
	        		if (loginUpdata.equals("0") && Token_Success ) {
	        			String GcmSettings = log_Manager.getIntance(this).getGcmSettingString("Gcm_Status");
	        			
	        			setGcmStatus(GcmSettings);
	        				        			
	        		}
		    		
				} catch (Exception e) {
					e.printStackTrace();
				}	    
	        }
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		// Unregistering here pairs with the registration in onResume, so the receiver is active
		// only while the screen is visible.
		unregisterBroadcastReceiver();
		super.onStop();

	}

	@Override
	protected void onDestroy() {		
		super.onDestroy(); 
	}

	private void SetEvent() {

		// The side menu button opens and closes the drawer.
		SideMenuBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				switchDrawer();
			}

		});
		
		descriptioniv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FireBase.logEvent(true, FireBase.E_Bus_Info);
				showdescriptiondialog();
			}
		});

		/** 數字鍵與路線類別鍵*/
		for(ImageView Number_btn : Number_btn){
			// All 19 keys share one listener, which tells them apart by view id.
			Number_btn.setOnClickListener(NumberBtnsClick);
		}	
		
		keyboard_open_layout.setOnClickListener(new OnClickListener()   
	   {  
	       @Override  
	       public void onClick(View v)   
	       {  			           
	    	   // Opening the keypad shrinks the list weight to 6.5 and swaps the open bar for the
	    	   // keypad; the close handler below undoes exactly these steps.
	    	   LinearLayout.LayoutParams Params = (LinearLayout.LayoutParams) list_layout.getLayoutParams();
	    	   Params.weight = (float) 6.5;	    	
	    	   list_layout.setLayoutParams(Params);
	    	   number_keyboard_layout.setVisibility(View.VISIBLE);
	           keyboard_open_layout.setVisibility(View.GONE);
	            
	       }  
	   }); 
		
		keyboard_close.setOnClickListener(new OnClickListener()   
	   {  
	       @Override  
	       public void onClick(View v)   
	       {  			    
	    	   // Restores the list weight to 11 and hides the keypad; keep these values in step
	    	   // with the open handler.
	    	   LinearLayout.LayoutParams Params = (LinearLayout.LayoutParams) list_layout.getLayoutParams();
	    	   Params.weight = (float) 11;
	    	   list_layout.setLayoutParams(Params);
	    	   number_keyboard_layout.setVisibility(View.GONE);
	           keyboard_open_layout.setVisibility(View.VISIBLE);
	       }  
	   });
		

	}
	
	/**
	 * Packs one route's fields into the extras under the keys RealTimeRoute reads; TypeID travels
	 * as an int and the reserve flag as the string form of an int.
	 */
	private void SendInformatToNext(int TypeID, String RouteID,String RouteName, String RouteStart, String RouteEnd, String isReserve){
	    
		
		Intent intent = new Intent();		
        Bundle bundle = new Bundle();
        bundle.putInt("TypeID", TypeID); 
        bundle.putString("RouteID", RouteID);  
        bundle.putString("RouteName",RouteName);
        bundle.putString("RouteStart", RouteStart);
        bundle.putString("RouteEnd", RouteEnd);

        bundle.putString("isReserve", isReserve);
        
        intent.putExtras(bundle);
        
    	intent.setClass(this, tms.tw.governmentcase.TainanBus.RealTimeRoute.class);	
    	
    	startActivity(intent); 

	}
	
	/**
	 * Builds a description dialog sized 78% by 70% of the screen on a copy of the content-bar
	 * image with corners rounded by radius 40; tapping outside closes it.
	 */
	private void showdescriptiondialog() {
		
		LinearLayout v = (LinearLayout) LinearLayout.inflate(this, R.layout.item_content,null);	

		ImageView imageBackground =((ImageView) v.findViewById(R.id.Basemap));
		Bitmap bmpImage = ((BitmapDrawable) getResources().getDrawable(R.drawable.img_contentbar)).getBitmap();			
	    Bitmap round_bm = toRoundCorner(bmpImage,40);	 		
		BitmapDrawable BackgroundBD = new BitmapDrawable(round_bm);
		
		dialog = new Dialog(this, R.style.dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		dialog.setContentView(v, new ViewGroup.LayoutParams((int) (vWidth * 0.78),(int) (vHeight * 0.7)));   
		dialog.setCanceledOnTouchOutside(true);
		
		ImageView TitleIv = (ImageView) v.findViewById(R.id.TitleIv);
		TextView TitleTv = (TextView) v.findViewById(R.id.TitleTv);
		TextView ContentTv = (TextView) v.findViewById(R.id.ContentTv);
		
		imageBackground.setBackgroundDrawable(BackgroundBD);		
		TitleIv.setVisibility(View.VISIBLE);
        TitleTv.setTextColor(getResources().getColor(R.color.historical_title));
        TitleTv.setTextSize(getResources().getDimension(R.dimen.Description_title));
        TitleTv.setText(getResources().getString(R.string.MsgTitle));
        
        ContentTv.setTextSize(getResources().getDimension(R.dimen.Description_content));
        ContentTv.setText(getResources().getString(R.string.MsgContent));
		dialog.show();
	}
	
	
	/**
	 * Refilters only when routes have loaded, then rebuilds the title. For example, with FunType
	 * set to the Green string and KeyWord "2", the title becomes the show_Green text followed by
	 * "2"; with both empty it shows the all-routes text.
	 */
	private void SetSearchLv(){
		
		/** 搜尋路線**/
		if(!AllRoutes.isEmpty()){
			// The adapter gets a new filtered list each time; AllRoutes itself is never changed by
			// filtering.
			routeAdapter.AllRouteInfos  = FoundRoutes(FunType, KeyWord.toString());
			ListLv.setAdapter(routeAdapter);
			ListLv.setEmptyView(EmptyTv);
			routeAdapter.notifyDataSetChanged();
		}
		
		String KeyWordName;
		
		if(FunType.equals(getResources().getString(R.string.Green))){
			KeyWordName = getResources().getString(R.string.show_Green);
		} else if(FunType.equals(getResources().getString(R.string.Orange))){
			KeyWordName = getResources().getString(R.string.show_Orange);
		} else if(FunType.equals(getResources().getString(R.string.Brown))){
			KeyWordName = getResources().getString(R.string.show_Brown);
		} else if(FunType.equals(getResources().getString(R.string.Blue))){
			KeyWordName = getResources().getString(R.string.show_Blue);
		} else if(FunType.equals(getResources().getString(R.string.Red))){
			KeyWordName = getResources().getString(R.string.show_Red);
		} else {
			// Yellow, Other, CityBus and the empty type have no separate label and show FunType as
			// it is.
			KeyWordName = FunType;
		}
		
		
        if(KeyWord.length() != 0){
        	
			title_bus.setText(KeyWordName + KeyWord.toString());
			
		} else{	

			if(!FunType.equals("")){
				title_bus.setText(KeyWordName);
				
			}else{			
				title_bus.setText(getResources().getString(R.string.AllRoute));	
				
			}

		}
		
	}	

	/**
	 * Only writes a log line with the row position.
	 */
	public void onBtnClick_OrderTaxi(int position) {
    	pLog.i(false, "TainanBus", " [" + position + "] 小黃公車 ");
    		
	}
	
	
	/**
	 * Only response ID 1, the full route list, is handled; any other ID is ignored.
	 */
	@Override
    public void ApiConnectFinish(int ID, ApiResponseData data)
    {
    	
    	switch(ID){	
    		case 1://所有路線回傳
    			
    			ArrayList<HashMap<Integer, Object>> RouteList = new ArrayList<HashMap<Integer, Object>>();
    			
	    		// On any status other than "Success", RouteList stays empty, so the routes already
	    		// loaded are kept.
	    		if(data.Response_Status.equals("Success")){
					
	    			JSONArray jsonArray = data.Response_J;

	    			if(jsonArray.length() == 0){
	    				
	    			}else{
						// A JSONException, such as a missing key, stops the loop; the routes
						// parsed before it are kept and still shown.
						try {
							for(int i=0; i<jsonArray.length(); i++){
			    				
			    				JSONObject JObject = jsonArray.getJSONObject(i);
			    				
			    				String TypeID = JObject.getString("typeid");
			    				String TypeName = JObject.getString("type");
			    				String RouteName = JObject.getString("name");
			    				String RouteID = JObject.getString("id");
			    				String RouteDest = JObject.getString("Dest");
			    				String RouteStart = JObject.getString("Dept");
			    				String IsBeacon = JObject.getString("Beacon");
			    				
			    				// The int flag is stored as a string, so every map value is a
			    				// String, which the (String) casts elsewhere rely on.
			    				String isReserve = String.valueOf(JObject.getInt("isReserve"));
			    				

								// Map keys: 0 type id, 1 type name, 2 route name, 3 route id, 4
								// destination, 5 start, 6 beacon, 7 reserve flag.
								HashMap<Integer, Object> Routeinfo = new HashMap<Integer, Object>();
								Routeinfo.put(0, TypeID);
								Routeinfo.put(1, TypeName);
								Routeinfo.put(2, RouteName);
								Routeinfo.put(3, RouteID);
								Routeinfo.put(4, RouteDest);
								Routeinfo.put(5, RouteStart);
								Routeinfo.put(6, IsBeacon);
								Routeinfo.put(7, isReserve);
								
								RouteList.add(Routeinfo);

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

	    		
	    			}
	    		}
	    		
	    		// An empty result leaves AllRoutes and the adapter untouched, so a failed or empty
	    		// reply does not wipe a list already shown.
	    		if (!RouteList.isEmpty()){
	    			
	    			AllRoutes.clear();
	    			
	    			for(HashMap<Integer, Object> element : RouteList){
			    		// Each map is copied, so AllRoutes does not share map objects with
			    		// RouteList.
			    		AllRoutes.add(new HashMap<Integer, Object>(element));  	
			        }	
	    			
	    			if (!AllRoutes.isEmpty()){
	    				
	    				// The adapter's list starts empty from onCreate; addAll appends the loaded
	    				// routes to it before the adapter is attached.
	    				routeAdapter.AllRouteInfos.addAll(AllRoutes);  
	    				ListLv.setAdapter(routeAdapter); 
	    				ListLv.setOnItemClickListener(routeAdapter);

	    			}
	    		}
	    		
    			break;
    	}
    	
    	
    }
	
	/**
	 * Filters AllRoutes by category and digit prefix, comparing Type against string resources.
	 * Names are matched case-insensitively from their start. CityBus keeps type id 1 and matches
	 * the digits alone. Each color keeps two type ids (11 to 16 and 71 to 76) and matches Type
	 * plus the digits, so Type T with keyWord 12 keeps names starting "T12". Other keeps every id
	 * except 1 and 11 to 16. Any other Type, including empty, checks all routes against Type plus
	 * the digits.
	 */
	public ArrayList<HashMap<Integer, Object>> FoundRoutes(final String Type, String keyWord){
	    	
		ArrayList<HashMap<Integer, Object>> result = new ArrayList<HashMap<Integer, Object>>();
		Pattern P;
		Matcher M;
		
		if(Type.equals(getResources().getString(R.string.CityBus))){
			
			for(HashMap<Integer, Object> element : AllRoutes){
				// The type id must be numeric text, or parseInt throws NumberFormatException.
				Integer temp  = Integer.parseInt(element.get(0).toString());
				if ((temp == 1)){
					
					if(keyWord.length() >0){				
						// KeyWord only ever holds digits from the keypad, so the pattern is a
						// plain prefix; it is compiled again for each route.
						P = Pattern.compile("^" + keyWord, Pattern.CASE_INSENSITIVE );						
						M = P.matcher((String) element.get(2));
						if (M.find()) {
							result.add(element);
						}
					} else {
						result.add(element);
					}
				}	
			}
			
		} else if(Type.equals(getResources().getString(R.string.Green))){
			
			String FoundBy = Type + keyWord;
			
			for(HashMap<Integer, Object> element : AllRoutes){
				Integer temp  = Integer.parseInt(element.get(0).toString());
				// Green covers ids 11 and 71; the other colors below follow the same pairing with
				// 12/72 to 16/76.
				if ((temp == 11) || (temp == 71)){
					
					if(FoundBy.length() > 0){				
						P = Pattern.compile("^" + FoundBy, Pattern.CASE_INSENSITIVE );						
						M = P.matcher((String) element.get(2));
						if (M.find()) {
							result.add(element);
						}
					} else {
						result.add(element);
					}
				}	
			}
			
		} else if(Type.equals(getResources().getString(R.string.Blue))){
			
			String FoundBy = Type + keyWord;
			
			for(HashMap<Integer, Object> element : AllRoutes){
				Integer temp  = Integer.parseInt(element.get(0).toString());
				if ((temp == 12) || (temp == 72)){
					
					if(FoundBy.length() > 0){				
						P = Pattern.compile("^" + FoundBy, Pattern.CASE_INSENSITIVE );						
						M = P.matcher((String) element.get(2));
						if (M.find()) {
							result.add(element);
						}
					} else {
						result.add(element);
					}
				}	
			}
			
		} else if(Type.equals(getResources().getString(R.string.Brown))){
			
			String FoundBy = Type + keyWord;
			
			for(HashMap<Integer, Object> element : AllRoutes){
				Integer temp  = Integer.parseInt(element.get(0).toString());
				if ((temp == 13) || (temp == 73)){
					
					if(FoundBy.length() > 0){				
						P = Pattern.compile("^" + FoundBy, Pattern.CASE_INSENSITIVE );						
						M = P.matcher((String) element.get(2));
						if (M.find()) {
							result.add(element);
						}
					} else {
						result.add(element);
					}
				}	
			}
			
		} else if(Type.equals(getResources().getString(R.string.Orange))){
			
			String FoundBy = Type + keyWord;
			
			for(HashMap<Integer, Object> element : AllRoutes){
				Integer temp  = Integer.parseInt(element.get(0).toString());
				if ((temp == 14) || (temp == 74)){
					
					if(FoundBy.length() > 0){				
						P = Pattern.compile("^" + FoundBy, Pattern.CASE_INSENSITIVE );						
						M = P.matcher((String) element.get(2));
						if (M.find()) {
							result.add(element);
						}
					} else {
						result.add(element);
					}
				}	
			}
			
		} else if(Type.equals(getResources().getString(R.string.Yellow))){
			
			String FoundBy = Type + keyWord;
			
			for(HashMap<Integer, Object> element : AllRoutes){
				Integer temp  = Integer.parseInt(element.get(0).toString());
				if ((temp == 15) || (temp == 75)){
					
					if(FoundBy.length() > 0){				
						P = Pattern.compile("^" + FoundBy, Pattern.CASE_INSENSITIVE );						
						M = P.matcher((String) element.get(2));
						if (M.find()) {
							result.add(element);
						}
					} else {
						result.add(element);
					}
				}	
			}
			
		} else if(Type.equals(getResources().getString(R.string.Red))){
			
			String FoundBy = Type + keyWord;
			
			for(HashMap<Integer, Object> element : AllRoutes){
				Integer temp  = Integer.parseInt(element.get(0).toString());
				if ((temp == 16) || (temp == 76)){
					
					if(FoundBy.length() > 0){				
						P = Pattern.compile("^" + FoundBy, Pattern.CASE_INSENSITIVE );						
						M = P.matcher((String) element.get(2));
						if (M.find()) {
							result.add(element);
						}
					} else {
						result.add(element);
					}
				}	
			}
			
		} else if(Type.equals(getResources().getString(R.string.Other))){
			
			for(HashMap<Integer, Object> element : AllRoutes){
				Integer temp  = Integer.parseInt(element.get(0).toString());
				// Ids 71 to 76 pass this test, so those routes appear both under their color and
				// under Other.
				if ((temp != 1) && (temp != 11) && (temp != 12) && (temp != 13) && (temp != 14) && (temp != 15) && (temp != 16)){
					
					if(keyWord.length() > 0){
						P = Pattern.compile("^" + keyWord, Pattern.CASE_INSENSITIVE );
						M = P.matcher((String) element.get(2));
						if (M.find()) {
							result.add(element);
						}
					} else {
						result.add(element);
					}
				}	
			}
			
		} else {
			
			// With Type and keyWord both empty, FoundBy is empty and every route is returned.
			String FoundBy = Type + keyWord;
						
			for(HashMap<Integer, Object> element : AllRoutes){
				if(FoundBy.length() > 0){
					P = Pattern.compile("^" + FoundBy, Pattern.CASE_INSENSITIVE );	
					
					M = P.matcher((String) element.get(2));
					if (M.find()) {
						result.add(element);
					}
				} else {
					result.add(element);
				}
			}
		}

    	return result;
	}
	
	@SuppressWarnings("deprecation")
	private void registerBroadcastReceiver() {
        // The receiver object is built and registered only once while the field is null.
        if (mBroadcastReceiver == null) {
            pLog.e(false, "TainanBus", "registerBroadcastReceiver");
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                	pLog.i(false, "TainanBus", "onReceive : " + intent.getAction().toString());
                	// Only the smart-waiting action is handled; it carries the route name, station
                	// name and arrival time as string extras.
                	if (intent != null && intent.getAction().equals("tainanBus.ShowDialogSmartWaitingComing")) {
                		String routeName = intent.getStringExtra("routeName");
                		String stationName = intent.getStringExtra("stationName");
                		String waitingTime = intent.getStringExtra("arriveTime");
                		
                		// 檢查當前是否有活動的Activity
                		Activity activeActivity = AppActivityManager.getCurrentActivity();
                		// The dialog goes to whatever activity is current, not necessarily this
                		// one, and only if it is not finishing.
                		if (activeActivity != null && !activeActivity.isFinishing()) {
                			// 在UI線程中執行對話框顯示
                			final Activity currentActivity = activeActivity;
                			// The dialog is built on that activity's UI thread, since onReceive
                			// may not run there.
                			activeActivity.runOnUiThread(() -> {
                				// Current activities that are not a MainModule get no dialog.
                				if (currentActivity instanceof MainModule) {
                					MainModule mainModule = (MainModule) currentActivity;
                					mainModule.showDialogSmartWaitingComing(currentActivity, routeName, stationName, waitingTime);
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

            
            // On API 33 and later the receiver is registered as not exported, so only broadcasts
            // from this app reach it; older versions use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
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
		// Unregistering a receiver that is not registered throws IllegalArgumentException, which
		// is logged and dropped. Resetting the field lets onResume register again.
		try {
	
			if (mBroadcastReceiver != null) {
		
				unregisterReceiver(mBroadcastReceiver);
				mBroadcastReceiver = null;
			}
		} catch (IllegalArgumentException e) {		
			pLog.e(false, "TainanBus", "Receiver not registered or already unregistered: " + e.getMessage());
		}
		
	}

	/** 按鈕事件 */
	OnClickListener NumberBtnsClick = new OnClickListener(){     
		@Override
		public void onClick(View v) {
			
			// KeyWord holds at most four digits: at four, the oldest digit is dropped before the
			// new one is added, so "1234" followed by 5 becomes "2345".
			int n = KeyWord.length();
			
			if (n >= 4) {
				KeyWord.deleteCharAt(0);
			}
			
			if(v.getId() == R.id.number_btn_0){
				KeyWord.append("0");
						
			} else if(v.getId() == R.id.number_btn_1){
				KeyWord.append("1");
				
			} else if(v.getId() == R.id.number_btn_2){
				KeyWord.append("2");
				
			} else if(v.getId() == R.id.number_btn_3){
				KeyWord.append("3");
				
			} else if(v.getId() == R.id.number_btn_4){	
				KeyWord.append("4");
				
			} else if(v.getId() == R.id.number_btn_5){
				KeyWord.append("5");
				
			} else if(v.getId() == R.id.number_btn_6){
				KeyWord.append("6");
				
			} else if(v.getId() == R.id.number_btn_7){
				KeyWord.append("7");
				
			} else if(v.getId() == R.id.number_btn_8){
				KeyWord.append("8");
				
			} else if(v.getId() == R.id.number_btn_9){
				KeyWord.append("9");			
				
			} else if(v.getId() == R.id.number_btn_10){	
				// The clear key empties both the digits and the category, which shows all routes
				// again.
				KeyWord.delete(0, KeyWord.length());
				FunType = "";
			
			} else if(v.getId() == R.id.number_btn_11){	
				// Each category key clears the typed digits and sets FunType to that category's
				// string resource.
				KeyWord.delete(0, KeyWord.length());
				FunType = getResources().getString(R.string.Green);
			
			} else if(v.getId() == R.id.number_btn_12){	
				KeyWord.delete(0, KeyWord.length());
				FunType = getResources().getString(R.string.Orange);
			
			} else if(v.getId() == R.id.number_btn_13){
				KeyWord.delete(0, KeyWord.length());
				FunType = getResources().getString(R.string.Brown);
			
			} else if(v.getId() == R.id.number_btn_14){	
				KeyWord.delete(0, KeyWord.length());
				FunType = getResources().getString(R.string.Blue);
				
			} else if(v.getId() == R.id.number_btn_15){	
				KeyWord.delete(0, KeyWord.length());
				FunType = getResources().getString(R.string.Red);
				
			} else if(v.getId() == R.id.number_btn_16){	
				KeyWord.delete(0, KeyWord.length());				
				FunType = getResources().getString(R.string.Yellow);
				
			} else if(v.getId() == R.id.number_btn_17){	
				KeyWord.delete(0, KeyWord.length());						
				FunType = getResources().getString(R.string.Other);
				
			} else if(v.getId() == R.id.number_btn_18){	
				KeyWord.delete(0, KeyWord.length());						
				FunType = getResources().getString(R.string.CityBus);
				
			}
			
			// Every key press, digit or category, reruns the filter and the title update.
			SetSearchLv();
			
		}
		
	};
	
	/**所有路線清單*/
    private class RouteAdapter extends BaseAdapter implements OnItemClickListener{
    	
    	/**
    	 * The rows shown in the list. SetSearchLv replaces it, ApiConnectFinish appends to it, and
    	 * the click handlers index it by position, so a position only holds for the current list.
    	 */
    	ArrayList<HashMap<Integer, Object>> AllRouteInfos = new ArrayList<HashMap<Integer, Object>>();
    	
		Context ctx;
		public RouteAdapter(Context context) {
			ctx = context;
		} 	   	
       
        public int getCount(){
        	return AllRouteInfos.size();	
        }

        public Object getItem(int position){
            return AllRouteInfos.get(position);
        }

        public long getItemId(int position){
           return position;
        }

        public View getView(int position,View convertView,ViewGroup parent){
           	
        	// Recycled row views are reused; only the first use inflates item_fare.
        	if (convertView == null) {
        		convertView = (LinearLayout) LinearLayout.inflate(ctx, R.layout.item_fare, null);
    		}
        	
        	LinearLayout ItemLayout = (LinearLayout)convertView.findViewById(R.id.lsItem);
        	TextView RouteId = (TextView) convertView.findViewById(R.id.RouteId_select_tv);
        	TextView RouteName = (TextView) convertView.findViewById(R.id.RouteName_select_tv);
        	
        	ImageButton OrderTaxiBtn = (ImageButton) convertView.findViewById(R.id.imgOrderable);
        	// Hidden by default because recycled rows may have shown it; it becomes visible only
        	// for type ids 71 to 76 when the language is "cht".
        	OrderTaxiBtn.setVisibility(View.GONE);
     	
	        // New listeners are made on each bind so they capture the row's current position.
	        ItemLayout.setOnClickListener(new btnClick_BUS(RouteSelect.this, position));
	        OrderTaxiBtn.setOnClickListener(new btnClick_OrderTaxi(RouteSelect.this, position));
        	
	        HashMap<Integer, Object> AllRoute = AllRouteInfos.get(position);
        	
        	Integer type = 0;

			// Type ids arrive as strings in key 0; a non-numeric value throws here.
			type = Integer.valueOf(AllRoute.get(0).toString());
        	if((type == 71 || type == 72 || type == 73 || type == 74 || type == 75 || type == 76) && language.equals("cht")){
        		OrderTaxiBtn.setVisibility(View.VISIBLE);
			}

        	// The first line shows the route name (key 2); the second shows start and destination.
        	RouteId.setText((String)AllRoute.get(2));

        	// English text uses a spaced separator; other languages use a bare hyphen.
        	String ip = " - ";
        	if (!language.equals("en")) {
        		ip = "-";
        	}

        	RouteName.setText((String)AllRoute.get(5) + ip + (String)AllRoute.get(4));


        	return convertView;
        }

    	
		/**
		 * Nothing happens here; row taps are handled by the listener set on each row's layout in
		 * getView.
		 */
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			}
    	    	
	}
    
    /**
     * Opens the route of the stored position, reading the adapter's list at click time rather than
     * at bind time.
     */
    static class btnClick_BUS implements OnClickListener {
		private RouteSelect routeSelect;
		private int position;
		btnClick_BUS(RouteSelect routeSelect, int position) {
			this.routeSelect = routeSelect;
			this.position = position;
		}
		@Override
		public void onClick(View v) {

			HashMap<Integer, Object> Routeinfo = routeSelect.routeAdapter.AllRouteInfos.get(position);
			// Passes type id, route id, name, start, destination and reserve flag, in the order
			// SendInformatToNext expects.
			routeSelect.SendInformatToNext(Integer.valueOf((String)Routeinfo.get(0)), (String)Routeinfo.get(3), (String)Routeinfo.get(2), (String)Routeinfo.get(5), (String)Routeinfo.get(4), (String)Routeinfo.get(7));


		}
    }
    
    /** 預約按鈕：開啟路線並記錄事件 **/
	static class btnClick_OrderTaxi implements OnClickListener {

		/**
		 * Holds the activity so the handler can reach its adapter and start the next screen.
		 */
		private RouteSelect routeSelect;
		private int position;

		btnClick_OrderTaxi(RouteSelect routeSelect, int position) {
			this.routeSelect = routeSelect;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			HashMap<Integer, Object> Routeinfo = routeSelect.routeAdapter.AllRouteInfos.get(position);
			routeSelect.SendInformatToNext(Integer.valueOf((String)Routeinfo.get(0)), (String)Routeinfo.get(3), (String)Routeinfo.get(2), (String)Routeinfo.get(5), (String)Routeinfo.get(4), (String)Routeinfo.get(7));
			// After opening the route, logs an analytics event whose name is the route-list event
			// constant joined with the route name.
			FireBase.logEvent(true, FireBase.E_Bus_RouteList + (String)Routeinfo.get(2));

		}
	}

 

}
