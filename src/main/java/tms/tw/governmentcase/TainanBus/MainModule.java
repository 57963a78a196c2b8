/*
 * Base activity that the app's screens build on. onCreate applies the stored or system language,
 * sizes layout values from the screen, colours the status bar, creates the shared ApiConnectModule
 * and saves the app version. It also provides the side drawer, a network check, lists saved as
 * Base64 JSON through log_Manager, geocoding, distance maths and the ride order dialog steps. The
 * static fields msActivity, apiConnectModule, apiConnectInterFace, language and the screen sizes
 * are shared by every instance. The last instance to be created or resumed overwrites them, so
 * static helpers such as readdata, savedata and startSuspensionButton act on that activity. The
 * native library is loaded when the class initializes, before any of the native methods at the end
 * can be called.
 */
package tms.tw.governmentcase.TainanBus;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tms.share.manager.log_Manager;
import tms.tw.utils.firebase.FireBase;
import tms.tw.utils.pDB;
import tms.tw.utils.pLib;
import tms.tw.utils.pLog;

public class MainModule extends AppCompatActivity implements ApiConnectInterFace
{

	public static String ViewLabel = "MainModule";
	/**
	 * Built once at class load from ViewLabel, so assigning ViewLabel later does not change this
	 * prefix; GetDeviceUUID uses it in its log line.
	 */
	public static String mTAG = "[" + ViewLabel + "] ";

	//Height :螢幕高 , Width :螢幕寬
	public static int vHeight , vWidth;
	//選單寬度
	public int silewidth , BlueAlertHeight , BlueAlertWidth , BottomHeight;
	/**
	 * Pixel sizes that GetProportion fills as fractions of screen height or width; they stay 0
	 * until onCreate has run GetProportion.
	 */
	public int TopHeight , ListItemHeight , TravelDialogHeight , TravelDialogWidth , TravelHeight , TitleBtnPadding , CollectionHeight;
	/**
	 * Named after the share of vHeight they hold: 6.2% and 8.7%, truncated to int.
	 */
	public int vHeight062 , vHeight087;
	//藍牙連接
	BluetoothAdapter mBluetoothAdapter = null;
	//保存廣播訊息
	private BroadcastReceiver mBroadcastReceiver;
	//iBeacon 監控服務的 Intent
	static Intent iBeacon = null;
	//保存國際用戶識別
	static TelephonyManager mTelephonyMgr;
	private Context mContext;
	//檢查權限
	private static final int PERMISSION_REQUEST_CODE = 102;
	//取得國際用戶資訊
	static String imsi = "";
	//在SESSION 紀錄自己的 Token
	public static String Token;
	//MainModule 物件。
	private static Activity msActivity;

	//區分語言
	static String language = "cht";//cht jp en

	//側拉選單按鈕資料
	ArrayList<HashMap<Integer, Object>> Buttons = new ArrayList<HashMap<Integer, Object>>();

	//側拉選單
	public DrawerLayout mDrawerLayout;

	//側拉選單的 Adapter
	SwitchBtnAdapter switchBtnAdapter;

	//side menu list
	public ListView mDrawerList;

	//左上角popmenu
	ImageView SideMenuBtn;

	//button名字
	String[] ButtonsText;

	/**
	 * Stays empty when the package lookup in onCreate fails, and in that case the stored "version"
	 * entry is not touched.
	 */
	String version = "";
	/**
	 * onCreate replaces this with "versionName(versionCode)", for example "2.1(35)"; sendEmail
	 * puts it in the mail body.
	 */
	String appVersion = "language";

	/**
	 * Static and recreated in every onCreate, so it belongs to the most recently created instance;
	 * setGcmStatus sends through it.
	 */
	static ApiConnectModule apiConnectModule;

	/**
	 * Receives API replies; onCreate and onResume both point it at the current instance, so
	 * replies reach the screen the user sees.
	 */
	static ApiConnectInterFace apiConnectInterFace;

	/**
	 * volatile so the unsynchronized first check in loadNativeLibrary sees a true value that
	 * another thread wrote inside the lock.
	 */
	public static volatile boolean isLibraryLoaded = false;

