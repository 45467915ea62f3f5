/*
 * Shows the user's tracked devices as markers on a Google map and refreshes them on a countdown. A
 * background thread ticks timeoutHandler once a second. When the countdown reaches zero,
 * requestDevices calls the GetMonitorByUserID web service, onResult parses the JSON into devices,
 * and markerHandler creates or updates one marker per device. Tapping a marker, pressing the
 * watch-location button or resuming with a new selection calls focusDevice. It stores the device
 * in AppConfig, starts a reverse-geocode and sets targetLocation, which the camera follows while
 * followMode is 2. devicesById and markersById are keyed by the device id as a string and are
 * filled by markerHandler, so a device can be focused only after a refresh has drawn it.
 */
package com.fw.gps.hldw2.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fw.gps.hldw2.gpshome.R;
import com.fw.gps.hldw2.service.Alert;
import com.fw.gps.model.Position;
import com.fw.gps.util.Application;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.DeviceIcons;
import com.fw.gps.util.WebServiceTask;
import com.fw.gps.util.WebServiceTask.OnResultListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonitoringG extends Activity  implements OnResultListener,OnCameraChangeListener,OnInfoWindowClickListener,OnMarkerClickListener, OnMyLocationChangeListener {

	/**
	 * Set until the first device refresh has fitted the camera around all markers; markerHandler
	 * clears it so later refreshes keep the current zoom.
	 */
	boolean fitPending = true;
	private List<Position> devices;
	private GoogleMap map;
	private HashMap<String, Position> devicesById;
	private HashMap<String, Marker> markersById;
	/**
	 * Seconds between device refreshes, since refreshThread ticks the countdown once a second.
	 */
	private int refreshInterval = 15;
	private int countdown = refreshInterval;
	private Thread refreshThread = null;
	/**
	 * Position in devices of the device the watch-location button last showed; -1 means none, and
	 * onMarkerClick sets it to devices.size() so the next button press wraps to 0.
	 */
	private int selectedIndex = -1;
	private Marker selectedMarker;
	private LatLng myLocation;
	private LatLng targetLocation;
	/**
	 * 0 leaves the camera free, 1 keeps it on myLocation, 2 keeps it on targetLocation, the
	 * selected device; onCameraChange and markerHandler enforce this.
	 */
	private int followMode = 0;
	/**
	 * True while the selected marker's info window should stay open, so markerHandler reopens it
	 * after each refresh redraws the markers.
	 */
	private boolean infoWindowShown = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		devices = new LinkedList<Position>();
		devicesById = new HashMap<String, Position>();
		markersById = new HashMap<String, Marker>();
		setContentView(R.layout.monitoringg);
		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.button_refresh).setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				
				// A countdown of 1 makes this tick reach zero and request at once, with the
				// loading indicator and a fresh address line.
				showLoading = true;
				updateAddress = true;
				countdown = 1;
				timeoutHandler.sendEmptyMessage(0);
			}
		});
		timeoutText = (TextView) findViewById(R.id.textView_timeout);
		addressLayout = (LinearLayout) findViewById(R.id.linearLayout_address);
		addressLayout.setVisibility(View.GONE);
		addressText = (TextView) findViewById(R.id.textView_address);
		addressText.setText("");
		initMap();
		((CheckBox) findViewById(R.id.checkBox_maptype)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (((CheckBox) findViewById(R.id.checkBox_maptype)).isChecked()) {
					map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				} else {
					map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

				}
				
			}
		});
		findViewById(R.id.btn_watchlocat).setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// Cycles through devices in list order: with three devices, -1 becomes 0, and 2
				// becomes 3, which is past the end and wraps to 0.
				if (devices.size() > 0) {
					selectedIndex++;
					if (selectedIndex < 0) {
						selectedIndex = 0;
					} else if (selectedIndex > (devices.size()-1)) {
						selectedIndex = 0;
					}
					  
					
					focusDevice(String.valueOf(devices.get(selectedIndex).id));
					
					
					
					
					
					
					// focusDevice has just set targetLocation to this device's position, so this
					// centres the map on it.
					if (targetLocation != null) {
						map.moveCamera(CameraUpdateFactory.newLatLng(targetLocation));

					}
					selectedMarker = markersById.get(String.valueOf(devices.get(selectedIndex).id));
					if (selectedMarker != null) {
						selectedMarker.showInfoWindow();

					}
					
				}
			}
		});
		findViewById(R.id.btn_mlocat).setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				if (selectedMarker != null) {
					selectedMarker.hideInfoWindow();
					selectedMarker = null;
				}
				selectedIndex = -1;
				// Ends following the device, as closing its info window does.
				followMode = 0;
				map.getUiSettings().setScrollGesturesEnabled(true);
				if (myLocation != null) {
					map.moveCamera(CameraUpdateFactory.newLatLng(myLocation));
				}
			}
		});
	}
	/**
	 * getMap can return null while the map is not ready, so listeners are bound only once a map is
	 * obtained; onResume calls this again.
	 */
	private void initMap() {
		if (map == null) {
			MapFragment mapFrag = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
			map = mapFrag.getMap();
			if (map != null) {
				bindMapListeners();
			}
		}
	}

	private void bindMapListeners() {

		// set up info window adapter (popup)
		map.setInfoWindowAdapter(new MarkerInfoAdapter());
		map.setOnMarkerClickListener(this);
		map.setOnInfoWindowClickListener(this);
		map.setOnMyLocationChangeListener(this);
		map.setOnCameraChangeListener(this);
		map.getUiSettings().setMyLocationButtonEnabled(false);
	
	}
	/**
	 * Draws every info window from one inflated pop_view, refilled with the marker's title before
	 * each return.
	 */
	class MarkerInfoAdapter implements InfoWindowAdapter {
		private final View popupView = getLayoutInflater().inflate(R.layout.pop_view, null);

		/**
		 * Returning a view here makes it the whole info window, so getInfoContents is only reached
		 * if this returns null.
		 */
		@Override
		public View getInfoWindow(Marker marker) {
			fillInfo(marker, popupView);
			return popupView;
		}

		@Override
		public View getInfoContents(Marker marker) {
			fillInfo(marker, popupView);
			return popupView;

		}

		// the marker title holds "name@@details"
		private void fillInfo(Marker marker, View view) {

			TextView detailView = (TextView) view.findViewById(R.id.textcache);
			TextView titleView = (TextView) view.findViewById(R.id.tv_title);

			// Text before the first "@@" is the device name; text after it holds the status,
			// speed, course and time lines that markerHandler built.
			titleView.setText(marker.getTitle().split("@@")[0]);
			detailView.setText(marker.getTitle().split("@@")[1]);
			
		}
	}
	@SuppressLint("HandlerLeak")
	private Handler timeoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// Runs on the main thread, called once a second by refreshThread and directly by
				// the refresh button and onResume. At zero it requests devices and restarts from
				// refreshInterval; the label shows the seconds left by replacing "#n" in the
				// refresh_timeout string.
				countdown--;
				if (countdown <= 0) {
					requestDevices();
					countdown = refreshInterval;
				}
				timeoutText.setText(getResources().getString(R.string.refresh_timeout).replace("#n", String.valueOf(countdown)));
			} catch (Exception e) {
				e.printStackTrace();  
			}
		}
	};
	private boolean showLoading = true;
	private boolean updateAddress = true;
	private LinearLayout addressLayout;
	private TextView addressText;
	private TextView timeoutText;
	private double lastLat;
	private double lastLng;
	private void requestDevices() {
		// showLoading is passed to the task only on the first call after start or a refresh press,
		// then cleared.
		WebServiceTask task = new WebServiceTask(this, 0, showLoading, "GetMonitorByUserID");
		// Sends the user and time zone from AppConfig, the map kind and the device's language
		// code; the answer arrives in onResult with requestId 0.
		HashMap<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("UserID", AppConfig.getInstance(this).getUserId());
		paramsMap.put("TimeZones", AppConfig.getInstance(this).getTimeZone());
		paramsMap.put("MapType", "Google");
		paramsMap.put("Language", getResources().getConfiguration().locale.getLanguage());
		task.addListener(this);
		task.callWithDirectResult(paramsMap);
		showLoading = false;
	}

	@SuppressLint("HandlerLeak")
	private Handler addressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// Runs on the main thread and shows the geocoder thread's address line after the
				// selected device's name.
				addressText.setText(AppConfig.getInstance(MonitoringG.this).getSelectedDeviceName() +":"+ msg.obj);
			} catch (Exception e) {
				e.printStackTrace();  
			}
		}
	};
	private void reverseGeocode(final double lat,final double lng) {
		// Skips the lookup when the position equals the last one looked up; focusDevice sets the
		// last one to NaN, and NaN compares unequal to every value, so a newly focused device is
		// always looked up.
		if (lastLat != lat || lastLng != lng) {
			lastLat = lat;
			lastLng = lng;
			// The loading text appears only on the first lookup after focusDevice or a refresh
			// press set updateAddress.
			if (updateAddress) {
				addressText.setText(AppConfig.getInstance(MonitoringG.this).getSelectedDeviceName()+":"+getResources().getString(R.string.loading));

			}
			new Thread(new Runnable() {
				
				public void run() {
					// Geocoder may block on the network, so the lookup runs off the main thread
					// and hands the first line of the first address to addressHandler; no result
					// or an IOException leaves the text as it was.
					Geocoder coder = new Geocoder(MonitoringG.this);
					try {
						List<Address> addresses = coder.getFromLocation(lat, lng, 5);
						if (addresses != null && addresses.size() > 0) {
							Message msg = new Message();
							msg.obj = addresses.get(0).getAddressLine(0);
							addressHandler.sendMessage(msg);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}).start();
			updateAddress = false;
		}
	}
	@Override
	protected void onPause() {
		// Stops location updates and the tick thread while hidden; the interrupt ends its sleep
		// with InterruptedException, which leaves the loop.
		if (map != null) {
			map.setMyLocationEnabled(false);
		}
		if (refreshThread != null) {
			refreshThread.interrupt();
		}
		super.onPause();
	}
	@Override
	protected void onResume() {
		initMap();
		// Location needs the permission that the tracking screen asks for.
		if (map != null && (Build.VERSION.SDK_INT < 23
				|| checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
			map.setMyLocationEnabled(true);
		}

		// Ticks once now so the device list is requested at once on every resume; refreshThread
		// then ticks once a second.
		countdown = 1;
		timeoutHandler.sendEmptyMessage(0);

		refreshThread = new Thread(new Runnable() {
			
			public void run() {
				try {
					while (true) {

						timeoutHandler.sendEmptyMessage(0);

						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		refreshThread.start();
		// If the selected device in AppConfig no longer matches the tapped marker and that device
		// is on the map, the camera follows the device from AppConfig instead.
		if (followMode == 2) {

			if (selectedMarker != null &&
					!selectedMarker.getSnippet().equals(
							 String.valueOf(AppConfig.getInstance(MonitoringG.this).getSelectedDevice())) && devicesById.containsKey(String.valueOf( AppConfig.getInstance(MonitoringG.this).getSelectedDevice())))  {
				// Setting selectedIndex past the end makes the next watch-location press start
				// again at the first device.
				selectedIndex = devices.size();
				focusDevice(String.valueOf(AppConfig.getInstance(MonitoringG.this).getSelectedDevice()));
				
				if (targetLocation != null) {
					map.moveCamera(CameraUpdateFactory.newLatLng(targetLocation));

				}
				selectedMarker = markersById.get(String.valueOf(AppConfig.getInstance(MonitoringG.this).getSelectedDevice()));
				}
		}
		super.onResume();
	}

	
	@Override
	public void onResult(String urlAction, int requestId, String result) {
		// requestId 0 is the device list asked for by requestDevices; any other id carries an
		// address line, shown after the device name or hidden when empty.
		if (requestId == 0) {
			try {
				JSONObject response = new JSONObject(result);
				// The list is replaced, not merged; a JSONException part way keeps the devices
				// parsed so far and skips the marker update.
				devices.clear();
				JSONArray deviceArray = response.getJSONArray("devices");
				int n = deviceArray.length();
				for (int i = 0; i < n; i++) {
					JSONObject item = deviceArray.getJSONObject(i);
					Position pos = new Position();
					// Position fields are filled as this code maps them: time holds the course,
					// altitude the speed, level the location source, and online is true when
					// isStop is 1. code holds stm, which markerHandler reads as parking minutes;
					// address holds the model name and remark the position time.
					pos.id = item.getInt("id");
					pos.name = item.getString("name");
					pos.type = item.getInt("model");
					pos.address = item.getString("modelName");
					pos.remark = item.getString("positionTime");
					pos.longitude = Double.parseDouble(item.getString("lng"));
					pos.latitude = Double.parseDouble(item.getString("lat"));
					pos.time = item.getString("course");
					pos.altitude = Double.parseDouble(item.getString("speed"));
					pos.level = item.getInt("isGPS");
					pos.online = item.getInt("isStop") == 1 ? true : false;
					pos.code = item.getString("stm");  
					pos.description = "";
					// status is either "<code>" or "<code>-<description>"
					if (item.getString("status").indexOf("-") >= 0) {
						// For "2-abc", count becomes 2 and description becomes "abc"; for "3",
						// getInt gives 3 and description stays empty.
						String[] statusParts = item.getString("status").split("-");
						pos.count = Integer.parseInt(statusParts[0]);
						if (statusParts.length > 1) {
							pos.description = statusParts[1];
						}
					} else {
						pos.count = item.getInt("status");
					}
					devices.add(pos);
				}
				// Markers are built on the main thread through markerHandler.
				markerHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			if (result.length() > 0) {
				addressText.setVisibility(View.VISIBLE);
				addressText.setText(AppConfig.getInstance(MonitoringG.this).getSelectedDeviceName() +":"+result);
			} else {
				addressText.setVisibility(View.GONE);

			}
		}
	}
	/**
	 * Fits the camera around myLocation, when known, and every marker, with 50 pixels of padding.
	 * With neither, build() throws IllegalStateException, which markerHandler's catch absorbs.
	 */
	private void zoomToDevices() {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		if (myLocation != null) {
			builder.include(myLocation);

		}
		for(String key:markersById.keySet()) {
			builder.include(markersById.get(key).getPosition());
		}
		map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
	}
	@SuppressLint("HandlerLeak")
	private Handler markerHandler = new Handler() {
		@SuppressLint("ResourceAsColor")
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				for (int i = 0; i < devices.size(); i++) {
					String key = String.valueOf(devices.get(i).id);
					LatLng point = new LatLng(devices.get(i).latitude, devices.get(i).longitude);
					// The icon depends on the course, parsed from time, and the status code in
					// count; a non-numeric time throws here and the catch below ends this refresh.
					Drawable drawable = getResources().getDrawable(DeviceIcons.getIconResId(Integer.parseInt(devices.get(i).time), devices.get(i).count)); 
					// targetLocation tracks the device selected in AppConfig, so in follow mode
					// the camera moves with its new position.
					if (AppConfig.getInstance(MonitoringG.this).getSelectedDevice() == devices.get(i).id) {
						targetLocation = point;
					}
					View markerView = getLayoutInflater().inflate(R.layout.map_item_g, null);
					TextView markerTitle = (TextView) markerView.findViewById(R.id.textView_map_item);
					ImageView markerIcon = (ImageView) markerView.findViewById(R.id.imageView_map_item);
					markerIcon.setImageDrawable(drawable);
					markerTitle.setText(devices.get(i).name);
					markerView.setTag(i);
					// devicesById is filled only here, so focusDevice works only for devices a
					// refresh has drawn.
					devicesById.put(key, devices.get(i));
					String status = "";
					 
					String loction = "GPS";
					// count picks the status label: 0 not enabled, 1 moving, 2 stationary, 3
					// offline, 4 arrears; other values leave the status empty.
					switch (devices.get(i).count) {
					case 0:
						status = getResources().getString(R.string.notenabled)+" "+devices.get(i).description;
						break;
					case 1:
						status = getResources().getString(R.string.movement)+" "+devices.get(i).description;
						break;
					case 2:
						status = getResources().getString(R.string.stationary)+" "+devices.get(i).description;
						break;
					case 3:
						status = getResources().getString(R.string.offline)+" "+devices.get(i).description;
						break;
					case 4:
						status = getResources().getString(R.string.arrears)+" "+devices.get(i).description;
						break;
 					default:
						break;
					}
					// level 0 shows LBS, 2 shows WIFI, and 1 or any other value shows GPS.
					switch (devices.get(i).level) {
					case 0:
						loction = "LBS";
						break;
					case 1:
						loction = "GPS";
						break;
					case 2:
						loction = "WIFI";
						break;
 					default:
						loction = "GPS";
						break;
					}
					String snippet = getString(R.string.state)+status+"\n"+getString(R.string.speed)+":"+devices.get(i).altitude+"Km/h\t\t\t"+
							getString(R.string.course)+":"+getString(DeviceIcons.getCourseResId(Integer.parseInt(devices.get(i).time)))+"\n"+
							getString(R.string.location_type)+loction;
					if (devices.get(i).online) {
						// parking time is given in minutes
						int day = Integer.parseInt(devices.get(i).code)/1440;
						int hour = (Integer.parseInt(devices.get(i).code)-day*24*60)/60;
						int minute = Integer.parseInt(devices.get(i).code)-day*24*60-hour*60;
						snippet += "\n"+getResources().getString(R.string.parkingTime)+":"+(day>0?day+getResources().getString(R.string.day):"")+(hour>0||day>0?hour+getResources().getString(R.string.hour):"")+minute+getResources().getString(R.string.minute);
					}
					snippet += "\n"+getString(R.string.locationTime)+devices.get(i).remark;
						// The marker icon is a bitmap of the inflated map_item_g layout, holding
						// the device icon and its name.
						Bitmap capture = captureView(markerView);
					// Existing markers are updated in place. New ones store the device id as their
					// snippet, which onMarkerClick and onResume read back.
					if (markersById.containsKey(key)) {
						markersById.get(key).setPosition(point);
						markersById.get(key).setIcon(BitmapDescriptorFactory.fromBitmap(capture));
						markersById.get(key).setTitle(devices.get(i).name+"@@"+snippet);
					} else { 
						// The horizontal anchor is half the drawable width over the bitmap width;
						// a 40 px drawable in a 120 px bitmap gives 20/120 ≈ 0.17. This puts the
						// icon's centre on the position, with the info window anchored at the top
						// of that point.
						Marker marker = map.addMarker(new MarkerOptions().position(point)
								.title(devices.get(i).name+"@@"+snippet).icon(BitmapDescriptorFactory.fromBitmap(capture)).anchor((((float)drawable.getIntrinsicWidth()/2)/(float)capture.getWidth()),0.5f).infoWindowAnchor((((float)drawable.getIntrinsicWidth()/2)/(float)capture.getWidth()), 0));
						marker.setSnippet(key);
						markersById.put(key, marker);
					}
					if (selectedMarker!=null&&infoWindowShown) {
						selectedMarker.showInfoWindow();
					}
				}
				// In follow mode the camera recentres on the selected device; otherwise only the
				// first refresh fits the view to all markers.
				if (followMode == 2) {
					map.moveCamera(CameraUpdateFactory.newLatLng(targetLocation));

				} else if (fitPending) {
					fitPending = false;
					zoomToDevices();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		

		
	};
	 /**
	  * Measuring with UNSPECIFIED lets the view take its natural size; it is then laid out at that
	  * size and drawn into its drawing cache, whose bitmap is returned.
	  */
	 public static Bitmap captureView(View v) {
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		v.measure(w, h);
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
	    v.buildDrawingCache();
	    return v.getDrawingCache();
	}
	
	@Override
	public boolean onMarkerClick(Marker marker) {
		followMode = 2;
		selectedIndex = devices.size();
		focusDevice(marker.getSnippet());
		selectedMarker = marker;
		infoWindowShown = true;
		return false;
	}
	private void focusDevice(String key) {
		// key must be in devicesById, or these lookups throw NullPointerException.
		AppConfig.getInstance(MonitoringG.this).setSelectedDevice(devicesById.get(key).id);
		AppConfig.getInstance(MonitoringG.this).setSelectedDeviceModel(devicesById.get(key).type);
		AppConfig.getInstance(MonitoringG.this).setSelectedModelName(devicesById.get(key).address);
		AppConfig.getInstance(MonitoringG.this).setSelectedDeviceName(devicesById.get(key).name);
		Application app = (Application) getApplication();
		boolean commandFound = false;
		// Finds the device's sendCommand in the application's device list by id; if no entry
		// matches, "0-0-0-0-0" is stored instead.
		for (int i = 0; i < Application.getDeviceArray().length(); i++) {
			try {
				JSONObject dev = Application.getDeviceArray().getJSONObject(i);
				if ( AppConfig.getInstance(MonitoringG.this).getSelectedDevice() == dev.getInt("id")) {
					AppConfig.getInstance(MonitoringG.this).setCommand(dev.getString("sendCommand"));
					commandFound = true;
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (!commandFound) {
			AppConfig.getInstance(MonitoringG.this).setCommand("0-0-0-0-0");
		}
		updateAddress = true;
		addressText.setText("");
		addressLayout.setVisibility(View.VISIBLE);
		// The text was just cleared, so the last looked-up position is forgotten and the lookup
		// runs even for the same position.
		lastLat = lastLng = Double.NaN;
		reverseGeocode(devicesById.get(key).latitude,
				devicesById.get(key).longitude);
		targetLocation = new LatLng(devicesById.get(key).latitude,
				devicesById.get(key).longitude);
		// Scrolling stays off while a device is focused; onInfoWindowClick and the my-location
		// button turn it back on.
		map.getUiSettings().setScrollGesturesEnabled(false);
	}
	@Override
	public void onInfoWindowClick(Marker marker) {
		infoWindowShown = false;
		selectedIndex = -1;
		marker.hideInfoWindow();
		followMode = 0;
		addressLayout.setVisibility(View.GONE);
		map.getUiSettings().setScrollGesturesEnabled(true);
	}
	
	  
	@Override
	public void onMyLocationChange(Location location) {
		// The first fix also fits the camera to the user and all markers; later fixes only update
		// myLocation and, in mode 1, recentre.
		if (myLocation == null) {
			myLocation = new LatLng(location.getLatitude(), location.getLongitude());
			zoomToDevices();
		}
		myLocation = new LatLng(location.getLatitude(), location.getLongitude());
		if (followMode == 1) {
			map.moveCamera(CameraUpdateFactory.newLatLng(myLocation));
		}
	}
	
	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		if (followMode == 1 && myLocation != null) {
			if (cameraPosition.target.latitude != myLocation.latitude || cameraPosition.target.longitude != myLocation.longitude) {
				map.moveCamera(CameraUpdateFactory.newLatLng(myLocation));

			}
		} else if (followMode == 2 && targetLocation != null) {
			if (cameraPosition.target.latitude != targetLocation.latitude || cameraPosition.target.longitude != targetLocation.longitude) {
				map.moveCamera(CameraUpdateFactory.newLatLng(targetLocation));

			}
			if (selectedMarker != null) {
				selectedMarker.showInfoWindow();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press asks for confirmation; held-key repeats of back are swallowed, and
		// other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			confirmExit();
			return true;
		} else {
			return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
		}
	}


	/**
	 * Confirming stops the Alert service and then ends the whole process, not just this activity;
	 * cancelling only closes the dialog.
	 */
	protected void confirmExit() {
		Builder alterDialog = new AlertDialog.Builder(MonitoringG.this);
		alterDialog.setMessage(R.string.sure_to_exit);
		alterDialog.setTitle(R.string.notice);
		alterDialog.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
			//退出
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent();
				intent.setClass(MonitoringG.this, Alert.class);
				stopService(intent);
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}
		});
		alterDialog.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
			//取消
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alterDialog.create().show();
	}
}
