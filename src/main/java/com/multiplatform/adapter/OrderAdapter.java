/*
 * Fills a ListView with order rows taken from a LinkedList of OrderObject. getView reuses rows
 * through the ListviewHolder tag and loads the product image with Glide. It then turns the order's
 * raw fields into labelled text: total price, tire count plus payment service, bank token,
 * national code, address and a localized state. mList is read directly on every call, so callers
 * that change the list must call notifyDataSetChanged.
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
import com.multiplatform.enums.PublishState;
import com.multiplatform.helper.Constant;
import com.multiplatform.helper.MultiplatformHelper;
import com.multiplatform.model.OrderObject;

import java.util.LinkedList;

public  class OrderAdapter extends BaseAdapter {

    public LinkedList<OrderObject> mList;
    public Context ctx;
    private LayoutInflater mLayoutInflater = null;
    private Filter Filter;
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    int h = 0;
    String webservice = "";
    public boolean is_select_template=false;
    public boolean show_ladder=false;
    public boolean force_show_price=false;
    public OrderAdapter(LinkedList<OrderObject> mList, Context context) {
        this.ctx = context;
        this.mList = mList;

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
        // The position doubles as the row id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        View vi=convertView;
        ListviewHolder holder;
        // Follows the same recycling pattern as the other adapters: row_order is inflated only
        // when no view is offered, and the holder travels in the tag.
        if(convertView==null)
        {
            vi = ((LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_order, null);
            holder=new ListviewHolder(vi);
            vi.setTag(holder);
        } else
            holder=(ListviewHolder)vi.getTag();




        Glide.with(ctx)
                .load(mList.get(position).product.image_1)
                .into(holder.image);
        holder.title.setText(mList.get(position).product.title);
        // Price formatting is left to MultiplatformHelper.get_price; only the label is added here.
        holder.item1_tv.setText(ctx.getString(R.string.total_price)+" "+ MultiplatformHelper.get_price(mList.get(position).price));
        // Only the exact value "2", after trimming, gives the two-tire label. "1", an empty string
        // or any other value shows one tire, and a null field would throw on trim.
        String tarh_num=ctx.getString(R.string.one_tire);
        if (mList.get(position).number_of_product.trim().equals("2")){
            tarh_num=ctx.getString(R.string.two_tire);
        }
        // Service codes 1, 2 and 3 each map to one payment-service label prefixed with "+ ", and
        // any other code leaves the suffix empty. For example, number_of_product " 2 " and service
        // "3" yield the two-tire label, a space, then "+ " and the third service label.
        String payment_service_str="";
        if (mList.get(position).service.trim().equals("1")){
            payment_service_str="+ "+ctx.getString(R.string.payment_service1);
        }else if (mList.get(position).service.trim().equals("2")){
            payment_service_str="+ "+ctx.getString(R.string.payment_service2);
        }else if (mList.get(position).service.trim().equals("3")){
            payment_service_str="+ "+ctx.getString(R.string.payment_service3);
        }
        holder.item2_tv.setText(tarh_num+" "+payment_service_str);
        holder.item3_tv.setText(ctx.getString(R.string.bank_token)+" : "+mList.get(position).bank_token);
        holder.item4_tv.setText(ctx.getString(R.string.nation_code)+" : "+mList.get(position).nation_code);
        holder.item5_tv.setText(ctx.getString(R.string.address)+" : "+mList.get(position).address);
        // Unlike the fields above, the state is compared to each PublishState string without
        // trimming. An unmatched value clears the text, so a recycled row does not keep the
        // previous order's state.
        if (mList.get(position).state.equals(PublishState.publish.getValueStr())){
            holder.state_tv.setText(ctx.getString(R.string.publish));
        }else if (mList.get(position).state.equals(PublishState.draft.getValueStr())){
            holder.state_tv.setText(ctx.getString(R.string.draft));
        }else if (mList.get(position).state.equals(PublishState.schedule_publish.getValueStr())){
            holder.state_tv.setText(ctx.getString(R.string.schedule_publish));
        }else if (mList.get(position).state.equals(PublishState.system_product.getValueStr())){
            holder.state_tv.setText(ctx.getString(R.string.system_product));
        }else if (mList.get(position).state.equals(PublishState.pending_payment.getValueStr())){
            holder.state_tv.setText(ctx.getString(R.string.pending_payment));
        }else if (mList.get(position).state.equals(PublishState.success_payment.getValueStr())){
            holder.state_tv.setText(ctx.getString(R.string.success_payment));
        }else if (mList.get(position).state.equals(PublishState.cancel_payment.getValueStr())){
            holder.state_tv.setText(ctx.getString(R.string.cancel_payment));
        }else
            holder.state_tv.setText("");

        return vi;
    }


}
