/*
 * Robolectric tests of Home's two bottom bars. A user account (type "2") gets the user bar and a
 * partner account (type "1", level "2") gets the partner bar. Each item tap goes through tap and
 * next, which check the class of the screen it starts. Both tests edit a shared server row,
 * settings or about, and restore it in a finally block so later tests see the usual value. Home is
 * reached through home_from_splash, so a changed server setting reaches the app before the bar is
 * used.
 */
package com.multiplatform.dayan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class BottomBarTest extends HomeTestBase {
    @Test
    public void user_bar_opens_its_screens_and_insurance_only_when_allowed() throws Exception {
        // An empty level is fine here: user() only uses the level for partners (type "1").
        user("09103000081", "2", "", city("Bar city 1"));
        HomeActivity home = home_from_splash();
        BottomNavigationView bar = home.findViewById(R.id.bottom_nav_menu_user);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // A plain user must see only the user bar; the partner bar stays hidden.
        assertEquals(View.GONE, home.findViewById(R.id.bottom_nav_menu_partner).getVisibility());
        tap(home, bar, R.id.bottom_nav_stores, RetailerListActivity.class);
        tap(home, bar, R.id.bottom_nav_product, ProductListActivity.class);
        tap(home, bar, R.id.bottom_nav_orders, OrderListActivity.class);
        tap(home, bar, R.id.bottom_nav_insurance, InsuranceListActivity.class);
        // The disable item has no screen of its own and starts Home again.
        tap(home, bar, R.id.bottom_nav_disable, HomeActivity.class);
        // The home button and the home title both start Home again; each start is consumed by next
        // in turn.
        home.findViewById(R.id.bottom_home_btn).performClick();
        next(home, HomeActivity.class);
        home.findViewById(R.id.home_tv).performClick();
        next(home, HomeActivity.class);

        // The settings row is edited in place, and the next pass through Splash picks up the new
        // value.
        JsonObject settings = server.table("settings").get(0).getAsJsonObject();
        settings.addProperty("allow_insurance", "false");
        try {
            HomeActivity denied = home_from_splash();
            BottomNavigationView user_bar = denied.findViewById(R.id.bottom_nav_menu_user);
            user_bar.findViewById(R.id.bottom_nav_insurance).performClick();
            // The condition never becomes true, so this only waits 300 ms, giving a late start the
            // time to happen before the null check.
            waitFor(() -> false, 300);
            assertNull(shadowOf(denied).getNextStartedActivity());
            // Only the end of the toast is compared with deny_insurance.
            assertTrue(((TextView) ShadowToast.getLatestToast().getView()).getText().toString().endsWith(ctx().getString(R.string.deny_insurance)));
        } finally {
            // Restored even when an assertion fails, because the settings row is shared with every
            // later test.
            settings.addProperty("allow_insurance", "true");
        }
    }

    @Test
    public void partner_bar_opens_its_screens_and_support_shows_the_about_text() throws Exception {
        // A partner with level "2", so Home shows the partner bar.
        user("09103000082", "1", "2", city("Bar city 2"));
        HomeActivity home = home_from_splash();
        BottomNavigationView bar = home.findViewById(R.id.bottom_nav_menu_partner);
        assertEquals(View.VISIBLE, bar.getVisibility());
        tap(home, bar, R.id.bottom_nav_wholesalers, WholesalerListActivity.class);
        tap(home, bar, R.id.bottom_nav_stores, RetailerListActivity.class);
        tap(home, bar, R.id.bottom_nav_product, ProductListActivity.class);
        // The intent from the support tap is launched as a real AboutActivity so its loaded
        // content can be checked.
        AboutActivity about = launch(tap(home, bar, R.id.bottom_nav_support, AboutActivity.class));
        String text = server.table("about").get(0).getAsJsonObject().get("text").getAsString();
        waitUntil(() -> shows(about, text));
        // While the about row's video_link is empty, the video view stays hidden.
        assertEquals(View.GONE, about.findViewById(R.id.video_view).getVisibility());
        ActivityController<AboutActivity> left;
        // Holding the server's monitor through setup and destroy keeps the screen's request
        // unanswered until it is destroyed.
        synchronized (server) { // the server answers once the screen is gone
            left = Robolectric.buildActivity(AboutActivity.class).setup();
            left.pause().stop().destroy();
        }
        waitFor(() -> false, 500);
        // A late answer must not build a player on a destroyed screen.
        assertNull(left.get().video_player);

        JsonObject row = server.table("about").get(0).getAsJsonObject();
        // A non-empty video_link must make the video view visible.
        row.addProperty("video_link", "/files/about.mp4");
        try {
            AboutActivity with_video = launch(tap(home, bar, R.id.bottom_nav_support, AboutActivity.class));
            waitUntil(() -> shows(with_video, text));
            assertEquals(View.VISIBLE, with_video.findViewById(R.id.video_view).getVisibility());
        } finally {
            // Reset to the empty link so the first half of this test still holds on the next run.
            row.addProperty("video_link", "");
        }
    }

    // taps the bar item and returns the screen it opens
    private static android.content.Intent tap(HomeActivity home, BottomNavigationView bar, int item, Class<?> screen) {
        // The start is read from Home, since every bar item is checked against the Home instance
        // that hosts the bar.
        bar.findViewById(item).performClick();
        return next(home, screen);
    }
}
