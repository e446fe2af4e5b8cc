/*
 * Checks that the bottom navigation bar and the profile's order button both start the order list,
 * and that the list shows only the signed-in buyer's orders, newest first. Orders are created
 * directly on the server through the add_order call: one for another buyer and two for the buyer
 * signed in last. Each captured intent is then launched, and its rows are read as the adapter
 * draws them.
 */
package com.multiplatform.dayan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.multiplatform.model.UserObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class OrderListActivityTest extends OrderInsuranceTestBase {

    /**
     * Places an order on the server. count is the number of tyres, and service becomes the
     * payment_service code.
     */
    private static void order(UserObject user, JSONObject tyre, String count, String service) throws Exception {
        call("add_order", new JSONObject().put("user_id", user.id).put("product_id", tyre.getString("id"))
                .put("number_of_product", count).put("payment_service", service).put("nation_code", "0011223344").put("address", "Tehran"));
    }

    @Test
    public void bottom_bar_and_profile_open_the_users_orders() throws Exception {
        JSONObject tyre = tyre_on_sale("09106000010", "225/45/17 Barez", "2000000");
        // This order belongs to a different user, so the buyer's list must hold 2 rows and not 3.
        order(signed_in("09106000011", "2"), tyre, "2", "1");
        UserObject buyer = signed_in("09106000012", "2");
        order(buyer, tyre, "2", "3");
        order(buyer, tyre, "1", "0");

        // AboutActivity only hosts the bottom bar here. Selecting the orders item starts the
        // activity that is captured next.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ((BottomNavigationView) about.findViewById(R.id.bottom_nav_menu_user)).setSelectedItemId(R.id.bottom_nav_orders);
        Intent from_bar = nextStarted(about);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.order_btn).performClick();
        Intent from_profile = nextStarted(profile);

        for (Intent intent : new Intent[]{from_bar, from_profile}) {
            assertEquals(OrderListActivity.class.getName(), intent.getComponent().getClassName());
            OrderListActivity orders = launch(intent);
            ListView rows = orders.findViewById(R.id.listview);
            // Only the buyer's two orders load.
            assertEquals(2, loaded(rows));
            List<String> newest = row(rows, 0);
            assertTrue(newest.toString(), newest.contains("225/45/17 Barez"));
            // The newest row is the one-tyre order with service "0". It shows a total of 1,000,000
            // and the pending-payment state, with no service after the tyre count.
            assertTrue(newest.toString(), newest.contains(ctx().getString(R.string.total_price) + " 1,000,000"));
            assertTrue(newest.toString(), newest.contains(ctx().getString(R.string.one_tire) + " "));
            assertTrue(newest.toString(), newest.contains(ctx().getString(R.string.pending_payment)));
            List<String> older = row(rows, 1);
            assertTrue(older.toString(), older.contains(ctx().getString(R.string.total_price) + " 2,000,000"));
            // The older two-tyre order shows 2,000,000, twice the one-tyre total, followed by the
            // text for service "3".
            assertTrue(older.toString(), older.contains(ctx().getString(R.string.two_tire) + " + " + ctx().getString(R.string.payment_service3)));
        }
    }
}
