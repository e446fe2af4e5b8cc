/*
 * Lets the user write a report about the product whose id comes in the "product_id" extra and
 * submit it. The send button rejects blank text, ignores taps while a submission runs, and starts
 * asynctask_add_report, whose background step posts the encrypted user id, product id and trimmed
 * text to add_report. A reply with result "true" shows a success toast and closes the screen;
 * other outcomes show a red message and keep the text so the user can try again.
 */
package com.multiplatform.dayan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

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

// Report of a product (extra "product_id") sent to add_report
public class ReportActivity extends AppCompatActivity {
    Context ctx;
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    String webservice = "";
    EditText content_et;
    /**
     * True while a submission runs; checked by the send button.
     */
    boolean refreshing = false;
    /**
     * Replaced in onCreate by the stored user; its id is sent with each report.
     */
    UserObject current_user = new UserObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_layout);
        ctx = this;
        sp = getSharedPreferences("init", MODE_PRIVATE);
        spe = sp.edit();
        webservice = Constant.get_webservice();
        current_user = UserObject.get_current_user(ctx);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow is handled in onOptionsItemSelected, which treats it as back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        content_et = findViewById(R.id.content_et);
        findViewById(R.id.send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Text of only spaces counts as empty and shows report_error_content.
                if (content_et.getText().toString().trim().length() == 0) {
                    show_msg(ctx.getString(R.string.report_error_content), "red");
                } else if (!refreshing) {
                    new asynctask_add_report().execute();
                }
            }
        });
    }

    /**
     * Builds the JSON from the user id, the intent's product id and the trimmed box text, encrypts
     * it and posts it as form field "param" to webservice plus postUrl. The call is synchronous,
     * so it runs from doInBackground; any exception makes it return null.
     */
    public String postRequest(String postUrl) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", current_user.id);
            param.put("product_id", getIntent().getStringExtra("product_id"));
            // The box text is read when the request is built, so the posted text is whatever the
            // box holds at that moment.
            param.put("content", content_et.getText().toString().trim());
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
            return response.body().string();
        } catch (Exception e) {
        }
        return null;
    }

    public class asynctask_add_report extends NewAsyncTask<Boolean, Boolean, Boolean> {
        /**
         * 0 for success, 1 for no response or an empty JSON part, 2 when result is not "true", and
         * 3 for unparsable JSON.
         */
        int error = 0;

        @Override
        protected Boolean doInBackground(Boolean... booleans) {
            String feedback = postRequest("add_report");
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
                // Only the trimmed string "true" counts as success; any other value ends as error
                // 2.
                if (object.getString("result").trim().equals("true")) {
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
                refreshing = true;
                // The flag is set before the view lookup, so a failed spinner lookup still blocks
                // duplicate sends.
                findViewById(R.id.report_loading).setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPostExecute(Boolean booleans) {
            refreshing = false;
            findViewById(R.id.report_loading).setVisibility(View.GONE);
            // Unlike the registration screen, a rejected report and a bad reply (2 and 3) show the
            // same programm_error text.
            if (error == 1) show_msg(ctx.getString(R.string.connection_error), "red");
            else if (error == 2 || error == 3) show_msg(ctx.getString(R.string.programm_error), "red");
            else if (error == 0) {
                // A toast is used here because finish runs next and removes the layout that
                // show_msg would draw into.
                show_toast(ctx.getString(R.string.report_successful), "green");
                finish();
            }
        }
    }

    /**
     * Toast through MultiplatformHelper, in the given color.
     */
    public void show_toast(String msg, String type) {
        MultiplatformHelper.show_toast(msg, type, ctx);
    }

    public void show_msg(String msg, String type) {
        // The message is drawn against main_container.
        MultiplatformHelper.show_msg(msg, type, ctx, findViewById(R.id.main_container));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
