/*
 * Feeds one RecyclerView with a mixed list of retailers and wholesalers, all using the shared
 * retailer and wholesaler cell layout. Binding checks each element's runtime type, casts it, and
 * writes its title, a work-type label from MultiplatformHelper and its Glide-loaded image_1 into
 * the same three holder views. The list is held by reference, so the caller must notify the
 * adapter after changing it.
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
import com.multiplatform.model.WholesalerObject;

import java.util.LinkedList;

public class HomeRingAdapter extends RecyclerView.Adapter<RecycleHolder> {

    public Context ctx;
    /**
     * Elements must be RetailerObject or WholesalerObject. onBindViewHolder treats every element
     * that is not a RetailerObject as a WholesalerObject, so any other type fails that cast.
     */
    public LinkedList<Object> mList;
    private LayoutInflater mInflater;

    SharedPreferences sp;
    SharedPreferences.Editor spe;

    public HomeRingAdapter(LinkedList<Object> pmList, Context pctx) {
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
        View view = mInflater.inflate(R.layout.row_home_retailer_wholesailer, parent, false);
        return new RecycleHolder(view);
    }

    // binds the data to the views in each cell; items are either retailers or wholesalers
    @Override
    public void onBindViewHolder(@NonNull final RecycleHolder holder, final int position) {

        // The two branches fill the same views the same way; only the cast differs, because the
        // list is typed as Object.
        if (mList.get(position) instanceof RetailerObject) {
            RetailerObject obj = (RetailerObject) mList.get(position);
            holder.title.setText(obj.title);
            holder.item1_tv.setText(MultiplatformHelper.get_label_work_type(obj.type_work, ctx));
            Glide.with(ctx).load(obj.image_1).into(holder.image);
        } else {
            WholesalerObject obj = (WholesalerObject) mList.get(position);
            holder.title.setText(obj.title);
            holder.item1_tv.setText(MultiplatformHelper.get_label_work_type(obj.type_work, ctx));
            Glide.with(ctx).load(obj.image_1).into(holder.image);
        }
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
