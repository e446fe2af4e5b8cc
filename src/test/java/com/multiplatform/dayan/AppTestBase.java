package com.multiplatform.dayan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.google.gson.JsonArray;
import com.multiplatform.helper.Constant;
import com.multiplatform.helper.MultiplatformHelper;
import com.multiplatform.helper.Parser;
import com.multiplatform.model.UserObject;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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

    protected static boolean shows(Activity activity, String text) {
        return texts(activity.getWindow().getDecorView()).contains(text);
    }

    /** Registers a user on the server as the app does and signs it in on this install. */
    protected UserObject signed_in(String mobile, String type) throws Exception {
        JSONObject param = new JSONObject().put("mobile", mobile).put("full_name", "User " + mobile)
                .put("type", type).put("city_id", "1");
        String body = new OkHttpClient().newCall(new Request.Builder().url(Constant.get_webservice() + "register")
                .post(new FormBody.Builder().add("param", MultiplatformHelper.encrypt_string(param.toString())).build())
                .build()).execute().body().string();
        UserObject user = new UserObject(new JSONObject(Parser.get_json(body)).getJSONObject("user"));
        UserObject.set_current_user(ctx(), user);
        ctx().getSharedPreferences("init", 0).edit().putBoolean("login", true).commit();
        return user;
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
}
