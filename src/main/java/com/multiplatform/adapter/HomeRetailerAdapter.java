/*
 * Feeds a RecyclerView of retailers, one RecycleHolder per cell inflated from the layout it shares
 * with the wholesaler and ring adapters. Binding writes the retailer title, a label for its
 * type_work, and the image_1 picture loaded with Glide into the holder's title, item1_tv and image
 * views. The list is held by reference, so the caller must notify the adapter after changing it.
 */
package com.multiplatform.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.multiplatform.dayan.R;
import com.multiplatform.helper.MultiplatformHelper;
import com.multiplatform.model.RetailerObject;

import java.util.LinkedList;

public class HomeRetailerAdapter extends RecyclerView.Adapter<RecycleHolder> {

    public Context ctx;
    public LinkedList<RetailerObject> mList;
    private LayoutInflater mInflater;

    SharedPreferences sp;
    SharedPreferences.Editor spe;

    public HomeRetailerAdapter(LinkedList<RetailerObject> pmList, Context pctx) {
        ctx = pctx;
        mList = pmList;
        mInflater = LayoutInflater.from(ctx);
        sp = ctx.getSharedPreferences("init", Context.MODE_PRIVATE);
        spe = sp.edit();
    }

    // inflates the cell layout from xml when needed
    @Override
    @NonNull
    public RecycleHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // This layout is shared with the wholesaler and ring adapters, so it must contain the
        // title, item1_tv and image views that every one of them binds.
        View view = mInflater.inflate(R.layout.row_home_retailer_wholesailer, parent, false);
        return new RecycleHolder(view);
    }

    // binds the data to the views in each cell
    @Override
    public void onBindViewHolder(@NonNull final RecycleHolder holder, final int position) {
        holder.title.setText(mList.get(position).title);
        // type_work is not shown as it is; MultiplatformHelper.get_label_work_type turns it into
        // display text with the help of ctx.
        holder.item1_tv.setText(MultiplatformHelper.get_label_work_type(mList.get(position).type_work, ctx));
        Glide.with(ctx).load(mList.get(position).image_1).into(holder.image);
    }

    // total number of cells
    @Override
    public int getItemCount() {
        return mList.size();
    }


    // returns the item at the given position
    Object getItem(int id) {
        return mList.get(id);
    }
}
