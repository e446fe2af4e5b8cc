/*
 * Shows the brands from get_brand in a searchable grid, lets the user tick them and, when select
 * is pressed, returns the ticked brands as Gson JSON in "items" with RESULT_OK. The caller's
 * earlier selection arrives as JSON in "items"; after each load the brands with matching ids are
 * marked is_selected. Each tap toggles is_selected on a brand in mlist, after clearing every flag
 * when single_select is set, and rebuilds selected_mlist from mlist. The search box filters
 * through the adapter, whose mList and original_mList are both reset to mlist around each load.
 */
package com.multiplatform.dayan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.multiplatform.adapter.SelectBrandAdapter;
import com.multiplatform.helper.Constant;
import com.multiplatform.helper.MultiplatformHelper;
import com.multiplatform.helper.NewAsyncTask;
import com.multiplatform.helper.Parser;
import com.multiplatform.model.BrandObject;
import com.multiplatform.model.UserObject;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.lang.reflect.Type;
import java.util.LinkedList;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Brand picker: in "items" (selected brands) and "single_select", out RESULT_OK with "items"
public class SelectBrandActivity extends AppCompatActivity {
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    Context ctx;
    TextView error_msg;
    GridView gridview;
    SelectBrandAdapter adapter;
    /**
     * Every loaded brand; the is_selected flags on these objects decide what a tap leaves
     * selected.
     */
    LinkedList<BrandObject> mlist;
    /**
     * Holds the parsed incoming selection until the first tap, then is rebuilt from mlist's flags
     * on each tap.
     */
    LinkedList<BrandObject> selected_mlist;

    SwipyRefreshLayout refresh_layout;
    /**
     * From the "single_select" extra; when true, a tap clears every other flag first.
     */
    boolean single_select = false;
    String webservice = "";
    boolean refreshing = false;

