/*
 * Lists the partner's own products through UserListActivity with the "get_my_products_list"
 * endpoint, using a ProductAdapter with its ladder option turned on. Tapping a row sends that
 * product as Gson JSON to EditProductActivity. The list is fetched in every onResume, including
 * the first one after onCreate, so coming back from an edit shows current data.
 */
package com.multiplatform.dayan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.google.gson.Gson;
import com.multiplatform.adapter.ProductAdapter;
import com.multiplatform.model.ProductObject;

import java.util.LinkedList;

import org.json.JSONObject;

/**
 * The partner's own products with the ladder button; a row opens EditProductActivity.
 */
public class MyProductListActivity extends UserListActivity<ProductObject> {

    public MyProductListActivity() {
        super(R.layout.my_product_list_layout, "get_my_products_list", R.string.no_product);
    }

    @Override
    BaseAdapter make_adapter(LinkedList<ProductObject> list) {
        ProductAdapter adapter = new ProductAdapter(list, this);
        // Set before the adapter is handed back so the very first render of these rows already
        // includes the ladder button.
        adapter.show_ladder = true;
        return adapter;
    }

    @Override
    ProductObject parse(JSONObject json) {
        return new ProductObject(json);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //listview item click
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(ctx, EditProductActivity.class).putExtra("data", new Gson().toJson(mlist.get(position))));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate does not load; this call covers the first display as well as each return to the
        // screen.
        new asynctask_getdate(0).execute();
    }
}
