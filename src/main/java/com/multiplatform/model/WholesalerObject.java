/*
 * Holds one wholesaler store parsed from a JSON object, with the same fields as RetailerObject
 * plus brand_partner. Public string fields are copied from keys of the same name, then city, user
 * and region are parsed from nested objects. Each is in its own try block, so a missing part
 * leaves only that field at its empty default.
 */
package com.multiplatform.model;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class WholesalerObject {
    public String id="";
    public String user_id="";
    public String city_id="";
    public String state="";
    public String title="";
    public String content="";
    public String image_1="";
    public String image_2="";
    public String image_3="";
    public String type_work="";
    public String business_license="";
    public String brand_partner="";
    public String brand_work="";
    public String online_sale="";
    public String service_replace="";
    public String service_balance="";
    public String insurance="";
    public String address="";
    public String phone="";
    public String working_hours="";
    public String region_id="";
    public String ring="";
    public String latitude="";
    public String longitude="";
    public UserObject user=new UserObject();
    public CityObject city=new CityObject();
    /**
     * All three start as empty instances, so they are not null after construction even when the
     * JSON lacks them.
     */
    public RegionObject region=new RegionObject();
    public WholesalerObject(){

    };
    public WholesalerObject(JSONObject j_obj) {
        Field[] fields=this.getClass().getFields();
        for(Field field:fields){
            try {
                String str_val = j_obj.getString(field.getName());
                str_val = str_val.toLowerCase().trim().equals("null") ? "" : str_val;
                // The lowercased, trimmed form is only used for the null test; the stored value
                // keeps its original spacing.
                this.getClass().getDeclaredField(field.getName()).set(this, str_val);
            } catch(Exception ee){}
        }
        try{
            city=new CityObject(j_obj.getJSONObject("city"));
        }catch (Exception ee){

        }
        try{
            user=new UserObject(j_obj.getJSONObject("user"));
        }catch (Exception ee){

        }
        try{
            region=new RegionObject(j_obj.getJSONObject("region"));
        }catch (Exception ee){

        }

    }

}
