/*
 * Holds one region parsed from a JSON object: string fields are copied by key name, and a nested
 * city object, if present, is parsed into city.
 */
package com.multiplatform.model;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class RegionObject {
    public String id="";
    public String user_id="";
    public String title="";
    public String content="";
    public String state="";
    public String city_id="";
    /**
     * Starts as an empty city; when the region is built inside CityObject, this is overwritten
     * with that parent city.
     */
    public CityObject city=new CityObject();
    public boolean is_selected=false;
    public boolean show_title=false;
    public RegionObject(){

    };
    public RegionObject(JSONObject j_obj) {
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

}
