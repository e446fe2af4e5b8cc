/*
 * Lists the user's orders through UserListActivity with the "get_orders_list" endpoint and
 * refetches them on every resume. When started with from_payment true, onCreate also opens the
 * given payment_url once via MultiplatformHelper.open_url.
 */
package com.multiplatform.dayan;

import android.os.Bundle;
import android.widget.BaseAdapter;

import com.multiplatform.adapter.OrderAdapter;
import com.multiplatform.helper.MultiplatformHelper;
import com.multiplatform.model.OrderObject;

import java.util.LinkedList;

import org.json.JSONObject;

/**
 * The user's orders; after a payment (from_payment) it opens payment_url once.
 */
public class OrderListActivity extends UserListActivity<OrderObject> {

    public OrderListActivity() {
        super(R.layout.order_list_layout, "get_orders_list", R.string.order_list_no_order);
    }

    @Override
    BaseAdapter make_adapter(LinkedList<OrderObject> list) {
        return new OrderAdapter(list, this);
    }

    @Override
    OrderObject parse(JSONObject json) {
        return new OrderObject(json);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //payment
        if (savedInstanceState == null && getIntent().getBooleanExtra("from_payment", false)) {
            // getIntent returns the same Intent object each time, so writing false here makes
            // later reads of the extra see false.
            getIntent().putExtra("from_payment", false);
            String payment_url = getIntent().getStringExtra("payment_url");
            // A missing or blank payment_url is ignored and only the order list is shown.
            if (payment_url != null && !payment_url.trim().equals("")) {
                MultiplatformHelper.open_url(ctx, payment_url);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate too, so the list is also fetched on first display.
        new asynctask_getdate(0).execute();
    }
}
