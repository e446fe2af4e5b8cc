/*
 * Collects a new account's mobile number, full name, city and account type, then posts them with
 * device details to the "register" endpoint on a background task. The mobile number arrives as an
 * Intent extra and is shown locked. The city comes back from SelectCityActivity as a Gson-encoded
 * list, and the two checkboxes act as a radio pair that also shows or hides the referral row. The
 * Firebase messaging token is fetched asynchronously in onCreate and read later by postRequest, so
 * a registration sent before it arrives carries an empty token. On success the user is stored, the
 * "login" flag is set in the "init" preferences, and the task is replaced by SplashActivity.
 */
package com.multiplatform.dayan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.multiplatform.enums.UserType;
import com.multiplatform.helper.Constant;
import com.multiplatform.helper.MultiplatformHelper;
import com.multiplatform.helper.NewAsyncTask;
import com.multiplatform.helper.Parser;
import com.multiplatform.model.CityObject;
import com.multiplatform.model.UserObject;

import java.lang.reflect.Type;
import java.util.LinkedList;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {
    Context ctx;
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    /**
     * Base URL, filled from Constant in onCreate; postRequest appends the endpoint name to it.
     */
    String webservice = "";
    /**
     * Stays empty until the Firebase token callback succeeds.
     */
    String token = "";
    /**
     * The city button treats an empty title as no city chosen, so this starts as an unselected
     * placeholder.
     */
    CityObject selected_city = new CityObject();
    /**
     * Matches the referral row being hidden in onCreate; only the checkbox listeners change it
     * afterwards.
     */
    UserType selected_user_type = UserType.user;
    EditText mobile_et, name_et,city_et,referral_et;
    AppCompatCheckBox type_user,type_partner;
    /**
     * Replaced by the server's user on successful registration; stays as this empty object if the
     * returned "user" fails to parse.
     */
    UserObject current_user = new UserObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_layout);
        ctx = this;
        // The "init" file is shared with RegisterCodeActivity; the editor is kept so the
        // background task can write the login flag.
        sp = getSharedPreferences("init", MODE_PRIVATE);
        spe = sp.edit();
        webservice = Constant.get_webservice();

        mobile_et = findViewById(R.id.mobile_et);
        name_et = findViewById(R.id.name_et);
        city_et = findViewById(R.id.city_et);
        referral_et = findViewById(R.id.refrral_et);
        type_user = findViewById(R.id.type_user);
        type_partner = findViewById(R.id.type_partner);

        // The referral row starts hidden and is shown only once the partner type is checked.
        findViewById(R.id.refrral_cnt).setVisibility(View.GONE);

        // Shows the number entered on the previous screen read-only; any exception is swallowed so
        // the screen still opens.
        try {
            mobile_et.setText(getIntent().getStringExtra("mobile"));
            mobile_et.setEnabled(false);
        } catch (Exception e) {
        }

        try {
            // The token request completes later on its own; a failed task leaves token empty, and
            // registration still proceeds with it.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (!task.isSuccessful()) {
                        return;
                    }
                    token = task.getResult();
                }
            });
        } catch (Exception e) {
        }

        // Checking one box unchecks the other and sets selected_user_type. Unchecking is ignored,
        // so both boxes can end up unchecked while the last type stays selected; the next button
        // rejects that state.
        type_user.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    findViewById(R.id.refrral_cnt).setVisibility(View.GONE);
                    type_partner.setChecked(false);
                    selected_user_type = UserType.user;
                }
            }
        });
        // Same pairing as above; choosing partner additionally reveals the referral row.
        type_partner.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    findViewById(R.id.refrral_cnt).setVisibility(View.VISIBLE);
                    type_user.setChecked(false);
                    selected_user_type = UserType.partner;
                }
            }
        });
        findViewById(R.id.city_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ctx, SelectCityActivity.class);
                // TypeToken keeps the generic LinkedList<CityObject> type so Gson writes each
                // element as a CityObject.
                Type city_list_type = new TypeToken<LinkedList<CityObject>>() {
                }.getType();
                LinkedList<CityObject> list = new LinkedList<>();
                // The current city is sent as a preselected item only when one is chosen, so on
                // first use the picker gets an empty list.
                if(!selected_city.title.equals("")) list.add(selected_city);
                intent.putExtra("items", new Gson().toJson(list, city_list_type));
                // The result handler below reads only the first returned item.
                intent.putExtra("single_select", true);
                activity_launcher_city.launch(intent);
            }
        });
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show_back_dialog();
            }
        });
        findViewById(R.id.next_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order and stop at the first empty field, so one error shows at a
                // time. The referral code is never required.
                if (mobile_et.getText().toString().trim().length() == 0) {
                    show_msg(ctx.getString(R.string.error_mobile), "red");
                } else if (name_et.getText().toString().trim().length() == 0) {
                    show_msg(ctx.getString(R.string.error_name), "red");
                } else if (city_et.getText().toString().trim().length() == 0) {
                    show_msg(ctx.getString(R.string.error_city), "red");
                } else if (!type_partner.isChecked() && !type_user.isChecked()) {
                    show_msg(ctx.getString(R.string.error_user_type), "red");
                } else {
                    // All checks passed; the task posts the form and reports the outcome on the
                    // main thread.
                    new asynctask_register().execute();
                }
            }
        });
    }
    /**
     * Created as a field initializer so the launcher is registered before the activity starts, as
     * registerForActivityResult requires.
     */
    ActivityResultLauncher<Intent> activity_launcher_city = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Any non-OK result, such as backing out of the picker, leaves the previous
                    // city untouched.
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        Type city_list_type = new TypeToken<LinkedList<CityObject>>() {
                        }.getType();
                        String res = data.getStringExtra("items");
                        LinkedList<CityObject> cities = new Gson().fromJson(res, city_list_type);
                        // An empty returned list clears the selection and the text field;
                        // otherwise the first entry becomes the selected city.
                        if(cities.size() > 0){
                            selected_city = cities.get(0);
                            city_et.setText(selected_city.title);
                        }else{
                            selected_city = new CityObject();
                            city_et.setText("");
                        }
                    }
                }
            });

    /**
     * Builds a JSON object from the form fields and device details, encrypts its string form into
     * a single "param" form field, and posts it synchronously to webservice + postUrl, so it must
     * run off the main thread. A failure while filling the object is swallowed and the partly
     * filled object is still sent. Returns the raw body, or null when the call throws.
     */
    public String postRequest(String postUrl) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        JSONObject param = new JSONObject();
        try {
            param.put("mobile", mobile_et.getText().toString().trim());
            param.put("full_name", name_et.getText().toString().trim());
            param.put("type", selected_user_type.getValueStr());
            // Validation only checks the city text; the id is whatever the picker returned.
            param.put("city_id", selected_city.id);
            param.put("referral_code", referral_et.getText().toString().trim());
            param.put("token", token);
            param.put("device", "1");
            param.put("os_version", MultiplatformHelper.getAndroidVersion());
            param.put("device_model", MultiplatformHelper.getDeviceModel());
            param.put("device_brand", Build.BRAND);
            param.put("imei", MultiplatformHelper.getDeviceUniqueID(ctx));
        } catch (Exception e) {
        }
        formBuilder.add("param", MultiplatformHelper.encrypt_string(param.toString()));
        RequestBody formBody = formBuilder.build();
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(webservice + postUrl)
                    .post(formBody)
                    .build();

            Response response = client.newCall(request).execute();
            // The HTTP status is not checked; any body text is returned to the caller.
            return response.body().string();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * error holds the outcome for onPostExecute: 0 success, 1 no response or blank extracted JSON,
     * 2 server result not "true", 3 malformed JSON.
     */
    public class asynctask_register extends NewAsyncTask<Boolean, Boolean, Boolean> {
        int error = 0;

        @Override
        protected Boolean doInBackground(Boolean... booleans) {
            String feedback = postRequest("register");
            if (feedback == null) {
                error = 1;
                return false;
            }
            // The text from Parser.get_json is what gets parsed below; null or blank is reported
            // the same way as a failed connection.
            String result = Parser.get_json(feedback);
            if (result == null || result.trim().equals("")) {
                error = 1;
                return false;
            }
            try {
                JSONObject object = new JSONObject(result);
                if (object.getString("result").trim().equals("true")) {
                    // A missing or unparsable "user" leaves current_user as it was, yet
                    // registration still counts as success and that user is stored.
                    try {
                        current_user = new UserObject(object.getJSONObject("user"));
                    } catch (Exception e){}
                    UserObject.set_current_user(ctx, current_user);
                    // commit blocks until the flag is written, before success is returned.
                    spe.putBoolean("login",true).commit();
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
            try {
                // Shows the spinner before the request starts; any exception here is swallowed so
                // the task still runs.
                findViewById(R.id.register_loading).setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPostExecute(Boolean booleans) {
            findViewById(R.id.register_loading).setVisibility(View.GONE);
            // Errors are checked first; the success branch runs only when doInBackground set
            // nothing.
            if (error == 1) show_msg(ctx.getString(R.string.connection_error), "red");
            else if (error == 3) show_msg(ctx.getString(R.string.programm_error), "red");
            else if (error == 2) show_msg(ctx.getString(R.string.register_errro), "red");
            else if (error == 0) {
                show_toast(ctx.getString(R.string.register_successfull), "green");
                Intent intent = new Intent(ctx, SplashActivity.class);
                startActivity(intent);
                ((Activity) ctx).finishAffinity();
            }
        }
    }

    public void show_toast(String msg, String type) {
        MultiplatformHelper.show_toast(msg, type, ctx);
    }

    public void show_msg(String msg, String type) {
        // Messages are attached to the main_container view rather than shown as toasts.
        MultiplatformHelper.show_msg(msg, type, ctx, findViewById(R.id.main_container));
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Routing home through onBackPressed makes the toolbar button ask for confirmation
            // too.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour, so leaving this screen goes through the
        // confirmation dialog.
        show_back_dialog();
    }
    /**
     * Yes finishes this activity and No only dismisses the dialog. Button colours are set after
     * show() because AlertDialog buttons are looked up on the shown dialog; the try keeps a
     * failure there from breaking the dialog.
     */
    public void show_back_dialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        finish();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(getString(R.string.dialog_back_desc)).setPositiveButton(getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener);
        Dialog dg = builder.create();
        // requestWindowFeature has to be called before the dialog is shown, which is why it comes
        // ahead of show().
        dg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dg.show();
        try {
            ((AlertDialog) dg).getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setTextColor(ContextCompat.getColor(ctx, R.color.btn_simple_dialog));
            ((AlertDialog) dg).getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(ContextCompat.getColor(ctx, R.color.btn_simple_dialog));
            ((AlertDialog) dg).getButton(AlertDialog.BUTTON_NEUTRAL)
                    .setTextColor(ContextCompat.getColor(ctx, R.color.btn_simple_dialog));
        } catch (Exception e) {
        }
    }

}
