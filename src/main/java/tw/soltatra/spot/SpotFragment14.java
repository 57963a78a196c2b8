package tw.soltatra.spot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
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
import android.view.LayoutInflater;
import android.view.View;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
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

/**
 * Subclasses supply configuration through the protected fields (APIKey, customEndpoint,
 * backgroundDetectionMode and others) and override the empty hook methods near the end to receive
 * page events.
 */
@SuppressWarnings("deprecation")
public class SpotFragment14 extends Fragment implements LocationListener, beaconCallback{
	private static final String TAG = "MainActivity";
	protected View myRootView;
	
	protected Activity currentActivity;
	// WebView
	protected FrameLayout webViewPlaceholder;
	protected WebView webView;
	

	private BluetoothAdapter bluetoothAdapter;
	private BroadcastReceiver broadcastReceiver;
	private BeaconManager m_beaconManager;
	/**
	 * Created once, on the first startPortaDetection call that finds the manager uninitialised,
	 * and kept for the fragment's lifetime.
	 */
	private RangeNotifier m_rangeNotifier= null;

	/**
	 * Seven fixed regions, each mapped to a short UUID string; which of them are registered
	 * depends on customEndpoint in startPortaDetection.
	 */
	private Region m_region1= null;
	private Region m_region2= null;
	private Region m_region3= null;
	private Region m_region4= null;
	private Region m_region5= null;
	private Region m_region6= null;
	private Region m_region7= null;
	private LocationManager locationMgr;


	protected String applicationId = "";
	/**
	 * Set only at the end of startPortaDetection, so onResume restarts detection only after the
	 * page has asked for initNativeService at least once.
	 */
	private boolean isWebViewReady = false;

	/**
	 * Guards startPortaDetection and stopPortaDetection so repeated lifecycle calls do not start
	 * or stop ranging twice.
	 */
	private boolean isBeaconDetectionOn = false;
	private boolean deviceSupportBLE = false;


	/**
	 * Set from the setAndroidBack command and reset to false by initNativeService.
	 */
	private boolean isBackFunctionWork = false ;

    /**
     * Written by the takePhoto command and read back by processPhotoImage, so a camera result is
     * only meaningful after a takePhoto request.
     */
    private String mCurrentPhotoPath;
    private int photoCaptureWidth,photoCaptureHeight; 
    
	// Spot MS
	private String tmpCustomUID = new String();
	/**
	 * When false, startPortaDetection returns at once and onPause does not bind the background
	 * service; toggled only through setBeaconDetectionEnable.
	 */
	private boolean beaconDetectionEnable = true;
    
  // Auto detection Beacon
	public static final int BEACON_DETECTION_OK = 0;
	public static final int BEACON_DETECTION_ERROR_NO_BLE = 1;
    public static final int BEACON_DETECTION_ERROR_BLE_OFF = 2;
    public static final int BEACON_DETECTION_ERROR_NO_NETWORK = 3;
    public static final int BEACON_DETECTION_ERROR_LOCATION_SERVICE_OFF = 4;
    /**
     * Holds one of the BEACON_DETECTION_* codes as last reported by the page through the
     * beaconDetectionErr command.
     */
    private int beaconDetectionStatus = BEACON_DETECTION_OK;
    
    // sound pool feature
    private SoundPool sndPool;
    int soundId = 0;
    	
	protected String APIKey = "";
	protected String notificationText = "";
	/**
	 * If this string contains "endpoint-tainan" after position 0, only the first two regions are
	 * ranged; otherwise the five test regions are.
	 */
	protected String customEndpoint = "https://endpoint.beacon-cloud.example:8080";
	protected boolean sharedUUID = true;
	protected int customMajorId = 0;
	/**
	 * Replaced each time the page sends sendBeaconNearByCallback; starts as an empty array.
	 */
	protected JSONArray cachedBeaconArray = new JSONArray();
	protected boolean autoEnanleBLE = true;
	/**
	 * 0 disables the background service handoff; any other value enables it; 99 or more also holds
	 * a partial wake lock; 100 additionally lets a launch intent push the task to the back.
	 */
	protected int backgroundDetectionMode = 0;
	/**
	 * Stays unset until the page's initNativeService command computes it, so clearOfflineContent
	 * and zipDownload depend on that command having run first.
	 */
	private String appDataDir;
	/**
	 * When set, this service is started in onActivityCreated, and the built-in
	 * BeaconMonitorService bind/unbind logic in onResume, onPause and onDestroy is skipped.
	 */
	protected Class<? extends BeaconMonitorService> customBeaconMonitorService = null;

	
	// Background Beacon Detection
	private BeaconMonitorService myBeaconMonitorService = null;
	/**
	 * True between onServiceConnected and the unbind in onResume or onDestroy; onPause binds only
	 * when this is false, so the service is never bound twice.
	 */
	private boolean bound = false;
	/**
	 * Becomes 1 only when the fragment was launched by the detection service in mode 100, and is
	 * forwarded to the page as bgMode in every range update.
	 */
	private int workingInBgMode = 0;
	
