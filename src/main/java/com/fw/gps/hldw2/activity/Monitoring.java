/*
 * Shows a live map of the user's tracked devices alongside the phone's own location. It polls a
 * web service for device positions and draws one clickable marker view per device on a Baidu map.
 * While the activity is resumed, a background thread posts a tick each second to timerHandler,
 * whose countdown calls loadDevices every timeoutSeconds. onResult parses the reply into devices
 * and hands off to deviceHandler, which adds or moves markers and refreshes the popup. Tapping a
 * marker or cycling with the watch button calls showDevice, which opens the popup, stores the
 * selection in AppConfig and requests the street address, while focusMode decides what later map
 * moves snap back to.
 */
package com.fw.gps.hldw2.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMapStatusChangeListener;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.map.MapViewLayoutParams.ELayoutMode;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.fw.gps.hldw2.gpshome.R;
import com.fw.gps.model.Position;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.Application;
import com.fw.gps.util.DeviceIcons;
import com.fw.gps.util.WebServiceTask;
import com.fw.gps.util.WebServiceTask.OnResultListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for every device marker, whose tag holds its index in devices. It
 * is also the result listener for both web service calls, which it tells apart by action: 0 for
 * the device list, 1 for an address.
 */
public class Monitoring extends Activity implements OnClickListener, OnResultListener {

	private MapView mapView = null;
	LocationClient locationClient;
	/**
	 * Created with the activity and registered with locationClient in onCreate.
	 */
	public LocationReceiver locationReceiver = new LocationReceiver();
	
    private BaiduMap baiduMap;
   
    /**
     * Receives phone fixes from locationClient at the 10000 ms scan span set in onCreate.
     */
    public class LocationReceiver implements BDLocationListener
	{
		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null fix is ignored, leaving myLatLng at its last value.
			if(location==null)
				return;
			
			MyLocationData locData=new MyLocationData.Builder()
            .accuracy(location.getRadius()).direction(100)
            .latitude(location.getLatitude())
            .longitude(location.getLongitude()).build();
			// Feeds the my-location overlay enabled in onCreate; the direction is a fixed value
			// and is not taken from the fix.
			baiduMap.setMyLocationData(locData);
			
			// Kept for fitAllDevices, the my-location button and focus mode 1.
			myLatLng = new LatLng(location.getLatitude(), location.getLongitude());
			
