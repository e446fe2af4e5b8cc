/*
 * Fetches one advertisement from a web service, caches it in the "init" SharedPreferences under a
 * key prefixed with the app id, and later shows it in a DialogHelper dialog chosen by its type.
 * load_ads posts a request through postRequest and stores the returned ad; show_ads reads the
 * stored copy back, filters it with is_show against the saved ConfigObject and the current user,
 * appends its id to the showed-ads list, then reports the view and any click through further
 * posts. The config, app id and showed-ads list persist across instances, and the cache key uses
 * whatever app id is set at the moment of saving or reading.
 */
package com.multiplatform.helper.ads;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.multiplatform.helper.Constant;
import com.multiplatform.helper.MultiplatformHelper;
import com.multiplatform.helper.NewAsyncTask;
import com.multiplatform.helper.Parser;
import com.multiplatform.model.UserObject;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdManager
{

    Context ctx;
    SharedPreferences sp;
    SharedPreferences.Editor spe;

    /**
     * Filter values sent with every request and checked by is_show; replaced in the constructor by
     * the saved copy when one exists.
     */
    ConfigObject config = new ConfigObject();

    int current_order = 1;

    AdLoadListener listener;
    /**
     * May be null after the constructor or show_ads when nothing is cached for the current app id.
     */
    AdvertiseObject current_ads = new AdvertiseObject();
    /**
     * Prefix for the cached-ad preference key, so each app id keeps its own cached ad; empty until
     * set_app_id runs or a saved value is loaded.
     */
    String mpad_app_id = "";

    public AdManager(Context context)
    {
        ctx = context;
        sp = context.getSharedPreferences("init", Context.MODE_PRIVATE);
        spe = sp.edit();

        try{
            ConfigObject saved_config = new Gson().fromJson(sp.getString("admanager_config",""),ConfigObject.class);
            // Gson yields null for an empty string; keep the default config then
            if(saved_config != null)
                config = saved_config;
        }catch (Exception e){}

        current_order = sp.getInt("current_order",1);

        mpad_app_id = sp.getString("mpad_app_id","");

        try{
            // Must come after mpad_app_id is read, because the cached ad's key is built from it.
            current_ads = new Gson().fromJson(sp.getString(mpad_app_id + "current_ads",""),AdvertiseObject.class);
        }catch (Exception e){}
    }

    public void set_app_id(String id){
        this.mpad_app_id = id;
        // commit writes synchronously, so the id is persisted before this returns.
        spe.putString("mpad_app_id",id).commit();
    }

    public void setlistener(AdLoadListener listener){
        this.listener = listener;
    }
    public void setconfig(ConfigObject config){
        this.config = config;
        // apply persists in the background, but the in-memory config used by is_show and
        // postRequest changes at once.
        spe.putString("admanager_config",new Gson().toJson(this.config)).apply();
    }

    public void load_ads(String page){
        // Returns at once; the listener's onloaded fires only after an ad has been fetched and
        // cached.
        new asynctask_get_ads(page).execute();
    }

    public JSONArray get_showed_ads(){

        JSONArray jarray = new JSONArray();

        try{
            // Stored as JSON array text; a missing or unparsable value yields an empty array. It
            // grows by one entry per shown ad, duplicates included.
            jarray = new JSONArray(sp.getString("showed_ads","[]"));
        }catch (Exception e){}

        return jarray;

    }

    public void show_ads(){
        try{
            // Re-reads the cache instead of using the field, so the ad stored by the latest
            // completed load_ads is the one shown.
            current_ads = new Gson().fromJson(sp.getString(mpad_app_id + "current_ads",""),AdvertiseObject.class);
        }catch (Exception e){}

        // nothing stored yet for this app id
        if(current_ads == null)
            return;

        if(is_show(current_ads)){
            JSONArray jarray = get_showed_ads();

            // The id is recorded before the type is checked, so an ad whose type matches no branch
            // below (horizontal_banner, "1") is counted as shown although no dialog appears.
            jarray.put(current_ads.id);

            // This list is sent with every later request through postRequest.
            spe.putString("showed_ads",jarray.toString()).apply();

            final DialogHelper dialog_helper = new DialogHelper(ctx,current_ads);
            dialog_helper.set_listener(new DialogHelper.DialogAdsListener() {
                @Override
                public void ondismiss()
                {
                }

                @Override
                public void onclose_clicked()
                {
                }

                @Override
                public void ontime_end()
                {
                }

                @Override
                public void onclick()
                {
                    // Opens the ad's link first, then reports the click to the server.
                    dialog_helper.open_page_or_url(dialog_helper.advertise.link);
                    new asynctask_set_click(dialog_helper.advertise.id).execute();
                }

            });

            // type holds the enum code as text, e.g. "4" for fullscreen or "5" for video; every
            // branch that shows a dialog also reports one view.
            if(current_ads.type.equals(AdvertiseType.fullscreen.getValueStr())){
                dialog_helper.show_fullscreen_dialog();
                new asynctask_set_view(dialog_helper.advertise.id).execute();
            }
            else if(current_ads.type.equals(AdvertiseType.popup_icon.getValueStr())){
                dialog_helper.show_popup_with_icon_dialog();
                new asynctask_set_view(dialog_helper.advertise.id).execute();
            }
            else if(current_ads.type.equals(AdvertiseType.video.getValueStr())){
                dialog_helper.show_video_dialog();
                new asynctask_set_view(dialog_helper.advertise.id).execute();
            }
            else if(current_ads.type.equals(AdvertiseType.popup_image.getValueStr())){
                dialog_helper.show_dialog();
                new asynctask_set_view(dialog_helper.advertise.id).execute();
            }

        }
    }

    /**
     * Each of the first three filters passes when either the config or the ad value is blank, and
     * otherwise needs exact equality. Example: config.city_id "12" with ad.city_id "" passes, with
     * "7" fails. The blank test trims but the equality does not, so " 12" against "12" fails.
     */
    private boolean is_show(AdvertiseObject ad){
        if(!config.device.trim().equals("") && !ad.device.trim().equals("") && !ad.device.equals(config.device))
            return false;
        if(!config.city_id.trim().equals("") && !ad.city_id.trim().equals("") && !ad.city_id.equals(config.city_id))
            return false;
        if(!config.advertise_user.trim().equals("") && !ad.advertise_user.trim().equals("") && !ad.advertise_user.equals(config.advertise_user))
            return false;
        // An ad with a tester id is shown only to the user with that id; here the user side has no
        // blank exemption.
        if(!ad.tester_id.equals("") && !ad.tester_id.equals(UserObject.get_current_user(ctx).id))
            return false;

        return true;
    }

    /**
     * error codes: 0 success, 1 no or empty response, 2 server result not "true" or no usable ad,
     * 3 malformed JSON. Only 0 notifies the listener.
     */
    private class asynctask_get_ads extends NewAsyncTask<Boolean,Boolean,Boolean>
    {
        int error = 0;

        String page = "";

        public asynctask_get_ads(String page){
            super();

            this.page = page;
        }

        @Override
        protected Boolean doInBackground(Boolean... booleans)
        {
            String str = postRequest("get_advertise2",page,"");
            if(str != null)
            {
                str = Parser.get_json(str);
                if(str != null && !str.trim().equals(""))
                {
                    JSONObject json = null;
                    try
                    {
                        json = new JSONObject(str);
                        if(json.getString("result").trim().equals("true"))
                        {
                            try{
                                // A missing or non-object "advertise" throws inside this try and
                                // falls to error 2; an ad with an empty id, including an id of "0"
                                // cleared by AdvertiseObject, is not cached either.
                                AdvertiseObject ad = new AdvertiseObject(json.getJSONObject("advertise"));
                                if(!ad.id.equals(""))
                                {
                                    current_ads = ad;
                                    // commit, so the cache is written before onPostExecute
                                    // notifies the listener and a following show_ads reads it.
                                    spe.putString(mpad_app_id + "current_ads",new Gson().toJson(current_ads)).commit();

                                    return true;
                                }
                            }
                            catch (Exception e){}

                            error = 2;
                            // Returns true, yet error 2 still keeps onloaded from firing.
                            return true;
                        }
                        else
                            error = 2;
                    }
                    catch (JSONException e) {error = 3;}
                }
                else
                    error = 1;
            }
            else
                error = 1;

            return false;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Failures end silently; callers learn nothing unless a new ad was cached.
            if(error == 0 && listener != null){
                listener.onloaded();
            }
        }
    }

    private class asynctask_set_click extends NewAsyncTask<Boolean,Boolean,Boolean>
    {
        int error = 0;

        String ads_id = "";

        public asynctask_set_click(String ads_id){
            super();

            this.ads_id = ads_id;
        }

        @Override
        protected Boolean doInBackground(Boolean... booleans)
        {
            // Sends only the ad id with an empty page; the outcome is kept in error but never
            // acted on, since onPostExecute does nothing.
            String str = postRequest("set_click2","",ads_id);
            if(str != null)
            {
                str = Parser.get_json(str);
                if(str != null && !str.trim().equals(""))
                {
                    JSONObject json = null;
                    try
                    {
                        json = new JSONObject(str);
                        if(json.getString("result").trim().equals("true"))
                        {
                            return true;
                        }
                        else
                            error = 2;
                    }
                    catch (JSONException e) {error = 3;}
                }
                else
                    error = 1;
            }
            else
                error = 1;

            return false;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
        }
    }

    private class asynctask_set_view extends NewAsyncTask<Boolean,Boolean,Boolean>
    {
        int error = 0;

        String ads_id = "";

        public asynctask_set_view(String ads_id){
            super();

            this.ads_id = ads_id;
        }

        @Override
        protected Boolean doInBackground(Boolean... booleans)
        {
            // Same request shape as the click report, against the view endpoint.
            String str = postRequest("set_view2","",ads_id);
            if(str != null)
            {
                str = Parser.get_json(str);
                if(str != null && !str.trim().equals(""))
                {
                    JSONObject json = null;
                    try
                    {
                        json = new JSONObject(str);
                        if(json.getString("result").trim().equals("true"))
                        {
                            return true;
                        }
                        else
                            error = 2;
                    }
                    catch (JSONException e) {error = 3;}
                }
                else
                    error = 1;
            }
            else
                error = 1;

            return false;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
        }
    }

    // All parameters go encrypted in a single "param" form field
    private String postRequest(String method,String page,String ads_id)
    {
        // Stays null when the call or reading the body throws, which callers treat as error 1.
        String result = null;

        FormBody.Builder builder = new FormBody.Builder();
        JSONObject opts = new JSONObject();

        try
        {
            // A failed put is swallowed, and the request still goes out with whatever keys were
            // added.
            opts.put("advertise_user",config.advertise_user);
            opts.put("city_id",config.city_id);
            opts.put("advertise_page",page);
            opts.put("advertise_id",ads_id);
            opts.put("showed_ads",get_showed_ads().toString());
        }
        catch (Exception e){}

        builder.add("param", MultiplatformHelper.encrypt_string(opts.toString()));

        RequestBody formBody = builder.build();

        // A new client is built for every request.
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(Constant.get_webservice() + method)
                .post(formBody)
                .build();

        Response response = null;
        try
        {
            response = client.newCall(request).execute();
            // execute is synchronous and blocks the calling thread until the whole body is read.
            result = response.body().string();

        }
        catch (Exception e) {}

        return result;
    }

    /**
     * Fired by asynctask_get_ads once a fetched ad has been cached.
     */
    public interface AdLoadListener{
        void onloaded();
    }

}
