/*
 * Lets the user edit or delete one existing product listing. The product arrives as JSON in the
 * launching intent, its id is used to fetch the current record from the web service, and the
 * returned fields fill a form that uses the add-product layout. Choices made on the form live in
 * the selected_* fields and the widgets until Save, when they are packed into one JSON object,
 * encrypted into a single "param" form field and posted with any new image files. The load, delete
 * and edit tasks each report through an integer error code that their onPostExecute step reads,
 * where 0 means the server answered with result "true". The refreshing flag keeps a reload or a
 * delete from starting while a load is running.
 */
package com.multiplatform.dayan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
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
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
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
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.lang.reflect.Type;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state sits in fields that the click listeners, the three task classes and the two request
 * builders all share. The tasks are inner classes, so they read and write these fields directly
 * instead of passing values around.
 */
public class EditProductActivity extends BaseActivity {

    Context ctx;
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    /**
     * Base address of the web service; each request method appends a request name such as
     * "get_product_info" or "edit_product" to it to form the URL.
     */
    String webservice = "";
    /**
     * Its id is sent as user_id in every request this screen makes.
     */
    UserObject current_user = new UserObject();
    /**
     * The city and brand start as fresh objects rather than null, because the picker buttons and
     * the Save check read their title and id before the user has picked anything.
     */
    CityObject selected_city = new CityObject();
    BrandObject selected_brand = new BrandObject();
    /**
     * An empty string means no size is chosen, and Save rejects it.
     */
    String selected_size = "";
    /**
     * Holds comma-separated items without brackets; an empty string means nothing is chosen, and
     * Save rejects that.
     */
    String selected_type_of_use = "";
    /**
     * Sent to the server as the JSON text of this array.
     */
    JSONArray selected_suitable_for = new JSONArray();
    /**
     * The product being edited. A successful load replaces it with the server copy, and its id
     * goes out as item_id in every request.
     */
    ProductObject data = new ProductObject();

    SwipyRefreshLayout refresh_layout;
    TextView error_msg;
    /**
     * True from the start of a load until its onPostExecute step. Pull-to-refresh, the retry
     * message and the delete dialog all check it before they start work.
     */
    boolean refreshing = false;

    TextView city_tv;
    TextView brand_tv;
    TextView size_tv;
    TextView type_of_use_tv;
    TextView suitable_for_tv;

    EditText price_et;
    EditText count_et;
    EditText country_et;
    EditText year_et;
    EditText pattern_name_et;
    EditText speed_limit_et;
    EditText temperature_factor_et;
    EditText friction_et;
    EditText wear_factor_et;
    EditText weight_limit_et;
    EditText content_et;

    AppCompatCheckBox undefined_price_cb;
    AppCompatCheckBox fast_shipping;
    AppCompatCheckBox sevenday_warranty;
    AppCompatCheckBox free_shipping;
    AppCompatCheckBox original_warranty;
    /**
     * Guards the price watcher against its own setText, which would otherwise fire onTextChanged
     * again.
     */
    boolean price_changing = false;

    ImageView image_iv1;
    ImageView image_iv2;
    ImageView image_iv3;
    View image_cnt1;
    View image_cnt2;
    View image_cnt3;
    /**
     * Built near the end of onCreate. Its cam_pic_selected list marks which of the three image
     * slots hold a picture, and get_file_array supplies the images for upload.
     */
    UploadImageHelper upload_helper;

    /**
     * Registered as a field initializer, so registration happens while the activity is
     * constructed, before it starts, which the result API requires. The picker returns its
     * selection as a JSON list in the "items" extra.
     */
    ActivityResultLauncher<Intent> activity_launcher_city = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // This local Intent named data hides the product field of the same name
                        // inside this callback.
                        Intent data = result.getData();

