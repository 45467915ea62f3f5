/*
 * Replays a device's recorded track on a Google map. onCreate wires the controls and requests the
 * history for the selected device, using the start and end times passed in the intent. onResult
 * parses the reply into points, gives each point a type in pointTypes and sets up the play seek
 * bar. The seek bar position drives the display: each change appends markers up to that index,
 * redraws the polyline through it and centres the camera on that point's marker. While the play
 * box is checked, a background thread posts ticks to a main-thread handler that advances the seek
 * bar one step at a time, at a pace set by the speed seek bar.
 */
package com.fw.gps.hldw2.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.hldw2.gpshome.R;
import com.fw.gps.model.Position;
import com.fw.gps.util.Application;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.DeviceIcons;
import com.fw.gps.util.WebServiceTask;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives web service replies through onResult and is set as the map's camera listener in
 * configureMap, where camera changes are ignored.
 */
public class DeviceHistoryViewG extends Activity implements
		WebServiceTask.OnResultListener, GoogleMap.OnCameraChangeListener {

	private GoogleMap map;
	private Polyline route;
	private ImageButton backButton;
	/**
	 * Track points in server order; each list index is also the seek bar progress value and the
	 * marker snippet for that point.
	 */
	private List<Position> points;
	private SeekBar playSeekBar;
	private SeekBar speedSeekBar;
	private CheckBox playCheckBox;
	private Marker selectedMarker;
	private String startTime;
	private String endTime;
	/**
	 * Markers currently on the map, kept so that markers.get(i) belongs to points.get(i);
	 * showAllMarkers only appends, so whenever map.clear() runs this list is cleared with it.
	 */
	private List<Marker> markers;
	private RelativeLayout mapLayout;
	/**
	 * Default icon for plain track points, loaded once and reused by addPointMarker.
	 */
	BitmapDescriptor markerIcon;
	/**
	 * The first camera move also sets zoom 15; later moves only pan, so a zoom the user picks is
	 * kept.
	 */
	private boolean firstCameraMove = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		markers = new LinkedList<Marker>();
		@SuppressWarnings("unused")
		Application application = (Application) getApplication();
        startTime = this.getIntent().getStringExtra("start");
        endTime = this.getIntent().getStringExtra("end");
		points = new LinkedList<Position>();
		setContentView(R.layout.devicehistoryviewg);
		mapLayout = (RelativeLayout) this.findViewById(R.id.rl_map);
		backButton = (ImageButton) findViewById(R.id.button_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		markerIcon = BitmapDescriptorFactory
				.fromResource(R.drawable.marker);

		
		playCheckBox = (CheckBox) this.findViewById(R.id.checkBox_play);
		playCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Starting playback at the end of the track (progress equal to max)
						// rewinds: map and marker list are wiped, progress goes to 0 and the
						// marker for point 0 is added again.
						if (playCheckBox.isChecked()) {
							if (playSeekBar.getProgress() >= playSeekBar
									.getMax()) {
								map.clear();
								markers.clear();
								playSeekBar.setProgress(0);
								showAllMarkers();
							}
							// The seek bar is locked while playing so that only the handler moves
							// it; unchecking hands it back to the user.
							playSeekBar.setEnabled(false);
						} else {
							playSeekBar.setEnabled(true);
						}
					}
				});
		playSeekBar = (SeekBar) findViewById(R.id.seekBar_play);
		speedSeekBar = (SeekBar) findViewById(R.id.seekBar_Speed);
		playSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// markers holds the marker of each shown point in index order; missing ones up to
				// progress are appended. On a user drag the map and the list are cleared and all
				// markers up to the new position are rebuilt.
				if (fromUser) {
					map.clear();
					markers.clear();
				}
				showAllMarkers();
				drawRoute();
				showPoint(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		CheckBox mapTypeCheckBox = (CheckBox) this.findViewById(R.id.checkBox_maptype);
		mapTypeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (((CheckBox) findViewById(R.id.checkBox_maptype)).isChecked()) {
					map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				} else {
					map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
			}
		});

        requestHistory();
	}

    /**
     * Gets the map from the fragment once; it runs on every resume but does nothing once map is
     * set, and if getMap returns null the next resume tries again.
     */
    private void initMap(){
      if(map==null){
          map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
          if(map!=null){
            /*执行地图配置*/
              configureMap();
          /*配置Marker 点击事件*/
          map.setOnMarkerClickListener(
                  new GoogleMap.OnMarkerClickListener() {
                      @Override
                      public boolean onMarkerClick(Marker marker) {
                          // Each marker's snippet holds its point index, so a tap moves the seek
                          // bar there, which redraws the track and selects that marker; returning
                          // false keeps the map's default tap behaviour.
                          playSeekBar.setProgress(Integer.parseInt(marker.getSnippet()));
                          return false;
                      }
                  }
          );
          }
      }
    }
    class TrackInfoWindowAdapter implements  GoogleMap.InfoWindowAdapter{
            private final View infoView;
            TrackInfoWindowAdapter(){
                infoView= getLayoutInflater().inflate(R.layout.pop_view,null);
            }
        @Override
        public View getInfoWindow(Marker m) {
            fillInfoWindow(m,infoView);
            return infoView;
        }
        @Override
        public View getInfoContents(Marker m) {
            fillInfoWindow(m,infoView);
            return infoView;
        }
        /**
         * The text before @@ goes to the heading view and the text after it to the body view; one
         * inflated view is reused for every marker.
         */
        private void fillInfoWindow(Marker m, View view){
            final TextView textView=(TextView) view.findViewById(R.id.textcache);
            ((TextView)view.findViewById(R.id.tv_title)).setText(m.getTitle().split("@@")[0]);
            textView.setText(m.getTitle().split("@@")[1]);
        }
    }
    /**配置地图对象*/
    private void configureMap(){
        map.setInfoWindowAdapter(new TrackInfoWindowAdapter());
        map.getUiSettings().setMyLocationButtonEnabled(false);/*隐藏定位按钮*/
        map.setOnCameraChangeListener(this);
        map.getUiSettings().setZoomControlsEnabled(true);
    }

    @Override
    public void onCameraChange(CameraPosition position) {

    }

    /**
     * Sends one GetDevicesHistory request for the selected device between startTime and endTime;
     * the reply arrives in onResult.
     */
    private void requestHistory(){
        /*清除现有的所有轨迹点*/
        points.clear();
        /*建立请求*/
        WebServiceTask task= new WebServiceTask(this, 0, true,
                "GetDevicesHistory");
        /*设参*/
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
        param.put("StartTime", startTime);
        param.put("EndTime", endTime);
        param.put("TimeZones", AppConfig.getInstance(this).getTimeZone());
        // The showlbs intent flag is sent as 1 or 0, and it defaults to 0 when absent.
        param.put("ShowLBS", getIntent().getBooleanExtra("showlbs", false) ? 1:0);
        param.put("MapType", "Google");
        param.put("SelectCount", 10000);
        /*写入监听*/
        task.addListener(this);
        /*执行请求*/
        task.call(param);
    }
    /*线程1 执行播放功能*/
    private Thread playThread = null;
    /**
     * 线程通信 handler
     */
    private Handler playHandler = new Handler() {
        // Runs on the main thread for each tick posted by playThread, so seek bar changes and the
        // map work they trigger stay on the UI thread. Ticks are ignored unless play is checked,
        // and at the last point the box is unchecked, which also unlocks the seek bar.
        public void handleMessage(Message msg) {
            try {
                if (playCheckBox.isChecked()) {
                    if (playSeekBar.getProgress() < playSeekBar.getMax()) {
                        /*自动移动游标*/
                        playSeekBar.setProgress(playSeekBar.getProgress() + 1);
                    } else {
                        /*播放完毕 停止*/
                        playCheckBox.setChecked(false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Called when the activity is paused.
     */
    @Override
    protected void onPause() {
    /*自动停止播放*/
        playCheckBox.setChecked(false);
        /*通过interrupt() 方式 实现线程中断*/
        if (playThread != null)
            playThread.interrupt();
        // Unchecking play and interrupting the thread stops ticks while the activity is hidden;
        // onResume starts a fresh thread.
        super.onPause();
    }

    /**
     * Called when the activity is resumed.
     */
    @Override
    protected void onResume() {
        /*构建线程1 执行播放*/
        playThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        /*通过 Handler 传递信息*/
                        playHandler.sendEmptyMessage(0);
                        // Posts a tick, then sleeps 40 * 2^((100 - speed) / 100 * 5) ms: speed 100
                        // gives 40 ms, speed 50 about 226 ms and speed 0 gives 1280 ms. The loop
                        // ends when interrupt() from onPause makes sleep throw.
                        Thread.sleep((long) (40 * Math.pow(2, (100.0 - speedSeekBar
                                .getProgress()) / 100.0 * 5.0)));
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        playThread.start();
    /*初始化地图对象*/
        initMap();
        super.onResume();
    }
    /**服务器请求回调*/
    @Override
    public void onResult(String method, int requestid, String result) {
        /*解析服务器响应*/
        try {
            JSONObject jbody = new JSONObject(result);
            /*清除当前所有标点*/
            points.clear();
            // Points are read only when state is 0; any other state leaves points empty, which
            // leads to the no-result toast and finish().
            int state = jbody.getInt("state");
            if (state == 0) {
                JSONArray devices = jbody.getJSONArray("devices");
                int len = devices.length();
                for (int i = 0; i < len; i++) {
                    JSONObject jobject = devices.getJSONObject(i);
                    /*为每一坐标点实例配置参数*/
                    Position p = new Position();
                    // Each point carries the selected device's id and name. Server fields are
                    // stored as follows: pt in remark (the timestamp read by timeDifference), c in
                    // time (passed to DeviceIcons.getCourseResId), s in altitude (shown as km/h),
                    // stop == 1 in online, g in level (location type) and stm in code (read as
                    // minutes).
                    p.id = AppConfig.getInstance(this).getSelectedDevice();
                    p.name = AppConfig.getInstance(this).getSelectedDeviceName();
                    p.remark = jobject.getString("pt");
                    p.longitude = Double.parseDouble(jobject.getString("lng"));
                    p.latitude = Double.parseDouble(jobject.getString("lat"));
                    p.time = jobject.getString("c");
                    p.altitude = Double.parseDouble(jobject.getString("s"));
                    p.online = jobject.getInt("stop") == 1 ? true : false;
                    p.level = jobject.getInt("g");
                    p.code = jobject.getString("stm");
                    // count records the stop flag as 2 when set and 1 otherwise.
                    if(p.online){
                        p.count=2;
                    }else{
                        p.count=1;
                    }
                    /*写点*/
                    points.add(p);
                }
            }
            if (points.size() == 0) {
                /*提示无结果*/
                Toast.makeText(this, R.string.no_result, 3000).show();
                finish();
            } else {
                // Gives each point a type: 1 for the first, 2 for the last, 3 for a stop whose gap
                // to the next point is over 10 whole minutes, and 0 otherwise. The first point can
                // also become 3, but the last cannot because it has no next point. Integer
                // division makes a gap of 10 min 59 s count as 10, so that point stays 0, while an
                // 11-minute gap (660000 ms) becomes 3.
                pointTypes = new int[points.size()];
                for (int i = 0; i < points.size(); i++) {
                    /*确定标记点的类型*/
                    long differTime = 0L;
                    if (i < points.size() - 1) {/*不是最后一个点时执行以下操作*/
                        /*比较前后两点的时延*/
                        differTime = timeDifference(points.get(i + 1).remark,
                                points.get(i).remark);
                    }
                    if (i == 0) {/*当前为第一个点*/
                        pointTypes[i] = 1;
                        if (differTime / (60 * 1000) > 10) {
                            /*点的类型判定*/
                            pointTypes[i] = 3;
                        }
                    } else if (i == points.size() - 1) {
                        pointTypes[i] = 2;/*当前为最后一个点*/
                    } else {/*否则*/
                        if (differTime / (60 * 1000) > 10) {
                            pointTypes[i] = 3;/*停留超过10分钟的点*/
                        } else {
                            pointTypes[i] = 0;
                        }
                    }
                }
                /*在地图完成路径绘制工作*/
                drawRoute();
                /*设置当前游标位置*/
                playSeekBar.setProgress(0);
                /*设置最大*/
                playSeekBar.setMax(points.size() - 1);
                // Progress is 0 here, so only the marker for point 0 is added, and showPoint(0)
                // then selects it with a zoom-15 camera move; the other markers appear as the seek
                // bar advances.
                showAllMarkers();
                showPoint(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * 获取两个时间之间的毫秒差
     */
    public static long timeDifference(String laterDate, String earlierDate) {
        // Parses both strings as yyyy-MM-dd HH:mm:ss in the default time zone and returns later
        // minus earlier in milliseconds, which is negative if the order is reversed. If either
        // string fails to parse the result is 0, which onResult treats as no stop.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date later = df.parse(laterDate);
            Date earlier = df.parse(earlierDate);
            long diff = later.getTime() - earlier.getTime();
            long day = diff / (24 * 60 * 60 * 1000);

            return diff;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }
    /**
     * Centres the camera on point index and opens its marker's info window; out-of-range indexes
     * do nothing. markers must already hold an entry for index, which both callers ensure by
     * calling showAllMarkers first.
     */
    private void showPoint(int index) {
    int i=index;
    if (points.size() > 0 && i >= 0 && i < points.size()) {
        LatLng clatLng = new LatLng(points.get(i).latitude,points.get(i).longitude);
        /*移动镜头*/
        if(firstCameraMove){
            firstCameraMove = false;
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(clatLng, 15));
        }else{
            map.moveCamera(CameraUpdateFactory.newLatLng(clatLng));
        }
        System.out.println(markers.size()+"     "+i);
        selectedMarker = markers.get(i);
        selectedMarker.showInfoWindow();
   }
 }
    /**
     * Per-point type set in onResult, parallel to points: 0 plain, 1 first, 2 last, 3 stop of over
     * 10 minutes.
     */
    private int[] pointTypes;
    /**
     * Draws the track as one polyline from point 0 up to the seek bar position and replaces the
     * previous polyline; with fewer than two points or at progress 0 it draws nothing. At progress
     * 3 the line joins points 0 to 3.
     */
    public void drawRoute() {
        /*判定点数目*/
        if (points.size() < 2 || playSeekBar.getProgress() < 1) {
            return;
        }
        if (route != null) {
            /*清除原有轨迹*/
            route.remove();
        }
        List<LatLng> pointList = new ArrayList<LatLng>();
        for (int i = 0; i <= playSeekBar.getProgress(); i++) {
            LatLng latLng = new LatLng(points.get(i).latitude,points.get(i).longitude);
            pointList.add(latLng);
        }
        PolylineOptions polylineOptions = new PolylineOptions().addAll(pointList).color(Color.rgb(42, 161,
                248)).width(8);
        route = map.addPolyline(polylineOptions);
    }
    /**
     * Adds markers for each index from markers.size() up to the seek bar position, so moving
     * forward adds only the new ones and moving back adds none. A backward drag still shows fewer
     * markers because onProgressChanged clears the map first.
     */
    public void showAllMarkers() {
        int i;
        for (i = markers.size(); i <= playSeekBar.getProgress(); i++) {
            addPointMarker(i);
        }
    }
    /**
     * Builds the marker for point i with an icon chosen by position and type, a two-part title for
     * TrackInfoWindowAdapter and the index as snippet, then appends it to markers. It must be
     * called with i equal to markers.size() to keep list indexes aligned.
     */
    public void addPointMarker(int i) {
    MarkerOptions mo = new MarkerOptions();
    // The first and last indexes take priority over the stop type when the icon is picked.
    if(i==0){/*创建起点标记点*/
        mo.icon(BitmapDescriptorFactory.fromResource(R.drawable.start_point));
    }
    else if(i == points.size() - 1){
        mo.icon(BitmapDescriptorFactory.fromResource(R.drawable.end_point));
    }else if (pointTypes[i] == 3){
        mo.icon(BitmapDescriptorFactory.fromResource(R.drawable.midd_point));
    }
    else {
        mo.icon(markerIcon);;
    }
    /*判定location type*/
    String locationType = "";
    // level 0, 1 and 2 become LBS, GPS and WIFI; any other value leaves the label empty.
    switch (points.get(i).level) {
        case 0:
            locationType = "LBS";
            break;
        case 1:
            locationType = "GPS";
            break;
        case 2:
            locationType = "WIFI";
            break;
        default:
            break;
    }
    LatLng latLng = new LatLng(points.get(i).latitude,points.get(i).longitude);
    mo.position(latLng);
    String title = "";
    // Stop points show the time of day of this point and of the next one, plus the gap between
    // them as a duration. Type 3 is only given when a next point exists, so i + 1 is in range.
    if (pointTypes[i] == 3) {
        /*停留点，计算到下一点的停留时长*/
        long stopMinutes = timeDifference(
                points.get(i+1).remark, points.get(i).remark) / (60 * 1000);
        // Splits the minutes into days, hours and minutes: 1500 minutes gives 1 day, 60 remaining
        // minutes, 1 hour and 0 minutes. Hours are shown when non-zero or when there are days, so
        // this reads 1 day 1 hour 0 minutes, while 45 minutes reads just 45 minutes.
        long days = stopMinutes / 60 / 24;
        long restMinutes = stopMinutes - (days * 24 * 60);
        long hours = restMinutes / 60;
        long minutes = stopMinutes - (days * 24 * 60) - (hours * 60);
        String stopDuration = (days > 0 ? days + getResources().getString(R.string.day) : "")
                + ((hours > 0 || days > 0) ? hours + getResources().getString(R.string.hour) : "") + minutes
                + getResources().getString(R.string.minute);
        title = points.get(i).name + "@@" + getResources().getString(R.string.location_type)
                + locationType + "\n" + getResources().getString(R.string.startTime) + ":"
                + points.get(i).remark.split(" ")[1] + "\n"
                + getResources().getString(R.string.endTime) + ":"
                + points.get(i + 1).remark.split(" ")[1] + "\n"
                + getResources().getString(R.string.parkingTime) + ":" + stopDuration;
    } else {
        // Other points show the full timestamp, the speed in km/h and a course label looked up
        // from the time field.
        title = points.get(i).name + "@@" + getResources().getString(R.string.location_type)
                + locationType + "\n" + points.get(i).remark + "\n"
                + getResources().getString(R.string.speed) + ":" + points.get(i).altitude
                + "Km/h  " + getResources().getString(R.string.course) + ":"
                + getResources().getString(DeviceIcons.getCourseResId(Integer.parseInt(points.get(i).time)));
        /*停留时间*/
        if (points.get(i).online) {
            // For points with the stop flag, the stm value is read as minutes and split the same
            // way as above; for example, 75 gives 1 hour 15 minutes.
            int days=0;
            int restMinutes = 0 ; int hours = 0; int minutes = 0;
            days = Integer.parseInt(points.get(i).code) / 60 / 24;
            restMinutes = Integer.parseInt(points.get(i).code) - (days * 24 * 60);
            hours = restMinutes / 60;
            minutes = Integer.parseInt(points.get(i).code) - (days * 24 * 60) - (hours * 60);
            title += "\n" + getResources().getString(R.string.parkingTime) + ":"
                    + (days > 0 ? days + getResources().getString(R.string.day) : "")
                    + ((hours > 0 || days > 0) ? hours + getResources().getString(R.string.hour) : "") + minutes
                    + getResources().getString(R.string.minute);
        }
    }
    /*窗口信息*/
    mo.title(title);
    /*锚点*/
    mo.anchor(0.5f, 1.0f);
    /*添加标记*/
    Marker mk=map.addMarker(mo);
    // The snippet is the point index that the marker tap listener parses back.
    mk.setSnippet(String.valueOf(i));
    markers.add(mk);
  }
}
