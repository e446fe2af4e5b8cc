/*
 * Backs a horizontal-style RecyclerView of story cells inflated from row_story. Binding configures
 * each cell's story view: its status, its rotation duration and a start and end color pair chosen
 * by special_flag. It then shows or hides an add badge and loads image_1 with Glide, while a
 * background placeholder stays visible until the picture is ready. Taps are forwarded with the
 * bound position to the OnItemClickListener given through set_listener; with no listener set, taps
 * do nothing.
 */
package com.multiplatform.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.multiplatform.dayan.R;
import com.multiplatform.model.StoryObject;

import java.util.LinkedList;

public class HomeStoryAdapter extends RecyclerView.Adapter<RecycleHolder> {

    public Context ctx;
    public LinkedList<StoryObject> mList;
    private LayoutInflater mInflater;

    SharedPreferences sp;
    SharedPreferences.Editor spe;
    public int refreshing_index = -1;

    public HomeStoryAdapter(LinkedList<StoryObject> pmList, Context pctx) {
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
        View view = mInflater.inflate(R.layout.row_story, parent, false);
        return new RecycleHolder(view);
    }

    // binds the data to the story view in each cell
    @Override
    public void onBindViewHolder(@NonNull final RecycleHolder holder, final int position) {

        holder.story_view.setStatus(mList.get(position).status);
        holder.story_view.setRotateDuration(3700);

        // special_flag is compared with the string "1". Any other value gets the regular accent
        // pair.
        if (mList.get(position).special_flag.equals("1")) {

            holder.story_view.setStartColor(ContextCompat.getColor(ctx, R.color.special_story_color_start));
            holder.story_view.setEndColor(ContextCompat.getColor(ctx, R.color.special_story_color_end));

        } else {
            holder.story_view.setStartColor(ContextCompat.getColor(ctx, R.color.colorAccent));
            holder.story_view.setEndColor(ContextCompat.getColor(ctx, R.color.story_color2));
        }

        // position is captured when the cell is bound, so the listener receives the index from
        // bind time. Each bind attaches a new click listener that replaces the previous one.
        holder.story_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onclick(position, v);
                }
            }
        });

        // an id of "-1" marks the "add story" entry
        if (mList.get(position).id.equals("-1")) {
            // Visibility is set in both branches because a recycled cell may still show the badge
            // from its earlier item.
            holder.add_image.setVisibility(View.VISIBLE);
        } else {
            holder.add_image.setVisibility(View.GONE);
        }

        // The placeholder is made visible again on each bind because a recycled cell may have
        // hidden it after an earlier load.
        holder.bg_story.setVisibility(View.VISIBLE);
        Glide.with(ctx)
                .load(mList.get(position).image_1)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false lets Glide handle the failure in its usual way, and
                        // bg_story stays visible.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // The placeholder is hidden once the picture is ready. Returning false
                        // lets Glide still set the drawable into story_view.
                        holder.bg_story.setVisibility(View.GONE);
                        return false;
                    }
                }).into(holder.story_view);

    }

    /**
     * Null until set_listener is called.
     */
    OnItemClickListener listener;

    public void set_listener(OnItemClickListener pitem) {
        listener = pitem;
    }

    public interface OnItemClickListener {
        void onclick(int position, View v);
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