			// A fix that arrives after onPause stops the client here, because resumed is false by
			// then.
			if(resumed)
			{
				if(focusMode==1){
					MapStatus.Builder statusBuilder = new MapStatus.Builder();
					statusBuilder.target(myLatLng);
					baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(statusBuilder.build()));
				}
			}
			else if(locationClient!=null)
			{
				locationClient.stop();
			}
			
		}
	}
	
    /**
     * Forces fitAllDevices on the next deviceHandler pass while the focus is global, and is reset
     * when that fit runs.
     */
    boolean fitPending = false;
    /**
     * Set in onCreate and cleared after the first deviceHandler pass, so the first device list
     * fits the map to all points when the focus is global.
     */
    boolean updatePending = false;
    
	/**
	 * Seconds between device reloads; countdown runs down to zero from this value, one step per
	 * timer tick.
	 */
	private int timeoutSeconds = 15;
	private int countdown = 15;
	
	/**
	 * Started in onResume and interrupted in onPause; a new thread is created on each resume.
	 */
	private Thread refreshThread = null;
	private TextView timeoutView;
	
	/**
	 * Tracks whether popupView is attached to mapView, so it is removed before being added again
	 * and is not removed when absent.
	 */
	private boolean popupShown = false;
	private View popupView = null;
	private TextView popupText = null;

	private TextView popTitle;
	
	private boolean resumed;
	
	/**
	 * Latest device list, replaced as a whole by onResult; marker tags index into it.
	 */
	private List<Position> devices;
	/**
	 * Last Position seen per device id, keyed as a string; deviceHandler uses it to skip markers
	 * whose status, course and coordinates are unchanged.
	 */
	private HashMap<String,Position> deviceMap;
	/**
	 * Marker view per device id; markers are reused and repositioned, and this class never removes
	 * them.
	 */
	private HashMap<String,RelativeLayout> markerLayouts;
	
	/**
	 * Index used by the watch button to cycle through devices; -1 means none, so the next press
	 * shows index 0.
	 */
	private int selectedIndex = -1;
	
	private int focusMode = 0;  //0-全局，1-我的位置，2-选中车辆
	/**
	 * Last tilt and rotation seen by the status-change listener; a change to either is recorded
	 * without recentring.
	 */
	private float overlook;
	private float rotate;
	
	private TextView addressView;
	private LatLng myLatLng;
	/**
	 * Selected device's coordinates, set by showDevice and by deviceHandler when that device's
	 * marker changes; target for focus mode 2.
	 */
	private LatLng selectedLatLng;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, since a window feature cannot be requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        updatePending = true;
        devices = new LinkedList<Position>();
        deviceMap = new HashMap<String, Position>();
        markerLayouts = new HashMap<String, RelativeLayout>();

        setContentView(R.layout.monitoring);

        findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            finish();
	        }
        });
        
        findViewById(R.id.button_refresh).setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// Restores the first-request flags and sets countdown to 1, so the tick sent next
	        	// drops it to 0 and reloads at once.
	        	firstLoad = true;
	        	firstAddress = true;
	        	countdown = 1;
                timerHandler.sendEmptyMessage(0);
	        }
        });
		
		timeoutView = (TextView) findViewById(R.id.textView_timeout);

		addressLayout = (LinearLayout)findViewById(R.id.linearLayout_address);
		// Hidden until a device is selected; loadAddress only fetches while it is visible.
		addressLayout.setVisibility(View.GONE);
		
		addressView = (TextView)findViewById(R.id.textView_address);
		addressView.setText("");
		
        mapView = (MapView) findViewById(R.id.bmapsView);
        
        baiduMap = mapView.getMap();
        //地图显示控件
		mapView.showScaleControl(true);
		mapView.showZoomControls(false);
		
        //设置地图状态
        MapStatus.Builder statusBuilder = new MapStatus.Builder();
        // Fixed starting view, kept until a fit or a focus target moves the camera.
        statusBuilder.target(new LatLng(35.915, 112.4035)).zoom(5.0f);
        baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(statusBuilder.build()));
        
        //使用定位功能
        
        locationClient = new LocationClient(getApplicationContext());
        //注册监听器
        locationClient.registerLocationListener(locationReceiver);
	    
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        // bd09ll coordinates match the Baidu map, so fixes are drawn without conversion.
        option.setCoorType("bd09ll");
        option.setScanSpan(10000);   
        locationClient.setLocOption(option);
       
        baiduMap.setMyLocationEnabled(true);
        
        // Inflated once and reused; showDevice and deviceHandler attach it to mapView at the
        // selected device.
        popupView = getLayoutInflater().inflate(R.layout.pop_view, null);

		popTitle = (TextView) popupView.findViewById(R.id.tv_title);
        popupText = (TextView) popupView.findViewById(R.id.textcache);
		popupView.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// Tapping the popup clears the selection: the popup detaches, focus returns to
	        	// global, and the address panel hides so no further address lookups are made.
	        	selectedIndex = -1;
	        	if(popupShown)
	        	{
	        		mapView.removeView(popupView);
	        	}
				popupShown = false;
				focusMode = 0;
				addressLayout.setVisibility(View.GONE);
	        }
        });
		
		findViewById(R.id.button_zoomin).setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// Steps one zoom level, then enables or disables the two buttons against the map's
	        	// zoom limits.
	        	baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(baiduMap.getMapStatus().zoom+1));
	        	if(baiduMap.getMapStatus().zoom>=baiduMap.getMaxZoomLevel())
	        		findViewById(R.id.button_zoomin).setEnabled(false);
	        	findViewById(R.id.button_zoomout).setEnabled(true);
	        }
        });
		
		findViewById(R.id.button_zoomout).setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(baiduMap.getMapStatus().zoom-1));
	        	if(baiduMap.getMapStatus().zoom<=baiduMap.getMinZoomLevel())
	        		findViewById(R.id.button_zoomout).setEnabled(false);
	        	findViewById(R.id.button_zoomin).setEnabled(true);
	        }
        });
		
		findViewById(R.id.btn_watchlocat).setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	if(devices.size()>0)
	        	{
	        		// With 3 devices, presses move selectedIndex from -1 to 0, 1, 2, then 3 wraps
	        		// to 0; an empty list does nothing.
	        		selectedIndex++;
	        		if(selectedIndex<0)
	        			selectedIndex = 0;
	        		else if(selectedIndex>(devices.size()-1))
	        			selectedIndex = 0;
	        		
	        		// focusMode is not changed here, unlike a marker tap, which sets it to 2.
	        		showDevice(selectedIndex);

	        		if(selectedLatLng!=null)
	        		{
		        		MapStatus.Builder statusBuilder = new MapStatus.Builder();
		        		statusBuilder.target(selectedLatLng).zoom(15.0f);
		        		baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(statusBuilder.build()));
	        		}
	        	}
	        }
        });
		
		findViewById(R.id.btn_mlocat).setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// Centers on the phone at zoom 15 only if a fix has arrived; any device selection
	        	// is dropped either way.
	        	if(myLatLng!=null){
	        		MapStatus.Builder statusBuilder = new MapStatus.Builder();
	        		statusBuilder.target(myLatLng).zoom(15.0f);
	        		baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(statusBuilder.build()));
	        	}
	        	if(popupShown)
	        	{
	        		mapView.removeView(popupView);
	        	}
	        	popupShown = false;
	        	selectedIndex = -1;
	        	// Leaves the device focus, or the status-change listener would move the map back
	        	// to the device.
	        	focusMode = 0;
	        }
        });
		
		baiduMap.setOnMapStatusChangeListener(new OnMapStatusChangeListener(){

			@Override
			public void onMapStatusChangeStart(MapStatus status) {
				
			}

			@Override
			public void onMapStatusChangeStart(MapStatus status, int reason) {
				
			}

			@Override
			public void onMapStatusChange(MapStatus status) {
				
			}

			@Override
			public void onMapStatusChangeFinish(MapStatus status) {
				// Only a finished move that kept tilt and rotation counts as a pan. The center is
				// then pulled back to the focus target if it differs.
				if(overlook == status.overlook && rotate == status.rotate){
					// Center is the midpoint of the visible bounds, e.g. northeast (40, 120) and
					// southwest (38, 116) give (39, 118).
					LatLng center = new LatLng(
							(status.bound.northeast.latitude+status.bound.southwest.latitude)/2,
							(status.bound.northeast.longitude+status.bound.southwest.longitude)/2);
					if(focusMode==1){
						if(myLatLng!=null && (center.latitude != myLatLng.latitude || center.longitude != myLatLng.longitude)){
							MapStatus.Builder statusBuilder = new MapStatus.Builder();
							statusBuilder.target(myLatLng);
							baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(statusBuilder.build()));
						}
					}else if(focusMode==2){
						if(selectedLatLng!=null && (center.latitude != selectedLatLng.latitude || center.longitude != selectedLatLng.longitude)){
							MapStatus.Builder statusBuilder = new MapStatus.Builder();
							statusBuilder.target(selectedLatLng);
							baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(statusBuilder.build()));
						}
					}
				}else{
					// After a tilt or rotate the new values are only recorded, so that gesture is
					// not undone.
					overlook = status.overlook;
					rotate = status.rotate;
				}
			}
		});
		
		((CheckBox)findViewById(R.id.checkBox_maptype)).setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				// Checked shows satellite imagery, unchecked the normal map.
				if(((CheckBox)findViewById(R.id.checkBox_maptype)).isChecked()){
					baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE); 
				}else{
					baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL); 
				}
			}});
    }
    
    /**
     * Builds bounds over the phone's fix, if known, and every device, then moves the camera so all
     * of them fit.
     */
    private void fitAllDevices()
    {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
	    
		if(myLatLng!=null)
			builder.include(myLatLng);
		
	    for (int i = 0; i < devices.size(); i++) {
	    	builder.include(new LatLng(devices.get(i).latitude, devices.get(i).longitude));
        }
	    
        LatLngBounds bounds = builder.build();

        baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(bounds));
        
    }
    
    private boolean firstLoad = true;
    /**
     * Requests the device list, whose reply comes back through onResult with action 0. firstLoad
     * is true only for the first request and after a refresh press.
     */
    private void loadDevices()
    {
	    WebServiceTask task = new WebServiceTask(this, 0, firstLoad, "GetMonitorByUserID");
	    HashMap<String,Object> params = new HashMap<String,Object>();
	    params.put("UserID", AppConfig.getInstance(this).getUserId());
	    params.put("TimeZones", AppConfig.getInstance(this).getTimeZone());
	    params.put("MapType", "Baidu");
	    // The server reply follows the device's language code, e.g. en.
	    params.put("Language", getResources().getConfiguration().locale.getLanguage());
		task.addListener(this);
	    task.callWithDirectResult(params);
	    // Cleared after the call so later timer reloads pass false.
	    firstLoad = false;
    }
    
    private boolean firstAddress = true;
    private LinearLayout addressLayout;
    /**
     * Fetches the street address for the given point, only while the address panel is visible; the
     * reply arrives in onResult with action 1.
     */
    private void loadAddress(double lat, double lng)
    {
    	if(addressLayout.getVisibility()==View.VISIBLE)
    	{
    		// The loading text appears only on the first lookup after a selection or refresh, so
    		// periodic lookups keep the previous address on screen until the new one arrives.
    		if(firstAddress)
			addressView.setText(AppConfig.getInstance(this).getSelectedDeviceName()+":"+getResources().getString(R.string.loading));
		    WebServiceTask task = new WebServiceTask(this, 1, false, "GetAddressByLatlng");
		    HashMap<String,Object> params = new HashMap<String,Object>();
		    params.put("Lat", String.valueOf(lat));
		    params.put("Lng", String.valueOf(lng));
		    params.put("MapType", "Baidu");
		    params.put("Language", getResources().getConfiguration().locale.getLanguage());
			task.addListener(this);
		    task.call(params);
		    firstAddress = false;
    	}
    }

    @Override
    protected void onDestroy() {
    	// Forwards the lifecycle to the map view before the activity is torn down.
    	mapView.onDestroy();
        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
    	// Cleared first so the location receiver stops the client if a fix still arrives.
    	resumed = false;
    	if(refreshThread != null)
            refreshThread.interrupt();
    	mapView.onPause();
    	if(locationClient!=null){
    		locationClient.stop();
    	}
        super.onPause();
    }
    
    @Override
    protected void onResume() {
    	resumed = true;
    	// Setting countdown to 1 and sending a tick here makes that first tick reload the devices
    	// at once.
    	countdown = 1;
    	timerHandler.sendEmptyMessage(0);
    	refreshThread = new Thread(new Runnable() {            
            @Override
            public void run() {
                try {    
                    // Runs until interrupted, posting one tick per second to the main thread
                    // through timerHandler.
                    while (true) {
                        timerHandler.sendEmptyMessage(0);
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    	refreshThread.start();
    	mapView.onResume();
    	if(locationClient!=null)
    		locationClient.start();
        super.onResume();
    }
    
    
    /**
     * Created on the main thread with the activity, so its ticks run there and may touch views.
     */
    private Handler timerHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
        	
        	try{
	            super.handleMessage(msg);

	            // With timeoutSeconds 15, a reload runs at 0 and countdown resets to 15. The
	            // following ticks show 14, 13 and so on until 0 triggers the next reload.
	            countdown--;
	    		if(countdown <= 0)
	    		{
	    			loadDevices();
	    			countdown = timeoutSeconds;
	    		}
	    		// The #n placeholder in the refresh_timeout string is replaced by the seconds
	    		// left.
	    		timeoutView.setText(getResources().getString(R.string.refresh_timeout).replace("#n", String.valueOf(countdown)));
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        }
    };
    
    /**
     * Shows the popup for devices.get(index) and makes it the selected device; index must lie
     * within the current list.
     */
    public void showDevice(int index)
    {
    	// Detached first, since the same popup view is added again below.
    	if(popupShown)
    	{
    		mapView.removeView(popupView);
    	}
    	
    	String status = "";
		String loc="";
		// count holds the numeric status parsed in onResult. Values 0 to 4 pick a status label
		// followed by the status suffix, and any other value leaves status empty.
		switch(devices.get(index).count)
		{
			case 0:
				status = getResources().getString(R.string.notenabled) + " " + devices.get(index).description;
				break;
			case 1:
				status = getResources().getString(R.string.movement) + " " + devices.get(index).description;
				break;
			case 2:
				status = getResources().getString(R.string.stationary) + " " + devices.get(index).description;
				break;
			case 3:
				status = getResources().getString(R.string.offline) + " " + devices.get(index).description;				
				break;
			case 4:
				status = getResources().getString(R.string.arrears) + " " + devices.get(index).description;				
				break;
		}
		// level holds the isGPS field; unknown values fall back to GPS here.
		switch (devices.get(index).level) {
		case 0:
			loc = "LBS";
			break;
		case 1:
			loc = "GPS";
			break;
		case 2:
			loc = "WIFI";
			break;
		default:
			loc = "GPS";
			break;
		}
		// Fields are reused here: altitude is the speed, time is the course passed to DeviceIcons,
		// and remark is the position time.
		String detail = getString(R.string.state)+status+"\n"+getString(R.string.speed)
				+":"+devices.get(index).altitude+"Km/h\t\t\t"+getString(R.string.course)
				+getString(DeviceIcons.getCourseResId(Integer.parseInt(devices.get(index).time)))+"\n"
				+getString(R.string.location_type)+loc;
		
		// online holds isStop==1 and code holds stm, read as minutes. For example, 1500 gives 1
		// day, (1500-1440)/60 = 1 hour and 0 minutes. 75 gives 1 hour 15 minutes with no day part.
		if(devices.get(index).online)
    	{
			 int days = Integer.parseInt(devices.get(index).code)/1440;
			 int hours = (Integer.parseInt(devices.get(index).code)-(days*24*60))/60;
			 int mins = Integer.parseInt(devices.get(index).code)-(days*24*60)-hours*60;
			 detail =detail+"\n"+getResources().getString(R.string.parkingTime)+":"+(days>0?(days+getResources().getString(R.string.day)):"")+(hours>0||days>0?hours+getResources().getString(R.string.hour):"")+mins+getResources().getString(R.string.minute);
    	}
		detail =detail+"\n"+getString(R.string.locationTime)+devices.get(index).remark;
		popTitle.setText(devices.get(index).name);
		popupText.setText(detail);
		selectedLatLng = new LatLng(devices.get(index).latitude, devices.get(index).longitude);
		MapViewLayoutParams.Builder builder = new MapViewLayoutParams.Builder(); 
		builder.position(selectedLatLng); 
		builder.align(4, 16);
		builder.yOffset(-dpToPx(10));
		builder.layoutMode(ELayoutMode.mapMode);
		// Anchored to the device in map mode so the popup moves with the map, raised 10 dp above
		// the point.
		mapView.addView(popupView, builder.build());
		popupShown = true;
		
		// A new selection starts the address lookup with the loading text again.
		firstAddress = true;
    	addressView.setText("");
    	addressLayout.setVisibility(View.VISIBLE);
    	// Stores the selection for use elsewhere; type holds the model and address holds
    	// modelName.
    	AppConfig.getInstance(this).setSelectedDevice(devices.get(index).id);
    	AppConfig.getInstance(this).setSelectedDeviceModel(devices.get(index).type);
    	AppConfig.getInstance(this).setSelectedModelName(devices.get(index).address);
    	AppConfig.getInstance(this).setSelectedDeviceName(devices.get(index).name);
    	
    	Application application = (Application)this.getApplication();
    	
    	// Looks up this device's sendCommand in the application's device array by id. If no row
    	// matches, or reading every candidate row fails, the fixed default string is stored
    	// instead.
    	JSONArray deviceArray = Application.getDeviceArray();
    	int i = 0;
    	boolean commandSet = false;
    	for(i=0;i<deviceArray.length();i++)
    	{
    		try {
    			JSONObject device = deviceArray.getJSONObject(i);
    			if(AppConfig.getInstance(this).getSelectedDevice() == device.getInt("id"))
    			{
    		    	AppConfig.getInstance(this).setCommand(device.getString("sendCommand"));
    		    	commandSet = true;
    				break;
    			}
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	if(!commandSet)
    	{
	    	AppConfig.getInstance(this).setCommand("0-0-0-0-0");
    	}
    	
		// Runs after the panel is made visible, since loadAddress does nothing otherwise.
		loadAddress(devices.get(index).latitude,devices.get(index).longitude);
    }
    
	@Override
	public void onResult(String methodName, int action, String result) {
		if (action == 0) {
			try {
				JSONObject response = new JSONObject(result);
				// The rows are parsed into a new list that replaces the old one only when all are
				// read, so a JSON error midway keeps the last full list that the markers' tags index.
				List<Position> parsed = new LinkedList<Position>();
				JSONArray deviceArray = response.getJSONArray("devices");
				int count = deviceArray.length();
				for (int n = 0; n < count; n++) {
					JSONObject itemObj = deviceArray.getJSONObject(n);
					Position dev = new Position();
					dev.id = itemObj.getInt("id");
					dev.name = itemObj.getString("name");
					dev.type = itemObj.getInt("model");
					dev.address = itemObj.getString("modelName");
					dev.remark = itemObj.getString("positionTime");
					dev.longitude = Double.parseDouble(itemObj.getString("lng"));
					dev.latitude = Double.parseDouble(itemObj.getString("lat"));
					dev.time = itemObj.getString("course");
					dev.altitude = Double.parseDouble(itemObj.getString("speed"));
					dev.level = itemObj.getInt("isGPS");
					// When true, showDevice and deviceHandler add a parking time computed from
					// stm.
					dev.online = itemObj.getInt("isStop")==1;
					dev.code = itemObj.getString("stm");
					
					dev.description="";
					// A status such as 2-abc gives count 2 and description abc; a plain 3 gives
					// count 3 and an empty description.
					if(itemObj.getString("status").indexOf("-")>=0)
					{
						String[] statusParts = itemObj.getString("status").split("-");
						dev.count = Integer.parseInt(statusParts[0]);
						if(statusParts.length>1)
						{
							dev.description=statusParts[1];
						}
					}
					else
					{
						dev.count = itemObj.getInt("status");
					}
					parsed.add(dev);					
				}
				devices = parsed;
				// Marker updates are posted to deviceHandler, which runs them on the main thread.
				deviceHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		else
		{
			// An empty address hides the text view, while the panel itself keeps its visibility.
			if(result.length()>0)
			{
				this.addressView.setVisibility(View.VISIBLE);
				this.addressView.setText(AppConfig.getInstance(this).getSelectedDeviceName()+":"+result);
			}
			else{
				
			this.addressView.setVisibility(View.GONE);
					}
		}
	}

    /**
     * Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5 = 28.
     */
    public int dpToPx(float dip) {

        return (int) (dip * getResources().getDisplayMetrics().density + 0.5f);

    }
    /**
     * Runs after each device list arrives: it updates markers, keeps the camera on its focus
     * target and rebuilds the popup for the selected device.
     */
    private Handler deviceHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
        	
        	try{
	            super.handleMessage(msg);
        		
            	Boolean isContained = false;
            	int selectedDeviceIndex = -1;
	            //先检测所有设备是否已加载，未加载或状态需要更新的，更新图标
            	for(int i=0; i<devices.size(); ++i)
            	{

            		// Finds the selected device's index in the new list so the popup can follow
            		// it.
            		if(AppConfig.getInstance(Monitoring.this).getSelectedDevice()==devices.get(i).id)
            		{
            			selectedDeviceIndex = i;
            		}
            		
	            	String deviceId = String.valueOf(devices.get(i).id);
        			isContained = deviceMap.containsKey(deviceId);
            		
            		// An unchanged device keeps its marker as it is; deviceMap holds the Position
            		// from that marker's last update.
            		if(isContained && (deviceMap.get(deviceId).count==devices.get(i).count)
            				&& (deviceMap.get(deviceId).time==devices.get(i).time)
            				&& (deviceMap.get(deviceId).latitude==devices.get(i).latitude)
            				&& (deviceMap.get(deviceId).longitude==devices.get(i).longitude)
            				)
            		{
            			//状态未更新
            		}
            		else
            		{
            			//状态已更新
                		
            	        LatLng llOverlay = new LatLng(devices.get(i).latitude, devices.get(i).longitude);
                		Drawable icon = null;
                		// The icon depends on the course held in time and the status held in
                		// count.
                		icon = getResources().getDrawable(DeviceIcons.getIconResId(Integer.parseInt(devices.get(i).time), devices.get(i).count));
                		
            			// selectedLatLng moves only when the selected device's marker changes.
            			if(AppConfig.getInstance(Monitoring.this).getSelectedDevice()==devices.get(i).id){
            				selectedLatLng = llOverlay;
            			}
            			
            			RelativeLayout marker = null;
            			// Existing markers are reused and repositioned with updateViewLayout. New
            			// ones are inflated once, wired to onClick and added to the map.
            			if(markerLayouts.containsKey(deviceId))
            			{
            				marker = markerLayouts.get(deviceId);
            			}
            			else
            			{
            				marker = (RelativeLayout) getLayoutInflater().inflate(R.layout.map_item_bd, null);
            	            marker.setOnClickListener(Monitoring.this);
            			}
            			
            			TextView tv = (TextView)marker.findViewById(R.id.textView_map_item);
            			ImageView iv = (ImageView)marker.findViewById(R.id.imageView_map_item);
            			iv.setImageDrawable(icon);
            			tv.setText(devices.get(i).name);
            			// The tag is the index in the current list; onClick reads it to pick the
            			// device.
            			marker.setTag(i);
            			
            			MapViewLayoutParams.Builder builder = new MapViewLayoutParams.Builder();
            			builder.position(llOverlay);
            			builder.width(dpToPx(400));
            			builder.align(4, 32);
            			builder.layoutMode(ELayoutMode.mapMode);
                		deviceMap.put(String.valueOf(devices.get(i).id), devices.get(i));
            			
            			if(markerLayouts.containsKey(deviceId))
            			{
            				mapView.updateViewLayout(marker, builder.build());
            			}
            			else
            			{
            				mapView.addView(marker, builder.build());
                			markerLayouts.put(deviceId, marker);
            			}

            		}
            	}
		        // Focus 2 recentres on the selected device when the view's midpoint differs.
		        // Global focus fits all points only while a fit is pending.
		        if(focusMode==2 && selectedLatLng!=null){
		    		LatLng center = new LatLng(
							(baiduMap.getMapStatus().bound.northeast.latitude+baiduMap.getMapStatus().bound.southwest.latitude)/2,
							(baiduMap.getMapStatus().bound.northeast.longitude+baiduMap.getMapStatus().bound.southwest.longitude)/2);
		        	if(selectedLatLng!=null && (center.latitude != selectedLatLng.latitude || center.longitude != selectedLatLng.longitude)){
						MapStatus.Builder statusBuilder = new MapStatus.Builder();
						statusBuilder.target(selectedLatLng);
						baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(statusBuilder.build()));
					}
		        }else if(focusMode==0){
		        	if(fitPending || updatePending){
		        		fitPending = false;
		        		fitAllDevices();
		        	}
		        }
		        // Cleared after the first pass whatever the focus, so later reloads leave the
		        // camera alone.
		        updatePending = false;
            	
            	// Rebuilds the open popup from the fresh data: it is removed, refilled and added
            	// again at selectedLatLng, and the address is fetched again.
            	if(popupShown && selectedDeviceIndex>-1)
            	{
            		mapView.removeView(popupView);
            		
					loadAddress(devices.get(selectedDeviceIndex).latitude,devices.get(selectedDeviceIndex).longitude);
					
					String status = "";
					String loc="";
					switch(devices.get(selectedDeviceIndex).count)
					{
						case 0:
							status=getResources().getString(R.string.notenabled) + " " + devices.get(selectedDeviceIndex).description;
							break;
						case 1:
							status=getResources().getString(R.string.movement) + " " + devices.get(selectedDeviceIndex).description;
							break;
						case 2:
							status=getResources().getString(R.string.stationary) + " " + devices.get(selectedDeviceIndex).description;
							break;
						case 3:
							status=getResources().getString(R.string.offline) + " " + devices.get(selectedDeviceIndex).description;
							break;
						case 4:
							status=getResources().getString(R.string.arrears) + " " + devices.get(selectedDeviceIndex).description;
							break;
					}
					// Unlike showDevice, an unknown level leaves the location type empty here.
					switch (devices.get(selectedDeviceIndex).level) {
					case 0:
						loc = "LBS";
						break;
					case 1:
						loc = "GPS";
						break;
					case 2:
						loc = "WIFI";
					break;
					default:
						break;
					}

					String detail="";
					detail =getString(R.string.state)+status+"\n"+getString(R.string.speed)
							+":"+devices.get(selectedDeviceIndex).altitude+"Km/h\t\t\t"+getString(R.string.course)
							+":"+getString(DeviceIcons.getCourseResId(Integer.parseInt(devices.get(selectedDeviceIndex).time)))+"\n"
							+getString(R.string.location_type)+loc;
					if(devices.get(selectedDeviceIndex).online)
			    	{
						 // Same minutes split into days, hours and minutes as in showDevice.
						 int days = Integer.parseInt(devices.get(selectedDeviceIndex).code)/1440;
						 int hours = (Integer.parseInt(devices.get(selectedDeviceIndex).code)-(days*24*60))/60;
						 int mins = Integer.parseInt(devices.get(selectedDeviceIndex).code)-(days*24*60)-hours*60;
						 detail =detail+"\n"+getResources().getString(R.string.parkingTime)+":"+(days>0?(days+getResources().getString(R.string.day)):"")+(hours>0||days>0?hours+getResources().getString(R.string.hour):"")+mins+getResources().getString(R.string.minute);
					
			    	}
					detail =detail+"\n"+getString(R.string.locationTime)+devices.get(selectedDeviceIndex).remark;
					popTitle.setText(devices.get(selectedDeviceIndex).name);
					popupText.setText(detail);
               
                    MapViewLayoutParams.Builder builder = new MapViewLayoutParams.Builder();
					builder.position(selectedLatLng);    
					builder.align(4, 16);
					builder.yOffset(-dpToPx(10));
					builder.layoutMode(ELayoutMode.mapMode);
					mapView.addView(popupView, builder.build());
					
            	}
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        }
    };

	/**
	 * Handles a marker tap: parses the tag as an index, selects that device in focus mode 2 and
	 * centers the map on it.
	 */
	@Override
	public void onClick(View v) {
		int idx = Integer.parseInt(v.getTag().toString());
		focusMode = 2;
		showDevice(idx);
		MapStatus.Builder statusBuilder = new MapStatus.Builder();
		statusBuilder.target(selectedLatLng);
		baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(statusBuilder.build()));
		// Puts the cycling index past the end, so the next watch-button press wraps to the first
		// device.
		selectedIndex = devices.size();
	}

}
