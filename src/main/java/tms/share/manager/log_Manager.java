/*
 * Keeps one shared wrapper over the private "share" preferences file, so activities, the beacon
 * service and the messaging services read and write the same keys. The first getIntance call
 * builds the instance, and later calls return it whatever context they pass.
 */
package tms.share.manager;

import android.app.Activity;
import android.content.SharedPreferences;

import tms.tw.governmentcase.TainanBus.FirebaseMessaging;
import tms.tw.governmentcase.TainanBus.GCMIntentService;
import tms.tw.governmentcase.TainanBus.iBeaconMonitorService;

public class log_Manager {
    /**
     * Created lazily by the first getIntance call; its preferences come from that caller's context
     * and are never replaced.
     */
    private static log_Manager log_Manager;
    private SharedPreferences sp;

    public log_Manager(Activity activity) {
        // Mode 0 is Context.MODE_PRIVATE; only the SharedPreferences handle is kept, not the
        // activity.
        this.sp = activity.getSharedPreferences("share", 0);
    }

    public log_Manager(iBeaconMonitorService service) {
        this.sp = service.getSharedPreferences("share", 0);
    }

    public log_Manager(GCMIntentService service) {
        this.sp = service.getSharedPreferences("share", 0);
    }

    public log_Manager(FirebaseMessaging firebaseMessaging) {
        this.sp = firebaseMessaging.getSharedPreferences("share", 0);
    }

    public static log_Manager getIntance(Activity activity) {
        if (log_Manager == null) {
            log_Manager = new log_Manager(activity);
        }
        return log_Manager;
    }

    public static log_Manager getIntance(iBeaconMonitorService beaconMonitorService) {
        if (log_Manager == null) {
            log_Manager = new log_Manager(beaconMonitorService);
        }
        return log_Manager;
    }

    public static log_Manager getIntance(GCMIntentService gcmIntentService) {
        if (log_Manager == null) {
            log_Manager = new log_Manager(gcmIntentService);
        }
        return log_Manager;
    }

    public static log_Manager getIntance(FirebaseMessaging firebaseMessaging) {
        if (log_Manager == null) {
            log_Manager = new log_Manager(firebaseMessaging);
        }
        return log_Manager;
    }

    public void setString(String key, String value) {
        // commit writes synchronously, so the value is stored once this call returns.
        this.sp.edit().putString(key, value).commit();
    }

    public String getString(String key) {
        // A key never set reads back as the string "0".
        return this.sp.getString(key, "0");
    }

    public void setGcmSettingString(String key, String value) {
        this.sp.edit().putString(key, value).commit();
    }

    public String getGcmSettingString(String key) {
        // Uses the same file and keys as getString, but a missing key reads as "1".
        return this.sp.getString(key, "1");
    }

    public void setInt(String key, int id) {
        this.sp.edit().putInt(key, id).commit();
    }

    public int getInt(String key) {
        // A missing key returns -1.
        return this.sp.getInt(key, -1);
    }
}
