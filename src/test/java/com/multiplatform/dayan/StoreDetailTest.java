/*
 * Robolectric tests of the store detail screens that seed server rows through the StoreTestBase
 * helpers: a fresh city, one verified partner store and a product. Each test then signs in a plain
 * user of that city, opens the wholesaler or retailer list from Home and taps a row. The detail
 * screen reached this way is checked against the seeded store: slider pages, labelled text rows,
 * checkbox states, brand rows and the product row. Product and call taps are checked by the
 * intents they start. Each scenario runs once per level, "2" wholesaler and "1" retailer.
 */
package com.multiplatform.dayan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.multiplatform.model.ProductObject;
import com.multiplatform.model.SettingAppObject;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// WholesalerActivity and RetailerActivity, opened from a row of their lists.
public class StoreDetailTest extends StoreTestBase {
    @Test
    public void row_opens_detail_with_slider_details_brands_products_and_call() throws Exception {
        // The level becomes the partner's level in store(), and the class is the screen that a tap
        // on a row of that list must start.
        detail(R.id.see_all_wholesaler, "2", WholesalerActivity.class);
        detail(R.id.see_all_retailer, "1", RetailerActivity.class);
    }

    private void detail(int see_all, String level, Class<?> screen) throws Exception {
        JsonObject town = city("Detail town " + level);
        // The extra fields are key and value pairs written onto the store row. The list fields are
        // JSON array strings, and image_1 and image_2 give the slider its two pages.
        JsonObject store = store(level, town, "Detail store " + level, "address", "12 Tyre Street", "phone", "021 5555 1234",
                "working_hours", "8 to 17", "content", "Tyres of every size", "type_work", "[\"1\",\"3\"]",
                "service_balance", "1", "service_replace", "0", "insurance", "true", "business_license", "1", "ring", "0",
                "brand_partner", "[\"1\"]", "brand_work", "[\"3\",\"2\"]", "image_1", "/files/brand_1.png", "image_2", "/files/brand_2.png");
        // The product is added through the server call, and its item id is kept so the product
        // that the detail screen passes on can be compared with it.
        String product_id = call("add_product", new JSONObject().put("user_id", store.get("user_id").getAsString())
                .put("title", "Detail tyre " + level).put("price", "2500000").put("city_id", id(town)))
                .getJSONObject("item").getString("id");
        user(town);
        Activity list = from_home(see_all);
        // The city is new and only this test uses it, so the list is expected to hold just this
        // one store.
        waitUntil(() -> titles(list, R.id.listview).size() == 1);
        tap_row(list, R.id.listview, 0);
        // The row tap only records the started intent, so it is read here and launched by hand.
        Intent started = nextStarted(list);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        Activity detail = launch(started);
        // A visible scroll view is taken as the sign that the detail data has loaded.
        waitUntil(() -> visible(detail, R.id.scrollview));

        ViewPager slider = detail.findViewById(R.id.image_pager);
        assertEquals(2, slider.getAdapter().getCount());
        assertEquals("Detail store " + level, text(detail, R.id.title_tv));
        String owner = find("users", "id", store.get("user_id").getAsString()).get("full_name").getAsString();
        // The label resource and the value are joined with " : ", and the value here is the
        // owner's full_name from the users table.
        assertEquals(detail.getString(R.string.manager) + " : " + owner, text(detail, R.id.manager_tv));
        assertEquals(detail.getString(R.string.city) + " : Detail town " + level, text(detail, R.id.city_tv));
        assertEquals(detail.getString(R.string.address) + " : 12 Tyre Street", text(detail, R.id.address_tv));
        assertEquals(detail.getString(R.string.work_time) + " : 8 to 17", text(detail, R.id.work_time_tv));
        assertEquals("Tyres of every size", text(detail, R.id.content_tv));
        // type_work ["1","3"] ticks the first and third of the six type boxes, so the expected
        // order is true, false, true, false, false, false.
        assertEquals(Arrays.asList(true, false, true, false, false, false), ticked(detail, R.id.savari_cb, R.id.kamioni_cb,
                R.id.sanati_cb, R.id.keshavarzi_cb, R.id.offroad_cb, R.id.sport_cb));
        // Both "1" and "true" count as set: balance "1", insurance "true" and business_license "1"
        // are ticked, while replace "0" and ring "0" are not.
        assertEquals(Arrays.asList(true, false, true, true, false), ticked(detail, R.id.service_balance_cb,
                R.id.service_replace_cb, R.id.service_insurance_cb, R.id.licence_cb, R.id.ring_cb));
        // The insurance label comes from the current app settings, not from a string resource.
        assertEquals(SettingAppObject.get_current_setting(ctx()).service_insurance_str, text(detail, R.id.service_insurance_cb));
        // The brand_work order ["3","2"] is kept, so brand 3's title comes first.
        assertEquals(Arrays.asList(brand("3"), brand("2")), shown(detail, R.id.brand_work_recycle));
        // The partner brand row is checked only for the wholesaler level.
        if (level.equals("2")) assertEquals(Arrays.asList(brand("1")), shown(detail, R.id.brand_partner_recycle));
        assertTrue(shown(detail, R.id.product_recycle).contains("Detail tyre " + level));

        ((RecyclerView) detail.findViewById(R.id.product_recycle)).getChildAt(0).performClick();
        Intent product = nextStarted(detail);
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        // The "data" extra is a ProductObject in JSON, and its id must be the product added above.
        assertEquals(product_id, new Gson().fromJson(product.getStringExtra("data"), ProductObject.class).id);
        detail.findViewById(R.id.call_tv).performClick();
        Intent dial = nextStarted(detail);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The spaces of "021 5555 1234" are dropped in the dial URI.
        assertEquals("tel:02155551234", dial.getDataString());
    }

