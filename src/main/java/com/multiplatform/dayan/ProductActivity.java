/*
 * Loads one product's details and fills the product screen with them. onCreate parses the product
 * JSON from the intent into data and wires the top pull-to-refresh and the error text to start
 * asynctask_get_data, then starts it once itself. The task calls postRequest on its background
 * thread, rebuilds data with the matching wholesaler or retailer store, and picks the matching
 * brand into product_brand. onPostExecute then calls set_data on success or shows an error text.
 * The refreshing flag, set from onPreExecute to onPostExecute, is checked by both listeners so a
 * user action cannot start a second load while one runs.
 */
package com.multiplatform.dayan;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.multiplatform.enums.UserLevel;
import com.multiplatform.enums.UserType;
import com.multiplatform.fragment.ImageFragment;
import com.multiplatform.helper.Constant;
import com.multiplatform.helper.CustomSwipeToRefresh;
import com.multiplatform.helper.MPDateHelper;
import com.multiplatform.helper.MultiplatformHelper;
import com.multiplatform.helper.NewAsyncTask;
import com.multiplatform.helper.Parser;
import com.multiplatform.helper.ShareHelper;
import com.multiplatform.model.BrandObject;
import com.multiplatform.model.ProductObject;
import com.multiplatform.model.RetailerObject;
import com.multiplatform.model.UserObject;
import com.multiplatform.model.WholesalerObject;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.LinkedList;

