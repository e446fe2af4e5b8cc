/*
 * Static helpers shared across the app: an email format check, image and file storage under the
 * app-specific external files directory, toast and snackbar messages, number and price formatting,
 * Base64 text, device details, and labels built from JSON arrays of enum codes. The image methods
 * share one fixed location: get_image_dir creates the MultiPlatform folder, get_image_path names
 * temp.jpeg inside it, and save_bitmap and savefile write there. The price methods read the
 * current settings and the current user, apply a percent that depends on the user's type, and pass
 * the result to get_price for comma grouping. The class holds no fields, so its state lives on
 * disk, in those stored objects and in the platform.
 */
package com.multiplatform.helper;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.multiplatform.dayan.R;
import com.multiplatform.enums.SuitableType;
import com.multiplatform.enums.UseOfType;
import com.multiplatform.enums.UserType;
import com.multiplatform.enums.WorkType;
import com.multiplatform.model.ProductObject;
import com.multiplatform.model.SettingAppObject;
import com.multiplatform.model.UserObject;

import es.dmoral.toasty.Toasty;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class MultiplatformHelper {
    //====================================================================================================================================
    public static boolean validateEmailAddress(String emailAddress) {
        Pattern emailPattern = Pattern.compile("^[(a-zA-Z-0-9-\\_\\+\\.)]+@([a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,}$");
        Matcher emailMatcher = emailPattern.matcher(emailAddress);
        if (emailMatcher.matches()) {
            return true;
        } else {
            return false;
        }
    }
    //====================================================================================================================================
    public static String get_image_dir(Context ctx) {
        // Creates the MultiPlatform folder if it is missing and swallows any exception. The path
        // is returned either way, so callers get a path even when the folder could not be made.
        try {
            File fileDir = new File(ctx.getExternalFilesDir(null) + File.separator + "MultiPlatform");
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
        } catch (Exception e) {
        }

        return ctx.getExternalFilesDir(null) + File.separator + "MultiPlatform";

    }

    //====================================================================================================================================
    public static String get_image_path(Context ctx) {
        // Building this path does not create the folder, so anything that writes here calls
        // get_image_dir first, as save_bitmap and savefile do.
        return ctx.getExternalFilesDir(null) + File.separator + "MultiPlatform/temp.jpeg";

    }

    //====================================================================================================================================
    public static boolean save_bitmap(Context ctx, Bitmap bm, String image_path, boolean square_image) {
        // Makes sure the shared image folder exists even when image_path points somewhere else.
        // Any old file at image_path is then removed before writing.
        File fileDir = new File(get_image_dir(ctx));
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        File file = new File(image_path);
        if (file.exists()) {
            file.delete();
        }
        if (square_image) {
            try {
                Bitmap bitmap2 = null;
                // Crops a square centred on the longer side. For 800x600 the x offset is 400 - 300
                // = 100 and the crop is 600x600. For 600x800 the y offset is 400 - 300 = 100.
                if (bm.getWidth() >= bm.getHeight()) {
                    bitmap2 = Bitmap.createBitmap(bm, bm.getWidth() / 2 - bm.getHeight() / 2, 0, bm.getHeight(), bm.getHeight());
                } else {
                    bitmap2 = Bitmap.createBitmap(bm, 0, bm.getHeight() / 2 - bm.getWidth() / 2, bm.getWidth(), bm.getWidth());
                }
                // If cropping throws, bm stays the uncropped bitmap and saving goes on.
                if (bitmap2 != null) {
                    bm = bitmap2;
                }
            } catch (Exception e) {
            }
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(image_path);
            // Writes a JPEG at quality 65. The boolean returned by the method reflects only
            // whether opening, writing or closing threw.
            bm.compress(Bitmap.CompressFormat.JPEG, 65, out);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Closing sits in finally so the stream is released after a failed write too. A
            // failure while closing also makes the method return false.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    //====================================================================================================================================
    public static void show_toast(String what, String style, Context ctx) {
        // Any style other than "red" or "green" gives a plain toast without an icon.
        if (style.equals("red")) {
            Toasty.error(ctx, what, Toast.LENGTH_SHORT, true).show();
        } else if (style.equals("green")) {
            Toasty.success(ctx, what, Toast.LENGTH_SHORT, true).show();
        } else {
            Toasty.normal(ctx, what, Toast.LENGTH_SHORT).show();
        }

    }

    //====================================================================================================================================
    public static void show_msg(String msg, String style, Context ctx,View root) {
        // Shows a long snackbar anchored to root, and the "Action" label has no listener. "red"
        // and "green" set the background from app colour resources; any other style keeps the
        // default look.
        Snackbar snackbar = Snackbar.make(root, msg, Snackbar.LENGTH_LONG).setAction("Action", null);

        if (style.equals("red")) {
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(ctx, R.color.material_red));
        }
        if (style.equals("green")) {
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(ctx, R.color.material_green2));
        }
        snackbar.show();
    }
    //====================================================================================================================================
    // Groups the digits of a number in threes, separated by commas
    public static String get_price(String input) {
        // A null input becomes "" and existing commas are dropped. Characters are then copied from
        // the right, with a comma put in before each new group of three. "1234567" becomes
        // "1,234,567". An input of three characters or fewer comes back trimmed but otherwise
        // unchanged.
        input = (input == null) ? "" : input;
        String out = "";
        int counter = 0;
        input = input.trim();
        input = input.replace(",", "");
        if (input.length() > 3) {
            for (int i = input.length(); i > 0; i--) {
                if (counter == 3) {
                    out = "," + out;
                    counter = 0;
                }
                out = input.substring(i - 1, i) + out;
                counter++;
            }
        } else {
            out = input;
            out = out.replace(",", "");
        }
        return out;
    }

    //====================================================================================================================================
    public static String get_directory(Context ctx) {
        // This "files" folder is separate from the MultiPlatform folder used for images.
        String root = ctx.getExternalFilesDir(null) + File.separator + "files";

        File file = new File(root);
        try {
            // An existing directory is deleted (which fails while it holds files) and then made
            // again; a missing one is made.
            if (file.exists()) {
                file.delete();
            }
            file.mkdir();

        } catch (Exception e) {
        }

        return root;
    }

    //====================================================================================================================================
    public static String base64encode(String input) {

        // Encodes the UTF-8 bytes as Base64 on a single line (NO_WRAP). If encoding throws, the
        // input is returned unchanged.
        try {
            byte[] data = input.getBytes("UTF-8");
            input = Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
        }
        return input;
    }

    public static String base64decode(String input) {

        // Reverses base64encode. Input that is not valid Base64 makes decode throw, and the
        // original string is then returned as it is.
        try {
            byte[] data = Base64.decode(input, Base64.NO_WRAP);
            input = new String(data, "UTF-8");
        } catch (Exception e) {
        }
        return input;
    }
    //====================================================================================================================================
    public static void open_url(Context context, String url) {
        // Hands the URL to whichever app handles ACTION_VIEW. If no app can handle it,
        // startActivity throws, the exception is swallowed and nothing is shown.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(i);
        } catch (Exception e) {

        }

    }

    //====================================================================================================================================
    public static boolean copyFile(String inputPath, String outputPath) {
        try {
            // Copies only when the shared external storage root reports that it is writable.
            // Try-with-resources closes both channels. Any exception, such as a missing output
            // folder, returns false.
            if (Environment.getExternalStorageDirectory().canWrite()) {
                File inputFile = new File(inputPath);
                File outputFile = new File(outputPath);

                if (inputFile.exists()) {
                    try (FileChannel src = new FileInputStream(inputFile).getChannel();
                         FileChannel dst = new FileOutputStream(outputFile).getChannel()) {
                        // Copies src.size() bytes into the destination from position 0.
                        // FileOutputStream has already truncated that file.
                        dst.transferFrom(src, 0, src.size());
                    }
                    return true;
                }
            }

        } catch (Exception e) {
            return false;
        }
        // Storage not writable or no source file: nothing was copied.
        return false;
    }

    //====================================================================================================================================
    public static String get_number_str(String num) {
        // Abbreviates using integer division: "1500" gives "1K" and "2500000" gives "2M". Values
        // up to 999, and text that does not parse as a long, come back as given.
        String result = num;
        try {
            long number = Long.valueOf(num.trim());
            if (number > 999999) {
                result = (int) (number / 1000000) + "M";
            } else if (number > 999) {
                result = (int) (number / 1000) + "K";
            }
        } catch (Exception e) {
        }
        return result;
    }