    @Test
    public void a_second_store_screen_leaves_the_first_its_own_images() throws Exception {
        first_keeps_images(R.id.see_all_wholesaler, "2");
        first_keeps_images(R.id.see_all_retailer, "1");
    }

    /**
     * The first store has two images and the second has one. Opening the second screen must leave
     * the first screen's adapter with its own two pages.
     */
    private void first_keeps_images(int see_all, String level) throws Exception {
        JsonObject town = city("Two stores town " + level);
        store(level, town, "First store " + level, "image_1", "/files/brand_1.png", "image_2", "/files/brand_2.png");
        store(level, town, "Second store " + level, "image_1", "/files/brand_3.png");
        user(town);
        Activity list = from_home(see_all);
        waitUntil(() -> titles(list, R.id.listview).size() == 2);
        // Rows are looked up by title, so the test does not depend on the list's order.
        ViewPager first = opened(list, titles(list, R.id.listview).indexOf("First store " + level)).findViewById(R.id.image_pager);
        opened(list, titles(list, R.id.listview).indexOf("Second store " + level));
        assertEquals(2, first.getAdapter().getCount());
        // Page 1 of the first slider must still point at the first store's second image. endsWith
        // allows any prefix before the path.
        assertTrue(((FragmentPagerAdapter) first.getAdapter()).getItem(1).getArguments().getString("image_link").endsWith("/files/brand_2.png"));
    }

    /** The detail screen of the list's row, once loaded. */
    private static Activity opened(Activity list, int row) {
        tap_row(list, R.id.listview, row);
        Activity detail = launch(nextStarted(list));
        waitUntil(() -> visible(detail, R.id.scrollview));
        return detail;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns one checked state per id, in the order the ids are given.
     */
    private static List<Boolean> ticked(Activity activity, int... ids) {
        List<Boolean> ticked = new ArrayList<>();
        for (int id : ids) ticked.add(((CheckBox) activity.findViewById(id)).isChecked());
        return ticked;
    }

    /** The first text of each item of a horizontal row, by adapter position. */
    private static List<String> shown(Activity activity, int id) {
        RecyclerView row = activity.findViewById(id);
        String[] shown = new String[row.getChildCount()];
        // Each child is stored at its adapter position, so the result follows adapter order rather
        // than child order. Only laid-out children are read.
        for (int i = 0; i < row.getChildCount(); i++) shown[row.getChildAdapterPosition(row.getChildAt(i))] = texts(row.getChildAt(i)).get(0);
        return Arrays.asList(shown);
    }

    private static String brand(String id) {
        // The brand title is read from the server's brands table by id.
        return find("brands", "id", id).get("title").getAsString();
    }
}
