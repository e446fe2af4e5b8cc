/*
 * Runs SplashActivity against the server's settings and users tables and checks where it sends the
 * user and which dialogs or toasts it shows. Without a user, it stores the settings and opens the
 * phone-number screen. A signed-in user opens home, while a user whose server row has state "2" is
 * signed out and the splash starts itself again. Tests that change a settings flag write it
 * straight into the shared settings row and reset it in finally, so later tests see the default
 * again.
 */
package com.multiplatform.dayan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.multiplatform.model.SettingAppObject;
import com.multiplatform.model.UserObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SplashActivityTest extends AppTestBase {
    @Test
    public void without_user_stores_settings_and_opens_phone_number_screen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = nextStarted(splash);
        assertEquals(RegisterSmsActivity.class.getName(), next.getComponent().getClassName());
        String share = server.table("settings").get(0).getAsJsonObject().get("share_str").getAsString();
        // The stored setting's share_str matches the server row, which shows that the splash saved
        // the settings.
        assertEquals(share, SettingAppObject.get_current_setting(ctx()).share_str);
    }

    @Test
    public void active_user_opens_home() throws Exception {
        signed_in("09120000001", "2");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(HomeActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void banned_user_is_signed_out() throws Exception {
        UserObject user = signed_in("09120000002", "2");
        find("users", "id", user.id).addProperty("state", "2");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash starts another splash instead of home. It shows the user_banned toast, clears
        // the login flag and leaves an empty current-user id.
        assertEquals(SplashActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertEquals(ctx().getString(R.string.user_banned), ShadowToast.getTextOfLatestToast());
        SharedPreferences sp = ctx().getSharedPreferences("init", 0);
        assertFalse(sp.getBoolean("login", false));
        assertEquals("", UserObject.get_current_user(ctx()).id);
    }

    @Test
    public void forced_update_shows_update_dialog() {
        JsonObject settings = server.table("settings").get(0).getAsJsonObject();
        // A force-update version of "5" makes the splash show the update dialog.
        settings.addProperty("android_force_update_version", "5");
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(settings.get("force_update_message").getAsString(), shadowOf(dialog).getMessage().toString());
            assertEquals(ctx().getString(R.string.update), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            // The condition never holds, so this only lets 500 ms pass. The assertion after it
            // finds that nothing was started, so the forced dialog holds the app on the splash.
            waitFor(() -> false, 500);
            assertTrue(shadowOf(splash).getNextStartedActivity() == null);
        } finally {
            // Restored in finally, since the settings row is shared with the other tests.
            settings.addProperty("android_force_update_version", "0");
        }
    }

    @Test
    public void ban_service_dialog_shows_once_after_leaving_and_returning() {
        JsonObject settings = server.table("settings").get(0).getAsJsonObject();
        settings.addProperty("ban_service_flag", "1");
        try {
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
            waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals(settings.get("ban_service_message").getAsString(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // Leaving and returning runs the restart and resume callbacks again. Only one dialog
            // is still showing, so the ban message does not stack.
            splash.pause().stop().restart().start().resume();
            assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        } finally {
            settings.addProperty("ban_service_flag", "0");
        }
    }

    @Test
    public void optional_update_shows_update_message() {
        JsonObject settings = server.table("settings").get(0).getAsJsonObject();
        settings.addProperty("android_update_version", "5");
        try {
            Robolectric.buildActivity(SplashActivity.class).setup();
            waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(settings.get("update_message").getAsString(), shadowOf(dialog).getMessage().toString());
            // The optional update's negative button is labelled skip, while the forced dialog's
            // positive button reads update.
            assertEquals(ctx().getString(R.string.skip), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        } finally {
            settings.addProperty("android_update_version", "0");
        }
    }
}
