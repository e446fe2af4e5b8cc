/*
 * Covers adding a tyre product. A partner reaches the form from the profile and works through the
 * size, brand, template, use and suitability dialogs and the city picker; the test then reads the
 * stored row from the server's products table. The first test triggers the form's errors in order.
 * The second saves a new tyre from a template, with no photo and an undefined price.
 */
package com.multiplatform.dayan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.multiplatform.model.UserObject;

import org.junit.Test;

public class AddProductActivityTest extends ProductsTestBase {

    /**
     * Fills the three size parts in the open dialog and confirms; "205", "55", "16" come back as
     * "205/55/16" at the head of the stored title.
     */
    private static void choose_size(String a, String b, String c) {
        ((EditText) in_dialog(R.id.size1)).setText(a);
        ((EditText) in_dialog(R.id.size2)).setText(b);
        ((EditText) in_dialog(R.id.size3)).setText(c);
        in_dialog(R.id.select_btn).performClick();
    }

    /**
     * Picks the brand in the brand grid and confirms, then the template in the product list and
     * confirms. Template "1" gives pattern AT-Comfort, "2" AT-Winter.
     */
    private static void choose_brand_and_template(String brand, String template) throws Exception {
        tap((android.widget.GridView) in_dialog(R.id.brand_gridview), brand);
        in_dialog(R.id.select_btn).performClick();
        tap((android.widget.ListView) in_dialog(R.id.product_listview), template);
        in_dialog(R.id.select_btn).performClick();
    }

    // a snackbar asked for while another shows waits with only a weak reference and can be lost to the garbage collector,
    // so each check starts when the last message is gone
    private static void save_shows(AddProductActivity add, int error) {
        waitUntil(() -> add.findViewById(com.google.android.material.R.id.snackbar_text) == null);
        add.findViewById(R.id.save_btn).performClick();
        waitUntil(() -> shows(add, add.getString(error)));
    }

