/*
 * Runs a screen where a seller lists a product. The seller picks a size, then a brand, then a
 * template product, fills in prices, counts and options, attaches up to three images, and saves.
 * The size, brand and template dialogs call each other through listeners held in fields. Each new
 * size or brand wipes the previous template through clear_template_data, and a chosen template
 * fills and locks the descriptive fields. Save checks the selections in a fixed order, then
 * asynctask_add calls postRequestMultipart, which sends an encrypted JSON "param" part plus image
 * parts, and maps the server reply to an error code that onPostExecute turns into a message.
 */
package com.multiplatform.dayan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.multiplatform.enums.UseOfType;
import com.multiplatform.helper.Constant;
import com.multiplatform.helper.DialogHelper;
import com.multiplatform.helper.MultiplatformHelper;
import com.multiplatform.helper.NewAsyncTask;
import com.multiplatform.helper.Parser;
import com.multiplatform.helper.UploadImageHelper;
import com.multiplatform.model.BrandObject;
import com.multiplatform.model.CityObject;
import com.multiplatform.model.ProductObject;
import com.multiplatform.model.ProfileImageObject;
import com.multiplatform.model.UserObject;

import java.lang.reflect.Type;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddProductActivity extends BaseActivity {
    Context ctx;
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    /**
     * Base URL prefix from Constant; postRequestMultipart appends the endpoint name, so the
     * request goes to this value plus "add_product".
     */
    String webservice = "";
    EditText content_et,price_et,count_et,country_et,year_et,pattern_name_et,speed_limit_et,temperature_factor_et,friction_et,wear_factor_et,weight_limit_et;
    TextView type_of_use_tv, size_tv, city_tv, brand_tv, suitable_for_tv;
    AppCompatCheckBox sevenday_warranty,free_shipping,original_warranty,fast_shipping,undefined_price_cb;
    View image_cnt1, image_cnt2, image_cnt3;
    UploadImageHelper upload_helper;
    ImageView image_iv1, image_iv2, image_iv3;
    /**
     * The selection fields start as placeholder objects rather than null, so the label and
     * validation code can read their fields before the user picks anything.
     */
    UserObject current_user = new UserObject();
    CityObject selected_city = new CityObject();
    BrandObject selected_brand = new BrandObject();
    /**
     * selected_type_of_use keeps the raw text from the type-of-use dialog; it is wrapped in
     * brackets to rebuild a JSONArray when the dialog is reopened.
     */
    String selected_size = "", selected_type_of_use = "";
    JSONArray selected_suitable_for = new JSONArray();
    DialogHelper dialog_helper;
    DialogHelper.DialogBrandListener dialog_brand_listener;
    DialogHelper.GetSizeListener dialog_size_listener;
    DialogHelper.DialogTemplateListener dialog_template_listener;
    /**
     * A fresh ProductObject means no template is chosen; the code tests this throughout by
     * comparing selected_template.id with "".
     */
    ProductObject selected_template = new ProductObject();
    /**
     * Re-entry guard for the price TextWatcher, whose own setText would otherwise call it again.
     */
    boolean price_changing=false;

    /**
     * Must be registered as a field initializer, because the AndroidX Activity Result API requires
     * registration before the activity reaches STARTED; registering from a click handler would
     * throw.
     */
    ActivityResultLauncher<Intent> activity_launcher_city = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        Type city_list_type = new TypeToken<LinkedList<CityObject>>() {
                        }.getType();
                        // The city picker returns its selection as a Gson-serialized
                        // LinkedList<CityObject> under "items", the same format the city button
                        // sends.
                        String items_str = data.getStringExtra("items");
                        Gson gson = new Gson();
                        LinkedList<CityObject> items = gson.fromJson(items_str, city_list_type);
                        // Only the first city is kept because the picker is opened in
                        // single-select mode; an empty list resets the city to a blank placeholder
                        // and drops the value from the label.
                        if (items.size() > 0) {
                            selected_city = items.get(0);
                            city_tv.setText(getString(R.string.city) + " : " + selected_city.title);
                        } else {
                            selected_city = new CityObject();
                            city_tv.setText(getString(R.string.city));
                        }
                    }
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_product_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        ctx = this;
        sp = getSharedPreferences("init", MODE_PRIVATE);
        spe = sp.edit();
        webservice = Constant.get_webservice();
        current_user = UserObject.get_current_user(ctx);
        dialog_helper = new DialogHelper();
        // The user's profile city is the default. A null city is replaced by a placeholder so the
        // later .title and .id reads do not fail.
        selected_city = current_user.city;
        if (selected_city == null) {
            selected_city = new CityObject();
        }
        content_et = findViewById(R.id.content_et);
        price_et = findViewById(R.id.price_et);
        count_et = findViewById(R.id.count_et);
        country_et = findViewById(R.id.country_et);
        year_et = findViewById(R.id.year_et);
        pattern_name_et = findViewById(R.id.pattern_name_et);
        speed_limit_et = findViewById(R.id.speed_limit_et);
        temperature_factor_et = findViewById(R.id.temperature_factor_et);
        friction_et = findViewById(R.id.friction_et);
        wear_factor_et = findViewById(R.id.wear_factor_et);
        weight_limit_et = findViewById(R.id.weight_limit_et);
        city_tv = findViewById(R.id.city_tv);
        brand_tv = findViewById(R.id.brand_tv);
        size_tv = findViewById(R.id.size_tv);
        type_of_use_tv = findViewById(R.id.type_of_use_tv);
        suitable_for_tv = findViewById(R.id.suitable_for_tv);
        sevenday_warranty = findViewById(R.id.sevenday_warranty_cb);
        free_shipping = findViewById(R.id.free_shipping_cb);
        original_warranty = findViewById(R.id.original_warranty_cb);
        fast_shipping = findViewById(R.id.fast_shipping_cb);
        undefined_price_cb = findViewById(R.id.undefined_price_cb);
        image_iv1 = findViewById(R.id.image_iv1);
        image_iv2 = findViewById(R.id.image_iv2);
        image_iv3 = findViewById(R.id.image_iv3);
        image_cnt1 = findViewById(R.id.image_cnt1);
        image_cnt2 = findViewById(R.id.image_cnt2);
        image_cnt3 = findViewById(R.id.image_cnt3);
        // Only the first image slot starts visible; the change listener shows or hides slots 2 and
        // 3 as images are picked or removed.
        image_cnt3.setVisibility(View.GONE);
        image_cnt2.setVisibility(View.GONE);
        city_tv.setText(getString(R.string.city) + " : " + selected_city.title);
        findViewById(R.id.city_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ctx, SelectCityActivity.class);
                Type city_list_type = new TypeToken<LinkedList<CityObject>>() {
                }.getType();
                LinkedList<CityObject> filter_items = new LinkedList<CityObject>();
                // The current city is sent as a preselection only when it has a title, so a blank
                // placeholder is not shown as picked.
                if (!selected_city.title.equals("")) {
                    filter_items.add(selected_city);
                }
                intent.putExtra("items", new Gson().toJson(filter_items, city_list_type));
                intent.putExtra("single_select", true);
                activity_launcher_city.launch(intent);
            }
        });
        findViewById(R.id.brand_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A brand is only meaningful for a chosen size, so with no size this opens the
                // size dialog; the size listener then opens the brand dialog itself.
                if(selected_size.trim().equals("")){
                    DialogHelper.show_filter_size_dialog(ctx, selected_size, dialog_size_listener);
                }else {
                    dialog_helper.show_brand_dialog(ctx, dialog_brand_listener);
                }
            }
        });
        findViewById(R.id.size_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.show_filter_size_dialog(ctx, selected_size, dialog_size_listener);
            }
        });
        findViewById(R.id.type_of_use_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONArray selected_items = null;
                try {
                    // Wrapping in brackets turns a comma-joined string such as 1,2 into the array
                    // [1,2], and an empty string into []. If parsing fails, selected_items stays
                    // null and is passed to the dialog as is.
                    selected_items = new JSONArray("[" + selected_type_of_use + "]");
                } catch (Exception e) {
                }
                DialogHelper.show_type_of_use_dialog(ctx, selected_items, false, new DialogHelper.DialogTypeOfUseListener() {
                    @Override
                    public void get_result(String strings, JSONArray items, Dialog dialog) {
                        selected_type_of_use = strings;
                            type_of_use_tv.setText(getString(R.string.type_of_use) + " : " + MultiplatformHelper.get_label_type_of_use(selected_type_of_use.toString(), ctx));

                        // Template rule: when the use type is the "no" value or empty and a
                        // template is chosen, slot 0 is marked filled with the template's image_1.
                        // Otherwise a chosen template leaves slot 0 empty with the placeholder
                        // drawable, so the user must supply their own first image.
                        if((selected_type_of_use.equals(UseOfType.no.getValueStr()) || selected_type_of_use.equals("")) && !selected_template.id.equals("")){
                            upload_helper.cam_pic_selected.set(0, true);
                            upload_helper.delete_btns.get(0).setVisibility(View.GONE);
                            Glide.with(ctx).load(selected_template.image_1).into(upload_helper.imageview_array.get(0));
                        }else if(!selected_template.id.equals("")) {
                            upload_helper.cam_pic_selected.set(0, false);
                            upload_helper.delete_btns.get(0).setVisibility(View.GONE);
                            image_iv1.setImageResource(R.drawable.no_image);
                        }
                    }
                });
            }
        });
        findViewById(R.id.suitable_for_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.show_suitable_for_dialog(ctx, selected_suitable_for, new DialogHelper.DialogCustomListener() {
                    @Override
                    public void get_result(String results, Dialog dialog) {
                        try{
                            selected_suitable_for=new JSONArray(results);
                        }catch (Exception e){}
                        // If the dialog result fails to parse, the previous array is kept and the
                        // label is rebuilt from it.
                        suitable_for_tv.setText(getString(R.string.suitable_for) + " : " + MultiplatformHelper.get_label_suitable_for(selected_suitable_for.toString(), ctx));
                    }
                });
            }
        });
        image_cnt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the first image is fixed to the template image in this case
                if((selected_type_of_use.equals(UseOfType.no.getValueStr()) || selected_type_of_use.equals(""))
                        && !selected_template.id.equals("")){
                }else {
                    upload_helper.selectImage("1", false);
                }
            }
        });
        image_cnt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upload_helper.selectImage("2", false);
            }
        });
        image_cnt3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upload_helper.selectImage("3", false);
            }
        });

        // Built before clear_template_data is first called at the end of onCreate, because that
        // method writes to cam_pic_selected and delete_btns; the image click handlers also read
        // this field when they fire.
        upload_helper = new UploadImageHelper(ctx, 0, true, true, image_iv1, image_iv2, image_iv3);
        upload_helper.set_delete_btns(findViewById(R.id.delete_image1), findViewById(R.id.delete_image2), findViewById(R.id.delete_image3));
        // position is the zero-based slot. A selected image at slot 1 shows delete_image1 and
        // hides slot 3; a cleared slot 0 reveals slot 2 and a cleared slot 1 reveals slot 3.
        upload_helper.setOnChangeListener(new UploadImageHelper.OnchangePicListener() {
            @Override
            public void changed(int position, boolean is_selected, String result) {
                if (is_selected) {
                    if (position == 2) {
                        findViewById(R.id.delete_image2).setVisibility(View.VISIBLE);
                    } else if (position == 1) {
                        findViewById(R.id.delete_image1).setVisibility(View.VISIBLE);
                        image_cnt3.setVisibility(View.GONE);
                    } else if (position == 0) {
                        image_cnt2.setVisibility(View.GONE);
                    }
                } else {
                    if (position == 0) {
                        image_cnt2.setVisibility(View.VISIBLE);
                        // The next slot's flag is read at position + 1; any failure in that lookup
                        // is ignored and leaves the delete button as it was.
                        try {
                            if (upload_helper.cam_pic_selected.get(position + 1)) {
                                findViewById(R.id.delete_image1).setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                        }
                    } else if (position == 1) {
                        findViewById(R.id.delete_image1).setVisibility(View.GONE);
                        image_cnt3.setVisibility(View.VISIBLE);
                        try {
                            if (upload_helper.cam_pic_selected.get(position + 1)) {
                                findViewById(R.id.delete_image2).setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                        }
                    } else if (position == 2) {
                        findViewById(R.id.delete_image2).setVisibility(View.GONE);
                    }
                }
            }
        });
        upload_helper.width = 3;
        upload_helper.height = 4;

        // A price marked as undefined disables the price field; postRequestMultipart then sends
        // "0" whatever the field still contains.
        undefined_price_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    price_et.setEnabled(false);
                }
                else{
                    price_et.setEnabled(true);
                }
            }
        });
        price_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The setText below fires onTextChanged again synchronously. The nested call sees
                // price_changing true and skips formatting, then the outer call resets the flag.
                // Each user edit is therefore reformatted once by MultiplatformHelper.get_price.
                if(!price_changing){
                    price_changing=true;
                    price_et.setText(MultiplatformHelper.get_price(price_et.getText().toString()));
                    // Reformatting can change the text length, so the caret is moved to the end,
                    // where the user is typing.
                    price_et.setSelection(price_et.getText().toString().length());
                }
                price_changing=false;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // First step of the chain size → brand → template. A new size wipes template data before
        // recording the size, then opens the brand dialog.
        dialog_size_listener = new DialogHelper.GetSizeListener() {
            @Override
            public void size_accepted(String size, Dialog dialog) {
                dialog.dismiss();
                clear_template_data();
                selected_size = size;
                size_tv.setText(getString(R.string.size) + " : " + selected_size);
                dialog_helper.show_brand_dialog(ctx, dialog_brand_listener);
            }
        };
        dialog_brand_listener = new DialogHelper.DialogBrandListener() {
            @Override
            public void get_result(BrandObject result, Dialog dialog) {
                // Changing the brand also wipes the template. The size label is written again
                // because clear_template_data blanked it.
                clear_template_data();
                selected_brand = result;
                brand_tv.setText(getString(R.string.brand) + " : " + selected_brand.title);
                size_tv.setText(getString(R.string.size) + " : " + selected_size);
                // Templates are looked up by the chosen size and brand, and the pick arrives in
                // dialog_template_listener.
                dialog_helper.show_product_dialog(ctx, selected_size, result, dialog_template_listener);
            }
        };
        // Fills the form from the template. Each descriptive field takes the template value and is
        // locked when that value is non-empty; an empty value leaves it editable.
        dialog_template_listener = new DialogHelper.DialogTemplateListener() {
            @Override
            public void get_result(ProductObject result, Dialog dialog) {
                ProductObject product = result;
                selected_template = product;
                brand_tv.setText(getString(R.string.brand) + " : " + selected_brand.title);
                size_tv.setText(getString(R.string.size) + " : " + selected_size);
                findViewById(R.id.suitable_for_btn).setVisibility(View.VISIBLE);
                findViewById(R.id.suitable_for_divider).setVisibility(View.VISIBLE);
                try{
                    // If the template's suitable_for text fails to parse, the array cleared by the
                    // earlier reset stays in place.
                    selected_suitable_for=new JSONArray(product.suitable_for);
                }catch (Exception ex){}
                suitable_for_tv.setText(getString(R.string.suitable_for) + " : " + MultiplatformHelper.get_label_suitable_for(selected_suitable_for.toString(), ctx));
                // With no suitable-for entries in the template, the row and its divider are
                // hidden.
                if (selected_suitable_for.length()==0){
                    findViewById(R.id.suitable_for_btn).setVisibility(View.GONE);
                    findViewById(R.id.suitable_for_divider).setVisibility(View.GONE);
                }
                country_et.setText(product.country);
                country_et.setEnabled(false);
                if(product.country.trim().equals("")){
                    country_et.setEnabled(true);
                }

                pattern_name_et.setText(product.pattern_name);
                pattern_name_et.setEnabled(false);
                if(product.pattern_name.trim().equals("")){
                    pattern_name_et.setEnabled(true);
                }

                year_et.setText(product.year);
                year_et.setEnabled(false);
                if(product.year.trim().equals("")){
                    year_et.setEnabled(true);
                }

                // For the five technical fields, the container is shown only when the template has
                // a value. An empty value makes the field editable but hides its container, so the
                // user cannot fill it in.
                speed_limit_et.setText(product.speed_limit);
                speed_limit_et.setEnabled(false);
                speed_limit_et.setVisibility(View.VISIBLE);
                findViewById(R.id.speed_limit_cnt).setVisibility(View.VISIBLE);
                if(product.speed_limit.trim().equals("")){
                    speed_limit_et.setEnabled(true);
                    findViewById(R.id.speed_limit_cnt).setVisibility(View.GONE);
                }

                weight_limit_et.setText(product.weight_limit);
                weight_limit_et.setEnabled(false);
                findViewById(R.id.weight_limit_cnt).setVisibility(View.VISIBLE);
                if(product.weight_limit.trim().equals("")){
                    weight_limit_et.setEnabled(true);
                    findViewById(R.id.weight_limit_cnt).setVisibility(View.GONE);
                }

                friction_et.setText(product.friction);
                friction_et.setEnabled(false);
                findViewById(R.id.friction_cnt).setVisibility(View.VISIBLE);
                if(product.friction.trim().equals("")){
                    friction_et.setEnabled(true);
                    findViewById(R.id.friction_cnt).setVisibility(View.GONE);
                }

                wear_factor_et.setText(product.wear_factor);
                wear_factor_et.setEnabled(false);
                findViewById(R.id.wear_factor_cnt).setVisibility(View.VISIBLE);
                if(product.wear_factor.trim().equals("")){
                    wear_factor_et.setEnabled(true);
                    findViewById(R.id.wear_factor_cnt).setVisibility(View.GONE);
                }

                temperature_factor_et.setText(product.temperature_factor);
                temperature_factor_et.setEnabled(false);
                findViewById(R.id.temperature_factor_cnt).setVisibility(View.VISIBLE);
                if(product.temperature_factor.trim().equals("")){
                    temperature_factor_et.setEnabled(true);
                    findViewById(R.id.temperature_factor_cnt).setVisibility(View.GONE);
                }

                // Same slot-0 rule as the type-of-use callback. This branch runs right after
                // selected_template was set, so the id check passes whenever the template has an
                // id.
                if((selected_type_of_use.equals(UseOfType.no.getValueStr()) || selected_type_of_use.equals("")) && !selected_template.id.equals("")){
                    upload_helper.cam_pic_selected.set(0, true);
                    upload_helper.delete_btns.get(0).setVisibility(View.GONE);
                    Glide.with(ctx).load(product.image_1).into(upload_helper.imageview_array.get(0));
                }else{
                    upload_helper.cam_pic_selected.set(0, false);
                    upload_helper.delete_btns.get(0).setVisibility(View.GONE);
                    image_iv1.setImageResource(R.drawable.no_image);
                }
            }
        };
        // Checks run in a fixed order (first image, brand, size, city, use type, count), and only
        // the first failure is shown. Price, country and the technical fields are not checked.
        findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!upload_helper.cam_pic_selected.get(0)){
                    show_msg(ctx.getString(R.string.error_image), "red");
                    return;
                }
                if(selected_brand.id.equals("")){
                    show_msg(ctx.getString(R.string.error_brand), "red");
                    return;
                }
                if(selected_size.equals("")){
                    show_msg(ctx.getString(R.string.error_size3), "red");
                    return;
                }
                if(selected_city.id.equals("")){
                    show_msg(ctx.getString(R.string.error_city), "red");
                    return;
                }
                if(selected_type_of_use.length()==0){
                    show_msg(ctx.getString(R.string.error_type_of_use), "red");
                    return;
                }
                if(count_et.getText().toString().trim().length()==0){
                    show_msg(ctx.getString(R.string.error_count), "red");
                    return;
                }
                // Reaching here means every required selection is set; the upload and the reply
                // handling happen in asynctask_add.
                new asynctask_add().execute();
            }
        });

        // Runs after every listener is assigned so the screen opens blank on the size dialog;
        // clear_template_data needs upload_helper built above.
        clear_template_data();
        DialogHelper.show_filter_size_dialog(ctx, selected_size, dialog_size_listener);
    }
    /**
     * Builds a multipart form: one encrypted JSON "param" part and up to three image parts.
     * Returns the raw response body, or null when building, sending or reading throws. The call is
     * blocking, so it must not run on the main thread.
     */
    public String postRequestMultipart(String url, LinkedList<ProfileImageObject> image_file) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        JSONObject param = new JSONObject();
        try {
            param.put("user_id", current_user.id);
            // The title joins size and brand, e.g. size 205/55 and brand title Alpha give "205/55
            // Alpha".
            param.put("title", selected_size +" "+ selected_brand.title);
            param.put("city_id", selected_city.id);
            param.put("size", selected_size);
            param.put("brand", selected_brand.id);
            param.put("pattern_type", "");
            param.put("pattern_name", pattern_name_et.getText().toString());
            param.put("type_of_use", selected_type_of_use);
            param.put("suitable_for", selected_suitable_for.toString());
            param.put("number_of_product", count_et.getText().toString());
            param.put("country", country_et.getText().toString());
            param.put("year", year_et.getText().toString());
            param.put("speed_limit", speed_limit_et.getText().toString());
            param.put("weight_limit", weight_limit_et.getText().toString());
            param.put("wear_factor", wear_factor_et.getText().toString());
            param.put("friction", friction_et.getText().toString());
            param.put("temperature_factor", temperature_factor_et.getText().toString());

            // Each checkbox is sent as the string "1" or "0", not as a JSON boolean.
            if(original_warranty.isChecked()){
                param.put("original_warranty", "1");
            }else{
                param.put("original_warranty", "0");
            }
            if(free_shipping.isChecked()){
                param.put("free_shipping", "1");
            }else{
                param.put("free_shipping", "0");
            }
            if(fast_shipping.isChecked()){
                param.put("fast_shipping", "1");
            }else{
                param.put("fast_shipping", "0");
            }
            if(sevenday_warranty.isChecked()){
                param.put("sevenday_warranty", "1");
            }else{
                param.put("sevenday_warranty", "0");
            }

            // The price is "0" when marked undefined or left blank. Otherwise the grouping commas
            // added by the formatter are stripped, so "1,250,000" is sent as "1250000".
            if(undefined_price_cb.isChecked()){
                param.put("price", "0");
            }else{
                if(price_et.getText().toString().trim().equals("")){
                    param.put("price", "0");
                }else {
                    param.put("price", price_et.getText().toString().replace(",", ""));
                }
            }
            param.put("content", content_et.getText().toString());
            // Only the exact "no" value sends the link here; save already rejected an empty use
            // type, so this matches the UI rule at save time.
            if((selected_type_of_use.equals(UseOfType.no.getValueStr())) && !selected_template.id.equals("")){
                param.put("template_image_link", selected_template.image_1);
            }
        } catch (Exception ex) {
        }
        MediaType MEDIA_TYPE_IMAGE = MediaType.parse("image/*");
        // Parts are named by one-based slot, so slot index 1 becomes "image_2" with file name
        // image2.jpg. Slots whose entry has is_file false are skipped.
        for (int i = 0; i < image_file.size(); i++) {
            if (image_file.get(i).is_file) {
                // the template image is sent as a link instead of the first file
                if(i!=0 || !selected_type_of_use.equals(UseOfType.no.getValueStr()) || selected_template.id.equals("")) {
                    builder.addFormDataPart("image_" + (i + 1), "image" + (i + 1) + ".jpg", RequestBody.create(MEDIA_TYPE_IMAGE, image_file.get(i).image_file));
                }
            }
        }
        // The JSON is encrypted by MultiplatformHelper.encrypt_string and sent as a form field, so
        // the server must decrypt it before reading any key.
        builder.addFormDataPart("param", MultiplatformHelper.encrypt_string(param.toString()));
        RequestBody requestBody = builder.build();
        try {
            // Connect, write and read each get 55 seconds. A timeout throws into the catch below
            // and makes the method return null.
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(55, TimeUnit.SECONDS)
                    .writeTimeout(55, TimeUnit.SECONDS)
                    .readTimeout(55, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url(webservice + url)
                    .post(requestBody)
                    .build();
            Response response = client.newCall(request).execute();
            // The body is read fully as a string whatever the HTTP status; the caller tells
            // success from failure only by the JSON "result" field.
            return response.body().string();
        } catch (Exception ex) {
            return null;
        }
    }
    /**
     * show_toast is used for the success notice right before finish(), while show_msg attaches to
     * main_container, which exists only while this screen is open.
     */
    public void show_toast(String msg, String color){
        MultiplatformHelper.show_toast(msg, color, ctx);
    }
    public void show_msg(String msg, String color) {
        MultiplatformHelper.show_msg(msg, color, ctx, findViewById(R.id.main_container));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Image-picker results come through this older callback and are handed to upload_helper; the
     * city picker uses activity_launcher_city instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        upload_helper.onactivity_result(requestCode, resultCode, data);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleanup failures are ignored so they cannot break destruction.
        try {
            upload_helper.on_destroy();
        } catch (Exception ex) {
        }
    }

    /**
     * Runs the upload and keeps the outcome in error: 0 success, 1 no response or empty JSON, 2
     * server result other than "true", 3 unparsable JSON. onPostExecute reads this code rather
     * than the returned Boolean.
     */
    public class asynctask_add extends NewAsyncTask<Boolean,Boolean,Boolean> {
        int error=0;
        @Override
        protected Boolean doInBackground(Boolean... p1) {
            String message = postRequestMultipart("add_product", upload_helper.get_file_array());
            if (message == null) {
                error = 1;
                return false;
            }
            // The raw body goes through Parser.get_json; a null or blank result counts as a
            // connection error, like a failed request.
            message = Parser.get_json(message);
            if (message == null || message.trim().equals("")) {
                error = 1;
                return false;
            }
            try {
                JSONObject obj_request = new JSONObject(message);
                // Only the exact text "true" after trimming counts as success; for example
                // {"result":"false"} sets error 2.
                String result = obj_request.getString("result").trim();
                if (result.equals("true")) {
                    error=0;
                    return true;
                } else {
                    error=2;
                    return false;
                }
            } catch (JSONException ex) {
                // A missing "result" key also throws JSONException and lands here as error 3.
                error=3;
            }
            return false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // Shows the progress view while the request runs; a missing view is ignored.
                findViewById(R.id.save_loading).setVisibility(View.VISIBLE);
            } catch (Exception ex) {
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Codes 2 and 3 show the same message. Only success closes the screen; on failure the
            // form stays filled so the user can retry.
            findViewById(R.id.save_loading).setVisibility(View.GONE);
            if(error==1){
                show_msg(ctx.getString(R.string.connection_error),"red");
            }
            else if(error==3){
                show_msg(ctx.getString(R.string.programm_error),"red");
            }
            else if(error==2){
                show_msg(ctx.getString(R.string.programm_error),"red");
            }
            else if(error==0) {
                show_toast(ctx.getString(R.string.add_product_successful),"green");
                finish();
            }
        }
    }

    /**
     * Resets everything a template fills: labels, descriptive fields, slot 0, the template itself
     * and suitable-for. It leaves selected_size and selected_brand as they are, so callers set
     * those afterwards.
     */
    public void clear_template_data(){
        brand_tv.setText(getString(R.string.brand) + " : ");
        size_tv.setText(getString(R.string.size) + " : ");
        country_et.setText("");
        pattern_name_et.setText("");
        year_et.setText("");
        speed_limit_et.setText("");
        weight_limit_et.setText("");
        friction_et.setText("");
        wear_factor_et.setText("");
        temperature_factor_et.setText("");

        // Marking slot 0 as empty makes save reject the form until a template image or the user's
        // own image fills it.
        upload_helper.cam_pic_selected.set(0, false);
        upload_helper.delete_btns.get(0).setVisibility(View.GONE);
        image_iv1.setImageResource(R.drawable.no_image);
        selected_template=new ProductObject();
        selected_suitable_for=new JSONArray();

        // Hidden until a template with values for these fields is chosen; dialog_template_listener
        // shows each container only when its value is non-empty.
        findViewById(R.id.temperature_factor_cnt).setVisibility(View.GONE);
        findViewById(R.id.wear_factor_cnt).setVisibility(View.GONE);
        findViewById(R.id.friction_cnt).setVisibility(View.GONE);
        findViewById(R.id.weight_limit_cnt).setVisibility(View.GONE);
        findViewById(R.id.speed_limit_cnt).setVisibility(View.GONE);
    }
}
