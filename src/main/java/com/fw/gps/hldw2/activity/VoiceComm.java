package com.fw.gps.hldw2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.hldw2.gpshome.R;
import com.fw.gps.model.Account;
import com.fw.gps.util.Application;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.MListView;
import com.fw.gps.util.MListView.OnRefreshListener;
import com.fw.gps.util.RecordButton;
import com.fw.gps.util.RecordButton.RecordFinishListener;
import com.fw.gps.util.VoiceListAdapter;
import com.fw.gps.util.VoiceRecorder;
import com.fw.gps.util.WebServiceTask;
import com.fw.gps.util.WebServiceTask.OnResultListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceComm extends Activity implements OnItemLongClickListener, OnResultListener {

	private MListView listView;

	private int deviceId;

	private float recordLength;

	private TextView titleView;

	RecordButton recordButton;

	Button commandButton;

	private List<Account> voiceList = new ArrayList<Account>();

	private int latestVoiceId = -1;

	private Thread pollThread = null;

	private int pageNo = 1;

	private VoiceListAdapter adapter;
	private boolean refreshing = false;
	private int deviceModel;
	private Timer timer;
	private int commandId;
	private int retryCount;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.voicecomm);
		final Application app = (Application) this.getApplication();

		if (AppConfig.getInstance(VoiceComm.this).getLoginType() == 0) {
			for (int i = 0; i < Application.getDeviceArray().length(); i++) {
				try {
					JSONObject device = Application.getDeviceArray().getJSONObject(i);

					if (AppConfig.getInstance(this).getSelectedDevice() == device.getInt("id")) {
						deviceModel = device.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			deviceModel = AppConfig.getInstance(VoiceComm.this).getSelectedDeviceModel();
		}

		Intent intent = getIntent();

		titleView = (TextView) this.findViewById(R.id.textView_Title);
		deviceId = intent.getIntExtra("deviceId", -1);

		if (deviceId != -1) {
			titleView.setText(intent.getStringExtra("deviceName"));
		} else {
			deviceId = AppConfig.getInstance(VoiceComm.this).getSelectedDevice();
			titleView.setText(AppConfig.getInstance(VoiceComm.this).getSelectedDeviceName());
		}

		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				VoiceComm.this.finish();
			}

		});

		recordButton = (RecordButton) this.findViewById(R.id.btn_record);
		commandButton = (Button) this.findViewById(R.id.btn_command);

		String from = intent.getStringExtra("from");

		if (!TextUtils.isEmpty(from) && from.equals("tape")) {
			titleView.setText(R.string.tape);
			recordButton.setVisibility(View.GONE);
			commandButton.setVisibility(View.VISIBLE);
		}

		recordButton.setAudioRecord(new VoiceRecorder());
		recordButton.setOnFinish(new RecordFinishListener() {

			@Override
			public void onRecordFinish(String path, float seconds) {
				sendVoice(seconds);
			}
		});

		commandButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Model 106 lets the user choose a recording length and sends SREC. Other models
				// send a plain REC with no parameter.
				if (deviceModel == 106) {
					showDurationDialog();
				} else {
					sendCommand("REC", "");
				}
			}

		});

		loadVoiceList();

		listView = (MListView) this.findViewById(R.id.listview);
		adapter = new VoiceListAdapter(this, voiceList);
		listView.setAdapter(adapter);
		// The list is still empty here. The scroll to the bottom that matters happens after each
		// load in onResult.
		listView.setSelection(listView.getCount() - 1);
		listView.setOnRefreshListener(new OnRefreshListener() {
			public void onRefresh() {
				// Pulling down to refresh asks for the next, older page of 30. The refreshing flag
				// is read when the reply arrives, so the list keeps its place instead of jumping
				// to the bottom.
				pageNo++;
				loadVoiceList();
				refreshing = true;
			}
		});
		listView.setOnItemLongClickListener(this);
	}

	// 显示时间选择框
	void showDurationDialog() {
		LinearLayout dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		dialogLayout.setPadding(50, 20, 50, 0);

		TextView durationLabel = new TextView(this);
		durationLabel.setText(R.string.audio_time);

		String durations[] = new String[] { 30 + getString(R.string.second),
				1 + getString(R.string.minute) };
		ArrayAdapter<String> durationAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, durations);
		final Spinner spinner = new Spinner(this);
		spinner.setAdapter(durationAdapter);

		dialogLayout.addView(spinner);

		Builder builder = new Builder(this);
		builder.setTitle(R.string.tape)
				.setView(dialogLayout)
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.setPositiveButton(getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Position 0 sends 30 and position 1 sends 60, matching the 30
								// second and 1 minute entries of the durations list.
								String time = "30";
								switch (spinner.getSelectedItemPosition()) {
								case 0:
									time = "30";
									break;
								case 1:
									time = "60";
									break;

								default:
									break;
								}
								sendCommand("SREC", time);
							}
						});
		builder.create();
		builder.show();
	}

	// 存储选中项
	private int selectedPosition = -1;

	/***
	 * 长按事件 --删除音频
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		Log.e("print", "---点击长按删除录音-" + position + "总数：" + adapter.getCount());
		// The position is reduced by one because the list view puts a refresh header at position
		// 0; row 3 maps to list entry 2.
		selectedPosition = position - 1;

		AlertDialog dlg = new Builder(VoiceComm.this)
				.setTitle(R.string.notice)
				.setMessage(R.string.sure_to_delete)

				.setOnCancelListener(new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				}).create();

		dlg.setButton(
				getResources().getString(R.string.confirm),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteVoice(adapter.getList().get(selectedPosition)
								.getName());
						dialog.dismiss();

					}
				});
		dlg.setButton2(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});
		dlg.show();
		return false;
	}

	/***
	 * 执行删除录音
	 * 
	 * @param name
	 */
	private void deleteVoice(String name) {
		WebServiceTask task = new WebServiceTask(VoiceComm.this,
				5, true, "DelVoice");
		HashMap<String, Object> dic = new HashMap<String, Object>();
		dic.put("VoiceID", name);
		task.addListener(this);
		task.call(dic);
	}

	private void sendVoice(float seconds) {
		recordLength = seconds;

		String hex = "";

		try {
			File output = new File(Application.getAppContext().getFilesDir()
					.getAbsolutePath() + "/TestRecord/SendVoice.amr");

			InputStream is = new FileInputStream(output);

			byte[] buff = new byte[1024];

			int len = 0;

			// The whole recording is read into one hex string, two characters per byte. If the
			// file cannot be read, the voice is still sent with whatever was read before the
			// error, possibly an empty string.
			while ((len = is.read(buff)) > 0) {
				hex += bytesToHex(buff, len);
			}

			is.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		WebServiceTask task = new WebServiceTask(VoiceComm.this,
				1, null, "SendVoice");
		HashMap<String, Object> dic = new HashMap<String, Object>();
		// Uploads, list loads and commands all use deviceId: the passed device, else the selected
		// one.
		dic.put("DeviceID", deviceId);
		dic.put("Type", "0");
		dic.put("Voice", hex);
		dic.put("Length", (int) seconds);
		task.addListener(this);
		task.call(dic);
	}

	/**
	 * This encodes only the first end bytes of the array. It returns null when the array is null
	 * or empty, or when end is not in 1..length. Each byte becomes two lowercase hex digits, so
	 * {0x0A, 0xFF} gives "0aff".
	 */
	public static String bytesToHex(byte[] bytes, int end) {
		StringBuilder hexStr = new StringBuilder("");

		if (bytes == null || bytes.length <= 0 || end <= 0 || end > bytes.length) {
			return null;
		}

		for (int i = 0; i < end; i++) {
			int v = bytes[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				// A leading zero pads values below 16, so 0x0A gives "0a" and not "a".
				hexStr.append(0);
			}
			hexStr.append(hv);
		}
		return hexStr.toString();
	}

	/**
	 * Fields are not zero-padded; 5 March 2024 at 09:07 gives "2024-3-5 9:7". Calendar months
	 * start at 0, which is why 1 is added.
	 */
	private String currentTimeString() {
		Calendar calendar = Calendar.getInstance();

		String year = String.valueOf(calendar.get(Calendar.YEAR));
		String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
		String day = String.valueOf(calendar.get(Calendar.DATE));
		String hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
		String minute = String.valueOf(calendar.get(Calendar.MINUTE));
		StringBuffer sb = new StringBuffer();
		sb.append(year + "-" + month + "-" + day + " " + hour + ":" + minute);

		return sb.toString();
	}

	private void loadVoiceList() {
		WebServiceTask task = new WebServiceTask(VoiceComm.this,
				0, null, "GetVoiceList");
		HashMap<String, Object> dic = new HashMap<String, Object>();
		dic.put("DeviceID", deviceId);
		dic.put("PageNo", pageNo);
		dic.put("PageCount", 30);
		task.addListener(this);
		task.call(dic);
	}

	private void loadNewVoice() {
		if (latestVoiceId == -1) {
			return;
		}

		WebServiceTask task = new WebServiceTask(VoiceComm.this,
				2, false, "GetVoiceNew");
		HashMap<String, Object> dic = new HashMap<String, Object>();
		dic.put("DeviceID", deviceId);
		dic.put("VoiceId", latestVoiceId);
		task.addListener(this);
		task.call(dic);
	}

	private Handler pollHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				loadNewVoice();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	private Handler progressHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				progressDialog = new ProgressDialog(VoiceComm.this);
				progressDialog.setMessage(getResources().getString(
						R.string.commandsendwaitresponse));
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	private Handler dismissHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private Handler responseHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);

				WebServiceTask task = new WebServiceTask(VoiceComm.this,
						4, false, "GetResponse");
				HashMap<String, Object> dic = new HashMap<String, Object>();
				dic.put("CommandID", commandId);
				dic.put("TimeZones", AppConfig.getInstance(VoiceComm.this)
						.getTimeZone());
				task.addListener(VoiceComm.this);
				task.call(dic);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onResume() {
		// This records which device's voice screen is in front while the activity is resumed;
		// onPause resets it to 0.
		AppConfig.getInstance(VoiceComm.this).setVoiceShowDevice(deviceId);

		// A new poll thread starts on each resume. It posts to pollHandler every 5 seconds so that
		// loadNewVoice runs on the UI thread, and it stops when onPause interrupts its sleep.
		pollThread = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						// Until the first page load sets latestVoiceId, these posts do nothing
						// because loadNewVoice returns early on -1.
						pollHandler.sendEmptyMessage(0);
						Thread.sleep(5000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});

		pollThread.start();
		super.onResume();
	}

	private void sendCommand(String commandType, String param) {
		WebServiceTask task = new WebServiceTask(VoiceComm.this,
				3, true,
				"SendCommandByAPP");
		HashMap<String, Object> dic = new HashMap<String, Object>();
		dic.put("SN", "");
		dic.put("DeviceID", deviceId);
		dic.put("CommandType", commandType);
		dic.put("Model", 0);
		dic.put("Paramter", param);
		task.addListener(this);
		task.call(dic);
	}

	@Override
	protected void onPause() {
		AppConfig.getInstance(VoiceComm.this).setVoiceShowDevice(0);
		if (pollThread != null) {
			pollThread.interrupt();
		}
		adapter.release();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResult(String sender, int index, String result) {
		try {
			if (index == 0) {
				JSONObject jo = new JSONObject(result);
				int state = jo.getInt("state");
				if (state == 0) {
					JSONArray ja = jo.getJSONArray("arr");
					for (int i = 0; i < ja.length(); i++) {
						JSONObject voice = ja.getJSONObject(i);

						Account item = new Account();
						item.setName(voice.getString("VoiceId"));

						// Only the first item of the first page, while the list is still empty,
						// sets latestVoiceId, so it holds the newest id the server has. The check
						// on line 525 sees a non-empty list and never fires.
						if (voiceList.size() == 0) {
							latestVoiceId = Integer.parseInt(item.getName());
						}

						item.setPhone(voice.getString("Path"));
						item.setAddress(voice.getString("CreateTime"));
						item.setEmail(voice.getString("Length") + "\"");
						if (voice.getString("Source").equals("1")) {
							item.setActive(false);
						} else {
							item.setActive(true);
						}

						if (voiceList.size() == 0) {
							latestVoiceId = Integer.parseInt(item.getName());
						}
						// Pages arrive newest first and each item goes to the head, so the list
						// stays oldest first and older pages land above what is already shown.
						voiceList.add(0, item);
					}

					adapter.notifyDataSetChanged();
					if (refreshing) {
						listView.completeRefresh();
						refreshing = false;
					} else {
						listView.setSelection(listView.getCount() - 1);
					}
				} else if (state == 2002) {
					Toast.makeText(VoiceComm.this, R.string.no_result, 3000)
							.show();
					if (refreshing) {
						listView.completeRefresh();
						refreshing = false;
					}
					if (latestVoiceId == -1) {
						// With no voices on the server, 0 is stored instead of -1 so that polling
						// in loadNewVoice starts asking for anything newer than id 0.
						latestVoiceId = 0;
					}
				}
			} else if (index == 2) {
				JSONObject jo = new JSONObject(result);
				int state = jo.getInt("state");
				if (state == 0) {
					JSONArray ja = jo.getJSONArray("arr");
					for (int i = 0; i < ja.length(); i++) {
						JSONObject voice = ja.getJSONObject(i);

						Account item = new Account();
						item.setName(voice.getString("VoiceId"));

						item.setPhone(voice.getString("Path"));
						item.setAddress(voice.getString("CreateTime"));
						if (voice.getString("Source").equals("1")) {
							item.setActive(false);
						} else {
							item.setActive(true);
						}
						item.setEmail(voice.getString("Length") + "\"");

						// Items from the poll are appended in order and the last one becomes the
						// new mark, so the next poll only asks for ids above it.
						latestVoiceId = Integer.parseInt(item.getName());
						voiceList.add(item);
					}

					adapter.notifyDataSetChanged();
					listView.setSelection(listView.getCount() - 1);
				}
			} else if (index == 1) {
				JSONObject jo = new JSONObject(result);
				int state = jo.getInt("state");

				if (state == 0) {
					Account item = new Account();

					// The server returns only a path for a sent voice, so the local item takes the
					// last id plus one, for example 41 after 40, or latestVoiceId + 1 when the
					// list is empty.
					if (voiceList.size() != 0) {
						String name = voiceList.get(voiceList.size() - 1).getName();
						item.setName(String.valueOf(Integer.valueOf(name) + 1));
					} else {
						item.setName(String.valueOf(latestVoiceId + 1));
					}

					item.setAddress(currentTimeString());
					item.setPhone(jo.getString("Path"));
					item.setActive(true);
					// The length shows as whole seconds followed by a double quote, the same form
					// the server gives; 7.8 seconds shows as 7".
					item.setEmail((int) recordLength + "\"");
					voiceList.add(item);
					adapter.notifyDataSetChanged();

					// Server answers on this screen are told apart only by the index given to each
					// WebServiceTask: 0 page load, 1 send voice, 2 poll for new, 3 send command, 4
					// command response, 5 delete. A new request kind needs an unused index here.
					listView.setSelection(listView.getCount() - 1);
				}
			} else if (index == 3) {

				if (result.equals("-1"))
					Toast.makeText(VoiceComm.this, R.string.device_notexist,
							3000).show();
				else if (result.equals("-2"))
					Toast.makeText(VoiceComm.this, R.string.device_offline,
							3000).show();
				else if (result.equals("-3"))
					Toast.makeText(VoiceComm.this, R.string.command_send_failed,
							3000).show();
				else if (result.equals("-4"))
					Toast.makeText(VoiceComm.this, R.string.command_invalid,
							3000).show();
				else if (result.equals("-5"))
					Toast.makeText(VoiceComm.this, R.string.commandsave, 3000)
							.show();
				else if (result.equals("-6"))
					Toast.makeText(VoiceComm.this, R.string.command_save_success, 3000).show();
				else {
					// 命令发送成功
					progressHandler.sendEmptyMessage(0);

					if (timer != null) {
						timer.cancel();
						timer.purge();
					}

					timer = new Timer();
					final Timer thisTimer = timer;
					// TimerTask runs on the timer's own thread, which has no looper, so the timeout
					// is handled on the UI thread, which owns Toast, the dialog and the timer field.
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// A newer command's timer has replaced this one, so its wait
									// is not this timer's to end.
									if (timer != thisTimer) {
										return;
									}

									if (progressDialog != null) {
										Toast.makeText(VoiceComm.this,
												R.string.commandsendtimeout, 3000)
												.show();
										dismissHandler.sendEmptyMessage(0);
									}
									timer.cancel();
									timer.purge();
									timer = null;
								}
							});
						}

					}, 1000 * 50);

					// The response poll allows 3 retries 5 seconds apart, after the first
					// GetResponse call. The 50 second timer is a separate limit that closes the
					// progress dialog if no answer has arrived by then.
					retryCount = 0;
					commandId = Integer.parseInt(result);
					responseHandler.sendEmptyMessage(0);
				}
			} else if (index == 4) {
				JSONObject jo = new JSONObject(result);

				int state = jo.getInt("state");
				if (state == 0) {
					int isResponse = jo.getInt("isResponse");
					if (isResponse == 0) {
						if (retryCount < 3) {
							retryCount++;

							// The next GetResponse is queued 5 seconds on, so no thread is held
							// while waiting.
							responseHandler.sendEmptyMessageDelayed(0, 1000 * 5);
						} else {
							Toast.makeText(VoiceComm.this,
									R.string.commandsendtimeout,
									3000).show();
							if (timer != null) {
								timer.cancel();
								timer.purge();
							}
							dismissHandler.sendEmptyMessage(0);
						}
					} else {
						Toast.makeText(VoiceComm.this, R.string.commandsendsuccess,
								3000).show();
						if (timer != null) {
							timer.cancel();
							timer.purge();
						}
						dismissHandler.sendEmptyMessage(0);
					}
				} else if (state == 2002) {
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					dismissHandler.sendEmptyMessage(0);
					Toast.makeText(VoiceComm.this, R.string.no_result,
							3000).show();
				} else {
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					dismissHandler.sendEmptyMessage(0);
					Toast.makeText(VoiceComm.this, R.string.getdataerror,
							3000).show();
				}
			} else if (index == 5) {
				Log.e("print", result + "---当前item---" + selectedPosition);
				if (Integer.parseInt(result) == 1) { // 删成功
					// This relies on selectedPosition still pointing at the item whose delete was
					// confirmed; another long press before the reply would change it.
					adapter.removeItem(selectedPosition);
					selectedPosition = -1;
					adapter.notifyDataSetChanged();
				} else if (Integer.parseInt(result) == 0) {
					// 删除失败
					Toast.makeText(
							VoiceComm.this,
							getResources().getString(R.string.deleteFailed), 0)
							.show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
