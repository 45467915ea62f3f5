package com.fw.gps.hldw2.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.fw.gps.hldw2.gpshome.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.WebServiceTask;
import com.fw.gps.util.WebServiceTask.OnResultListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands the route from the phone to the selected device to the Baidu Map app, then finishes.
 */
public class Navigation extends Activity implements OnResultListener, BDLocationListener
{
	private LocationClient locationClient;
	private LatLng myLatLng;
	private LatLng carLatLng;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		locationClient = new LocationClient(getApplicationContext());
		locationClient.registerLocationListener(this);
		LocationClientOption locationOption = new LocationClientOption();
		locationOption.setOpenGps(true);
		// bd09ll puts the phone in Baidu coordinates, matching the "Baidu" map type asked for the
		// device position.
		locationOption.setCoorType("bd09ll");
		// Fixes keep arriving every 1000 ms until the client is stopped.
		locationOption.setScanSpan(1000);
		locationClient.setLocOption(locationOption);
		locationClient.start();

		WebServiceTask task = new WebServiceTask(this, 0, true, "GetTracking");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
		params.put("Model", 0);
		params.put("TimeZones", AppConfig.getInstance(this).getTimeZone());
		params.put("MapType", "Baidu");
		params.put("Language", getResources().getConfiguration().locale.getLanguage());
		task.addListener(this);
		task.call(params);
	}

	@Override
	protected void onDestroy() {
		locationClient.stop();
		super.onDestroy();
	}

	@Override
	public void onReceiveLocation(BDLocation loc) {
		// A null fix is skipped; the next scan will deliver another.
		if (loc == null) {
			return;
		}
		myLatLng = new LatLng(loc.getLatitude(), loc.getLongitude());
		navigate();
	}

	@Override
	public void onResult(String methodName, int id, String result) {
		try {
			JSONObject json = new JSONObject(result);
			int state = json.getInt("state");
			if (state == 0) {
				carLatLng = new LatLng(json.getDouble("lat"), json.getDouble("lng"));
				// The fix and this reply can arrive in either order, and navigate acts only once
				// both are set.
				navigate();
				return;
			}
			Toast.makeText(this, state == 2002 ? R.string.no_result : R.string.getdataerror, 3000).show();
			finish();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Once both ends are known, sends DeviceTracking's Baidu Map direction intent, or its toast.
	 */
	private void navigate() {
		if (myLatLng == null || carLatLng == null) {
			return;
		}
		// Stopped before launching, so a later fix cannot start a second route.
		locationClient.stop();
		try {
			Intent intent = Intent.getIntent("intent://map/direction?origin=latlng:"
					+ myLatLng.latitude + "," + myLatLng.longitude
					+ "|name:我的位置&destination=latlng:" + carLatLng.latitude
					+ "," + carLatLng.longitude + "|name:"
					+ AppConfig.getInstance(this).getSelectedDeviceName()
					+ "&mode=driving&src=Fw|GPS#Intent;"
					+ "scheme=bdapp;package=com.baidu.BaiduMap;end");
			// This throws NameNotFoundException when the Baidu Map app is absent, so the route is
			// never started without it.
			getPackageManager().getPackageInfo("com.baidu.BaiduMap", 0);
			startActivity(intent);
		} catch (PackageManager.NameNotFoundException e) {
			Toast.makeText(this, R.string.navi_no_baidumap, 3000).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Once both ends are known, the screen closes whether or not the route was started.
		finish();
	}
}
