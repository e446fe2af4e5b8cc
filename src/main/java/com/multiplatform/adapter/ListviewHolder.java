/*
 * Caches the child views of one list row so that an adapter can look them up once, store the
 * holder as the row's tag, and reuse it when the row view is recycled. Each adapter inflates its
 * own row layout and reads only the fields that layout provides.
 */
package com.multiplatform.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.cardview.widget.CardView;

import com.multiplatform.dayan.R;

class ListviewHolder {
    public TextView title;
    public TextView title2;
    public TextView item1_tv;
    public TextView item2_tv;
    public TextView item3_tv;
    public TextView item4_tv;
    public TextView item5_tv;
    public TextView content;
    public TextView state_tv;
    public TextView date_tv;
    public TextView city_tv;
    public TextView report_btn;
    public View select_arrow;
    public View action_btn;
    public View action_loading;
    public AppCompatCheckBox select_checkbox;
    public ImageView image;
    public CardView bg_card;
    /**
     * findViewById returns null for any id that is missing from the inflated layout. Which fields
     * end up non-null therefore depends on the row layout passed in, and an adapter must only
     * touch the fields its own layout defines.
     */
    public ListviewHolder(View v) {
        this.title = v.findViewById(R.id.title_tv);
        this.item1_tv = v.findViewById(R.id.item1_tv);
        this.item2_tv = v.findViewById(R.id.item2_tv);
        this.item3_tv = v.findViewById(R.id.item3_tv);
        this.item4_tv = v.findViewById(R.id.item4_tv);
        this.item5_tv = v.findViewById(R.id.item5_tv);
        this.date_tv = v.findViewById(R.id.date_tv);
        this.content = v.findViewById(R.id.content_tv);
        this.state_tv = v.findViewById(R.id.state_tv);
        this.city_tv = v.findViewById(R.id.city_tv);
        this.image = v.findViewById(R.id.image);
        this.report_btn = v.findViewById(R.id.report_btn);
        this.select_checkbox = v.findViewById(R.id.select_checkbox);
        this.select_arrow = v.findViewById(R.id.select_arrow);
        this.bg_card = v.findViewById(R.id.bg_card);
        this.action_loading = v.findViewById(R.id.action_loading);
        this.action_btn = v.findViewById(R.id.action_btn);
    }
}