    UserObject current_user = new UserObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_brand_layout);

        ctx = this;
        sp = getSharedPreferences("init", Context.MODE_PRIVATE);
        spe = sp.edit();
        webservice = Constant.get_webservice();
        current_user = UserObject.get_current_user(ctx);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        single_select = getIntent().getBooleanExtra("single_select", false);

        error_msg = findViewById(R.id.error_msg);
        gridview = findViewById(R.id.gridview);
        refresh_layout = findViewById(R.id.swipyrefreshlayout);
        mlist = new LinkedList<>();
        selected_mlist = new LinkedList<>();
        error_msg.setVisibility(View.GONE);

        // A missing extra makes Gson return null and malformed JSON throws; both leave an empty
        // selection.
        try {
            Type type = new TypeToken<LinkedList<BrandObject>>() {}.getType();
            selected_mlist = new Gson().fromJson(getIntent().getStringExtra("items"), type);
            if (selected_mlist == null) selected_mlist = new LinkedList<>();
        } catch (Exception e) {
            selected_mlist = new LinkedList<>();
        }

        // The adapter is given mlist, and a load later points its mList and original_mList at that
        // same list.
        adapter = new SelectBrandAdapter(mlist, this);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                on_row_clicked(i);
            }
        });

        ((EditText) findViewById(R.id.search_et)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Filtering narrows the adapter's shown list, so grid positions from then on refer
                // to the filtered rows.
                adapter.getFilter().filter(charSequence);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });

        findViewById(R.id.select_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                Type type = new TypeToken<LinkedList<BrandObject>>() {}.getType();
                // Written with the same list type used to read "items", so the caller can parse
                // the result the same way.
                intent.putExtra("items", new Gson().toJson(selected_mlist, type));
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        refresh_layout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // Swipes during a load are ignored, and only a pull from the top reloads.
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
     * index is a position in the grid as shown, which may be filtered, so it is translated before
     * mlist is touched.
     */
    public void on_row_clicked(int index) {
        // Example in single mode: brand 7 is ticked and brand 7 is tapped; all flags go false,
        // then brand 7 toggles back to true, so a single selection can move to another brand but
        // cannot be cleared by tapping it again.
        if (single_select) for (int i = 0; i < mlist.size(); i++) mlist.get(i).is_selected = false;
        // The brand at the shown position is taken from adapter.mList and passed to
        // get_real_index; the result is used as an index into mlist.
        index = adapter.get_real_index(adapter.mList.get(index));
        mlist.get(index).is_selected = !mlist.get(index).is_selected;
        adapter.notifyDataSetChanged();
        selected_item_changed();
    }

    /**
     * The rebuilt list follows mlist's order, not the order of the taps.
     */
    public void selected_item_changed() {
        selected_mlist.clear();
        for (int i = 0; i < mlist.size(); i++)
            if (mlist.get(i).is_selected) selected_mlist.add(mlist.get(i));
    }

    /**
     * Posts {"user_id": id}, encrypted, as form field "param" to webservice plus url; synchronous,
     * so it is only called from doInBackground, and it returns null on any exception.
     */
    public String postRequest(String url) {
        FormBody.Builder form = new FormBody.Builder();
        JSONObject parm = new JSONObject();
        try {parm.put("user_id", current_user.id);} catch (Exception e) {}
        form.add("param", MultiplatformHelper.encrypt_string(parm.toString()));
        RequestBody formBody = form.build();
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(webservice + url).post(formBody).build();
            Response response = client.newCall(request).execute();
            return response.body().string();
        } catch (Exception e) {return null;}
    }

    /**
     * Shows the text in the error_msg view itself.
     */
    public void show_msg(String msg) {
        error_msg.setVisibility(View.VISIBLE);
        error_msg.setText(msg);
    }
    /**
     * Shows a colored message through MultiplatformHelper, anchored to error_msg.
     */
    public void show_msg(String msg, String color) {
        error_msg.setText(msg);
        MultiplatformHelper.show_msg(msg, color, ctx, error_msg);
    }
    public void show_loading() {
        error_msg.setVisibility(View.GONE);
        // Posted so the spinner shows even before the layout has been laid out.
        refresh_layout.post(new Runnable() {
            @Override
            public void run() {
                refresh_layout.setRefreshing(true);
            }
        });
    }
    public void dismiss_loading() {
        // Clears at once and again through the queue, so the clear also lands after any
        // show_loading runnable still waiting.
        refresh_layout.setRefreshing(false);
        refresh_layout.post(new Runnable() {
            @Override
            public void run() {
                refresh_layout.setRefreshing(false);
            }
        });
    }

    /**
     * 0 for success; 1 for no response or an empty JSON part; 2 when result is not "true" or the
     * list is missing or empty; 3 for unparsable JSON.
     */
    public class asynctask_getdate extends NewAsyncTask<Boolean, Boolean, Boolean> {
        int error = 0;
        LinkedList<BrandObject> temp_list;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            refreshing = true;
            mlist.clear();
            // Both adapter lists are pointed at the emptied mlist, so rows from a previous load or
            // filter disappear during the load.
            adapter.mList = mlist;
            adapter.original_mList = mlist;
            adapter.notifyDataSetChanged();
            show_loading();
        }
        @Override
        protected Boolean doInBackground(Boolean... booleans) {
            temp_list = new LinkedList<>();
            String data = postRequest("get_brand");
            if (data == null) {error = 1; return false;}
            String json = Parser.get_json(data);
            if (json == null || json.trim().equals("")) {error = 1; return false;}
            try {
                JSONObject json_object = new JSONObject(json);
                if (json_object.getString("result").trim().equals("true")) {
                    JSONArray ar = null;
                    // A missing "list" counts as no brands (error 2) rather than as a bad reply.
                    try {ar = json_object.getJSONArray("list");} catch (Exception e) {error = 2; return false;}
                    if (ar == null || ar.length() == 0) {error = 2; return false;}
                    try {
                        // Exceptions while converting are ignored, so whatever brands were added
                        // before a failure still count as a successful load.
                        Parser.get_brand_array(ctx, ar, temp_list);
                    } catch (Exception e) {}
                    error = 0;
                    return true;
                } else {error = 2; return false;}
            } catch (JSONException e) {error = 3; return false;}
        }
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            refreshing = false;
            dismiss_loading();
            if (error == 1) {
                // mlist was emptied in onPreExecute, so this compares against the list as it is
                // after that clear.
                if (mlist.size() == 0) show_msg(getString(R.string.connection_error));
                else show_msg(getString(R.string.connection_error), "red");
            } else if (error == 3) {if (mlist.size() == 0) show_msg(getString(R.string.programm_error));}
            else if (error == 2) show_msg(getString(R.string.no_brand));
            else if (error == 0) {
                mlist.addAll(temp_list);
                // After the loop below, mlist holds the same brand objects the grid shows.
                if (mlist.size() == 0) show_msg(getString(R.string.no_brand));
                // the loaded brands are fresh objects, so the selection passed in is reapplied by id
                for (int i = 0; i < selected_mlist.size(); i++) {
                    for (int j = 0; j < mlist.size(); j++) {
                        // Matching is by id, and a brand is marked once even if the incoming
                        // selection lists it twice.
                        if (selected_mlist.get(i).id.equals(mlist.get(j).id)) {
                            mlist.get(j).is_selected = true;
                        }
                    }
                }
                // The adapter shows the full list again; any text in the search box is only
                // reapplied when that text next changes.
                adapter.mList = mlist;
                adapter.original_mList = mlist;
            }
            // Runs for every outcome, so the grid always reflects mlist after a load, even an
            // empty one.
            adapter.notifyDataSetChanged();
        }
    }
}