//====================================================================================================================================

    public static int get_file_type_drawable_id(Context ctx, String type) {
        // video_icon is both the icon for "video" and the fallback for any type not listed.
        int id = R.drawable.video_icon;
        if (type.equals("video")) {
            id = R.drawable.video_icon;
        } else if (type.equals("audio")) {
            id = R.drawable.audio_icon;
        } else if (type.equals("pdf")) {
            id = R.drawable.pdf_icon;
        } else if (type.equals("image")) {
            id = R.drawable.image_icon;
        }
        return id;
    }
//====================================================================================================================================

    public static void animate_arrow_bottom(Context context, View iv_arrow) {

        try {
            // Moves the view down 20 pixels and back over 1.5 seconds, repeating forever with
            // ease-in and ease-out. The animator is not returned, so callers cannot stop it
            // through this method.
            ObjectAnimator animator = ObjectAnimator.ofFloat(iv_arrow, View.TRANSLATION_Y, 0, 20, 0);
            animator.setDuration(1500
            );
            animator.setRepeatCount(ObjectAnimator.INFINITE);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.start();
        } catch (Exception e) {

        }
    }
//====================================================================================================================================

    public static String getRealPathFromURI(Context ctx, Uri contentUri) {
        String result = "";
        // Asks the content provider for the MediaStore DATA column, which holds a file-system
        // path, and reads it from the first row. getColumnIndexOrThrow throws if the provider does
        // not offer that column.
        String[] proj = {MediaStore.Images.Media.DATA};
        // A provider without a cursor gives "", and the cursor is closed even when the lookup throws.
        try (Cursor cursor = ctx.getContentResolver().query(contentUri, proj, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                result = cursor.getString(column_index);
            }
        }
        return result;
    }

    //====================================================================================================================================

    public static void savefile(Context ctx, Uri sourceFileUri) {
        // Copies the file behind a content Uri into temp.jpeg. getRealPathFromURI first resolves
        // the Uri to a path, then the bytes are copied 1 KB at a time. The method returns nothing
        // and swallows I/O errors, so callers can only check the file to learn whether the copy
        // worked.
        File fileDir = new File(get_image_dir(ctx));
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        File file = new File(get_image_path(ctx));
        // Any older temp.jpeg is deleted first, and the output stream is also opened with append
        // set to false.
        if (file.exists()) {
            file.delete();
        }
        String sourceFilePath = getRealPathFromURI(ctx, sourceFileUri);
        String destinationFilePath = get_image_path(ctx);

        byte[] buffer = new byte[1024];

        BufferedInputStream br = null;
        BufferedOutputStream bw = null;
        try {
            br = new BufferedInputStream(new FileInputStream(sourceFilePath));
            bw = new BufferedOutputStream(new FileOutputStream(destinationFilePath, false));
            // read returns -1 at the end of the stream. Each pass writes only len bytes, because
            // the last read may fill only part of the buffer.
            int len = br.read(buffer);
            while (len != -1) {
                bw.write(buffer, 0, len);
                len = br.read(buffer);
            }
        } catch (IOException ex) {

        } finally {
            // bw.close also flushes the buffered output, so the last bytes reach the file only
            // once it runs.
            try {
                if (br != null)
                    br.close();            //close input stream
                if (bw != null)
                    bw.close();            //close output stream
            } catch (IOException ex) {

            }
        }

    }

    //====================================================================================================================================
    public static String getDeviceUniqueID(Context ctx) {
        // Reads ANDROID_ID from secure settings. Both a thrown exception and a null value give "",
        // so the result is never null.
        String device_uuid = "";
        try {
            device_uuid = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }
        if (device_uuid == null)
            device_uuid = "";
        return device_uuid;
    }

    //====================================================================================================================================
    public static String getAndroidVersion() {
        String release = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;
        // Gives the SDK level and the release name in the form "Android SDK: <level> (<release>)".
        return "Android SDK: " + sdkVersion + " (" + release + ")";
    }

    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String name = Build.PRODUCT;
        // Gives the form "(manufacturer) model - product".
        return "(" + manufacturer + ")" + " " + Build.MODEL + " - " + name;
    }

    //====================================================================================================================================
    public static String get_label_work_type(String json, Context ctx) {
        // Parses json as an array of codes and joins the matching WorkType labels with " - " in
        // array order. Codes that match no WorkType value add nothing. Invalid JSON gives "".
        String out = "";

        try {
            JSONArray jsa = new JSONArray(json);
            for (int i = 0; i < jsa.length(); i++) {
                if (jsa.getString(i).equals(WorkType.savari.getValueStr())) {
                    out += " - " + ctx.getString(R.string.work_type_savari);
                }
                if (jsa.getString(i).equals(WorkType.kamioni.getValueStr())) {
                    out += " - " + ctx.getString(R.string.work_type_kamioni);
                }
                if (jsa.getString(i).equals(WorkType.sanati.getValueStr())) {
                    out += " - " + ctx.getString(R.string.work_type_sanati);
                }
                if (jsa.getString(i).equals(WorkType.keshavarzi.getValueStr())) {
                    out += " - " + ctx.getString(R.string.work_type_keshavarzi);
                }
                if (jsa.getString(i).equals(WorkType.offroad.getValueStr())) {
                    out += " - " + ctx.getString(R.string.work_type_offroad);
                }
                if (jsa.getString(i).equals(WorkType.sport.getValueStr())) {
                    out += " - " + ctx.getString(R.string.work_type_sport);
                }

                // At i == 0, out holds at most the first label, so this removes its leading
                // separator. Codes for savari then sport give "<savari label> - <sport label>".
                if (i == 0) {
                    out = out.replace(" - ", "");
                }

            }
        } catch (Exception e) {

        }

        return out;
    }

    //====================================================================================================================================
    public static String get_label_suitable_for(String json, Context ctx) {
        // Joins labels the same way as get_label_work_type, here over SuitableType codes.
        String out = "";

        try {
            JSONArray jsa = new JSONArray(json);
            for (int i = 0; i < jsa.length(); i++) {
                if (jsa.getString(i).equals(SuitableType.tabestan.getValueStr())) {
                    out += " - " + ctx.getString(R.string.tabestan);
                }
                if (jsa.getString(i).equals(SuitableType.zemestan.getValueStr())) {
                    out += " - " + ctx.getString(R.string.zemestan);
                }
                if (jsa.getString(i).equals(SuitableType.charfasl.getValueStr())) {
                    out += " - " + ctx.getString(R.string.charfasl);
                }
                if (jsa.getString(i).equals(SuitableType.offroad.getValueStr())) {
                    out += " - " + ctx.getString(R.string.offroad);
                }
                if (jsa.getString(i).equals(SuitableType.nimeeslik.getValueStr())) {
                    out += " - " + ctx.getString(R.string.nimeeslik);
                }

                if (i == 0) {
                    out = out.replace(" - ", "");
                }

            }
        } catch (Exception e) {

        }

        return out;
    }

    //====================================================================================================================================
    public static String get_label_multi_type_of_use(String json, Context ctx) {
        // Joins labels the same way again, over UseOfType codes, using the same string resources
        // as get_label_type_of_use.
        String out = "";

        try {
            JSONArray jsa = new JSONArray(json);
            for (int i = 0; i < jsa.length(); i++) {
                if (jsa.getString(i).equals(UseOfType.no.getValueStr())) {
                    out += " - " + ctx.getString(R.string.new_product);
                }
                if (jsa.getString(i).equals(UseOfType.karkade.getValueStr())) {
                    out += " - " + ctx.getString(R.string.used);
                }
                if (jsa.getString(i).equals(UseOfType.zirsefri.getValueStr())) {
                    out += " - " + ctx.getString(R.string.zir_sefri);
                }
                if (i == 0) {
                    out = out.replace(" - ", "");
                }

            }
        } catch (Exception e) {

        }

        return out;
    }

    //====================================================================================================================================
    public static String get_label_type_of_use(String str, Context ctx) {
        // Takes a single code instead of a JSON array. An unknown code gives "".
        String out = "";

        if (str.equals(UseOfType.no.getValueStr())) {
            out = ctx.getString(R.string.new_product);
        } else if (str.equals(UseOfType.karkade.getValueStr())) {
            out = ctx.getString(R.string.used);
        } else if (str.equals(UseOfType.zirsefri.getValueStr())) {
            out = ctx.getString(R.string.zir_sefri);
        }

        return out;
    }

    //====================================================================================================================================
    public static String encrypt_string(String what) {
        // Delegates to SecurityHelper, which returns "" when encryption fails.
        return SecurityHelper.encrypt_string(what);
    }

    //====================================================================================================================================

    public static boolean is_verified_partner(UserObject user) {
        boolean is_verified = false;
        // Counts only a partner whose is_verified field is "1" or "true". For any other type,
        // is_verified is never read.
        if (user.type.equals(UserType.partner.getValueStr()) && (user.is_verified.equals("1") || user.is_verified.equals("true"))) {
            is_verified = true;
        }
        return is_verified;
    }
    //====================================================================================================================================

    public static boolean show_price(Context ctx, ProductObject product) {
        // A price of "0", or one that is blank after trimming, means there is no price to show.
        if (product.price.trim().equals("0") || product.price.trim().equals("")) {
            return false;
        }
        return true;
    }

    //====================================================================================================================================
    public static String get_price_string(Context ctx, ProductObject product) {
        // Non-partners pay a markup of setting.price_percent percent, computed in int arithmetic.
        // Price 100000 at 10 percent gives 100000 + 10 * 100000 / 100 = 110000, shown as "110,000"
        // plus the toman label. Partners get the stored price. A price or percent that does not
        // parse as an int returns the raw price with the label and no grouping.
        SettingAppObject setting = SettingAppObject.get_current_setting(ctx);
        UserObject user = UserObject.get_current_user(ctx);

        String out_price = "";
        if (show_price(ctx, product)) {
            try {
                int price = Integer.valueOf(product.price);
                int price_percent = Integer.valueOf(setting.price_percent);
                int out_price_int = price + (user.type.equals(UserType.partner.getValueStr()) ? 0 : price_percent) * price / 100;
                out_price = "" + out_price_int;
            } catch (Exception e) {
                return product.price + " " + ctx.getString(R.string.toman);
            }
            out_price = MultiplatformHelper.get_price(out_price);
            return out_price + " " + ctx.getString(R.string.toman);
        } else {
            return ctx.getString(R.string.call_for_price);
        }

    }

    //====================================================================================================================================

    public static String get_insurance_price(Context ctx, String price, int month_count) {
        SettingAppObject setting = SettingAppObject.get_current_setting(ctx);
        String out_insurance_price = "";
        try {
            long tmp_price = Long.valueOf(price.trim());
            // Multiplies the price by insurance_percent4 when month_count is 4, or by
            // insurance_percent2 for any other count, then divides by 100 and truncates. 5000000
            // at 3 percent gives 150000. A price that does not parse gives "".
            out_insurance_price = "" + (long) (tmp_price * ((month_count == 4) ? setting.insurance_percent4 : setting.insurance_percent2) / 100);
        } catch (Exception e) {
        }
        return out_insurance_price;
    }
    //====================================================================================================================================

    public static String get_price_filter(Context ctx, String price_str) {
        UserObject user = UserObject.get_current_user(ctx);
        SettingAppObject setting = SettingAppObject.get_current_setting(ctx);
        String out_price = "";
        // Only accounts of type user get a deduction of price_percent percent: 110000 at 10
        // percent gives 110000 - 11000 = 99000. Other types, and input that does not parse, return
        // price_str unchanged.
        if (user.type.equals(UserType.user.getValueStr())) {
            try {
                int price = Integer.valueOf(price_str);
                int out_price_int = price - price * Integer.valueOf(setting.price_percent).intValue() / 100;
                out_price = "" + out_price_int;
            } catch (Exception e) {
                out_price = price_str;
            }
        } else {
            out_price = price_str;
        }
        return out_price;
    }
    //====================================================================================================================================

}