import me.relex.circleindicator.CircleIndicator;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductActivity extends BaseActivity  {

    /**
     * Starts as an empty object so fields are never null. It is replaced by the intent's JSON copy
     * and then by the server copy built in the task.
     */
    ProductObject data=new ProductObject();
    SharedPreferences sp;
    SharedPreferences.Editor spe;

    Context ctx;

    /**
     * Base URL taken from Constant; postRequest appends the API name to it.
     */
    String webservice="";

    UserObject current_user=new UserObject();
    CustomSwipeToRefresh refresh_layout;
    TextView error_msg;
    /**
     * True while asynctask_get_data runs; both the refresh listener and the error text check it
     * before starting another load.
     */
    boolean refreshing=false;

    /**
     * Keeps its default empty BrandObject unless the task finds a brand whose id equals
     * data.brand; set_data shows its title and image.
     */
    BrandObject product_brand=new BrandObject();
    /**
     * Filled by set_data from the store that matches the user level, then used by the share text,
     * the phone label and both dial actions.
     */
    String store_phone="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.product_layout);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        ctx=this;
        sp=getSharedPreferences("init",MODE_PRIVATE);
        spe=sp.edit();

        webservice= Constant.get_webservice();

        current_user= UserObject.get_current_user(ctx);

        refresh_layout=findViewById(R.id.swipyrefreshlayout);
        // Hidden at start; show_msg(String) makes it visible with the error text, and show_loading
        // hides it again.
        error_msg=findViewById(R.id.error_msg); error_msg.setVisibility(View.GONE);
        try {
            // The intent extra "data" holds the product as JSON. A null result is replaced by an
            // empty object before finish, so the code below still has a non-null data.
            data = new Gson().fromJson(getIntent().getStringExtra("data"), ProductObject.class);
            if(data==null){ data=new ProductObject(); finish(); }
        }
        catch (Exception ex){ finish(); return;  }

        refresh_layout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // Only a pull from the top reloads, and only when no load is running.
                if( ! refreshing){
                    if(direction== SwipyRefreshLayoutDirection.TOP){
                        new asynctask_get_data().execute();
                    }
                }
            }
        });

        error_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the error text retries the load, unless one is already running.
                if( ! refreshing){ new asynctask_get_data().execute(); }
            }
        });

        // First load. The scroll content stays hidden until it succeeds.
        new asynctask_get_data().execute();

    }

    /**
     * Builds a JSON object with user_id and item_id, encrypts it with
     * MultiplatformHelper.encrypt_string, and posts it as the single form field "param" to
     * webservice plus api_name. The call blocks, so it runs only from doInBackground. It returns
     * the raw body text, or null on any network or read exception.
     */
    public String postRequest(String api_name) {
        final FormBody.Builder body_builder = new FormBody.Builder();
        JSONObject param=new JSONObject();
        try {
            param.put("user_id",current_user.id);
            param.put("item_id",data.id);
        } catch (Exception ex){}
        String param_string= MultiplatformHelper.encrypt_string(param.toString());
        body_builder.add("param", param_string);
        final RequestBody requestBody = body_builder.build();
        OkHttpClient okHttpClient = new OkHttpClient();
        try {
            final Request.Builder request_builder = new Request.Builder().url(webservice + api_name).post(requestBody);
            Request request = request_builder.build();
            Call call = okHttpClient.newCall(request);
            // Synchronous OkHttp call; it blocks the calling thread until the response arrives.
            Response response = call.execute();
            String server_response = response.body().string();
            return server_response;
        }
        catch (Exception e) {  return null; }
    }

    /**
     * Fills every view from data, store_phone and product_brand, and runs only from onPostExecute
     * when error is 0. It reads data.user, data.city and the store objects directly, so those must
     * be set. Each call rebuilds the slider and sets the click listeners again.
     */
    public void set_data(){
        // Wholesaler level uses the wholesaler store; any other level falls back to the retailer
        // store.
        if(data.user.level.equals(UserLevel.wholesaler.getValueStr())){ store_phone=data.store_wholesaler.phone; }
        else { store_phone=data.store_retailer.phone; }

        // set data
        findViewById(R.id.scrollview).setVisibility(View.VISIBLE);
        // share
        findViewById(R.id.share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Built at click time, so it uses the data from the latest successful load.
                String share_str=data.title+"\n";

                share_str+=getString(R.string.city)+" : "+data.city.title+"\n";
                share_str+=getString(R.string.pattern_name)+" : "+data.pattern_name+"\n";
                share_str+=getString(R.string.create_year)+" : "+data.year+"\n";
                share_str+=getString(R.string.country)+" : "+data.country+"\n";
                share_str+=getString(R.string.type_of_use)+" : "+MultiplatformHelper.get_label_type_of_use(data.type_of_use,ctx)+"\n";

                share_str+=getString(R.string.name)+" : "+data.user.full_name+"\n";
                if(data.user.level.equals(UserLevel.wholesaler.getValueStr())){
                    share_str+=getString(R.string.store)+" : "+data.store_wholesaler.title+"\n";
                } else {
                    share_str+=getString(R.string.store)+" : "+data.store_retailer.title+"\n";
                }
                share_str+=getString(R.string.call_number)+" : "+store_phone+"\n";

                share_str+=getString(R.string.price)+" : "+MultiplatformHelper.get_price_string(ctx, data)+"\n";

                share_str+="\n";

                share_str+=getString(R.string.dayantire_application);

                final String finalShare_str = share_str;

                // Asks for storage permission before ShareHelper shares image_1 with the text. If
                // the user denies it, a red message appears instead.
                Permissions.check(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE, null, new PermissionHandler() {
                    @Override public void onGranted() {
                        new ShareHelper(ctx, data.image_1, finalShare_str, findViewById(R.id.loading_share),view,true,true).execute();
                    }
                    @Override public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                        show_msg(ctx.getString(R.string.error_permission_srorage),"red");
                    }
                });
            }
        });
        // page
        slider_list=new LinkedList<String>();
        // Images that are empty or the literal string "null" are skipped, and image_1 to image_4
        // keep their order.
        if( ! data.image_1.equals("") && ! data.image_1.equals("null")) { slider_list.add(data.image_1); }
        if( ! data.image_2.equals("") && ! data.image_2.equals("null")) { slider_list.add(data.image_2); }
        if( ! data.image_3.equals("") && ! data.image_3.equals("null")) { slider_list.add(data.image_3); }
        if( ! data.image_4.equals("") && ! data.image_4.equals("null")) { slider_list.add(data.image_4); }
        // Adds one empty link so the pager always has a page. For example, if all four images are
        // empty, slider_list becomes [""] and one page shows.
        if(slider_list.size()==0){slider_list.add("");}
        ViewPager viewPager = findViewById(R.id.image_pager);
        // A new adapter is made on each set_data call; its page count comes from the slider_list
        // field just rebuilt.
        viewPager.setAdapter(new ImageSliderAdapter(getSupportFragmentManager()));
        CircleIndicator indicator = findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);
        TextView temp=findViewById(R.id.title_tv); temp.setText(data.title);
        if(data.user.level.equals(UserLevel.wholesaler.getValueStr())) {
            temp = findViewById(R.id.store_tv);
            temp.setText(getString(R.string.store) + " : " + data.store_wholesaler.title);
            temp = findViewById(R.id.manager_tv);
            temp.setText(getString(R.string.manager) + " : " + data.user.full_name);
        }
        else {
            temp = findViewById(R.id.store_tv);
            temp.setText(getString(R.string.store) + " : " + data.store_retailer.title);
            temp = findViewById(R.id.manager_tv);
            temp.setText(getString(R.string.manager) + " : " + data.user.full_name);
        }
        temp = findViewById(R.id.phone_tv);
        temp.setText(getString(R.string.telephone) + " : " + store_phone);
        temp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    // Spaces are removed before building the tel: URI, so "021 123 456" becomes
                    // "tel:021123456". ACTION_DIAL only opens the dialer, and any failure to start
                    // it is ignored.
                    intent.setData(Uri.parse("tel:" + store_phone.replace(" ", "")));
                    startActivity(intent);
                } catch (Exception ex) { }
            }
        });
        temp = findViewById(R.id.city_tv);
        temp.setText(getString(R.string.city) + " : " + data.city.title);
        temp = findViewById(R.id.size_tv);
        temp.setText(getString(R.string.size) + " : " + data.size);
        temp = findViewById(R.id.type_of_use_tv);
        temp.setText(getString(R.string.type_of_use) + " : " + MultiplatformHelper.get_label_type_of_use(data.type_of_use,ctx));
        temp = findViewById(R.id.suitable_for_tv);
        temp.setText(getString(R.string.suitable_for) + " : " + MultiplatformHelper.get_label_suitable_for(data.suitable_for,ctx));
        temp = findViewById(R.id.number_of_product_tv);
        temp.setText(getString(R.string.number_of_tire) + " : " + data.number_of_product);
        temp = findViewById(R.id.country_tv);
        temp.setText(getString(R.string.country) + " : " + data.country);
        temp = findViewById(R.id.year_tv);
        temp.setText(getString(R.string.create_year) + " : " + data.year);
        temp = findViewById(R.id.pattern_type_tv);
        temp.setText(getString(R.string.pattern_type) + " : " + data.pattern_type);
        temp = findViewById(R.id.pattern_name_tv);
        temp.setText(getString(R.string.pattern_name) + " : " + data.pattern_name);
        temp = findViewById(R.id.speed_limit_tv);
        temp.setText(getString(R.string.speed_limit) + " : " + data.speed_limit);
        temp = findViewById(R.id.weight_limit_tv);
        temp.setText(getString(R.string.weight_limit) + " : " + data.weight_limit);
        temp = findViewById(R.id.wear_factor_tv);
        temp.setText(getString(R.string.wear_factor) + " : " + data.wear_factor);
        temp = findViewById(R.id.friction_tv);
        temp.setText(getString(R.string.friction) + " : " + data.friction);
        temp = findViewById(R.id.temperature_factor_tv);
        temp.setText(getString(R.string.temperature_factor) + " : " + data.temperature_factor);
        temp = findViewById(R.id.content_tv);
        temp.setText(data.content);
        temp= findViewById(R.id.price_tv);
        temp.setText(MultiplatformHelper.get_price_string(ctx, data));
        temp= findViewById(R.id.lastupdate_tv);
        // U+200F is the right-to-left mark, placed so the date keeps its direction after the
        // label. The date is updated_at passed through MPDateHelper.miladi_to_shamsi.
        temp.setText(getString(R.string.last_update)+" : "+"\u200F"+ MPDateHelper.miladi_to_shamsi(data.updated_at).persian_date);
        // Flags arrive as strings. Only "1" or "true" checks the box; any other value, including
        // an empty one, unchecks it. The same rule holds for the next three boxes.
        if(data.sevenday_warranty.equals("1") || data.sevenday_warranty.equals("true")) {
            ((AppCompatCheckBox)findViewById(R.id.sevenday_warranty_cb)).setChecked(true);
        } else {
            ((AppCompatCheckBox)findViewById(R.id.sevenday_warranty_cb)).setChecked(false);
        }
        if(data.free_shipping.equals("1") || data.free_shipping.equals("true")) {
            ((AppCompatCheckBox)findViewById(R.id.free_shipping_cb)).setChecked(true);
        } else {
            ((AppCompatCheckBox)findViewById(R.id.free_shipping_cb)).setChecked(false);
        }
        if(data.original_warranty.equals("1") || data.original_warranty.equals("true")) {
            ((AppCompatCheckBox)findViewById(R.id.original_warranty_cb)).setChecked(true);
        } else {
            ((AppCompatCheckBox)findViewById(R.id.original_warranty_cb)).setChecked(false);
        }
        if(data.fast_shipping.equals("1") || data.fast_shipping.equals("true")) {
            ((AppCompatCheckBox)findViewById(R.id.fast_shipping_cb)).setChecked(true);
        } else {
            ((AppCompatCheckBox)findViewById(R.id.fast_shipping_cb)).setChecked(false);
        }
        // The description section is hidden when the content is blank or the literal "null" after
        // trimming.
        if(data.content.trim().equals("") || data.content.trim().equals("null")){
            findViewById(R.id.content_cnt).setVisibility(View.GONE);
        }
        else { findViewById(R.id.content_cnt).setVisibility(View.VISIBLE); }
        // brand
        temp=findViewById(R.id.brand_tv);
        temp.setText(product_brand.title);
        // The image load is skipped if the activity was destroyed before the task finished,
        // because Glide refuses to load for a destroyed activity.
        if( ! isDestroyed()) {
            Glide.with(ctx).load(product_brand.image_1).into((ImageView)findViewById(R.id.brand_image));
        }
        // report
        findViewById(R.id.report_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ctx,ReportActivity.class).putExtra("product_id", data.id));
            }
        });

        // When show_price is false, the button shows only the call-for-price text. Otherwise it
        // shows the price with either a buy label or a call label.
        if( ! MultiplatformHelper.show_price(ctx, data) ){
            ((TextView)findViewById(R.id.buy_tv)).setText(getString(R.string.call_for_price));
        }
        else {
            if (current_user.type.equals(UserType.user.getValueStr()) && data.online_sale.equals("1")) {
                ((TextView) findViewById(R.id.buy_tv)).setText(getString(R.string.buy_product) + " (" + MultiplatformHelper.get_price_string(ctx, data) + " )");
            } else {
                ((TextView) findViewById(R.id.buy_tv)).setText(getString(R.string.call) + " (" + MultiplatformHelper.get_price_string(ctx, data) + " )");
            }
        }
        findViewById(R.id.buy_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same test as the label above, so the text and the action match. A user
                // of type "user" on an online-sale product goes to PaymentActivity with the
                // product as JSON; anyone else gets the dialer with store_phone.
                if(current_user.type.equals(UserType.user.getValueStr()) && data.online_sale.equals("1")){
                    Intent temp=new Intent(ctx,PaymentActivity.class);
                    temp.putExtra("product",new Gson().toJson(data));
                    startActivity(temp);
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + store_phone.replace(" ", "")));
                        startActivity(intent);
                    } catch (Exception ex) {
                    }
                }
            }
        });

    }

    // show toast
    public void show_toast(String data,String type){
        // Passes the text and type straight to MultiplatformHelper.show_toast.
        MultiplatformHelper.show_toast(data,type,ctx);
    }
    // show msg
    public void show_msg(String data,String type){
        // Shows a typed message through MultiplatformHelper, anchored on the main_container view.
        MultiplatformHelper.show_msg(data, type, ctx, findViewById(R.id.main_container));
    }
    /**
     * Shows the inline error text, which also acts as the retry button.
     */
    public void show_msg(String data){
        error_msg.setVisibility(View.VISIBLE);
        error_msg.setText(data);
    }
    // toolbar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) { onBackPressed(); }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the product info off the main thread. error tells onPostExecute what happened: 0
     * success, 1 no response or empty JSON, 2 the server result was not "true", 3 the JSON could
     * not be parsed.
     */
    public class asynctask_get_data extends NewAsyncTask<Boolean, Boolean, Boolean> {
        int error=0;
        @Override
        protected Boolean doInBackground(Boolean... voids) {
            String server_response = postRequest("get_product_info");
            if(server_response==null){ error=1; return false; }
            // Parser.get_json extracts the JSON text from the raw response; null or blank counts
            // as a connection error.
            String json_data= Parser.get_json(server_response);
            if(json_data==null || json_data.trim().equals("")){ error=1; return false; }
            else{
                try {
                    JSONObject temp=new JSONObject(json_data);
                    // The result field is compared after trimming, so only "true" counts as
                    // success; a missing field throws and gives error 3.
                    if(temp.getString("result").trim().equals("true")){
                        // data is replaced on the background thread and read by set_data on the
                        // main thread after onPostExecute.
                        data= new ProductObject(temp.getJSONObject("item"));
                        LinkedList<BrandObject> brand_data=new LinkedList<>();

                        // The user level of the new data picks which store object to parse. A
                        // missing store object is ignored and leaves the default store in place.
                        try{
                            if(data.user.level.equals(UserLevel.wholesaler.getValueStr())) {
                                data.store_wholesaler = new WholesalerObject(temp.getJSONObject("wholesaler"));
                            } else{
                                data.store_retailer = new RetailerObject(temp.getJSONObject("retailer"));
                            }
                        } catch (Exception ex){}

                        // Brands are parsed into brand_data; a missing "brands" array leaves it
                        // empty, so product_brand keeps its old value.
                        try{ Parser.get_brand_array(ctx,temp.getJSONArray("brands"),brand_data); } catch (Exception ex){}
                        try{
                            // The loop checks every brand. If several share the product's brand
                            // id, the last one wins.
                            for (int i = 0; i < brand_data.size(); i++) {
                                if(data.brand.equals(brand_data.get(i).id)){ product_brand=brand_data.get(i);}
                            }
                        } catch (Exception ex){}
                        error=0;
                        return true;
                    } else {error=2; return false;}
                } catch (JSONException e) { error=3;  return false; }
            }
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set before the background work starts, so swipes and taps during the load are
            // ignored.
            refreshing = true;
            show_loading();
            // Old content is hidden during the load; set_data shows it again only on success.
            findViewById(R.id.scrollview).setVisibility(View.GONE);
        }
        @Override
        protected void onPostExecute(Boolean result) {
            refreshing = false;
            dismiss_loading();
            refresh_layout.setRefreshing(false);
            // Errors 2 and 3 show the same program-error text; error 1 shows the connection text.
            if(error==1){ show_msg(getString(R.string.connection_error)); }
            else if(error==3){ show_msg(getString(R.string.programm_error)); }
            else if(error==2){ show_msg(getString(R.string.programm_error)); }
            else if(error==0){
                set_data();
            }
        }
    }



    // slider
    LinkedList<String> slider_list = new LinkedList<String>();

    public class ImageSliderAdapter extends FragmentPagerAdapter {
        /**
         * With this behavior, only the visible page's fragment reaches the resumed state.
         */
        public ImageSliderAdapter(FragmentManager fm) { super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT); }

        /**
         * Pages have no titles; the CircleIndicator shows the position instead.
         */
        @Override public CharSequence getPageTitle(int position) { return ""; }
        @Override public int getCount() { return slider_list.size(); }

        /**
         * Each page is a new ImageFragment that gets its link as the "image_link" argument; an
         * empty link comes from the placeholder page.
         */
        @Override public Fragment getItem(int position) {
            Bundle temp=new Bundle();
            temp.putString("image_link", slider_list.get(position));
            Fragment f = new ImageFragment(); f.setArguments(temp); return f;
        }
    }

    /**
     * Hides any earlier error and starts the spinner through post, so the change runs after the
     * layout is attached.
     */
    public void show_loading(){
        error_msg.setVisibility(View.GONE);

        refresh_layout.post(new Runnable() {
            @Override
            public void run() {
                refresh_layout.setRefreshing(true);
            }
        });
    }
    public void dismiss_loading(){
        // Stops the spinner now and again through post. Because show_loading's posted call was
        // queued earlier, the later posted false runs after it and leaves the spinner stopped.
        refresh_layout.setRefreshing(false);
        refresh_layout.post(new Runnable() {
            @Override
            public void run() {
                refresh_layout.setRefreshing(false);
            }
        });
    }

}
