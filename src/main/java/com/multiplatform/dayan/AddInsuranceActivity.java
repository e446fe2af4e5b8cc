/*
 * Collects a tire insurance request: four required photos through UploadImageHelper, owner and
 * tire details in text fields, a tire count chosen from a popup, and a price that is reformatted
 * as it is typed while the save button shows the computed insurance cost. Saving checks the inputs
 * in a fixed order, then a payment dialog sets is_online_payment and starts asynctask_add. That
 * task calls postRequestMultipart off the main thread to send the fields and photos, parses the
 * reply, and on success flags the insurance list for reload and opens InsuranceActivity with the
 * saved record. selected_number_of_tire, is_online_payment and upload_helper are shared by the UI
 * handlers, the request builder and the task.
 */
package com.multiplatform.dayan;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.multiplatform.helper.Constant;
import com.multiplatform.helper.MultiplatformHelper;
import com.multiplatform.helper.NewAsyncTask;
import com.multiplatform.helper.Parser;
import com.multiplatform.helper.UploadImageHelper;
import com.multiplatform.model.InsuranceObject;
import com.multiplatform.model.ProfileImageObject;
import com.multiplatform.model.SettingAppObject;
import com.multiplatform.model.UserObject;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AddInsuranceActivity extends BaseActivity {
    Context ctx;
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    String webservice = "";
    /**
     * Starts as an empty object and is replaced in onCreate by the stored user, whose id is sent
     * with the request.
     */
    UserObject current_user = new UserObject();
    UploadImageHelper upload_helper;
    EditText name_et, mobile_et, brand_et, pattern_name_et, size_et, date_et, pelak_et, price_et;
    TextView count_tv;
    ImageView image_iv1;
    ImageView image_iv2;
    ImageView image_iv3;
    ImageView image_iv4;
    View image_cnt1;
    View image_cnt2;
    View image_cnt3;
    View image_cnt4;
    AppCompatCheckBox heist_insurance_cb;
    /**
     * Re-entry guard: calculate_insurance_price calls setText on price_et, which fires
     * onTextChanged again; while this is true the nested call skips reformatting, so the text is
     * not rewritten in an endless loop.
     */
    boolean price_changing = false;
    /**
     * -1 means no count chosen yet, and save is refused while it stays -1; only the popup sets it,
     * to 2 or 4. The price preview still runs with -1 if a price is typed before a count is
     * picked.
     */
    int selected_number_of_tire = -1;
    /**
     * "1" for online payment and "0" otherwise; the payment dialog sets it just before the upload,
     * and both the request body and the post-save navigation read it.
     */
    String is_online_payment = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_insurance_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        ctx = AddInsuranceActivity.this;
        // The editor is kept so that a successful save can set the reload_insurance_list flag in
        // this "init" file.
        sp = getSharedPreferences("init", MODE_PRIVATE);
        spe = sp.edit();

        webservice = Constant.get_webservice();
        current_user = UserObject.get_current_user(ctx);

        // Any failure reading the settings is ignored, and the toolbar keeps the text it has in
        // the layout.
        try {
            SettingAppObject setting = SettingAppObject.get_current_setting(ctx);
            TextView title_tv = findViewById(R.id.toolbar_tv);
            title_tv.setText(setting.add_insurance_str);
        } catch (Exception ex) {

        }
        name_et = findViewById(R.id.name_et);
        price_et = findViewById(R.id.price_et);
        count_tv = findViewById(R.id.count_tv);
        mobile_et = findViewById(R.id.mobile_et);
        brand_et = findViewById(R.id.brand_et);
        pattern_name_et = findViewById(R.id.pattern_name_et);
        size_et = findViewById(R.id.size_et);
        pelak_et = findViewById(R.id.pelak_et);
        date_et = findViewById(R.id.date_et);
        heist_insurance_cb = findViewById(R.id.heist_insurance_cb);

        image_iv1 = findViewById(R.id.image_iv1);
        image_iv2 = findViewById(R.id.image_iv2);
        image_iv3 = findViewById(R.id.image_iv3);
        image_iv4 = findViewById(R.id.image_iv4);
        image_cnt1 = findViewById(R.id.image_cnt1);
        image_cnt2 = findViewById(R.id.image_cnt2);
        image_cnt3 = findViewById(R.id.image_cnt3);
        image_cnt4 = findViewById(R.id.image_cnt4);
        // Each container opens the picker for slot "1" to "4". upload_helper is only assigned
        // further down, which works because clicks cannot arrive until onCreate has returned.
        image_cnt1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                upload_helper.selectImage("1", false);
            }
        });
        image_cnt2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                upload_helper.selectImage("2", false);
            }
        });
        image_cnt3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                upload_helper.selectImage("3", false);
            }
        });
        image_cnt4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                upload_helper.selectImage("4", false);
            }
        });

        findViewById(R.id.count_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_select_count_popup();
            }
        });
        price_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, so the price is reformatted and the save label is refreshed
                // as the user types.
                calculate_insurance_price();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        upload_helper = new UploadImageHelper(ctx, 0, true, true, image_iv1, image_iv2, image_iv3, image_iv4);
        upload_helper.set_delete_btns(findViewById(R.id.delete_image1), findViewById(R.id.delete_image2), findViewById(R.id.delete_image3), findViewById(R.id.delete_image4));
        upload_helper.width=3;
        upload_helper.height=4;
        findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Slots 0 to 3 match the four image containers, and all four photos are required
                // before any text field is checked; the two messages alternate between odd and
                // even slots.
                if (!upload_helper.cam_pic_selected.get(0)) {
                    show_msg(ctx.getString(R.string.tire_date_pic), "red");
                    return;
                }
                if (!upload_helper.cam_pic_selected.get(1)) {
                    show_msg(ctx.getString(R.string.tire_date_pic2), "red");
                    return;
                }
                if (!upload_helper.cam_pic_selected.get(2)) {
                    show_msg(ctx.getString(R.string.tire_date_pic), "red");
                    return;
                }
                if (!upload_helper.cam_pic_selected.get(3)) {
                    show_msg(ctx.getString(R.string.tire_date_pic2), "red");
                    return;
                }

                // The first empty field stops the save with a red message, checked in this order:
                // name, mobile, count, price, size, brand, date. Pattern name and plate number are
                // optional.
                if (name_et.getText().toString().trim().length() == 0) {
                    show_msg(ctx.getString(R.string.error_name), "red");
                    return;
                }
                if (mobile_et.getText().toString().trim().length() == 0) {
                    show_msg(ctx.getString(R.string.error_mobile), "red");
                    return;
                }
                if (selected_number_of_tire == -1) {
                    show_msg(ctx.getString(R.string.error_count), "red");
                    return;
                }
                if (price_et.getText().toString().trim().length() == 0) {
                    show_msg(ctx.getString(R.string.error_price), "red");
                    return;
                }
                if (size_et.getText().toString().trim().length() == 0) {
                    show_msg(ctx.getString(R.string.error_size), "red");
                    return;
                }
                if (brand_et.getText().toString().trim().length() == 0) {
                    show_msg(ctx.getString(R.string.error_brand), "red");
                    return;
                }
                if (date_et.getText().toString().trim().length() == 0) {
                    show_msg(ctx.getString(R.string.error_tire_date), "red");
                    return;
                }
                // Nothing is sent here; the upload starts only when a payment button is pressed in
                // the dialog.
                show_payment_option_dialog();
            }
        });

    }

    /**
     * Flow when typing: the outer call sets the flag and calls setText, which re-enters this
     * method; the inner call skips formatting, clears the flag and updates the label. Back in the
     * outer call the cursor is moved to the end, because setText would otherwise reset it, and
     * then the flag is cleared and the label is updated again.
     */
    public void calculate_insurance_price() {
        if (!price_changing) {
            price_changing = true;
            price_et.setText(MultiplatformHelper.get_price(price_et.getText().toString()));
            price_et.setSelection(price_et.getText().toString().length());
        }
        price_changing = false;
        // Commas are stripped so that the raw number goes to get_insurance_price; the result is
        // formatted again for display as "save ( amount toman )".
        String price_str = price_et.getText().toString().replace(",", "");
        price_str = " ( " + MultiplatformHelper.get_price(MultiplatformHelper.get_insurance_price(ctx, price_str, selected_number_of_tire)) + " " + getString(R.string.toman) + " )";
        TextView save_tv = findViewById(R.id.save_tv);
        save_tv.setText(getString(R.string.save) + price_str);
    }

    /**
     * Blocking network call, so it must run on a background thread, as asynctask_add does. It
     * returns the response body text, or null if building or executing the request throws.
     */
    public String postRequestMultipart(String link, LinkedList<ProfileImageObject> list_selected_img) {

        MultipartBody.Builder multi_part_binary_body = new MultipartBody.Builder();

        multi_part_binary_body.setType(MultipartBody.FORM);

        MediaType MEDIA_TYPE = MediaType.parse("image/*");
        // Every value is sent as a string. The price has its display commas removed, and
        // heist_insurance is "1" or "0" from the checkbox. If a put fails, the rest of the object
        // is skipped and whatever was added so far is still sent.
        JSONObject params = new JSONObject();
        try {
            params.put("user_id", current_user.id);
            params.put("full_name", name_et.getText().toString());
            params.put("mobile", mobile_et.getText().toString());
            params.put("brand", brand_et.getText().toString());
            params.put("pattern_name", pattern_name_et.getText().toString());
            params.put("size", size_et.getText().toString());
            params.put("date_tire", date_et.getText().toString());
            params.put("number_of_tire", selected_number_of_tire + "");
            params.put("price", price_et.getText().toString().replace(",", ""));
            params.put("car_number", pelak_et.getText().toString());
            params.put("is_online_payment", is_online_payment);
            if (heist_insurance_cb.isChecked())
                params.put("heist_insurance", "1");
            else
                params.put("heist_insurance", "0");

        } catch (Exception ex) {

        }


        // Only entries marked is_file become parts. Part names come from the list position, so
        // image_1 to image_4 keep their slot numbers even when an entry is skipped.
        for (int i = 0; i < list_selected_img.size(); i++) {

            if (list_selected_img.get(i).is_file) {
                multi_part_binary_body.addFormDataPart("image_" + (i + 1), "image" + (i + 1) + ".jpg", RequestBody.create(MEDIA_TYPE, list_selected_img.get(i).image_file));

            }
        }


        // All text fields travel as one encrypted JSON string in the "param" part, not as separate
        // form fields.
        multi_part_binary_body.addFormDataPart("param", MultiplatformHelper.encrypt_string(params.toString()));
        RequestBody request_body = multi_part_binary_body.build();

        OkHttpClient client = new OkHttpClient();
        // Derives a client with 55 second connect, write and read timeouts, since uploading four
        // photos can take longer than the defaults allow.
        OkHttpClient client_wait = client.newBuilder()
                .connectTimeout(55, TimeUnit.SECONDS)
                .writeTimeout(55, TimeUnit.SECONDS)
                .readTimeout(55, TimeUnit.SECONDS)
                .build();

        try {

            Request request = new Request.Builder()
                    .url(webservice + link)
                    .post(request_body)
                    .build();


            Response response = client_wait.newCall(request).execute();

            // The body is returned whatever the HTTP status code, so error pages reach the caller
            // as text and fail later as bad JSON or a false result.
            return response.body().string();

        } catch (Exception ex) {

            return null;

        }
    }

    public void show_toast(String msg, String type) {
        MultiplatformHelper.show_toast(msg, type, ctx);
    }

    public void show_msg(String msg, String type) {
        MultiplatformHelper.show_msg(msg, type, ctx, findViewById(R.id.main_container));
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar up arrow behaves like the back key.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();


        return super.onOptionsItemSelected(item);

    }

    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the helper release its resources; any exception is swallowed so that teardown
        // cannot crash.
        try {
            upload_helper.on_destroy();
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards camera and gallery results so the helper can fill the matching image slot and
        // mark it selected.
        upload_helper.onactivity_result(requestCode, resultCode, data);

    }


    /**
     * The two buttons differ only in the payment flag they set before starting the same upload.
     * Closing the dialog in any other way sends nothing.
     */
    public void show_payment_option_dialog() {
        // Use the Builder class for convenient dialog construction
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        is_online_payment = "1";
                        new asynctask_add().execute();
                        dialog.dismiss();
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                        is_online_payment = "0";
                        new asynctask_add().execute();
                        dialog.dismiss();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(getString(R.string.payment_option_desc)).setPositiveButton(getString(R.string.payment_option1), dialogClickListener)
                .setNegativeButton(getString(R.string.payment_option2), dialogClickListener);

        // Button colors are applied after show(), because an AlertDialog creates its buttons only
        // when it is shown; any failure leaves the default colors.
        Dialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
        try {
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(ctx, R.color.btn_simple_dialog));
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(ctx, R.color.btn_simple_dialog));
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(ctx, R.color.btn_simple_dialog));

        } catch (Exception e) {
        }
    }

    /**
     * Choosing 2 or 4 updates the label and the count, then recomputes the price, so the save
     * button reflects the new count without retyping the price.
     */
    public void show_select_count_popup() {
        PopupMenu popupMenu = new PopupMenu(ctx, findViewById(R.id.count_btn));
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.number_of_tire2) {
                    count_tv.setText(getString(R.string.number_of_tire) + " : " + getString(R.string.number_of_tire2));
                    selected_number_of_tire = 2;
                } else if (item.getItemId() == R.id.number_of_tire4) {
                    count_tv.setText(getString(R.string.number_of_tire) + " : " + getString(R.string.number_of_tire4));
                    selected_number_of_tire = 4;
                }
                calculate_insurance_price();
                return true;
            }
        });
        //adding menu to popup
        popupMenu.inflate(R.menu.number_of_tire);

        //displaying the popup
        popupMenu.show();
    }

    /**
     * error records why the task failed: 0 is success, 1 is no response or an empty parsed body, 2
     * is a reply whose result is not "true", and 3 is JSON that cannot be read (including a
     * missing result or insurance key).
     */
    public class asynctask_add extends NewAsyncTask<Boolean, Boolean, Boolean> {
        int error = 0;
        InsuranceObject insurance = new InsuranceObject();

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // upload_helper.get_file_array supplies the images in slot order; the request also
            // reads the current field values.
            String response = postRequestMultipart("add_insurance", upload_helper.get_file_array());

            if (response == null) {
                error = 1;
                return false;
            }

            // The raw body is passed through Parser.get_json before it is parsed, and an empty
            // outcome counts as a connection failure.
            response = Parser.get_json(response);

            if (response == null || response.trim().equals("")) {
                error = 1;
                return false;
            }

            try {
                JSONObject response_json = new JSONObject(response);

                if (response_json.getString("result").trim().equals("true")) {
                    insurance = new InsuranceObject(response_json.getJSONObject("insurance"));

                } else {
                    error = 2;
                    return false;
                }

            } catch (JSONException e) {
                error = 3;
                return false;
            }

            return true;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the progress view; a missing view is ignored so the upload still runs.
            try {

                findViewById(R.id.save_loading).setVisibility(View.VISIBLE);

            } catch (Exception ex) {

            }


        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Codes 2 and 3 show the same generic error; only code 1 is reported as a connection
            // problem.
            findViewById(R.id.save_loading).setVisibility(View.GONE);

            if (error == 1) {
                show_msg(ctx.getString(R.string.connection_error), "red");
            } else if (error == 3) {
                show_msg(ctx.getString(R.string.programm_error), "red");
            } else if (error == 2) {
                show_msg(ctx.getString(R.string.programm_error), "red");
            } else if (error == 0) {
                // The flag tells the insurance list to refresh. The saved record is passed to
                // InsuranceActivity as Gson JSON, do_payment is added only for online payment, and
                // finish() removes this form from the back stack.
                spe.putBoolean("reload_insurance_list", true).apply();
                show_toast(ctx.getString(R.string.add_insurance_successful), "green");
                Intent i = new Intent(ctx, InsuranceActivity.class);
                i.putExtra("data", new Gson().toJson(insurance));
                if (is_online_payment.equals("1")) {
                    i.putExtra("do_payment", true);
                }
                startActivity(i);
                finish();
            }


        }

    }
}
