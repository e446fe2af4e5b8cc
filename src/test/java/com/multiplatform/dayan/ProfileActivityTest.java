/*
 * Drives ProfileActivity under Robolectric against the server tables reached through AppTestBase,
 * checking what the screen shows, what it saves and which screen each button starts. Each test
 * signs a user in, builds the activity, clicks its views, then reads the next started intent, the
 * server row found by id, or the stored current user. Screens the profile starts for a result,
 * such as the city picker, are launched by hand, and their result is passed back with
 * receiveResult as if the picker had returned. Each partner is set up before its ProfileActivity
 * is built, so the screen starts from the updated user.
 */
package com.multiplatform.dayan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.multiplatform.model.SettingAppObject;
import com.multiplatform.model.UserObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ProfileActivityTest extends AppTestBase {
    /** A partner of the given level, verified on the server and on this install. */
    private UserObject verified_partner(String mobile, String level) throws Exception {
        // signed_in gets "1" whatever the level asked for. The level and verification flag are
        // then written both into the server row, which addProperty changes in place, and into the
        // local copy. The local copy is then stored again, so the app and the server hold the same
        // values.
        UserObject user = signed_in(mobile, "1");
        JsonObject row = find("users", "id", user.id);
        row.addProperty("is_verified", "1");
        row.addProperty("level", level);
        user.is_verified = "1";
        user.level = level;
        UserObject.set_current_user(ctx(), user);
        return user;
    }

    /**
     * Works for EditText too, since it extends TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the view, then asserts that the next activity started is the given class, matched by
     * class name.
     */
    private static void click_and_expect(Activity activity, int id, Class<?> screen) {
        activity.findViewById(id).performClick();
        assertEquals(screen.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void shows_user_and_saves_name_phone_address_and_new_city() throws Exception {
        UserObject user = signed_in("09107000001", "1");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("09107000001", text(profile, R.id.mobile_et));
        assertEquals(user.full_name, text(profile, R.id.name_et));
        assertEquals(user.city.title, text(profile, R.id.city_et));
        // An unverified user shows the retailer label and the not-verified label joined by " - ".
        // The partner test below shows the wholesaler label alone, with no suffix.
        assertEquals(ctx().getString(R.string.retailer) + " - " + ctx().getString(R.string.not_verified), text(profile, R.id.level_tv));

        ((EditText) profile.findViewById(R.id.name_et)).setText(" ");
        // A name of a single space counts as empty: the update shows the name error instead of the
        // success message.
        profile.findViewById(R.id.update_btn).performClick();
        waitUntil(() -> shows(profile, ctx().getString(R.string.error_name)));

        ((EditText) profile.findViewById(R.id.name_et)).setText("Reza");
        ((EditText) profile.findViewById(R.id.tel_et)).setText("02188776655");
        ((EditText) profile.findViewById(R.id.address_et)).setText("Main street 5");
        profile.findViewById(R.id.city_btn).performClick();
        // The city button starts the picker for a result, so its intent comes from the for-result
        // queue. The same intent is needed again to route the picker's answer back.
        Intent city_screen = shadowOf(profile).getNextStartedActivityForResult().intent;
        SelectCityActivity cities = launch(city_screen);
        ListView list = cities.findViewById(R.id.city_listview);
        waitUntil(() -> list.getAdapter().getCount() > 1);
        // Picks the second row. The expected city is read from the server table's second row, so
        // the list is assumed to keep the table's order.
        shadowOf(list).performItemClick(1);
        cities.findViewById(R.id.select_btn).performClick();
        // After the OK result, city_et shows the chosen city's title, which the next assertions
        // check before saving.
        shadowOf(profile).receiveResult(city_screen, Activity.RESULT_OK, shadowOf(cities).getResultIntent());
        String city_id = server.table("cities").get(1).getAsJsonObject().get("id").getAsString();
        assertEquals(server.table("cities").get(1).getAsJsonObject().get("title").getAsString(), text(profile, R.id.city_et));
        profile.findViewById(R.id.update_btn).performClick();

        // Polls until the success message appears, since the update goes through the server. Only
        // after that are the server row and the stored user compared.
        waitUntil(() -> shows(profile, ctx().getString(R.string.update_successful)));
        JsonObject row = find("users", "id", user.id);
        assertEquals("Reza", row.get("full_name").getAsString());
        assertEquals("02188776655", row.get("tel").getAsString());
        assertEquals("Main street 5", row.get("address").getAsString());
        assertEquals(city_id, row.get("city_id").getAsString());
        // The stored current user gets the new city as well, not only the server row.
        assertEquals(city_id, UserObject.get_current_user(ctx()).city.id);
    }

    @Test
    public void partner_invites_and_opens_store_products_and_add_product() throws Exception {
        // Level "2" shows the wholesaler label, and its store button leads to WholesalerActivity.
        // The level "1" partner further down leads to RetailerActivity instead.
        UserObject user = verified_partner("09107000002", "2");
        // the splash stores the settings, market_url among them
        nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals(ctx().getString(R.string.wholesaler), text(profile, R.id.level_tv));

        profile.findViewById(R.id.invite_btn).performClick();
        // The invite button starts a chooser. The share intent sits in its EXTRA_INTENT, and its
        // text holds the mobile and ends with a newline followed by the stored market_url.
        Intent share = nextStarted(profile).getParcelableExtra(Intent.EXTRA_INTENT);
        String invite = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(invite, invite.contains("09107000002"));
        assertTrue(invite, invite.endsWith("\n" + SettingAppObject.get_current_setting(ctx()).market_url));

        profile.findViewById(R.id.my_store_btn).performClick();
        Intent store = nextStarted(profile);
        assertEquals(WholesalerActivity.class.getName(), store.getComponent().getClassName());
        // The store is passed as JSON in the "data" extra, and its id must be the user's store_id.
        assertEquals(user.store_id, new JSONObject(store.getStringExtra("data")).getString("id"));
        Activity wholesaler = launch(store);
        // The store screen shows the owner's full name once its data has loaded.
        waitUntil(() -> shows(wholesaler, user.full_name));
        click_and_expect(profile, R.id.my_product_btn, MyProductListActivity.class);
        click_and_expect(profile, R.id.add_product_btn, AddProductActivity.class);

        // The second partner replaces the stored current user. The profile built after this reads
        // the retailer, and the earlier profile is not used again.
        UserObject retailer = verified_partner("09107000003", "1");
        ProfileActivity retailer_profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        retailer_profile.findViewById(R.id.my_store_btn).performClick();
        Intent own = nextStarted(retailer_profile);
        assertEquals(RetailerActivity.class.getName(), own.getComponent().getClassName());
        assertEquals(retailer.store_id, new JSONObject(own.getStringExtra("data")).getString("id"));
    }

    @Test
    public void user_orders_button_opens_orders_list() throws Exception {
        signed_in("09107000004", "2");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // This user was not made a verified partner, and the invite button is not shown for them.
        assertFalse(profile.findViewById(R.id.invite_btn).isShown());
        click_and_expect(profile, R.id.order_btn, OrderListActivity.class);
    }

    @Test
    public void sign_out_asks_then_starts_again_at_phone_number_screen() throws Exception {
        signed_in("09107000005", "2");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.logout_btn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ctx().getString(R.string.exit_account), shadowOf(dialog).getMessage().toString());
        // Opening the confirm dialog alone changes nothing: the login flag is still true until the
        // positive button is clicked.
        assertTrue(ctx().getSharedPreferences("init", 0).getBoolean("login", false));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Confirming starts the splash, finishes the profile, clears the login flag and leaves a
        // current user whose id is the empty string.
        Intent splash = nextStarted(profile);
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(profile.isFinishing());
        assertFalse(ctx().getSharedPreferences("init", 0).getBoolean("login", false));
        assertEquals("", UserObject.get_current_user(ctx()).id);
        // That splash, launched with no signed-in user, goes on to the phone-number screen, so
        // signing out restarts the whole flow.
        assertEquals(RegisterSmsActivity.class.getName(), nextStarted(launch(splash)).getComponent().getClassName());
    }
}
