package com.multiplatform.dayan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SplashUpdateDialogTest extends AppTestBase {
    @Test
    public void optional_update_shows_update_message() {
        JsonObject settings = server.table("settings").get(0).getAsJsonObject();
        settings.addProperty("android_update_version", "5");
        try {
            Robolectric.buildActivity(SplashActivity.class).setup();
            waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(settings.get("update_message").getAsString(), shadowOf(dialog).getMessage().toString());
            assertEquals(ctx().getString(R.string.skip), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        } finally {
            settings.addProperty("android_update_version", "0");
        }
    }
}
