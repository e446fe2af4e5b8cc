/*
 * Collects a mobile number and asks the server to send a verification code. The next button
 * rejects a blank field and ignores taps while a request runs; otherwise it stores the trimmed
 * number in mobile and starts asynctask_send_sms, which posts the encrypted number to send_code.
 * On success it saves the send time, shows a green toast and opens RegisterCodeActivity with the
 * number and the code from the reply; every failure shows a red message over the main container.
 */
package com.multiplatform.dayan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.multiplatform.helper.Constant;
import com.multiplatform.helper.MultiplatformHelper;
import com.multiplatform.helper.NewAsyncTask;
import com.multiplatform.helper.Parser;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

// Mobile number entry: sends the SMS code and opens RegisterCodeActivity
public class RegisterSmsActivity extends AppCompatActivity {
    Context ctx;
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    String webservice = "";
    EditText mobile_et;
    /**
     * postRequest reads this field, not the text box, so the click handler sets it before the task
     * starts.
     */
    String mobile = "";
    /**
     * Written from the reply's "code" on the background thread and read in onPostExecute.
     */
    String current_code = "";
    /**
     * Set in onPreExecute and cleared in onPostExecute; the click handler checks it to drop
     * repeated taps.
     */
    boolean refreshing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_sms_layout);
        ctx = this;
        sp = getSharedPreferences("init", MODE_PRIVATE);
        spe = sp.edit();
        webservice = Constant.get_webservice();

        mobile_et = findViewById(R.id.mobile_et);
        findViewById(R.id.next_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimming first means a field of only spaces, such as "   ", has length 0 and
                // shows error_mobile.
                if (mobile_et.getText().toString().trim().length() == 0) {
                    show_msg(ctx.getString(R.string.error_mobile), "red");
                } else if (!refreshing) {
                    mobile = mobile_et.getText().toString().trim();
                    new asynctask_send_sms().execute();
                }
            }
        });
    }

    public String postRequest(String postUrl) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        JSONObject param = new JSONObject();
        try {
            param.put("mobile", mobile);
            // The same number is sent under both keys, mobile and user_mobile.
            param.put("user_mobile", mobile);
        } catch (Exception e) {
        }
        // The JSON is encrypted with MultiplatformHelper and sent as the single form field
        // "param".
        formBuilder.add("param", MultiplatformHelper.encrypt_string(param.toString()));
        RequestBody formBody = formBuilder.build();
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(webservice + postUrl)
                    .post(formBody)
                    .build();

            // The call blocks until the reply arrives, so this method is only used from
            // doInBackground.
            Response response = client.newCall(request).execute();
            return response.body().string();
        } catch (Exception e) {
        }
        // Reached when any step above throws; the task reads null as a connection error.
        return null;
    }

    public class asynctask_send_sms extends NewAsyncTask<Boolean, Boolean, Boolean> {
        /**
         * 0 for success, 1 for no response or an empty JSON part, 2 when result is not "true", and
         * 3 when the JSON cannot be parsed or a field is missing.
         */
        int error = 0;

        @Override
        protected Boolean doInBackground(Boolean... booleans) {
            String feedback = postRequest("send_code");
            if (feedback == null) {
                error = 1;
                return false;
            }
            String result = Parser.get_json(feedback);
            if (result == null || result.trim().equals("")) {
                error = 1;
                return false;
            }
            try {
                JSONObject object = new JSONObject(result);
                if (object.getString("result").trim().equals("true")) {
                    // A reply with result "true" but no "code" throws here and ends as error 3,
                    // not success.
                    current_code = object.getString("code");
                    error = 0;
                    return true;
                } else {
                    error = 2;
                    return false;
                }
            } catch (JSONException e) {
                error = 3;
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // The flag is set before the view lookup, so taps are still blocked even if
                // showing the spinner fails.
                refreshing = true;
                findViewById(R.id.register_loading).setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPostExecute(Boolean booleans) {
            refreshing = false;
            findViewById(R.id.register_loading).setVisibility(View.GONE);
            // Each error code has its own message: 1 connection_error, 3 programm_error, 2
            // register_errro.
            if (error == 1) show_msg(ctx.getString(R.string.connection_error), "red");
            else if (error == 3) show_msg(ctx.getString(R.string.programm_error), "red");
            else if (error == 2) show_msg(ctx.getString(R.string.register_errro), "red");
            else if (error == 0) {
                // commit writes the send time in milliseconds before the next screen starts.
                spe.putLong("time_to_send", System.currentTimeMillis()).commit();
                MultiplatformHelper.show_toast(ctx.getString(R.string.sms_will_be_send), "green", ctx);
                Intent intent = new Intent(ctx, RegisterCodeActivity.class);
                intent.putExtra("mobile", mobile);
                // Passes on the code received from the server together with the number.
                intent.putExtra("code", current_code);
                startActivity(intent);
            }
        }
    }

    public void show_msg(String msg, String type) {
        // The message is drawn against main_container, using the color name given.
        MultiplatformHelper.show_msg(msg, type, ctx, findViewById(R.id.main_container));
    }
}
