/*
 * Runs a bound Android service that ranges BLE beacons in a fixed set of regions and turns each
 * result into a JSON array of nearby places. onCreate builds the BeaconManager, registers the
 * regions and a range notifier, onStartCommand starts ranging once the required asset is found,
 * and onDestroy stops it. Each ranging pass goes to a registered beaconCallback if there is one.
 * Otherwise, when beacons were seen, a worker thread queries the beacon info endpoint, caches the
 * reply and rebuilds cachedBeaconArray. Status changes and new nearby arrays reach
 * didChangedBeaconDetectionStatus and didRangBeaconNearBy, both posted to the main thread.
 */
package tw.soltatra.spot;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.soltatra.spotbeaconlibrary.BeaconDevice;
import tw.soltatra.spotbeaconlibrary.BeaconManager;
import tw.soltatra.spotbeaconlibrary.BeaconUtility;
import tw.soltatra.spotbeaconlibrary.RangeNotifier;
import tw.soltatra.spotbeaconlibrary.Region;


/**
 * didChangedBeaconDetectionStatus and didRangBeaconNearBy have empty bodies here, so a subclass
 * overrides them to receive updates on the main thread.
 */
public class BeaconMonitorService extends Service {

	
	/**
	 * Values of beaconDetectionStatus; the code below sets OK, NO_BLE, BLE_OFF and NO_NETWORK.
	 */
	public static final int BEACON_DETECTION_OK = 0;
	public static final int BEACON_DETECTION_ERROR_NO_BLE = 1;
	public static final int BEACON_DETECTION_ERROR_BLE_OFF = 2;
	public static final int BEACON_DETECTION_ERROR_NO_NETWORK = 3;
	public static final int BEACON_DETECTION_ERROR_LOCATION_SERVICE_OFF= 4;

	/**
	 * Created in onCreate, so onStartCommand, startBackgroundDetection and onDestroy rely on
	 * onCreate having run first.
	 */
	private BeaconManager m_beaconManager;
	private RangeNotifier m_rangeNotifier  = null;
    /**
     * Each region pairs a name and proximity UUID with a mapping short ID string; the short IDs
     * "1" and "9951" are each shared by two regions.
     */
    private Region m_region1 = null;
    private Region m_region2 = null;
    private Region m_region3 = null;
    private Region m_region4 = null;
    private Region m_region5 = null;
    private Region m_region6 = null;
    private Region m_region7 = null;

    private Context appContext = null;
    

    /**
     * Sent as the key query parameter of every lookup; protected so a subclass can set it.
     */
    protected String APIKey = "";
    /**
     * Base URL; "/getBeaconInfo/?" and the query string are appended to it for each lookup.
     */
    protected String customEndpoint = "https://beacons.example:8080";
    /**
     * Replaced with a new array after each successful lookup, so holders of an older reference
     * keep the old list.
     */
    protected JSONArray cachedBeaconArray = new JSONArray();
    protected  int backgroundDetectionMode = 0; // 99 and above: hold a wake lock while the service lives
    /**
     * Passed to BeaconManager.init when the manager is first set up.
     */
    protected boolean  autoEnanleBLE = true;
    /**
     * Starts at OK, and updateBeaconDetectionStatus posts only on change, so an initial OK is
     * never reported.
     */
    private int beaconDetectionStatus = BEACON_DETECTION_OK;

    private PowerManager.WakeLock wakeLock;
    
    private BluetoothManager m_bluetoothManager = null;
    private BluetoothAdapter m_bluetoothAdapter  = null;
    
    /**
     * Server beaconInfo object keyed "shortID-major-minor"; null forces the next non-empty pass to
     * fetch again.
     */
    private JSONObject cachedBeaconInfo = null;
    
    /**
     * When set, raw ranging results go here and the HTTP lookup is skipped entirely.
     */
    private beaconCallback serviceCallbacks;
    

