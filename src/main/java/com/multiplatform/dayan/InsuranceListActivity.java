/*
 * Lists the signed-in user's insurances by configuring the generic UserListActivity with this
 * screen's layout, the "get_insurance_list" endpoint and its empty-list message, and by supplying
 * an adapter factory and a JSON-to-InsuranceObject parser. Tapping a row opens InsuranceActivity
 * with that insurance as JSON, and the add button opens AddInsuranceActivity. The list is fetched
 * once in onCreate and again in onResume only while the shared reload_insurance_list flag is true.
 */
package com.multiplatform.dayan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.google.gson.Gson;
import com.multiplatform.adapter.InsuranceAdapter;
import com.multiplatform.model.InsuranceObject;

import java.util.LinkedList;

import org.json.JSONObject;

/**
 * The user's insurances; reloads when AddInsuranceActivity sets reload_insurance_list.
 */
public class InsuranceListActivity extends UserListActivity<InsuranceObject> {

    public InsuranceListActivity() {
        super(R.layout.insurance_list_layout, "get_insurance_list", R.string.insurance_list_no_insurance);
    }

    @Override
    BaseAdapter make_adapter(LinkedList<InsuranceObject> list) {
        return new InsuranceAdapter(list, this);
    }

    @Override
    InsuranceObject parse(JSONObject json) {
        return new InsuranceObject(json);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //listview item click
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The object is passed as Gson JSON in "data" so the next screen can rebuild it
                // without another request.
                startActivity(new Intent(ctx, InsuranceActivity.class).putExtra("data", new Gson().toJson(mlist.get(position))));
            }
        });

        findViewById(R.id.add_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ctx, AddInsuranceActivity.class));
            }
        });

        // Clears any stale flag before the first load; otherwise the onResume that always follows
        // onCreate would see true and fetch the same list a second time.
        spe.putBoolean("reload_insurance_list", false).apply();
        new asynctask_getdate(0).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sp.getBoolean("reload_insurance_list", false)) {
            // The flag is reset before reloading, so one set of the flag causes exactly one
            // reload.
            spe.putBoolean("reload_insurance_list", false).apply();
            new asynctask_getdate(0).execute();
        }
    }
}
