/*
 * Static facade for an Android app's utility layer: most methods forward to sibling helpers for
 * preference storage, toasts, device and network info, dialogs and logging. Input validation,
 * private-file I/O, Play services checks, foreground and screen detection, device IDs, and email
 * or page launching are written inline. init must run first: it stores the context and debug flag
 * in static fields that later calls read, then initialises storage and then the IP checker.
 * pFileHelperInit must run before any file method, because it sets the base directory those
 * methods build paths from. All state is static and shared by every caller.
 */
package tms.tw.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.icu.util.Output;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public class pLib {

    /**
     * Set to true at the very start of init, so it reports that init was called, not that it
     * succeeded.
     */
    public static boolean isInit = false;
    public static String ViewLabel      = "pLib";
    /**
     * Built once when the class loads, so assigning a new ViewLabel later does not change TAG.
     */
    public static String TAG            = "[" + ViewLabel + "] ";
    /**
     * Global log gate read by the two-argument logging overloads and passed to storage init; init
     * overwrites it.
     */
    public static boolean isDebugMode   = false;
    /**
     * Shared context used by toasts, dialogs, file helpers and the Play-store, email and page
     * launchers. Both init and pFileHelperInit assign it, and whichever runs last wins.
     */
    public static Context pContext;

    //台灣手機號碼格式 09xxxxxxxx
    public static final Pattern PHONE = Pattern.compile("^(09)\\d{8}$");


    public static boolean isInit(){
        return isInit;
    }

    //初始化
    public static boolean init(Context context, String PrefixName, boolean isDebugMode){
        // The debug flag must be stored before initDB runs, because initDB passes the static
        // field, not the parameter, on to storage init.
        isInit = true;
        pLib.pContext = context;
        pLib.isDebugMode = isDebugMode;


        //初始化DB
        boolean init_db = initDB(context, PrefixName);
        // Stops at the first failing step and returns false, so the IP checker is never
        // initialised when storage init fails. When both steps succeed, the IP checker's result is
        // the return value.
        if(!init_db){
            pLog.i(pLib.isDebugMode, TAG, "initDB fail");
            return init_db;
        }



        //初始化NET
        boolean init_net = initIPChecker(context);
        if(!init_net){
            pLog.i(pLib.isDebugMode, TAG, "initIPChecker fail");
            return init_net;
        }



        return init_net;
    }

    //在google play 上下載app
    public static void openGooglePlayAPP(int mode, String pkg){
        // Only mode 0 launches anything; any other mode returns without effect.
        if (mode==0){
            String URL = "";

            try {
                URL = "market://details?id=";
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(URL + pkg));
                // The market: scheme opens the store app. If no activity handles it,
                // ActivityNotFoundException triggers the retry with the web URL for the same
                // package. Both routes need pContext to be set already.
                pLib.pContext.startActivity(i);
            }
            catch (android.content.ActivityNotFoundException anfe) {
                URL = "http://play.google.com/store/apps/details?id=";
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(URL + pkg));
                pLib.pContext.startActivity(i);
            }

        }
    }

/*===================================================================================================*/
    //pDB
/*===================================================================================================*/
    public static boolean initDB(Context context, String PrefixName){
        return pDB.init(context, PrefixName, isDebugMode);
    }

    public static boolean set(String key, String value){
        return pDB.set(key, value);
    }

    public static boolean set(String key, int value){
        return pDB.set(key, value);
    }

    public static String get(String key, String defValue){
        return pDB.get(key, defValue);
    }

    public static boolean setList(String key, List<String> list){
        return pDB.setList(key, list);
    }

    public static List<String> getList(String key, String defValue){
        // Returns whatever pDB.getList produces; the list created here is replaced immediately.
        List<String> list = new ArrayList<>();
        list = pDB.getList(key, defValue);
        return list;
    }

/*===================================================================================================*/
    //pToast
/*===================================================================================================*/
    // 不同 function依定制不同 String 與 int
    public static void showToast(String msg, int len){
        // Uses the shared pContext, so init must have run. The overloads below take an explicit
        // context instead.
        pToast.showToast(pLib.pContext, msg, len);

    }
    public static void showToast (int resId, int len) {
        pToast.showToast(pLib.pContext, resId, len);
    }

    // 自定義Toast
    public static void showCustomToast(Context context, String msg){
        pToast.showCustomToast(context, msg);

    }
    public static void showCustomToastWithDuration(Context context, String msg, int length){
        pToast.showCustomToastWithDuration(context, msg, length);

    }



/*===================================================================================================*/
    //pPhoneInfo
