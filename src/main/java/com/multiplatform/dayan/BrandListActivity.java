/*
 * Shows a paged, searchable grid of brands loaded from the "get_brand" endpoint. Tapping a brand
 * opens the wholesaler list with that brand and the shared city selection as JSON extras. Every
 * load runs asynctask_get_data with an offset: "0" from onCreate, from tapping the error text and
 * from a top pull, which clears and reloads; a bottom pull sends the current list size and appends
 * the new page. The refreshing flag keeps loads from overlapping, and mlist is the single list
 * handed to the adapter.
 */
package com.multiplatform.dayan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.multiplatform.adapter.SelectBrandAdapter;
import com.multiplatform.helper.Constant;
import com.multiplatform.helper.MultiplatformHelper;
import com.multiplatform.helper.NewAsyncTask;
import com.multiplatform.helper.Parser;
import com.multiplatform.model.BrandObject;
import com.multiplatform.model.CityObject;
import com.multiplatform.model.UserObject;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.lang.reflect.Type;
import java.util.LinkedList;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrandListActivity extends BaseActivity {

    /**
     * These fields hide BaseActivity's fields of the same names; this class's methods use these
     * copies, which onCreate sets again, while BaseActivity's onResume keeps using its own.
     */
    Context ctx;

    GridView gridview;
    SelectBrandAdapter adapter;

    TextView error_msg;
    SwipyRefreshLayout refresh_layout;

    String webservice = "";

    boolean refreshing = false;
    boolean search_watched = false;

    SharedPreferences sp;
    SharedPreferences.Editor spe;
    /**
     * After each successful load, onPostExecute assigns this same list to both adapter.mList and
     * adapter.original_mList.
     */
    LinkedList<BrandObject> mlist;

    UserObject current_user = new UserObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.brand_list_layout);
        // FLAG_SECURE blocks screenshots and screen recording of this window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        ctx = this;
        sp = getSharedPreferences("init", Activity.MODE_PRIVATE);
        spe = sp.edit();

        webservice = Constant.get_webservice();
        current_user = UserObject.get_current_user(ctx);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        error_msg = findViewById(R.id.error_msg);
        refresh_layout = findViewById(R.id.swipyrefreshlayout);

        gridview = findViewById(R.id.gridview);
        mlist = new LinkedList<>();
        adapter = new SelectBrandAdapter(mlist, this);
        adapter.temp_view = gridview;
        gridview.setAdapter(adapter);

        error_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!refreshing) {
                    new asynctask_get_data("0").execute();
                }
            }
        });
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent in = new Intent(ctx, WholesalerListActivity.class);

                // A one-element brand list is sent, so the wholesaler screen receives the same
                // list shape it would for several brands.
                Type brands_type = new TypeToken<LinkedList<BrandObject>>() {
                }.getType();
                LinkedList<BrandObject> selected_brands = new LinkedList<>();
                selected_brands.add(adapter.mList.get(i));
                String brands_json = new Gson().toJson(selected_brands, brands_type);
                in.putExtra("brands", brands_json);

                Type cities = new TypeToken<LinkedList<CityObject>>() {
                }.getType();
                String store_cities = new Gson().toJson(selected_city, cities);
                in.putExtra("selected_city", store_cities);
                startActivity(in);
            }
        });
        refresh_layout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // A pull that arrives while a load is running is ignored; dismiss_loading then
                // clears the spinner when that load ends.
                if (!refreshing) {
                    if (direction == SwipyRefreshLayoutDirection.TOP) {
                        new asynctask_get_data("0").execute();
                    } else {
                        try {
                            // The offset is the number of brands already held: with 20 loaded,
                            // "20" is requested and the result is appended.
                            String index = "" + mlist.size();
                            new asynctask_get_data(index).execute();
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        });

        new asynctask_get_data("0").execute();
    }

    public class asynctask_get_data extends NewAsyncTask<Boolean, Boolean, Boolean> {

        /**
         * "0" marks a fresh load, and onPreExecute and onPostExecute both compare against that
         * exact string.
         */
        String index = "0";
        /**
         * 0 means success, 1 no response or empty JSON, 2 a "result" other than "true", 3
         * unparsable JSON or a missing "result", and 4 a missing or empty "list".
         */
        int error = 0;
        LinkedList<BrandObject> temp_list;

        public asynctask_get_data(String index) {
            this.index = index;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            temp_list = new LinkedList<>();

            String response = postRequest("get_brand", index);
            if (response == null) {
                error = 1;
                return false;
            }

            String json = Parser.get_json(response);
            if (json == null || json.trim().equals("")) {
                error = 1;
                return false;
            }

            try {
                JSONObject contents = new JSONObject(json);
                boolean result = contents.getString("result").trim().equals("true");
                if (result) {
                    JSONArray brands = null;
                    try {
                        // A missing "list" is treated the same as an empty one.
                        brands = contents.getJSONArray("list");
                    } catch (Exception ex) {
                        error = 4;
                        return false;
                    }
                    // During paging, an empty page gives error 4, and because mlist is not empty
                    // no message appears and the grid stays as it was.
                    if (brands == null || brands.length() == 0) {
                        error = 4;
                        return false;
                    }

                    try {
                        // Any parser exception is ignored, and the task still reports success with
                        // whatever temp_list holds.
                        Parser.get_brand_array(ctx, brands, temp_list);
                    } catch (Exception ex) {
                    }

                    error = 0;
                    return true;
                } else {
                    error = 2;
                    return false;
                }

            } catch (JSONException e) {
                error = 3;
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // On a fresh load the old rows vanish before the request is sent, not after it
            // returns.
            if (index.equals("0")) {
                mlist.clear();
                adapter.notifyDataSetChanged();
            }

            refreshing = true;
            show_loading();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            refreshing = false;
            dismiss_loading();
            refresh_layout.setRefreshing(false);

            // Failures show a message only when the grid is empty, so a failed page load leaves
            // the loaded rows without a notice.
            if (error == 1) {
                if (mlist.size() == 0) {
                    show_msg(getString(R.string.connection_error));
                }
            } else if (error == 3) {
                if (mlist.size() == 0) {
                    show_msg(getString(R.string.programm_error));
                }
            } else if (error == 2) {
                if (mlist.size() == 0) {
                    show_msg(getString(R.string.no_brand));
                }
            } else if (error == 4) {
                if (mlist.size() == 0) {
                    show_msg(getString(R.string.no_brand));
                }
            } else if (error == 0) {
                // At offset "0" the list is replaced; at any other offset the page is added to the
                // end.
                if (index.equals("0")) {
                    mlist.clear();
                }
                mlist.addAll(temp_list);

                // This case can occur when the parser added nothing even though "list" had
                // entries.
                if (mlist.size() == 0) {
                    show_msg(getString(R.string.no_brand));
                }

                // Both adapter fields share the mlist object, so the next load's clear and addAll
                // change the adapter's data directly.
                adapter.mList = mlist;
                adapter.original_mList = mlist;
            }

            adapter.notifyDataSetChanged();

            // The search box gets its watcher after the first load only; later loads reuse it.
            if (search_watched) {
                return;
            }
            search_watched = true;
            ((EditText) findViewById(R.id.search_et)).addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                    adapter.getFilter().filter(cs);
                }

                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                              int arg3) {
                }

                @Override
                public void afterTextChanged(Editable arg0) {
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the encrypted JSON with user_id and the index as "offset" as "param". Returns the body
     * whatever the HTTP status, or null on any exception.
     */
    public String postRequest(String func, String index) {
        FormBody.Builder builder = new FormBody.Builder();

        String param = "";
        JSONObject obj = new JSONObject();
        try {
            obj.put("user_id", current_user.id);
            obj.put("offset", index);
        } catch (Exception ex) {

        }
        param = obj.toString();

        builder.add("param", MultiplatformHelper.encrypt_string(param));
        RequestBody formBody = builder.build();

        String result = null;
        try {
            // A default client is used here, so OkHttp's default timeouts apply, unlike the
            // 55-second client used for uploads.
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(webservice + func).post(formBody).build();
            Response response = client.newCall(request).execute();
            result = response.body().string();
        } catch (Exception e) {
            return null;
        }

        return result;
    }

    public void show_msg(String msg) {
        // The error text is also a retry button, since its click listener reloads from offset "0".
        error_msg.setVisibility(View.VISIBLE);
        error_msg.setText(msg);
    }

    public void show_msg(String msg, String type) {
        error_msg.setText(msg);
        MultiplatformHelper.show_msg(msg, type, ctx, error_msg);
    }

    public void show_loading() {
        error_msg.setVisibility(View.GONE);
        // Posted to the view's queue, so it also works on the first call, which runs while
        // onCreate is still going.
        refresh_layout.post(new Runnable() {
            @Override
            public void run() {
                refresh_layout.setRefreshing(true);
            }
        });
    }

    public void dismiss_loading() {
        // Cleared at once and again through post, so an earlier posted setRefreshing(true) from
        // show_loading that has not run yet is overridden after it runs.
        refresh_layout.setRefreshing(false);
        refresh_layout.post(new Runnable() {
            @Override
            public void run() {
                refresh_layout.setRefreshing(false);
            }
        });
    }
}
