/*
 * Drives a partner's own product list, opened from the profile, through editing, deleting and the
 * ladder action that moves a product up. Products are rows in the fake server's tables. The test
 * changes them through the screens and then reads the same JsonObjects back to check what the
 * server stored. After each change the list is made to reload, by pausing and resuming the
 * activity or by a pull from the top, before its order of ids is checked.
 */
package com.multiplatform.dayan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.multiplatform.model.UserObject;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class MyProductListActivityTest extends ProductsTestBase {

    /**
     * Clicks the row at a list position, launches the edit screen that the click started, and
     * waits for its form to show. The list is newest first, so position 0 is the newest product.
     */
    private EditProductActivity edit_row(MyProductListActivity my, int position) {
        my.listview.performItemClick(null, position, position);
        EditProductActivity edit = launch(nextStarted(my));
        waitUntil(() -> edit.findViewById(R.id.scrollview).isShown());
        return edit;
    }

    @Test
    public void my_products_edit_and_delete_from_the_profile() throws Exception {
        // Belongs to a different partner, so it must never appear in the owner's list.
        product(partner("09104000301"), "408/48/08", "1", "1", "1", "[\"1\"]", "500000");
        UserObject owner = partner("09104000302");
        JsonObject older = product(owner, "408/48/08", "2", "1", "2", "[\"2\"]", "700000");
        older.addProperty("image_1", "/files/template_1.png");
        older.addProperty("image_2", "/files/brand_2.png");
        JsonObject newer = product(owner, "408/48/08", "1", "2", "1", "[\"1\"]", "800000");
        // Even with state "2" the newer product still shows, ahead of the older one.
        newer.addProperty("state", "2");
        Uri photo = gallery_photo("product", 300, 400);
        ProfileActivity profile = launch(new Intent(ctx(), ProfileActivity.class));
        assertTrue(profile.findViewById(R.id.my_product_btn).isShown());
        profile.findViewById(R.id.my_product_btn).performClick();
        ActivityController<MyProductListActivity> controller = Robolectric.buildActivity(MyProductListActivity.class, nextStarted(profile)).setup();
        MyProductListActivity my = controller.get();
        waitUntil(() -> ids(my.listview).equals(ids(newer, older)));

        // Row 1 is the older product. Its form shows the price with thousands separators (700000
        // becomes "700,000") and its count of 4.
        EditProductActivity edit = edit_row(my, 1);
        assertEquals(ctx().getString(R.string.brand) + " : Caspian Rubber", ((TextView) edit.findViewById(R.id.brand_tv)).getText().toString());
        assertEquals("700,000", edit.price_et.getText().toString());
        assertEquals("4", edit.count_et.getText().toString());
        edit.findViewById(R.id.brand_btn).performClick();
        // Tapping brand 3 and then brand 4 leaves a single selection, so the picker holds one
        // brand at a time, and the saved row gets brand "4".
        pick(edit, SelectBrandActivity.class, picker -> {
            tap(picker.gridview, "3");
            tap(picker.gridview, "4");
            assertEquals(1, picker.selected_mlist.size());
            picker.findViewById(R.id.select_btn).performClick();
        });
        // Replaces the first image with the gallery photo. Deleting the second image makes the
        // save send it as an empty string.
        pick_photo(edit, edit.findViewById(R.id.image_cnt1), photo);
        edit.findViewById(R.id.delete_image2).performClick();
        edit.count_et.setText("6");
        edit.findViewById(R.id.save_btn).performClick();
        waitUntil(edit::isFinishing);
        assertTrue(toasted(ctx().getString(R.string.add_product_successful)));
        assertEquals("4", older.get("brand").getAsString());
        // The title is rebuilt from the size and the name of the newly picked brand.
        assertEquals("408/48/08 Sahand Road", older.get("title").getAsString());
        assertEquals("6", older.get("number_of_product").getAsString());
        assertEquals("", older.get("image_2").getAsString());
        // A new image_1 path whose file the server serves with content shows that the photo was
        // uploaded.
        assertNotEquals("/files/template_1.png", older.get("image_1").getAsString());
        assertTrue(served(older.get("image_1").getAsString()).length > 0);

        // Pause and resume reload the list. Editing the older product does not move it ahead of
        // the newer one.
        controller.pause().resume();
        waitUntil(() -> ids(my.listview).equals(ids(newer, older)));
        edit = edit_row(my, 0);
        edit.findViewById(R.id.delete_btn).performClick();
        // Delete first asks for confirmation with delete_product_desc, and its positive button
        // confirms it.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ctx().getString(R.string.delete_product_desc), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(edit::isFinishing);
        assertTrue(toasted(ctx().getString(R.string.delete_product_successful)));
        // find gives null once the row has left the products table.
        assertNull(find("products", "id", newer.get("id").getAsString()));
        controller.pause().resume();
        waitUntil(() -> ids(my.listview).equals(ids(older)));
    }

    @Test
    public void ladder_lifts_the_product_to_the_top_and_shows_the_confirmation() throws Exception {
        UserObject owner = partner("09104000303");
        JsonObject older = product(owner, "409/49/09", "1", "1", "1", "[\"1\"]", "500000");
        JsonObject newer = product(owner, "409/49/09", "1", "1", "1", "[\"1\"]", "600000");
        MyProductListActivity my = launch(new Intent(ctx(), MyProductListActivity.class));
        // The wait also needs both row views laid out, because the test then clicks a view inside
        // the second row.
        waitUntil(() -> ids(my.listview).equals(ids(newer, older)) && my.listview.getChildCount() == 2);
        // Lifts the second row, which is the older product.
        my.listview.getChildAt(1).findViewById(R.id.action_btn).performClick();
        waitUntil(() -> toasted(ctx().getString(R.string.ladder_request_complete)));
        // A pull from the top reloads the list, and the lifted older product now comes first.
        pull(my.refresh_layout, SwipyRefreshLayoutDirection.TOP);
        waitUntil(() -> ids(my.listview).equals(ids(older, newer)));

        // The public list for that size shows the same new order. The add button shows here,
        // whereas it stays hidden for the plain user in ProductListActivityTest.
        ProductListActivity list = launch(new Intent(ctx(), ProductListActivity.class).putExtra("selected_size", "409/49/09"));
        waitUntil(() -> ids(list.listview).equals(ids(older, newer)));
        assertTrue(list.findViewById(R.id.add_btn).isShown());
    }
}
