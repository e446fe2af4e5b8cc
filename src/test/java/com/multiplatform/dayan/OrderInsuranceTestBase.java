package com.multiplatform.dayan;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.multiplatform.helper.Constant;
import com.multiplatform.helper.MultiplatformHelper;
import com.multiplatform.helper.Parser;
import com.multiplatform.model.UserObject;
import com.yalantis.ucrop.UCropActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

// Helpers for the order, payment and insurance tests (issue 6).
public abstract class OrderInsuranceTestBase extends AppTestBase {

    /** Posts to the server's api as the app does and returns its decrypted answer. */
    protected static JSONObject api(String endpoint, JSONObject param) throws Exception {
        String body = new OkHttpClient().newCall(new Request.Builder().url(Constant.get_webservice() + endpoint)
                .post(new FormBody.Builder().add("param", MultiplatformHelper.encrypt_string(param.toString())).build())
                .build()).execute().body().string();
        return new JSONObject(Parser.get_json(body));
    }

    /** A GET of a page, as the browser opens it. */
    protected static String page(String url) throws Exception {
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
    }

    /** A tyre on sale by a verified partner (registered on the server only); returns the server's product. */
    protected static JSONObject tyre_on_sale(String partner_mobile, String title, String price) throws Exception {
        JSONObject partner = api("register", new JSONObject().put("mobile", partner_mobile).put("full_name", "Shop " + partner_mobile)
                .put("type", "1").put("city_id", "1")).getJSONObject("user");
        find("users", "id", partner.getString("id")).addProperty("is_verified", "1");
        return api("add_product", new JSONObject().put("user_id", partner.getString("id")).put("title", title).put("city_id", "1")
                .put("size", "205/55/16").put("brand", "1").put("price", price).put("number_of_product", "4")).getJSONObject("item");
    }

    /** An insurance of four tyres at 1,500,000 added on the server for the user (no photos); online "1" or local "0". */
    protected static JSONObject insurance(UserObject user, String name, String online) throws Exception {
        return api("add_insurance", new JSONObject().put("user_id", user.id).put("full_name", name).put("mobile", "09350001122")
                .put("brand", "Barez").put("pattern_name", "P1").put("size", "205/55/16").put("date_tire", "1402/05")
                .put("number_of_tire", "4").put("price", "1500000").put("car_number", "12B345").put("is_online_payment", online)
                .put("heist_insurance", "0")).getJSONObject("insurance");
    }

    /** The signed-in user opens the tyre's page and taps buy: the payment screen it opens. */
    protected static PaymentActivity payment_screen(String product_id) {
        ProductActivity product = launch(new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class).putExtra("data", "{\"id\":\"" + product_id + "\"}"));
        waitUntil(() -> product.findViewById(R.id.buy_btn).hasOnClickListeners());
        product.findViewById(R.id.buy_btn).performClick();
        return launch(nextStarted(product));
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Taps the view and waits for the screen to show the message, then for it to go: a snackbar
     * queued behind a showing one is held only weakly and may be lost to garbage collection.
     */
    protected void tap_shows(Activity activity, int id, int message) {
        String text = ctx().getString(message);
        activity.findViewById(id).performClick();
        waitUntil(() -> shows(activity, text));
        waitUntil(() -> !shows(activity, text));
    }

    /** The texts of row i of a list, as its adapter draws it. */
    protected static List<String> row(ListView list, int i) {
        return texts(list.getAdapter().getView(i, null, list));
    }

    /** Waits for the list to load and returns its row count. */
    protected static int loaded(ListView list) {
        waitUntil(() -> list.getAdapter().getCount() > 0);
        return list.getAdapter().getCount();
    }

    //--------------------------------------------------------------------------------------------
    // photos: a gallery on this install (the media provider) holding real JPEG pictures
    //--------------------------------------------------------------------------------------------
    public static class Gallery extends ContentProvider {
        static File photo(Uri uri) {
            return new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery_" + uri.getLastPathSegment() + ".jpg");
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{photo(uri).getPath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                return ParcelFileDescriptor.open(photo(uri), ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A picture of the gallery, as a camera would have left it. */
    protected static Uri gallery_photo(String name, int width, int height) throws Exception {
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        Uri uri = Uri.parse("content://" + MediaStore.AUTHORITY + "/external/images/media/" + name);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8);
            }
        }
        ImageIO.write(image, "jpg", Gallery.photo(uri));
        return uri;
    }

    /** Taps the photo slot, picks the gallery picture and crops it on the crop screen. */
    protected static void pick_photo(Activity form, int slot_id, Uri photo) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        form.findViewById(slot_id).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(1);
        Intent gallery = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).getNextStartedActivity();
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));
        Intent crop = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).getNextStartedActivity();
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        button(cropper.getWindow().getDecorView(), "Crop").performClick();
        shadowOf(form).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    private static View button(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks the item at the position of the popup menu that is showing. */
    protected static void pick_popup_item(int position) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = list_in(popup.getContentView());
        shadowOf(items).performItemClick(position);
    }

    private static ListView list_in(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = list_in(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
