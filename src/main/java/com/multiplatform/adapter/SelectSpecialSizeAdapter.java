/*
 * Shows a list of size strings with a single-choice checkbox on each row, plus a case-insensitive
 * substring filter. The checked row is held as selected_item, an index into the currently shown
 * mList. getView draws it and the checkbox listeners change it. publishResults and reset_data both
 * convert it through the selected string, so the same size stays checked when the list is swapped.
 * allow_change is shared state that stops getView's own setChecked calls from counting as user
 * choices.
 */
package com.multiplatform.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;

import com.multiplatform.dayan.R;

import java.util.LinkedList;

public class SelectSpecialSizeAdapter extends BaseAdapter implements Filterable {
    public Context ctx;
    public LinkedList<String> mList, original_mList;
    private Filter Filter;
    private LayoutInflater mLayoutInflater = null;
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    /**
     * This is a position in the shown mList, not in original_mList. Filtering moves it to the
     * checked entry's new position, or to -1 when that entry is filtered out.
     */
    public int selected_item = -1;
    /**
     * While false, checkbox listeners ignore changes; getView turns it off only around its own
     * setChecked calls.
     */
    public boolean allow_change = true;

    public SelectSpecialSizeAdapter(LinkedList<String> mList, Context ctx) {
        this.ctx = ctx;
        this.mList = mList;
        original_mList = mList;
        mLayoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        sp = this.ctx.getSharedPreferences("init", Context.MODE_PRIVATE);
        spe = sp.edit();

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
    public View getView(final int pos, View view, ViewGroup viewGroup) {
        ListviewHolder holder;
        if (view == null) {
            LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = li.inflate(R.layout.row_special_size, null);
            holder = new ListviewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ListviewHolder) view.getTag();
        }

        holder.title.setText(mList.get(pos));

        // A recycled row still carries the listener from its previous position, and setChecked
        // would fire it. Without this guard, that listener would write a stale position into
        // selected_item.
        this.allow_change = false;
        if (pos == selected_item)
            holder.select_checkbox.setChecked(true);
        else
            holder.select_checkbox.setChecked(false);

        this.allow_change = true;

        // A fresh listener is attached on each bind and captures this row's pos. Checking stores
        // pos and unchecking stores -1. The redraw that follows unchecks any previously checked
        // row, which keeps the choice single.
        holder.select_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                try {
                    if (allow_change) {
                        if (b == true)
                            selected_item = pos;
                        else
                            selected_item = -1;

                        notifyDataSetChanged();
                    }
                } catch (Exception ex) {
                }
            }
        });
        return view;
    }

    @Override
    public Filter getFilter() {
        if (Filter == null) {
            Filter = new ListFilter();
        }
        return Filter;
    }


    public  void reset_data() {
        // The checked string is read before the swap, because its index is only valid in the list
        // being replaced.
        String selected = (selected_item >= 0) ? mList.get(selected_item) : null;
        mList = original_mList;
        selected_item = mList.indexOf(selected);
        notifyDataSetChanged();
    }

    public class ListFilter extends Filter {

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Example: shown list ["S","M","L"] with selected_item 2 gives "L". If the new list is
            // ["M"], indexOf returns -1, so nothing is checked. When nothing was selected,
            // indexOf(null) also gives -1 unless the list holds a null. If a string appears twice,
            // the first copy is the one checked.
            String selected = (selected_item >= 0) ? mList.get(selected_item) : null;
            mList = (LinkedList<String>) results.values;
            selected_item = mList.indexOf(selected);
            notifyDataSetChanged();
        }

        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            LinkedList<String> FilterList = new LinkedList<String>();
            // Case-insensitive substring match. An empty constraint keeps every entry, in the same
            // order as original_mList.
            String filterPattern = constraint.toString().toLowerCase();
            for (int i = 0; i < original_mList.size(); i++) {
                if (original_mList.get(i).toLowerCase().contains(filterPattern)) {
                    FilterList.add(original_mList.get(i));
                }
            }
            results.count = FilterList.size();
            results.values = FilterList;
            return results;
        }
    }

}
