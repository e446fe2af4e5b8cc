package com.multiplatform.dayan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.multiplatform.model.ProductObject;
import com.multiplatform.model.SettingAppObject;
import com.multiplatform.model.UserObject;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

// Helpers for the product tests (issue 4): partners, products on the server, settings on this install, list pulls.
public abstract class ProductsTestBase extends AppTestBase {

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
        return find("products", "id", call("add_product", param).getJSONObject("item").getString("id"));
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
