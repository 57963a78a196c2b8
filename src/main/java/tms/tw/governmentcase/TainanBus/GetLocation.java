/*
 * Finds the user's position for a Google Maps activity and keeps it in public fields.
 * GetNowLocation picks a provider through Criteria and registers this activity for location
 * updates. It first accepts a cached fix no more than two minutes old, then retries with coarse
 * accuracy, and finally takes any provider's cached fix of any age. The result lands in location,
 * in UserLat/UserLong in degrees and in UserPoint in microdegrees. onLocationChanged keeps
 * overwriting these until StopGPSUpdate unregisters the listener, and testLocation fills them with
 * fixed coordinates instead.
 */
package tms.tw.governmentcase.TainanBus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import java.util.List;

/**
 * 抓取定位
 */
public class GetLocation extends MapActivity implements LocationListener{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	MapView Mapview; 
	public void SetMapView(MapView aMapview)
	{
		Mapview=aMapview; 
	}//設定用來畫圖的MapView
	public double UserLat;
	public double UserLong;
	/**
	 * Degrees times 1E6 cast to int, so truncated toward zero; set together with UserLat and
	 * UserLong by GetNowLocation, testLocation and onLocationChanged.
	 */
	public GeoPoint UserPoint; 
	public MapController nMapController;
	List<Overlay> ParkOverlays;
	List<Overlay> UsermapOverlays;
	public MyLocationOverlay locaLayer;
	//GPS地圖資料
	public Location location; 
	public LocationManager locationManager;
	/**
	 * location is not cleared first, so a fix kept from an earlier call or from onLocationChanged
	 * survives and lets the coarse and fallback passes be skipped.
	 */
	public void GetNowLocation(){
	//定位系統設定
  		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria(); // 定位條件
		criteria.setAccuracy(Criteria.ACCURACY_FINE); // 精確度設置成精良
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);//允許產生費用
		criteria.setPowerRequirement(Criteria.POWER_LOW); // 耗電設定成低
		String Provider = locationManager.getBestProvider(criteria, true); // GPS 或者基地台定位
		if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			Provider = locationManager.getBestProvider(criteria, true); // GPS 或者基地台定位
			// 10000 ms minimum time and 0 m minimum distance between updates delivered to
			// onLocationChanged.
			locationManager.requestLocationUpdates(Provider, 10000, 0, this);

