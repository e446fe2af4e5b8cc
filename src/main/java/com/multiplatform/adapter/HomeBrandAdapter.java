/*
 * Feeds a RecyclerView of brands, one RecycleHolder per cell inflated from row_home_brand. Binding
 * writes each brand's title into the holder's title view and has Glide load image_1 into its image
 * view. The adapter keeps the caller's list by reference, so changes to that list show only after
 * the caller notifies the adapter.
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
import com.multiplatform.model.BrandObject;

import java.util.LinkedList;

public class HomeBrandAdapter extends RecyclerView.Adapter<RecycleHolder> {

    public Context ctx;
    public LinkedList<BrandObject> mList;
    private LayoutInflater mInflater;

    SharedPreferences sp;
    SharedPreferences.Editor spe;

    public HomeBrandAdapter(LinkedList<BrandObject> pmList, Context pctx) {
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
        // Passing parent with attachToRoot false gives the cell the parent's layout parameters and
        // leaves attaching the cell to the RecyclerView.
        View view = mInflater.inflate(R.layout.row_home_brand, parent, false);
        return new RecycleHolder(view);
    }

    // binds the data to the views in each cell
    @Override
    public void onBindViewHolder(@NonNull final RecycleHolder holder, final int position) {
        holder.title.setText(mList.get(position).title);
        // Glide loads the image asynchronously and ties the request to ctx, so the picture may
        // appear after the text.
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
