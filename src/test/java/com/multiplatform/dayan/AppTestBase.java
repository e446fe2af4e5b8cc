package com.multiplatform.dayan;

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
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;


import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.multiplatform.helper.Constant;
import com.multiplatform.helper.MultiplatformHelper;
import com.multiplatform.helper.Parser;
import com.multiplatform.model.UserObject;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.yalantis.ucrop.UCropActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import standin.server.StandInServer;

// Runs the app under Robolectric against one stand-in server on a free port of this machine.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final StandInServer server;

    static {
        try {
            server = StandInServer.start(0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.setProperty("domain_base", "127.0.0.1:" + server.port());
    }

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

    protected Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (and its clock) until the condition holds; background requests run for real. */
    protected static void waitUntil(BooleanSupplier condition) {
        if (!waitFor(condition, 20000)) {
            throw new AssertionError("timed out");
        }
    }

    protected static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return true;
    }

    /** Waits for the activity to start another one and returns that intent. */
    protected static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the activity an intent names, the way the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The texts of the visible TextViews (and EditTexts) on the screen. */
    protected static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return result;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            result.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return result;
    }

    /** Pulls the refresh layout from the top (reload) or the bottom (next page), as a user does. */
    protected static void pull(SwipyRefreshLayout layout, SwipyRefreshLayoutDirection direction) {
        ((SwipyRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh(direction);
    }

    protected static boolean shows(Activity activity, String text) {
        return texts(activity.getWindow().getDecorView()).contains(text);
    }

    /** Registers a user on the server as the app does and signs it in on this install. */
    protected UserObject signed_in(String mobile, String type) throws Exception {
        JSONObject param = new JSONObject().put("mobile", mobile).put("full_name", "User " + mobile)
                .put("type", type).put("city_id", "1");
        UserObject user = new UserObject(call("register", param).getJSONObject("user"));
        UserObject.set_current_user(ctx(), user);
        ctx().getSharedPreferences("init", 0).edit().putBoolean("login", true).commit();
        return user;
    }

    /** Signs the user in again on this install, with what the server now holds for it. */
    protected UserObject signed_in_again(String mobile) throws Exception {
        String code = call("send_code", new JSONObject().put("mobile", mobile)).getString("code");
        UserObject user = new UserObject(call("login", new JSONObject().put("mobile", mobile).put("code", code)).getJSONObject("user"));
        UserObject.set_current_user(ctx(), user);
        return user;
    }

    /** Posts the param to an endpoint as the app does and returns the decrypted answer. */
    protected static JSONObject call(String endpoint, JSONObject param) throws Exception {
        String body = new OkHttpClient().newCall(new Request.Builder().url(Constant.get_webservice() + endpoint)
                .post(new FormBody.Builder().add("param", MultiplatformHelper.encrypt_string(param.toString())).build())
                .build()).execute().body().string();
        return new JSONObject(Parser.get_json(body));
    }

    protected static JsonObject find(String table, String key, String value) {
        JsonArray rows = server.table(table);
        synchronized (rows) {
            for (int i = 0; i < rows.size(); i++) {
                JsonObject row = rows.get(i).getAsJsonObject();
                if (row.has(key) && row.get(key).getAsString().equals(value)) {
                    return row;
                }
            }
        }
        return null;
    }

    /** The phone's gallery: content://media/external/images/media/<name> is a JPEG picture of this install. */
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
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(photo(uri), ParcelFileDescriptor.MODE_READ_ONLY);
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

    /** A picture in the gallery, with the storage permission the app asks for before picking it. */
    protected static Uri gallery_photo(String name, int width, int height) throws Exception {
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri uri = Uri.parse("content://" + MediaStore.AUTHORITY + "/external/images/media/" + name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(Gallery.photo(uri))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return uri;
    }

    /** Taps the photo view, picks the gallery picture and crops it on the crop screen. */
    protected static void pick_photo(Activity form, View slot, Uri photo) {
        slot.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = nextStarted(form);
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));
        Intent crop = nextStarted(form);
        UCropActivity cropper = launch(crop);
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
}