			if (locationManager.getLastKnownLocation(Provider) != null)
			{//時間上最新的GPS資料在兩分鐘內
				// Now minus the fix time must be at most 2*60*1000 = 120000 ms; a fix taken 150 s
				// ago is rejected and leaves location unchanged for the next pass.
				if (java.util.Calendar.getInstance().getTimeInMillis() - locationManager.getLastKnownLocation(Provider).getTime() <= 2 * 60 * 1000)
					location = locationManager.getLastKnownLocation(Provider);
			}
		}
		else//GPS定位未開啟
		{
			show("GPS定位功能未開啟,使用網路定位"); 			
			if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)==false)
			{
				show("請開啟網路或GPS定位功能");
				// With both GPS and network off the method stops before the fallback loop, so
				// UserLat, UserLong and UserPoint keep their older values.
				return; 
				
			}					
			Provider = locationManager.getBestProvider(criteria, true); // GPS 或者基地台定位
			locationManager.requestLocationUpdates(Provider, 10000, 0, this);

			if (locationManager.getLastKnownLocation(Provider) != null)
			{//時間上最新的GPS資料在兩分鐘內
				if (java.util.Calendar.getInstance().getTimeInMillis() - locationManager.getLastKnownLocation(Provider).getTime() <= 2 * 60 * 1000)
					location = locationManager.getLastKnownLocation(Provider);
			}
		}
		// Coarse accuracy may let getBestProvider choose another provider; the same two-minute age
		// limit applies.
		if (location ==null)
		{
			criteria.setAccuracy(Criteria.ACCURACY_COARSE); // 精確度設置成普通
			if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				Provider = locationManager.getBestProvider(criteria, true); // GPS 或者基地台定位
				locationManager.requestLocationUpdates(Provider, 10000, 0, this);

				if (locationManager.getLastKnownLocation(Provider) != null)
				{//時間上最新的GPS資料在兩分鐘內
					if (java.util.Calendar.getInstance().getTimeInMillis() - locationManager.getLastKnownLocation(Provider).getTime() <= 2 * 60 * 1000)
						location = locationManager.getLastKnownLocation(Provider);
				}
			}
			else//GPS定位未開啟
			{
				show("GPS定位功能未開啟,使用網路定位"); 	

				if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)==false)
				{
					show("請開啟網路定位功能");
					return;	
				}
				Provider = locationManager.getBestProvider(criteria, true); // GPS 或者基地台定位
				locationManager.requestLocationUpdates(Provider, 10000, 0, this);

				if (locationManager.getLastKnownLocation(Provider) != null)
				{//時間上最新的GPS資料在兩分鐘內
					if (java.util.Calendar.getInstance().getTimeInMillis() - locationManager.getLastKnownLocation(Provider).getTime() <= 2 * 60 * 1000)
						location = locationManager.getLastKnownLocation(Provider);
				}
			}
		}
        // Last resort: walks every provider the device lists, enabled or not, and takes the first
        // cached fix found with no age limit; the loop ends as soon as location is set.
        List<String> providers = locationManager.getAllProviders();
        int pint=0; 
        int pcount=providers.size(); 
        while(location == null && pint <pcount)
        {
			locationManager.requestLocationUpdates(providers.get(pint), 10000, 0, this);
			if (locationManager.getLastKnownLocation(providers.get(pint)) != null)
			{
				location = locationManager.getLastKnownLocation(providers.get(pint));
				Provider=providers.get(pint); 
			} 
			pint++;       	
        }
        if(location!=null)
        {
        	UserLat=location.getLatitude();
        	UserLong=location.getLongitude();
        	UserPoint=new GeoPoint((int)(UserLat*1E6),(int)(UserLong*1E6));
        }
        else
        {
        	show("GPS或網路定位未開啟"); 
        }
	}
	
	//測試定位方法，使用固定經緯度
	public void testLocation(){
		// The manager is fetched so StopGPSUpdate has one to call removeUpdates on; e.g. 22.998802
		// becomes about 22998802 microdegrees.
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		UserLong=120.253144;
		UserLat=22.998802;
    	UserPoint=new GeoPoint((int)(UserLat*1E6),(int)(UserLong*1E6));	
	}
	
	public void StopGPSUpdate()
	{
		try
		{
			// Updates are removed for every registered provider, whether or not GPS is enabled.
			// Nothing is done while locationManager is still null, and any exception is ignored.
			if(locationManager != null)
			{
				locationManager.removeUpdates(this);
			}   		
		}
		catch(Exception ex)
		{
			
		}
	}
	
    public void show(String str)
    {
    	Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    } 
	  
    /**
     * Receives updates from every provider registered in GetNowLocation; each new fix replaces the
     * fields with no accuracy or age comparison.
     */
    @Override
	public void onLocationChanged(Location newLocation) {
		location=newLocation;
    	UserLat=location.getLatitude();
    	UserLong=location.getLongitude(); 
    	UserPoint=new GeoPoint((int)(UserLat*1E6),(int)(UserLong*1E6)); 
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
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	
	public void addAlertDialogMessage(String Title,String Message,String Positive) {     
	    new AlertDialog.Builder(this).setTitle(Title)
        .setMessage(Message)
        .setPositiveButton(Positive,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {
            }
        }).show();
	}
	 
	/**
	 * Returns at once: true if GPS or network location is on, otherwise false while the dialog is
	 * still open, so the return value never reflects the user's choice. Confirm opens the system
	 * location settings with request code 0.
	 */
	public boolean OpenGPSSettings() {
		LocationManager alm = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
		if ( alm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||  alm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) )
		{
		    return(true);
		}
		else
		{
			new AlertDialog.Builder(this).setTitle("請開啟GPS功能").setMessage("前往開啟GPS?")
	        .setPositiveButton("確認",new DialogInterface.OnClickListener() {

	            @Override
	            public void onClick(DialogInterface dialog,int which) {
	                // 轉到手機設置界面，用戶設置GPS   
	                Intent intent = new Intent (Settings.ACTION_LOCATION_SOURCE_SETTINGS); //此為設置完成後返回到獲取界面   
	                startActivityForResult(intent, 0);  

	            }
	        }).setNegativeButton("取消",new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog,int which) {
	            }
	        }).show();                  
		    return(false);
		}

		
	}  	 
}
