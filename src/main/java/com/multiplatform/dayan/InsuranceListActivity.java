package com.multiplatform.dayan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.multiplatform.adapter.InsuranceAdapter;
import com.multiplatform.helper.Constant;
import com.multiplatform.helper.MultiplatformHelper;
import com.multiplatform.helper.NewAsyncTask;
import com.multiplatform.helper.Parser;
import com.multiplatform.model.InsuranceObject;
import com.multiplatform.model.UserObject;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.LinkedList;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's insurances; reloads when AddInsuranceActivity sets reload_insurance_list.
 */
public class InsuranceListActivity extends BaseActivity {

    ListView listview;
    LinkedList<InsuranceObject> mlist;
    Context ctx;
    SwipyRefreshLayout refresh_layout;
    InsuranceAdapter adapter;
    TextView error_msg;
    String webservice = "";
    boolean refreshing = false;
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    UserObject current_user = new UserObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.insurance_list_layout);
        ctx = this;
        sp = getSharedPreferences("init", 0);
        spe = sp.edit();
        webservice = Constant.get_webservice();

        //setup toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        current_user = UserObject.get_current_user(ctx);

        //link
        error_msg = findViewById(R.id.error_msg);
        refresh_layout = findViewById(R.id.swipyrefreshlayout);
        listview = findViewById(R.id.listview);

        //prepare list
        mlist = new LinkedList<InsuranceObject>();
        adapter = new InsuranceAdapter(mlist, this);
        listview.setAdapter(adapter);

        error_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!refreshing) {
                    new asynctask_getdate(0).execute();
                }
            }
        });

        //refresh layout
        refresh_layout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                if (!refreshing) {
                    if (direction == SwipyRefreshLayoutDirection.TOP) {
                        new asynctask_getdate(0).execute();
                    } else {
                        int index = mlist.size();
                        new asynctask_getdate(index).execute();
                    }
                }
            }
        });

        //listview item click
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(ctx, InsuranceActivity.class).putExtra("data", new Gson().toJson(mlist.get(position))));
            }
        });

        findViewById(R.id.add_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ctx, AddInsuranceActivity.class));
            }
        });

        spe.putBoolean("reload_insurance_list", false).apply();
        new asynctask_getdate(0).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sp.getBoolean("reload_insurance_list", false)) {
            spe.putBoolean("reload_insurance_list", false).apply();
            new asynctask_getdate(0).execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    //-----------------------------------
    //  connection
    //-----------------------------------
    public String postRequest(String function_name, int offset) {

        FormBody.Builder formBuilder = new FormBody.Builder();
        JSONObject json_params = new JSONObject();
        try {
            json_params.put("user_id", current_user.id);
            json_params.put("offset", offset);
        } catch (Exception ee) {
        }
        String param = json_params.toString();
        param = MultiplatformHelper.encrypt_string(param);
        formBuilder.add("param", param);
        FormBody formBody = formBuilder.build();
        try {
            OkHttpClient client = new OkHttpClient();
            String url = webservice + function_name;
            Request request = new Request.Builder().url(url).post(formBody).build();
            Response response = client.newCall(request).execute();
            String result = response.body().string();
            return result;
        } catch (Exception ee) {
            return null;
        }

    }

    //-----------------------------------
    //  Messages & Loadings
    //-----------------------------------
    public void show_msg(String msg) {
        error_msg.setVisibility(View.VISIBLE);
        error_msg.setText(msg);
    }

    public void show_msg(String msg, String color) {
        error_msg.setText(msg);
        MultiplatformHelper.show_msg(msg, color, ctx, error_msg);
    }

    public void show_loading() {
        error_msg.setVisibility(View.GONE);
        refresh_layout.post(new Runnable() {
            @Override
            public void run() {
                refresh_layout.setRefreshing(true);
            }
        });
    }

    public void dismiss_loading() {
        refresh_layout.setRefreshing(false);
        refresh_layout.post(new Runnable() {
            @Override
            public void run() {
                refresh_layout.setRefreshing(false);
            }
        });
    }


    //------------------------
    // async task
    //------------------------
    public class asynctask_getdate extends NewAsyncTask<Boolean, Boolean, Boolean> {
        LinkedList<InsuranceObject> temp_list;
        int error = 0;
        int index = 0;

        public asynctask_getdate(int index) {
            this.index = index;
        }

        @Override
        protected Boolean doInBackground(Boolean... voids) {
            temp_list = new LinkedList<InsuranceObject>();
            String result = postRequest("get_insurance_list", index);
            if (result == null) {
                error = 1;
                return false;
            }

            String json = Parser.get_json(result);
            if (json == null || json.trim().equals("")) {
                error = 1;
                return false;
            }
            try {
                JSONObject json_object = new JSONObject(json);
                String status = json_object.getString("result").trim();
                if (!status.equals("true")) {
                    error = 2;
                    return false;
                }

                JSONArray json_array = null;
                try {
                    json_array = json_object.getJSONArray("list");
                } catch (Exception e) {
                }
                if (json_array == null || json_array.length() == 0) {
                    error = 2;
                    return false;
                }

                try {
                    for (int i = 0; i < json_array.length(); i++) {
                        temp_list.add(new InsuranceObject(json_array.getJSONObject(i)));
                    }
                } catch (Exception e) {
                }
            } catch (JSONException json_ex) {
                error = 3;
                return false;
            }
            error = 0;
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (index == 0) {
                mlist.clear();
                adapter.notifyDataSetChanged();
            }
            show_loading();
        }

        @Override
        protected void onPostExecute(Boolean voids) {
            dismiss_loading();
            refresh_layout.setRefreshing(false);

            if (error == 1) {
                //connection error
                if (mlist.size() == 0) {
                    show_msg(getString(R.string.connection_error));
                } else {
                    show_msg(getString(R.string.connection_error), "red");
                }
            } else if (error == 3) {
                //json error
                if (mlist.size() == 0) {
                    show_msg(getString(R.string.programm_error));
                }
            } else if (error == 2) {
                //empty list
                if (index == 0) {
                    show_msg(getString(R.string.insurance_list_no_insurance));
                    mlist.clear();
                    adapter.mList = mlist;
                    adapter.notifyDataSetChanged();
                }
            } else if (error == 0) {
                if (index == 0) {
                    mlist.clear();
                }
                mlist.addAll(temp_list);
                adapter.mList = mlist;
                if (mlist.size() == 0) {
                    show_msg(getString(R.string.insurance_list_no_insurance));
                }
            }
            adapter.notifyDataSetChanged();
        }
    }


}
