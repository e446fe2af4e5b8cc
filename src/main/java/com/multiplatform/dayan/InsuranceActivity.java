/*
 * Shows one tire insurance record whose JSON arrives in the launching intent, then fetches the
 * current version from the web service and fills the detail, receipt, state and image slider
 * views. Control runs from onCreate through asynctask_get_data, which calls postRequest in the
 * background and, on success, set_data on the main thread. The fields data, refreshing,
 * calculated_price and slider_list are shared across these steps. The "reload_insurance"
 * preference is set by do_payment before the payment page opens and cleared by set_data, so
 * onResume refetches the record only after a payment attempt.
 */
package com.multiplatform.dayan;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.multiplatform.enums.PublishState;
import com.multiplatform.fragment.ImageFragment;
import com.multiplatform.helper.Constant;
import com.multiplatform.helper.CustomSwipeToRefresh;
import com.multiplatform.helper.MultiplatformHelper;
import com.multiplatform.helper.NewAsyncTask;
import com.multiplatform.helper.Parser;
import com.multiplatform.helper.ReceiptMaker;
import com.multiplatform.model.InsuranceObject;
import com.multiplatform.model.UserObject;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Random;

import me.relex.circleindicator.CircleIndicator;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class InsuranceActivity extends BaseActivity {

    /**
     * Preferences file "init"; only the boolean "reload_insurance" is read or written here,
     * through sp and its editor spe.
     */
    SharedPreferences sp;
    SharedPreferences.Editor spe;

    Context ctx;
    /**
     * Replaced first by the intent JSON and then by each successful fetch. postRequest reads its
     * id, set_data renders it, and do_payment and the state button read it again later.
     */
    InsuranceObject data = new InsuranceObject();

    String webservice = "";
    UserObject current_user = new UserObject();

    TextView error_msg;
    CustomSwipeToRefresh refresh_layout;

    /**
     * Set true in onPreExecute and false in onPostExecute; swipe and error-tap handlers check it
     * so a second fetch does not start while one is running.
     */
    boolean refreshing = false;
    /**
     * Formatted insurance price written by set_data and parsed back by do_payment after removing
     * commas. It stays "" if the price helper throws, and then the parse in do_payment fails and
     * no payment page opens.
     */
    String calculated_price = "";
    boolean first_payment = false;

    /**
     * Image links backing ImageSliderAdapter; rebuilt by set_data before a new adapter is
     * attached.
     */
    LinkedList<String> slider_list = new LinkedList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.insurance_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        ctx = this;
        sp = getSharedPreferences("init", MODE_PRIVATE);
        spe = sp.edit();

        webservice = Constant.get_webservice();
        current_user = UserObject.get_current_user(ctx);

        refresh_layout = findViewById(R.id.swipyrefreshlayout);

        error_msg = findViewById(R.id.error_msg);
        error_msg.setVisibility(View.GONE);

        // Gson returns null for a null string, so a missing "data" extra takes the null branch.
        // Both that branch and a parse exception send the user to SplashActivity and return early,
        // so no listeners are attached and no fetch starts.
        try {
            Gson gson = new Gson();
            data = gson.fromJson(getIntent().getStringExtra("data"), InsuranceObject.class);
            if (data == null) {
                data = new InsuranceObject();
                Intent intent = new Intent(ctx, SplashActivity.class);
                startActivity(intent);
                finish();
                return;
            }
        } catch (Exception e) {
            Intent intent = new Intent(ctx, SplashActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        // Only a pull from the top reloads; other swipe directions are ignored.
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

        // error_msg doubles as a retry target once show_msg has made it visible.
        error_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!refreshing) {
                    new asynctask_get_data().execute();
                }
            }
        });

        // The first fetch always runs. The intent data is used only for its id in the request, and
        // views are filled only from the fetched record.
        new asynctask_get_data().execute();
    }

    /**
     * Runs a blocking OkHttp call, so it must be called off the main thread, as doInBackground
     * does. It returns the raw response body, including for non-success HTTP codes, and returns
     * null only when the call or the body read throws.
     */
    public String postRequest(String action) {
        RequestBody body;
        FormBody.Builder formBuilder = new FormBody.Builder();

        JSONObject json_params = new JSONObject();
        // If a put throws, the request is still sent with whichever keys were added before the
        // failure.
        try {
            json_params.put("user_id", this.current_user.id);
            json_params.put("item_id", data.id);
        } catch (Exception ignored) {
        }
        // The whole JSON payload travels encrypted in a single form field named "param".
        formBuilder.add("param", MultiplatformHelper.encrypt_string(json_params.toString()));
        body = formBuilder.build();

        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(this.webservice + action)
                .post(body)
                .build();

        try {
            Response response = client.newCall(request).execute();
            String result = response.body().string();
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    public void set_data() {
        findViewById(R.id.scrollview).setVisibility(View.VISIBLE);

        // The first two images are always added; the third and fourth only when non-empty, so the
        // slider has two to four pages.
        slider_list = new LinkedList<>();
        slider_list.add(data.image_1);
        slider_list.add(data.image_2);
        if (!data.image_3.equals("")) {
            slider_list.add(data.image_3);
        }
        if (!data.image_4.equals("")) {
            slider_list.add(data.image_4);
        }

        ViewPager image_pager = findViewById(R.id.image_pager);
        // A new adapter is attached on each call so the page count matches the rebuilt
        // slider_list.
        image_pager.setAdapter(new ImageSliderAdapter(getSupportFragmentManager()));
        CircleIndicator indicator = findViewById(R.id.indicator);
        indicator.setViewPager(image_pager);

        ((TextView) findViewById(R.id.name_tv)).setText(data.full_name + " - " + data.mobile);
        ((TextView) findViewById(R.id.price_tv)).setText(getString(R.string.tire_price) + " : " +
                MultiplatformHelper.get_price(data.price) + " " + getString(R.string.toman));

        calculated_price = "";
        // Despite its name this holds the tire count. It defaults to 4 when number_of_tire is not
        // an integer, for example "abc".
        int price = 4;
        try {
            price = Integer.valueOf(data.number_of_tire);
        } catch (Exception ignore) {
        }
        // If the price helper throws, insurance_price_tv keeps its old text and calculated_price
        // stays "". The receipt then shows an empty price, and do_payment cannot parse it.
        try {
            calculated_price = MultiplatformHelper.get_insurance_price(ctx, data.price, price);
            calculated_price = MultiplatformHelper.get_price(calculated_price);
            String temp_price = getString(R.string.price) + " " + calculated_price + " " + getString(R.string.toman);

            //local payments
            if (data.state.equals(PublishState.local_payment.getValueStr())) {
                // Local-payment records get a label after the price; the receipt price line does
                // not.
                temp_price += ("(" + getString(R.string.local_payment) + ")");
            }

            ((TextView) findViewById(R.id.insurance_price_tv)).setText(temp_price);
        } catch (Exception ignored) {
        }

        ((TextView) findViewById(R.id.count_tv)).setText(getString(R.string.number_of_tire) + " : " + data.number_of_tire);
        ((TextView) findViewById(R.id.brand_tv)).setText(getString(R.string.brand) + " : " + data.brand);
        ((TextView) findViewById(R.id.size_tv)).setText(getString(R.string.size) + " : " + data.size);
        ((TextView) findViewById(R.id.pattern_name_tv)).setText(getString(R.string.pattern_name) + " : " + data.pattern_name);
        ((TextView) findViewById(R.id.pelak_tv)).setText(getString(R.string.pelak) + " : " + data.car_number);
        ((TextView) findViewById(R.id.date_tv)).setText(getString(R.string.tire_date) + " : " + data.date_tire);
        ((TextView) findViewById(R.id.code_tv)).setText(getString(R.string.ref_code) + " : " + data.id);

        // Only the strings "1" and "true" count as checked; any other value unchecks the box.
        if (data.heist_insurance.equals("1") || data.heist_insurance.equals("true"))
            ((AppCompatCheckBox) findViewById(R.id.heist_insurance_cb)).setChecked(true);
        else ((AppCompatCheckBox) findViewById(R.id.heist_insurance_cb)).setChecked(false);

        ((TextView) findViewById(R.id.receipt_name_tv)).setText(data.full_name + " - " + data.mobile);
        ((TextView) findViewById(R.id.receipt_price_tv)).setText(getString(R.string.tire_price) + " : " +
                MultiplatformHelper.get_price(data.price) + " " + getString(R.string.toman));
        ((TextView) findViewById(R.id.receipt_insurance_price_tv)).setText(getString(R.string.price) + " " + calculated_price + " " + getString(R.string.toman));
        ((TextView) findViewById(R.id.receipt_count_tv)).setText(getString(R.string.number_of_tire) + " : " + data.number_of_tire);
        ((TextView) findViewById(R.id.receipt_brand_tv)).setText(getString(R.string.brand) + " : " + data.brand);
        ((TextView) findViewById(R.id.receipt_size_tv)).setText(getString(R.string.size) + " : " + data.size);
        ((TextView) findViewById(R.id.receipt_date_tv)).setText(getString(R.string.tire_date) + " : " + data.date_tire);
        ((TextView) findViewById(R.id.receipt_code_tv)).setText(getString(R.string.ref_code) + " : " + data.id);

        (findViewById(R.id.receipt_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving the receipt image needs storage permission. The share flow runs only
                // after it is granted; a denial shows a red toast instead.
                Permissions.check(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE, null, new PermissionHandler() {
                    @Override
                    public void onGranted() {
                        ReceiptMaker receiptMaker = new ReceiptMaker(ctx);
                        Bitmap bmp = receiptMaker.getBitmapFromView(ctx, findViewById(R.id.receipt_container));
                        // If the receipt view could not be rendered to a bitmap, the click does
                        // nothing.
                        if (bmp != null) {
                            try {
                                String appPackageName = ctx.getPackageName();
                                Intent share = new Intent(Intent.ACTION_SEND);
                                Uri bmpUri;
                                // From API 24, file URIs cannot be shared with other apps, so a
                                // FileProvider content URI is built. Its authority is the package
                                // name repeated with a dot, for example "a.b" gives "a.b.a.b", and
                                // it must match the provider declared in the manifest.
                                if (Build.VERSION.SDK_INT >= 24) {
                                    bmpUri = FileProvider.getUriForFile(ctx, ctx.getApplicationContext().getPackageName() + "." + appPackageName, new File(receiptMaker.image_path));
                                } else {
                                    bmpUri = Uri.fromFile(new File(receiptMaker.image_path));
                                }
                                share.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                share.setType("image/*");
                                share.putExtra(Intent.EXTRA_TEXT, "");
                                ctx.startActivity(Intent.createChooser(share, "Share"));
                            } catch (Exception ignored) {
                            }
                        }
                    }

                    @Override
                    public void onDenied(Context context, ArrayList<String> not_granted_permissions) {
                        MultiplatformHelper.show_toast(ctx.getString(R.string.error_permission_srorage), "red", ctx);
                    }
                });
            }
        });

        (findViewById(R.id.state_btn)).setVisibility(View.VISIBLE);
        (findViewById(R.id.receipt_btn)).setVisibility(View.GONE);
        (findViewById(R.id.state_btn)).setBackgroundResource(R.drawable.btn_background_green);
        // Defaults set above are a green state button and a hidden receipt button. Draft,
        // scheduled, pending and cancelled states turn the button red. Success and local payment
        // swap the state button for the receipt button. An unlisted state leaves state_tv text
        // unchanged.
        if (data.state.equals(PublishState.publish.getValueStr())) {
            ((TextView) findViewById(R.id.state_tv)).setText(getString(R.string.publish));
        } else if (data.state.equals(PublishState.draft.getValueStr())) {
            (findViewById(R.id.state_btn)).setBackgroundResource(R.drawable.btn_background_red);
            ((TextView) findViewById(R.id.state_tv)).setText(getString(R.string.draft));
        } else if (data.state.equals(PublishState.schedule_publish.getValueStr())) {
            (findViewById(R.id.state_btn)).setBackgroundResource(R.drawable.btn_background_red);
            ((TextView) findViewById(R.id.state_tv)).setText(getString(R.string.schedule_publish));
        } else if (data.state.equals(PublishState.system_product.getValueStr())) {
            ((TextView) findViewById(R.id.state_tv)).setText(getString(R.string.system_product));
        } else if (data.state.equals(PublishState.pending_payment.getValueStr())) {
            (findViewById(R.id.state_btn)).setBackgroundResource(R.drawable.btn_background_red);
            ((TextView) findViewById(R.id.state_tv)).setText(getString(R.string.pending_payment));
        } else if (data.state.equals(PublishState.success_payment.getValueStr())) {
            ((TextView) findViewById(R.id.state_tv)).setText(getString(R.string.success_payment));
            (findViewById(R.id.state_btn)).setVisibility(View.GONE);
            (findViewById(R.id.receipt_btn)).setVisibility(View.VISIBLE);
        } else if (data.state.equals(PublishState.local_payment.getValueStr())) {
            ((TextView) findViewById(R.id.state_tv)).setText(getString(R.string.local_payment));
            (findViewById(R.id.state_btn)).setVisibility(View.GONE);
            (findViewById(R.id.receipt_btn)).setVisibility(View.VISIBLE);
        } else if (data.state.equals(PublishState.cancel_payment.getValueStr())) {
            (findViewById(R.id.state_btn)).setBackgroundResource(R.drawable.btn_background_red);
            ((TextView) findViewById(R.id.state_tv)).setText(getString(R.string.cancel_payment));
        }

        (findViewById(R.id.state_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a pending payment reacts to the tap; in every other state the click does
                // nothing.
                if (data.state.equals(PublishState.pending_payment.getValueStr())) {
                    do_payment();
                }
            }
        });

        // Clearing the flag after a successful render stops onResume from refetching again until
        // do_payment sets it.
        spe.putBoolean("reload_insurance", false).commit();

        // The intent extra triggers one automatic payment. It is reset on the same intent object
        // so later set_data calls after refresh or resume do not start payment again.
        first_payment = getIntent().getBooleanExtra("do_payment", false);
        if (first_payment) {
            getIntent().putExtra("do_payment", false);
            first_payment = false;
            do_payment();
        }

    }

    /**
     * Builds a payment token from the displayed price and record id and opens the insurance
     * payment URL. Any parse failure is swallowed and no page opens, but the reload flag has
     * already been set by then.
     */
    public void do_payment() {
        try {
            // Set before leaving the app so that onResume refetches the record and shows the
            // updated payment state on return.
            spe.putBoolean("reload_insurance", true).commit();
            // Commas are removed from the formatted price before adding the fixed offset, for
            // example "1,200,000" becomes 1200000 + 76548314857 = 76549514857.
            long price = Long.valueOf(calculated_price.replace(",", "")) + Long.valueOf("76548314857");
            // A record id of " 15 " is trimmed and gives 15 + 35382 = 35397.
            long userID = Long.valueOf(data.id.trim()) + 35382;
            // nextInt returns 0 to 864197532, so random falls between 123456789 and 987654321.
            int random = new Random().nextInt(864197533) + 123456789;
            // The token has six dash-separated parts: the same random value three times,
            // interleaved with the shifted price and id, then a fixed trailing number.
            String token = random + "-" + price + "-" + random + "-" + userID + "-" + random + "-" + "43545221898";
            String urlParam = "token=" + token;

            String payemnt = Constant.payment_insurance_webservice + "?" + urlParam;
            MultiplatformHelper.open_url(ctx, payemnt);
        } catch (Exception ignored) {
        }
    }

    public void show_toast(String message, String status) {
        MultiplatformHelper.show_toast(message, status, ctx);
    }

    public void show_msg(String message, String status) {
        // Shows the message through the helper, anchored to main_container; unlike the
        // one-argument overload, it does not touch error_msg.
        MultiplatformHelper.show_msg(message, status, ctx, findViewById(R.id.main_container));
    }

    /**
     * Makes error_msg visible, which also exposes its tap-to-retry listener.
     */
    public void show_msg(String message) {
        error_msg.setVisibility(View.VISIBLE);
        error_msg.setText(message);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The spinner is switched on in a posted runnable so it runs after the layout pass; error_msg
     * is hidden so a retry shows only the spinner.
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
     * Turning the spinner off both now and in a posted runnable also cancels a show_loading
     * runnable still queued ahead of it.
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
     * Error codes: 0 means success, 1 means no response or an empty JSON body, 2 means the server
     * result was not "true", and 3 means the JSON could not be parsed.
     */
    public class asynctask_get_data extends NewAsyncTask<Boolean, Boolean, Boolean> {
        int error = 0;

        @Override
        protected Boolean doInBackground(Boolean... params) {
            String result = postRequest("get_insurance_info");
            if (result != null) {
                String json = Parser.get_json(result);
                if (json != null && !json.trim().equals("")) {
                    try {
                        JSONObject json_object = new JSONObject(json);
                        String ans_result = json_object.getString("result").trim();
                        if (ans_result.equals("true")) {
                            // data is replaced on the background thread and read on the main
                            // thread in onPostExecute.
                            data = new InsuranceObject(json_object.getJSONObject("item"));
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
            show_loading();
            // The details stay hidden while loading. set_data shows them again on success; on
            // failure they stay hidden behind the error text.
            findViewById(R.id.scrollview).setVisibility(View.GONE);
        }


        @Override
        protected void onPostExecute(Boolean result) {
            refreshing = false;
            dismiss_loading();
            refresh_layout.setRefreshing(false);
            // Codes 2 and 3 show the same message, so the user cannot tell a server refusal from a
            // parse failure.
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

    public class ImageSliderAdapter extends FragmentPagerAdapter {
        public ImageSliderAdapter(FragmentManager fm) {
            // Only the visible page's fragment is moved to the resumed state; neighbouring pages
            // stay started.
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return slider_list.size();
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            bundle.putString("image_link", slider_list.get(position));
            // Titles alternate between the first and second picture labels, so positions 2 and 3
            // reuse the labels of positions 0 and 1.
            if (position == 0) {
                bundle.putString("title", getString(R.string.tire_pic1));
            } else if (position == 1) {
                bundle.putString("title", getString(R.string.tire_pic2));
            } else if (position == 2) {
                bundle.putString("title", getString(R.string.tire_pic1));
            } else if (position == 3) {
                bundle.putString("title", getString(R.string.tire_pic2));
            }

            ImageFragment fragment = new ImageFragment();
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Empty titles; the CircleIndicator dots mark the position instead.
            return "";
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is true only between do_payment and the next successful set_data, so a normal
        // return to this screen does not refetch.
        if (sp.getBoolean("reload_insurance", false)) {
            new asynctask_get_data().execute();
        }
    }
}
