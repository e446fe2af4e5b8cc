/*
 * Builds a home screen of six horizontal lists: stories, retailers, wholesalers, brands, products,
 * and a mixed list of retailers and wholesalers. All six are filled from one "home_page" web call,
 * and the screen also offers city, search, profile and menu entry points. onCreate wires the
 * adapters and listeners and starts the first load. asynctask_getdata posts the user id and
 * selected city ids through postRequest off the UI thread, then copies the parsed results into the
 * shared lists on the UI thread. Each reload clears every list first, and only the task held in
 * current_load may publish its results. Which stories were viewed is kept in the "viewed_stories"
 * preference string, which the story tap handler, the load task and onResume all read or write.
 */
package com.multiplatform.dayan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chootdev.recycleclick.RecycleClick;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.multiplatform.adapter.HomeBrandAdapter;
import com.multiplatform.adapter.HomeProductAdapter;
import com.multiplatform.adapter.HomeRetailerAdapter;
import com.multiplatform.adapter.HomeRingAdapter;
import com.multiplatform.adapter.HomeStoryAdapter;
import com.multiplatform.adapter.HomeWholesalerAdapter;
import com.multiplatform.enums.UserLevel;
import com.multiplatform.enums.UserType;
import com.multiplatform.helper.Constant;
import com.multiplatform.helper.DialogHelper;
import com.multiplatform.helper.FireBaseTokenSender;
import com.multiplatform.helper.MultiplatformHelper;
import com.multiplatform.helper.NewAsyncTask;
import com.multiplatform.helper.Parser;
import com.multiplatform.helper.UploadImageHelper;
import com.multiplatform.helper.ads.AdManager;
import com.multiplatform.model.BrandObject;
import com.multiplatform.model.CityObject;
import com.multiplatform.model.ProductObject;
import com.multiplatform.model.RetailerObject;
import com.multiplatform.model.StoryObject;
import com.multiplatform.model.UserObject;
import com.multiplatform.model.WholesalerObject;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.qintong.library.InsLoadingView;

