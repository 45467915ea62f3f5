/*
 * Sets up process-wide services at startup: an image loader with memory and disk caching, the map
 * SDK and its BMapManager, the app context and the logging flag. It keeps static references to
 * itself, the context and a cached device list. The static getters depend on onCreate having run
 * first. The device list is held in memory and also stored as a string in AppConfig.
 */
package com.fw.gps.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.baidu.lbsapi.BMapManager;
import com.baidu.lbsapi.MKGeneralListener;
import com.baidu.mapapi.SDKInitializer;
import com.fw.gps.hldw2.gpshome.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Application extends android.app.Application {

	private static Context appContext;
	public boolean debug = true;
	public BMapManager mapManager = null;
	static private Application instance;
	private static JSONArray deviceArray;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		//Initialize UIL
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.icon)
		.showImageOnFail(R.drawable.icon)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.build();
		
		// The disk cache is capped at 50 * 1024 * 1024 = 52,428,800 bytes and at 100 files.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
		.defaultDisplayImageOptions(options)
		.diskCacheSize(50 * 1024 * 1024)
		.diskCacheFileCount(100)
		.writeDebugLogs()
		.build();
		ImageLoader.getInstance().init(config);
		
		//百度地图
		SDKInitializer.initialize(getApplicationContext());
		
		initEngineManager(this);
		appContext = getApplicationContext();
		// Logging is enabled only when the app is built debuggable.
		AppConfig.getInstance(appContext).loggingEnabled = isDebuggable(appContext);
		
	}
	
	/**
	 * An existing mapManager is reused, but init runs on every call. A false result only shows a
	 * toast.
	 */
	public void initEngineManager(Context context) {
		if (mapManager == null) {
			mapManager = new BMapManager(context);
		}

		if (!mapManager.init(new MapPermissionListener())) {
			Toast.makeText(getApplicationContext(), "BMapManager  初始化错误!", Toast.LENGTH_LONG).show();
		}
		Log.d("gpsdev", "initEngineManager");
	}
	
	static class MapPermissionListener implements MKGeneralListener {
		/**
		 * 授权失败
		 */
		@Override
		public void onGetPermissionState(int iError) {
			// Any nonzero code means the map key check failed. It reaches the context through the
			// static instance set in onCreate.
			if (iError != 0) { //key 验证失败
				Toast.makeText(instance.getApplicationContext(),
						"请在AndoridManifest.xml中输入正确的授权Key,并检查您的网络连接是否正常！error: "+iError, Toast.LENGTH_LONG).show();
			}
		}
	}

	public static Context getAppContext() {
		return appContext;
	}

	/**
	 * Loaded lazily from the stored string's "arr" key. If parsing fails the method returns null
	 * and tries again on the next call.
	 */
	public static JSONArray getDeviceArray() {
		if (deviceArray == null) {
			try {
				deviceArray = new JSONObject(AppConfig.getInstance(instance).getDeviceListArray()).getJSONArray("arr");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return deviceArray;
	}

	/**
	 * getDeviceArray reloads from the stored string's "arr" key, so deviceListObj should hold the
	 * same array there.
	 */
	public void saveDeviceArray(JSONArray deviceArray, String deviceListObj) {
		Application.deviceArray = deviceArray;
		AppConfig.getInstance(instance).setDeviceListArray(deviceListObj);
	}

	public static boolean isDebuggable(Context context) {
		boolean debuggable = false;

		try {
			// Tests the FLAG_DEBUGGABLE bit. Any exception leaves the result false.
			debuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		} catch (Exception e) {
			/* debuggable variable will remain false */
		}

		return debuggable;
	}

}
