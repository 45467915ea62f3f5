/*
 * Runs in the background, polls a web service for new device warnings and new voice messages, and
 * posts a system notification for each. onCreate builds a worker thread and onStart starts it.
 * Every 5 seconds the worker posts an empty message to pollHandler, which sends two WebServiceTask
 * calls. Both results come back through onResult, split by request id: 0 for warnings, 1 for
 * voice. lastWarnId and lastVoiceId are taken from each successful result and sent again on the
 * next poll. onDestroy clears the notifications and interrupts the worker.
 */
package com.fw.gps.hldw2.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Notification.Builder;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.fw.gps.hldw2.activity.DeviceMessage;
import com.fw.gps.hldw2.activity.VoiceComm;
import com.fw.gps.hldw2.gpshome.R;
import com.fw.gps.util.Application;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.WebServiceTask;
import com.fw.gps.util.WebServiceTask.OnResultListener;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 警告
 */
@SuppressLint("HandlerLeak")
public class Alert extends Service implements OnResultListener {
	
	public Alert(){
		
	}

	/**
	 * The polling loop. It is created in onCreate, started in onStart and interrupted in
	 * onDestroy.
	 */
	private Thread worker = null;
	private boolean active = true;
	/**
	 * Request code for each warning PendingIntent, raised before use. Distinct codes keep each
	 * warning's intent, with its own deviceId extra, from matching an earlier PendingIntent.
	 */
	private int notifyCount;
	/**
	 * Starts at 0, is set from the "id" of each successful warning result and is sent as LastID.
	 */
	private int lastWarnId;
	private int lastVoiceId;
	/**
	 * The first successful voice result only records its id and shows no notification.
	 */
	private boolean firstVoice = true;
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the service, so the
	 * web calls are made there and not on the worker.
	 */
	private Handler pollHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// With alarm alerts turned off in settings, both the warning poll and the voice
				// poll are skipped.
				if (!AppConfig.getInstance(Alert.this).isAlarmAlert())
					return;

				WebServiceTask task = new WebServiceTask(Alert.this,
						0, false, "GetNewWarn");
				HashMap<String, Object> params = new HashMap<String, Object>();
				// Login type 0 sends the user id; any other type sends the selected device. TypeID
				// carries the login type so the two can be told apart.
				if (AppConfig.getInstance(Alert.this).getLoginType() == 0)
					params.put("ID",
							AppConfig.getInstance(Alert.this).getUserId());
				else
					params.put("ID",
							AppConfig.getInstance(Alert.this)
									.getSelectedDevice());
				params.put("TypeID",
						AppConfig.getInstance(Alert.this).getLoginType());
				params.put("LastID", lastWarnId);
				params.put("TimeZones",
						AppConfig.getInstance(Alert.this).getTimeZone());
				params.put("Language", getResources().getConfiguration().locale
						.getLanguage());
				task.addListener(Alert.this);
				task.call(params);

