/*
 * Shows the chosen regions as removable rows in a RecyclerView, each with the region title and a
 * cancel button. A click on the cancel button passes that RegionObject to remove_selected_item on
 * the hosting SelectRegionActivity. For that reason the Context given to the constructor must be
 * that activity, or the cast fails when the button is clicked.
 */
package com.multiplatform.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.multiplatform.dayan.R;
import com.multiplatform.dayan.SelectRegionActivity;
import com.multiplatform.model.RegionObject;

import java.util.LinkedList;

public class SelectedRegionAdapter extends RecyclerView.Adapter<RecycleHolder>
{
    public Context ctx;
    public LinkedList<RegionObject> mList;
    private LayoutInflater mInflater;

    SharedPreferences sp;
    SharedPreferences.Editor spe;

    public SelectedRegionAdapter(LinkedList<RegionObject> mList, Context ctx) {
        this.ctx = ctx;
        this.mList = mList;
        mInflater = LayoutInflater.from(ctx);
        sp=this.ctx.getSharedPreferences("init", Context.MODE_PRIVATE);
        spe=sp.edit();
    }

    @Override
    public RecycleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attach set to false gives the row layout params from the
        // RecyclerView, which then attaches the row itself.
        View view = mInflater.inflate(R.layout.row_selected_item, parent, false);
        return new RecycleHolder(view);
    }

    @Override
    public void onBindViewHolder(RecycleHolder holder, final int position) {
        holder.title.setText(mList.get(position).title);
        // The listener is replaced on each bind, so a recycled holder reports the item at the
        // position it was last bound to.
        holder.cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SelectRegionActivity) ctx).remove_selected_item(mList.get(position));

            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    Object getItem(int position) {
        return mList.get(position);
    }

}
