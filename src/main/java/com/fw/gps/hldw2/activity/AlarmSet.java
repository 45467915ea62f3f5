package com.fw.gps.hldw2.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;

import com.fw.gps.hldw2.gpshome.R;
import com.fw.gps.util.AppConfig;

/**
 * The Alert service reads these three values on every poll.
 */
public class AlarmSet extends Activity implements CompoundButton.OnCheckedChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alarm_set);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		bindSwitch(R.id.switch_alarm_alert, AppConfig.getInstance(this).isAlarmAlert());
		bindSwitch(R.id.switch_alert_sound, AppConfig.getInstance(this).isAlertSound());
		bindSwitch(R.id.switch_alert_vibration, AppConfig.getInstance(this).isAlertVibration());
	}

	/**
	 * The stored value is applied before this activity becomes the listener, so restoring the
	 * switch on open never triggers a write back to AppConfig.
	 */
	private void bindSwitch(int id, boolean checked) {
		CompoundButton button = (CompoundButton) findViewById(id);
		button.setChecked(checked);
		button.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each toggle writes through to AppConfig at once, with no separate save step. A switch
		// whose id is not listed here is ignored.
		switch (buttonView.getId()) {
		case R.id.switch_alarm_alert:
			AppConfig.getInstance(this).setAlarmAlert(isChecked);
			break;
		case R.id.switch_alert_sound:
			AppConfig.getInstance(this).setAlertSound(isChecked);
			break;
		case R.id.switch_alert_vibration:
			AppConfig.getInstance(this).setAlertVibration(isChecked);
			break;
		}
	}
}
