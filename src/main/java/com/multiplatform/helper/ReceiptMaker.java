/*
 * Renders a view into a bitmap and saves it as receipt.jpg in the "files" directory. The
 * constructor fixes image_path. getBitmapFromView then lays the view out at screen width, draws it
 * onto a canvas with a fixed aspect ratio, and writes the result without cropping through
 * MultiplatformHelper.save_bitmap.
 */
package com.multiplatform.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;

public class ReceiptMaker {
    Context ctx;
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    public String image_path = "";

    public ReceiptMaker(Context ctx) {
        this.ctx = ctx;
        sp = ctx.getSharedPreferences("init", Context.MODE_PRIVATE);
        spe = sp.edit();
        // The constructor calls get_directory, which deletes and recreates the "files" directory
        // (the delete fails while it holds files); mkdirs makes sure it is there.
        image_path = MultiplatformHelper.get_directory(ctx) + File.separator + "receipt.jpg";
        new File(image_path).getParentFile().mkdirs();
    }

    public Bitmap getBitmapFromView(Context context, View view) {
        // Sets the width to match the parent and the height to wrap content, then measures the
        // view against the exact screen width and height.
        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        view.measure(View.MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, View.MeasureSpec.EXACTLY));
        int width = view.getMeasuredWidth();
        // Height follows width by the ratio 1763/1643 and ignores the measured height. A width of
        // 1080 pixels gives 1080 * 1763 / 1643 ≈ 1158.9, truncated to 1158.
        int height = (int) (width * 1763.0 / 1643.0);
        view.layout(0, 0, width, height);
        Bitmap returnedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        view.draw(canvas);

        // The bitmap is returned whatever save_bitmap reports.
        if (returnedBitmap != null) {
            MultiplatformHelper.save_bitmap(context, returnedBitmap, image_path, false);
        }
        return returnedBitmap;
    }

    //==============================================================================================
}
