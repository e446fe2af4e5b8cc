/*
 * Holds one brand record and fills it from a JSON object by copying, for each public field, the
 * key of the same name as text; missing keys and non-string fields keep their defaults.
 */
package com.multiplatform.model;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class BrandObject {
    public String id="";
    public String user_id="";
    public String state="";
    public String title="";
    public String content="";
    public String image_1="";
    public boolean is_selected=false;

    public BrandObject(){

    };
    public BrandObject(JSONObject j_obj) {
        Field[] fields=this.getClass().getFields();
        for(Field field:fields){
            try {
                String str_val = j_obj.getString(field.getName());
                // Text such as " NULL " becomes empty; any other text is stored untrimmed.
                str_val = str_val.toLowerCase().trim().equals("null") ? "" : str_val;
                this.getClass().getDeclaredField(field.getName()).set(this, str_val);
            } catch(Exception ee){}
        }
    }
}
