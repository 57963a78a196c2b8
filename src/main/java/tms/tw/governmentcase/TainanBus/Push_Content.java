/*
 * Shows one pushed message (title, content, end time) from the launching intent's extras in a
 * rounded content card. When the extras carry a check key, the message is stamped with the current
 * minute and appended to the list kept under the key push through readdata and savedata. The back
 * button or back key returns to Billboard. Between onResume and onStop the activity also listens
 * for the smart-waiting broadcast and shows its dialog on whichever activity is current.
 */
package tms.tw.governmentcase.TainanBus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import tms.tw.utils.pLog;

public class Push_Content extends MainModule
{
	/**
	 * The message shown here, keyed idname, title, content and endtime, plus time when it is
	 * saved.
	 */
	HashMap<String, String> onedata = new HashMap<String, String>();
	
	/**
	 * Stored messages plus this one, written back as a whole under push.
	 */
	ArrayList<HashMap<String, String>> push_data = new ArrayList<HashMap<String,String>>();
	
	ImageView back;
	private BroadcastReceiver mBroadcastReceiver;
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mainlayout);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        Bundle bundle = getIntent().getExtras();
        
        // Without extras nothing is built, so this screen gets no widgets or listeners.
        if(bundle != null)
        {
        	onedata.put("idname", bundle.getString("message_id"));
        	onedata.put("title", bundle.getString("message_title"));
        	onedata.put("content", bundle.getString("message_content"));
        	onedata.put("endtime", bundle.getString("message_endtime"));
        	
        	if(bundle.containsKey("check"))
        	{
        		// The pattern keeps minute precision only, so a message opened at 14:05:59 is
        		// stored as 14:05.
        		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				String st = sdf.format(new Date(System.currentTimeMillis()));
            	onedata.put("time", st);
            	// Earlier messages are copied in first so the new one lands at the end of the
            	// saved list.
            	if(!(readdata("push").isEmpty()))
	        	{
	        		push_data.addAll(readdata("push"));
	        	}
        		push_data.add(onedata);
        		savedata(push_data,"push");
        	}
        	
        	// GetProportion runs before CreateWidget, which sizes the top menu from vHeight.
        	GetProportion();
            
        	CreateWidget();
        	
        	SetEvent();
        }
    }
	
	private void CreateWidget()
    {
    	// Top menu height is 9% of vHeight, truncated: 1920 gives 172.
    	RelativeLayout Topmenu = (RelativeLayout) RelativeLayout.inflate(this, R.layout.top_menu, null);
    	((RelativeLayout)findViewById(R.id.TopLayout)).addView(Topmenu,
		 		new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
		 				                   (int)(vHeight*0.09)));
    	LinearLayout contentLayout = (LinearLayout) LinearLayout.inflate(this, R.layout.ctl_push_content, null);
		((RelativeLayout)findViewById(R.id.ContentLayout)).addView(contentLayout,
		 		new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
		 								   ViewGroup.LayoutParams.FILL_PARENT));
		LinearLayout itemLayout = (LinearLayout) LinearLayout.inflate(this, R.layout.item_content, null);
		((RelativeLayout)contentLayout.findViewById(R.id.PushContentLayout)).addView(itemLayout,
		 		new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
		 								   ViewGroup.LayoutParams.FILL_PARENT));
		((TextView)findViewById(R.id.TitleTv)).setText("");
		// The menu icon becomes a back arrow; SetEvent attaches the back action to it.
		back = (ImageView)Topmenu.findViewById(R.id.menu);
		back.setImageDrawable(getResources().getDrawable(R.drawable.go_back_left));
		
		BitmapDrawable bmpdr=(BitmapDrawable)getResources().getDrawable(R.drawable.img_contentbar);
		Bitmap scaledBitmap = bmpdr.getBitmap();
		// Passes a corner radius argument of 20 to toRoundCorner; the result becomes the
		// background of Basemap.
		BitmapDrawable roundedBmp = new BitmapDrawable(toRoundCorner(scaledBitmap, 20));
		
		TextView TitleTv = (TextView)itemLayout.findViewById(R.id.TitleTv);
        TextView ContentTv = (TextView)itemLayout.findViewById(R.id.ContentTv);
        TextView EndtimeTv = (TextView)itemLayout.findViewById(R.id.EndtimeTv);
        ImageView Basemap = (ImageView)itemLayout.findViewById(R.id.Basemap);
        
        TitleTv.setText(onedata.get("title"));
        ContentTv.setText(onedata.get("content"));
        EndtimeTv.setText(onedata.get("endtime"));
        Basemap.setBackgroundDrawable(roundedBmp);
        
    }
	
	private void SetEvent()
	{
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SwitchPage(Billboard.class);
				System.gc();
			}
		});
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // When web_check is set and a suspension button exists, back only cancels that button and
        // is consumed; otherwise it switches to Billboard and still passes the key on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
        	if (iBeaconMonitorService.web_check && suspensionButton != null) 
		    {
            	suspensionButton.cancelClick();	
            	return true;
        	}
        	SwitchPage(Billboard.class);
    		System.gc();
        }
       return super.onKeyDown(keyCode, event);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
        // Registered on resume and removed on stop, so it listens while the screen is in the
        // foreground or only paused.
        registerBroadcastReceiver();    // 註冊廣播接收器
	}

	@Override
    public void onStop() {
        unregisterBroadcastReceiver();  // 解除註冊廣播接收器
        super.onStop();
    }
    private void registerBroadcastReceiver() {
        // The null check stops a second onResume without an onStop from registering twice.
        if (mBroadcastReceiver == null) {
        	pLog.e(false, "TainanBus", "registerBroadcastReceiver");
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                	pLog.i(false, "TainanBus", "onReceive : " + intent.getAction().toString());
                    // MyApplication also registers this action, so while this receiver is active
                    // both receivers get each broadcast.
                    if (intent != null &&  intent.getAction().equals("tainanBus.ShowDialogSmartWaitingComing")) {
                        String routeName = intent.getStringExtra("routeName");
                        String stationName = intent.getStringExtra("stationName");
                        String arriveTime = intent.getStringExtra("arriveTime");
                        
                        // 在UI線程中顯示對話框
                        Activity currentActivity = AppActivityManager.getCurrentActivity();
                        if (currentActivity != null && !currentActivity.isFinishing()) {
                            currentActivity.runOnUiThread(() -> {
                                // Only MainModule subclasses have showDialogSmartWaitingComing;
                                // other activities are skipped without a log.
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
            };
            
            IntentFilter filter = new IntentFilter();
            filter.addAction("tainanBus.ShowDialogSmartWaitingComing");
            
            // From API 33 the receiver is registered as not exported, so broadcasts from other
            // apps do not reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mBroadcastReceiver, filter);
            }
        }
    }
    private void unregisterBroadcastReceiver() {
        // Nulling the field after unregistering lets the next onResume register a new receiver; an
        // IllegalArgumentException from a receiver that is not registered is only logged.
        try {
			if (mBroadcastReceiver != null) {
			    unregisterReceiver(mBroadcastReceiver);
			    mBroadcastReceiver = null;
			}
		} catch (IllegalArgumentException e) {
			// 處理廣播釋放時的錯誤拋出
            pLog.e(false, "TainanBus", "Receiver not registered or already unregistered: " + e.getMessage());
        }
    }
}
