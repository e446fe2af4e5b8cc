package com.multiplatform.dayan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.multiplatform.model.UserObject;

import org.junit.After;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

// Helpers of the wholesaler, retailer and brand tests: own cities, verified partners with stores, list rows, pickers.
public abstract class StoreTestBase extends AppTestBase {
    private static int mobiles = 0;
    private static int city_ids = 0;
    private final List<JsonObject> cities = new ArrayList<>();

    @After
    public void drop_cities() {
        synchronized (server.table("cities")) {
            for (JsonObject city : cities) server.table("cities").remove(city);
        }
    }

    /** A new city on the server, with regions of the given titles, that only this test uses. */
    protected JsonObject city(String title, String... regions) {
        String id = String.format("9105%03d", ++city_ids);
        JsonObject city = new JsonObject();
        city.addProperty("id", id);
        city.addProperty("title", title);
        city.addProperty("state", "1");
        JsonArray list = new JsonArray();
        for (int i = 0; i < regions.length; i++) {
            JsonObject region = new JsonObject();
            region.addProperty("id", id + i);
            region.addProperty("title", regions[i]);
            region.addProperty("state", "1");
            region.addProperty("city_id", id);
            list.add(region);
        }
        city.add("regions", list);
        synchronized (server.table("cities")) {
            server.table("cities").add(city);
        }
        cities.add(city);
        return city;
    }

    protected static String id(JsonObject row) {
        return row.get("id").getAsString();
    }

    protected static JsonObject region(JsonObject city, int index) {
        return city.getAsJsonArray("regions").get(index).getAsJsonObject();
    }

    private static String mobile() {
        String mobile;
        do {
            mobile = String.format("09105%06d", ++mobiles);
        } while (find("users", "mobile", mobile) != null);
        return mobile;
    }

    /** The store of a new verified partner ("1" retailer, "2" wholesaler) in the city, with the given fields. */
    protected JsonObject store(String level, JsonObject city, String title, String... fields) throws Exception {
        UserObject partner = signed_in(mobile(), "1");
        JsonObject user = find("users", "id", partner.id);
        user.addProperty("is_verified", "1");
        user.addProperty("level", level);
        JsonObject store = find("stores", "id", partner.store_id);
        store.addProperty("city_id", id(city));
        store.addProperty("title", title);
        for (int i = 0; i < fields.length; i += 2) store.addProperty(fields[i], fields[i + 1]);
        return store;
    }

    /** Signs in a plain user who lives in the city. */
    protected UserObject user(JsonObject city) throws Exception {
        UserObject user = signed_in(mobile(), "2");
        find("users", "id", user.id).addProperty("city_id", id(city));
        return signed_in_again(user.mobile);
    }

    /** Home of the signed-in user; a tap on the view opens the next screen, which is returned. */
    protected <T extends Activity> T from_home(int view) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(view).performClick();
        return launch(nextStarted(home));
    }

    /** What each row of the screen's list or grid shows (all rows, not only those on screen). */
    protected static List<List<String>> rows(Activity activity, int list_id) {
        AdapterView<?> list = activity.findViewById(list_id);
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) rows.add(texts(adapter.getView(i, null, list)));
        return rows;
    }

    /** The first text of each row: the titles. */
    protected static List<String> titles(Activity activity, int list_id) {
        List<String> titles = new ArrayList<>();
        for (List<String> row : rows(activity, list_id)) titles.add(row.isEmpty() ? "" : row.get(0));
        return titles;
    }

    /** Taps the row at the position of the screen's list or grid. */
    protected static void tap_row(Activity activity, int list_id, int position) {
        AdapterView<?> list = activity.findViewById(list_id);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Hands the picker's result back to the screen that started it. */
    protected static void return_result(Activity caller, Intent started, Activity picker) {
        shadowOf(caller).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    protected static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