    /**
     * Passing null switches the service back to the HTTP lookup path.
     */
    public void setCallbacks(beaconCallback callbacks)
    {
        serviceCallbacks = callbacks;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
	    Log.w("BeaconMonitorService", "Beacon Monitor Service onCreate");
        this.appContext = this.getApplicationContext();
	    
	    // A partial wake lock keeps the CPU running for scanning while the screen is off.
	    if (this.backgroundDetectionMode >= 99) {
            PowerManager pm = (PowerManager) this.appContext.getSystemService(Context.POWER_SERVICE);
            this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "MyWakeLock");

            if (this.wakeLock != null) {
            	this.wakeLock.acquire();
            }
	    }
	    
        m_bluetoothManager=(BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (m_bluetoothManager!=null)  m_bluetoothAdapter=m_bluetoothManager.getAdapter();
        // A missing adapter is reported but setup continues, so the BeaconManager is still built.
        if (m_bluetoothAdapter==null)  updateBeaconDetectionStatus(BEACON_DETECTION_ERROR_NO_BLE);
        
	    m_beaconManager = new BeaconManager(appContext);
	    // The regions and the notifier are only set up when the manager reports it is not yet
	    // initialised.
	    if (!m_beaconManager.isInit( )) {
	    	
	    	    m_beaconManager.init(this.autoEnanleBLE); 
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
	        
	        // The cast requires BeaconManager to deliver an ArrayList; any other Collection type
	        // would throw ClassCastException.
	        this.m_rangeNotifier = new RangeNotifier() {
	      			@Override
	      			public void didRangeBeaconsInRegion(
	      					 Collection<BeaconDevice> beaconDevices) {
	
	      				String beaconInfo = BeaconUtility.beaconsToJSONString((ArrayList<BeaconDevice>)beaconDevices, true);
	      				if (serviceCallbacks != null) {
	      					
	      					serviceCallbacks.updateBeaconFromBackround(beaconInfo, beaconDevices.size());
	      					
	      				} else {
	      					// The lookup blocks on network I/O, so each non-empty pass starts its
	      					// own thread.
	      					if (beaconDevices.size() > 0) {
		      					beaconHttpProcessRunable hrunable = new beaconHttpProcessRunable(beaconDevices);
		      					Thread t = new Thread(hrunable);
		      					t.start();
	      						
	      						
	      					} else {
	      						// Clearing the cache makes the next sighting refetch, while
	      						// cachedBeaconArray keeps its last value; an empty pass may also
	      						// mean Bluetooth was switched off, hence the check below.
	      						cachedBeaconInfo = null;
    	        		    	   if (m_bluetoothManager!=null&&m_bluetoothAdapter!=null) {
    	        		    		   if (m_bluetoothAdapter.isEnabled() == false) {
    	        		    			   
    	        		    			   updateBeaconDetectionStatus(BEACON_DETECTION_ERROR_BLE_OFF);
    	        		    		   }
    	        		    	   }
	      						
	      					}
	      				}
	      			}
	      	};
	      	
	      	
	      	m_beaconManager.setRangeNotifier(this.m_rangeNotifier);
	      	m_beaconManager.setScanInterval(30000);
	      
	      	m_beaconManager.addRegion(m_region1);
	      	m_beaconManager.addRegion(m_region2);
	      	m_beaconManager.addRegion(m_region7);
	        m_beaconManager.addRegion(m_region6);
	        m_beaconManager.addRegion(m_region5);
	        m_beaconManager.addRegion(m_region4);
	        m_beaconManager.addRegion(m_region3);
	    }
	    
    }
    

    // Binder given to clients
    private final IBinder binder = new LocalBinder();
    
    /**
     * A client in the same process casts the IBinder from onBind to LocalBinder and calls
     * getService, which is package-private.
     */
    public class LocalBinder extends Binder {
    	BeaconMonitorService getService() {
            // Return this service instance so clients can call public methods
            return BeaconMonitorService.this;
        }
    }

    /**
     * Posts to the main looper so the hook methods always run on the UI thread, whichever thread
     * calls this.
     */
    private void runOnUiThread(Runnable runnable) {
        final Handler UIHandler = new Handler(Looper.getMainLooper());
        UIHandler.post(runnable);
    } 
    private class MyMainRunnableDidChangedBeaconDetectionStatus implements Runnable {
  	
