/*
 * Shows the home screen for the selected tracking device: a grid of feature shortcuts split over
 * one or two swipeable pages, and a title and alarm banner that are refreshed from the server.
 * onCreate inflates the two page layouts once and starts the Alert service. Each onResume works
 * out the device model, rebuilds the grid with buildMenu and starts a polling thread. That thread
 * wakes refreshHandler on the main thread, which sends a GetDeviceStatus request whose reply
 * arrives in onResult. onPause interrupts the thread, so only one poller runs while the screen is
 * visible.
 */
package com.fw.gps.hldw2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fw.gps.hldw2.gpshome.R;
import com.fw.gps.hldw2.service.Alert;
import com.fw.gps.model.MenuItem;
import com.fw.gps.util.Application;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.WebServiceTask;
import com.fw.gps.util.WebServiceTask.OnResultListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own gesture listener, for paging with swipes, and as the result listener for the
 * status web calls.
 */
public class Home extends Activity implements GestureDetector.OnGestureListener, OnResultListener {
	private ViewFlipper viewFlipper;
	TextView titleView;
	LinearLayout leftPage;
	LinearLayout rightPage;
	private List<MenuItem> menuItems;
	private GestureDetector gestureDetector;
	/**
	 * Set in onResume and read by buildMenu to decide whether the voice shortcut appears; if no
	 * device in the array matches, it keeps its previous value, which starts at 0.
	 */
	private int deviceModel;
	/**
	 * Replaced with a new thread on every resume; onPause interrupts the current one.
	 */
	private Thread refreshThread = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home);
		// This activity receives the detector's callbacks; onTouchEvent feeds it the raw touches.
		gestureDetector = new GestureDetector(this);
		
		titleView = (TextView)findViewById(R.id.textView_Title); 
		alarmLayout = (LinearLayout)findViewById(R.id.linearlayout_alarm);
		// Stays hidden until onResult receives a non-empty warning text.
		alarmLayout.setVisibility(View.GONE);
		alarmText = (TextView)findViewById(R.id.textView_alarm);
		findViewById(R.id.linearlayout_alarm).setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Home.this, DeviceMessage.class);
				startActivity(intent);
			}
		});
		
		viewFlipper = (ViewFlipper)findViewById(R.id.viewFlipper); 
		
		// Both pages are inflated once and reused; buildMenu empties their tables before refilling
		// them, so repeated resumes don't stack rows.
		leftPage = (LinearLayout)getLayoutInflater().inflate(R.layout.home_left, null);  
		rightPage = (LinearLayout)getLayoutInflater().inflate(R.layout.home_right, null);  
		
		menuItems = new LinkedList<MenuItem>();
		
		// The Alert service keeps running after this screen pauses; only the logout and exit
		// dialogs stop it.
		Intent service = new Intent(this, Alert.class);
		service.setPackage(this.getPackageName());	
		startService(service);
	}
	
	public static int dpToPx(Context context, float dp){
        float scale = context.getResources().getDisplayMetrics().density;  
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 10dp at density 2.75
        // gives 27.5 + 0.5 = 28px.
        return (int) (dp * scale + 0.5f);
	}
	
	/**
	 * Items are appended in call order, and that order fixes each shortcut's cell in the grid.
	 */
	private void addMenuItem(int resIcon, int resText, OnClickListener listener) {
		MenuItem item = new MenuItem();
		item.iconRes = resIcon;
		item.textRes = resText;
		item.onClick = listener;
		menuItems.add(item);
	}
	
	/**
	 * The Handler is built with the activity on the main thread, so handleMessage runs there. Each
	 * message starts a fresh request with this activity as listener, so every reply goes to
	 * onResult.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				
				WebServiceTask task = new WebServiceTask(Home.this, 0, null, "GetDeviceStatus");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("DeviceID", AppConfig.getInstance(Home.this).getSelectedDevice());
				params.put("TimeZones", AppConfig.getInstance(Home.this).getTimeZone());
				params.put("FilterWarn", AppConfig.getInstance(Home.this).getAlarmSet());
				params.put("Language", getResources().getConfiguration().locale.getLanguage());
				task.addListener(Home.this);
				task.call(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		
		titleView.setText(AppConfig.getInstance(this).getSelectedDeviceName());
		Application application = (Application)this.getApplication();
		// With login type 0 the model is found by matching the selected device id against the
		// application's device array; any other login type reads the model stored in the config.
		if(AppConfig.getInstance(this).getLoginType() == 0) {
			for (int i = 0; i < Application.getDeviceArray().length(); i ++) {
				try {
					JSONObject device = Application.getDeviceArray().getJSONObject(i);
					// Stops at the first device whose id matches.
					if(AppConfig.getInstance(this).getSelectedDevice() == device.getInt("id")) {
						deviceModel = device.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}			
			}
		} else {
			deviceModel = AppConfig.getInstance(this).getSelectedDeviceModel();
		}
		
		buildMenu();
		
		// Asks for a refresh only while a device id above 0 is selected, then waits 10 seconds. An
		// interrupt during the sleep ends the loop; one that arrives between sleeps leaves the
		// flag set, so the next sleep throws at once.
		refreshThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						if(AppConfig.getInstance(Home.this).getSelectedDevice() > 0)
							refreshHandler.sendEmptyMessage(0);
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
			}
		});
		refreshThread.start();
	}
	
	/**
	 * Rebuilds the shortcut list from the current model and map type, pads it to whole rows, then
	 * lays it out as rows of three cells on the left page, moving to the right page for items
	 * after the ninth.
	 */
	private void buildMenu() {
		menuItems.clear();
		// tracking
		addMenuItem(R.drawable.tracking, R.string.Tracking, new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				if(AppConfig.getInstance(Home.this).getMapType() == 1)
					intent.setClass(Home.this, DeviceTrackingG.class);
				else
					intent.setClass(Home.this, DeviceTracking.class);
				startActivity(intent);
			}
		});
		
		// voice intercom, only for model 155
		if(deviceModel == 155) {
			addMenuItem(R.drawable.voice, R.string.voice_intercom, new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(Home.this, VoiceComm.class);
					startActivity(intent);
				}
			});
		}
		
		// history
		addMenuItem(R.drawable.history, R.string.History, new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Home.this, DeviceHistory.class);
				startActivity(intent);				
			}
		});
		
		// Zone
		addMenuItem(R.drawable.electronic, R.string.Electronic, new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Home.this, DeviceZone.class);
				startActivity(intent);				
			}
		});
		
		// Setting
		addMenuItem(R.drawable.command, R.string.Command, new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Home.this, Setting.class);
				startActivity(intent);				
			}
		});
		
		// Alarm List
		addMenuItem(R.drawable.message, R.string.DeviceMessage, new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Home.this, DeviceMessage.class);
				startActivity(intent);				
			}
		});
		
		// Alarm Set
		addMenuItem(R.drawable.alarm, R.string.AlarmSetting, new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Home.this, AlarmSet.class);
				startActivity(intent);				
			}
		});
		
		// OFFLINE MAP
		if(AppConfig.getInstance(this).getMapType() != 1) {
			addMenuItem(R.drawable.offlinemap, R.string.offlinemap, new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(Home.this, OfflineMap.class);
					startActivity(intent);				
				}
			});
		}
		
		// Logout
		addMenuItem(R.drawable.logout, R.string.logout, new OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
				builder.setMessage(R.string.sure_to_logout);
				builder.setTitle(R.string.notice);
				builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {						
							Intent service = new Intent(Home.this, Alert.class);
							service.setPackage(Home.this.getPackageName());						
							stopService(service);
							Intent intent = new Intent();
							intent.setClass(Home.this, Login.class);
							startActivity(intent);
							Home.this.finish();
						}
					});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
					}});
				builder.create().show();
			}
		});
		
		// Navi
		if(AppConfig.getInstance(this).getMapType() != 1) {
			addMenuItem(R.drawable.navi, R.string.Navigation, new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(Home.this, Navigation.class);
					startActivity(intent);				
				}
			});
		}
		
		// pad with empty cells to full rows of three
		while(menuItems.size()%3 !=0){
			menuItems.add(new MenuItem());
		}

		TableLayout tableLeft = (TableLayout)leftPage.findViewById(R.id.home_tableLayout_left); 
		tableLeft.removeAllViews();
		((TableLayout)rightPage.findViewById(R.id.home_tableLayout_right)).removeAllViews();
		// The flipper is emptied and refilled so it only holds the pages in use; the right page is
		// attached only when there are more than nine items.
		viewFlipper.removeAllViews();
		viewFlipper.addView(leftPage);
		
		TableLayout tableLayout = tableLeft;
		// With map type 1 and a model other than 155 there are 7 shortcuts, padded to 9, so one
		// page. With another map type and model 155 there are 10, padded to 12, so items 9 to 11
		// go on the right page.
		if(menuItems.size() > 9)
			viewFlipper.addView(rightPage);
		
		TableRow tRow = null;
		for(int i = 0; i < menuItems.size(); i ++)
		{
			// items from the tenth on go to the right page
			if(i == 9)
				tableLayout = (TableLayout)rightPage.findViewById(R.id.home_tableLayout_right);
			
			// A new row starts every three items. Rows get a 10dp top margin, except the first row
			// of each page (i is 0 or 9).
			if(i % 3 == 0){
				tRow = new TableRow(this);
				TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
				params.weight = 1.0f;
				if(i/3>0 && i!= 9){
					params.setMargins(0, dpToPx(this,10f), 0, 0);
				}
				tRow.setLayoutParams(params);
				tableLayout.addView(tRow);
			}
			
			// one cell per menu item
			LinearLayout linearLayout = new LinearLayout(this);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
			params.weight = 1.0f;			
			linearLayout.setLayoutParams(params);
			
			// A cell with textRes 0 only gets an empty text view of the label's size, so its row
			// still has three equal columns.
			if(menuItems.get(i).textRes!=0){			
				Button iconButton = new Button(this);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dpToPx(this,60f), dpToPx(this,60f));
				lp.gravity = Gravity.CENTER_HORIZONTAL;
				iconButton.setLayoutParams(lp);
				
				iconButton.setBackgroundResource(menuItems.get(i).iconRes);
				// The icon and its label share one listener, so tapping either opens the same
				// screen.
				iconButton.setOnClickListener(menuItems.get(i).onClick);
				linearLayout.addView(iconButton);
				
				TextView tv = new TextView(this);
				LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(dpToPx(this,70f), dpToPx(this,20f));
				tp.gravity = Gravity.CENTER_HORIZONTAL;
				tp.setMargins(0, dpToPx(this,5f), 0, 0);
				tv.setLayoutParams(tp);
				
				tv.setGravity(Gravity.CENTER_HORIZONTAL);
				tv.setTextColor(Color.WHITE);
				tv.setBackgroundResource(R.drawable.main_button_bg);
				tv.setText(menuItems.get(i).textRes);
				tv.setOnClickListener(menuItems.get(i).onClick);
				linearLayout.addView(tv);
			}else{
				TextView tv = new TextView(this);
				LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(dpToPx(this,70f), dpToPx(this,20f));
				tp.gravity = Gravity.CENTER_HORIZONTAL;
				tp.setMargins(0, dpToPx(this,5f), 0, 0);
				tv.setLayoutParams(tp);
				tv.setGravity(Gravity.CENTER_HORIZONTAL);
				linearLayout.addView(tv);
			}
			
			//Add LinearLayout
			tRow.addView(linearLayout);
			
			
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops polling while the screen is not visible; the next onResume starts a new thread.
		if(refreshThread != null)
			refreshThread.interrupt();
	}
	
	TextView alarmText;
	LinearLayout alarmLayout;
	@Override
	public void onResult(String methodName, int resultCode, String resultText) {
		try {
			JSONObject jsonObject = new JSONObject(resultText);
			if(jsonObject.getInt("state") == 0){
				String statusString = "";
				int status = 0;
				String parkTime = "";
				// For example, "2-abc" splits into status 2 with suffix "abc", while "2-" gives
				// status 2 and an empty suffix, because split drops the trailing empty string.
				if(jsonObject.getString("status").indexOf("-") >= 0) {
					String[] statusArr = jsonObject.getString("status").split("-");
					status = Integer.parseInt(statusArr[0]);
					if(statusArr.length > 1)
						parkTime = statusArr[1];
				}
				else {
					status = jsonObject.getInt("status");
				}
				switch (status){
				case 1:
					statusString = getResources().getString(R.string.movement) + " " + parkTime;
					break;
				case 2:
					statusString = getResources().getString(R.string.stationary) + " " + parkTime;
					break;
				case 3:
					statusString = getResources().getString(R.string.offline) + " " + parkTime;
					break;
				case 0:
					statusString = getResources().getString(R.string.notenabled) + " " + parkTime;
					break;
				case 4:
					statusString = getResources().getString(R.string.arrears) + " " + parkTime;
					break;
				default:
					break;
				}

				// The title is set before the warning fields are read, so a reply that has no
				// warnTxt still updates the title; getString then throws and the banner keeps its
				// previous state.
				titleView.setText(AppConfig.getInstance(this).getSelectedDeviceName() + " " + statusString);
				
				// A non-empty warning shows the banner with the warning time before the text; an
				// empty one hides it.
				if(jsonObject.getString("warnTxt") != null && jsonObject.getString("warnTxt").length() > 0) {
					alarmLayout.setVisibility(View.VISIBLE);
					alarmText.setText(jsonObject.getString("warnTime") + " " + jsonObject.getString("warnTxt"));
				} else {
					alarmLayout.setVisibility(View.GONE);
				}
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of Back shows the exit dialog. Every other key, including repeats
		// while Back is held, is consumed by returning true and has no other effect.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			showExitDialog();
			return true;
		}
		else
			return true;
	}
	
	protected void showExitDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent service = new Intent(Home.this, Alert.class);
					service.setPackage(Home.this.getPackageName());
					stopService(service);
					// Stops the Alert service first, then ends the whole process instead of just
					// finishing the activity.
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
			}});
		builder.create().show();
	}
	
	@Override
	public boolean onDown(MotionEvent arg0) {
		return true;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
		// A fling that moves more than 100 pixels to the left shows the next page, and one that
		// moves more than 100 pixels to the right shows the previous page. Shorter flings return
		// false.
		if(e1.getX() - e2.getX() > 100){  
            this.viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));  
            this.viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));  
            this.viewFlipper.showNext();  
            return true; 
		}else if(e1.getX() - e2.getX() < -100){  
            this.viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));  
            this.viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));  
            this.viewFlipper.showPrevious();  
            return true;  
        }
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,	float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {}

	@Override
	public boolean onSingleTapUp(MotionEvent e) { return false; }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {		
		 // Only touches that no child view handled reach this method, so swiping over a button
		 // does not flip pages.
		 return this.gestureDetector.onTouchEvent(event);
	}

}
