package com.multiplatform.helper.ads;

import java.lang.reflect.Field;

import org.json.JSONObject;

/**
 * Fields left empty mean "no filter" in is_show and are sent empty with each request.
 */
public class ConfigObject
{
    public String city_id = "";
    public String device = "";
    public String advertise_user = "";


    public ConfigObject(){}

    // Fills each public field from the JSON value of the same name; "null" becomes empty
    public ConfigObject(JSONObject json)
    {
        for(Field field : getClass().getFields())
        {
            try
            {
                // A missing key throws and leaves the empty default; unlike AdvertiseObject, "0"
                // is kept.
                String map_value = json.getString(field.getName());
                if(map_value.toLowerCase().trim().equals("null"))
                    map_value = "";

                getClass().getDeclaredField(field.getName()).set(this,map_value);

            }
            catch (Exception e){}
        }
    }
}
