/*
 * Checks the menu screen reached from the home screen's menu button: it must list only the
 * signed-in user's notifications, read from the fake server's notifications table, and its share
 * button must send a text share built from the settings row. The test adds two notes to that
 * shared table, one for each of two users in the same city, and removes both in a finally block so
 * that later tests find the table unchanged.
 */
package com.multiplatform.dayan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.multiplatform.model.UserObject;

import org.junit.Test;

public class MenuActivityTest extends HomeTestBase {
    @Test
    public void menu_shows_the_users_notifications_and_shares_the_app() throws Exception {
        // Both users share one city and type "2", so only a note's tester_id tells whose note it
        // is.
        String city = city("Menu city");
        UserObject user = user("09103000091", "2", "", city);
        UserObject other = user("09103000092", "2", "", city);
        UserObject.set_current_user(ctx(), user);
        JsonArray notes = server.table("notifications");
        JsonObject mine = note("910301", "Tyre week 09103", user.id);
        JsonObject theirs = note("910302", "Not for 09103000091", other.id);
        // Additions and removals both hold the array's own lock, so the two edits are made as one
        // step on the shared table.
        synchronized (notes) {
            notes.add(mine);
            notes.add(theirs);
        }
        try {
            HomeActivity home = home_from_splash();
            home.findViewById(R.id.menu_btn).performClick();
            MenuActivity menu = launch(next(home, MenuActivity.class));
            // Waiting for the title gives the list time to load from the server. The content check
            // relies on note() setting content to the title plus " content".
            waitUntil(() -> shows(menu, "Tyre week 09103"));
            assertTrue(shows(menu, "Tyre week 09103 content"));
            // The other user's note must not show, which proves that the list is narrowed to the
            // current user's id.
            assertFalse(shows(menu, "Not for 09103000091"));

            menu.findViewById(R.id.share_btn).performClick();
            // The share arrives wrapped in a chooser, and the send intent itself sits in the
            // chooser's EXTRA_INTENT.
            Intent share = ((Intent) nextStarted(menu).getParcelableExtra(Intent.EXTRA_INTENT));
            JsonObject settings = server.table("settings").get(0).getAsJsonObject();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            // The expected text is share_str, a newline, then market_url, both taken from the
            // first settings row.
            assertEquals(settings.get("share_str").getAsString() + "\n" + settings.get("market_url").getAsString(),
                    share.getStringExtra(Intent.EXTRA_TEXT));
        } finally {
            // Removing the notes in finally cleans the table even when an assertion above has
            // failed.
            synchronized (notes) {
                notes.remove(mine);
                notes.remove(theirs);
            }
        }
    }

    /**
     * Builds a notification row with state "1", a content of the title plus " content", and
     * tester_id set to the user it belongs to.
     */
    private static JsonObject note(String id, String title, String user_id) {
        JsonObject note = new JsonObject();
        note.addProperty("id", id);
        note.addProperty("title", title);
        note.addProperty("content", title + " content");
        note.addProperty("state", "1");
        note.addProperty("tester_id", user_id);
        return note;
    }
}
