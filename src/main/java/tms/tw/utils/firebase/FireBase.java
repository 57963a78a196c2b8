/*
 * Wraps Firebase Analytics: initFirebaseAnalytics stores a shared FirebaseAnalytics instance in a
 * static field, and logEvent records an event name through it with no parameters. The public
 * string fields hold event names grouped by screen, and each value equals its field name, except
 * that the E_Bus pair use a hyphen. initFirebaseAnalytics has to succeed before anything is
 * recorded; until then logEvent does nothing and logs nothing.
 */
package tms.tw.utils.firebase;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

import tms.tw.utils.pLog;

public class FireBase {

    private static String ViewLabel = "Firebase";
    /**
     * Null until initFirebaseAnalytics succeeds; logEvent checks it, so events sent earlier are
     * dropped.
     */
    private static FirebaseAnalytics    mFirebaseAnalytics;
    /**
     * Prefix for this class's log lines, built from ViewLabel.
     */
    private static String TAG = "["+ ViewLabel+"] " ;


    /**
     * Home screen events, one per button, including the three language choices further down.
     */
    public static String Home_E_BusBtn                  = "Home_E_BusBtn";
    public static String Home_TripPlanBtn               = "Home_TripPlanBtn";
    public static String Home_NearbyBusStopBtn          = "Home_NearbyBusStopBtn";

    public static String Home_ArrivalAlarmBtn           = "Home_ArrivalAlarmBtn";
    public static String Home_TaxiBtn                   = "Home_TaxiBtn";

    public static String Home_FavoriteBtn               = "Home_FavoriteBtn";
    public static String Home_FareSearchBtn             = "Home_FareSearchBtn";
    public static String Home_NewsBtn                   = "Home_NewsBtn";

    public static String Home_SettingsBtn               = "Home_SettingsBtn";
    public static String Home_AboutBtn                  = "Home_AboutBtn";

    public static String Home_ChineseBtn                = "Home_ChineseBtn";
    public static String Home_JapaneseBtn               = "Home_JapaneseBtn";
    public static String Home_EnglishBtn                = "Home_EnglishBtn";

    /**
     * Side menu events mirror the home buttons, plus Feedback, Home and Back entries.
     */
    public static String SideMenu_E_Bus                 = "SideMenu_E_Bus";
    public static String SideMenu_TripPlan              = "SideMenu_TripPlan";

    public static String SideMenu_NearBusStop           = "SideMenu_NearBusStop";
    public static String SideMenu_Taxi                  = "SideMenu_Taxi";

    public static String SideMenu_MyFavorite            = "SideMenu_MyFavorite";
    public static String SideMenu_ArrivalAlarm          = "SideMenu_ArrivalAlarm";
    public static String SideMenu_FareSearch            = "SideMenu_FareSearch";
    public static String SideMenu_News                  = "SideMenu_News";
    public static String SideMenu_Feedback              = "SideMenu_Feedback";
    public static String SideMenu_Settings              = "SideMenu_Settings";
    public static String SideMenu_About                 = "SideMenu_About";

    public static String SideMenu_Home                  = "SideMenu_Home";
    public static String SideMenu_Back                  = "SideMenu_Back";


    /**
     * The values use a hyphen where the field names use an underscore, since a hyphen is not
     * allowed in a Java identifier.
     */
    public static String E_Bus_Info                     = "E-Bus_Info";
    public static String E_Bus_RouteList                = "E-Bus_RouteList";

    /**
     * Events from the dynamic bus screen, its notification dialog buttons and the passing routes
     * refresh.
     */
    public static String DynamicBus_BanList             = "DynamicBus_BanList";
    public static String DynamicBus_ReflashBtn          = "DynamicBus_ReflashBtn";
    public static String DynamicBus_AddToNotification   = "DynamicBus_AddToNotification";
    public static String DynamicBus_AddToFavorite       = "DynamicBus_AddToFavorite";
    public static String DynamicBus_PassingRoutes       = "DynamicBus_PassingRoutes";
    public static String DynamicBus_SmartWaiting        = "DynamicBus_SmartWaiting";
    public static String Notification_DoneBtn           = "Notification_DoneBtn";
    public static String Notification_CancelBtn         = "Notification_CancelBtn";
    public static String PassingRoutes_Reflash          = "PassingRoutes_Reflash";

    public static String TripPlan_OneClickToHomeBtn     = "TripPlan_OneClickToHomeBtn";
    public static String TripPlan_OneClickToOfficeBtn   = "TripPlan_OneClickToOfficeBtn";
    public static String TripPlan_SaveLocationsBtn      = "TripPlan_SaveLocationsBtn";
    public static String TripPlan_SearchHistoryBtn      = "TripPlan_SearchHistoryBtn";
    public static String TripPlan_PlanRouteBtn          = "TripPlan_PlanRouteBtn";

    public static String RoutePlanSearch_Search         = "RoutePlanSearch_Search";
    public static String RoutePlanSearch_CurrentLocation = "RoutePlanSearch_CurrentLocation";
    public static String RoutePlanSearch_LocationFormMap = "RoutePlanSearch_LocationFormMap";

    public static String NearBusStop_ScanQrcode         = "NearBusStop_ScanQrcode";
    public static String NearBusStop_Near300M           = "NearBusStop_Near300M";
    public static String NearBusStop_Near500M           = "NearBusStop_Near500M";
    public static String NearBusStop_Near700M           = "NearBusStop_Near700M";

    public static String ArrivalAlarm_Edit              = "ArrivalAlarm_Edit";
    public static String MyFavorite_Edit                = "MyFavorite_Edit";

    public static String FareSearch_Info                = "FareSearch_Info";
    public static String FareSearch_RouteList           = "FareSearch_RouteList";
    public static String FareSearch_Search              = "FareSearch_Search";

    public static String News_NewsList                  = "News_NewsList";

    /**
     * On and off are separate events, so each switch direction is counted on its own.
     */
    public static String Settings_NotificationSwitchOn  = "Settings_NotificationSwitchOn";
    public static String Settings_NotificationSwitchOff = "Settings_NotificationSwitchOff";
    public static String Settings_BluetoothSwitchOn     = "Settings_BluetoothSwitchOn";
    public static String Settings_BluetoothSwitchOff    = "Settings_BluetoothSwitchOff";

    /**
     * Firebase Analytics
     */
    public static boolean initFirebaseAnalytics(Context context) {
        // Returns true only when getInstance completed without throwing; on failure the static
        // field keeps its previous value, which is null on the first call.
        boolean result      = false;
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            result = true;
            pLog.i(false,"TainanBus",TAG +"Init Firebase Analytics Success ");
        } catch (Exception e) {
            pLog.e(false,"TainanBus",TAG +"Init Firebase Analytics Fail");
        }

        return result;
    }

    /**
     * Firebase Analytics log
     */
    public static void logEvent(boolean analyticsFlag, String logEvt) {
        // The event is recorded only when the caller's flag is true and a FirebaseAnalytics
        // instance has been stored; otherwise the call returns without logging.
        if (analyticsFlag && FireBase.mFirebaseAnalytics != null) {
            // The null bundle sends the event with no parameters, so only the event name is
            // recorded.
            FireBase.mFirebaseAnalytics.logEvent(logEvt, null);
            pLog.d(false,"TainanBus",TAG + "[logEvent] " + logEvt);
        }
    }

}
