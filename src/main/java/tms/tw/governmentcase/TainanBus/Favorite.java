/*
 * Shows the user's stored favorite bus stops with live arrival times and lets the user delete
 * entries. onCreate loads the stored list from _Favorite into StoreDatas. SetAction runs on resume
 * and after deletions; it sends the stop list to the favorites API in batches of 20 and starts a
 * one-second runnable that repeats the request every ten ticks. Each reply goes through
 * ApiConnectFinish into Routereplace, which writes the parsed stops into Fav_Datas at the same
 * positions as their StoreDatas entries, so the adapter reads both lists by one row index. Edit
 * mode swaps each row's time for a delete button and stops the ticking until editing ends, and a
 * receiver held between resume and stop shows the smart-waiting dialog on the current activity.
 */
package tms.tw.governmentcase.TainanBus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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

import tms.tw.governmentcase.TainanBus._Favorite.ReturnCode;
import tms.tw.utils.firebase.FireBase;
import tms.tw.utils.pLog;

public class Favorite extends MainModule {
	ListView ListLv;
	TextView EmptyTv;
	ImageView Btn_refresh_time;
	ProgressBar mProgressBar;
	LinearLayout Fav_Bottom;
	ImageView FavoriteEditBtn;
	ImageView SideMenuBtn;

	FavoriteAdapter favoriteAdapter;
	private BroadcastReceiver mBroadcastReceiver ;
	/**
	 * Stored favorites, replaced in onCreate by the list held in _Favorite. Key 0 is the text
	 * shown in the delete prompt, key 1 the route id, key 2 the stop id and key 5 the direction
	 * flag (0 or 1). Keys 0 to 5 are passed back on delete.
	 */
	private static ArrayList<HashMap<Integer, Object>> StoreDatas = new ArrayList<HashMap<Integer, Object>>();
    
	/**
	 * Routequotient is the batch count computed by UpDateFavoriteData; Routeanalyzing counts the
	 * calls to Routereplace.
	 */
	int Routequotient=0;
	int Routeanalyzing=0;
	/**
	 * Batch size: at most this many favorites go into one API request.
	 */
	int Numberofpackets=20;
	/**
	 * Counts API replies; on every tenth reply a garbage collection runs and the count returns to
	 * 0.
	 */
	int buttompush =0;
	/**
	 * Reused buffers for the comma-separated parameters of one batch, cleared at the start of each
	 * batch.
	 */
	StringBuilder tmp_RouteId;
	StringBuilder tmp_StopId;
	StringBuilder tmp_Goback;
	/**
	 * Live arrival data kept at the same length as StoreDatas, so row i reads StoreDatas[i] and
	 * Fav_Datas[i]. Keys 0 to 9 hold path id, stop name, stop id, direction, car, time text, time
	 * code, path name, departure and destination.
	 */
	ArrayList<HashMap<Integer, Object>> Fav_Datas=new ArrayList<HashMap<Integer,Object>>();
	
	TextView titleTv;
	TextView UpDateTv;
	
	/**
	 * True until the first reply arrives while favorites exist; that reply attaches the adapter,
	 * and later replies only notify it.
	 */
	boolean isFirst=true;

	Handler handler = new Handler();
	/**
	 * Ticks counted by UpDateRunnable since the last request; it triggers a refresh at 10 and then
	 * goes back to 0.
	 */
	Integer Timer = 0;

	/**
	 * Edit mode flag: while it is true, rows show delete buttons instead of times and the tick
	 * chain is not rescheduled.
	 */
	boolean isClickEditBtn = false;

