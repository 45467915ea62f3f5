/*
 * Builds the main screen as four tabs, each running its own activity from an Intent: home, device
 * list, monitoring and messages. The monitoring tab opens the Google-based screen when the stored
 * map type is 1 and the default one otherwise. That choice is read once, at creation. While the
 * screen is resumed, a broadcast with action com.fw.gps.device switches back to the home tab, and
 * Back asks for confirmation before ending the process.
 */
package com.fw.gps.hldw2.activity;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import com.fw.gps.hldw2.gpshome.R;
import com.fw.gps.util.AppConfig;

public class Main extends TabActivity {

	private TabHost tabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		tabHost = getTabHost();

		View homeTabView = LayoutInflater.from(this).inflate(
				R.layout.main_tab_item_view, null);
		TextView homeTab = (TextView) homeTabView
				.findViewById(R.id.tab_item_view_textview);
		ImageView homeImage = (ImageView) homeTabView
				.findViewById(R.id.tab_item_view_imageview);
		homeTab.setText(R.string.Home);
		homeImage.setImageResource(R.drawable.main_tab_home);

		// The tab content is an Intent, so selecting the tab runs the named activity inside this
		// host.
		Intent itHome = new Intent().setClass(this, Home.class);

		tabHost.addTab(tabHost.newTabSpec("tab_home").setIndicator(homeTabView)
				.setContent(itHome));

		View listTabView = LayoutInflater.from(this).inflate(
				R.layout.main_tab_item_view, null);
		TextView listTab = (TextView) listTabView
				.findViewById(R.id.tab_item_view_textview);
		ImageView listImage = (ImageView) listTabView
				.findViewById(R.id.tab_item_view_imageview);
		listTab.setText(R.string.DeviceList);
		listImage.setImageResource(R.drawable.main_tab_list);

		Intent itList = new Intent().setClass(this, DeviceList.class);

		tabHost.addTab(tabHost.newTabSpec("tab_list").setIndicator(listTabView)
				.setContent(itList));
		
		View monitoringTabView = LayoutInflater.from(this).inflate(
				R.layout.main_tab_item_view, null);
		TextView monitoringTab = (TextView) monitoringTabView
				.findViewById(R.id.tab_item_view_textview);
		ImageView monitoringImage = (ImageView) monitoringTabView
				.findViewById(R.id.tab_item_view_imageview);
		monitoringTab.setText(R.string.Monitoring);
		monitoringImage.setImageResource(R.drawable.main_tab_tracking);

		Intent itMonitoring = new Intent();
		// Read only here, so a map type changed later takes effect only the next time this
		// activity is created.
		if (AppConfig.getInstance(this).getMapType() == 1) {
			itMonitoring.setClass(this, MonitoringG.class);
		} else {
			itMonitoring.setClass(this, Monitoring.class);
		}

		tabHost.addTab(tabHost.newTabSpec("tab_monitoring")
				.setIndicator(monitoringTabView).setContent(itMonitoring));

		View messageTabView = LayoutInflater.from(this).inflate(
				R.layout.main_tab_item_view, null);
		TextView messageTab = (TextView) messageTabView
				.findViewById(R.id.tab_item_view_textview);
		ImageView messageImage = (ImageView) messageTabView
				.findViewById(R.id.tab_item_view_imageview);
		messageTab.setText(R.string.Message);
		messageImage.setImageResource(R.drawable.main_tab_message);

		// Message.class resolves to the activity class in this package, since android.os.Message
		// is not imported in this file.
		Intent itMessage = new Intent().setClass(this, Message.class);

		tabHost.addTab(tabHost.newTabSpec("tab_message")
				.setIndicator(messageTabView).setContent(itMessage));

		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			public void onTabChanged(String arg0) {
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every Back press returns true so the host stays open; only a first, non-repeated press
		// shows the exit dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			showExitDialog();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns to the home tab, index 0 because it was added first, when the device broadcast
	 * arrives.
	 */
	private BroadcastReceiver tabSwitchReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.fw.gps.device")) {
				tabHost.setCurrentTab(0);
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so the receiver is live only while the screen
		// is in front and each unregister has a matching register.
		unregisterReceiver(tabSwitchReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.fw.gps.device");
		registerReceiver(tabSwitchReceiver, filter);
	}

	protected void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);

		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Ends the whole process, so the activities running inside every tab close
						// with it.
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
}
