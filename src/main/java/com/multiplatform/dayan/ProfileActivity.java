/*
 * Shows the signed-in user's profile, lets them edit name, address, phone and city, and opens
 * their other screens. onCreate fills the form from the stored user and picks which controls to
 * show from the user's type, level and verification. The city button starts a picker whose result
 * comes back through activity_launcher_city and replaces selected_city. The update button checks
 * the form and starts asynctask_update, which posts the fields through postRequestMultipart. On
 * success the task stores the returned user and pushes an ad config built from that user to
 * AdManager.
 */
package com.multiplatform.dayan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.multiplatform.enums.UserLevel;
import com.multiplatform.enums.UserType;
import com.multiplatform.helper.Constant;
import com.multiplatform.helper.LoginChecker;
import com.multiplatform.helper.MultiplatformHelper;
import com.multiplatform.helper.NewAsyncTask;
import com.multiplatform.helper.Parser;
import com.multiplatform.helper.ShareHelper;
import com.multiplatform.helper.ads.AdManager;
import com.multiplatform.helper.ads.ConfigObject;
import com.multiplatform.model.CityObject;
import com.multiplatform.model.ProfileImageObject;
import com.multiplatform.model.RetailerObject;
import com.multiplatform.model.SettingAppObject;
import com.multiplatform.model.UserObject;
import com.multiplatform.model.WholesalerObject;

import java.lang.reflect.Type;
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

public class ProfileActivity extends BaseActivity
{
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    /**
     * Set to this activity in onCreate; the listeners, the callback and the task all read it, so
     * none of them may run before onCreate has assigned it.
     */
    Context ctx;
    /**
     * Base URL from Constant; postRequestMultipart appends the controller name to it, so
     * "update_profile" is posted to webservice + "update_profile".
     */
    String webservice="";
    EditText mobile_et,name_et,city_et,address_et,tel_et;
    /**
     * Starts as the stored user's city and is replaced only by the picker callback; the update
     * request sends its id as city_id.
     */
    CityObject selected_city=new CityObject();
    /**
     * Loaded from storage in onCreate and replaced by the server's copy after a successful update;
     * the form and the listeners read it at the moment they run.
     */
    UserObject current_user=new UserObject();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        ctx=this;
        sp=getSharedPreferences("init", MODE_PRIVATE);
        spe=sp.edit();

        current_user= UserObject.get_current_user(ctx);
        webservice= Constant.get_webservice();

        mobile_et=findViewById(R.id.mobile_et);
        name_et=findViewById(R.id.name_et);
        city_et=findViewById(R.id.city_et);
        address_et=findViewById(R.id.address_et);
        tel_et=findViewById(R.id.tel_et);

        // The field now refers to the user's own city object, so the picker and the request start
        // from the stored city.
        selected_city=current_user.city;

        // The mobile number is shown but cannot be edited, and postRequestMultipart never sends
        // it; it also serves as the invitation code below.
        mobile_et.setText(current_user.mobile);mobile_et.setEnabled(false);
        name_et.setText(current_user.full_name);
        city_et.setText(selected_city.title);
        tel_et.setText(current_user.tel);
        address_et.setText(current_user.address);

        // Stays empty for verified partners; for anyone else " - " plus the not-verified text is
        // appended to the level label.
        String complete_comment="";
        if(MultiplatformHelper.is_verified_partner(current_user))
        {
            findViewById(R.id.partner_cnt).setVisibility(View.VISIBLE);
            complete_comment="";
        }
        else
        {
            findViewById(R.id.partner_cnt).setVisibility(View.GONE);
            complete_comment=" - "+getString(R.string.not_verified);
        }

        // The level is compared with the enum string values; a level that matches neither retailer
        // nor wholesaler leaves the label blank.
        if(current_user.level.equals(UserLevel.retailer.getValueStr()))
            ((TextView)findViewById(R.id.level_tv)).setText(getString(R.string.retailer)+complete_comment);
        else if(current_user.level.equals(UserLevel.wholesaler.getValueStr()))
            ((TextView)findViewById(R.id.level_tv)).setText(getString(R.string.wholesaler)+complete_comment);
        else
            ((TextView)findViewById(R.id.level_tv)).setText("");

