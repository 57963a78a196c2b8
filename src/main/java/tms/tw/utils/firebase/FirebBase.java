/*
 * Sends usage events to Firebase Analytics through one static instance that the whole app shares.
 * init must succeed before any call to logEvent. Until then the instance is null and logEvent
 * quietly drops every event. Each public string constant is an event name, grouped by screen.
 * logEvent sends only the name with no parameters, so the analytics record a count per key and
 * nothing about who tapped.
 */
package tms.tw.utils.firebase;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

import tms.tw.utils.pLog;

/**
 * 描述 : Firebase Class
 * 將事件拆分 Key 值，一次只會捉到一個 Key 被點到的次數，無法統計出有誰點到按鈕的資料。
 *
 */
public class FirebBase {
	private static String ViewLabel = "Firebase";
	/**
	 * Every log line from this class starts with the prefix "[Firebase] ".
	 */
	private static String TAG = "[" + ViewLabel + "] ";
	/**
	 * Shared by all callers and null until init succeeds; logEvent checks it before each send.
	 */
	private static FirebaseAnalytics mFirebaseAnalytics;

	/* 依據功能區分 Ｋeys (取名規則：頁面或案件"_""功能"或"區塊") */
	/***
	 * 主畫面 Keys
	 */
	public static String Home_E_BusBtn = "Home_E_BusBtn";
	public static String Home_TripPlanBtn = "Home_TripPlanBtn";
	public static String Home_NearbyBusStopBtn = "Home_NearbyBusStopBtn";
	public static String Home_ArrivalAlarmBtn = "Home_ArrivalAlarmBtn";
	public static String Home_TaxiBtn = "Home_TaxiBtn";
	public static String Home_FavoriteBtn = "Home_FavoriteBtn";
	public static String Home_FareSearchBtn = "Home_FareSearchBtn";
	public static String Home_NewsBtn = "Home_NewsBtn";
	public static String Home_SettingsBtn = "Home_SettingsBtn";
	public static String Home_AboutBtn = "Home_AboutBtn";
	public static String Home_ChineseBtn = "Home_ChineseBtn";
	public static String Home_JapaneseBtn = "Home_JapaneseBtn";
	public static String Home_EnglishBtn = "Home_EnglishBtn";

	/***
	 * SideMenu Keys
	 */
	public static String SideMenu_E_Bus = "SideMenu_E_Bus";
	public static String SideMenu_TripPlan = "SideMenu_TripPlan";
	public static String SideMenu_NearBusStop = "SideMenu_NearBusStop";
	public static String SideMenu_Taxi = "SideMenu_Taxi";
	public static String SideMenu_MyFavorite = "SideMenu_MyFavorite";
	public static String SideMenu_ArrivalAlarm = "SideMenu_ArrivalAlarm";
	public static String SideMenu_FareSearch = "SideMenu_FareSearch";
	public static String SideMenu_News = "SideMenu_News";
	public static String SideMenu_Feedback = "SideMenu_Feedback";
	public static String SideMenu_Settings = "SideMenu_Settings";
	public static String SideMenu_About = "SideMenu_About";
	public static String SideMenu_Home = "SideMenu_Home";
	public static String SideMenu_Back = "SideMenu_Back";

	/***
	 * E-Bus Keys
	 */
	public static String E_Bus_Info = "E-Bus_Info";
	/**
	 * These values use "E-Bus" with a hyphen, while the field names use an underscore. Match the
	 * string value, not the field name, when looking events up.
	 */
	public static String E_Bus_RouteList = "E-Bus_RouteList";
	public static String DynamicBus_BanList = "DynamicBus_BanList";
	public static String DynamicBus_ReflashBtn = "DynamicBus_ReflashBtn";
	public static String DynamicBus_AddToNotification = "DynamicBus_AddToNotification";
	public static String DynamicBus_AddToFavorite = "DynamicBus_AddToFavorite";
	public static String DynamicBus_PassingRoutes = "DynamicBus_PassingRoutes";
	public static String DynamicBus_SmartWaiting = "DynamicBus_SmartWaiting";
	public static String Notification_DoneBtn = "Notification_DoneBtn";
	public static String Notification_CancelBtn = "Notification_CancelBtn";
	public static String PassingRoutes_Reflash = "PassingRoutes_Reflash";

