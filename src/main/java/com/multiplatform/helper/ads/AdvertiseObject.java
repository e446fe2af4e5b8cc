/*
 * Holds one advertisement as flat string fields, each defaulting to empty so AdManager can call
 * equals and trim on them without null checks. The JSON constructor fills them by reflection, and
 * the no-argument constructor lets Gson rebuild the cached ad.
 */
package com.multiplatform.helper.ads;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class AdvertiseObject
{
    public String id = "";
    public String user_id = "";
    public String state = "";
    public String type = "";
    public String title = "";
    public String content = "";
    public String image_square_1 = "";
    public String image_square_2 = "";
    public String image_fullscreen = "";
    public String link = "";
    public String video = "";
    public String image_icon = "";
    public String ads_icon = "";
    public String custom_title_1 = "";
    public String custom_link_1 = "";
    public String custom_image_1 = "";
    public String custom_title_2 = "";
    public String custom_link_2 = "";
    public String custom_image_2 = "";
    public String custom_title_3 = "";
    public String custom_link_3 = "";
    public String custom_image_3 = "";
    public String custom_title_4 = "";
    public String custom_link_4 = "";
    public String custom_image_4 = "";
    public String second_show = "";
    public String click_count = "";
    public String view_count = "";
    public String city_id = "";
    public String advertise_page = "";
    public String advertise_user = "";
    public String tester_id = "";
    public String device = "";

    public AdvertiseObject(){}

    // Fills each public field from the JSON value of the same name; "null" and "0" become empty
    public AdvertiseObject(JSONObject json)
    {
        // A key missing from the JSON throws and is caught, leaving that field empty. Example:
        // {"id":"0","type":"4"} gives id "" and type "4". The test uses the trimmed value, but the
        // stored value is kept untrimmed.
        for(Field field : getClass().getFields())
        {
            try
            {
                String map_value = json.getString(field.getName());
                if(map_value.trim().toLowerCase().trim().equals("null"))
                    map_value = "";

                if(map_value.trim().toLowerCase().trim().equals("0"))
                    map_value = "";

                getClass().getDeclaredField(field.getName()).set(this,map_value);

            }
            catch (Exception e){}
        }

        if(tester_id.equals("null") || tester_id.equals("0"))
            tester_id = "";

    }
}
