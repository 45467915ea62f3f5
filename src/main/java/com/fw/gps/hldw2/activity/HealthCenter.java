/*
 * Shows one day of a device's health readings (pulse, systolic and diastolic values) as three bar
 * charts, and lets the user set the heart-rate interval on the device. Changing the date updates
 * currentDate and calls loadHealthData; the reply comes to onResult, which fills records and
 * redraws through updateCharts. Saving the interval sends a command, and a numeric reply starts a
 * 50-second timeout timer and a chain of up to three GetResponse polls. The chain ends in
 * resultHandler, the timeout task, or an error toast. Each WebServiceTask carries a request-type
 * constant that onResult branches on, and the progress dialog, timer, retryCount and commandId are
 * shared across these steps.
 */
package com.fw.gps.hldw2.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.hldw2.gpshome.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.BarChartHelper;
import com.fw.gps.util.WebServiceTask;
import com.fw.gps.util.WebServiceTask.OnResultListener;
import com.github.mikephil.charting.charts.BarChart;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 健康中心
 */
public class HealthCenter  extends Activity implements OnClickListener, OnResultListener {

    /**
     * Shows currentDate and opens the date picker when clicked.
     */
    Button dateButton;
    TextView heartRateView;
    TextView hypertensionView;
    TextView hypotensionView;

    BarChart heartRateChart;
    BarChart hypertensionChart;
    BarChart hypotensionChart;

    /**
     * The selected day in the "yyyy/MM/dd" form of dateFormat; every date action parses or formats
     * it with that pattern, and loadHealthData adds the day's first and last second to it.
     */
    String currentDate;

    BarChartHelper heartRateHelper;
    BarChartHelper hypertensionHelper;
    BarChartHelper hypotensionHelper;

    DatePickerDialog datePickerDialog;
    Dialog intervalDialog;

    /**
     * The readings of the selected day; they are replaced only by a successful health-data reply,
     * and they are kept in reverse of the server's order.
     */
    List<HealthRecord> records = new ArrayList<HealthRecord>();

    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * currentDate must match this pattern, since a string in any other form makes parse throw
     * ParseException.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

    /**
     * Request-type codes given to each WebServiceTask and handed back as dataType in onResult,
     * which picks its branch by them, so the four values must stay distinct.
     */
    final int typeHealthData = 1;
    final int typeSendCommand = 2;
    final int typeGetResponse = 3;
    final int typeDeviceSettings = 4;

    /**
     * Not null only while the waiting spinner is shown; the timeout task checks it before showing
     * its toast.
     */
    private ProgressDialog progressDialog;
    /**
     * The timer of the most recent command; each timeout task compares itself with this field to
     * tell whether it is still current.
     */
    private Timer timeoutTimer;
    /**
     * Polls sent for the current command: set to 1 with the first poll, and polling stops once an
     * unanswered reply arrives at 3.
     */
    private int retryCount;
    /**
     * Id parsed from the send-command reply and sent with every poll.
     */
    private int commandId;
    /**
     * Interval in seconds, where 0 means switched off; it comes from the device settings and is
     * shown in the dialog in minutes.
     */
    private int heartRateInterval;