      	  public MyMainRunnableDidChangedBeaconDetectionStatus( ) {
      		 
      	   }
         @Override
         public void run() {
        	 didChangedBeaconDetectionStatus(beaconDetectionStatus);
         }
    }
    /**
     * The runnable reads the field when it runs, not when posted, so quick changes such as OK to
     * NO_NETWORK and back may both report OK.
     */
    private void updateBeaconDetectionStatus(int newstatus) {
    	    if (newstatus!=this.beaconDetectionStatus) {
    	    	    this.beaconDetectionStatus = newstatus;
    	    	    runOnUiThread(new MyMainRunnableDidChangedBeaconDetectionStatus( ));
    	    } 
    }
    public void didChangedBeaconDetectionStatus(int newstatus) {
    }
    public void didRangBeaconNearBy(JSONArray beaconArray) {
    	 	
    }
    
    private class  MyMainRunnableDidRangBeaconNearBy implements Runnable {
  	
  	  public MyMainRunnableDidRangBeaconNearBy( ) {
  		 
  	   }
       @Override
       public void run() {
      	 // Hands over whatever cachedBeaconArray holds at the time the runnable runs.
      	 didRangBeaconNearBy(cachedBeaconArray);
       }
    }
      
    @Override
    public IBinder onBind(Intent arg0) {
        Log.w("BeaconMonitorService", "Beacon Monitor Service onBind");
        return binder;
    }
    
    /**
     * Starts ranging directly, without the asset check that onStartCommand performs.
     */
    public void startBackgroundDetection() {
    	m_beaconManager.startRangingBeacons();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Ranging starts only when every required asset is present
				boolean isHTML5IncActivityValid = false;
				String[] html5AssetsFiles = new String[1];  
				html5AssetsFiles[0] = "html5inc";
				
				try {
					// Stops at the first missing name; the flag is only set at the last index, so
					// every name must be present, e.g. one name passes only when it is found at
					// index 0.
					for(int iFile=0;iFile<html5AssetsFiles.length;iFile++) {
						if (!Arrays.asList(
								appContext.getResources().getAssets().list("")
								).contains(html5AssetsFiles[iFile])) {
							break;
						}
						if (iFile == (html5AssetsFiles.length-1)) isHTML5IncActivityValid = true;
					}
				} catch (IOException e) {
					e.printStackTrace();
					isHTML5IncActivityValid = false;
				}
				
				if (isHTML5IncActivityValid) {
		    		    m_beaconManager.startRangingBeacons();
							
				} else {
		    		    Log.w("BeaconMonitorService", "Missing File: html5inc have to place in asset folder");
		    		
				}
    	 
        // The return value is whatever Service's default onStartCommand gives.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {    
        super.onDestroy();
        m_beaconManager.stopRangingBeacons();
		System.out.println("Service Destory");
    }

    
    
    /**
     * Returns the live field, which the worker thread later swaps for a new array.
     */
    public JSONArray getNearByBeaconArray() {
    	    return this.cachedBeaconArray;
    }

    

    public int getBeaconDetectionStatus() {
    	    return this.beaconDetectionStatus;
    }
    
    /**
     * Worker for one ranging pass: it builds the query, fetches beacon info when needed, maps the
     * ranged devices to JSON and reports the result.
     */
    private class  beaconHttpProcessRunable implements Runnable {
    	    private Collection<BeaconDevice> beaconDevices = null;
    	    public  beaconHttpProcessRunable(Collection<BeaconDevice> beaconDevices)  {
    	    	    this.beaconDevices = beaconDevices;
    	    }
    	
