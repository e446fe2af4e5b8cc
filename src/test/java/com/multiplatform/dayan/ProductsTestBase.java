package com.multiplatform.dayan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.gson.JsonObject;
import com.multiplatform.helper.Constant;
import com.multiplatform.helper.MultiplatformHelper;
import com.multiplatform.helper.Parser;
import com.multiplatform.model.ProductObject;
import com.multiplatform.model.SettingAppObject;
import com.multiplatform.model.UserObject;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.yalantis.ucrop.UCropActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

// Helpers for the product tests (issue 4): partners, products on the server, settings on this install, list pulls.
public abstract class ProductsTestBase extends AppTestBase {

    // Two library singletons outlive each test's application: FileProvider caches the files folders of the first test that
    // shared a file (each test has its own), and Material's SnackbarManager keeps a snackbar an earlier test left "current",
    // behind which the next one waits with only a weak reference that the garbage collector may clear.
    @Before
    public void forget_earlier_tests() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        Class<?> manager = Class.forName("com.google.android.material.snackbar.SnackbarManager");
        Method instance = manager.getDeclaredMethod("getInstance");
        instance.setAccessible(true);
        for (String name : new String[]{"currentSnackbar", "nextSnackbar"}) {
            Field field = manager.getDeclaredField(name);
            field.setAccessible(true);
            field.set(instance.invoke(null), null);
        }
    }

    /** A partner the server has verified, signed in on this install. */
    protected UserObject partner(String mobile) throws Exception {
        UserObject user = signed_in(mobile, "1");
        find("users", "id", user.id).addProperty("is_verified", "1");
        user.is_verified = "1";
        UserObject.set_current_user(ctx(), user);
        return user;
    }

    /** The server's settings and special sizes stored on this install, as the splash screen stores them. */
    protected SettingAppObject settings() throws Exception {
        JsonObject row = server.table("settings").get(0).getAsJsonObject();
        SettingAppObject setting = new SettingAppObject(new JSONObject(row.toString()));
        SettingAppObject.set_current_setting(ctx(), setting);
        ctx().getSharedPreferences("init", 0).edit().putString("special_sizes", row.get("special_sizes").toString()).commit();
        return setting;
    }

    /** A product of the owner added through the server's add_product; returns its server row. */
    protected JsonObject product(UserObject owner, String size, String brand, String city, String type, String suitable, String price)
            throws Exception {
        JSONObject param = new JSONObject().put("user_id", owner.id).put("title", size + " P" + price).put("size", size)
                .put("brand", brand).put("city_id", city).put("type_of_use", type).put("suitable_for", suitable).put("price", price)
                .put("number_of_product", "4").put("pattern_name", "Pattern " + price).put("year", "2024").put("country", "Iran");
        String body = new OkHttpClient().newCall(new Request.Builder().url(Constant.get_webservice() + "add_product")
                .post(new FormBody.Builder().add("param", MultiplatformHelper.encrypt_string(param.toString())).build())
                .build()).execute().body().string();
        return find("products", "id", new JSONObject(Parser.get_json(body)).getJSONObject("item").getString("id"));
    }

    /** Pulls the refresh layout in the direction, as a finger would. */
    protected static void pull(SwipyRefreshLayout layout, SwipyRefreshLayoutDirection direction) throws Exception {
        Field field = SwipyRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        ((SwipyRefreshLayout.OnRefreshListener) field.get(layout)).onRefresh(direction);
    }

    /** Taps the row of a list or grid whose item has the id. */
    protected static void tap(AdapterView<?> list, String id) throws Exception {
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item.getClass().getField("id").get(item).equals(id)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + id);
    }

    /** Starts the picker the activity opened, lets the test choose in it, and hands its result back. */
    protected static <T extends Activity> void pick(Activity from, Class<T> picker, Chooser<T> choose) throws Exception {
        Intent intent = nextStarted(from);
        assertEquals(picker.getName(), intent.getComponent().getClassName());
        T screen = launch(intent);
        choose.choose(screen);
        assertTrue(screen.isFinishing());
        shadowOf(from).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    protected interface Chooser<T> {
        void choose(T screen) throws Exception;
    }

    /** Whether the latest (coloured) toast shows the message. */
    protected static boolean toasted(String message) {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null || toast.getView() == null) {
            return false;
        }
        for (String text : texts(toast.getView())) {
            if (text.endsWith(message)) {
                return true;
            }
        }
        return false;
    }

    /** The latest dialog's view with the id. */
    protected static View in_dialog(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** A picture on this install that the gallery offers at content://issue4.photos/photo.jpg. */
    public static class Photos extends ContentProvider {
        static final Uri PHOTO = Uri.parse("content://issue4.photos/photo.jpg");

        static File file(Context ctx) {
            return new File(ctx.getCacheDir(), "photo.jpg");
        }

        @Override public boolean onCreate() {
            return true;
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{file(getContext()).getAbsolutePath()});
            return cursor;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A gallery with one picture of the colour, and the storage permission granted. */
    protected void gallery(int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(Photos.file(ctx()))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Robolectric.setupContentProvider(Photos.class, "issue4.photos");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Taps an image slot, picks the gallery's picture and crops it on the crop screen. */
    protected static void photo(Activity screen, int slot) {
        screen.findViewById(slot).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = nextStarted(screen);
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Photos.PHOTO));
        Intent crop = nextStarted(screen);
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        UCropActivity cropper = launch(crop);
        button(cropper.getWindow().getDecorView(), "Crop").performClick();
        shadowOf(screen).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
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

    /** The bytes the server serves at a URL. */
    protected static byte[] served(String url) throws Exception {
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().bytes();
    }

    /** The ids of the products a list shows. */
    protected static List<String> ids(ListView list) {
        List<String> ids = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(((ProductObject) adapter.getItem(i)).id);
        }
        return ids;
    }

    protected static List<String> ids(JsonObject... rows) {
        List<String> ids = new ArrayList<>();
        for (JsonObject row : rows) {
            ids.add(row.get("id").getAsString());
        }
        return ids;
    }
}