				// The voice poll always uses the selected device, whatever the login type.
				WebServiceTask voiceTask = new WebServiceTask(Alert.this,
						1, false, "GetVoiceNew");
				HashMap<String, Object> voiceParams = new HashMap<String, Object>();
				voiceParams.put("DeviceID",
						AppConfig.getInstance(Alert.this).getSelectedDevice());
				voiceParams.put("VoiceId", lastVoiceId);
				voiceTask.addListener(Alert.this);
				voiceTask.call(voiceParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	public void onCreate() {
		super.onCreate();
		
		worker = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						// The first poll is sent at once; later ones follow at least 5 seconds
						// apart. An interrupt during sleep ends the loop through the catch.
						pollHandler.sendEmptyMessage(0);
						Thread.sleep(5 * 1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			};
		});
		
	}

	public void onStart(Intent intent, int startId) {

		super.onStart(intent, startId);
		try {
			// If a later onStart calls start() on the same thread again, it throws
			// IllegalThreadStateException. This is caught, and the one worker keeps running.
			worker.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A "state" of 0 in either response means it carries data to act on.
	 */
	private final int stateOk = 0;
	private final int stateWarn = 1;

	private Builder notificationBuilder = null;

	/**
	 * The notification opens VoiceComm for the selected device. It uses notification id 1, the
	 * same as warnings, so it replaces any warning still shown.
	 */
	private void showVoiceNotification() {

		@SuppressWarnings("static-access")
		NotificationManager notificationManager = (NotificationManager) getSystemService(this.NOTIFICATION_SERVICE);
		notificationBuilder = new Notification.Builder(this);
		notificationBuilder.setSmallIcon(R.drawable.icon).setWhen(System.currentTimeMillis()).setAutoCancel(true);
		Intent intent = new Intent();
		PendingIntent pendingIntent;
		Application app = (Application) getApplication();
		intent.setClass(this, VoiceComm.class);

		String deviceName = AppConfig.getInstance(this).getSelectedDeviceName();
		intent.putExtra("deviceName", deviceName);
		int deviceModel = AppConfig.getInstance(this).getSelectedDeviceModel();
		if (deviceModel == 72 || deviceModel == 73 || deviceModel == 75
				|| deviceModel == 150) {
			intent.putExtra("from", "tape");
		}
		pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

		notificationBuilder.setContentIntent(pendingIntent);
		notificationBuilder.setContentTitle(deviceName);// 标题
		notificationBuilder.setContentText(Application.getAppContext()
				.getResources().getString(R.string.voice));// 内容

		Notification notification = notificationBuilder.getNotification();

		// Vibration and sound follow the user's alert settings through the defaults flags.
		if (AppConfig.getInstance(this).isAlertVibration()) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		if (AppConfig.getInstance(this).isAlertSound()) {
			notification.defaults |= Notification.DEFAULT_SOUND;
		}

		notification.contentIntent = pendingIntent;
		notificationManager.notify(1, notification);// 显示出来
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public void onDestroy() {
		@SuppressWarnings("static-access")
		NotificationManager notificationManager = (NotificationManager) getSystemService(this.NOTIFICATION_SERVICE);
		// Clears every notification this app has posted before the worker is stopped.
		notificationManager.cancelAll();
		if (worker != null)
			worker.interrupt();
		super.onDestroy();
	}

	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public void onResult(String methodName, int requestId, String text) {
		try {
			JSONObject object = new JSONObject(text);
			// requestId 0 is the warning poll created above; 1 is the voice poll.
			if (requestId == 0) {
				int state = object.getInt("state");
				if (state == stateOk) {
					// The id is stored before the notification is built. If warnTxt or warnTime is
					// missing, this warning's notification is lost but the id has already
					// advanced.
					lastWarnId = object.getInt("id");
					
					@SuppressWarnings("static-access")
					NotificationManager notificationManager = (NotificationManager) getSystemService(this.NOTIFICATION_SERVICE);
					notificationBuilder = new Notification.Builder(this);
					notificationBuilder.setSmallIcon(R.drawable.icon).setWhen(System.currentTimeMillis()).setAutoCancel(true);//设置通知图标  
				    
					Intent intent = new Intent();
					PendingIntent pendingIntent;
					Application app = (Application) getApplication();
					
					String deviceName = "";
					// For login type 0 the device name comes from the cached device list, matched
					// on deviceID. With no match the title is just warnTxt. Other login types get
					// no deviceId extra and an empty name.
					if (AppConfig.getInstance(this).getLoginType() == 0) {
						intent.setClass(this, DeviceMessage.class);
						intent.putExtra("deviceId", object.getInt("deviceID"));
						for (int i = 0; i < Application.getDeviceArray().length(); i ++) {
							try {
								JSONObject deviceJson = Application.getDeviceArray().getJSONObject(i);
								if (object.getInt("deviceID") == deviceJson.getInt("id")) {
									deviceName = deviceJson.getString("name");
									break;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					} else {
						intent.setClass(this, DeviceMessage.class);
					}
					// The first warning gets request code 1, the second 2, and so on.
					notifyCount = notifyCount + 1;

					pendingIntent = PendingIntent.getActivity(this, notifyCount, intent, 0);
					
					notificationBuilder.setContentIntent(pendingIntent);
					notificationBuilder.setContentTitle(deviceName + object.getString("warnTxt"));//标题
					notificationBuilder.setContentText(object.getString("warnTime"));//内容
				    
					Notification notification = notificationBuilder.getNotification();
					
					if (AppConfig.getInstance(this).isAlertVibration())
						notification.defaults |= Notification.DEFAULT_VIBRATE;
					// Sound uses a bundled resource URI, while vibration uses the default flag.
					if (AppConfig.getInstance(this).isAlertSound()) {
						notification.sound = Uri.parse("android.resource://" + getPackageName()
								+ "/2131361792");
					}
					notification.contentIntent = pendingIntent;
					notificationManager.notify(1, notification);//显示出来
					
				}
			} else if (requestId == 1) {
				int state = object.getInt("state");
				if (state == stateOk) {
					// The last element of arr is taken as the newest voice. An empty arr makes
					// getJSONObject(-1) throw, so lastVoiceId and firstVoice stay as they were.
					JSONArray arr = object.getJSONArray("arr");
					JSONObject lastVoice = arr.getJSONObject(arr.length() - 1);
					lastVoiceId = lastVoice.getInt("VoiceId");
					if (!firstVoice) {
						showVoiceNotification();
					}
					firstVoice = false;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
