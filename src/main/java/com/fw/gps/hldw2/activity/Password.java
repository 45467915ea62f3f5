/*
 * Lets the user change a password. The save button checks the three fields in order and stops at
 * the first failure with a toast. It then sends the trimmed old and new passwords to
 * UpdateUserPass for an account login, or to UpdateDevicePass for the selected device otherwise.
 * onResult reports the outcome and, when the login is remembered, stores the new password in
 * AppConfig.
 */
package com.fw.gps.hldw2.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.gps.hldw2.gpshome.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.WebServiceTask;
import com.fw.gps.util.WebServiceTask.OnResultListener;

import java.util.HashMap;

public class Password extends Activity implements OnResultListener {

	private EditText oldPasswordEdit;
	private EditText newPasswordEdit;
	private EditText confirmPasswordEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.password);

		oldPasswordEdit = (EditText) findViewById(R.id.editText_password);
		newPasswordEdit = (EditText) findViewById(R.id.editText_newpassword);
		confirmPasswordEdit = (EditText) findViewById(R.id.editText_newpassword2);

		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.button_save).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// All checks trim first, so a field holding only spaces counts as empty.
				if (oldPasswordEdit.getText().toString().trim().length() == 0) {// 旧密码不能为空
					Toast.makeText(Password.this,
							R.string.old_password_cannot_be_empty, 3 * 1000)
							.show();
					return;
				}

				if (newPasswordEdit.getText().toString().trim().length() == 0) {// 新密码不能为空
					Toast.makeText(Password.this,
							R.string.new_password_cannot_be_empty, 3 * 1000)
							.show();
					return;
				}

				// Example: "abc12" has 5 characters and is rejected.
				if (newPasswordEdit.getText().toString().trim().length() < 6) {// 新密码长度不能少于6
					Toast.makeText(Password.this,
							R.string.new_password_length_error, 3 * 1000)
							.show();
					return;
				}

				// Compared after trimming, so "secret1 " matches "secret1".
				if (!confirmPasswordEdit.getText().toString().trim()
						.equals(newPasswordEdit.getText().toString().trim())) {// 确认密码错误
					Toast.makeText(Password.this,
							R.string.confirm_password_error, 3 * 1000).show();
					return;
				}

				// Login type 0 changes the account password by UserID. Any other type changes the
				// selected device's password.
				if (AppConfig.getInstance(Password.this).getLoginType() == 0) {// 帐号登录
					// 修改帐号密码
					WebServiceTask task = new WebServiceTask(Password.this, 0,
							true, "UpdateUserPass");

					HashMap<String, Object> param = new HashMap<String, Object>();
					param.put("UserID", AppConfig.getInstance(Password.this)
							.getUserId());
					param.put("OldPass", oldPasswordEdit.getText().toString()
							.trim());
					param.put("NewPass", newPasswordEdit.getText().toString()
							.trim());

					task.addListener(Password.this);
					task.call(param);
				} else {
					// 修改设备密码
					WebServiceTask task = new WebServiceTask(Password.this, 0,
							true, "UpdateDevicePass");

					HashMap<String, Object> param = new HashMap<String, Object>();
					param.put("DeviceID", AppConfig.getInstance(Password.this)
							.getSelectedDevice());
					param.put("OldPass", oldPasswordEdit.getText().toString()
							.trim());
					param.put("NewPass", newPasswordEdit.getText().toString()
							.trim());

					task.addListener(Password.this);
					task.call(param);
				}
			}
		});
	}

	@Override
	public void onResult(String method, int code, String result) {
		// "1" means success; any other answer, or none when the call failed, counts as failure.
		if ("1".equals(result)) {// 修改成功
			// Reads the new password from the field again when the reply arrives, not from the
			// value that was sent.
			if (AppConfig.getInstance(Password.this).isLoginRemember()) {
				AppConfig.getInstance(Password.this).setUserPass(
						newPasswordEdit.getText().toString().trim());
			}
			Toast.makeText(Password.this, R.string.change_password_success,
					3 * 1000).show();
			// Closes only on success; after a failure the form stays open for another try.
			finish();
		} else {
			Toast.makeText(Password.this, R.string.change_password_fail,
					3 * 1000).show();
		}
	}
}
