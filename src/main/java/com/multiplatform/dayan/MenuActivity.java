/*
 * Shows the signed-in user's notifications in a pull-to-refresh list, with a button that shares
 * the app's share text and market URL. onCreate wires the views and starts asynctask_getdate,
 * which empties the list, posts the encrypted user id to get_notifications off the UI thread,
 * parses the reply into a temporary list and, back on the UI thread, copies it into mlist or shows
 * an error message. The refreshing flag, set in onPreExecute and cleared in onPostExecute, stops a
 * swipe from starting a second load while one is running.
 */
package com.multiplatform.dayan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.multiplatform.adapter.NotificationAdapter;
import com.multiplatform.helper.Constant;
import com.multiplatform.helper.MultiplatformHelper;
import com.multiplatform.helper.NewAsyncTask;
import com.multiplatform.helper.Parser;
import com.multiplatform.helper.ShareHelper;
import com.multiplatform.model.NotificationObject;
import com.multiplatform.model.SettingAppObject;
import com.multiplatform.model.UserObject;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.LinkedList;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Menu: the user's notifications and a share-app entry
public class MenuActivity extends AppCompatActivity {
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    Context ctx;
    TextView error_msg;
    ListView listview;
    NotificationAdapter adapter;
    /**
     * Shared with the adapter, so every change here must be followed by notifyDataSetChanged
     * before the list view shows it.
     */
    LinkedList<NotificationObject> mlist;

    SwipyRefreshLayout refresh_layout;
    /**
     * Base URL that postRequest prefixes to each endpoint name.
     */
    String webservice = "";
    /**
     * True only between a load's onPreExecute and onPostExecute.
     */
    boolean refreshing = false;

    /**
     * Replaced in onCreate by the stored user; its id is the only parameter sent to the server.
     */
    UserObject current_user = new UserObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_layout);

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

        error_msg = findViewById(R.id.error_msg);
        listview = findViewById(R.id.listview);
        refresh_layout = findViewById(R.id.swipyrefreshlayout);
        mlist = new LinkedList<>();
        error_msg.setVisibility(View.GONE);

        adapter = new NotificationAdapter(mlist, this);
        listview.setAdapter(adapter);

        findViewById(R.id.share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingAppObject setting = SettingAppObject.get_current_setting(ctx);
                // Share text and market URL become one text separated by a newline.
                ShareHelper.share_text(ctx, setting.share_str + "\n" + setting.market_url);
            }
        });

        refresh_layout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // Swipes during a load are ignored, and only a pull from the top starts a reload.
                if (refreshing) return;
                if (direction == SwipyRefreshLayoutDirection.TOP) {
                    new asynctask_getdate().execute();
                }
            }
        });

        new asynctask_getdate().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds {"user_id": id}, encrypts its text with MultiplatformHelper and sends it as the
     * single form field "param" in a POST to webservice plus url. The OkHttp call is synchronous,
     * so this must run off the UI thread, as doInBackground does. Any exception, such as no
     * network, makes it return null, which callers treat as a connection error.
     */
    public String postRequest(String url) {
        FormBody.Builder form = new FormBody.Builder();
        JSONObject param = new JSONObject();
        // If put fails, an empty JSON object is sent instead.
        try {param.put("user_id", current_user.id);} catch (Exception e) {}
        form.add("param", MultiplatformHelper.encrypt_string(param.toString()));
        RequestBody formBody = form.build();
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(webservice + url).post(formBody).build();
            Response response = client.newCall(request).execute();
            return response.body().string();
        } catch (Exception e) {return null;}
    }

    public void show_msg(String msg) {
        error_msg.setVisibility(View.VISIBLE);
        error_msg.setText(msg);
    }
    public void show_loading() {
        error_msg.setVisibility(View.GONE);
        // Posting through the view's queue, rather than calling at once, lets the spinner show
        // even when called before the layout has been laid out.
        refresh_layout.post(new Runnable() {
            @Override
            public void run() {
                refresh_layout.setRefreshing(true);
            }
        });
    }
    public void dismiss_loading() {
        refresh_layout.setRefreshing(false);
        // Clears at once and again through the queue, so the clear also lands after any
        // show_loading runnable still waiting there.
        refresh_layout.post(new Runnable() {
            @Override
            public void run() {
                refresh_layout.setRefreshing(false);
            }
        });
    }

    /**
     * error ends as 0 on success, 1 for no response or an empty JSON part, 2 when result is not
     * "true", and 3 when the JSON cannot be parsed or lacks a field.
     */
    public class asynctask_getdate extends NewAsyncTask<Boolean, Boolean, Boolean> {
        int error = 0;
        LinkedList<NotificationObject> temp_list;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            refreshing = true;
            // Old rows are removed at the start, so a failed load leaves the list empty with only
            // the message showing.
            mlist.clear();
            adapter.notifyDataSetChanged();
            show_loading();
        }
        @Override
        protected Boolean doInBackground(Boolean... booleans) {
            // Filled only on the background thread; mlist itself is touched only on the UI thread
            // in onPostExecute.
            temp_list = new LinkedList<>();
            String data = postRequest("get_notifications");
            if (data == null) {error = 1; return false;}
            String json = Parser.get_json(data);
            if (json == null || json.trim().equals("")) {error = 1; return false;}
            try {
                JSONObject json_object = new JSONObject(json);
                if (json_object.getString("result").trim().equals("true")) {
                    JSONArray ar = json_object.getJSONArray("list");
                    // Builds one NotificationObject per array element; a missing "list" throws
                    // JSONException and ends as error 3.
                    for (int i = 0; i < ar.length(); i++) temp_list.add(new NotificationObject(ar.getJSONObject(i)));
                    error = 0;
                    return true;
                } else {error = 2; return false;}
            } catch (JSONException e) {error = 3; return false;}
        }
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            refreshing = false;
            dismiss_loading();
            // Example: a reply with result "false" gives error 2 and shows programm_error; a null
            // body gives error 1 and shows connection_error.
            if (error == 1) show_msg(getString(R.string.connection_error));
            else if (error == 2 || error == 3) show_msg(getString(R.string.programm_error));
            else if (error == 0) {
                mlist.addAll(temp_list);
                // A successful reply with an empty list shows the no-notification message instead
                // of a blank screen.
                if (mlist.size() == 0) show_msg(getString(R.string.menu_no_notification));
            }
            adapter.notifyDataSetChanged();
        }
    }
}
