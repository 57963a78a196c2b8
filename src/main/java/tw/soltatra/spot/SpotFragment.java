/*
 * Hosts a retained WebView that loads a bundled HTML page and links it with native beacon ranging,
 * location updates, camera capture, photo saving and offline zip downloads. Native code talks to
 * the page only through fireWebjs, which runs "javascript:" URLs on the UI thread. The page talks
 * back by navigating to "viaduct:" URLs, which shouldOverrideUrlLoading matches by substring.
 * Lifecycle callbacks drive the state: onActivityCreated builds the WebView and managers, onResume
 * and onPause start and stop foreground detection, and when backgroundDetectionMode is non-zero
 * they hand detection to a bound BeaconMonitorService. Empty public methods are hooks for
 * subclasses.
 */
package tw.soltatra.spot;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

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
 * Implements LocationListener to receive position fixes while detection runs, and beaconCallback
 * so a bound BeaconMonitorService can push background ranging results into
 * updateBeaconFromBackround.
 */
public class SpotFragment extends Fragment implements LocationListener, beaconCallback {
    // For bebug usage
    private static final String TAG = "MainActivity";

    /*
     * Layout
     */
    protected FrameLayout webViewPlaceholder;
    /**
     * Survives activity recreation because the fragment is retained, so initUI reuses the page
     * instead of reloading it.
     */
    protected WebView webView;
    protected View myRootView;

    private LocationManager locationMgr; // GPS

    /**
     * Built in onActivityCreated and rebuilt lazily in startPortaDetection if null; regions and
     * the range callback are attached only once, guarded by isInit().
     */
    private BeaconManager m_beaconManager = null;
    private RangeNotifier m_rangeNotifier = null;
    /**
     * Regions are built on the first init only; which of them get registered depends on
     * customEndpoint.
     */
    private Region m_region1 = null;        // Tainan
    private Region m_region2 = null;        // Tainan Low Battery
    private Region m_region3 = null;
    private Region m_region4 = null;
    private Region m_region5 = null;
    private Region m_region6 = null;
    private Region m_region7 = null;


    /**
     * Set by the takePhoto request and read back by processPhotoImage once the camera returns; the
     * width and height below are the target crop size.
     */
    private String mCurrentPhotoPath;       // Get Image from Camera
    private int photoCaptureWidth;
    private int photoCaptureHeight;


    protected Activity currentActivity;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Becomes true at the end of the first startPortaDetection, which the page triggers through
     * initNativeService; onResume only restarts detection after that.
     */
    private boolean isWebViewReady=false;
    /**
     * Guard that makes startPortaDetection and stopPortaDetection safe to call repeatedly; each
     * returns early if already in the requested state.
     */
    private boolean isBeaconDetectionOn=false;
    private boolean deviceSupportBLE=false;

    /**
     * Set by the setAndroidBack request and reset to false by initNativeService.
     */
    private boolean isBackFunctionWork=false;
    /**
     * Assigned only when the page sends initNativeService; clearOfflineContent and
     * DownloadFileFromURL build their paths from it.
     */
    private String appDataDir;

    // For beacon callback
    private String tmpCustomUID = new String();

    // BLE turn on/off function
    private boolean beaconDetectionEnable=true;

    private SoundPool sndPool;
    int soundId = 0;

    // Background service
    PowerManager.WakeLock wakeLock;

    // for Config
    protected String APIKey = "";
    protected String notificationText = "";
    /**
     * Passed to the page in initNativeService; if it contains "endpoint-tainan" after position 0,
     * the first two regions are ranged instead of the other five.
     */
    protected String customEndpoint = "https://endpoint.beacon-service.example:8080";
    protected boolean sharedUUID = true;
    protected int customMajorId = 0;
    protected String applicationId = "";
    /**
     * Replaced by each sendBeaconNearByCallback request and returned as-is by
     * getNearByBeaconArray.
     */
    protected JSONArray cachedBeaconArray = new JSONArray();
    /**
     * Passed to BeaconManager.init on the first detection start.
     */
    protected boolean autoEnanleBLE = true;

    // for background beacon service
    protected int backgroundDetectionMode=0;
    /**
     * When non-null, onActivityCreated starts this service, and the bind, unbind and stop paths in
     * onResume, onPause and onDestroy are all skipped.
     */
    protected Class<? extends BeaconMonitorService> customBeaconMonitorService=null;
    private BeaconMonitorService myBeaconMonitorService;
    /**
     * Set true only in onServiceConnected, not when bindService is called, so onResume and
     * onDestroy unbind only after a connection has completed.
     */
    private boolean bound = false;
    /**
     * Becomes 1 when the activity was launched by the service in mode 100; sent as bgMode in every
     * foreground beacon update.
     */
    private int workingInBgMode=0; // background mode status

