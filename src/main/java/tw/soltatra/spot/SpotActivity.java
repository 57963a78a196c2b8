package tw.soltatra.spot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;

import tw.soltatra.spotbeaconlibrary.BeaconDevice;
import tw.soltatra.spotbeaconlibrary.BeaconManager;
import tw.soltatra.spotbeaconlibrary.BeaconUtility;
import tw.soltatra.spotbeaconlibrary.RangeNotifier;
import tw.soltatra.spotbeaconlibrary.Region;

public class SpotActivity extends Activity implements LocationListener, beaconCallback {

	/******************************************
	 * Core Beacon SDK
	 *************************************************/
	private static final String TAG = "MainActivity";
	private RangeNotifier m_rangeNotifier = null;
	private Region m_region1 = null;
	private Region m_region2 = null;
	private Region m_region3 = null;
	private Region m_region4 = null;
	private Region m_region5 = null;
	private Region m_region6 = null;
	private Region m_region7 = null;
	private BeaconManager m_beaconManager;

	/******************************************
	 * UI
	 *************************************************/

	protected Activity currentActivity;
	protected FrameLayout webViewPlaceholder;

	protected WebView webView;
	private BluetoothAdapter bluetoothAdapter;
	private LocationManager locationMgr;
	private String mCurrentPhotoPath;
	private BroadcastReceiver broadcastReceiver;
	private int photoCaptureHeight;
	private int photoCaptureWidth;
	// status tracker for beacon detection
	private boolean isWebViewReady = false;
	private boolean isBeaconDetectionOn = false;
	private boolean deviceSupportBLE = false;
	private boolean isBackFunctionWork = false;
	private String tmpCustomUID = new String();
	private boolean beaconDetectionEnable = true;

	public static final int BEACON_DETECTION_OK = 0;
	public static final int BEACON_DETECTION_ERROR_NO_BLE = 1;
	public static final int BEACON_DETECTION_ERROR_BLE_OFF = 2;
	public static final int BEACON_DETECTION_ERROR_NO_NETWORK = 3;
	public static final int BEACON_DETECTION_ERROR_LOCATION_SERVICE_OFF = 4;

	PowerManager.WakeLock wakeLock;
	/**
	 * status tracker for beacon detection
	 **/
	private int beaconDetectionStatus;

	private String appDataDir;
	private SoundPool sndPool;
	int soundId = 0;

	/*** customization ****/

	protected String APIKey = "";

	protected String notificationText = "";

	protected String customEndpoint = "https://endpoint.beacon-vendor.example:8080";

	protected boolean sharedUUID = true;
	
	protected int customMajorId = 0;

	protected String applicationId = "";
	protected JSONArray cachedBeaconArray = new JSONArray();

	protected boolean autoEnanleBLE = true;
	protected int backgroundDetectionMode = 0;

	protected Class<? extends BeaconMonitorService> customBeaconMonitorService = null;

	// the bound service and bind status. Should be null and false when
	// not in
	// background mode
	private BeaconMonitorService myBeaconMonitorService;
	private boolean bound = false;
	// is SDK working in bg mode or not
	private int workingInBgMode = 0;

