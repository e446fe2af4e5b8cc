/*
 * Checks the product list against the fake server: paging by pulls, reloading, each filter with
 * its cancel, and the size dialog. Products are created oldest first and the list shows newest
 * first, ten to a page, so each expected order is built by inserting every new id at index 0. Each
 * filter is judged by the exact id order the list ends up with, and each cancel must bring back
 * the unfiltered order c, b, a.
 */
package com.multiplatform.dayan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.multiplatform.model.ProductObject;
import com.multiplatform.model.UserObject;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class ProductListActivityTest extends ProductsTestBase {

    @Test
    public void list_shows_server_products_pages_on_pull_up_and_reloads_on_pull_down() throws Exception {
        UserObject owner = partner("09104000001");
        List<String> all = new ArrayList<>();
        // Twelve products priced 100000 to 100011. Inserting each id at index 0 keeps the expected
        // list newest first.
        for (int i = 0; i < 12; i++) {
            all.add(0, product(owner, "401/41/01", "1", "1", "1", "[\"1\"]", "" + (100000 + i)).get("id").getAsString());
        }
        signed_in("09104000002", "2");
        ProductListActivity list = launch(new Intent(ctx(), ProductListActivity.class).putExtra("selected_size", "401/41/01"));
        // The first page holds the ten newest products, including the highest price, 100011.
        waitUntil(() -> ids(list.listview).equals(all.subList(0, 10)));
        assertTrue(shows(list, "401/41/01 P100011"));
        // The add button stays hidden for the plain user.
        assertFalse(list.findViewById(R.id.add_btn).isShown());
        // Pulls from the bottom load further pages until all twelve products show.
        pull(list.refresh_layout, SwipyRefreshLayoutDirection.BOTTOM);
        pull(list.refresh_layout, SwipyRefreshLayoutDirection.BOTTOM);
        waitUntil(() -> ids(list.listview).equals(all));
        // Waits a full second to show that no further rows or repeats get appended.
        assertFalse(waitFor(() -> ids(list.listview).size() > all.size(), 1000));
        // A new product goes on top, and a pull from the top replaces the list with the first page
        // of ten again.
        all.add(0, product(owner, "401/41/01", "1", "1", "1", "[\"1\"]", "200000").get("id").getAsString());
        pull(list.refresh_layout, SwipyRefreshLayoutDirection.TOP);
        waitUntil(() -> ids(list.listview).equals(all.subList(0, 10)));
    }

    @Test
    public void each_filter_narrows_the_list_on_the_server_and_its_cancel_clears_it() throws Exception {
        UserObject owner = partner("09104000003");
        String size = "402/42/02";
        JsonObject a = product(owner, size, "1", "1", "1", "[\"1\"]", "1000000");
        JsonObject b = product(owner, size, "2", "2", "2", "[\"2\",\"3\"]", "2000000");
        JsonObject c = product(owner, size, "3", "1", "3", "[\"3\"]", "1500000");
        signed_in("09104000004", "2");
        settings();
        ProductListActivity list = launch(new Intent(ctx(), ProductListActivity.class).putExtra("selected_size", size));
        waitUntil(() -> ids(list.listview).equals(ids(c, b, a)));

        list.findViewById(R.id.filter_city_btn).performClick();
        pick(list, SelectCityActivity.class, picker -> {
            tap(picker.city_listview, "2");
            picker.findViewById(R.id.select_btn).performClick();
        });
        // City 2 leaves only b.
        waitUntil(() -> ids(list.listview).equals(ids(b)));
        list.findViewById(R.id.filter_city_cancel).performClick();
        waitUntil(() -> ids(list.listview).equals(ids(c, b, a)));

        list.findViewById(R.id.filter_brand_btn).performClick();
        pick(list, SelectBrandActivity.class, picker -> {
            tap(picker.gridview, "1");
            tap(picker.gridview, "3");
            picker.findViewById(R.id.select_btn).performClick();
        });
        // Brands 1 and 3 keep c and a and drop b.
        waitUntil(() -> ids(list.listview).equals(ids(c, a)));
        list.findViewById(R.id.filter_brand_cancel).performClick();
        waitUntil(() -> ids(list.listview).equals(ids(c, b, a)));

        list.findViewById(R.id.filter_type_btn).performClick();
        in_dialog(R.id.checkbox_used).performClick();
        in_dialog(R.id.checkbox_zirsefri).performClick();
        in_dialog(R.id.select_btn).performClick();
        // The two type choices keep c and b.
        waitUntil(() -> ids(list.listview).equals(ids(c, b)));
        list.findViewById(R.id.filter_type_cancel).performClick();
        waitUntil(() -> ids(list.listview).equals(ids(c, b, a)));

        list.findViewById(R.id.filter_suitable_btn).performClick();
        in_dialog(R.id.checkbox_charfasl).performClick();
        in_dialog(R.id.select_btn).performClick();
        // The season choice keeps c and b.
        waitUntil(() -> ids(list.listview).equals(ids(c, b)));
        list.findViewById(R.id.filter_suitable_cancel).performClick();
        waitUntil(() -> ids(list.listview).equals(ids(c, b, a)));

        // the user sees prices with the 10% markup; the range is sent without it: 990,000 to 1,800,000
        list.findViewById(R.id.filter_price_btn).performClick();
        ((EditText) in_dialog(R.id.min_price_et)).setText("1100000");
        ((EditText) in_dialog(R.id.max_price_et)).setText("2000000");
        in_dialog(R.id.select_btn).performClick();
        // a at 1,000,000 and c at 1,500,000 fall inside that range, while b at 2,000,000 lies
        // above it.
        waitUntil(() -> ids(list.listview).equals(ids(c, a)));
        list.findViewById(R.id.filter_price_cancel).performClick();
        waitUntil(() -> ids(list.listview).equals(ids(c, b, a)));

        list.findViewById(R.id.filter_lowest_btn).performClick();
        // Lowest first orders a (1,000,000), c (1,500,000), b (2,000,000), and highest first
        // reverses it to b, c, a.
        waitUntil(() -> ids(list.listview).equals(ids(a, c, b)));
        list.findViewById(R.id.filter_lowest_cancel).performClick();
        waitUntil(() -> ids(list.listview).equals(ids(c, b, a)));
        list.findViewById(R.id.filter_highest_btn).performClick();
        waitUntil(() -> ids(list.listview).equals(ids(b, c, a)));
        list.findViewById(R.id.filter_highest_cancel).performClick();
        waitUntil(() -> ids(list.listview).equals(ids(c, b, a)));
    }

    @Test
    public void size_dialog_filters_by_normal_and_special_sizes() throws Exception {
        UserObject owner = partner("09104000005");
        JsonObject normal = product(owner, "403/43/03", "1", "1", "1", "[\"1\"]", "1000000");
        JsonObject special = product(owner, "9.00-20", "1", "1", "1", "[\"1\"]", "1000000");
        signed_in("09104000006", "2");
        settings();
        ProductListActivity list = launch(new Intent(ctx(), ProductListActivity.class));
        // containsAll is used because the unfiltered list can also hold products created by other
        // tests.
        waitUntil(() -> ids(list.listview).containsAll(ids(special, normal)));

        list.findViewById(R.id.filter_size_btn).performClick();
        ((EditText) in_dialog(R.id.size1)).setText("403");
        ((EditText) in_dialog(R.id.size2)).setText("43");
        ((EditText) in_dialog(R.id.size3)).setText("03");
        // The three fields together select the size 403/43/03.
        in_dialog(R.id.select_btn).performClick();
        waitUntil(() -> ids(list.listview).equals(ids(normal)));
        // The row shows the size followed by the size label.
        assertTrue(shows(list, "403/43/03 " + ctx().getString(R.string.size)));

        list.findViewById(R.id.filter_size_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TabLayout) dialog.findViewById(R.id.tabs)).getTabAt(0).select();
        ListView sizes = dialog.findViewById(R.id.special_listview);
        // Waits until at least three special-size rows are drawn, since the third one is checked
        // next.
        waitUntil(() -> sizes.getChildCount() > 2);
        ((CompoundButton) sizes.getChildAt(2).findViewById(R.id.select_checkbox)).setChecked(true);
        // a search that drops earlier rows keeps the checked size chosen
        ((EditText) dialog.findViewById(R.id.search_et)).setText("-2");
        // The search "-2" narrows the list to three rows.
        waitUntil(() -> sizes.getAdapter().getCount() == 3);
        dialog.findViewById(R.id.select_btn).performClick();
        waitUntil(() -> ids(list.listview).contains(special.get("id").getAsString()));
        // Every row carries 9.00-20, which shows that the checked size was sent as the filter.
        for (int i = 0; i < list.listview.getAdapter().getCount(); i++) {
            assertEquals("9.00-20", ((ProductObject) list.listview.getAdapter().getItem(i)).size);
        }

        list.findViewById(R.id.filter_size_cancel).performClick();
        // Cancelling the size filter brings both products back.
        waitUntil(() -> ids(list.listview).containsAll(ids(special, normal)));
    }
}
