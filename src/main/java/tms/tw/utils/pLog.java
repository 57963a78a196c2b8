/*
 * Thin wrappers over android.util.Log, one per level, each writing only when the caller passes
 * true; pLib forwards its logging here with either an explicit flag or its global debug flag.
 */
package tms.tw.utils;

import android.util.Log;

public class pLog {


	public static void e(boolean isDebugMode, String TAG, String msg){
		if(isDebugMode){
			Log.e(TAG, msg);
		}
	}

	public static void i(boolean isDebugMode, String TAG, String msg){
		if(isDebugMode){
			Log.i(TAG, msg);
		}
	}

	public static void v(boolean isDebugMode, String TAG, String msg){
		if(isDebugMode){
			Log.v(TAG, msg);
		}
	}

	public static void d(boolean isDebugMode, String TAG, String msg){
		if(isDebugMode){
			Log.d(TAG, msg);
		}
	}

	public static void w(boolean isDebugMode, String TAG, String msg){
		if(isDebugMode){
			Log.w(TAG, msg);
		}
	}


}
