/*
 * Walks sign-up and sign-in screen by screen. The phone-number screen starts the code screen. The
 * code screen starts the registration form for a new number, or the splash for a known one, and
 * the splash then opens home. Each screen is launched from the intent the previous one started, so
 * the tests follow the same intents the app builds. The expected code rides in the code screen's
 * "code" extra, and the tests read it from there to enter a right or wrong code.
 */
package com.multiplatform.dayan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class RegisterTest extends AppTestBase {
    /** Sends the number on the phone-number screen and returns the code screen's intent. */
    private Intent send_number(String mobile) {
        // Builds a fresh phone-number screen on each call, so earlier screens and intents do not
        // mix in.
        RegisterSmsActivity sms = Robolectric.buildActivity(RegisterSmsActivity.class).setup().get();
        ((EditText) sms.findViewById(R.id.mobile_et)).setText(mobile);
        sms.findViewById(R.id.next_btn).performClick();
        return nextStarted(sms);
    }

    /**
     * Launches a new code screen from the same intent each time. A wrong try and a right try
     * therefore run on separate activities.
     */
    private Activity enter_code(Intent code_screen, String code) {
        Activity activity = launch(code_screen);
        ((EditText) activity.findViewById(R.id.code_et)).setText(code);
        activity.findViewById(R.id.next_btn).performClick();
        return activity;
    }

    @Test
    public void new_number_registers_and_opens_home() {
        Intent code_screen = send_number("09121000001");
        assertEquals(RegisterCodeActivity.class.getName(), code_screen.getComponent().getClassName());
        String code = code_screen.getStringExtra("code");
        // The app puts a five-character code in the extra.
        assertEquals(5, code.length());

        Intent register_screen = nextStarted(enter_code(code_screen, code));
        assertEquals(RegisterActivity.class.getName(), register_screen.getComponent().getClassName());
        RegisterActivity register = launch(register_screen);
        assertEquals("09121000001", ((EditText) register.findViewById(R.id.mobile_et)).getText().toString());
        ((EditText) register.findViewById(R.id.name_et)).setText("Sara");

        register.findViewById(R.id.city_btn).performClick();
        Intent city_screen = nextStarted(register);
        SelectCityActivity cities = launch(city_screen);
        ListView list = cities.findViewById(R.id.city_listview);
        // The city list loads asynchronously, so the test waits for at least one row before
        // picking the first.
        waitUntil(() -> list.getAdapter().getCount() > 0);
        shadowOf(list).performItemClick(0);
        cities.findViewById(R.id.select_btn).performClick();
        // The register form receives the picker's result as RESULT_OK. The city saved for the user
        // must then equal the first row of the server's cities table.
        shadowOf(register).receiveResult(city_screen, Activity.RESULT_OK, shadowOf(cities).getResultIntent());
        register.findViewById(R.id.next_btn).performClick();

        // Finishing the form starts the splash, and the server now has a users row with the
        // entered name and city.
        assertEquals(SplashActivity.class.getName(), nextStarted(register).getComponent().getClassName());
        JsonObject user = find("users", "mobile", "09121000001");
        assertEquals("Sara", user.get("full_name").getAsString());
        assertEquals(server.table("cities").get(0).getAsJsonObject().get("id").getAsString(), user.get("city_id").getAsString());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(HomeActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void known_number_signs_in_and_wrong_code_is_refused() throws Exception {
        signed_in("09121000002", "2");
        // Clearing the init preferences drops the login flag. The install then acts signed out
        // while the server still knows the number.
        ctx().getSharedPreferences("init", 0).edit().clear().commit();
        Intent code_screen = send_number("09121000002");
        // Calling the server's login directly for this known number gives a result of "false", and
        // the test checks it as-is.
        assertEquals("false", call("login", new JSONObject().put("mobile", "09121000002")).getString("result"));

        // Prefixing "x" makes the code wrong, and the screen shows code_error instead of moving
        // on.
        Activity wrong = enter_code(code_screen, "x" + code_screen.getStringExtra("code"));
        waitUntil(() -> shows(wrong, ctx().getString(R.string.code_error)));

        Activity right = enter_code(code_screen, code_screen.getStringExtra("code"));
        // For a known number the right code goes straight to the splash, with no registration
        // form, and sets the login flag.
        assertEquals(SplashActivity.class.getName(), nextStarted(right).getComponent().getClassName());
        assertTrue(ctx().getSharedPreferences("init", 0).getBoolean("login", false));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(HomeActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }
}
