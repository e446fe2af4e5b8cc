/*
 * Backs a ListView of cities that the user can narrow with a case-insensitive title search. Rows
 * are inflated from row_city and recycled through a ListviewHolder kept in the view's tag. Each
 * row shows the title and a checkbox that mirrors is_selected, and its action button reports the
 * row position to the hosting SelectCityActivity. CityFilter builds its matches from
 * original_mList and swaps them into mList, so getCount, getItem and getView follow the filtered
 * rows, while get_real_index and reset_data work against the full list.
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

import com.multiplatform.dayan.R;
import com.multiplatform.dayan.SelectCityActivity;
import com.multiplatform.helper.Constant;
import com.multiplatform.model.CityObject;

import java.util.LinkedList;

/**
 * List adapter for cities with a title filter. mList holds the rows currently shown; original_mList
 * holds the full list, which filtering and get_real_index always read.
 */
public class CityAdapter extends BaseAdapter implements Filterable  
{	
	/**
	 * Rows currently shown. It starts as the same list object as original_mList and is replaced by
	 * each filter result.
	 */
	public LinkedList<CityObject> mList;
	public LinkedList<CityObject> original_mList;
	public Context ctx;
	public View temp_view;

	public boolean single_select = false;
	private Filter Filter;
	private LayoutInflater mLayoutInflater = null;		
	int h =0;
	String webservice = "";
	SharedPreferences sp;
	SharedPreferences.Editor spe;
	
	public CityAdapter(LinkedList<CityObject> list, Context con)
	{
		ctx = con;
		mList = list;
		original_mList = list;
		mLayoutInflater = ( LayoutInflater ) ctx.getSystemService( Context.LAYOUT_INFLATER_SERVICE );		
		sp = ctx.getSharedPreferences("init", Context.MODE_PRIVATE);
		spe = sp.edit();			
		webservice = Constant.get_webservice();		
	}
	
	@Override
	public int getCount()
	{
		return mList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mList.get(position);
	}

	@Override
	public long getItemId(int position)
	{		
		return position;
	}	
	
	
	/**
	 * Maps a row, usually taken from the filtered mList, back to its index in the full list by
	 * matching id with equals. For example, with a full list of ids "5" and "9" filtered down to
	 * the second city, that city sits at row 0 but this returns 1. When no id matches, idx keeps
	 * its starting value of 0.
	 */
	public int get_real_index(CityObject obj) {
		int idx = 0;
		
		for (int i = 0; i < original_mList.size(); i++) {
			if (original_mList.get(i).id.equals(obj.id)) {
				idx = i;
				break;
			}
		}
		
		return idx;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent)	
	{		
		
		
		final ListviewHolder holder;		
		if (convertView == null) {
			LayoutInflater li =  (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.row_city, null);			
		
				holder = new ListviewHolder(convertView);
				convertView.setTag(holder);
			
			
		} else {
			holder = (ListviewHolder) convertView.getTag();
		}
		

		// The checkbox is set in both branches because a recycled row still carries the checkbox
		// state of the row it last showed.
		if(mList.get(pos).is_selected) {
			holder.select_checkbox.setChecked(true);
		} else {
			holder.select_checkbox.setChecked(false);
		}
		
		
		holder.select_checkbox.setVisibility(View.VISIBLE);
		
		holder.title.setText(mList.get(pos).title);	
		
        
		// pos is the index in the currently shown list, not in original_mList. If ctx is not a
		// SelectCityActivity, the cast throws and the empty catch drops the click.
		holder.action_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {                
                try {               
                    ((SelectCityActivity) ctx).on_row_clicked(pos);
                } catch (Exception e) {                    
                }	              
            }
        });        
		
		return convertView;
	}
	

	public class CityFilter extends Filter
    {
    	
        @SuppressWarnings("unchecked")
		@Override
        protected void publishResults(CharSequence constraint, FilterResults results) {        	
            // The Filter framework calls this on the UI thread after performFiltering, and the
            // notify makes the list read the new mList.
            mList = (LinkedList<CityObject>) results.values;
            notifyDataSetChanged();
           
        }
        
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            
            FilterResults results = new FilterResults();         
            LinkedList<CityObject> newValues = new LinkedList<CityObject>();               
            constraint = constraint.toString().toLowerCase();            
            for (int i = 0; i < original_mList.size(); i++) {
            	
                	String title = original_mList.get(i).title.toLowerCase();
                	if (title.contains(constraint)) {                		
                		newValues.add(original_mList.get(i));
                	}
                
            }            
            results.count = newValues.size();
            results.values = newValues;            
            return results;
        }
    }
	@Override
	public Filter getFilter()
	{
		// A single CityFilter is created on first request and reused afterwards.
		if(Filter == null)
			Filter = new CityFilter ();
		
		return Filter;
	}
	
	/**
	 * Shows the full list again without running the filter.
	 */
	public void reset_data() {
    	mList = original_mList;
    	notifyDataSetChanged();
    }
}
