/*
 * Holds one order parsed from a JSON object: its string fields are copied by key name, and the
 * nested product object is parsed into a ProductObject.
 */
package com.multiplatform.model;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class OrderObject {
    public String id="";
    public String user_id="";
    public String state="";
    public String product_id="";
    public String number_of_product="";
    public String price="";
    public String bank_token="";
    public String address="";
    public String nation_code="";
    public String service="";
    public ProductObject product=new ProductObject();

    public OrderObject(){

    };
    public OrderObject(JSONObject j_obj) {
        Field[] fields=this.getClass().getFields();
        for(Field field:fields){
            try {
                String str_val = j_obj.getString(field.getName());
                str_val = str_val.toLowerCase().trim().equals("null") ? "" : str_val;
                this.getClass().getDeclaredField(field.getName()).set(this, str_val);
            } catch(Exception ee){}
        }
        try{
            // If the product key is missing or is not an object, product keeps its empty default,
            // so it is not null after construction.
            product=new ProductObject(j_obj.getJSONObject("product"));
        }catch (Exception ee){

        }

    }
}
