/*
 * Shows a preview of an image file whose path arrives in the "image_path" extra and uploads it
 * with a typed title to the "add_story" endpoint. onCreate decodes and displays the file and wires
 * two tappable views to start asynctask_add, and the refreshing flag stops a second upload while
 * one runs. The task's background step calls postRequestMultipart, parses the reply through
 * Parser.get_json and turns the outcome into an error code. onPostExecute maps that code to a
 * message, or, on success, returns RESULT_OK to the caller and closes the screen.
 */
package com.multiplatform.dayan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.multiplatform.helper.Constant;
import com.multiplatform.helper.MultiplatformHelper;
import com.multiplatform.helper.NewAsyncTask;
import com.multiplatform.helper.Parser;
import com.multiplatform.model.ProfileImageObject;
import com.multiplatform.model.UserObject;

import java.io.File;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AddStoryActivity extends AppCompatActivity {

    Context ctx;
    ImageView image_iv;
    EditText title_et;

    /**
     * Set from the intent extra in onCreate; the same file is both previewed here and sent as the
     * upload part.
     */
    String image_path = "";

    /**
     * Base URL; the endpoint name is appended directly, as in webservice + "add_story".
     */
    String webservice = "";

    SharedPreferences sp;
    SharedPreferences.Editor spe;
    UserObject current_user = new UserObject();
    /**
     * True from onPreExecute until onPostExecute; both click listeners check it, so taps during an
     * upload start nothing.
     */
    boolean refreshing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_story_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        ctx = this;
        sp = getSharedPreferences("init", MODE_PRIVATE);
        spe = sp.edit();

        webservice = Constant.get_webservice();
        current_user = UserObject.get_current_user(ctx);

        title_et = findViewById(R.id.title_et);

        image_iv = findViewById(R.id.image_iv);
        image_path = getIntent().getStringExtra("image_path");
        // BitmapFactory.decodeFile returns null when the file can't be decoded, which leaves the
        // preview empty while the upload still uses the path.
        Bitmap bitmap = BitmapFactory.decodeFile(image_path);
        image_iv.setImageBitmap(bitmap);

        // add_btn and add_tv start the same upload under the same guard.
        findViewById(R.id.add_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!refreshing) {
                    new asynctask_add().execute();
                }
            }
        });
        findViewById(R.id.add_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!refreshing) {
                    new asynctask_add().execute();
                }
            }
        });
    }

    /**
     * error ends as 0 for success, 1 for no response or an empty JSON string, 2 when "result" is
     * not "true", and 3 for JSON that fails to parse or lacks "result".
     */
    public class asynctask_add extends NewAsyncTask<Boolean, Boolean, Boolean> {

        int error = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set before the background step begins, so the click guard already blocks repeat
            // taps.
            refreshing = true;

            // Any exception from these view lookups is swallowed, so the upload still proceeds.
            try {
                findViewById(R.id.loading_add).setVisibility(View.VISIBLE);
                findViewById(R.id.add_btn).setVisibility(View.GONE);
            } catch (Exception ex) {}
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // A one-element list with the file flagged is_file; postRequestMultipart sends it as
            // part "image_1" with the file name "image1.jpg".
            LinkedList<ProfileImageObject> images = new LinkedList<>();

            ProfileImageObject profile = new ProfileImageObject();
            profile.image_file = new File(image_path);
            profile.is_file = true;
            images.add(profile);

            String response = postRequestMultipart("add_story", images);
            if (response == null) {
                error = 1;
                return false;
            }

            String json = Parser.get_json(response);
            if (json == null || json.trim().equals("")) {
                error = 1;
                return false;
            }

            try {
                JSONObject contents = new JSONObject(json);
                boolean result = contents.getString("result").trim().equals("true");
                if (result) {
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
        protected void onPostExecute(Boolean result) {

            // Cleared first so the user can retry after any error message.
            refreshing = false;

            findViewById(R.id.loading_add).setVisibility(View.GONE);
            findViewById(R.id.add_btn).setVisibility(View.VISIBLE);

            if (error == 1) {
                // Codes 2 and 3 both end in the same programm_error message; only code 1 names a
                // connection problem.
                show_msg(ctx.getString(R.string.connection_error), "red");
            } else if (error == 3) {
                show_msg(ctx.getString(R.string.programm_error), "red");
            } else if (error == 2) {
                show_msg(ctx.getString(R.string.programm_error), "red");
            } else if (error == 0) {
                show_toast(ctx.getString(R.string.add_story_successful), "green");
                // The empty intent with RESULT_OK tells the launching screen that a story was
                // added.
                Intent in = new Intent();
                setResult(RESULT_OK, in);
                finish();
            }
        }
    }

    /**
     * Builds a multipart form with one file part per entry flagged is_file plus a "param" part
     * holding the encrypted JSON of user_id and the current title text. Returns the response body
     * whatever the HTTP status, or null on any exception.
     */
    public String postRequestMultipart(String func, LinkedList<ProfileImageObject> images) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);

        String param = "";
        JSONObject obj = new JSONObject();
        // Exceptions from put are ignored, so param may then lack one or both keys.
        try {
            obj.put("user_id", current_user.id);
            obj.put("title", title_et.getText().toString());
        } catch (Exception ex) {

        }
        param = obj.toString();

        final MediaType MEDIA_TYPE = MediaType.parse("image/*");
        // Part numbers follow list position from 1, and entries that aren't files are skipped but
        // still use up a number: for a list of [non-file, file], the file is sent as "image_2".
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i).is_file) {
                builder.addFormDataPart("image_" + (i + 1), "image" + (i + 1) + ".jpg", RequestBody.create(MEDIA_TYPE, images.get(i).image_file));
            }
        }
        builder.addFormDataPart("param", MultiplatformHelper.encrypt_string(param));

        RequestBody requestBody = builder.build();


        String result = null;
        try {
            // 55-second connect, write and read timeouts allow time for large image uploads.
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(55, TimeUnit.SECONDS)
                    .writeTimeout(55, TimeUnit.SECONDS)
                    .readTimeout(55, TimeUnit.SECONDS)
                    .build();

            Request request = new Request.Builder()
                    .url(webservice + func)
                    .post(requestBody)
                    .build();

            Response response = client.newCall(request).execute();
            // The body is read without checking the status code; an error page simply fails the
            // JSON checks in the task.
            result = response.body().string();
        } catch (Exception e) {
            return null;
        }

        return result;
    }

    public void show_toast(String msg, String type) {
        MultiplatformHelper.show_toast(msg, type, ctx);
    }

    public void show_msg(String msg, String type) {
        MultiplatformHelper.show_msg(msg, type, ctx, findViewById(R.id.main_container));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