	/**
	 * Double-checked loading: the outer test avoids taking the lock once loaded. If loadLibrary
	 * throws UnsatisfiedLinkError the flag stays false, so a later call tries again, and any
	 * native method called in the meantime throws UnsatisfiedLinkError.
	 */
	public static void loadNativeLibrary() {
		if (!isLibraryLoaded) { // 避免重複載入
			synchronized (MainModule.class) {
				// Checked again inside the lock because another thread may have finished loading
				// while this one waited.
				if (isLibraryLoaded) return;
				try {
					System.loadLibrary("TainanBus");
					isLibraryLoaded = true;
				} catch (UnsatisfiedLinkError e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Runs once, when the class is initialized, so the library is in place before any native
	 * method of this class can run.
	 */
	static //類別載入時載入原生函式庫
	{
		loadNativeLibrary();
	}

	//
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// GetLanguage runs first because it updates the resource configuration, and strings and
		// layouts loaded after it use the chosen locale.
		super.onCreate(savedInstanceState);
		GetLanguage();
		// Must run before SetNavMenu, which reads silewidth for the drawer width.
		GetProportion();
		setupStatusBarBlack();
		// A new module each time replaces the static one, so requests sent after this point go
		// through this instance.
		apiConnectModule = new ApiConnectModule(MainModule.this);
		apiConnectInterFace = MainModule.this;

		// PhoneStatusPermissionCheck asks for the permission when it is missing and returns false,
		// so the manager is only fetched in a later onCreate after the user grants it; being
		// static, it is fetched once per process.
		if(PhoneStatusPermissionCheck(this) && mTelephonyMgr==null)
		{
			//初始化 TelephonyManager。
			mTelephonyMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
			if(imsi==null)
			{
				imsi="";
			}
		}

		// readdata, savedata and SuspensionButton use this static reference, so it must be set
		// before they are called.
		msActivity = this;

		//getversion
		try {
			// Flags 0 asks only for basic package data, which is enough for the version name and
			// code.
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = info.versionName;
			appVersion = info.versionName + "(" +info.versionCode+ ")";

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Writes the version only when it differs from the saved one, so an unchanged launch does
		// no write.
		if(!(version.equals(""))){
			if(!(log_Manager.getIntance(MainModule.this).getString("version").equals(version))){
				log_Manager.getIntance(MainModule.this).setString("version",version);
			}
		}
	}

	/**
	 * 設定狀態列亮度以及文字顏色
	 *
	 * @param resource 狀態列色碼
	 */
	public void setupStatusBarAutoColor(int resource) {

		Window window = this.getWindow();
		View decorView = window.getDecorView(); // 取得 DecorView

		// 建立透明狀態列
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

		// resource is a colour resource id, not a colour value; ContextCompat resolves it against
		// the current theme.
		int statusBarColor = ContextCompat.getColor(this, resource); // 取得指定顏色
		window.setStatusBarColor(statusBarColor);

		// 使布局延伸到狀態列下
		WindowCompat.setDecorFitsSystemWindows(window, false);

		// 根據顏色亮度決定狀態列圖標顏色
		boolean isColorDark = isColorDark(statusBarColor);
		int systemUiVisibility = decorView.getSystemUiVisibility();

		// SYSTEM_UI_FLAG_LIGHT_STATUS_BAR asks for dark icons suited to a light bar. For example
		// white gives darkness 0, so the flag is set, while black gives darkness 1, so it is
		// cleared.
		if (!isColorDark) {
			systemUiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;  // 設置亮色圖標
		} else {
			systemUiVisibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;  // 恢復為深色圖標
		}

		decorView.setSystemUiVisibility(systemUiVisibility);
	}

	/**
	 * 設定狀態列顏色
	 */
	public void setupStatusBarBlack() {
		// Despite the name, picks black in night mode and white otherwise. Unlike
		// setupStatusBarAutoColor it keeps the layout inside the system bars.
		Window window = getWindow();
		View decorView = window.getDecorView();

		WindowCompat.setDecorFitsSystemWindows(window, true);

		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

		window.setStatusBarColor(Color.BLACK);

		// Masking keeps only the night-mode bits of uiMode, so other mode bits such as the UI type
		// do not affect the comparison.
		int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		boolean isDarkMode = currentNightMode == Configuration.UI_MODE_NIGHT_YES;

		window.setStatusBarColor(isDarkMode ? Color.BLACK : Color.WHITE);

		int systemUiVisibility = decorView.getSystemUiVisibility();
		if (isDarkMode) {
			systemUiVisibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		} else {
			systemUiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		}
		decorView.setSystemUiVisibility(systemUiVisibility);

		// On API 30 and up the appearance is also set through WindowInsetsController; the second
		// argument is a mask, so only the light-status-bar bit changes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			WindowInsetsController controller = window.getInsetsController();
			if (controller != null) {
				if (isDarkMode) {
					controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
				} else {
					controller.setSystemBarsAppearance(
							WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
							WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
					);
				}
			}
		}
	}

	// 依亮度判斷顏色是否為深色
	private boolean isColorDark(int color) {
		// Weighted luminance turned into darkness. Pure red gives 1 - 0.299 = 0.701, so it is
		// dark. Grey 128 gives 1 - 128/255 ≈ 0.498, just under the 0.5 cut, so it counts as light.
		double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
		return darkness >= 0.5;
	}

	private void checkUserPermission() {
		int PhoneStatusPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
		int StoragePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// Only phone state and write storage are tested, but when either is denied the whole
		// PERMISSION array, read storage included, is requested under code 102.
		if (PhoneStatusPermission == PackageManager.PERMISSION_DENIED || StoragePermission == PackageManager.PERMISSION_DENIED) {
			// 如果權限被拒絕，主動請求權限
			ActivityCompat.requestPermissions(this, PERMISSION, PERMISSION_REQUEST_CODE);
		}
	}

	private static final String[] PERMISSION = new String[]{
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	//此為懸浮按鈕物件
	static SuspensionButton suspensionButton = null;

	//有登入且沒有執行網頁時，開啟懸浮按鈕。
	public static void startSuspensionButton() {
		// The null test keeps at most one floating button alive. It is attached to msActivity, so
		// it belongs to the last activity created or resumed.
		if (iBeaconMonitorService.user_check && !iBeaconMonitorService.web_check && suspensionButton == null) {
			suspensionButton = new SuspensionButton(msActivity);
		}
	}

	//有登入且沒有執行網頁時，關閉懸浮按鈕。
	public static void stopSuspensionButton() {
		// Uses the same flag test as start, so the button is removed only while the user is logged
		// in and no web page is running.
		if (iBeaconMonitorService.user_check && !iBeaconMonitorService.web_check) {
			if (suspensionButton != null) {
				suspensionButton.clearView();
				suspensionButton = null;
			}
		}
	}

	//依設定調整語系，回傳設定的語言。
	public String GetLanguage()  {

		// Every branch below overwrites this value, so the method returns "cht", "jp" or "en".
		String resultFromJ = "null";

		String SessionLan = log_Manager.getIntance(this).getString("language_status");

		Resources resources = getResources();
		// 此部分調整語系。
		// Change locale settings in the app.
		Configuration configuration = resources.getConfiguration();

		DisplayMetrics dm = resources.getDisplayMetrics();

		// A stored choice wins over the system language. Only "cht" starts the iBeacon service.
		// "jp" and "en" stop it and reset Gcm_Status from "1" to "0".
		if(SessionLan.equals("cht"))
		{
			StartService();
			language = "cht";
			configuration.locale = Locale.TAIWAN;
			resultFromJ = SessionLan;
		}else if(SessionLan.equals("jp"))
		{
			StopService();
			language = "jp";

			//辨別GCM打到資料庫呼叫端末的的值，如果有設定就初始化成 「0」.
			if(log_Manager.getIntance(MainModule.this).getGcmSettingString("Gcm_Status").equals("1"))
			{
				log_Manager.getIntance(MainModule.this).setGcmSettingString("Gcm_Status","0");
			}

			configuration.locale = Locale.JAPAN;
			resultFromJ = SessionLan;
		}else if(SessionLan.equals("en"))
		{
			StopService();
			language = "en";

			//辨別GCM打到資料庫呼叫端末的的值，如果有設定就初始化成 「0」.
			if(log_Manager.getIntance(MainModule.this).getGcmSettingString("Gcm_Status").equals("1"))
			{
				log_Manager.getIntance(MainModule.this).setGcmSettingString("Gcm_Status","0");
			}

			configuration.locale = Locale.US;
			resultFromJ = SessionLan;
		}else//未設定時依系統語系決定。
		{

			// With no stored choice, the language code decides: "zh…" maps to cht, "ja…" to jp,
			// and anything else, such as "fr", to en. This branch neither starts nor stops the
			// service and leaves Gcm_Status alone.
			Locale language_status = Locale.getDefault();
			String strLocLanguage =  language_status.getLanguage();

			if(strLocLanguage.contains("zh"))
			{
				//region TW
				configuration.locale = Locale.TAIWAN;
				language = "cht";
				resultFromJ = language;
				//endregion

			}else if(strLocLanguage.contains("ja"))
			{
				//region JP
				configuration.locale = Locale.JAPAN;
				language = "jp";
				resultFromJ = language;
				//endregion
			}else
			{
				//region EN
				configuration.locale = Locale.US;
				language = "en";
				resultFromJ = language;
				//endregion
			}

		}
		// Applies the chosen locale to this activity's Resources; getString calls made afterwards
		// use it.
		resources.updateConfiguration(configuration, dm);
		return resultFromJ;
	}

	public static void setLocale(Activity activity, String languageCode) {
		// Locale.setDefault changes the JVM default as well, which GetLanguage's fallback reads.
		// For example, after setLocale(a, "ja") with no stored choice, the next GetLanguage picks
		// jp.
		Locale locale = new Locale(languageCode);
		Locale.setDefault(locale);
		Resources resources = activity.getResources();
		Configuration config = resources.getConfiguration();
		config.setLocale(locale);
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Resetting the statics here lets an activity the user returns to take them back from one
		// created later.
		msActivity = this;

		apiConnectInterFace = MainModule.this;

		//region Suspension Button
		if(language.equals("cht")) {
			//如果有登入且沒有執行網頁，由外部打開懸浮按鈕。
			startSuspensionButton();
		}
		//endregion
	}

	@Override
	protected void onPause() {
		super.onPause();



		//region Suspension Button
		if(language.equals("cht")) {
			//如果有登入且沒有執行網頁，由外部關閉懸浮按鈕。
			stopSuspensionButton();

		}
		//endregion
	}

	@Override
	protected void onStart() {
		super.onStart();


	}

	//每一次 Home page or Leave App and leave Monitor App
	@Override
	protected void onStop() {
		super.onStop();


		// Acts only when the static iBeacon intent is set and the app has left the foreground. The
		// intent is then cleared so it is not stopped twice, and the catch keeps a failing stop
		// from breaking onStop.
		try {

			//若Service在背景執行中，但APP被關閉。
			if (iBeacon != null
					&& !isAppOnForeground()) {
				stopService(iBeacon);
				iBeacon = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * @param context context
	 */
	public void setContext(Context context) {
		this.mContext = context;
	}

	/**
	 *
	 * 智慧候車服務客製化
	 *
	 * 自定義dialog
	 *
	 * @param context    Service 呼叫端末 。
	 * @param route_name 路線名稱
	 * @param stop_name  站名
	 * @param time       預計到站分鐘數
	 */
	public void showDialogSmartWaitingComing(Context context, String route_name, String stop_name, String time) {

		// A null context only logs and returns, so nothing is shown.
		if (null == context) {
			pLog.e(false,"TainanBus","================== 不 可 show dialog ==================");
			return;
		}

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int width = metrics.widthPixels; //螢幕解析度 (寬)
		int height = metrics.heightPixels; //螢幕解析度 (長)

		//dialog
		final int dWidth;
		final int dHeight;
		// The dialog is owned by this activity, while the layout is inflated from the context
		// passed in.
		final Dialog mDialog = new Dialog(MainModule.this, R.style.DialogRegular);
		Window window = mDialog.getWindow();

		LayoutInflater inflater = LayoutInflater.from(context);

		View mview = inflater.inflate(R.layout.dialog_waiting_coming, null);
		mDialog.setContentView(mview);
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);

		// Integer division runs before the multiplication. A 1080 × 2340 screen gives 54 × 17 =
		// 918 wide and 117 × 10 = 1170 high, which is 85% by 50%.
		dWidth = (width / 20) * 17;
		dHeight = (height / 20) * 10;

		WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.width = dWidth;
		layoutParams.height = dHeight;

		TextView txtRouteName = (TextView) mview.findViewById(R.id.txtRouteName);
		TextView txtStationName = (TextView) mview.findViewById(R.id.txtStationName);
		TextView txtTime = (TextView) mview.findViewById(R.id.txtTime);
		TextView txt_user_action = (TextView) mview.findViewById(R.id.txt_user_action);
		Button btnConfirm = (Button) mview.findViewById(R.id.btnConfirm);

		//路線
		txtRouteName.setText(getString(R.string.smartWaiting_route, route_name));
		//站名
		txtStationName.setText(stop_name);

		//time : content
		txtTime.setText(getString(R.string.smartWaiting_wait_min, time));

		//content
		txt_user_action.setText(getResources().getString(R.string.smartWaiting_info_useraction));

		//確定
		btnConfirm.setText(getResources().getString(R.string.action_ok2));
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// The only way to close the dialog, since back and outside touches are disabled
				// above.
				mDialog.dismiss();
			}
		});
		mDialog.show();

	}

	// some filed init ================================================================

	//取得裝置Px
	public void GetProportion()
	{

		DisplayMetrics metrics = new DisplayMetrics();
		// vHeight and vWidth are static, so every instance sees the sizes from the last
		// GetProportion call.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		//Get Screen Width,Height
		vHeight = metrics.heightPixels;
		vWidth = metrics.widthPixels;

		// Worked values for 1080 × 2340: TopHeight 2340 × 0.078 = 182.52, truncated to 182;
		// BottomHeight 245; silewidth 1080 × 0.66 = 712.8, truncated to 712.
		TopHeight = (int) (vHeight * 0.078);
		BottomHeight = (int) (vHeight * 0.105);
		TitleBtnPadding = (int) (vHeight * 0.01);
		BlueAlertHeight = (int) (vHeight * 0.35);
		BlueAlertWidth = (int) (vWidth * 0.8);
		silewidth = (int) (vWidth * 0.66);
		ListItemHeight = (int) (vHeight * 0.09);
		TravelDialogWidth = (int) (vWidth * 0.7);
		TravelDialogHeight = (int) (vHeight * 0.3);
		TravelHeight = (int)(vHeight * 0.18);
		CollectionHeight = (int) (vHeight * 0.15);
		vHeight062 = (int) (vHeight * 0.062);
		vHeight087 = (int) (vHeight * 0.087);

	}

	/**
	 * 此函數取得裝置UUID，若尚未產生則產生後保存。
	 * @return 裝置UUID
	 */
	public static String GetDeviceUUID() {

		String UUID_Mem;

		// "NULL" is the default that marks a missing entry. The first call stores a random UUID,
		// and later calls return that same value until the entry is removed.
		if(pDB.get("DEVICEID","NULL").equals("NULL"))
		{
			UUID_Mem = UUID.randomUUID().toString();
			pDB.set("DEVICEID", UUID_Mem);
		}else
		{
			UUID_Mem = pDB.get("DEVICEID","NULL");
		}
		pLog.w(false,"TainanBus", mTAG + " DEVICEID   : " + UUID_Mem);

		return UUID_Mem;
	}

	public boolean PhoneStatusPermissionCheck(Context context){
		int REQ_CODE_PERMISSION_GET_PHONE_STATE = 123;
		// context is cast to Activity, so a non-Activity context throws ClassCastException when
		// the permission is missing. The user's answer arrives later, so a false result means the
		// caller should check again.
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_PHONE_STATE},
					REQ_CODE_PERMISSION_GET_PHONE_STATE);
			return false;
		}
		return true;
	}
	/**
	 * 請求Camera權限與檢查。
	 * */
	public boolean CameraPermissionCheck(){

		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				!=PackageManager.PERMISSION_GRANTED) {

			// Uses request code 1. The user's answer is not handled here, so callers must check
			// again after it arrives.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);

			//自定動權限檢查
			return false;
		}else
		{
			return true;
		}
	}

	//Navigation bar ================================================================

	//Navigation bar Structrue.
	public void SetNavMenu()
	{
		// Requires a layout that has drawer_layout, left_drawer and menu, and GetProportion having
		// run for the width.
		ButtonsText = getResources().getStringArray(R.array.Buttons_array);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		//註冊swipemenu 的listview
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		//設定寬度
		android.view.ViewGroup.LayoutParams params = mDrawerList.getLayoutParams();
		// The drawer is 66% of the screen width, from GetProportion.
		params.width = silewidth;

		//宣告選單按鈕
		SideMenuBtn = (ImageView) findViewById(R.id.menu);

		//將文字跟順序填進去按鈕資料中
		for (int i = 0; i < ButtonsText.length; i++) {
			HashMap<Integer, Object> TempHash = new HashMap<Integer, Object>();
			TempHash.put(0, ButtonsText[i]);
			TempHash.put(1, i);
			Buttons.add(TempHash);
		}

		switchBtnAdapter = new SwitchBtnAdapter(this);
		mDrawerList.setAdapter(switchBtnAdapter);
		mDrawerList.setOnItemClickListener(switchBtnAdapter);
	}

	//點擊選單
	//若要再新增一個Activity，record : AndriodManifest.xml file
	public class SwitchBtnAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

		/**
		 * Context used to inflate the row layout.
		 */
		Context ctx = null;

		public SwitchBtnAdapter(Context context) {
			ctx = context;
		}

		@Override
		public int getCount()
		{
			return Buttons.size();
		}

		@Override
		public Object getItem(int position) {
			return Buttons.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LinearLayout ll;
			// Reuses the recycled row when the list offers one, so rows are inflated only when
			// none is available.
			if (convertView == null) {
				ll = (LinearLayout) LinearLayout.inflate(ctx, R.layout.item_side_menu, null);
			} else {
				ll = (LinearLayout) convertView;
			}

			TextView Text = (TextView) ll.findViewById(R.id.btn_Text);
			ImageView Img = (ImageView) ll.findViewById(R.id.btn_Img);

			Text.setText(Buttons.get(position).get(0).toString());

			// The icon is found by name, for example "side_menu_3" for position 3, so the
			// drawables must be numbered in the same order as Buttons_array. getIdentifier returns
			// 0 when no such drawable exists.
			int resId = getResources().getIdentifier("side_menu_" + String.valueOf(position), "drawable", getPackageName());
			Img.setImageResource(resId);
			return ll;
		}

		@SuppressLint("ResourceType")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// The switch uses the stored index, so the order of Buttons_array must match these
			// cases. An index above 11 does nothing. Case 8 opens the mail app without closing
			// this page; every other case goes through SwitchPage, which finishes it.
			switch (Integer.parseInt(Buttons.get(position).get(1).toString())) {
				case 0://類 點擊E巴士
					FireBase.logEvent(true,FireBase.SideMenu_E_Bus);
					SwitchPage(RouteSelect.class);
					break;
				case 1://推薦路線
					FireBase.logEvent(true,FireBase.SideMenu_TripPlan);
					SwitchPage(TravelPlan.class);
					break;
				case 2://類 點擊站點瀏覽
					FireBase.logEvent(true,FireBase.SideMenu_NearBusStop);
					SwitchPage(NearStop.class);
					break;
				case 3://類 點擊預約叫車
					FireBase.logEvent(true,FireBase.SideMenu_Taxi);
					SwitchPage(TaxiBus.class);
					break;
				case 4://類 預約到站
					FireBase.logEvent(true,FireBase.SideMenu_ArrivalAlarm);
					SwitchPage(Alert_Arrived.class);
					break;
				case 5://點擊票價查詢
					FireBase.logEvent(true,FireBase.SideMenu_FareSearch);
					SwitchPage(Fare_Inquiries.class);
					break;
				case 6://最新消息
					FireBase.logEvent(true,FireBase.SideMenu_News);
					SwitchPage(Billboard.class);
					break;
				case 7://收藏
					FireBase.logEvent(true,FireBase.SideMenu_MyFavorite);
					SwitchPage(Favorite.class);
					break;
				case 8://意見回饋
					FireBase.logEvent(true,FireBase.SideMenu_Feedback);
					sendEmail();
					break;
				case 9://設定
					FireBase.logEvent(true,FireBase.SideMenu_Settings);
					SwitchPage(Config.class);
					break;
				case 10://關於我們
					FireBase.logEvent(true,FireBase.SideMenu_About);
					SwitchPage(About.class);
					break;
				case 11://首頁
					FireBase.logEvent(true,FireBase.SideMenu_Home);
					SwitchPage(StartUp.class);
					break;
			}
		}
	}

	//Navigation bar OpenButton,switch Navigation bar
	public void switchDrawer() {
		// Toggles the drawer on the start edge: closes it when it is visible, otherwise opens it.
		if (mDrawerLayout.isDrawerVisible(Gravity.START)) {
			mDrawerLayout.closeDrawer(Gravity.START);
		} else {
			mDrawerLayout.openDrawer(Gravity.START);
		}
	}

	//Navigation bar lock scroll
	public void CloseDrawer() {
		// Looks the layout up again, so it works even when SetNavMenu was not called.
		// LOCKED_CLOSED keeps the drawer shut and ignores swipe gestures.
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	//Navigation bar
	@SuppressLint("ShowToast")
	public void SwitchPage(Class<?> cls) {
		Intent i = new Intent();
		i.setClass(MainModule.this, cls);
		// CLEAR_TOP removes activities above an existing instance of cls. finish then closes this
		// page, so back does not return to it.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

    //Navigation bar ================================================================

    //Network Status Check ================================================================

    //check network status
    public boolean isOnline()
    {

        // Returns true for a network that is connected or still connecting. With no
        // ConnectivityManager it returns false without a dialog.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        } else {

            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                return true;
            }
        }

        // 網路未開啟，顯示對話盒
        //使用runOnUiThread()避免拋出例外 : Only the original thread that created a view hierarchy can touch its views.
        runOnUiThread(new Runnable() {
            @SuppressLint("UseValueOf")
            public void run() {

                // 當Activity結束或銷毀時，不顯示AlertDialog
                if (!isFinishing() && !isDestroyed()) {
                    // The check skips the dialog when the activity is already closing, since a
                    // dialog cannot attach to a finished window.
                    new AlertDialog.Builder(MainModule.this)
                            .setTitle(getResources().getString(R.string.NetErr))
                            .setMessage(getResources().getString(R.string.NetMsg))
                            .setPositiveButton(getResources().getString(R.string.determine), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 空方法，不需要額外處理
                                }
                            })
                            .show();
                }
            }

        });

        return false;
    }

    //Network Status Check ================================================================

    //Toast Box ================================================================

	//Toast Box. show message
	public void show(String toastMsg) {
		// Short toast tied to this activity's context.
		Toast toast = Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT);
		toast.show();
	}

	//Toast Box ================================================================

	//tools ================================================================

	// 角度轉換成弧度
	public double deg2rad(double degree)
	{
		// For example, 180 degrees gives π and 90 gives π/2.
		return (degree / 180 * Math.PI);
	}

	// 弧度轉換成角度
	public double rad2deg(double radian)
	{
		// Inverse of deg2rad: π gives 180.
		return (radian * 180 / Math.PI);
	}

	//GetDistance : 計算距離
	public Double GetDistance(Double GPS_Lng_Main,Double GPS_Lat_Main,Double GPS_LngEND_Main,Double GPS_LatEND_Main)
	{
		Double kmPerMile = 1.609344;
		Double GetX1 = GPS_Lng_Main - GPS_LngEND_Main;
		// Spherical law of cosines. The arc in degrees times 60 gives nautical miles, times 1.1515
		// gives statute miles, and multiplying by 1.609344 gives the return value. For example,
		// two points 0.01° of latitude apart give 0.01 × 60 × 1.1515 × 1.609344 ≈ 1.11. Parameter
		// order is longitude before latitude. The cosine sum is capped at 1 so that rounding
		// cannot make acos return NaN.
		Double Check1 = rad2deg(Math.acos(Math.min(1.0, Math.sin(deg2rad(GPS_Lat_Main)) * Math.sin(deg2rad(GPS_LatEND_Main)) +
						Math.cos(deg2rad(GPS_Lat_Main)) * Math.cos(deg2rad(GPS_LatEND_Main)) *
								Math.cos(deg2rad(GetX1))))) * 60.0 * 1.1515 * kmPerMile;
		// Rounds half up to two decimals, so 1.11447 becomes 1.11. new BigDecimal(double) takes
		// the exact binary value, so an input shown as x.xx5 may round either way.
		BigDecimal mDecimal = new BigDecimal(Check1).setScale(2, BigDecimal.ROUND_HALF_UP);
		Check1 = mDecimal.doubleValue();
		return Check1;
	}

	//GPS Location Listener
	@Override
	public void onLocationChanged(Location location) {

		//當GPS位置有變更時
		//location.getLatitue 為 緯度
		//location.getLongitude 為 經度
	}

	//“傳送郵件" 欄位
	public void sendEmail() {
		// If startActivity throws, for example when no app handles the mail intent, the catch
		// falls back to a chooser for the same intent.
		Intent sendIntent = null;
		try {
			// The mail body starts with the platform and appVersion so feedback shows which build
			// sent it.
			String attached_Information1 = "[ Android " +appVersion+ "]\n";
			sendIntent = new Intent(Intent.ACTION_SENDTO);
			sendIntent.setData(Uri.parse("mailto:feedback@mail.example"));
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "大台南公車意見反映");
			sendIntent.putExtra(Intent.EXTRA_TEXT,attached_Information1);
			startActivity(sendIntent);
		} catch (Exception e) {
			startActivity(Intent.createChooser(sendIntent, "選擇郵件應用程式"));
			e.printStackTrace();
		}
	}

	/**
	 * Opens this app's system details page; the "package" URI selects the app by package name.
	 */
	public void showAppSettings() {
		// 創建一個Intent來打開應用程序設置頁面
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

		// 將URI包含了當前應用程序的包名
		Uri uri = Uri.fromParts("package", getPackageName(), null);

		// 設置Intent的數據為上面生成的URI
		intent.setData(uri);

		// 啟動應用程序設置頁面
		startActivity(intent);
	}

	//判斷APP是否在前景執行
	public boolean isAppOnForeground() {
		// Looks only at this app's own process and needs IMPORTANCE_FOREGROUND. A null process
		// list counts as background.
		ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();

		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	//讀取保存的資料 (Base64 編碼的 JSON 陣列，失敗時以未編碼的 JSON 讀取)
	public static ArrayList<HashMap<String, String>> readdata(String key) {
		// Depends on msActivity, so it returns data only after some MainModule instance has run
		// onCreate.
		ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();
		String saved = log_Manager.getIntance(msActivity).getString(key);
		// A stored "0" or "" means no saved list, so the method returns an empty list.
		if (saved.equals("0") || saved.equals("")) {
			return dataList;
		}
		try {
			// Data saved by savedata is Base64 of the JSON text. The JSONException branch below
			// retries the raw string as plain JSON for entries stored without encoding.
			byte[] decodedBytes = Base64.decode(saved, Base64.DEFAULT);
			String decoded = new String(decodedBytes, "UTF-8");
			try {
				JSONArray jsonArray = new JSONArray(decoded);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject item = jsonArray.getJSONObject(i);
					HashMap<String, String> map = new HashMap<String, String>();
					JSONArray names = item.names();
					if (names != null) {
						for (int j = 0; j < names.length(); j++) {
							String name = names.getString(j);
							// getString turns non-string JSON values into text, so a stored number
							// 5 comes back as "5".
							map.put(name, item.getString(name));
						}
					}
					dataList.add(map);
				}
			} catch (JSONException e) {
				try {
					JSONArray jsonArray = new JSONArray(saved);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject item = jsonArray.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						JSONArray names = item.names();
						if (names != null) {
							for (int j = 0; j < names.length(); j++) {
								String name = names.getString(j);
								map.put(name, item.getString(name));
							}
						}
						dataList.add(map);
					}
				} catch (JSONException e1) {
					Log.e("ibeacon Read", "error Clearly");
					e1.printStackTrace();
				}
				Log.e("ibeacon Read", "error");
			}
		} catch (UnsupportedEncodingException e) {
			try {
				JSONArray jsonArray = new JSONArray(saved);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject item = jsonArray.getJSONObject(i);
					HashMap<String, String> map = new HashMap<String, String>();
					JSONArray names = item.names();
					if (names != null) {
						for (int j = 0; j < names.length(); j++) {
							String name = names.getString(j);
							map.put(name, item.getString(name));
						}
					}
					dataList.add(map);
				}
			} catch (JSONException e1) {
				Log.e("ibeacon Read", "error Clearly Base64 Read");
				e1.printStackTrace();
			}
			Log.e("Base64 Read", "error");
			e.printStackTrace();
		} catch (Exception e) {
			// Base64.decode throws IllegalArgumentException on text that is not valid Base64,
			// which lands here; the raw string is then tried as plain JSON.
			try {
				JSONArray jsonArray = new JSONArray(saved);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject item = jsonArray.getJSONObject(i);
					HashMap<String, String> map = new HashMap<String, String>();
					JSONArray names = item.names();
					if (names != null) {
						for (int j = 0; j < names.length(); j++) {
							String name = names.getString(j);
							map.put(name, item.getString(name));
						}
					}
					dataList.add(map);
				}
			} catch (JSONException e1) {
				Log.e("ibeacon Read", "error Clearly Base64 bad");
			}
			Log.e("Base64 bad", "error");
			e.printStackTrace();
		}
		return dataList;
	}

	//將資料轉成 JSON 陣列並以 Base64 編碼保存
	public static void savedata(ArrayList<HashMap<String, String>> dataList, String key) {
		// Each map becomes one JSON object. A key that JSONObject rejects is skipped and the rest
		// of the map is kept. Key order is not kept when read back.
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < dataList.size(); i++) {
			Iterator<Map.Entry<String, String>> iterator = dataList.get(i).entrySet().iterator();
			JSONObject item = new JSONObject();
			while (iterator.hasNext()) {
				Map.Entry<String, String> entry = iterator.next();
				try {
					item.put(entry.getKey(), entry.getValue());
				} catch (JSONException e) {
				}
			}
			jsonArray.put(item);
		}
		try {
			// Base64.DEFAULT inserts line breaks in long output, which Base64.decode with DEFAULT
			// in readdata accepts. An empty list is saved as the encoding of "[]" and reads back
			// as an empty list.
			String encoded = Base64.encodeToString(jsonArray.toString().getBytes("UTF-8"), Base64.DEFAULT);
			log_Manager.getIntance(msActivity).setString(key, encoded);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.e("base64 save", "error");
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("base64 bad save", "error");
		}
	}

	//圖片轉成圓角
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		// Draws an opaque rounded rectangle as a mask, then SRC_IN keeps the source pixels only
		// where the mask was drawn. The grey colour matters only for its alpha. pixels is the
		// corner radius, so a 200 × 200 bitmap with 100 becomes a circle.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);
		float roundPx = pixels;
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	//切換頁面 (不關閉目前頁面)
	public void NBSendInformatToNext(Class<?> cls) {
		// Unlike SwitchPage, sets no flags and keeps the current page open, so back returns to it.
		Intent intent = new Intent();
		intent.setClass(MainModule.this, cls);
		startActivity(intent);
	}

	//帶 Bundle 切換頁面
	public void BundleSendInformatToNext(Bundle bundle, Class<?> cls) {
		// Same as NBSendInformatToNext but carries the bundle as extras; the gc call is only a
		// request to the runtime.
		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClass(MainModule.this, cls);
		startActivity(intent);
		Runtime.getRuntime().gc();
	}

	//限制輸入框只能輸入中文、注音、日文假名、英數字與空白
	public static void setEditTextInhibitInputSpeChat(EditText editText) {
		// Returning null accepts the typed text unchanged, and "" drops the whole inserted chunk.
		// A paste with one disallowed character is therefore lost entirely. Deleting still works
		// because the removed range is replaced with "". setFilters replaces any filters the field
		// already had.
		InputFilter filter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				Matcher matcher = Pattern.compile("^[\\u3105-\\u3129\\u02CA\\u02C7\\u02CB\\u02D9\\u4E00-\\u9FA5\\uF900-\\uFA2D\u30a1-\u30f3\u30f4\u30fc\u3041-\u30930-9a-zA-Z\\s]+$")
						.matcher(source.toString());
				if (matcher.matches()) {
					return null;
				}
				return "";
			}
		};
		editText.setFilters(new InputFilter[]{filter});
	}
	//tools ================================================================

	/**
	 * 智慧服務需求增加函數
	 *
	 */
	public void StartService()
	{

		// The service is found by its full class name string, which must match
		// iBeaconMonitorService's package and name.
		if (!isServiceRunning(this, "tms.tw.governmentcase.TainanBus.iBeaconMonitorService")) {
			startService(new Intent(this, iBeaconMonitorService.class));
		}
	}

	/**
	 * 智慧服務需求增加函數
	 *
	 */
	public void StopService()
	{
		// Stops only when a service with that class name is listed as running.
		if (isServiceRunning(this, "tms.tw.governmentcase.TainanBus.iBeaconMonitorService"))
		{
			stopService(new Intent(this, iBeaconMonitorService.class));
		}
	}

	/**
	 *
	 * 用於辨別Service 是否有起來。
	 *
	 * @param context App(Activity) 的 context。
	 * @param ServiceName Service name ({目前為tms.tw.governmentcase.TainanBus.iBeaconMonitorService}).
	 * @return 回傳確認後的結果 true false。
	 */
	public static boolean isServiceRunning(Context context, String ServiceName) {

		boolean result = false;

		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		// Lists running services with no size limit, then returns true at the first entry whose
		// class name matches exactly.
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);

		if (!(serviceList.size() > 0)) {
			result = false;
		}
		for (int i = 0; i < serviceList.size(); i++) {
			if (serviceList.get(i).service.getClassName().equals(ServiceName)) {
				result = true;
				break;
			}
		}
		return result;
	}

	//TAIWAN
	//JAPAN
	//US
	//Default -> TAIWAN

	/**
	 * 自定義取得Address 函數
	 *
	 * @param context Service 呼叫端末 。
	 * @param Lat Latitude 。
	 * @param Lon Longitude。
	 * @param language 指定所屬國家Locale 。
	 *
	 * @return string 回應的值
	 *
	 * */
	public String GetAddr(@NonNull Context context, double Lat,double Lon,@NonNull  String language) {

		List<Address> addr = null;
		String result = "";
		// Only "cht" runs filterAddress on the result. The default branch also uses TAIWAN but
		// returns the raw line. No match or an IOException leaves the result as "".
		switch (language) {
			case "cht":
				try {

					Geocoder geocoder = new Geocoder(context, Locale.TAIWAN);

					// Asks for at most one result and takes its first address line.
					addr = geocoder.getFromLocation(Lat, Lon, 1);
					if (addr != null) {
						if (!addr.isEmpty()) {
							result = addr.get(0).getAddressLine(0);
						}
					}
					result = filterAddress(context,result);

				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			case "en":
				try {
					Geocoder geocoder = new Geocoder(context, Locale.US);
					addr = geocoder.getFromLocation(Lat, Lon, 1);
					if (addr != null) {
						if (!addr.isEmpty()) {
							result = addr.get(0).getAddressLine(0);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				break;
			case "jp":
				try {
					Geocoder geocoder = new Geocoder(context, Locale.JAPAN);
					addr = geocoder.getFromLocation(Lat, Lon, 1);
					if (addr != null) {
						if (!addr.isEmpty()) {
							result = addr.get(0).getAddressLine(0);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				break;
			default:
				try {
					Geocoder geocoder = new Geocoder(context, Locale.TAIWAN);

					addr = geocoder.getFromLocation(Lat, Lon, 1);
					if (addr != null) {
						if (!addr.isEmpty()) {
							result = addr.get(0).getAddressLine(0);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				break;
		}
		return result;
	}

	/**
	 * @param context Main context.
	 * @param address Get address string.
	 * @return CTS address.
	 */
	public String filterAddress(@NonNull Context context, @NonNull String address){
		// Accepts only the first address line from GetAddr. Steps: remove a leading 3–5 digit code
		// and an optional prefix, remove a trailing prefix and code, remove any other prefix, then
		// trim. For example, with prefix P, "700 P City Road 5" becomes "City Road 5".
		if(address==null){
			return "";
		}
		String addressString = address;
		String prefix = context.getResources().getString(R.string.Taiwan);
		// prefix is placed into the pattern as is, so any regex characters in the Taiwan string
		// would act as pattern syntax.
		Pattern pattern = Pattern.compile("^\\d{3,5}(?:\\s*" + prefix + ")?");
		Matcher matcher = pattern.matcher(addressString);
		addressString = matcher.replaceAll("");
		// This pattern is anchored to the end, so a run of 3 to 5 digits inside the address, such
		// as a house number "123", is kept.
		String last = "(?:\\s*" + prefix + ")?\\s*\\d{3,5}$";
		addressString = addressString.replaceAll(last, "");
		if (addressString.contains(prefix)) {
			addressString = addressString.replace(prefix, "");
		}
		addressString = addressString.trim();
		return addressString;
	}

	/**
	 *  提供地址回復 經緯度 in google
	 * @param address Address(GoogleFormat)
	 *
	 * @return LatLng 經緯度。
	 */
	public LatLng getLocationByAddress(String address) {

		// Returns null when the geocoder fails or finds nothing; an empty list throws
		// IndexOutOfBoundsException, which the catch turns into null. Callers must handle null.
		Geocoder geocoder = new Geocoder(this, Locale.getDefault());
		List<Address> addresses;

		try {
			addresses = geocoder.getFromLocationName(address, 1);
			Address location = addresses.get(0);
			return new LatLng(location.getLatitude(), location.getLongitude());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	//設定GCM狀態
	public void setGcmStatus(String status){

		// The format string comes from native code and takes four %s values in this order: device
		// UUID, Token, status, language. Token is static and may still be null here, in which case
		// String.format writes "null". The request id is negative so that the reply reaches
		// ApiConnectMain, where its handler is.
		apiConnectModule.ConnectGetC(-ApiConnectModule.Msg_GcmRequest, String.format(GcmURLFromJNI(),GetDeviceUUID(),Token, status,language), "", ApiConnectModule.Default_Timeout, 10003, apiConnectInterFace, false);
	}

	@Override
	public void ApiConnectMain(int mRequestCode, ApiResponseData result) {
		// Request code -6 is the one setGcmStatus sends. "GcmUpdata" is set to "1" only when the
		// body is exactly "Success", and any other non-empty body sets it to "0". A failed call or
		// an empty body leaves the flag unchanged.
		if(mRequestCode == -ApiConnectModule.Msg_GcmRequest && result.Response_Status.equals("Success") && result.Response_S.length()!=0){
			if(result.Response_S.contentEquals("Success")){
				log_Manager.getIntance(MainModule.this).setString("GcmUpdata", "1");
			}else{
				log_Manager.getIntance(MainModule.this).setString("GcmUpdata", "0");
			}
		}
	}

	// GCM ends ////////////////////////////////////////////////

	@Override
	public void ApiConnectFinish(int mRequestCode, ApiResponseData result) {

	}

	// The ride order dialog: its values and the steps MyOrderHistory and RealTimeRoute share
	// (date, time, the checks), moved here from MyOrderHistory.
    static Context context;
    /**
     * These views are not assigned in this class; the screen using the order steps must set them
     * before setData, datePicker or numberPicker run.
     */
    TextView txtDate;
    TextView txtTime;
    TextView txtFrom;
    TextView txtTo;
    EditText txtFromNote;
    EditText txtToNote;
    EditText txtPassengerNum;
    EditText txtPassengerPhone;
    EditText txtPassengerName;
	/**
	 * checkData calls equals on several of these. The pickers set the date and time, setData sets
	 * the rest except the stop IDs, which must be assigned elsewhere first.
	 */
	String strOrderDate, strOrderTime, strOrderPathID, strOrderGoBack, strOrderFromStopID, strOrderFromStopNote, strOrderToStopID, strOrderToStopNote, strOrderSeatCount, strOrderContactNumber, strOrderContact, strOrderPhone, strOrderLang;
	/**
	 * checkData requires clickID_from to be smaller than clickID_to; 2 and 5 pass, while 5 and 5
	 * fail.
	 */
	public static int clickID, clickID_from, clickID_to;
	Dialog myDialog, popupNumberDialog;
	public static String order_phone, order_name;
	/**
	 * Static and 0 unless set; setData sends it as the go/back value in text.
	 */
	static int gobackStatus;
	String strReserveId, strPathID, strGoBack;
	/**
	 * Indices into the hour and minute arrays; numberPicker seeds them from the clock and its
	 * listeners update them.
	 */
	int tempHourID = 0,tempMinID = 0;

	/**
	 * Copies the order fields from the views and statics, but not the date, time or stop IDs.
	 * Calling GetLanguage here also re-applies the locale and may start or stop the iBeacon
	 * service.
	 */
	public void setData() {
		strOrderPhone = order_phone;
		strOrderPathID = strPathID;
		strOrderGoBack = String.valueOf( gobackStatus );
		strOrderFromStopNote = txtFromNote.getText().toString();
		strOrderToStopNote = txtToNote.getText().toString();
		strOrderSeatCount = txtPassengerNum.getText().toString();
		strOrderContactNumber = txtPassengerPhone.getText().toString();
		strOrderContact = txtPassengerName.getText().toString();
		strOrderLang = GetLanguage();
	}
	
	/**
	 * Returns the message for the first failed check, or "" when all pass, so the check order
	 * decides which error the user sees.
	 */
	public String checkData() {
		if ( strOrderDate.equals( "" ) ) {
			return getResources().getString( R.string.err_date );
		}
				
		if ( strOrderTime.equals( "" ) ) {
			return getResources().getString( R.string.err_time );
		}
		
		if ( strOrderFromStopID.equals( "" ) ) {
			return getResources().getString( R.string.err_from );
		}
		
		if ( strOrderToStopID.equals( "" ) ) {
			return getResources().getString( R.string.err_to );
		}
		
		if ( strOrderSeatCount.equals( "" ) ) {
			return getResources().getString( R.string.err_passenger_num );
		}
		
		// Integer.valueOf throws NumberFormatException on text such as "2a"; "0" returns the
		// passenger-count error.
		if ( Integer.valueOf( strOrderSeatCount ) < 1 ) {
			return getResources().getString( R.string.err_passenger_num );
		}
		
		// The number must be exactly 10 characters, such as "0912345678", before the format check
		// runs.
		if ( strOrderContactNumber.equals( "" ) || strOrderContactNumber.length() != 10 ) {
			return getResources().getString( R.string.setting_err_nophone );
		}
		
		if ( !pLib.verifyFormat_phone( strOrderContactNumber ) ) {
			return getResources().getString( R.string.setting_err_phone_format );
		}
		
		if ( strOrderContact.equals( "" ) ) {
			return getResources().getString( R.string.err_passenger_name );
		}
		
		if ( !pLib.validateInput_Contact( strOrderContact ) ) {
			return getResources().getString( R.string.setting_err_contact_format );
		}
		
		if ( clickID_from >= clickID_to ) {
			return getResources().getString( R.string.err_station_from );
		}
		
		return "";
	}
	
	public void datePicker( View v ) {
		
		Calendar cal = Calendar.getInstance();
		int year = cal.get( Calendar.YEAR );
		int month = cal.get( Calendar.MONTH );
		int day = cal.get( Calendar.DAY_OF_MONTH );
		
		DatePickerDialog dialog = new DatePickerDialog( v.getContext(), new DatePickerDialog.OnDateSetListener() {
			public void onDateSet( DatePicker view, int year, int month, int day ) {
				// DatePicker months start at 0, so index 5 with day 7 becomes ".../06/07" once
				// padded to two digits.
				month += 1;
				
				String m = month < 10 ? "0" + String.valueOf( month ) : String.valueOf( month );   
        		
				String d = day < 10 ? "0" + String.valueOf( day ) : String.valueOf( day );
				
				String y = String.valueOf( year ); 
        		
        		String date = y + "/" + m + "/" + d;
    			
    			strOrderDate = date;
    			
        		txtDate.setText( date );
			}
		}, year, month, day );		
		
		dialog.show();
		
	}
	
	public void numberPicker( View v ) {
		
		String[] hour = getResources().getStringArray( R.array.aryHour );
		String[] minute = getResources().getStringArray( R.array.aryMin );
		
		Calendar cal = Calendar.getInstance();
		int h = cal.get( Calendar.HOUR_OF_DAY );
		String curr_hour = h < 10 ? String.valueOf( h ) : String.valueOf( h );
		tempHourID = h;
		
		int m = cal.get( Calendar.MINUTE );
		// Rounds minutes down to tens, so 47 becomes 40 and selects minute index 4; aryMin must
		// list ten-minute steps in order.
		m = ( m / 10 ) * 10;
		String curr_minute = m < 10 ? String.valueOf( m ) : String.valueOf( m );
		tempMinID = m / 10;
				
    	DisplayMetrics dm = new DisplayMetrics();
		// Reads the static context field, which must be set before this runs, and uses it for both
		// the screen size and the dialog.
		WindowManager wManager = ( WindowManager ) context.getSystemService( Context.WINDOW_SERVICE );
		wManager.getDefaultDisplay().getMetrics( dm );
		int x = dm.widthPixels;
		int y = dm.heightPixels;
    	
    	popupNumberDialog = new Dialog( context, R.style.popupDialog );
		popupNumberDialog.setContentView( R.layout.number_picker );
		popupNumberDialog.setCancelable( false );
		WindowManager.LayoutParams params = popupNumberDialog.getWindow().getAttributes();
		// Dialog is 80% of the width and 40% of the height; for 1080 × 2340 that is 864 × 936.
		params.width = ( x / 20 ) * 16;
		params.height = ( y / 20 ) * 8;	
		( ( TextView ) popupNumberDialog.findViewById( R.id.str_0 ) ).setText( getResources().getString( R.string.title_order_time ) );
		
		ContextThemeWrapper themedContext = new ContextThemeWrapper( this, R.style.numberPickerText );
		NumberPicker notused = new NumberPicker( themedContext );		
			    
	    NumberPicker pickH = ( NumberPicker ) popupNumberDialog.findViewById( R.id.pickH );
	    pickH.setMinValue( 0 );
	    pickH.setMaxValue( hour.length -  1 );
	    pickH.setDisplayedValues( hour );
	    // The current hour is used directly as an index, so aryHour must list the hours from 0 in
	    // order.
	    pickH.setValue( h );
	    pickH.setWrapSelectorWheel( false );
	    pickH.setDescendantFocusability( NumberPicker.FOCUS_BLOCK_DESCENDANTS );
	    pickH.setOnValueChangedListener( new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker numberPicker, int i, int i1) {
				tempHourID =i1;
			}
		} );
	    
	    NumberPicker pickM = ( NumberPicker ) popupNumberDialog.findViewById( R.id.pickM );
	    pickM.setMinValue( 0 );
	    pickM.setMaxValue( minute.length - 1 );
	    pickM.setDisplayedValues( minute );
	    pickM.setValue( m / 10 );
	    pickM.setWrapSelectorWheel( false );
	    pickM.setDescendantFocusability( NumberPicker.FOCUS_BLOCK_DESCENDANTS );
	    pickM.setOnValueChangedListener( new NumberPicker.OnValueChangeListener() {
			public void onValueChange(NumberPicker picker, int oldV, int newV) {
				tempMinID=newV;
			}
		} );	    
		
	    ( ( TextView ) popupNumberDialog.findViewById( R.id.tv_cancel ) ).setOnClickListener( new OnClickListener() {
			public void onClick (View v) {
				// Cancel keeps the earlier time. The temp indices it leaves behind are reset the
				// next time numberPicker opens.
				popupNumberDialog.cancel();
			}
		} );
	    
	    ( ( TextView ) popupNumberDialog.findViewById( R.id.tv_ok ) ).setOnClickListener( new OnClickListener() {
			public void onClick (View v) {
				// Stores the two labels joined with no separator but shows them with " : ". If the
				// arrays hold "08" and "30", strOrderTime is "0830" and the text reads "08 : 30".
				strOrderTime = hour[tempHourID]+minute[tempMinID];
				txtTime.setText( hour[tempHourID] + " : " + minute[tempMinID]);

				popupNumberDialog.cancel();
			}
		} );
	    popupNumberDialog.show();
    }

	public static void KPIUpdate(String category,String action,String label){
	}

	/**
	 * Each native method returns a string from the TainanBus library loaded at class
	 * initialization; calling one before the load has succeeded throws UnsatisfiedLinkError.
	 */
	public static final native  String ControlOperationsQueryJNI();
	public static final native  String ControlAreaQueryJNI();

	public static final native  String FareURLFromJNI();
	public static final native  String FareInformationURLFromJNI();

	public static final native  String AllRouteselectFromJNI();

	public static final native  String MarqueeURLFromJNI();

	public static final native  String BillboardURLFromJNI();

	public static final native  String GetAlertURLFromJNI();
	public static final native  String SetAlertURLFromJNI();

	public static final native  String GetFavoriteURLFromJNI();

	public static final native String UserReserveFavoriteInfoJNI();

	public static final native String GcmURLFromJNI();

	public static final native String UserReserveFavoriteSettingJNI();

	public static final native String UserReserveHistoryJNI();

	public static final native String GetBusLocationNowJNI();

	public static final native String GetAttachBusLocationNowJNI();

	public static final native  String KpiURLFromJNI();

	/**
	 * Native-provided string, looked up by name like the other methods in this list.
	 */
	public static final native  String GoAndBackWithTimeURL_v3_FromJNI();

	//plan
	public static final native  String GetPlanResultURLFromJNI();

	public static final native  String FindStopRequestFromJNI();

	public static final native  String OrderTaxiFromJNI();

	public static final native  String GetPathFromStopIdURLFromJNI();

	public static final native  String TimeTableURLFromJNI();

	public static final native  String VersionURLFromJNI();

	public static final native  String RouteStopURLFromJNI();//我要搭乘

	public static final native  String GetVerifyCodeFromJNI();

	public static final native  String NearByStopURLFromJNI();

	public static final native  String ControlSmartWaitingBulletinJNI();

	public static final native  String GetSmartWaitingInfoJNI();

	public static final native  String GetPathTimeTableStatusJNI();

	public static final native  String GetHistoricalURLFromJNI();

	public static final native  String SettingUserFromJNI();
}
