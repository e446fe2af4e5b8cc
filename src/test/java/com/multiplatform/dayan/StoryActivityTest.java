package com.multiplatform.dayan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.multiplatform.model.StoryObject;
import com.multiplatform.model.UserObject;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.yalantis.ucrop.UCropActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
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
        assertEquals("[3 UNCLICKED, 2 UNCLICKED, 1 UNCLICKED]", rings(home));

        StoryActivity story = open_ring(home, 0);
        assertTrue(shows(story, "Story 3"));
        assertEquals(View.GONE, story.findViewById(R.id.delete_btn).getVisibility());
        waitUntil(() -> shows(story, "Story 2"));
        story.onBackPressed();
        story_screen.pause().stop().destroy();
        home_screen.pause().stop().restart().start().resume();
        assertEquals("[3 CLICKED, 2 CLICKED, 1 UNCLICKED]", rings(home));

        pull_down((SwipyRefreshLayout) home.findViewById(R.id.swipyrefreshlayout));
        waitUntil(() -> !home.refreshing);
        assertEquals("[1 UNCLICKED, 3 CLICKED, 2 CLICKED]", rings(home));
        StoryActivity last = open_ring(home, 2);
        assertTrue(shows(last, "Story 2"));
        waitUntil(last::isFinishing);
        assertEquals("[1 UNCLICKED, 3 CLICKED, 2 CLICKED]", rings(home()));
    }

    @Test
    public void partner_adds_a_story_from_the_gallery() throws Exception {
        String city = city("Story city 2");
        UserObject poster = user("09103000061", "1", "2", city);
        find("users", "id", poster.id).addProperty("story_flag", "1");
        signed_in_again("09103000061");
        Gallery.image = photo(new File(ctx().getCacheDir(), "gallery.jpg"));
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity home = home();
        assertEquals("-1", home.story_mlist.get(0).id);

        ring(home, 0).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(1);
        Intent gallery = nextStarted(home);
        shadowOf(home).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        Intent crop_intent = next(home, UCropActivity.class);
        UCropActivity crop = launch(crop_intent);
        button(crop.getWindow().getDecorView(), "Crop").performClick();
        shadowOf(home).receiveResult(crop_intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        Intent add_intent = next(home, AddStoryActivity.class);
        AddStoryActivity add = launch(add_intent);
        ((EditText) add.findViewById(R.id.title_et)).setText("My new story");
        add.findViewById(R.id.add_btn).performClick();
        waitUntil(add::isFinishing);
        shadowOf(home).receiveResult(add_intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        waitUntil(() -> !home.refreshing);
        assertEquals("My new story", home.story_mlist.get(1).title);

        byte[] served = new OkHttpClient().newCall(new Request.Builder().url(home.story_mlist.get(1).image_1).build()).execute().body().bytes();
        Bitmap image = BitmapFactory.decodeByteArray(served, 0, served.length);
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
        assertEquals(ctx().getString(R.string.delete_story), shadowOf(dialog).getMessage().toString());
        assertNotNull(find("stories", "id", id));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shows(story, ctx().getString(R.string.your_story_deleted)));
        JSONObject page = call("home_page", new JSONObject().put("user_id", owner.id).put("city_id", "[\"" + city + "\"]"));
        assertEquals(0, page.getJSONObject("list").getJSONArray("story").length());
    }

    // the story rings on Home, as "<title number> <status>"
    private static String rings(HomeActivity home) {
        List<String> rings = new ArrayList<>();
        for (StoryObject story : home.story_mlist) {
            rings.add(story.title.replace("Story ", "") + " " + story.status);
        }
        return rings.toString();
    }

    private static View ring(HomeActivity home, int position) {
        RecyclerView list = home.findViewById(R.id.story_recycle);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.story_view);
    }

    private ActivityController<StoryActivity> story_screen;

    private StoryActivity open_ring(HomeActivity home, int position) {
        ring(home, position).performClick();
        story_screen = Robolectric.buildActivity(StoryActivity.class, next(home, StoryActivity.class)).setup();
        return story_screen.get();
    }

    private static View button(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = button(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    // the phone's gallery: one picture
    public static class Gallery extends ContentProvider {
        static File image;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{image.getPath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
