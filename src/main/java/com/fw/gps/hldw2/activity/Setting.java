/*
 * Shows a list of device commands; tapping a row opens a dialog that collects a value and sends it
 * to the server through WebServiceTask, opens another screen, or texts the device directly. The
 * current values (center number, work pattern, ZD and AA states) come from GetDeviceSetInfo on
 * start, and they seed the dialogs. A send stores the chosen value in a pending field. When the
 * server returns a command id, onResult copies that value into the current field, shows a waiting
 * spinner, starts a 50-second timer and polls GetResponse every 5 seconds. Polling stops when the
 * device answers, an error comes back or the polls run out. Server replies, handler messages and
 * the timeout's work all run on the main thread, so they share fields without locking.
 */
package com.fw.gps.hldw2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.hldw2.gpshome.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebServiceTask;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the listener for every WebServiceTask it starts, so all server replies arrive at
 * onResult and are told apart only by requestId.
 */
public class Setting extends Activity implements
        WebServiceTask.OnResultListener {
    private ListView listView;
    /**
     * Holds the timeout timer of the command now awaited. It is replaced on each accepted send and
     * set to null when its own timeout fires.
     */
    Timer timer;
    private CommandAdapter adapter;
    /**
     * Row labels in display order. A row's position in this list is also its case number in
     * showCommandDialog, so reordering entries here changes which dialog each row opens.
     */
    private List<String> commandNames;
    /**
     * Last known device values, filled by the settings load and updated when a send is accepted;
     * centerNumber pre-fills the center number dialog.
     */
    private String sosNumber1, sosNumber2,sosNumber3, centerNumber;
    /**
     * Maps a row label to its drawable. CommandAdapter looks icons up by the label text, so every
     * label added to commandNames needs an entry here.
     */
    private Map<String, Integer> iconMap;
    /**
     * Spinner indexes of the current settings. workPattern runs from 0 to 2; zdState and aaState
     * are 0 for close and 1 for open, the order the dialogs list them in.
     */
    private int workPattern = 0, zdState,aaState;
    /**
     * The waiting spinner shown while a device response is awaited. A non-null value means a wait
     * is in progress, which the timeout checks before showing its message.
     */
    private ProgressDialog progressDialog;
    /**
     * Command code of the last send and the values it would set. They are copied into the current
     * fields only when the server accepts the command, so a rejected send leaves the dialogs
     * showing the old values.
     */
    private String pendingCommand, pendingSosNumber1,
            pendingSosNumber2, pendingSosNumber3, pendingCenterNumber;
    private int pendingWorkPattern = 0, pendingZdState,pendingAaState;
    /**
     * retryCount counts GetResponse polls after the first and is capped at 3. commandId is the
     * server's id for the awaited command, parsed from the send reply.
     */
    private int retryCount, commandId;
    /**
     * Model of the selected device. It keeps 71 when no device in the shared array has the
     * selected id.
     */
    private int deviceModel = 71;
     
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.command_send);
        Application application = (Application) this.getApplication();
        // Login type 0 looks the model up in the shared device array by the selected id; other
        // login types read it straight from AppConfig.
        if (AppConfig.getInstance(this).getLoginType() == 0) {
            for (int i = 0; i < Application.getDeviceArray().length(); i++) {
                // A malformed entry is only logged, and the search goes on with the next device.
                try {
                    JSONObject device = Application.getDeviceArray().getJSONObject(
                            i);
                    if (AppConfig.getInstance(this).getSelectedDevice() == device
                            .getInt("id")) {
                        deviceModel = device.getInt("model");
                        // The first device with a matching id wins.
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            deviceModel = AppConfig.getInstance(this).getSelectedDeviceModel();
        }
        
        findViewById(R.id.button_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        // The list button and the send button both open the Command screen.
        findViewById(R.id.button_list).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(Setting.this, Command.class);
                        Setting.this.startActivity(intent);
                    }
                });
        findViewById(R.id.button_send).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(Setting.this, Command.class);
                        Setting.this.startActivity(intent);
                    }
                });
        // Nine entries; positions 0 to 8 match the cases of showCommandDialog, and a new entry
        // needs its own case there and an icon in iconMap.
        commandNames = new LinkedList<String>();
        commandNames.add(getResources().getString(R.string.work_pattern));
        commandNames.add(getResources().getString(R.string.centernumber));
        commandNames.add(getResources().getString(R.string.alarmVibration));
        commandNames.add(getResources().getString(R.string.alarmLight));
        commandNames.add(getResources().getString(R.string.devicerestart));
        commandNames.add(getResources().getString(R.string.shutdown));
        commandNames.add(getResources().getString(R.string.offline_activation));
        commandNames.add(getResources().getString(R.string.deviceinfo));
        commandNames
                .add(getResources().getString(R.string.change_password));
        // Built before the adapter is set, so getView finds the icons when the rows are first
        // drawn.
        initIconMap();
        listView = (ListView) findViewById(R.id.listView);
        adapter = new CommandAdapter(this);
        listView.setAdapter(adapter);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // The tapped row index is passed on unchanged and picks the dialog.
                showCommandDialog(position);
            }
        });
        // The load runs after the list is set up. Until its reply arrives, the dialogs open with
        // defaults: index 0 for the spinners and an unset centerNumber.
        loadDeviceSettings();
    }

    /**
     * Keys are the localized label strings, so a lookup matches only when both sides read the same
     * resource. Several keys here have no row in commandNames and are never looked up by the
     * adapter.
     */
    private void initIconMap() {
        iconMap = new HashMap<String, Integer>();
        iconMap.put(getResources().getString(R.string.centernumber),
                R.drawable.centernumber_icon);
        iconMap.put(getResources().getString(R.string.center_number),
                R.drawable.center_number_icon);
        iconMap.put(getResources().getString(R.string.family_number),
                R.drawable.family_number_icon);
        iconMap.put(getResources().getString(R.string.work_pattern),
                R.drawable.work_pattern_icon);
        iconMap.put(getResources().getString(R.string.callcenternumber),
                R.drawable.callcenternumber_icon);
        iconMap.put(getResources().getString(R.string.shutdown),
                R.drawable.shutdown_icon);
        iconMap.put(getResources().getString(R.string.deviceinfo),
                R.drawable.deviceinfo_icon);
        iconMap.put(getResources().getString(R.string.change_password),
                R.drawable.change_password_icon);
        iconMap.put(getResources().getString(R.string.whitelist),
                R.drawable.whitelist_icon);
        iconMap.put(getResources().getString(R.string.removeAlert),
                R.drawable.removealert_icon);
        iconMap.put(getResources().getString(R.string.languageAndTimeZone),
                R.drawable.languageandtimezone_icon);
        iconMap.put(getResources().getString(R.string.offline_activation),
                R.drawable.monitor_number_icon);
        iconMap.put(getResources().getString(R.string.devicerestart),
                R.drawable.boot_time_icon);
        iconMap.put(getResources().getString(R.string.alarmVibration),
                R.drawable.alarmvibration_icon);
        iconMap.put(getResources().getString(R.string.alarmLight),
                R.drawable.alarmdisplacement_icon);
    }

    /**
     * Requests GetDeviceSetInfo for the selected device with requestId 0, and the reply fills the
     * current-value fields in onResult. It runs again after a device confirms a command, so the
     * dialogs then show what the server reports.
     */
    private void loadDeviceSettings() {
        WebServiceTask task = new WebServiceTask(this,
                0, (String) Setting.this
                        .getResources().getText(R.string.loading),
                "GetDeviceSetInfo");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
        task.addListener(this);
        task.call(params);
    }

    /**
     * Builds a fresh non-cancelable spinner on each message and keeps it in progressDialog, so the
     * dismiss handler and the timeout can find it. Any error while showing is only logged.
     */
    private Handler showProgressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                progressDialog = new ProgressDialog(Setting.this);
                progressDialog.setMessage(Setting.this.getResources().getString(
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
     * Dismisses and clears progressDialog and does nothing when none is showing. This lets both
     * the timeout and a poll reply send it without checking each other.
     */
    private Handler dismissProgressHandler = new Handler() {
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

    /**
     * Each message sends one GetResponse poll; its reply comes to onResult on the main thread,
     * where the timeout is handled too.
     */
    private Handler queryResponseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                // requestId 2 routes the reply to the polling branch of onResult. commandId must
                // already hold the id parsed from the send reply.
                WebServiceTask task = new WebServiceTask(Setting.this,
                        2, false, "GetResponse");
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("CommandID", commandId);
                params.put("TimeZones", AppConfig.getInstance(Setting.this).getTimeZone());
                task.addListener(Setting.this);
                task.call(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Each case builds its dialog from scratch, pre-filled from the current-value fields, and
     * confirm stores the choice in a pending field before calling sendCommand. Cases 0 to 3 send
     * with requestId 1, which starts a wait for the device's answer; 4 and 5 use 10, which only
     * reports the send; 6 sends an SMS; 7 and 8 open other screens.
     */
    private void showCommandDialog(int position) {
        switch (position) {
        case 0:
            LinearLayout layout0 = new LinearLayout(Setting.this);
            layout0.setOrientation(LinearLayout.VERTICAL);
            String[] items0 = {getResources().getString(R.string.work_pattern_1),
                    getResources().getString(R.string.work_pattern_2),
                    getResources().getString(R.string.work_pattern_3)};
            ArrayAdapter<String> patternAdapter = new ArrayAdapter<String>(
                    this, android.R.layout.simple_spinner_item, items0);
            final Spinner spinner0 = new Spinner(Setting.this);
            spinner0.setAdapter(patternAdapter);
            // workPattern holds the spinner index of the current work pattern, as loaded from
            // uploadTime; a value outside 0-2 makes setSelection misbehave.
            spinner0.setSelection(workPattern);
            layout0.addView(spinner0);
            AlertDialog.Builder builder0 = new AlertDialog.Builder(Setting.this);
            builder0.setTitle(commandNames.get(position))
                    .setView(layout0)
                    .setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setPositiveButton(getString(R.string.confirm),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0,
                                        int arg1) {
                                    // The spinner index becomes the parameter; for example,
                                    // picking the second pattern sends WKMD with "1".
                                    pendingWorkPattern  = spinner0.getSelectedItemPosition();
                                    sendCommand("WKMD", String.valueOf(pendingWorkPattern),
                                            1);
                                }
                            });
            builder0.create();
            builder0.show();
            break;
        case 1:
            LinearLayout layout1 = new LinearLayout(Setting.this);
            layout1.setOrientation(LinearLayout.VERTICAL);
            final EditText editText1 = new EditText(Setting.this);
            editText1.setHint(getResources().getString(R.string.centernumber));
            editText1.setFocusable(true);
            editText1.setInputType(InputType.TYPE_CLASS_PHONE);
            editText1.setText(centerNumber);
            layout1.addView(editText1);
            AlertDialog.Builder builder1 = new AlertDialog.Builder(Setting.this);
            builder1.setTitle(commandNames.get(position))
                    .setView(layout1)
                    .setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setPositiveButton(getString(R.string.confirm),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0,
                                        int arg1) {
                                    // The number is sent as typed, without trimming.
                                    pendingCenterNumber = editText1.getText()
                                            .toString();
                                    sendCommand("UR", pendingCenterNumber,
                                            1);
                                }
                            });
            builder1.create();
            builder1.show();
            break;
        case 2:
            LinearLayout layout2 = new LinearLayout(Setting.this);
            layout2.setOrientation(LinearLayout.VERTICAL);
            String[] items2 = {getResources().getString(R.string.close),
                    getResources().getString(R.string.open)};
            ArrayAdapter<String> zdAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, items2);
            final Spinner spinner2 = new Spinner(Setting.this);
            spinner2.setAdapter(zdAdapter);
            // zdState 0 selects close and 1 selects open, the order of items2.
            spinner2.setSelection(zdState);
            layout2.addView(spinner2);
            AlertDialog.Builder builder2 = new AlertDialog.Builder(Setting.this);
            builder2.setTitle(commandNames.get(position))
                    .setView(layout2)
                    .setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setPositiveButton(getString(R.string.confirm),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0,
                                        int arg1) {
                                    // Index 0 (close) or 1 (open) becomes the ZD parameter and,
                                    // once accepted, the new zdState.
                                    pendingZdState = spinner2.getSelectedItemPosition();
                                    sendCommand("ZD",
                                            String.valueOf(pendingZdState),
                                            1);
                                }
                            });
            builder2.create();
            builder2.show();
            break;
        case 3:
            LinearLayout layout3 = new LinearLayout(Setting.this);
            layout3.setOrientation(LinearLayout.VERTICAL);
            String[] items3 = {getResources().getString(R.string.close),
                    getResources().getString(R.string.open)};
            ArrayAdapter<String> aaAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, items3);
            final Spinner spinner3 = new Spinner(Setting.this);
            spinner3.setAdapter(aaAdapter);
            spinner3.setSelection(aaState);
            layout3.addView(spinner3);
            AlertDialog.Builder builder3 = new AlertDialog.Builder(Setting.this);
            builder3.setTitle(commandNames.get(position))
                    .setView(layout3)
                    .setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setPositiveButton(getString(R.string.confirm),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0,
                                        int arg1) {
                                	// Index 0 (close) or 1 (open) becomes the AA parameter and,
                                	// once accepted, the new aaState.
                                	pendingAaState = spinner3.getSelectedItemPosition();
                                    sendCommand("AA",
                                            String.valueOf(pendingAaState),
                                            1);
                                }
                            });
            builder3.create();
            builder3.show();
            break;
        case 4:
            LinearLayout layout4 = new LinearLayout(Setting.this);
            layout4.setOrientation(LinearLayout.VERTICAL);
            AlertDialog.Builder builder4 = new AlertDialog.Builder(Setting.this);
            builder4.setTitle(commandNames.get(position))
                    .setView(layout4)
                    .setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setPositiveButton(getString(R.string.confirm),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0,
                                        int arg1) {
                                    // Restart has no parameter and uses requestId 10, so its reply
                                    // only produces a toast and no response wait starts.
                                    sendCommand("CQ", "", 10);
                                }
                            });
            builder4.create();
            builder4.show();
            break;
        case 5:
            LinearLayout layout5 = new LinearLayout(Setting.this);
            layout5.setOrientation(LinearLayout.VERTICAL);
            AlertDialog.Builder builder5 = new AlertDialog.Builder(Setting.this);
            builder5.setTitle(commandNames.get(position))
                    .setView(layout5)
                    .setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setPositiveButton(getString(R.string.confirm),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0,
                                        int arg1) {
                                    // Shutdown works like restart: no parameter, requestId 10, and
                                    // no wait for a device answer.
                                    sendCommand("OFF", "", 10);
                                }
                            });
            builder5.create();
            builder5.show();
            break;
        case 6:
            LinearLayout layout6 = new LinearLayout(Setting.this);
            layout6.setOrientation(LinearLayout.VERTICAL);
            final EditText editText6 = new EditText(Setting.this);
            // Pre-filled with the number saved by the last confirm of this dialog.
            editText6.setHint(R.string.phoneNumber);
            editText6.setFocusable(true);
            editText6.setInputType(InputType.TYPE_CLASS_PHONE);
            editText6.setText(AppConfig.getInstance(this).getPhoneNumber());
            layout6.addView(editText6);
            AlertDialog.Builder builder6 = new AlertDialog.Builder(Setting.this);
            builder6.setTitle(commandNames.get(position))
                    .setView(layout6)
                    .setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setPositiveButton(getString(R.string.confirm),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0,
                                        int arg1) {
                                    // The trimmed number is saved to AppConfig before the SMS goes
                                    // out, so the next opening shows it whatever happens to the
                                    // message.
                                    if( editText6.getText().toString().trim().length() > 0 ){
                                        AppConfig.getInstance(Setting.this).setPhoneNumber(editText6.getText().toString().trim());
                                        // Goes straight to the device by SMS rather than through
                                        // the server, so onResult is not called and no wait
                                        // starts.
                                        sendSms(editText6.getText().toString().trim(),"LMT,0#");                                        
                                    } else {
                                        // empty number: ask again
                                        showCommandDialog(position);
                                    }
                                }
                            });
            builder6.create();
            builder6.show();
            break;
        case 7:
            // Device info and password open their own screens and send nothing from here.
            Intent deviceInfoIntent = new Intent();
            deviceInfoIntent.setClass(Setting.this, DeviceInfo.class);
            startActivity(deviceInfoIntent);
            break;
        case 8:
            Intent passwordIntent = new Intent();
            passwordIntent.setClass(Setting.this, Password.class);
            startActivity(passwordIntent);
            break;
        default:
            break;
        }
    }
    
    /**
     * Sends one plain SMS with no sent or delivery intents, so this screen learns nothing about
     * whether it arrived.
     */
    private void sendSms(String destinationAddress, String message) {
        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendTextMessage(destinationAddress, null, message, null, null);
    }

    /**
     * dialogType doubles as the requestId of the reply, so it decides which branch of onResult
     * handles it. pendingCommand is set before the call so the reply can tell which pending value
     * to commit.
     */
    private void sendCommand(String command, String parameter, int dialogType) {
        pendingCommand = command;
        WebServiceTask task = new WebServiceTask(Setting.this, dialogType,
                true, "SendCommandByAPP");
        HashMap<String, Object> params = new HashMap<String, Object>();
        // SN is left empty and Model is 0; the device is picked by DeviceID.
        params.put("SN", "");
        params.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
        params.put("CommandType", command);
        params.put("Model", 0);
        params.put("Paramter", parameter);
        task.addListener(this);
        task.call(params);
    }

    @Override
    public void onResult(String methodName, int requestId, String result) {
        // requestId is the dialogType passed to WebServiceTask: 0 is the settings load, 1 and
        // 10 are command sends, 2 is a response poll.
        if (requestId == 0) {
            // Only state 0 updates the fields; any other state, or a reply that fails to parse,
            // leaves the current values as they are.
            try {
                JSONObject resultObj = new JSONObject(result);
                int state = resultObj.getInt("state");
                if (state == 0) {
                    sosNumber1 = resultObj.getString("sos1");
                    sosNumber2 = resultObj.getString("sos2");
                    sosNumber3 = resultObj.getString("sos3");
                    centerNumber = resultObj.getString("centerPhone");
                    // Each numeric field is parsed only when non-empty, so an empty value keeps
                    // the earlier index.
                    if (resultObj.getString("uploadTime").length() > 0) {
                        workPattern = Integer.parseInt(resultObj
                                .getString("uploadTime"));
                    }
                    if (resultObj.getString("ZD").length() > 0) {
                        zdState = Integer.parseInt(resultObj.getString("ZD"));
                    }
                    if (resultObj.getString("AA").length() > 0) {
                    	aaState = Integer.parseInt(resultObj.getString("AA"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestId == 1) {
            // The negative strings are server codes for a send that produced no command id, each
            // with its own toast. Any other reply is taken as the new command id.
            if (result.equals("-1")) {
                Toast.makeText(this, R.string.device_notexist, 3000).show();
            } else if (result.equals("-2")) {
                Toast.makeText(this, R.string.commandsave, 3000).show();
            } else if (result.equals("-3")) {
                Toast.makeText(this, R.string.command_send_failed, 3000)
                        .show();
            } else if (result.equals("-4")) {
                Toast.makeText(this, R.string.command_invalid, 3000).show();
            } else if (result.equals("-5")) {
                Toast.makeText(this, R.string.commandsave, 3000).show();
            } else if (result.equals("-6")) {
                Toast.makeText(this, R.string.command_save_success, 3000)
                        .show();
            } else {
                // Commits the pending value of the accepted command to its current field, so the
                // next dialog opens on it even before the device answers.
                if (pendingCommand.equals("UR")) {
                    centerNumber = pendingCenterNumber;
                } else if (pendingCommand.equals("SOS")) {
                    sosNumber1 = pendingSosNumber1;
                    sosNumber2 = pendingSosNumber2;
                    sosNumber3 = pendingSosNumber3;
                } else if (pendingCommand.equals("WKMD")) {
                    workPattern = pendingWorkPattern;
                } else if (pendingCommand.equals("AA")) {
                    aaState = pendingAaState;
                } else if (pendingCommand.equals("ZD")) {
                    zdState = pendingZdState;
                }
                // The spinner is shown through a handler message, so it appears after this
                // callback returns.
                showProgressHandler.sendEmptyMessage(0);
                // A wait still running from an earlier command is stopped, so only the newest
                // timer can end a wait.
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                }
                // give up waiting for the device response after 50 seconds
                timer = new Timer();
                final Timer thisTimer = timer;
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // TimerTask runs on the Timer's own thread, which has no Looper, so the
                        // timeout is handled on the main thread, which owns Toast, the dialog and
                        // the timer field.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A newer command's timer has replaced this one, so its wait is
                                // not this timer's to end.
                                if (timer != thisTimer) {
                                    return;
                                }
                                // A null dialog means a poll reply has already ended the wait, so
                                // no timeout toast is shown.
                                if (progressDialog != null) {
                                    Toast.makeText(Setting.this,
                                            R.string.commandsendtimeout, 3000).show();
                                    dismissProgressHandler.sendEmptyMessage(0);
                                }
                                // Cancelling from inside the timer's own task is allowed. Nulling
                                // the field lets the next send skip its cancel.
                                timer.cancel();
                                timer.purge();
                                timer = null;
                            }
                        });
                    }
                }, 50000);
                // Reset so each command gets 3 repolls. For example, the first poll goes out at
                // once and retries follow about 5, 10 and 15 seconds after each reply. A fourth
                // "no response" reply ends the wait, usually well before the 50-second timer.
                retryCount = 0;
                // The reply string is the command id, and the first poll is queued right away.
                commandId = Integer.parseInt(result);
                queryResponseHandler.sendEmptyMessage(0);
            }
        } else if (requestId == 10) {
            // The codes are the same as for requestId 1, but any other reply only shows a toast,
            // since restart and shutdown start no response wait.
            if (result.equals("-1")) {
                Toast.makeText(this, R.string.device_notexist, 3000).show();
            } else if (result.equals("-2")) {
                Toast.makeText(this, R.string.commandsave, 3000).show();
            } else if (result.equals("-3")) {
                Toast.makeText(this, R.string.command_send_failed, 3000)
                        .show();
            } else if (result.equals("-4")) {
                Toast.makeText(this, R.string.command_invalid, 3000).show();
            } else if (result.equals("-5")) {
                Toast.makeText(this, R.string.commandsave, 3000).show();
            } else if (result.equals("-6")) {
                Toast.makeText(this, R.string.command_save_success, 3000)
                        .show();
            } else {
                Toast.makeText(this, R.string.commandsending, 3000).show();
            }
        } else if (requestId == 2) {
            try {
                JSONObject resultObj = new JSONObject(result);
                int state = resultObj.getInt("state");
                // isResponse 0 means the device has not answered yet; any other value counts as an
                // answer.
                if (state == 0) {
                    if (resultObj.getInt("isResponse") == 0) {
                        // no response yet: poll again, at most 3 more times
                        if (retryCount < 3) {
                            retryCount++;
                            // The next poll is queued 5 seconds on, so no thread is held while
                            // waiting.
                            queryResponseHandler.sendEmptyMessageDelayed(0, 5000);
                        } else {
                            Toast.makeText(this, R.string.commandsendtimeout,
                                    3000).show();
                            if (timer != null) {
                                timer.cancel();
                                timer.purge();
                            }
                            dismissProgressHandler.sendEmptyMessage(0);
                        }
                    } else {
                        // The device answered: the timer stops, the spinner closes and the
                        // settings reload, so values then come from the server rather than the
                        // pending copies.
                        Toast.makeText(this, R.string.commandsendsuccess, 3000)
                                .show();
                        if (timer != null) {
                            timer.cancel();
                            timer.purge();
                        }
                        dismissProgressHandler.sendEmptyMessage(0);
                        loadDeviceSettings();
                    }
                } else if (state == 2002) {
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                    }
                    dismissProgressHandler.sendEmptyMessage(0);
                    Toast.makeText(this, R.string.no_result, 3000).show();
                } else {
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                    }
                    dismissProgressHandler.sendEmptyMessage(0);
                    Toast.makeText(this, R.string.getdataerror, 3000).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A pending timeout would otherwise fire against the finished screen.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Draws one row for each entry of commandNames, with its icon looked up by label in iconMap;
     * items and ids are just positions.
     */
    private class CommandAdapter extends BaseAdapter {
        private Context context;

        public CommandAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return commandNames.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row passed back by the list is reused, and a new one is inflated only when none is
            // given.
            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.command_send_item, parent, false);
            }
            ImageView iv = (ImageView) convertView.findViewById(R.id.iv1);
            // Logs each label with its icon id to standard output each time a row is drawn.
            System.out.println(commandNames.get(position) + "     "
                    + iconMap.get(commandNames.get(position)));
            iv.setImageResource(iconMap.get(commandNames.get(position)));
            TextView tv_name = (TextView) convertView
                    .findViewById(R.id.textView_name);
            tv_name.setText(commandNames.get(position));
            return convertView;
        }

    }
}