	/**
	 * Created only when backgroundDetectionMode is 99 or more; non-reference-counted, so a single
	 * release undoes any number of acquire calls.
	 */
	PowerManager.WakeLock wakeLock;
    
	public SpotFragment14(){

	}
    
	/**
	 * Once bound, the service receives this fragment as its callback target, which is how
	 * background results reach updateBeaconFromBackround; callbacks are cleared before every
	 * unbind.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder serviceObj) {
            BeaconMonitorService.LocalBinder localBinder = (BeaconMonitorService.LocalBinder) serviceObj;
            myBeaconMonitorService = localBinder.getService();
            bound = true;
            myBeaconMonitorService.setCallbacks(SpotFragment14.this);
        }

        public void onServiceDisconnected(ComponentName arg0) { bound = false;  }
    };


	/**
	 * Lazily fetches the adapter from BluetoothManager and caches it; returns null while the
	 * fragment is not attached to an activity.
	 */
	@SuppressLint("NewApi")
	private  BluetoothAdapter getBluetoothAdapter() {
		if ((getActivity() == null) || (getActivity().getApplicationContext() == null)) {
			Log.w(TAG, "Not supported prior to API 18.");
			return null;
		}
		if (bluetoothAdapter == null) {
			BluetoothManager bluetoothManager =
					(BluetoothManager) getActivity().getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothAdapter = bluetoothManager.getAdapter();
	    }
		return bluetoothAdapter;
	}
	
	
	/**
	 * The layout is looked up by name through MResource rather than a generated R constant.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
		Log.d(TAG, "onCreateView");

		return inflater.inflate(MResource.getIdByName(getActivity().getApplication(), "layout", "fragment_spot"), container, false);
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        Log.d(TAG, "onAttach");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // The fragment instance survives activity recreation, so webView and the beacon state
        // persist and initUI can re-attach the existing WebView instead of reloading the page.
        setRetainInstance(true);		
	}


	/**
	 * Runs the one-time native setup after the host activity exists: background-launch check,
	 * WebView attach, beacon and location managers, BLE capability and wake lock.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");
		currentActivity = getActivity();

        // In mode 100, a launch whose intent carries fromBeaconDetectionService=start is treated
        // as a background wake-up: the task is sent behind other apps and range updates are
        // flagged bgMode 1.
        if (backgroundDetectionMode == 100) {
            if (currentActivity.getIntent() != null &&
                    currentActivity.getIntent().getStringExtra("fromBeaconDetectionService") != null
                    && currentActivity.getIntent().getStringExtra("fromBeaconDetectionService").equals("start")) {
                this.currentActivity.moveTaskToBack(true);
                workingInBgMode = 1;
            }
        }
        
        initUI();

        
        m_beaconManager = new BeaconManager(this.currentActivity.getApplicationContext());
        locationMgr = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			deviceSupportBLE = true;
		}
		
		// The lock is acquired here for the whole session; onPause re-acquires it and onResume or
		// onDestroy release it, depending on the mode.
		if (backgroundDetectionMode >= 99) {
            PowerManager powerManager = (PowerManager)this.currentActivity.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
            if (wakeLock != null) {
            	// Because counting is off, the repeated acquire calls from onPause need only one
            	// release.
            	wakeLock.setReferenceCounted(false);
            	wakeLock.acquire();
            }
		}
		
		// A custom service is started without binding, so no callbacks are wired to it from here.
		if (customBeaconMonitorService != null) {
    		Intent intent = new Intent(currentActivity, customBeaconMonitorService);
        	currentActivity.startService(intent);
    	}
	}

	@Override
	public void onStart() {
		super.onStart();
        
	}

    /**
     * Coming to the foreground: if the built-in background service was bound, it is stopped and
     * unbound and the wake lock is released, so that ranging moves back into this fragment.
     */
    public void onResume() {
        super.onResume();
		if (backgroundDetectionMode != 0 && bound == true && customBeaconMonitorService == null) {
        	Intent intent = new Intent(currentActivity, BeaconMonitorService.class);
        	currentActivity.stopService(intent);
			myBeaconMonitorService.setCallbacks(null);
            currentActivity.unbindService(serviceConnection);
            
            bound = false;
            if (backgroundDetectionMode >= 99) {
            	if (wakeLock != null && wakeLock.isHeld()) {
                	wakeLock.release();
            	}
        	}
        }

		// Resumes foreground ranging only once the page has completed initNativeService at least
		// once.
		if (isWebViewReady == true) {
			startPortaDetection();
		}
    }
    
    /**
     * Going to the background: binds and starts BeaconMonitorService when background mode is on
     * and detection is enabled, then stops foreground ranging and location updates.
     */
    public void onPause() {
    	super.onPause();

		// The bound == false check stops a second bind when onPause repeats without an onResume
		// that unbinds.
		if (backgroundDetectionMode != 0 && bound == false && customBeaconMonitorService == null && beaconDetectionEnable == true) {
        	Intent intent = new Intent(currentActivity, BeaconMonitorService.class);
    		currentActivity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        	currentActivity.startService(intent);
        	
        	if (backgroundDetectionMode >= 99) {
            	if (wakeLock != null) {
                	wakeLock.acquire();
            	}
            }

		}    	
        // Runs whatever the mode, so foreground scanning and location updates stop on every pause.
        stopPortaDetection();
    }

