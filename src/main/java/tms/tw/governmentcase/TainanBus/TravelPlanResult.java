/*
 * Shows the route-planning results passed in by the starting Intent: a header with the start and
 * end points, and a list in which each plan can be expanded into its steps. onCreate reads the
 * plan list and the language-specific addresses from the extras. CreateWidget then builds the
 * screen, SetEvent wires the back icon, and TravelPlanAdapter fills the list. The adapter's
 * getView and onItemClick share the plan maps in TravelPlanData and use each map's "Click" value
 * to decide which plan is expanded. Between onResume and onStop, a receiver turns a waiting-coming
 * broadcast into a dialog on whichever MainModule is current.
 */
package tms.tw.governmentcase.TainanBus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

import tms.tw.utils.pLog;

public class TravelPlanResult  extends MainModule {
	TextView TitleTv;

	ImageView btn_back;
	/**
	 * Each map is one plan, with string values under "Time", "Click", "Plan" (a JSON array of step
	 * arrays) and "TransType" (a JSON array of icon name suffixes); onCreate replaces this list
	 * with the one from the extras.
	 */
	ArrayList<HashMap<String,String>> TravelPlanData = new ArrayList<HashMap<String, String>>();

	ImageView StartIv;
	ImageView EndIv;
	TextView StarTv;
	TextView EndTv;
	ListView ListLv;

	/**
	 * Start and end point names in the current language; they are also substituted for the {start}
	 * and {end} placeholders in plan steps.
	 */
	String SAddress;
	String EAddress;