    // Background ============
    private BroadcastReceiver broadcastReceiver;

    /**
     * Status codes the page reports through beaconDetectionErr and updateBeaconDetectionStatus
     * stores.
     */
    public static final int BEACON_DETECTION_OK = 0;
    public static final int BEACON_DETECTION_ERROR_NO_BLE = 1;
    public static final int BEACON_DETECTION_ERROR_BLE_OFF = 2;
    public static final int BEACON_DETECTION_ERROR_NO_NETWORK = 3;
    public static final int BEACON_DETECTION_ERROR_LOCATION_SERVICE_OFF = 4;

    /**
     * Starts at 0, equal to BEACON_DETECTION_OK, so a first report of 0 does not call
     * didChangedBeaconDetectionStatus.
     */
    private int beaconDetectionStatus;


    /**
     * Returns null whenever the fragment has no activity, which makes the range notifier stop
     * early; otherwise the adapter from BluetoothManager is fetched once and cached.
     */
    private BluetoothAdapter getBluetoothAdapter() {
        // Initializes a Bluetooth adapter through BluetoothManager.
        if (getActivity()!=null && getActivity().getApplicationContext() !=null) {
            if (bluetoothAdapter==null) {
                final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = bluetoothManager.getAdapter();
            }
        } else {
            Log.w(TAG, "Not supported prior to API 18.");
            return null;
        }
        return bluetoothAdapter;
    }

    public SpotFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // The layout id is looked up by the resource name "fragment_spot" through MResource;
        // initUI later finds the placeholder frame inside it.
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
        // Keeps every field, including webView and the managers, across activity recreation;
        // initUI relies on this to move the existing WebView.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");
        currentActivity = getActivity();

        // With mode 100 and a launching intent whose extra fromBeaconDetectionService equals
        // "start", the task goes to the background at once and later updates are tagged bgMode 1.
        if (backgroundDetectionMode==100 && currentActivity.getIntent()!=null && currentActivity.getIntent().getStringExtra("fromBeaconDetectionService")!=null && currentActivity.getIntent().getStringExtra("fromBeaconDetectionService").equals("start")) {
            currentActivity.moveTaskToBack(true);
            workingInBgMode=1; // I am working in background mode
        }
        // currentActivity must be assigned first, since initUI creates the WebView with it and
        // fireWebjs posts through it.
        initUI();

        m_beaconManager = new BeaconManager(getActivity().getApplicationContext());