    @Test
    public void verified_partner_adds_a_product_each_missing_field_showing_its_error() throws Exception {
        UserObject owner = partner("09104000201");
        settings();
        Uri photo = gallery_photo("product", 300, 400);
        ProfileActivity profile = launch(new Intent(ctx(), ProfileActivity.class));
        // The profile of a partner shows the add product button, which opens the form.
        assertTrue(profile.findViewById(R.id.add_product_btn).isShown());
        profile.findViewById(R.id.add_product_btn).performClick();
        AddProductActivity add = launch(nextStarted(profile));

        // The form opens with the size dialog. Leaving it with back keeps the size empty, which is
        // why the brand button below asks for the size first.
        in_dialog(R.id.back_btn).performClick();
        // With no photo, save asks for an image; one photo moves the check on to the brand.
        save_shows(add, R.string.error_image);
        pick_photo(add, add.findViewById(R.id.image_cnt1), photo);
        save_shows(add, R.string.error_brand);

        // with no size yet the brand button asks for the size, then the brand, then the template
        add.findViewById(R.id.brand_btn).performClick();
        choose_size("205", "55", "16");
        choose_brand_and_template("1", "1");
        // The template fills the pattern name, locked against editing, and also the speed limit
        // and country.
        assertEquals("AT-Comfort", add.pattern_name_et.getText().toString());
        assertFalse(add.pattern_name_et.isEnabled());
        assertEquals("V", add.speed_limit_et.getText().toString());
        assertEquals("Iran", add.country_et.getText().toString());
        save_shows(add, R.string.error_type_of_use);

        add.findViewById(R.id.type_of_use_btn).performClick();
        // Choosing used makes the single earlier photo no longer enough. Only after three photos
        // does the count become the next error.
        in_dialog(R.id.checkbox_used).performClick();
        in_dialog(R.id.select_btn).performClick();
        save_shows(add, R.string.error_image);
        pick_photo(add, add.findViewById(R.id.image_cnt1), photo);
        pick_photo(add, add.findViewById(R.id.image_cnt2), photo);
        pick_photo(add, add.findViewById(R.id.image_cnt3), photo);
        save_shows(add, R.string.error_count);

        add.findViewById(R.id.suitable_for_btn).performClick();
        in_dialog(R.id.checkbox_zemestan).performClick();
        in_dialog(R.id.select_btn).performClick();
        add.findViewById(R.id.city_btn).performClick();
        pick(add, SelectCityActivity.class, picker -> {
            // City "3" chosen in SelectCityActivity is stored as city_id "3".
            tap(picker.city_listview, "3");
            picker.findViewById(R.id.select_btn).performClick();
        });
        add.count_et.setText("4");
        add.price_et.setText("1250000");
        // As on the insurance form, the text shows separators while the row keeps "1250000".
        assertEquals("1,250,000", add.price_et.getText().toString());
        add.findViewById(R.id.sevenday_warranty_cb).performClick();
        add.findViewById(R.id.fast_shipping_cb).performClick();
        add.findViewById(R.id.save_btn).performClick();
        // Success is seen only as the activity finishing plus the success toast.
        waitUntil(add::isFinishing);
        assertTrue(toasted(ctx().getString(R.string.add_product_successful)));

        JsonObject row = find("products", "user_id", owner.id);
        assertEquals("205/55/16 Alborz Tyre", row.get("title").getAsString());
        assertEquals("3", row.get("city_id").getAsString());
        assertEquals("1", row.get("brand").getAsString());
        assertEquals("2", row.get("type_of_use").getAsString());
        // suitable_for is stored as the text of a JSON array.
        assertEquals("[\"1\",\"2\",\"3\"]", row.get("suitable_for").getAsString());
        assertEquals("1250000", row.get("price").getAsString());
        assertEquals("4", row.get("number_of_product").getAsString());
        assertEquals("AT-Comfort", row.get("pattern_name").getAsString());
        assertEquals("1", row.get("sevenday_warranty").getAsString());
        assertEquals("1", row.get("fast_shipping").getAsString());
        // The free shipping box was never ticked, so it is stored as "0".
        assertEquals("0", row.get("free_shipping").getAsString());
        for (int i = 1; i <= 3; i++) {
            // Each of the three uploaded photos must be served back with some bytes.
            assertTrue(served(row.get("image_" + i).getAsString()).length > 0);
        }
    }

    @Test
    public void a_new_tyre_from_a_template_takes_the_template_image_and_an_undefined_price_is_zero() throws Exception {
        UserObject owner = partner("09104000202");
        AddProductActivity add = launch(new Intent(ctx(), AddProductActivity.class));
        // No back press here: the size dialog the form opens with is filled at once.
        choose_size("205", "55", "16");
        choose_brand_and_template("1", "2");
        add.findViewById(R.id.type_of_use_btn).performClick();
        in_dialog(R.id.checkbox_new).performClick();
        in_dialog(R.id.select_btn).performClick();
        add.count_et.setText("2");
        add.price_et.setText("900000");
        // Ticking undefined price overrides the typed 900000, so the row's price is "0".
        add.findViewById(R.id.undefined_price_cb).performClick();
        add.findViewById(R.id.save_btn).performClick();
        waitUntil(add::isFinishing);

        JsonObject row = find("products", "user_id", owner.id);
        assertEquals("0", row.get("price").getAsString());
        assertEquals("1", row.get("type_of_use").getAsString());
        assertEquals("[\"2\"]", row.get("suitable_for").getAsString());
        assertEquals("AT-Winter", row.get("pattern_name").getAsString());
        // No photo was picked, so image_1 is the template's own picture file, and the server must
        // serve it.
        assertTrue(row.get("image_1").getAsString().endsWith("/files/template_1.png"));
        assertTrue(served(row.get("image_1").getAsString()).length > 0);
    }
}
