/*
 * Runs the launch screen. It posts the stored user id and push token to the splash endpoint on a
 * background task, stores the returned settings and user, sets up ads, and then moves on, shows a
 * retry or update dialog, or resets storage. A delayed handler message sets one gate and a
 * successful task sets the other, and goto_next runs once both are set. The task's outcome stays
 * in dialog_error, so onResume can show the same dialog again when the user comes back, for
 * example from the store link of a forced update.
 */
package com.multiplatform.dayan;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.multiplatform.enums.UserLevel;
import com.multiplatform.enums.UserState;
import com.multiplatform.helper.Constant;
import com.multiplatform.helper.MultiplatformHelper;
import com.multiplatform.helper.NewAsyncTask;
import com.multiplatform.helper.Parser;
import com.multiplatform.helper.ads.AdManager;
import com.multiplatform.helper.ads.ConfigObject;
import com.multiplatform.model.SettingAppObject;
import com.multiplatform.model.UserObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    /**
     * The "init" preferences and one editor for them, shared by the activity and the data task.
     */
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    String webservice = "";
    Context ctx;
    Handler handler;

    ImageView iv;
    /**
     * Two gates for leaving the splash. waited is set when the 2.5 s timer fires and loaded when the
     * data step is done. Whichever is set second calls goto_next, so neither the timer nor the
     * request alone can end the splash.
     */
    boolean waited = false;
    boolean loaded=false;
    /**
     * -1 until the first data run finishes, then that run's error code, with 0 meaning success;
     * show_dialog maps it to a dialog, a toast-and-reset or nothing.
     */
    int dialog_error = -1;

    /**
     * Filled by the push token callback, which arrives asynchronously, so it is still empty if the
     * request is built first.
     */
    String token = "";
    /**
     * Read from storage in onCreate so its id goes into the request, then replaced by the user the
     * server returns.
     */
    UserObject current_user=new UserObject();

    /**
     * Text for the code 500 retry dialog; each run clears it at its start.
     */
    String error_message="";
    SettingAppObject setting_app=new SettingAppObject();
    AdManager admanager;

    /**
     * Set by the data task when it reads the version fields; show_update_dialog picks one of the
     * two messages.
     */
    String force_update_message="";
    String update_message="";

    /**
     * Store address opened by the update dialog's positive button; set only together with code 7
     * or 8.
     */
    String update_link="";
    /**
     * Counts focus changes so only the first one runs the logo fade.
     */
    int focus_count=0;
    // the retry or update dialog last shown; onResume shows none while it is still up
    AlertDialog shown_dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_layout);
        ctx = this;
        sp = getSharedPreferences("init", MODE_PRIVATE);
        spe = sp.edit();
        webservice=Constant.get_webservice();
        getSupportActionBar().hide();
        // Loaded before the request starts because postRequest sends this user's id.
        current_user=UserObject.get_current_user(ctx);

        // Bound to the main looper, so the timer message runs on the UI thread, where the gates
        // and goto_next are also touched by onPostExecute.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                // This is where you do your work in the UI thread.
                waited=true;
                // If the data task already succeeded, navigation happens here; otherwise
                // onPostExecute does it later.
                if (waited && loaded) {
                    goto_next();
                }

            }
        };

        try {
            // Token failure is ignored and any exception here is swallowed, so the token can stay
            // empty and the splash goes on regardless.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                       public void onComplete(@NonNull Task<String> task) {
                            if (!task.isSuccessful()) {
                                return;
                            }
                            String token = task.getResult();
                            SplashActivity.this.token=token;
                        }
                    });
        }catch (Exception e){

        }


        admanager = new AdManager(ctx);
        admanager.set_app_id("");


        // Minimum splash time. It sets waited even when the request finished long before.
        handler.sendEmptyMessageDelayed(1, 2500);
        // Each run's onPostExecute either sets the loaded gate or shows a dialog through
        // dialog_error.
        new asynctask_get_data().execute();

        try {
            // Shows the version name next to the version label; if the package lookup fails, the
            // text view is hidden instead.
            String version_name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            TextView version_tv = findViewById(R.id.version_tv);
            version_tv.setText(getString(R.string.version)+" "+version_name);
        } catch (PackageManager.NameNotFoundException e) {
            findViewById(R.id.version_tv).setVisibility(View.GONE);
            e.printStackTrace();
        }
    }


    /**
     * Has no guard of its own, so every caller checks both gates first. A missing login flag leads
     * to SMS registration and a set one to the home screen; finish drops the splash from the back
     * stack.
     */
    public void goto_next() {
        if (!sp.getBoolean("login", false)) {
            startActivity(new Intent(ctx, RegisterSmsActivity.class));
        } else {
            startActivity(new Intent(ctx, HomeActivity.class));
        }
        finish();
    }

    /**
     * Builds a JSON object with user_id and token, encrypts its text with the helper and sends it
     * as the single form field "param" to webservice plus links. The call blocks until the body is
     * read, so it runs from doInBackground. Any exception, whether network, empty body or
     * something else, returns null, which the caller treats as a connection error.
     */
    public String postRequest(String links) {
        RequestBody formBody;
        FormBody.Builder builder = new FormBody.Builder();
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", current_user.id);
            json.put("token",token);
        } catch (Exception e) {

        }

        builder.add("param", MultiplatformHelper.encrypt_string(json.toString()));

        formBody = builder.build();

        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(webservice + links)
                    .post(formBody)
                    .build();

            Response responses = null;

            responses = client.newCall(request).execute();

            String jsonData = responses.body().string();
            return jsonData;
        } catch (Exception e) {

        }
        return null;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        focus_count++;
        if(focus_count<=1)
        {
            if (iv!=null){

                iv.setVisibility(View.VISIBLE);
                findViewById(R.id.logo_cnt).setVisibility(View.VISIBLE);


                // Fades the logo container from transparent to opaque over 1.1 s.
                ObjectAnimator alpha = ObjectAnimator.ofFloat(findViewById(R.id.logo_cnt), "alpha", 0f, 1f);
                alpha.setDuration(1100);
                alpha.start();
            }
        }
    }


    /**
     * Non-cancelable dialog with two exits. Retry starts a fresh data task, and exit closes every
     * activity of this task. Storing it in shown_dialog lets onResume skip showing a second copy.
     */
    public void show_retry_dialog(String msg) {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // A new run is started and loaded is still false. If the 2.5 s timer has
                        // already fired, a successful run navigates straight from onPostExecute.
                        new asynctask_get_data().execute();
                        dialog.dismiss();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        ActivityCompat.finishAffinity(SplashActivity.this);
                        break;
                }
            }
        };

        AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setMessage(msg).setPositiveButton(getString(R.string.retry), dialogClickListener)
                .setNegativeButton(getString(R.string.exit), dialogClickListener).create();
        shown_dialog = dialog;
        // Must come before show, which is when the window content is installed.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        dialog.show();
        // Buttons can only be fetched after show. These dialogs have no neutral button, so the
        // last call can throw; the catch absorbs that, and it comes last so the other two colours
        // are already set.
        try {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(ctx, R.color.btn_simple_dialog));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(ctx, R.color.btn_simple_dialog));
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(ctx, R.color.btn_simple_dialog));
        } catch (Exception e) {
        }

    }


    /**
     * is_force picks the exit label and the forced message; otherwise the skip label and the plain
     * update message are used. Both kinds open update_link from the positive button. Only the
     * unforced dialog can be dismissed with back or an outside touch, and that dismissal lets the
     * splash continue.
     */
    public void show_update_dialog(boolean is_force) {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(update_link));
                        // The splash stays underneath while the store opens. If the user comes
                        // back to a forced dialog that is gone, onResume shows it again.
                        startActivity(intent);
                        }catch (Exception e){
                            // If no app can open the link, the dialog closes and the splash
                            // finishes without going on to the next screen.
                            dialog.dismiss();
                            finish();
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        ActivityCompat.finishAffinity(SplashActivity.this);
                        break;
                }
            }
        };
        String negative_btn=getString(R.string.skip);
        String message=update_message;
        if (is_force){
            negative_btn=getString(R.string.exit);
            message=force_update_message;
        }

        AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setMessage(message).setPositiveButton(getString(R.string.update), dialogClickListener)
                .setNegativeButton(negative_btn, dialogClickListener).create();
        shown_dialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (is_force){
            dialog.setCancelable(false);
        }
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Only a skippable update lets the splash continue on dismiss. A forced one never
                // sets loaded. It stays blocked, and onResume shows the dialog again when the user
                // comes back from the store.
                if (!is_force){
                    loaded = true;
                    if (waited && loaded) {
                        goto_next();
                    }
                }
            }
        });
        dialog.show();
        try {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(ctx, R.color.btn_simple_dialog));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(ctx, R.color.btn_simple_dialog));
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(ctx, R.color.btn_simple_dialog));
        } catch (Exception e) {
        }

    }

    /**
     * Maps dialog_error to what the user sees. Code 1 is a connection message, 2 and 3 share the
     * program error message, 500 shows the server text, 6 and 9 toast and reset, 7 is a forced
     * update and 8 an optional update. Codes 0 and -1 match nothing and show nothing.
     */
    public void show_dialog() {

        if (dialog_error == 1) {
            show_retry_dialog(getString(R.string.connection_error));
        } else if (dialog_error == 2) {
            show_retry_dialog(getString(R.string.programm_error));
        } else if (dialog_error == 3) {
            show_retry_dialog(getString(R.string.programm_error));
        }
        else if (dialog_error == 500) {
            show_retry_dialog(error_message);
        }


        else if (dialog_error == 6) {
            Toast.makeText(ctx, getString(R.string.not_active_on_device), Toast.LENGTH_LONG).show();
            // commit writes synchronously, so the new splash started next reads emptied
            // preferences with no login flag and goes to registration.
            spe.clear().commit();
            startActivity(new Intent(ctx, SplashActivity.class));
            finishAffinity();
        }
        else if (dialog_error == 9) {
            Toast.makeText(ctx, getString(R.string.user_banned), Toast.LENGTH_LONG).show();
            spe.clear().commit();
            startActivity(new Intent(ctx, SplashActivity.class));
            finishAffinity();
        }
        else if (dialog_error == 7) {
            show_update_dialog(true);
        }
        else if (dialog_error == 8) {
            show_update_dialog(false);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a successful run dialog_error is 0, so this call shows nothing. A dialog still
        // showing is not shown a second time.
        if (dialog_error != -1 && !isFinishing() && !isDestroyed() && (shown_dialog == null || !shown_dialog.isShowing())) {
            show_dialog();
        }

    }


    /**
     * Each instance starts with error 0 and sets at most one code. onPostExecute looks only at
     * that code, not at the Boolean result.
     */
    public class asynctask_get_data extends NewAsyncTask<Boolean, Boolean, Boolean> {
        int error = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading view stays visible until onPostExecute hides it.
            findViewById(R.id.loading_cnt).setVisibility(View.VISIBLE);

        }

        @Override
        protected Boolean doInBackground(Boolean... voids) {
            error_message="";
            // Blocking network call; a null or blank body and a blank extracted JSON both become
            // code 1.
            String jsonData = postRequest("splash");

            if (jsonData != null && !jsonData.trim().equals("")) {
                jsonData = Parser.get_json(jsonData);
                if (jsonData != null && !jsonData.trim().equals("")) {

                    try {
                        // Two-digit month, such as "03". When it differs from the stored month,
                        // for example stored "03" and now "04", the viewed stories list is
                        // emptied, so the list resets each calendar month.
                        String date = new SimpleDateFormat("MM").format(new Date());
                        JSONObject jsonObject = new JSONObject(jsonData);

                        // A missing result key throws JSONException and gives code 3; any value
                        // other than "true" gives code 2.
                        if (jsonObject.getString("result").trim().equals("true")) {


                            if (!sp.getString("current_month", "").equals(date)) {
                                spe.putString("viewed_stories", "").apply();
                                spe.putString("current_month", new SimpleDateFormat("MM").format(new Date())).apply();
                            }

                            setting_app=new SettingAppObject(jsonObject);
                            SettingAppObject.set_current_setting(ctx,setting_app);


                            try {
                                // A missing key is caught and keeps whatever flag was stored
                                // before.
                                if (jsonObject.getString("allow_insurance").equals("true")) {
                                    spe.putBoolean("allow_insurance", true).commit();
                                }else{
                                    spe.putBoolean("allow_insurance", false).commit();
                                }
                            }catch (Exception e){

                            }



                            try {
                                // Stored as the raw string; a missing key keeps the previous
                                // value.
                                spe.putString("special_sizes", jsonObject.getString("special_sizes")).commit();
                            }catch (Exception e){

                            }


                            try {
                                JSONObject user_json = jsonObject.getJSONObject("user");
                                current_user=new UserObject(user_json);
                            }catch (Exception e){
                                current_user=new UserObject();
                            }


                            // No user: only the user and the login flag go, the settings stored above stay.
                            if (current_user.id.equals("")){
                                spe.remove("user").remove("login").commit();
                            }
                            else{

                                  // Any state other than Active wipes all preferences and returns
                                  // code 9. That skips the ad setup and version checks, and
                                  // show_dialog then toasts and restarts the splash.
                                  if(!current_user.state.equals(UserState.Active.getValueStr())) {
                                      spe.clear().commit();
                                      error=9;
                                      return false;
                                  }else{
                                      UserObject.set_current_user(ctx,current_user);
                                   }
                            }


                            try {

                                // Ad audience: verified partners at wholesaler level get "1",
                                // other verified partners "2", and everyone else "3". A failure
                                // here is swallowed and does not stop the run.
                                ConfigObject config=new ConfigObject();
                                config.city_id=current_user.city_id;
                                if(MultiplatformHelper.is_verified_partner(current_user)){
                                    if(current_user.level.equals(UserLevel.wholesaler.getValueStr())) {
                                        config.advertise_user = "1";
                                    }else{
                                        config.advertise_user = "2";
                                    }
                                }
                                else{
                                    config.advertise_user="3";
                                }

                                admanager.setconfig(config);
                            } catch (Exception e) {
                            }


                               if(setting_app.price_percent.equals("")) setting_app.price_percent="0";
                               if(setting_app.insurance_percent.equals("")) setting_app.insurance_percent="0";



                            try {
                                PackageInfo pinfo =
                                        getPackageManager().getPackageInfo(getPackageName(), 0);
                                // Compares the full version code with the server's numbers; the
                                // cast keeps the value for codes within int range.
                                int versionNumber = (int)PackageInfoCompat.getLongVersionCode(pinfo);

                                // The ban is checked before the version strings are read, so a
                                // banned service wins over any update prompt and over a version
                                // string that does not parse.
                                if(setting_app.ban_service_flag.equals("1")){
                                    error=500;
                                    error_message=setting_app.ban_service_message;
                                    return false;
                                }

                                // If either version string does not parse, the catch below skips
                                // the update checks, and the run counts as success.
                                int force_update_version = Integer.valueOf(setting_app.android_force_update_version);
                                force_update_message=setting_app.force_update_message;

                                int update_version = Integer.valueOf(setting_app.android_update_version);
                                update_message=setting_app.update_message;



                                // A forced update beats an optional one. With force 42 and update
                                // 45, installed 40 gives code 7, 43 gives code 8, and 45 gives 0.
                                // Code 8 falls through to the same return true.
                                if(versionNumber < force_update_version){
                                    update_link=setting_app.android_link;
                                    error=7;
                                    return true;
                                }else if(versionNumber < update_version){
                                    update_link=setting_app.android_link;
                                    error=8;
                                }

                            } catch (Exception e) {

                            }


                            return true;
                        } else {
                            // The server answered but did not report success.
                            error = 2;
                            return false;
                        }
                    } catch (JSONException e) {
                        // Malformed JSON or a missing result key. The inner try blocks catch their
                        // own failures, so only these reach here.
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
        protected void onPostExecute(Boolean results) {
            findViewById(R.id.loading_cnt).setVisibility(View.GONE);
            // Saved before branching so onResume can show the same outcome again later.
            dialog_error = error;

            // Success sets the second gate. If the timer has not fired yet, the handler message
            // navigates when it does.
            if (error == 0) {
                loaded = true;
                if (waited && loaded) {
                    goto_next();
                }
            } else {
                // Every nonzero code goes through show_dialog. For a forced update, loaded is
                // never set, so the splash stays until the app is updated or closed.
                show_dialog();
            }

        }

    }


}
