/*
 * Holds one story parsed from a JSON object: string fields come from keys of the same name, and
 * the nested user object becomes a UserObject.
 */
package com.multiplatform.model;

import com.qintong.library.InsLoadingView;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class StoryObject {
    public String id="";
    public String user_id="";
    public String state="";
    public String title="";
    public String content="";
    public String image_1="";
    public String special_flag="";
    public UserObject user=new UserObject();
    /**
     * Display state for the loading view. It starts as UNCLICKED and is not set from JSON, since
     * the string copy cannot assign text to it.
     */
    public InsLoadingView.Status status =InsLoadingView.Status.UNCLICKED;


    public StoryObject(){

    };
    public StoryObject(JSONObject j_obj) {
        Field[] fields=this.getClass().getFields();
        for(Field field:fields){
            try {
                String str_val = j_obj.getString(field.getName());
                str_val = str_val.toLowerCase().trim().equals("null") ? "" : str_val;
                this.getClass().getDeclaredField(field.getName()).set(this, str_val);
            } catch(Exception ee){}
        }

        try {
            user = new UserObject(j_obj.getJSONObject("user"));
        }
        catch (Exception e)
        {}
    }
}
