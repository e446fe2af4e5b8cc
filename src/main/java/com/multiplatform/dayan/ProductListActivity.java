/*
 * Shows a product list fetched from the webservice and narrowed by filter chips for city, brand,
 * size, lowest or highest price, price range, type of use and suitable-for. Each chip keeps its
 * selection in a field, and every change starts asynctask_getdate at offset 0, which clears the
 * list. A swipe from the bottom starts it at the current list size, so the next page is appended.
 * postRequest packs every selection into one JSON object, encrypts it and posts it, and the task
 * sorts the reply into a page of products or one of three error codes. The refreshing flag is set
 * while a request runs, and most filter actions return early while it is true.
 */
package com.multiplatform.dayan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.multiplatform.adapter.ProductAdapter;
import com.multiplatform.helper.Constant;
import com.multiplatform.helper.DialogHelper;
import com.multiplatform.helper.MultiplatformHelper;
import com.multiplatform.helper.NewAsyncTask;
import com.multiplatform.helper.Parser;
import com.multiplatform.helper.ads.AdManager;
import com.multiplatform.model.BrandObject;
import com.multiplatform.model.CityObject;
import com.multiplatform.model.ProductObject;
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

/**
 * The filter fields below are the only input to postRequest, so any new filter needs a field here,
 * a chip handler, a cancel handler and a key in postRequest.
 */
public class ProductListActivity extends BaseActivity {

