/*
 * Fills a ListView with retailer rows. Each row gets an image loaded by Glide, the retailer title,
 * a location line that combines the city with an optional region, and a work-type label from
 * MultiplatformHelper. Rows are recycled through the ListviewHolder stored in each view's tag, and
 * mList is read directly on every call.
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
import com.multiplatform.model.RetailerObject;

import java.util.LinkedList;

public  class RetailerAdapter extends BaseAdapter {

    public LinkedList<RetailerObject> mList;
    /**
     * original_mList starts as the same list object as mList, and nothing in this class reassigns
     * either.
     */
    public LinkedList<RetailerObject> original_mList;
    public Context ctx;
    private LayoutInflater mLayoutInflater = null;
    private Filter Filter;
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    int h = 0;
    String webservice = "";
    public RetailerAdapter(LinkedList<RetailerObject> mList, Context context) {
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
    public View getView(final int position, View convertView, final ViewGroup parent) {

        View vi=convertView;
        ListviewHolder holder;
        if(convertView==null)
        {
            vi = ((LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_retailer_wholesailer, null);
            holder=new ListviewHolder(vi);
            vi.setTag(holder);
        } else
            holder=(ListviewHolder)vi.getTag();


        // The location text always starts with the city; the region part is added only when its
        // title is non-empty. City "A" with region "B" gives the city label, " A - ", the region
        // label and " B", while an empty region title gives just the city label and " A". Both the
        // city and region objects must be non-null.
        String tcity=ctx.getString(R.string.city)+" "+mList.get(position).city.title;
        if (!mList.get(position).region.title.equals("")){
            tcity=tcity+" - "+ctx.getString(R.string.region)+" "+mList.get(position).region.title;
        }

        Glide.with(ctx)
                .load(mList.get(position).image_1)
                .into(holder.image);
        holder.title.setText(mList.get(position).title);
        holder.item1_tv.setText(tcity);
        // The helper turns the type_work value into display text using ctx.
        holder.item2_tv.setText(MultiplatformHelper.get_label_work_type(mList.get(position).type_work, ctx));
        return vi;
    }



}
