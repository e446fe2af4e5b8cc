/*
 * Shows a filterable, paged list of wholesalers loaded from a web service and opens the detail
 * screen for a tapped row. The selected city, region, brand, work types, location and search text
 * live in fields; changing any of them usually resets the list and fetches again from offset 0.
 * Swiping from the bottom appends the next page, using the current row count as the offset.
 * postRequest packs every filter into one encrypted form field. asynctask_getdate runs that
 * request in the background, then merges the parsed rows into mlist, which the adapter shares. The
 * refreshing flag is true while a fetch runs; it blocks retries, swipes and the filter cancel
 * methods.
 */
package com.multiplatform.dayan;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.location.LocationRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.multiplatform.adapter.WholesalerAdapter;
import com.multiplatform.helper.Constant;
import com.multiplatform.helper.DialogHelper;
import com.multiplatform.helper.MultiplatformHelper;
import com.multiplatform.helper.NewAsyncTask;
import com.multiplatform.helper.Parser;
import com.multiplatform.helper.SearchHandler;
import com.multiplatform.helper.ads.AdManager;
import com.multiplatform.model.BrandObject;
import com.multiplatform.model.CityObject;
import com.multiplatform.model.RegionObject;
import com.multiplatform.model.UserObject;
import com.multiplatform.model.WholesalerObject;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.yayandroid.locationmanager.LocationManager;
import com.yayandroid.locationmanager.base.SimpleLocationListener;
import com.yayandroid.locationmanager.configuration.DefaultProviderConfiguration;
import com.yayandroid.locationmanager.configuration.GooglePlayServicesConfiguration;
import com.yayandroid.locationmanager.configuration.LocationConfiguration;
import com.yayandroid.locationmanager.configuration.PermissionConfiguration;
import com.yayandroid.locationmanager.constants.ProviderType;

