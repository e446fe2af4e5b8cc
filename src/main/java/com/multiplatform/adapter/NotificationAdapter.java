/*
 * Feeds a ListView with notification rows. getView inflates a new row or reuses an offered one,
 * keeps its ListviewHolder in the view tag, loads the item's image with Glide and fills two text
 * views from the item at that position. show_msg reports a message through the helper, anchored on
 * temp_view, or as a short Toast when temp_view is null.
 */
package com.multiplatform.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.multiplatform.dayan.R;
import com.multiplatform.helper.Constant;
import com.multiplatform.helper.MultiplatformHelper;
import com.multiplatform.model.NotificationObject;

import java.util.LinkedList;

/**
 * List adapter for notification rows showing an image, a title and content. original_mList starts
 * as the same list object as mList, so changes made through one are seen through the other.
 */
public  class NotificationAdapter extends BaseAdapter {

    public LinkedList<NotificationObject> mList;
    public LinkedList<NotificationObject> original_mList;
    public Context ctx;
    private LayoutInflater mLayoutInflater = null;
    private Filter Filter;
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    int h = 0;
    String webservice = "";
    public NotificationAdapter(LinkedList<NotificationObject> mList, Context context) {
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
        // The row id is simply the position, so ids do not stay stable when the list changes.
        return position;
    }
    /**
     * show_msg uses this view as the anchor for the helper message; while it is null, messages
     * fall back to a Toast.
     */
    public View temp_view;
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        View vi=convertView;
        ListviewHolder holder;
        // A null convertView means there is no row to recycle, so a new row is inflated and its
        // holder attached as the tag. Otherwise the holder stored earlier is read back, which
        // avoids repeating the view lookups.
        if(convertView==null)
        {
            vi = ((LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_notification, null);
            holder=new ListviewHolder(vi);
            vi.setTag(holder);
        } else
            holder=(ListviewHolder)vi.getTag();


        Glide.with(ctx)
                .load(mList.get(position).image)
                .into(holder.image);
        // The title and content are written into item1_tv and item2_tv rather than into the
        // holder's title and content fields, so the row layout must define those two ids.
        holder.item1_tv.setText(mList.get(position).title);
        holder.item2_tv.setText(mList.get(position).content);

        return vi;
    }


    public void show_msg(String msg,String color) {
        // Any exception from either path is caught and dropped, so a failed message never reaches
        // the caller.
        try {
            if (temp_view != null) {
                MultiplatformHelper.show_msg(msg, color, ctx, temp_view);
            } else {
                Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {

        }
    }
}