/*===================================================================================================*/
    // getPhone_timeZone
    public static String getPhone_timeZone_DisplayName(){
        return pPhoneInfo.getPhone_timeZone_DisplayName();
    }

    public static String getPhone_timeZone_ID(){
        return pPhoneInfo.getPhone_timeZone_ID();
    }

    public static int getPhone_timeZone_rawOffset(){
        return pPhoneInfo.getPhone_timeZone_rawOffset();
    }

    public static String getPhone_timeZone_getCurrentTimeZone(boolean isAndroidM_timezone){
        return pPhoneInfo.getCurrentTimeZone(isAndroidM_timezone);
    }

    public static int[] getPhone_systemTime(){
        return pPhoneInfo.getPhone_systemTime();
    }

    // OS版本
    public static String getPhone_deviceManufacturer(){
        return pPhoneInfo.getPhone_deviceManufacturer();
    }

    public static int getPhone_SDKVersion(){

        return pPhoneInfo.getPhone_SDKVersion();
    }

    // 電信業者
    public static String getPhone_type(Context context){
        return pPhoneInfo.getPhone_type(context);
    }

    public static String getPhone_roamingStatus(Context context){
        return pPhoneInfo.getPhone_roamingStatus(context);
    }

    public static String getPhone_country(Context context){
        return pPhoneInfo.getPhone_country(context);
    }

    public static String getPhone_operator(Context context){
        return pPhoneInfo.getPhone_operator(context);
    }

    public static String getPhone_operatorName(Context context){
        return pPhoneInfo.getPhone_operatorName(context);
    }

    public static String getPhone_networkType(Context context){
        return pPhoneInfo.getPhone_networkType(context);
    }

    public static String getPhone_phoneType(Context context){
        return pPhoneInfo.getPhone_phoneType(context);
    }

    public static String getPhone_mcc(Context context){
        return pPhoneInfo.getPhone_mcc(context);
    }

    public static String getPhone_mnc(Context context){
        return pPhoneInfo.getPhone_mnc(context);
    }

    public static String getGSMPhone_lac(Context context){
        return pPhoneInfo.getGSMPhone_lac(context);
    }

    public static String getGSMPhone_cellId(Context context){
        return pPhoneInfo.getGSMPhone_cellId(context);
    }

    // cdma手機電信業者個別資訊
    public static String getCDMAPhone_lac(Context context){
        return pPhoneInfo.getCDMAPhone_lac(context);
    }

    public static String getCDMAPhone_cellId(Context context){
        return pPhoneInfo.getCDMAPhone_cellId(context);
    }

    // 裝置GPS座標
    public static Double[] getPhone_coordinates_byGPS(Context context){
        return pPhoneInfo.getPhone_coordinates_byGPS(context);

    }

    public static Double[] getPhone_coordinates_byWIFI(Context context){
        return pPhoneInfo.getPhone_coordinates_byWIFI(context);

    }

    // 螢幕尺寸
    public static int[] getPhone_screenSize(Context context){
        return pPhoneInfo.getPhone_screenSize(context);
    }

    public static int getPhone_statusBarHeight(Context context){
        return pPhoneInfo.getPhone_statusBarHeight(context);
    }



    // GPS距離計算
    public static double getDistance1(double lat1,double lng1,double lat2,double lng2){
        return  pPhoneInfo.getDistance1(lat1,lng1,lat2,lng2);

    }

    public static double getDistance2(double lat1,double lng1,double lat2,double lng2){
        return  pPhoneInfo.getDistance2(lat1,lng1,lat2,lng2);

    }


    // 開啟 GPS定位
    public static void openGPS(Context mContext){
        pPhoneInfo.openGPS(mContext);
    }

    // 開啟 WIFI
    public static void openWIFI(Context mContext){
        pPhoneInfo.openWIFI(mContext);
    }

    // 判斷 kindleFire 平板
    public static boolean getPhone_isAmazonDevice() {
        // Both checks are exact and case-sensitive. For example, manufacturer "Amazon" with model
        // "KFTT" returns true, but "amazon" returns false.
        return Build.MANUFACTURER.equals("Amazon") &&
                (Build.MODEL.equals("Kindle Fire") || Build.MODEL.startsWith("KF"));
    }

    //pPhoneInfo 程式碼尾段

/*===================================================================================================*/
    //pNetwork
