/*
 * Shows one image full screen: onCreate hands the URL string from the launching intent's "data"
 * extra to Glide, which loads it into the layout's image view, and the close button ends the
 * screen.
 */
package com.multiplatform.dayan;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

// Shows the image URL in extra "data" full screen
public class ImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_layout);

        Glide.with(this).load(getIntent().getStringExtra("data")).into((ImageView) findViewById(R.id.image_view));

        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing only finishes the activity and sets no result for the caller.
                finish();
            }
        });
    }
}