        @Override
        public void run() {
	  	      try {
	  	    	    // Refetch only when a ranged beacon is missing from the cache
	  	    	    boolean isFetchBeaconInfo = false;
	  	    	    // With no cache the flag stays false, but the else branch below fetches
	  	    	    // unconditionally.
	  	    	    if (cachedBeaconInfo != null) {
	  	    	        for (BeaconDevice device : this.beaconDevices ) {
	  	    	    		String sKey = device.getShortID() + "-" + device.getMajorID() + "-" + device.getMinorID(); 
	  	    	    		if (cachedBeaconInfo.has(sKey)) {
	  	    	    			  
	  	    	    		} else {
	  	    	    			isFetchBeaconInfo = true;
	  	    	    		}
	  	    	    }
	  	         	}
 	    
	  	    	    // Built as a query string, not a request body, e.g. two devices give
	  	    	    // "bn=2&id0=S-M-m&px0=Z&id1=...&px1=...&".
	  	    	    String postData = "bn="+this.beaconDevices.size() + "&";
	         
	                int pxIDX = 0;
	                for (BeaconDevice device : this.beaconDevices ) {
	                	    postData += "id" + pxIDX + "="+device.getShortID()+"-" + device.getMajorID() + "-"  + device.getMinorID() +"&";
	                	    postData += "px" + pxIDX + "="+device.getZone() + "&";
	                	    
	                	    pxIDX ++;
	                }
	       
	  	             // Identity and location parameters are always sent empty or 0.
	  	             String cuid = "";
	  	             String asid = "";
	  	             String uid = "";
	  	      
	  	  	    postData += "cla="+0+"&";
	  	  	    postData += "clo="+0+"&";
	  	  	    postData += "cac="+0+"&";
	  	    
	  	             postData +=  "v=1&";
	  	             postData += "cuid="+cuid+"&";
	  	             postData += "asid="+asid+"&";
	  	             postData +=  "uid="+uid+"&";
	  	             postData +=  "u=0&";
	  	             postData +=  "key="+APIKey;
  	             
  		        String httpUrl = customEndpoint +"/getBeaconInfo/?" + postData;
  		        
	  	         	// A fetch happens when there is no cache or when any ranged key was missing
	  	         	// from it; otherwise the cached info is reused.
	  	         	if (cachedBeaconInfo != null) {
	  	         		if (isFetchBeaconInfo == true) {
	  	         			  HttpParams httpParameters = new BasicHttpParams();
				             // Connect timeout of 3000 ms and socket read timeout of 5000 ms.
				             HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
				             HttpConnectionParams.setSoTimeout(httpParameters, 5000);
							HttpClient httpclient = new DefaultHttpClient(httpParameters);
							HttpGet httpget = new HttpGet(httpUrl);
							HttpResponse response = httpclient.execute(httpget);
							String responseStr = EntityUtils.toString(response.getEntity(),"UTF-8");
							JSONObject responseData = new JSONObject(responseStr);
							// A response without a "beaconInfo" object throws JSONException, which
							// ends up reported as NO_NETWORK.
							cachedBeaconInfo = responseData.getJSONObject("beaconInfo");
	
	  	         		}	
	  	         	} else {
		             HttpParams httpParameters = new BasicHttpParams();
		             HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
		             HttpConnectionParams.setSoTimeout(httpParameters, 5000);
					HttpClient httpclient = new DefaultHttpClient(httpParameters);
					HttpGet httpget = new HttpGet(httpUrl);
					HttpResponse response = httpclient.execute(httpget);
					String responseStr = EntityUtils.toString(response.getEntity(),"UTF-8");
					JSONObject responseData = new JSONObject(responseStr);
					cachedBeaconInfo = responseData.getJSONObject("beaconInfo");
	                	}
  	         	
	                // JSON is assembled by hand; each object ends in "}," and the final comma is
	                // trimmed after the loop, and beacons without a cache entry are skipped.
	                String beaconArrayStr = "[";
	                boolean isBeaconArrayEmpty = true;

	                for (BeaconDevice device : this.beaconDevices ) {
	                	    String sID = device.getShortID();
	                	    // Low battery beacons carry a "995" prefix on their short ID
	                	    if (sID.indexOf("995") ==0) {
	                    	   	// Drops the three-character prefix, e.g. "995801" becomes "801",
	                    	   	// so both short IDs look up the same entry.
	                    	   	sID = sID.substring(3);
	                   	}	
	                    String sKey = sID + "-" + device.getMajorID() + "-" + device.getMinorID(); 
                		if (cachedBeaconInfo != null) {
                			if (cachedBeaconInfo.has(sKey)) {
		                    JSONObject deviceInfo = cachedBeaconInfo.getJSONObject(sKey);
		                    beaconArrayStr += "{\"idname\":"+JSONObject.quote(deviceInfo.getString("beaconIdentityName"))+",";
		                    beaconArrayStr += "\"px\":"+device.getZone()+",";
		                    beaconArrayStr += "\"description\":"+JSONObject.quote(deviceInfo.getString("description"))+",";
		                    beaconArrayStr += "\"loctype\":"+JSONObject.quote(deviceInfo.getString("tag1"))+",";
		                    // The coordinates array is read as [longitude, latitude], so index 1
		                    // is latitude and index 0 is longitude.
		                    beaconArrayStr += "\"lat\":"+deviceInfo.getJSONObject("loc").getJSONArray("coordinates").getDouble(1)+",";
		                    beaconArrayStr += "\"lng\":"+deviceInfo.getJSONObject("loc").getJSONArray("coordinates").getDouble(0)+",";
		                    beaconArrayStr += "\"floor\":"+deviceInfo.getInt("floorIndex");
			                    // Custom fields are merged into the same object: numbers are
			                    // written raw, strings are quoted, and other values use toString.
			                    if (deviceInfo.has("userCustomField")) {
			                    	    beaconArrayStr += ",";
			                    	    JSONObject userCustomField = deviceInfo.getJSONObject("userCustomField");
				                    
			                    		for (int iUCIDX=0;iUCIDX<userCustomField.names().length();iUCIDX++) {
			                    			String sFieldName = userCustomField.names().getString(iUCIDX);
			                    			
			                    			Object objValue = userCustomField.get(sFieldName);
			                    			if ((objValue instanceof Integer)||(objValue instanceof Long)||(objValue instanceof Double)) { 
			                    				beaconArrayStr += JSONObject.quote(sFieldName)+":"+userCustomField.get(sFieldName).toString()+",";
			                    			} else {
			                    			     if (objValue instanceof String) {
			                    			    	     beaconArrayStr += JSONObject.quote(sFieldName)+":"+JSONObject.quote(userCustomField.get(sFieldName).toString())+",";
			                    			     } else {
			                    			    	     beaconArrayStr += JSONObject.quote(sFieldName)+":"+userCustomField.get(sFieldName).toString()+",";
			                    			     }
			                    			}
			                    		}
				                    // Removes the comma left after the last custom field.
				                    beaconArrayStr  = beaconArrayStr.substring(0, beaconArrayStr.length()-1);
			                    }	
		                    
		                    beaconArrayStr += "},";
		                    isBeaconArrayEmpty = false;
                			}
                		}	
		        }
		        // No matched beacons gives "[]"; otherwise the trailing comma of the last object
		        // is replaced by "]".
		        if (isBeaconArrayEmpty) {
		        	    beaconArrayStr += "]";		        
			} else {
				beaconArrayStr=  beaconArrayStr.substring(0, beaconArrayStr.length()-1)  +"]";	
			}
		       
		       
		        cachedBeaconArray = new JSONArray(beaconArrayStr);
		        
	            // Status is updated before the nearby hook is posted, so the status runnable, if
	            // any, is queued first.
	            updateBeaconDetectionStatus(BEACON_DETECTION_OK);
	            runOnUiThread(new MyMainRunnableDidRangBeaconNearBy());
	            
	      	} catch ( ClientProtocolException e) {
	   		 	    // Protocol, I/O and JSON failures are all reported as NO_NETWORK, and
	   		 	    // cachedBeaconArray keeps its previous value.
	   		 	    updateBeaconDetectionStatus(BEACON_DETECTION_ERROR_NO_NETWORK);
	    	      
  	    } catch ( IOException e) {
  	    	    updateBeaconDetectionStatus(BEACON_DETECTION_ERROR_NO_NETWORK);

        } catch ( JSONException e) {
        	    updateBeaconDetectionStatus(BEACON_DETECTION_ERROR_NO_NETWORK);
        } 
    	}
   }
   
   
   
}