/*===================================================================================================*/
    //Internet相關功能    連網測試
    public static boolean initIPChecker(Context context){
        return pNetwork.initIPChecker(context);

    }
    public static boolean chkIPFormat(String addr){
        return pNetwork.chkIPFormat(addr);

    }
    public static int chkNetworkStatus(Context context){
        return pNetwork.chkNetworkStatus(context);

    }
    public static boolean isInternetAvailable(Context context){
        return pNetwork.isInternetAvailable(context);

    }
    public static boolean canPingGoogle(Context context, String ip){
        return pNetwork.canPingGoogle(context, ip);

    }
    public static String getWiFiMacAddr(Context context){
        return pNetwork.getWiFiMacAddr(context);
    }

    public static String getSSID(Context context){
        return pNetwork.getSSID(context);
    }
    public static String getbBSSID(Context context){
        return pNetwork.getBSSID(context);
    }

    public static String getDNS1(Context context){
        return pNetwork.getDNS1(context);
    }
    public static String getDNS2(Context context){
        return pNetwork.getDNS2(context);
    }
    public static String getGateway(Context context){
        return pNetwork.getGateway(context);
    }
    public static String getLeaseDuration(Context context){
        return pNetwork.getLeaseDuration(context);
    }
    public static String getServerAddress(Context context){
        return pNetwork.getServerAddress(context);
    }
    public static String getIPAddress(Context context){
        return pNetwork.getIPAddress(context);
    }
    public static String getNetMask(Context context){
        return pNetwork.getNetMask(context);
    }


/*===================================================================================================*/
    //pValidator
/*===================================================================================================*/

    //字串參數是否為 email格式
    public static boolean validateEmail(String email){
        return Pattern.compile("^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}$").matcher(email).matches();
    }

    //字串參數是否只由英文與數字組成(含中文), 最大長度20
    public static boolean validateInput(String name){
        // Accepts 1 to 20 characters drawn from ASCII letters, digits and the CJK range U+4E00 to
        // U+9FA5. An empty string fails because of the {1,20} bound.
        return Pattern.matches("^[a-zA-Z0-9\u4e00-\u9fa5]{1,20}$", name);
    }
    //字串參數是否只由英文與數字組成(含中文)    包含"空白", ",", "，", ".", "。", "(", ")", "（", "）", "[", "]", "“", "”", "-", "_"    最大長度30
    public static boolean validateInput_Contact(String name){
        // Same character set as validateInput, widened to 1 to 30 characters and allowing the
        // punctuation listed above, in both ASCII and full-width forms.
        return Pattern.matches("^[a-zA-Z0-9\u4e00-\u9fa5 _\\-,\uff0c\\.\\u3002\\(\\)\\uFF08\\uFF09\\[\\]\\\"\\u201C\\u201D]{1,30}$",
                name);
    }

    public static boolean verifyFormat_phone(String phone){
        return PHONE.matcher(phone).matches();
    }

/*===================================================================================================*/
    //pLog
/*===================================================================================================*/
    //error
    public static void e(boolean log_out, String TAG, String msg){
        // Overloads taking log_out let the caller force logging on or off per call. The
        // two-argument versions below fall back to the global isDebugMode.
        if(log_out){
            pLog.e(log_out, TAG, msg);
        }
    }
    public static void e(String TAG, String msg){
        if(pLib.isDebugMode){
            pLog.e(pLib.isDebugMode, TAG, msg);
        }
    }

    //info
    public static void i(boolean log_out, String TAG, String msg){
        if(log_out){
            pLog.i(log_out, TAG, msg);
        }
    }
    public static void i(String TAG, String msg){
        if(pLib.isDebugMode){
            pLog.i(pLib.isDebugMode, TAG, msg);
        }
    }

    //verbose
    public static void v(boolean log_out, String TAG, String msg){
        if(log_out){
            pLog.v(log_out, TAG, msg);
        }
    }

    public static void v(String TAG, String msg){
        if(pLib.isDebugMode){
            pLog.v(pLib.isDebugMode, TAG, msg);
        }
    }

    //Debug
    public static void d(boolean log_out, String TAG, String msg){
        if(log_out){
            pLog.d(log_out, TAG, msg);
        }
    }
    public static void d(String TAG, String msg){
        if(pLib.isDebugMode){
            pLog.d(pLib.isDebugMode, TAG, msg);
        }
    }

    //Warning
    public static void w(boolean log_out, String TAG, String msg){
        if(log_out){
            pLog.w(log_out, TAG, msg);
        }
    }
    public static void w(String TAG, String msg){
        if(pLib.isDebugMode){
            pLog.w(pLib.isDebugMode, TAG, msg);
        }
    }


/*===================================================================================================*/
    //pGPSTracker
