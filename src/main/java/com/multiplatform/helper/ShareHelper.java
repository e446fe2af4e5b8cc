/*
 * Shares content through the system chooser. share_text sends plain text at once. Running the task
 * downloads image_url on a worker into share.jpg in the app's external files directory, then
 * shares that file with the text through a FileProvider content URI. It falls back to text alone
 * when image sharing is off, the download fails or the URI cannot be built. While it runs, it can
 * swap the clicked view for a loading view.
 */
package com.multiplatform.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

// shares a text, or an image from the server with a text, through the system's share sheet
public class ShareHelper extends NewAsyncTask<Boolean, Boolean, Boolean> {
    Context ctx;
    String image_url;
    String text;
    View loading_view;
    View clicked_view;
    boolean share_image;
    boolean show_loading;
    /**
     * Every share writes the same file name, so each download overwrites the last.
     */
    File image_file;

    public ShareHelper(Context ctx, String image_url, String text, View loading_view, View clicked_view, boolean share_image, boolean show_loading) {
        this.ctx = ctx;
        this.image_url = image_url;
        this.text = text;
        this.loading_view = loading_view;
        this.clicked_view = clicked_view;
        this.share_image = share_image;
        this.show_loading = show_loading;
        image_file = new File(ctx.getExternalFilesDir(null), "share.jpg");
    }

    //====================================================================================================================================
    public static void share_text(Context ctx, String text) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(share, "Share");
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(ctx instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(chooser);
    }

    //====================================================================================================================================
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (show_loading) {
            if (loading_view != null) loading_view.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the clicked view's space, so the layout doesn't shift while loading.
            if (clicked_view != null) clicked_view.setVisibility(View.INVISIBLE);
        }
    }

    // the image is downloaded to share.jpg; false when there is none to share
    @Override
    protected Boolean doInBackground(Boolean... params) {
        // False sends onPostExecute straight to the text-only share.
        if (!share_image) {
            return false;
        }
        try {
            Response response = new OkHttpClient().newCall(new Request.Builder().url(image_url).build()).execute();
            // A non-2xx answer closes the response and falls back to text.
            if (!response.isSuccessful()) {
                response.close();
                return false;
            }
            byte[] bytes = response.body().bytes();
            FileOutputStream out = new FileOutputStream(image_file);
            out.write(bytes);
            out.close();
            // An empty body counts as failure, so an empty file is never shared.
            return bytes.length > 0;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (show_loading) {
            if (loading_view != null) loading_view.setVisibility(View.GONE);
            if (clicked_view != null) clicked_view.setVisibility(View.VISIBLE);
        }
        if (!result) {
            share_text(ctx, text);
            return;
        }
        try {
            // The authority is the package name twice, joined by a dot; it must match a declared
            // FileProvider's authority, or the exception below falls back to text.
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + "." + ctx.getPackageName(), image_file);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.putExtra(Intent.EXTRA_TEXT, text);
            // Lets the receiving app read the content URI.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(share, "Share");
            if (!(ctx instanceof Activity)) {
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            ctx.startActivity(chooser);
        } catch (Exception e) {
            share_text(ctx, text);
        }
    }
    //====================================================================================================================================
}
