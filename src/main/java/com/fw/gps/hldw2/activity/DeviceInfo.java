/*
 * Shows and edits the selected device's details by switching between read-only text views and edit
 * fields. onCreate hides the edit fields and fetches the details with request id 0. The save
 * button switches to edit mode on its first press and sends the edited values with request id 1 on
 * the next. onResult uses the request id to tell the two replies apart: a fetch fills both sets of
 * views, and a successful update copies the edits back to the text views.
 */
package com.fw.gps.hldw2.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.hldw2.gpshome.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.WebServiceTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo extends Activity implements WebServiceTask.OnResultListener {

	/**
	 * False while the read-only text views are shown; true once the save button has switched to
	 * the edit fields, so that the next press sends an update.
	 */
	private boolean editing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.deviceinfo);
		findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		findViewById(R.id.button_save).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// First press: hides the four text views, shows the matching edit fields
						// (already filled by the fetch) and swaps the button icon to save.
						if (!editing) {
							((TextView) findViewById(R.id.textView_devicename))
									.setVisibility(View.GONE);
							((TextView) findViewById(R.id.textView_devicephone))
									.setVisibility(View.GONE);
							((TextView) findViewById(R.id.textView_devicecontact))
									.setVisibility(View.GONE);
							((TextView) findViewById(R.id.textView_devicecontactphone))
									.setVisibility(View.GONE);
							((EditText) findViewById(R.id.editText_devicename))
									.setVisibility(View.VISIBLE);
							((EditText) findViewById(R.id.editText_devicephone))
									.setVisibility(View.VISIBLE);
							((EditText) findViewById(R.id.editText_devicecontact))
									.setVisibility(View.VISIBLE);
							((EditText) findViewById(R.id.editText_devicecontactphone))
									.setVisibility(View.VISIBLE);
							editing=true;
							((ImageButton)findViewById(R.id.button_save)).setImageResource(R.drawable.save);
						} else {
							// Request id 1 marks this as the update, which onResult tells apart
							// from the fetch.
							WebServiceTask task = new WebServiceTask(
									DeviceInfo.this,
									1,
									(String) getResources().getText(
											R.string.loading), "UpdateDevice");
							HashMap<String, Object> param = new HashMap<String, Object>();
							param.put("DeviceID", AppConfig.getInstance(
									DeviceInfo.this).getSelectedDevice());
							// Each edit field is trimmed and sent under its own server key.
							param.put("DeviceName", ((EditText) findViewById(R.id.editText_devicename))
									.getText().toString().trim());
							param.put("PhoneNumbe", ((EditText) findViewById(R.id.editText_devicephone))
									.getText().toString().trim());
							param.put("CarUserName", ((EditText) findViewById(R.id.editText_devicecontact))
									.getText().toString().trim());
							param.put("CellPhone", ((EditText) findViewById(R.id.editText_devicecontactphone))
									.getText().toString().trim());
							task.addListener(DeviceInfo.this);
							task.call(param);
						}
					}
				});
		((EditText) findViewById(R.id.editText_devicename))
				.setVisibility(View.GONE);
		((EditText) findViewById(R.id.editText_devicephone))
				.setVisibility(View.GONE);
		((EditText) findViewById(R.id.editText_devicecontact))
				.setVisibility(View.GONE);
		((EditText) findViewById(R.id.editText_devicecontactphone))
				.setVisibility(View.GONE);
		// 获取设备数据
		WebServiceTask task = new WebServiceTask(
				this,
				0,
				(String) getResources().getText(
						R.string.loading), "GetDeviceDetail");
		// The fetch uses request id 0 and sends the selected device and the configured time zone.
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
		param.put("TimeZones", AppConfig.getInstance(this).getTimeZone());
		task.addListener(this);
		task.call(param);
	}

	@Override
	public void onResult(String methodName, int requestid, String results) {
		try {
			JSONObject jbody = new JSONObject(results);
			int state = jbody.getInt("state");
			// Request id 0 is the fetch; any other id is handled as the update reply.
			if (requestid == 0) { // 获取信息
				// On success both the text views and the edit fields get the server values, so
				// edit mode starts from the current data; serial, expiry and model have no edit
				// fields.
				if (state == 0) {
					((TextView) findViewById(R.id.textView_devicename))
							.setText(jbody.getString("name"));
					((TextView) findViewById(R.id.textView_devicesn))
							.setText(jbody.getString("sn"));
					((TextView) findViewById(R.id.textView_deviceexpreid))
							.setText(jbody.getString("hireExpireTime"));
					((TextView) findViewById(R.id.textView_devicemodel))
							.setText(jbody.getString("type"));
					((TextView) findViewById(R.id.textView_devicephone))
							.setText(jbody.getString("phone"));
					((TextView) findViewById(R.id.textView_devicecontact))
							.setText(jbody.getString("userName"));
					((TextView) findViewById(R.id.textView_devicecontactphone))
							.setText(jbody.getString("cellPhone"));
					((EditText) findViewById(R.id.editText_devicename))
							.setText(jbody.getString("name"));
					((EditText) findViewById(R.id.editText_devicephone))
							.setText(jbody.getString("phone"));
					((EditText) findViewById(R.id.editText_devicecontact))
							.setText(jbody.getString("userName"));
					((EditText) findViewById(R.id.editText_devicecontactphone))
							.setText(jbody.getString("cellPhone"));
				} else {
					// A non-zero fetch state only shows a toast, and the views keep their layout
					// defaults.
					Toast.makeText(this, R.string.getdataerror, 3000).show();
				}
			} else { // 更新信息
				// Only state 2005 counts as a successful update: the trimmed edits are copied to
				// the text views, those are shown again, and editing is reset so the next press
				// re-enters edit mode.
				if (state == 2005) { // 更新成功 转换成展示界面
					((TextView) findViewById(R.id.textView_devicename)).setText(((EditText) findViewById(R.id.editText_devicename))
							.getText().toString().trim());
					((TextView) findViewById(R.id.textView_devicephone))
							.setText(((EditText) findViewById(R.id.editText_devicephone))
									.getText().toString().trim());
					((TextView) findViewById(R.id.textView_devicecontact)).setText(((EditText) findViewById(R.id.editText_devicecontact))
							.getText().toString().trim());
					((TextView) findViewById(R.id.textView_devicecontactphone)).setText(((EditText) findViewById(R.id.editText_devicecontactphone))
							.getText().toString().trim());
					((TextView) findViewById(R.id.textView_devicename))
							.setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.textView_devicephone))
							.setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.textView_devicecontact))
							.setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.textView_devicecontactphone))
							.setVisibility(View.VISIBLE);
					((EditText) findViewById(R.id.editText_devicename))
							.setVisibility(View.GONE);
					((EditText) findViewById(R.id.editText_devicephone))
							.setVisibility(View.GONE);
					((EditText) findViewById(R.id.editText_devicecontact))
							.setVisibility(View.GONE);
					((EditText) findViewById(R.id.editText_devicecontactphone))
							.setVisibility(View.GONE);
					Toast.makeText(this,
							R.string.saveSucess,
							3000).show();
					((ImageButton)findViewById(R.id.button_save)).setImageResource(R.drawable.edit);
					editing=false;
				} else { // 更新失败
					// On failure the screen stays in edit mode with the user's values, so pressing
					// save again resends them.
					Toast.makeText(this, R.string.savefailed, 3000).show();
				}
			}
		} catch (JSONException e) {
			// Malformed JSON or a missing state in either reply is only logged; no toast is shown
			// and the mode does not change.
			e.printStackTrace();
		}
	}
}
