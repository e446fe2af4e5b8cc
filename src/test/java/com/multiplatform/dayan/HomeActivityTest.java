/*
 * Tests Home's sections, city picker, item taps and push token with Robolectric. Each test creates
 * its own cities through city(), so only the users and products made here are shown. Partners are
 * created with a level ("1" retailer, "2" wholesaler), and stores get ring "1" to appear in the
 * ring section. After each refresh the tests wait for refreshing to clear and then 200 ms more, so
 * that lists are populated before they are read. The helpers pick_cities, last_request and opened
 * drive the picker, find logged server requests and read the payload a tapped row passes on.
 */
package com.multiplatform.dayan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.multiplatform.model.UserObject;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class HomeActivityTest extends HomeTestBase {
    @Test
    public void home_shows_the_sections_of_the_users_city() throws Exception {
        String city = city("Home city 1");
        user("09103000001", "2", "", city);
        HomeActivity home = home();
        // A city with no partners or products shows no_data, and every section below is hidden.
        assertTrue(shows(home, ctx().getString(R.string.no_data)));
        for (int id : new int[]{R.id.story_container, R.id.wholesaler_container, R.id.retailer_container, R.id.product_container,
                R.id.brand_container, R.id.ring_container}) {
            assertEquals(View.GONE, home.findViewById(id).getVisibility());
        }

        UserObject seller = user("09103000002", "1", "2", city);
        // Setting ring on the wholesaler's store puts it in the ring section as well.
        find("stores", "id", seller.store_id).addProperty("ring", "1");
        call("add_product", new JSONObject().put("user_id", seller.id).put("title", "Tyre 09103000002").put("city_id", city)
                .put("brand", "2").put("size", "205/55/16").put("price", "1500000"));
        // A top pull reloads Home so the new wholesaler and product appear without restarting the
        // screen.
        pull(home.findViewById(R.id.swipyrefreshlayout), SwipyRefreshLayoutDirection.TOP);
        waitUntil(() -> !home.refreshing);
        waitFor(() -> false, 200);
        assertFalse(shows(home, ctx().getString(R.string.no_data)));
        assertTrue(texts(home.findViewById(R.id.wholesaler_recycle)).contains("User 09103000002"));
        assertTrue(texts(home.findViewById(R.id.ring_recycle)).contains("User 09103000002"));
        assertTrue(texts(home.findViewById(R.id.product_recycle)).contains("Tyre 09103000002"));
        // The brand section must hold exactly this one entry.
        assertEquals("[Caspian Rubber]", texts(home.findViewById(R.id.brand_recycle)).toString());
        // Retailer and story sections stay hidden: the city has no retailer and no story was
        // posted.
        assertEquals(View.GONE, home.findViewById(R.id.retailer_container).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.story_container).getVisibility());
    }

    @Test
    public void choosing_cities_reloads_home_for_them() throws Exception {
        String first = city("Home city 2a");
        String second = city("Home city 2b");
        // One wholesaler in the first city and one retailer in the second, with the viewing user
        // in the first.
        user("09103000011", "1", "2", first);
        user("09103000012", "1", "1", second);
        user("09103000013", "2", "", first);
        HomeActivity home = home();
        assertTrue(texts(home.findViewById(R.id.wholesaler_recycle)).contains("User 09103000011"));
        assertEquals(View.GONE, home.findViewById(R.id.retailer_container).getVisibility());

        // The picker starts with the user's city ticked, so ticking the second city selects two,
        // as the label "2 city" and the still-listed first-city wholesaler show.
        pick_cities(home, "Home city 2b");
        assertEquals("2 " + ctx().getString(R.string.city), ((TextView) home.findViewById(R.id.city_tv)).getText().toString());
        assertTrue(texts(home.findViewById(R.id.wholesaler_recycle)).contains("User 09103000011"));
        assertTrue(texts(home.findViewById(R.id.retailer_recycle)).contains("User 09103000012"));

        // unticks the two cities and ticks "all cities"
        pick_cities(home, "Home city 2a", "Home city 2b", ctx().getString(R.string.all_cities));
        assertEquals(ctx().getString(R.string.all_cities), ((TextView) home.findViewById(R.id.city_tv)).getText().toString());
        // Takes the last home_page request's body, field 2 of the logged entry. The regex keeps
        // only the quoted city_id value, which must be "[]" once all cities are chosen.
        assertEquals("[]", server.requests.get(last_request("home_page"))[2].replaceAll(".*\"city_id\":\"(.*?)\".*", "$1"));
        assertTrue(texts(home.findViewById(R.id.retailer_recycle)).contains("User 09103000012"));
    }

    @Test
    public void tapping_home_items_opens_their_screens() throws Exception {
        String city = city("Home city 3");
        UserObject seller = user("09103000021", "1", "2", city);
        find("stores", "id", seller.store_id).addProperty("ring", "1");
        UserObject shop = user("09103000022", "1", "1", city);
        // The product id comes from the add_product reply's item, to compare with what the product
        // screen receives.
        String product = call("add_product", new JSONObject().put("user_id", shop.id).put("title", "Tyre 09103000022").put("city_id", city)
                .put("brand", "3").put("size", "311/91/3").put("price", "900000")).getJSONObject("item").getString("id");
        user("09103000023", "2", "", city);
        HomeActivity home = home();

        // The wholesaler and ring rows both open WholesalerActivity with the same store.
        assertEquals(seller.store_id, opened(home, R.id.wholesaler_recycle, "User 09103000021", WholesalerActivity.class).getString("id"));
        assertEquals(seller.store_id, opened(home, R.id.ring_recycle, "User 09103000021", WholesalerActivity.class).getString("id"));
        assertEquals(shop.store_id, opened(home, R.id.retailer_recycle, "User 09103000022", RetailerActivity.class).getString("id"));
        assertEquals(product, opened(home, R.id.product_recycle, "Tyre 09103000022", ProductActivity.class).getString("id"));
        // Brand items open the wholesaler list, not a brand screen; its extras carry brand id 3
        // and the current city.
        item(home.findViewById(R.id.brand_recycle), "Zagros Tyre").performClick();
        Intent brand = next(home, WholesalerListActivity.class);
        assertTrue(brand.getStringExtra("brands").contains("\"id\":\"3\""));
        assertTrue(brand.getStringExtra("selected_city").contains("\"id\":\"" + city + "\""));

        Class<?>[] lists = {WholesalerListActivity.class, RetailerListActivity.class, ProductListActivity.class, BrandListActivity.class};
        int[] links = {R.id.see_all_wholesaler, R.id.see_all_retailer, R.id.see_all_product, R.id.see_all_brand};
        // Each see-all link opens its list. Only the first three are checked for selected_city;
        // the brand list (i = 3) is not.
        for (int i = 0; i < links.length; i++) {
            home.findViewById(links[i]).performClick();
            Intent list = next(home, lists[i]);
            if (i < 3) assertTrue(list.getStringExtra("selected_city").contains("\"id\":\"" + city + "\""));
        }

        // The search bar opens a size dialog. The three size fields are joined with slashes into
        // selected_size, and the dialog closes on select.
        home.findViewById(R.id.search_container).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.size1)).setText("311");
        ((EditText) dialog.findViewById(R.id.size2)).setText("91");
        ((EditText) dialog.findViewById(R.id.size3)).setText("3");
        dialog.findViewById(R.id.select_btn).performClick();
        assertFalse(dialog.isShowing());
        Intent sized = next(home, ProductListActivity.class);
        assertEquals("311/91/3", sized.getStringExtra("selected_size"));
        Activity products = launch(sized);
        // The size-filtered list must show the product added with that size.
        waitUntil(() -> texts(products.findViewById(R.id.listview)).contains("Tyre 09103000022"));
    }

    @Test
    public void home_sends_the_push_token_for_the_user() throws Exception {
        UserObject user = user("09103000041", "2", "", city("Home city 4"));
        // The token Firebase gives this process is the value Home is expected to send.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // Clearing the stored token means only Home's upload can make the wait below succeed.
        find("users", "id", user.id).addProperty("token", "");
        home();
        waitUntil(() -> token.equals(find("users", "id", user.id).get("token").getAsString()));
    }

    // ticks the rows of the city picker that Home opens, and brings its answer back to Home
    private void pick_cities(HomeActivity home, String... titles) {
        home.findViewById(R.id.city_tv).performClick();
        Intent intent = next(home, SelectCityActivity.class);
        // Home must ask the picker to offer the all-cities row.
        assertTrue(intent.getBooleanExtra("show_all_cities", false));
        SelectCityActivity picker = launch(intent);
        // Waits for more than one row, so the server's cities have loaded and not only a fixed
        // first row.
        waitUntil(() -> picker.city_adapter.getCount() > 1);
        ListView rows = picker.findViewById(R.id.city_listview);
        for (String title : titles) {
            for (int i = 0; i < picker.city_adapter.mList.size(); i++) {
                // Every row whose title matches is clicked, toggling its tick; a title given twice
                // toggles it back.
                if (picker.city_adapter.mList.get(i).title.equals(title)) rows.performItemClick(null, i, i);
            }
        }
        picker.findViewById(R.id.select_btn).performClick();
        // Hands the picker's result code and intent to Home as the system would on return, then
        // waits for the reload it triggers.
        shadowOf(home).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitUntil(() -> !home.refreshing);
        waitFor(() -> false, 200);
    }

    private static int last_request(String endpoint) {
        // Scans from the newest request backwards; entry [0] is the endpoint name. Fails the test
        // if the endpoint was never called.
        for (int i = server.requests.size() - 1; i >= 0; i--) if (server.requests.get(i)[0].equals(endpoint)) return i;
        throw new AssertionError("no " + endpoint);
    }

    // taps the row and returns the item the opened screen gets
    private static JSONObject opened(HomeActivity home, int list, String text, Class<?> screen) throws Exception {
        // The opened screen's data extra is a JSON string, parsed here so callers can compare its
        // id.
        item(home.findViewById(list), text).performClick();
        return new JSONObject(next(home, screen).getStringExtra("data"));
    }
}
