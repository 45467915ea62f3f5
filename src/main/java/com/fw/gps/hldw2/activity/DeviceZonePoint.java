/*
 * An Android screen for creating or editing a circular geofence on a Baidu map. The fence centre
 * is always the middle of the visible map, and a ring drawn over the map shows the radius chosen
 * on the seek bar. On start it asks the web service for the selected device's latest position and
 * places a device marker when that result arrives. Meanwhile the Baidu location client reports the
 * phone's own position. When save is pressed, the name, centre and radius go to the server, and
 * the screen closes with result 1 if the server reports success.
 */
package com.fw.gps.hldw2.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.fw.gps.hldw2.gpshome.R;
import com.fw.gps.model.Position;
import com.fw.gps.model.RingView;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.DeviceIcons;
import com.fw.gps.util.WebServiceTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceZonePoint extends Activity implements WebServiceTask.OnResultListener {
	/**
	 * Set in onResume and cleared in onPause. A location fix that arrives while this is false
	 * stops the location client instead of moving the map.
	 */
	private boolean resumed;
	private ImageButton backButton;
	private Button saveButton;
	private EditText nameEdit;
	private SeekBar radiusSeekBar;
	private TextView radiusText;
	/**
	 * Initial centre taken from the intent when editing. If either coordinate stays 0, onCreate
	 * shows the default view instead of centring here.
	 */
	private double initLat;
	private double initLng;
	/**
	 * Sent as GeofenceID on save. It stays 0 for a new zone and holds the intent's id when
	 * editing.
	 */
	private int geofenceId;
	// 百度地图
	private MapView mapView = null;
	private BaiduMap baiduMap;
	// 百度地图定位
	LocationClient locationClient;
	public LocationReceiver locationListener = new LocationReceiver();
	/**
	 * True until the first location fix has been handled. In mode 0 that first fix fits the map
	 * around both positions.
	 */
	boolean firstFix = true;
	/**
	 * True until the first device result has been handled. In mode 0 that first result fits the
	 * map around both positions.
	 */
	boolean fitPending = true;
	// 标记，0：同时显示自己位置和设备位置，1：显示自己，2：显示设备
	private int locationMode = 0;
	/**
	 * Device state parsed from the GetTracking reply. It is only built when the reply's state is
	 * 0.
	 */
	private Position deviceInfo;
	private LatLng myLatLng;
	private LatLng deviceLatLng;
	private ImageView markerView;
	/**
	 * Runs after each tracking result to place or move the device marker and adjust the camera for
	 * the current locationMode.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				Drawable icon;
				// The marker icon comes from the course string (kept in time) and the status code
				// (kept in count). parseInt throws if the course is not an integer, and the catch
				// below handles that.
				deviceLatLng = new LatLng(deviceInfo.latitude, deviceInfo.longitude);
				icon = getResources().getDrawable(
						DeviceIcons.getIconResId(Integer.parseInt(deviceInfo.time), deviceInfo.count));
				MapViewLayoutParams.Builder deviceParamsBuilder = new MapViewLayoutParams.Builder();
				deviceParamsBuilder.position(deviceLatLng);
				deviceParamsBuilder.align(4, 32);
				deviceParamsBuilder.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
				// The marker view is created once and added to the map, and later results only
				// move it and swap its icon.
				if (markerView == null) {
					markerView = new ImageView(DeviceZonePoint.this);
					markerView.setImageDrawable(icon);
					mapView.addView(markerView, deviceParamsBuilder.build());
				} else {
					markerView.setImageDrawable(icon);
					mapView.updateViewLayout(markerView, deviceParamsBuilder.build());
				}
				// Mode 2 keeps the camera centred on the device. Mode 0 fits both points only for
				// the first result, since fitPending is cleared right after.
				if (locationMode == 2) {
					MapStatus.Builder builder = new MapStatus.Builder();
					builder.target(deviceLatLng);
					baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
				} else {
					if (locationMode == 0 && fitPending) {
						fitMapToDevices();
					}
				}
				fitPending = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	private TextView title;
	private RingView ringView;
	private RelativeLayout mapContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicezonepoint);
		title = (TextView) findViewById(R.id.textView_Title);
		nameEdit = (EditText) findViewById(R.id.editText_name);
		Intent intent = getIntent();
		// A new zone keeps id 0. The "New" extra defaults to true, so lat, lng, id and name are
		// read only when it is explicitly false.
		geofenceId = 0;
		if (!intent.getBooleanExtra("New", true)) {
			if (intent.getStringExtra("lat") != null && intent.getStringExtra("lat").length() > 0) {
				initLat = Double.parseDouble(intent.getStringExtra("lat"));
			}
			if (intent.getStringExtra("lng") != null && intent.getStringExtra("lng").length() > 0) {
				initLng = Double.parseDouble(intent.getStringExtra("lng"));
			}
			geofenceId = intent.getIntExtra("id", 0);
			nameEdit.setText(intent.getStringExtra("name"));
			title.setText(getResources().getString(R.string.editelEctronic));
		} else {
			title.setText(getResources().getString(R.string.addElectronic));
		}
		radiusText = (TextView) findViewById(R.id.textView_radius);
		radiusSeekBar = (SeekBar) findViewById(R.id.seekBar_Radius);
		if (intent.getStringExtra("radius") != null && intent.getStringExtra("radius").length() > 0) {
			// The seek bar holds radius / 100 − 1, the inverse of the save formula. A radius of
			// "500" gives progress 4, and saving gives back (4 + 1) × 100 = 500.
			radiusSeekBar.setProgress((int) (Double.parseDouble(intent.getStringExtra("radius")) / 100 - 1));
		}
		backButton = (ImageButton) findViewById(R.id.button_back);
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Result 0 tells the caller nothing was saved. Result 1 is set only in onResult
				// after a successful save.
				setResult(0);
				finish();
			}
		});
		saveButton = (Button) findViewById(R.id.button_save);
		saveButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A name that is blank after trimming stops the save before anything is sent.
				if (nameEdit.getText().toString().trim() == null
						|| nameEdit.getText().toString().trim().length() == 0) {
					Toast.makeText(DeviceZonePoint.this, R.string.name_empty,
							3000).show();
					return;
				}
				double lat;
				double lng;
				double radius;
				// The centre is the midpoint of the visible bounds, which is where the ring is
				// drawn. Bounds can be missing before the map has laid out, so each read is
				// guarded.
				try {
					lat = (baiduMap
							.getMapStatus().bound.northeast.latitude + baiduMap
							.getMapStatus().bound.southwest.latitude) / 2.0;
				} catch (Exception es) {
					Toast.makeText(DeviceZonePoint.this, R.string.point_error,
							3000).show();
					return;
				}
				try {
					lng = (baiduMap.getMapStatus().bound.northeast.longitude + baiduMap
							.getMapStatus().bound.southwest.longitude) / 2.0;
				} catch (Exception es) {
					Toast.makeText(DeviceZonePoint.this, R.string.point_error,
							3000).show();
					return;
				}
				try {
					// Progress 0 maps to 100 m, so the smallest radius is 100 m, with 100 m steps
					// up to the bar's maximum.
					radius = (radiusSeekBar.getProgress() + 1) * 100;
					if (radius < 100) {
						Toast.makeText(DeviceZonePoint.this,
								R.string.radius_error_100, 3000).show();
						return;
					}
				} catch (Exception es) {
					Toast.makeText(DeviceZonePoint.this, R.string.radius_error,
							3000).show();
					return;
				}
				WebServiceTask task = new WebServiceTask(
						DeviceZonePoint.this,
						0, true, "SaveGeofence");
				HashMap<String, Object> params = new HashMap<String, Object>();
				// Login type 0 sends the stored user id. Any other login type sends -1.
				if (AppConfig.getInstance(DeviceZonePoint.this).getLoginType() == 0) {
					params.put("UserID",
							AppConfig.getInstance(DeviceZonePoint.this)
									.getUserId());
				} else {
					params.put("UserID", -1);
				}
				params.put("DeviceID",
						AppConfig.getInstance(DeviceZonePoint.this)
								.getSelectedDevice());
				params.put("GeofenceName", nameEdit.getText().toString().trim());
				params.put("Lat", String.valueOf(lat));
				params.put("Lng", String.valueOf(lng));
				params.put("Radius", String.valueOf(radius));
				// Passing 0 versus an existing id is what separates creating a zone from updating
				// one in this request.
				params.put("GeofenceID", geofenceId);
				params.put("MapType", "Baidu");
				task.addListener(DeviceZonePoint.this);
				task.call(params);
			}
		});
		mapView = (MapView) findViewById(R.id.bmapsView);
		baiduMap = mapView.getMap();
		mapView.showScaleControl(true);
		mapView.showZoomControls(false);
		// The ring is added over the map, centred in the container. updateRadiusRing later sets
		// its size and margins.
		ringView = new RingView(this);
		mapContainer = (RelativeLayout) findViewById(R.id.relativeLayout_map);
		RelativeLayout.LayoutParams ringLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ringLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		ringLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL,
				RelativeLayout.TRUE);
		mapContainer.addView(ringView, ringLayoutParams);
		// 定位服务，并跳转到当前位置
		locationClient = new LocationClient(getApplicationContext());
		locationClient.registerLocationListener(locationListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Asks for a location fix every 10 seconds. The client is only started in onResume.
		option.setScanSpan(1000 * 10);
		locationClient.setLocOption(option);
		// 开启定位
		baiduMap.setMyLocationEnabled(true);
		// With no initial centre, the map opens on a fixed point at zoom 5. When editing, it opens
		// on the saved centre at zoom 15, and both flags are cleared so later fixes and device
		// results do not move the camera away from the zone.
		if (initLat == 0 || initLng == 0) {
			LatLng latLng = new LatLng(35.9150, 112.40350);
			MapStatus.Builder scaleBuilder = new MapStatus.Builder();
			scaleBuilder.target(latLng).zoom(5.0f);
			baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(scaleBuilder.build()));
		} else {
			firstFix = false;
			fitPending = false;
			LatLng latLng = new LatLng(initLat, initLng);
			MapStatus.Builder scaleBuilder = new MapStatus.Builder();
			scaleBuilder.target(latLng).zoom(15.0f);
			baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(scaleBuilder.build()));
		}
		findViewById(R.id.button_zoomin).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Each press changes the zoom by one level. The button is disabled at the map's
				// maximum, and the other button is re-enabled so the user can zoom back.
				baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(
						baiduMap.getMapStatus().zoom + 1));
				if (baiduMap.getMapStatus().zoom >= baiduMap
						.getMaxZoomLevel()) {
					DeviceZonePoint.this.findViewById(R.id.button_zoomin)
							.setEnabled(false);
				}
				DeviceZonePoint.this.findViewById(R.id.button_zoomout)
						.setEnabled(true);
			}
		});
		findViewById(R.id.button_zoomout).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(
						baiduMap.getMapStatus().zoom - 1));
				if (baiduMap.getMapStatus().zoom <= baiduMap
						.getMinZoomLevel()) {
					DeviceZonePoint.this.findViewById(R.id.button_zoomout)
							.setEnabled(false);
				}
				DeviceZonePoint.this.findViewById(R.id.button_zoomin)
						.setEnabled(true);
			}
		});
		findViewById(R.id.button_increase).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (radiusSeekBar.getProgress() < radiusSeekBar.getMax()) {
					radiusSeekBar.setProgress(radiusSeekBar.getProgress() + 1);
					updateRadiusRing();
				}
			}
		});
		findViewById(R.id.button_reduce).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (radiusSeekBar.getProgress() > 0) {
					radiusSeekBar.setProgress(radiusSeekBar.getProgress() - 1);
					updateRadiusRing();
				}
			}
		});
		findViewById(R.id.btn_watchlocat).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (deviceLatLng != null) {
					MapStatus.Builder builder = new MapStatus.Builder();
					builder.target(deviceLatLng).zoom(15.0f);
					baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
				}
			}
		});
		findViewById(R.id.btn_mlocat).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (myLatLng != null) {
					MapStatus.Builder builder = new MapStatus.Builder();
					builder.target(myLatLng).zoom(15.0f);
					baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
				}
			}
		});
		// The ring's pixel size depends on the zoom, so a zoom change redraws it. When a gesture
		// ends in mode 1 or 2, the map snaps back to the tracked point if its centre has moved.
		baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
			public void onMapStatusChangeStart(MapStatus status) {
			}

			public void onMapStatusChangeStart(MapStatus status, int reason) {
			}

			public void onMapStatusChange(MapStatus status) {
				// Redraw the ring only when the zoom level changed
				if (lastZoom != baiduMap.getMapStatus().zoom) {
					updateRadiusRing();
				}
			}

			public void onMapStatusChangeFinish(MapStatus mapStatus) {
				// The centre is recomputed from the final bounds and compared to the tracked point
				// by exact double equality, so any drift triggers a recentre.
				LatLng current = new LatLng(
						(mapStatus.bound.northeast.latitude + mapStatus.bound.southwest.latitude) / (double) 2,
						(mapStatus.bound.northeast.longitude + mapStatus.bound.southwest.longitude) / (double) 2);
				if (locationMode == 1) {
					if (myLatLng != null
							&& (current.latitude != myLatLng.latitude || current.longitude != myLatLng.longitude)) {
						MapStatus.Builder builder = new MapStatus.Builder();
						builder.target(myLatLng);
						baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
					}
				} else {
					if (locationMode == 2) {
						if (deviceLatLng != null
								&& (current.latitude != deviceLatLng.latitude || current.longitude != deviceLatLng.longitude)) {
							MapStatus.Builder builder = new MapStatus.Builder();
							builder.target(deviceLatLng);
							baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
						}
					}
				}
			}
		});
		radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			// Covers the +/- buttons too, since their setProgress calls trigger this, as well as
			// drags.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateRadiusRing();
			}
		});
		// The ring is sized once the map has real bounds and the container has its width.
		baiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
			public void onMapLoaded() {
				updateRadiusRing();
			}
		});
		// Sent from onCreate, so the marker appears as soon as the reply arrives, without waiting
		// for a location fix.
		requestTracking();
	}

	/**
	 * Receives fixes from the location client, updates the blue my-location dot and myLatLng, and
	 * moves the camera according to locationMode.
	 */
	public class LocationReceiver implements BDLocationListener {
		public void onReceiveLocation(BDLocation bdLocation) {
			if (bdLocation == null) {
				return;
			}
			MyLocationData locData = new MyLocationData.Builder().accuracy(
					bdLocation.getRadius()).direction(100).latitude(
					bdLocation.getLatitude()).longitude(
					bdLocation.getLongitude()).build();
			baiduMap.setMyLocationData(locData);
			myLatLng = new LatLng(bdLocation.getLatitude(),
					bdLocation.getLongitude());
			// Fixes can still arrive after onPause, and the client is stopped again if one does.
			if (resumed) {
				if (locationMode == 1) {
					MapStatus.Builder builder = new MapStatus.Builder();
					builder.target(myLatLng);
					baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
				} else {
					if (locationMode == 0 && firstFix) {
						fitMapToDevices();
					}
				}
			} else {
				if (locationClient != null) {
					locationClient.stop();
				}
			}
			// Cleared after any non-null fix, resumed or not, so only the first fix can trigger
			// the fit.
			firstFix = false;
		}
	}

	/**
	 * Frames whichever of the phone and device positions are known. With both known, the map zooms
	 * to show both.
	 */
	private void fitMapToDevices() {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		if (myLatLng != null) {
			builder.include(myLatLng);
		}
		if (deviceLatLng != null) {
			builder.include(deviceLatLng);
		}
		baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()));
	}

	/**
	 * Zoom at the last ring redraw. onMapStatusChange compares against it so that panning alone
	 * does not redraw.
	 */
	private float lastZoom;

	/**
	 * Refreshes the radius label and sizes the ring from the current zoom and container width. It
	 * needs the map bounds and a laid-out container.
	 */
	private void updateRadiusRing() {
		lastZoom = baiduMap.getMapStatus().zoom;
		int radius = (radiusSeekBar.getProgress() + 1) * 100;
		radiusText.setText(getResources().getString(R.string.radius) + " "
				+ radius + " m");
		// Both points share the north-east latitude, so this is the east–west distance along the
		// top edge of the view in metres.
		double dis = calculateDistance(
				baiduMap.getMapStatus().bound.northeast.latitude,
				baiduMap.getMapStatus().bound.northeast.longitude,
				baiduMap.getMapStatus().bound.northeast.latitude,
				baiduMap.getMapStatus().bound.southwest.longitude);
		// The ring is sized from the horizontal ground distance across the top edge of the visible
		// map. For example, with 2000 m across a 1000 px wide container and a 300 m radius, disPx
		// is 300 / 2000 * 1000 = 150 px. It is stored as the radius and the view is laid out at
		// twice this value.
		double disPx = (radius / dis) * mapContainer.getWidth();
		ringView.radius = disPx;
		RelativeLayout.LayoutParams ringLayoutParams = (RelativeLayout.LayoutParams) ringView
				.getLayoutParams();
		// disPx is cast to int before doubling. For example, 150.7 px gives a 300 px square.
		ringLayoutParams.width = (int) disPx * 2;
		ringLayoutParams.height = (int) disPx * 2;
		// Equal margins on each side keep the square centred in the container, which matches the
		// point that save uses.
		ringLayoutParams.setMargins(
				(mapContainer.getWidth() - ringLayoutParams.width) / 2,
				(mapContainer.getHeight() - ringLayoutParams.height) / 2,
				(mapContainer.getWidth() - ringLayoutParams.width) / 2,
				(mapContainer.getHeight() - ringLayoutParams.height) / 2);
	}

	/**
	 * Great-circle distance in metres by the haversine formula, using 6378137 m as the Earth's
	 * radius. Inputs are in degrees.
	 */
	public static double calculateDistance(double lat1, double lon1,
			double lat2, double lon2) {
		final int RADIUS_EARTH = 6378137;
		lat1 = lat1 * Math.PI / 180;
		lat2 = lat2 * Math.PI / 180;
		// a is the sine of half the latitude difference and b is the sine of half the longitude
		// difference, both in radians.
		double a = Math.sin((lat1 - lat2) / 2);
		double b = Math.sin((lon1 - lon2) * Math.PI / 180 / 2);
		// For two points on the equator 0.01° apart, b ≈ 8.727e-5 and a = 0. That gives 2 ×
		// 6378137 × asin(8.727e-5) ≈ 1113 m.
		return (2 * RADIUS_EARTH * Math.asin(Math.sqrt(a * a + Math.cos(lat1)
				* Math.cos(lat2) * b * b)));
	}

	/**
	 * Asks the server for the selected device's latest position. The reply comes back to onResult
	 * as category 1.
	 */
	private void requestTracking() {
		WebServiceTask trackingTask = new WebServiceTask(DeviceZonePoint.this,
				1, false, "GetTracking");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppConfig.getInstance(DeviceZonePoint.this)
				.getSelectedDevice());
		params.put("Model", 0);
		params.put("TimeZones", AppConfig.getInstance(DeviceZonePoint.this)
				.getTimeZone());
		params.put("MapType", "Baidu");
		params.put("Language", getResources().getConfiguration().locale
				.getLanguage());
		trackingTask.addListener(DeviceZonePoint.this);
		// Unlike the save task, this one is created with false and called through
		// callWithDirectResult.
		trackingTask.callWithDirectResult(params);
	}

	@Override
	protected void onDestroy() {
		mapView.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The flag is cleared first so that a late fix stops the client instead of moving the map.
		resumed = false;
		mapView.onPause();
		if (locationClient != null) {
			locationClient.stop();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// The MapView and location client are resumed along with the activity, and the receiver
		// acts on fixes again.
		resumed = true;
		mapView.onResume();
		if (locationClient != null) {
			locationClient.start();
		}
		super.onResume();
	}

	@Override
	public void onResult(String type, int category, String result) {
		// Category 0 is the SaveGeofence reply, a number that counts as success when it is above
		// 0. Category 1 is the GetTracking JSON.
		if (category == 0) {
			// parseInt throws on a non-numeric reply, and nothing here catches that.
			if (Integer.parseInt(result) > 0) {
				Toast.makeText(this, R.string.saveSucess, 3000).show();
				setResult(1);
				finish();
			} else {
				Toast.makeText(this, R.string.savefailed, 3000).show();
			}
		} else if (category == 1) {
			try {
				JSONObject root = new JSONObject(result);
				int state = root.getInt("state");
				// Only state 0 fills deviceInfo. The server's course goes into time and its speed
				// into altitude, so the handler reads the course from time.
				if (state == 0) {
					deviceInfo = new Position();
					deviceInfo.id = AppConfig.getInstance(this)
							.getSelectedDevice();
					deviceInfo.name = AppConfig.getInstance(this)
							.getSelectedDeviceName();
					deviceInfo.remark = root.getString("positionTime");
					deviceInfo.longitude = Double.parseDouble(root
							.getString("lng"));
					deviceInfo.latitude = Double.parseDouble(root
							.getString("lat"));
					deviceInfo.time = root.getString("course");
					deviceInfo.altitude = Double.parseDouble(root
							.getString("speed"));
					// isStop equal to 1 sets online to true. Any other value sets it to false.
					deviceInfo.online = root.getInt("isStop") == 1 ? true
							: false;
					deviceInfo.description = "";
					// 数据格式是：状态码-状态描述
					if (root.getString("status").indexOf("-") >= 0) {
						// A status of "12-text" gives count 12 and description "text". A plain
						// number goes straight to count.
						String[] arr = root.getString("status").split("-");
						deviceInfo.count = Integer.parseInt(arr[0]);
						if (arr.length > 1) {
							deviceInfo.description = arr[1];
						}
					} else {
						deviceInfo.count = root.getInt("status");
					}
				}
				// The message is sent even when state is not 0. The handler then works with
				// whatever deviceInfo holds, and a failure there is caught.
				uiHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On a press outside the focused text field, the soft keyboard is hidden before the event
		// is dispatched as usual.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isTouchOutsideEditText(v, ev)) {
				InputMethodManager imm =
						(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}
		// Every other action goes straight to the window's view tree, and onTouchEvent gets the
		// event if no view consumed it.
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}

	/**
	 * Returns true only when the focused view is an EditText and the touch falls outside its
	 * on-screen rectangle. A null or non-EditText view returns false.
	 */
	public boolean isTouchOutsideEditText(View view,
			MotionEvent event) {
		if (view != null && (view instanceof EditText)) {
			int[] location = {
				0,
				0
			};
			view.getLocationInWindow(location);
			int left = location[0], top = location[1], bottom = top + view.getHeight(), right =
					left + view.getWidth();
			// The comparisons are strict, so a touch exactly on the field's edge counts as
			// outside.
			if (event.getX() > left && event.getX() < right && event.getY() > top
					&& event.getY() < bottom) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}
}
