/*
 * Shows one retailer's details: it takes the retailer passed in as JSON, posts an encrypted
 * request for fresh data, then fills the screen with an image slider, text fields, checkboxes and
 * horizontal brand and product lists. onCreate wires the views and starts asynctask_get_data. That
 * task's onPreExecute clears the lists and hides the content, doInBackground calls postRequest,
 * parses into temporary lists and replaces data, and onPostExecute either shows an error text or
 * copies the temporary lists into the displayed ones and calls set_data. The refreshing flag stops
 * a swipe or a tap on the error text from starting a second load while one runs.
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
import com.multiplatform.helper.MultiplatformHelper;
import com.multiplatform.helper.NewAsyncTask;
import com.multiplatform.helper.Parser;
import com.multiplatform.model.BrandObject;
import com.multiplatform.model.ProductObject;
import com.multiplatform.model.RetailerObject;
import com.multiplatform.model.SettingAppObject;
import com.multiplatform.model.UserObject;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.LinkedList;

import me.relex.circleindicator.CircleIndicator;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RetailerActivity extends BaseActivity {

    Context ctx;
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    /**
     * Read directly by this screen's ImageSliderAdapter. set_data replaces it before each new
     * adapter is built, so getCount and getItem always see the current images.
     */
    LinkedList<String> slider_list = new LinkedList<>();
    /**
     * Holds the retailer from the intent extra until the first load succeeds; doInBackground then
     * replaces it with the server's item, and set_data reads whatever it holds at that moment.
     */
    RetailerObject data = new RetailerObject();
    String webservice = "";
    UserObject current_user = new UserObject();

    SwipyRefreshLayout refresh_layout;
    RecyclerView brand_work_recycle , product_recycle;
    HomeBrandAdapter brand_work_adapter;
    HomeProductAdapter product_adapter;
    /**
     * Filled only in onPostExecute after a successful load, from the task's temporary lists, and
     * cleared in onPreExecute before each load.
     */
    LinkedList<BrandObject> brand_work_mlist;
    LinkedList<ProductObject> product_mlist;

    TextView error_msg;
    /**
     * Set true in onPreExecute and false in onPostExecute; the swipe and error-text listeners
     * check it, but the first load started at the end of onCreate does not.
     */
    boolean refreshing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.retailer_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        ctx = this;
        sp = getSharedPreferences("init", Context.MODE_PRIVATE);
        spe = sp.edit();

        webservice = Constant.get_webservice();
        current_user = UserObject.get_current_user(ctx);
        refresh_layout = findViewById(R.id.swipyrefreshlayout);
        brand_work_recycle = findViewById(R.id.brand_work_recycle);
        product_recycle = findViewById(R.id.product_recycle);
        error_msg = findViewById(R.id.error_msg);

        error_msg.setVisibility(View.GONE);

        try {
            // The "data" extra is a RetailerObject as JSON. Its id is needed for the request. A
            // missing extra or one that cannot be parsed ends the activity before any listener or
            // request is set up.
            data = new Gson().fromJson(getIntent().getStringExtra("data") , RetailerObject.class);
            if (data == null) {
                data = new RetailerObject();
                finish();
                return;
            }
        } catch (Exception e) {
            finish();
            return;
        }

        refresh_layout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                if (!refreshing) {
                    // Only a pull from the top reloads; a bottom pull is ignored.
                    if (direction == SwipyRefreshLayoutDirection.TOP) {
                        new asynctask_get_data().execute();
                    }
                }
            }
        });

        error_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!refreshing) {
                    new asynctask_get_data().execute();
                }
            }
        });

        brand_work_mlist = new LinkedList<BrandObject>();
        product_mlist = new LinkedList<ProductObject>();

        brand_work_adapter = new HomeBrandAdapter(brand_work_mlist,RetailerActivity.this);

        product_adapter = new HomeProductAdapter(product_mlist,RetailerActivity.this);


        // Horizontal list laid out in reverse, so the first item sits at the end edge (the right
        // in a left-to-right layout) and the list grows toward the start.
        LinearLayoutManager brand_linearLayoutManager = new LinearLayoutManager(RetailerActivity.this, LinearLayoutManager.HORIZONTAL, true);
        brand_linearLayoutManager.setReverseLayout(true);
        brand_work_recycle.setLayoutManager(brand_linearLayoutManager);
        brand_work_recycle.setAdapter(brand_work_adapter);


        LinearLayoutManager product_linearLayoutManager = new LinearLayoutManager(RetailerActivity.this, LinearLayoutManager.HORIZONTAL, true);
        product_linearLayoutManager.setReverseLayout(true);
        product_recycle.setLayoutManager(product_linearLayoutManager);
        product_recycle.setAdapter(product_adapter);

        RecycleClick.addTo(product_recycle).setOnItemClickListener(new RecycleClick.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {

                // position indexes product_mlist, and the chosen product is passed to
                // ProductActivity as JSON under "data", the same way this screen receives its
                // retailer.
                Intent i = new Intent(ctx, ProductActivity.class).putExtra("data", new Gson().toJson(product_mlist.get(position)));
                startActivity(i);
            }
        });

        new asynctask_get_data().execute();
    }

    /**
     * Sends user_id and item_id as a JSON object, encrypted by MultiplatformHelper.encrypt_string,
     * in the form field "param" of a POST to webservice plus url. The call blocks, so it runs from
     * doInBackground. Returns the response body, or null if any step of the request throws.
     */
    public String postRequest(String url){

        FormBody.Builder formBuilder = new FormBody.Builder();
        JSONObject json_params = new JSONObject();
        try {
            json_params.put("user_id" , current_user.id);
            json_params.put("item_id" , data.id);
        }catch (Exception ex){

        }
        formBuilder.add("param", MultiplatformHelper.encrypt_string(json_params.toString()));

        FormBody formBody = formBuilder.build();

        String response = null;

        Request request = new Request.Builder()
                .url(webservice + url)
                .post(formBody)
                .build();

        try {
            // A network failure or missing body lands in the catch and leaves response null, which
            // doInBackground reports as a connection error (error 1).
            response = new OkHttpClient().newCall(request)
                    .execute().body().string();
        } catch (Exception e) {

        }

        return response;
    }



    /**
     * Shows the scroll view hidden by onPreExecute, rebuilds the slider from the current images,
     * then fills every text field and checkbox from data. It expects the string fields of data it
     * reads to be non-null, and is called only after both lists have been refilled.
     */
    public void set_data() {

        findViewById(R.id.scrollview).setVisibility(View.VISIBLE);

        slider_list = new LinkedList<>();


        // Images that are empty or the literal text "null" are skipped; for example image_1
        // "a.jpg", image_2 "null" and image_3 "" give a one-page slider.
        if (!data.image_1.equals("") && !data.image_1.equals("null")){
            slider_list.add(data.image_1);
        }

        if (!data.image_2.equals("") && !data.image_2.equals("null")){
            slider_list.add(data.image_2);

        }


        if (!data.image_3.equals("") && !data.image_3.equals("null")){
            slider_list.add(data.image_3);

        }

        // With no usable image a single empty link is added, so the pager still has one page and
        // its ImageFragment gets "".
        if (slider_list.size() == 0) {
            slider_list.add("");
        }

        ViewPager slider = this.findViewById(R.id.image_pager);
        // A new adapter is built on each call; it reads slider_list, which was just replaced
        // above.
        ImageSliderAdapter adapter = new ImageSliderAdapter(getSupportFragmentManager());
        slider.setAdapter(adapter);
        CircleIndicator indicator = findViewById(R.id.indicator);
        indicator.setViewPager(slider);


        ((TextView)findViewById(R.id.title_tv)).setText(data.title);


        ((TextView)findViewById(R.id.manager_tv)).setText(getString(R.string.manager)+" : "+data.user.full_name);
        ((TextView)findViewById(R.id.city_tv)).setText(getString(R.string.city)+" : "+data.city.title);
        ((TextView)findViewById(R.id.address_tv)).setText(getString(R.string.address)+" : "+data.address);
        ((TextView)findViewById(R.id.tel_tv)).setText(getString(R.string.telephone)+" : "+data.phone);

        // Each work-type checkbox is ticked exactly when type_work contains that WorkType's string
        // value, and unticked otherwise, so a reload clears stale ticks.
        if (data.type_work.contains(WorkType.savari.getValueStr())){
            ((AppCompatCheckBox)findViewById(R.id.savari_cb)).setChecked(true);
        }else {
            ((AppCompatCheckBox)findViewById(R.id.savari_cb)).setChecked(false);
        }

        if (data.type_work.contains(WorkType.kamioni.getValueStr())){
            ((AppCompatCheckBox)findViewById(R.id.kamioni_cb)).setChecked(true);
        }else {
            ((AppCompatCheckBox)findViewById(R.id.kamioni_cb)).setChecked(false);
        }

        if (data.type_work.contains(WorkType.sanati.getValueStr())){
            ((AppCompatCheckBox)findViewById(R.id.sanati_cb)).setChecked(true);
        }else {
            ((AppCompatCheckBox)findViewById(R.id.sanati_cb)).setChecked(false);
        }

        if (data.type_work.contains(WorkType.keshavarzi.getValueStr())){
            ((AppCompatCheckBox)findViewById(R.id.keshavarzi_cb)).setChecked(true);
        }else {
            ((AppCompatCheckBox)findViewById(R.id.keshavarzi_cb)).setChecked(false);
        }


        if (data.type_work.contains(WorkType.offroad.getValueStr())){
            ((AppCompatCheckBox)findViewById(R.id.offroad_cb)).setChecked(true);
        }else {
            ((AppCompatCheckBox)findViewById(R.id.offroad_cb)).setChecked(false);
        }

        if (data.type_work.contains(WorkType.sport.getValueStr())){
            ((AppCompatCheckBox)findViewById(R.id.sport_cb)).setChecked(true);
        }else {
            ((AppCompatCheckBox)findViewById(R.id.sport_cb)).setChecked(false);
        }

        ((TextView)findViewById(R.id.work_time_tv)).setText(getString(R.string.work_time)+" : "+data.working_hours);


        ((TextView)findViewById(R.id.content_tv)).setText(data.content);

        // These flags accept "1" or "true"; any other value, including "0", "false" or "", leaves
        // the box unticked.
        if (data.service_balance.equals("1") || data.service_balance.equals("true")) {
            ((AppCompatCheckBox)findViewById(R.id.service_balance_cb)).setChecked(true);
        }else
            ((AppCompatCheckBox)findViewById(R.id.service_balance_cb)).setChecked(false);


        if (data.service_replace.equals("1") || data.service_replace.equals("true")) {
            ((AppCompatCheckBox)findViewById(R.id.service_replace_cb)).setChecked(true);
        }else
            ((AppCompatCheckBox)findViewById(R.id.service_replace_cb)).setChecked(false);


        if (data.insurance.equals("1") || data.insurance.equals("true")) {
            ((AppCompatCheckBox)findViewById(R.id.service_insurance_cb)).setChecked(true);
        }else
            ((AppCompatCheckBox)findViewById(R.id.service_insurance_cb)).setChecked(false);


        ((AppCompatCheckBox)findViewById(R.id.service_insurance_cb)).setText(SettingAppObject.get_current_setting(ctx).service_insurance_str);



        if (data.business_license.equals("1") || data.business_license.equals("true")) {
            ((AppCompatCheckBox)findViewById(R.id.licence_cb)).setChecked(true);
        }else
            ((AppCompatCheckBox)findViewById(R.id.licence_cb)).setChecked(false);

        if (data.ring.equals("1") || data.ring.equals("true")) {
            ((AppCompatCheckBox)findViewById(R.id.ring_cb)).setChecked(true);
        }else
            ((AppCompatCheckBox)findViewById(R.id.ring_cb)).setChecked(false);


        // The description section is hidden when the trimmed content is empty or the literal
        // "null".
        if (data.content.trim().equals("") || data.content.trim().equals("null")){
            findViewById(R.id.content_cnt).setVisibility(View.GONE);
        }else {
            findViewById(R.id.content_cnt).setVisibility(View.VISIBLE);
        }

        // Brand and product sections are hidden when their list is empty after the load.
        if (brand_work_mlist.size() == 0){
            findViewById(R.id.brand_work_cnt).setVisibility(View.GONE);
        }else {
            findViewById(R.id.brand_work_cnt).setVisibility(View.VISIBLE);
        }

        if (product_mlist.size() == 0){
            findViewById(R.id.product_cnt).setVisibility(View.GONE);
        }else {
            findViewById(R.id.product_cnt).setVisibility(View.VISIBLE);
        }


        ((TextView)findViewById(R.id.product_tv)).setText(getString(R.string.products)+" " +data.title);

        ((TextView)findViewById(R.id.call_tv)).setText(getString(R.string.call_number)+" "+data.phone);
        // The listener is set again on each call, replacing the previous one, and reads data.phone
        // when tapped, so it always dials the latest number.
        findViewById(R.id.call_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent call_intent = new Intent(Intent.ACTION_DIAL);
                    // Spaces are removed before building the tel: URI; ACTION_DIAL only opens the
                    // dialer with the number filled in. A failure such as no dialer app is caught
                    // and ignored.
                    call_intent.setData(Uri.parse("tel:" + data.phone.replace(" " , "")));
                    startActivity(call_intent);
                } catch (Exception e) {

                }
            }
        });


        // Tells both adapters the lists changed after onPostExecute refilled them.
        brand_work_adapter.notifyDataSetChanged();
        product_adapter.notifyDataSetChanged();

    }



    public void show_toast(String msg, String type) {
        MultiplatformHelper.show_toast(msg, type, ctx);
    }

    public void show_msg(String msg, String type) {
        MultiplatformHelper.show_msg(msg, type, ctx, findViewById(R.id.main_container));
    }

    /**
     * Shows the error text; tapping it retries the load through the listener set in onCreate, and
     * show_loading hides it again.
     */
    public void show_msg(String error_txt) {
        error_msg.setVisibility(View.VISIBLE);
        error_msg.setText(error_txt);
    }

    /**
     * Builds one page per entry of slider_list. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only
     * the visible page's fragment; the others stay started.
     */
    public class ImageSliderAdapter extends FragmentPagerAdapter {
        public ImageSliderAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return slider_list.size();
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            // Each page is a new ImageFragment carrying its link under "image_link".
            bundle.putString("image_link", slider_list.get(position));

            ImageFragment f = new ImageFragment();
            f.setArguments(bundle);

            return f;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }


    public void show_loading(){
        error_msg.setVisibility(View.GONE);
        // Posted so setRefreshing runs from the view's message queue after pending layout work
        // rather than immediately.
        refresh_layout.post(new Runnable() {

            @Override
            public void run() {
                refresh_layout.setRefreshing(true);
            }
        });
    }


    public void dismiss_loading(){
        // Stops the indicator now and again from a post; the posted call runs after any
        // show_loading post still in the queue, so a late start cannot leave the spinner on.
        refresh_layout.setRefreshing(false);
        refresh_layout.post(new Runnable() {

            @Override
            public void run() {
                refresh_layout.setRefreshing(false);
            }
        });
    }


    /**
     * Loads the retailer, its products and brands. error ends as 0 on success, 1 for no or empty
     * response, 2 when the server's result is not "true", and 3 when the response is not valid
     * JSON.
     */
    public class asynctask_get_data extends NewAsyncTask<Boolean, Boolean, Boolean> {

        LinkedList<BrandObject> temp_brand_work;
        LinkedList<ProductObject> temp_product;
        int error = 0;


        @Override
        protected Boolean doInBackground(Boolean... booleans) {

            // Results go into these temporary lists so the displayed lists are changed only in
            // onPostExecute.
            temp_brand_work = new LinkedList<BrandObject>();
            temp_product = new LinkedList<ProductObject>();


            String response = postRequest("get_retailer_info");

            if (response == null) {
                error = 1;
                return false;
            }
            response = Parser.get_json(response);

            // A response that Parser.get_json turns into null or blank text is treated as a
            // connection error, like a failed request.
            if (response == null || response.trim().equals("")) {
                error = 1;
                return false;
            }

            try {
                JSONObject all_item_j = new JSONObject(response);

                // Success is decided by the trimmed "result" string being exactly "true"; any
                // other value gives error 2.
                if (all_item_j.getString("result").trim().equals("true")) {

                    // data is replaced here, before onPostExecute runs; a missing "item" throws
                    // and ends as error 3.
                    data = new RetailerObject(all_item_j.getJSONObject("item"));

                    try {
                        // A missing or malformed products array leaves temp_product empty without
                        // failing the load.
                        Parser.get_product_array(ctx, all_item_j.getJSONArray("products"), temp_product);
                    } catch (Exception e) {
                    }

                    LinkedList<BrandObject> brand_list = new LinkedList<BrandObject>();
                    try {

                        Parser.get_brand_array(ctx, all_item_j.getJSONArray("brands"), brand_list);

                    } catch (Exception e) {
                    }

                    // keep only the brands whose ids are listed in the retailer's brand_work
                    try {
                        // brand_work is parsed as a JSON array of ids, and the output follows its
                        // order, not the brands array order; for example brand_work ["5","2"] with
                        // brands having ids 2 and 5 gives [5, 2]. An id listed twice adds its
                        // brand twice, and an unparseable brand_work leaves only what was added
                        // before the error.
                        JSONArray brand_ids = new JSONArray(data.brand_work);
                        for (int i = 0; i < brand_ids.length(); i++) {
                            for (int j = 0; j < brand_list.size(); j++) {
                                if (brand_ids.getString(i).equals(brand_list.get(j).id)) {
                                    temp_brand_work.add(brand_list.get(j));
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

            } catch (JSONException ex) {
                error = 3;
                return false;
            }


        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            refreshing = true;
            show_loading();
            // The brand adapter's own mList is cleared as well as brand_work_mlist; the product
            // adapter is only notified after product_mlist is cleared.
            brand_work_mlist.clear();
            brand_work_adapter.mList.clear();
            brand_work_adapter.notifyDataSetChanged();
            product_mlist.clear();
            product_adapter.notifyDataSetChanged();

            // Content stays hidden until a successful load calls set_data, so a failed load shows
            // only the error text.
            findViewById(R.id.scrollview).setVisibility(View.GONE);

        }

        @Override
        protected void onPostExecute(Boolean result) {
            refreshing = false;
            dismiss_loading();
            refresh_layout.setRefreshing(false);
            if (error == 1) {
                show_msg(getString(R.string.connection_error));
            } else if (error == 3) {
                // Both a malformed response (3) and a refused request (2) show the same message.
                show_msg(getString(R.string.programm_error));
            } else if (error == 2) {
                show_msg(getString(R.string.programm_error));
            } else if (error == 0) {

                // Copies the results into the displayed lists before set_data, which decides each
                // section's visibility from their sizes.
                brand_work_mlist.addAll(temp_brand_work);
                product_mlist.addAll(temp_product);
                set_data();
            }

        }
    }
}