        locationMgr = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);


        // Use this check to determine whether BLE is supported on the device.  Then you can
        // selectively disable BLE-related features.
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            this.deviceSupportBLE=true;
        }

        // Wake Lock
        if (backgroundDetectionMode>=99) {
            // Modes 99 and above hold a partial wake lock; because it is not reference-counted,
            // the extra acquire in onPause and a single release still balance.
            PowerManager pm = (PowerManager) currentActivity.getSystemService(Context.POWER_SERVICE);
            this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
            if (this.wakeLock!=null) this.wakeLock.setReferenceCounted(false);
            if (this.wakeLock!=null) this.wakeLock.acquire();
        }

        if (customBeaconMonitorService!=null) {
            Intent intent = new Intent(currentActivity, customBeaconMonitorService);
            currentActivity.startService(intent);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Stop background detection
        if (backgroundDetectionMode!=0 &&  bound==true && customBeaconMonitorService==null) {
            // Coming back to the foreground: the built-in service is stopped, its callback cleared
            // so it stops calling into this fragment, then unbound.
            Intent intent = new Intent(currentActivity, BeaconMonitorService.class);
            currentActivity.stopService(intent);
            myBeaconMonitorService.setCallbacks(null); // unregister
            currentActivity.unbindService(serviceConnection);
            bound = false;

            if (backgroundDetectionMode>=99 && this.wakeLock!=null && this.wakeLock.isHeld()) {
                this.wakeLock.release();
            }


        }

        // Skipped until the page has requested initNativeService once, so no script runs before
        // the page can receive it.
        if (isWebViewReady==true)  startPortaDetection();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Add background detection
        if (backgroundDetectionMode!=0 && bound==false && customBeaconMonitorService==null && beaconDetectionEnable==true) {
            // Leaving the foreground hands detection to the built-in service, but only when
            // detection is enabled and no custom service is configured; the service registers this
            // fragment later in onServiceConnected.
            Intent intent = new Intent(currentActivity, BeaconMonitorService.class);
            currentActivity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            currentActivity.startService(intent);

            if (backgroundDetectionMode>=99 && this.wakeLock!=null) {
                this.wakeLock.acquire();
            }

        }
        // Foreground ranging and location updates stop on every pause, whether or not a service
        // takes over.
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

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (backgroundDetectionMode!=0 &&  bound==true && customBeaconMonitorService==null && beaconDetectionEnable==true){
            // Mode 100 leaves the service running and only unbinds, so detection can go on after
            // the fragment is gone; other modes stop it, and only mode 99 releases the wake lock
            // here.
            if( backgroundDetectionMode!=100) {
                Intent intent = new Intent(currentActivity, BeaconMonitorService.class);
                currentActivity.stopService(intent);
                if (backgroundDetectionMode==99 && this.wakeLock!=null && this.wakeLock.isHeld()) {
                    this.wakeLock.release();
                }
            }
            myBeaconMonitorService.setCallbacks(null); // unregister
            currentActivity.unbindService(serviceConnection);
            bound = false;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Two-pass decode: the first pass reads only the bounds, then inSampleSize is the smaller of
     * the width and height ratios by integer division. For a 4000x3000 file and 300x300 it is
     * min(13,10)=10; the decoder rounds that down to a power of two, 8, giving 500x375.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path,
                                                     int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = Math.min(options.outWidth/reqWidth,
                options.outHeight/reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;

        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Handles a camera result passed in by the host: acts only for request code 6543, the same
     * code the takePhoto request launches with, and resultCode -1, which is Activity.RESULT_OK.
     */
    public void processPhotoImage(int requestCode, int resultCode, Intent intent) {

        final int REQUEST_TAKE_PHOTO = 6543;

        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == -1) {
            Bitmap bMap = decodeSampledBitmapFromFile(this.mCurrentPhotoPath, this.photoCaptureWidth, this.photoCaptureHeight);

            // Center-crops only when both sides exceed the target. The 500x375 example gives
            // sx=250-150=100 and sy=187-150=37, so a 300x300 middle is cut; otherwise the decoded
            // bitmap is sent unchanged.
            if (bMap.getHeight()> this.photoCaptureHeight && bMap.getWidth()> this.photoCaptureWidth) {
                int sx = bMap.getWidth()/2 - photoCaptureWidth/2;
                int sy = bMap.getHeight()/2 - photoCaptureHeight/2;
                bMap = Bitmap.createBitmap(bMap, sx, sy, photoCaptureWidth, photoCaptureHeight);
            }


            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            // JPEG at quality 100, Base64 with NO_WRAP so no line breaks end up inside the
            // single-quoted script string.
            bMap.compress(Bitmap.CompressFormat.JPEG, 100 , bao);
            byte [] ba = bao.toByteArray();
            String data_out = Base64.encodeToString(ba, Base64.NO_WRAP);

            String command = "portaBeaconAPI.requestPhotoCameraCallback('" + data_out + "');";
            fireWebjs(command);
        }
    }



    /*
     * Lifecycle Callback
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the WebView history into the outgoing bundle next to the fragment's own state.
        super.onSaveInstanceState(outState);
        // "save" webview state
        this.webView.saveState(outState);
    }

    /*
     * Beacon Detection
     */
    protected void startPortaDetection() {
        // Returns early while already running or while disabled through setBeaconDetectionEnable.
        if (isBeaconDetectionOn==true || beaconDetectionEnable==false) return;
        isBeaconDetectionOn = true;

        fireWebjs("startBLEMonitor();");

        // Without BLE the page gets status -1 and ranging is skipped, but location updates below
        // are still requested.
        if (deviceSupportBLE==false) {
            fireWebjs("portaBeaconAPI.setBLEStatus(-1)");
        } else {
            if (m_beaconManager == null) {
                m_beaconManager = new BeaconManager(currentActivity.getApplicationContext());
            }


        // The first start initialises the manager, builds the regions, attaches the callback and
        // starts ranging; later starts only resume scanning if it stopped.
        if (!m_beaconManager.isInit()) {
            m_beaconManager.init(this.autoEnanleBLE);

            // Customized Region
            m_region1 = new Region("sc tainan", UUID.fromString("B01BCFC0-8F4B-11E5-A837-0821A8FF9A66"));
            m_region1.setMappingShortUUID("801");
            m_region2 = new Region("sc tainan low batter", UUID.fromString("B01BCFC0-8F4B-11E5-A837-0821A8FFFFFF"));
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

            // CallBack
            m_rangeNotifier = new RangeNotifier() {
                @Override
                public void didRangeBeaconsInRegion(Collection<BeaconDevice> beacons) {
                    // Runs on each ranging result: Bluetooth status 2 (on) or 1 (off) is sent
                    // before the list, so the page sees the adapter state with every update.
                    if (getBluetoothAdapter()==null) return; // workaround if we cant control or verify BT status.
                    if (getBluetoothAdapter().isEnabled()==true) {
                        fireWebjs("portaBeaconAPI.setBLEStatus(2)");
                    } else {
                        fireWebjs("portaBeaconAPI.setBLEStatus(1)");
                    }
                    // Assumes the library delivers an ArrayList; the digest is the MD5 of the same
                    // JSON string sent as data.
                    String data = BeaconUtility.beaconsToJSONString((ArrayList<BeaconDevice>)beacons, true);
                    String command = "portaBeaconAPI.updateBeaconList({data:"+data+",digest:\""+ BeaconUtility.processMD5(data)+"\", bgMode: "+workingInBgMode+"});";
                    fireWebjs(command);
                }
            };

            // Set CallBack
            m_beaconManager.setRangeNotifier(m_rangeNotifier);

                // The Tainan endpoint uses its own regions
                if (customEndpoint.indexOf("endpoint-tainan")>0) {
                    // indexOf(...)>0 needs the marker after the first character; the default
                    // endpoint lacks it, so the five other regions are ranged.
                    m_beaconManager.addRegion(m_region1);
                    m_beaconManager.addRegion(m_region2);
                } else {
                    m_beaconManager.addRegion(m_region7);
                    m_beaconManager.addRegion(m_region6);
                    m_beaconManager.addRegion(m_region5);
                    m_beaconManager.addRegion(m_region4);
                    m_beaconManager.addRegion(m_region3);
                }

            m_beaconManager.startRangingBeacons();

        } else {
            if (m_beaconManager!=null && m_beaconManager.isScan()==false) {
                m_beaconManager.startRangingBeacons();
            }
        }
        }

        // Picks the best enabled provider for low power use; updates come at most every 300000 ms
        // (5 minutes) or after 50 m of movement.
        Criteria criteria = new Criteria();

        criteria.setPowerRequirement(Criteria.POWER_LOW);

        String provider = locationMgr.getBestProvider(criteria, true);
        if (provider != null) {
            locationMgr.requestLocationUpdates(provider, 300000, 50, this);

        }

        // A second, unconstrained best provider is registered too when it differs, and both feed
        // onLocationChanged.
        Criteria fineCriteria = new Criteria();
        // Also try the best provider without a power requirement.
        String fineProvider =
                locationMgr.getBestProvider(fineCriteria, true);

        if (fineProvider != null &&
                !provider.equals(fineProvider)) {

            locationMgr.requestLocationUpdates(fineProvider, 300000, 50, this);
        }




        // Set after the first full start so onResume can restart detection on its own.
        isWebViewReady = true;


    }

    /**
     * Stops ranging only if the manager is scanning; one removeUpdates clears both provider
     * registrations because they share this listener.
     */
    protected void stopPortaDetection() {
        if (isBeaconDetectionOn == false) return;
        isBeaconDetectionOn = false;

        if (this.m_beaconManager != null && this.m_beaconManager.isScan()) {
            this.m_beaconManager.stopRangingBeacons();
        }

        locationMgr.removeUpdates(this);


        fireWebjs("stopBLEMonitor();");

    }

    /**
     * The first call builds and configures the WebView and loads the bundled page. Later calls,
     * after recreation, detach the retained WebView from its old parent first, because a view can
     * have only one parent before addView.
     */
    protected void initUI() {

        // So we can build a user interface programmatically
        webViewPlaceholder = (FrameLayout) getActivity().findViewById(MResource.getIdByName(getActivity().getApplication(), "id", "webViewPlaceholder"));

        Log.d(TAG, "webView=" + this.webView);
        if (this.webView == null) {

            this.webView = new WebView(currentActivity);
            this.webView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            this.webView.getSettings().setSupportZoom(true);
            this.webView.setHorizontalScrollBarEnabled(false);
            this.webView.setScrollbarFadingEnabled(true);
            this.webView.getSettings().setLoadsImagesAutomatically(true);
            this.webView.getSettings().setJavaScriptEnabled(true);
            // WebSQL files go to the app-private "database" directory; DOM storage is on for the
            // page's local data.
            String dbPath = getActivity().getApplicationContext().getDir("database", 0).getPath();
            this.webView.getSettings().setDatabasePath(dbPath);
            this.webView.getSettings().setDatabaseEnabled(true);
            this.webView.getSettings().setDomStorageEnabled(true);

            this.webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
                        URI myurl = new URI(url);
                        String scheme = myurl.getScheme();

                        // Every viaduct request returns true so the WebView never navigates to it.
                        if (scheme.equals("viaduct")) {
                            if (url.indexOf("initNativeService")>0) {
                                isBackFunctionWork=false; // reset


                                // The app data dir is used unless external storage is mounted, in
                                // which case its root is used; "/spotData" is appended, created if
                                // missing and sent to the page as the offline base URL.
                                PackageInfo packageInfo = getActivity().getPackageManager()
                                        .getPackageInfo(getActivity().getPackageName(), 0);
                                appDataDir = packageInfo.applicationInfo.dataDir;

                                File dataDirectory = null;

                                if (Environment.getExternalStorageState().equals(
                                        Environment.MEDIA_MOUNTED)) {
                                    dataDirectory = Environment.getExternalStorageDirectory();
                                }

                                Log.w(TAG,"dataDir: " + dataDirectory);
                                if (dataDirectory != null) appDataDir = dataDirectory.getPath();
                                appDataDir += "/spotData";
                                File dataDir1 = new File(appDataDir);
                                if (!dataDir1.exists()) dataDir1.mkdir();
                                fireWebjs("portaContentAPI.setOfflineBaseUrl('" + appDataDir + "')");
                                // Called after the base URL is set, so the page has its offline
                                // path before config and detection start.
                                initNativeService();
                            } else if (url.indexOf("setAndroidBack")>0) {
                                if (url.substring(25).equals("true")) {
                                    isBackFunctionWork=true;
                                } else {
                                    isBackFunctionWork=false;
                                }

                            } else if (url.indexOf("fbloginWeb")>0) {
                                // Opens a fixed login page outside the app through ACTION_VIEW.
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.login-portal.example/facebookUserAuthentication.html"));
                                startActivity(i);
                            } else if (url.indexOf("playSound")>0) {
                                // playSound only logs its argument.
                                Log.v(TAG,"playSound: "+url.substring(20));

                            } else if (url.indexOf("xcall")>0) {
                                String script = url.substring(16);
                                Log.v(TAG,"xcall: "+script);
                                fireWebjs(script);

                            } else if (url.indexOf("clearOfflineContent")>0) {


                                    // Deletes the whole offline tree, then recreates the empty
                                    // folder so later downloads have a target.
                                    File dataDir1 = new File(appDataDir);
                                    deleteDirectory(dataDir1);
                                    if (!dataDir1.exists()) dataDir1.mkdir();

                            } else if (url.indexOf("zipDownload") > 0) {

                                // The argument is "url,folder": split on commas, with the download
                                // and unzip running on an AsyncTask thread.
                                String script = url.substring(22);
                                String[] result = script.split(",");
                                new DownloadFileFromURL().execute(result[0], result[1]);


                            } else if (url.indexOf("autoTriggerCallback")>0) {
                                // Passes the argument to the hook, then sends the stored user id
                                // again if setCustomUserId was called earlier.
                                String eid = url.substring(30);
                                didRangeBeaconContentWithEid(eid);

                                // CallBack自動執行觸發CallBack Trigger
                                if (tmpCustomUID.length()>0) {
                                    fireWebjs("portaBeaconAPI.passToken2frame(\""+tmpCustomUID+" \");");

                                    fireWebjs("setCusomUserIdString(\""+tmpCustomUID+" \");");


                                }
                            } else if (url.indexOf("callbackOrigin")>0) {
                                Log.w("SpotFragment","callbackOrigin()");

                                callbackOrigin();

                            } else if (url.indexOf("sendBeaconNearByCallback")>0) {
                                // The argument is URL-decoded as UTF-8 and parsed as a JSON array;
                                // a parse failure lands in the JSONException branch below, which
                                // consumes the URL.
                                String beaconLength = url.substring(35);
                                String beaconJson = URLDecoder.decode(beaconLength, "UTF-8");
                                cachedBeaconArray = new JSONArray(beaconJson);

                                didRangBeaconNearBy(cachedBeaconArray);


                            } else if (url.indexOf("errorAPIAccess")>0) {
                                Log.w("SpotActivity","API Access Error! endpoint:["+customEndpoint+"]");
                            } else if (url.indexOf("beaconDetectionErr")>0) {
                                // The argument after offset 29 is parsed as an int and passed to
                                // updateBeaconDetectionStatus, which reacts only to changes.
                                String statusCode = url.substring(29);
                                int statusCodeInt = Integer.parseInt(statusCode);
                                updateBeaconDetectionStatus(statusCodeInt);

                            } else if (url.indexOf("turnBTon")>0) {
                                // Asks the adapter to turn Bluetooth on; the result is not
                                // reported to the page.
                                setBluetooth(true);
                            } else if (url.indexOf("savePhoto")>0) {
                                Log.v(TAG,"savePhoto="+url.substring(42));


                                String b64Img = url.substring(42);


                                // Base64 flag 0 is DEFAULT; the decoded image goes into the device
                                // gallery with an empty title and description, and failures are
                                // only logged.
                                byte [] encodeByte= Base64.decode(b64Img, 0);
                                try {

                                    Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
                                    MediaStore.Images.Media.insertImage(currentActivity.getContentResolver(), bitmap, "" , "");
                                }
                                catch(Exception e) {
                                    e.printStackTrace();
                                    Log.w(TAG,"save photo fail!");
                                }

                            } else if (url.indexOf("takePhoto")>0) {
                                Log.v(TAG,"takePhoto="+url.substring(20));

                                // The argument is "width,height"; if either is 0 both become 300.
                                String whValue = url.substring(20);
                                String[] dst = whValue.split(",");

                                photoCaptureWidth = Integer.parseInt(dst[0]);
                                photoCaptureHeight = Integer.parseInt(dst[1]);

                                // Default
                                if (photoCaptureWidth==0 || photoCaptureHeight ==0) {
                                    photoCaptureWidth = 300;
                                    photoCaptureHeight = 300;
                                }

                                // Get filepath
                                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                                String imageFileName = "JPEG_" + timeStamp;
                                try {
                                    // An empty temp file in the public Pictures folder gets the
                                    // camera output; its path is kept for processPhotoImage, and
                                    // the capture starts only if some activity can handle
                                    // ACTION_IMAGE_CAPTURE.
                                    File image = File.createTempFile(imageFileName,  /* prefix */
                                            ".jpg",         /* suffix */
                                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)      /* directory */
                                    );
                                    mCurrentPhotoPath = image.getAbsolutePath();

                                    final int REQUEST_TAKE_PHOTO = 6543;
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image));

                                    if (intent.resolveActivity(currentActivity.getPackageManager()) != null) {
                                            currentActivity.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
                                     }
                                }  catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            return true;
                        } else if (scheme.equals("file")) { // Just open webview
                            // Bundled file: pages load inside the WebView itself.
                            return false;
                        }


                    } catch (URISyntaxException e) {
                        // An unparsable URL is left to the WebView's default handling.
                        return false;
                    } catch (PackageManager.NameNotFoundException e) {
                        // These failures are logged and the URL is still consumed.
                        e.printStackTrace();
                        return true;
                    } catch (UnsupportedEncodingException e)  {
                        e.printStackTrace();
                        return true;
                    } catch (JSONException e)  {
                        e.printStackTrace();
                        return true;
                    }
                    // goto publisher URL
                    Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                    return true;

                }
            });

            // Only loaded when the WebView is first created; a retained WebView keeps its current
            // page.
            this.webView.loadUrl("file:///android_asset/html5inc/index.html");
        } else {
            ((FrameLayout) this.webView.getParent()).removeView(this.webView);


        }
        // Runs on both paths, so the WebView always ends up in this activity's placeholder.
        webViewPlaceholder.addView(this.webView);
    }

    /**
     * Deletes depth-first, files and then subfolders, before the folder itself. The result
     * reflects only the final delete of path, and if listFiles returns null it returns true
     * without deleting.
     */
    private boolean deleteDirectory(File path) {
        if( path.exists() ) {
            File[] files = path.listFiles();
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
        return( path.delete() );
    }
    /**
     * Unzipping file
     * */
    private boolean unpackZip(String path, String zipname) throws IOException
    {
        InputStream is;
        ZipInputStream zis;
        String filename;
        is = new FileInputStream(zipname);
        // The buffered stream is closed in the outer finally, so an error on any entry still
        // releases the file.
        zis = new ZipInputStream(new BufferedInputStream(is));
        try {
        ZipEntry ze;
        byte[] buffer = new byte[1024];
        int count;
        // Entries are checked against the canonical target path. Since path and entry name are
        // joined without a separator, path must end with "/", as DownloadFileFromURL passes it.
        String baseDir = new File(path).getCanonicalPath();

        while ((ze = zis.getNextEntry()) != null)
        {
            filename = ze.getName();

            // Skip entries that would be written outside the target directory
            String entryPath = new File(path + filename).getCanonicalPath();
            // An entry such as "../x" resolves outside baseDir and is skipped, so nothing is
            // written beyond the target folder.
            if (!entryPath.equals(baseDir) && !entryPath.startsWith(baseDir + File.separator)) {
                continue;
            }

            // Need to create directories if not exists, or
            // it will generate an Exception...
            if (ze.isDirectory()) {
                File fmd = new File(path + filename);
                fmd.mkdirs();
                continue;
            }

            // Parent folders are created because an archive may list a file before, or without,
            // its directory entry.
            new File(path + filename).getParentFile().mkdirs();
            FileOutputStream fout = new FileOutputStream(path + filename);
            try {
            // Copies in 1024-byte chunks until the current entry is exhausted; the per-file stream
            // is closed even if a write fails.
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
     * Returns the adapter's answer to the enable or disable request, or true when Bluetooth is
     * already in the requested state.
     */
    public boolean setBluetooth(boolean enable) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean isEnabled = bluetoothAdapter.isEnabled();
        if (enable && !isEnabled) {
            return bluetoothAdapter.enable();
        }
        else if(!enable && isEnabled) {
            return bluetoothAdapter.disable();
        }
        return true;
    }


    /**
     * Sends the config to the page in a fixed order: API key and endpoint for both page APIs, app
     * id, an empty beacon list with digest "empty", then the cover data. Detection starts only
     * after that, so the first ranging results reach a configured page.
     */
    protected void initNativeService() {
        if (deviceSupportBLE==false) {
            fireWebjs("portaBeaconAPI.setBLEStatus(-1)");
        }
        fireWebjs("portaBeaconAPI.setAPIKey(\""+APIKey+"\");");
        fireWebjs("portaContentAPI.setAPIKey(\""+APIKey+"\");");
        fireWebjs("portaBeaconAPI.setCustomEndpoint(\""+customEndpoint+"\");");
        fireWebjs("portaContentAPI.setCustomEndpoint(\""+customEndpoint+"\");");
        fireWebjs("portaBeaconAPI.setSdkBeaconAppId('"+applicationId+"')");
        fireWebjs("portaBeaconAPI.updateBeaconList({data:[],digest:\"empty\"})");
        fireWebjs("portaContentAPI.showLocalEventData(coverData);");

        startPortaDetection();
    }


    /**
     * WebView calls must happen on the UI thread, and this is called from the download thread,
     * ranging callbacks and location callbacks; currentActivity must already be set by
     * onActivityCreated.
     */
    protected  void fireWebjs(String command) {
        currentActivity.runOnUiThread(new MyRunnable(command));
    }

    private class MyRunnable implements Runnable {

        private String script;

        public MyRunnable(String command) {
            script = command;
        }

        @Override
        public void run() {
            // Scripts are dropped silently when the fragment is detached, the activity is
            // finishing or no WebView exists.
            if (getActivity() != null && !getActivity().isFinishing() && webView!=null) {
                webView.loadUrl("javascript: " + script);
            }
        }
    }


    @Override
    public void onLocationChanged(Location location) {
        Log.v(TAG, "GPS received:" + location.getAccuracy());
        // Sent to the page in the order accuracy in meters, latitude, longitude.
        fireWebjs("portaBeaconAPI.updateCoordinate(" + location.getAccuracy() + ","+location.getLatitude()+ "," + location.getLongitude() + ")");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {
    }



    // CallBack's
    /*
     * This function will be trigger when user UID had been set.
     */

    public void setCustomUserId( String userUID ) {
        // The id is stored so autoTriggerCallback can send it to the page again later.
        tmpCustomUID = userUID;

        // Set UID automatically
        fireWebjs("portaBeaconAPI.passToken2frame(\""+tmpCustomUID+" \");");

        fireWebjs("setCusomUserIdString(\""+tmpCustomUID+" \");");



    }



    /**
     * Empty here; a subclass override receives the autoTriggerCallback argument.
     */
    public void didRangeBeaconContentWithEid(String contentJsonString) {

    }

    /**
     * Empty hook run when the page sends callbackOrigin.
     */
    public void callbackOrigin() {

    }

    /**
     * Empty hook given each array the page sends through sendBeaconNearByCallback.
     */
    public void didRangBeaconNearBy(JSONArray beaconArray) {

    }

    /**
     * Returns the last array from the page, or an empty array before the first one.
     */
    public JSONArray getNearByBeaconArray() {
        return cachedBeaconArray;
    }


    /**
     * APP Config change
     *
     */


    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }


    /**
     * Takes a URL and a folder name under appDataDir, downloads the archive, unpacks it there and
     * reports status 1 or 0 to the page.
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
            try {
                // The folder is checked after canonicalizing, so a name such as "../x" leads to an
                // IOException and status 0 before any network access.
                String targetDir = appDataDir+"/"+f_url[1]+"/";
                String baseDir = new File(appDataDir).getCanonicalPath();
                String targetPath = new File(targetDir).getCanonicalPath();
                if (!targetPath.equals(baseDir) && !targetPath.startsWith(baseDir + File.separator)) {
                    throw new IOException("Invalid target folder: " + f_url[1]);
                }

                URL url = new URL(f_url[0]);
                URLConnection conection = url.openConnection();
                conection.connect();

            Log.w(TAG, "zipDownload BG Start: " + f_url[0] + " / "+ f_url[1]);

                conection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream(),
                        8192);
                OutputStream output = null;
                try {
                // Output stream
                output = new FileOutputStream(appDataDir+"/tmp.zip");


                byte data[] = new byte[1024];

                while ((count = input.read(data)) != -1) {
                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();
                } finally {
                // closing streams
                try { if (output != null) output.close(); } finally { input.close(); }
                }



                // targetDir ends with "/", which unpackZip needs because it joins path and entry
                // name directly.
                unpackZip(targetDir, appDataDir+"/tmp.zip");


                fireWebjs("portaContentAPI.setZipDownloadStatus(1);");

            } catch (Exception e) {
                Log.e("Error: ", String.valueOf(e.getMessage()));
                // Any failure, network, file or unzip, reports status 0.
                fireWebjs("portaContentAPI.setZipDownloadStatus(0);");
            }

            // Returns null; the page learns the result only from the status script above.
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(String file_url) {

        }

    }


    /**
     * Beacon Background Recognizition
     */

    @Override
    public void updateBeaconFromBackround(String data, int length) {
        // Called by the bound service; empty results are ignored, and otherwise Bluetooth status 2
        // and bgMode 1 are always sent.
        if (length>0) {
            fireWebjs("portaBeaconAPI.setBLEStatus(2)");
            String command = "portaBeaconAPI.updateBeaconList({data:" + data + ",digest:\"" + BeaconUtility.processMD5(data) + "\", bgMode: 1});";
            fireWebjs(command);
        }
    }

    /**
     * Beacon Detection Status Control
     */
    public void didChangedBeaconDetectionStatus(int status) {

    }

    /**
     * Calls the hook only when the code differs from the stored one, so repeated reports of the
     * same error fire once.
     */
    private void updateBeaconDetectionStatus(int status) {
        if (status!=this.beaconDetectionStatus) {
            this.beaconDetectionStatus = status;
            didChangedBeaconDetectionStatus(status);
        }
    }

    public int getBeaconDetectionStatus() {
        return this.beaconDetectionStatus;
    }

    /**
     * When enabling, the flag is set before starting because startPortaDetection returns early
     * while it is false; when disabling, detection stops before the flag is cleared.
     */
    public void setBeaconDetectionEnable(boolean enable) {
        if (this.beaconDetectionEnable==false && enable==true) {
            this.beaconDetectionEnable = true;
            startPortaDetection();
        } else if (this.beaconDetectionEnable==true && enable==false) {
            stopPortaDetection();
            this.beaconDetectionEnable = false;
        }
    }


    /**
     * Background Mode With Service
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Because we have bound to an explicit
            // service that is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            BeaconMonitorService.LocalBinder binder = (BeaconMonitorService.LocalBinder) service;
            // The cast needs the service to run in this process and return its LocalBinder.
            myBeaconMonitorService = binder.getService();
            bound = true;

            // From now on the service calls updateBeaconFromBackround on this fragment until
            // onResume or onDestroy clears the callback.
            myBeaconMonitorService.setCallbacks(SpotFragment.this); // register
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the service reference is kept.
            bound = false;
        }
    };




}
