/*
 * Fills ListView rows for wholesalers with an image, a title, a location line and a work-type
 * label. getView reads each wholesaler from mList by position and builds the location text from
 * the localized city and region labels. MultiplatformHelper turns the wholesaler's type_work into
 * the work-type text. mList and original_mList start as the same list object.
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
import com.multiplatform.model.WholesalerObject;

import java.util.LinkedList;

public class WholesalerAdapter  extends BaseAdapter {
    public Context ctx;
    public LinkedList<WholesalerObject> mList,original_mList;
    private Filter Filter;
    private LayoutInflater mLayoutInflater = null;
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    int h=0;
    String webservice="";

    public WholesalerAdapter(LinkedList<WholesalerObject> mList, Context ctx) {
        this.ctx = ctx;
        this.mList = mList;
        original_mList=mList;
        mLayoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //init sp
        sp=this.ctx.getSharedPreferences("init", Context.MODE_PRIVATE);
        spe=sp.edit();

        //get webservice
        webservice=Constant.get_webservice();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int i) {
        return mList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ListviewHolder holder;
        // A null view means no row is available to recycle, so one is inflated and its holder is
        // cached in the tag for later reuse.
        if(view == null){

            LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = li.inflate(R.layout.row_retailer_wholesailer, null);
            holder=new ListviewHolder(view);
            view.setTag(holder);
        }else{
            holder= (ListviewHolder) view.getTag();
        }

        // Example: with the labels "City" and "Region", city "X" and region "Y" give "City X -
        // Region Y". An empty region title leaves just "City X". city and region, and region's
        // title, must be non-null, because they are dereferenced here.
        String item1=ctx.getString(R.string.city)+" "+mList.get(i).city.title;

        if (!mList.get(i).region.title.equals(""))
            item1+=" - "+ctx.getString(R.string.region)+" "+mList.get(i).region.title;

        // Glide loads the image into the holder's view, replacing whatever a recycled row showed
        // before.
        Glide.with(ctx).load(mList.get(i).image_1).into(holder.image);
        holder.title.setText(mList.get(i).title);
        holder.item1_tv.setText(item1);
        // The label text depends on the Context passed in, so it follows the app's current
        // resources.
        holder.item2_tv.setText(MultiplatformHelper.get_label_work_type(mList.get(i).type_work,ctx));

        return view;
    }



}
