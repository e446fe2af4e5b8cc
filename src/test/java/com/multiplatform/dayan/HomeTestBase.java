package com.multiplatform.dayan;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.multiplatform.helper.Constant;
import com.multiplatform.helper.MultiplatformHelper;
import com.multiplatform.helper.Parser;
import com.multiplatform.model.UserObject;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

// Helpers of the home and story tests: own cities, verified partners, server calls, taps on list items.
public abstract class HomeTestBase extends AppTestBase {
    private static int city_count = 0;
    private final List<JsonObject> cities = new ArrayList<>();

    @After
    public void drop_cities() {
        for (JsonObject city : cities) {
            synchronized (server.table("cities")) {
                server.table("cities").remove(city);
            }
        }
    }

    /** A new city on the server that only this test uses. */
    protected String city(String title) {
        JsonObject city = new JsonObject();
        city.addProperty("id", "91030" + (++city_count));
        city.addProperty("title", title);
        city.addProperty("state", "1");
        synchronized (server.table("cities")) {
            server.table("cities").add(city);
        }
        cities.add(city);
        return city.get("id").getAsString();
    }

    /** A signed-in user living in the city; a partner ("1") is verified with the level ("1" retailer, "2" wholesaler). */
    protected UserObject user(String mobile, String type, String level, String city) throws Exception {
        UserObject user = signed_in(mobile, type);
        JsonObject row = find("users", "id", user.id);
        row.addProperty("city_id", city);
        if (type.equals("1")) {
            row.addProperty("is_verified", "1");
            row.addProperty("level", level);
            find("stores", "id", user.store_id).addProperty("city_id", city);
        }
        return signed_in_again(mobile);
    }

    protected ActivityController<HomeActivity> home_screen;

    /** Home of the signed-in user, once its page has loaded. */
    protected HomeActivity home() {
        home_screen = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = home_screen.get();
        waitUntil(() -> !home.refreshing);
        waitFor(() -> false, 200);
        return home;
    }

    /** Home as the app opens it for a signed-in user: through SplashActivity, which stores the server's settings. */
    protected HomeActivity home_from_splash() {
        next(Robolectric.buildActivity(SplashActivity.class).setup().get(), HomeActivity.class);
        return home();
    }

    /** A square JPEG photo in the file. */
    protected static File photo(File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The owner (a verified partner allowed to post stories) posts a story through add_story; returns its id. */
    protected String story(UserObject owner, String title) throws Exception {
        find("users", "id", owner.id).addProperty("story_flag", "1");
        File image = photo(new File(ctx().getCacheDir(), "story.jpg"));
        String param = MultiplatformHelper.encrypt_string(new JSONObject().put("user_id", owner.id).put("title", title).toString());
        String body = new OkHttpClient().newCall(new Request.Builder().url(Constant.get_webservice() + "add_story")
                .post(new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("image_1", "image1.jpg", RequestBody.create(MediaType.parse("image/*"), image))
                        .addFormDataPart("param", param).build()).build()).execute().body().string();
        return new JSONObject(Parser.get_json(body)).getJSONObject("story").getString("id");
    }

    /** The row of the list that shows the text. */
    protected static View item(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError(text + " is not in the list");
    }

    /** The next screen the activity starts, which must be of the class. */
    protected static Intent next(Activity activity, Class<?> screen) {
        Intent intent = nextStarted(activity);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