	/**
	 * Get device bluetooth adapter.
	 * 
	 * @return the BluetoothAdapter of the system BluetoothManager, cached after
	 *         the first call.
	 */
	private BluetoothAdapter getBluetoothAdapter() {
		if (bluetoothAdapter == null) {
			BluetoothManager bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(
					Context.BLUETOOTH_SERVICE);
			bluetoothAdapter = bluetoothManager.getAdapter();
		}
		return bluetoothAdapter;

	}

	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// mode 100: started from the beacon detection service shortcut
		if (backgroundDetectionMode == 100
				&& getIntent() != null && getIntent().getStringExtra("fromBeaconDetectionService") != null
				&& (getIntent().getStringExtra("fromBeaconDetectionService").equals("start"))) {
			// move it to background ASAP if the Activity is started from shortcut
			// mode. super.onCreate() will force the activity pop up no
			// matter what, could cause a tiny bit of problem, like resume and
			// pause, but works
			moveTaskToBack(true);
			workingInBgMode = 1;
		}
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(getApplication(), "layout", "activity_spot"));

		initUI();
		currentActivity = this;

		m_beaconManager = new BeaconManager(getApplicationContext());

		locationMgr = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			deviceSupportBLE = true;
		}
		
		// in background modes 99 and up, hold a partial wake lock. Needs the
		// WAKE_LOCK permission or it will crash
		if (backgroundDetectionMode >= 99) {
			PowerManager pm = (PowerManager) currentActivity.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
			if (wakeLock != null) {
				wakeLock.setReferenceCounted(false);
				wakeLock.acquire();
			}
		}

		if (customBeaconMonitorService != null) {
			Intent i = new Intent(currentActivity, customBeaconMonitorService);
			currentActivity.startService(i);

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// unbind this service
		if (backgroundDetectionMode != 0 && bound
				&& (customBeaconMonitorService == null) && beaconDetectionEnable) {
			if (backgroundDetectionMode != 100) {
				Intent i = new Intent(this, BeaconMonitorService.class);
				stopService(i);
				// also the wakelock we requested
				if (backgroundDetectionMode == 99) {
					if (wakeLock != null && wakeLock.isHeld()) {
						wakeLock.release();
					}
				}
			}
			myBeaconMonitorService.setCallbacks(null); // unregister
			unbindService(serviceConnection);
			bound = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// coming back to the foreground: stop and unbind the background
		// beacon detection service if it was bound in onPause

		if (backgroundDetectionMode != 0 && bound
				&& (customBeaconMonitorService == null)) {
			Intent i = new Intent(this, BeaconMonitorService.class);
			stopService(i);

			myBeaconMonitorService.setCallbacks(null); // unregister
			unbindService(serviceConnection);
			bound = false;
			if (backgroundDetectionMode >= 99) {
				if (wakeLock != null) {
					if (wakeLock.isHeld()) {
						wakeLock.release();
					}
				}
			}
		}

		if (isWebViewReady) {
			startPortaDetection();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (backgroundDetectionMode != 0 && !bound
				&& (customBeaconMonitorService == null) && beaconDetectionEnable) {
			Intent i = new Intent(this, BeaconMonitorService.class);
			bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
			startService(i); // keep the service running beyond the binding
			if (backgroundDetectionMode >= 99) {
				if (wakeLock != null) {
					wakeLock.acquire();
				}
			}
		}
		stopPortaDetection();
	}

	/*
	 * Connection to the background BeaconMonitorService, so the service can
	 * report beacons back to this activity
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			BeaconMonitorService.LocalBinder binder = (BeaconMonitorService.LocalBinder) service;
			myBeaconMonitorService = binder.getService();
			bound = true;
			myBeaconMonitorService.setCallbacks(SpotActivity.this); // register
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			bound = false;
		}
	};

	/*
	 * help to decode a large image
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		int width = options.outWidth;
		int height = options.outHeight;

		// Calculate inSampleSize
		int inSampleSize = Math.min(width / reqWidth, height / reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		options.inPurgeable = true;

		return BitmapFactory.decodeFile(path, options);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 6543 && resultCode == RESULT_OK) {
			// decode downsampled, then crop the center to the capture size

			Bitmap bitmap = decodeSampledBitmapFromFile(mCurrentPhotoPath, photoCaptureWidth,
					photoCaptureHeight);

			if (bitmap.getHeight() > photoCaptureHeight && bitmap.getWidth() > photoCaptureWidth) {
				bitmap = Bitmap.createBitmap(
						// source bitmap
						bitmap,
						// x coordinate of the first pixel in source
						(bitmap.getWidth() / 2) - (photoCaptureWidth / 2),
						// y coordinate of the first pixel in source
						(bitmap.getHeight() / 2) - (photoCaptureHeight / 2),
						// width
						photoCaptureWidth,
						// height
						photoCaptureHeight);
			}

			ByteArrayOutputStream bao = new ByteArrayOutputStream();

			// compress bitmap
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bao);
			byte[] byteArray = bao.toByteArray();

			fireWebjs("portaBeaconAPI.requestPhotoCameraCallback('"
					+ Base64.encodeToString(byteArray, Base64.NO_WRAP) + "');");

		}

	}

	protected void startPortaDetection() {
		// re-start beacon scan.

		// don't do if it's still running
		if (isBeaconDetectionOn) {
			return;
		}
		// user set beacon detection off
		if (!beaconDetectionEnable) {
			return;
		}
		isBeaconDetectionOn = true;

		// always cross-check JS status with system status
		fireWebjs("startBLEMonitor();");

		if (!deviceSupportBLE) {
			fireWebjs("portaBeaconAPI.setBLEStatus(-1)");
		} else {
			if (m_beaconManager == null) {
				m_beaconManager = new BeaconManager(getApplicationContext());
			}
			if (!m_beaconManager.isInit()) {
				m_beaconManager.init(autoEnanleBLE);

				// regions to range, each mapped to a short UUID

				m_region1 = new Region(
						"sc tainan",
						UUID.fromString("B01BCFC0-8F4B-11E5-A837-0821A8FF9A66"));
				m_region1.setMappingShortUUID("801");

				m_region2 = new Region(
						"sc tainan low batter",
						UUID.fromString("B01BCFC0-8F4B-11E5-A837-0821A8FFFFFF"));
				m_region2.setMappingShortUUID("995801");

				m_region3 = new Region("Test1", UUID.fromString("d3556e50-c856-11e3-8408-0221a885ef40"));
				m_region3.setMappingShortUUID("1");

				m_region4 = new Region("Test2", UUID.fromString("4408D700-8CC3-42E6-94D5-ADA446CF2D72"));
				m_region4.setMappingShortUUID("2");

				m_region5 = new Region("Test3", UUID.fromString("D3556E50-C856-11E3-8408-0221A8FFEF40"));
				m_region5.setMappingShortUUID("1");

				m_region6 = new Region("Test4", UUID.fromString("D3556E50-C856-11E3-8408-0221A8FFFFFF"));
				m_region6.setMappingShortUUID("9951");

				m_region7 = new Region("Test5", UUID.fromString("D3556E50-C856-11E3-8408-0221A885FFFF"));
				m_region7.setMappingShortUUID("9951");

				m_rangeNotifier = new RangeNotifier() {

					@Override
					public void didRangeBeaconsInRegion(Collection<BeaconDevice> beacons) {

						ArrayList<BeaconDevice> beaconList = (ArrayList<BeaconDevice>) beacons;
						if (getBluetoothAdapter().isEnabled()) {
							fireWebjs("portaBeaconAPI.setBLEStatus(" + BEACON_DETECTION_ERROR_BLE_OFF + ")");
						} else {
							fireWebjs("portaBeaconAPI.setBLEStatus(" + BEACON_DETECTION_ERROR_NO_BLE + ")");
						}
						String jsArray = BeaconUtility.beaconsToJSONString(beaconList, true);

						fireWebjs("portaBeaconAPI.updateBeaconList({data:" + jsArray + ",digest:\""
								+ BeaconUtility.processMD5(jsArray) + "\", bgMode: " + workingInBgMode + "});");

					}

				};
				m_beaconManager.setRangeNotifier(m_rangeNotifier);
				// Here customEndpoint is a static switch for sending beacons at
				// Tainan or not

				if (customEndpoint.indexOf("endpoint-tainan") > 0) {
					m_beaconManager.addRegion(m_region1);
					m_beaconManager.addRegion(m_region2);
				} else {

					// Add the region to monitor to the ranging manager

					m_beaconManager.addRegion(m_region7);
					m_beaconManager.addRegion(m_region6);
					m_beaconManager.addRegion(m_region5);
					m_beaconManager.addRegion(m_region4);
					m_beaconManager.addRegion(m_region3);
				}

				m_beaconManager.startRangingBeacons();

			} else {
				if (m_beaconManager != null) {
					if (!m_beaconManager.isScan()) {
						m_beaconManager.startRangingBeacons();
					}
				}
			}

		}

		// try to get two location updates: one for high power, one for low
		// power
		Criteria criteria = new Criteria();
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		final String provider = locationMgr.getBestProvider(criteria, true);

		if (provider != null) {
			// 5 minute for update
			locationMgr.requestLocationUpdates(provider, 300000, 50, this);
		}

		Criteria criteria2 = new Criteria();

		final String provider2 = locationMgr.getBestProvider(criteria2, true);
		if (provider2 != null && !provider2.equals(provider)) {

			// 5 minute for update
			locationMgr.requestLocationUpdates(provider2, 300000, 50, this);

		}

		isWebViewReady = true;
	}

	protected void stopPortaDetection() {
		if (!isBeaconDetectionOn) {
			return;
		}
		isBeaconDetectionOn = false;
		if (m_beaconManager != null && m_beaconManager.isScan()) {
			m_beaconManager.stopRangingBeacons();
		}
		locationMgr.removeUpdates(this);
		// always cross-check JS status with system status
		fireWebjs("stopBLEMonitor();");
	}

	protected void initUI() {
		webViewPlaceholder = (FrameLayout) findViewById(MResource.getIdByName(getApplication(), "id",
				"webViewPlaceholder"));

		if (webView == null) {

			webView = new WebView(this);

			// add it
			webView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			// setup webKit
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.setHorizontalScrollBarEnabled(false);
			// enable fading Scrollbars
			webView.setScrollbarFadingEnabled(true);

			// this will enable the javascript.
			webView.getSettings().setLoadsImagesAutomatically(true);
			webView.getSettings().setJavaScriptEnabled(true);

			String databasePath = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE)
					.getPath();
			webView.getSettings().setDatabasePath(databasePath);
			webView.getSettings().setDatabaseEnabled(true);
			webView.getSettings().setDomStorageEnabled(true);

			// most important stuff: WebView -> Native communication here
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {

					try {
						URI uri = new URI(url);
						String scheme = uri.getScheme();
						if (scheme.equals("viaduct")) {
							// viaduct is the protocol for the webview2native
							// channel.
							if (url.indexOf("initNativeService") > 0) {
								isBackFunctionWork = false;
								PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(),
										0);
								appDataDir = pInfo.applicationInfo.dataDir;
								File dataDir = null;
								String state = Environment.getExternalStorageState();

								if (Environment.MEDIA_MOUNTED.equals(state)) {
									// We can read and write the media
									// primary shared external storage

									dataDir = Environment.getExternalStorageDirectory();

								} else {
									dataDir = null;
								}

								Log.w(TAG, "dataDir: " + dataDir);
								if (dataDir != null) {
									appDataDir = dataDir.getPath();
								}

								appDataDir = appDataDir + "/spotData";
								// initialize
								File workingSpace = new File(appDataDir);
								if (!workingSpace.exists()) {
									workingSpace.mkdir();
								}
								fireWebjs("portaContentAPI.setOfflineBaseUrl('" + appDataDir + "')");
								initNativeService();
							} else if (url.indexOf("setAndroidBack") > 0) {

								String parama = url.substring(25);

								if (parama.equals("true")) {
									isBackFunctionWork = true;

								} else {
									isBackFunctionWork = false;

								}

							} else if (url.indexOf("fbloginWeb") > 0) {
								Intent appStore = new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("http://www.beacon-vendor.example/facebookUserAuthentication_porta.html"));
								startActivity(appStore);
							} else if (url.indexOf("playSound") > 0) {

								String param2 = url.substring(20);
								Log.v(TAG, "playSound: " + param2);
							} else if (url.indexOf("xcall") > 0) {

								String param3 = url.substring(16);
								Log.v(TAG, "xcall: " + param3);
								fireWebjs(param3);
							} else if (url.indexOf("clearOfflineContent") > 0) {
								File workingSpace = new File(appDataDir);
								deleteDirectory(workingSpace);
								// initialize
								if (!workingSpace.exists()) {
									workingSpace.mkdir();
								}
							} else if (url.indexOf("zipDownload") > 0) {

								// expects "<zip url>,<target folder>"

								String[] param4 = url.substring(22).split(",");
								String[] downloadParams = new String[2];
								downloadParams[0] = param4[0];
								downloadParams[1] = param4[1];
								// download it
								new DownloadFileFromURL().execute(downloadParams);
								// keep it low profile. calls JS when done.

							} else if (url.indexOf("autoTriggerCallback") > 0) {

								String eid = url.substring(30);

								didRangeBeaconContentWithEid(eid);
								if (tmpCustomUID.length() > 0) {
									fireWebjs("portaBeaconAPI.passToken2frame(\"" + tmpCustomUID
											+ " \");");
									fireWebjs("setCusomUserIdString(\"" + tmpCustomUID + " \");");
								}

							} else if (url.indexOf("callbackOrigin") > 0) {
								Log.w("SpotActivity", "callbackOrigin()");
								callbackOrigin();
							} else if (url.indexOf("sendBeaconNearByCallback") > 0) {
								String beaconClean = URLDecoder.decode(url.substring(35), "UTF-8");

								JSONArray beaconArray = new JSONArray(beaconClean);
								cachedBeaconArray = beaconArray;
								didRangBeaconNearBy(beaconArray);
							} else if (url.indexOf("errorAPIAccess") > 0) {
								Log.w("SpotActivity", "API Access Error! endpoint:[" + customEndpoint
										+ "]");
							} else if (url.indexOf("beaconDetectionErr") > 0) {
								int errorCode = Integer.parseInt(url.substring(29));
								updateBeaconDetectionStatus(errorCode);
							} else if (url.indexOf("turnBTon") > 0) {
								setBluetooth(true);
							} else if (url.indexOf("savePhoto") > 0) {

								Log.v(TAG, "savePhoto=" + url.substring(42));
								byte[] decodedString = Base64.decode(url
										.substring(42), Base64.DEFAULT);
								try {
									Bitmap bm = BitmapFactory.decodeByteArray(decodedString, 0,
											decodedString.length);
									MediaStore.Images.Media.insertImage(getContentResolver(), bm,
											"", "");
								} catch (Exception e) {
									e.printStackTrace();
									Log.w(TAG, "save photo fail!");
								}

							} else if (url.indexOf("takePhoto") > 0) {

								Log.v(TAG, "takePhoto not working in this mode");

							}
							return true;

						} else if (scheme.equals("file")) {
							return false;
						}

					} catch (URISyntaxException e) {
						return false;
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
						return true;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						return true;
					} catch (JSONException e) {
						e.printStackTrace();
						return true;
					}

					Intent appStore = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(appStore);
					return true;
				}
			});

			if (customEndpoint.indexOf("endpoint-tainan") > 0) {
				webView.loadUrl("file:///android_asset/html5inc/index.html?scMode=tainan");
			} else {

				webView.loadUrl("file:///android_asset/html5inc/index.html");
			}

		}

		// insert webView to the container in R.layout.
		webViewPlaceholder.addView(webView);

	}

	// recursively deletes a directory and its content
	private boolean deleteDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			if (files == null) {
				return true;
			}

			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return (path.delete());
	}

	private boolean unpackZip(String path, String zipname) throws IOException {
		InputStream is;
		ZipInputStream zis;
		FileInputStream fis = new FileInputStream(zipname);
		is = new BufferedInputStream(fis);
		zis = new ZipInputStream(is);
		ZipEntry ze;
		byte[] buffer = new byte[1024];
		int count;
		FileOutputStream fout = null;

		try {
			while ((ze = zis.getNextEntry()) != null) {
				String filename = ze.getName();

				File entryFile = resolveZipEntry(path, filename);

				// directory entries are created under the target path
				if (ze.isDirectory()) {
					entryFile.mkdirs();
					continue;
				}

				entryFile.getParentFile().mkdirs();

				// complete unzip the single file
				fout = new FileOutputStream(entryFile);

				while ((count = zis.read(buffer)) != -1) {
					fout.write(buffer, 0, count);
				}

				fout.close();
				fout = null;
				zis.closeEntry();

			}
		} finally {
			if (fout != null) {
				fout.close();
			}
			zis.close();
		}
		return true;
	}

	private static File resolveZipEntry(String path, String filename) throws IOException {
		String basePath = new File(path).getCanonicalPath();
		File target = new File(path + filename).getCanonicalFile();
		if (!target.getPath().startsWith(basePath + File.separator)) {
			throw new IOException("Zip entry outside target folder: " + filename);
		}
		return target;
	}

	public boolean setBluetooth(boolean enable) {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		boolean isEnabled = bluetoothAdapter.isEnabled();
		if (enable && !isEnabled) {
			return bluetoothAdapter.enable();
		} else if (!enable && isEnabled) {
			return bluetoothAdapter.disable();
		}
		// No need to change bluetooth state
		return true;
	}

	class DownloadFileFromURL extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Downloads the zip at f_url[0] and unpacks it into the folder
		 * f_url[1] under appDataDir, in background thread
		 * */
		@Override
		protected String doInBackground(String... f_url) {
			int count;
			InputStream input = null;
			OutputStream output = null;
			try {
				URL url = new URL(f_url[0]);
				URLConnection conection = url.openConnection();
				conection.connect();
				Log.w("MainActivity", "zipDownload BG Start: " + f_url[0] + " / " + f_url[1]);
				conection.getContentLength();

				// download the file
				input = new BufferedInputStream(url.openStream(), 8192);

				// Output stream to write file
				output = new FileOutputStream(appDataDir + "/" + "tmp.zip");

				byte data[] = new byte[1024];

				while ((count = input.read(data)) != -1) {
					// writing data to file
					output.write(data, 0, count);
				}

				// flushing output
				output.flush();

				// closing streams
				output.close();
				input.close();
				// uncompressed
				unpackZip(appDataDir + "/" + f_url[1] + "/", appDataDir + "/" + "tmp.zip");

				// say it's done
				fireWebjs("portaContentAPI.setZipDownloadStatus(1);");

			} catch (Exception e) {
				Log.e("Error: ", String.valueOf(e.getMessage()));
				// say it's not
				fireWebjs("portaContentAPI.setZipDownloadStatus(0);");
			} finally {
				try {
					if (output != null) {
						output.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (input != null) {
						input.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
		}

		@Override
		protected void onPostExecute(String file_url) {
		}

	}

	protected void initNativeService() {
		if (!deviceSupportBLE) {
			fireWebjs("portaBeaconAPI.setBLEStatus(-1)");
		}

		// these are the way to set API from native
		fireWebjs("portaBeaconAPI.setAPIKey(\"" + APIKey + "\");");
		fireWebjs("portaContentAPI.setAPIKey(\"" + APIKey + "\");");

		fireWebjs("portaBeaconAPI.setCustomEndpoint(\"" + customEndpoint + "\");");
		fireWebjs("portaContentAPI.setCustomEndpoint(\"" + customEndpoint + "\");");

		fireWebjs("portaBeaconAPI.setSdkBeaconAppId('" + applicationId + "')");
		fireWebjs("portaBeaconAPI.updateBeaconList({data:[],digest:\"empty\"})");

		fireWebjs("portaContentAPI.showLocalEventData(coverData);");
		startPortaDetection();
	}

	@SuppressLint("JavascriptInterface")
	/*
	 * Run a javascript snippet in the WebView on the UI thread
	 */
	protected void fireWebjs(String injectStr) {
		currentActivity.runOnUiThread(new MyRunnable(injectStr));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (webView != null) {

			// detach it from old container
			webViewPlaceholder.removeView(webView);
		}

		// detect system level config
		super.onConfigurationChanged(newConfig);

		setContentView(MResource.getIdByName(getApplication(), "layout", "activity_spot"));

		// put the webView into the new placeholder
		initUI();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the state of the WebView

		webView.saveState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Restore the state of the WebView

		webView.restoreState(savedInstanceState);
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.v(TAG, "GPS received:" + location.getAccuracy());
		fireWebjs("portaBeaconAPI.updateCoordinate(" + location.getAccuracy() + "," + location.getLatitude()
				+ "," + location.getLongitude() + ")");

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	private class MyRunnable implements Runnable {
		private String script;

		public MyRunnable(String param) {
			script = param;
		}

		@Override
		public void run() {
			webView.loadUrl("javascript: " + script);
		}
	}

	@Override
	public void onBackPressed() {

		// If the page is on top of a tab, send tap back signal to JS.

		if (isBackFunctionWork) { // semaphore for tab or no tab
			fireWebjs("tapBack();");
		} else {
			callbackOrigin();
		}
	};

	public void callbackOrigin() {

	}

	public void setCustomUserId(String tmpCustomUID) {
		this.tmpCustomUID = tmpCustomUID;
		fireWebjs("portaBeaconAPI.passToken2frame(\"" + tmpCustomUID + " \");");
		fireWebjs("setCusomUserIdString(\"" + tmpCustomUID + " \");");
	}

	/*
	 * 
	 * Call back function, tells that a beacon is received and the matched
	 * content is called. executed from JS call
	 * 
	 * @param: the String that represents the eid
	 */
	public void didRangeBeaconContentWithEid(String eid) {
		// override this to implement your own counting logic
	}

	/*
	 * 
	 * Called with the nearby beacons reported from JS.
	 * 
	 * @param: the JSONArray of nearby beacons
	 */
	public void didRangBeaconNearBy(JSONArray beaconJSON) {
		// override this to handle nearby beacons

	}

	/**
	 * Each time the state changes, this is called
	 * 
	 * @param state
	 *            the new beacon detection status
	 */
	public void didChangedBeaconDetectionStatus(int state) {
		// override this to react to status changes

	}

	/**
	 * @param shouldBeEnabled
	 *            true to turn beacon detection on, false to turn it off
	 */
	public void setBeaconDetectionEnable(boolean shouldBeEnabled) {
		if (!beaconDetectionEnable && shouldBeEnabled) {
			beaconDetectionEnable = true;
			startPortaDetection();
		} else if (beaconDetectionEnable && !shouldBeEnabled) {
			stopPortaDetection();
			beaconDetectionEnable = false;
		}

	}

	/**
	 * @return the last beacon detection status reported from JS
	 */
	public int getBeaconDetectionStatus() {
		return beaconDetectionStatus;
	}

	/**
	 * this is the callback that implements the beaconCallback interface,
	 * working in Background
	 * 
	 * @param beaconArrayString
	 *            the beacon array as a JSON string
	 * @param workingInBgModeX
	 *            should be 1 to indicate it's in bg mode
	 */
	@Override
	public void updateBeaconFromBackround(String beaconArrayString, int workingInBgModeX) {
		if (workingInBgModeX > 0) {
			fireWebjs("portaBeaconAPI.setBLEStatus(" + BEACON_DETECTION_ERROR_BLE_OFF + ")");
			fireWebjs("portaBeaconAPI.updateBeaconList({data:" + beaconArrayString + ",digest:\""
					+ BeaconUtility.processMD5(beaconArrayString) + "\", bgMode: " + 1 + "});");
		}

	}

	/**
	 * each time a change is notified from JS, it notifies outside.
	 * 
	 * @param errorCode
	 *            the status code reported from JS
	 */
	private void updateBeaconDetectionStatus(int errorCode) {
		if (errorCode != beaconDetectionStatus) {
			beaconDetectionStatus = errorCode;

			didChangedBeaconDetectionStatus(beaconDetectionStatus);
		}

	}

	/**
	 * This returns the last nearby beacon array in JSON. It is updated only
	 * when the JS callback is called.
	 */
	public JSONArray getNearByBeaconArray() {

		return cachedBeaconArray;

	}

}
