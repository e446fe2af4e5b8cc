/*
 * Holds one insurance request parsed from a JSON object: each public string field takes the key of
 * the same name, with a text of null turned into empty, and the created_at timestamp is then
 * reshaped for display.
 */
package com.multiplatform.model;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class InsuranceObject {
    public String id="";
    public String user_id="";
    public String store_id="";
    public String state="";
    public String full_name="";
    public String mobile="";
    public String brand="";
    public String pattern_name="";
    public String size="";
    public String date_tire="";
    public String number_of_tire="";
    public String car_number="";
    public String price="";
    public String heist_insurance="";
    public String image_1="";
    public String image_2="";
    public String image_3="";
    public String image_4="";
    public String created_at="";

    public InsuranceObject(){

    }
    public InsuranceObject(JSONObject j_obj) {
        Field[] fields=this.getClass().getFields();
        for(Field field:fields){
            try {
                String str_val = j_obj.getString(field.getName());
                str_val = str_val.toLowerCase().trim().equals("null") ? "" : str_val;
                this.getClass().getDeclaredField(field.getName()).set(this, str_val);
            } catch(Exception ee){}
        }
        try{
            // Every capital T becomes a space and a trailing .000000Z is cut, so
            // 'YYYY-MM-DDThh:mm:ss.000000Z' becomes 'YYYY-MM-DD hh:mm:ss'; other formats are only
            // partly changed.
            created_at=created_at.replace("T"," ");
            created_at=created_at.replace(".000000Z","");
        }catch (Exception ee){

        }
    }
}
