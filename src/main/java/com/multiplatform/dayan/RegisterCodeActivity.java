/*
 * Verifies the SMS code for a mobile number and then logs the user in, or forwards to
 * RegisterActivity when the login request is refused. The expected code arrives as the "code"
 * Intent extra and is compared locally before the "login" request is sent. Resending replaces it
 * with the code returned by "send_code". A 50-second resend cooldown is measured from the
 * "time_to_send" timestamp in the shared "init" preferences, and a main-looper Handler re-posts
 * itself each second to refresh the countdown until it ends. onResume starts that loop, onPause
 * removes it, and both tasks share postRequest.
 */
package com.multiplatform.dayan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.multiplatform.enums.UserState;
import com.multiplatform.helper.Constant;
import com.multiplatform.helper.MultiplatformHelper;
import com.multiplatform.helper.NewAsyncTask;
import com.multiplatform.helper.Parser;
import com.multiplatform.model.UserObject;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterCodeActivity extends AppCompatActivity {
    Context ctx;
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    Handler time_handler;
    String webservice = "";
    /**
     * Cooldown in seconds; can_send_sms compares whole elapsed seconds against it.
     */
    int max_sec_to_wait = 50;
    EditText code_et;
    /**
     * Null if the extra is missing; the next button then throws and reports a wrong code.
     */
    String current_code = "";
    /**
     * True while a login request is in flight; the next button ignores taps while it is set.
     */
    boolean refreshing = false;
    UserObject current_user = new UserObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_code_layout);
        ctx = this;
        sp = getSharedPreferences("init", MODE_PRIVATE);
        spe = sp.edit();
        webservice = Constant.get_webservice();

        code_et = findViewById(R.id.code_et);
        current_code = getIntent().getStringExtra("code");
        findViewById(R.id.next_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Exact comparison after trimming the input, so "1234 " matches an expected
                    // "1234".
                    if (current_code.equals(code_et.getText().toString().trim())) {
                        if(!refreshing) new asynctask_login().execute();
                    } else {
                        show_msg(ctx.getString(R.string.code_error), "red");
                    }
                } catch (Exception e) {
                    show_msg(ctx.getString(R.string.code_error), "red");
                }
            }
        });
        findViewById(R.id.retry_sms_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (can_send_sms()) new asynctask_send_sms().execute();
            }
        });

        // Each tick refreshes the retry button and, while the cooldown remains, schedules the next
        // tick one second later. Once can_send_sms turns true the loop stops posting.
        time_handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                super.handleMessage(inputMessage);
                set_retry_btn(can_send_sms());
                if (!can_send_sms())
                    time_handler.sendEmptyMessageDelayed(0, 1000);
            }
        };
    }

    /**
     * In the waiting branch the remaining time is shown. If time_to_send was saved 12.7 s ago,
     * seconds is 12 and the label shows 38. The arithmetic mirrors can_send_sms and has to stay
     * consistent with it.
     */
    public void set_retry_btn(boolean can_send_sms) {
        if (can_send_sms) {
            findViewById(R.id.retry_sms_btn).setBackgroundResource(R.drawable.btn_background_red);
            ((TextView) (findViewById(R.id.time_tv))).setText("");
        } else {
            final long millis = sp.getLong("time_to_send", 0);
            long diffInMillisec = (System.currentTimeMillis() - millis);
            long seconds = (diffInMillisec / 1000);
            int timeleft = (int) (max_sec_to_wait - seconds);
            findViewById(R.id.retry_sms_btn).setBackgroundResource(R.drawable.btn_background_gray_diactive);
            ((TextView) (findViewById(R.id.time_tv))).setText(getString(R.string.time_to_send_sms).replace("***", timeleft + ""));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before any resend the stored time is 0, so the elapsed time is huge and retry is enabled
        // at once.
        if (can_send_sms()) {
            set_retry_btn(true);
        } else {
            set_retry_btn(false);
            // The tick loop starts only while still waiting.
            time_handler.sendEmptyMessageDelayed(0, 1000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (time_handler != null) {
            // Passing null removes every pending tick, so the countdown stops while the screen is
            // hidden.
            time_handler.removeCallbacksAndMessages(null);
        }
    }

    public boolean can_send_sms() {
        final long millis = sp.getLong("time_to_send", 0);
        long diffInMillisec = (System.currentTimeMillis() - millis);
        long seconds = (diffInMillisec / 1000);
        // Strictly greater: 50.9 s gives 50 whole seconds and returns false; 51.0 s gives 51 and
        // returns true.
        if (seconds > max_sec_to_wait) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same encrypted "param" form post as registration. The mobile number is sent under two keys.
     * The code is current_code, so after a resend the new code is sent.
     */
    public String postRequest(String postUrl) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        JSONObject param = new JSONObject();
        try {
            param.put("mobile", getIntent().getStringExtra("mobile"));
            param.put("user_mobile", getIntent().getStringExtra("mobile"));
            param.put("code", current_code);
        } catch (Exception e) {
        }
        formBuilder.add("param", MultiplatformHelper.encrypt_string(param.toString()));
        RequestBody formBody = formBuilder.build();
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(webservice + postUrl)
                    .post(formBody)
                    .build();

            Response response = client.newCall(request).execute();
            // The HTTP status is not checked; any body text is returned.
            return response.body().string();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * error follows the same scheme as the other tasks: 0 success, 1 no or blank response, 2
     * refused, 3 malformed JSON.
     */
    public class asynctask_send_sms extends NewAsyncTask<Boolean, Boolean, Boolean> {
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
                    // Replaces the expected code, so later comparisons on the next button use the
                    // resent one.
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
                findViewById(R.id.loading_retry_sms).setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPostExecute(Boolean booleans) {
            findViewById(R.id.loading_retry_sms).setVisibility(View.GONE);
            if (error == 1) show_msg(ctx.getString(R.string.connection_error), "red");
            else if (error == 3) show_msg(ctx.getString(R.string.programm_error), "red");
            else if (error == 2) show_msg(ctx.getString(R.string.register_errro), "red");
            else if (error == 0) {
                // The timestamp is saved only after a successful resend, so a failed attempt does
                // not start a new cooldown.
                spe.putLong("time_to_send", System.currentTimeMillis()).commit();
                show_toast(ctx.getString(R.string.sms_will_be_send), "green");
                // With the time just saved, the waiting branch normally runs. It removes any
                // pending tick before posting one so that two loops never run together.
                if (can_send_sms()) {
                    set_retry_btn(true);
                } else {
                    set_retry_btn(false);
                    time_handler.removeCallbacksAndMessages(null);
                    time_handler.sendEmptyMessageDelayed(0, 1000);
                }
            }
        }
    }

    /**
     * error values set here: 1 no or blank response, 2 refused (opens registration), 3 malformed
     * JSON or empty user id, 9 user state not Active, 0 success.
     */
    public class asynctask_login extends NewAsyncTask<Boolean, Boolean, Boolean> {
        int error = 0;

        @Override
        protected Boolean doInBackground(Boolean... booleans) {
            String feedback = postRequest("login");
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
                    try {
                        current_user = new UserObject(object.getJSONObject("user"));
                    } catch (Exception e) {
                        // An unparsable user falls back to a fresh UserObject, which then goes
                        // through the id check below.
                        current_user = new UserObject();
                    }
                    if(current_user.id.equals("")){
                        // clear() wipes every key in "init", including time_to_send and login, not
                        // only the session.
                        spe.clear().commit();
                        error = 3;
                        return false;
                    }else{
                        // Any state other than Active's string value is reported as banned.
                        if(!current_user.state.equals(UserState.Active.getValueStr())){
                            spe.clear().commit();
                            error = 9;
                            return false;
                        }
                        UserObject.set_current_user(ctx, current_user);
                        spe.putBoolean("login",true).commit();
                        return true;
                    }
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
                // Set before the request and cleared in onPostExecute, which blocks repeated
                // logins from the next button.
                refreshing = true;
                findViewById(R.id.register_loading).setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPostExecute(Boolean booleans) {
            refreshing = false;
            findViewById(R.id.register_loading).setVisibility(View.GONE);
            if (error == 1) show_msg(ctx.getString(R.string.connection_error), "red");
            else if (error == 3) show_msg(ctx.getString(R.string.programm_error), "red");
            else if (error == 2){
                // Passes the mobile number on so RegisterActivity shows it locked; finish removes
                // this screen from the back stack.
                Intent intent = new Intent(ctx, RegisterActivity.class);
                intent.putExtra("mobile", getIntent().getStringExtra("mobile"));
                startActivity(intent);
                finish();
            }
            else if (error == 9) show_msg(ctx.getString(R.string.user_banned), "red");
            else if (error == 6) show_msg(ctx.getString(R.string.not_active_on_device), "red");
            else if (error == 7) show_msg(ctx.getString(R.string.programm_error), "red");
            else if (error == 0 || error == 4) {
                // Success clears the task with finishAffinity and restarts from SplashActivity, as
                // registration does.
                show_toast(ctx.getString(R.string.login_successfull), "green");
                Intent intent = new Intent(ctx, SplashActivity.class);
                startActivity(intent);
                ((Activity) ctx).finishAffinity();
            }
        }
    }

    public void show_toast(String msg, String type) {
        MultiplatformHelper.show_toast(msg, type, ctx);
    }

    public void show_msg(String msg, String type) {
        MultiplatformHelper.show_msg(msg, type, ctx, findViewById(R.id.main_container));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // This activity does not override onBackPressed, so the toolbar home button simply
            // leaves the screen.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
