/*
 * Toolbar screen that hosts a StoryFragment, handing it the intent's "index" int (0 when absent)
 * and "data" string. It also exposes public helpers: close_activity, a blocking POST to the web
 * service that sends the current user's encrypted id, and a toast wrapper.
 */
package com.multiplatform.dayan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.multiplatform.fragment.StoryFragment;
import com.multiplatform.helper.Constant;
import com.multiplatform.helper.MultiplatformHelper;
import com.multiplatform.model.UserObject;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class StoryActivity extends AppCompatActivity {

    SharedPreferences sp;
    SharedPreferences.Editor spe;
    String webservice="";
    Context ctx;
    boolean refreshing = false;
    UserObject current_user=new UserObject();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.story_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        ctx=this;
        sp = getSharedPreferences("init", MODE_PRIVATE);
        spe = sp.edit();
        webservice= Constant.get_webservice();
        // Read here so postRequest has the id to send.
        current_user = UserObject.get_current_user(ctx);
        FragmentTransaction mTransaction = getSupportFragmentManager().beginTransaction();
        int index=getIntent().getIntExtra("index",0);
        String data=getIntent().getStringExtra("data");
        // replace leaves layout_main holding only this fragment; commit applies it asynchronously.
        mTransaction.replace(R.id.layout_main,
                StoryFragment.newInstance(index,data));
        mTransaction.commit();
    }

    public void close_activity() {

        finish();
    }


    /**
     * Same request shape as the splash call but with only user_id in the encrypted "param" field.
     * It blocks until the body is read and returns null on any exception, so callers must be off
     * the main thread and handle null.
     */
    public String postRequest(String links) {
        RequestBody formBody;
        FormBody.Builder builder= new FormBody.Builder();
        JSONObject json=new JSONObject();
        try{
            json.put("user_id",current_user.id);
        }catch (Exception e){

        }
        builder.add("param", MultiplatformHelper.encrypt_string(json.toString()));

        formBody=builder.build();

        try{
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(webservice+links)
                    .post(formBody)
                    .build();

            Response responses = null;

            responses = client.newCall(request).execute();

            String jsonData = responses.body().string();
            return jsonData;
        }catch (Exception e){

        }
        return null;
    }

    /**
     * The mode string is passed straight to the helper, which decides how it is shown.
     */
    public void show_toast(String msg, String mode) {
        MultiplatformHelper.show_toast(msg, mode, ctx);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        switch (item.getItemId()){

            // The toolbar's up arrow behaves like the back key; the super result is still returned
            // for every item.
            case android.R.id.home:
                onBackPressed();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

}