    /**
     * Wires the buttons, starts on today's date and builds the three chart helpers. It then issues
     * the health-data and device-settings requests back to back. Their replies may come in either
     * order, because onResult routes each one by its type and not by arrival.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.health_center);
        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.btn_right).setOnClickListener(this);
        findViewById(R.id.btn_before).setOnClickListener(this);
        findViewById(R.id.btn_next).setOnClickListener(this);
        dateButton = (Button)findViewById(R.id.btn_date);
        heartRateView = (TextView)findViewById(R.id.tv_heart_rate);
        hypertensionView = (TextView)findViewById(R.id.tv_hypertension);
        hypotensionView = (TextView)findViewById(R.id.tv_hypotension);

        heartRateChart = (BarChart) findViewById(R.id.bc_heart_rate);
        hypertensionChart = (BarChart) findViewById(R.id.bc_hypertension);
        hypotensionChart = (BarChart) findViewById(R.id.bc_hypotension);

        dateButton.setOnClickListener(this);

        currentDate = getTodayDate();
        dateButton.setText(currentDate);

        heartRateHelper = new BarChartHelper(heartRateChart);
        heartRateHelper.setEnabled(false);

        hypertensionHelper = new BarChartHelper(hypertensionChart);
        hypertensionHelper.setEnabled(false);

        hypotensionHelper = new BarChartHelper(hypotensionChart);
        hypotensionHelper.setEnabled(false);

        loadHealthData();
        loadDeviceSettings();
    }

    /**
     * Builds lists that run side by side, so that position i has the x value i, the label
     * records[i].time and one reading per chart; all three charts share the same labels. With
     * three records, the x values are 0, 1 and 2. records must not be empty because get(0) is read
     * below, and onResult only calls this when the reply holds at least one entry.
     */
    void updateCharts() {
        ArrayList<String> xValues = new ArrayList<String>();
        List<Float> xIndex = new ArrayList<Float>();
        List<Float> pulseList = new ArrayList<Float>();
        List<Float> systolicList = new ArrayList<Float>();
        List<Float> diastolicList = new ArrayList<Float>();

        // A float counter, because the helper takes its x positions as a list of Float.
        float i = 0;
        for (HealthRecord r : records) {
            xIndex.add(i);
            i++;
            xValues.add(r.time);
            pulseList.add((float)r.pulse);
            systolicList.add((float)r.systolic);
            diastolicList.add((float)r.diastolic);
        }

        heartRateHelper.setXValues(xValues);
        heartRateHelper.setData(xIndex, pulseList, getString(R.string.heart_rate), Color.rgb(117, 198, 62));

        hypertensionHelper.setXValues(xValues);
        hypertensionHelper.setData(xIndex, systolicList, getString(R.string.hypertension), Color.rgb(248, 89, 41));

        hypotensionHelper.setXValues(xValues);
        hypotensionHelper.setData(xIndex, diastolicList, getString(R.string.hypotension), Color.rgb(245, 215, 55));

        // After the reversal in onResult, the first record is the last entry of the server array,
        // and its values become the large figures above the charts.
        heartRateView.setText(String.valueOf(records.get(0).pulse));
        hypertensionView.setText(String.valueOf(records.get(0).systolic));
        hypotensionView.setText(String.valueOf(records.get(0).diastolic));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                finish();
                break;
            case R.id.btn_right:
                showIntervalDialog();
                break;
            case R.id.btn_date:
                // Dismisses any earlier picker so that only one is open.
                if (datePickerDialog != null) {
                    datePickerDialog.dismiss();
                }
                try {
                    Calendar c = Calendar.getInstance();
                    // Calendar.MONTH is zero-based, like the picker's month argument, so it is
                    // passed on unchanged; March gives 2 both ways.
                    c.setTime(dateFormat.parse(currentDate));
                    int year = c.get(Calendar.YEAR);
                    int month = c.get(Calendar.MONTH);
                    int day = c.get(Calendar.DAY_OF_MONTH);
                    datePickerDialog = new DatePickerDialog(HealthCenter.this, new OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // The picker reports a zero-based month, which formatDate hands
                            // straight to Calendar.set.
                            currentDate = formatDate(year, monthOfYear, dayOfMonth);
                            dateButton.setText(currentDate);
                            loadHealthData();
                        }
                    }, year, month, day);
                    datePickerDialog.show();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.btn_before:
                // Moves one day back; the reload clears the charts before the new day's data
                // arrives.
                currentDate = shiftDate(currentDate, -1);
                dateButton.setText(currentDate);
                loadHealthData();
                break;
            case R.id.btn_next:
                currentDate = shiftDate(currentDate, 1);
                dateButton.setText(currentDate);
                loadHealthData();
                break;
            default:
                break;
        }
    }

    /**
     * Formats the current instant in the device's default time zone.
     */
    public String getTodayDate() {
        return dateFormat.format(new Date());
    }

    /**
     * Calendar.add carries the change across month and year ends, so adding 1 to the last day of a
     * month gives the first day of the next. If the string cannot be parsed, it is returned
     * unchanged and the button and request keep the old date.
     */
    public String shiftDate(String date, int step) {
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(dateFormat.parse(date));
            c.add(Calendar.DAY_OF_MONTH, step);
            return dateFormat.format(c.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
            return date;
        }
    }

    /**
     * Calendar.set changes only the date fields and keeps the current time of day, which the
     * pattern does not print. Since the month is zero-based, (y, 0, 31) prints January 31.
     */
    public String formatDate(int year, int monthOfYear, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.set(year, monthOfYear, dayOfMonth);
        return dateFormat.format(c.getTime());
    }

    /**
     * Cancels any earlier dialog and builds a new one on each call. Invalid input reopens it by
     * clicking btn_right, which calls this method again with the stored interval.
     */
    private void showIntervalDialog() {
        if (intervalDialog != null) {
            intervalDialog.cancel();
        }

        View contentView = getLayoutInflater().inflate(R.layout.dialog_heart_center, null);
        intervalDialog = new Dialog(HealthCenter.this, R.style.loading_dialog);
        intervalDialog.setContentView(contentView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

        final WindowManager.LayoutParams windowAttributes = intervalDialog.getWindow().getAttributes();
        windowAttributes.width = LayoutParams.FILL_PARENT;
        windowAttributes.height = LayoutParams.WRAP_CONTENT;

        final CheckBox checkBox = (CheckBox) contentView.findViewById(R.id.cb);
        final EditText intervalEditText = (EditText) contentView.findViewById(R.id.et);

        // An interval of 0 leaves the box unchecked. Otherwise the seconds are shown as whole
        // minutes by integer division, so 600 shows "10" and 630 also shows "10".
        if (heartRateInterval == 0) {
            checkBox.setChecked(false);
            intervalEditText.setEnabled(false);
        } else {
            checkBox.setChecked(true);
            intervalEditText.setEnabled(true);
            intervalEditText.setText(String.valueOf(heartRateInterval / 60));
        }

        // The edit field is only editable while the box is checked.
        checkBox.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                intervalEditText.setEnabled(checkBox.isChecked());
            }

        });

        Button okBtn = (Button) contentView.findViewById(R.id.btn_OK);
        Button cancelBtn = (Button) contentView.findViewById(R.id.btn_cancel);

        // When the box is unchecked, 0 is sent. When it is checked, an empty or out-of-range value
        // reopens the dialog and sends nothing.
        okBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (!checkBox.isChecked()) {
                    heartRateInterval = 0;
                } else {
                    String value = intervalEditText.getText().toString().trim();
                    if (TextUtils.isEmpty(value)) {
                        // The click reaches showIntervalDialog, which cancels this dialog before
                        // building the new one.
                        findViewById(R.id.btn_right).performClick();
                        return;
                    }
                    // Minutes are turned into seconds, so the allowed 300 to 43200 seconds means 5
                    // to 720 minutes; 4 minutes (240) or 721 minutes (43260) reopen the dialog, and
                    // so does a number too long for an int.
                    int interval;
                    try {
                        interval = Integer.parseInt(value) * 60;
                    } catch (NumberFormatException e) {
                        findViewById(R.id.btn_right).performClick();
                        return;
                    }
                    if (interval < 300 || interval > 43200) {
                        findViewById(R.id.btn_right).performClick();
                        return;
                    }
                    // The value is stored before sending, so it stays even if the command later
                    // fails, until loadDeviceSettings reads it again.
                    heartRateInterval = interval;
                }
                // send command : HRTSTART
                sendCommand("HRTSTART", String.valueOf(heartRateInterval));
                intervalDialog.cancel();
            }
        });
        cancelBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                intervalDialog.cancel();
            }
        });
        // Applies the full-width attributes set above before the dialog is shown.
        intervalDialog.onWindowAttributesChanged(windowAttributes);
        intervalDialog.setCanceledOnTouchOutside(true);
        intervalDialog.show();
    }

    // 加载健康数据
    private void loadHealthData() {

        // The charts and figures are reset before the request. A day with no entries, or a reply
        // whose state is not 0, therefore leaves them empty, since onResult only redraws when
        // entries arrive.
        heartRateHelper.clear();
        hypertensionHelper.clear();
        hypotensionHelper.clear();

        heartRateView.setText("00");
        hypertensionView.setText("00");
        hypotensionView.setText("00");

        // The query covers the whole selected day, from 00:00:00 to 23:59:59, along with the
        // configured time zone.
        WebServiceTask wst = new WebServiceTask(HealthCenter.this, typeHealthData, true, "GetJiankang");
        HashMap<String,Object> params = new HashMap<String, Object>();
        params.put("DeviceID", AppConfig.getInstance(HealthCenter.this).getSelectedDevice());
        params.put("TimeZones", AppConfig.getInstance(HealthCenter.this).getTimeZone());
        params.put("StartTime", currentDate + " 00:00:00");
        params.put("EndTime", currentDate + " 23:59:59");
        wst.addListener(HealthCenter.this);
        wst.call(params);
    }

    /**
     * Sends one command with its parameter for the selected device. The reply is handled in the
     * typeSendCommand branch of onResult.
     */
    private void sendCommand(String cmdType, String param) {
        WebServiceTask wst = new WebServiceTask(HealthCenter.this,
                this.typeSendCommand, true, "SendCommandByAPP");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("SN", "");
        params.put("DeviceID", AppConfig.getInstance(HealthCenter.this).getSelectedDevice());
        params.put("CommandType", cmdType);
        params.put("Model", 0);
        params.put("Paramter", param);
        wst.addListener(HealthCenter.this);
        wst.call(params);
    }

    /**
     * Reads the device's settings, and the reply may set heartRateInterval. It runs at start-up
     * and after a confirmed command, so the dialog shows what the device holds.
     */
    private void loadDeviceSettings() {
        WebServiceTask wst = new WebServiceTask(HealthCenter.this,
                this.typeDeviceSettings, true, "GetDeviceSetInfo");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("DeviceID",
                AppConfig.getInstance(HealthCenter.this).getSelectedDevice());
        wst.addListener(HealthCenter.this);
        wst.call(params);
    }

    /**
     * Branches on dataType. A JSONException anywhere in the outer branches is printed and the
     * reply is dropped.
     */
    @Override
    public void onResult(String methodName, int dataType, String data) {
        try {
            if (dataType == typeHealthData) {

                JSONObject object = new JSONObject(data);
                // Only state 0 replaces records; any other state leaves the charts as
                // loadHealthData cleared them.
                if (object.getInt("state") == 0) {
                    records.clear();
                    JSONArray array = object.getJSONArray("arr");
                    int size = array.length();
                    // With zero entries, records stays cleared and updateCharts is not called,
                    // which keeps get(0) from running on an empty list.
                    if (size > 0) {
                        JSONObject entry = null;
                        for (int i = 0; i < size; i++) {
                            entry = array.getJSONObject(i);
                            HealthRecord record = new HealthRecord();
                            record.time = entry.getString("time");
                            record.diastolic = entry.getInt("diya");
                            record.systolic = entry.getInt("gaoya");
                            record.pulse = entry.getInt("maibo");
                            records.add(record);
                        }
                        // Puts the last array entry first.
                        Collections.reverse(records);
                        updateCharts();
                    }
                }
            } else if (dataType == typeSendCommand) {
                // Replies from -1 to -5 each show their own toast and end there. Any other reply
                // is taken as the new command's id.
                if (data.equals("-1"))
                    Toast.makeText(HealthCenter.this, R.string.device_notexist, 3000).show();
                else if (data.equals("-2"))
                    Toast.makeText(HealthCenter.this, R.string.device_offline, 3000).show();
                else if (data.equals("-3"))
                    Toast.makeText(HealthCenter.this, R.string.command_send_failed, 3000).show();
                else if (data.equals("-4"))
                    Toast.makeText(HealthCenter.this, R.string.command_invalid, 3000).show();
                else if (data.equals("-5"))
                    Toast.makeText(HealthCenter.this, R.string.commandsave, 3000).show();
                else {
                    // The spinner is opened through its Handler by message, not by a direct call.
                    showProgressHandler.sendEmptyMessage(0);
                    // Stops the previous command's timer, so that only the latest command can time
                    // out.
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                        timeoutTimer.purge();
                    }
                    timeoutTimer = new Timer();
                    // The task keeps its own timer reference so it can see whether it has been
                    // replaced.
                    final Timer timer = timeoutTimer;
                    // Fires 50000 ms after the send, which is longer than the three polls spaced 5
                    // seconds apart.
                    timeoutTimer.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            // TimerTask runs on a timer thread without a Looper, so the timeout is
                            // handled on the main thread, which owns Toast, the dialog and the
                            // timer field.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // A newer command's timer has replaced this one, so its wait
                                    // is not this timer's to end.
                                    if (timeoutTimer != timer) {
                                        return;
                                    }
                                    if (progressDialog != null) {
                                        Toast.makeText(HealthCenter.this, R.string.commandsendtimeout, 3000).show();
                                        hideProgressHandler.sendEmptyMessage(0);
                                    }
                                    timeoutTimer = null;
                                }
                            });
                        }

                    }, 50000);
                    // Counts the poll sent immediately below as the first.
                    retryCount = 1;
                    commandId = Integer.parseInt(data);
                    pollResponseHandler.sendEmptyMessage(0);
                }
            } else if (dataType == typeGetResponse) {
                JSONObject object = new JSONObject(data);
                int state = object.getInt("state");
                // State 0 with isResponse 0 means the device has not answered yet. In that case
                // retryCount goes from 1 to 2 to 3, one poll each, and the third unanswered reply
                // ends the wait.
                if (state == 0) {
                    int isResponse = object.getInt("isResponse");
                    if (isResponse == 0) {
                        if (retryCount < 3) {
                            retryCount++;
                            // The next poll is queued 5 seconds on, so no thread is held while
                            // waiting.
                            pollResponseHandler.sendEmptyMessageDelayed(0, 5000);
                        } else {
                            // Reports a timeout after the third unanswered poll, without waiting
                            // for the 50-second timer.
                            resultHandler.sendEmptyMessage(0);
                        }
                    } else {
                        // Any non-zero isResponse counts as answered.
                        resultHandler.sendEmptyMessage(1);
                    }
                } else if (state == 2002) {
                    // State 2002 shows no_result and any other state shows getdataerror; both stop
                    // the timer and close the spinner.
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                        timeoutTimer.purge();
                    }
                    hideProgressHandler.sendEmptyMessage(0);
                    Toast.makeText(HealthCenter.this, R.string.no_result, 3000).show();
                } else {
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                        timeoutTimer.purge();
                    }
                    hideProgressHandler.sendEmptyMessage(0);
                    Toast.makeText(HealthCenter.this, R.string.getdataerror, 3000).show();
                }
            } else if (dataType == typeDeviceSettings) {
                try {
                    JSONObject object = new JSONObject(data);
                    // An empty hrtstart value keeps the current interval. The value is read as
                    // seconds, the same unit sendCommand sends.
                    if (object.getInt("state") == 0 && object.getString("hrtstart").length() > 0) {
                        heartRateInterval = Integer.parseInt(object.getString("hrtstart"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opening and closing the progress dialog go through Handlers created on the main thread, so
     * the timeout and the result callbacks ask for them by message.
     */
    private Handler showProgressHandler = new Handler() {
        // Builds a new spinner for each message, and makes it non-cancelable so that it stays
        // until the hide message arrives.
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                progressDialog = new ProgressDialog(HealthCenter.this);
                progressDialog.setMessage(getResources().getString(R.string.commandsendwaitresponse));
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Setting the field to null lets the timeout task see that no spinner is showing.
     */
    private Handler hideProgressHandler = new Handler() {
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
     * Each message sends one GetResponse request for the current commandId, with the selected time
     * zone. The reply comes to onResult on the main thread, where the timeout is handled too.
     */
    private Handler pollResponseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                WebServiceTask wst = new WebServiceTask(HealthCenter.this,
                        HealthCenter.this.typeGetResponse, false, "GetResponse");
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("CommandID", commandId);
                params.put("TimeZones", AppConfig.getInstance(
                        HealthCenter.this).getTimeZone());
                wst.addListener(HealthCenter.this);
                wst.call(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * A message with what set to 1 means the device answered, and 0 means the polls ran out. Both
     * close the spinner and cancel the timer, but only success shows the success toast and reloads
     * the settings.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                hideProgressHandler.sendEmptyMessage(0);
                if (msg.what == 1) {
                    Toast.makeText(HealthCenter.this,
                            R.string.commandsendsuccess, 3000).show();
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                        timeoutTimer.purge();
                    }
                    // refresh
                    loadDeviceSettings();
                } else {
                    Toast.makeText(HealthCenter.this,
                            R.string.commandsendtimeout, 3000).show();
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                        timeoutTimer.purge();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // 健康数据记录
    class HealthRecord {
        /**
         * The server's time string is kept unparsed and used directly as the chart's x label.
         */
        public String time;
        public int diastolic;// 舒张压
        public int systolic; // 收缩压
        public int pulse;    //　脉搏
    }

}
