/*
 * Shows a paged, filterable list of retailers loaded from a web service. The filter state lives in
 * fields: city, region, brand, work type, location and search text. Picker activities, a work-type
 * dialog, a location request and the search handler each change that state, refresh the matching
 * filter button and then start asynctask_getdate at offset 0. The task calls postRequest, which
 * packs every filter into one "param" form field, and then in onPostExecute it replaces or extends
 * mlist, the list the RetailerAdapter shows. While a load runs, the refreshing flag stops swipe
 * and retry reloads, and it makes the filter-cancel methods return without changes.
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

import com.dmgdesignuk.locationutils.easylocationutility.EasyLocationUtility;
import com.google.android.gms.location.LocationRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.multiplatform.adapter.RetailerAdapter;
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
import com.multiplatform.model.RetailerObject;
import com.multiplatform.model.UserObject;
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

public class RetailerListActivity extends BaseActivity {

    ListView listview;
    /**
     * Backing list for the adapter. Each page of results is appended here, and its size is the
     * offset sent when loading the next page.
     */
    LinkedList<RetailerObject> mlist;
    Context ctx;
    /**
     * Supports swiping from both edges: the top edge reloads from the start, and the bottom edge
     * loads the next page.
     */
    SwipyRefreshLayout refresh_layout;
    RetailerAdapter adapter;
    TextView error_msg;
    /**
     * Base URL for requests, read once in onCreate. postRequest appends the function name to it.
     */
    String webservice = "";
    /**
     * True from onPreExecute to onPostExecute of asynctask_getdate. Swipe and retry check it
     * before starting a load, and every filter_*_cancel method returns early while it is set.
     */
    boolean refreshing = false;
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    /**
     * Its id is sent as "user_id" with every request.
     */
    UserObject current_user = new UserObject();

    //filter idea
    LinkedList<RegionObject> selected_region = new LinkedList<>();
    /**
     * Ids of these brands are sent under "brand_work" as a JSON array string.
     */
    LinkedList<BrandObject> selected_brand = new LinkedList<>();
    /**
     * Holds the work-type selection returned by DialogHelper. It is sent verbatim as its string
     * form under "type_work".
     */
    JSONArray selected_work = new JSONArray();

    //location
    boolean is_load = false;
    /**
     * Together with filter_lng, this is the string "0" until a location fix arrives, and it goes
     * back to "0" when the location filter is cancelled. The value is sent under "latitude" as it
     * stands.
     */
    String filter_lat = "0";
    String filter_lng = "0";

    //search
    SearchHandler search_handler;
    /**
     * Sent as "search_name". It is empty until a search is made and after the search is cancelled.
     */
    String selected_search_text = "";

    //filter view
    View filter_city_btn, filter_brand_btn, filter_work_btn, filter_location_btn, filter_work_cancel, filter_city_cancel, filter_brand_cancel, filter_location_cancel;
    TextView filter_city_tv, filter_brand_tv, filter_work_tv, filter_location_tv;
    EasyLocationUtility locationUtility;

    /**
     * Ids are sent under "city", except entries whose id is "-1". The region picker needs at least
     * one entry here and receives only the first.
     */
    public LinkedList<CityObject> current_selected_city = new LinkedList<CityObject>();

    //region
    View filter_region_btn, filter_region_cancel;
    TextView filter_region_tv;


    /**
     * Result of the city picker. It replaces both the city and region selections, updates the city
     * and region buttons and reloads from offset 0.
     */
    ActivityResultLauncher<Intent> activity_launcher_city = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent intent = result.getData();
                        // Gson needs a TypeToken subclass to keep the generic element type, so the
                        // JSON array becomes a LinkedList of CityObject rather than of raw maps.
                        Type type = new TypeToken<LinkedList<CityObject>>() {
                        }.getType();
                        String data = intent.getStringExtra("items");
                        current_selected_city = new Gson().fromJson(data, type);

                        //region
                        type = new TypeToken<LinkedList<RegionObject>>() {
                        }.getType();
                        data = intent.getStringExtra("regions");
                        // Regions come back together with the cities, so a new city choice also
                        // replaces the region selection.
                        selected_region = new Gson().fromJson(data, type);

                        // City state is applied first. With an empty city list, set_city_state
                        // calls filter_city_cancel, which also clears selected_region, so
                        // set_region_state then shows the region button as cleared.
                        set_city_state();
                        set_region_state();
                        new asynctask_getdate(0).execute();
                    }
                }
            });


    /**
     * Result of the region picker. It replaces only the region selection, keeps the cities and
     * reloads from offset 0.
     */
    ActivityResultLauncher<Intent> activity_launcher_region = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent intent = result.getData();
                        Type type = new TypeToken<LinkedList<RegionObject>>() {
                        }.getType();
                        String data = intent.getStringExtra("items");
                        selected_region = new Gson().fromJson(data, type);
                        set_region_state();
                        new asynctask_getdate(0).execute();
                    }
                }
            });


    /**
     * Result of the brand picker. It replaces the brand selection, updates the brand button and
     * reloads from offset 0.
     */
    ActivityResultLauncher<Intent> activity_launcher_brand = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent intent = result.getData();
                        Type type = new TypeToken<LinkedList<BrandObject>>() {
                        }.getType();
                        String data = intent.getStringExtra("items");
                        selected_brand = new Gson().fromJson(data, type);
                        set_brand_state();
                        new asynctask_getdate(0).execute();
                    }
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.retailer_list_layout);
        ctx = this;
        sp = getSharedPreferences("init", Context.MODE_PRIVATE);
        spe = sp.edit();
        // Every request in this screen uses this base URL.
        webservice = Constant.get_webservice();

        //setup toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        // Loaded once, so the same user id goes with every request from this screen.
        current_user = UserObject.get_current_user(ctx);

        //link
        error_msg = findViewById(R.id.error_msg);
        refresh_layout = findViewById(R.id.swipyrefreshlayout);
        listview = findViewById(R.id.listview);

        //prepare list
        mlist = new LinkedList<RetailerObject>();

        // The adapter and the activity share this same list object, so changes to mlist show after
        // notifyDataSetChanged.
        adapter = new RetailerAdapter(mlist, this);
        listview.setAdapter(adapter);

        // The message view also acts as a retry control: tapping it reloads from offset 0 unless a
        // load is already running.
        error_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!refreshing) {
                    new asynctask_getdate(0).execute();
                }
            }
        });

        //listview item click
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mlist directly, and the whole retailer is passed as JSON
                // under "data". This only works while mlist matches what the adapter displays.
                startActivity(new Intent(ctx, RetailerActivity.class).putExtra("data", new Gson().toJson(mlist.get(position))));
            }
        });

        //refresh layout
        refresh_layout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                if (!refreshing) {
                    // get and update
                    if (direction == SwipyRefreshLayoutDirection.TOP) {
                        new asynctask_getdate(0).execute();
                    } else {
                        int index = mlist.size();
                        new asynctask_getdate(index).execute();
                    }
                }
            }
        });

        //search handler
        search_handler = new SearchHandler(ctx);
        // A new search replaces the stored text, and cancelling empties it. Both reload from the
        // first page.
        search_handler.setSearchListener(new SearchHandler.SearchListener() {
            @Override
            public void onSearch(String text) {
                selected_search_text = text;
                new asynctask_getdate(0).execute();
            }

            @Override
            public void onCancel() {
                selected_search_text = "";
                new asynctask_getdate(0).execute();
            }
        });

        //link filterview
        filter_city_btn = findViewById(R.id.filter_city_btn);
        filter_brand_btn = findViewById(R.id.filter_brand_btn);
        filter_work_btn = findViewById(R.id.filter_work_btn);
        filter_location_btn = findViewById(R.id.filter_location_btn);
        filter_region_btn = findViewById(R.id.filter_region_btn);
        filter_city_cancel = findViewById(R.id.filter_city_cancel);
        filter_brand_cancel = findViewById(R.id.filter_brand_cancel);
        filter_work_cancel = findViewById(R.id.filter_work_cancel);
        filter_location_cancel = findViewById(R.id.filter_location_cancel);
        filter_region_cancel = findViewById(R.id.filter_region_cancel);
        filter_city_tv = findViewById(R.id.filter_city_tv);
        filter_brand_tv = findViewById(R.id.filter_brand_tv);
        filter_work_tv = findViewById(R.id.filter_work_tv);
        filter_location_tv = findViewById(R.id.filter_location_tv);
        filter_region_tv = findViewById(R.id.filter_region_tv);

        // Every cancel icon starts hidden. The set_*_state methods and the filter callbacks reveal
        // them once a filter is active.
        filter_city_cancel.setVisibility(View.GONE);
        filter_brand_cancel.setVisibility(View.GONE);
        filter_work_cancel.setVisibility(View.GONE);
        filter_location_cancel.setVisibility(View.GONE);
        filter_region_cancel.setVisibility(View.GONE);

        filter_city_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current city and region selections go to the picker so it can show them
                // preselected. activity_launcher_city handles the reply.
                Intent i = new Intent(ctx, SelectCityActivity.class);
                Type type = new TypeToken<LinkedList<CityObject>>() {
                }.getType();
                // The current city and region selections go out as JSON under "items" and
                // "regions". activity_launcher_city reads the same keys back.
                i.putExtra("items", new Gson().toJson(current_selected_city, type));

                type = new TypeToken<LinkedList<RegionObject>>() {
                }.getType();
                i.putExtra("regions", new Gson().toJson(selected_region, type));
                i.putExtra("single_select", true);
                i.putExtra("show_all_cities", true);
                activity_launcher_city.launch(i);
            }
        });

        filter_region_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Regions are chosen within a city, so without a city the user gets a red message
                // and no picker opens.
                if (current_selected_city.size() == 0) {
                    MultiplatformHelper.show_msg(getString(R.string.error_region_city), "red", ctx, filter_region_btn);
                    return;
                }
                Intent i = new Intent(ctx, SelectRegionActivity.class);
                Type type = new TypeToken<LinkedList<RegionObject>>() {
                }.getType();
                i.putExtra("items", new Gson().toJson(selected_region, type));
                // Only the first selected city is sent. With two cities chosen, regions can be
                // picked for the first one only.
                i.putExtra("city", new Gson().toJson(current_selected_city.get(0)));
                activity_launcher_region.launch(i);
            }
        });

        filter_brand_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ctx, SelectBrandActivity.class);
                Type type = new TypeToken<LinkedList<BrandObject>>() {
                }.getType();
                i.putExtra("items", new Gson().toJson(selected_brand, type));
                activity_launcher_brand.launch(i);
            }
        });

        filter_work_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog receives the current selection. An empty result resets the button
                // through filter_work_cancel, and a non-empty one shows its count, e.g. three
                // selected types give "3 " followed by the mored string.
                DialogHelper.show_filter_work_dialog(ctx, selected_work, new DialogHelper.DialogWorkListener() {
                    @Override
                    public void get_result(JSONArray selected, Dialog dialog) {
                        selected_work = selected;
                        if (selected_work.length() > 0) {
                            filter_work_cancel.setVisibility(View.VISIBLE);
                            filter_work_btn.setBackgroundResource(R.drawable.filter_active_round_bg);
                            filter_work_tv.setText(selected_work.length() + " " + getString(R.string.mored));
                        } else {
                            filter_work_cancel();
                        }
                        new asynctask_getdate(0).execute();
                    }
                });
            }
        });

        filter_location_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a one-time location request. The first fix sets the location filter and
                // reloads.
                init_with_permission();
            }
        });

        filter_city_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the city also clears the region selection, because filter_city_cancel
                // cascades to filter_region_cancel.
                filter_city_cancel();
                new asynctask_getdate(0).execute();
            }
        });

        filter_region_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filter_region_cancel();
                new asynctask_getdate(0).execute();
            }
        });

        filter_brand_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filter_brand_cancel();
                new asynctask_getdate(0).execute();
            }
        });

        filter_work_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filter_work_cancel();
                new asynctask_getdate(0).execute();
            }
        });

        filter_location_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filter_location_cancel();
                new asynctask_getdate(0).execute();
            }
        });

        //get the default filter values from the intent
        try {
            // A caller may preset brands through the "brands" extra. A missing extra makes Gson
            // return null, which is replaced by an empty list, and a parse exception leaves the
            // initial empty list in place.
            Type type = new TypeToken<LinkedList<BrandObject>>() {
            }.getType();
            String data = getIntent().getStringExtra("brands");
            selected_brand = new Gson().fromJson(data, type);
            if (selected_brand == null) {
                selected_brand = new LinkedList<>();
            }
        } catch (Exception e) {
        }

        try {
            Type type = new TypeToken<LinkedList<CityObject>>() {
            }.getType();
            // A caller may likewise preset cities through the "selected_city" extra. This uses the
            // same null and exception handling as the brands.
            String data = getIntent().getStringExtra("selected_city");
            current_selected_city = new Gson().fromJson(data, type);
            if (current_selected_city == null) {
                current_selected_city = new LinkedList<>();
            }
        } catch (Exception e) {
        }

        // States are applied only after both extras are read, so the buttons reflect the presets
        // before the first load at offset 0.
        set_city_state();
        set_brand_state();
        new asynctask_getdate(0).execute();

        // Ads are shown as soon as the manager reports that they have loaded.
        AdManager man = new AdManager(ctx);
        man.setlistener(new AdManager.AdLoadListener() {
            @Override
            public void onloaded() {
                man.show_ads();
            }
        });
        man.load_ads("3");
    }


    public void filter_city_cancel() {
        // Every cancel method returns without changes while a load is running. The reload its
        // button starts still goes ahead with the filters unchanged.
        if (refreshing) {
            return;
        }
        filter_city_cancel.setVisibility(View.GONE);
        filter_city_tv.setText(getString(R.string.filter_city));
        filter_city_btn.setBackgroundResource(R.drawable.filter_disable_round_bg);
        // Clears the list in place. The list came from Gson or from the field initialiser, so no
        // other holder of the list is affected.
        current_selected_city.clear();
        // Regions belong to a chosen city, so dropping the city drops the regions too.
        filter_region_cancel();
    }

    public void filter_region_cancel() {
        if (refreshing) {
            return;
        }
        filter_region_cancel.setVisibility(View.GONE);
        filter_region_tv.setText(getString(R.string.filter_region));
        filter_region_btn.setBackgroundResource(R.drawable.filter_disable_round_bg);
        // Emptying the list means postRequest sends an empty array under "filter_region".
        selected_region.clear();

    }

    public void filter_brand_cancel() {
        if (refreshing) {
            return;
        }
        filter_brand_cancel.setVisibility(View.GONE);
        filter_brand_tv.setText(getString(R.string.filter_brand));
        filter_brand_btn.setBackgroundResource(R.drawable.filter_disable_round_bg);
        // Emptying the list means postRequest sends an empty array under "brand_work".
        selected_brand.clear();

    }

    public void filter_work_cancel() {
        if (refreshing) {
            return;
        }
        filter_work_cancel.setVisibility(View.GONE);
        filter_work_tv.setText(getString(R.string.filter_work_type));
        filter_work_btn.setBackgroundResource(R.drawable.filter_disable_round_bg);
        // Replaced with a fresh empty array, so the next dialog opens with nothing selected and
        // "type_work" is sent as an empty array.
        selected_work = new JSONArray();

    }

    public void filter_location_cancel() {
        if (refreshing) {
            return;
        }
        filter_location_cancel.setVisibility(View.GONE);
        filter_location_btn.setBackgroundResource(R.drawable.filter_disable_round_bg);
        // The coordinates return to their "0" defaults. is_load is reset so the next location
        // request's first fix is accepted again.
        filter_lat = "0";
        filter_lng = "0";
        is_load = false;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    //-----------------------------------
    //  connection
    //-----------------------------------
    public String postRequest(String function_name, int offset) {

        // Request parameters are built as one JSON object. Each list filter is turned into a JSON
        // array string and stored as a string value, so "brand_work" holds the text of an array
        // rather than a nested array.
        FormBody.Builder formBuilder = new FormBody.Builder();
        JSONObject json_params = new JSONObject();
        try {
            json_params.put("user_id", current_user.id);
            json_params.put("offset", offset);
            json_params.put("search_name", selected_search_text);
            JSONArray json_array = new JSONArray();
            for (int i = 0; i < selected_brand.size(); i++) {
                json_array.put(selected_brand.get(i).id);
            }
            json_params.put("brand_work", json_array.toString());
            //---
            json_array = new JSONArray();
            for (int i = 0; i < current_selected_city.size(); i++) {
                // City entries with id "-1" are left out. Cities with ids "-1" and "12" send only
                // "12".
                if (!current_selected_city.get(i).id.equals("-1")) {
                    json_array.put(current_selected_city.get(i).id);
                }
            }
            json_params.put("city", json_array.toString());

            //---
            json_array = new JSONArray();
            for (int i = 0; i < selected_region.size(); i++) {
                json_array.put(selected_region.get(i).id);
            }
            json_params.put("filter_region", json_array.toString());

            //----
            json_params.put("type_work", selected_work.toString());
            json_params.put("latitude", filter_lat);
            json_params.put("longitude", filter_lng);

        } catch (Exception ee) {
        }
        // Any exception while filling the object is swallowed above, so the request still goes out
        // with the keys added before the failure.
        String param = json_params.toString();
        // The whole JSON text goes through MultiplatformHelper.encrypt_string and is sent as the
        // single form field "param".
        param = MultiplatformHelper.encrypt_string(param);
        formBuilder.add("param", param);
        FormBody formBody = formBuilder.build();
        try {
            // A new client is built per call, and execute() waits synchronously for the reply. Any
            // exception, whether from the network, the URL or reading the body, returns null,
            // which the task reports as a connection error.
            OkHttpClient client = new OkHttpClient();
            String url = webservice + function_name;
            Request request = new Request.Builder().url(url).post(formBody).build();
            Response response = client.newCall(request).execute();
            // The body is returned whatever the HTTP status. Parser.get_json and the "result"
            // check decide whether the call succeeded.
            String result = response.body().string();
            return result;
        } catch (Exception ee) {
            return null;
        }

    }

    //-----------------------------------
    //  Messages & Loadings
    //-----------------------------------
    public void show_msg(String msg) {
        // Shows the text persistently in error_msg, which is also the tap-to-retry view. It is
        // used when the list is empty.
        error_msg.setVisibility(View.VISIBLE);
        error_msg.setText(msg);
    }

    public void show_msg(String msg, String color) {
        // Unlike the one-argument version, this does not make error_msg visible itself. It passes
        // the text, colour and view to MultiplatformHelper.show_msg, and it is used when rows are
        // already on screen.
        error_msg.setText(msg);
        MultiplatformHelper.show_msg(msg, color, ctx, error_msg);
    }

    public void show_loading() {
        // The message view is hidden when a load starts. setRefreshing is posted to the layout's
        // queue rather than called directly.
        error_msg.setVisibility(View.GONE);
        refresh_layout.post(new Runnable() {
            @Override
            public void run() {
                refresh_layout.setRefreshing(true);
            }
        });
    }

    public void dismiss_loading() {
        // Refreshing is turned off at once and again through a post. If a show_loading post is
        // still queued, it runs first and this later post turns the spinner back off.
        refresh_layout.setRefreshing(false);
        refresh_layout.post(new Runnable() {
            @Override
            public void run() {
                refresh_layout.setRefreshing(false);
            }
        });
    }


    //-----------------------------------
    //  Request Activity Results
    //-----------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to the superclass. Picker results arrive through the registered launchers
        // instead.
        super.onActivityResult(requestCode, resultCode, data);
    }


    //-----------------------------------
    //  Set States
    //-----------------------------------
    public void set_city_state() {
        // A non-empty selection shows the cancel icon and the active background. The label is the
        // count, e.g. "3 " plus the city string, or the city's title when exactly one is selected.
        // An empty selection resets through filter_city_cancel, which also clears regions.
        if (current_selected_city.size() > 0) {
            filter_city_cancel.setVisibility(View.VISIBLE);
            filter_city_btn.setBackgroundResource(R.drawable.filter_active_round_bg);
            filter_city_tv.setText(current_selected_city.size() + " " + getString(R.string.city));
            if (current_selected_city.size() == 1) {
                filter_city_tv.setText(current_selected_city.get(0).title);
            }
        } else {
            filter_city_cancel();
        }
    }


    public void set_region_state() {
        // Follows the same pattern for regions: the count label or the single title, or a reset
        // through filter_region_cancel when empty.
        if (selected_region.size() > 0) {
            filter_region_cancel.setVisibility(View.VISIBLE);
            filter_region_btn.setBackgroundResource(R.drawable.filter_active_round_bg);
            filter_region_tv.setText(selected_region.size() + " " + getString(R.string.region));
            if (selected_region.size() == 1) {
                filter_region_tv.setText(selected_region.get(0).title);
            }
        } else {
            filter_region_cancel();
        }
    }

    public void set_brand_state() {
        // Follows the same pattern for brands: the count label or the single brand's title, or a
        // reset through filter_brand_cancel when empty.
        if (selected_brand.size() > 0) {
            filter_brand_cancel.setVisibility(View.VISIBLE);
            filter_brand_btn.setBackgroundResource(R.drawable.filter_active_round_bg);
            filter_brand_tv.setText(selected_brand.size() + " " + getString(R.string.brand));
            if (selected_brand.size() == 1) {
                filter_brand_tv.setText(selected_brand.get(0).title);
            }
        } else {
            filter_brand_cancel();
        }
    }

    //----------------------------
    // Location
    //----------------------------

    public void init_with_permission() {

        // The configuration asks for one fix, not tracking, and requests coarse location
        // permission. It tries Google Play Services first with fallback to the default providers,
        // and each provider waits up to 20 * 1000 = 20000 ms. The default providers use 5 * 60 *
        // 1000 = 300000 ms for the required time interval and acceptable time period.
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
                        .setWaitPeriod(20 * 1000).build())
                .useDefaultProviders(new DefaultProviderConfiguration.Builder()
                        .requiredTimeInterval(5 * 60 * 1000)
                        .requiredDistanceInterval(0)
                        .acceptableAccuracy(5.0f)
                        .acceptableTimePeriod(5 * 60 * 1000)
                        .gpsMessage("Turn on GPS?")
                        .setWaitPeriod(ProviderType.GPS, 20 * 1000)
                        .setWaitPeriod(ProviderType.NETWORK, 20 * 1000).build())
                .build();

        // ctx is this activity, so the cast gives the location manager the activity it needs for
        // permission and settings prompts.
        LocationManager locationManager = new LocationManager.Builder(getApplicationContext())
                .activity((Activity) ctx)
                .configuration(awesomeConfiguration)
                .notify(new SimpleLocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        // A null location is ignored and leaves the filter unchanged.
                        if (location == null) {
                            return;
                        }
                        // is_load makes only the first fix reload the list. Later callbacks are
                        // ignored until filter_location_cancel resets the flag.
                        if (!is_load) {
                            is_load = true;
                            //save location
                            filter_lat = "" + location.getLatitude();
                            filter_lng = "" + location.getLongitude();
                            filter_location_cancel.setVisibility(View.VISIBLE);
                            filter_location_btn.setBackgroundResource(R.drawable.filter_active_round_bg);

                            new asynctask_getdate(0).execute();
                        }
                    }

                    @Override
                    public void onLocationFailed(int type) {
                    }
                })
                .build();

        // Starts the request. Results arrive through the listener above.
        locationManager.get();
    }

    protected LocationRequest createLocationRequest() {
        // Used by the Play Services path: high-accuracy updates every 3000 ms, taken no more often
        // than every 1000 ms.
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(3000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return mLocationRequest;
    }

    //------------------------
    // async task
    //------------------------
    public class asynctask_getdate extends NewAsyncTask<Boolean, Boolean, Boolean> {
        /**
         * Filled by doInBackground and merged into mlist only in onPostExecute, so the shown list
         * is changed in one place.
         */
        LinkedList<RetailerObject> temp_list;
        /**
         * Outcome code read by onPostExecute. 0 means success, 1 means no response or empty JSON,
         * 2 means "result" not "true" or a missing or empty "list", and 3 means malformed JSON or
         * a missing "result" key.
         */
        int error = 0;
        /**
         * Offset sent to the server. Zero means a fresh load that replaces the list, and any other
         * value appends a page.
         */
        int index = 0;

        public asynctask_getdate(int index) {
            this.index = index;
        }

        @Override
        protected Boolean doInBackground(Boolean... booleans) {
            temp_list = new LinkedList<RetailerObject>();
            String result = postRequest("get_retailers_list", index);
            if (result == null) {
                error = 1;
                return false;
            }

            String json = Parser.get_json(result);
            // A null or whitespace-only JSON extract counts as a connection error, the same as no
            // response.
            if (json == null || json.trim().equals("")) {
                error = 1;
                return false;
            }
            try {
                JSONObject json_object = new JSONObject(json);
                // getString throws JSONException when "result" is missing, which lands in the
                // outer catch as error 3.
                String status = json_object.getString("result").trim();
                if (!status.equals("true")) {
                    error = 2;
                    return false;
                }

                JSONArray json_array = null;
                // A missing "list" key is treated the same as an empty list, giving error 2
                // instead of error 3.
                try {
                    json_array = json_object.getJSONArray("list");
                } catch (Exception e) {
                }
                if (json_array == null || json_array.length() == 0) {
                    error = 2;
                    return false;
                }

                try {
                    // Exceptions while converting entries are swallowed, and the task still
                    // reports success with whatever reached temp_list. If nothing did,
                    // onPostExecute shows the no-store message on a fresh load.
                    Parser.get_retailer_array(ctx, json_array, temp_list);
                } catch (Exception e) {
                }
            } catch (JSONException json_ex) {
                error = 3;
                return false;
            }
            error = 0;
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // On a fresh load the old rows are removed before the request, so stale results do not
            // stay on screen under new filters.
            if (index == 0) {
                mlist.clear();
                adapter.notifyDataSetChanged();
            }
            // Set before the spinner shows, so swipe, retry and the cancel methods see the load as
            // running from this point.
            refreshing = true;
            show_loading();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            refreshing = false;
            dismiss_loading();
            refresh_layout.setRefreshing(false);

            if (error == 1) {
                //connection error
                if (mlist.size() == 0) {
                    show_msg(getString(R.string.connection_error));
                } else {
                    show_msg(getString(R.string.connection_error), "red");
                }
            } else if (error == 3) {
                //json error
                if (mlist.size() == 0) {
                    show_msg(getString(R.string.programm_error));
                }
            } else if (error == 2) {
                //empty list
                if (index == 0) {
                    show_msg(getString(R.string.no_store));
                    mlist.clear();
                    adapter.mList = mlist;
                    adapter.notifyDataSetChanged();
                }
            } else if (error == 0) {
                // Success on offset 0 replaces the list, and success on a later offset appends to
                // it. For example, 20 rows plus a 20-row page make 40.
                if (index == 0) {
                    mlist.clear();
                }
                mlist.addAll(temp_list);
                adapter.mList = mlist;
                // The list can still be empty here when entry conversion produced nothing, so the
                // no-store message is shown in that case too.
                if (mlist.size() == 0) {
                    show_msg(getString(R.string.no_store));
                }
            }
            adapter.notifyDataSetChanged();
        }
    }


}
