/*
 * Feeds a RecyclerView of products, one RecycleHolder per cell inflated from row_home_product.
 * Binding writes the product title, a price text built by MultiplatformHelper from the whole
 * product, and the image_1 picture loaded with Glide into the holder's title, item1_tv and image
 * views. The adapter keeps the caller's list by reference, so the caller must notify it after
 * changing that list.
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
import com.multiplatform.model.ProductObject;

import java.util.LinkedList;

public class HomeProductAdapter extends RecyclerView.Adapter<RecycleHolder> {

    public Context ctx;
    public LinkedList<ProductObject> mList;
    private LayoutInflater mInflater;

    SharedPreferences sp;
    SharedPreferences.Editor spe;

    public HomeProductAdapter(LinkedList<ProductObject> pmList, Context pctx) {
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
        // attachToRoot is false so that the RecyclerView, not the inflater, attaches the cell,
        // while parent still supplies the layout parameters.
        View view = mInflater.inflate(R.layout.row_home_product, parent, false);
        return new RecycleHolder(view);
    }

    // binds the data to the views in each cell
    @Override
    public void onBindViewHolder(@NonNull final RecycleHolder holder, final int position) {
        holder.title.setText(mList.get(position).title);
        // get_price_string receives the whole product rather than one field, so the product
        // decides which values make up the shown price.
        holder.item1_tv.setText(MultiplatformHelper.get_price_string(ctx, mList.get(position)));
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