                        Type listType = new TypeToken<LinkedList<CityObject>>() {
                        }.getType();
                        String new_items = data.getStringExtra("items");
                        LinkedList<CityObject> temp = new Gson().fromJson(new_items, listType);
                        // Only the first item is used, matching the single_select request. For
                        // example, a list of two cities selects the first one. An empty list
                        // clears the choice and resets the label to the bare caption.
                        if (temp.size() > 0) {
                            selected_city = temp.get(0);
                            city_tv.setText(getString(R.string.city) + " : " + selected_city.title);
                        } else {
                            selected_city = new CityObject();
                            city_tv.setText(getString(R.string.city));
                        }
                    }

                }
            });

    /**
     * Same flow as the city launcher, but with BrandObject items and the brand label.
     */
    ActivityResultLauncher<Intent> activity_launcher_brand = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();

                        Type listType = new TypeToken<LinkedList<BrandObject>>() {
                        }.getType();
                        String new_items = data.getStringExtra("items");
                        LinkedList<BrandObject> temp = new Gson().fromJson(new_items, listType);
                        // The first returned brand becomes the selection; an empty list resets it
                        // to a fresh object and the label to the bare caption.
                        if (temp.size() > 0) {
                            selected_brand = temp.get(0);
                            brand_tv.setText(getString(R.string.brand) + " : " + selected_brand.title);
                        } else {
                            selected_brand = new BrandObject();
                            brand_tv.setText(getString(R.string.brand));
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
        // The "init" preferences are written only on a successful delete, through spe.
        sp = getSharedPreferences("init", MODE_PRIVATE);
        spe = sp.edit();
        webservice = Constant.get_webservice();
        current_user = UserObject.get_current_user(ctx);

        refresh_layout = findViewById(R.id.swipyrefreshlayout);
        error_msg = findViewById(R.id.error_msg);
        error_msg.setVisibility(View.GONE);

        // Only the id of the passed product matters here, because the load request fetches the
        // full record. A parse exception closes the screen at once. A null result installs an
        // empty product and requests finish while setup continues below.
        try {
            Gson gson = new Gson();
            String product_json = getIntent().getStringExtra("data");
            data = gson.fromJson(product_json, ProductObject.class);
            if (data == null) {
                data = new ProductObject();
                finish();
            }
        } catch (Exception e) {
            finish();
            return;
        }

        // Only a pull from the top reloads, and only when no load is already running.
        refresh_layout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                if (!refreshing && direction == SwipyRefreshLayoutDirection.TOP) {
                    asynctask_get_data task = new asynctask_get_data();
                    task.execute();
                }
            }
        });

        // The error text also works as a retry button after a failed load.
        error_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!refreshing) {
                    asynctask_get_data task = new asynctask_get_data();
                    task.execute();
                }
            }
        });

        TextView title_tv = findViewById(R.id.toolbar_tv);
        title_tv.setText(getString(R.string.edit_product));

        // The layout is shared with product creation; this screen sets its own title and shows the
        // delete button.
        findViewById(R.id.delete_btn).setVisibility(View.VISIBLE);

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

        // At first only the first image slot is offered. Later slots are revealed by the image
        // change listener or by set_data when the product already has images.
        image_cnt3.setVisibility(View.GONE);
        image_cnt2.setVisibility(View.GONE);

        // Reformats the price on every edit. Commas are removed before sending, so a formatted
        // value such as 1,200,000 is posted as 1200000.
        price_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trace: the outer call sees false, sets the flag and calls setText. That fires a
                // nested call, which sees true, skips formatting and clears the flag. The outer
                // call then moves the cursor to the end, since the new text may differ in length.
                // Without the guard, the nested call would format again.
                if (!price_changing) {
                    price_changing = true;
                    price_et.setText(MultiplatformHelper.get_price(price_et.getText().toString()));
                    price_et.setSelection(price_et.getText().toString().length());
                }
                price_changing = false;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        // Disabling only blocks input. The old text stays in the field, but when the box is
        // checked the request sends price "0" instead.
        undefined_price_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    price_et.setEnabled(false);
                } else {
                    price_et.setEnabled(true);
                }
            }
        });

        // Opens the city picker with the current choice preselected and asks for single selection;
        // the answer comes back through activity_launcher_city.
        findViewById(R.id.city_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in = new Intent(ctx, SelectCityActivity.class);
                Type listType = new TypeToken<LinkedList<CityObject>>() {
                }.getType();
                LinkedList<CityObject> selected_items = new LinkedList<>();
                // A city with an empty title counts as no selection, so an empty list is sent.
                // With a chosen city the list holds exactly that one item.
                if (!selected_city.title.equals("")) {
                    selected_items.add(selected_city);
                }
                in.putExtra("items", new Gson().toJson(selected_items, listType));
                in.putExtra("single_select", true);
                activity_launcher_city.launch(in);
            }
        });

        // Same as the city button, but for brands, with the result handled by
        // activity_launcher_brand.
        findViewById(R.id.brand_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in = new Intent(ctx, SelectBrandActivity.class);
                Type listType = new TypeToken<LinkedList<BrandObject>>() {
                }.getType();
                LinkedList<BrandObject> selected_items = new LinkedList<>();
                if (!selected_brand.title.equals("")) {
                    selected_items.add(selected_brand);
                }
                in.putExtra("items", new Gson().toJson(selected_items, listType));
                in.putExtra("single_select", true);
                activity_launcher_brand.launch(in);
            }
        });

        // The size dialog receives the current size to preselect. The accepted value replaces the
        // selection and the label, and this listener closes the dialog.
        findViewById(R.id.size_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogHelper.show_filter_size_dialog(ctx, selected_size, new DialogHelper.GetSizeListener() {
                    @Override
                    public void size_accepted(String size, Dialog dialog) {
                        selected_size = size;
                        size_tv.setText(getString(R.string.size) + " : " + selected_size);
                        dialog.dismiss();
                    }
                });
            }
        });

        findViewById(R.id.type_of_use_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONArray selected_items = null;
                try {
                    // selected_type_of_use holds comma-separated items without brackets, so it is
                    // wrapped to parse as an array, for example "1,3" becomes [1,3]. If parsing
                    // fails, selected_items stays null and the dialog gets null.
                    selected_items = new JSONArray("[" + selected_type_of_use + "]");
                } catch (Exception ex) {

                }
                // The dialog's result string is stored unchanged as the new comma-separated
                // selection, and the label is built from it.
                DialogHelper.show_type_of_use_dialog(ctx, selected_items, false, new DialogHelper.DialogTypeOfUseListener() {
                    @Override
                    public void get_result(String result, JSONArray item_array, Dialog dialog) {
                        selected_type_of_use = result;
                        type_of_use_tv.setText(getString(R.string.type_of_use) + " : " + MultiplatformHelper.get_label_type_of_use(selected_type_of_use.toString(), ctx));
                    }
                });
            }
        });

        findViewById(R.id.suitable_for_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current array is passed in to preselect items. If the returned text does not
                // parse as a JSON array, the previous selection is kept, and the label is rebuilt
                // from whatever array is held.
                DialogHelper.show_suitable_for_dialog(ctx, selected_suitable_for, new DialogHelper.DialogCustomListener() {
                    @Override
                    public void get_result(String result, Dialog dialog) {
                        try {
                            selected_suitable_for = new JSONArray(result);
                        } catch (Exception ex) {
                        }
                        suitable_for_tv.setText(getString(R.string.suitable_for) + " : " + MultiplatformHelper.get_label_suitable_for(selected_suitable_for.toString(), ctx));
                    }
                });
            }
        });

        // Slots are named "1" to "3" as strings when passed to the helper.
        image_cnt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                upload_helper.selectImage("1", false);
            }
        });
        image_cnt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                upload_helper.selectImage("2", false);
            }
        });
        image_cnt3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                upload_helper.selectImage("3", false);
            }
        });

        // The slot click listeners above read upload_helper only when clicked, which happens after
        // this assignment.
        upload_helper = new UploadImageHelper(ctx, 0, true, true, image_iv1, image_iv2, image_iv3);
        upload_helper.set_delete_btns(findViewById(R.id.delete_image1), findViewById(R.id.delete_image2), findViewById(R.id.delete_image3));
        // Keeps the slots filling in order. When the flag is false, the next slot's container is
        // shown and the delete button of the slot before it is hidden. When it is true, the
        // reverse happens: for example, at position 1 the first delete button returns and the
        // third container hides again.
        upload_helper.setOnChangeListener(new UploadImageHelper.OnchangePicListener() {
            @Override
            public void changed(int position, boolean show_delete_btn, String type) {
                if (!show_delete_btn) {
                    if (position == 0) {
                        image_cnt2.setVisibility(View.VISIBLE);
                        try {
                            // If the next slot already holds a picture, this slot's delete button
                            // is hidden as well. Any exception from the lookup is ignored, and the
                            // visibility is left unchanged.
                            if (upload_helper.cam_pic_selected.get(position + 1)) {
                                findViewById(R.id.delete_image1).setVisibility(View.GONE);
                            }
                        } catch (Exception ex) {
                        }
                    } else if (position == 1) {
                        findViewById(R.id.delete_image1).setVisibility(View.GONE);
                        image_cnt3.setVisibility(View.VISIBLE);
                        try {
                            if (upload_helper.cam_pic_selected.get(position + 1)) {
                                findViewById(R.id.delete_image2).setVisibility(View.GONE);
                            }
                        } catch (Exception ex) {
                        }
                    } else if (position == 2) {
                        findViewById(R.id.delete_image2).setVisibility(View.GONE);
                    }
                } else {
                    if (position == 2) {
                        findViewById(R.id.delete_image2).setVisibility(View.VISIBLE);
                    } else if (position == 1) {
                        findViewById(R.id.delete_image1).setVisibility(View.VISIBLE);
                        image_cnt3.setVisibility(View.GONE);
                    } else if (position == 0) {
                        image_cnt2.setVisibility(View.GONE);
                    }
                }
            }
        });
        upload_helper.width = 3;
        upload_helper.height = 4;

        findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show_delete_dialog();
            }
        });
        findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in this order, and only the first failure is shown. For example, with
                // an image and a city but no brand, only the brand error appears. Price and the
                // descriptive fields are optional.
                if (upload_helper.cam_pic_selected.get(0) == false) {
                    show_msg(ctx.getString(R.string.error_image), "red");
                } else if (selected_city.id.equals("")) {
                    show_msg(ctx.getString(R.string.error_city), "red");
                } else if (selected_brand.id.equals("")) {
                    show_msg(ctx.getString(R.string.error_brand), "red");
                } else if (selected_size.equals("")) {
                    show_msg(ctx.getString(R.string.error_size3), "red");
                } else if (selected_type_of_use.length() == 0) {
                    show_msg(ctx.getString(R.string.error_type_of_use), "red");
                } else if ( count_et.getText().toString().trim().length() == 0) {
                    show_msg(ctx.getString(R.string.error_count), "red");
                } else {
                    // The edit task reads all form values when it builds the request, so nothing
                    // is copied here.
                    asynctask_edit task = new asynctask_edit();
                    task.execute();
                }
            }
        });

        // The first load runs when the screen opens; the form stays hidden until it succeeds.
        asynctask_get_data task = new asynctask_get_data();
        task.execute();
    }

    /**
     * Called only after a successful load. It copies the server product into the widgets and the
     * selection fields and makes the form visible.
     */
    public void set_data() {
        findViewById(R.id.scrollview).setVisibility(View.VISIBLE);
        TextView title_tv = findViewById(R.id.toolbar_tv);
        title_tv.setText(getString(R.string.edit_product));

        // An image counts as present only when its URL is neither empty nor the literal text
        // "null".
        if (!data.image_1.equals("") && !data.image_1.equals("null")) {
            image_cnt1.setVisibility(View.VISIBLE);
            image_cnt2.setVisibility(View.VISIBLE);
            findViewById(R.id.delete_image1).setVisibility(View.VISIBLE);
            // Marking the slot as filled lets the Save check for the first image pass without
            // picking the picture again.
            upload_helper.cam_pic_selected.set(0, true);
            // Glide is skipped once the activity is destroyed, since the load may end after the
            // screen has closed.
            if (!isDestroyed()) {
                Glide.with(ctx)
                        .load(data.image_1)
                        .into(image_iv1);
            }
        }
        if (!data.image_2.equals("") && !data.image_2.equals("null")) {
            image_cnt2.setVisibility(View.VISIBLE);
            findViewById(R.id.delete_image2).setVisibility(View.VISIBLE);
            // Each later image hides the earlier slot's delete button, so only the last filled
            // slot can be deleted. For example, with two images only the second delete button
            // stays visible.
            findViewById(R.id.delete_image1).setVisibility(View.GONE);
            upload_helper.cam_pic_selected.set(1, true);
            if (!isDestroyed()) {
                Glide.with(ctx)
                        .load(data.image_2)
                        .into(image_iv2);
            }
        }
        if (!data.image_3.equals("") && !data.image_3.equals("null")) {
            image_cnt3.setVisibility(View.VISIBLE);
            findViewById(R.id.delete_image3).setVisibility(View.VISIBLE);
            findViewById(R.id.delete_image2).setVisibility(View.GONE);
            upload_helper.cam_pic_selected.set(2, true);
            if (!isDestroyed()) {
                Glide.with(ctx)
                        .load(data.image_3)
                        .into(image_iv3);
            }
        }

        // The brand is not copied here; the load task has already matched selected_brand from the
        // brands list.
        selected_city = data.city;
        selected_size = data.size;
        selected_type_of_use = data.type_of_use;
        // If suitable_for is not valid JSON array text, the previous selection stays.
        try {
            selected_suitable_for = new JSONArray(data.suitable_for);
        } catch (Exception ex) {
        }

        city_tv.setText(getString(R.string.city) + " : " + selected_city.title);
        // Shows the brand matched during loading. If no brand id matched, the label shows whatever
        // selected_brand held before.
        brand_tv.setText(getString(R.string.brand) + " : " + selected_brand.title);
        size_tv.setText(getString(R.string.size) + " : " + data.size);
        type_of_use_tv.setText(getString(R.string.type_of_use) + " : " + MultiplatformHelper.get_label_type_of_use(data.type_of_use, ctx));
        suitable_for_tv.setText(getString(R.string.suitable_for) + " : " + MultiplatformHelper.get_label_suitable_for(data.suitable_for, ctx));
        count_et.setText(data.number_of_product);
        pattern_name_et.setText(data.pattern_name);
        country_et.setText(data.country);
        year_et.setText(data.year);
        speed_limit_et.setText(data.speed_limit);
        weight_limit_et.setText(data.weight_limit);
        wear_factor_et.setText(data.wear_factor);
        friction_et.setText(data.friction);
        temperature_factor_et.setText(data.temperature_factor);

        content_et.setText(data.content);
        // Passed through the same formatter as typed input, so the watcher shows it in the same
        // form.
        price_et.setText(MultiplatformHelper.get_price(data.price));
        // Each flag counts as set when the server sends either "1" or "true"; any other value
        // unchecks the box.
        if (data.sevenday_warranty.equals("1") || data.sevenday_warranty.equals("true")) {
            sevenday_warranty.setChecked(true);
        } else {
            sevenday_warranty.setChecked(false);
        }
        if (data.free_shipping.equals("1") || data.free_shipping.equals("true")) {
            free_shipping.setChecked(true);
        } else {
            free_shipping.setChecked(false);
        }
        if (data.original_warranty.equals("1") || data.original_warranty.equals("true")) {
            original_warranty.setChecked(true);
        } else {
            original_warranty.setChecked(false);
        }
        if (data.fast_shipping.equals("1") || data.fast_shipping.equals("true")) {
            fast_shipping.setChecked(true);
        } else {
            fast_shipping.setChecked(false);
        }
    }

    /**
     * Fetches the product with the id from the intent. On success it also sets data and
     * selected_brand for set_data to use. The error code picks the message: 1 for no answer, 2 for
     * result other than "true", and 3 for malformed JSON.
     */
    public class asynctask_get_data extends NewAsyncTask<Boolean, Boolean, Boolean> {
        int error = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            refreshing = true;
            show_loading();
            // The form is hidden for the whole load and is shown again only by set_data, so a
            // failed load leaves just the error text.
            findViewById(R.id.scrollview).setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            boolean result = false;
            String post_result = postRequest("get_product_info");
            // postRequest returns null on any exception, and that is reported as a connection
            // error.
            if (post_result == null) {
                error = 1;//connection error
                return result;
            }

            String json = Parser.get_json(post_result);
            // If Parser.get_json yields nothing or only whitespace, that is also treated as a
            // connection error.
            if (json == null || json.trim().equals("")) {
                error = 1;//connection error
                return result;
            }

            try {
                JSONObject job = new JSONObject(json);
                if (job.getString("result").trim().equals("true")) {
                    // The server's item replaces the product passed in the intent.
                    data = new ProductObject(job.getJSONObject("item"));

                    LinkedList<BrandObject> brand_array = new LinkedList<>();
                    // A missing or unreadable brands array is ignored, leaving the list empty and
                    // the brand unmatched.
                    try {
                        Parser.get_brand_array(ctx, job.getJSONArray("brands"), brand_array);
                    } catch (Exception ex) {
                    }
                    try {
                        // The product stores only the brand id, so the full brand object is found
                        // here by id. If several entries share the id, the last one wins.
                        for (int i = 0; i < brand_array.size(); i++) {
                            if (data.brand.equals(brand_array.get(i).id)) {
                                selected_brand = brand_array.get(i);
                            }
                        }
                    } catch (Exception ex) {
                    }

                    result = true;
                    error = 0;
                } else {
                    error = 2;//programming error
                }
            } catch (JSONException e) {
                error = 3;//programming error
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            refreshing = false;
            dismiss_loading();
            refresh_layout.setRefreshing(false);

            // Codes 2 and 3 show the same text. All messages go to error_msg, which also serves as
            // the retry button.
            if (error == 1) {
                show_msg(getString(R.string.connection_error));
            } else if (error == 3) {
                show_msg(getString(R.string.programm_error));
            } else if (error == 2) {
                show_msg(getString(R.string.programm_error));
            } else if (error == 0) {
                set_data();
            }

        }
    }

    /**
     * Deletes the product on the server. Only success closes the screen; every failure shows a red
     * message and stays.
     */
    public class asynctask_delete extends NewAsyncTask<Boolean, Boolean, Boolean> {
        int error = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            findViewById(R.id.loading_delete).setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            boolean result = false;
            // Sends only user_id and item_id, the same payload the load request uses.
            String post_result = postRequest("delete_product");
            if (post_result == null) {
                error = 1;//connection error
                return result;
            }

            String json = Parser.get_json(post_result);
            if (json == null || json.trim().equals("")) {
                error = 1;//connection error
                return result;
            }

            try {
                JSONObject job = new JSONObject(json);
                if (job.getString("result").trim().equals("true")) {
                    result = true;
                    error = 0;
                } else {
                    error = 2;//programming error
                }
            } catch (JSONException e) {
                error = 3;//programming error
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            findViewById(R.id.loading_delete).setVisibility(View.GONE);

            if (error == 1) {
                show_msg(getString(R.string.connection_error), "red");
            } else if (error == 3) {
                show_msg(getString(R.string.programm_error), "red");
            } else if (error == 2) {
                show_msg(getString(R.string.programm_error), "red");
            } else if (error == 0) {
                show_toast(ctx.getString(R.string.delete_product_successful), "green");
                // commit writes the reload_my_product flag to the "init" preferences
                // synchronously, so it is stored before the activity finishes.
                spe.putBoolean("reload_my_product", true).commit();
                EditProductActivity.this.finish();
            }

        }
    }

    /**
     * Uploads the edited product. Connection and server errors show a red message and keep the
     * form as it is; success shows a toast and closes the screen.
     */
    public class asynctask_edit extends NewAsyncTask<Boolean, Boolean, Boolean> {
        int error = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                findViewById(R.id.save_loading).setVisibility(View.VISIBLE);
            } catch (Exception ex) {
            }
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            boolean result = false;
            // The helper's file list gives both the new image files and the per-slot delete flags.
            String post_result = postRequestMultipart("edit_product", upload_helper.get_file_array());
            if (post_result == null) {
                error = 1;//connection error
                return result;
            }

            String json = Parser.get_json(post_result);
            if (json == null || json.trim().equals("")) {
                error = 1;//connection error
                return result;
            }

            try {
                JSONObject job = new JSONObject(json);
                if (job.getString("result").trim().equals("true")) {
                    result = true;
                    error = 0;
                } else {
                    error = 2;//programming error
                }
            } catch (JSONException e) {
                error = 3;//programming error
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            findViewById(R.id.save_loading).setVisibility(View.GONE);

            if (error == 1) {
                show_msg(ctx.getString(R.string.connection_error), "red");
            } else if (error == 3) {
                show_msg(ctx.getString(R.string.programm_error), "red");
            } else if (error == 2) {
                show_msg(ctx.getString(R.string.programm_error), "red");
            } else if (error == 0) {
                show_toast(ctx.getString(R.string.add_product_successful), "green");
                EditProductActivity.this.finish();
            }

        }
    }

    /**
     * Builds the edit request. Every form value goes into one JSON object that is encrypted into
     * "param", and new images go as separate file parts. The result is the raw response body, or
     * null if the call throws.
     */
    public String postRequestMultipart(String req, LinkedList<ProfileImageObject> imageObjects) {
        int i;
        MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder();
        multipartBodyBuilder.setType(MultipartBody.FORM);
        final MediaType MEDIA_TYPE_IMAGE = MediaType.parse("image/*");

        JSONObject job = new JSONObject();
        try {
            job.put("user_id", current_user.id);
            job.put("item_id", data.id);
            // The title is derived, not typed: size "X" with brand title "Y" gives "X Y".
            job.put("title", selected_size + " " + selected_brand.title);
            job.put("city_id", selected_city.id);
            job.put("size", selected_size);
            job.put("brand", selected_brand.id);
            job.put("pattern_name", pattern_name_et.getText().toString());
            // The comma-separated type-of-use text is sent without brackets, as stored.
            job.put("type_of_use", selected_type_of_use);
            job.put("suitable_for", selected_suitable_for.toString());
            job.put("number_of_product", count_et.getText().toString());
            job.put("country", country_et.getText().toString());
            job.put("year", year_et.getText().toString());
            job.put("speed_limit", speed_limit_et.getText().toString());
            job.put("weight_limit", weight_limit_et.getText().toString());
            job.put("wear_factor", wear_factor_et.getText().toString());
            job.put("friction", friction_et.getText().toString());
            job.put("temperature_factor", temperature_factor_et.getText().toString());


            // Each checkbox is sent as the string "1" or "0".
            if (original_warranty.isChecked()) {
                job.put("original_warranty", "1");
            } else {
                job.put("original_warranty", "0");
            }
            if (free_shipping.isChecked()) {
                job.put("free_shipping", "1");
            } else {
                job.put("free_shipping", "0");
            }
            if (fast_shipping.isChecked()) {
                job.put("fast_shipping", "1");
            } else {
                job.put("fast_shipping", "0");
            }
            if (sevenday_warranty.isChecked()) {
                job.put("sevenday_warranty", "1");
            } else {
                job.put("sevenday_warranty", "0");
            }
            // Price is "0" when the box for no set price is checked or the field is blank.
            // Otherwise commas are stripped; for example, "2,500" is sent as "2500".
            if (undefined_price_cb.isChecked()) {
                job.put("price", "0");
            } else {
                if (!price_et.getText().toString().trim().equals("")) {
                    job.put("price", price_et.getText().toString().replace(",", ""));
                } else {
                    job.put("price", "0");
                }
            }

            job.put("content", content_et.getText().toString());

            // Each slot gets a delete_image_N key, numbered from 1, holding that slot's
            // delete_flag.
            for (i = 0; i < imageObjects.size(); i++) {
                job.put("delete_image_" + (i + 1), imageObjects.get(i).delete_flag);
            }
        } catch (Exception ex) {
        }

        // A file part is added only for slots whose entry is a file, named image_N with file name
        // imageN.jpg.
        for (i = 0; i < imageObjects.size(); i++) {
            if (imageObjects.get(i).is_file) {
                multipartBodyBuilder.addFormDataPart("image_" + (i + 1),
                        "image" + (i + 1) + ".jpg",
                        RequestBody.create(MEDIA_TYPE_IMAGE, imageObjects.get(i).image_file));
            }
        }

        // The JSON is encrypted into the "param" part, which both request methods use.
        multipartBodyBuilder.addFormDataPart("param", MultiplatformHelper.encrypt_string(job.toString()));
        RequestBody requestBody = multipartBodyBuilder.build();

        try {
            String url = webservice + req;
            // Connect, write and read each allow up to 55 seconds, while postRequest uses the
            // default client.
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(55, TimeUnit.SECONDS)
                    .writeTimeout(55, TimeUnit.SECONDS)
                    .readTimeout(55, TimeUnit.SECONDS)
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
            okhttp3.Response response = client.newCall(request).execute();

            // The body is returned whatever the HTTP status; the caller decides success from the
            // "result" field.
            return response.body().string();
        } catch (Exception ex) {
            // Any failure, including a timeout, becomes null, which the edit task reports as a
            // connection error.
            return null;
        }
    }

    /**
     * Sends only user_id and item_id, encrypted into "param" as a plain form field. Load and
     * delete both use it. It returns the body text, or null if the call throws.
     */
    public String postRequest(String req) {
        FormBody.Builder formBuilder = new FormBody.Builder();

        JSONObject job = new JSONObject();
        try {
            job.put("user_id", current_user.id);
            job.put("item_id", data.id);
        } catch (Exception ex) {
        }

        formBuilder.add("param", MultiplatformHelper.encrypt_string(job.toString()));
        RequestBody formBody = formBuilder.build();

        try {
            String url = webservice + req;
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            okhttp3.Response response = client.newCall(request).execute();

            return response.body().string();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Shows a colored toast through the shared helper.
     */
    public void show_toast(String msg, String color) {
        MultiplatformHelper.show_toast(msg, color, ctx);
    }

    /**
     * Shows a colored message inside main_container; validation and the delete and edit tasks use
     * this one.
     */
    public void show_msg(String msg, String color) {
        MultiplatformHelper.show_msg(msg, color, ctx, findViewById(R.id.main_container));
    }

    /**
     * The toolbar's up arrow behaves like the back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Image picking returns through this older result path, so every result is forwarded to the
     * upload helper. City and brand results arrive through the launchers instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        upload_helper.onactivity_result(requestCode, resultCode, data);
    }

    /**
     * Lets the upload helper clean up; any exception it throws is ignored.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            upload_helper.on_destroy();
        } catch (Exception ex) {
        }
    }

    /**
     * setRefreshing is posted to the layout so the spinner appears even when this is called before
     * layout has finished.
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
     * The direct call stops the spinner now. The posted call runs after any setRefreshing(true)
     * that show_loading queued earlier, so that one cannot turn the spinner back on.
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
     * This overload writes to error_msg, which the load task uses. The two-argument one shows a
     * colored message instead.
     */
    public void show_msg(String msg) {
        error_msg.setVisibility(View.VISIBLE);
        error_msg.setText(msg);
    }

    /**
     * Asks for confirmation before deleting, and runs the delete task only on the positive button.
     */
    public void show_delete_dialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //yes button clicked
                        // The delete is skipped while a reload is flagged as running, and the
                        // dialog is just closed.
                        if (!refreshing) {
                            asynctask_delete task = new asynctask_delete();
                            task.execute();
                        } else {
                            dialog.dismiss();
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //no button clicked
                        dialog.dismiss();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(getString(R.string.delete_product_desc))
                .setPositiveButton(getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener);
        AlertDialog dialog = builder.create();

        // The title feature must be requested before the dialog is shown.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
        // The buttons are recolored after show(), since the dialog builds its buttons when it is
        // shown. Any exception from the lookups is ignored.
        try {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setTextColor(ContextCompat.getColor(ctx, R.color.btn_simple_dialog));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(ContextCompat.getColor(ctx, R.color.btn_simple_dialog));
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                    .setTextColor(ContextCompat.getColor(ctx, R.color.btn_simple_dialog));
        } catch (Exception ex) {
        }
    }
}
