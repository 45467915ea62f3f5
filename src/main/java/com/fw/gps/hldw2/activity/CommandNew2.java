/*
 * Shows a list of remote commands for the selected tracking device, sends the chosen one through
 * the web service, then waits for the device's answer. On creation it finds the device's model and
 * serial, builds the command list for model 71 or 106, and asks the server for the current
 * settings as request 0; those values prefill the dialogs. Tapping a row opens a dialog chosen by
 * the row's label, and confirming calls sendCommand as request 1, whose reply is either a command
 * id or a negative error code. With an id, a wait dialog and a 50-second timeout start, and
 * GetResponse is polled as request 2 through a handler until the device answers, the retries run
 * out or the timeout fires. All replies arrive in onResult, told apart by their request number.
 */
package com.fw.gps.hldw2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fw.gps.hldw2.gpshome.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebServiceTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the web service result listener so that each request this screen starts reports back
 * to onResult, keyed by the request number passed to WebServiceTask.
 */
public class CommandNew2 extends Activity implements WebServiceTask.OnResultListener {
	
	/**
	 * Fires 50 seconds after a command id arrives if no poll has ended the wait by then; it is
	 * replaced for each new command and set to null once its own timeout has run.
	 */
	Timer timeoutTimer;

	/**
	 * Command type of the most recent sendCommand call; onResult reads it when that send's reply
	 * arrives.
	 */
	private String commandType;
	private String pendingSos1;
	private String pendingSos2;
	private String pendingSos3;
	private String sos1Number;
	private String sos2Number;
	private String sos3Number;

	private String pendingCenterNumber;
	private String centerNumber;

	/**
	 * Upload interval in seconds from the last settings reply; it prefills the upload interval
	 * dialog and stays 0 until a non-empty uploadTime arrives.
	 */
	private int uploadInterval = 0;

	private int pendingUploadInterval = 0;

	private int pendingZd;
	private int zdSetting;

	private int pendingAa;
	private int aaSetting;

	private ListView listView;
	private CommandAdapter adapter;
	private List<CommandItem> commandItems;

	/**
	 * Raw setting strings from the settings reply, used to prefill the intelligent mode, VOX,
	 * timer switch and remote shutdown dialogs; each stays null until a reply carries its key.
	 */
	String intelligentMode;
	String voxMode;
	String timerSwitchValue;
	String remoteShutdownValue;
	/**
	 * Model and serial of the selected device, found in onCreate; the model picks the command set
	 * and the serial prefix adds or drops single items.
	 */
	private int deviceModel;
	private String deviceSn;

	/**
	 * Number of extra GetResponse polls made for the current command; it is reset to 0 when a new
	 * command id arrives and stops growing at 3.
	 */
	private int retryCount;

	/**
	 * Server id of the command being awaited, taken from the send reply and sent with every
	 * GetResponse poll.
	 */
	private int commandId;

