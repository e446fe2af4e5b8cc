/*
 * Feeds brand rows (arrow, title, image) into a ListView and narrows them with a case-insensitive
 * title search. getView always reads from mList, while ListFilter searches original_mList and
 * swaps mList for the result, so successive searches never narrow an already narrowed list.
 * reset_data points mList back at the full list, and get_real_index maps a shown brand to its
 * position in the full list by id.
 */
package com.multiplatform.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.bumptech.glide.Glide;
import com.multiplatform.dayan.R;
import com.multiplatform.helper.Constant;
import com.multiplatform.model.BrandObject;

import java.util.LinkedList;

/**
 * ListView adapter for brands that can be filtered by title. mList is the list on screen;
 * original_mList is the full list. Both start as the same object.
 */
public class SelectBrandAdapter extends BaseAdapter implements Filterable {
    public Context ctx;
    public LinkedList<BrandObject> mList, original_mList;
    /**
     * Created on the first getFilter call and reused afterwards, so all callers share one
     * ListFilter.
     */
    private Filter Filter;
    private LayoutInflater mLayoutInflater = null;
    public View temp_view;
    SharedPreferences sp;
    SharedPreferences.Editor spe;

    int h = 0;
    String webservice="";

    public SelectBrandAdapter(LinkedList<BrandObject> mList, Context ctx) {
        this.ctx = ctx;
        this.mList = mList;
        original_mList=mList;
        mLayoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //init sp
        sp=this.ctx.getSharedPreferences("init", Context.MODE_PRIVATE);
        spe=sp.edit();

        //get webservice
        webservice= Constant.get_webservice();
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
            view = li.inflate(R.layout.row_brand, null);
            holder=new ListviewHolder(view);
            view.setTag(holder);
        }else{
            holder= (ListviewHolder) view.getTag();
        }

        // Visibility is set in both branches because a recycled row keeps the arrow state of
        // whatever brand it showed before.
        if (mList.get(i).is_selected)
            holder.select_arrow.setVisibility(View.VISIBLE);
        else
            holder.select_arrow.setVisibility(View.GONE);

        holder.title.setText(mList.get(i).title);
        holder.title.setSelected(true);

        Glide.with(ctx).load(mList.get(i).image_1).into(holder.image);

        return view;
    }

    /**
     * Scans original_mList in order and compares ids with equals, returning the first match. When
     * no id matches it returns 0, the same result as a match at the first entry. Example: full ids
     * [a, b, c] and shown list [c] give 2 for item c.
     */
    public int get_real_index(BrandObject brandObject_item)
    {
        int int_real_index = 0;
        for (int i = 0; i < original_mList.size(); i++) {
            if (original_mList.get(i).id.equals(brandObject_item.id)) {
                int_real_index = i;
                break;
            }
        }
        return  int_real_index;
    }

    @Override
    public Filter getFilter() {
        if (Filter == null) {
            Filter = new ListFilter();
        }
        return Filter;
    }

    public void reset_data() {
        // Restores the reference, so mList and original_mList are again the same object.
        mList = original_mList;
        notifyDataSetChanged();
    }

    public class ListFilter extends Filter {

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces only the reference held in mList; original_mList is left as it was.
            mList = (LinkedList<BrandObject>) results.values;
            notifyDataSetChanged();
        }

        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            LinkedList<BrandObject> FilterList = new LinkedList<BrandObject>();
            // Both sides are lowercased, so "al" matches "Alpha". An empty constraint keeps every
            // item, because any string contains "".
            String filterPattern = constraint.toString().toLowerCase();
            for (int i = 0; i < original_mList.size(); i++) {
                if (original_mList.get(i).title.toLowerCase().contains(filterPattern)) {
                    FilterList.add(original_mList.get(i));
                }
            }
            results.count = FilterList.size();
            results.values = FilterList;
            return results;
        }
    }

}
