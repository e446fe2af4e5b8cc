/*
 * Picks, crops and stores images for a fixed set of ImageView slots, each with a selected flag and
 * an optional delete button. selectImage records which slot is being edited and opens a camera,
 * gallery, delete and cancel dialog. The host activity must pass its activity results to
 * onactivity_result. There, camera and gallery images go to UCrop, and the crop result is shrunk,
 * saved and shown in the slot. The cropped image for slot n is stored as temp n .jpeg in the image
 * directory. get_file_array reports these files, on_destroy deletes them, and OnchangePicListener
 * hears of each added or removed image.
 */
package com.multiplatform.helper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.multiplatform.dayan.R;
import com.multiplatform.model.ProfileImageObject;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.regex.Pattern;

import jp.wasabeef.glide.transformations.BlurTransformation;

public class UploadImageHelper {

    /**
     * May stay null; every notification checks it before calling.
     */
    private OnchangePicListener listener;
    /**
     * Parallel to cam_pic_selected by index: slot i holds image number i+1, which is used in the
     * preference key "image"+(i+1) and the file name temp(i+1).jpeg.
     */
    public LinkedList<ImageView> imageview_array;
    public LinkedList<Boolean> cam_pic_selected;
    /**
     * The host activity must pass results for these request codes to onactivity_result unchanged,
     * or the matching branch never runs.
     */
    private static final int REQUEST_CAMERA = 1888;
    private static final int SELECT_FILE = 1889;
    private static final int REQUEST_CROP = 1890;
    boolean for_post_image;
    Context ctx;
    String webservice = "";
    boolean refreshing = false;
    /**
     * 1-based slot number as text, set by selectImage and read when the crop result arrives to
     * choose the slot and the temp file name.
     */
    String current_image_num = "1";
    int current_image = 0;
    String current_image_view_index = "0";
    public LinkedList<View> delete_btns;
    Uri selectedImageUri;
    int default_pic_id = 0;
    /**
     * Used as the crop aspect ratio width:height, so the default 1 and 1 gives square crops;
     * height greater than width also turns landscape results upright.
     */
    public int height = 1, width = 1;
    /**
     * When compress_image is set, a cropped image whose sides both exceed max_size is shrunk so
     * its longer side equals max_size.
     */
    public boolean compress_image = true;
    public int max_size = 1024;
    /**
     * Optional overlay views: shown after a successful crop and hidden by a delete from the
     * dialog.
     */
    public View alpha_view;
    public ImageView blur_image;
    /**
     * MediaStore entry created before launching the camera, which writes its photo there; read
     * back when REQUEST_CAMERA returns.
     */
    Uri ImageUri;

    SharedPreferences sp;
    SharedPreferences.Editor spe;

    /**
     * For profile use, slot i starts selected when preference "image"+(i+1) is non-empty, and
     * copy_first_image first copies "image" into "image1" so slot 0 reflects it. With
     * for_post_image every slot starts unselected.
     */
    public UploadImageHelper(Context ctx, int default_pic_id, boolean copy_first_image, boolean for_post_image, ImageView... image_array) {
        this.ctx = ctx;
        this.default_pic_id = default_pic_id;
        sp = this.ctx.getSharedPreferences("init", Context.MODE_PRIVATE);
        spe = sp.edit();
        webservice = Constant.get_webservice();
        imageview_array = new LinkedList<>();
        cam_pic_selected = new LinkedList<>();
        this.for_post_image = for_post_image;
        if (!for_post_image && copy_first_image)
            spe.putString("image1", sp.getString("image", "")).commit();
        for (int i = 0; i < image_array.length; i++) {
            imageview_array.add(image_array[i]);
            // For example, the third view passed checks key "image3".
            cam_pic_selected.add(!for_post_image && !sp.getString("image" + (i + 1), "").equals(""));
        }
    }

