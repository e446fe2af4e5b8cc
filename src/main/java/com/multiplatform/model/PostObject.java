/*
 * Holds one post and fills it from a JSON object by copying, for each public string field, the key
 * of the same name; missing keys stay empty and a text of null in any case becomes empty.
 */
package com.multiplatform.model;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class PostObject {
    public String id="";
    public String user_id="";
    public String state="";
    public String type="";
    public String title="";
    public String content="";
    public String image_1="";

    public PostObject(){

    };
    public PostObject(JSONObject j_obj) {
        Field[] fields=this.getClass().getFields();
        for(Field field:fields){
            try {
                String str_val = j_obj.getString(field.getName());
                str_val = str_val.toLowerCase().trim().equals("null") ? "" : str_val;
                this.getClass().getDeclaredField(field.getName()).set(this, str_val);
            } catch(Exception ee){}
        }
    }
}
