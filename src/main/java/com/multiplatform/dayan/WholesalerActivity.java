/*
 * Shows one wholesaler's profile screen, starting from a wholesaler passed as JSON in the intent
 * extra "data". It posts the current user id and that wholesaler's id, encrypted, to the
 * "get_wholesaler_info" endpoint on a background task, then rebuilds the screen from the reply.
 * asynctask_get_data's onPreExecute clears the three shared lists and hides the scroll view.
 * doInBackground fills temporary lists and replaces data, and onPostExecute copies the temporaries
 * into the adapters' lists and calls set_data, or else shows an error text that retries when
 * tapped. The refreshing flag keeps pull-to-refresh and the error text from starting a second load
 * while one is running.
 */
package com.multiplatform.dayan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.chootdev.recycleclick.RecycleClick;
import com.google.gson.Gson;
import com.multiplatform.adapter.HomeBrandAdapter;
import com.multiplatform.adapter.HomeProductAdapter;
import com.multiplatform.enums.WorkType;
import com.multiplatform.fragment.ImageFragment;
import com.multiplatform.helper.Constant;
import com.multiplatform.helper.CustomSwipeToRefresh;
import com.multiplatform.helper.MultiplatformHelper;
import com.multiplatform.helper.NewAsyncTask;
import com.multiplatform.helper.Parser;
import com.multiplatform.model.BrandObject;
import com.multiplatform.model.ProductObject;
import com.multiplatform.model.SettingAppObject;
import com.multiplatform.model.UserObject;
import com.multiplatform.model.WholesalerObject;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.LinkedList;

import me.relex.circleindicator.CircleIndicator;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each RecyclerView is bound once in onCreate to an adapter built over one of the list fields.
 * After onCreate those lists are only cleared and added to, never reassigned, so the adapters keep
 * reading the same list objects.
 */
public class WholesalerActivity extends BaseActivity {
    CustomSwipeToRefresh refresh_layout;
    TextView error_msg;

    /**
     * Read by this screen's ImageSliderAdapter. set_data replaces it before building a new adapter,
     * so the pager always reads the latest image set.
     */
    LinkedList<String> slider_list = new LinkedList<>();
    /**
     * Holds the object decoded from the intent until a load succeeds. Only its id is needed to
     * build the request, and doInBackground then replaces it with the server's item, which
     * set_data displays.
     */
    WholesalerObject data = new WholesalerObject();
    RecyclerView brand_partner_recycle;
    HomeBrandAdapter brand_partner_adapter;
    LinkedList<BrandObject> brand_partner_mlist;

    RecyclerView brand_work_recycle;
    HomeBrandAdapter brand_work_adapter;
    LinkedList<BrandObject> brand_work_mlist;

    RecyclerView product_recycle;
    HomeProductAdapter product_adapter;
    LinkedList<ProductObject> product_mlist;

    Context ctx;
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    /**
     * Base address taken from Constant; postRequest appends the endpoint name to it.
     */
    String webservice = "";
    UserObject current_user = new UserObject();

    /**
     * Set true in onPreExecute and false in onPostExecute. Both reload entry points check it, so
     * at most one load started from this screen runs at a time.
     */
    boolean refreshing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wholesaler_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow's press arrives in onOptionsItemSelected as android.R.id.home and is
        // treated as a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");


        ctx = this;
        sp = getSharedPreferences("init", Context.MODE_PRIVATE);
        spe = sp.edit();
        webservice = Constant.get_webservice();
        current_user = UserObject.get_current_user(ctx);

        refresh_layout = findViewById(R.id.swipyrefreshlayout);
        brand_partner_recycle = findViewById(R.id.brand_partner_recycle);
        brand_work_recycle = findViewById(R.id.brand_work_recycle);
        product_recycle = findViewById(R.id.product_recycle);
        error_msg = findViewById(R.id.error_msg);
        error_msg.setVisibility(View.GONE);


        // The caller passes the wholesaler serialized with Gson. A malformed string throws here
        // and closes the screen before any listener is attached or any load starts.
        try {
            String data_json = getIntent().getStringExtra("data");
            data = new Gson().fromJson(data_json, WholesalerObject.class);
            // Gson returns null for a null or empty extra. data is kept non-null, and the activity
            // closes and returns the same way.
            if(data==null){
                data = new WholesalerObject();
                this.finish();
                return;
            }
        } catch (Exception e) {
            this.finish();
            return;
        }

