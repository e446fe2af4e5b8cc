/*
 * Holds one product listing parsed from a JSON object. Public string fields are copied from keys
 * of the same name, then the nested city and user objects are parsed with their own classes, and
 * updated_at is reshaped for display. Each nested parse is wrapped on its own, so a missing or
 * malformed part leaves only that field at its default.
 */
package com.multiplatform.model;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class ProductObject {
    public String id="";
    public String user_id="";
    public String city_id="";
    public String wholesaler_id="";
    public String retailer_id="";
    public String store_id="";
    public String state="";
    public String title="";
    public String content="";
    public String image_1="";
    public String image_2="";
    public String image_3="";
    public String image_4="";
    public String size="";
    public String brand="";
    public String pattern_type="";
    public String pattern_name="";
    public String country="";
    public String type_of_use="";
    public String suitable_for="";
    public String price="";
    public String number_of_product="";
    public String show_on_site="";
    public String always_show="";
    public String year="";
    public String speed_limit="";
    public String weight_limit="";
    public String wear_factor="";
    public String friction="";
    public String temperature_factor="";
    public String sevenday_warranty="";
    public String fast_shipping="";
    public String free_shipping="";
    public String original_warranty="";
    public String online_sale="";
    public String updated_at="";
    /**
     * The string copy skips these object fields and the two booleans, because setting text into
     * them throws. The constructor fills only city and user, so store_wholesaler and
     * store_retailer keep their empty defaults.
     */
    public UserObject user=new UserObject();
    public CityObject city=new CityObject();
    public WholesalerObject store_wholesaler=new WholesalerObject();
    public RetailerObject store_retailer=new RetailerObject();

    public boolean is_selected=false;
    public boolean is_loading=false;

    public ProductObject(){

    };
    public ProductObject(JSONObject j_obj) {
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

        try{
            user=new UserObject(j_obj.getJSONObject("user"));
        }catch (Exception ee){

        }

        try{
            // Same reshaping as for other timestamps: 'YYYY-MM-DDThh:mm:ss.000000Z' becomes
            // 'YYYY-MM-DD hh:mm:ss'.
            updated_at=updated_at.replace("T"," ");
            updated_at=updated_at.replace(".000000Z","");
        }catch (Exception ee){

        }

    }

}
