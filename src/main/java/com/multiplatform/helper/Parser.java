/*
 * Turns server answers into usable data. get_json decrypts a raw answer, and each get_*_array
 * method appends one model object per element of a JSON array to the caller's list.
 */
package com.multiplatform.helper;

import android.content.Context;

import com.multiplatform.model.BrandObject;
import com.multiplatform.model.CityObject;
import com.multiplatform.model.ProductObject;
import com.multiplatform.model.RegionObject;
import com.multiplatform.model.RetailerObject;
import com.multiplatform.model.StoryObject;
import com.multiplatform.model.WholesalerObject;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.LinkedList;

public class Parser {
    //====================================================================================================================================
    // the server answers encrypted JSON; text that is not encrypted passes through unchanged
    public static String get_json(String raw) {
        // Null stays null; callers treat null or blank text as a failed request.
        if (raw == null) {
            return null;
        }
        return SecurityHelper.decrypt_string(raw);
    }

    //====================================================================================================================================
    public static void get_brand_array(Context ctx, JSONArray array, LinkedList<BrandObject> list) throws JSONException {
        // Appends without clearing, so calling twice with the same list duplicates entries. An
        // element that is not an object throws JSONException and stops the loop, leaving the
        // earlier elements in the list; the other array methods work the same way.
        for (int i = 0; i < array.length(); i++) {
            list.add(new BrandObject(array.getJSONObject(i)));
        }
    }

    public static void get_product_array(Context ctx, JSONArray array, LinkedList<ProductObject> list) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            list.add(new ProductObject(array.getJSONObject(i)));
        }
    }

    public static void get_wholesaler_array(Context ctx, JSONArray array, LinkedList<WholesalerObject> list) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            list.add(new WholesalerObject(array.getJSONObject(i)));
        }
    }

    public static void get_retailer_array(Context ctx, JSONArray array, LinkedList<RetailerObject> list) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            list.add(new RetailerObject(array.getJSONObject(i)));
        }
    }

    public static void get_story_array(Context ctx, JSONArray array, LinkedList<StoryObject> list) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            list.add(new StoryObject(array.getJSONObject(i)));
        }
    }

    public static void get_city_array(Context ctx, JSONArray array, LinkedList<CityObject> list) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            list.add(new CityObject(array.getJSONObject(i)));
        }
    }

    public static void get_region_array(Context ctx, JSONArray array, LinkedList<RegionObject> list) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            list.add(new RegionObject(array.getJSONObject(i)));
        }
    }
    //====================================================================================================================================
}
