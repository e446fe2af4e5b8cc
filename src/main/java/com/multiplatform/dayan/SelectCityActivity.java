/*
 * Lets the user pick one or several cities, and optionally regions inside a city, then returns the
 * choice as JSON to the caller. Incoming selections arrive as Gson-encoded intent extras, and a
 * background task posts to the get_city service and fills city_mlist. The result is then marked
 * against the preselected ids. City rows and region rows toggle the shared is_selected flags, and
 * selected_item_changed rebuilds the horizontal strip of chosen cities from those flags. The
 * select button serialises selected_mlist and selected_region_mlist back into the result intent
 * and finishes.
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
import com.multiplatform.adapter.CityAdapter;
import com.multiplatform.adapter.RegionAdapter;
import com.multiplatform.adapter.SelectedCityAdapter;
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

public class SelectCityActivity extends AppCompatActivity {
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    Context ctx;
    TextView error_msg;
    ListView city_listview;
    ListView region_listview;
    RecyclerView selected_recycle;
    CityAdapter city_adapter;
    RegionAdapter region_adapter;
    SelectedCityAdapter selected_adapter;
    /**
     * Full loaded list of cities; each CityObject's is_selected flag is the source of truth for
     * which cities are chosen.
     */
    LinkedList<CityObject> city_mlist;
    /**
     * Derived from city_mlist by selected_item_changed, except right after onCreate, when it holds
     * the cities passed in the items extra.
     */
    public LinkedList<CityObject> selected_mlist;

    /**
     * -1 while the region panel is closed; otherwise the index in city_mlist of the city whose
     * regions are shown, and onBackPressed uses it to decide whether to close the panel or leave.
     */
    int current_city_index=-1;
    /**
     * Holds the same RegionObject instances as the open city's regions list, so setting
     * is_selected here also marks them inside that city.
     */
    LinkedList<RegionObject> region_mlist = new LinkedList<>();
    /**
     * Regions chosen across all cities; entries are matched to region_mlist by id, not by
     * identity.
     */
    LinkedList<RegionObject> selected_region_mlist = new LinkedList<>();

    SwipyRefreshLayout refresh_layout;
    boolean single_select = false;
    boolean select_region = false;
    String webservice = "";
    boolean show_all_cities = false;
    /**
     * Set for the duration of a load so a pull-to-refresh cannot start a second overlapping
     * request.
     */
    boolean refreshing = false;
    boolean search_watched = false;

    UserObject current_user = new UserObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_city_layout);

        ctx = this;
        sp = getSharedPreferences("init",Context.MODE_PRIVATE);
        spe = sp.edit();
        webservice = Constant.get_webservice();
        current_user = UserObject.get_current_user(ctx);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        single_select = getIntent().getBooleanExtra("single_select",false);
        select_region = getIntent().getBooleanExtra("select_region",false);
        show_all_cities = getIntent().getBooleanExtra("show_all_cities",false);

        error_msg = findViewById(R.id.error_msg);
        city_listview = findViewById(R.id.city_listview);
        region_listview = findViewById(R.id.region_listview);
        refresh_layout = findViewById(R.id.swipyrefreshlayout);
        city_mlist = new LinkedList<>();
        selected_mlist = new LinkedList<>();
        error_msg.setVisibility(View.GONE);

        selected_adapter = new SelectedCityAdapter(selected_mlist,ctx);
        selected_recycle = findViewById(R.id.selected_recycle_view);
        // With a reversed horizontal layout the first selected city is drawn at the far end of the
        // strip.
        LinearLayoutManager rmanager = new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false);
        rmanager.setReverseLayout(true);
        selected_recycle.setLayoutManager(rmanager);
        selected_recycle.setAdapter(selected_adapter);

        // selected_mlist is reassigned here after the adapter was built with the earlier list, so
        // the adapter's mList must be pointed at the new one. If the extra is missing, Gson
        // returns null and an empty list is used. If parsing throws, the empty list from above
        // stays in place.
        try{
            Type type = new TypeToken<LinkedList<CityObject>>() {}.getType();
            String items = getIntent().getStringExtra("items");
            selected_mlist = new Gson().fromJson(items,type);
            if (selected_mlist == null) selected_mlist = new LinkedList<>();
            selected_adapter.mList = selected_mlist;
            selected_adapter.notifyDataSetChanged();
            if (selected_mlist.size() > 0) findViewById(R.id.selected_cnt).setVisibility(View.VISIBLE);
            else findViewById(R.id.selected_cnt).setVisibility(View.GONE);
        }catch (Exception e){}
        // Same decoding for previously chosen regions; a missing or unreadable extra leaves an
        // empty list.
        try{
            Type type = new TypeToken<LinkedList<RegionObject>>() {}.getType();
            String regions = getIntent().getStringExtra("regions");
            selected_region_mlist = new Gson().fromJson(regions,type);
            if (selected_region_mlist == null) selected_region_mlist = new LinkedList<>();
        }catch (Exception e){}

        city_adapter = new CityAdapter(city_mlist,this);
        city_listview.setAdapter(city_adapter);
        city_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                on_row_clicked(i);
            }
        });

        region_adapter = new RegionAdapter(region_mlist,this);
        region_listview.setAdapter(region_adapter);
        region_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // In single-select mode everything is cleared before the toggle, the cities and the
                // regions picked in other cities too, so tapping the already selected region leaves
                // it selected instead of deselecting it.
                if (single_select){
                    for (int i=0;i<city_mlist.size();i++) city_mlist.get(i).is_selected = false;
                    for (int i=0;i<selected_region_mlist.size();i++) selected_region_mlist.get(i).is_selected = false;
                    for (int i=0;i<region_mlist.size();i++) region_mlist.get(i).is_selected = false;
                    selected_region_mlist.clear();
                }
                // The tapped position refers to the adapter's mList, which the search filter may
                // narrow, so it is mapped back to the index in region_mlist before toggling.
                position = region_adapter.get_real_index(region_adapter.mList.get(position));
                if (region_mlist.get(position).is_selected){
                    region_mlist.get(position).is_selected = false;
                    for (int i=0;i<selected_region_mlist.size();i++){
                        if (selected_region_mlist.get(i).id.equals(region_mlist.get(position).id)){
                            selected_region_mlist.remove(i);
                            break;
                        }
                    }
                }else{
                    region_mlist.get(position).is_selected = true;
                    selected_region_mlist.add(region_mlist.get(position));
                }
                region_adapter.notifyDataSetChanged();

                // the city counts as selected while any of its regions is selected
                boolean has_selected = false;
                for (int i=0;i<region_mlist.size();i++)
                    if (region_mlist.get(i).is_selected){
                        has_selected = true;
                        break;
                    }

                city_mlist.get(current_city_index).is_selected = has_selected;
                selected_item_changed();
                city_adapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.select_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                Type type = new TypeToken<LinkedList<CityObject>>() {}.getType();
                // Regions are stripped before serialising so the returned items JSON carries only
                // city fields; this changes the shared CityObject instances, which is harmless
                // because the activity finishes right after.
                for (int i=0;i<selected_mlist.size();i++) selected_mlist.get(i).regions = null;
                intent.putExtra("items",new Gson().toJson(selected_mlist,type));

                type = new TypeToken<LinkedList<RegionObject>>() {}.getType();
                intent.putExtra("regions",new Gson().toJson(selected_region_mlist,type));

                setResult(RESULT_OK, intent);

                finish();
            }
        });

        refresh_layout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // A pull during an active load is ignored; only a pull from the top reloads, and a
                // bottom pull does nothing.
                if (refreshing) return;
                if (direction == SwipyRefreshLayoutDirection.TOP){
                    new asynctask_getdate().execute();
                }
            }
        });

        new asynctask_getdate().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Routes a city-row tap. In region mode, a city with regions opens the region panel instead of
     * toggling. Any other city toggles directly through oncity_clicked.
     */
    public void on_row_clicked(int index){
        if (select_region){
            // Maps the filtered row index to the real index in city_mlist, the same way
            // oncity_clicked does.
            int real_index = city_adapter.get_real_index(city_adapter.mList.get(index));
            if (city_mlist.get(real_index).regions.size() > 0){
                current_city_index = real_index;
                region_mlist.clear();
                region_mlist.addAll(city_mlist.get(real_index).regions);
                // Pre-marks the regions already chosen earlier, so reopening a city shows its
                // previous picks.
                for (int i=0;i<region_mlist.size();i++)
                    for (int j=0;j<selected_region_mlist.size();j++)
                        if (region_mlist.get(i).id.equals(selected_region_mlist.get(j).id)){
                            region_mlist.get(i).is_selected = true;
                            break;
                        }
                region_adapter.notifyDataSetChanged();
                region_listview.setVisibility(View.VISIBLE);
                findViewById(R.id.region_search_bar).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.title)).setText(city_mlist.get(real_index).title);
            }else oncity_clicked(index);
        }else oncity_clicked(index);
    }
    /**
     * In single-select mode all flags are cleared before the toggle. With A selected, tapping B
     * clears A and sets B. Tapping A again clears A and then toggles it back to true, so a single
     * selection cannot be removed by tapping it.
     */
    public void oncity_clicked(int index){
        if (single_select) for (int i=0;i<city_mlist.size();i++) city_mlist.get(i).is_selected = false;
        index = city_adapter.get_real_index(city_adapter.mList.get(index));
        if (city_mlist.get(index).is_selected) city_mlist.get(index).is_selected = false;
        else city_mlist.get(index).is_selected = true;
        city_adapter.notifyDataSetChanged();
        selected_item_changed();
    }

    /**
     * Posts one form field, param, holding the user id JSON passed through
     * MultiplatformHelper.encrypt_string, to the webservice base plus the given path. For example,
     * get_city is appended to the base. Any exception yields null, which the loader treats as a
     * connection error.
     */
    public String postRequest(String url){
        FormBody.Builder form = new FormBody.Builder();
        JSONObject parm = new JSONObject();
        try{parm.put("user_id",current_user.id);}catch (Exception e){}
        form.add("param", MultiplatformHelper.encrypt_string(parm.toString()));
        RequestBody formBody = form.build();
        try{
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(webservice+url).post(formBody).build();
            Response response = client.newCall(request).execute();
            return response.body().string();
        }catch (Exception e){return null;}
    }

    /**
     * Shows the message as the full-screen error text for when the list is empty.
     */
    public void show_msg(String msg){
        error_msg.setVisibility(View.VISIBLE);
        error_msg.setText(msg);
    }
    /**
     * Coloured variant used when content is already on screen; visibility is left to
     * MultiplatformHelper.show_msg.
     */
    public void show_msg(String msg,String color){
        error_msg.setText(msg);
        MultiplatformHelper.show_msg(msg,color,ctx,error_msg);
    }
    public void show_loading(){
        error_msg.setVisibility(View.GONE);
        // Posted to the view's queue rather than set directly, so it runs after the layout is
        // ready.
        refresh_layout.post(new Runnable() {
            @Override
            public void run() {
                refresh_layout.setRefreshing(true);
            }
        });
    }
    public void dismiss_loading(){
        // Cleared at once and again through post: a show_loading runnable still queued would
        // otherwise turn the spinner back on after this call, and the posted false runs after it.
        refresh_layout.setRefreshing(false);
        refresh_layout.post(new Runnable() {
            @Override
            public void run() {
                refresh_layout.setRefreshing(false);
            }
        });

    }

    /**
     * Rebuilds the chosen list from the is_selected flags in city_mlist order, so the strip always
     * matches the flags. The selected_cnt view is shown only while at least one city is chosen.
     */
    public void selected_item_changed(){
        selected_mlist.clear();
        for (int i=0;i<city_mlist.size();i++)
            if (city_mlist.get(i).is_selected) selected_mlist.add(city_mlist.get(i));

        selected_adapter.mList = selected_mlist;
        selected_adapter.notifyDataSetChanged();

        if (selected_mlist.size() > 0) findViewById(R.id.selected_cnt).setVisibility(View.VISIBLE);
        else findViewById(R.id.selected_cnt).setVisibility(View.GONE);
    }

    /**
     * Clears the flag on every city with the item's id, then refreshes both the list and the
     * strip.
     */
    public void remove_selected_item(CityObject item){
        for (int i=0;i<city_mlist.size();i++) if (city_mlist.get(i).id.equals(item.id)) city_mlist.get(i).is_selected = false;
        city_adapter.notifyDataSetChanged();
        selected_item_changed();
    }

    @Override
    public void onBackPressed() {
        // First back press closes an open region panel and restores the title; only a back press
        // with no panel open leaves the activity.
        if (current_city_index >= 0){
            current_city_index = -1;
            region_listview.setVisibility(View.GONE);
            findViewById(R.id.region_search_bar).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.title)).setText(getString(R.string.select_city));
        }else super.onBackPressed();
    }

    /**
     * Loads cities: onPreExecute clears the lists and shows the spinner, doInBackground fills
     * temp_list and records an error code, and onPostExecute merges the result and shows messages.
     * Code 1 means no response or empty JSON, 2 a false result or missing or empty list, 3
     * unparsable JSON, and 0 success.
     */
    public class asynctask_getdate extends NewAsyncTask<Boolean,Boolean,Boolean>{
        int error = 0;
        LinkedList<CityObject> temp_list;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // After the first load, city_adapter.mList and original_mList are the same list as
            // city_mlist, so these three clears empty one list.
            city_mlist.clear();
            city_adapter.mList.clear();
            city_adapter.original_mList.clear();
            city_adapter.notifyDataSetChanged();
            refreshing = true;
            show_loading();
        }
        @Override
        protected Boolean doInBackground(Boolean... booleans) {
            temp_list = new LinkedList<>();
            String data = postRequest("get_city");
            // A null body comes from postRequest catching a failure, so it is reported as a
            // connection error.
            if (data == null){error = 1;return false;}
            String json = Parser.get_json(data);
            if (json == null || json.trim().equals("")){error = 1; return false;}
            try{
                JSONObject json_object = new JSONObject(json);
                String result = json_object.getString("result").trim();
                if (result.equals("true")){
                    JSONArray ar = null;
                    try{ar = json_object.getJSONArray("list");}catch (Exception e){error = 2;return false;}
                    if (ar == null || ar.length() == 0){error = 2;return false;}
                    // A parse failure inside get_city_array still reports success, keeping
                    // whatever cities were added before it failed.
                    try{
                        Parser.get_city_array(ctx,ar,temp_list);
                    }catch (Exception e){}
                    error=0;
                    return true;

                }else{error = 2; return false;}
            }catch (JSONException e){error = 3;return false;}
        }
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            refreshing = false;
            dismiss_loading();
            // The spinner is stopped directly as well as through dismiss_loading.
            refresh_layout.setRefreshing(false);
            if (error == 1){
                if (city_mlist.size() == 0) show_msg(getString(R.string.connection_error));
                else show_msg(getString(R.string.connection_error),"red");
            }else if (error == 3){if (city_mlist.size() == 0) show_msg(getString(R.string.programm_error));}
            else if (error == 2) show_msg(getString(R.string.no_city));
            else if (error == 0){
                // The synthetic All cities entry uses id -1 and goes first, so a caller that
                // passed -1 in items gets it preselected by the loop below.
                if (show_all_cities){
                    CityObject item = new CityObject();
                    item.id = "-1";
                    item.title = getString(R.string.all_cities);
                    city_mlist.add(item);
                }
                city_mlist.addAll(temp_list);
                if (city_mlist.size() == 0) show_msg(getString(R.string.no_city));
                // Restores selection by id, since the passed-in objects are separate instances
                // from the freshly parsed ones.
                for (int i=0;i<selected_mlist.size();i++){
                    for (int j=0;j<city_mlist.size();j++){
                        if (selected_mlist.get(i).id.equals(city_mlist.get(j).id)){
                            city_mlist.get(j).is_selected = true;
                        }
                    }
                }
                // Both the visible and the unfiltered adapter lists point at city_mlist itself, so
                // flag changes made through city_mlist show in the adapter without copying.
                city_adapter.mList = city_mlist;
                city_adapter.original_mList = city_mlist;

                // with no regions passed in, preselect all regions of the preselected cities
                if (select_region && selected_region_mlist.size() == 0 && selected_mlist.size() > 0){
                    for (int i=0;i<city_mlist.size();i++){
                        for (int j=0;j<selected_mlist.size();j++){
                            if (selected_mlist.get(j).id.equals(city_mlist.get(i).id)){
                                selected_region_mlist.addAll(city_mlist.get(i).regions);
                                break;
                            }
                        }
                    }
                }
            }
            city_adapter.notifyDataSetChanged();
            // The search boxes get their watchers after the first load only; later loads reuse them.
            if (search_watched) return;
            // Set before adding the watchers so a later refresh cannot attach a second pair, which
            // would filter twice on each keystroke.
            search_watched = true;
            ((EditText)findViewById(R.id.search_et)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Filters the city adapter's visible mList; row taps map back to city_mlist
                    // through get_real_index.
                    city_adapter.getFilter().filter(charSequence);
                }
                @Override
                public void afterTextChanged(Editable editable) {}
            });
            ((EditText)findViewById(R.id.region_search_et)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Filters only the region panel; it works on whichever city's regions are
                    // currently loaded into region_mlist.
                    region_adapter.getFilter().filter(charSequence);
                }
                @Override
                public void afterTextChanged(Editable editable) {}
            });
        }
    }
}
