/*
 * Builds a history list from stored iBeacon and push records and shows detail for a tapped entry.
 * In onCreate, the "cht" language loads both record sets and prunes expired pushes, saving the
 * pruned set back. It then merges and sorts everything by time, and HistoricalAdapter shows the
 * result or the Empty view appears. Tapping a push entry opens Push_Content; any other entry sends
 * API request 13, whose reply ApiConnectFinish parses into Suspensionarray and shows in the
 * information panel through InformationAdapter. A broadcast receiver, registered in onResume and
 * removed in onStop, forwards an arrival notice to whichever activity is current.
 */
package tms.tw.governmentcase.TainanBus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tms.share.manager.log_Manager;
import tms.tw.utils.pLog;

public class Historical extends MainModule {
	TextView titleTv;
	RelativeLayout informationLayout;
	ListView ListLv;
	ImageView SideMenuBtn;
	LinearLayout Empty;
	ImageView Historical_drawable;
	/**
	 * Merged list that HistoricalAdapter reads by position; it is filled only in the "cht" branch,
	 * and each map is read for "idname", "title" and "time", plus "content" and "endtime" for push
	 * entries.
	 */
	ArrayList<HashMap<String, String>> historical_data = new ArrayList<HashMap<String, String>>();
	/**
	 * Push records loaded under "push"; checkpushdata prunes them before they are saved back and
	 * merged into historical_data.
	 */
	ArrayList<HashMap<String, String>> push_data = new ArrayList<HashMap<String, String>>();
	/**
	 * Non-null only while registered; the null check in registerBroadcastReceiver keeps repeated
	 * onResume calls from registering twice.
	 */
	private BroadcastReceiver mBroadcastReceiver;
	HistoricalAdapter historicalAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mainlayout);
		GetProportion();
		// CreateWidget must run before SetEvent and the language switch, because both use views it
		// looks up: SideMenuBtn, Historical_drawable, ListLv and Empty.
		CreateWidget();
		SetEvent();

		// Any language other than these three matches no case, so neither the list nor the Empty
		// view is set up here.
		switch (language) {
			case "cht":
				Historical_drawable.setImageResource(R.drawable.img_empty);
				if (!readdata("ibeacon").isEmpty()) {
					historical_data.addAll(readdata("ibeacon"));
				}
				if (!readdata("push").isEmpty()) {
					push_data.addAll(readdata("push"));
					// Pushes whose "endtime" is earlier than now are dropped, and the pruned list
					// is written back so storage no longer holds them.
					checkpushdata(new Date(System.currentTimeMillis()));
					savedata(push_data, "push");
					historical_data.addAll(push_data);
				}
				if (!historical_data.isEmpty()) {
					// Oldest first: an entry with time 08:30 sorts before one at 09:15 on the same
					// day, whatever list it came from.
					Collections.sort(historical_data, new MapComparatorAsc());
					historicalAdapter = new HistoricalAdapter(this);
					ListLv.setAdapter(historicalAdapter);
					ListLv.setOnItemClickListener(historicalAdapter);
				} else {
					Empty.setVisibility(View.VISIBLE);
				}
				break;
			case "en":
			case "jp":
				// English and Japanese show only the under-construction image; no records are
				// loaded.
				Historical_drawable.setImageResource(R.drawable.img_system_under_construction);
				Empty.setVisibility(View.VISIBLE);
				break;
		}

		isOnline();
	}

	private void CreateWidget() {
		// The top bar is 9% of vHeight tall, so a vHeight of 1000 gives 90 px.
		RelativeLayout topLayout = (RelativeLayout) RelativeLayout.inflate(this, R.layout.top_menu, null);
		((RelativeLayout) this.findViewById(R.id.TopLayout)).addView(topLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (vHeight * 0.09)));

		RelativeLayout contentLayout = (RelativeLayout) RelativeLayout.inflate(this, R.layout.ctl_historical, null);
		((RelativeLayout) this.findViewById(R.id.ContentLayout)).addView(contentLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		LinearLayout informationContent = (LinearLayout) LinearLayout.inflate(this, R.layout.ctl_information, null);
		((RelativeLayout) this.findViewById(R.id.information_Layout)).addView(informationContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		titleTv = (TextView) findViewById(R.id.TitleTv);
		Empty = (LinearLayout) findViewById(R.id.Empty);
		Historical_drawable = (ImageView) findViewById(R.id.Historical_drawable);
		titleTv.setText(getResources().getString(R.string.HistoricalTitle));
		ListLv = (ListView) findViewById(R.id.historcal);

		SideMenuBtn = (ImageView) findViewById(R.id.menu);
		SetNavMenu();

		this.informationLayout = (RelativeLayout) this.findViewById(R.id.information_Layout);
		((ImageView) informationLayout.findViewById(R.id.tri)).setVisibility(View.INVISIBLE);
		// ApiConnectFinish fills these two fields later, so they must be looked up before any
		// request 13 can return.
		informationListLv = (ListView) informationLayout.findViewById(R.id.information_list);
		informationTv = (TextView) informationLayout.findViewById(R.id.information_text);
	}

	private void SetEvent() {
		SideMenuBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchDrawer();
			}
		});
	}


	@Override
	protected void onResume() {
		super.onResume();

		// 註冊廣播
		registerBroadcastReceiver();

		// 重新設定推播狀態
		if (isOnline() && log_Manager.getIntance(Historical.this) != null) {
			// Push status is re-sent only when the device is online, the log manager exists, its
			// "GcmUpdata" value is "0" and Token is non-empty.
			if ("0".equals(log_Manager.getIntance(Historical.this).getString("GcmUpdata")) && !TextUtils.isEmpty(Token)) {
				setGcmStatus(log_Manager.getIntance(Historical.this).getGcmSettingString("Gcm_Status"));
			}
		}
	}

	@Override
	public void onStop() {
		// 在 Activity 停止時取消註冊廣播
		unregisterBroadcastReceiver();

		super.onStop();
	}

	@Override
	public boolean onKeyDown(int KeyCode, KeyEvent event) {
		switch (KeyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back is handled in priority order: first cancel the suspension button, then
				// close the information panel, otherwise finish. Only the first two return true;
				// the finish branch still falls through to super.
				if (iBeaconMonitorService.web_check && suspensionButton != null) {
					suspensionButton.cancelClick();
					return true;
				}else if (informationLayout.getVisibility() == View.VISIBLE) {
					informationLayout.setVisibility(View.GONE);
					return true;
				} else {
					System.gc();
					finish();
				}
				break;
		}
		return super.onKeyDown(KeyCode, event);
	}

	/**
	 * Orders records by their "time" string parsed with formatter; a parse failure logs and
	 * returns 0, so that pair counts as equal.
	 */
	class MapComparatorAsc implements Comparator<HashMap<String, String>> {
		@Override
		public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
			try {
				Date d1 = formatter.parse(lhs.get("time"));
				Date d2 = formatter.parse(rhs.get("time"));
				if (d1 != null && d2 != null) {
					if (d1.before(d2))
						return -1;
					else if (d1.after(d2))
						return 1;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return 0;
		}
	}

	// 移除已過期的推播
	private void checkpushdata(Date date) {
		// After a removal, i is stepped back so the element that shifted into slot i is checked.
		// With [expired A, B], A is removed at index 0, B moves to index 0, and the loop then
		// visits index 0 again.
		for (int i = 0; i < push_data.size(); i++) {
			try {
				// If "endtime" cannot be parsed, the exception is logged and the record is kept.
				if (formatter.parse(push_data.get(i).get("endtime")).before(date)) {
					push_data.remove(i);
					i--;
				}
			} catch (Exception e) {
				Log.e("Push Time check", "error");
			}
		}
	}

	public class HistoricalAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		Context ctx;

		public HistoricalAdapter(Context c) {
			ctx = c;
		}

		@Override
		public int getCount() {
			return historical_data.size();
		}

		@Override
		public Object getItem(int arg0) {
			return historical_data.get(arg0);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final LinearLayout layout;
			// Reused rows keep the minimum height, 14.5% of vHeight, set when they were first
			// inflated.
			if (convertView == null) {
				layout = (LinearLayout) LinearLayout.inflate(ctx, R.layout.item_historical, null);
				layout.setMinimumHeight((int) (vHeight * 0.145));
			} else {
				layout = (LinearLayout) convertView;
			}
			ImageView icon = (ImageView) layout.findViewById(R.id.Icon_iv);
			TextView title = (TextView) layout.findViewById(R.id.Title_tv);
			TextView time = (TextView) layout.findViewById(R.id.Time_tv);
			// The icon comes from substrings in "idname", checked in order: stop, then route, then
			// push, with the first match winning.
			if (historical_data.get(position).get("idname").contains("bsn-stp-")) {
				icon.setImageResource(R.drawable.icon_stop);
			} else if (historical_data.get(position).get("idname").contains("bsn-bus-")) {
				icon.setImageResource(R.drawable.icon_route);
			} else if (historical_data.get(position).get("idname").contains("push_")) {
				icon.setImageResource(R.drawable.icon_push);
			} else {
				icon.setImageResource(R.drawable.icon_other);
			}
			title.setText(historical_data.get(position).get("title"));
			title.setSelected(true);
			time.setText(historical_data.get(position).get("time"));
			return layout;
		}

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			// Push entries open Push_Content with their stored fields and close this activity.
			// Other entries send request 13, built from the URL template with "idname" and
			// "history", and nothing is sent while offline.
			if (historical_data.get(position).get("idname").contains("push_")) {
				Bundle bundle = new Bundle();
				bundle.putString("message_id", historical_data.get(position).get("idname"));
				bundle.putString("message_title", historical_data.get(position).get("title"));
				bundle.putString("message_content", historical_data.get(position).get("content"));
				bundle.putString("message_endtime", historical_data.get(position).get("endtime"));
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(Historical.this, Push_Content.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			} else {
				if (isOnline())
					apiConnectModule.ConnectGet(13,
						String.format(GetHistoricalURLFromJNI(), historical_data.get(position).get("idname"), "history"),
						"", ApiConnectModule.Default_Timeout, 10004, apiConnectInterFace, false);
			}
		}

	}

	/**
	 * Counts replies to request 13; on every tenth reply a garbage collection is requested and the
	 * counter resets.
	 */
	int buttompush = 0;

	/**
	 * Shared by the comparator and checkpushdata, so both "time" and "endtime" values must match
	 * this pattern.
	 */
	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/**
	 * Items from the latest request 13 reply; each map holds "title", "url" and the reply's
	 * top-level "name".
	 */
	ArrayList<HashMap<String, Object>> Suspensionarray = new ArrayList<HashMap<String, Object>>();
	InformationAdapter informationAdapter;
	ListView informationListLv;
	TextView informationTv;

	@Override
	public void ApiConnectFinish(int Number, ApiResponseData ARD) {
		switch (Number) {
			case 13:
				String reason = "";
				// Each reply replaces the earlier items. On failure or an empty response, nothing
				// is added and reason stays empty, so the panel below may show an empty text.
				Suspensionarray.clear();
				// Only a successful, non-empty reply is parsed. With resultCode "0", the "data"
				// string is read as a JSON array; otherwise "reason" is kept for display. A
				// JSONException stops parsing, but items already added stay.
				if (ARD.Response_Status.equals("Success") && ARD.Response_O.length() != 0) {
					try {
						JSONObject object = ARD.Response_O;
						String name = object.getString("name");
						String result = object.getString("resultCode");
						if (result.equals("0")) {
							JSONArray A1 = new JSONArray(object.getString("data"));
							for (int j = 0; j < A1.length(); j++) {
								JSONObject o1 = A1.getJSONObject(j);
								HashMap<String, Object> map1 = new HashMap<String, Object>();
								map1.put("title", o1.getString("title"));
								map1.put("url", o1.getString("infoUrl"));
								map1.put("name", name);
								Suspensionarray.add(map1);
							}
						} else {
							reason = object.getString("reason");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				buttompush += 1;
				if (!Suspensionarray.isEmpty()) {
					LinearLayout.LayoutParams l3 = (LinearLayout.LayoutParams) informationListLv.getLayoutParams();
					// The list's layout weight equals the item count, capped at 4: two items give
					// weight 2 and six give weight 4.
					switch (Suspensionarray.size()) {
						case 1:
							l3.weight = 1;
							informationListLv.setLayoutParams(l3);
							break;
						case 2:
							l3.weight = 2;
							informationListLv.setLayoutParams(l3);
							break;
						case 3:
							l3.weight = 3;
							informationListLv.setLayoutParams(l3);
							break;
						default:
							l3.weight = 4;
							informationListLv.setLayoutParams(l3);
							break;
					}
					informationAdapter = new InformationAdapter(this);
					informationListLv.setAdapter(informationAdapter);
					informationListLv.setOnItemClickListener(informationAdapter);
					informationListLv.setVisibility(View.VISIBLE);
					informationTv.setVisibility(View.GONE);
				} else {
					informationListLv.setVisibility(View.GONE);
					informationTv.setVisibility(View.VISIBLE);
					informationTv.setText(reason);
				}
				// The panel is shown whether items or a reason text were produced; tapping it or
				// pressing back hides it again.
				informationLayout.setVisibility(View.VISIBLE);
				informationLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						informationLayout.setVisibility(View.GONE);
					}
				});
				if (buttompush == 10) {
					Runtime.getRuntime().gc();
					buttompush = 0;
				}
				break;
		}
	}

	public class InformationAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		Context ctx;

		public InformationAdapter(Context context) {
			ctx = context;
		}

		@Override
		public int getCount() {
			return Suspensionarray.size();
		}

		@Override
		public Object getItem(int arg0) {
			return Suspensionarray.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Row height is 7% of vHeight, set only on newly inflated rows.
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) Math.abs(vHeight * 0.07));
			LinearLayout listLayout;
			if (convertView == null) {
				listLayout = (LinearLayout) LinearLayout.inflate(ctx, R.layout.item_infroamtion, null);
				listLayout.setLayoutParams(layoutParams);
			} else {
				listLayout = (LinearLayout) convertView;
			}
			TextView title = (TextView) listLayout.findViewById(R.id.TitleTv);
			TextView banner = (TextView) listLayout.findViewById(R.id.banner);
			title.setText(Suspensionarray.get(position).get("title").toString());
			// Both branches are needed because rows are recycled: the divider banner is hidden on
			// the last row only.
			if (position == (Suspensionarray.size() - 1)) {
				banner.setVisibility(View.GONE);
			} else {
				banner.setVisibility(View.VISIBLE);
			}
			return listLayout;
		}

		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
			Bundle bundle = new Bundle();
			bundle.putString("title", Suspensionarray.get(position).get("title").toString());
			bundle.putString("url", Suspensionarray.get(position).get("url").toString());
			bundle.putString("name", Suspensionarray.get(position).get("name").toString());
			// Tells WebviewInformation which screen opened it.
			bundle.putString("page", "Historical");
			Intent intent = new Intent();
			intent.putExtras(bundle);
			intent.setClass(Historical.this, WebviewInformation.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}

	}

	/**
	 * 註冊廣播監聽器
	 */
	private void registerBroadcastReceiver() {
		if (mBroadcastReceiver == null) {
			pLog.e(false, "TainanBus", "registerBroadcastReceiver");
			mBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					pLog.i(false, "TainanBus", "onReceive : " + intent.getAction().toString());
					// Only this action is handled, and its route, station and arrival-time extras
					// are forwarded to the dialog.
					if (intent != null && intent.getAction().equals("tainanBus.ShowDialogSmartWaitingComing")) {
						String routeName = intent.getStringExtra("routeName");
						String stationName = intent.getStringExtra("stationName");
						String arriveTime = intent.getStringExtra("arriveTime");
						// The dialog goes to the current activity, not necessarily this one, and
						// is shown only if that activity is a MainModule and not finishing.
						Activity currentActivity = AppActivityManager.getCurrentActivity();
						if (currentActivity != null && !currentActivity.isFinishing()) {
							// 在當前Activity執行showDialogSmartWaitingComing
							currentActivity.runOnUiThread(() -> {
								if (currentActivity instanceof MainModule) {
									((MainModule) currentActivity).showDialogSmartWaitingComing(
										currentActivity, routeName, stationName, arriveTime
									);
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
			// From Android 13 an export flag is required; RECEIVER_NOT_EXPORTED keeps other apps
			// from delivering this action.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				this.registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				this.registerReceiver(mBroadcastReceiver, intentFilter);
			}
		}
	}

	/**
	 * 取消註冊廣播監聽器
	 */
	private void unregisterBroadcastReceiver() {
		try {
			if (mBroadcastReceiver != null) {
				unregisterReceiver(mBroadcastReceiver);
				// Clearing the field lets the next onResume register a fresh receiver.
				mBroadcastReceiver = null;
			}
		} catch (IllegalArgumentException e) {
			pLog.e(false, "TainanBus", "Receiver not registered or already unregistered: " + e.getMessage());
		}
	}


}