	TravelPlanAdapter travelPlanAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mainlayout);

		Bundle bPlan = getIntent().getExtras();
		// Unchecked cast: the "arraylist" extra must hold an ArrayList of string-to-string maps.
		TravelPlanData = (ArrayList<HashMap<String,String>>) bPlan.getSerializable("arraylist");
		// The language code picks which pair of extras to read: the plain keys for "cht", and the
		// _en or _jp suffixed keys otherwise; any other code leaves both addresses null.
		switch (language){
			case "cht":
				SAddress = bPlan.getString("SAddress");
				EAddress = bPlan.getString("EAddress");
				break;
			case "en":
				SAddress = bPlan.getString("SAddress_en");
				EAddress = bPlan.getString("EAddress_en");
				break;
			case "jp":
				SAddress = bPlan.getString("SAddress_jp");
				EAddress = bPlan.getString("EAddress_jp");
				break;
		}

		// Must follow the address lookup, because CreateWidget compares and displays SAddress and
		// EAddress.
		CreateWidget();

		// SetEvent and the adapter setup below rely on btn_back and ListLv, which CreateWidget
		// assigns.
		SetEvent();
		CloseDrawer();

		travelPlanAdapter = new TravelPlanAdapter(this);
		ListLv.setAdapter(travelPlanAdapter);
		// The adapter is also the click listener, so a tap toggles the expanded state that the
		// adapter itself renders.
		ListLv.setOnItemClickListener(travelPlanAdapter);
	}

	private void CreateWidget (){
		RelativeLayout layoutTop = (RelativeLayout) RelativeLayout.inflate(this, R.layout.top_menu, null);
		LinearLayout layoutMain = (LinearLayout) LinearLayout.inflate(TravelPlanResult.this, R.layout.ctl_travel_result, null);

		RelativeLayout TopLayout = (RelativeLayout) findViewById(R.id.TopLayout);
		// The top bar height is 9 percent of vHeight, truncated; for example, a vHeight of 1920
		// gives 172 pixels.
		TopLayout.addView(layoutTop, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(vHeight*0.09)));

		RelativeLayout ContentLayout = (RelativeLayout) findViewById(R.id.ContentLayout);
		ContentLayout.addView(layoutMain, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		//設定標題
		((TextView) findViewById(R.id.TitleTv)).setText(getResources().getString(R.string.PlanningResults));

		// The top bar's menu icon is reused as a back button by swapping its image.
		btn_back = (ImageView) layoutTop.findViewById(R.id.menu);
		btn_back.setImageResource(R.drawable.go_back_left);

		StartIv = (ImageView) layoutMain.findViewById(R.id.start_iv);
		EndIv = (ImageView) layoutMain.findViewById(R.id.end_iv);

		// Whichever point equals the CurrentPosition text gets the start icon, and any other point
		// gets the end icon, so both ends can show the same icon.
		if(SAddress.equals(getResources().getString(R.string.CurrentPosition))){
			StartIv.setImageDrawable(getResources().getDrawable(R.drawable.icon_travel_start));
		}else{
			StartIv.setImageDrawable(getResources().getDrawable(R.drawable.icon_travel_end));
		}
		if(EAddress.equals(getResources().getString(R.string.CurrentPosition))){
			EndIv.setImageDrawable(getResources().getDrawable(R.drawable.icon_travel_start));
		}else{
			EndIv.setImageDrawable(getResources().getDrawable(R.drawable.icon_travel_end));
		}

		StarTv = (TextView) layoutMain.findViewById(R.id.start_tv);
		EndTv = (TextView) layoutMain.findViewById(R.id.end_tv);

		StarTv.setText(SAddress);
		EndTv.setText(EAddress);

		ListLv = (ListView) layoutMain.findViewById(R.id.travel_lv);
	}

	private void SetEvent() {
		//上方選單
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TravelPlanResult.this.finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With web_check set and a suspensionButton present, the back key only cancels that
		// button's click and is consumed; otherwise the screen finishes and the key is still
		// passed to the superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(iBeaconMonitorService.web_check && suspensionButton != null){
				suspensionButton.cancelClick();
				return true;
			}
			TravelPlanResult.this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Renders one row per plan map: a collapsed summary, or, when "Click" is not "false", the full
	 * step list built from the plan's JSON.
	 */
	public class TravelPlanAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		Context ctx;
		public TravelPlanAdapter(Context ctx){
			this.ctx=ctx;
		}
		@Override
		public int getCount() {
			return TravelPlanData.size();
		}
		@Override
		public Object getItem(int position) {
			return TravelPlanData.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LinearLayout myView;
			// Reuses the recycled row when one is given; everything in it is overwritten below.
			if(convertView == null){
				myView = (LinearLayout) LinearLayout.inflate(ctx, R.layout.item_travel_group, null);
			} else {
				myView = (LinearLayout) convertView;
			}

			TextView Program_number = (TextView) myView.findViewById(R.id.Program_number);
			TextView Program_name = (TextView) myView.findViewById(R.id.Program_name);
			TextView Program_time = (TextView) myView.findViewById(R.id.Program_time);
			Program_number.setText(String.valueOf(position+1));
			Program_name.setText(SAddress+"→"+EAddress);
			Program_time.setText(TravelPlanData.get(position).get("Time")+getResources().getString(R.string.min));

			//展開收起
			LinearLayout one_all_layout = (LinearLayout) myView.findViewById(R.id.item_one_all_layout);
			LinearLayout two_all_layout = (LinearLayout) myView.findViewById(R.id.item_two_all_layout);
			LinearLayout two_layout = (LinearLayout) myView.findViewById(R.id.item_two_layout);
			// Cleared so that a recycled row does not keep the steps of the plan it showed before.
			two_layout.removeAllViews();

			// Only the exact string "false" counts as collapsed; any other value expands the row.
			if(TravelPlanData.get(position).get("Click").equals("false")){
				one_all_layout.setVisibility(View.VISIBLE);
				two_all_layout.setVisibility(View.GONE);
			}else{
				two_all_layout.setVisibility(View.VISIBLE);
				one_all_layout.setVisibility(View.GONE);

				JSONArray object;
				LinearLayout inflate = (LinearLayout) LinearLayout.inflate(TravelPlanResult.this, R.layout.item_travel_start, null);
				LinearLayout inflate01 = (LinearLayout) LinearLayout.inflate(TravelPlanResult.this, R.layout.item_travel_end, null);

				LinearLayout [] inflate02 = new LinearLayout[20];
				LinearLayout[] inflate03 = new LinearLayout[40];

				TextView tv_number=new TextView(TravelPlanResult.this);
				TextView tv_name=new TextView(TravelPlanResult.this);
				if(tv_number.getParent()!=null){
					((ViewGroup)tv_number.getParent()).removeView(tv_number);
				}

				((TextView)inflate.findViewById(R.id.info_tv)).setText(SAddress);
				// The expanded list always starts with the start point row, and after the steps it
				// ends with the end point row.
				two_layout.addView(inflate);

				// a walks TransType in order and advances once per tool row; b numbers the info
				// rows starting from 1.
				int a = 0;
				int b = 1;
				try {
					// Each Plan element is itself the text of a JSON array, and that array's
					// strings become the lines of one step.
					JSONArray planObj1 = new JSONArray(TravelPlanData.get(position).get("Plan"));
					JSONArray TTObj = new JSONArray(TravelPlanData.get(position).get("TransType"));
					for(int i=0; i< planObj1.length(); i++){
						object = new JSONArray(planObj1.getString(i));

						// Steps containing the ComeOn text become tool rows with a transport icon,
						// and steps containing neither BoundFor nor Walk become numbered info
						// rows; all other steps also become tool rows. Both tool-row cases consume
						// the next TransType entry, so TransType needs one entry per tool row.
						if(planObj1.getString(i).contains(getResources().getString(R.string.ComeOn))){
							if(inflate03[i] != null){
								if(inflate03[i].getParent()!=null){
									((ViewGroup)inflate03[i].getParent()).removeView(inflate03[i]);
								}
							}

							// The tool icon is resolved by name; for example, a TransType entry of
							// "bus" selects the drawable icon_travel_bus in this package.
							inflate03[i] = (LinearLayout) LinearLayout.inflate(TravelPlanResult.this, R.layout.item_travel_tool, null);

							ImageView tv_image=new ImageView(TravelPlanResult.this);
							if(tv_image.getParent()!=null){
								((ViewGroup)tv_image.getParent()).removeView(tv_image);
							}
							((ImageView)inflate03[i].findViewById(R.id.tool_iv)).setImageResource(getResources().getIdentifier("icon_travel_"+TTObj.getString(a), "drawable", getPackageName()));
							a++;

							tv_name = new TextView(TravelPlanResult.this);
							if(tv_name.getParent()!=null){
								((ViewGroup)tv_name.getParent()).removeView(tv_name);
							}

							TextView info_tv = (TextView) inflate03[i].findViewById(R.id.info_tv);
							StringBuilder info = new StringBuilder();
							for(int x = 0; x< object.length(); x++){
								info.append(object.getString(x).replace("{start}",SAddress).replace("{end}",EAddress));
								if(x != object.length()-1){
									info.append("\n");
								}
							}
							info_tv.setText(info.toString());

							two_layout.addView(inflate03[i]);
						}else if(!planObj1.getString(i).contains(getResources().getString(R.string.BoundFor)) && !planObj1.getString(i).contains(getResources().getString(R.string.Walk))) {
							if(inflate02[i] != null){
								if(inflate02[i].getParent()!=null){
									((ViewGroup)inflate02[i].getParent()).removeView(inflate02[i]);
								}
							}

							inflate02[i] = (LinearLayout) LinearLayout.inflate(TravelPlanResult.this, R.layout.item_travel_info, null);

							tv_number=new TextView(TravelPlanResult.this);
							if(tv_number.getParent()!=null){
								((ViewGroup)tv_number.getParent()).removeView(tv_number);
							}

							((TextView)inflate02[i].findViewById(R.id.info_number)).setText(String.valueOf(b));
							b++;

							tv_name = new TextView(TravelPlanResult.this);
							if(tv_name.getParent()!=null){
								((ViewGroup)tv_name.getParent()).removeView(tv_name);
							}

							TextView info_tv = (TextView) inflate02[i].findViewById(R.id.info_tv);
							StringBuilder info = new StringBuilder();
							for(int x = 0; x< object.length(); x++){
								info.append(object.getString(x).replace("{start}",SAddress).replace("{end}",EAddress));
								if(x != object.length()-1){
									info.append("\n");
								}
							}
							info_tv.setText(info.toString());

							two_layout.addView(inflate02[i]);
						}else{
							if(inflate03[i] != null){
								if(inflate03[i].getParent()!=null){
									((ViewGroup)inflate03[i].getParent()).removeView(inflate03[i]);
								}
							}

							inflate03[i] = (LinearLayout) LinearLayout.inflate(TravelPlanResult.this, R.layout.item_travel_tool, null);

							ImageView tv_image=new ImageView(TravelPlanResult.this);
							if(tv_image.getParent()!=null){
								((ViewGroup)tv_image.getParent()).removeView(tv_image);
							}
							((ImageView)inflate03[i].findViewById(R.id.tool_iv)).setImageResource(getResources().getIdentifier("icon_travel_"+TTObj.getString(a), "drawable", getPackageName()));
							a++;

							tv_name = new TextView(TravelPlanResult.this);
							if(tv_name.getParent()!=null){
								((ViewGroup)tv_name.getParent()).removeView(tv_name);
							}

							TextView info_tv = (TextView) inflate03[i].findViewById(R.id.info_tv);
							StringBuilder info = new StringBuilder();
							for(int x = 0; x< object.length(); x++){
								info.append(object.getString(x).replace("{start}",SAddress).replace("{end}",EAddress));
								if(x != object.length()-1){
									info.append("\n");
								}
							}
							info_tv.setText(info.toString());

							two_layout.addView(inflate03[i]);
						}
					}
				} catch (JSONException e1) {
					// 解析失敗時略過其餘行程項目
				}

				if(tv_name.getParent()!=null){
					((ViewGroup)tv_name.getParent()).removeView(tv_name);
				}

				((TextView)inflate01.findViewById(R.id.info_tv)).setText(EAddress);
				// Reached whether or not parsing failed, so an expanded row always ends with the
				// destination even if some steps are missing.
				two_layout.addView(inflate01);
			}

			return myView;
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			// Works as an accordion: opening a collapsed plan first marks every plan "false", so
			// at most one plan is expanded, and tapping the expanded plan collapses it.
			if(TravelPlanData.get(position).get("Click").equals("false")){
				for(int i=0; i<TravelPlanData.size(); i++){
					TravelPlanData.get(i).put("Click", "false");
				}
				TravelPlanData.get(position).put("Click", "true");
				// Rebuilds the visible rows through getView so the new Click values take effect.
				notifyDataSetChanged();
			}else{
				TravelPlanData.get(position).put("Click", "false");
				notifyDataSetChanged();
			}

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and removed in onStop, so broadcasts are handled only between those two
		// callbacks.
		registerBroadcastReceiver();
	}

	@Override
	public void onStop() {
		unregisterBroadcastReceiver();
		super.onStop();
	}

	private BroadcastReceiver mBroadcastReceiver;
	private void registerBroadcastReceiver() {
		// The null check stops a repeated onResume without an onStop in between from registering a
		// second receiver.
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

						// The dialog goes to the activity that AppActivityManager reports as
						// current, which need not be this one, and only if that activity is a
						// MainModule and not finishing; runOnUiThread puts the call on that
						// activity's UI thread.
						Activity currentActivity = AppActivityManager.getCurrentActivity();
						if (currentActivity != null && !currentActivity.isFinishing()) {
							currentActivity.runOnUiThread(() -> {
								if (currentActivity instanceof MainModule) {
									((MainModule) currentActivity).showDialogSmartWaitingComing(currentActivity, routeName, stationName, arriveTime);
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

			// On Android 13 and later the receiver is registered as not exported, so only
			// broadcasts from this app reach it; earlier versions lack that flag and use the plain
			// overload.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(mBroadcastReceiver, filter);
			}
		}
	}

	private void unregisterBroadcastReceiver() {
		try {
			if (mBroadcastReceiver != null) {
				unregisterReceiver(mBroadcastReceiver);
				// Cleared so that the next onResume registers a fresh receiver.
				mBroadcastReceiver = null;
			}
		} catch (IllegalArgumentException e) {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; that case is only logged.
			pLog.e(false, "TainanBus", "Receiver not registered or already unregistered: " + e.getMessage());
		}
	}
}