    @SuppressLint("ResourceType")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mainlayout);
		favoriteAdapter=new FavoriteAdapter(Favorite.this);
		tmp_RouteId=new StringBuilder();
		tmp_StopId=new StringBuilder();
		tmp_Goback=new StringBuilder();
		// Widgets must exist before SetEvent attaches listeners to them.
		CreateWidget();
		SetEvent();
		// ReadDb fills _Favorite.StoreDatas, which is then used here by reference; the list gets
		// its adapter only when the first API reply arrives.
		_Favorite.ReadDb(this);
		StoreDatas=_Favorite.StoreDatas;
		ListLv.setSelector(R.color.transparent);
		// The result is ignored; the first request is sent by SetAction in onResume, which runs
		// after onCreate.
		isOnline();
	}

	//建立視窗
	@SuppressLint("ResourceAsColor")
	private void CreateWidget() 
	{
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenHeight = dm.heightPixels;
        LinearLayout v=null;
        
        RelativeLayout topMenu=(RelativeLayout) RelativeLayout.inflate(Favorite.this, R.layout.top_menu, null);
        RelativeLayout TopLayout=(RelativeLayout) findViewById(R.id.TopLayout);
        // The top bar takes 9% of the screen height, truncated: a 1920 px screen gives 172 px.
        TopLayout.addView(topMenu,new LayoutParams(LayoutParams.MATCH_PARENT,(int)(screenHeight*0.09)));
        
        v=(LinearLayout) LinearLayout.inflate(Favorite.this, R.layout.ctl_favorite, null);
        RelativeLayout ContentLayout=(RelativeLayout) findViewById(R.id.ContentLayout);
        ContentLayout.addView(v,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        
        Fav_Bottom=(LinearLayout) findViewById(R.id.Fav_Bottom);
        titleTv=(TextView) findViewById(R.id.TitleTv);
		titleTv.setText(getResources().getString(R.string.FavoriteTitle));

		SideMenuBtn = (ImageView) findViewById(R.id.menu);
		SetNavMenu();

		ListLv=(ListView) v.findViewById(R.id.ListLv);

		mProgressBar=(ProgressBar) findViewById(R.id.mProgressBar);
		EmptyTv=(TextView) v.findViewById(R.id.EmptyTv);
		// The empty view first reads as loading; SetAction replaces the text when no favorites
		// exist, and the runnable replaces it when offline.
		EmptyTv.setText(getResources().getString(R.string.loading));
		ListLv.setEmptyView(EmptyTv);


		UpDateTv=(TextView) v.findViewById(R.id.refresh_time);
		Btn_refresh_time = (ImageView) v.findViewById (R.id.Btn_refresh_time);
		FavoriteEditBtn = (ImageView) findViewById(R.id.RightBtnMenu);
		// The top bar's right button serves as the edit toggle on this screen.
		FavoriteEditBtn.setVisibility(View.VISIBLE);
		FavoriteEditBtn.setImageResource(R.drawable.btn_edit);
	}

	//按鈕事件
	private void SetEvent() {
		SideMenuBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchDrawer();
			}
		});


		Btn_refresh_time.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The pending tick is removed before the manual refresh, so the postDelayed below
				// leaves only one tick chain.
				handler.removeCallbacks(UpDateRunnable);
				mProgressBar.setVisibility(View.VISIBLE);
				UpDateFavoriteData();
				// Resetting Timer makes the next automatic request come ten ticks after this
				// manual one.
				Timer = 0;
				UpDateTv.setText(String.format(getResources().getString(R.string.loading)));
				handler.postDelayed(UpDateRunnable, 1000);
	        	// The button stays hidden until ApiConnectFinish shows it again on the next reply.
	        	Btn_refresh_time.setVisibility(View.INVISIBLE);
	        	SendInformatToNext(Favorite.class);
			}
		});

		FavoriteEditBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				FireBase.logEvent(true, FireBase.MyFavorite_Edit);

				if (isClickEditBtn ==false){
					// Entering edit mode redraws the rows with delete buttons and removes the
					// pending tick, so no requests go out while editing.
					isClickEditBtn =true;
					FavoriteEditBtn.setImageResource(R.drawable.btn_edit_ok);
					favoriteAdapter.Update();
					handler.removeCallbacks(UpDateRunnable);
				}
				else {
					// Leaving edit mode redraws the rows with times and restarts the ticks one
					// second later.
					isClickEditBtn =false;
					FavoriteEditBtn.setImageResource(R.drawable.btn_edit);
					favoriteAdapter.Update();
					handler.postDelayed(UpDateRunnable, 1000);
				}

			}
		});
    }
	
	
	@Override
	protected void onResume() {
		super.onResume();
        // Registration is skipped if a receiver is already held; SetAction then requests data for
        // the current list and starts the ticks.
        registerBroadcastReceiver();
		SetAction();
        isOnline();   
	}
	
	@Override
	public void onStart() {
	  super.onStart();      
	}
	
	@Override
	public void onStop() {
		// Unregistering clears the field, so the next onResume registers a new receiver.
		unregisterBroadcastReceiver();
		super.onStop();            
	}
	
	/**
	 * While online, each run adds one to Timer, shows the count and reposts itself one second
	 * later. On the tenth run it sends a new request and resets the count, so the display goes 1
	 * to 9 and then starts again. When offline it stops reposting and offers the manual refresh
	 * button.
	 */
	private Runnable UpDateRunnable = new Runnable() {
		
		@Override
		public void run() {
			try
			{
				if (isOnline())
        		{
					Timer +=1;
					UpDateTv.setText(String.format(getResources().getString(R.string.UpdatingTime), Timer));
					if (Timer >= 10)
					{
						// This only drops a tick queued in the meantime; the chain continues,
						// because the run still reposts itself below.
						handler.removeCallbacks(UpDateRunnable);
						Btn_refresh_time.setVisibility(View.INVISIBLE);
						mProgressBar.setVisibility(View.VISIBLE);
						UpDateFavoriteData();
						Timer = 0;
						UpDateTv.setText(String.format(getResources().getString(R.string.UpdataTime)));
						SendInformatToNext(Favorite.class);
					}
					handler.postDelayed(this, 1000);
        		}
        		else
        		{
        			// Offline, the chain ends here; it restarts through the refresh button,
        			// SetAction or leaving edit mode.
        			handler.removeCallbacks(UpDateRunnable);
	        		UpDateTv.setText(getResources().getString(R.string.CheckNetwork));
	        		Btn_refresh_time.setVisibility(View.VISIBLE);
	        		mProgressBar.setVisibility(View.GONE);
	        		EmptyTv.setText(getResources().getString(R.string.UnableLoad));
        		}
			}
			catch(Exception ex)
			{
				// Any error ends the tick chain without showing anything.
				handler.removeCallbacks(UpDateRunnable);
			}
		}
	};
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Ticks stop while the activity is paused; onResume starts them again through SetAction.
		handler.removeCallbacks(UpDateRunnable);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(UpDateRunnable);	
	}


    @Override
    public boolean onKeyDown(int KeyCode, KeyEvent event) {
        // When iBeaconMonitorService.web_check is set and a floating button exists, back only
        // cancels that button's click and is consumed. Otherwise the ticks stop and the activity
        // finishes before the default handling.
        if(KeyCode == KeyEvent.KEYCODE_BACK) {
            if(iBeaconMonitorService.web_check && suspensionButton != null) {
                suspensionButton.cancelClick();
                return true;
            }
            else {
                System.gc();
                handler.removeCallbacks(UpDateRunnable);
                finish();
            }
        }
        return super.onKeyDown(KeyCode, event);
    }
    
    
    
	/**
	 * Builds one row per stored favorite: the direction comes from StoreDatas, and the route,
	 * stop, terminus and time come from Fav_Datas at the same index.
	 */
	public class FavoriteAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
		int Select=-1;
		Context ctx;
		public FavoriteAdapter(Context ctxa){
			ctx=ctxa;
		}
		@Override
		public int getCount() {
			// The row count follows StoreDatas; Routereplace resizes Fav_Datas to match it.
			return StoreDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return StoreDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout v=null;
			if (convertView==null){
				v=(LinearLayout) LinearLayout.inflate(ctx, R.layout.item_favorite, null);
			}
			else{
				v=(LinearLayout) convertView;
			}
			// Any exception while binding, for example from a position whose live map is still
			// empty, is caught, and the view is returned with whatever was set so far.
			try
			{
				ImageView Fav_Bus_img = (ImageView) v.findViewById(R.id.Fav_Bus_img);
				TextView Fav_RouteName = (TextView) v.findViewById(R.id.Fav_RouteName);
				TextView Fav_StopName = (TextView) v.findViewById(R.id.Fav_StopName);
				TextView Fav_GoName = (TextView) v.findViewById(R.id.Fav_GoName);
				TextView Fav_Time = (TextView) v.findViewById(R.id.Fav_Time);
				ImageView Fav_Delete = (ImageView) v.findViewById(R.id.Fav_Delete);

				// The stored direction chooses the terminus: 0 shows the destination and 1 shows
				// the departure.
				Integer GoBack = Integer.parseInt(StoreDatas.get(position).get(5).toString());
				String RouteId = StoreDatas.get(position).get(1).toString();
				Fav_RouteName.setText(Fav_Datas.get(position).get(7).toString());
				Fav_StopName.setText(Fav_Datas.get(position).get(1).toString());
				String Dept = Fav_Datas.get(position).get(8).toString();
				String Dest = Fav_Datas.get(position).get(9).toString();
				if (GoBack == 0)
				{
					// For Japanese the "go to" text follows the place name; other languages put it
					// first.
					if(language.equals("jp")){
						Fav_GoName.setText(Dest + getResources().getString(R.string.GoTo));
					}else{
						Fav_GoName.setText(getResources().getString(R.string.GoTo) + Dest);
					}
				}
				if(GoBack == 1)
				{
					if(language.equals("jp")){
						Fav_GoName.setText(Dept + getResources().getString(R.string.GoTo));
					}else{
						Fav_GoName.setText(getResources().getString(R.string.GoTo) + Dept);
					}
				}				
			     for (int i=0;i<StoreDatas.size();i++)
	    		{
	    			if (RouteId.equals( Fav_Datas.get(position).get(0).toString() ))
	    			{
	    				// The time code (key 6) chooses the format, and key 5 holds the reply's
	    				// own time text.
	    				Integer Time = Integer.parseInt(Fav_Datas.get(position).get(6).toString());
	    				// Negative codes and codes 0 and 1 all show the reply's time text
	    				// unchanged.
	    				if (Time== -1)
	    				{
	    					Fav_Time.setText((Fav_Datas.get(position).get(5).toString()));
	    				}
	    				else if (Time== -2)
	    				{
	    					Fav_Time.setText((Fav_Datas.get(position).get(5).toString()));
	    				}
	    				else if (Time== -3)
	    				{
	    					Fav_Time.setText((Fav_Datas.get(position).get(5).toString()));
	    				}
	    				else if (Time== -4 || Time== -5)
	    				{
	    					Fav_Time.setText((Fav_Datas.get(position).get(5).toString()));
	    				}
	    				else if(Time==0 || Time==1)
	    				{
	    					Fav_Time.setText((Fav_Datas.get(position).get(5).toString()));
	    				}
						else if(Time>1 && Time <3)
						{
							// Code 2 shows the time text followed by the minute unit.
							Fav_Time.setText((Fav_Datas.get(position).get(5).toString() + getResources().getString(R.string.min)));
						}
	    				else{
	    					// Above 60 the code itself is split: 135 gives 135 / 60 = 2 hours and
	    					// 135 % 60 = 15 minutes. Codes from 3 to 60 show the time text plus
	    					// the minute unit.
	    					if (Time>60){
								Integer hoursTime =  Time / 60;
								Integer minuteTime = Time % 60;
								Fav_Time.setText((hoursTime + getResources().getString(R.string.hour)+ minuteTime + getResources().getString(R.string.min)));
							}
							else{
								Fav_Time.setText((Fav_Datas.get(position).get(5).toString() + getResources().getString(R.string.min)));
							}

	    				}
	    			}
	    		}
	     
			     // Edit mode hides the time and shows the delete button; normal mode does the
			     // reverse.
			     if(isClickEditBtn==false){
			    	 Fav_Delete.setVisibility(View.INVISIBLE);
					 Fav_Time.setVisibility(View.VISIBLE);
			     }else{
			    	 Fav_Delete.setVisibility(View.VISIBLE);
					 Fav_Time.setVisibility(View.INVISIBLE);
			     }
			    // The listener copies Select into its own field when it is created, so each delete
			    // button keeps the position it was bound with after Select moves on.
			    Select = position;
				Fav_Delete.setTag(position);
				Fav_Delete.setOnClickListener(new View.OnClickListener() {

					int isSelect = Select;
					@Override
					public void onClick(View view) {
						final HashMap<Integer,Object> oneInfo = (HashMap<Integer, Object>) StoreDatas.get(isSelect);
		        		Builder builder = new Builder(ctx);
		    			builder.setTitle(getResources().getString(R.string.delete));
		    			// The prompt ends with the stored entry's key 0 text and a question mark.
		    			builder.setMessage(getResources().getString(R.string.DialogMsg) +" "+ oneInfo.get(0).toString() + "?");
		    			builder.setPositiveButton(getResources().getString(R.string.delete), new AlertDialog.OnClickListener() { // 刪除	    				    			
		    				@Override
		    				public void onClick(DialogInterface dialog, int which) { 
		    					// Only keys 0 to 5 of the stored favorite are passed to DelData,
		    					// each as a string.
		    					HashMap<Integer, Object> NewItem = new HashMap<Integer, Object>();
		    	    			NewItem.put(0,oneInfo.get(0).toString());
		    	    			NewItem.put(1,oneInfo.get(1).toString());
		    	    			NewItem.put(2,oneInfo.get(2).toString());
		    	    			NewItem.put(3,oneInfo.get(3).toString());
		    	    			NewItem.put(4,oneInfo.get(4).toString());
		    	    			NewItem.put(5,oneInfo.get(5).toString());
		    					ReturnCode code=_Favorite.DelData(Favorite.this, NewItem);
			    				// Success shows a confirmation and redraws; Failed shows a failure
			    				// message; any other code shows nothing.
			    				if (code==ReturnCode.Success) {
			    					show(getResources().getString(R.string.DeletSuccess));
			    					favoriteAdapter.Update();
			    					SendInformatToNext(Favorite.class);
			    				}
			    				else if (code==ReturnCode.Failed)
			    					show(getResources().getString(R.string.DeletFailure));
								// Runs after both success and failure, refreshing the empty state
								// and the data against the new StoreDatas; the update cycle
								// restarts when editing ends.
								SetAction();
			    				// This is the adapter's own Update, which calls
			    				// notifyDataSetChanged.
			    				Update();
		    				}
		    			});
		    			builder.setNegativeButton(getResources().getString(R.string.back), new AlertDialog.OnClickListener() { 
		    				@Override
		    				public void onClick(DialogInterface dialog, int which) {
		    				}
		    			});
		    			builder.show();
					}
				});
			}catch(Exception ex){		
			}
			return v;
		}

		/**
		 * Redraws every visible row from the current StoreDatas and Fav_Datas.
		 */
		public void Update(){
			notifyDataSetChanged();
		}
		/**
		 * Registered as the list's click listener, but a tap on a row does nothing.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		}
	}
	
	private void UpDateFavoriteData() //>> 將我的最愛清單每20筆為一組發送API
	{
		// Ceiling division: 45 favorites give 45 % 20 = 5 > 0, so 45 / 20 + 1 = 3 batches. 40
		// favorites give exactly 2 batches, and 0 give none, so no request is sent.
		Routequotient= StoreDatas.size() % Numberofpackets > 0 ? StoreDatas.size() / Numberofpackets + 1: StoreDatas.size() / Numberofpackets;
		for(int i=0,q=0;i<Routequotient;i++)
		{	
			tmp_RouteId.setLength(0);
			tmp_StopId.setLength(0);
			tmp_Goback.setLength(0);
			int start=q;
			// The last batch always ends at the list size: with 45 favorites the batches cover
			// 0–20, 20–40 and 40–45.
			if(i+1==Routequotient)
			{
				q=StoreDatas.size();
			}
			else
			{
				q+=Numberofpackets;
			}
			for (int index=start;index<q;index++) //>> 組出以逗號分隔的參數
			{
				HashMap<Integer, Object> oneInfo=StoreDatas.get(index);
				// Route id, stop id and direction go into three parallel lists in the same order,
				// so the n-th value of each belongs to one favorite.
				tmp_RouteId.append(oneInfo.get(1));
				tmp_RouteId.append(",");
				tmp_StopId.append(oneInfo.get(2));
				tmp_StopId.append(",");
				tmp_Goback.append(oneInfo.get(5));
				tmp_Goback.append(",");
			}
			// Drops the trailing comma, so "a,b," becomes "a,b". Every batch holds at least one
			// favorite, so a comma is always there to remove.
			tmp_RouteId.delete(tmp_RouteId.length() -1, tmp_RouteId.length());
			tmp_StopId.delete(tmp_StopId.length() -1, tmp_StopId.length());
			tmp_Goback.delete(tmp_Goback.length() -1, tmp_Goback.length());
			// Every batch is sent with API code 5, and ApiConnectFinish handles each reply
			// separately, so each reply fills only the positions of its own batch.
			apiConnectModule.ConnectGetC(5,String.format(GetFavoriteURLFromJNI(),
					tmp_RouteId.toString(), tmp_StopId.toString(), tmp_Goback.toString(), language),
					"",
					ApiConnectModule.Default_Timeout,
					10002,
					apiConnectInterFace,
					false);
		}
	}
   
	private void SetAction() {
		// With no favorites, the prompt dialog appears and the ticks, bottom bar and edit button
		// are all put away.
		if (StoreDatas.isEmpty()){
			EmptyTv.setText(getResources().getString(R.string.NoFavoriteRoute));
			try
			{
				// Any exception from showing the dialog is ignored, so the rest of the empty-state
				// setup still runs.
				Nodata();
			}
			catch (Exception ex)
			{
				
			}
			mProgressBar.setVisibility(View.INVISIBLE);
			handler.removeCallbacks(UpDateRunnable);
			Fav_Bottom.setVisibility(View.INVISIBLE);
			FavoriteEditBtn.setVisibility(View.INVISIBLE);
		}
		else
		{
			if(isOnline())
			{
				// Online: a request goes out and the progress bar shows until ApiConnectFinish
				// hides it.
				UpDateFavoriteData();
				mProgressBar.setVisibility(View.VISIBLE);
				// Any earlier tick is removed first; in edit mode the cycle stays stopped until
				// editing ends.
				handler.removeCallbacks(UpDateRunnable);
				if (!isClickEditBtn)
					handler.postDelayed(UpDateRunnable, 1000);
			}else{
				// Offline: no request is sent, the ticks stop, and the refresh button is offered.
				handler.removeCallbacks(UpDateRunnable);
				UpDateTv.setText(getResources().getString(R.string.CheckNetwork));
				Btn_refresh_time.setVisibility(View.VISIBLE);
			}
			Fav_Bottom.setVisibility(View.VISIBLE);
			FavoriteEditBtn.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Updates Fav_Datas from one API reply, placing each stop at the position of the stored
	 * favorite with the same route id and stop id; an empty reply leaves the previous Fav_Datas
	 * in place.
	 */
	public void Routereplace(ArrayList<HashMap<Integer, Object>> source){ //Favorite要存放Stoplist
		if (!source.isEmpty())
	    {
			// Resized only when the reply is non-empty, so a failed or empty response keeps the
			// last shown times instead of blanking the list.
			while (Fav_Datas.size() > StoreDatas.size())
				Fav_Datas.remove(Fav_Datas.size() - 1);
			// Pads with empty maps until the sizes match: 5 stored favorites and 3 live entries
			// gain two empty maps, which stay empty until a matching stop arrives.
			while (Fav_Datas.size() < StoreDatas.size())
				Fav_Datas.add(new HashMap<Integer, Object>());
		  		    		    		
	    	for(int f=0;f<source.size();f++)
	    	{
	    		// A reply stop is stored at the position of each stored favorite on the same route
	    		// and stop, so Fav_Datas stays aligned with StoreDatas.
	    		for (int c=0;c<StoreDatas.size();c++)	    		
	    		{
	    			// The reply's path id (key 0) is compared with the stored route id (key 1),
	    			// and the stop ids (key 2) are compared directly.
	    			if(StoreDatas.get(c).get(2).toString().equals( source.get(f).get(2).toString() ) && StoreDatas.get(c).get(1).toString().equals( source.get(f).get(0).toString() )) //站牌id一樣
	    			{
	    				
	    				HashMap<Integer, Object> newInfo = new HashMap<Integer, Object>();
	    				newInfo.put(0,source.get(f).get(0).toString());// >> Pathid
	    				newInfo.put(1,source.get(f).get(1).toString());// >> StopName
	    				newInfo.put(2,source.get(f).get(2).toString());// >> StopId
	    				newInfo.put(3,source.get(f).get(3).toString());// >> GoBack
	    				newInfo.put(4,source.get(f).get(4).toString());// >> Car
	    				newInfo.put(5,source.get(f).get(5).toString());// >> Time
	    				newInfo.put(6,source.get(f).get(6).toString());// >> TimeId
						newInfo.put(7,source.get(f).get(7).toString());// >> PathName
						newInfo.put(8,source.get(f).get(8).toString());// >> Dept
						newInfo.put(9,source.get(f).get(9).toString());// >> Dest
	    				// Replaces the whole map at that position; positions with no match keep
	    				// their earlier or empty map.
	    				Fav_Datas.set(c, newInfo);
	    					    				
	    			}
	    		}
	    	}	    		    	
   		 		
	    }
		// Incremented on every call, including calls with an empty reply.
		Routeanalyzing++;
	}

	private void Nodata()
	{
		// Shows a one-button reminder that no favorites are stored; the button only closes the
		// dialog.
		Builder builder = new Builder(Favorite.this);
		String Title = String.format(getResources().getString(R.string.RemindTitle));
		String Msg = String.format(getResources().getString(R.string.FavoriteMsg));
		builder.setTitle(Title);
		builder.setMessage(Msg);
		builder.setNegativeButton(getResources().getString(R.string.determine), new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}
	
	@Override
	public void ApiConnectFinish(int API_Code, ApiResponseData Response)
	{
		switch (API_Code)
		{
		case 5:
			ArrayList<HashMap<Integer, Object>> StopDatas = new ArrayList<HashMap<Integer,Object>>();				
			// A non-success status or an empty array leaves StopDatas empty, and Routereplace then
			// keeps the last times shown.
			if (Response.Response_Status.equals("Success") && Response.Response_J.length() != 0)
			{
				JSONArray Abstract = Response.Response_J;
				try
				{
					for (int i = 0; i < Abstract.length(); i++)
					{
						JSONObject subUrl = Abstract.getJSONObject(i);
						String PathId = subUrl.getString("PathId");
						String StopName = subUrl.getString("StopName");
						String StopId = subUrl.getString("StopId");
						String GoBack = subUrl.getString("GoBack"); //1 Goback
						String Car = subUrl.getString("Car");
						String Time = subUrl.getString("Time");
						// TimeId is read as an int. On a JSONException parsing stops, and the
						// stops parsed before the error are still merged.
						Integer TimeId = subUrl.getInt("TimeId");
						String RounteName = subUrl.getString("PathName");
						String RouteDept = subUrl.getString("Dept");
						String RouteDest = subUrl.getString("Dest");
						HashMap<Integer, Object> newInfo = new HashMap<Integer, Object>();
						
       					newInfo.put(0,PathId);
       					newInfo.put(1,StopName);
       					newInfo.put(2,StopId);
       					newInfo.put(3,GoBack);
       					newInfo.put(4,Car);
       					newInfo.put(5,Time);
       					newInfo.put(6,TimeId); //距離站牌分鐘
       					newInfo.put(7,RounteName);
       					newInfo.put(8,RouteDept);
    					newInfo.put(9,RouteDest);
       					StopDatas.add(newInfo);
					}
				}
				catch (JSONException JE)
				{
					Log.d("_JSONException ERROR", JE.getMessage());
				}
			}

			// Counted for every code-5 reply, whether or not it held data.
			buttompush++;
			Routereplace(StopDatas);
			if(buttompush==10){// 每收到10次回應便主動回收記憶體
				Runtime.getRuntime().gc();
				buttompush=0;
			}
			// After each reply the progress bar hides and the manual refresh button returns.
			mProgressBar.setVisibility(View.GONE);
			Btn_refresh_time.setVisibility(View.VISIBLE);
			// The adapter is attached once, on the first reply while favorites exist; without
			// favorites the list keeps its empty view.
			if (StoreDatas.size()!=0 && isFirst ){
				ListLv.setAdapter(favoriteAdapter);
				ListLv.setOnItemClickListener(favoriteAdapter);
				isFirst=false;
			}else{
				favoriteAdapter.Update();
			}
			break;
	    	
	     default:
	    	break;
		}
	}

	/**
	 * register the BroadcastReceiver with the intent values to be matched
	 */
	private void registerBroadcastReceiver() {
		// A receiver is created and registered only when none is held.
		if (mBroadcastReceiver==null){
			pLog.e(false, "TainanBus", "registerBroadcastReceiver");
			mBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					pLog.i(false, "TainanBus", "onReceive : "+intent.getAction().toString());
					if (intent != null) {
						// Only the smart-waiting action is handled. Its route, station and
						// arrival-time extras go to the dialog of the activity that
						// AppActivityManager reports as current, on that activity's UI thread, and
						// only if it is a MainModule.
						if (intent.getAction().equals("tainanBus.ShowDialogSmartWaitingComing")) {
							// Handle the broadcast for showing smart waiting coming dialog
							String routeName = intent.getStringExtra("routeName");
							String stationName = intent.getStringExtra("stationName");
							String arriveTime = intent.getStringExtra("arriveTime");

							// Get current active activity and show dialog
							Activity currentActivity = AppActivityManager.getCurrentActivity();

							if (currentActivity != null && !currentActivity.isFinishing()) {
								currentActivity.runOnUiThread(() -> {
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
				}
			};

			IntentFilter filter = new IntentFilter();
			filter.addAction("tainanBus.ShowDialogSmartWaitingComing");
			// On API 33 and above the receiver is registered as not exported, so broadcasts from
			// other apps do not reach it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(mBroadcastReceiver, filter);
			}
		}
	}

	/**
	 * unregister the BroadcastReceiver
	 */
	private void unregisterBroadcastReceiver() {
		// An IllegalArgumentException from unregistering is logged and not rethrown.
		try {
			if (mBroadcastReceiver != null) {
				unregisterReceiver(mBroadcastReceiver);
				mBroadcastReceiver = null;
			}
		} catch (IllegalArgumentException e) {
			// Receiver not registered, only log it
			pLog.e(false, "TainanBus", "Receiver not registered or already unregistered: " + e.getMessage());
		}
	}

//<editor-fold desc="SceneRegion">
	private void SendInformatToNext(final Class Screen) {
	}
//</editor-fold>
    
}
