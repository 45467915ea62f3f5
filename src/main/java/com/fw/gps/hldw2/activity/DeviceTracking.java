/*
 * Shows one selected tracked device on a map next to the phone's own position, refreshing the
 * device by polling a web service. onResume starts a thread that posts a tick to countdownHandler
 * every second. When the countdown runs out, requestTracking fires a type 0 request. onResult
 * parses the reply into deviceInfo and posts updateHandler, which redraws the marker, popup,
 * distance and route, and locationHandler, which asks for a street address (type 1).
 * LocationReceiver feeds phone fixes into the same placement rule, and onClick drives the side
 * drawer, device commands (type 101) and the other screens.
 */
package com.fw.gps.hldw2.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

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
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.DistanceUtil;
import com.fw.gps.hldw2.gpshome.R;
import com.fw.gps.hldw2.service.Alert;
import com.fw.gps.model.Position;
import com.fw.gps.util.Application;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.DeviceIcons;
import com.fw.gps.util.WebServiceTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceTracking extends Activity implements OnClickListener,
    WebServiceTask.OnResultListener
{
    /**
     * Drawer state used by btn_left to toggle the left drawer; DrawerStateListener keeps these
     * flags in step when the drawer changes by other means.
     */
    private DrawerLayout drawerLayout;
    private RelativeLayout leftDrawer;
    private View currentDrawerView;
    private boolean drawerOpen = false;
    private boolean drawerClosed = true;

    /**
     * Selected device ID sent as DeviceID in GetTracking. It is re-read from AppConfig in
     * onResume, so choosing another device elsewhere takes effect on return.
     */
    private int deviceId = 0;
    /**
     * Model number of the selected device, reloaded on each onResume. It decides what the refresh
     * button does, which menu rows show and which settings screen btn_right opens.
     */
    int deviceType;
    private MapView mapView = null;
    private BaiduMap baiduMap;
    /**
     * refreshInterval is the number of seconds between polls. countdown is the seconds left,
     * lowered by one per tick; setting it to 1 forces a fetch on the next tick.
     */
    private int refreshInterval = 10, countdown = 10;
    private TextView timeoutView, addressView, titleView;
    ImageButton refreshButton;
    public LocationReceiver locationReceiver = new LocationReceiver();
    LocationClient locationClient;
    /**
     * myLatLng is the latest phone fix and deviceLatLng the latest server position. carLatLng is
     * where the marker, popup and route start are drawn, and it always points at one of the other
     * two.
     */
    private LatLng myLatLng;
    private LatLng deviceLatLng;
    private LatLng carLatLng;
    /**
     * Either flag makes the next updateHandler pass call zoomToFit. initialLoad is set in onCreate
     * and cleared after the first pass, so the first data zooms to fit both points.
     */
    boolean boundsPending = false, initialLoad = false;
    private Thread refreshThread = null;
    private TextView popContent = null, popTitle;
    private View popView = null;
    /**
     * Metres between device and phone, written only by updateDistance and kept unchanged when a
     * point is missing. Its starting value of 1000 exceeds both the 500 m and 200 m thresholds, so
     * before any real distance exists the placement rule picks the device position.
     */
    double distance = 1000.0;
    private ImageView markerView;
    /**
     * Latest tracking reply. onResult reuses Position fields: remark holds the position time, time
     * the course, altitude the speed, online the isStop flag, level the isGPS type, code the
     * stopped minutes, count the status code and description the status suffix.
     */
    private Position deviceInfo;
    /**
     * popVisible tracks whether popView is attached to the map. It starts true so the first update
     * shows it; tapping the popup clears it and tapping the marker sets it again. resumed is true
     * between onResume and onPause and gates LocationReceiver.
     */
    private boolean popVisible = true, resumed;
    private int permissionRequestCode = 1;

    /**
     * Runs each tick on the main thread. onResume sets countdown to 1 and posts one message, which
     * drops it to 0 and triggers an immediate fetch and a reset to refreshInterval. The thread's
     * first message follows at once, so the label shows 9 right away and then counts down each
     * second.
     */
    private Handler countdownHandler = new Handler()
    {

        @Override
        public void handleMessage(android.os.Message m)
        {

            try
            {
                super.handleMessage(m);
                countdown--;
                if (countdown <= 0)
                {
                    requestTracking();
                    countdown = refreshInterval;
                }
                // The string resource holds a "#n" placeholder that is replaced by the seconds
                // remaining.
                timeoutView.setText(getResources()
                    .getString(R.string.refresh_timeout).replace("#n",
                        String.valueOf(countdown)));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

    };

    /**
     * firstLoad is true only for the first tracking request and again after a manual refresh, and
     * is passed as the third WebServiceTask argument. While firstAddress is true, requestAddress
     * first resets the address label to the loading text.
     */
    private boolean firstLoad = true, firstAddress = true;
    /**
     * Redraws everything from deviceInfo on the main thread. If deviceInfo is still null or a
     * number field does not parse, the exception is caught and printed, and the map is left as it
     * was.
     */
    private Handler updateHandler = new Handler()
    {

        @Override
        public void handleMessage(android.os.Message msg)
        {
            try
            {
                super.handleMessage(msg);
                if (popVisible)
                {
                    // The popup is detached first so it can be re-attached at the new position
                    // further down; it is only attached while popVisible is true.
                    mapView.removeView(popView);
                }
                deviceLatLng = new LatLng(deviceInfo.latitude,
                    deviceInfo.longitude);
                updateDistance();
                // Placement rule. Type 1 (GPS) always uses the device point. Type 0 (LBS) uses it
                // only beyond 500 m and type 2 (WIFI) only beyond 200 m; closer coarse fixes are
                // drawn at the phone. Example: an LBS fix 300 m away puts the car at myLatLng,
                // while one 600 m away puts it at deviceLatLng.
                if ((locationType == 0 && distance > 500)
                    || locationType == 1
                    || (locationType == 2 && distance > 200))
                {
                    carLatLng = deviceLatLng;
                }
                else
                {
                    carLatLng = myLatLng;
                }
                // The icon is chosen from the course (deviceInfo.time parsed as an integer) and
                // the status code in deviceInfo.count.
                Drawable drawable = getResources().getDrawable(
                    DeviceIcons.getIconResId(Integer.parseInt(deviceInfo.time),
                        deviceInfo.count));
                // 设置Marker覆盖物的参数
                MapViewLayoutParams.Builder builder = new MapViewLayoutParams.Builder();
                builder.position(carLatLng);
                builder.align(4, 32);
                // 使用 MapMode.MAP 模式来设定 View 在底图上固定的地理位置，地图 follow 过程中，可见范围也会随之更新
                builder.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
                // The marker view is created and attached once. Later passes only swap its
                // drawable and move it, so the map never holds more than one marker view.
                if (markerView == null)
                {
                    markerView = new ImageView(DeviceTracking.this);
                    markerView.setImageDrawable(drawable);
                    mapView.addView(markerView, builder.build());
                    markerView.setOnClickListener(new OnClickListener()
                    {

                        @Override
                        public void onClick(View v)
                        {
                            // Tapping the marker brings the popup back by setting popVisible and
                            // forcing a redraw, then centres the map on the car.
                            popVisible = true;
                            updateHandler.sendEmptyMessage(0);
                            MapStatus.Builder builder = new MapStatus.Builder();
                            builder.target(carLatLng);
                            baiduMap.setMapStatus(MapStatusUpdateFactory
                                .newMapStatus(builder.build()));
                        }
                    });
                }
                else
                {
                    markerView.setImageDrawable(drawable);
                    mapView.updateViewLayout(markerView, builder.build());
                }
                String content = "";
                // Maps the server status code to its label plus any suffix text. A code outside 0
                // to 4 leaves content empty, so only the state prefix is shown.
                switch (deviceInfo.count)
                {
                case 0:
                    content = getResources().getString(R.string.notenabled)
                        + " " + deviceInfo.description;
                    break;
                case 1:
                    content = getResources().getString(R.string.movement) + " "
                        + deviceInfo.description;
                    break;
                case 2:
                    content = getResources().getString(R.string.stationary)
                        + " " + deviceInfo.description;
                    break;
                case 3:
                    content = getResources().getString(R.string.offline) + " "
                        + deviceInfo.description;
                    break;
                case 4:
                    content = getResources().getString(R.string.arrears) + " "
                        + deviceInfo.description;
                    break;
                default:
                    break;
                }
                String level = "GPS";
                switch (deviceInfo.level)
                {
                case 0:
                    level = "LBS";
                    break;

                case 1:
                    level = "GPS";
                    break;

                case 2:
                    level = "WIFI";
                    break;
                default:
                    level = "GPS";
                    break;
                }
                // Builds the popup body: state, speed from the reused altitude field, a course
                // label resource, and the location type name chosen above.
                content = getString(R.string.state) + content
                    + "\n"
                    + getString(R.string.speed)
                    + ":"
                    + deviceInfo.altitude
                    + "Km/h\t\t\t"
                    + getString(R.string.course)
                    + ":"
                    + getString(DeviceIcons
                        .getCourseResId(Integer.parseInt(deviceInfo.time))) + "\n"
                    + getString(R.string.location_type) + level;
                // When the isStop flag was 1, code holds the stopped time in minutes, split here
                // into days, hours and minutes. Example: 1500 gives 1 day (1440), (1500-1440)/60 =
                // 1 hour and 0 minutes. Hours appear whenever days do, so 1441 shows 1 day 0 hours
                // 1 minute, and minutes are always shown.
                if (deviceInfo.online)
                {
                    int dayInt = Integer.parseInt(deviceInfo.code) / 1440;
                    int hourInt = (Integer.parseInt(deviceInfo.code) - dayInt
                        * 24 * 60) / 60;
                    int minuteInt = Integer.parseInt(deviceInfo.code)
                        - dayInt * 24 * 60 - hourInt * 60;
                    content += "\n"
                        + getString(R.string.stopTime)
                        + (dayInt > 0 ? dayInt + getString(R.string.day) : "")
                        + ((hourInt > 0 || dayInt > 0) ? hourInt
                            + getString(R.string.hour) : "")
                        + minuteInt + getString(R.string.minute);
                }
                String desc = content
                    + "\n"
                    + getString(R.string.locationTime)
                    + deviceInfo.remark;
                // 设置Marker覆盖物的参数
                MapViewLayoutParams.Builder popParams = new MapViewLayoutParams.Builder();
                popParams.position(carLatLng);
                // Raises the popup 10 dp so it sits above the marker instead of covering it.
                popParams.yOffset(-dpToPx(10));
                popParams.align(4, 16);
                popParams.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
                // The popup is inflated once and keeps references to its title and text views.
                // Tapping it detaches it and clears popVisible until the marker is tapped again.
                if (popView == null)
                {
                    popView = getLayoutInflater().inflate(R.layout.pop_view,
                        null);
                    popTitle = (TextView) popView.findViewById(R.id.tv_title);
                    popContent = (TextView) popView.findViewById(R.id.textcache);
                    popTitle.setText(deviceInfo.name);
                    popContent.setText(desc);
                    popView.setOnClickListener(new OnClickListener()
                    {

                        @Override
                        public void onClick(View v)
                        {
                            if (popVisible)
                            {
                                mapView.removeView(popView);
                            }
                            popVisible = false;
                        }
                    });
                    mapView.addView(popView, popParams.build());
                }
                else
                {
                    popTitle.setText(deviceInfo.name);
                    popContent.setText(desc);
                    // Re-attach only when visible; the view was detached at the top of this pass
                    // in that case, so it is never added twice.
                    if (popVisible)
                        mapView.addView(popView, popParams.build());
                }
                // Zoom-to-fit runs on the first pass after onCreate, and later only when
                // boundsPending was set, so later polls keep the user's zoom.
                if (boundsPending || initialLoad)
                {
                    boundsPending = false;
                    zoomToFit();
                }
                initialLoad = false;
                // The route line is redrawn on every pass because carLatLng may have moved.
                drawRoute();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    /**
     * The single route polyline currently on the map, kept so drawRoute can remove it before
     * adding the next one.
     */
    Overlay routeOverlay;
    /**
     * Copy of the last reply's isGPS value (0 LBS, 1 GPS, 2 WIFI), used by the placement rule. It
     * starts at 0 in onCreate.
     */
    int locationType;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this call has to come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initialLoad = true;
        locationType = 0;
        Application app = (Application) getApplication();
        setContentView(R.layout.devicetracking);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        leftDrawer = (RelativeLayout) findViewById(R.id.left_drawer);
        titleView = (TextView) findViewById(R.id.textView_Title);
        currentDrawerView = leftDrawer;
        // set a custom shadow that overlays the main content when the drawer
        // opens
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
            GravityCompat.START);
        // setup the drawer layout
        drawerLayout.setDrawerListener(new DrawerStateListener());
        // User swipes cannot open the drawer; it is opened and closed from onClick through
        // btn_left.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.btn_right).setOnClickListener(this);
        findViewById(R.id.btn_refresh_loc).setOnClickListener(this);
        findViewById(R.id.btn_navi).setOnClickListener(this);
        findViewById(R.id.btn_panoview).setOnClickListener(this);
        findViewById(R.id.rl_device_list).setOnClickListener(this);
        findViewById(R.id.rl_monitor).setOnClickListener(this);
        findViewById(R.id.rl_history).setOnClickListener(this);
        findViewById(R.id.rl_fence).setOnClickListener(this);
        findViewById(R.id.rl_mileage_count).setOnClickListener(this);
        findViewById(R.id.rl_tape).setOnClickListener(this);
        findViewById(R.id.rl_msg).setOnClickListener(this);
        findViewById(R.id.rl_alarm).setOnClickListener(this);
        findViewById(R.id.rl_setting).setOnClickListener(this);
        findViewById(R.id.rl_setting).setVisibility(View.GONE);
        findViewById(R.id.rl_logout).setOnClickListener(this);
        findViewById(R.id.rl_device_info).setOnClickListener(this);
        findViewById(R.id.rl_pwd).setOnClickListener(this);
        findViewById(R.id.rl_dmsg).setOnClickListener(this);
        findViewById(R.id.rl_health_center).setOnClickListener(this);
        findViewById(R.id.rl_recharge).setOnClickListener(this);
        // 在国内版本隐藏充值选项
        if (Locale.getDefault().toString().toLowerCase().contains("zh")
            && Locale.getDefault().toString().toLowerCase().contains("cn"))
        {
            findViewById(R.id.rl_recharge).setVisibility(View.GONE);
        }

        refreshButton = (ImageButton) findViewById(R.id.btn_refresh_loc);
        addressView = (TextView) findViewById(R.id.textView_address);
        addressView.setText(AppConfig.getInstance(this)
            .getSelectedDeviceName()
            + ":"
            + getResources().getString(R.string.loading));
        timeoutView = (TextView) findViewById(R.id.textView_timeout);

        // map initialization
        mapView = (MapView) findViewById(R.id.bmapsView);
        baiduMap = mapView.getMap();
        mapView.showScaleControl(true);

        mapView.showZoomControls(false);
        MapStatus.Builder builder = new MapStatus.Builder();
        // Fixed starting view at zoom 5, used until the first zoomToFit or a centring button moves
        // the map.
        builder
            .target(new LatLng(35.915, 112.4035))
            .zoom(5);
        baiduMap.setMapStatus(MapStatusUpdateFactory
            .newMapStatus(builder.build()));

        deviceId = AppConfig.getInstance(this).getSelectedDevice();
        locationClient = new LocationClient(getApplicationContext());
        locationClient.registerLocationListener(this.locationReceiver);
        LocationClientOption locationOption = new LocationClientOption();
        locationOption.setOpenGps(true);
        // Phone fixes are requested in bd09ll coordinates so they line up with the map and with
        // the positions fetched using MapType Baidu.
        locationOption.setCoorType("bd09ll");
        // Asks the location client for a new fix every 10 seconds; each fix arrives in
        // LocationReceiver.
        locationOption.setScanSpan(10 * 1000);
        locationClient.setLocOption(locationOption);
        baiduMap.setMyLocationEnabled(true);

        findViewById(R.id.button_zoomin).setOnClickListener(
            new OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // Each tap steps one zoom level. The button disables itself at the map's limit
                    // and re-enables the opposite one, and the zoom-out handler below mirrors
                    // this.
                    baiduMap.setMapStatus(MapStatusUpdateFactory
                        .zoomTo(baiduMap.getMapStatus().zoom + 1));
                    if (baiduMap.getMapStatus().zoom >= baiduMap
                        .getMaxZoomLevel())
                    {
                        findViewById(R.id.button_zoomin).setEnabled(false);
                    }
                    findViewById(R.id.button_zoomout).setEnabled(true);
                }
            });
        findViewById(R.id.button_zoomout).setOnClickListener(
            new OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    baiduMap.setMapStatus(MapStatusUpdateFactory
                        .zoomTo(baiduMap.getMapStatus().zoom - 1));
                    if (baiduMap.getMapStatus().zoom <= baiduMap
                        .getMinZoomLevel())
                    {
                        findViewById(R.id.button_zoomout).setEnabled(false);
                    }
                    findViewById(R.id.button_zoomin).setEnabled(true);
                }
            });

        // Both points are still null here, so this only hides the distance panel until real
        // positions arrive.
        updateDistance();
        findViewById(R.id.btn_watchlocat).setOnClickListener(
            new OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // Centres on the car at street-level zoom 15; it does nothing until a position
                    // has been placed.
                    if (carLatLng != null)
                    {
                        MapStatus.Builder builder = new MapStatus.Builder();
                        builder
                            .target(carLatLng)
                            .zoom(15);
                        baiduMap.setMapStatus(MapStatusUpdateFactory
                            .newMapStatus(builder.build()));
                    }
                }
            });
        findViewById(R.id.btn_mlocat).setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                if (myLatLng != null)
                {
                    MapStatus.Builder builder = new MapStatus.Builder();
                    builder
                        .target(myLatLng)
                        .zoom(15);
                    baiduMap.setMapStatus(MapStatusUpdateFactory
                        .newMapStatus(builder.build()));
                }
            }
        });
        ((CheckBox) findViewById(R.id.checkBox_maptype))
            .setOnCheckedChangeListener(new OnCheckedChangeListener()
            {

                @Override
                public void onCheckedChanged(CompoundButton v, boolean isChecked)
                {
                    // Reads the checkbox itself instead of the isChecked argument; both reflect
                    // the same new state.
                    if (((CheckBox) findViewById(R.id.checkBox_maptype))
                        .isChecked())
                    {
                        baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
                    }
                    else
                    {
                        baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
                    }
                }
            });
        // Starts the Alert service for this session; logout and the exit dialog both stop it
        // again.
        startService(new Intent(this, Alert.class));
        // For login type 1, the device list, monitoring and message rows are hidden.
        if (AppConfig.getInstance(this).getLoginType() == 1)
        {
            findViewById(R.id.rl_device_list).setVisibility(View.GONE);
            findViewById(R.id.rl_monitor).setVisibility(View.GONE);
            findViewById(R.id.rl_msg).setVisibility(View.GONE);
        }
        checkPermissions();
    }

    /**
     * Runtime checks apply only from API 23 on. If the five checked permissions are all granted,
     * it returns without asking; otherwise it requests them together with CALL_PHONE under
     * permissionRequestCode.
     */
    private void checkPermissions()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return;
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED)
        {
            return;
        }
        requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.VIBRATE }, permissionRequestCode);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results)
    {
        if (results.length == 1 && results[0] == PackageManager.PERMISSION_GRANTED)
        {
            int requestCode = permissionRequestCode;
        }
    }

    /**
     * Shows the device-to-phone distance in the banner. The panel is hidden when either point is
     * missing, when the phone coordinates are 0 or -1 (treated as no fix), or when the distance
     * exceeds 3,000,000 m.
     */
    private void updateDistance()
    {
        if (deviceLatLng == null || myLatLng == null || myLatLng.latitude == 0
            || myLatLng.longitude == 0 || myLatLng.latitude == -1
            || myLatLng.longitude == -1)
        {
            findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
            return;
        }
        distance = DistanceUtil.getDistance(deviceLatLng, myLatLng);
        if (distance <= 3000000)
        {
            if (distance < 1000)
            {
                // Same rule as updateHandler, so the "nearby" text appears exactly when the car is
                // drawn at the phone's position. Example: a WIFI fix 150 m away shows "nearby",
                // while a GPS fix 150 m away shows "150m".
                if ((locationType == 0 && distance > 500)
                    || locationType == 1
                    || (locationType == 2 && distance > 200))
                {
                    findViewById(R.id.linearLayout_distance).setVisibility(
                        View.VISIBLE);
                    ((TextView) findViewById(R.id.textView_distance))
                        .setText(getResources().getString(
                            R.string.distance_between_you_and_car)
                            + " "
                            + (int) distance
                            + "m");
                }
                else
                {
                    findViewById(R.id.linearLayout_distance).setVisibility(
                        View.VISIBLE);
                    ((TextView) findViewById(R.id.textView_distance))
                        .setText(R.string.nearby);
                }
            }
            else
            {
                ((TextView) findViewById(R.id.textView_distance))
                    .setText(getResources().getString(
                        R.string.distance_between_you_and_car)
                        + " "
                        + (int) (distance / 1000)
                        + "km");
                findViewById(R.id.linearLayout_distance).setVisibility(
                    View.VISIBLE);
            }
        }
        else
        {
            findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
        }
    }

    /**
     * Draws a straight two-point line from the car position to the phone, replacing the previous
     * line. Nothing changes until both points are known.
     */
    public void drawRoute()
    {
        if (carLatLng != null && myLatLng != null)
        {
            // 清除上一次的轨迹，避免重叠绘画
            if (routeOverlay != null)
            {
                routeOverlay.remove();
            }
            // 添加路线（轨迹）
            List<LatLng> lls = new ArrayList<LatLng>();
            lls.add(carLatLng);
            lls.add(myLatLng);
            OverlayOptions overlay = new PolylineOptions().points(lls).color(
                Color.rgb(0x00, 0xFF, 0x33)).width(5);
            routeOverlay = baiduMap.addOverlay(overlay);
        }
    }

    /**
     * Fits the view to whichever of the phone and car points are known. With only one point, the
     * bounds shrink to that point.
     */
    private void zoomToFit()
    {
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        if (myLatLng != null)
        {
            boundsBuilder.include(myLatLng);
        }
        if (carLatLng != null)
        {
            boundsBuilder.include(carLatLng);
        }
        baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(boundsBuilder.build()));
    }

    /**
     * Task type 0 routes the reply to the tracking branch of onResult. firstLoad is cleared
     * afterwards, so only the first request, or one after a manual refresh, passes true.
     */
    private void requestTracking()
    {
        WebServiceTask task = new WebServiceTask(this,
            0, firstLoad, "GetTracking");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("DeviceID", deviceId);
        params.put("Model", 0);
        params.put("TimeZones", AppConfig.getInstance(this).getTimeZone());
        params.put("MapType", "Baidu");
        params.put("Language", getResources().getConfiguration().locale
            .getLanguage());
        task.addListener(this);
        task.callWithDirectResult(params);
        firstLoad = false;
    }

    /**
     * Task type 1 routes the reply to the address branch of onResult. Coordinates are sent as
     * strings together with the map type and the UI language.
     */
    private void requestAddress(double lat, double lon)
    {
        if (firstAddress)
        {
            addressView.setText(AppConfig.getInstance(this)
                .getSelectedDeviceName()
                + ":"
                + getResources().getString(R.string.loading));
        }
        WebServiceTask task = new WebServiceTask(this,
            1, false, "GetAddressByLatlng");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("Lat", String.valueOf(lat));
        params.put("Lng", String.valueOf(lon));
        params.put("MapType", "Baidu");
        params.put("Language", getResources().getConfiguration().locale
            .getLanguage());
        task.addListener(this);
        task.call(params);
        firstAddress = false;
    }

    @Override
    protected void onDestroy()
    {
        mapView.clearAnimation();
        mapView.onDestroy();
        super.onDestroy();
    }

    /**
     * Clearing resumed makes late location callbacks stop the client. The interrupt ends the
     * refresh loop through the InterruptedException thrown by its sleep.
     */
    @Override
    protected void onPause()
    {
        resumed = false;
        if (this.refreshThread != null)
        {
            this.refreshThread.interrupt();
        }
        mapView.onPause();
        if (locationClient != null)
        {
            locationClient.stop();
        }
        super.onPause();
    }

    /**
     * Each resume reloads the selected device and starts a new one-second tick thread; countdown
     * is set to 1 so the first tick fetches at once.
     */
    @Override
    protected void onResume()
    {
        resumed = true;
        deviceId = AppConfig.getInstance(this).getSelectedDevice();
        countdown = 1;
        countdownHandler.sendEmptyMessage(0);
        refreshThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    while (true)
                    {
                        countdownHandler.sendEmptyMessage(0);
                        Thread.sleep(1000);
                    }
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        });
        refreshThread.start();
        mapView.onResume();
        if (locationClient != null)
        {
            locationClient.start();
        }
        super.onResume();
        deviceType = AppConfig.getInstance(this).getSelectedDeviceModel();
        titleView.setText(AppConfig.getInstance(this).getSelectedDeviceName());
        // For these models the refresh button sends a command (see onClick) instead of polling, so
        // it gets a send-command icon.
        switch (deviceType)
        {
        case 150:
        case 152:
        case 155:
        case 156:
            refreshButton.setImageResource(R.drawable.btn_send_command);
            break;
        default:
            refreshButton.setImageResource(R.drawable.btn_relat);
            break;
        }

        // The tape row shows for models 72, 73, 75, 78 and 106 and for any model from 150 to 199;
        // it is hidden for all others.
        switch (deviceType)
        {
        case 72:
        case 73:
        case 75:
        case 78:
        case 106:
            findViewById(R.id.rl_tape).setVisibility(View.VISIBLE);
            break;
        default:
            if (deviceType >= 150 && deviceType < 200)
            {
                findViewById(R.id.rl_tape).setVisibility(View.VISIBLE);
            }
            else
            {
                findViewById(R.id.rl_tape).setVisibility(View.GONE);
            }
            break;
        }
        // The health centre row is shown only for model 156.
        if (deviceType == 156)
        {
            findViewById(R.id.rl_health_center).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.rl_health_center).setVisibility(View.GONE);
        }
    }

    /**
     * Dispatches web service replies by task type: 0 for tracking, 1 for address, 101 for command
     * result.
     */
    @Override
    public void onResult(String tag, int taskType, String result)
    {
        if (taskType == 0)
        {
            try
            {
                JSONObject json = new JSONObject(result);
                // Only state 0 replaces deviceInfo. Otherwise both handlers still run on the
                // previous data, or fail inside their catch blocks if no data has arrived yet.
                if (json.getInt("state") == 0)
                {
                    deviceInfo = new Position();
                    deviceInfo.id = AppConfig.getInstance(this)
                        .getSelectedDevice();
                    deviceInfo.name = AppConfig.getInstance(this)
                        .getSelectedDeviceName();
                    deviceInfo.remark = json.getString("positionTime");
                    deviceInfo.longitude = Double
                        .parseDouble(json.getString("lng"));
                    deviceInfo.latitude = Double.parseDouble(json
                        .getString("lat"));
                    deviceInfo.time = json.getString("course");
                    deviceInfo.altitude = Double.parseDouble(json
                        .getString("speed"));
                    deviceInfo.online = json.getInt("isStop") == 1;
                    deviceInfo.level = json.getInt("isGPS");
                    deviceInfo.code = json.getString("stm");
                    locationType = deviceInfo.level;
                    deviceInfo.description = "";
                    // The status may be "code-text", e.g. "2-abc" gives count 2 and description
                    // "abc". Without a dash the whole value is read as the code and the
                    // description stays empty.
                    if (json.getString("status").indexOf("-") >= 0)
                    {
                        String[] statusParts = json.getString("status")
                            .split("-");
                        deviceInfo.count = Integer.parseInt(statusParts[0]);
                        if (statusParts.length > 1)
                        {
                            deviceInfo.description = statusParts[1];
                        }
                    }
                    else
                    {
                        deviceInfo.count = json.getInt("status");
                    }
                }
                // Both handlers run on the main looper after this parse finishes: one redraws the
                // map, the other asks for the address of the new position.
                updateHandler.sendEmptyMessage(0);
                locationHandler.sendEmptyMessage(0);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        else if (taskType == 1)
        {
            // An empty address reply leaves the previous label in place.
            if (result.length() > 0)
            {
                addressView.setText(AppConfig.getInstance(this)
                    .getSelectedDeviceName()
                    + ":" + result);
            }
        }
        else if (taskType == 101)
        {
            // Maps command result codes to toasts. Any value other than -1, -2, -3, -4 or -6 shows
            // nothing.
            if (result.equals("-1"))
            {
                Toast.makeText(this, R.string.device_notexist, 3000).show();
            }
            else if (result.equals("-2"))
            {
                Toast.makeText(this, R.string.device_offline, 3000).show();
            }
            else if (result.equals("-3"))
            {
                Toast.makeText(this, R.string.command_send_failed, 3000).show();
            }
            else if (result.equals("-4"))
            {
                Toast.makeText(this, R.string.command_invalid, 3000).show();
            }
            else if (result.equals("-6"))
            {
                Toast.makeText(this, R.string.command_save_success, 3000)
                    .show();
            }
        }
    }

    /**
     * Looks up the address of the latest device position. If deviceInfo is null, the exception is
     * caught and printed.
     */
    private Handler locationHandler = new Handler()
    {

        @Override
        public void handleMessage(android.os.Message msg)
        {
            try
            {
                super.handleMessage(msg);
                requestAddress(deviceInfo.latitude, deviceInfo.longitude);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    /**
     * Handles each phone fix: it updates the map's location dot and myLatLng, then, while resumed,
     * applies the same placement rule as updateHandler. A fix that arrives after onPause stops the
     * client instead.
     */
    public class LocationReceiver implements BDLocationListener
    {

        @Override
        public void onReceiveLocation(BDLocation loc)
        {
            if (loc == null)
            {
                return;
            }
            MyLocationData locData = new MyLocationData.Builder()
                .accuracy(loc.getRadius())
                // 此处设置开发者获取到的方向信息，顺时针0-360
                .direction(100).latitude(loc.getLatitude())
                .longitude(loc.getLongitude()).build();
            baiduMap.setMyLocationData(locData);
            myLatLng = new LatLng(loc.getLatitude(), loc.getLongitude());
            if (resumed)
            {
                updateDistance();
                if ((locationType == 0 && distance > 500) || locationType == 1
                    || (locationType == 2 && distance > 200))
                {
                    // A reference comparison: updateHandler assigns the same LatLng object to both
                    // fields, so when they match only the route needs redrawing. Otherwise a full
                    // redraw moves the marker and popup to the device point.
                    if (carLatLng != deviceLatLng)
                    {
                        carLatLng = deviceLatLng;
                        updateHandler.sendEmptyMessage(0);
                    }
                    else
                    {
                        drawRoute();
                    }
                }
                else
                {
                    // The device fix is coarse and close, so the car is drawn at the new phone
                    // position; that always needs a full redraw.
                    carLatLng = myLatLng;
                    updateHandler.sendEmptyMessage(0);
                }
            }
            else
            {
                if (locationClient != null)
                {
                    locationClient.stop();
                }
            }
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. Example: 10 dp at density 2.75
     * gives 27.5 + 0.5 = 28 px.
     */
    public int dpToPx(float dp)
    {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Sends command type "CR" for the selected device and its model as task type 101; the outcome
     * is shown by the 101 branch of onResult.
     */
    private void sendCommand()
    {
        WebServiceTask task = new WebServiceTask(this, 101, true,
            "SendCommandByAPP");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("SN", "");
        params.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
        params.put("CommandType", "CR");
        params.put("Model", String.valueOf(deviceType));
        params.put("Paramter", "");
        task.addListener(this);
        task.call(params);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
        // currentDrawerView is only ever leftDrawer, so this toggles the left drawer and keeps
        // drawerOpen in step for the next tap.
        case R.id.btn_left:
            if (currentDrawerView == leftDrawer)
            {
                if (!drawerOpen)
                {
                    drawerLayout.openDrawer(leftDrawer);
                    drawerOpen = true;
                    currentDrawerView = leftDrawer;
                }
                else
                {
                    drawerLayout.closeDrawer(leftDrawer);
                    drawerOpen = false;
                }
            }
            break;
        case R.id.btn_right:
            // Models 71 and 106 open CommandNew2; every other model opens Setting. The rl_setting
            // case below makes the same choice.
            if(deviceType == 71 || deviceType == 106){
                startActivity(new Intent(this, CommandNew2.class));
            }else{
                startActivity(new Intent(this, Setting.class));
            }
            break;
        case R.id.btn_refresh_loc:
            // Command-capable models send a command through commandHandler. Others reset firstLoad
            // and firstAddress and set countdown to 1, so the next tick refetches and shows the
            // loading text again.
            switch (deviceType)
            {
            case 150:
            case 152:
            case 155:
            case 156:
                commandHandler.sendEmptyMessage(0);
                break;
            default:
                firstLoad = true;
                firstAddress = true;
                countdown = 1;
                countdownHandler.sendEmptyMessage(0);
                break;
            }
            break;
        case R.id.btn_navi:
            try
            {
                // Navigation needs both endpoints. The URI sets the phone as origin and the car as
                // destination in driving mode, with the device name URI-encoded.
                if (myLatLng == null || carLatLng == null)
                {
                    return;
                }
                Intent intent = Intent
                    .getIntent("intent://map/direction?origin=latlng:"
                        + myLatLng.latitude + "," + myLatLng.longitude
                        + "|name:我的位置&destination=latlng:" + carLatLng.latitude
                        + "," + carLatLng.longitude + "|name:"
                        + Uri.encode(AppConfig.getInstance(this).getSelectedDeviceName())
                        + "&mode=driving&src=Fw|GPS#Intent;"
                        + "scheme=bdapp;package=com.baidu.BaiduMap;end");
                // Starts navigation only if the map app's package is found by appInstalled;
                // otherwise a toast asks the user to install it.
                if (appInstalled("com.baidu.BaiduMap"))
                {
                    this.startActivity(intent); // 启动调用
                }
                else
                {
                    Toast.makeText(this, "要实现人车导航，请先安装百度地图", 3000)
                        .show();
                    Log.e("GasStation", "没有安装百度地图客户端");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            break;
        case R.id.btn_panoview:
            startActivity(new Intent(this, PanoView.class));
            break;
        case R.id.rl_device_list:
            startActivity(new Intent(this, DeviceList.class));
            break;
        case R.id.rl_mileage_count:
            startActivity(new Intent(this, MileageCount.class));
            break;
        case R.id.rl_monitor:
            startActivity(new Intent(this, Monitoring.class));
            break;
        case R.id.rl_fence:
            startActivity(new Intent(this, DeviceZone.class));
            break;
        case R.id.rl_history:
            startActivity(new Intent(this, DeviceHistory.class));
            break;
        case R.id.rl_tape:
            Intent voice = new Intent(this, VoiceComm.class);
            voice.putExtra("from", "tape");
            startActivity(voice);
            break;
        case R.id.rl_health_center:
            startActivity(new Intent(this, HealthCenter.class));
            break;
        case R.id.rl_msg:
            startActivity(new Intent(this, Message.class));
            break;
        case R.id.rl_alarm:
            startActivity(new Intent(this, AlarmSet.class));
            break;        
        case R.id.rl_setting:
            if(deviceType == 71 || deviceType == 106){
                startActivity(new Intent(this, CommandNew2.class));
            }else{
                startActivity(new Intent(this, Setting.class));
            }
            break;
        // Logout asks for confirmation, then stops the Alert service, opens Login and finishes
        // this activity.
        case R.id.rl_logout:
            AlertDialog.Builder builder = new AlertDialog.Builder(
                DeviceTracking.this);
            builder.setMessage(R.string.sure_to_logout);
            builder.setTitle(R.string.notice);
            builder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent alarm = new Intent(DeviceTracking.this,
                            Alert.class);
                        alarm.setPackage(getPackageName());
                        stopService(alarm);
                        startActivity(new Intent(DeviceTracking.this,
                            Login.class));
                        finish();
                    }
                });
            builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
            builder.create().show();
            break;
        case R.id.rl_device_info:
            startActivity(new Intent(DeviceTracking.this, DeviceInfo.class));
            break;
        case R.id.rl_pwd:
            startActivity(new Intent(this, Password.class));
            break;
        case R.id.rl_dmsg:
            startActivity(new Intent(this, DeviceMessage.class));
            break;
        case R.id.rl_recharge:
            // 进入充值界面
            startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://wx.linksfield.net/?partnerCode=YOUR_PARTNER_CODE")));
            break;
        default:
            break;
        }
    }

    /**
     * Reports an app as installed when a directory named after its package exists under
     * /data/data.
     */
    private boolean appInstalled(String packageName)
    {
        if (new File("/data/data/" + packageName).exists())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Posts sendCommand onto the main thread when the refresh button is pressed for a
     * command-capable model.
     */
    private Handler commandHandler = new Handler()
    {

        @Override
        public void handleMessage(android.os.Message msg)
        {
            try
            {
                super.handleMessage(msg);
                sendCommand();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back opens the exit dialog and is consumed; other keys keep their default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            // Only the first key-down shows the dialog; auto-repeats of a held back key are still
            // consumed but show nothing.
            showExitDialog();
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * On confirm, this stops the Alert service and then kills the whole process instead of only
     * finishing the activity; cancel just dismisses the dialog.
     */
    protected void showExitDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(
            DeviceTracking.this);
        builder.setMessage(R.string.sure_to_exit);
        builder.setTitle(R.string.notice);
        builder.setPositiveButton(R.string.confirm,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    Intent intent = new Intent(DeviceTracking.this, Alert.class);
                    intent.setPackage(getPackageName());
                    stopService(intent);
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });
        builder.setNegativeButton(R.string.cancel,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
        builder.create().show();
    }

    /**
     * Keeps drawerOpen and drawerClosed correct when the drawer opens or closes through
     * DrawerLayout itself, for example by tapping the shaded area, so the next btn_left tap
     * toggles the right way.
     */
    private class DrawerStateListener extends
        DrawerLayout.SimpleDrawerListener
    {
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset)
        {
            RelativeLayout rl = leftDrawer;
        }

        @Override
        public void onDrawerOpened(View drawerView)
        {
            drawerClosed = false;
            if (drawerView == leftDrawer)
            {
                drawerOpen = true;
            }
        }

        @Override
        public void onDrawerClosed(View drawerView)
        {
            drawerClosed = true;
            if (drawerView == leftDrawer)
            {
                drawerOpen = false;
            }

        }
    }

}