        ((TextView)findViewById(R.id.invite_tv)).setText(getString(R.string.your_invitation_code)+" "+current_user.mobile);

        // Only the exact user type counts as a plain user; every other type value is treated as a
        // partner and gets the level row and invite button instead of the orders button.
        if(current_user.type.equals(UserType.user.getValueStr()))
        {
            ((AppCompatCheckBox)findViewById(R.id.type_user)).setChecked(true);
            findViewById(R.id.level_cnt).setVisibility(View.GONE);
            findViewById(R.id.invite_btn).setVisibility(View.GONE);
            findViewById(R.id.order_btn).setVisibility(View.VISIBLE);
        }
        else
        {
            ((AppCompatCheckBox)findViewById(R.id.type_partner)).setChecked(true);
            findViewById(R.id.level_cnt).setVisibility(View.VISIBLE);
            findViewById(R.id.invite_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.order_btn).setVisibility(View.GONE);
        }

        findViewById(R.id.city_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(ctx, SelectCityActivity.class);
                Type type_items = new TypeToken<LinkedList<CityObject>>() {}.getType();
                LinkedList<CityObject> list = new LinkedList<>();
                // An empty title means no city is chosen, so the picker gets an empty list and
                // nothing is preselected.
                if(!selected_city.title.equals("")) list.add(selected_city);
                // The list is sent as JSON under "items" with the same LinkedList<CityObject> type
                // the callback uses to read the reply, and single_select asks the picker for one
                // city.
                intent.putExtra("items", new Gson().toJson(list, type_items));
                intent.putExtra("single_select", true);
                activity_launcher_city.launch(intent);
            }
        });

        findViewById(R.id.order_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent in = new Intent(ctx, OrderListActivity.class);
                startActivity(in);
            }
        });

        findViewById(R.id.invite_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Each "xxx" in the invite text becomes the user's mobile and each "yyy" the app
                // name; the market URL from the current settings is then added on a new line
                // before sharing.
                String contain_txt=getString(R.string.invite_message).replace("xxx",current_user.mobile).replace("yyy",getString(R.string.app_name));
                contain_txt+="\n"+SettingAppObject.get_current_setting(ctx).market_url;
                ShareHelper.share_text(ctx,contain_txt);
            }
        });

        findViewById(R.id.my_store_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Any level other than retailer, including an empty one, opens the wholesaler
                // screen; only the store id is set on the object sent as JSON under "data".
                if(current_user.level.equals(UserLevel.retailer.getValueStr()))
                {
                    RetailerObject object=new RetailerObject();
                    object.id=current_user.store_id;
                    Intent in = new Intent(ctx, RetailerActivity.class);
                    in.putExtra("data", new Gson().toJson(object));
                    startActivity(in);
                }
                else
                {
                    WholesalerObject object=new WholesalerObject();
                    object.id=current_user.store_id;
                    Intent in = new Intent(ctx, WholesalerActivity.class);
                    in.putExtra("data", new Gson().toJson(object));
                    startActivity(in);
                }
            }
        });

        findViewById(R.id.my_product_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent in = new Intent(ctx, MyProductListActivity.class);
                startActivity(in);
            }
        });

        findViewById(R.id.add_product_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent in = new Intent(ctx, AddProductActivity.class);
                startActivity(in);
            }
        });

        findViewById(R.id.logout_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                show_logout_dialog();
            }
        });

        findViewById(R.id.update_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Name and city are checked after trimming, so input made only of spaces is
                // rejected; the text actually sent is not trimmed.
                if(name_et.getText().toString().trim().length()==0)
                {
                    show_msg(ctx.getString(R.string.error_name),"red");
                    return;
                }
                // The city text is only set from the picker, so this fails when no city was chosen
                // or the picker came back with an empty list.
                if(city_et.getText().toString().trim().length()==0)
                {
                    show_msg(ctx.getString(R.string.error_city),"red");
                    return;
                }
                new asynctask_update().execute();
            }
        });
    }
    /**
     * Registered as a field initializer, so the launcher exists before the activity starts, as the
     * Activity Result API requires.
     */
    ActivityResultLauncher<Intent> activity_launcher_city=registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result)
                {
                    // A cancel or any other result code leaves the current city as it was.
                    if(result.getResultCode()==RESULT_OK)
                    {
                        Intent data=result.getData();
                        Type type_items = new TypeToken<LinkedList<CityObject>>() {}.getType();
                        String items_str = data.getStringExtra("items");
                        LinkedList<CityObject> items = new Gson().fromJson(items_str, type_items);
                        // The first item is taken; an empty list clears both the city and its text
                        // field, so the next update is blocked by the city check.
                        if(items.size()>0)
                        {
                            selected_city=items.get(0);
                            city_et.setText(selected_city.title);
                        }
                        else
                        {
                            selected_city=new CityObject();
                            city_et.setText("");
                        }
                    }
                }
            });

    /**
     * Builds a multipart form with one encrypted "param" field and optional image parts, posts it
     * synchronously and returns the body text, or null on any exception. It blocks, so it must run
     * off the main thread, as it does from doInBackground.
     */
    public String postRequestMultipart(String controller_name, LinkedList<ProfileImageObject> images)
    {
        MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder();
        requestBodyBuilder.setType(MultipartBody.FORM);

        JSONObject json_param = new JSONObject();
        try {
            json_param.put("user_id",current_user.id);
            json_param.put("full_name",name_et.getText().toString());
            json_param.put("address",address_et.getText().toString());
            json_param.put("tel",tel_et.getText().toString());
            json_param.put("city_id",selected_city.id);
            // delete_image comes from the first image only; with the empty list doInBackground
            // passes, neither this key nor any file part is added.
            if(images.size()>0)
                json_param.put("delete_image",images.get(0).delete_flag);
        }catch (Exception ex){}
        // All text fields travel as one JSON string passed through
        // MultiplatformHelper.encrypt_string, not as separate form fields.
        requestBodyBuilder.addFormDataPart("param", MultiplatformHelper.encrypt_string(json_param.toString()));

        for(int i=0;i<images.size();i++)
        {
            MediaType MEDIA_TYPE = MediaType.parse("image/*");
            // Only file-backed images become parts, and the name uses the list position, so for a
            // list of [non-file, file] the single part is named "image2.jpg".
            if(images.get(i).is_file)
                requestBodyBuilder.addFormDataPart("image" , "image" +(i+1)+".jpg", RequestBody.create(MEDIA_TYPE , images.get(i).image_file));
        }

        RequestBody postBodyImage = requestBodyBuilder.build();
        try {
            // Connect, write and read each allow 55 seconds, so a silent server can hold the
            // background thread for up to 55 seconds per phase.
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(55, TimeUnit.SECONDS)
                    .writeTimeout(55, TimeUnit.SECONDS)
                    .readTimeout(55, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url(webservice + controller_name)
                    .post(postBodyImage)
                    .build();
            Response response = client.newCall(request).execute();
            // execute() blocks until the response arrives; the whole body is read as a string
            // whatever the HTTP status, and any exception falls through to return null.
            return response.body().string();
        }
        catch (Exception e)
        {
            return null;
        }
    }
    /**
     * doInBackground records an outcome in error, and onPostExecute branches on that field, not on
     * the returned Boolean, to choose the message.
     */
    @SuppressLint("StaticFieldLeak")
    public class asynctask_update extends NewAsyncTask <Boolean, Boolean, Boolean>
    {
        //0 : OK
        //1 : connection broken
        //2 : result=false
        //3 : JsonException
        int error=0;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Wrapped in try so a missing loading view does not stop the request.
            try{findViewById(R.id.update_loading).setVisibility(View.VISIBLE);}catch(Exception ex){}
        }

        @Override
        protected Boolean doInBackground(Boolean... params)
        {
            LinkedList<ProfileImageObject> images=new LinkedList<>();
            String results = postRequestMultipart("update_profile",images);

            // null from postRequestMultipart means the request threw, which is reported as a
            // broken connection.
            if(results == null)
            {
                error=1;
                return false;
            }
            // A null or blank result from Parser.get_json is also reported as a connection error,
            // not as a parse error.
            results = Parser.get_json(results);
            if(results == null ||results.trim().equals(""))
            {
                error=1;
                return false;
            }
            try
            {
                JSONObject json = new JSONObject(results);
                // Success needs a "result" value that reads "true" after trimming; a missing
                // "result" or "user" key throws JSONException and gives error 3.
                if(json.getString("result").trim().equals("true"))
                {
                    current_user = new UserObject(json.getJSONObject("user"));
                    // The user from the response replaces the stored one, so later calls to
                    // UserObject.get_current_user see the updated profile.
                    UserObject.set_current_user(ctx,current_user);
                    error=0;
                    return true;
                }
                else
                {
                    error=2;
                    return false;
                }
            }
            catch (JSONException e)
            {
                error=3;
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {
            // Runs on the main thread after doInBackground; codes 2 and 3 show the same
            // program-error message.
            findViewById(R.id.update_loading).setVisibility(View.GONE);
            if(error==1)
                show_msg(ctx.getString(R.string.connection_error),"red");
            else if(error==3)
                show_msg(ctx.getString(R.string.programm_error),"red");
            else if(error==2)
                show_msg(ctx.getString(R.string.programm_error),"red");
            else if(error==0)
            {
                show_msg(ctx.getString(R.string.update_successful),"green");
                try
                {
                    // The ad setup is wrapped in try, so a failure there is ignored and the
                    // success message already shown stays.
                    AdManager ad_manager=new AdManager(ctx);
                    ad_manager.set_app_id("");
                    ConfigObject config=new ConfigObject();
                    // Uses the city id from the server's user object, not the selected_city id
                    // that was sent.
                    config.city_id=current_user.city_id;
                    // The audience value depends on verification first and level second: a
                    // verified wholesaler gives "1", any other verified partner "2", and an
                    // unverified user "3".
                    if(MultiplatformHelper.is_verified_partner(current_user))
                    {
                        if(current_user.level.equals(UserLevel.wholesaler.getValueStr()))
                            config.advertise_user="1";//wholesaler
                        else
                            config.advertise_user="2";//retailer
                    }
                    else
                        config.advertise_user="3";//not a verified partner
                    ad_manager.setconfig(config);
                }catch(Exception e){}
            }
        }
    }
    public void show_toast(String message, String back_color_str)
    {
        MultiplatformHelper.show_toast(message,back_color_str,ctx);
    }
    public void show_msg(String txt, String back_color_str)
    {
        // Messages are attached to the main_container view; callers pass a colour name such as
        // "red" or "green".
        MultiplatformHelper.show_msg(txt,back_color_str,ctx,findViewById(R.id.main_container));
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar's up arrow acts as Back; the superclass result is still returned.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    public void show_logout_dialog()
    {
        // One listener serves both buttons and tells them apart by the which argument.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // Yes hands logout to LoginChecker; this method does nothing else after
                        // that.
                        LoginChecker loginChecker =new LoginChecker(ctx);
                        loginChecker.logout();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setMessage(getString(R.string.exit_account)).setPositiveButton(getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener);
        Dialog dialog=builder.create();
        // The no-title feature is requested before show(), since window features must be set
        // before the dialog's content is created.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
        // Buttons exist only after show(), so colours are set here; no neutral button is defined,
        // and the catch covers a missing button so the dialog stays usable.
        try {
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(ctx, R.color.btn_simple_dialog));
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(ctx, R.color.btn_simple_dialog));
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(ctx, R.color.btn_simple_dialog));
        } catch (Exception ex) {
        }
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
