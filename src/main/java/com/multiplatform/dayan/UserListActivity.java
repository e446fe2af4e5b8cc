/*
 * Base screen for a paged list of the signed-in user's records. Each subclass supplies the layout,
 * the endpoint, the empty-list message, an adapter over the shared list and a parser for one JSON
 * item. onCreate wires the views but starts no load itself; a load starts when the user pulls the
 * refresh layout or taps the message view. Each load runs asynctask_getdate: it posts the user id
 * and an offset on a worker thread, parses the answer into a temporary list, then merges that list
 * into mlist on the main thread and refreshes the adapter.
 */
package com.multiplatform.dayan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.multiplatform.helper.Constant;
import com.multiplatform.helper.MultiplatformHelper;
import com.multiplatform.helper.NewAsyncTask;
import com.multiplatform.helper.Parser;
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
 * A list of the signed-in user's records from the server (orders, insurances, own products):
 * pull down reloads it, pull up loads the next page by offset.
 */
public abstract class UserListActivity<T> extends BaseActivity {

    ListView listview;
    /**
     * Shared with the adapter made by make_adapter; it is read and changed only on the main
     * thread, while the worker fills a separate temp_list.
     */
    LinkedList<T> mlist;
    Context ctx;
    SwipyRefreshLayout refresh_layout;
    BaseAdapter adapter;
    TextView error_msg;
    String webservice = "";
    /**
     * True from a load's onPreExecute until its onPostExecute; the refresh and retry handlers
     * start nothing while it is set, so loads never overlap.
     */
    boolean refreshing = false;
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    /**
     * Replaced in onCreate by the stored user; its id goes into every request.
     */
    UserObject current_user = new UserObject();
    int layout_id;
    String endpoint;
    int empty_msg_id;

    /**
     * Package-private, so only subclasses in this package call it: layout_id becomes the content
     * view, endpoint is appended to the web service base for every load, and empty_msg_id names
     * the string shown when a reload returns no rows.
     */
    UserListActivity(int layout_id, String endpoint, int empty_msg_id) {
        this.layout_id = layout_id;
        this.endpoint = endpoint;
        this.empty_msg_id = empty_msg_id;
    }

    /**
     * Called once, in onCreate, with mlist; the adapter must keep that same list, because loads
     * change it in place and only call notifyDataSetChanged.
     */
    abstract BaseAdapter make_adapter(LinkedList<T> list);

    /**
     * Runs on the worker thread for each element of the answer's list; an exception stops the page
     * there but keeps the items already parsed.
     */
    abstract T parse(JSONObject json);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout_id);
        ctx = this;
        sp = getSharedPreferences("init", Context.MODE_PRIVATE);
        spe = sp.edit();
        webservice = Constant.get_webservice();

        //setup toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The layout must hold views with the ids toolbar, error_msg, swipyrefreshlayout and
        // listview.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        current_user = UserObject.get_current_user(ctx);

        //link
        error_msg = findViewById(R.id.error_msg);
        refresh_layout = findViewById(R.id.swipyrefreshlayout);
        listview = findViewById(R.id.listview);

        //prepare list
        mlist = new LinkedList<T>();
        adapter = make_adapter(mlist);
        listview.setAdapter(adapter);

        // Tapping the message retries from the first page.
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
                        // Pulling up asks for the next page, with the number of rows already shown
                        // as the offset: with 20 rows the request carries offset 20.
                        int index = mlist.size();
                        new asynctask_getdate(index).execute();
                    }
                }
            }
        });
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

        // Blocking network call, so it must run on a worker: the user id and offset go as JSON,
        // encrypted by MultiplatformHelper, in the form field param. The raw answer body is
        // returned whatever the HTTP status, and null on any exception.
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

    /**
     * Unlike the one-argument form, this does not make the view visible itself; display is left to
     * MultiplatformHelper.show_msg.
     */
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

    /**
     * Stops the spinner now and again through post, so a setRefreshing(true) still queued by
     * show_loading cannot switch it back on after the load ends.
     */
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
        LinkedList<T> temp_list;
        /**
         * 0 success, 1 no answer or a blank one after decryption, 2 result not "true" or no rows,
         * 3 malformed JSON or missing result; onPostExecute picks its message from this.
         */
        int error = 0;
        /**
         * Offset sent to the server; 0 means reload the list from the start.
         */
        int index = 0;

        public asynctask_getdate(int index) {
            this.index = index;
        }

        @Override
        protected Boolean doInBackground(Boolean... booleans) {
            temp_list = new LinkedList<T>();
            String result = postRequest(endpoint, index);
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
                // A missing result key throws JSONException and ends as error 3.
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
                        temp_list.add(parse(json_array.getJSONObject(i)));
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
            // A reload empties the visible list before the request, so old rows don't stay on
            // screen while it runs.
            if (index == 0) {
                mlist.clear();
                adapter.notifyDataSetChanged();
            }
            refreshing = true;
            show_loading();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            refreshing = false;
            dismiss_loading();

            // On a connection error an empty screen gets the plain message, while rows already
            // shown stay and the message appears in red.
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
                    // A malformed answer is reported only when nothing is shown; with rows on
                    // screen it passes silently.
                    show_msg(getString(R.string.programm_error));
                }
            } else if (error == 2) {
                //empty list
                if (index == 0) {
                    // An empty answer on a reload shows the empty message; on a later page it just
                    // means the end of the list, so nothing is shown.
                    show_msg(getString(empty_msg_id));
                    mlist.clear();
                    adapter.notifyDataSetChanged();
                }
            } else if (error == 0) {
                if (index == 0) {
                    mlist.clear();
                }
                mlist.addAll(temp_list);
                // A page whose first item failed to parse adds nothing; on an empty list this also
                // shows the empty message.
                if (mlist.size() == 0) {
                    show_msg(getString(empty_msg_id));
                }
            }
            adapter.notifyDataSetChanged();
        }
    }


}
