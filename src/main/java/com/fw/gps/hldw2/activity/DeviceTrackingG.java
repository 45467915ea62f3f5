/*
 * Shows one tracked device on a Google map beside the phone's own position, polling a web service
 * for the device's latest fix and redrawing a marker, info text, route line and distance label.
 * While the activity is resumed, a background thread sends countdownHandler a tick every second;
 * when the countdown reaches zero, requestTracking calls the service. onResult parses the reply
 * into deviceState, then mapUpdateHandler redraws the marker and positionHandler starts a reverse
 * geocode whose address comes back through addressHandler. Phone fixes arrive through
 * onMyLocationChange, which shares myLocation, deviceLocation, displayLocation and locationType
 * with the marker code to decide which point the marker sits on. A left drawer and buttons open
 * the app's other screens, send a command for some device models, and handle logout and exit.
 */
package com.fw.gps.hldw2.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.fw.gps.hldw2.gpshome.R;
import com.fw.gps.hldw2.service.Alert;
import com.fw.gps.model.Position;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.Application;
import com.fw.gps.util.DeviceIcons;
import com.fw.gps.util.WebServiceTask;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceTrackingG extends Activity implements View.OnClickListener,
		WebServiceTask.OnResultListener, GoogleMap.OnMyLocationChangeListener {

	private DrawerLayout drawerLayout;
	private RelativeLayout leftDrawer;
	private View drawerView;
	/**
	 * drawerOpen follows the left drawer only, while drawerClosed follows any drawer; both are set
	 * by onClick and by DrawerStateListener.
	 */
	private boolean drawerOpen = false, drawerClosed = true;
	private TextView titleText;
	private TextView addressText;
	private TextView timeoutText;
	ImageButton refreshButton;

	private GoogleMap map;
	private Marker deviceMarker;
	private View markerView;

	/**
	 * Reloaded from AppConfig in each onResume, so choosing another device elsewhere takes effect
	 * when this screen returns.
	 */
	private int deviceId = 0;
	private Position deviceState;
	/**
	 * Ticks arrive once a second, so countdown counts seconds left until the next tracking
	 * request; it is reset to refreshInterval after each request.
	 */
	private int refreshInterval = 10, countdown = 10;

	/**
	 * myLocation is the phone's fix from the map layer and deviceLocation the device's latest fix;
	 * displayLocation is whichever of the two the marker is drawn at.
	 */
	private LatLng myLocation, displayLocation, deviceLocation;
	/**
	 * Lets mapUpdateHandler fit the camera around both points once, on the first marker draw, and
	 * leave later pans to the user.
	 */
	boolean firstFit = true;

	private Thread pollThread = null;
	private Polyline routeLine;

	int deviceModel, locationType;
	/**
	 * Only compared against 500 and 200 in the marker, route and location-change code. With its
	 * initial 1000, locationType 0, 1 and 2 all put the marker on the device; any other
	 * locationType puts it on the phone.
	 */
	double distanceThreshold = 1000;

	private int permissionRequestCode = 1;

	/**
	 * Runs on the thread that built the activity, so requestTracking and the label update happen
	 * there even though the ticks come from pollThread.
	 */
	private Handler countdownHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				countdown--;
				if (countdown <= 0) {
					requestTracking();
					countdown = refreshInterval;
				}
				timeoutText.setText(getResources()
						.getString(R.string.refresh_timeout)
						.replace("#n", String.valueOf(countdown)));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Makes reverseGeocode show the "loading" text only for the first changed position after
	 * creation or after a manual refresh, not on every poll.
	 */
	private boolean showLoading = true;

	private Handler addressHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				addressText.setText(AppConfig.getInstance(DeviceTrackingG.this)
						.getSelectedDeviceName()
						+ ":"
						+ msg.obj);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Starts a reverse geocode of deviceState's current coordinates; it is queued right after
	 * mapUpdateHandler by onResult.
	 */
	private Handler positionHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				reverseGeocode(deviceState.latitude, deviceState.longitude);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Passed to WebServiceTask by requestTracking and cleared there, so only the first request
	 * after creation or after a manual refresh passes true.
	 */
	private boolean loadPending = true;
	/**
	 * lastLat and lastLng start at 0.0, so a first device fix at exactly 0,0 is not geocoded.
	 */
	private double lastLng;
	private double lastLat;

	private Handler mapUpdateHandler = new Handler() {
		// Kept as a handler field between messages; it is replaced on every redraw.
		Bitmap markerBitmap = null;

		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				// A new LatLng object is made on each redraw; onMyLocationChange compares
				// displayLocation to it by reference.
				deviceLocation = new LatLng(deviceState.latitude,
						deviceState.longitude);
				updateDistance();
				// Chooses where the marker sits: the device when the condition holds, otherwise
				// the phone. With distanceThreshold at 1000, levels 0, 1 and 2 all choose the
				// device.
				if ((locationType == 0 && distanceThreshold > 500)
						|| locationType == 1
						|| (locationType == 2 && distanceThreshold > 200)) {
					displayLocation = deviceLocation;
				} else {
					displayLocation = myLocation;
				}
				drawRoute();

				// The icon depends on the course, held in time, and on the status code, held in
				// count.
				Drawable drawable = getResources().getDrawable(
						DeviceIcons.getIconResId(Integer.parseInt(deviceState.time),
								deviceState.count));
				// A fresh marker view is inflated for each message, filled with the icon and
				// device name, and rendered to a bitmap further down.
				markerView = getLayoutInflater().inflate(R.layout.map_item_g,
						null);
				TextView textView = (TextView) markerView
						.findViewById(R.id.textView_map_item);
				ImageView imageView = (ImageView) markerView
						.findViewById(R.id.imageView_map_item);
				imageView.setImageDrawable(drawable);
				textView.setText(deviceState.name);

				String stateString = "";
				// Status codes 0 to 4 map to a label followed by the status suffix; any other code
				// leaves stateString empty.
				switch (deviceState.count) {
				case 0:
					stateString = getResources().getString(R.string.notenabled)
							+ " " + deviceState.description;
					break;
				case 1:
					stateString = getResources().getString(R.string.movement)
							+ " " + deviceState.description;
					break;
				case 2:
					stateString = getResources()
							.getString(R.string.stationary)
							+ " "
							+ deviceState.description;
					break;
				case 3:
					stateString = getResources().getString(R.string.offline)
							+ " " + deviceState.description;
					break;
				case 4:
					stateString = getResources().getString(R.string.arrears)
							+ " " + deviceState.description;
					break;
				}

				// Speed comes from deviceState.altitude and course from deviceState.time, as
				// onResult stores them; the course text is a string resource picked by
				// DeviceIcons.
				String description = getString(R.string.state) + stateString
						+ "\n"
						+ getString(R.string.speed)
						+ ":"
						+ deviceState.altitude
						+ "Km/h\t\t\t"
						+ getString(R.string.course)
						+ ":"
						+ getString(DeviceIcons.getCourseResId(Integer
								.parseInt(deviceState.time)))
						+ "\n";

				String typeName = "GPS";
				// level is the reply's isGPS value: 0 is LBS, 1 is GPS, 2 is WIFI, and any other
				// value keeps the "GPS" default.
				switch (deviceState.level) {
				case 0:
					typeName = "LBS";
					break;
				case 1:
					typeName = "GPS";
					break;
				case 2:
					typeName = "WIFI";
					break;
				}
				description += getString(R.string.location_type) + typeName;
				// online is true when the reply's isStop was 1; only then is the stop time
				// appended.
				if (deviceState.online) {
					// code is the stop time in minutes, split into days, hours and minutes. For
					// example, 1565 gives day 1, restMinutes 125, hour 2 and minute 5. Hours are printed
					// whenever there are days, even if the hour count is 0.
					int day = Integer.parseInt(deviceState.code) / 1440;
					int restMinutes = Integer.parseInt(deviceState.code) - 1440 * day;
					int hour = restMinutes / 60;
					int minute = Integer.parseInt(deviceState.code) - 1440
							* day - 60 * hour;
					description += "\n"
							+ getString(R.string.stopTime)
							+ (day > 0 ? day + getString(R.string.day) : "")
							+ (hour > 0 || day > 0 ? hour
									+ getString(R.string.hour) : "") + minute
							+ getString(R.string.minute);
				}

				description += "\n" + getString(R.string.locationTime)
						+ deviceState.remark;

				// Renders the filled view at its natural size; the result becomes the marker icon.
				markerBitmap = captureView(markerView);

				// The marker is created once and then moved and updated in place, so only one
				// device marker is ever on the map.
				if (deviceMarker != null) {
					deviceMarker.setPosition(displayLocation);
					deviceMarker.setIcon(BitmapDescriptorFactory
							.fromBitmap(markerBitmap));
					deviceMarker.setTitle(description);
					deviceMarker.setVisible(true);
				} else {
					// The horizontal anchor is half the icon's width as a fraction of the whole
					// bitmap, which puts the icon's centre on the point. For example, a 40-pixel
					// icon in a 160-pixel bitmap gives 20 / 160 = 0.125.
					deviceMarker = map.addMarker(new MarkerOptions()
							.position(displayLocation)
							.title(description)
							.icon(BitmapDescriptorFactory.fromBitmap(markerBitmap))
							.anchor((float) ((drawable.getIntrinsicWidth()/2.0) / markerBitmap.getWidth()), 0.5f).infoWindowAnchor((float) ((drawable.getIntrinsicWidth()/2.0) / markerBitmap.getWidth()), 0));
				}
				// fitBounds needs at least one non-null point, because LatLngBounds.Builder.build
				// throws when nothing was included.
				if (firstFit) {
					firstFit = false;
					fitBounds();
				}
				// Opening the info window on each redraw makes MarkerInfoAdapter refill it with
				// the new title text.
				deviceMarker.showInfoWindow();

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	private Handler commandHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				requestCommand();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, as Android requires window features to be requested
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicetrackingg);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		leftDrawer = (RelativeLayout) findViewById(R.id.left_drawer);
		titleText = (TextView) findViewById(R.id.textView_Title);

		drawerView = leftDrawer;
		// set a custom shadow that overlays the main content when the drawer
		// opens
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);

		drawerLayout.setDrawerListener(new DrawerStateListener());
		// Locked closed, so the drawer cannot be swiped open and opens only through btn_left.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		findViewById(R.id.btn_refresh_loc).setOnClickListener(this);

		findViewById(R.id.rl_device_list).setOnClickListener(this);
		findViewById(R.id.rl_monitor).setOnClickListener(this);
		findViewById(R.id.rl_history).setOnClickListener(this);
		findViewById(R.id.rl_fence).setOnClickListener(this);
		findViewById(R.id.rl_mileage_count).setOnClickListener(this);
		findViewById(R.id.rl_tape).setOnClickListener(this);
		findViewById(R.id.rl_msg).setOnClickListener(this);
		findViewById(R.id.rl_alarm).setOnClickListener(this);
		findViewById(R.id.rl_setting).setOnClickListener(this);
		// rl_setting keeps its click handler but is hidden; btn_right opens the same screens.
		findViewById(R.id.rl_setting).setVisibility(View.GONE);
		findViewById(R.id.rl_logout).setOnClickListener(this);
		findViewById(R.id.rl_device_info).setOnClickListener(this);
		findViewById(R.id.rl_pwd).setOnClickListener(this);
		findViewById(R.id.rl_dmsg).setOnClickListener(this);
		findViewById(R.id.rl_health_center).setOnClickListener(this);
		findViewById(R.id.rl_recharge).setOnClickListener(this);

		// Hides recharge when the default locale string contains both "zh" and "cn", for example
		// "zh_CN", which lowercases to "zh_cn".
		if (Locale.getDefault().toString().toLowerCase().contains("zh") && Locale.getDefault().toString().toLowerCase().contains("cn")) {
			findViewById(R.id.rl_recharge).setVisibility(View.GONE);
		}

		refreshButton = (ImageButton) findViewById(R.id.btn_refresh_loc);
		Application application = (Application) getApplication();
		// Stays 0 until the first tracking reply sets it from isGPS.
		locationType = 0;

		addressText = (TextView) findViewById(R.id.textView_address);
		addressText
				.setText(AppConfig.getInstance(this).getSelectedDeviceName()
						+ ":"
						+ getResources().getString(R.string.loading));

		timeoutText = (TextView) findViewById(R.id.textView_timeout);

		// Both locations are still null here, so this only hides the distance bar.
		updateDistance();

		// Centres the map on the marker's current point without changing the zoom; the click does
		// nothing before the first fix.
		findViewById(R.id.btn_watchlocat).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (displayLocation != null) {
							map.moveCamera(CameraUpdateFactory
									.newLatLng(displayLocation));
						}

					}
				});

		findViewById(R.id.btn_mlocat).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (myLocation != null) {
							map.moveCamera(CameraUpdateFactory
									.newLatLng(myLocation));
						}

					}
				});

		((CheckBox) findViewById(R.id.checkBox_maptype))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (((CheckBox) findViewById(R.id.checkBox_maptype))
								.isChecked()) {
							map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
						} else {
							map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
						}

					}
				});

		// Login type 1 hides the device list, monitoring and message entries.
		if (AppConfig.getInstance(this).getLoginType() == 1) {
			findViewById(R.id.rl_device_list).setVisibility(View.GONE);
			findViewById(R.id.rl_monitor).setVisibility(View.GONE);
			findViewById(R.id.rl_msg).setVisibility(View.GONE);
		}

		// The Alert service is stopped again on logout or exit.
		startService(new Intent(DeviceTrackingG.this, Alert.class));
		checkPermissions();
	}

	private void checkPermissions() {
		// Before Android 6.0 permissions are granted at install, so there is nothing to request.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return;
		if ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				|| (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				|| (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
				|| (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
				|| (checkSelfPermission(Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED)) {

			// Six permissions are requested but only five are checked, so CALL_PHONE is asked for
			// only when one of the other five is missing.
			requestPermissions(new String[] {
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.CALL_PHONE,
					Manifest.permission.VIBRATE }, permissionRequestCode);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		if (grantResults.length == 1
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			if (requestCode == permissionRequestCode) {
			}
		}
	}

	private void initMap() {
		// The map is looked up once; later onResume calls reuse it.
		if (map == null) {
			map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map))
					.getMap();
			// Check if we were successful in obtaining the map.
			if (map != null) {
				setupMap();
			}
		}
	}

	private void setupMap() {
		// A custom info window adapter, the phone-location listener, and no built-in my-location
		// button, since btn_mlocat does that job.
		map.setInfoWindowAdapter(new MarkerInfoAdapter());
		map.setOnMyLocationChangeListener(this);
		map.getUiSettings().setMyLocationButtonEnabled(false);
	}

	private void fitBounds() {
		// Frames whichever of the phone and marker points are known, with 50 pixels of padding.
		LatLngBounds.Builder b = new LatLngBounds.Builder();
		if(myLocation != null) {
			b.include(myLocation);
		}
		if(displayLocation != null) {
			b.include(displayLocation);
		}
		map.moveCamera(CameraUpdateFactory.newLatLngBounds(
				b.build(), 50));
	}

	private void updateDistance() {
		// Hides the distance bar until both fixes exist; a phone fix with a coordinate of exactly
		// 0 or -1 is also treated as missing.
		if (deviceLocation == null || myLocation == null
				|| myLocation.latitude == 0 || myLocation.longitude == 0
				|| myLocation.latitude == -1 || myLocation.longitude == -1) {
			findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
		} else {

			double distance = distanceMeters(deviceLocation.latitude,
					deviceLocation.longitude, myLocation.latitude,
					myLocation.longitude);

			// Distances of 3,000 km or more hide the bar.
			if (distance < 3000000) {
				if (distance < 1000) {
					// Here distance is the measured distance, not distanceThreshold, so a close device
					// can show as "nearby".
					if ((locationType == 0 && distance > 500)
							|| locationType == 1
							|| (locationType == 2 && distance > 200)) {
						findViewById(R.id.linearLayout_distance).setVisibility(
								View.VISIBLE);
						((TextView) findViewById(R.id.textView_distance))
								.setText(getResources().getString(
										R.string.distance_between_you_and_car)
										+ " " + (int) distance + "m");
					} else {
						findViewById(R.id.linearLayout_distance).setVisibility(
								View.VISIBLE);
						// The nearby branch also turns the map's scroll gestures on.
						map.getUiSettings().setScrollGesturesEnabled(true);
						((TextView) findViewById(R.id.textView_distance))
								.setText(R.string.nearby);
					}
				} else {
					// Kilometres are truncated, not rounded: 2750 m shows "2km".
					findViewById(R.id.linearLayout_distance).setVisibility(
							View.VISIBLE);
					((TextView) findViewById(R.id.textView_distance))
							.setText(getResources().getString(
									R.string.distance_between_you_and_car)
									+ " " + (int) (distance / 1000) + "km");
				}
			} else {
				findViewById(R.id.linearLayout_distance).setVisibility(
						View.GONE);
			}
		}
	}

	// 计算两点间的距离
	public static double distanceMeters(double lat1, double lng1, double lat2,
			double lng2) {
		// Haversine great-circle distance on a sphere with the WGS84 equatorial radius; inputs are
		// in degrees. For example, one degree of longitude on the equator gives about 111,319 m.
		double a, b, R;
		R = 6378137; // 地球半径 单位：米
		lat1 = lat1 * Math.PI / 180.0;
		lat2 = lat2 * Math.PI / 180.0;
		a = lat1 - lat2;
		b = (lng1 - lng2) * Math.PI / 180.0;
		double d;
		double sa2, sb2;
		sa2 = Math.sin(a / 2.0);
		sb2 = Math.sin(b / 2.0);
		d = 2
				* R
				* Math.asin(Math.sqrt(sa2 * sa2 + Math.cos(lat1) * Math.cos(lat2)
						* sb2 * sb2));
		return d;
	}

	private void requestTracking() {
		// Request code 0 routes the reply to the tracking branch of onResult.
		WebServiceTask wst = new WebServiceTask(this,
				0, this.loadPending, "GetTracking");// 方法名
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", deviceId);
		params.put("Model", 0);
		params.put("TimeZones", AppConfig.getInstance(this).getTimeZone());
		params.put("MapType", "Google");
		// 获取手机的语言设置
		params.put("Language", getResources().getConfiguration().locale
				.getLanguage());
		wst.addListener(this);
		wst.callWithDirectResult(params);// 调用WebService
		// Cleared after the first call, so periodic polls pass false until a manual refresh sets
		// it again.
		this.loadPending = false;
	}

	private void reverseGeocode(final double lat, final double lng) {
		// Geocodes only when the coordinates differ from the last geocoded pair, so polls of a
		// parked device do not query again.
		if (lastLat != lat || lastLng != lng) {
			lastLat = lat;
			lastLng = lng;
			
			if (showLoading) {
				addressText
						.setText(AppConfig.getInstance(this)
								.getSelectedDeviceName()
								+ ":"
								+ getResources().getString(R.string.loading));
			}
			// Geocoder lookups block, so they run on a new thread and only the result is passed to
			// addressHandler on the UI thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					Geocoder geocoder = new Geocoder(DeviceTrackingG.this);
					try {
						List<Address> list = geocoder.getFromLocation(lat, lng,
								5);
						// On an empty list or an IOException the address text is left as it was.
						if (list != null && list.size() > 0) {
							android.os.Message msg = new android.os.Message();
							msg.obj = list.get(0).getAddressLine(0);
							addressHandler.sendMessage(msg);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}).start();
			// Cleared here, so only the first changed position shows the loading text again.
			showLoading = false;
		}
	}

	@Override
	protected void onPause() {
		// Interrupting wakes the poll thread from sleep with InterruptedException, which ends its
		// loop.
		if (pollThread != null) {
			pollThread.interrupt();
		}
		if (map != null) {
			map.setMyLocationEnabled(false);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		deviceId = AppConfig.getInstance(this).getSelectedDevice();
		// Setting 1 makes the first tick reach zero and request tracking right away, instead of
		// after a full interval.
		countdown = 1;
		countdownHandler.sendEmptyMessage(0);

		// A new poll thread is started on every resume and interrupted on the next pause.
		pollThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						countdownHandler.sendEmptyMessage(0);
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		pollThread.start();
		// The map must exist before location is enabled on it, and location needs the permission
		// that checkPermissions asks for; onResume runs again once the user has answered.
		initMap();
		if (map != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
			map.setMyLocationEnabled(true);
		}

		super.onResume();

		deviceModel = AppConfig.getInstance(this).getSelectedDeviceModel();
		titleText.setText(AppConfig.getInstance(this).getSelectedDeviceName());
		// Models 150, 152, 155 and 156 turn the refresh button into a send-command button; onClick
		// checks the same list.
		if (deviceModel == 150 || deviceModel == 152 || deviceModel == 155
				|| deviceModel == 156) {
			refreshButton.setImageResource(R.drawable.btn_send_command);
		} else {
			refreshButton.setImageResource(R.drawable.btn_relat);
		}
		// The tape entry shows for models 72, 73, 75, 78 and 106, and for every model from 150 up
		// to 199.
		if (deviceModel == 72 || deviceModel == 73 || deviceModel == 75
				|| deviceModel == 78 || (deviceModel >= 150 && deviceModel < 200)
				|| deviceModel == 106) {
			findViewById(R.id.rl_tape).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.rl_tape).setVisibility(View.GONE);
		}
		if (deviceModel == 156) {
			findViewById(R.id.rl_health_center).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.rl_health_center).setVisibility(View.GONE);
		}
	}

	@Override
	public void onResult(String method, int requestCode, String result) {
		// Request code 0 is the tracking reply from requestTracking; 101 is the command reply from
		// requestCommand.
		if (requestCode == 0) {
			try {
				JSONObject jso = new JSONObject(result);
				if (jso.getInt("state") == 0) {
					// The reply is stored in Position fields under other names: remark is the
					// position time, time is the course, altitude is the speed, online is isStop
					// == 1, level is isGPS and code is stm.
					deviceState = new Position();
					deviceState.id = AppConfig.getInstance(
							DeviceTrackingG.this).getSelectedDevice();
					deviceState.name = AppConfig.getInstance(
							DeviceTrackingG.this).getSelectedDeviceName();
					deviceState.remark = jso.getString("positionTime");
					deviceState.longitude = Double.parseDouble(jso
							.getString("lng"));
					deviceState.latitude = Double.parseDouble(jso
							.getString("lat"));
					deviceState.time = jso.getString("course");
					deviceState.altitude = Double.parseDouble(jso
							.getString("speed"));
					deviceState.online = jso.getInt("isStop") == 1;
					deviceState.level = jso.getInt("isGPS");
					deviceState.code = jso.getString("stm");

					locationType = deviceState.level;
					deviceState.description = "";
					// A status such as "1-text" gives count 1 and description "text"; a plain "2"
					// gives count 2 and an empty description.
					if (jso.getString("status").indexOf("-") >= 0) {
						String[] statusParts = jso.getString("status").split("-");
						deviceState.count = Integer.parseInt(statusParts[0]);
						if (statusParts.length > 1) {
							deviceState.description = statusParts[1];
						}
					} else {
						deviceState.count = jso.getInt("status");
					}
				}
				// Both handlers are messaged even when state is not 0; in that case they redraw
				// from the previous deviceState.
				mapUpdateHandler.sendEmptyMessage(0);
				this.positionHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (requestCode == 101) {
			// Only these five codes show a toast; any other command reply is ignored.
			if (result.equals("-1")) {
				Toast.makeText(this, R.string.device_notexist, 3000).show();
			} else if (result.equals("-2")) {
				Toast.makeText(this, R.string.device_offline, 3000).show();
			} else if (result.equals("-3")) {
				Toast.makeText(this, R.string.command_send_failed, 3000)
						.show();
			} else if (result.equals("-4")) {
				Toast.makeText(this, R.string.command_invalid, 3000).show();
			} else if (result.equals("-6")) {
				Toast.makeText(this, R.string.command_save_success, 3000)
						.show();
			}
		}
	}

	public static Bitmap captureView(View view) {
		// UNSPECIFIED specs let the view take its natural size, which layout then applies at the
		// origin.
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		// The drawing cache holds the rendered view as a bitmap and is returned directly.
		view.buildDrawingCache();
		return view.getDrawingCache();
	}

	/*
	 * OnMyLocationChangeListener
	 */
	@Override
	public void onMyLocationChange(Location location) {
		// The first phone fix also frames the camera, which lets fitBounds run even before any
		// device fix.
		if (myLocation == null) {
			myLocation = new LatLng(location.getLatitude(),
					location.getLongitude());
			fitBounds();
		}

		myLocation = new LatLng(location.getLatitude(), location.getLongitude());
		updateDistance();

		if ((locationType == 0 && distanceThreshold > 500) || locationType == 1
				|| (locationType == 2 && distanceThreshold > 200)) {
			// This is a reference comparison; it is true unless displayLocation already points at
			// the current deviceLocation object.
			if (displayLocation != deviceLocation) {
				displayLocation = deviceLocation;
				mapUpdateHandler.sendEmptyMessage(0);
			} else {
				drawRoute();
			}
		} else {
			// Following the phone sends a redraw on every fix, which also re-renders the marker
			// bitmap.
			displayLocation = myLocation;
			mapUpdateHandler.sendEmptyMessage(0);
		}
	}

	public void drawRoute() {
		// Does nothing until both the marker point and the phone fix exist.
		if (displayLocation != null && myLocation != null) {
			// Removes the previous line before adding a new one, so only the latest is on the map.
			if (routeLine != null) {
				routeLine.remove();
			}

			// When the condition fails, the old line has already been removed and no new one is
			// drawn.
			if ((locationType == 0 && distanceThreshold > 500)
					|| locationType == 1
					|| (locationType == 2 && distanceThreshold > 200)) {

				int color = Color.rgb(0, 255, 51); 
				PolylineOptions po = new PolylineOptions().add(displayLocation)
						.add(myLocation);
				routeLine = map.addPolyline(po.color(color).width(5));
			}
		}
	}

	class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {
		/**
		 * One inflated view is shared by every info window and refilled on each call.
		 */
		private final View popView = getLayoutInflater().inflate(
				R.layout.pop_view, null);

		@Override
		public View getInfoWindow(Marker marker) {
			// Because getInfoWindow returns a view, the Maps API uses it for the whole window and
			// does not call getInfoContents.
			fillInfo(marker, popView);
			return popView;
		}

		@Override
		public View getInfoContents(Marker marker) {
			fillInfo(marker, popView);
			return popView;
		}

		private void fillInfo(Marker marker, View v) {
			TextView textcache = (TextView) v.findViewById(R.id.textcache);
			TextView tv_title = (TextView) v.findViewById(R.id.tv_title);
			textcache.setText(marker.getTitle());
			// deviceState is set before any marker exists, because the marker is created only
			// after a tracking reply.
			tv_title.setText(deviceState.name);
		}
	}

	private void requestCommand() {
		WebServiceTask wst = new WebServiceTask(this,
				101, true, "SendCommandByAPP");// 方法名
		HashMap<String, Object> params = new HashMap<String, Object>();

		params.put("SN", "");
		params.put("DeviceID", AppConfig.getInstance(this)
				.getSelectedDevice());
		// Request code 101 routes the reply to the command branch of onResult; the parameter keys
		// are used as spelled.
		params.put("CommandType", "CR");
		params.put("Model", String.valueOf(deviceModel));
		params.put("Paramter", "");
		wst.addListener(this);
		wst.call(params);// 调用WebService
	}

	private class DrawerStateListener extends DrawerLayout.SimpleDrawerListener {
		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			RelativeLayout drawer = leftDrawer;
		}

		@Override
		public void onDrawerOpened(View drawerView) {
			// Drawer state is also updated here, so that the flags match the drawer if it closes
			// by means other than btn_left.
			drawerClosed = false;
			if (drawerView == leftDrawer) {
				drawerOpen = true;
			}
		}

		@Override
		public void onDrawerClosed(View drawerView) {
			drawerClosed = true;
			if (drawerView == leftDrawer) {
				drawerOpen = false;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_device_info:
			startActivity(new Intent(this, DeviceInfo.class));
			break;
		case R.id.btn_left:
			// drawerView is only ever assigned leftDrawer, so btn_left always toggles the left
			// drawer.
			if (drawerView == leftDrawer) {
				if (drawerOpen == false) {
					drawerLayout.openDrawer(leftDrawer);
					drawerOpen = true;
					drawerView = leftDrawer;
				} else {
					drawerLayout.closeDrawer(leftDrawer);
					drawerOpen = false;
				}
			}
			break;
		case R.id.btn_right:
			// Models 71 and 106 use CommandNew2; all others use Setting.
			if (deviceModel == 71 || deviceModel == 106) {
				startActivity(new Intent(this, CommandNew2.class));
			} else {
				startActivity(new Intent(this, Setting.class));
			}
			break;
		case R.id.rl_device_list:
			startActivity(new Intent(this, DeviceList.class));
			break;
		case R.id.rl_monitor:
			startActivity(new Intent(this, MonitoringG.class));
			break;
		case R.id.rl_tape:
			Intent intent;
			intent = new Intent(this, VoiceComm.class);
			intent.putExtra("from", "tape");
			startActivity(intent);
			break;
		case R.id.rl_setting:
			// Same model rule as btn_right, although this entry is hidden in onCreate.
			if (deviceModel == 71 || deviceModel == 106) {
				startActivity(new Intent(this, CommandNew2.class));
			} else {
				startActivity(new Intent(this, Setting.class));
			}
			break;
		case R.id.rl_history:
			startActivity(new Intent(this, DeviceHistory.class));
			break;
		case R.id.rl_fence:
			startActivity(new Intent(this, DeviceZone.class));
			break;
		case R.id.rl_mileage_count:
			startActivity(new Intent(this, MileageCount.class));
			break;
		case R.id.rl_alarm:
			startActivity(new Intent(this, AlarmSet.class));
			break;
		case R.id.rl_pwd:
			startActivity(new Intent(this, Password.class));
			break;
		case R.id.rl_msg:
			startActivity(new Intent(this, Message.class));
			break;
		case R.id.btn_panoview:
			startActivity(new Intent(this, PanoView.class));
			break;
		case R.id.btn_refresh_loc:
			// These models send a command instead of refreshing, matching the icon set in
			// onResume.
			if (deviceModel == 150 || deviceModel == 152 || deviceModel == 155
					|| deviceModel == 156) {
				commandHandler.sendEmptyMessage(0);
				return;
			} else {
				// A manual refresh restores the loading flags and sets countdown to 1, so the next
				// tick polls immediately.
				loadPending = true;
				showLoading = true;
				countdown = 1;
				countdownHandler.sendEmptyMessage(0);
				return;
			}
		case R.id.rl_dmsg:
			startActivity(new Intent(this, DeviceMessage.class));
			break;
		case R.id.rl_logout:
			AlertDialog.Builder qconfirm = new AlertDialog.Builder(this);
			qconfirm.setMessage(R.string.sure_to_logout);
			qconfirm.setTitle(R.string.notice);
			qconfirm.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Logging out stops the Alert service started in onCreate before
							// opening Login and finishing this screen.
							Intent it = new Intent(DeviceTrackingG.this,
									Alert.class);
							it.setPackage(getPackageName());
							stopService(it);
							startActivity(new Intent(DeviceTrackingG.this,
									Login.class));
							finish();
						}
					});
			qconfirm.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			qconfirm.create().show();
			break;
		case R.id.rl_health_center:
			startActivity(new Intent(this, HealthCenter.class));
			break;
		case R.id.rl_recharge:
			// Opens a fixed web page in whichever app handles ACTION_VIEW.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("https://wx.linksfield.net/?partnerCode=YOUR_PARTNER_CODE")));
			break;
		}
	}

	/**
	 * Back is always consumed, and without repeat asks for confirmation; other keys get the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getRepeatCount() == 0) {
				confirmExit();
				return true;
			}
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * 确认退出
	 */
	protected void confirmExit() {
		// Confirming stops the Alert service and then ends the whole app process, not just this
		// activity.
		AlertDialog.Builder qconfirm = new AlertDialog.Builder(this);
		qconfirm.setMessage(R.string.sure_to_exit);
		qconfirm.setTitle(R.string.notice);
		qconfirm.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent it = new Intent(DeviceTrackingG.this,
								Alert.class);
						it.setPackage(getPackageName());
						stopService(it);
						// Killing the process also stops the poll and geocode threads without any
						// lifecycle callbacks running.
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});
		qconfirm.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		qconfirm.create().show();
	}

}
