/*
 * Shows the selected device's latest tracked position twice: as a street panorama and as an icon
 * on a map. onCreate sets up both views and sends one GetTracking request. While the activity is
 * resumed, a background thread posts a tick every second to refreshHandler, which sends a new
 * request every 15 ticks. onResult parses each reply into the shared position, course and status
 * fields. Only when one of them differs from the last applied values does it post to
 * updateHandler, which reads those fields on the main thread to turn the panorama, place the
 * marker and center the map.
 */
package com.fw.gps.hldw2.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.lbsapi.panoramaview.PanoramaView;
import com.baidu.lbsapi.panoramaview.PanoramaView.ImageDefinition;
import com.baidu.lbsapi.panoramaview.PanoramaViewListener;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.model.LatLng;
import com.fw.gps.hldw2.gpshome.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.DeviceIcons;
import com.fw.gps.util.WebServiceTask;
import com.fw.gps.util.WebServiceTask.OnResultListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PanoView extends Activity implements OnClickListener, OnResultListener {

	private Activity activity;

	// 百度全景图像
	private PanoramaView panoramaView;
	// 百度地图界面
	private MapView mapView;
	// 地图实例
	private BaiduMap baiduMap;

	// 无全景图文字提示
	private TextView noPanoramaText;

	// 上一次的位置坐标
	private LatLng lastPosition;
	// 当前位置坐标
	private LatLng position;

	// 上次的方向
	private String lastCourse;
	// 当前方向
	private String course;

	// 上次的状态
	private int lastStatus;
	// 当前状态
	private int status;

	/**
	 * Created on the first update and reused afterwards, so the map holds at most one marker view.
	 */
	private ImageView markerImage;

	/**
	 * Each onResume creates and starts a new thread here, and onPause interrupts it.
	 */
	private Thread refreshThread = null;

	/**
	 * Runs on the main thread, so the panorama listener can show the "no panorama" text from
	 * whatever thread reports the error, and hide it again (message 1) when a panorama loads.
	 */
	private Handler errorHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// A plain new Message() has what 0 and shows the text; what 1 hides it.
				noPanoramaText.setVisibility(msg.what == 1 ? View.GONE : View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	final int defaultMode = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pano_view);

		activity = this;

		findViewById(R.id.btn_left).setOnClickListener(this);
		noPanoramaText = (TextView) findViewById(R.id.tv_no_panorama);

		panoramaView = (PanoramaView) findViewById(R.id.panorama);
		panoramaView.setShowTopoLink(true);
		panoramaView
				.setPanoramaImageLevel(ImageDefinition.ImageDefinitionMiddle);
		panoramaView.setPanoramaViewListener(new PanoramaViewListener() {

			@Override
			public void onLoadPanoramaError(String arg0) {
				errorHandler.sendMessage(new Message());
			}

			@Override
			public void onDescriptionLoadEnd(String arg0) {

			}

			@Override
			public void onCustomMarkerClick(String key) {

			}

			@Override
			public void onLoadPanoramaBegin() {

			}

			@Override
			public void onLoadPanoramaEnd(String arg0) {
				errorHandler.sendEmptyMessage(1);
			}

			@Override
			public void onMessage(String arg0, int arg1) {

			}

			@Override
			public void onMoveEnd() {

			}

			@Override
			public void onMoveStart() {

			}
		});

		mapView = (MapView) findViewById(R.id.bmapsView);
		baiduMap = mapView.getMap();
		// 不显示比例尺
		mapView.showScaleControl(false);
		// 不显示缩小放大按钮
		mapView.showZoomControls(false);

		// The first fetch runs straight away; later ones come from the one-second ticks started in
		// onResume.
		requestTracking();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;

		}
	}

	/**
	 * 请求位置数据
	 */
	private void requestTracking() {
		// The reply comes back through onResult, because this activity is added as the task's
		// listener below.
		WebServiceTask task = new WebServiceTask(this, 0, false, "GetTracking");

		HashMap<String, Object> param = new HashMap<String, Object>();

		param.put("DeviceID",
				AppConfig.getInstance(this).getSelectedDevice());
		param.put("Model", 0);
		param.put("TimeZones", AppConfig.getInstance(this).getTimeZone());
		param.put("MapType", "Baidu");
		param.put("Language", getResources().getConfiguration().locale
				.getLanguage());

		task.addListener(this);
		task.callWithDirectResult(param);
	}

	@Override
	public void onResult(String method, int code, String result) {
		// Failed calls and replies whose state is not 0 change nothing, so the screen keeps the
		// last applied data.
		if (code == 0) {
			try {
				// 处理WebService的返回结果
				JSONObject jsonObject = new JSONObject(result);
				// 提取State状态
				int state = jsonObject.getInt("state");

				if (state == 0) {
					// 获取方向
					course = jsonObject.getString("course");
					// 获取状态，含"-"时取第一段
					if (jsonObject.getString("status").indexOf("-") >= 0)
						status = Integer.parseInt(jsonObject.getString(
								"status").split("-")[0]);
					else
						status = jsonObject.getInt("status");

					position = new LatLng(jsonObject.getDouble("lat"),
							jsonObject.getDouble("lng"));

					// A null lastPosition means nothing has been shown yet, so the first good
					// reply always posts an update. Example: the same lat, lng, course and status
					// again 15 s later posts nothing.
					if (lastPosition == null
							|| lastPosition.latitude != position.latitude
							|| lastPosition.longitude != position.longitude
							|| !course.equals(lastCourse)
							|| status != lastStatus) {
						updateHandler.sendEmptyMessage(0);
						// 最后记下上次的数据
						lastPosition = position;
						lastCourse = course;
						lastStatus = status;
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 刷新界面Handler
	 */
	private Handler updateHandler = new Handler() {
		// Runs on the main thread and reads position, course and status as onResult last set them,
		// so onResult must fill all three before posting.
		public void handleMessage(Message msg) {
			// 设置全景位置
			panoramaView.setPanorama(position.longitude, position.latitude);

			// 按方向取全景朝向（45度一档）
			int courseDegrees = Integer.parseInt(course);
			float rotate = 0;
			// course must be an integer string, or parseInt throws. Example: "100" is above 67.5
			// and at most 112.5, so rotate is 90; "350" is above 337.5, so rotate is 0; a negative
			// course falls through to 315.
			if ((courseDegrees >= 0 && courseDegrees <= 22.5) || (courseDegrees > 337.5)) {
				rotate = 0;
			} else if (courseDegrees > 22.5 && courseDegrees <= 67.5) {
				rotate = 45;
			} else if (courseDegrees > 67.5 && courseDegrees <= 112.5) {
				rotate = 90;
			} else if (courseDegrees > 112.5 && courseDegrees <= 157.5) {
				rotate = 135;
			} else if (courseDegrees > 157.5 && courseDegrees <= 202.5) {
				rotate = 180;
			} else if (courseDegrees > 202.5 && courseDegrees <= 247.5) {
				rotate = 225;
			} else if (courseDegrees > 247.5 && courseDegrees <= 292.5) {
				rotate = 270;
			} else {
				rotate = 315;
			}

			panoramaView.setPanoramaHeading(rotate);

			// The map icon depends on both course and status.
			Drawable markerIcon = getResources().getDrawable(
					DeviceIcons.getIconResId(Integer.parseInt(course), status));

			// mapMode ties the marker to the geographic position, so it moves with the map.
			final MapViewLayoutParams markerLayoutParams = new MapViewLayoutParams.Builder()
					.position(position)
					.align(4, 32)
					.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode).build();
			if (markerImage == null) {
				markerImage = new ImageView(PanoView.this);
				markerImage.setImageDrawable(markerIcon);
				mapView.addView(markerImage, markerLayoutParams);
			} else {
				markerImage.setImageDrawable(markerIcon);
				mapView.updateViewLayout(markerImage, markerLayoutParams);
			}

			// 将点移到中央
			MapStatus.Builder builder = new MapStatus.Builder();
			// Each update re-centers the map on the device at zoom 18.
			builder.target(position).zoom(18.0f);
			baiduMap.setMapStatus(MapStatusUpdateFactory
					.newMapStatus(builder.build()));

			panoramaView.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * 自动刷新轨迹数据时间
	 */
	private int refreshInterval = 15;
	/**
	 * Counts down one per tick and is reset to refreshInterval after each request.
	 */
	private int remainingSeconds = 15;
	/**
	 * 刷新轨迹Handler
	 */
	private Handler refreshHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// Example: starting at 15, the fifteenth tick brings it to 0, sends a request and
				// resets it to 15, so requests go out about every 15 seconds while resumed.
				if (--remainingSeconds <= 0) {
					requestTracking();
					remainingSeconds = refreshInterval;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();

		panoramaView.onPause();

		// The interrupt makes Thread.sleep throw, which ends the tick loop. The null check covers
		// a pause before any resume.
		if (refreshThread != null) {
			refreshThread.interrupt();
		}

		mapView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		panoramaView.onResume();

		mapView.onResume();

		// This tick comes on top of the one the new thread sends at once, so the countdown drops
		// by two on resume.
		refreshHandler.sendEmptyMessage(0);

		refreshThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The loop stops only when the thread is interrupted.
					while (true) {
						refreshHandler.sendEmptyMessage(0);
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		refreshThread.start();
	}

	@Override
	protected void onDestroy() {
		panoramaView.destroy();
		mapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {

			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