    @Override
    public void onStop() {
    	super.onStop();

    }
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();

    }
    
    /**
     * Tears down the background service handoff if the service is still bound at destruction.
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();
        
        if (backgroundDetectionMode != 0 && bound == true && customBeaconMonitorService == null && beaconDetectionEnable == true) {
            // Mode 100 keeps the service running after the fragment is gone, so only the binding
            // is dropped; other modes stop the service too.
            if (backgroundDetectionMode != 100) {
            	Intent intent = new Intent(currentActivity, BeaconMonitorService.class);
        		currentActivity.stopService(intent);
        		// Only mode exactly 99 releases the wake lock here; in mode 100 it stays held
        		// along with the service.
        		if (backgroundDetectionMode == 99) {
        			if (wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                    }
        		}
            }
            myBeaconMonitorService.setCallbacks(null);
        currentActivity.unbindService(serviceConnection);
        bound = false;
        }
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    /**
     * The WebView's history is stored in the same bundle that the framework saves for the
     * fragment.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      webView.saveState(outState);
    }
      
      /**
       * Decodes only the image bounds first, then decodes again with a sample size of
       * min(width/reqWidth, height/reqHeight) using integer division; reqWidth and reqHeight must
       * be nonzero, which the takePhoto command ensures by defaulting to 300.
       */
      public static Bitmap decodeSampledBitmapFromFile(String imagePath, int reqWidth, int reqHeight) { 
    		  
    		  	// First decode with inJustDecodeBounds=true to check dimensions
    		  	final BitmapFactory.Options options = new BitmapFactory.Options(); 
    		  	options.inJustDecodeBounds = true; 
    		  	BitmapFactory.decodeFile(imagePath, options); 
    		  	int height = options.outHeight; 
    		  	int width = options.outWidth; 
    		  	// Example: a 3264x2448 photo with a 300x300 request gives min(10, 8) = 8, so about
    		  	// a 408x306 bitmap is decoded; a result below 1 is treated by BitmapFactory as 1.
    		  	int inSampleSize = Math.min( width/reqWidth , height/reqHeight ); 
    		  	 
    		  	// Decode bitmap with inSampleSize set 
    		  	options.inJustDecodeBounds = false; 
    		  	options.inSampleSize = inSampleSize;
    		  	options.inPurgeable = true;
    		  	return BitmapFactory.decodeFile(imagePath, options); 
    		  }
      
	/**
	 * Handles the camera result started by the takePhoto command, using request code 6543 to
	 * recognise it; the caller must forward onActivityResult data here.
	 */
	public void processPhotoImage(int requestCode, int resultCode, Intent data){

		  if (requestCode == 6543 && resultCode == Activity.RESULT_OK) { 
			  
			  Bitmap bm = decodeSampledBitmapFromFile(mCurrentPhotoPath, photoCaptureWidth, photoCaptureHeight); 
			  // Crops a centred window of the requested size when both sides are larger; for
			  // 408x306 and 300x300 the crop starts at x = 204-150 = 54, y = 153-150 = 3.
			  if (bm.getHeight() > photoCaptureHeight && bm.getWidth() > photoCaptureWidth){ 
				  bm = Bitmap.createBitmap(bm, bm.getWidth()/2-photoCaptureWidth/2 , bm.getHeight()/2-photoCaptureHeight/2 , photoCaptureWidth, photoCaptureHeight ); 
			  } 
			  
			  ByteArrayOutputStream imageBaos = new ByteArrayOutputStream(); 
			  bm.compress(Bitmap.CompressFormat.JPEG, 100, imageBaos); 
			  byte[] imageByteArray = imageBaos.toByteArray();
			  // The JPEG is passed to the page as a single-line Base64 string literal, so NO_WRAP
			  // keeps it free of line breaks.
			  fireWebjs("portaBeaconAPI.requestPhotoCameraCallback('"+Base64.encodeToString(imageByteArray, Base64.NO_WRAP)+"');"); 
		  }
	  
	}
    
    /**
     * Starts ranging and location updates and tells the page; on the first call it also
     * initialises the beacon manager, the regions and the range notifier, and later calls only
     * restart scanning if it stopped.
     */
    protected void startPortaDetection(){    
        // Makes the call idempotent and respects a disabled detection flag.
        if (isBeaconDetectionOn == true ||  beaconDetectionEnable == false) { return; }
	    isBeaconDetectionOn = true;

	    fireWebjs("startBLEMonitor();"); 
    	if (deviceSupportBLE == false) { fireWebjs("portaBeaconAPI.setBLEStatus(-1)"); } else {
            if (m_beaconManager == null) {
                m_beaconManager = new BeaconManager(this.currentActivity.getApplicationContext());
            }
    		// init receives autoEnanleBLE, and the regions and notifier are registered only on
    		// this first initialisation.
    		if (m_beaconManager.isInit() == false) {
    			m_beaconManager.init(autoEnanleBLE);

    			
    	        m_region1= new Region("sc tainan", java.util.UUID.fromString("B01BCFC0-8F4B-11E5-A837-0821A8FF9A66"));
    	        m_region1.setMappingShortUUID("801");	        
    	        m_region2= new Region("sc tainan low batter", java.util.UUID.fromString("B01BCFC0-8F4B-11E5-A837-0821A8FFFFFF"));
    	        m_region2.setMappingShortUUID("995801");
      	        m_region3= new Region("Test1", java.util.UUID.fromString("d3556e50-c856-11e3-8408-0221a885ef40"));
    	        m_region3.setMappingShortUUID("1");	
      	        m_region4= new Region("Test2", java.util.UUID.fromString("4408D700-8CC3-42E6-94D5-ADA446CF2D72"));
   	        	m_region4.setMappingShortUUID("2");	
      	        m_region5= new Region("Test3", java.util.UUID.fromString("D3556E50-C856-11E3-8408-0221A8FFEF40"));
    	        m_region5.setMappingShortUUID("1");	
    	        m_region6= new Region("Test4", java.util.UUID.fromString("D3556E50-C856-11E3-8408-0221A8FFFFFF"));
    	        m_region6.setMappingShortUUID("9951");	
    	        m_region7= new Region("Test5", java.util.UUID.fromString("D3556E50-C856-11E3-8408-0221A885FFFF"));
    	        m_region7.setMappingShortUUID("9951");	    	        
    			// On every ranging pass, reports Bluetooth power as status 2 (on) or 1 (off), then
    			// the beacon list as JSON with its MD5 digest and the current bgMode flag; nothing
    			// is sent if the fragment has no activity.
    			m_rangeNotifier = new RangeNotifier() {
    				@Override
    				public void didRangeBeaconsInRegion(
    						Collection<BeaconDevice> beacons) {
    		    		// check bluetooth power
    		    		if (getBluetoothAdapter() == null) { return; }
    					if (getBluetoothAdapter().isEnabled() == true) {
    						fireWebjs("portaBeaconAPI.setBLEStatus(2)"); // BLE available
    					}else{
    						fireWebjs("portaBeaconAPI.setBLEStatus(1)");	// BLE not available
    					}
    					String beaconJsonString = BeaconUtility.beaconsToJSONString((ArrayList)beacons, true);
    					fireWebjs("portaBeaconAPI.updateBeaconList({data:"+beaconJsonString+",digest:\""+BeaconUtility.processMD5(beaconJsonString)+"\", bgMode: "+workingInBgMode+"});");
    					
    				}
    			};
    			m_beaconManager.setRangeNotifier(m_rangeNotifier);

    			if (customEndpoint.indexOf("endpoint-tainan") > 0) {
    				m_beaconManager.addRegion(m_region1);	
    				m_beaconManager.addRegion(m_region2);
    			}else{
    				m_beaconManager.addRegion(m_region7);
    				m_beaconManager.addRegion(m_region6);	 
    				m_beaconManager.addRegion(m_region5);
    				m_beaconManager.addRegion(m_region4);
    				m_beaconManager.addRegion(m_region3);

    			}
    			
    			m_beaconManager.startRangingBeacons();	

    		} else {
                // Covers resumes after stopPortaDetection stopped ranging, where the manager is
                // already initialised.
                if (m_beaconManager != null) {
        			if (m_beaconManager.isScan() == false) { 	//check scanning status
        				m_beaconManager.startRangingBeacons();	
        			}
        		}
    		}	
    	}
    
		// Registers the enabled provider that best suits low power and then the best enabled
		// provider under default criteria, if different; both report at most every 300000 ms (5
		// minutes) or after 50 m of movement.
		Criteria criteria = new Criteria();
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		String bestProvider = locationMgr.getBestProvider(criteria, true);
		if (bestProvider != null) {
			locationMgr.requestLocationUpdates(bestProvider, 300000,50, this);
	    }
		criteria = new Criteria();
		String bestProvider2 = locationMgr.getBestProvider(criteria, true);
		if (bestProvider2 != null && bestProvider.equals(bestProvider2) == false) {
			locationMgr.requestLocationUpdates(bestProvider2, 300000,50, this);
	    }    	
    	

    	// From now on onResume can restart detection by itself.
    	isWebViewReady = true;
    }

    /**
     * Reverses startPortaDetection: stops ranging if scanning, drops every location listener
     * registration of this fragment, and tells the page.
     */
    protected void stopPortaDetection(){
    	if (isBeaconDetectionOn == false) { return; }
    	isBeaconDetectionOn = false;
        if (this.m_beaconManager != null && this.m_beaconManager.isScan() == true) {
    		m_beaconManager.stopRangingBeacons();
        }
		locationMgr.removeUpdates(this);

		fireWebjs("stopBLEMonitor();"); 
    }
    
    /**
     * Attaches the WebView to the placeholder in the current layout, building and loading it only
     * the first time; on later calls the retained WebView is moved from its old parent.
     */
    protected void initUI() {
    	// UI initialisation
    	webViewPlaceholder = (FrameLayout) getActivity().findViewById(MResource.getIdByName(getActivity().getApplication(), "id", "webViewPlaceholder"));
		Log.d(TAG, "webView="+webView);
    	if (webView == null){
    		webView = new WebView(currentActivity);
    		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
    		webView.getSettings().setSupportZoom(true);
    		webView.setHorizontalScrollBarEnabled(false);  
    		webView.setScrollbarFadingEnabled(true);
        
    		webView.getSettings().setLoadsImagesAutomatically(true);
    		webView.getSettings().setJavaScriptEnabled(true);
        
    		// Web SQL databases are stored under the app's private "database" directory, and DOM
    		// storage is enabled so the page's local storage persists.
    		@SuppressWarnings("deprecation")
			String databasePath = this.getActivity().getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
    		webView.getSettings().setDatabasePath(databasePath);
    		webView.getSettings().setDatabaseEnabled(true);
    		webView.getSettings().setDomStorageEnabled(true);
        
    		webView.setWebViewClient(new WebViewClient() {
    			public boolean shouldOverrideUrlLoading(WebView view, String url) {

    				try {
    					String scheme = new URI(url).getScheme();
    					// Commands are matched by substring in the order below, so the first
    					// keyword found in the URL decides the branch; every viaduct URL returns
    					// true so the WebView does not try to load it.
    					if (scheme.equals("viaduct")) {
    						// URI protocol for JS2NATIVE, register APIKey

    						//viaduct://setAndroidBack/true-f/
    						if (url.indexOf("initNativeService") > 0) {
    							// Computes the offline content directory as the external storage
    							// root when mounted, otherwise the app's data dir, plus
    							// "/spotData", creates it, gives it to the page and then pushes
    							// configuration and starts detection.
    							isBackFunctionWork = false;    							
                                PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                                appDataDir = info.applicationInfo.dataDir;

                                File externalDir = null;
                                String state = Environment.getExternalStorageState();
                                if (Environment.MEDIA_MOUNTED.equals(state)) {
                                    externalDir = Environment.getExternalStorageDirectory();
                                }
                                Log.w(TAG, "dataDir: " + externalDir);

                                // fall back to the app data dir when external storage is not mounted
                                if (externalDir != null) {
                                    appDataDir = externalDir.getPath();
                                }
                                // Example: with external storage mounted at /storage/emulated/0
                                // the directory becomes /storage/emulated/0/spotData.
                                appDataDir += "/spotData";

                                File dir = new File(appDataDir);
                                if (!dir.exists()) {
                                    dir.mkdir();
                                }
                                fireWebjs("portaContentAPI.setOfflineBaseUrl('"+appDataDir+"')");
    							initNativeService();	    							
    						} else if (url.indexOf("setAndroidBack") > 0) { 
    							String vData = url.substring(15+10);
    							isBackFunctionWork = vData.equals("true") ? true : false; 

    							// viaduct://fbloginWeb/
    						} else if (url.indexOf("fbloginWeb") > 0) {
    							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.beacon-cloud.example/facebookUserAuthentication_porta.html"));
    							startActivity(intent);
    						// playSound::{url}
    						} else if (url.indexOf("playSound") > 0) {
    							Log.v(TAG, "playSound: "+url.substring(9+11));
    						} else if (url.indexOf("xcall") > 0) {
  								//viaduct://xcall::{js_script}
    							String js_script = url.substring(6+10);
    							Log.v(TAG, "xcall: "+js_script);
    							fireWebjs(js_script);
    							
    						} else if (url.indexOf("clearOfflineContent") > 0) {
    							// Recursively deletes the offline directory and recreates it
    							// empty.
    							File dir = new File(appDataDir);
    							deleteDirectory(dir);
    							if (!dir.exists()) {
    								dir.mkdir();
    							}    							
    						} else if (url.indexOf("zipDownload") > 0) {
    							String[] destInfo= url.substring(11+11).split(",");
    							new DownloadFileFromURL().execute(destInfo[0],destInfo[1] );
    							
    						} else if (url.indexOf("autoTriggerCallback") > 0) {
      							// After a 30-character prefix the rest is the event id passed to
      							// the subclass hook; any stored custom user id is sent to the page
      							// again afterwards.
      							String eid = url.substring(11+19);
      							didRangeBeaconContentWithEid(eid);
      							
      							if (tmpCustomUID.length() > 0) {
      								fireWebjs("portaBeaconAPI.passToken2frame(\""+tmpCustomUID+" \");");
      								fireWebjs("setCusomUserIdString(\""+tmpCustomUID+" \");");
      							}
    						} else if (url.indexOf("callbackOrigin") > 0) {
    							Log.w("SpotFragment", "callbackOrigin()");
    							callbackOrigin();
    						// viaduct://sendBeaconNearByCallback::{JSON_Data}
      						} else if (url.indexOf("sendBeaconNearByCallback") > 0) {
      							String jsonText = java.net.URLDecoder.decode(url.substring(35), "UTF-8");
    							JSONArray jsonArray = new JSONArray(jsonText);	        							
    							cachedBeaconArray = jsonArray;
    							didRangBeaconNearBy(jsonArray);
    						} else if (url.indexOf("errorAPIAccess") > 0) {
    							Log.w("SpotActivity", "API Access Error! endpoint:["+customEndpoint+"]");
    						//beaconDetectionErr::{0-4}	
    						} else if (url.indexOf("beaconDetectionErr") > 0) {
        						// The remainder after 29 characters must be an integer; it is
        						// expected to be one of the BEACON_DETECTION_* codes, and the hook
        						// fires only when it changes.
        						int detectionStatus = Integer.parseInt(url.substring(18+11));
        						updateBeaconDetectionStatus(detectionStatus);
        					} else if (url.indexOf("turnBTon") > 0) {
        						setBluetooth(true);        					
    						} else if (url.indexOf("savePhoto") > 0) {
                                // Drops the first 42 characters, Base64-decodes the rest into an
                                // image and inserts it into the device photo gallery; decoding or
                                // insertion errors are logged and ignored.
                                Log.v(TAG, "savePhoto="+url.substring(9+ 33));
        		                // 處理圖片
    							byte[] decodedString = Base64.decode(url.substring(9+ 33), Base64.DEFAULT);
                                try {
                                	
                                	Bitmap fileImage = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                                	MediaStore.Images.Media.insertImage(currentActivity.getContentResolver(),fileImage, "", "");
                                    
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.w(TAG, "save photo fail!");
                                    
                                } 
                    
    						} else if (url.indexOf("takePhoto") > 0) {
                                Log.v(TAG, "takePhoto="+url.substring(9+ 11));
                                String[] photoSize = url.substring(9+ 11).split(",");

				        		  photoCaptureWidth  = Integer.parseInt(photoSize[0]); 
				        		  photoCaptureHeight = Integer.parseInt(photoSize[1]); 
				        		  // set default image size to 300x300
				        		  if (photoCaptureWidth == 0 || photoCaptureHeight == 0) {
				        			  photoCaptureWidth = 300;
				        			  photoCaptureHeight = 300;
				        		  }
				       		      
                                // open image capture
				       		      String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()); 
				       		      String imageFileName = "JPEG_" + timeStamp; 
	                              try { 
					        		  File storageDir = Environment.getExternalStoragePublicDirectory( 
					        		       Environment.DIRECTORY_PICTURES); 
					        		        // The capture is written to a new uniquely named JPEG
					        		        // file in the public Pictures directory, and its path
					        		        // is stored for processPhotoImage.
					        		        File image = File.createTempFile(imageFileName,  /* prefix */ 
					        		       ".jpg",   /* suffix */ 
					        		       storageDir  /* directory */); 
					        		        //Save a file: path for use with ACTION_VIEW intents 
					        		        mCurrentPhotoPath = image.getAbsolutePath(); 
					        		        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
					        		        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image)); 
					        		        if(cameraIntent.resolveActivity(currentActivity.getPackageManager()) != null){ 
					        		        	// Launched on the host activity, so its
					        		        	// onActivityResult must route request code 6543 to
					        		        	// processPhotoImage.
					        		        	currentActivity.startActivityForResult(cameraIntent,6543); 
					        		  } 
					        		} catch (Exception e1) { 
					        		        e1.printStackTrace(); 
					        		}
                    
    							
        					}
    						
    						
    						// Consumes every viaduct URL, including unknown commands, which are
    						// silently ignored.
    						return true;
    					} else if (scheme.equals("file")) {
                            // URI protocol for WEB2NATIVE
                            return false;
                        } 
    					
					} catch (URISyntaxException e) {
						// A URL that cannot be parsed is left to the WebView to load by itself.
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
                	// Reached for any scheme other than viaduct or file, such as http or https, so
                	// web links open outside the app.
                	Intent browserIntent  = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                	startActivity(browserIntent);

    				return true;
    			};
    		});
    		webView.loadUrl("file:///android_asset/html5inc/index.html");        
    	}else
    	{

    		((FrameLayout)webView.getParent()).removeView(webView);
    	}
    	// The placeholder is looked up fresh each time, so a recreated activity layout receives
    	// the retained WebView.
    	webViewPlaceholder.addView(webView);
    }

    
    /**
     * Takes (zip URL, folder name), downloads the archive to appDataDir/tmp.zip on a background
     * thread, extracts it into appDataDir/folder/, and reports 1 or 0 to the page through
     * setZipDownloadStatus.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        
 
        /**
         * Downloading file in background thread
         * */
        @Override
        protected String doInBackground(String... f_url) {
            int count;
            InputStream input = null;
            OutputStream output = null;
            try {
                // Any failure in connecting, copying or extracting, including a zip entry rejected
                // by resolveZipEntry, lands in the catch and reports status 0.
                URL url = new URL(f_url[0]);
                URLConnection conection = url.openConnection();
                conection.connect();
                Log.w(TAG,"zipDownload BG Start: " + f_url[0] + " / " + f_url[1] );
                // getting file length
                conection.getContentLength();

                // input stream to read file - with 8k buffer
                input = new BufferedInputStream(url.openStream(), 8192);

                // Output stream to write file
                output = new FileOutputStream(appDataDir+"/tmp.zip");

                byte data[] = new byte[1024];

                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();
                // tmp.zip is reused for every download, so one download's archive replaces the
                // previous one.
                unpackZip(appDataDir+"/"+f_url[1]+"/", appDataDir+"/tmp.zip");
                fireWebjs("portaContentAPI.setZipDownloadStatus(1);");
                
            } catch (Exception e) {
                Log.e("Error: ", String.valueOf(e.getMessage()));
                // fireWebjs can be called from this worker thread because it posts the script to
                // the UI thread.
                fireWebjs("portaContentAPI.setZipDownloadStatus(0);");
            } finally {
                try { if (output != null) output.close(); } catch (IOException ignored) { }
                try { if (input != null) input.close(); } catch (IOException ignored) { }
            }

            return null;
        }
 
        protected void onProgressUpdate(String... progress) {
        }
 
        @Override
        protected void onPostExecute(String file_url) {
  
        }
 
    }
    
    /**
     * Deletes children depth-first before the directory itself and returns whether the final
     * delete of path succeeded; a path that does not exist returns false.
     */
    private boolean deleteDirectory(File path) {
        if( path.exists() ) {
          File[] files = path.listFiles();
          // listFiles gives null when the path cannot be listed, in which case nothing is deleted
          // and true is returned.
          if (files == null) {
              return true;
          }
          for(int i=0; i<files.length; i++) {
             if(files[i].isDirectory()) {
                 deleteDirectory(files[i]);
             }
             else {
               files[i].delete();
             }
          }
        }
        // Individual child delete results are ignored, so a leftover file makes this delete fail
        // and return false.
        return( path.delete() );
      }
      
      /**
       * Extracts every entry of the archive under path, which must end with a separator because
       * names are appended directly; returns true on success and throws IOException otherwise.
       */
      private boolean unpackZip(String path, String zipname) throws IOException
      {       
          InputStream is;
          ZipInputStream zis;
          String filename;
          is = new FileInputStream(zipname);
          zis = new ZipInputStream(new BufferedInputStream(is));          
          try {
          ZipEntry ze;
          byte[] buffer = new byte[1024];
          int count;

          while ((ze = zis.getNextEntry()) != null) 
          {
              // Each entry name goes through resolveZipEntry before any file is created, so one
              // bad entry aborts the rest of the extraction.
              filename = ze.getName();

              // Need to create directories if not exists, or
              // it will generate an Exception...
              File target = resolveZipEntry(path, filename);
              if (ze.isDirectory()) {
                 File fmd = target;
                 fmd.mkdirs();
                 continue;
              }

              // Parent folders are created because a file entry can appear without a preceding
              // directory entry.
              target.getParentFile().mkdirs();
              FileOutputStream fout = new FileOutputStream(target);
              try {

              while ((count = zis.read(buffer)) != -1) 
              {
                  fout.write(buffer, 0, count);             
              }

              } finally {
                  fout.close();
              }
              zis.closeEntry();
          }

          } finally {
              zis.close();
          }

          return true;
      }

      /**
       * Builds path + filename and accepts it only if its canonical form is the base directory or
       * lies inside it; otherwise it throws IOException.
       */
      private static File resolveZipEntry(String path, String filename) throws IOException
      {
          String base = new File(path).getCanonicalPath();
          File target = new File(path + filename);
          String targetPath = target.getCanonicalPath();
          // Appending the separator keeps a sibling such as /data/spotData/ab from matching base
          // /data/spotData/a; an entry named ../x resolves to /data/spotData/x and is rejected.
          if (!targetPath.equals(base) && !targetPath.startsWith(base + File.separator)) {
              throw new IOException("Zip entry outside target directory: " + filename);
          }
          return target;
      }
	
	
    
    /**
     * Changes the adapter state only when it differs from the request and returns the enable or
     * disable result, or true when no change was needed.
     */
    public boolean setBluetooth(boolean enable) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean result = true;
        boolean isEnabled = mBluetoothAdapter.isEnabled();
        if (enable && !isEnabled) {
            result = mBluetoothAdapter.enable();
        }
        else if(!enable && isEnabled) {
            result = mBluetoothAdapter.disable();
        }
        return result;
        
    }
    
    /**
     * Sends the page its configuration in a fixed order (BLE support, API key, endpoint,
     * application id), resets its beacon list, shows local event data and then starts detection,
     * which also marks the WebView ready.
     */
    protected void initNativeService(){
    	if (deviceSupportBLE == false) { 
    		// Android device hardware doesn't support BLE
    		fireWebjs("portaBeaconAPI.setBLEStatus(-1)");	    
	    }
        fireWebjs("portaBeaconAPI.setAPIKey(\""+APIKey+"\");");
        fireWebjs("portaContentAPI.setAPIKey(\""+APIKey+"\");");
        fireWebjs("portaBeaconAPI.setCustomEndpoint(\""+customEndpoint+"\");");
        fireWebjs("portaContentAPI.setCustomEndpoint(\""+customEndpoint+"\");");		        
        fireWebjs("portaBeaconAPI.setSdkBeaconAppId('"+applicationId+"')");
        // The literal digest "empty" stands for the empty list, instead of an MD5 of "[]".
        fireWebjs("portaBeaconAPI.updateBeaconList({data:[],digest:\"empty\"})");
        fireWebjs("portaContentAPI.showLocalEventData(coverData);");
    	startPortaDetection();
    }
    
    /**
     * Runs one script on the UI thread, dropping it when the activity is gone or finishing or no
     * WebView exists yet.
     */
    private class MyRunnable implements Runnable {
   
        private String script;

        public MyRunnable(String script) {
            this.script = script;
        }

        public void run() {   
        	if (getActivity() != null && !getActivity().isFinishing() && webView != null) {
            	webView.loadUrl("javascript: "+script);
        	}
        }
    }
	
    /**
     * Requires currentActivity, which is set in onActivityCreated, so scripts can only be sent
     * after that point.
     */
    protected void fireWebjs(String script){ 
    	currentActivity.runOnUiThread(new MyRunnable(script));
    	
    } 

	/**
	 * Called from the autoTriggerCallback command with the event id that follows its prefix.
	 */
	public void didRangeBeaconContentWithEid(String eid){
		// Override by child class
	}
	
	/**
	 * Called from the callbackOrigin command.
	 */
	public void callbackOrigin(){
		// Override by child class
	}

	/**
	 * Called only when the status sent by the page differs from the stored one.
	 */
	public void didChangedBeaconDetectionStatus(int detectionStatus){
		// Override by child class		
	}
	
	/**
	 * Receives the array from sendBeaconNearByCallback after it has been cached.
	 */
	public void didRangBeaconNearBy(JSONArray jsonArray){
		// Override by child class		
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

	/**
	 * Forwards accuracy in metres, latitude and longitude to the page for each update from the
	 * providers registered in startPortaDetection.
	 */
	@Override
	public void onLocationChanged(Location location) {
		Log.v(TAG, "GPS received:" + location.getAccuracy());	
		fireWebjs("portaBeaconAPI.updateCoordinate("+location.getAccuracy()+","+location.getLatitude()+","+location.getLongitude()+")");

	}

	
	
	/**
	 * The id is kept so that it is sent to the page again after each autoTriggerCallback command.
	 */
	public void setCustomUserId(String uid){
		tmpCustomUID = uid;
		fireWebjs("portaBeaconAPI.passToken2frame(\""+uid+" \");");
		fireWebjs("setCusomUserIdString(\""+uid+" \");");
	}

	/**
	 * Returns the same array object that is cached, not a copy.
	 */
	public JSONArray getNearByBeaconArray(){
		return cachedBeaconArray;
	}
	/**
	 * Changes detection only on a real state change; when enabling, the flag must be set before
	 * startPortaDetection, which returns early while the flag is false.
	 */
	public void setBeaconDetectionEnable(boolean state){
		// if it's sleeping and user want to continue 
		if (beaconDetectionEnable == false && state == true) {
			beaconDetectionEnable = true;
			startPortaDetection();
		} else if (beaconDetectionEnable == true && state == false) {
			// if beacon detection still working
			stopPortaDetection();	
			beaconDetectionEnable = false;
		}
	}
	public int getBeaconDetectionStatus(){		
		return beaconDetectionStatus;		
	}

	/**
	 * Entry point for results from the bound background service; empty results are dropped, and
	 * non-empty ones are marked BLE on and bgMode 1.
	 */
	public void updateBeaconFromBackround(String beaconJsonString, int count){
		if (count > 0) {
			fireWebjs("portaBeaconAPI.setBLEStatus(2)");
			fireWebjs("portaBeaconAPI.updateBeaconList({data:"+beaconJsonString+",digest:\""+BeaconUtility.processMD5(beaconJsonString)+"\", bgMode: 1});");
		}
	}
	/**
	 * Stores the new code and calls the subclass hook only on change, so a repeated status causes
	 * no callback.
	 */
	private void updateBeaconDetectionStatus(int detectionStatus){
		if (detectionStatus != beaconDetectionStatus) {
			beaconDetectionStatus = detectionStatus;
			didChangedBeaconDetectionStatus(detectionStatus);
		}
	}
}
