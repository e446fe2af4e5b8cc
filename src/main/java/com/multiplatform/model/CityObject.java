/*
 * Holds one city and its regions, parsed from a JSON object: public string fields are copied by
 * matching key names, then each entry of the regions array becomes a RegionObject linked back to
 * this city.
 */
package com.multiplatform.model;

import java.lang.reflect.Field;
import java.util.LinkedList;

import org.json.JSONObject;

public class CityObject {
    public String id="";
    public String user_id="";
    public String title="";
    public String content="";
    public String state="";
    public LinkedList<RegionObject> regions =new LinkedList<>();
    public boolean is_selected=false;

    public CityObject(){

    };
    public CityObject(JSONObject j_obj) {
        Field[] fields=this.getClass().getFields();
        for(Field field:fields){
            try {
                String str_val = j_obj.getString(field.getName());
                str_val = str_val.toLowerCase().trim().equals("null") ? "" : str_val;
                this.getClass().getDeclaredField(field.getName()).set(this, str_val);
            } catch(Exception ee){}
        }
        try{
            // A missing regions array leaves the list empty; a bad element is skipped while later
            // ones are still read.
            for(int i=0;i<j_obj.getJSONArray("regions").length();i++){
                try {
                    RegionObject region=new RegionObject(j_obj.getJSONArray("regions").getJSONObject(i));
                    // This replaces any city the region parsed itself, so the city and its regions
                    // point at each other.
                    region.city=this;
                    regions.add(region);
                }catch (Exception ee){

                }

            }
        }catch(Exception ee){

        }


    }

}