/*===================================================================================================*/

    public static void setTimer(){


    }

    public void lock(){


    }
    public void unlock(){



    }



/*===================================================================================================*/
    //pDialog
/*===================================================================================================*/
    public static void popupDialog(Context context, int icon_resId, int title_resId, String title_STR, String message, boolean isCancel,
                                      String posBtn_STR, String negBtn_STR,
                                      boolean isNeutralBtn, String neutralBtn_STR, String Extra1, String Extra2){
        pDialog.popupDialog(context, icon_resId, title_resId, title_STR, message, isCancel,
                posBtn_STR, negBtn_STR, isNeutralBtn, neutralBtn_STR, Extra1, Extra2);
    }

    public static void popupDialog01(String title, String Tmessage){
        pDialog.popupDialog01(pLib.pContext, title, Tmessage);
    }

    public static void popupDialog_ERR01(Context context, String errCode, String errLine){
        pDialog.popupDialog_ERR01(context, errCode, errLine);
    }

    public static void popupDialog_hasNewVersion(Context context, String title, String message, boolean forceUpdate, int version, int serverVersion, String url){
        pDialog.popupDialog_hasNewVersion(context, title, message, forceUpdate, version, serverVersion, url);
    }

/*===================================================================================================*/
    //pFileHelper
/*===================================================================================================*/

    //檔名
    private static String SDPATH;
    private static String FILESPATH;


    /**
     * Fixed name of the one file that readFromFile, writeToFile and deleteFile all work on, inside
     * FILESPATH.
     */
    private static String locationFile = "logTask.txt";
    // path

    public static void pFileHelperInit (Context mContext){
        pContext = mContext;
        // The trailing separators let callers append a bare file name; FILESPATH gets a single "/"
        // for the same reason.
        SDPATH = Environment.getExternalStorageDirectory().getPath()+"//";
        FILESPATH = pContext.getFilesDir().getPath()+"/";
    }

    public static File creatDataFile(String filename) throws IOException {
        // FILESPATH must already be set by pFileHelperInit. If the file already exists,
        // createNewFile leaves it untouched and the existing file is returned.
        File file = new File(FILESPATH+filename);
        file.createNewFile();
        return file;
    }

    public static File creatDataDir(String dirFolder){
        File dir = new File(FILESPATH+dirFolder);
        // mkdir creates only the last path segment, so dirFolder's parent must already exist. Its
        // boolean result is ignored, so an existing directory is returned as is.
        dir.mkdir();
        return  dir;
    }

    public static Output wirteFile(String filename) throws IOException {
        // The opened stream is wrapped in an ICU Output holder; the caller reaches it through the
        // holder's value field and must close it. openFileOutput accepts only a bare file name in
        // the app's private directory.
        return  new Output<>(pContext.openFileOutput(filename, Context.MODE_WORLD_WRITEABLE));}

    public static Output appendFile(String filename) throws IOException {
        // MODE_APPEND adds to the end of an existing file instead of truncating it.
        return new Output<>(pContext.openFileOutput(filename, Context.MODE_APPEND));
    }

    public static String readFromFile() {
        String ret="";
        try {
            File file = new File(FILESPATH, locationFile);

            // The buffer is sized from the file's current length, and the whole file is read with
            // a single read call, then decoded with the platform default charset.
            byte[] toRead = new byte[(int)file.length()];
            FileInputStream fin = new FileInputStream(file);
            try{
                fin.read(toRead);
            }finally {
                fin.close();
            }
            ret = new String(toRead);
        }
        catch (IOException e) {
            // A missing file raises FileNotFoundException, a subclass of IOException, so the
            // method logs it and returns the empty string.
            Log.e("Exception", "File write failed: " + e.toString());
        }

        return ret;
    }

    public static void writeToFile(String data, Context context) {
        try {
            File file = new File(FILESPATH, locationFile);
            // Opening without append mode truncates the file, so each call replaces the previous
            // content entirely.
            FileOutputStream fos = new FileOutputStream(file);
            try{
                fos.write(data.getBytes());
            }
            finally {
                fos.close();
            }
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    public static boolean deleteFile() {
        File dir = new File(FILESPATH, locationFile);
        // A directory at that path is refused. Otherwise the result is File.delete's, which is
        // false when the file does not exist.
        if (dir.isDirectory()) {
            return false;
        }

        return dir.delete();
    }

/*===================================================================================================*/
    //pMobileService...
/*===================================================================================================*/
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public static boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);

        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                // A user-fixable problem shows Google's resolution dialog; its result comes back
                // to the activity tagged with request code 9000. Every non-success path returns
                // false, whether or not a dialog was shown.
                apiAvailability.getErrorDialog(activity, resultCode,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.e("GooglePlayServices", "❌ 這個裝置不支援 Google Play services");
            }
            return false;
        }
        Log.i("GooglePlayServices", "✅ Google Play services 可用");
        return true;
    }


