/*
 * Holds the child views of one RecyclerView item, looked up once from the item view passed to the
 * constructor, including an InsLoadingView named story_view. Any id that is missing from the
 * inflated layout leaves its field null.
 */
package com.multiplatform.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.multiplatform.dayan.R;
import com.qintong.library.InsLoadingView;

public class RecycleHolder extends RecyclerView.ViewHolder {
    public TextView title;
    public TextView item1_tv;
    public TextView content;
    public ImageView image;
    public View container;
    public InsLoadingView story_view;
    public View cancel_btn;
    /**
     * Unlike the public fields, add_image and bg_story have package access, so only classes in
     * this package can reach them.
     */
    View add_image;
    View bg_story;
    public  RecycleHolder(View v) {
        super(v);
        this.title = v.findViewById(R.id.title_tv);
        this.item1_tv = v.findViewById(R.id.item1_tv);

        this.image = v.findViewById(R.id.image);
        this.container = v.findViewById(R.id.container);
        this.content = v.findViewById(R.id.content_tv);
        this.story_view = v.findViewById(R.id.story_view);
        this.add_image = v.findViewById(R.id.add_image);
        this.bg_story = v.findViewById(R.id.bg_story);
        this.cancel_btn = v.findViewById(R.id.cancel_btn);

    }
}