	/**
	 * Shared by both time fields of the timer switch dialog; each tap resets it from the tapped
	 * field before the picker opens, so one field's choice does not carry over into the other.
	 */
	private Calendar timeCalendar = Calendar.getInstance();
	/**
	 * Parses and formats the 24-hour hour:minute text shown in the timer switch fields, e.g. 8:05
	 * pm is written 20:05.
	 */
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.command_new);

		final Application app = (Application) getApplication();

		// Login type 0 looks the selected device up by id in the shared device array; other login
		// types read the model and serial already stored in AppConfig.
		if (AppConfig.getInstance(this).getLoginType() == 0) {
			// If no entry's id matches, the model stays 0 and the serial stays null, so neither
			// command set below is added and the list is empty.
			for (int i = 0; i < Application.getDeviceArray().length(); i ++) {
				try {
					JSONObject device = Application.getDeviceArray().getJSONObject(i);
					if (AppConfig.getInstance(this).getSelectedDevice() == device.getInt("id")) {
						deviceModel = device.getInt("model");
						deviceSn = device.getString("sn");
						break;
					}
				} catch (JSONException e) {
					// A malformed entry is skipped and the search goes on with the next one.
					e.printStackTrace();
				}
			}
		} else {
			deviceModel = AppConfig.getInstance(this).getSelectedDeviceModel();
			deviceSn = AppConfig.getInstance(this).getSelectedDeviceSn();
		}
		
		findViewById(R.id.btn_left).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Opens the Command screen on top of this one; this screen stays in the back stack
		// underneath.
		findViewById(R.id.btn_right).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(CommandNew2.this, Command.class);
				startActivity(intent);
			}
		});

		// Each item pairs a label, an icon and a command type. showCommandDialog picks the dialog
		// by label, so items that share a type, such as the TOUCHUAN ones, are told apart only by
		// label and by the parameter each sends.
		commandItems = new LinkedList<CommandItem>();
		// Only models 71 and 106 get commands; any other model leaves the list empty.
		if (deviceModel == 71) {
			commandItems.add(new CommandItem(getString(R.string.oilon), R.drawable.hfyd_icon, "HFY"));
			commandItems.add(new CommandItem(getString(R.string.oiloff), R.drawable.dyd_icon, "DY"));
			commandItems.add(new CommandItem(getString(R.string.setfence), R.drawable.sf_icon, "SF"));
			commandItems.add(new CommandItem(getString(R.string.removefence), R.drawable.cf_icon, "CF"));
			commandItems.add(new CommandItem(getString(R.string.centernumber), R.drawable.zkhm_icon, "S7101"));
			commandItems.add(new CommandItem(getString(R.string.sosnumber), R.drawable.sos_icon, "S7102"));
			commandItems.add(new CommandItem(getString(R.string.penetrate), R.drawable.scjg_icon, "TOUCHUAN"));
			commandItems.add(new CommandItem(getString(R.string.remote_restart), R.drawable.yccq_icon, "TOUCHUAN"));
		} else if (deviceModel == 106) {
			commandItems.add(new CommandItem(getString(R.string.open_shock_alarm), R.drawable.hfyd_icon, "SF"));
			commandItems.add(new CommandItem(getString(R.string.close_shock_alarm), R.drawable.dyd_icon, "CF"));
			commandItems.add(new CommandItem(getString(R.string.centernumber), R.drawable.zkhm_icon, "S7101"));
			commandItems.add(new CommandItem(getString(R.string.sosnumber), R.drawable.sos_icon, "S7102"));
			commandItems.add(new CommandItem(getString(R.string.penetrate), R.drawable.scjg_icon, "TOUCHUAN"));
			commandItems.add(new CommandItem(getString(R.string.intelligent_mode), R.drawable.gzms_icon, "TIM"));
			commandItems.add(new CommandItem(getString(R.string.normal_mode), R.drawable.sbcq_icon, "NOR"));
			commandItems.add(new CommandItem(getString(R.string.power_saving_mode), R.drawable.csbj_icon, "SAV"));
			commandItems.add(new CommandItem(getString(R.string.VOX), R.drawable.yyjh_icon, "VOX"));
			commandItems.add(new CommandItem(getString(R.string.name_upload), R.drawable.kqgz_icon, "TOUCHUAN"));
			commandItems.add(new CommandItem(getString(R.string.upload_interval), R.drawable.scjg_icon, "D1"));
			// Serials beginning with 8019 add the timer switch item; a null serial adds nothing.
			if (deviceSn != null && deviceSn.indexOf("8019") == 0) {
				commandItems.add(new CommandItem(getString(R.string.timer_switch), R.drawable.dgbj_icon, "SPOF"));
			}
			commandItems.add(new CommandItem(getString(R.string.remote_restart), R.drawable.yccq_icon, "TOUCHUAN"));
			// A null serial drops the remote shutdown item as well, because both conditions must
			// hold.
			if (deviceSn != null && deviceSn.indexOf("7018") != 0) { // 7018不需要远程关机
				commandItems.add(new CommandItem(getString(R.string.remote_shutdown), R.drawable.ycgj_icon, "POW"));
			}
		}
		listView = (ListView) findViewById(R.id.lv);
		// The adapter reads commandItems directly, so the list is complete before the adapter is
		// attached.
		adapter = new CommandAdapter(this);
		listView.setAdapter(adapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		// The clicked position indexes commandItems, which matches the adapter's rows one to one.
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				showCommandDialog(position);
			}
		});
		// Settings are fetched after the list is set up; a dialog opened before the reply arrives
		// shows empty or zero prefills.
		requestDeviceSettings();
	}
	
	/**
	 * Asks the server for the selected device's stored settings as request 0, passing the loading
	 * text; onResult copies the reply into the fields that prefill the dialogs.
	 */
	private void requestDeviceSettings() {
		WebServiceTask task = new WebServiceTask(
				CommandNew2.this,
				0, (String) getResources()
						.getText(R.string.loading), "GetDeviceSetInfo");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppConfig.getInstance(CommandNew2.this).getSelectedDevice());
		task.addListener(CommandNew2.this);
		task.call(params);
	}

	/**
	 * Builds and shows the dialog for the item at position, chosen by comparing its label with
	 * string resources in a fixed order; the first match wins and any unmatched label gets a plain
	 * confirmation. Confirming calls sendCommand with the item's command type and a parameter
	 * built from the dialog, while invalid input reopens a fresh dialog through a recursive call
	 * instead of sending.
	 */
	private void showCommandDialog(final int position) {
		if (commandItems.get(position).label.equals(getResources().getString(R.string.centernumber))) {
			LinearLayout dialogLayout = new LinearLayout(CommandNew2.this);
			dialogLayout.setOrientation(LinearLayout.VERTICAL);
			final EditText editText = new EditText(CommandNew2.this);
			editText.setHint(R.string.centernumber);
			editText.setFocusable(true);
			// Prefilled with the center number from the last settings reply; after an empty entry
			// is rejected, the reopened dialog shows this stored number again, not the cleared
			// text.
			editText.setText(centerNumber);
			editText.setInputType(InputType.TYPE_CLASS_PHONE);
			dialogLayout.addView(editText);
			AlertDialog.Builder builder = new AlertDialog.Builder(
					CommandNew2.this);
			builder.setTitle(commandItems.get(position).label)
					.setView(dialogLayout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									final String number = editText.getText().toString();
									// An empty entry reopens the dialog instead of sending; the
									// current one has already been closed by its button.
									if (number.length() == 0) {
										showCommandDialog(position);
										return;
									}
									// The number is sent as typed, with no check beyond being
									// non-empty.
									sendCommand(commandItems.get(position).commandType, number, 1);
								}
							});
			builder.create();
			builder.show();
		}
		
		else if (commandItems.get(position).label.equals(getResources().getString(R.string.sosnumber))) {
			LinearLayout dialogLayout = new LinearLayout(CommandNew2.this);
			dialogLayout.setOrientation(LinearLayout.VERTICAL);
			final EditText sos1Text = new EditText(CommandNew2.this);
			sos1Text.setHint(getString(R.string.sosnumber) + "1");
			sos1Text.setFocusable(true);
			sos1Text.setText(sos1Number);
			sos1Text.setInputType(InputType.TYPE_CLASS_PHONE);
			dialogLayout.addView(sos1Text);
			final EditText sos2Text = new EditText(CommandNew2.this);
			sos2Text.setHint(getString(R.string.sosnumber) + "2");
			sos2Text.setFocusable(true);
			sos2Text.setText(sos2Number);
			sos2Text.setInputType(InputType.TYPE_CLASS_PHONE);
			dialogLayout.addView(sos2Text);
			AlertDialog.Builder builder = new AlertDialog.Builder(
					CommandNew2.this);
			builder.setTitle(commandItems.get(position).label)
					.setView(dialogLayout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									final String number1 = sos1Text.getText().toString();
									final String number2 = sos2Text.getText().toString();
									// Only the first number is required; an empty second one is
									// still sent, e.g. 111 with nothing gives 111-.
									if (number1.length() == 0) {
										showCommandDialog(position);
										return;
									}
									// Both numbers go as one parameter joined by a dash, e.g. 111
									// and 222 become 111-222.
									sendCommand(commandItems.get(position).commandType, number1 + "-" + number2, 1);
								}
							});
			builder.create();
			builder.show();
		}
		
		else if (commandItems.get(position).label.equals(getResources().getString(R.string.penetrate))) {
			LinearLayout dialogLayout = new LinearLayout(CommandNew2.this);
			dialogLayout.setOrientation(LinearLayout.VERTICAL);
			final EditText editText = new EditText(CommandNew2.this);
			editText.setHint(R.string.penetrate);
			editText.setFocusable(true);
			editText.setInputType(InputType.TYPE_CLASS_TEXT);
			dialogLayout.addView(editText);
			AlertDialog.Builder builder = new AlertDialog.Builder(
					CommandNew2.this);
			builder.setTitle(commandItems.get(position).label)
					.setView(dialogLayout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									final String number = editText.getText().toString();
									if (number.length() == 0) {
										showCommandDialog(position);
										return;
									}
									// The free text is sent unchanged as the item's parameter.
									sendCommand(commandItems.get(position).commandType, number, 1);
								}
							});
			builder.create();
			builder.show();
		}
		
		else if (commandItems.get(position).label.equals(getResources().getString(R.string.remote_restart))) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					CommandNew2.this);
			builder.setTitle(commandItems.get(position).label)
					.setMessage(R.string.sure_send_command)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Sends the fixed text CQ as the parameter, which is what sets
									// this item apart from the other items with the same command
									// type.
									sendCommand(commandItems.get(position).commandType, "CQ", 1);
								}
							});
			builder.create();
			builder.show();
		}
		
		else if (commandItems.get(position).label.equals(getResources().getString(R.string.intelligent_mode))) {
			LinearLayout dialogLayout = new LinearLayout(CommandNew2.this);
			dialogLayout.setOrientation(LinearLayout.VERTICAL);
			final EditText editText = new EditText(CommandNew2.this);
			editText.setHint(R.string.intelligent_mode_hint);
			editText.setFocusable(true);
			editText.setInputType(InputType.TYPE_CLASS_NUMBER);
			// Prefilled with the raw TIM value from the settings reply, or left empty if none
			// came.
			editText.setText(intelligentMode);
			dialogLayout.addView(editText);
			
			TextView textView = new TextView(this);
			textView.setText(R.string.ak_work_model_ps);
			textView.setTextColor(0xFFFFFFFF);
			dialogLayout.addView(textView);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(
					CommandNew2.this);
			builder.setTitle(commandItems.get(position).label)
					.setView(dialogLayout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									final String number = editText.getText().toString();
									if (TextUtils.isEmpty(number)) {
										showCommandDialog(position);
										return;
									}
									// The number input type keeps the text to digits, but a very
									// long string overflows int, so it reopens the dialog too.
									int min;
									try {
										min = Integer.valueOf(number);
									} catch (NumberFormatException e) {
										showCommandDialog(position);
										return;
									}
									// Only whole numbers from 3 to 720 inclusive are sent, e.g. 2
									// or 721 reopen the dialog while 30 is sent.
									if (!(min >= 3 && min <= 720)) {
										showCommandDialog(position);
										return;
									}
									// The typed text is sent, not the parsed number, so 030 passes
									// the range check as 30 and goes out as 030.
									sendCommand(commandItems.get(position).commandType, number, 1);
								}
							});
			builder.create();
			builder.show();
		}
		
		else if (commandItems.get(position).label.equals(getResources().getString(R.string.normal_mode))) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					CommandNew2.this);
			builder.setTitle(commandItems.get(position).label)
					.setMessage(getString(R.string.ak_normal_model_ps) + "\n" + getString(R.string.sure_send_command))
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Normal mode carries no parameter, so an empty string is
									// sent.
									sendCommand(commandItems.get(position).commandType, "", 1);
								}
							});
			builder.create();
			builder.show();
		}
		
		else if (commandItems.get(position).label.equals(getResources().getString(R.string.power_saving_mode))) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					CommandNew2.this);
			builder.setTitle(commandItems.get(position).label)
					.setMessage(getString(R.string.ak_simple_model_ps) + "\n" + getString(R.string.sure_send_command))
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Power saving mode likewise sends an empty parameter after
									// the confirmation.
									sendCommand(commandItems.get(position).commandType, "", 1);
								}
							});
			builder.create();
			builder.show();
		}
		
		else if (commandItems.get(position).label.equals(getResources().getString(R.string.VOX))) {
			LinearLayout dialogLayout = new LinearLayout(CommandNew2.this);
			dialogLayout.setOrientation(LinearLayout.VERTICAL);
			dialogLayout.setPadding(50, 20, 50, 0);
			// The spinner position doubles as the sent value: position 0 is close and sends 0,
			// position 1 is open and sends 1.
			final String[] choices = new String[] {getString(R.string.close), getString(R.string.open)};
			ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(CommandNew2.this, android.R.layout.simple_spinner_item, choices);
			final Spinner spinner = new Spinner(CommandNew2.this);
			spinner.setAdapter(spinnerAdapter);
			// A stored value of 1 selects open and any other non-empty value selects close; an
			// empty or null value leaves the spinner on its first entry.
			if (!TextUtils.isEmpty(voxMode)) {
				spinner.setSelection(voxMode.equals("1") ? 1 : 0);
			}
			dialogLayout.addView(spinner);
			AlertDialog.Builder builder = new AlertDialog.Builder(
					CommandNew2.this);
			builder.setTitle(commandItems.get(position).label)
					.setView(dialogLayout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									sendCommand(commandItems.get(position).commandType, String.valueOf(spinner.getSelectedItemPosition()), 1);
								}
							});
			builder.create();
			builder.show();
		}
		
		else if (commandItems.get(position).label.equals(getResources().getString(R.string.name_upload))) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					CommandNew2.this);
			builder.setTitle(commandItems.get(position).label)
					.setMessage(R.string.sure_send_command)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Sends the fixed text DMSC# as the parameter, which sets this
									// item apart from the other items with the same command type.
									sendCommand(commandItems.get(position).commandType, "DMSC#", 1);
								}
							});
			builder.create();
			builder.show();
		}
		
		else if (commandItems.get(position).label.equals(getResources().getString(R.string.upload_interval))) {
			LinearLayout dialogLayout = new LinearLayout(CommandNew2.this);
			dialogLayout.setOrientation(LinearLayout.VERTICAL);
			final EditText editText = new EditText(CommandNew2.this);
			editText.setHint(R.string.unit_second);
			editText.setFocusable(true);
			// Shows 0 until the settings reply gives an upload interval.
			editText.setText(String.valueOf(uploadInterval));
			editText.setInputType(InputType.TYPE_CLASS_NUMBER);
			dialogLayout.addView(editText);
			AlertDialog.Builder builder = new AlertDialog.Builder(
					CommandNew2.this);
			builder.setTitle(commandItems.get(position).label)
					.setView(dialogLayout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									final String number = editText.getText().toString();
									if (number.length() == 0) {
										showCommandDialog(position);
										return;
									}
									// Any non-empty digit string is sent as typed, with no range
									// check.
									sendCommand(commandItems.get(position).commandType, number, 1);
								}
							});
			builder.create();
			builder.show();
		}
		
		else if (commandItems.get(position).label.equals(getResources().getString(R.string.timer_switch))) {
			String[] times = null;
			// A stored value is split on the dash only when it has at least two characters, and
			// the fields are filled only when the split gives exactly two parts, e.g. 08:00-20:00
			// gives 08:00 and 20:00.
			if (timerSwitchValue != null && timerSwitchValue.length() >= 2) {
				times = timerSwitchValue.split("-");
			}
			
			// One listener serves both time fields; the tapped view is the EditText whose text is
			// read and then replaced.
			final OnClickListener timeClickListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					final EditText editText = (EditText) v;
					try {
						// An empty or unparseable field throws ParseException, and the picker then
						// starts at 00:00.
						timeCalendar.setTime(timeFormat.parse(editText.getText().toString()));
					} catch (ParseException e) {
						e.printStackTrace();
						Date date = new Date();
						date.setHours(0);
						date.setMinutes(0);
						date.setSeconds(0);
						timeCalendar.setTime(date);
					}
					// The picker uses the 24-hour clock; on set it writes the chosen time back as
					// HH:mm, e.g. hour 7 and minute 5 become 07:05.
					TimePickerDialog dialog = new TimePickerDialog(CommandNew2.this, new TimePickerDialog.OnTimeSetListener() {
						
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							timeCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
							timeCalendar.set(Calendar.MINUTE, minute);
							editText.setText(timeFormat.format(timeCalendar.getTime()));
						}
					}, timeCalendar.get(Calendar.HOUR_OF_DAY), timeCalendar.get(Calendar.MINUTE), true);
					// the negative button clears the chosen time
					dialog.setButton(TimePickerDialog.BUTTON_NEGATIVE, getString(R.string.clear), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == TimePickerDialog.BUTTON_NEGATIVE) {
								editText.setText("");
							}
						}
					});
					dialog.show();
				}
			};
			
			LinearLayout dialogLayout = new LinearLayout(CommandNew2.this);
			dialogLayout.setOrientation(LinearLayout.VERTICAL);
			
			// Full width with weight 1; both time fields share this one params object.
			LayoutParams params = new LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
			
			TextView bootTimeLabel = new TextView(CommandNew2.this);
			bootTimeLabel.setTextColor(0xFFFFFFFF);
			bootTimeLabel.setText(R.string.boot_times);
			dialogLayout.addView(bootTimeLabel);
			final EditText bootTimeText = new EditText(CommandNew2.this);
			bootTimeText.setHint(getResources().getString(R.string.boot_times));
			// The field cannot take focus or show a cursor, so a tap goes to the click listener
			// without opening the keyboard, and the time can only be entered through the picker.
			bootTimeText.setCursorVisible(false);
			bootTimeText.setFocusable(false);
			bootTimeText.setFocusableInTouchMode(false);
			dialogLayout.addView(bootTimeText, params);
			
			TextView shutdownTimeLabel = new TextView(CommandNew2.this);
			shutdownTimeLabel.setTextColor(0xFFFFFFFF);
			shutdownTimeLabel.setText(R.string.shutdown_time);
			dialogLayout.addView(shutdownTimeLabel);
			final EditText shutdownTimeText = new EditText(CommandNew2.this);
			shutdownTimeText.setHint(getResources().getString(R.string.shutdown_time));
			shutdownTimeText.setCursorVisible(false);
			shutdownTimeText.setFocusable(false);
			shutdownTimeText.setFocusableInTouchMode(false);
			dialogLayout.addView(shutdownTimeText, params);
			
			if (times != null && times.length == 2) {
				bootTimeText.setText(times[0]);
				shutdownTimeText.setText(times[1]);
			}

			bootTimeText.setOnClickListener(timeClickListener);
			shutdownTimeText.setOnClickListener(timeClickListener);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(
					CommandNew2.this);
			builder.setTitle(commandItems.get(position).label)
					.setView(dialogLayout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Sends both times joined by a dash, e.g. 08:00-20:00; a
									// cleared field leaves its side empty, so clearing both sends
									// just a dash.
									sendCommand(commandItems.get(position).commandType, bootTimeText.getText().toString() + "-" + shutdownTimeText.getText().toString(), 1);
								}
							});
			builder.create();
			builder.show();
		}
		
		else if (commandItems.get(position).label.equals(getResources().getString(R.string.remote_shutdown))) {
			LinearLayout dialogLayout = new LinearLayout(CommandNew2.this);
			dialogLayout.setOrientation(LinearLayout.VERTICAL);
			// Position 0 is shutdown and sends 0; position 1 is boot and sends 1.
			final String[] choices = new String[] {getResources().getString(R.string.shutdowns), getResources().getString(R.string.boot)};
			ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(CommandNew2.this, android.R.layout.simple_spinner_item, choices);
			final Spinner spinner = new Spinner(CommandNew2.this);
			spinner.setAdapter(spinnerAdapter);
			// Only a stored 1 preselects boot; null or any other value keeps shutdown selected.
			if (remoteShutdownValue != null && remoteShutdownValue.equals("1")) {
				spinner.setSelection(1);
			}
			dialogLayout.addView(spinner);
			AlertDialog.Builder builder = new AlertDialog.Builder(
					CommandNew2.this);
			builder.setTitle(commandItems.get(position).label)
					.setView(dialogLayout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									sendCommand(commandItems.get(position).commandType, String.valueOf(spinner.getSelectedItemPosition()), 1);
								}
							});
			builder.create();
			builder.show();
		}
		
		else {
			// Items without a dedicated dialog, such as the fence and oil items, get a plain
			// confirmation and send an empty parameter.
			AlertDialog.Builder builder = new AlertDialog.Builder(
					CommandNew2.this);
			builder.setTitle(commandItems.get(position).label)
					.setMessage(R.string.sure_send_command)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									sendCommand(commandItems.get(position).commandType, "", 1);
								}
							});
			builder.create();
			builder.show();
		}
	}

	/**
	 * Each message starts one GetResponse poll for the current commandId; it does not show a
	 * loading dialog. The reply comes to onResult on the main thread, where the timeout is handled
	 * too.
	 */
	private Handler requestResponseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// Request number 2 routes the reply to the polling branch of onResult.
				WebServiceTask task = new WebServiceTask(
						CommandNew2.this,
						2, false,
						"GetResponse");
				HashMap<String, Object> params = new HashMap<String, Object>();
				// commandId is read when the message is handled, so it must be set before the
				// message is sent.
				params.put("CommandID", commandId);
				params.put("TimeZones", AppConfig.getInstance(CommandNew2.this).getTimeZone());
				task.addListener(CommandNew2.this);
				task.call(params);
			} catch (Exception e) {
				// A failure while building the request is printed and this poll is dropped; the
				// 50-second timer then ends the wait.
				e.printStackTrace();
			}
		}
	};

	/**
	 * Feeds commandItems to the list without keeping a copy, so the row count follows the list's
	 * current size.
	 */
	private class CommandAdapter extends BaseAdapter {

		private Context context;

		public CommandAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return commandItems.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the CommandItem; the click handler reads
			// commandItems for the data.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a new row instead of reusing convertView; the holder only groups
			// the two views while they are filled.
			CommandItemHolder holder = new CommandItemHolder();
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.command_new_item,
					parent, false);
			holder.icon = (ImageView) view.findViewById(R.id.iv);
			holder.nameView = (TextView) view.findViewById(R.id.tv_name);
			holder.icon.setImageResource(commandItems.get(position).iconRes);
			holder.nameView.setText(commandItems.get(position).label);
			return view;
		}
	}

	/**
	 * One row of the list: the shown label, its drawable and the command type sent with it. The
	 * label must equal a string resource for showCommandDialog to pick that label's dialog.
	 */
	class CommandItem {
		public int iconRes;
		public String label;
		public String commandType;
		
		public CommandItem(String label, int iconRes, String commandType) {
			this.label = label;
			this.iconRes = iconRes;
			this.commandType = commandType;
		}
	}

	class CommandItemHolder {
		public TextView nameView;
		public ImageView icon;
	}
	
	/**
	 * Shows a non-cancelable spinner dialog while a command's reply is awaited; it runs as a
	 * message on the main thread's queue, where it is handled ahead of the first poll that is
	 * queued after it.
	 */
	private Handler showWaitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// Stores the dialog in progressDialog, which the timeout and the dismiss handler
				// test to know whether a wait is still shown.
				progressDialog = new ProgressDialog(CommandNew2.this);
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

	/**
	 * Closes the wait dialog and clears the field, so any later dismiss message does nothing.
	 */
	private Handler dismissWaitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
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

	private ProgressDialog progressDialog;

	@Override
	protected void onDestroy() {
		// A pending timeout would otherwise hold the finished screen until it fires.
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Sends one command for the selected device as the SendCommandByAPP call, with requestId as
	 * the request number onResult receives; the dialogs here pass 1. The command type is saved
	 * first because onResult reads it when the reply arrives.
	 */
	private void sendCommand(String commandType, String param, int requestId) {
		this.commandType = commandType;
		WebServiceTask task = new WebServiceTask(
				CommandNew2.this,
				requestId, true,
				"SendCommandByAPP");
		HashMap<String, Object> params = new HashMap<String, Object>();
		// SN goes out empty and Model as 0, with the selected device under DeviceID; the key
		// names, Paramter included, are sent exactly as written.
		params.put("SN", "");
		params.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
		params.put("CommandType", commandType);
		params.put("Model", 0);
		params.put("Paramter", param);
		task.addListener(CommandNew2.this);
		task.call(params);
	}

	@Override
	public void onResult(String methodName, int what, String result) {
		if (what == 0) {
			try {
				JSONObject object = new JSONObject(result);
				// Values are copied only when state is 0; each optional key is read only if
				// present, so a missing one keeps its earlier value.
				if (object.getInt("state") == 0) { // 获取成功
					if (object.has("sos1")) {
						sos1Number = object.getString("sos1");
					}
					if (object.has("sos2")) {
						sos2Number = object.getString("sos2");
					}
					if (object.has("sos3")) {
						sos3Number = object.getString("sos3");
					}
					if (object.has("centerPhone")) {
						centerNumber = object.getString("centerPhone");
					}
					// uploadTime, ZD and AA are read without a presence check; if one is missing,
					// getString throws JSONException, which is caught below, and every field after
					// it in this block keeps its old value.
					if (object.getString("uploadTime").length() > 0) {
						uploadInterval = Integer.parseInt(object.getString("uploadTime"));
					}
					if (object.getString("ZD").length() > 0) {
						zdSetting = Integer.parseInt(object.getString("ZD"));
					}
					if (object.getString("AA").length() > 0) {
						aaSetting = Integer.parseInt(object.getString("AA"));
					}
					if (object.has("TIM")) {
						intelligentMode = object.getString("TIM");
					}
					if (object.has("VOX")) {
						voxMode = object.getString("VOX");
					}
					if (object.has("SPOF")) {
						timerSwitchValue = object.getString("SPOF");
					}
					if (object.has("POW")) {
						remoteShutdownValue = object.getString("POW");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		else if (what == 1) {
			// Codes -1 to -6 each show a toast and start no wait or polling.
			if (result.equals("-1")) {
				Toast.makeText(this, R.string.device_notexist, 3000)
						.show();
			} else if (result.equals("-2")) {
				Toast.makeText(this, R.string.commandsave, 3000).show();
			} else if (result.equals("-3")) {
				Toast.makeText(this, R.string.command_send_failed, 3000)
						.show();
			} else if (result.equals("-4")) {
				Toast.makeText(this, R.string.command_invalid, 3000)
						.show();
			} else if (result.equals("-5")) {
				Toast.makeText(this, R.string.commandsave, 3000).show();
			} else if (result.equals("-6")) {
				Toast.makeText(this, R.string.command_save_success,
						3000).show();
			} else {
				if (commandType.equals("UR")) {
					centerNumber = pendingCenterNumber;
				} else if (commandType.equals("SOS")) {
					sos1Number = pendingSos1;
					sos2Number = pendingSos2;
					sos3Number = pendingSos3;
				} else if (commandType.equals("WKMD")) {
					uploadInterval = pendingUploadInterval;
				} else if (commandType.equals("AA")) {
					aaSetting = pendingAa;
				} else if (commandType.equals("ZD")) {
					zdSetting = pendingZd;
				}
				// Any other reply is taken as the new command's id: the wait dialog is queued, a
				// fresh 50-second timer replaces any earlier one, the retries reset and the first
				// poll is queued at once.
				showWaitHandler.sendEmptyMessage(0);
				if (timeoutTimer != null) {
					timeoutTimer.cancel();
					timeoutTimer.purge();
				}
				timeoutTimer = new Timer();
				// The local copy lets the task check, when it runs, whether it still owns
				// timeoutTimer.
				final Timer timer = timeoutTimer;
				timeoutTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						// Timer tasks run on a background thread with no looper, so the timeout is
						// handled on the main thread, which owns Toast, the dialog and the timer
						// field.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// A newer command's timer has replaced this one, so its wait is not
								// this timer's to end.
								if (timeoutTimer != timer) {
									return;
								}
								// The timeout toast shows only if the wait dialog is still up,
								// that is, if no poll reply has closed it.
								if (progressDialog != null) {
									Toast.makeText(CommandNew2.this,
											R.string.commandsendtimeout, 3000)
											.show();
									dismissWaitHandler.sendEmptyMessage(0);
								}
								// Clearing the field leaves no pending timer for onDestroy or the
								// next command to cancel.
								timeoutTimer.cancel();
								timeoutTimer.purge();
								timeoutTimer = null;
							}
						});
					}
				}, 50 * 1000);
				retryCount = 0;
				// The id is stored before the first poll is queued because the poll handler reads
				// commandId when it runs.
				commandId = Integer.parseInt(result);
				requestResponseHandler.sendEmptyMessage(0);
			}
		} else if (what == 10) {
			// Request 10 uses the same error toasts as request 1, but any other reply only shows a
			// sending notice, with no wait dialog, timer or polling.
			if (result.equals("-1")) {
				Toast.makeText(this, R.string.device_notexist, 3000)
						.show();
			} else if (result.equals("-2")) {
				Toast.makeText(this, R.string.commandsave, 3000).show();
			} else if (result.equals("-3")) {
				Toast.makeText(this, R.string.command_send_failed, 3000)
						.show();
			} else if (result.equals("-4")) {
				Toast.makeText(this, R.string.command_invalid, 3000)
						.show();
			} else if (result.equals("-5")) {
				Toast.makeText(this, R.string.commandsave, 3000).show();
			} else if (result.equals("-6")) {
				Toast.makeText(this, R.string.command_save_success,
						3000).show();
			} else {
				Toast.makeText(this, R.string.commandsending, 3000).show();
			}
		} else if (what == 2) {
			try {
				JSONObject object = new JSONObject(result);
				int state = object.getInt("state");
				if (state == 0) {
					// With state 0, an isResponse of 0 leads to another poll and any other value
					// ends the wait as a success.
					if (object.getInt("isResponse") == 0) {
						// The first poll runs at once and up to three more follow 5 seconds apart,
						// so four unanswered polls, about 15 seconds in all, end the wait with a
						// timeout toast before the 50-second timer would.
						if (retryCount < 3) {
							retryCount++;
							// The next poll is queued five seconds on, so no thread is held while
							// waiting.
							requestResponseHandler.sendEmptyMessageDelayed(0, 5000);
						} else {
							Toast.makeText(this,
									R.string.commandsendtimeout, 3000)
									.show();
							if (timeoutTimer != null) {
								timeoutTimer.cancel();
								timeoutTimer.purge();
							}
							dismissWaitHandler.sendEmptyMessage(0);
						}
					} else {
						Toast.makeText(this, R.string.commandsendsuccess,
								3000).show();
						if (timeoutTimer != null) {
							timeoutTimer.cancel();
							timeoutTimer.purge();
						}
						dismissWaitHandler.sendEmptyMessage(0);
						// Reloads the settings so later dialogs prefill with the device's current
						// values.
						requestDeviceSettings();
					}
				}

				else if (state == 2002) {
					// State 2002 and any other non-zero state end the wait at once, each with its
					// own toast.
					if (timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
					dismissWaitHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.no_result, 3000).show();
				} else {
					if (timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
					dismissWaitHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.getdataerror, 3000)
							.show();
				}
			} catch (JSONException e) {
				// A reply that is not valid JSON leaves the wait dialog up until the 50-second
				// timer closes it with a timeout toast.
				e.printStackTrace();
			}
		}

	}
}
