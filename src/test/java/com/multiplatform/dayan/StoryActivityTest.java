/*
 * Tests of the story rings on Home and of StoryActivity, built on HomeTestBase helpers that create
 * users, stories and Home screens in a fresh city. Ring order and status are read from
 * home.story_mlist, and rings() renders each as its title number and status. open_ring taps a ring
 * and builds StoryActivity from the intent Home started. It keeps the controller in story_screen,
 * so a test can then drive that screen's lifecycle. The scenarios cover seen rings, adding from
 * the gallery, deleting after confirmation, and taps or reloads made while a request is still
 * pending.
 */
package com.multiplatform.dayan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.multiplatform.model.StoryObject;
import com.multiplatform.model.UserObject;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class StoryActivityTest extends HomeTestBase {
    @Test
    public void partner_watches_stories_unseen_first_and_viewed_ones_turn_grey() throws Exception {
        String city = city("Story city 1");
        story(user("09103000051", "1", "2", city), "Story 1");
        story(user("09103000052", "1", "1", city), "Story 2");
        story(user("09103000053", "1", "2", city), "Story 3");
        user("09103000054", "1", "1", city);
        HomeActivity home = home();
        assertEquals(View.VISIBLE, home.findViewById(R.id.story_container).getVisibility());
        // Stories are listed newest first and all start unseen.
        assertEquals("[3 UNCLICKED, 2 UNCLICKED, 1 UNCLICKED]", rings(home));

        // Ring 0 opens "Story 3". The screen moves on to "Story 2" without a tap, and a viewer who
        // is not the owner gets no delete button.
        StoryActivity story = open_ring(home, 0);
        assertTrue(shows(story, "Story 3"));
        assertEquals(View.GONE, story.findViewById(R.id.delete_btn).getVisibility());
        waitUntil(() -> shows(story, "Story 2"));
        story.onBackPressed();
        // The story screen is torn down and Home is restarted. Stories 3 and 2 were shown, so they
        // are CLICKED, while 1 was never reached.
        story_screen.pause().stop().destroy();
        home_screen.pause().stop().restart().start().resume();
        assertEquals("[3 CLICKED, 2 CLICKED, 1 UNCLICKED]", rings(home));

        pull(home.findViewById(R.id.swipyrefreshlayout), SwipyRefreshLayoutDirection.TOP);
        waitUntil(() -> !home.refreshing);
        // After a reload the unseen story moves ahead of the seen ones, which keep their order.
        assertEquals("[1 UNCLICKED, 3 CLICKED, 2 CLICKED]", rings(home));
        StoryActivity last = open_ring(home, 2);
        assertTrue(shows(last, "Story 2"));
        // The screen finishes on its own after the last story, and a fresh Home still shows the
        // same order.
        waitUntil(last::isFinishing);
        assertEquals("[1 UNCLICKED, 3 CLICKED, 2 CLICKED]", rings(home()));
    }

    @Test
    public void partner_adds_a_story_from_the_gallery() throws Exception {
        String city = city("Story city 2");
        UserObject poster = user("09103000061", "1", "2", city);
        find("users", "id", poster.id).addProperty("story_flag", "1");
        // Signing in again after setting story_flag lets Home read the updated user.
        signed_in_again("09103000061");
        Uri photo = gallery_photo("story", 300, 300);
        HomeActivity home = home();
        // Position 0 holds an entry with id "-1", and picking a photo from that ring leads to
        // AddStoryActivity.
        assertEquals("-1", home.story_mlist.get(0).id);
        pick_photo(home, ring(home, 0), photo);

        Intent add_intent = next(home, AddStoryActivity.class);
        AddStoryActivity add = launch(add_intent);
        ((EditText) add.findViewById(R.id.title_et)).setText("My new story");
        add.findViewById(R.id.add_btn).performClick();
        waitUntil(add::isFinishing);
        // The add screen's result is handed back by hand. Home then reloads, and the new story
        // sits at index 1, after the "-1" entry.
        shadowOf(home).receiveResult(add_intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        waitUntil(() -> !home.refreshing);
        assertEquals("My new story", home.story_mlist.get(1).title);

        byte[] served = new OkHttpClient().newCall(new Request.Builder().url(home.story_mlist.get(1).image_1).build()).execute().body().bytes();
        Bitmap image = BitmapFactory.decodeByteArray(served, 0, served.length);
        // The square 300 by 300 photo is served at about 9:16. For example, 270 by 480 gives
        // 270×16 = 4320 and 480×9 = 4320, and the test allows a difference under 16.
        assertTrue(Math.abs(image.getWidth() * 16 - image.getHeight() * 9) < 16);
    }

    @Test
    public void owner_deletes_a_story_after_confirming() throws Exception {
        String city = city("Story city 3");
        UserObject owner = user("09103000071", "1", "1", city);
        String id = story(owner, "Story to delete");
        signed_in_again("09103000071");
        HomeActivity home = home();
        StoryActivity story = open_ring(home, 1);
        assertEquals(View.VISIBLE, story.findViewById(R.id.delete_btn).getVisibility());
        story.findViewById(R.id.delete_btn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The confirm dialog carries the delete_story text, and the story must still exist until
        // the positive button is pressed.
        assertEquals(ctx().getString(R.string.delete_story), shadowOf(dialog).getMessage().toString());
        assertNotNull(find("stories", "id", id));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shows(story, ctx().getString(R.string.your_story_deleted)));
        // city_id is sent as a JSON array string, and the owner's story list must come back empty.
        JSONObject page = call("home_page", new JSONObject().put("user_id", owner.id).put("city_id", "[\"" + city + "\"]"));
        assertEquals(0, page.getJSONObject("list").getJSONArray("story").length());
    }

    @Test
    public void reload_while_a_tapped_story_waits_opens_no_story() throws Exception {
        String city = city("Story city 4");
        story(user("09103000111", "1", "2", city), "Story 1");
        UserObject later = user("09103000112", "1", "2", city);
        user("09103000113", "1", "1", city);
        HomeActivity home = home();
        // The ring is tapped, then a new story is added and Home reloaded before anything opens.
        // After 2.5 seconds no screen has started, and the rings show the newer story first.
        ring(home, 0).performClick();
        story(later, "Story 2");
        pull(home.findViewById(R.id.swipyrefreshlayout), SwipyRefreshLayoutDirection.TOP);
        waitUntil(() -> !home.refreshing);
        waitFor(() -> false, 2500);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals("[2 UNCLICKED, 1 UNCLICKED]", rings(home));
    }

    @Test
    public void owner_deletes_a_story_and_moves_on_before_the_answer() throws Exception {
        String city = city("Story city 5");
        UserObject owner = user("09103000121", "1", "1", city);
        story(owner, "Story A");
        String newest = story(owner, "Story B");
        signed_in_again("09103000121");
        StoryActivity story = open_ring(home(), 1);
        assertTrue(shows(story, "Story B"));
        story.findViewById(R.id.delete_btn).performClick();
        // the server holds its answer until the next story is on screen
        synchronized (server) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // "Next" is tapped while the delete answer is held, so the answer arrives only after
            // "Story A" is showing.
            story.findViewById(R.id.next_btn).performClick();
            waitUntil(() -> shows(story, "Story A"));
        }
        // The story is waited for until it is gone on the server, and then a further 500 ms
        // passes, so a late answer cannot move the screen away from "Story A".
        waitUntil(() -> find("stories", "id", newest) == null);
        waitFor(() -> false, 500);
        assertTrue(shows(story, "Story A"));
    }

    // the story rings on Home, as "<title number> <status>"
    private static String rings(HomeActivity home) {
        List<String> rings = new ArrayList<>();
        for (StoryObject story : home.story_mlist) {
            // "Story 3" becomes "3", which keeps the expected strings short.
            rings.add(story.title.replace("Story ", "") + " " + story.status);
        }
        return rings.toString();
    }

    private static View ring(HomeActivity home, int position) {
        RecyclerView list = home.findViewById(R.id.story_recycle);
        // Only a laid-out view holder is found, so the position must be on screen.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.story_view);
    }

    /**
     * Holds the controller of the last screen opened by open_ring, for lifecycle calls made after
     * it.
     */
    private ActivityController<StoryActivity> story_screen;

    private StoryActivity open_ring(HomeActivity home, int position) {
        ring(home, position).performClick();
        // setup() runs the screen through create, start and resume with the intent that Home
        // started.
        story_screen = Robolectric.buildActivity(StoryActivity.class, next(home, StoryActivity.class)).setup();
        return story_screen.get();
    }
}
