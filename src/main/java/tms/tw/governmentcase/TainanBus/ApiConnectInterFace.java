/*
 * Callback contract for API results and location updates: two result hooks that both receive a
 * request code and an ApiResponseData, plus a location change hook.
 */
package tms.tw.governmentcase.TainanBus;

import android.location.Location;

public interface ApiConnectInterFace {

	void ApiConnectFinish(int requestCode, ApiResponseData response);

	void ApiConnectMain(int requestCode, ApiResponseData response);

	void onLocationChanged(Location location);
}
