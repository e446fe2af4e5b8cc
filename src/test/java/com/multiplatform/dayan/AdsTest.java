/*
 * Checks the popup ads of four list screens against rows of the server's ads table. Each test
 * signs in with its own mobile and opens a screen. It finds the ad dialog by a view that only that
 * kind of ad has, waits for the server's view count to rise, then clicks or closes it. Tests that
 * change a shared ad row's link or targeting put the old values back in finally, since every test
 * reads the same server.
 */
package com.multiplatform.dayan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.JsonObject;
import com.multiplatform.helper.Constant;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

// Each list page fetches the seeded ad for its page (1 Home, 2 wholesalers, 3 retailers, 4 products).
public class AdsTest extends AppTestBase {
    /**
     * Set by open(); click() reads the intent this screen starts.
     */
    Activity screen;

    /**
     * The tests change this row with addProperty and expect the server to act on the change, so
     * each test restores what it alters.
     */
    private static JsonObject ad(String page) {
        return find("ads", "advertise_page", page);
    }

    private static int count(JsonObject ad, String key) {
        return Integer.parseInt(ad.get(key).getAsString());
    }

    private static int requests(String endpoint) {
        synchronized (server.requests) {
            // Read under the list's lock, as find() does for tables; r[0] is the endpoint name.
            return (int) server.requests.stream().filter(r -> r[0].equals(endpoint)).count();
        }
    }

    /** Opens the screen as a signed-in user with the ad's link set; returns the ad's dialog (known by a view of its kind) once the server counted its view. */
    private Dialog open(Class<? extends Activity> type, String mobile, JsonObject ad, String link, int kind_id) throws Exception {
        signed_in(mobile, "2");
        ad.addProperty("link", link);
        int views = count(ad, "view_count");
        screen = Robolectric.buildActivity(type).setup().get();
        Dialog[] found = new Dialog[1];
        waitUntil(() -> (found[0] = shown(kind_id)) != null);
        // The icon popup, found by title_tv, holds its title there; the other kinds use ads_title.
        TextView title = found[0].findViewById(kind_id == R.id.title_tv ? R.id.title_tv : R.id.ads_title);
        assertEquals(ad.get("title").getAsString(), title.getText().toString());
        // Waiting for exactly one more view shows the view was reported, and reported once.
        waitUntil(() -> count(ad, "view_count") == views + 1);
        return found[0];
    }

    private static Dialog shown(int id) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs keeps dialogs already dismissed, so only those still showing count.
            if (dialog.isShowing() && dialog.findViewById(id) != null) return dialog;
        }
        return null;
    }

    /** Clicks the ad and checks the screen it opens and that the server counted the click. */
    private Intent click(Dialog dialog, int id, JsonObject ad) {
        int clicks = count(ad, "click_count");
        dialog.findViewById(id).performClick();
        Intent next = nextStarted(screen);
        waitUntil(() -> count(ad, "click_count") == clicks + 1);
        assertFalse(dialog.isShowing());
        return next;
    }

    private static String data_id(Intent intent) throws Exception {
        // The opened screen gets its target as a JSON string extra named "data"; /product/77 gives
        // id "77".
        return new JSONObject(intent.getStringExtra("data")).getString("id");
    }

    /** The close button appears only after the countdown (the card itself is drawn by its entry animation). */
    private static void close_after_countdown(Dialog dialog) {
        View close = dialog.findViewById(R.id.close_btn);
        assertEquals(View.GONE, close.getVisibility());
        waitUntil(() -> close.getVisibility() == View.VISIBLE);
        close.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void home_shows_icon_popup_once_and_opens_product_link() throws Exception {
        JsonObject ad = ad("1");
        String link = ad.get("link").getAsString();
        try {
            Dialog dialog = open(HomeActivity.class, "09107000011", ad, "http://" + Constant.domain_base + "/product/77", R.id.title_tv);
            Intent product = click(dialog, R.id.btn_positive, ad);
            assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
            assertEquals("77", data_id(product));

            // Opening Home again fetches the ad again, but the popup must not return: after that
            // request, 500 more ms pass with no icon popup.
            int asked = requests("get_advertise2");
            Activity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
            waitUntil(() -> requests("get_advertise2") > asked);
            waitFor(() -> false, 500);
            assertNull(shown(R.id.title_tv));
        } finally {
            // Restores the seeded link, since later tests read the same row.
            ad.addProperty("link", link);
        }
    }

    @Test
    public void ad_is_chosen_for_the_users_city_and_kind() throws Exception {
        JsonObject ad = ad("1");
        try {
            signed_in("09107000016", "2");
            // the splash stores the ad config of this user: city "1", plain user "3"
            nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get());
            ad.addProperty("city_id", "2");
            ad.addProperty("advertise_user", "3");
            int asked = requests("get_advertise2");
            Robolectric.buildActivity(HomeActivity.class).setup();
            waitUntil(() -> requests("get_advertise2") > asked);
            waitFor(() -> false, 500);
            assertNull(shown(R.id.title_tv));

            ad.addProperty("city_id", "1");
            Robolectric.buildActivity(HomeActivity.class).setup();
            waitUntil(() -> shown(R.id.title_tv) != null);
        } finally {
            // Empty values lift the targeting again for the other tests.
            ad.addProperty("city_id", "");
            ad.addProperty("advertise_user", "");
        }
    }

    @Test
    public void wholesaler_list_shows_image_popup_closed_after_countdown() throws Exception {
        JsonObject ad = ad("2");
        Dialog dialog = open(WholesalerListActivity.class, "09107000012", ad, ad.get("link").getAsString(), R.id.advertise_pager);
        // The image popup keeps its seeded link; this test only waits out the countdown.
        close_after_countdown(dialog);
    }

    @Test
    public void retailer_list_shows_full_screen_ad_and_opens_wholesaler_link() throws Exception {
        JsonObject ad = ad("3");
        String link = ad.get("link").getAsString();
        try {
            // An https link to /wholesaler/12 opens WholesalerActivity with id "12".
            Dialog dialog = open(RetailerListActivity.class, "09107000013", ad, "https://" + Constant.domain_base + "/wholesaler/12", R.id.image_iv);
            Intent wholesaler = click(dialog, R.id.show_btn, ad);
            assertEquals(WholesalerActivity.class.getName(), wholesaler.getComponent().getClassName());
            assertEquals("12", data_id(wholesaler));
        } finally {
            ad.addProperty("link", link);
        }
    }

    @Test
    public void product_list_shows_video_ad_and_opens_other_links_in_browser() throws Exception {
        JsonObject ad = ad("4");
        Dialog dialog = open(ProductListActivity.class, "09107000015", ad, ad.get("link").getAsString(), R.id.video_view);
        // Taken before the click, since the dialog is dismissed afterwards.
        ExoPlayer player = (ExoPlayer) ((PlayerView) dialog.findViewById(R.id.video_view)).getPlayer();
        Intent browser = click(dialog, R.id.show_btn, ad);
        // the dismissed ad's player is released, its playback thread ends
        waitUntil(() -> !player.getPlaybackLooper().getThread().isAlive());
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(ad.get("link").getAsString(), browser.getDataString());
        // The seeded link is not an app page, so it goes out as a view intent with no component.
        assertTrue(browser.getComponent() == null);
    }
}