        // Only a pull from the top starts a reload, and only when no load is already running;
        // other directions do nothing here.
        refresh_layout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {

                if (!refreshing) {
                    if (direction == SwipyRefreshLayoutDirection.TOP) {

                        new asynctask_get_data().execute();
                    }
                }
            }
        });


        error_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!refreshing) {

                    new asynctask_get_data().execute();
                }
            }
        });

        // The lists are created before the adapters so that each adapter is given the exact list
        // that later loads fill.
        brand_work_mlist = new LinkedList<>();
        brand_partner_mlist = new LinkedList<>();
        product_mlist = new LinkedList<>();


        brand_work_adapter = new HomeBrandAdapter(brand_work_mlist, this);
        brand_partner_adapter = new HomeBrandAdapter(brand_partner_mlist, this);
        product_adapter = new HomeProductAdapter(product_mlist, this);


        // A reversed horizontal layout places the list's first item at the end opposite the normal
        // start side, and the rows fill from there.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, true);
        layoutManager.setReverseLayout(true);
        brand_work_recycle.setLayoutManager(layoutManager);
        brand_work_recycle.setAdapter(brand_work_adapter);


        LinearLayoutManager layoutManager2 = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, true);
        layoutManager2.setReverseLayout(true);
        brand_partner_recycle.setLayoutManager(layoutManager2);
        brand_partner_recycle.setAdapter(brand_partner_adapter);

        LinearLayoutManager layoutManager3 = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, true);
        layoutManager3.setReverseLayout(true);
        product_recycle.setLayoutManager(layoutManager3);
        product_recycle.setAdapter(product_adapter);

        // Position i indexes product_mlist directly, which lines up with the adapter because both
        // use the same list. The product is passed to ProductActivity as a JSON "data" extra, the
        // same way this screen receives its wholesaler.
        RecycleClick.addTo(product_recycle).setOnItemClickListener(new RecycleClick.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int i, View view) {
                startActivity(new Intent(ctx, ProductActivity.class).putExtra("data", new Gson().toJson(product_mlist.get(i))));

            }
        });

        // The first load starts right away; the scroll view stays hidden until a load succeeds.
        new asynctask_get_data().execute();

    }

    /**
     * Builds the JSON {user_id, item_id}, encrypts it with MultiplatformHelper.encrypt_string and
     * posts it as the single form field "param" to webservice + url. OkHttp's execute blocks until
     * the reply arrives, so this runs only from doInBackground. It returns the body text, or null
     * on any exception; a failed put is swallowed and just leaves that key out.
     */
    public String postRequest(String url) {

        FormBody.Builder form_body = new FormBody.Builder();
        JSONObject object = new JSONObject();
        try {
            object.put("user_id", current_user.id);
            object.put("item_id", data.id);


        } catch (Exception e) {
        }

        form_body.add("param", MultiplatformHelper.encrypt_string(object.toString()));
        FormBody formBody = form_body.build();
        try {
            OkHttpClient client = new OkHttpClient();
            ResponseBody responseBody = client.newCall(new Request.Builder()
                    .url(webservice + url)
                    .post(formBody)
                    .build())
                    .execute()
                    .body();
            return responseBody.string();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Fills every view from data and from the three lists, so it must run on the main thread after
     * onPostExecute has filled the lists.
     */
    public void set_data() {


        findViewById(R.id.scrollview).setVisibility(View.VISIBLE);
        // The slider takes image_1 to image_3 in order and skips both "" and the literal text
        // "null". For example, image_1 "a.jpg", image_2 "null" and image_3 "" give ["a.jpg"],
        // which is one page.
        slider_list = new LinkedList<>();
        if (!data.image_1.equals("") && !data.image_1.equals("null")) {
            slider_list.add(data.image_1);
        }
        if (!data.image_2.equals("") && !data.image_2.equals("null")) {
            slider_list.add(data.image_2);
        }
        if (!data.image_3.equals("") && !data.image_3.equals("null")) {
            slider_list.add(data.image_3);
        }

        // With no usable image, one empty link is added so the pager still has a page;
        // ImageFragment then receives "" as image_link.
        if (slider_list.size() == 0)
            slider_list.add("");

        ViewPager mViewPager = findViewById(R.id.image_pager);
        // A new adapter is built on every call so that getCount reflects the list just built.
        ImageSliderAdapter mSectionsPagerAdapter = new ImageSliderAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mSectionsPagerAdapter);
        CircleIndicator mindicator = findViewById(R.id.indicator);
        mindicator.setViewPager(mViewPager);

        ((TextView) findViewById(R.id.title_tv)).setText(data.title);
        ((TextView) findViewById(R.id.manager_tv)).setText(getString(R.string.manager) + " : " + data.user.full_name);
        ((TextView) findViewById(R.id.city_tv)).setText(getString(R.string.city) + " : " + data.city.title);
        ((TextView) findViewById(R.id.address_tv)).setText(getString(R.string.address) + " : " + data.address);
        ((TextView) findViewById(R.id.tel_tv)).setText(getString(R.string.telephone) + " : " + data.phone);
        // type_work is tested by substring containment. Each of the six boxes is set on its own,
        // so any combination can be checked.
        if (data.type_work.contains(WorkType.savari.getValueStr())) {
            ((AppCompatCheckBox) findViewById(R.id.savari_cb)).setChecked(true);
        } else
            ((AppCompatCheckBox) findViewById(R.id.savari_cb)).setChecked(false);

        if (data.type_work.contains(WorkType.kamioni.getValueStr())) {
            ((AppCompatCheckBox) findViewById(R.id.kamioni_cb)).setChecked(true);
        } else
            ((AppCompatCheckBox) findViewById(R.id.kamioni_cb)).setChecked(false);

        if (data.type_work.contains(WorkType.sanati.getValueStr())) {
            ((AppCompatCheckBox) findViewById(R.id.sanati_cb)).setChecked(true);
        } else
            ((AppCompatCheckBox) findViewById(R.id.sanati_cb)).setChecked(false);

        if (data.type_work.contains(WorkType.keshavarzi.getValueStr())) {
            ((AppCompatCheckBox) findViewById(R.id.keshavarzi_cb)).setChecked(true);
        } else
            ((AppCompatCheckBox) findViewById(R.id.keshavarzi_cb)).setChecked(false);

        if (data.type_work.contains(WorkType.offroad.getValueStr())) {
            ((AppCompatCheckBox) findViewById(R.id.offroad_cb)).setChecked(true);
        } else
            ((AppCompatCheckBox) findViewById(R.id.offroad_cb)).setChecked(false);

        if (data.type_work.contains(WorkType.sport.getValueStr())) {
            ((AppCompatCheckBox) findViewById(R.id.sport_cb)).setChecked(true);
        } else
            ((AppCompatCheckBox) findViewById(R.id.sport_cb)).setChecked(false);


        ((TextView) findViewById(R.id.work_time_tv)).setText(getString(R.string.work_time) + " : " + data.working_hours);
        ((TextView) findViewById(R.id.content_tv)).setText(data.content);


        // Flags arrive as strings. Only "1" or "true" check the box; any other value, including
        // "0" or "false", unchecks it.
        if (data.service_balance.equals("1") || data.service_balance.equals("true"))
            ((AppCompatCheckBox) findViewById(R.id.service_balance_cb)).setChecked(true);
        else
            ((AppCompatCheckBox) findViewById(R.id.service_balance_cb)).setChecked(false);

        if (data.service_replace.equals("1") || data.service_replace.equals("true"))
            ((AppCompatCheckBox) findViewById(R.id.service_replace_cb)).setChecked(true);
        else
            ((AppCompatCheckBox) findViewById(R.id.service_replace_cb)).setChecked(false);

        if (data.insurance.equals("1") || data.insurance.equals("true"))
            ((AppCompatCheckBox) findViewById(R.id.service_insurance_cb)).setChecked(true);
        else
            ((AppCompatCheckBox) findViewById(R.id.service_insurance_cb)).setChecked(false);
        ((AppCompatCheckBox) findViewById(R.id.service_insurance_cb)).setText(SettingAppObject.get_current_setting(ctx).service_insurance_str);


        if (data.business_license.equals("1") || data.business_license.equals("true"))
            ((AppCompatCheckBox) findViewById(R.id.licence_cb)).setChecked(true);
        else
            ((AppCompatCheckBox) findViewById(R.id.licence_cb)).setChecked(false);


        if (data.ring.equals("1") || data.ring.equals("true"))
            ((AppCompatCheckBox) findViewById(R.id.ring_cb)).setChecked(true);
        else
            ((AppCompatCheckBox) findViewById(R.id.ring_cb)).setChecked(false);


        // The description section is hidden when the trimmed text is empty or the literal "null".
        if (data.content.trim().equals("") || data.content.trim().equals("null"))
            findViewById(R.id.content_cnt).setVisibility(View.GONE);
        else
            findViewById(R.id.content_cnt).setVisibility(View.VISIBLE);

        // Each section's visibility follows its list, which is why onPostExecute fills the lists
        // before calling set_data; calling it earlier would hide all three sections.
        if (brand_partner_mlist.size() == 0)
            findViewById(R.id.brand_partner_cnt).setVisibility(View.GONE);
        else
            findViewById(R.id.brand_partner_cnt).setVisibility(View.VISIBLE);

        if (brand_work_mlist.size() == 0)
            findViewById(R.id.brand_work_cnt).setVisibility(View.GONE);
        else
            findViewById(R.id.brand_work_cnt).setVisibility(View.VISIBLE);


        if (product_mlist.size() == 0)
            findViewById(R.id.product_cnt).setVisibility(View.GONE);
        else
            findViewById(R.id.product_cnt).setVisibility(View.VISIBLE);


        ((TextView) findViewById(R.id.product_tv)).setText(getString(R.string.products) + " " + data.title);


        ((TextView) findViewById(R.id.call_tv)).setText(getString(R.string.call_number) + " " + data.phone);
        // A fresh listener replaces the old one on every call and reads data.phone at click time.
        // Spaces are removed, so "021 123" dials "tel:021123". If no app handles the dial intent,
        // the exception is swallowed and nothing happens.
        findViewById(R.id.call_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + data.phone.replace(" ", "")));
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });


        // The lists were already filled by onPostExecute; these calls redraw the rows.
        brand_partner_adapter.notifyDataSetChanged();
        brand_work_adapter.notifyDataSetChanged();
        product_adapter.notifyDataSetChanged();

    }

    public void show_toast(String msg, String type) {
        MultiplatformHelper.show_toast(msg, type, this.ctx);
    }

    public void show_msg(String msg, String type) {
        MultiplatformHelper.show_msg(msg, type, ctx, findViewById(R.id.main_container));
    }

    /**
     * Puts the message in the error text, which also acts as the retry button; show_loading hides
     * it again when a new load starts.
     */
    public void show_msg(String msg) {
        error_msg.setVisibility(View.VISIBLE);
        error_msg.setText(msg);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * error codes: 0 means success, 1 means no reply or an empty JSON payload, 2 means "result"
     * was not "true", and 3 means the reply was not valid JSON or lacked an expected key.
     * onPostExecute maps 1 to the connection message and both 2 and 3 to the program-error
     * message.
     */
    public class asynctask_get_data extends NewAsyncTask<Boolean, Boolean, Boolean> {
        int error = 0;
        LinkedList<BrandObject> temp_brand_partner;
        LinkedList<BrandObject> temp_brand_work;
        LinkedList<ProductObject> temp_product;

        @Override
        protected Boolean doInBackground(Boolean... booleans) {
            // Results go into per-task temporaries, so the shared lists the adapters read are not
            // touched on the background thread.
            temp_brand_work = new LinkedList<>();
            temp_brand_partner = new LinkedList<>();
            temp_product = new LinkedList<>();
            String result_post_data = postRequest("get_wholesaler_info");
            if (result_post_data == null) {
                error = 1;
                return false;
            }

            String json = Parser.get_json(result_post_data);
            if (json == null || json.trim().equals("")) {
                error = 1;
                return false;
            }


            try {
                JSONObject object = new JSONObject(json);
                // The result flag is compared as trimmed text, so a reply of "true" passes and
                // "false" or "1" does not.
                if (object.getString("result").trim().equals("true")) {
                    data = new WholesalerObject(object.getJSONObject("item"));
                    try {
                        // A missing or bad products or brands array is swallowed; that list stays
                        // empty or partial and the load still counts as a success.
                        Parser.get_product_array(ctx, object.getJSONArray("products"), temp_product);
                    } catch (Exception e) {
                    }
                    LinkedList<BrandObject> brand_list = new LinkedList<>();
                    try {
                        Parser.get_brand_array(ctx, object.getJSONArray("brands"), brand_list);
                    } catch (Exception e) {
                    }

                    // brand_work is a JSON array text of brand ids, and each id is matched against
                    // brand_list. Brands are added in id order, ids with no match are dropped, and
                    // a repeated id adds its brand twice. For example, "[\"3\",\"7\"]" with
                    // brand_list [7, 3] gives [brand 3, brand 7].
                    try {
                        JSONArray arr = new JSONArray(data.brand_work);
                        for (int i = 0; i < arr.length(); i++) {
                            for (int j = 0; j < brand_list.size(); j++) {
                                if (arr.getString(i).equals(brand_list.get(j).id)) {
                                    temp_brand_work.add(brand_list.get(j));
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    // Same matching as above, applied to the partner ids.
                    try {
                        JSONArray arr = new JSONArray(data.brand_partner);
                        for (int i = 0; i < arr.length(); i++) {
                            for (int j = 0; j < brand_list.size(); j++) {
                                if (arr.getString(i).equals(brand_list.get(j).id)) {
                                    temp_brand_partner.add(brand_list.get(j));
                                }
                            }
                        }
                    } catch (Exception e) {
                    }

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
        protected void onPreExecute() {
            super.onPreExecute();
            // This is set on the main thread before the background work starts, so taps and pulls
            // during the load are ignored.
            refreshing = true;
            show_loading();
            brand_work_mlist.clear();
            brand_partner_mlist.clear();
            product_mlist.clear();
            brand_partner_adapter.mList.clear();
            brand_work_adapter.mList.clear();
            brand_partner_adapter.notifyDataSetChanged();
            brand_work_adapter.notifyDataSetChanged();
            product_adapter.notifyDataSetChanged();
            // The scroll view stays hidden on failure, leaving only the error text visible until a
            // later load succeeds.
            findViewById(R.id.scrollview).setVisibility(View.GONE);

        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            refreshing = false;

            dismiss_loading();

            refresh_layout.setRefreshing(false);
            if (error == 1) {
                show_msg(getString(R.string.connection_error));
            } else if (error == 3) {
                show_msg(getString(R.string.programm_error));
            } else if (error == 2) {
                show_msg(getString(R.string.programm_error));
            } else if (error == 0) {
                // The results are copied here on the main thread, into the same list objects the
                // adapters hold.
                brand_partner_mlist.addAll(temp_brand_partner);
                brand_work_mlist.addAll(temp_brand_work);
                product_mlist.addAll(temp_product);
                set_data();
            }

        }
    }


    /**
     * Hides any earlier error. setRefreshing is posted to the view's queue rather than called
     * directly, so it takes effect after pending layout work.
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
     * Stops the spinner immediately and again on a posted run. If a setRefreshing(true) posted by
     * show_loading is still queued, it runs first, and this later false turns the spinner back
     * off.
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
     * Creates one ImageFragment per slider_list entry and passes the link under "image_link". With
     * this behavior, only the page on screen is resumed. The empty titles leave the
     * CircleIndicator dots as the only position cue.
     */
    public class ImageSliderAdapter extends FragmentPagerAdapter {

        public ImageSliderAdapter(FragmentManager fm) {
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            // Reads the field at call time, so it reflects whichever list set_data assigned last.
            return slider_list.size();
        }

        @Override
        public Fragment getItem(int position) {
            Bundle arguments = new Bundle();
            arguments.putString("image_link", slider_list.get(position));
            Fragment fragment = new ImageFragment();
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }


}
