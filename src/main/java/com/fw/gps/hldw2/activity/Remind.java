/*
 * Edits three alarm clocks passed in the "clock" extra and returns them in the "data" extra. Both
 * use the same text: three comma-separated slots, each holding time-flag-index, with a 7-character
 * weekday mask added to the third. loadClockSettings fills the time labels and toggles. The toggle
 * listeners keep the alarmNEnabled flags and the open/close labels in step. Tapping a time opens
 * RemindEdit, using the alarm's index as the request code, and onActivityResult writes the answer
 * back. saveClockSettings rebuilds the string from the labels, the flags and weekDays.
 */
package com.fw.gps.hldw2.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fw.gps.hldw2.gpshome.R;

public class Remind extends Activity implements OnClickListener {

	private TextView time1View;
	private TextView time2View;
	private TextView time3View;
	private TextView open1View;
	private TextView open2View;
	private TextView open3View;
	private TextView close1View;
	private TextView close2View;
	private TextView close3View;
	private TextView weekView;
	private ToggleButton clockSwitch1;
	private ToggleButton clockSwitch2;
	private ToggleButton clockSwitch3;
	private Button saveButton;

	/**
	 * Used both as request codes for RemindEdit and as the "type" extra, so onActivityResult can
	 * tell the three alarms apart.
	 */
	private final int typeTime1 = 0;
	private final int typeTime2 = 1;
	private final int typeTime3 = 2;

	/**
	 * Written as 0 or 1 into the saved string and changed only by the toggle listeners.
	 */
	private int alarm1Enabled = 0;
	private int alarm2Enabled = 0;
	private int alarm3Enabled = 0;

	/*
	 * 闹钟1 0 0-1-1, <br>
	 * 闹钟2 0--2, <br>
	 * 闹钟3 0--3-1000000（第一位星期天，以后递推，1为开启，0为关闭）
	 */

	private String weekDays = "0000000";