import java.lang.reflect.Type;
import java.util.LinkedList;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WholesalerListActivity extends BaseActivity {

    /**
     * The activity itself, used as the Context for intents and helpers, and cast back to Activity
     * for the location manager.
     */
    Context ctx;
    SharedPreferences sp;
    SharedPreferences.Editor spe;

    ListView listview;
    WholesalerAdapter adapter;
    SwipyRefreshLayout refresh_layout;
    TextView error_msg;
    SearchHandler search_handler;

    /**
     * Base URL from Constant; postRequest appends the endpoint name to it.
     */
    String webservice = "";
    /**
     * Set in onPreExecute and cleared in onPostExecute. While it is true, taps on the retry
     * message, swipes and every filter_*_cancel method do nothing.
     */
    boolean refreshing = false;
    UserObject current_user = new UserObject();
    /**
     * The same instance is handed to the adapter, so it is changed in place and then notified.
     * Item clicks look rows up in it by position.
     */
    LinkedList<WholesalerObject> mlist;
    /**
     * Set once a location fix has been applied, so later callbacks are ignored until
     * filter_location_cancel resets it.
     */
    boolean is_load = false;

    /**
     * Coordinates are kept as strings and sent as latitude and longitude; "0" means no location
     * filter.
     */
    String filter_lat = "0";
    String filter_lng = "0";

    /**
     * Filter selections; every request includes all of them, so filters combine.
     */
    LinkedList<RegionObject> selected_region = new LinkedList<>();
    LinkedList<BrandObject> selected_brand = new LinkedList<>();
    JSONArray selected_work = new JSONArray();
    String selected_search_text = "";

    View filter_city_btn, filter_brand_btn, filter_work_btn, filter_region_btn,
            filter_location_btn, filter_city_cancel, filter_brand_cancel,
            filter_work_cancel, filter_region_cancel, filter_location_cancel;
    TextView filter_city_tv, filter_brand_tv, filter_work_tv, filter_region_tv, filter_location_tv;
    /**
     * Cities picked for filtering. The region picker needs it to be non-empty and receives only
     * its first entry.
     */
    public LinkedList<CityObject> current_selected_city = new LinkedList<>();

    /**
     * Builds the views and listeners. It then loads the initial city and brand selections from the
     * intent extras "selected_city" and "brands", updates the filter chips to match, starts the
     * first fetch and loads ads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wholesaler_list_layout);
        ctx = WholesalerListActivity.this;
        sp = getSharedPreferences("init", Context.MODE_PRIVATE);
        spe = sp.edit();
        webservice = Constant.get_webservice();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because a toolbar was just installed as the action
        // bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        current_user = UserObject.get_current_user(ctx);

        error_msg = findViewById(R.id.error_msg);
        refresh_layout = findViewById(R.id.swipyrefreshlayout);
        listview = findViewById(R.id.listview);

        mlist = new LinkedList<>();
        // The adapter and mlist share one list, so later changes to mlist show up after
        // notifyDataSetChanged.
        adapter = new WholesalerAdapter(mlist, WholesalerListActivity.this);
        listview.setAdapter(adapter);

        error_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the error message retries from offset 0, but only if no fetch is
                // running.
                if (!refreshing) {
                    new asynctask_getdate(0).execute();
                }
            }
        });

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes mlist directly. The row is passed to the detail screen as
                // JSON under "data".
                startActivity(new Intent(ctx, WholesalerActivity.class)
                        .putExtra("data", new Gson().toJson(mlist.get(i))));
            }
        });

        refresh_layout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                if (!refreshing) {
                    // A pull from the top reloads from offset 0. A pull from the bottom pages:
                    // with 20 rows loaded it requests offset 20 and appends the result.
                    if (direction == SwipyRefreshLayoutDirection.TOP) {
                        new asynctask_getdate(0).execute();
                    } else {
                        int index = mlist.size();
                        new asynctask_getdate(index).execute();
                    }
                }
            }
        });

        search_handler = new SearchHandler(ctx);
        search_handler.setSearchListener(new SearchHandler.SearchListener() {
            @Override
            public void onSearch(String search_text) {
                // The search text stays set and is combined with the other filters until onCancel
                // clears it.
                selected_search_text = search_text;
                new asynctask_getdate(0).execute();
            }

            @Override
            public void onCancel() {
                selected_search_text = "";
                new asynctask_getdate(0).execute();
            }
        });

        filter_city_btn = findViewById(R.id.filter_city_btn);
        filter_brand_btn = findViewById(R.id.filter_brand_btn);
        filter_work_btn = findViewById(R.id.filter_work_btn);
        filter_region_btn = findViewById(R.id.filter_region_btn);
        filter_location_btn = findViewById(R.id.filter_location_btn);
        filter_city_cancel = findViewById(R.id.filter_city_cancel);
        filter_brand_cancel = findViewById(R.id.filter_brand_cancel);
        filter_work_cancel = findViewById(R.id.filter_work_cancel);
        filter_region_cancel = findViewById(R.id.filter_region_cancel);
        filter_location_cancel = findViewById(R.id.filter_location_cancel);
        filter_city_tv = findViewById(R.id.filter_city_tv);
        filter_brand_tv = findViewById(R.id.filter_brand_tv);
        filter_work_tv = findViewById(R.id.filter_work_tv);
        filter_region_tv = findViewById(R.id.filter_region_tv);
        filter_location_tv = findViewById(R.id.filter_location_tv);

        // Every cancel button starts hidden. set_city_state and set_brand_state below show the
        // city and brand ones again if the intent supplied selections.
        filter_city_cancel.setVisibility(View.GONE);
        filter_brand_cancel.setVisibility(View.GONE);
        filter_work_cancel.setVisibility(View.GONE);
        filter_region_cancel.setVisibility(View.GONE);
        filter_location_cancel.setVisibility(View.GONE);

        filter_city_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ctx, SelectCityActivity.class);
                Type type = new TypeToken<LinkedList<CityObject>>() {
                }.getType();
                // The picker receives the current cities as "items" and the current regions as
                // "regions", plus the single-select and show-all flags. On return it sends both
                // lists back.
                i.putExtra("items", new Gson().toJson(current_selected_city, type));
                i.putExtra("regions", new Gson().toJson(selected_region,
                        new TypeToken<LinkedList<RegionObject>>() {
                        }.getType()));
                i.putExtra("single_select", true);
                i.putExtra("show_all_cities", true);
                activity_launcher_city.launch(i);
            }
        });
        filter_region_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Regions depend on a city, so without one the code shows an error next to the
                // button and stops.
                if (current_selected_city.size() == 0) {
                    MultiplatformHelper.show_msg(getString(R.string.error_region_city), "red", ctx,
                            filter_region_btn);
                    return;
                }
                Intent i = new Intent(ctx, SelectRegionActivity.class);
                Type type = new TypeToken<LinkedList<RegionObject>>() {
                }.getType();
                i.putExtra("items", new Gson().toJson(selected_region, type));
                // Only the first selected city is sent to the region picker.
                i.putExtra("city", new Gson().toJson(current_selected_city.get(0)));

                activity_launcher_region.launch(i);
            }
        });
        filter_brand_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ctx, SelectBrandActivity.class);
                Type type = new TypeToken<LinkedList<BrandObject>>() {
                }.getType();
                i.putExtra("items", new Gson().toJson(selected_brand, type));
                activity_launcher_brand.launch(i);
            }
        });
        filter_work_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogHelper.show_filter_work_dialog(ctx, selected_work, new DialogHelper.DialogWorkListener() {
                    @Override
                    public void get_result(JSONArray selected_items, Dialog dlg) {
                        // The dialog result replaces the previous selection. For example, 3 picked
                        // items show as "3 " followed by the mored string. An empty result resets
                        // the chip. Either way the list reloads.
                        selected_work = selected_items;
                        if (selected_work.length() > 0) {
                            filter_work_cancel.setVisibility(View.VISIBLE);
                            filter_work_btn.setBackgroundResource(R.drawable.filter_active_round_bg);
                            filter_work_tv.setText(selected_work.length() + " " + getString(R.string.mored));
                            new asynctask_getdate(0).execute();
                        } else {
                            filter_work_cancel();
                            new asynctask_getdate(0).execute();
                        }
                    }
                });
            }
        });
        filter_location_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only starts a one-shot location request. The fetch starts in the location
                // callback once a fix arrives.
                init_with_permission();

            }
        });
        filter_city_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the city also clears the region, through the cascade in
                // filter_city_cancel.
                filter_city_cancel();
                new asynctask_getdate(0).execute();
            }
        });
        filter_region_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filter_region_cancel();
                new asynctask_getdate(0).execute();

            }
        });
        filter_brand_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filter_brand_cancel();
                new asynctask_getdate(0).execute();
            }
        });
        filter_work_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filter_work_cancel();
                new asynctask_getdate(0).execute();
            }
        });
        filter_location_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filter_location_cancel();
                new asynctask_getdate(0).execute();
            }
        });
        // Gson returns null for a missing extra. Both that case and a parse exception fall back to
        // an empty list, so later size checks work.
        try {
            Type type = new TypeToken<LinkedList<CityObject>>() {
            }.getType();
            current_selected_city = new Gson().fromJson(getIntent().getStringExtra("selected_city"), type);
            if (current_selected_city == null)
                current_selected_city = new LinkedList<>();
        } catch (Exception e) {
            current_selected_city = new LinkedList<>();
        }

        try {
            Type type = new TypeToken<LinkedList<BrandObject>>() {
            }.getType();
            selected_brand = new Gson().fromJson(getIntent().getStringExtra("brands"), type);
            if (selected_brand == null)
                selected_brand = new LinkedList<>();
        } catch (Exception e) {
            selected_brand = new LinkedList<>();
        }
        // The chips must match the intent selections. An empty city list here goes through
        // filter_city_cancel, which also resets the region chip.
        set_city_state();
        set_brand_state();

        // First load at offset 0, using whatever filters the intent supplied.
        new asynctask_getdate(0).execute();
        AdManager adManager = new AdManager(ctx);
        // Ads are shown only after the manager reports that they have loaded.
        adManager.setlistener(new AdManager.AdLoadListener() {
            @Override
            public void onloaded() {
                adManager.show_ads();
            }
        });
        adManager.load_ads("2");
    }

    /**
     * Does nothing while a fetch runs. Otherwise it resets the chip, clears the city list in place
     * and cascades to filter_region_cancel, because regions are chosen within a city.
     */
    public void filter_city_cancel() {
        if (refreshing)
            return;
        filter_city_cancel.setVisibility(View.GONE);
        filter_city_tv.setText(getString(R.string.filter_city));
        filter_city_btn.setBackgroundResource(R.drawable.filter_disable_round_bg);
        current_selected_city.clear();
        filter_region_cancel();
    }

    /**
     * Does nothing while a fetch runs. Otherwise it resets the region chip and clears the selected
     * regions.
     */
    public void filter_region_cancel() {
        if (refreshing)
            return;
        filter_region_cancel.setVisibility(View.GONE);
        filter_region_tv.setText(getString(R.string.filter_region));
        filter_region_btn.setBackgroundResource(R.drawable.filter_disable_round_bg);
        selected_region.clear();
    }

    /**
     * Does nothing while a fetch runs. Otherwise it resets the brand chip and empties
     * selected_brand in place.
     */
    public void filter_brand_cancel() {
        if (refreshing)
            return;
        filter_brand_cancel.setVisibility(View.GONE);
        filter_brand_tv.setText(getString(R.string.filter_brand));
        filter_brand_btn.setBackgroundResource(R.drawable.filter_disable_round_bg);
        selected_brand.clear();
    }

    /**
     * selected_work is replaced with a new empty array rather than cleared, so the array last
     * handed back by the dialog stays as it was.
     */
    public void filter_work_cancel() {
        if (refreshing)
            return;
        filter_work_cancel.setVisibility(View.GONE);
        filter_work_tv.setText(getString(R.string.filter_work_type));
        filter_work_btn.setBackgroundResource(R.drawable.filter_disable_round_bg);
        selected_work = new JSONArray();
    }

    /**
     * Does nothing while a fetch runs. It resets the coordinates to "0" and clears is_load, so the
     * next location fix is applied again.
     */
    public void filter_location_cancel() {
        if (refreshing)
            return;
        filter_location_cancel.setVisibility(View.GONE);
        filter_location_btn.setBackgroundResource(R.drawable.filter_disable_round_bg);
        filter_lat = "0";
        filter_lng = "0";
        is_load = false;
    }

    /**
     * The toolbar's up arrow behaves like the back button; the call then falls through to the
     * superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Launchers are registered as field initializers, because the Activity Result API requires
     * registration before the activity is started.
     */
    ActivityResultLauncher<Intent> activity_launcher_city = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Only RESULT_OK changes state. The city picker returns both cities and
                    // regions, so both chips are refreshed before the reload.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent i = result.getData();
                        Type type = new TypeToken<LinkedList<CityObject>>() {
                        }.getType();
                        current_selected_city = new Gson().fromJson(i.getStringExtra("items"), type);

                        selected_region = new Gson().fromJson(i.getStringExtra("regions"),
                                new TypeToken<LinkedList<RegionObject>>() {
                                }.getType());

                        set_city_state();
                        set_region_state();
                        new asynctask_getdate(0).execute();
                    }
                }
            });
    ActivityResultLauncher<Intent> activity_launcher_region = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // A confirmed region selection replaces the old one, updates the chip and
                    // reloads from offset 0.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent i = result.getData();
                        Type type = new TypeToken<LinkedList<RegionObject>>() {
                        }.getType();
                        selected_region = new Gson().fromJson(i.getStringExtra("items"), type);

                        set_region_state();
                        new asynctask_getdate(0).execute();
                    }
                }
            });
    ActivityResultLauncher<Intent> activity_launcher_brand = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // A confirmed brand selection replaces the old one, updates the chip and
                    // reloads from offset 0.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent i = result.getData();
                        Type type = new TypeToken<LinkedList<BrandObject>>() {
                        }.getType();
                        selected_brand = new Gson().fromJson(i.getStringExtra("items"), type);

                        set_brand_state();
                        new asynctask_getdate(0).execute();
                    }
                }
            });

    /**
     * Blocking network call, so it must run off the main thread; asynctask_getdate calls it from
     * doInBackground. It returns the response body text, or null on any exception.
     */
    public String postRequest(String url_fragment, int index) {

        FormBody.Builder formBuilder = new FormBody.Builder();
        JSONObject param_object = new JSONObject();
        try {
            param_object.put("user_id", current_user.id);
            param_object.put("offset", index);
            param_object.put("search_name", selected_search_text);


            JSONArray brands = new JSONArray();
            for (int i = 0; i < selected_brand.size(); i++) {
                brands.put(selected_brand.get(i).id);
            }
            // Each list filter is stored as the string form of a JSON array, not as a nested
            // array. With two brands, for example, the value is the text of a two-element array of
            // their ids.
            param_object.put("brand_work", brands.toString());


            JSONArray city_id = new JSONArray();
            for (int i = 0; i < current_selected_city.size(); i++) {
                // Cities whose id is "-1" are left out of the city_id array.
                if (!current_selected_city.get(i).id.equals("-1"))
                    city_id.put(current_selected_city.get(i).id);
            }
            param_object.put("city_id", city_id.toString());

            JSONArray regions = new JSONArray();
            for (int i = 0; i < selected_region.size(); i++) {
                regions.put(selected_region.get(i).id);
            }
            param_object.put("filter_region", regions.toString());

            param_object.put("type_work", selected_work.toString());
            param_object.put("latitude", filter_lat);
            param_object.put("longitude", filter_lng);
        } catch (Exception e) {
        }
        // The whole parameter object goes out as one encrypted string in the form field "param".
        formBuilder.add("param", MultiplatformHelper.encrypt_string(param_object.toString()));
        FormBody body = formBuilder.build();

        try {
            // A new client is built for each request, and execute() runs synchronously on the
            // calling thread.
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(webservice + url_fragment)
                    .post(body)
                    .build();
            Response response = client.newCall(request).execute();
            return response.body().string();
        } catch (Exception exception) {
            // Null tells asynctask_getdate to treat this as a connection error, code 1.
            return null;
        }
    }

    /**
     * Shows the message view itself. It is used when the list is empty, and tapping it retries the
     * fetch.
     */
    public void show_msg(String txt) {
        error_msg.setVisibility(View.VISIBLE);
        error_msg.setText(txt);
    }

    /**
     * Sets the text and passes error_msg to MultiplatformHelper.show_msg with the given type. It
     * is used when rows are already on screen, so they stay visible.
     */
    public void show_msg(String txt, String type) {
        error_msg.setText(txt);
        MultiplatformHelper.show_msg(txt, type, ctx, error_msg);
    }

    /**
     * One fetch at a given offset, where offset 0 means replace the list. Codes: 0 is success; 1
     * is no response or blank JSON; 2 is a result that is not "true" or a missing or empty list; 3
     * is unparsable JSON.
     */
    public class asynctask_getdate extends NewAsyncTask<Boolean, Boolean, Boolean> {

        int index = 0;
        int error = 0;
        LinkedList<WholesalerObject> temp_list;

        public asynctask_getdate(int selected_index) {
            index = selected_index;
        }

        @Override
        protected Boolean doInBackground(Boolean... param) {
            // Rows are collected in temp_list in the background and merged into mlist only in
            // onPostExecute.
            temp_list = new LinkedList<>();
            String res = postRequest("get_wholesalers_list", index);
            if (res == null) {
                error = 1;
                return false;
            }
            String json = Parser.get_json(res);
            // A null or blank result from Parser.get_json counts as a connection error, the same
            // as no response.
            if (json == null || json.trim().equals("")) {
                error = 1;
                return false;
            }
            try {
                JSONObject object = new JSONObject(json);
                // Success requires the "result" field to equal "true" after trimming.
                if (object.getString("result").trim().equals("true")) {

                    JSONArray list = null;
                    try {
                        list = object.getJSONArray("list");
                    } catch (Exception e) {
                        error = 2;
                        return false;
                    }
                    // An empty list is treated as code 2, not success. When paging, the list
                    // therefore just stops growing without any message.
                    if (list != null && list.length() != 0) {
                        try {
                            // Row parsing errors are ignored. Code 0 is still reported with
                            // whatever rows were added before the failure, possibly none.
                            Parser.get_wholesaler_array(ctx, list, temp_list);
                        } catch (Exception e) {
                        }
                        error = 0;
                        return true;
                    } else {
                        error = 2;
                        return false;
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

        /**
         * Offset 0 clears the list straight away so old rows vanish while loading. refreshing is
         * set before the loading state starts.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            if (index == 0) {
                mlist.clear();
                adapter.notifyDataSetChanged();
            }
            refreshing = true;
            show_loading();
        }

        /**
         * refreshing is cleared first, so swipes and filter changes made after this are accepted
         * again.
         */
        protected void onPostExecute(Boolean re) {
            refreshing = false;
            dismiss_loading();
            refresh_layout.setRefreshing(false);
            if (error == 1) {
                // Connection error: with an empty list the message view is shown; with rows on
                // screen a red message appears through the helper and the rows stay.
                if (mlist.size() == 0) {
                    show_msg(getString(R.string.connection_error));
                } else {
                    show_msg(getString(R.string.connection_error), "red");
                }
            } else if (error == 3) {
                // A parse error is reported only when nothing is on screen.
                if (mlist.size() == 0) {
                    show_msg(getString(R.string.programm_error));
                }
            } else if (error == 2) {
                // No data at offset 0 shows the no-data message. At a later offset, reaching the
                // end adds nothing and shows nothing.
                if (index == 0) {
                    show_msg(getString(R.string.no_data));
                    mlist.clear();
                    adapter.mList = mlist;
                    adapter.notifyDataSetChanged();

                }
            } else if (error == 0) {
                // Offset 0 replaces the rows; any other offset appends. For example, 20 rows plus
                // 20 fetched gives 40. If a success adds no rows and the list is empty, the
                // no-data message is shown.
                if (index == 0)
                    mlist.clear();
                mlist.addAll(temp_list);
                adapter.mList = mlist;
                if (mlist.size() == 0) {
                    show_msg(getString(R.string.no_data));
                }
            }
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Hides the error message. The spinner is turned on through post, so it also works for the
     * first fetch, which starts in onCreate before layout.
     */
    public void show_loading() {
        error_msg.setVisibility(View.GONE);
        refresh_layout.post(new Runnable() {
            @Override
            public void run() {
                refresh_layout.setRefreshing(true);
            }
        });
    }

    /**
     * Turns the spinner off both now and through post. The posted call runs after any show_loading
     * post still queued, so the spinner cannot be left on.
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
     * With cities selected, the chip shows the count (for example, 2 cities gives "2 " plus the
     * city string) or the title when there is only one. With none, it calls filter_city_cancel,
     * which also resets the region.
     */
    public void set_city_state() {
        if (current_selected_city.size() > 0) {
            filter_city_cancel.setVisibility(View.VISIBLE);
            filter_city_btn.setBackgroundResource(R.drawable.filter_active_round_bg);
            filter_city_tv.setText(current_selected_city.size() + " " + getString(R.string.city));
            if (current_selected_city.size() == 1)
                filter_city_tv.setText(current_selected_city.get(0).title);
        } else {
            filter_city_cancel();
        }
    }

    /**
     * Same labelling as set_city_state, for regions. An empty selection resets only the region
     * chip.
     */
    public void set_region_state() {
        if (selected_region.size() > 0) {
            filter_region_cancel.setVisibility(View.VISIBLE);
            filter_region_btn.setBackgroundResource(R.drawable.filter_active_round_bg);
            filter_region_tv.setText(selected_region.size() + " " + getString(R.string.region));
            if (selected_region.size() == 1)
                filter_region_tv.setText(selected_region.get(0).title);
        } else {
            filter_region_cancel();
        }
    }

    /**
     * Same labelling for brands. A single brand shows its title instead of a count.
     */
    public void set_brand_state() {
        if (selected_brand.size() > 0) {
            filter_brand_cancel.setVisibility(View.VISIBLE);
            filter_brand_btn.setBackgroundResource(R.drawable.filter_active_round_bg);
            filter_brand_tv.setText(selected_brand.size() + " " + getString(R.string.brand));
            if (selected_brand.size() == 1)
                filter_brand_tv.setText(selected_brand.get(0).title);

        } else {
            filter_brand_cancel();
        }
    }

    /**
     * Asks for coarse location permission and requests a single fix (keepTracking is false). It
     * uses Play Services and falls back to the default providers. Each wait lasts 20 * 1000 =
     * 20000 ms, and default providers accept a fix no older than 5 * 60 * 1000 = 300000 ms with
     * accuracy 5.0.
     */
    public void init_with_permission() {
        LocationConfiguration awesomeConfiguration = new LocationConfiguration.Builder()
                .keepTracking(false)
                .askForPermission(new PermissionConfiguration.Builder()
                        .rationaleMessage("Gimme the permission!")
                        .requiredPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION})
                        .build())
                .useGooglePlayServices(new GooglePlayServicesConfiguration.Builder()
                        .locationRequest(createLocationRequest())
                        .fallbackToDefault(true)
                        .askForGooglePlayServices(false)
                        .askForSettingsApi(true)
                        .failOnSettingsApiSuspended(false)
                        .ignoreLastKnowLocation(false)
                        .setWaitPeriod(20 * 1000)
                        .build())
                .useDefaultProviders(new DefaultProviderConfiguration.Builder()
                        .requiredTimeInterval(5 * 60 * 1000)
                        .requiredDistanceInterval(0)
                        .acceptableAccuracy(5.0f)
                        .acceptableTimePeriod(5 * 60 * 1000)
                        .gpsMessage("Turn on GPS?")
                        .setWaitPeriod(ProviderType.GPS, 20 * 1000)
                        .setWaitPeriod(ProviderType.NETWORK, 20 * 1000)
                        .build())
                .build();
        new LocationManager.Builder(getApplicationContext())
                .activity((Activity) ctx)
                .configuration(awesomeConfiguration)
                .notify(new SimpleLocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        if (location != null) {
                            // The is_load guard means only the first fix is used. It stores the
                            // coordinates as strings, activates the chip and reloads from offset
                            // 0.
                            if (!is_load) {
                                is_load = true;
                                filter_lat = "" + location.getLatitude();
                                filter_lng = "" + location.getLongitude();
                                filter_location_cancel.setVisibility(View.VISIBLE);
                                filter_location_btn.setBackgroundResource(R.drawable.filter_active_round_bg);
                                new asynctask_getdate(0).execute();
                            }
                        }
                    }

                    // Failures are ignored, so the location chip stays inactive and no fetch
                    // starts.
                    @Override
                    public void onLocationFailed(int type) {
                    }
                })
                .build()
                .get();
    }

    /**
     * High-accuracy request asking for updates every 3000 ms, and accepting them as often as every
     * 1000 ms. It is used by the Play Services path in init_with_permission.
     */
    protected LocationRequest createLocationRequest() {
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(3000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return mLocationRequest;
    }

}
