/*
 * Lets the user order one product with a choice of tire count and service plan, shows the live
 * price, and submits the order to the server. onCreate reads the product from the launching
 * intent's JSON extra and wires checkbox listeners that keep each group single-choice and reprice
 * on every change. The pay button checks the address and nation-code fields, then runs
 * asynctask_add, which posts the form state through postRequest and stores the returned order in
 * the shared order field. On success, get_payment_url builds a tokenized link from that order and
 * the current price, and OrderListActivity is opened with it.
 */
package com.multiplatform.dayan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.multiplatform.helper.Constant;
import com.multiplatform.helper.MultiplatformHelper;
import com.multiplatform.helper.NewAsyncTask;
import com.multiplatform.helper.Parser;
import com.multiplatform.model.OrderObject;
import com.multiplatform.model.ProductObject;
import com.multiplatform.model.UserObject;

import java.util.Random;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends BaseActivity {
    Context ctx;
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    EditText nation_et, address_et;
    /**
     * Base URL of the web service; postRequest appends an endpoint name such as "add_order" to it.
     */
    String webservice = "";
    UserObject current_user = new UserObject();
    ProductObject product = new ProductObject();
    /**
     * Replaced by asynctask_add with the server's order; get_payment_url reads its id afterwards.
     */
    OrderObject order = new OrderObject();
    AppCompatCheckBox one_tire_cb, two_tire_cb, service1_cb, service2_cb, service3_cb;
    TextView payment_tv;
    ImageView image_iv;
    TextView name_tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_layout);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        ctx = this;
        sp = getSharedPreferences("init", Context.MODE_PRIVATE);
        spe = sp.edit();

        webservice = Constant.get_webservice();
        current_user = UserObject.get_current_user(ctx);

        name_tv = (TextView) findViewById(R.id.name_tv);
        payment_tv = (TextView) findViewById(R.id.payment_tv);
        nation_et = (EditText) findViewById(R.id.nation_et);
        address_et = (EditText) findViewById(R.id.address_et);
        one_tire_cb = (AppCompatCheckBox) findViewById(R.id.one_tire_cb);
        two_tire_cb = (AppCompatCheckBox) findViewById(R.id.two_tire_cb);
        service1_cb = (AppCompatCheckBox) findViewById(R.id.service1_cb);
        service2_cb = (AppCompatCheckBox) findViewById(R.id.service2_cb);
        service3_cb = (AppCompatCheckBox) findViewById(R.id.service3_cb);
        image_iv = (ImageView) findViewById(R.id.image_iv);

        try {
            // Expects the product as a JSON string under the "product" extra; if parsing throws,
            // the screen closes at once.
            product = (new Gson()).fromJson(getIntent().getStringExtra("product"), ProductObject.class);
        } catch (Exception e) {
            finish();
            return;
        }
        // The two tire boxes act like radio buttons that may both be off; unchecking the other box
        // only fires its listener if its state actually changes.
        one_tire_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton iv, boolean is_checked) {
                if (is_checked)
                    two_tire_cb.setChecked(false);
                calculate_price();
            }
        });
        two_tire_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton iv, boolean is_checked) {
                if (is_checked)
                    one_tire_cb.setChecked(false);
                calculate_price();
            }
        });
        // The three service boxes follow the same rule: checking one clears the other two, and all
        // three may be off.
        service1_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton iv, boolean is_checked) {
                if (is_checked) {
                    service2_cb.setChecked(false);
                    service3_cb.setChecked(false);
                }
                calculate_price();
            }
        });
        service2_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton iv, boolean is_checked) {
                if (is_checked) {
                    service1_cb.setChecked(false);
                    service3_cb.setChecked(false);
                }
                calculate_price();
            }
        });
        service3_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton iv, boolean is_checked) {
                if (is_checked) {
                    service1_cb.setChecked(false);
                    service2_cb.setChecked(false);
                }
                calculate_price();
            }
        });
        findViewById(R.id.payment_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must hold non-blank text before any request is sent; the address is
                // checked first, so its message wins when both are empty.
                if (address_et.getText().toString().trim().length() == 0) {
                    show_msg(ctx.getString(R.string.error_address), "red");
                    return;
                }
                if (nation_et.getText().toString().trim().length() == 0) {
                    show_msg(ctx.getString(R.string.error_nation_code), "red");
                    return;
                }
                asynctask_add task = new asynctask_add();
                task.execute();
            }
        });

        Glide.with(ctx).load(product.image_1).into(image_iv);
        name_tv.setText(product.title);
        // Sets the initial price label from the default checkbox states.
        calculate_price();
    }

    /**
     * Sends the current form state to webservice + param and returns the raw response body, or
     * null if the call or body read fails. The OkHttp call is synchronous, so it is only called
     * from asynctask_add's doInBackground.
     */
    public String postRequest(String param) {
        OkHttpClient client = new OkHttpClient();
        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        JSONObject params_to_send = new JSONObject();
        String param_result = "";
        String result = null;

        try {
            params_to_send.put("user_id", current_user.id);
            params_to_send.put("product_id", product.id);
            // Any state other than one tire, including both boxes off, is sent as two products.
            if (one_tire_cb.isChecked())
                params_to_send.put("number_of_product", "1");
            else
                params_to_send.put("number_of_product", "2");
            // Sends the checked service's number, or "0" when none is checked.
            if (service1_cb.isChecked())
                params_to_send.put("payment_service", "1");
            else if (service2_cb.isChecked())
                params_to_send.put("payment_service", "2");
            else if (service3_cb.isChecked())
                params_to_send.put("payment_service", "3");
            else
                params_to_send.put("payment_service", "0");
            params_to_send.put("nation_code", nation_et.getText().toString());
            params_to_send.put("address", address_et.getText().toString());
        } catch (Exception e) {
        }

        // The whole JSON object is passed through the helper's encrypt_string and sent as a single
        // form field named "param".
        param_result = MultiplatformHelper.encrypt_string(params_to_send.toString());

        RequestBody formBody = formBodyBuilder.add("param", param_result).build();
        try {
            Request request = new Request.Builder()
                    .url(webservice + param)
                    .post(formBody)
                    .build();

            Response response = client.newCall(request).execute();
            result = response.body().string();
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    public void show_toast(String text, String state) {
        MultiplatformHelper.show_toast(text, state, ctx);
    }

    public void show_msg(String text, String state) {
        MultiplatformHelper.show_msg(text, state, ctx, findViewById(R.id.main_container));
    }


    /**
     * The toolbar's up arrow acts as back; super is still called afterwards for every item.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public class asynctask_add extends NewAsyncTask<Boolean, Boolean, Boolean> {
        /**
         * Outcome code read by onPostExecute: 0 success, 1 no or empty response, 2 server result
         * not "true", 3 unparsable JSON.
         */
        int error = 0;

        @Override
        protected Boolean doInBackground(Boolean... joo) {
            String result_str = null;
            Boolean result = false;

            // Resets order so a failed attempt leaves no order from an earlier attempt.
            order = new OrderObject();
            result_str = postRequest("add_order");
            if (result_str == null) {
                error = 1;
                return false;
            }
            // The raw body is passed through Parser.get_json before parsing; a null or blank
            // result counts as a connection error.
            result_str = Parser.get_json(result_str);

            if (result_str == null || result_str.trim().equals("")) {
                error = 1;
                return false;
            }
            try {
                JSONObject result_json = new JSONObject(result_str);
                String state = result_json.getString("result");
                // Only the exact string "true" in "result", ignoring surrounding spaces, counts as
                // success; the "order" object is then parsed into order.
                if (state.trim().equals("true")) {
                    error = 0;
                    result = true;
                    order = new OrderObject(result_json.getJSONObject("order"));
                } else {
                    error = 2;
                    return false;
                }

            } catch (JSONException e) {
                error = 3;
                return false;
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                findViewById(R.id.payment_loading).setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            findViewById(R.id.payment_loading).setVisibility(View.GONE);
            // Codes 2 and 3 show the same message, so the user cannot tell a rejected order from a
            // bad reply.
            if (error == 1)
                show_msg(ctx.getString(R.string.connection_error), "red");
            else if (error == 3)
                show_msg(ctx.getString(R.string.programm_error), "red");
            else if (error == 2)
                show_msg(ctx.getString(R.string.programm_error), "red");
            else if (error == 0) {
                Intent intent = new Intent(ctx, OrderListActivity.class);
                intent.putExtra("from_payment", true);
                // The payment URL is built here, after the order is set, so the token carries the
                // new order's id.
                intent.putExtra("payment_url", get_payment_url());
                startActivity(intent);
                finish();
            }
        }
    }

    public String get_payment_url() {
        String result = "";
        try {
            // token carries the price and order id shifted by fixed offsets, interleaved with a random key
            long total_int = Long.valueOf(calculate_price()) + Long.valueOf("76548314857");
            long order_int = Long.valueOf(order.id.trim()) + Long.valueOf("35382");
            // nextInt(864197533) yields 0 to 864197532, so the key ranges from 123456789 to
            // 987654321 and always has nine digits.
            int int_key = (new Random()).nextInt(864197533) + 123456789;
            // The token is six dash-separated parts in the order key, total, key, order, key,
            // fixed number; the same key is repeated three times.
            String token = "" + int_key + "-" + total_int + "-" + int_key + "-" + order_int + "-" + int_key + "-" + "43545221898";
            String token_param = "token=" + token;
            // If the price is empty or the order id isn't numeric, Long.valueOf throws and an
            // empty string is returned instead of a URL.
            result = Constant.payment_product_webservice + "?" + token_param;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Works out the price from product.price and the checkboxes, updates the label, and returns
     * the whole-toman amount as a string, or "" if the price isn't an integer. For example, a
     * price of "100000" with one tire and service 1 gives 100000 / 2 + 25000 = 75000.
     */
    public String calculate_price() {
        String result = "";
        try {
            double result_int = Integer.valueOf(product.price);
            if (one_tire_cb.isChecked())
                result_int = result_int / 2;
            // Only service 1 adds to the price; services 2 and 3 leave it unchanged.
            if (service1_cb.isChecked())
                result_int = result_int + 25000;
            // The cast drops any fraction left by halving an odd price, so "100001" with one tire
            // gives 50000.
            result = "" + (int) result_int;
            payment_tv.setText(getString(R.string.payment) + "(" + MultiplatformHelper.get_price("" + (int) result_int) + " " + getString(R.string.toman) + ")");
        } catch (Exception e) {
        }
        return result;
    }
}
