/*
 * Holds a user parsed from a JSON object and stores the current user in shared preferences. The
 * JSON constructor copies each public string field by key name and parses a nested city.
 * get_current_user and set_current_user convert the whole object, city included, to and from Gson
 * JSON under the key user of the init preferences file.
 */
package com.multiplatform.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class UserObject {
    public String id="";
    public String name="";
    public String email="";
    public String mobile="";
    public String full_name="";
    public String is_verified="";
    public String state="";
    public String image="";
    public String birthday="";
    public String token="";
    public String address="";
    public String city_id="";
    public String store_id="";
    public String type="";
    public String level="";
    public String tel="";
    public String story_flag="";
    public CityObject city=new CityObject();


    public UserObject(){

    };
    public UserObject(JSONObject j_obj) {
        Field[] fields=this.getClass().getFields();
        for(Field field:fields){
            try {
                String str_val = j_obj.getString(field.getName());
                str_val = str_val.toLowerCase().trim().equals("null") ? "" : str_val;
                this.getClass().getDeclaredField(field.getName()).set(this, str_val);
            } catch(Exception ee){}
        }
        try{
            city=new CityObject(j_obj.getJSONObject("city"));
        }catch (Exception ee){

        }
    }
    public static UserObject get_current_user(Context my_context){
        UserObject my_obj=new UserObject();
        SharedPreferences init_preferences = my_context.getSharedPreferences("init", Context.MODE_PRIVATE);
        try {
            // When nothing is stored, the empty string makes Gson return null; that case and any
            // parse error give an empty UserObject, so callers never get null.
            my_obj = new Gson().fromJson(init_preferences.getString("user", ""), UserObject.class);
            if(my_obj==null)
            {
                my_obj=new UserObject();
            }
        } catch (Exception e) {
            my_obj=new UserObject();
        }
        return my_obj;
    }
    public static void set_current_user(Context my_context,UserObject my_obj){
        SharedPreferences init_preferences = my_context.getSharedPreferences("init", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = init_preferences.edit();
        // commit saves synchronously before returning, so a following get_current_user reads the
        // new value.
        editor.putString("user",new Gson().toJson(my_obj)).commit();
    }


}