    /**
     * Must run after the constructor, because visibility is taken from cam_pic_selected; calling
     * it again replaces the button list and its listeners.
     */
    public void set_delete_btns(View... array_delete_btns) {
        delete_btns = new LinkedList<>();
        for (int i = 0; i < array_delete_btns.length; i++) {
            delete_btns.add(array_delete_btns[i]);
            // Button i is paired with slot i. More buttons than image views makes
            // cam_pic_selected.get throw. A null button leaves its slot without one.
            if (delete_btns.get(i) == null)
                continue;
            if (cam_pic_selected.get(i))
                delete_btns.get(i).setVisibility(View.VISIBLE);
            else
                delete_btns.get(i).setVisibility(View.GONE);

            if (delete_btns.get(i) != null) {
                final int index = i;
                delete_btns.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This button hides the image view rather than showing default_pic_id, and
                        // leaves alpha_view and blur_image as they are, unlike delete from the
                        // dialog.
                        cam_pic_selected.set(index, false);
                        imageview_array.get(index).setVisibility(View.GONE);
                        try {
                            delete_btns.get(index).setVisibility(View.GONE);
                        } catch (Exception e) {
                        }
                        // Deletions report an empty path with deleted set to true.
                        if (listener != null)
                            listener.changed(index, true, "");
                    }
                });
            }
        }
    }

    public void setOnChangeListener(OnchangePicListener listener) {
        this.listener = listener;
    }

    public interface OnchangePicListener {
        void changed(int image_index, boolean deleted, String image_path);
    }

    /**
     * The delete entry is added only when show_delete_btn is true and the slot is currently
     * selected.
     */
    public void selectImage(final String current_image_number, boolean show_delete_btn) {
        current_image_num = current_image_number;
        CharSequence[] items = {ctx.getString(R.string.camera), ctx.getString(R.string.gallery), ctx.getString(R.string.cancel)};
        boolean isshowing_delete_item = false;
        int current_image_nu = -1;
        try {
            // current_image_number is 1-based and is turned into a 0-based slot, with 0 clamped to
            // slot 0, and current_image_num follows the clamped slot. If it is not a number, the
            // slot stays -1, so no delete entry is offered and delete does nothing.
            current_image_nu = Integer.valueOf(current_image_number.trim());
            current_image_nu--;
            if (current_image_nu < 0)
                current_image_nu = 0;
            current_image_num = "" + (current_image_nu + 1);
            // For example, "3" becomes slot 2 with current_image_num "3". A number past the last
            // slot makes get throw, so the delete entry is hidden, though the slot index is kept.
            isshowing_delete_item = cam_pic_selected.get(current_image_nu);
        } catch (Exception e) {
            isshowing_delete_item = false;
        }
        if (show_delete_btn && isshowing_delete_item) {
            items = new CharSequence[]{ctx.getString(R.string.camera), ctx.getString(R.string.gallery), ctx.getString(R.string.delete_image), ctx.getString(R.string.cancel)};
        }
        final CharSequence[] final_items = items;
        final int temp_num = current_image_nu;
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Entries are matched by their text rather than position, because the delete entry
                // shifts cancel from index 2 to 3.
                if (final_items[item].equals(ctx.getString(R.string.camera))) {
                    Permissions.check(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE, null, new PermissionHandler() {
                        @Override
                        public void onGranted() {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.TITLE, "");
                            values.put(MediaStore.Images.Media.DESCRIPTION, "Camera");
                            // Kept in a field because the camera result Intent does not return
                            // this Uri; onactivity_result reads it.
                            ImageUri = ctx.getContentResolver().insert(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, ImageUri);
                            ((Activity) ctx).startActivityForResult(intent, REQUEST_CAMERA);
                        }

                        @Override
                        public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                            show_msg(ctx.getString(R.string.error_permission_srorage), "red");
                        }
                    });
                } else if (final_items[item].equals(ctx.getString(R.string.gallery))) {
                    Permissions.check(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE, null, new PermissionHandler() {
                        @Override
                        public void onGranted() {
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            intent.setType("image/*");
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, ImageUri);
                            ((Activity) ctx).startActivityForResult(Intent.createChooser(intent, ctx.getString(R.string.gallery)), SELECT_FILE);
                        }

                        @Override
                        public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                            show_msg(ctx.getString(R.string.error_permission_srorage), "red");
                        }
                    });
                } else if (final_items[item].equals(ctx.getString(R.string.cancel))) {
                    dialog.dismiss();
                } else if (final_items[item].equals(ctx.getString(R.string.delete_image))) {
                    // temp_num is -1 only when the slot number could not be parsed.
                    if (temp_num >= 0) {
                        if (alpha_view != null)
                            alpha_view.setVisibility(View.GONE);
                        if (blur_image != null)
                            blur_image.setVisibility(View.GONE);

                        cam_pic_selected.set(temp_num, false);
                        // With a placeholder resource the view stays visible showing it; without
                        // one the view is hidden.
                        if (default_pic_id != 0)
                            imageview_array.get(temp_num).setImageResource(default_pic_id);
                        else
                            imageview_array.get(temp_num).setVisibility(View.GONE);
                        try {
                            delete_btns.get(temp_num).setVisibility(View.GONE);
                        } catch (Exception e) {
                        }
                        if (listener != null)
                            listener.changed(temp_num, true, "");
                    }
                }
            }
        });
        builder.show();
    }

    /**
     * Any result other than RESULT_OK, such as a cancel, leaves all state and views unchanged.
     */
    public void onactivity_result(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {

            UCrop.Options options = new UCrop.Options();
            // Read at result time, so changing height or width between selectImage and the result
            // still takes effect.
            int crop_height = height;
            int crop_width = width;
            options.setToolbarTitle(ctx.getString(R.string.crop_image));
            if (requestCode == REQUEST_CAMERA) {
                MultiplatformHelper.savefile(ctx, ImageUri);
                selectedImageUri = ImageUri;
                // UCrop writes its output to this per-slot file, which the REQUEST_CROP branch
                // then reads.
                Uri destinationUri = Uri.fromFile(new File(MultiplatformHelper.get_image_dir(ctx) + "/" + "temp" + current_image_num + ".jpeg"));
                UCrop.of(selectedImageUri, destinationUri)
                        .withAspectRatio(crop_width, crop_height)
                        .withOptions(options)
                        .start((Activity) ctx, REQUEST_CROP);
            } else if (requestCode == SELECT_FILE) {
                selectedImageUri = data.getData();
                try {
                    String selectedImagePath = MultiplatformHelper.getRealPathFromURI(ctx, selectedImageUri);
                    // The text after the last "/" is the file name, and the text after its last
                    // "." is the extension. For example, "/x/photo.JPG" gives "JPG", which
                    // lowercases to an accepted "jpg". A name without a dot yields the whole name
                    // and is rejected, and a null path throws into the catch.
                    String[] path_parts = selectedImagePath.split(Pattern.quote("/"));
                    String file_name = "";
                    for (String string : path_parts) {
                        file_name = string;
                    }
                    String[] array = file_name.split(Pattern.quote("."));
                    String req_format = array[array.length - 1];
                    if (!req_format.toLowerCase().equals("png") && !req_format.toLowerCase().equals("jpg") && !req_format.toLowerCase().equals("jpeg")) {
                        Toast.makeText(ctx, ctx.getString(R.string.no_format_support), Toast.LENGTH_LONG).show();
                        return;
                    }
                } catch (Exception ee) {
                    Toast.makeText(ctx, ctx.getString(R.string.no_format_support), Toast.LENGTH_LONG).show();
                    return;
                }

                MultiplatformHelper.savefile(ctx, selectedImageUri);

                Uri destinationUri = Uri.fromFile(new File(MultiplatformHelper.get_image_dir(ctx) + "/" + "temp" + current_image_num + ".jpeg"));
                UCrop.of(selectedImageUri, destinationUri)
                        .withAspectRatio(crop_width, crop_height)
                        .withOptions(options)
                        .start((Activity) ctx, REQUEST_CROP);
            } else if (requestCode == REQUEST_CROP) {
                try {
                    // current_image_num is the slot number selectImage settled on; text that was not
                    // a number throws here and shows the error toast.
                    int key_image_num = Integer.valueOf(current_image_num);
                    String filename = MultiplatformHelper.get_image_dir(ctx) + "/" + "temp" + current_image_num + ".jpeg";
                    int file_height = 0, file_width = 0, new_height = 0, new_width = 0;

                    BitmapFactory.Options new_options = new BitmapFactory.Options();
                    new_options.inJustDecodeBounds = true;
                    // With inJustDecodeBounds only the dimensions are read; no pixel memory is
                    // allocated.
                    BitmapFactory.decodeFile(filename, new_options);
                    file_height = new_options.outHeight;
                    file_width = new_options.outWidth;
                    // The slot is marked selected before the image is processed, so a later
                    // failure shows the error toast with the flag already true.
                    cam_pic_selected.set(key_image_num - 1, true);
                    if (alpha_view != null)
                        alpha_view.setVisibility(View.VISIBLE);
                    if (blur_image != null)
                        blur_image.setVisibility(View.VISIBLE);

                    try {
                        // Missing delete buttons, a null list or too few entries are ignored by
                        // the empty catch.
                        delete_btns.get(key_image_num - 1).setVisibility(View.VISIBLE);
                    } catch (Exception ee) {
                    }

                    // Scale the longer side down to max_size, keeping the aspect ratio
                    try {
                        // Only shrinks when both sides exceed max_size; otherwise the full size is
                        // kept. For example, file_height=3000 and file_width=2000 with max_size
                        // 1024 give new_height=1024 and new_width=1024*2000/3000=682.
                        if (compress_image && file_width > max_size && file_height > max_size) {
                            if (file_height > file_width) {
                                new_height = max_size;
                                new_width = (int) ((new_height * (double) file_width) / file_height);
                            } else {
                                new_width = max_size;
                                new_height = (int) ((new_width * (double) file_height) / file_width);
                            }
                        } else {
                            new_width = file_width;
                            new_height = file_height;
                        }
                    } catch (Exception ee) {
                        new_width = file_width;
                        new_height = file_height;
                    }
                    Bitmap bitmap = getResizedBitmap(new_width, new_height, filename);
                    // With a portrait crop ratio, a bitmap that came out wider than tall is turned
                    // 90 degrees so it matches.
                    if (crop_height > crop_width) {
                        try {
                            if (bitmap.getWidth() > bitmap.getHeight())
                                bitmap = RotateBitmap(bitmap, 90);
                        } catch (Exception ef) {
                        }
                    }
                    // The cropped file is replaced by the resized and possibly rotated bitmap
                    // under the same name, which is the path given to the listener below.
                    new File(filename).delete();
                    MultiplatformHelper.save_bitmap(ctx, bitmap, filename, false);
                    try {
                        // With blur_image null or Glide failing, the exception is swallowed and
                        // the slot is still updated.
                        Glide.with(ctx).load(bitmap)
                                .apply(RequestOptions.bitmapTransform(new BlurTransformation(25, 3))).into(blur_image);
                    } catch (Exception ef) {
                    }
                    imageview_array.get(key_image_num - 1).setImageBitmap(bitmap);
                    imageview_array.get(key_image_num - 1).setVisibility(View.VISIBLE);
                    if (listener != null)
                        listener.changed(key_image_num - 1, false, MultiplatformHelper.get_image_dir(ctx) + "/" + "temp" + current_image_num + ".jpeg");

                } catch (Exception e) {
                    Toast.makeText(ctx, ctx.getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Builds one entry per slot in slot order, with the 0-based index as text. A selected slot
     * gets delete_flag "0" and is_file only if its temp file exists; an unselected slot gets
     * delete_flag "1".
     */
    public LinkedList<ProfileImageObject> get_file_array() {
        LinkedList<ProfileImageObject> obj_array = new LinkedList<>();
        for (int i = 0; i < cam_pic_selected.size(); i++) {
            ProfileImageObject a = new ProfileImageObject();
            a.image_path = MultiplatformHelper.get_image_dir(ctx) + "/temp" + (i + 1) + ".jpeg";
            a.image_file = new File(a.image_path);
            a.index = i + "";
            if (cam_pic_selected.get(i)) {
                if (a.image_file.exists())
                    a.is_file = true;
                a.delete_flag = "0";
            } else
                a.delete_flag = "1";
            obj_array.add(a);
        }
        return obj_array;
    }

    /**
     * Deletes the temp file of every slot, selected or not, so get_file_array paths become invalid
     * after this.
     */
    public void on_destroy() {
        LinkedList<ProfileImageObject> obj_array = get_file_array();
        try {
            for (int i = 0; i < obj_array.size(); i++)
                new File(obj_array.get(i).image_path).delete();
        } catch (Exception e) {
        }
    }

    public void show_msg(String msg, String color) {
        // Requires ctx to be an Activity; the message is shown only if the content view is found.
        View v = ((Activity) ctx).getWindow().getDecorView().findViewById(android.R.id.content);
        if (v != null)
            MultiplatformHelper.show_msg(msg, color, ctx, v);
    }

    /**
     * Decodes at a reduced sample size and then scales to exactly newWidth by newHeight. For
     * example, a 4000 by 3000 file to 1024 by 768 gives inSampleSize min(3, 3) = 3, which the
     * decoder rounds down to 2, so 2000 by 1500 is decoded and then scaled. Equal sizes give a
     * sample size of 1.
     */
    public Bitmap getResizedBitmap(int newWidth, int newHeight, String file) {
        Bitmap bm = null;
        BitmapFactory.Options new_options = new BitmapFactory.Options();
        new_options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, new_options);

        // Calculate inSampleSize
        new_options.inSampleSize = Math.min(new_options.outWidth / newWidth,
                new_options.outHeight / newHeight);

        // Decode bitmap with inSampleSize set
        new_options.inJustDecodeBounds = false;
        new_options.inPurgeable = true;
        bm = BitmapFactory.decodeFile(file, new_options);
        // The decoder subsamples only by powers of two, so the rest is scaled to the exact size
        if (bm != null && (bm.getWidth() != newWidth || bm.getHeight() != newHeight))
            bm = Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);

        return bm;

    }

    /**
     * Returns a new bitmap; a 90 degree turn swaps width and height, and the source is not
     * changed.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
}
