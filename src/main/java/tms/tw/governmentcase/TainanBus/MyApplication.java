/*
 * At startup, registers an activity lifecycle tracker and an application-wide receiver for the
 * smart-waiting broadcast action. On API 33 and later the receiver is registered as not exported,
 * so broadcasts from other apps do not reach it; older versions use the plain two-argument call.
 */
package tms.tw.governmentcase.TainanBus;

import android.app.Application;
import android.content.IntentFilter;
import android.os.Build;

public class MyApplication extends Application {
    private SmartWaitingBroadcastReceiver smartWaitingBroadcastReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // 註冊 Activity 生命週期回調
        registerActivityLifecycleCallbacks(new AppActivityManager());

        // 在 Application 級別註冊廣播接收器
        IntentFilter filter = new IntentFilter();
        filter.addAction("tainanBus.ShowDialogSmartWaitingComing");

        smartWaitingBroadcastReceiver = new SmartWaitingBroadcastReceiver();

        // 根據 Android 版本選擇註冊方式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(smartWaitingBroadcastReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(smartWaitingBroadcastReceiver, filter);
        }
    }
}
