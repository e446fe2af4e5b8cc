/*
 * Renders insurance records in a ListView, one row_insurance row per record, recycling rows
 * through a ListviewHolder stored in the view's tag. For each row, getView first turns the
 * record's state string into a localized payment label. It then writes labelled name, mobile, tire
 * count, formatted price with its unit, the state label and a converted creation date into the
 * holder's views. Positions double as item ids.
 */
package com.multiplatform.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;

import com.multiplatform.dayan.R;
import com.multiplatform.enums.PublishState;
import com.multiplatform.helper.Constant;
import com.multiplatform.helper.MPDateHelper;
import com.multiplatform.helper.MultiplatformHelper;
import com.multiplatform.model.InsuranceObject;

import java.util.LinkedList;

/**
 * List adapter for insurance records. Each row shows the customer name, mobile, tire count, price,
 * payment state and date. original_mList refers to the same list as mList.
 */
public class InsuranceAdapter extends BaseAdapter {

    public LinkedList<InsuranceObject> mList;
    public LinkedList<InsuranceObject> original_mList;
    public Context ctx;
    private Filter Filter;
    private LayoutInflater mLayoutInflater = null;
    int h = 0;
    String webservice = "";
    SharedPreferences sp;
    SharedPreferences.Editor spe;

    public InsuranceAdapter(LinkedList<InsuranceObject> list, Context con) {
        ctx = con;
        mList = list;
        original_mList = list;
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
        // The position doubles as the id, so ids are not stable across changes to the list.
        return position;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        final ListviewHolder holder;
        // A new row is inflated only when the ListView has none to recycle. Inflating with a null
        // parent gives the row no layout parameters from a parent.
        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(R.layout.row_insurance, null);

            holder = new ListviewHolder(convertView);
            convertView.setTag(holder);


        } else {
            holder = (ListviewHolder) convertView.getTag();
        }

        String state = "";
        // Each state is compared with the string form of a PublishState value in turn. A state
        // that matches none of the four shows " - ".
        if (mList.get(pos).state.equals(PublishState.pending_payment.getValueStr())) {
            state = ctx.getString(R.string.pending_payment);
        } else if (mList.get(pos).state.equals(PublishState.success_payment.getValueStr())) {
            state = ctx.getString(R.string.success_payment);
        } else if (mList.get(pos).state.equals(PublishState.cancel_payment.getValueStr())) {
            state = ctx.getString(R.string.cancel_payment);
        } else if (mList.get(pos).state.equals(PublishState.local_payment.getValueStr())) {
            state = ctx.getString(R.string.local_payment);
        } else {
            state = " - ";
        }

        holder.title.setText(ctx.getString(R.string.customer_name) + " : " + mList.get(pos).full_name);
        holder.item1_tv.setText(ctx.getString(R.string.customer_mobile) + " : " + mList.get(pos).mobile);
        holder.item2_tv.setText(ctx.getString(R.string.number_of_tire) + " : " + mList.get(pos).number_of_tire);
        // get_price formats the numeric price, and the unit string is appended after a space, so
        // the row reads label, amount, unit.
        holder.item3_tv.setText(ctx.getString(R.string.mablagh) + " : " + MultiplatformHelper.get_price(mList.get(pos).price) + " " + ctx.getString(R.string.toman));
        holder.item4_tv.setText(ctx.getString(R.string.state) + " : " + state);
        holder.date_tv.setText(ctx.getString(R.string.date) + "\u200F : " + MPDateHelper.miladi_to_shamsi(mList.get(pos).created_at).persian_date);

        return convertView;
    }


}