	/***
	 * TripPlan Keys
	 */
	public static String TripPlan_OneClickToHomeBtn = "TripPlan_OneClickToHomeBtn";
	public static String TripPlan_OneClickToOfficeBtn = "TripPlan_OneClickToOfficeBtn";
	public static String TripPlan_SaveLocationsBtn = "TripPlan_SaveLocationsBtn";
	public static String TripPlan_SearchHistoryBtn = "TripPlan_SearchHistoryBtn";
	public static String TripPlan_PlanRouteBtn = "TripPlan_PlanRouteBtn";
	public static String RoutePlanSearch_Search = "RoutePlanSearch_Search";
	public static String RoutePlanSearch_CurrentLocation = "RoutePlanSearch_CurrentLocation";
	public static String RoutePlanSearch_LocationFormMap = "RoutePlanSearch_LocationFormMap";

	/***
	 * NearBusStop Keys
	 */
	public static String NearBusStop_ScanQrcode = "NearBusStop_ScanQrcode";
	/**
	 * There is one key for each radius option, because an event carries no parameters and cannot
	 * record the distance chosen.
	 */
	public static String NearBusStop_Near300M = "NearBusStop_Near300M";
	public static String NearBusStop_Near500M = "NearBusStop_Near500M";
	public static String NearBusStop_Near700M = "NearBusStop_Near700M";

	/***
	 * ArrivalAlarm Keys
	 */
	public static String ArrivalAlarm_Edit = "ArrivalAlarm_Edit";

	/***
	 * My Favorite Keys
	 */
	public static String MyFavorite_Edit = "MyFavorite_Edit";

	/***
	 * Fare Search Keys
	 */
	public static String FareSearch_Info = "FareSearch_Info";
	public static String FareSearch_RouteList = "FareSearch_RouteList";
	public static String FareSearch_Search = "FareSearch_Search";

	/***
	 * News Keys
	 */
	public static String News_NewsList = "News_NewsList";

	/***
	 * Settings Keys
	 */
	public static String Settings_NotificationSwitchOn = "Settings_NotificationSwitchOn";
	/**
	 * On and off get separate keys, so each direction of a toggle is counted on its own rather
	 * than as one key with a state value.
	 */
	public static String Settings_NotificationSwitchOff = "Settings_NotificationSwitchOff";
	public static String Settings_BluetoothSwitchOn = "Settings_BluetoothSwitchOn";
	public static String Settings_BluetoothSwitchOff = "Settings_BluetoothSwitchOff";


	/**
	 * 描述 : 初始化Firebase。
	 *
	 * @param context : app的context。
	 * @return Boolean : 初始化 Firebase 是否成功。
	 */
	public static boolean init(Context context) {
		// Logs on every call, including repeated ones. A later successful call replaces the stored
		// instance.
		pLog.e(false, "TainanBus", TAG + "Init ... ");
		boolean isOk = false;
		try {
			mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
			isOk = true;
		} catch (Exception e) {
			pLog.e(false, "TainanBus", TAG + "[ERROR] Init Fail");
		}
		return isOk;
	}

	/**
	 * 描述 : 寫入 Firebase 數據中心。
	 *
	 * @param isAnalytics : 是否寫入事件。
	 * @param EventKey : Firebase 數據中心 bundle key value 。
	 *
	 */
	public static void logEvent(boolean isAnalytics, String EventKey) {
		// The caller's isAnalytics flag can turn logging off per call; the null check covers the
		// case where init never succeeded.
		if (isAnalytics && mFirebaseAnalytics != null) {
			// Passing a null bundle sends the event name alone, so each key is only a tap counter.
			mFirebaseAnalytics.logEvent(EventKey, null);
			pLog.d(false, "TainanBus", TAG + "[logEvent] " + EventKey);
		}
	}

}
