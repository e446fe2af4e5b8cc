/*
 * Shows one slider image and its caption from the "image_link" and "title" arguments, and opens
 * ImageActivity with the same link when the image is tapped. Each view setup has its own try
 * block, so a failure on the image still leaves the caption set.
 */
package com.multiplatform.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.multiplatform.dayan.ImageActivity;
import com.multiplatform.dayan.R;

public class ImageFragment extends Fragment {
    String image_link;
    String title;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both arguments are read outside any try block, so the fragment needs an arguments
        // Bundle.
        image_link = getArguments().getString("image_link");
        title = getArguments().getString("title");
        View v = inflater.inflate(R.layout.row_slider, container, false);
        try {
            ImageView imageView = v.findViewById(R.id.img);
            Glide.with(getActivity()).load(image_link).into(imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The viewer gets the link under the "data" extra.
                    startActivity(new Intent(getActivity(), ImageActivity.class).putExtra("data", image_link));
                }
            });
        } catch (Exception er) {

        }

        try {
            TextView textView = v.findViewById(R.id.title_image);
            textView.setText(title);
        } catch (Exception er) {

        }

        return v;
    }
}
