/*
 * Drives the payment screen opened from a tyre's buy button. The total follows the tyre-count and
 * service checkboxes, the form is checked one field at a time, and a valid submit stores an order
 * on the fake server and starts the order list with a payment link. The order list opens that link
 * in the browser once. The second test fetches the link's page as a browser would and sees the
 * order marked cancelled when the list comes back.
 */
package com.multiplatform.dayan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.multiplatform.helper.Constant;
import com.multiplatform.model.UserObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PaymentActivityTest extends OrderInsuranceTestBase {

    /**
     * Builds the expected payment label. For example, total("500,000") gives the payment string,
     * then "(500,000 " plus the toman string and ")".
     */
    private String total(String price) {
        return ctx().getString(R.string.payment) + "(" + price + " " + ctx().getString(R.string.toman) + ")";
    }

    @Test
    public void payment_checks_the_form_shows_the_total_and_sends_the_order() throws Exception {
        JSONObject tyre = tyre_on_sale("09106000001", "205/55/16 Alborz", "1000000");
        UserObject buyer = signed_in("09106000002", "2");
        PaymentActivity pay = payment_screen(tyre.getString("id"));
        TextView payment_tv = pay.findViewById(R.id.payment_tv);
        // With no box checked, the label shows the tyre's full price of 1,000,000.
        assertEquals(total("1,000,000"), payment_tv.getText().toString());

        ((CheckBox) pay.findViewById(R.id.one_tire_cb)).setChecked(true);
        // Checking one tyre leaves the two-tyre box unchecked, so the pair acts as a single
        // choice.
        assertFalse(((CheckBox) pay.findViewById(R.id.two_tire_cb)).isChecked());
        ((CheckBox) pay.findViewById(R.id.service1_cb)).setChecked(true);
        // One tyre with service 1 costs 525,000, which is 25,000 more than the 500,000 shown once
        // service 2 is chosen below.
        assertEquals(total("525,000"), payment_tv.getText().toString());
        ((CheckBox) pay.findViewById(R.id.service2_cb)).setChecked(true);
        // The service boxes exclude each other too, and with service 2 the total is the plain
        // 500,000.
        assertFalse(((CheckBox) pay.findViewById(R.id.service1_cb)).isChecked());
        assertEquals(total("500,000"), payment_tv.getText().toString());

        // The address is checked before the national code. Each error must show and then clear
        // before the next tap.
        tap_shows(pay, R.id.payment_btn, R.string.error_address);
        type(pay, R.id.address_et, "12 Azadi St, Tehran");
        tap_shows(pay, R.id.payment_btn, R.string.error_nation_code);
        type(pay, R.id.nation_et, "0012345678");
        pay.findViewById(R.id.payment_btn).performClick();
        Intent orders = nextStarted(pay);
        assertEquals(OrderListActivity.class.getName(), orders.getComponent().getClassName());
        // A valid submit starts the order list and finishes the payment screen.
        assertTrue(pay.isFinishing());

        JsonObject order = find("orders", "user_id", buyer.id);
        assertEquals(tyre.getString("id"), order.get("product_id").getAsString());
        assertEquals("1", order.get("number_of_product").getAsString());
        assertEquals("2", order.get("service").getAsString());
        assertEquals("0012345678", order.get("nation_code").getAsString());
        assertEquals("12 Azadi St, Tehran", order.get("address").getAsString());
        assertEquals("5", order.get("state").getAsString());
        assertEquals("500000", order.get("price").getAsString());

        // the token carries the total and the order id
        String url = orders.getStringExtra("payment_url");
        assertTrue(url.startsWith(Constant.payment_product_webservice + "?token="));
        // The token after "=" is split on "-". Parts 1 and 3 each hold a value offset by a fixed
        // constant, and subtracting it gives the total 500000 and the order id.
        String[] token = url.substring(url.indexOf("=") + 1).split("-");
        assertEquals(500000L, Long.parseLong(token[1]) - 76548314857L);
        assertEquals(order.get("id").getAsString(), "" + (Long.parseLong(token[3]) - 35382));

        // Setting up the list with the intent makes it open the payment url in a browser.
        ActivityController<OrderListActivity> list = Robolectric.buildActivity(OrderListActivity.class, orders).setup();
        Intent browser = nextStarted(list.get());
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
        // A full stop and restart, followed by a 300 ms wait, must not open the browser a second
        // time.
        list.pause().stop().restart().start().resume();
        waitFor(() -> false, 300);
        assertNull(shadowOf(list.get()).getNextStartedActivity());
    }

    @Test
    public void unpaid_payment_page_leaves_the_order_not_paid() throws Exception {
        JSONObject tyre = tyre_on_sale("09106000003", "195/65/15 Kavir", "800000");
        signed_in("09106000004", "2");
        PaymentActivity pay = payment_screen(tyre.getString("id"));
        type(pay, R.id.address_et, "5 Vali Asr St");
        type(pay, R.id.nation_et, "0098765432");
        pay.findViewById(R.id.payment_btn).performClick();
        ActivityController<OrderListActivity> list = Robolectric.buildActivity(OrderListActivity.class, nextStarted(pay)).setup();
        Intent browser = nextStarted(list.get());

        // Nothing was paid, so the page reports the 800000 toman payment as not made.
        String html = page(browser.getDataString());
        assertTrue(html, html.contains("The payment of 800000 toman for order"));
        assertTrue(html, html.contains("was not made"));

        // Returning to the list reloads it, and its single order must show the cancel_payment
        // text.
        list.pause().stop().restart().start().resume();
        ListView rows = list.get().findViewById(R.id.listview);
        String cancelled = ctx().getString(R.string.cancel_payment);
        waitUntil(() -> rows.getAdapter().getCount() == 1 && row(rows, 0).contains(cancelled));
    }
}
