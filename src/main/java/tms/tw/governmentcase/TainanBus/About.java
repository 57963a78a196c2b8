/*
 * Activity that shows the app's version information inside the shared main layout. It inflates a
 * top bar and an about panel, then fills three text views from the package's versionName and
 * versionCode. While it is visible, it keeps a receiver registered that forwards "smart waiting"
 * arrival broadcasts to whichever MainModule activity is currently resumed. On resume, when
 * online, it may push the stored push-notification setting through setGcmStatus.
 */
package tms.tw.governmentcase.TainanBus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tms.share.manager.log_Manager;
import tms.tw.utils.pLog;

/**
 * Inherits navigation, connectivity checks, Token and the dialog helper from MainModule.
 */
public class About extends MainModule {
    TextView Version01;
    TextView Version02;
    TextView Version03;
    ImageView SideMenuBtn;
    TextView titleTv;
    /**
     * Non-null only between registerBroadcastReceiver and unregisterBroadcastReceiver; the null
     * check is what stops double registration.
     */
    private BroadcastReceiver mBroadcastReceiver;
    //============================================================================== ActivityLifeCycle Start

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come after super.onCreate and before setContentView, because window features cannot
        // be requested once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mainlayout);

        // CreateWidget must run first, because it assigns the view fields that SetEvent and the
        // version block below dereference.
        CreateWidget();
        SetEvent();

        try {
            // Reads this app's own package entry, which is how the activity gets versionName and
            // versionCode without hard-coding them.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            int version = info.versionCode;
            String versionName = info.versionName;
            // Each string resource is used as a format pattern; for example, versionName "2.1"
            // fills the placeholder in About02 and About04.
            Version01.setText(String.format(getString(R.string.About02), versionName));
            // versionCode is an int, so it is converted to text before formatting into About03.
            Version02.setText(String.format(getString(R.string.About03), String.valueOf(version)));
            Version03.setText(String.format(getString(R.string.About04), versionName));
            titleTv.setText(getResources().getString(R.string.AboutTitle));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        isOnline();
    }

    private void CreateWidget() {
        DisplayMetrics tDisplay = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(tDisplay);
        // Used only to size the top bar relative to the physical screen height.
        int ScreenHeight = tDisplay.heightPixels;

        RelativeLayout TopMenu_Layout = (RelativeLayout) RelativeLayout.inflate(
                this, R.layout.top_menu, null);
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.TopLayout);
        // The top bar gets 9% of the screen height; for example, 1920 px gives (int)(172.8) = 172
        // px.
        mainLayout.addView(TopMenu_Layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (ScreenHeight * 0.09)));

        RelativeLayout MiddleMenu_Layout = (RelativeLayout) RelativeLayout.inflate(
                this, R.layout.ctl_about, null);
        RelativeLayout mainLayout1 = (RelativeLayout) findViewById(R.id.ContentLayout);
        // The about panel fills the whole content container.
        mainLayout1.addView(MiddleMenu_Layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        //========================================================================== Widget Start ================================
        titleTv = (TextView) findViewById(R.id.TitleTv);
        titleTv.setText(getResources().getString(R.string.AboutTitle));

        Version01 = ((TextView) findViewById(R.id.Version1));
        Version02 = ((TextView) findViewById(R.id.Version2));
        Version03 = ((TextView) findViewById(R.id.Version3));
        SideMenuBtn = (ImageView) findViewById(R.id.menu);

        SetNavMenu();
        //==================================================================== Widget End ================================

    }

    private void SetEvent() {
        // The side-menu icon toggles the navigation drawer supplied by MainModule.
        SideMenuBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switchDrawer();
            }
        });
    }
    //============================================================================== BtnEvent End

    //======================================================================================================== ActivityLifeCycle
    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered here and removed in onStop, so dialogs are forwarded only
        // while this activity is at least started.
        registerBroadcastReceiver();
        if (isOnline()) {
            if (log_Manager.getIntance(About.this) != null) {
                // Comparing with "0".equals avoids a NullPointerException when the stored value is
                // missing.
                if ("0".equals(log_Manager.getIntance(About.this).getString("GcmUpdata"))) {
                    // The status is pushed only when the inherited Token is non-empty.
                    if (!TextUtils.isEmpty(Token)) {
                        String Gcm_Status = log_Manager.getIntance(About.this).getGcmSettingString("Gcm_Status");
                        setGcmStatus(Gcm_Status);
                    }
                }
            }

        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // The receiver is removed before super.onStop, matching the registration in onResume.
        unregisterBroadcastReceiver();
        super.onStop();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
                // When the web check flag is set and a suspension button exists, Back only cancels
                // that button and consumes the event.
                if (iBeaconMonitorService.web_check && suspensionButton != null) {
                    suspensionButton.cancelClick();
                    return true;
                }
                // Otherwise the activity finishes, and the break still hands the key to
                // super.onKeyDown.
                System.gc();
                this.finish();
                break;

        }

        return super.onKeyDown(keyCode, event);
    }

    //============================================================================== ActivityLifeCycle End

    //========================================================================================================= BroadcastReceiver

    private void registerBroadcastReceiver() {
        if (this.mBroadcastReceiver == null) {
            pLog.e(false, "TainanBus", "registerBroadcastReceiver");
            // Created lazily; a repeated onResume without an onStop in between reuses the existing
            // instance and registers nothing new.
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    pLog.i(false, "TainanBus", "onReceive : " + intent.getAction().toString());
                    // Only this one action is acted on, and the three extras are read as strings,
                    // so each may be null if the sender omitted it.
                    if (intent != null && intent.getAction().equals("tainanBus.ShowDialogSmartWaitingComing")) {
                        String routeName = intent.getStringExtra("routeName");
                        String stationName = intent.getStringExtra("stationName");
                        String arriveTime = intent.getStringExtra("arriveTime");
                        // The dialog goes to the activity AppActivityManager last saw resumed,
                        // which need not be this About instance.
                        Activity currentActivity = AppActivityManager.getCurrentActivity();
                        if (currentActivity != null && !currentActivity.isFinishing()) {
                            // The dialog is posted to that activity's UI thread, because onReceive
                            // runs without any guarantee of the caller's thread.
                            currentActivity.runOnUiThread(() -> {
                                // Only MainModule subclasses have showDialogSmartWaitingComing;
                                // any other activity silently skips the dialog.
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
            // From API 33, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; older
            // versions use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(
                    mBroadcastReceiver,
                    filter,
                    Context.RECEIVER_NOT_EXPORTED
                );
            } else {
                registerReceiver(mBroadcastReceiver, filter);
            }
        }
    }

    private void unregisterBroadcastReceiver() {
        try {
            if (this.mBroadcastReceiver != null) {
                // The field is reset to null afterwards so the next onResume builds and registers
                // a fresh receiver.
                unregisterReceiver(this.mBroadcastReceiver);
                this.mBroadcastReceiver = null;
            }
        } catch (IllegalArgumentException e) {
            pLog.e(false, "TainanBus", "Receiver not registered or already unregistered: " + e.getMessage());
        }
    }
    //============================================================================================== BroadcastReceiver End
}
