/*
 * Static helpers that read device state: the default time zone and GMT offset strings, current
 * calendar fields and Unix time, build and telephony facts, cell location codes, cached
 * coordinates from the location service, screen metrics, and distances between coordinate pairs.
 * Most telephony getters store the TelephonyManager in the shared telManager field. The four cell
 * location getters read that field without setting it, so one of those telephony getters must run
 * first. Location reads are guarded by permission checks and return zero-filled arrays on failure;
 * isLocationServiceEnable folds the permission, provider and coordinate checks into one boolean.
 */
package tms.tw.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import androidx.core.app.ActivityCompat;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class pPhoneInfo {
    static String LogTag = "pPhoneInfo";
    /**
     * Set by getPhone_type, getPhone_roamingStatus, getPhone_country, getPhone_operator,
     * getPhone_operatorName, getPhone_networkType, getPhone_phoneType, getPhone_mcc and
     * getPhone_mnc. The cell location getters rely on it already holding a manager.
     */
    static TelephonyManager telManager;
    /**
     * Hold the cell location fetched by the most recent GSM or CDMA getter, overwritten on each
     * call.
     */
    static GsmCellLocation gsmCellLocation;
    static CdmaCellLocation cdmaCellLocation;

    public static String getPhone_timeZone_DisplayName() {
        String DisplayName = null;

        TimeZone timeZoneClass = TimeZone.getDefault();
        // The no-argument getDisplayName gives the long standard-time name in the default locale.
        DisplayName = timeZoneClass.getDisplayName();

        return DisplayName;
    }

    public static String getPhone_timeZone_ID() {
        String ID = null;

        TimeZone timeZoneClass = TimeZone.getDefault();
        ID = timeZoneClass.getID();

        return ID;
    }

    public static int getPhone_timeZone_rawOffset() {
        int rawOffset = 0;

        TimeZone timeZoneClass = TimeZone.getDefault();
        // Integer division by one hour truncates toward zero, so +05:30 gives 5 and -03:30 gives
        // -3. Daylight saving is not included, because only the raw offset is read.
        rawOffset = timeZoneClass.getRawOffset() / (3600 * 1000);

        return rawOffset;
    }

    /**
     * Returns 1 for portrait, 2 for landscape, and 0 for any other configuration value, such as
     * undefined.
     */
    public static int getScreenOrientaion(Context Context_Class) {
        int result = 0;
        int orientation = 0;
        Configuration config = Context_Class.getResources().getConfiguration();



        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = 1; // Portrait orientation 縱向
        }

        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = 2; // Landscape orientation 橫向
        }

        result = orientation;

        return result;
    }

    /**
     * 取得目前時區的 GMT 偏移字串, 如 GMT+08:00
     * @param includeGmt 是否加上 "GMT" 前綴
     */
    public static String getCurrentTimeZone(boolean includeGmt) {
        // Passes only the raw offset, so the string ignores daylight saving; the minute separator
        // is always included.
        return createGmtOffsetString(includeGmt, true, TimeZone.getDefault().getRawOffset());
    }

    /**
     * @param includeGmt true: GMT+08:00, false: +08:00
     * @param includeMinuteSeparator true: +08:00, false: +0800
     */
    public static String createGmtOffsetString(
            boolean includeGmt, boolean includeMinuteSeparator, int offsetMillis) {
        // The millisecond offset becomes whole minutes, and the sign is split off so hours and
        // minutes are formatted from a positive value. For example, -12600000 ms gives -210, then
        // sign '-' with 210 minutes, which is 3 hours 30 minutes, producing GMT-03:30 or -0330.
        int offsetMinutes = offsetMillis / 60000;
        char sign = '+';
        if (offsetMinutes < 0) {
            sign = '-';
            offsetMinutes = -offsetMinutes;
        }
        // Capacity 9 fits the longest form, GMT+08:00.
        StringBuilder builder = new StringBuilder(9);
        if (includeGmt) {
            builder.append("GMT");
        }
        builder.append(sign);
        appendNumber(builder, 2, offsetMinutes / 60);
        if (includeMinuteSeparator) {
            builder.append(':');
        }
        appendNumber(builder, 2, offsetMinutes % 60);
        return builder.toString();
    }

    /**
     * put number into builder, zero-padded to count digits
     * @param builder
     * @param count
     * @param value
     */
    private static void appendNumber(StringBuilder builder, int count, int value) {
        // Prepends zeros until the text reaches count characters, so 8 with count 2 becomes 08; a
        // value already longer than count is appended unchanged.
        String string = Integer.toString(value);
        for (int i = 0; i < count - string.length(); i++) {
            builder.append('0');
        }
        builder.append(string);
    }


    /**
     * Returns the fields in this fixed order: year, month 1 to 12, day of month, weekday 0 for
     * Sunday to 6 for Saturday, hour 0 to 23, hour 0 to 11, minute, second, millisecond. Callers
     * index the array by these positions.
     */
    public static int[] getPhone_systemTime() {
        int YY = 0;
        int MM = 0;
        int DD = 0;
        int week = 0;
        int HH_24 = 0;
        int HH_12 = 0;
        int mm = 0;
        int ss = 0;
        int ms = 0;

        Calendar cal = Calendar.getInstance();
        YY = cal.get(Calendar.YEAR); // 取得年
        MM = cal.get(Calendar.MONTH) + 1; // 取得月, 月份為 0~11
        DD = cal.get(Calendar.DATE);  // 取得日
        week = cal.get(Calendar.DAY_OF_WEEK) - 1; // 星期中的某一天,SUNDAY為一個星期的第一天
        HH_24 = cal.get(Calendar.HOUR_OF_DAY);  // 24 小時
        HH_12 = cal.get(Calendar.HOUR);         // 12 小時
        mm = cal.get(Calendar.MINUTE);  // 取得分
        ss = cal.get(Calendar.SECOND); // 取得秒
        ms = cal.get(Calendar.MILLISECOND); // 取得 millisecond, 毫秒

        return new int[]{YY, MM, DD, week, HH_24, HH_12, mm, ss, ms};
    }

    /**
     * 取得 Unix Timestamp
     */
    public static String getPhone_unixTimestamp() {
        String unixTimestamp = "";

        long unixTime = System.currentTimeMillis();
        TimeUnit unit = TimeUnit.MILLISECONDS;
        unit.toSeconds(unixTime);
        // Whole seconds since the epoch, with the millisecond remainder dropped: 12999 ms becomes
        // 12.
        unixTimestamp = unit.toSeconds(unixTime) + "";

        return unixTimestamp;
    }


    public static String getPhone_deviceManufacturer() {
        String deviceManufacturer = "";
        deviceManufacturer = Build.MANUFACTURER;

        return deviceManufacturer;
    }

    public static int getPhone_SDKVersion() {
        int SDKVersion = 0;
        SDKVersion = android.os.Build.VERSION.SDK_INT;

        return SDKVersion;
    }


    public static String getPhone_type(Context context) {
        String phoneType = "";

        telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns the build model name; the telephony lookup above only sets telManager for later
        // cell location calls.
        phoneType = Build.MODEL;

        return phoneType;
    }

    public static String getPhone_DeviceID(Context context) {
        // Returns the Settings.Secure ANDROID_ID string as the system provides it.
        String DeviceID =Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return DeviceID;
    }

    /**
     * @param context
     * @return 非漫遊, or 漫遊中
     */
    public static String getPhone_roamingStatus(Context context) {
        String roamingStatus = "";

        telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Chooses between two fixed strings based only on isNetworkRoaming.
        if (telManager.isNetworkRoaming())
            roamingStatus = "\u6f2b\u904a\u4e2d";
        else
            roamingStatus = "\u975e\u6f2b\u904a";

        return roamingStatus;
    }

    public static String getPhone_country(Context context) {
        String country = "";

        telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        country = telManager.getNetworkCountryIso();

        return country;
    }

    public static String getPhone_operator(Context context) {
        String carrier = "";

        telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getNetworkOperator gives the numeric country code followed by the network code of the
        // registered network; getPhone_mcc and getPhone_mnc split that string apart.
        carrier = telManager.getNetworkOperator();

        return carrier;
    }

    /**
     * 電話卡的公司
     * @param context
     */
    public static String getPhone_operatorName(Context context) {
        String carrierName = "";

        telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        carrierName = telManager.getNetworkOperatorName();

        return carrierName;
    }

    /**
     * 網路類型, 目前固定回傳 UNKNOWN
     * @param context
     */
    public static String getPhone_networkType(Context context) {
        String networkType = "";
        telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // The lookup above only refreshes telManager; the returned value does not depend on it.
        networkType = "UNKNOWN";
        return networkType;
    }

    public static String getPhone_phoneType(Context context) {
        String phoneType = "";
        telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Any phone type other than the four listed constants is reported as NONE, the same as
        // PHONE_TYPE_NONE.
        switch (telManager.getPhoneType()) {
            case TelephonyManager.PHONE_TYPE_NONE:
                phoneType = "NONE";
                break;
            case TelephonyManager.PHONE_TYPE_GSM:
                phoneType = "GSM";
                break;
            case TelephonyManager.PHONE_TYPE_CDMA:
                phoneType = "CDMA";
                break;
            case TelephonyManager.PHONE_TYPE_SIP:
                phoneType = "SIP";
                break;
            default:
                phoneType = "NONE";
                break;
        }
        return phoneType;
    }

    /**
     * @param context
     * @return 行動國家碼 (MCC)
     */
    public static String getPhone_mcc(Context context) {
        String mcc = null;

        telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = telManager.getNetworkOperator();

        // The country code is the first three digits, so operator string 46692 gives 466; an empty
        // operator string leaves the result null.
        if ((networkOperator != "") && (networkOperator.length() != 0)) {
            mcc = networkOperator.substring(0, 3);
        }
        return mcc;
    }

    /**
     * @param context
     * @return 網路號碼
     */
    public static String getPhone_mnc(Context context) {
        String mnc = null;

        telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = telManager.getNetworkOperator();

        // Everything after the first three digits is returned, so 46692 gives 92 and 310260 gives
        // 260; an empty operator string leaves the result null.
        if ((networkOperator != "") && (networkOperator.length() != 0))
            mnc = networkOperator.substring(3);

        return mnc;
    }

    /**
     * GSM 手機的位置區域碼
     * @param context
     */
    public static String getGSMPhone_lac(Context context) {
        String lac = null;

        // Reads telManager as set by an earlier telephony getter, and the cast expects a GSM cell
        // location. A null location gives null, and so does a missing permission, which is also
        // logged.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)  {
            gsmCellLocation = (GsmCellLocation) telManager.getCellLocation();
            if (gsmCellLocation != null)
                lac = String.valueOf(gsmCellLocation.getLac());
            else
                lac = null;
        }
        else {
            pLib.e("TainanBus", "[getGSMPhone_lac] NO ACCESS_COARSE_LOCATION PERMISSION !!");
        }

        return lac;
    }

    /**
     * 取得 GSM 基站
     * @param context
     */
    public static String getGSMPhone_cellId(Context context) {
        String cellId = null;

        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Reports the GSM cell ID under the same preconditions as getGSMPhone_lac.
            gsmCellLocation = (GsmCellLocation) telManager.getCellLocation(); // 得到基站信息
            if (gsmCellLocation != null)
                cellId = String.valueOf(gsmCellLocation.getCid());
            else
                cellId = null;
        }
        else {
            pLib.e("TainanBus", "[getGSMPhone_cellId] NO ACCESS_COARSE_LOCATION PERMISSION !!");
        }

        return cellId;
    }

    /**
     * 得到CDMA手機的訊號區域碼
     * @param context
     */
    public static String getCDMAPhone_lac(Context context) {
        String lac = null;

        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Uses the CDMA network ID as the area code. Like the GSM getters, it expects
            // telManager to be set already and the cell location to be of the CDMA kind.
            cdmaCellLocation = (CdmaCellLocation) telManager.getCellLocation();
            if (cdmaCellLocation != null)
                lac = String.valueOf(cdmaCellLocation.getNetworkId());
            else
                lac = null;
        }
        else {
            pLib.e("TainanBus", "[getCDMAPhone_lac] NO ACCESS_COARSE_LOCATION PERMISSION !!");
        }

        return lac;
    }
    /**
     * 取得 CDMA 基站
     * @param context
     */
    public static String getCDMAPhone_cellId(Context context) {
        String cellId = null;

        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Reports the base station ID; gives null when the permission is missing or no
            // location is known.
            cdmaCellLocation = (CdmaCellLocation) telManager.getCellLocation(); // 得到基站信息
            if (cdmaCellLocation != null)
                cellId = String.valueOf(cdmaCellLocation.getBaseStationId());
            else
                cellId = null;
        }
        else {
            pLib.e("TainanBus", "[getGSMPhone_cellId] NO ACCESS_COARSE_LOCATION PERMISSION !!");
        }

        return cellId;
    }

    /**
     * Logs provider events and each non-null fix. It stores nothing, so its results reach only the
     * log.
     */
    public static class MyLocationListener implements LocationListener {
        // Provider 被停用時呼叫
        @Override
        public void onProviderDisabled(String s) {
            pLib.e(pPhoneInfo.LogTag, "[Coordinates][onProviderDisabled] ");
        }

        // Provider 被啟用時呼叫
        @Override
        public void onProviderEnabled(String s) {
            pLib.e(pPhoneInfo.LogTag, "[Coordinates][onProviderEnabled] ");
        }

        // Provider 的狀態改變時呼叫
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
            pLib.e(pPhoneInfo.LogTag, "[Coordinates][onStatusChanged] status : " + i);
        }

        // 監聽位置變化時，會在第一時間呼叫此 Function
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                String msg =   "LOCATION : " + location.getLongitude() + " /  " + location.getAltitude();
                pLib.e(pPhoneInfo.LogTag, "[[Coordinates][Listener] " + msg);
            }

        }

    }

    /**
     * Passed to requestSingleUpdate in getPhone_coordinates_byGPS; only onStatusChanged has an
     * observable effect, logging the provider state.
     */
    static LocationListener mlocationListener = new LocationListener()
    {
        @Override
        public void onLocationChanged(Location location)
        {
//位置發變化的時候調用，也許你的位置正在移動中
            double longitude= location.getLongitude();//得到經度
            double latitude= location.getLatitude();//得到緯度

            float fSpeed = location.getSpeed(); //速度
            // Converts metres per second to kilometres per hour by multiplying by 3600 and
            // dividing by 1000, so 10 m/s becomes 36 km/h.
            float fKmhSpeed = (fSpeed * 3600)/1000;

        }
        @Override
        public void onProviderDisabled(String provider)
        {
//當GPS, WIFI 關閉的時候調用
        }
        @Override
        public void onProviderEnabled(String provider) {
//當GPS, WIFI 打開的時候調用
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {//狀態變化時候調用
            // 依據狀態更改不同之事件
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:

                    String strMsg  = "--> GPS OUT_OF_SERVICE";
                    pLib.e("TainanBus", strMsg);
                    break;

                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    strMsg  = "--> GPS TEMPORARILY_UNAVAILABLE";
                    pLib.e("TainanBus", strMsg);
                    break;

                case LocationProvider.AVAILABLE:
                    strMsg  = "--> GPS AVAILABLE";
                    pLib.i("TainanBus", strMsg);
                    break;

            }
        }
    };

    /**
     * Returns longitude, latitude and speed in km/h, in that order; every failure path leaves all
     * three at 0.0.
     */
    public static Double[] getPhone_coordinates_byGPS(Context context) {
        Double[] coordinates = {0.0, 0.0, 0.0};

        // 開始取得位置之服務
        String serviceString = Context.LOCATION_SERVICE;
        LocationManager locationManager = (LocationManager)context.getSystemService(serviceString);

        // 配置符合 GPS Provider 之資訊
        Criteria criteriaGPS = new Criteria();
        criteriaGPS.setAccuracy(Criteria.ACCURACY_FINE);           // 高精確
        criteriaGPS.setAltitudeRequired(false);                    // 不需要偵測高度
        criteriaGPS.setBearingRequired(true);                      // 需要偵測方向
        criteriaGPS.setCostAllowed(false);                         // 不允許付費
        criteriaGPS.setSpeedRequired(true);                        // 需要偵測速度
        criteriaGPS.setHorizontalAccuracy(Criteria.ACCURACY_HIGH); // 高水準精確度
        criteriaGPS.setVerticalAccuracy(Criteria.ACCURACY_HIGH);   // 高垂直精確度
        criteriaGPS.setPowerRequirement(Criteria.POWER_MEDIUM);    // 中等耗電

        // 取得 Provider 名稱
        // 如 :  GPS, WIFI, Network......等
        boolean enabled = true;
        // Picks the best enabled provider that meets the criteria. This provider decides which
        // cached location is read, not the gps provider named in the update request.
        String strProvider = locationManager.getBestProvider(criteriaGPS, enabled);

        try {
            // Either fine or coarse permission is enough. Only when both are denied does the
            // method return zeros without touching the providers.
            if (ActivityCompat.checkSelfPermission(context,
                    android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(context,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                coordinates[0] = new Double(0.0);
                coordinates[1] = new Double(0.0);
                coordinates[2] = new Double(0.0);
                return coordinates;
            }
            // Requests a single GPS update. The listener is released after that update.
            locationManager.requestSingleUpdate("gps", mlocationListener, null);


            // 如果已經獲取到 GPS Provider 之資料的話
            if (locationManager != null) {
                // Reads whatever fix the chosen provider last cached; the single update requested
                // above is not awaited. A null provider name or a null location throws inside the
                // try, and the catch turns that into zeros.
                Location location = locationManager.getLastKnownLocation(strProvider);

                //取得經度
                double dbLongitude = location.getLongitude();

                //取得緯度
                double dbLatitude = location.getLatitude();

                // 取得速度
                float fSpeed = location.getSpeed(); //速度
                // Speed arrives in m/s and is stored in km/h, so 5 m/s becomes 18 km/h.
                float fKmhSpeed = (fSpeed * 3600)/1000;

                coordinates[0] = Double.valueOf(dbLongitude);
                coordinates[1] = Double.valueOf(dbLatitude);
                coordinates[2] = Double.valueOf(fKmhSpeed);

                return coordinates;
            }
            else {
                coordinates[0] = new Double(0.0);
                coordinates[1] = new Double(0.0);
                coordinates[2] = new Double(0.0);
                return coordinates;
            }
        }
        catch (Exception e) {
            coordinates[0] = new Double(0.0);
            coordinates[1] = new Double(0.0);
            coordinates[2] = new Double(0.0);
        }

        return coordinates;
    }

    /**
     * Returns longitude, then latitude, from the network provider's last cached fix, without
     * requesting a new one. Missing permission, no cached fix, or any exception all give 0.0, 0.0.
     */
    public static Double[] getPhone_coordinates_byWIFI(Context context) {
        Double[] coordinates = {0.0, 0.0};

        // 開始取得位置之服務
        String serviceString = Context.LOCATION_SERVICE;
        LocationManager locationManager = (LocationManager)context.getSystemService(serviceString);

        try {
            if (ActivityCompat.checkSelfPermission(context,
                    android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(context,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                coordinates[0] = new Double(0.0);
                coordinates[1] = new Double(0.0);
                return coordinates;
            }
            Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            // 如果已經獲取到 Network Provider 之資料的話
            if (location != null) {
                //取得經度
                double dbLongitude = location.getLongitude();

                //取得緯度
                double dbLatitude = location.getLatitude();

                coordinates[0] = Double.valueOf(dbLongitude);
                coordinates[1] = Double.valueOf(dbLatitude);

                return coordinates;
            }
            else {
                coordinates[0] = new Double(0.0);
                coordinates[1] = new Double(0.0);
                return coordinates;
            }
        }
        catch (Exception e) {
            coordinates[0] = new Double(0.0);
            coordinates[1] = new Double(0.0);
        }

        return coordinates;
    }

    public static int[] getPhone_screenSize(Context context) {
        // Pixel sizes of the current display metrics, so width and height swap with orientation.
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;

        return new int[]{width, height};
    }

    public static int getPhone_statusBarHeight(Context context) {
        int statusBarHeight = 0;
        // Looks up the framework dimension by name. getIdentifier returns 0 when no such resource
        // exists, which leaves the height at 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }

        return statusBarHeight;
    }



    /**
     * 測試是否可以取得定位資訊
     * @param context
     * @return 1: 可用, -2: 服務未開啟, -1: 沒有權限
     */
    public static int isLocationServiceEnable_WIFI(Context context) {
        // Checks only the coarse permission and the network provider; the provider is queried only
        // after the permission check passes.
        int result = -1;

        // 如果有開啟 COARSE_LOCATION 權限的話
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // 開始取得位置之服務
            LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                result = 1;
            }
            else {
                pLib.e("TainanBus", "[Coordinates][WIFI] COARSE Location Service Not Enable ...");
                result = -2;
            }
        }
        else {
            pLib.e("TainanBus", "[Coordinates][WIFI] COARSE Location Service No Permission In Manifest ...");
            result = -1;
        }

        return result;
    }
    /**
     * 測試是否可以取得定位資訊
     * @param context
     * @return 1: 可用, -2: 服務未開啟, -1: 沒有權限
     */
    public static int isLocationServiceEnable_GPS(Context context) {
        // Same result codes as isLocationServiceEnable_WIFI, but requires the fine permission and
        // the GPS provider.
        int result = -1;

        // 如果有開啟 FINE_LOCATION 權限的話
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // 開始取得位置之服務
            LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                result = 1;
            }
            else {
                pLib.e("TainanBus", "[Coordinates][GPS] FINE Location Service Not Enable ...");
                result = -2;
            }
        }
        else {
            pLib.e("TainanBus", "[Coordinates][GPS] FINE Location Service No Permission In Manifest ...");
            result = -1;
        }

        return result;
    }

    public static void openWIFI(Context context) {

    }


    /**
     * 取得兩個座標點的距離(單位:公尺)
     * @param lon1
     * @param lat1
     * @param lon2
     * @param lat2
     */
    public static double getDistance1(double lon1, double lat1, double lon2, double lat2) {
        double distance = 0;
        // Arguments are reordered because distanceBetween takes latitude before longitude. It
        // writes the distance in metres to results[0] and bearings to later slots; only the
        // distance is returned.
        float[] results = new float[5];
        Location.distanceBetween(lat1, lon1, lat2, lon2,
                results);
        distance = results[0];
        return distance;
    }


    /**
     * 取得兩個座標點的距離(單位:公尺)
     * @param lon1
     * @param lat1
     * @param lon2
     * @param lat2
     */
    public static double getDistance2(double lon1, double lat1, double lon2, double lat2) {
        double distance = 0;

        double Lat1r = ConvertDegreeToRadians(lat1);
        double Lat2r = ConvertDegreeToRadians(lat2);
        double Long1r = ConvertDegreeToRadians(lon1);
        double Long2r = ConvertDegreeToRadians(lon2);

        // Spherical law of cosines on a sphere of radius 6371 km, converted to metres. The cosine
        // sum is clamped to [-1, 1] because rounding can push it just past 1 for identical points,
        // which would make acos return NaN. Example: longitude 0 to 1 at latitude 0 spans
        // 0.0174533 rad, about 111195 m.
        distance = (double)(Math.acos(Math.min(1.0, Math.max(-1.0, Math.sin(Lat1r) * Math.sin(Lat2r) + Math.cos(Lat1r) * Math.cos(Lat2r) * Math.cos(Long2r - Long1r)))) * 6371 * 1000);
        return distance;
    }

    private static double ConvertDegreeToRadians(double degrees)
    {
        // Multiplies by pi over 180, so 180 degrees becomes pi.
        return (Math.PI / 180) * degrees;
    }

    public static void openGPS(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // FLAG_ACTIVITY_NEW_TASK lets the settings screen start from a context that is not an
        // Activity, such as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 測試是否可以取得定位資訊
     * @param context
     */
    public static boolean isLocationServiceEnable(Context context) {
        // Returns true only when the coarse permission is granted, the network provider is
        // enabled, and the coordinates from pLib.getPhone_coordinates_byWIFI are not both 0.0.
        // Each false path logs its reason.
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        // 如果有開啟 COARSE_LOCATION 權限的話
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // 開始取得位置之服務
            pLib.e(LogTag,  "[Coordinates] NETWORK_PROVIDER : " + locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                String latitude = null;
                String longitude = null;

                Double[] coordinates = pLib.getPhone_coordinates_byWIFI(context);
                // Index 0 is read as longitude and index 1 as latitude, the same order
                // getPhone_coordinates_byWIFI in this class returns.
                longitude = coordinates[0].toString();
                latitude = coordinates[1].toString();

                pLib.e(LogTag,  "[Coordinates] by WIFI : " + latitude + " / " + longitude);
                // A pair of exactly 0.0 is treated as no fix, because the coordinate getters in
                // this class return zeros on every failure.
                if ((longitude.equals("0.0")) && (latitude.equals("0.0"))) {
                    pLib.e(LogTag,  "[Coordinates] The location information is 0.0 ");
                    return false;
                }
                else if ((longitude.equals("")) && (latitude.equals(""))) {
                    pLib.e(LogTag,  "[Coordinates] No location information  ");
                    return false;
                }
                else {
                    return true;
                }
            }
            else {
                pLib.e(LogTag,  "[Coordinates] locationManager not enable !!");
                return false;
            }
        }
        else {
            pLib.e(LogTag,  "[Coordinates] NO WIFI PERMISSION !!");
            return false;
        }
    }
}
