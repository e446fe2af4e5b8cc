/*
 * Shows product rows and lets the user send a "ladder" request for each product over the network.
 * getView binds text and visibility from each ProductObject and three public flags:
 * is_select_template switches to a compact template display, force_show_price replaces the
 * helper's price text with a plain toman price, and show_ladder reveals the action button. Tapping
 * that button starts asynctask_set_ladder, which marks the item as loading, posts its id through
 * postRequest on a background thread, then clears the flag and shows a toast on success.
 * notifyDataSetChanged after each flag change makes the row redraw.
 */
package com.multiplatform.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;

import com.bumptech.glide.Glide;
import com.multiplatform.dayan.R;
import com.multiplatform.helper.Constant;
import com.multiplatform.helper.MultiplatformHelper;
import com.multiplatform.helper.NewAsyncTask;
import com.multiplatform.helper.Parser;
import com.multiplatform.model.ProductObject;

import java.util.LinkedList;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public  class ProductAdapter extends BaseAdapter {

    public LinkedList<ProductObject> mList;
    /**
     * original_mList starts as the same list object as mList, and nothing in this class replaces
     * either, so both see the same changes.
     */
    public LinkedList<ProductObject> original_mList;
    public Context ctx;
    private LayoutInflater mLayoutInflater = null;
    private Filter Filter;
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    int h = 0;
    String webservice = "";
    /**
     * getView reads these public flags on every bind, so a change takes effect once
     * notifyDataSetChanged redraws the list.
     */
    public boolean is_select_template=false;
    public boolean show_ladder=false;
    public boolean force_show_price=false;
    public ProductAdapter(LinkedList<ProductObject> mList, Context context) {
        this.ctx = context;
        this.mList = mList;
        this.original_mList = mList;

        mLayoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        sp = ctx.getSharedPreferences("init", Context.MODE_PRIVATE);
        spe = sp.edit();
        webservice = Constant.get_webservice();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int pos, View convertView, final ViewGroup parent) {

        View vi=convertView;
        ListviewHolder holder;
        if(convertView==null)
        {
            vi = ((LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_product, null);
            holder=new ListviewHolder(vi);
            vi.setTag(holder);
        } else
            holder=(ListviewHolder)vi.getTag();




        Glide.with(ctx)
                .load(mList.get(pos).image_1)
                .into(holder.image);
        holder.title.setText(mList.get(pos).title);
        // In template mode only the pattern name is visible: item2_tv is filled but hidden, and
        // item3_tv is not written.
        if (is_select_template){
            holder.item1_tv.setText(ctx.getString(R.string.pattern_name)+" : "+mList.get(pos).pattern_name);
            holder.item2_tv.setText(ctx.getString(R.string.size)+" : "+mList.get(pos).size);
            holder.item2_tv.setVisibility(View.GONE);
        }else {
            String temp_pattern_name=mList.get(pos).pattern_name;
            String temp_year=mList.get(pos).year;
            // Blank or whitespace-only values are shown as " - ", so the line reads as the label,
            // " : " and then " - " instead of ending empty.
            if (temp_pattern_name.trim().equals("")){
                temp_pattern_name=" - ";
            }
            if (temp_year.trim().equals("")){
                temp_year=" - ";
            }
            holder.item1_tv.setText(ctx.getString(R.string.pattern_name)+" : "+temp_pattern_name);
            holder.item2_tv.setText(ctx.getString(R.string.create_year)+" : "+temp_year);
            holder.item3_tv.setText(MultiplatformHelper.get_price_string(ctx,mList.get(pos)));
            // When this flag is set, it overwrites the helper's price text with the plain
            // formatted price followed by the toman label.
            if (force_show_price){
                holder.item3_tv.setText(MultiplatformHelper.get_price(mList.get(pos).price) +" "+ ctx.getString(R.string.toman) );
            }
            // Visibility is set back to VISIBLE because a recycled row may have been hidden while
            // is_select_template was true.
            holder.item2_tv.setVisibility(View.VISIBLE);
        }
        // Every visibility below is set in both branches, so a recycled row never keeps the
        // previous product's arrow, button or loading state.
        if ( mList.get(pos).is_selected){
            holder.select_arrow.setVisibility(View.VISIBLE);
        }else {
            holder.select_arrow.setVisibility(View.GONE);
        }
        if ( show_ladder){
            holder.action_btn.setVisibility(View.VISIBLE);
        }else {
            holder.action_btn.setVisibility(View.GONE);
        }
        if ( mList.get(pos).is_loading){
            holder.action_loading.setVisibility(View.VISIBLE);
        }else {
            holder.action_loading.setVisibility(View.GONE);
        }
        holder.action_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // pos is fixed when the row is bound. The task indexes mList with it at each step,
                // so if the list changes in between, the task acts on whatever item sits at that
                // index then.
                new asynctask_set_ladder(pos).execute();
            }
        });

        return vi;
    }
    public class asynctask_set_ladder extends NewAsyncTask<Boolean, Boolean, Boolean> {

        /**
         * Error codes: 0 means success, 1 means no response or no JSON, 2 means the server result
         * was other than "true", and 3 means unparsable JSON. Only onPostExecute reads the code.
         */
        int error=0;
        int pos=0;
        public asynctask_set_ladder(int pos){
            this.pos=pos;
        }
        @Override
        protected Boolean doInBackground(Boolean... params) {


            // Runs on the worker thread, where the blocking network call in postRequest is
            // allowed.
            String response= postRequest("set_ladder",pos);
            if (response==null){
                error=1;return false;
            }
            // A null or blank string from Parser.get_json is treated the same as no response and
            // gives error 1.
            String json = Parser.get_json(response);
            if (json==null || json.trim().equals("")){
                error=1;return false;
            }
            try {
                JSONObject jObj = new JSONObject(json);
                String result=jObj.getString("result");
                // result is compared as a trimmed string, so only "true" counts as success. A
                // missing result key throws JSONException, which gives error 3.
                if (result.trim().equals("true")){
                    error=0;return true;

                }else {
                    error=2;return false;
                }

            }catch (JSONException e){
                error=3;return false;
            }


        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the request, so the row's loading view appears while
            // the call is in flight.
            mList.get(pos).is_loading=true;notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mList.get(pos).is_loading=false;notifyDataSetChanged();
            // Errors 1 to 3 end silently after the loading view is cleared; only success shows a
            // green toast.
            if (error==0){
                MultiplatformHelper.show_toast(ctx.getString(R.string.ladder_request_complete),"green",ctx);
            }
        }
    }
    /**
     * This call blocks, because execute waits for the response, so it must run off the main
     * thread, as doInBackground does. Any exception gives null, including one from reading a null
     * body. An HTTP error status still returns its body text.
     */
    public String postRequest(String url,int pos) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        JSONObject json = new JSONObject();
        try {
            // If this put fails, the JSON object stays empty and the request is still sent.
            json.put("product_id", mList.get(pos).id);

        } catch (Exception e) {
        }


        // the request data is sent encrypted in a single form field
        formBuilder.add("param",MultiplatformHelper.encrypt_string(json.toString()));

        FormBody formBody = formBuilder.build();

        String jsonString="";

        try {
            OkHttpClient client = new OkHttpClient();
            // url is appended to the webservice base; asynctask_set_ladder passes "set_ladder".
            Request request = new Request.Builder()
                    .url(Constant.get_webservice()+url)
                    .post(formBody)
                    .build();
            Response response = client.newCall(request).execute();
            jsonString = response.body().string();
        } catch (Exception ex) {
            jsonString=null;
        }

        return jsonString;
    }


}
