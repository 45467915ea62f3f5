/*
 * Shows the logged-in user's account details. On create it calls GetUserInfo with the user id and
 * time zone, and onResult fills six text views from the JSON reply, or shows an error toast when
 * state is not 0.
 */
package com.fw.gps.hldw2.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.hldw2.gpshome.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.WebServiceTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo extends Activity implements WebServiceTask.OnResultListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.userinfo);
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // requestId 1 is passed, but onResult does not check it, because this is the only request
        // the screen makes.
        WebServiceTask task = new WebServiceTask(this, 1, (String) UserInfo.this.getResources().getText(R.string.loading), "GetUserInfo");
        HashMap<String,Object> params = new HashMap<String,Object>();
        params.put("UserID", AppConfig.getInstance(this).getUserId());
        params.put("TimeZones", AppConfig.getInstance(this).getTimeZone());
        task.addListener(this);
        task.call(params);
    }

    @Override
    public void onResult(String methodName, int requestId, String result) {
        // A reply that is not JSON, or lacks one of the fields, is only logged. Views set before
        // the failure stay filled, and the rest keep their layout text.
        try {
            JSONObject resultObj = new JSONObject(result);
            int state = resultObj.getInt("state");
            // Only state 0 carries the user fields; any other state gets the generic data-error
            // toast.
            if (state == 0) {
                ((TextView)findViewById(R.id.textView_customername)).setText(resultObj.getString("name"));
                ((TextView)findViewById(R.id.textView_username)).setText(resultObj.getString("loginName"));
                ((TextView)findViewById(R.id.textView_contact)).setText(resultObj.getString("contact"));
                ((TextView)findViewById(R.id.textView_contactphone)).setText(resultObj.getString("phone"));
                ((TextView)findViewById(R.id.textView_email)).setText(resultObj.getString("email"));
                ((TextView)findViewById(R.id.textView_address)).setText(resultObj.getString("address"));
            } else {
                Toast.makeText(this, R.string.getdataerror, 3000).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