    Context ctx;
    TextView error_msg;
    SwipyRefreshLayout refresh_layout;
    ListView listview;
    LinkedList<ProductObject> mlist;
    ProductAdapter adapter;
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    /**
     * Base URL for postRequest; the action name is appended to it, e.g. "get_products_list".
     */
    String webservice = "";
    View filter_city_btn,filter_city_cancel,filter_brand_btn,filter_brand_cancel;
    View filter_size_btn,filter_size_cancel;
    View filter_lowest_btn,filter_lowest_cancel;
    View filter_highest_btn,filter_highest_cancel;
    View filter_price_btn,filter_price_cancel;
    View filter_suitable_btn,filter_suitable_cancel;
    View filter_type_btn,filter_type_cancel;
    TextView filter_city_tv,filter_brand_tv;
    TextView filter_size_tv;
    TextView filter_price_tv;
    TextView filter_type_tv;
    TextView filter_suitable_tv;
    /**
     * True from asynctask_getdate.onPreExecute until its onPostExecute; pull refresh, the retry
     * tap and most filter handlers ignore input while it is set.
     */
    boolean refreshing = false;
    UserObject current_user = new UserObject();
    /**
     * Replaced whole by the brand picker result; only each entry's id is sent to the server.
     */
    LinkedList<BrandObject> selected_brand = new LinkedList<>();
    String selected_size = "";
    /**
     * Sort flags that are either "1" or ""; choosing lowest clears highest and the reverse, so at
     * most one is "1" at a time.
     */
    String selected_lowest = "";
    String selected_highest = "";
    /**
     * Raw values from the price dialog; they pass through MultiplatformHelper.get_price_filter
     * only when a request is built.
     */
    String selected_price_min = "", selected_price_max = "";
    /**
     * Both arrays are sent to the server as their JSON text; an empty array is sent as "[]".
     */
    JSONArray selected_type = new JSONArray();
    JSONArray selected_suitable = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_list_layout);
        ctx = this;
        sp = getSharedPreferences("init", MODE_PRIVATE);
        spe = sp.edit();
        // Read once here; later changes to Constant's value do not reach this screen.
        webservice = Constant.get_webservice();
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        // Needed before postRequest (user_id) and before the add button check further down.
        current_user = UserObject.get_current_user(ctx);
        //elements
        (error_msg = findViewById(R.id.error_msg)).setOnClickListener(new View
                .OnClickListener() {
            // Tapping the error text retries from offset 0, unless a request is already running.
            @Override public void onClick(View v) {
                if (!refreshing) {
                    new asynctask_getdate(0).execute();
                }
            }
        });
        //add filter views
        filter_city_btn = findViewById(R.id.filter_city_btn);
        filter_brand_btn = findViewById(R.id.filter_brand_btn);
        filter_size_btn = findViewById(R.id.filter_size_btn);
        filter_lowest_btn = findViewById(R.id.filter_lowest_btn);
        filter_highest_btn = findViewById(R.id.filter_highest_btn);
        filter_price_btn = findViewById(R.id.filter_price_btn);
        filter_type_btn = findViewById(R.id.filter_type_btn);
        filter_suitable_btn = findViewById(R.id.filter_suitable_btn);
        filter_city_cancel = findViewById(R.id.filter_city_cancel);
        filter_brand_cancel = findViewById(R.id.filter_brand_cancel);
        filter_size_cancel = findViewById(R.id.filter_size_cancel);
        filter_lowest_cancel = findViewById(R.id.filter_lowest_cancel);
        filter_highest_cancel = findViewById(R.id.filter_highest_cancel);
        filter_price_cancel = findViewById(R.id.filter_price_cancel);
        filter_type_cancel = findViewById(R.id.filter_type_cancel);
        filter_suitable_cancel = findViewById(R.id.filter_suitable_cancel);
        filter_city_tv = findViewById(R.id.filter_city_tv);
        filter_brand_tv = findViewById(R.id.filter_brand_tv);
        filter_size_tv = findViewById(R.id.filter_size_tv);
        filter_price_tv = findViewById(R.id.filter_price_tv);
        filter_type_tv = findViewById(R.id.filter_type_tv);
        filter_suitable_tv = findViewById(R.id.filter_suitable_tv);
        // All cancel buttons start hidden; each is shown again only when its filter gets a value,
        // here from the intent or later from a picker.
        filter_city_cancel.setVisibility(View.GONE);
        filter_brand_cancel.setVisibility(View.GONE);
        filter_size_cancel.setVisibility(View.GONE);
        filter_lowest_cancel.setVisibility(View.GONE);
        filter_highest_cancel.setVisibility(View.GONE);
        filter_price_cancel.setVisibility(View.GONE);
        filter_type_cancel.setVisibility(View.GONE);
        filter_suitable_cancel.setVisibility(View.GONE);
        // Brands may come preselected from the caller as a Gson JSON list in the "brands" extra; a
        // missing extra gives null, which becomes an empty list.
        try {
            Type brand_list_type = new TypeToken<LinkedList<BrandObject>>() {}.getType();
            selected_brand = new Gson().fromJson(getIntent().getStringExtra("brands"), brand_list_type);
            if (selected_brand == null) {
                selected_brand = new LinkedList<>();
            }
            // With three brands the label reads "3 " followed by the brand string.
            if (selected_brand.size() > 0) {
                filter_brand_cancel.setVisibility(View.VISIBLE);
                filter_brand_btn.setBackgroundResource(R.drawable.filter_active_round_bg);
                filter_brand_tv.setText(selected_brand.size() + " " + getString(R.string.brand));
            } else {
                // Runs before the first request starts, so refreshing is still false and the reset
                // is not skipped.
                filter_brand_cancel();
            }
        } catch (Exception e) {
        }
        // Opens the city picker with the current selection as JSON; the chosen list comes back
        // through activity_launcher_city.
        filter_city_btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(ctx, SelectCityActivity.class);
                Type listType = new TypeToken<LinkedList<CityObject>>() {}.getType();
                // current_selected_city is declared further down but set by a field initializer,
                // so it already holds a list when this click runs.
                intent.putExtra("items", new Gson().toJson(current_selected_city, listType));
                intent.putExtra("show_all_cities", true);
                activity_launcher_city.launch(intent);
            }
        });
        // Same round trip as the city chip, with the result handled by activity_launcher_brand.
        filter_brand_btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(ctx, SelectBrandActivity.class);
                Type brand_list_type = new TypeToken<LinkedList<BrandObject>>() {}.getType();
                intent.putExtra("items", new Gson().toJson(selected_brand, brand_list_type));
                activity_launcher_brand.launch(intent);
            }
        });
        filter_size_btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The dialog starts from the current size; on accept the label shows the size
                // followed by the size string and the list reloads from offset 0.
                DialogHelper.show_filter_size_dialog(ctx, selected_size, new DialogHelper
                        .GetSizeListener() {
                    @Override public void size_accepted(String size, Dialog dialog) {
                        // While a request runs the accept is ignored and the dialog stays open,
                        // since dismiss is only reached below.
                        if (refreshing) {
                            return;
                        }
                        selected_size = size;
                        filter_size_cancel.setVisibility(View.VISIBLE);
                        filter_size_btn.setBackgroundResource(R.drawable.filter_active_round_bg);
                        filter_size_tv.setText(selected_size + " " + getString(R.string.size));
                        new asynctask_getdate(0).execute();
                        dialog.dismiss();
                    }
                });
            }
        });
        // Picking lowest switches highest off in both state and UI before reloading.
        filter_lowest_btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (refreshing) {
                    return;
                }
                selected_lowest = "1";
                selected_highest = "";
                filter_lowest_cancel.setVisibility(View.VISIBLE);
                filter_highest_cancel.setVisibility(View.GONE);
                filter_lowest_btn.setBackgroundResource(R.drawable.filter_active_round_bg);
                filter_highest_btn.setBackgroundResource(R.drawable.filter_disable_round_bg);
                new asynctask_getdate(0).execute();
            }
        });
        // Mirror of the lowest handler: highest becomes "1" and lowest is cleared.
        filter_highest_btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (refreshing) {
                    return;
                }
                selected_lowest = "";
                selected_highest = "1";
                filter_highest_cancel.setVisibility(View.VISIBLE);
                filter_lowest_cancel.setVisibility(View.GONE);
                filter_highest_btn.setBackgroundResource(R.drawable.filter_active_round_bg);
                filter_lowest_btn.setBackgroundResource(R.drawable.filter_disable_round_bg);
                new asynctask_getdate(0).execute();
            }
        });
        filter_type_btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The dialog is given the current type array and its result replaces it whole;
                // build_id is not used here.
                DialogHelper.show_type_of_use_dialog(ctx, selected_type, true, new DialogHelper
                        .DialogTypeOfUseListener() {
                    @Override public void get_result(String build_id, JSONArray array, Dialog dlg) {
                        if (refreshing) {
                            return;
                        }
                        selected_type = array;
                        filter_type_cancel.setVisibility(View.VISIBLE);
                        filter_type_btn.setBackgroundResource(R.drawable.filter_active_round_bg);
                        new asynctask_getdate(0).execute();
                    }
                });
            }
        });
        filter_price_btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Both bounds are replaced together; get_price_filter converts them only when the
                // request is sent.
                DialogHelper.show_filter_price_dialog(ctx, selected_price_min, selected_price_max,
                        new DialogHelper.DialogPriceListener() {
                            @Override public void get_result(String min_price, String max_price,
                                                             Dialog dialog) {
                                if (refreshing) {
                                    return;
                                }
                                selected_price_min = min_price;
                                selected_price_max = max_price;
                                filter_price_cancel.setVisibility(View.VISIBLE);
                                filter_price_btn.setBackgroundResource(R.drawable
                                        .filter_active_round_bg);
                                new asynctask_getdate(0).execute();
                            }
                        });
            }
        });
        filter_suitable_btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The suitable-for choices come back as JSON text in build_id.
                DialogHelper.show_suitable_for_dialog(ctx, selected_suitable, new DialogHelper
                        .DialogCustomListener() {
                    @Override public void get_result(String build_id, Dialog dlg) {
                        if (refreshing) {
                            return;
                        }
                        // If build_id is not a valid JSON array the previous selection stays, yet
                        // the chip is still marked active and the list reloads.
                        try {
                            selected_suitable = new JSONArray(build_id);
                        } catch (Exception e) {
                        }
                        filter_suitable_cancel.setVisibility(View.VISIBLE);
                        // The label is built from the stored array, so it matches what will be
                        // sent.
                        filter_suitable_tv.setText(MultiplatformHelper.get_label_suitable_for
                                (selected_suitable.toString(), ctx));
                        filter_suitable_btn.setBackgroundResource(R.drawable
                                .filter_active_round_bg);
                        new asynctask_getdate(0).execute();
                    }
                });
            }
        });
        // Each cancel button resets its filter and reloads from offset 0.
        filter_city_cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                filter_city_cancel();
                new asynctask_getdate(0).execute();
            }
        });
        filter_brand_cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                filter_brand_cancel();
                new asynctask_getdate(0).execute();
            }
        });
        filter_size_cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                filter_size_cancel();
                new asynctask_getdate(0).execute();
            }
        });
        // Only the lowest flag is cleared; highest is left as it is.
        filter_lowest_cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (refreshing) {
                    return;
                }
                selected_lowest = "";
                filter_lowest_cancel.setVisibility(View.GONE);
                filter_lowest_btn.setBackgroundResource(R.drawable.filter_disable_round_bg);
                new asynctask_getdate(0).execute();
            }
        });
        filter_highest_cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (refreshing) {
                    return;
                }
                selected_highest = "";
                filter_highest_cancel.setVisibility(View.GONE);
                filter_highest_btn.setBackgroundResource(R.drawable.filter_disable_round_bg);
                new asynctask_getdate(0).execute();
            }
        });
        // Type, price and suitable cancels reset their state without checking refreshing first.
        filter_type_cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                selected_type = new JSONArray();
                filter_type_cancel.setVisibility(View.GONE);
                filter_type_btn.setBackgroundResource(R.drawable.filter_disable_round_bg);
                new asynctask_getdate(0).execute();
            }
        });
        filter_price_cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                selected_price_min = "";
                selected_price_max = "";
                filter_price_cancel.setVisibility(View.GONE);
                filter_price_btn.setBackgroundResource(R.drawable.filter_disable_round_bg);
                new asynctask_getdate(0).execute();
            }
        });
        filter_suitable_cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                selected_suitable = new JSONArray();
                filter_suitable_cancel.setVisibility(View.GONE);
                filter_suitable_tv.setText(getString(R.string.suitable_for));
                filter_suitable_btn.setBackgroundResource(R.drawable.filter_disable_round_bg);
                new asynctask_getdate(0).execute();
            }
        });
        //data
        selected_size = getIntent().getStringExtra("selected_size");
        // A missing size extra becomes "", which postRequest sends as an empty size; a blank value
        // leaves the chip inactive.
        if (selected_size == null) {
            selected_size = "";
        } else {
            if (!selected_size.trim().equals("")) {
                filter_size_cancel.setVisibility(View.VISIBLE);
                filter_size_btn.setBackgroundResource(R.drawable.filter_active_round_bg);
                filter_size_tv.setText(selected_size + " " + getString(R.string.size));
            }
        }
        // Cities may also arrive preselected as a Gson JSON list in the "selected_city" extra; a
        // missing extra gives an empty list.
        try {
            Type cities_type = new TypeToken<LinkedList<CityObject>>() {}.getType();
            current_selected_city = new Gson().fromJson(getIntent().getStringExtra
                    ("selected_city"), cities_type);
            if (current_selected_city == null) {
                current_selected_city = new LinkedList<>();
            }
        } catch (Exception e) {
        }
        // Syncs the city chip with the loaded selection before the first request, so
        // filter_city_cancel is not blocked by refreshing.
        set_city_state();
        // Must run before the first asynctask_getdate, because show_loading and dismiss_loading
        // use refresh_layout.
        swipyrefreshlayout();
        listview = findViewById(R.id.listview);
        // mlist and the adapter share one list object; the task changes mlist and then notifies
        // the adapter.
        mlist = new LinkedList<>();
        adapter = new ProductAdapter(mlist, this);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long
                    id) {
                // The tapped product goes to ProductActivity as Gson JSON in the "data" extra.
                ProductObject current_item = mlist.get(position);
                startActivity(new Intent(ctx, ProductActivity.class).putExtra("data", new Gson()
                        .toJson(current_item)));
            }
        });
        // First load, from offset 0 with every filter read from the intent above.
        new asynctask_getdate(0).execute();

        // The add button is visible only when MultiplatformHelper.is_verified_partner accepts the
        // current user.
        if(MultiplatformHelper.is_verified_partner(current_user)) {
            findViewById(R.id.add_btn).setVisibility(View.VISIBLE);
        }else {
            findViewById(R.id.add_btn).setVisibility(View.GONE);
        }

        findViewById(R.id.add_btn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(ctx, AddProductActivity.class);
                startActivity(intent);
            }
        });

        // Ads are shown only after the load listener fires.
        AdManager adManager = new AdManager(ctx);
        adManager.setlistener(new AdManager.AdLoadListener() {
            @Override public void onloaded() {
                adManager.show_ads();
            }
        });
        adManager.load_ads("4");
    }

    /**
     * Wires the pull gesture to the loader: a pull from the top reloads, a pull from the bottom
     * loads the next page.
     */
    public void swipyrefreshlayout() {
        refresh_layout = findViewById(R.id.swipyrefreshlayout);
        refresh_layout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh(SwipyRefreshLayoutDirection direction) {
                if (refreshing) {
                    return;
                }
                // A pull from the top starts at offset 0, which clears the list in onPreExecute.
                if (direction == SwipyRefreshLayoutDirection.TOP) {
                    new asynctask_getdate(0).execute();
                } else {
                    // The offset is the number of products already shown, e.g. 20 items loaded
                    // gives offset 20 for the next page.
                    int start_point = mlist.size();
                    new asynctask_getdate(start_point).execute();
                }
            }
        });
    }

    /**
     * Resets the city chip to its default label and empties the selection; while a request runs it
     * does nothing.
     */
    public void filter_city_cancel() {
        if (refreshing) {
            return;
        }
        filter_city_cancel.setVisibility(View.GONE);
        filter_city_tv.setText(getString(R.string.filter_city));
        filter_city_btn.setBackgroundResource(R.drawable.filter_disable_round_bg);
        // Clears the list in place, so callers holding the same list see it empty too.
        current_selected_city.clear();
    }

    /**
     * Brand version of the same reset; cancelling during a request leaves the selection unchanged.
     */
    public void filter_brand_cancel() {
        if (refreshing) {
            return;
        }
        filter_brand_cancel.setVisibility(View.GONE);
        filter_brand_tv.setText(getString(R.string.filter_brand));
        filter_brand_btn.setBackgroundResource(R.drawable.filter_disable_round_bg);
        selected_brand.clear();
    }

    /**
     * Size version; the size is reset to "", which postRequest sends as an empty size.
     */
    public void filter_size_cancel() {
        if (refreshing) {
            return;
        }
        filter_size_cancel.setVisibility(View.GONE);
        filter_size_tv.setText(getString(R.string.filter_size));
        filter_size_btn.setBackgroundResource(R.drawable.filter_disable_round_bg);
        selected_size = "";
    }

    /**
     * The toolbar up arrow acts as back; the call still falls through to the superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    //-----------------------------get data
    public String postRequest(String action, int index) {
        // Builds one JSON object from the current filter fields, encrypts it into the single form
        // field "param", and posts it with a blocking OkHttp call; returns the body text, or null
        // if the call throws.
        RequestBody postdata;
        FormBody.Builder formEncodingBuilder = new FormBody.Builder();
        //param
        JSONObject object = new JSONObject();
        try {
            // A failure while filling the object is swallowed, and whatever keys were already
            // added are still sent.
            object.put("user_id", current_user.id);
            object.put("size", selected_size);
            object.put("lowest_price", selected_lowest);
            object.put("highest_price", selected_highest);
            // Both price bounds pass through the helper first, so the server gets its converted
            // values, not the raw dialog input.
            String max_filter_val = MultiplatformHelper.get_price_filter(ctx, selected_price_max);
            object.put("price_max", max_filter_val);
            String min_filter_val = MultiplatformHelper.get_price_filter(ctx, selected_price_min);
            object.put("price_min", min_filter_val);
            // Brand ids are sent as the text of a JSON array, e.g. ids 3 and 7 become "[3,7]" or
            // the string form ["3","7"], depending on the id type.
            JSONArray brand_array = new JSONArray();
            for (int i = 0; i < selected_brand.size(); i++) {
                brand_array.put(selected_brand.get(i).id);
            }
            object.put("brand", brand_array.toString());
            object.put("type_of_use", selected_type.toString());
            object.put("suitable_for", selected_suitable.toString());
            // The page start is the number of items to skip; 0 asks for the first page.
            object.put("offset", index);
            JSONArray city_array = new JSONArray();
            for (int i = 0; i < current_selected_city.size(); i++) {
                // Cities whose id is "-1" are left out, so a selection made only of such entries
                // sends "[]".
                if (!current_selected_city.get(i).id.equals("-1")) {
                    city_array.put(current_selected_city.get(i).id);
                }
            }
            object.put("city_id", city_array.toString());
        } catch (Exception e) {
        }
        // The server sees only this encrypted string, not the separate fields.
        formEncodingBuilder.add("param", MultiplatformHelper.encrypt_string(object.toString()));
        postdata = formEncodingBuilder.build();
        try {
            // A new client is built for every request.
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(webservice + action).post(postdata).build();
            // A synchronous call; it blocks the calling thread until the reply arrives or an
            // exception is thrown.
            Response response = client.newCall(request).execute();
            String responseData = response.body().string();
            return responseData;
        }
        catch (Exception e) {
            // Any network or body read failure becomes null, which the task reports as a
            // connection error.
            return null;
        }
    }

    /**
     * Shows the message in the retry text view; used when the list is empty, so the text fills the
     * screen and a tap retries.
     */
    public void show_msg(String msg) {
        error_msg.setVisibility(View.VISIBLE);
        error_msg.setText(msg);
    }

    /**
     * Variant used when products are already on screen; display is left to
     * MultiplatformHelper.show_msg with the given colour type.
     */
    public void show_msg(String msg, String type) {
        error_msg.setText(msg);
        MultiplatformHelper.show_msg(msg, type, ctx, error_msg);
    }

    /**
     * Hides any old message; setRefreshing(true) is posted, so it runs later on the view's message
     * queue.
     */
    public void show_loading() {
        error_msg.setVisibility(View.GONE);
        refresh_layout.post(new Runnable() {
            @Override public void run() {
                refresh_layout.setRefreshing(true);
            }
        });
    }

    public void dismiss_loading() {
        refresh_layout.setRefreshing(false);
        // The second call is posted, so it runs after any setRefreshing(true) still queued by
        // show_loading and the spinner ends hidden.
        refresh_layout.post(new Runnable() {
            @Override public void run() {
                refresh_layout.setRefreshing(false);
            }
        });
    }

    /**
     * Fetches one page from the given offset; error is 0 for success, 1 for no reply or empty
     * JSON, 2 for a false result or empty list, and 3 for unparsable JSON.
     */
    public class asynctask_getdate extends NewAsyncTask<Boolean, Boolean, Boolean> {
        int index = 0;
        int error = 0;
        LinkedList<ProductObject> temp_list;

        /**
         * index 0 means a full reload and any other value appends a page from that offset.
         */
        public asynctask_getdate(int index) {
            this.index = index;
        }

        @Override protected void onPreExecute() {
            super.onPreExecute();
            // A reload empties the visible list at once, so old results do not stay on screen
            // under new filters.
            if (index == 0) {
                mlist.clear();
                adapter.notifyDataSetChanged();
            }
            // Set here, before the request, so filter handlers that check it stop changing state
            // while it runs.
            refreshing = true;
            show_loading();
        }

        /**
         * Collects products into temp_list and never touches mlist; the list is only changed in
         * onPostExecute.
         */
        @Override protected Boolean doInBackground(Boolean... params) {
            temp_list = new LinkedList<ProductObject>();
            String response = postRequest("get_products_list", index);
            //1. server error
            if (response == null) {
                // A null reply means postRequest threw.
                error = 1;
                return false;
            }
            //2. json error
            String json = Parser.get_json(response);
            // Parser.get_json takes the JSON part out of the raw reply; null or blank is counted
            // as a connection error.
            if (json == null || json.trim().equals("")) {
                error = 1;
                return false;
            }
            //3. check result
            try {
                JSONObject object = new JSONObject(json);
                // Any value of "result" other than "true", after trimming, counts as no products.
                if (!object.getString("result").trim().equals("true")) {
                    error = 2;
                    return false;
                }
                //4. get jsonarray
                JSONArray product_array = null;
                // A missing "list" key leaves product_array null, which is counted as no products
                // instead of an exception.
                try {
                    product_array = object.getJSONArray("list");
                } catch (Exception e) {
                }
                // An empty page is error 2, which is also how a bottom pull past the last page
                // ends.
                if (product_array == null || product_array.length() == 0) {
                    error = 2;
                    return false;
                }
                // A parse failure here is swallowed, and the page may hold fewer products than the
                // array had.
                try {
                    Parser.get_product_array(ctx, product_array, temp_list);
                } catch (Exception e) {
                }
                // Success is reported even when temp_list is empty; onPostExecute then shows the
                // no-product message if nothing at all is shown.
                error = 0;
                return true;
            } catch (JSONException e) {
                // Reached when the reply text is not valid JSON or lacks the "result" key.
                error = 3;
                return false;
            }
        }

        /**
         * Clears refreshing first so the UI takes input again, then turns the error code into a
         * message or list change.
         */
        @Override protected void onPostExecute(Boolean result) {
            refreshing = false;
            dismiss_loading();
            refresh_layout.setRefreshing(false);
            // A connection error covers the screen only when nothing is shown; otherwise it goes
            // through the coloured variant and the loaded products stay.
            if (error == 1) {
                if (mlist.size() == 0) {
                    show_msg(getString(R.string.connection_error));
                } else {
                    show_msg(getString(R.string.connection_error), "red");
                }
            } else if (error == 3) {
                // A parse error is shown only on an empty list; with products on screen it is
                // silent.
                if (mlist.size() == 0) {
                    show_msg(getString(R.string.programm_error));
                }
            } else if (error == 2) {
                // With no products the message appears only for a reload; an empty later page
                // changes nothing.
                if (index == 0) {
                    show_msg(getString(R.string.no_product));
                    mlist.clear();
                    adapter.mList = mlist;
                    adapter.notifyDataSetChanged();
                }
            } else if (error == 0) {
                // Success on a reload replaces the list; on a later page the items are appended
                // after the current ones.
                if (index == 0) {
                    mlist.clear();
                }
                mlist.addAll(temp_list);
                // Points the adapter at mlist again, so it draws the list this task filled.
                adapter.mList = mlist;
                if (mlist.size() == 0) {
                    show_msg(getString(R.string.no_product));
                }
            }
            // Runs for every outcome, including errors that left the list as it was.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Selected cities; it starts empty and is replaced whole by the intent extra in onCreate or by
     * the picker result.
     */
    public LinkedList<CityObject> current_selected_city = new LinkedList<>();
    /**
     * Registered as a field initializer, so the launcher exists before onCreate and can be
     * launched from the city chip. On RESULT_OK the returned list replaces the selection, the chip
     * is updated and the list reloads from offset 0.
     */
    ActivityResultLauncher<Intent> activity_launcher_city = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();
                Type listType = new TypeToken<LinkedList<CityObject>>() {
                }.getType();
                current_selected_city = new Gson().fromJson(data.getStringExtra("items"), listType);
                set_city_state();
                new asynctask_getdate(0).execute();
            }
        }
    });

    /**
     * One city shows its title, several show the count followed by the city string, e.g. "2 " and
     * then the city string; an empty selection resets the chip.
     */
    public void set_city_state() {
        if(current_selected_city.size() > 0) {
            filter_city_cancel.setVisibility(View.VISIBLE);
            filter_city_btn.setBackgroundResource(R.drawable.filter_active_round_bg);
            filter_city_tv.setText(current_selected_city.size() + " " + getString(R.string.city));
            // Overwrites the count label set just above whenever exactly one city is selected.
            if(current_selected_city.size() == 1) {
                filter_city_tv.setText(current_selected_city.get(0).title);
            }
        }else {
            filter_city_cancel();
        }
    }

    /**
     * Brand picker result, registered at construction for the same reason as activity_launcher_city.
     * The returned JSON list replaces selected_brand entirely, and the list reloads from offset 0.
     */
    ActivityResultLauncher<Intent> activity_launcher_brand = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();
                Type listType = new TypeToken<LinkedList<BrandObject>>() {
                }.getType();
                // An empty returned list resets the chip through filter_brand_cancel, and the list
                // still reloads below.
                selected_brand = new Gson().fromJson(data.getStringExtra("items"), listType);
                if(selected_brand.size() > 0) {
                    filter_brand_cancel.setVisibility(View.VISIBLE);
                    filter_brand_btn.setBackgroundResource(R.drawable.filter_active_round_bg);
                    filter_brand_tv.setText(selected_brand.size() + " " + getString(R.string.brand));
                }else {
                    filter_brand_cancel();
                }
                new asynctask_getdate(0).execute();
            }
        }
    });

    /**
     * Only passes the call to the superclass; the picker results come through the two registered
     * launchers.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
