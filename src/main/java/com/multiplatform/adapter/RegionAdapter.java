/*
 * Shows region or city rows, each with a checkbox that mirrors is_selected and an action button
 * that calls back into whichever selection activity owns the context. Text search goes through
 * RegionFilter: performFiltering builds a new list from original_mList on a worker thread, and
 * publishResults swaps it into mList on the UI thread. reset_data restores the full list. Because
 * positions then refer to the filtered list, get_real_index maps an item back to its index in the
 * full list.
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
import android.widget.ListView;

import com.multiplatform.dayan.R;
import com.multiplatform.dayan.SelectCityActivity;
import com.multiplatform.dayan.SelectRegionActivity;
import com.multiplatform.helper.Constant;
import com.multiplatform.model.RegionObject;

import java.util.LinkedList;

/**
 * Filterable adapter for region or city rows. original_mList keeps the full list. Filtering swaps
 * mList for a new list, and reset_data points mList back at the full one.
 */
public  class RegionAdapter extends BaseAdapter implements Filterable {

    public LinkedList<RegionObject> mList;
    public LinkedList<RegionObject> original_mList;
    public Context ctx;
    private LayoutInflater mLayoutInflater = null;
    private Filter Filter;
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    int h = 0;
    String webservice = "";
    public RegionAdapter(LinkedList<RegionObject> mList, Context context) {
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
        // The position is relative to the current, possibly filtered, mList.
        return position;
    }

    @Override
    public View getView(final int pos, View convertView, final ViewGroup parent) {

        View vi=convertView;
        ListviewHolder holder;
        if(convertView==null)
        {
            vi = ((LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_city, null);
            holder=new ListviewHolder(vi);
            vi.setTag(holder);
        } else
            holder=(ListviewHolder)vi.getTag();


        // The checked state is set in both branches, so a recycled row does not keep another
        // region's tick.
        if ( mList.get(pos).is_selected){
            holder.select_checkbox.setChecked(true);
        }else {
            holder.select_checkbox.setChecked(false);
        }
        holder.select_checkbox.setVisibility(View.VISIBLE);

        holder.title.setText(mList.get(pos).title);
        // pos is the row's index in the list as currently filtered, not its index in
        // original_mList.
        holder.action_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the adapter is shared by both selection screens; only the matching cast succeeds
                try {
                    ((SelectRegionActivity)ctx).on_row_clicked(pos);
                }catch (Exception e){

                }
                try {
                    // in SelectCityActivity the button acts on its region, as a tap on the region row does
                    ((ListView)((SelectCityActivity)ctx).findViewById(R.id.region_listview)).performItemClick(v, pos, pos);
                }catch (Exception e){

                }


            }
        });

        return vi;
    }

    @Override
    public Filter getFilter() {
        // The filter is created lazily and then reused, so one instance serves every getFilter
        // call.
        if (Filter == null) {
            Filter = new RegionFilter();
        }

        return Filter;
    }
    /**
     * Drops any filter result by pointing mList back at the full list and redrawing.
     */
    public void reset_data(){
        mList=original_mList;
        notifyDataSetChanged();
    }
    /**
     * Finds the first item in the full list whose id equals r's id, by linear search. A filtered
     * item that shows at position 0 but sits fourth in the full list returns 3. When no id
     * matches, the method returns 0, which looks the same as a match at the first index.
     */
    public int get_real_index(RegionObject r){
        int index=0;
        for (int i=0;i<original_mList.size();i++){
            if (original_mList.get(i).id.equals(r.id)){
                index=i;
                break;
            }
        }
        return index;
    }
    public class RegionFilter extends Filter {

        /**
         * Runs on the UI thread. Only mList is replaced; original_mList is left as it was.
         */
        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {

            // We pass it to the list data
            mList = (LinkedList<RegionObject>) results.values;

            // Makes the ListView query getCount and getView again against the newly published
            // list.
            notifyDataSetChanged();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Runs on a worker thread and reads only original_mList.
            FilterResults results = new FilterResults();

            LinkedList<RegionObject> FilteredArrList = new LinkedList<RegionObject>();

            // Lowercasing both sides makes the match case-insensitive in the default locale. An
            // empty constraint matches every title, giving a new list with all items, and a null
            // constraint would throw here.
            String cs=constraint.toString().toLowerCase();

            for (int i = 0; i < original_mList.size(); i++)
            {
                // This is a substring match anywhere in the title, for example "park" matches both
                // "North Park" and "Parkside". Matches keep their order from the full list.
                if (original_mList.get(i).title.toLowerCase().contains(cs))
                    FilteredArrList.add(original_mList.get(i));
            }

            results.count = FilteredArrList.size();
            results.values = FilteredArrList;

            return results;
        }

    }


}
