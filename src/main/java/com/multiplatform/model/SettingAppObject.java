/*
 * Holds app-wide settings received as a JSON object and keeps a copy in shared preferences. The
 * JSON constructor copies each public string field by key name and then splits insurance_percent
 * into two integers. get_current_setting and set_current_setting read and write the whole object
 * as Gson JSON under the key current_setting of the init preferences file, the same file
 * UserObject uses for the user.
 */
package com.multiplatform.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SettingAppObject {
    public String ios_link="";
    public String android_link="";
    public String ios_force_update_version="";
    public String ios_update_version="";
    public String android_force_update_version="";
    public String android_update_version="";
    public String force_update_message="";
    public String update_message="";
    public String ban_service_message="";
    public String ban_service_flag="";
    public String firebase_token="";
    public String privacy="";
    public String about="";
    public String insurance_percent="";
    public String price_percent="";
    public String share_str="";
    public String service_insurance_str="";
    public String insurance_list_str="";
    public String add_insurance_str="";
    public String market_url="";
    /**
     * These are the defaults used when insurance_percent is absent or cannot be split. The string
     * copy cannot set these ints, since assigning text to an int field throws.
     */
    public int insurance_percent2 = 6;
    public int insurance_percent4 = 4;
    public SettingAppObject(){

    };
    public SettingAppObject(JSONObject j_obj) {
        Field[] fields=this.getClass().getFields();
        for(Field field:fields){
            try {
                String str_val = j_obj.getString(field.getName());
                str_val = str_val.toLowerCase().trim().equals("null") ? "" : str_val;
                this.getClass().getDeclaredField(field.getName()).set(this, str_val);
            } catch(Exception ee){}
        }

        // 6***4
        try {
            if (insurance_percent.contains("***")) {
                // Pattern.quote is needed because * is a regex quantifier; "6***4" splits into "6"
                // and "4". If only the first part parses, insurance_percent2 changes and
                // insurance_percent4 keeps its old value.
                String[] temp2=insurance_percent.split(Pattern.quote("***"));
                insurance_percent2=Integer.valueOf(temp2[0].trim());
                insurance_percent4=Integer.valueOf(temp2[1].trim());
            }
        } catch (Exception e) {
        }
    }

    public static SettingAppObject get_current_setting(Context my_context){
        SettingAppObject my_obj=new SettingAppObject();
        SharedPreferences init_preferences = my_context.getSharedPreferences("init", Context.MODE_PRIVATE);
        try {
            // An empty stored string makes Gson return null, and malformed JSON throws; both cases
            // fall back to a default object, so this never returns null.
            my_obj = new Gson().fromJson(init_preferences.getString("current_setting", ""), SettingAppObject.class);
            if(my_obj==null)
            {
                my_obj=new SettingAppObject();
            }
        } catch (Exception e) {
            my_obj=new SettingAppObject();
        }
        return my_obj;
    }
    public static void set_current_setting(Context my_context,SettingAppObject my_obj){
        SharedPreferences init_preferences = my_context.getSharedPreferences("init", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = init_preferences.edit();
        editor.putString("current_setting",new Gson().toJson(my_obj)).commit();
    }


}