/*===================================================================================================*/
    //pAppInfo...
/*===================================================================================================*/
    public static boolean hasNewAPPVersion(int versionCode, int serverVersionCode){
        w("TainanBus", pLib.TAG + "----------------------------------");
        w("TainanBus", pLib.TAG + "cur Ver Code  : " + versionCode );
        w("TainanBus", pLib.TAG + "ser Ver Code  : " + serverVersionCode);
        w("TainanBus", pLib.TAG + "----------------------------------");

        // Only a strictly newer server code counts. For example, 12 against 13 returns true, while
        // 13 against 13 returns false.
        if( serverVersionCode > versionCode ){
            return true;
        }
        return false;
    }

    public static String getDeviceUUID(){
        String result = "" ;
        // "NULL" is the sentinel for "not stored". The first call generates a random UUID and
        // persists it under DEVICEID, and later calls return that stored value. A stored value of
        // literally "NULL" would be regenerated.
        if(pDB.get("DEVICEID","NULL").equals("NULL"))
        {
            result = UUID.randomUUID().toString();
            pDB.set("DEVICEID",result);

        }else {
            result = pDB.get("DEVICEID", "NULL");
        }
        w("TainanBus", pLib.TAG + "DEVICEID   : " + result);
        return result;
    }
    public static String getFCMToken(){
        String result = "" ;
        // Only reads the token; it returns null until something else has stored KEY_FCM_TOKEN.
        if(pDB.get("KEY_FCM_TOKEN","NULL").equals("NULL"))
        {
            result = null;

        }else {
            result = pDB.get("KEY_FCM_TOKEN", "NULL");
        }
        w("TainanBus", pLib.TAG + "FCM TOKEN   : " + result);
        return result;
    }
    public static boolean isAppInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;

        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) return false;

        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only the process named exactly after the package is checked. A secondary process
            // such as "pkg:remote" does not match, and the loop returns on the first match.
            if (process.processName.equals(packageName)) {
                // IMPORTANCE_FOREGROUND = 前景（可見）
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

/*===================================================================================================*/
    //pMobileService...
/*===================================================================================================*/
    public static boolean isScreenOn(Context context) {
        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        boolean screenOn = false;

        // Scans every display with no early exit. Any state other than STATE_OFF, for instance a
        // dozing display, counts as on.
        for (Display display : dm.getDisplays()) {
            if (display.getState() != Display.STATE_OFF) {
                screenOn = true;
            }
        }
        return screenOn;
    }



/*===================================================================================================*/
    //pGoToThirdParty...
/*===================================================================================================*/
    //開啟 email
    public static void sendEmail(String toEmails, String subject, String body) {
        final String Tmail = "mailto:"+toEmails;

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "contact@example.com", null));

        // setType clears the data set by the constructor, and setData then clears that type again.
        // As a result, only the mailto:toEmails URI decides which app opens.
        emailIntent.setType("plain/text");
        emailIntent.setData(Uri.parse(Tmail));

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        pContext.startActivity(emailIntent);
    }

    public static void sendEmailWithFile(String toEmails, String ccEmail, String bcc, String subject, String body, String filePath){
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        String[] toArr = {toEmails};
        String[] ccArr = {""};
        String[] bccArr = {""};

        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, toArr);
        emailIntent.putExtra(android.content.Intent.EXTRA_CC, ccArr);
        emailIntent.putExtra(android.content.Intent.EXTRA_BCC, bccArr);

        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        emailIntent.setType("iplain/text");
        // The second setType call replaces the first, so the intent carries the last MIME type.
        // The intent is started directly through pContext.
        emailIntent.setType("message/rfc882");
        Intent.createChooser(emailIntent, "Choose Email Client");
        pContext.startActivity(emailIntent);

    }


    public static void goNextPage(Activity activity, Class<?> targetClass ) {
        Intent iNext   = new Intent();

        // The component is resolved from targetClass against the calling activity's package; an
        // empty extras bundle is attached, and the launch goes through pContext rather than the
        // activity.
        iNext.setClass(activity, targetClass);
        Bundle bundle = new Bundle();

        iNext.putExtras(bundle);
        pLib.pContext.startActivity(iNext);
    }



}
