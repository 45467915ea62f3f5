/*
 * Runs a sign-in screen with two tabs, one for plate and password (tab 0) and one for user name
 * and password (tab 1), and handles every web-service reply in onResult by request id. On start it
 * restores the remembered login, the map choice and the last tab from AppConfig, then asks the
 * server for device-setting formats (id 2). The login button sends the Login call (id 0). On
 * success, an update prompt may come first; then showLoginResult stores alarm settings and either
 * opens tracking directly for a plate login or asks for the device list (id 1), whose reply
 * selects a device before opening tracking.
 */
package com.fw.gps.hldw2.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.hldw2.gpshome.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.Application;
import com.fw.gps.util.AppUpdater;
import com.fw.gps.util.WebServiceTask;
import com.fw.gps.util.WebServiceTask.OnResultListener;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the login button's click listener and as the result listener for all three requests, so
 * every reply arrives in onResult.
 */
public class Login extends TabActivity implements OnClickListener,
		OnResultListener {

	/**
	 * Tags compared in the tab listener and onClick to tell which tab is showing; the plate tab is
	 * added first, so it is index 0 and the user tab is index 1.
	 */
	private static String userTabTag = "tab_username";
	private static String plateTabTag = "tab_plate";

	private TabHost tabHost;
	private Button loginButton;
	private EditText accountField;
	private EditText passwordField;
	private Spinner mapTypeSpinner;
	private CheckBox rememberCheckBox;
	/**
	 * Holds the last parsed reply; after a successful login it is replaced by the nested userInfo
	 * or deviceInfo object, which the version check and showLoginResult read.
	 */
	JSONObject loginInfo;

	private ProgressDialog progressDialog;

	/**
	 * Per-tab copies of the account and password text, swapped in and out of the one shared pair
	 * of fields on each tab change; all start null.
	 */
	private String savedUserName;
	private String savedUserPassword;
	private String savedPlate;
	private String savedPlatePassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);

		tabHost = getTabHost();

		View plateTabView = LayoutInflater.from(this).inflate(
				R.layout.tab_item_view, null);
		TextView plateTab = (TextView) plateTabView
				.findViewById(R.id.tab_item_view_textview);
		plateTab.setText(R.string.loginbyPlate);

		View userTabView = LayoutInflater.from(this).inflate(
				R.layout.tab_item_view, null);
		TextView userTab = (TextView) userTabView
				.findViewById(R.id.tab_item_view_textview);
		userTab.setText(R.string.loginbyUserName);

		tabHost.addTab(tabHost.newTabSpec(plateTabTag).setIndicator(plateTabView)
				.setContent(R.id.login_layout_plate));

		tabHost.addTab(tabHost.newTabSpec(userTabTag).setIndicator(userTabView)
				.setContent(R.id.login_layout_user));

		// One account field and one password field serve both tabs, so each switch stashes the
		// text being left and restores the other tab's text. For example, text typed on the plate
		// tab goes into savedUserName when switching to the user tab, which then shows savedPlate;
		// switching back stores the user-tab text in savedPlate and shows savedUserName again.
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				Log.i(tabId, tabId);
				if (tabId == userTabTag) {
					accountField.setHint(R.string.username);
					savedUserName = accountField.getText().toString().trim();
					savedUserPassword = passwordField.getText().toString()
							.trim();

					accountField.setText(savedPlate);
					passwordField.setText(savedPlatePassword);
				} else {
					accountField.setHint(R.string.plate);
					savedPlate = accountField.getText().toString().trim();
					savedPlatePassword = passwordField.getText().toString()
							.trim();

					accountField.setText(savedUserName);
					passwordField.setText(savedUserPassword);
				}
			}
		});

		// These lookups must happen before setCurrentTab below, because that call can fire the tab
		// listener, which reads both fields.
		accountField = (EditText) findViewById(R.id.editText_UserName);
		passwordField = (EditText) findViewById(R.id.editText_Password);
		mapTypeSpinner = (Spinner) findViewById(R.id.spinner_mapType);

		String[] mapTypeNames = new String[2];
		mapTypeNames[0] = getResources().getString(R.string.googleMap);
		mapTypeNames[1] = getResources().getString(R.string.baiduMap);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, mapTypeNames);
		mapTypeSpinner.setAdapter(adapter);
		// Map type 0 means none chosen yet; 1 and 2 match spinner positions 0 and 1. With none
		// chosen, a Chinese locale stores 2 and selects position 1; other locales leave the stored
		// value at 0 here.
		if (AppConfig.getInstance(this).getMapType() == 0) {
			String language = getResources().getConfiguration().locale.getLanguage();
			if (language.indexOf("zh") > -1) {
				AppConfig.getInstance(this).setMapType(2);
				mapTypeSpinner.setSelection(1);
			}
		} else {
			mapTypeSpinner.setSelection(AppConfig.getInstance(this).getMapType() - 1);
		}
		mapTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Stores position + 1 so the saved value keeps the 1-based form read above and in
				// onClick.
				AppConfig.getInstance(Login.this).setMapType(position + 1);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		rememberCheckBox = (CheckBox) findViewById(R.id.checkBox_Remember);
		rememberCheckBox.setChecked(AppConfig.getInstance(this).isLoginRemember());

		loginButton = (Button) findViewById(R.id.button_login);
		loginButton.setOnClickListener(this);

		// Stored login type 0 reopens the user-name tab (index 1); any other value reopens the
		// plate tab (index 0).
		if (AppConfig.getInstance(this).getLoginType() == 0) {
			accountField.setHint(R.string.username);
			tabHost.setCurrentTab(1);
		} else {
			accountField.setHint(R.string.plate);
			tabHost.setCurrentTab(0);
		}

		// Only one remembered name and password pair exists, so it fills whichever tab was
		// restored above.
		if (AppConfig.getInstance(this).isLoginRemember()) {
			accountField.setText(AppConfig.getInstance(this).getUserName());
			passwordField.setText(AppConfig.getInstance(this).getUserPass());
		}
		// Sent on every start, before any login; the reply is handled in onResult under request id
		// 2.
		requestDeviceSetFormat();
	}

	/**
	 * Requests device-setting formats for the locale language; the 2 passed here is the request id
	 * that onResult branches on.
	 */
	private void requestDeviceSetFormat() {
		WebServiceTask task = new WebServiceTask(this, 2, false, "GetDeviceSetFormat");
		HashMap<String, Object> param = new HashMap<String, Object>();
		String language = getResources().getConfiguration().locale.getLanguage();
		param.put("Language", language);

		task.addListener(this);
		task.call(param);
	}

	@Override
	public void onClick(View view) {
		// Map type 1 needs both Google packages installed; otherwise login stops here until the
		// other map is chosen.
		if (AppConfig.getInstance(this).getMapType() == 1 && !isGoogleMapAvailable()) {
			Toast.makeText(this, R.string.not_support_google_map,
					3000).show();
			return;
		}

		// The remember choice is saved even when the checks below stop the login.
		AppConfig.getInstance(this).setLoginRemember(rememberCheckBox.isChecked());
		String username = accountField.getText().toString().trim();
		String password = passwordField.getText().toString().trim();
		if (username == null || username.length() == 0) {
			if (tabHost.getCurrentTabTag() == userTabTag) {
				Toast.makeText(this, R.string.username_cannot_be_null,
						3000).show();
			} else {
				Toast.makeText(this, R.string.plate_cannot_be_null,
						3000).show();
			}
			return;
		}
		if (password == null || password.length() == 0) {
			Toast.makeText(this, R.string.password_cannot_be_null,
					3000).show();
			return;
		}

		WebServiceTask task = new WebServiceTask(this,
				0, (String) this.getResources().getText(
						R.string.loging), "Login");
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("Name", username);
		param.put("Pass", password);
		// Tab 0 (plate) sends LoginType 1 and tab 1 (user name) sends 0, the same values onResult
		// later stores as the login type.
		if (tabHost.getCurrentTab() == 0) {
			param.put("LoginType", 1);
		} else {
			param.put("LoginType", 0);
		}
		task.addListener(this);
		task.call(param);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with no repeat asks for confirmation; every Back press, repeated or not, returns
		// true so the activity is not closed, while other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			showExitDialog();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	protected void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);

		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Confirm ends the whole process rather than finishing this activity.
						android.os.Process.killProcess(android.os.Process
								.myPid());
					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}

	/**
	 * Parses the reply for each request id; a JSONException, such as a missing key, is only
	 * printed, and the screen stays as it was.
	 */
	@Override
	public void onResult(String wsName, int requestId, String resultData) {
		try {
			if (requestId == 0) {// login result
				JSONObject jsonObject = new JSONObject(resultData);
				loginInfo = jsonObject;
				int state = jsonObject.getInt("state");
				if (state == 0) {// login successfully
					// Saves the raw, untrimmed field text, while the request sent the trimmed
					// values; when unchecked, any pair saved earlier is cleared.
					if (rememberCheckBox.isChecked()) {
						AppConfig.getInstance(this).setUserName(accountField
								.getText().toString());
						AppConfig.getInstance(this).setUserPass(passwordField
								.getText().toString());
					} else {
						AppConfig.getInstance(this).setUserName("");
						AppConfig.getInstance(this).setUserPass("");
					}

					int currentVersionCode = getVersionCode();
					if (tabHost.getCurrentTab() == 1) {
						AppConfig.getInstance(this).setLoginType(0);
						loginInfo = new JSONObject(jsonObject.getString("userInfo"));
					} else {
						AppConfig.getInstance(this).setLoginType(1);
						loginInfo = new JSONObject(jsonObject.getString("deviceInfo"));
					}

					// A version code of 0 means it could not be read, so the check is skipped. The
					// server version is parsed as a number and compared to the installed code; for
					// example, "12" against 11 shows the prompt. Confirm starts the update without
					// finishing login, and cancel continues login with the same info.
					if (currentVersionCode != 0
							&& Double.parseDouble(loginInfo.getString("version")) > currentVersionCode) {
						final String url = loginInfo.getString("url");
						final JSONObject info = loginInfo;
						AlertDialog.Builder builder = new AlertDialog.Builder(
								this);
						builder.setMessage(R.string.find_new_version);
						builder.setTitle(R.string.notice);

						builder.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										new AppUpdater(Login.this)
												.startUpdate(url);
									}
								});

						builder.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										showLoginResult(info);
									}
								});

						builder.create().show();
					} else {
						showLoginResult(loginInfo);
					}
				} else {
					if (tabHost.getCurrentTab() == 1) {
						Toast.makeText(this, R.string.username_or_password_error,
								3000).show();
					} else {
						Toast.makeText(this, R.string.plate_or_password_error,
								3000).show();
					}
				}
			} else if (requestId == 1) {// device list after login by user
				JSONObject jsonObject = new JSONObject(resultData);
				loginInfo = jsonObject;
				int state = jsonObject.getInt("state");

				if (state == 0) {// get deviceList successfully
					Application app = (Application) getApplication();
					app.saveDeviceArray(jsonObject.getJSONArray("arr"),
							resultData);
					// The stored selection is reset to 0 and restored only if its id is still in
					// the new list; for example, a stored id 57 missing from the list falls
					// through to the first device below. An empty list leaves the selection at 0
					// and still opens tracking.
					int oldDevice = AppConfig.getInstance(this).getSelectedDevice();
					AppConfig.getInstance(this).setSelectedDevice(0);
					JSONObject curDevice;
					for (int i = 0; i < Application.getDeviceArray().length(); i++) {
						curDevice = Application.getDeviceArray().getJSONObject(i);
						if (oldDevice == (curDevice.getInt("id"))) {
							AppConfig.getInstance(this).setSelectedDevice(curDevice
									.getInt("id"));
							AppConfig.getInstance(this).setSelectedDeviceName(curDevice
									.getString("name"));
							AppConfig.getInstance(this).setSelectedDeviceModel(curDevice
									.getInt("model"));
							AppConfig.getInstance(this).setSelectedModelName(curDevice
									.getString("modelName"));
							AppConfig.getInstance(this).setCommand(curDevice.getString("sendCommand"));
							break;
						}
					}
					if (AppConfig.getInstance(this).getSelectedDevice() == 0
							&& Application.getDeviceArray().length() > 0) {
						curDevice = Application.getDeviceArray().getJSONObject(0);
						AppConfig.getInstance(this).setSelectedDevice(curDevice
								.getInt("id"));
						AppConfig.getInstance(this).setSelectedDeviceName(curDevice
								.getString("name"));
						AppConfig.getInstance(this).setSelectedDeviceModel(curDevice
								.getInt("model"));
						AppConfig.getInstance(this).setSelectedModelName(curDevice
								.getString("modelName"));
						AppConfig.getInstance(this).setCommand(curDevice.getString("sendCommand"));
					}

					Intent i = new Intent();
					// Map type 1 opens the Google-based tracking screen; any other value opens the
					// default one.
					if (AppConfig.getInstance(this).getMapType() == 1) {
						i.setClass(this, DeviceTrackingG.class);
					} else {
						i.setClass(this, DeviceTracking.class);
					}
					startActivity(i);
					finish();
				} else {
					// State 2002 marks an account with no devices; any other non-zero state shows
					// a generic data error.
					if (state == 2002) {// device empty
						Toast.makeText(this, R.string.nodevice, 3000)
								.show();
					} else {
						Toast.makeText(this, R.string.getdataerror,
								3000).show();
					}
				}
			} else if (requestId == 2) {// device set format
				JSONObject jsonObject = new JSONObject(resultData);
				loginInfo = jsonObject;
				int code = jsonObject.getInt("Code");
				if (code == 1) {
					JSONArray formatList = jsonObject.getJSONArray("list");
					// Each format is stored under a key built from its model and the locale
					// country; for example, model "5" in country "CN" gives "Model5LanguageCN".
					// Because the walk runs backwards, when two entries share a model, the one
					// nearer the start of the list is written last and kept.
					for (int i = formatList.length() - 1; i >= 0; i--) {
						JSONObject format = formatList.getJSONObject(i);
						AppConfig.getInstance(this).setPrefString(
								"DeviceSet",
								"Model"
										+ format.getString("model")
										+ "Language"
										+ getResources().getConfiguration().locale
												.getCountry(), format.toString());
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies the alarm settings, then finishes login for the current tab. The two try blocks are
	 * separate so a missing warnStr still lets navigation go ahead.
	 */
	private void showLoginResult(final JSONObject jsonResponse) {
		try {
			String warnStr = jsonResponse.getString("warnStr");
			if (warnStr == null || warnStr.length() == 0) {
				// An empty value falls back to a 13-field default whose first three flags are 0
				// and whose remaining flags are all 1.
				warnStr = "0-0-0-1-1-1-1-1-1-1-1-1-1";
			}
			String[] alertSettings = warnStr.split("-");
			AppConfig.getInstance(this).setAlarmAlert(Integer.parseInt(alertSettings[0]) == 1);
			AppConfig.getInstance(this).setAlertSound(Integer.parseInt(alertSettings[1]) == 1);
			AppConfig.getInstance(this).setAlertVibration(Integer.parseInt(alertSettings[2]) == 1);
			// Builds four characters from fields 10, 4, 11 and 12, writing "0" where a field is 1
			// and "1" otherwise; the default string gives "0000".
			AppConfig.getInstance(this).setAlarmSet(((Integer.parseInt(alertSettings[10]) == 1 ? "0"
					: "1")
					+ (Integer.parseInt(alertSettings[4]) == 1 ? "0" : "1")
					+ (Integer.parseInt(alertSettings[11]) == 1 ? "0" : "1") + (Integer
					.parseInt(alertSettings[12]) == 1 ? "0" : "1")));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			if (tabHost.getCurrentTab() == 1) {// login byUser
				int userID = jsonResponse.getInt("userID");
				// A different user than last time clears the stored device, so the device-list
				// reply cannot restore another account's selection.
				if (AppConfig.getInstance(this).getUserId() != userID) {
					AppConfig.getInstance(this).setSelectedDevice(0);
					AppConfig.getInstance(this).setSelectedDeviceName(null);
				}

				AppConfig.getInstance(this).setUserId(userID);
				AppConfig.getInstance(this).setTimeZone(jsonResponse.getString("timeZone"));
				// Requests every device in one page of up to 10000; the reply returns to onResult
				// as id 1, which picks the device and opens tracking.
				WebServiceTask task = new WebServiceTask(this,
						1, (String) this
								.getResources().getText(R.string.loading), "GetDeviceList");
				HashMap<String, Object> param = new HashMap<String, Object>();
				param.put("ID", AppConfig.getInstance(this).getUserId());
				param.put("PageNo", 1);
				param.put("PageCount", 10000);
				param.put("TypeID", 0);
				param.put("IsAll", true);
				String language = getResources().getConfiguration().locale.getLanguage();
				param.put("Language", language);

				task.addListener(this);
				task.callWithDirectResult(param);
			} else { 
				// A plate login names a single device, so it is selected directly and tracking
				// opens without a device-list request.
				int deviceID = jsonResponse.getInt("deviceID");
				AppConfig.getInstance(this).setSelectedDevice(deviceID);
				AppConfig.getInstance(this).setSelectedDeviceName(jsonResponse
						.getString("deviceName"));
				AppConfig.getInstance(this).setSelectedDeviceModel(jsonResponse.getInt("model"));
				if(jsonResponse.has("sn")){
					AppConfig.getInstance(this).setSelectedDeviceSn(jsonResponse.getString("sn"));
				}else{
					// With no sn key in the reply, the typed plate text is stored as the serial.
					AppConfig.getInstance(this).setSelectedDeviceSn(accountField.getText().toString());
				}
				AppConfig.getInstance(this).setSelectedModelName(jsonResponse
						.getString("modelName"));
				AppConfig.getInstance(this).setUserId(0);// User id is zero when login deviceId
				AppConfig.getInstance(this).setTimeZone(jsonResponse.getString("timeZone"));
				Intent i = new Intent();
				if (AppConfig.getInstance(this).getMapType() == 1) {
					i.setClass(this, DeviceTrackingG.class);
				} else {
					i.setClass(this, DeviceTracking.class);
				}
				startActivity(i);
				finish();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a non-cancelable spinner and keeps it in progressDialog so dismissProgressHandler can
	 * close it.
	 */
	private Handler showProgressHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				progressDialog = new ProgressDialog(Login.this);
				progressDialog.setMessage(getResources().getString(
						R.string.loading));
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	private Handler dismissProgressHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// Null until the show handler has run once.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	private Handler networkErrorHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				Toast.makeText(Login.this, R.string.waring_internet_error,
						3000).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};
	
	/**
	 * Returns true only when both packages are installed; the first missing one throws and gives
	 * false.
	 */
	public boolean isGoogleMapAvailable() {
	    try {
	        this.getPackageManager().getApplicationInfo("com.google.android.gms", 0 );
	        this.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
	        return true;
	    } catch( PackageManager.NameNotFoundException e ) {
	        return false;
	    }
	}
	
	/**
	 * Returns 0 when the package info cannot be read, which the update check in onResult treats as
	 * unknown.
	 */
	public int getVersionCode() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			return info.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	private final int fixedValue = 2;
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) { 
	    // Only a press-down checks focus; after the keyboard is hidden, the event still goes
	    // through normal dispatch so the touched view receives it.
	    if (event.getAction() == MotionEvent.ACTION_DOWN) { 
	        View v = getCurrentFocus(); 
	        // hide the soft keyboard when touching outside the focused input field
	        if (isTouchOutside(v, event)) { 
	        	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	            if (imm != null) {
		            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	            }
	        } 
	        return super.dispatchTouchEvent(event); 
	    } 
	    // Other actions go to the window first and fall back to onTouchEvent when nothing there
	    // consumed them.
	    if (getWindow().superDispatchTouchEvent(event)) { 
	        return true; 
	    } 
	    return onTouchEvent(event); 
	} 
	
	/**
	 * Reports a touch as outside only when the focused view is an EditText, so a null or other
	 * focus never hides the keyboard. Bounds come from the window position and size, with edges
	 * counted as outside. For example, a field at (40, 300) sized 600x80 spans to (640, 380): a
	 * touch at (50, 350) is inside and gives false, while one at (50, 400) gives true.
	 */
	public boolean isTouchOutside(View view, MotionEvent event) { 
	    if ((view != null) && (view instanceof EditText)) { 
	        int[] leftTop = { 0, 0 };
	        view.getLocationInWindow(leftTop);
	        int left = leftTop[0];
	        int top = leftTop[1];
	        int bottom = view.getHeight() + top;
	        int right = view.getWidth() + left;
	        if (event.getX() > left
	        		&& event.getX() < right
	                && event.getY() > top
	                && event.getY() < bottom) {
	            return false; 
	        } else {
	            return true; 
	        }
	    } 
	    return false; 
	}
}
