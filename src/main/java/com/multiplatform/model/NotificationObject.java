/*
 * Holds one notification parsed from a JSON object by copying each public string field from the
 * key of the same name, then normalising tester_id.
 */
package com.multiplatform.model;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class NotificationObject {
    public String id="";
    public String title="";
    public String content="";
    public String image="";
    public String state="";
    public String type="";
    public String video="";
    public String send_date="";
    public String device="";
    public String insurance="";
    public String level="";
    public String city_id="";
    public String tester_id="";

    public NotificationObject(){

    };
    public NotificationObject(JSONObject j_obj) {
        Field[] fields=this.getClass().getFields();
        for(Field field:fields){
            try {
                String str_val = j_obj.getString(field.getName());
                str_val = str_val.toLowerCase().trim().equals("null") ? "" : str_val;
                this.getClass().getDeclaredField(field.getName()).set(this, str_val);
            } catch(Exception ee){}
        }

        tester_id = tester_id.equals("null") ? "" : tester_id;
        // A tester_id of "0" is treated as no tester, so callers can test for empty; "0" becomes
        // "" while "12" stays.
        tester_id = tester_id.equals("0") ? "" : tester_id;

    }
}