import java.lang.reflect.Type;
import java.util.LinkedList;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity {

    Context ctx;
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    String webservice = "";
    /**
     * Set by onPreExecute and cleared only by the onPostExecute of the task still in current_load.
     * Only the pull-to-refresh listener checks it; the city and add-story callbacks start a load
     * regardless.
     */
    boolean refreshing = false;
    SwipyRefreshLayout refresh_layout;
    RecyclerView story_recycle, retailer_recycle, brand_recycle, wholesaler_recycle, product_recycle, ring_recycle;
    LinkedList<StoryObject> story_mlist;
    LinkedList<RetailerObject> retailer_mlist;
    LinkedList<BrandObject> brand_mlist;
    LinkedList<WholesalerObject> wholesaler_mlist;
    LinkedList<ProductObject> product_mlist;
    /**
     * Holds both RetailerObject and WholesalerObject items, so its click handler has to test each
     * item's runtime type before opening a screen.
     */
    LinkedList<Object> ring_mlist;
    TextView error_msg;
    HomeProductAdapter product_adapter;
    HomeWholesalerAdapter wholesaler_adapter;
    HomeRetailerAdapter retailer_adapter;
    HomeBrandAdapter brand_adapter;
    HomeRingAdapter ring_adapter;
    /**
     * exit_handler resets the back-press counter after a delay, and story_handler runs the delayed
     * opening of a tapped story. Both run on the main looper, so they touch views and lists on the
     * UI thread.
     */
    Handler exit_handler, story_handler;
    /**
     * Back presses counted inside the current three-second window; exit_handler sets it back to 0.
     */
    int exit_try = 0;
    /**
     * Replaced in onCreate by the stored user, which seeds selected_city and supplies user_id for
     * every request.
     */
    UserObject current_user = new UserObject();
    UploadImageHelper upload_helper;
    HomeStoryAdapter story_adapter;
    // the latest page load; an earlier one still running shows nothing when it ends
    asynctask_getdata current_load;

    /**
     * Results from AddStoryActivity. Only RESULT_OK triggers a full reload, which clears and
     * refetches every list; any other result leaves the screen as it is.
     */
    ActivityResultLauncher<Intent> activity_launcher_add_story = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        new asynctask_getdata("0").execute();
                    }
                }
            });

    /**
     * Results from SelectCityActivity. The "items" extra is a JSON list of CityObject that
     * replaces selected_city. The headings are then rebuilt and the page is reloaded, so the next
     * request carries the new city ids.
     */
    ActivityResultLauncher<Intent> activity_launcher_city = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    Type listType = new TypeToken<LinkedList<CityObject>>(){}.getType();
                    String items = data.getStringExtra("items");
                    selected_city = new Gson().fromJson(items, listType);
                    set_city_state();
                    new asynctask_getdata("0").execute();
                }
            }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, because those lookups read
        // views from this layout.
        setContentView(R.layout.home_layout2);
        getSupportActionBar().hide();
        ctx = this;
        // The "init" preferences hold the "viewed_stories" marker string and the
        // "reload_story_view" flag used by the story code.
        sp = getSharedPreferences("init", MODE_PRIVATE);
        spe = sp.edit();
        webservice = Constant.get_webservice();
        error_msg = findViewById(R.id.error_msg);
        // The delayed message posted by onBackPressed lands here and reopens the exit window by
        // zeroing the counter.
        exit_handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                exit_try = 0;
            }
        };
        error_msg.setVisibility(View.GONE);
        // Loaded before the city list is seeded and before the name is shown, because both read
        // fields of this object.
        current_user = UserObject.get_current_user(ctx);
        refresh_layout = findViewById(R.id.swipyrefreshlayout);
        dont_finish = true;
        story_recycle = findViewById(R.id.story_recycle);
        retailer_recycle = findViewById(R.id.retailer_recycle);
        brand_recycle = findViewById(R.id.brand_recycle);
        wholesaler_recycle = findViewById(R.id.wholesaler_recycle);
        product_recycle = findViewById(R.id.product_recycle);
        ring_recycle = findViewById(R.id.ring_recycle);
        story_mlist = new LinkedList<>();
        retailer_mlist = new LinkedList<>();
        brand_mlist = new LinkedList<>();
        wholesaler_mlist = new LinkedList<>();
        product_mlist = new LinkedList<>();
        ring_mlist = new LinkedList<>();
        // The selection starts from the user's own city. If that city's id is empty or the text
        // "null", the list stays empty, the label shows all cities and the request sends an empty
        // city_id array.
        selected_city.clear();
        if (!current_user.city.id.equals("") && !current_user.city.id.equals("null")) {
            selected_city.add(current_user.city);
        }
        set_city_state();
        story_adapter = new HomeStoryAdapter(story_mlist, HomeActivity.this);
        retailer_adapter = new HomeRetailerAdapter(retailer_mlist, HomeActivity.this);
        brand_adapter = new HomeBrandAdapter(brand_mlist, HomeActivity.this);
        wholesaler_adapter = new HomeWholesalerAdapter(wholesaler_mlist, HomeActivity.this);
        product_adapter = new HomeProductAdapter(product_mlist, HomeActivity.this);
        ring_adapter = new HomeRingAdapter(ring_mlist, HomeActivity.this);
        // The ImageView handed to the helper is never added to the layout. On this screen the
        // helper is used for its change listener, which passes the chosen image path on to
        // AddStoryActivity.
        upload_helper = new UploadImageHelper(ctx, 0, true, true, new ImageView(ctx));
        upload_helper.width = 9;
        upload_helper.height = 16;
        upload_helper.setOnChangeListener(new UploadImageHelper.OnchangePicListener() {
            @Override
            public void changed(int index, boolean item_deleted, String image_path) {
                Intent intent = new Intent(ctx, AddStoryActivity.class);
                intent.putExtra("image_path", image_path);
                activity_launcher_add_story.launch(intent);
            }
        });
        // All six lists use horizontal, reversed layout managers. The story list sets reverse
        // layout a second time through the setter, with the same value the constructor already
        // passed.
        LinearLayoutManager story_mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, true);
        story_mLayoutManager.setReverseLayout(true);
        story_recycle.setLayoutManager(story_mLayoutManager);
        story_recycle.setAdapter(story_adapter);
        story_adapter.set_listener(new HomeStoryAdapter.OnItemClickListener() {
            @Override
            public void onclick(int index, View v) {
                // refreshing_index is -1 when no story is waiting on story_handler. While one is
                // pending, further taps are ignored, so only one StoryActivity launch is queued at
                // a time.
                if (story_adapter.refreshing_index != -1) {
                    return;
                }
                // The id "-1" marks the add-story entry. Picking an image goes through
                // upload_helper, whose listener opens AddStoryActivity. A RESULT_OK from there
                // reloads the page through activity_launcher_add_story.
                if (story_mlist.get(index).id.equals("-1")) {
                    upload_helper.selectImage("1", false);
                } else {
                    // The tapped item shows its loading ring for two seconds, and then
                    // story_handler opens StoryActivity for it.
                    story_adapter.refreshing_index = index;
                    story_mlist.get(index).status = InsLoadingView.Status.LOADING;
                    story_adapter.notifyItemChanged(index);
                    story_handler.sendEmptyMessageDelayed(0, 2000);
                }
            }
        });

        // Takes the pending index and clears it, marks the story as clicked and records its id,
        // then opens StoryActivity with every story except add-story entries. The index is lowered
        // once for each "-1" entry, so it still points at the same story in the filtered list. For
        // example, with the add entry at 0 and a tap at 3, StoryActivity receives index 2.
        story_handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int index = story_adapter.refreshing_index;
                story_adapter.refreshing_index = -1;
                story_mlist.get(index).status = InsLoadingView.Status.CLICKED;
                // viewed story ids are kept as "*id*" markers, the latest one moved to the end
                String temp = sp.getString("viewed_stories", "").replace("*" + story_mlist.get(index).id + "*", "");
                // Example: stored "*7**9*" and id 7 give temp "*9*" and res "*9**7*", so each id
                // appears at most once.
                String res = temp + "*" + story_mlist.get(index).id + "*";
                // apply() updates the in-memory preferences at once, so a later contains check in
                // onPostExecute or onResume already sees this id.
                spe.putString("viewed_stories", res).apply();
                story_adapter.notifyItemChanged(index);
                LinkedList<StoryObject> temp_list = new LinkedList<>();
                for (int i = 0; i < story_mlist.size(); i++) {
                    if (!story_mlist.get(i).id.equals("-1")) {
                        temp_list.add(story_mlist.get(i));
                    } else {
                        index--;
                    }
                }
                Intent intent = new Intent(ctx, StoryActivity.class);
                Type listType = new TypeToken<LinkedList<StoryObject>>(){}.getType();
                // The filtered list travels as JSON under "data", with the position under "index";
                // both are built from the current story_mlist at the moment the message runs.
                intent.putExtra("data", new Gson().toJson(temp_list, listType));
                intent.putExtra("index", index);
                ctx.startActivity(intent);
            }
        };

        LinearLayoutManager wholesaler_mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, true);
        wholesaler_recycle.setLayoutManager(wholesaler_mLayoutManager);
        wholesaler_recycle.setAdapter(wholesaler_adapter);
        // The click position indexes wholesaler_mlist directly, and the tapped item is passed on
        // as JSON under "data".
        RecycleClick.addTo(wholesaler_recycle).setOnItemClickListener(new RecycleClick.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                startActivity(new Intent(ctx, WholesalerActivity.class).putExtra("data", new Gson().toJson(wholesaler_mlist.get(position))));
            }
        });

        LinearLayoutManager retailer_mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, true);
        retailer_recycle.setLayoutManager(retailer_mLayoutManager);
        retailer_recycle.setAdapter(retailer_adapter);
        RecycleClick.addTo(retailer_recycle).setOnItemClickListener(new RecycleClick.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                startActivity(new Intent(ctx, RetailerActivity.class).putExtra("data", new Gson().toJson(retailer_mlist.get(position))));
            }
        });

        LinearLayoutManager ring_mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, true);
        ring_recycle.setLayoutManager(ring_mLayoutManager);
        ring_recycle.setAdapter(ring_adapter);
        RecycleClick.addTo(ring_recycle).setOnItemClickListener(new RecycleClick.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // Items that are not RetailerObject are cast to WholesalerObject; the load task
                // only ever adds these two types to the ring list.
                if (ring_mlist.get(position) instanceof RetailerObject ) {
                    RetailerObject object = (RetailerObject) ring_mlist.get(position);
                    startActivity(new Intent(ctx, RetailerActivity.class).putExtra("data", new Gson().toJson(object)));
                } else {
                    WholesalerObject object = (WholesalerObject) ring_mlist.get(position);
                    startActivity(new Intent(ctx, WholesalerActivity.class).putExtra("data", new Gson().toJson(object)));
                }
            }
        });

        LinearLayoutManager product_mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, true);
        product_recycle.setLayoutManager(product_mLayoutManager);
        product_recycle.setAdapter(product_adapter);
        RecycleClick.addTo(product_recycle).setOnItemClickListener(new RecycleClick.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                startActivity(new Intent(ctx, ProductActivity.class).putExtra("data", new Gson().toJson(product_mlist.get(position))));
            }
        });

        LinearLayoutManager brand_mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, true);
        brand_recycle.setLayoutManager(brand_mLayoutManager);
        brand_recycle.setAdapter(brand_adapter);
        RecycleClick.addTo(brand_recycle).setOnItemClickListener(new RecycleClick.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // A brand tap opens the wholesaler list filtered to that one brand, wrapped in a
                // single-item list, together with the current city selection.
                Intent intent = new Intent(ctx, WholesalerListActivity.class);
                Type objectType = new TypeToken<LinkedList<BrandObject>>(){}.getType();
                LinkedList<BrandObject> temp_list = new LinkedList<>();
                temp_list.add(brand_mlist.get(position));
                intent.putExtra("brands", new Gson().toJson(temp_list, objectType));
                Type listType2 = new TypeToken<LinkedList<CityObject>>(){}.getType();
                intent.putExtra("selected_city", new Gson().toJson(selected_city, listType2));
                startActivity(intent);
            }
        });

        // The wholesaler, retailer and product "see all" buttons pass the current city selection;
        // the brand button opens its list without it.
        findViewById(R.id.see_all_wholesaler).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ctx, WholesalerListActivity.class);
                Type listType2 = new TypeToken<LinkedList<CityObject>>(){}.getType();
                intent.putExtra("selected_city", new Gson().toJson(selected_city, listType2));
                startActivity(intent);
            }
        });

        findViewById(R.id.see_all_retailer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ctx, RetailerListActivity.class);
                Type listType2 = new TypeToken<LinkedList<CityObject>>(){}.getType();
                intent.putExtra("selected_city", new Gson().toJson(selected_city, listType2));
                startActivity(intent);
            }
        });

        findViewById(R.id.see_all_product).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ctx, ProductListActivity.class);
                Type listType2 = new TypeToken<LinkedList<CityObject>>(){}.getType();
                intent.putExtra("selected_city", new Gson().toJson(selected_city, listType2));
                startActivity(intent);
            }
        });

        findViewById(R.id.see_all_brand).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ctx, BrandListActivity.class);
                startActivity(intent);
            }
        });

        // Only a swipe from the top reloads, and only when no load is running; other swipe
        // directions start nothing.
        refresh_layout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                if (!refreshing) {
                    if (direction == SwipyRefreshLayoutDirection.TOP) {
                        new asynctask_getdata("0").execute();
                    }
                }
            }
        });

        // The picker opens with the current selection and with show_all_cities set; its answer
        // comes back through activity_launcher_city.
        findViewById(R.id.city_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ctx, SelectCityActivity.class);
                Type listType = new TypeToken<LinkedList<CityObject>>(){}.getType();
                intent.putExtra("items", new Gson().toJson(selected_city, listType));
                intent.putExtra("show_all_cities", true);
                activity_launcher_city.launch(intent);
            }
        });

        // Any exception while setting the name is swallowed, so a missing or differently typed
        // name view does not stop onCreate.
        try{
            ((TextView)findViewById(R.id.name_tv)).setText(current_user.full_name);
        }catch (Exception e){}
        findViewById(R.id.profile_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ctx, ProfileActivity.class));
            }
        });
        findViewById(R.id.name_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ctx, ProfileActivity.class));
            }
        });
        findViewById(R.id.search_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The size filter dialog returns the chosen sizes as text, which is passed to
                // ProductListActivity as "selected_size" without any city selection.
                DialogHelper.show_filter_size_dialog(ctx, "", new DialogHelper.GetSizeListener() {
                    @Override
                    public void size_accepted(String selected_txts, Dialog dialog) {
                        dialog.dismiss();
                        Intent intent = new Intent(ctx, ProductListActivity.class);
                        intent.putExtra("selected_size", selected_txts);
                        startActivity(intent);
                    }
                });
            }
        });
        findViewById(R.id.menu_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ctx, MenuActivity.class);
                startActivity(intent);
            }
        });

        // Constructed only for what its constructor does; the instance is not kept.
        new FireBaseTokenSender(ctx);
        // Starts the first page load once all adapters, handlers and listeners above are in place,
        // because onPreExecute uses story_handler and the adapters.
        new asynctask_getdata("0").execute();
        // Ads are shown as soon as the loader reports them loaded; the "1" argument is passed
        // through unchanged.
        AdManager ad_loader = new AdManager(ctx);
        ad_loader.setlistener(new AdManager.AdLoadListener() {
            @Override
            public void onloaded() {
                ad_loader.show_ads();
            }
        });
        ad_loader.load_ads("1");
    }

    /**
     * Makes a blocking call, so it is only called from doInBackground. It builds JSON with user_id
     * and city_id, where city_id is the string form of a JSON array of the selected ids with every
     * "-1" skipped. For example, cities "3" and "-1" give city_id ["3"]. The JSON goes through
     * encrypt_string into the "param" form field and is posted to webservice plus postUrl. It
     * returns the body text, or null on any exception; the HTTP status is not checked.
     */
    public String postRequest(String postUrl) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        JSONObject data = new JSONObject();
        try {
            data.put("user_id", current_user.id);
            JsonArray array = new JsonArray();
            for (int i = 0; i < selected_city.size(); i++) {
                if (selected_city.get(i).id.equals("-1")) {
                    continue;
                }
                array.add(selected_city.get(i).id);
            }
            // city_id is stored as text holding the array, not as a nested JSON array.
            data.put("city_id", array.toString());
        } catch (Exception e) {}
        formBuilder.add("param", MultiplatformHelper.encrypt_string(data.toString()));
        FormBody formBody = formBuilder.build();
        String responseString;
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(webservice + postUrl).post(formBody).build();
            Response response = client.newCall(request).execute();
            ResponseBody responseBody = response.body();
            responseString = responseBody.string();
            return responseString;
        } catch (Exception e) {}
        return null;
    }

    /**
     * Shows the text only in the inline error view. The two-argument form below also shows it
     * through MultiplatformHelper, anchored at the toolbar.
     */
    public void show_msg(String text) {
        error_msg.setVisibility(View.VISIBLE);
        error_msg.setText(text);
    }

    public void show_msg(String text, String type) {
        error_msg.setVisibility(View.VISIBLE);
        error_msg.setText(text);
        MultiplatformHelper.show_msg(text, type, ctx, findViewById(R.id.toolbar));
    }

    /**
     * Setting the spinner is posted to the layout's message queue, so it runs after the current
     * pass instead of straight away.
     */
    public void show_loading() {
        error_msg.setText("");
        error_msg.setVisibility(View.GONE);
        refresh_layout.post(new Runnable() {
            @Override
            public void run() {
                refresh_layout.setRefreshing(true);
            }
        });
    }

    /**
     * Clears the spinner straight away and again through a post. Posted runnables run in order, so
     * this false also runs after any true still queued by show_loading.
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
     * Loads the whole home page once. The background step fills only its own temp lists, and
     * onPostExecute copies them into the shared lists on the UI thread. The error codes are: 0
     * means success, 1 means no response or an empty one, 2 means the server's "result" was not
     * "true", and 3 means the response could not be parsed.
     */
    public class asynctask_getdata extends NewAsyncTask<Boolean, Boolean, Boolean> {
        int error = 0;
        String index = "0";
        LinkedList<StoryObject> temp_story_list;
        LinkedList<RetailerObject> temp_retailer_list;
        LinkedList<WholesalerObject> temp_wholesaler_list;
        LinkedList<ProductObject> temp_product_list;
        LinkedList<BrandObject> temp_brand_list;
        LinkedList<Object> temp_ring_list;

        public asynctask_getdata(String index){
            this.index = index;
        }

        @Override
        protected Boolean doInBackground(Boolean... arg0) {
            temp_story_list = new LinkedList<>();
            temp_retailer_list = new LinkedList<>();
            temp_wholesaler_list = new LinkedList<>();
            temp_product_list = new LinkedList<>();
            temp_brand_list = new LinkedList<>();
            temp_ring_list = new LinkedList<>();
            String response = postRequest("home_page");
            if (response == null) {
                error = 1;
                return false;
            }
            // A null or blank result from Parser.get_json is treated like a failed connection,
            // with error 1.
            String result = Parser.get_json(response);
            if (result != null) {
                if (!result.trim().equals("")) {
                    try {
                        JSONObject main = new JSONObject(result);
                        // After trimming, the "result" value must be exactly the text "true"; any
                        // other value gives error 2.
                        if (main.getString("result").trim().equals("true")) {
                            // Each section is parsed in its own try. A missing or malformed
                            // section leaves only that temp list empty (or partly filled) and does
                            // not fail the page.
                            try {
                                JSONArray array = main.getJSONObject("list").getJSONArray("story");
                                Parser.get_story_array(ctx, array, temp_story_list);
                            } catch (Exception e) {}
                            try {
                                JSONArray array = main.getJSONObject("list").getJSONArray("retailer");
                                Parser.get_retailer_array(ctx, array, temp_retailer_list);
                            } catch (Exception e) {}
                            try {
                                JSONArray array = main.getJSONObject("list").getJSONArray("wholesaler");
                                Parser.get_wholesaler_array(ctx, array, temp_wholesaler_list);
                            } catch (Exception e) {}
                            try {
                                JSONArray array = main.getJSONObject("list").getJSONArray("brand");
                                Parser.get_brand_array(ctx, array, temp_brand_list);
                            } catch (Exception e) {}
                            try {
                                JSONArray array = main.getJSONObject("list").getJSONArray("product");
                                Parser.get_product_array(ctx, array, temp_product_list);
                            } catch (Exception e) {}
                            try {
                                // Each ring_saler entry whose type matches the wholesaler level
                                // value becomes a WholesalerObject, and any other entry becomes a
                                // RetailerObject. An entry that fails to parse or build is skipped
                                // alone.
                                JSONArray array = main.getJSONObject("list").getJSONArray("ring_saler");
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject jTemp = array.getJSONObject(i);
                                    try {
                                        if (jTemp.getString("type").equals(UserLevel.wholesaler.getValueStr())) {
                                            WholesalerObject temp_obj = new WholesalerObject(jTemp);
                                            temp_ring_list.add(temp_obj);
                                        } else {
                                            RetailerObject temp_obj = new RetailerObject(jTemp);
                                            temp_ring_list.add(temp_obj);
                                        }
                                    } catch (Exception e) {}
                                }
                            } catch (Exception e) {}
                            error = 0;
                            return true;
                        } else {
                            error = 2;
                            return false;
                        }
                    } catch (JSONException e) {
                        // Reached when the response is not a JSON object or has no "result" key.
                        error = 3;
                        return false;
                    }
                } else {
                    error = 1;
                    return false;
                }
            } else {
                error = 1;
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            refreshing = true;
            current_load = this;
            // A tapped story still waiting for story_handler points into the list emptied below,
            // so it is dropped and the next tap is accepted again.
            story_handler.removeCallbacksAndMessages(null);
            story_adapter.refreshing_index = -1;
            // The lists are cleared and the adapters notified together, so each adapter is told
            // about the change before it next binds from an emptied list.
            brand_mlist.clear();
            product_mlist.clear();
            story_mlist.clear();
            retailer_mlist.clear();
            wholesaler_mlist.clear();
            ring_mlist.clear();
            brand_adapter.notifyDataSetChanged();
            product_adapter.notifyDataSetChanged();
            retailer_adapter.notifyDataSetChanged();
            wholesaler_adapter.notifyDataSetChanged();
            story_adapter.notifyDataSetChanged();
            ring_adapter.notifyDataSetChanged();
            findViewById(R.id.brand_container).setVisibility(View.GONE);
            findViewById(R.id.product_container).setVisibility(View.GONE);
            findViewById(R.id.story_container).setVisibility(View.GONE);
            findViewById(R.id.retailer_container).setVisibility(View.GONE);
            findViewById(R.id.wholesaler_container).setVisibility(View.GONE);
            findViewById(R.id.ring_container).setVisibility(View.GONE);
            show_loading();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A task replaced by a newer load returns here without touching the spinner,
            // refreshing or any list; the newer task handles all three.
            if (current_load != this) return;
            dismiss_loading();
            refreshing = false;
            // The flag is cleared because story statuses are recomputed from "viewed_stories" just
            // below.
            spe.putBoolean("reload_story_view", false).apply();
            LinkedList<StoryObject> viewed_list = new LinkedList<>();
            LinkedList<StoryObject> unseen_list = new LinkedList<>();
            for (int i = 0; i < temp_story_list.size(); i++) {
                // Stories whose "*id*" marker is stored get the clicked status and go to the
                // viewed group; all others keep their parsed status.
                if (sp.getString("viewed_stories", "").contains("*" + temp_story_list.get(i).id + "*")) {
                    temp_story_list.get(i).status = InsLoadingView.Status.CLICKED;
                    viewed_list.add(temp_story_list.get(i));
                } else {
                    unseen_list.add(temp_story_list.get(i));
                }
            }
            // unseen stories first, already viewed ones after them
            temp_story_list.clear();
            temp_story_list.addAll(unseen_list);
            temp_story_list.addAll(viewed_list);
            // For a partner whose story_flag is "1", the add-story entry is added before the
            // loaded stories, so it sits at index 0. After an error it is still added, but the
            // story container stays hidden from onPreExecute.
            if (current_user.type.equals(UserType.partner.getValueStr()) && current_user.story_flag.equals("1")) {
                StoryObject object = new StoryObject();
                object.id = "-1";
                object.image_1 = "";
                object.title = "";
                object.status = InsLoadingView.Status.CLICKED;
                story_mlist.add(object);
            }
            // On any error the lists stay empty and their containers stay hidden; codes 2 and 3
            // show the same message.
            if (error == 1) {
                show_msg(getString(R.string.connection_error));
            } else if (error == 3) {
                show_msg(getString(R.string.programm_error));
            } else if (error == 2) {
                show_msg(getString(R.string.programm_error));
            } else if (error == 0) {
                wholesaler_mlist.addAll(temp_wholesaler_list);
                retailer_mlist.addAll(temp_retailer_list);
                story_mlist.addAll(temp_story_list);
                brand_mlist.addAll(temp_brand_list);
                product_mlist.addAll(temp_product_list);
                ring_mlist.addAll(temp_ring_list);
                // Each adapter is pointed at the same list object it already held, so the notify
                // calls below refresh it from the new contents.
                story_adapter.mList = story_mlist;
                wholesaler_adapter.mList = wholesaler_mlist;
                retailer_adapter.mList = retailer_mlist;
                product_adapter.mList = product_mlist;
                brand_adapter.mList = brand_mlist;
                ring_adapter.mList = ring_mlist;
                findViewById(R.id.brand_container).setVisibility(View.VISIBLE);
                findViewById(R.id.product_container).setVisibility(View.VISIBLE);
                findViewById(R.id.story_container).setVisibility(View.VISIBLE);
                findViewById(R.id.retailer_container).setVisibility(View.VISIBLE);
                findViewById(R.id.wholesaler_container).setVisibility(View.VISIBLE);
                findViewById(R.id.ring_container).setVisibility(View.VISIBLE);
                // The story section is hidden for users who are not verified partners, whatever
                // stories were loaded.
                if (!MultiplatformHelper.is_verified_partner(current_user)) {
                    findViewById(R.id.story_container).setVisibility(View.GONE);
                }
                if (wholesaler_mlist.size() == 0) {
                    findViewById(R.id.wholesaler_container).setVisibility(View.GONE);
                }
                if (retailer_mlist.size() == 0) {
                    findViewById(R.id.retailer_container).setVisibility(View.GONE);
                }
                if (story_mlist.size() == 0) {
                    findViewById(R.id.story_container).setVisibility(View.GONE);
                }
                if (product_mlist.size() == 0) {
                    findViewById(R.id.product_container).setVisibility(View.GONE);
                }
                if (brand_mlist.size() == 0) {
                    findViewById(R.id.brand_container).setVisibility(View.GONE);
                }
                if (ring_mlist.size() == 0) {
                    findViewById(R.id.ring_container).setVisibility(View.GONE);
                }
                // "No data" appears only when wholesalers, retailers, products and brands are all
                // empty; stories and the ring list are not counted.
                if (wholesaler_mlist.size() == 0 && retailer_mlist.size() == 0 && product_mlist.size() == 0 && brand_mlist.size() == 0) {
                    show_msg(getString(R.string.no_data));
                }
            }
            // Runs for errors too, so the adapters redraw both after a successful fill and after
            // an add-story entry was added to an otherwise empty list.
            brand_adapter.notifyDataSetChanged();
            product_adapter.notifyDataSetChanged();
            retailer_adapter.notifyDataSetChanged();
            wholesaler_adapter.notifyDataSetChanged();
            story_adapter.notifyDataSetChanged();
            ring_adapter.notifyDataSetChanged();
        }
    } 

    @Override
    public void onBackPressed() {
        exit_try++;
        if (exit_try <= 1) {
            exit_handler.sendEmptyMessageDelayed(0, 3000);
            Toast.makeText(ctx, getString(R.string.exit_try), Toast.LENGTH_SHORT).show();
        } else {
            if (exit_handler != null) {
                exit_handler.removeCallbacksAndMessages(null);
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        upload_helper.onactivity_result(requestCode, resultCode, data);
    }

    /**
     * Rebuilds the city label and section headings from selected_city. With one city, the label is
     * that city's title and each heading gets " - title" appended. With several, the label reads
     * the count plus the city word, for example "3 " followed by R.string.city. With none, it
     * shows the all-cities text.
     */
    public void set_city_state() {
        // The headings are first reset to their plain text, so a previous single-city suffix does
        // not remain when the selection changes.
        try {
            ((TextView) findViewById(R.id.wholesaler_tv)).setText(getString(R.string.wholesalers2));
            ((TextView) findViewById(R.id.store_tv)).setText(getString(R.string.stores));
            ((TextView) findViewById(R.id.product_tv)).setText(getString(R.string.products));
            ((TextView) findViewById(R.id.brand_tv)).setText(getString(R.string.home_brands));
            ((TextView) findViewById(R.id.ring_tv)).setText(getString(R.string.ring_salers));
        } catch (Exception e) {}
        TextView city_txt = findViewById(R.id.city_tv);
        if (selected_city.size() > 0) {
            if (selected_city.size() == 1) {
                city_txt.setText((selected_city.get(0).title));
                try {
                    ((TextView) findViewById(R.id.wholesaler_tv)).setText(getString(R.string.wholesalers2) + " - " + selected_city.get(0).title);
                    ((TextView) findViewById(R.id.store_tv)).setText(getString(R.string.stores) + " - " + selected_city.get(0).title);
                    ((TextView) findViewById(R.id.product_tv)).setText(getString(R.string.products) + " - " + selected_city.get(0).title);
                    ((TextView) findViewById(R.id.brand_tv)).setText(getString(R.string.home_brands) + " - " + selected_city.get(0).title);
                    ((TextView) findViewById(R.id.ring_tv)).setText(getString(R.string.ring_salers) + " - " + selected_city.get(0).title);
                } catch (Exception e) {}
            } else {
                city_txt.setText(selected_city.size() + " " + getString(R.string.city));
            }
        } else {
            city_txt.setText(getString(R.string.all_cities));
        }
    }

    @Override
    protected void onResume() {
        // The name is refreshed from current_user, which is the object loaded in onCreate and is
        // not read again here.
        super.onResume();
        try{
            ((TextView)findViewById(R.id.name_tv)).setText(current_user.full_name);
        }catch (Exception e){}
        // When the flag is set, statuses are updated from "viewed_stories" without a network call.
        // Stories only ever move to clicked here, never back.
        if (sp.getBoolean("reload_story_view", false)) {
            spe.putBoolean("reload_story_view", false).apply();
            String viewed_stories_str = sp.getString("viewed_stories", "");
            for (int i = 0; i < story_mlist.size(); i++) {
                if (viewed_stories_str.contains("*" + story_mlist.get(i).id + "*")) {
                    story_mlist.get(i).status = InsLoadingView.Status.CLICKED;
                }
            }
            story_adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        // Pending story messages are removed, so story_handler cannot start StoryActivity after
        // the screen is destroyed. Errors while releasing upload_helper are swallowed.
        super.onDestroy();
        try {
            upload_helper.on_destroy();
        } catch (Exception e) {}
        try {
            if (story_handler != null) {
                story_handler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {}
    }

}
