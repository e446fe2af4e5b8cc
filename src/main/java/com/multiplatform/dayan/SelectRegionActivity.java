/*
 * Shows the regions of one city fetched from a web service and lets the user pick one or several
 * of them, then hands the picks back to the caller as JSON. Input comes from intent extras
 * ("city", "items", "single_select"). A background task posts the user and city ids, parses the
 * reply into mlist, and marks rows whose ids match the incoming picks. Each row's is_selected flag
 * is the source of truth: clicks and removals change flags in mlist, then selected_item_changed
 * rebuilds selected_mlist and the horizontal strip from those flags.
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
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.multiplatform.adapter.RegionAdapter;
import com.multiplatform.adapter.SelectedRegionAdapter;
import com.multiplatform.helper.Constant;
import com.multiplatform.helper.MultiplatformHelper;
import com.multiplatform.helper.NewAsyncTask;
import com.multiplatform.helper.Parser;
import com.multiplatform.model.CityObject;
import com.multiplatform.model.RegionObject;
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

public class SelectRegionActivity extends AppCompatActivity {

    Context ctx;
    SharedPreferences sp;
    SharedPreferences.Editor spe;

    /**
     * Base URL; postRequest appends a segment such as "get_region" to it.
     */
    String webservice="";

    ListView listview;

    /**
     * When true, at most one row is flagged at a time (see on_row_clicked).
     */
    boolean single_select = false;

    /**
     * Full loaded region list; selection flags live on its elements.
     */
    LinkedList<RegionObject> mlist;
    /**
     * Rows currently picked, always rebuilt in mlist order by selected_item_changed; this is what
     * the select button returns.
     */
    public LinkedList<RegionObject> selected_mlist;
    TextView error_msg;

    RegionAdapter adapter;
    SelectedRegionAdapter selected_adapter;
    RecyclerView selected_recycle;

    SwipyRefreshLayout refresh_layout;
    /**
     * Set between onPreExecute and onPostExecute so a second pull-to-refresh is ignored while a
     * load is running.
     */
    boolean refreshing = false;

    UserObject current_user = new UserObject();

    /**
     * Replaced in onCreate by the city parsed from the intent; its id is sent with the region
     * request.
     */
    CityObject city = new CityObject();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

       setContentView(R.layout.select_region_layout);
        ctx = this;
        sp = getSharedPreferences("init", Context.MODE_PRIVATE);
        spe = sp.edit();
        webservice = Constant.get_webservice();
        current_user = UserObject.get_current_user(ctx);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        single_select = getIntent().getBooleanExtra("single_select" , false);

        // A missing "city" extra gives null here, and postRequest then reads city.id inside its
        // try block.
        city = new Gson().fromJson(getIntent().getStringExtra("city"), CityObject.class);

        error_msg = findViewById(R.id.error_msg);
        listview = findViewById(R.id.listview);
        refresh_layout =findViewById(R.id.swipyrefreshlayout);

        mlist = new LinkedList<>();
        selected_mlist = new LinkedList<>();
        error_msg.setVisibility(View.GONE);

        // The adapter starts on the empty list and is repointed below once the incoming picks are
        // parsed.
        selected_adapter = new SelectedRegionAdapter(selected_mlist , ctx);
        // selected region adapter
        {
            selected_recycle = findViewById(R.id.selected_recycle_view);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this , LinearLayoutManager.HORIZONTAL , false);
            // Reversed horizontal layout places item 0 at the right end of the strip.
            linearLayoutManager.setReverseLayout(true);
            selected_recycle.setLayoutManager(linearLayoutManager);
            selected_recycle.setAdapter(selected_adapter);


        }
        try {
            final Type mType = new TypeToken<LinkedList<RegionObject>>(){}.getType();
            // Gson returns null for a missing extra, hence the fallback; malformed JSON throws and
            // is ignored, leaving the empty list.
            selected_mlist =  new Gson().fromJson(getIntent().getStringExtra("items"), mType);
            if(selected_mlist == null)
                selected_mlist = new LinkedList<>();
            selected_adapter.mList = selected_mlist;
            selected_adapter.notifyDataSetChanged();
            if(selected_mlist.size() > 0)
                findViewById(R.id.selected_cnt).setVisibility(View.VISIBLE);
            else
                findViewById(R.id.selected_cnt).setVisibility(View.GONE);
        } catch (Exception e) {

        }


       adapter = new RegionAdapter(mlist, this);
       listview.setAdapter(adapter);

       listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           @Override
           public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
               on_row_clicked(i);
           }
       });


        findViewById(R.id.select_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                Type mType = new TypeToken<LinkedList<RegionObject>>(){}.getType();
                intent.putExtra("items" ,  new Gson().toJson(selected_mlist, mType));
                // "items" holds the selection in the same JSON form as the incoming extra.
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // swip refresh
        {

            refresh_layout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh(SwipyRefreshLayoutDirection swipyRefreshLayoutDirection) {

                    if (refreshing)
                        return;
                    if (swipyRefreshLayoutDirection == SwipyRefreshLayoutDirection.TOP) {

                        new asynctask_getdate().execute();
                    }

                }
            });

        }
        // First load runs at once; later loads come only from a top pull-to-refresh.
        new asynctask_getdate().execute();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up arrow behaves like back, so no result is set and the caller gets RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Blocking HTTP POST, called from doInBackground; returns the raw body, or null on any
     * failure. The form has one field "param" holding the encrypted JSON {user_id, city_id}.
     */
    public String postRequest(String seg) {

        RequestBody formBody=null;
        FormBody.Builder builder = new FormBody.Builder();
        {
            JSONObject object = new JSONObject();
            try {
                object.put("user_id", current_user.id);
                object.put("city_id", city.id);

            } catch (Exception e) {

            }
            builder.add("param", MultiplatformHelper.encrypt_string(object.toString()));
            formBody = builder.build();
        }

        try {

            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(webservice + seg).post(formBody).build();
            Response response = client.newCall(request).execute();
            // Any exception, including a missing body, is folded into the null return that the
            // caller reads as error 1.
            return response.body().string();
        } catch (Exception e) {
            return null;
        }

    }
    /**
     * Plain message in the error view, used when the list is empty.
     */
    public void show_msg(String msg){
        error_msg.setVisibility(View.VISIBLE);
        error_msg.setText(msg);
    }

    /**
     * Typed message (such as "red") handed to the helper, used when rows are already shown.
     */
    public void show_msg(String msg , String type){
        error_msg.setText(msg);
        MultiplatformHelper.show_msg(msg , type , ctx , error_msg);

    }
    public void show_loading(){
        error_msg.setVisibility(View.GONE);
        // Posted so the spinner starts after the layout is ready, not during onCreate.
        refresh_layout.post(new Runnable() {
            @Override
            public void run() {
                refresh_layout.setRefreshing(true);
            }
        });
    }

    /**
     * Cleared both at once and again after any pending post, so a queued show_loading cannot leave
     * the spinner running.
     */
    public void dismiss_loading() {
        refresh_layout.setRefreshing(false);
        refresh_layout.post(new Runnable() {
            @Override
            public void run() {
                refresh_layout.setRefreshing(false);
            }
        });
    }

    /**
     * Loads regions into temp_list off the main thread; only onPostExecute copies them into mlist
     * and updates views.
     */
    public class asynctask_getdate extends NewAsyncTask<Boolean, Boolean, Boolean> {
        LinkedList<RegionObject> temp_list;
        /**
         * Outcome code read in onPostExecute: 0 success, 1 no reply or empty parsed body, 2 result
         * not "true" or empty or missing list, 3 unparsable JSON.
         */
        int error = 0;
        @Override
        protected Boolean doInBackground(Boolean... aBoolean) {
            temp_list = new LinkedList<>();

            String root = postRequest("get_region");
            if (root == null) {
                error = 1;
                return false;
            }
            // Parser.get_json extracts the JSON text from the raw reply; null or blank counts as a
            // connection error.
            root = Parser.get_json(root);
            if( root == null || root.trim().equals("")){
                error = 1;
                return false;
            }
            try {
                JSONObject jsonObject = new JSONObject(root);
                if(jsonObject.getString("result").trim().equals("true")){
                    JSONArray array= null;
                    try {
                        array = jsonObject.getJSONArray("list");
                    } catch (Exception e) {
                        error = 2;
                        return false;
                    }
                    if(array== null || array.length() == 0){
                        error=2;
                        return false;
                    }
                    try {
                        // Parse failures here are swallowed, so a partial or empty temp_list still
                        // reports success; onPostExecute then shows the no-region message if
                        // nothing was added.
                        Parser.get_region_array(ctx , array , temp_list );
                    } catch (Exception e) {

                    }
                    error = 0;
                    return true;
                }
                else{
                    error = 2;
                    return false;
                }
            }
            catch(JSONException e){
                error = 3;
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // All lists are emptied before the request so the list shows nothing during the
            // reload.
            mlist.clear();
            adapter.mList.clear();
            adapter.original_mList.clear();
            adapter.notifyDataSetChanged();
            refreshing = true;
            show_loading();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            refreshing = false;
            dismiss_loading();
            refresh_layout.setRefreshing(false);
            // mlist was cleared in onPreExecute, so at this point it holds only what this load
            // adds.
            if( error ==1)
            {
                if(mlist.size() == 0)
                    show_msg(getString(R.string.connection_error));
                else
                    show_msg(getString(R.string.connection_error),"red");
            }
            else if( error ==3)
            {
                if(mlist.size() == 0)
                    show_msg(getString(R.string.programm_error));
            }
            else if( error ==2)
            {
                show_msg(getString(R.string.no_region));
            }
            else if( error ==0){
                // Only the success path fills mlist; every error path leaves the list empty.
                mlist.addAll(temp_list);
                if(mlist.size() == 0)
                    show_msg(getString(R.string.no_region));

                // Restores flags from the incoming picks by id. Example: picks with ids 4 and 9
                // against loaded ids 1, 4, 7 flag only id 4; id 9 is dropped from selected_mlist
                // at the next selected_item_changed.
                for (int i = 0; i < selected_mlist.size() ; i++) {
                    for (int j = 0; j < mlist.size() ; j++) {
                        if(selected_mlist.get(i).id.equals(mlist.get(j).id)){
                            mlist.get(j).is_selected = true;
                        }

                    }
                }
                // Both adapter lists point at mlist, so flag changes made through mlist show up in
                // the adapter.
                adapter.mList = mlist;
                adapter.original_mList = mlist;

            }
            adapter.notifyDataSetChanged();
            // filter
            {
                EditText et = findViewById(R.id.search_et);
                // Each keystroke passes the text to the adapter's filter, which narrows
                // adapter.mList while mlist stays full.
                et.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        adapter.getFilter().filter(s);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
            }
        }
    }



    /**
     * Rebuilds picks from flags rather than adding or removing one item, so order follows mlist
     * and duplicates cannot occur.
     */
    public void selected_item_changed(){
        selected_mlist.clear();
        for (int i = 0; i < mlist.size() ; i++) {
            if(mlist.get(i).is_selected){
                selected_mlist.add(mlist.get(i));
            }
        }
        selected_adapter.mList = selected_mlist;
        selected_adapter.notifyDataSetChanged();
        if(selected_mlist.size() > 0)
            findViewById(R.id.selected_cnt).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.selected_cnt).setVisibility(View.GONE);
    }

    /**
     * Clears the flag on every mlist row with the same id, then refreshes the list and the strip.
     */
    public void remove_selected_item(RegionObject object) {
        for (int i = 0; i < mlist.size() ; i++) {
            if(mlist.get(i).id.equals(object.id)){
                mlist.get(i).is_selected = false;
            }
        }
        adapter.notifyDataSetChanged();
        selected_item_changed();
    }


    /**
     * Toggles the clicked row. In single-select mode all flags are cleared first, so clicking an
     * already selected row clears it and then sets it again; the row stays selected and any other
     * row is deselected.
     */
    public void on_row_clicked(int i ){
        if(single_select)
        {
            for (int j = 0; j < mlist.size() ; j++) {
                mlist.get(j).is_selected = false;
            }
        }
        // Position i belongs to the possibly filtered adapter.mList; get_real_index gives the
        // index used into mlist, so a filtered row 0 can be mlist row 5.
        int index= adapter.get_real_index(adapter.mList.get(i));
        if(mlist.get(index).is_selected)
            mlist.get(index).is_selected = false;
        else
            mlist.get(index).is_selected = true;
        adapter.notifyDataSetChanged();
        selected_item_changed();
    }

}
