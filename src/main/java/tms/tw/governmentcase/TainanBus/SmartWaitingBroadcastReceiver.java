/*
 * Receives the smart-waiting broadcast and shows its route, station and arrival time as a dialog
 * on whichever activity is current. It reads the three values from string extras, looks up the
 * dialog method on the activity's class at call time and runs it on that activity's UI thread. Any
 * activity with a public showDialogSmartWaitingComing(Context, String, String, String) therefore
 * gets the dialog.
 */
package tms.tw.governmentcase.TainanBus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Method;

import tms.tw.utils.pLog;

public class SmartWaitingBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String routeName = intent.getStringExtra("routeName");
        String stationName = intent.getStringExtra("stationName");
        String arriveTime = intent.getStringExtra("arriveTime");

        pLog.i(false , "TainanBus", "[SmartWaitingBroadcastReceiver] → Received broadcast");
        pLog.i(false , "TainanBus", "[SmartWaitingBroadcastReceiver] → Data = " + routeName + ", " + stationName + ", " + arriveTime);

        Activity currentActivity = AppActivityManager.getCurrentActivity();

        if (currentActivity != null)
        {
            pLog.i(false , "TainanBus", "[SmartWaitingBroadcastReceiver] → currentActivity = " + currentActivity.getClass().getSimpleName());
        }
        else
        {
            pLog.w(false , "TainanBus", "[SmartWaitingBroadcastReceiver] → currentActivity = NULL");
        }

        // Only a current activity that is not finishing gets the dialog; otherwise the receiver
        // just logs a warning.
        if (currentActivity != null && !currentActivity.isFinishing())
        {
            currentActivity.runOnUiThread(() ->
            {
                try
                {
                    // Looked up by reflection so activities without this method are skipped
                    Method method = currentActivity.getClass().getMethod("showDialogSmartWaitingComing", Context.class, String.class, String.class, String.class);
                    pLog.i(false , "TainanBus", "Invoking showDialogSmartWaitingComing on " + currentActivity.getClass().getSimpleName());
                    // The activity itself is passed as the Context argument.
                    method.invoke(currentActivity, currentActivity, routeName, stationName, arriveTime);
                }
                catch (NoSuchMethodException e)
                {
                    // Logs the activity's class name as a warning, and no dialog appears.
                    pLog.w(false , "TainanBus", currentActivity.getClass().getSimpleName() + " 沒有 showDialogSmartWaitingComing 方法，略過 Dialog 顯示");
                }
                catch (Exception e)
                {
                    pLog.e(false , "TainanBus", "呼叫 showDialogSmartWaitingComing 發生例外：" + e.getMessage());

                    e.printStackTrace();
                }
            });
        }
        else
        {
            pLog.w(false , "TainanBus", "No active Activity，無法顯示 Dialog");
        }
    }
}