	/**
	 * Holds the last times returned by RemindEdit, one slot per alarm.
	 */
	private String[] times = new String[3];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.remind);

		((TextView) findViewById(R.id.textView_Title))
				.setText(R.string.clock_remind);

		saveButton = (Button) findViewById(R.id.btn_save);
		time1View = (TextView) findViewById(R.id.tv_time1);
		time2View = (TextView) findViewById(R.id.tv_time2);
		time3View = (TextView) findViewById(R.id.tv_time3);
		open1View = (TextView) findViewById(R.id.tv_open1);
		close1View = (TextView) findViewById(R.id.tv_close1);
		open2View = (TextView) findViewById(R.id.tv_open2);
		close2View = (TextView) findViewById(R.id.tv_close2);
		open3View = (TextView) findViewById(R.id.tv_open3);
		close3View = (TextView) findViewById(R.id.tv_close3);
		weekView = (TextView) findViewById(R.id.tv_week);

		clockSwitch1 = (ToggleButton) findViewById(R.id.tbtn_clock1);
		clockSwitch2 = (ToggleButton) findViewById(R.id.tbtn_clock2);
		clockSwitch3 = (ToggleButton) findViewById(R.id.tbtn_clock3);

		// Must run before loadClockSettings. setChecked(true) there fires these listeners, which
		// is how the alarmNEnabled flags get set from the loaded data.
		bindToggle(clockSwitch1, open1View, close1View, 1);
		bindToggle(clockSwitch2, open2View, close2View, 2);
		bindToggle(clockSwitch3, open3View, close3View, 3);

		findViewById(R.id.button_back).setOnClickListener(this);

		saveButton.setOnClickListener(this);
		time1View.setOnClickListener(this);
		time2View.setOnClickListener(this);
		time3View.setOnClickListener(this);

		loadClockSettings();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.btn_save:
			saveClockSettings();
			break;
		case R.id.button_back:
			finish();
			break;
		case R.id.tv_time1:
			// Alarm 3 also passes the current weekday mask as "str", because only it repeats on
			// weekdays.
			intent = new Intent(this, RemindEdit.class);
			intent.putExtra("type", String.valueOf(typeTime1));
			intent.putExtra("time", time1View.getText().toString().trim());
			startActivityForResult(intent, typeTime1);
			break;
		case R.id.tv_time2:
			intent = new Intent(this, RemindEdit.class);
			intent.putExtra("type", String.valueOf(typeTime2));
			intent.putExtra("time", time2View.getText().toString().trim());
			startActivityForResult(intent, typeTime2);
			break;
		case R.id.tv_time3:
			intent = new Intent(this, RemindEdit.class);
			intent.putExtra("type", String.valueOf(typeTime3));
			intent.putExtra("time", time3View.getText().toString().trim());
			intent.putExtra("str", weekDays);
			startActivityForResult(intent, typeTime3);
			break;
		}
	}

	/**
	 * Needs weekDays to hold at least 7 characters, or charAt throws. Example: "1000001" gives
	 * Sunday followed by Saturday; every day but Saturday adds a trailing space.
	 */
	private void updateWeekText() {
		String text = "";

		if (weekDays.charAt(0) == '1') {
			text += (getResources().getString(R.string.sunday) + " ");
		}

		if (weekDays.charAt(1) == '1') {
			text += (getResources().getString(R.string.monday) + " ");
		}

		if (weekDays.charAt(2) == '1') {
			text += (getResources().getString(R.string.thesday) + " ");
		}

		if (weekDays.charAt(3) == '1') {
			text += (getResources().getString(R.string.wednesday) + " ");
		}

		if (weekDays.charAt(4) == '1') {
			text += (getResources().getString(R.string.thursday) + " ");
		}

		if (weekDays.charAt(5) == '1') {
			text += (getResources().getString(R.string.friday) + " ");
		}

		if (weekDays.charAt(6) == '1') {
			text += getResources().getString(R.string.saturday);
		}

		weekView.setText(text);
	}

	/**
	 * 读取闹钟设置
	 */
	private void loadClockSettings() {
		String data = getIntent().getStringExtra("clock");

		if (TextUtils.isEmpty(data))
			return;

		// The -1 limit keeps empty slots. The code needs at least two commas, since it reads
		// clocks[1] and clocks[2]. Example: "0-1-1,0--2,0--3-1000000" gives three slots.
		String[] clocks = data.split(",", -1);

		if (!TextUtils.isEmpty(clocks[0])) {// 闹钟一设置
			applyClockSetting(clocks[0], time1View, clockSwitch1, alarm1Enabled);
		}

		if (!TextUtils.isEmpty(clocks[1])) {// 闹钟二设置
			applyClockSetting(clocks[1], time2View, clockSwitch2, alarm2Enabled);
		}

		if (!TextUtils.isEmpty(clocks[2])) {// 闹钟三设置
			applyClockSetting(clocks[2], time3View, clockSwitch3, alarm3Enabled);
		}
	}

	private void applyClockSetting(String value, TextView textView,
			ToggleButton toggleButton, int clockStatus) {
		// Fields are time, enabled flag, index and an optional weekday mask; an empty flag is off.
		String[] fields = value.split("-");

		textView.setText(fields[0]);

		if ("1".equals(fields[1])) {
			toggleButton.setChecked(true);
		} else {
			toggleButton.setChecked(false);
		}

		// Only a four-field value carries a weekday mask, and it replaces weekDays whichever alarm
		// it comes from.
		if (fields.length == 4) {
			weekDays = fields[3];
		}
	}

	/**
	 * 每一个ToggleButton绑定一个响应，当选择开启的时候，文本框中的开始显示出来，结束隐藏起来； 当选择关闭的时候，结束显示出来，开始隐藏起来
	 * 
	 * @param clockSwitch
	 * @param open
	 * @param close
	 * @param type
	 */
	private void bindToggle(ToggleButton clockSwitch, final TextView open,
			final TextView close, final int type) {
		// Keeps exactly one of the open and close labels visible, and records the state in the
		// flag chosen by type (1 to 3).
		clockSwitch
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							open.setVisibility(View.VISIBLE);
							close.setVisibility(View.INVISIBLE);
							switch (type) {
							case 1:
								alarm1Enabled = 1;
								break;
							case 2:
								alarm2Enabled = 1;
								break;
							case 3:
								alarm3Enabled = 1;
								break;
							}
						} else {
							open.setVisibility(View.INVISIBLE);
							close.setVisibility(View.VISIBLE);
							switch (type) {
							case 1:
								alarm1Enabled = 0;
								break;
							case 2:
								alarm2Enabled = 0;
								break;
							case 3:
								alarm3Enabled = 0;
								break;
							}
						}
					}
				});
	}

	/**
	 * 保存设置
	 */
	private void saveClockSettings() {
		// All three strings are built every time, but only alarms with a time are used below.
		String clock1 = time1View.getText().toString().trim() + "-" + alarm1Enabled + "-1";
		String clock2 = time2View.getText().toString().trim() + "-" + alarm2Enabled + "-2";
		String clock3 = time3View.getText().toString().trim() + "-" + alarm3Enabled + "-3"
				+ "-" + weekDays;

		/*
		 * 设置的数值示例: 0-1-1,0--2,0--3-1000000
		 */
		String data = "";
		// An alarm with no time leaves its slot empty but keeps the comma, so each alarm stays in
		// its position. Example: only alarm 2 set gives ",07:30-1-2,".
		if (!TextUtils.isEmpty(time1View.getText().toString().trim()))// 闹钟一作了操作
		{
			data += clock1 + ",";
		} else {
			data += ",";
		}
		if (!TextUtils.isEmpty(time2View.getText().toString().trim()))// 闹钟二作了操作
		{
			data += clock2 + ",";
		} else {
			data += ",";
		}
		if (!TextUtils.isEmpty(time3View.getText().toString().trim()))// 闹钟三作了操作
		{
			data += clock3;
		}

		// 返回结果
		Intent intent = new Intent();
		intent.putExtra("data", data);
		// The caller gets RESULT_OK with "data" only when the user saves; leaving through back
		// gives no data.
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Results are applied only when RESULT_OK comes back for one of the three request codes;
		// any other result leaves the labels unchanged.
		case typeTime1:
			if (resultCode == RESULT_OK) {
				times[0] = data.getStringExtra("time");
				time1View.setText(times[0]);
				System.out.println(times[0] + "  ggg "
						+ time1View.getText().toString());
			}
			break;
		case typeTime2:
			if (resultCode == RESULT_OK) {
				times[1] = data.getStringExtra("time");
				time2View.setText(times[1]);
			}
			break;
		case typeTime3:
			if (resultCode == RESULT_OK) {
				// Alarm 3 returns both the mask and the time, and the week text is rebuilt from
				// the new mask.
				weekDays = data.getStringExtra("str");
				times[2] = data.getStringExtra("time");
				time3View.setText(times[2]);
				updateWeekText();
			}
			break;
		}
	}

	/**
	 * onCreate never calls updateWeekText, so the mask loaded there first appears here.
	 */
	protected void onResume() {
		super.onResume();
		updateWeekText();
	}

	/**
	 * 点击EditText以外的区域时收起软键盘
	 */
	public boolean dispatchTouchEvent(MotionEvent event) {
		// On a press outside the focused EditText, the soft keyboard is hidden before the touch is
		// dispatched as usual. Other actions go to the window first and then to onTouchEvent.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isTouchOutsideEditText(v, event)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(event);
		}
		if (getWindow().superDispatchTouchEvent(event)) {
			return true;
		}
		return onTouchEvent(event);
	}

	/**
	 * Returns true only when the focused view is an EditText and the touch falls strictly outside
	 * its on-window bounds. A null or non-EditText focus returns false, so the keyboard is left
	 * alone.
	 */
	public boolean isTouchOutsideEditText(View v, MotionEvent event) {
		if (v != null) {
			if (v instanceof EditText) {
				int[] location = { 0, 0 };
				v.getLocationInWindow(location);
				int left = location[0], top = location[1], bottom = top + v.getHeight(), right = left
						+ v.getWidth();
				if (event.getX() > left && event.getX() < right
						&& event.getY() > top && event.getY() < bottom) {
					return false;
				} else {
					return true;
				}
			}
		}
		return false;
	}

}
