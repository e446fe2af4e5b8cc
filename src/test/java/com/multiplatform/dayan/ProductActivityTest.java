/*
 * Exercises the product screen against products stored on the fake server: what it shows and
 * reloads, sharing an image after the storage permission, dialling the store, reporting, and
 * buying. A plain user of type "2" sees prices raised by 10%, and a buy button that opens payment
 * when the product is sold online and dials otherwise. Changes made to a product's JsonObject on
 * the server reach the screen after a pull from the top. open() builds a screen from an id alone,
 * while the first test arrives through a list row as well.
 */
package com.multiplatform.dayan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.multiplatform.model.ProductObject;
import com.multiplatform.model.UserObject;
import com.nabinbhandari.android.permissions.PermissionsActivity;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.junit.Test;

import java.io.InputStream;

public class ProductActivityTest extends ProductsTestBase {

    /** The product screen for a product id, as a list row or a link opens it. */
    private ProductActivity open(JsonObject row) {
        // Only the id is set, so everything else the screen shows has to come from the server.
        ProductObject product = new ProductObject();
        product.id = row.get("id").getAsString();
        ProductActivity screen = launch(new Intent(ctx(), ProductActivity.class).putExtra("data", new Gson().toJson(product)));
        // Returns only after the scroll view is shown.
        waitUntil(() -> screen.findViewById(R.id.scrollview).isShown());
        return screen;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void shows_the_servers_product_and_pull_down_reloads_it() throws Exception {
        UserObject owner = partner("09104000101");
        JsonObject row = product(owner, "404/44/04", "2", "3", "2", "[\"2\"]", "1000000");
        row.addProperty("image_1", "/files/template_1.png");
        row.addProperty("image_2", "/files/brand_2.png");
        row.addProperty("speed_limit", "V");
        row.addProperty("updated_at", "2024-03-20 10:00:00");
        signed_in("09104000102", "2");
        settings();
        ProductListActivity list = launch(new Intent(ctx(), ProductListActivity.class).putExtra("selected_size", "404/44/04"));
        waitUntil(() -> ids(list.listview).equals(ids(row)));
        list.listview.performItemClick(null, 0, 0);
        ProductActivity screen = launch(nextStarted(list));
        waitUntil(() -> screen.findViewById(R.id.scrollview).isShown());

        // The pager has two pages, one for each non-empty image field.
        assertEquals(2, ((ViewPager) screen.findViewById(R.id.image_pager)).getAdapter().getCount());
        assertEquals("404/44/04 P1000000", text(screen, R.id.title_tv));
        assertEquals("Caspian Rubber", text(screen, R.id.brand_tv));
        assertEquals(ctx().getString(R.string.size) + " : 404/44/04", text(screen, R.id.size_tv));
        assertEquals(ctx().getString(R.string.speed_limit) + " : V", text(screen, R.id.speed_limit_tv));
        assertEquals(ctx().getString(R.string.store) + " : User 09104000101", text(screen, R.id.store_tv));
        assertTrue(text(screen, R.id.city_tv).endsWith("Shiraz"));
        // the plain user sees the 10% markup; 2024-03-20 is 1 Farvardin 1403
        assertEquals("1,100,000 " + ctx().getString(R.string.toman), text(screen, R.id.price_tv));
        // The update date is shown in the form given by the comment above.
        assertTrue(text(screen, R.id.lastupdate_tv).endsWith("1403/01/01"));
        // a second product screen on top leaves this one its own images
        open(product(owner, "404/44/05", "2", "3", "2", "[\"2\"]", "900000"));
        // Opening a second product screen on top must not change the first screen's pager.
        assertEquals(2, ((ViewPager) screen.findViewById(R.id.image_pager)).getAdapter().getCount());

        // Sets price 0 and clears image_2 on the server, and the pull below fetches them.
        row.addProperty("price", "0");
        row.addProperty("image_2", "");
        pull(screen.refresh_layout, SwipyRefreshLayoutDirection.TOP);
        // A price of 0 puts call_for_price in both the price and buy texts, and the pager drops to
        // a single page.
        waitUntil(() -> text(screen, R.id.price_tv).equals(ctx().getString(R.string.call_for_price)));
        assertEquals(ctx().getString(R.string.call_for_price), text(screen, R.id.buy_tv));
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.image_pager)).getAdapter().getCount());
    }

    @Test
    public void share_sends_image_and_text_after_the_storage_permission_and_the_phone_dials_the_store() throws Exception {
        UserObject owner = partner("09104000103");
        JsonObject row = product(owner, "405/45/05", "1", "1", "1", "[\"1\"]", "1000000");
        row.addProperty("image_1", "/files/template_1.png");
        signed_in("09104000104", "2");
        ProductActivity screen = open(row);

        screen.findViewById(R.id.share_btn).performClick();
        // Share first starts the permissions helper activity and not the share itself.
        Intent ask = nextStarted(screen);
        assertEquals(PermissionsActivity.class.getName(), ask.getComponent().getClassName());
        PermissionsActivity permissions = launch(ask);
        // The helper then asks the system for the permission.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted(permissions).getAction());
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Grants the permission in the shadow app and hands a granted result to the helper, which
        // lets the share continue.
        permissions.onRequestPermissionsResult(6937, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        Intent chooser = nextStarted(screen);
        // The chooser carries the send intent in its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        // The text starts with the title line.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("405/45/05 P1000000\n"));
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(image);
        try (InputStream in = screen.getContentResolver().openInputStream(image)) {
            // The shared image's bytes equal the file the server serves, so the first image is
            // shared as it was downloaded.
            assertArrayEquals(served("http://" + System.getProperty("domain_base") + "/files/template_1.png"), in.readAllBytes());
        }

        // Tapping the phone dials the owner's mobile.
        screen.findViewById(R.id.phone_tv).performClick();
        Intent dial = nextStarted(screen);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:09104000103", dial.getDataString());
    }

    @Test
    public void report_sends_the_users_text_for_the_product_and_the_server_keeps_it() throws Exception {
        UserObject owner = partner("09104000105");
        JsonObject row = product(owner, "406/46/06", "1", "1", "1", "[\"1\"]", "1000000");
        UserObject user = signed_in("09104000106", "2");
        ProductActivity screen = open(row);
        screen.findViewById(R.id.report_btn).performClick();
        ReportActivity report = launch(nextStarted(screen));

        // Sending with an empty text shows report_error_content and keeps the screen open.
        report.findViewById(R.id.send_btn).performClick();
        waitUntil(() -> shows(report, ctx().getString(R.string.report_error_content)));
        assertFalse(report.isFinishing());

        ((EditText) report.findViewById(R.id.content_et)).setText("The price is wrong");
        report.findViewById(R.id.send_btn).performClick();
        waitUntil(report::isFinishing);
        assertTrue(toasted(ctx().getString(R.string.report_successful)));
        // The stored report ties the product id, the sender's id and the typed text together.
        JsonObject kept = find("reports", "product_id", row.get("id").getAsString());
        assertEquals(user.id, kept.get("user_id").getAsString());
        assertEquals("The price is wrong", kept.get("content").getAsString());
    }

    @Test
    public void buy_opens_payment_for_a_plain_user_when_sold_online_else_dials() throws Exception {
        UserObject owner = partner("09104000107");
        JsonObject row = product(owner, "407/47/07", "1", "1", "1", "[\"1\"]", "1000000");
        signed_in("09104000108", "2");
        settings();
        ProductActivity screen = open(row);
        // The buy label shows the marked-up price, 1,000,000 × 1.1 = 1,100,000.
        assertEquals(ctx().getString(R.string.buy_product) + " (1,100,000 toman )", text(screen, R.id.buy_tv));
        screen.findViewById(R.id.buy_btn).performClick();
        Intent pay = nextStarted(screen);
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        // The payment intent carries the product as JSON under "product", and it must hold the
        // same id.
        assertEquals(row.get("id").getAsString(), new Gson().fromJson(pay.getStringExtra("product"), ProductObject.class).id);

        // With online_sale "0" and a reload, the buy label becomes the call text, and buy dials
        // the owner instead of opening payment.
        row.addProperty("online_sale", "0");
        pull(screen.refresh_layout, SwipyRefreshLayoutDirection.TOP);
        waitUntil(() -> text(screen, R.id.buy_tv).startsWith(ctx().getString(R.string.call) + " ("));
        screen.findViewById(R.id.buy_btn).performClick();
        assertEquals("tel:09104000107", nextStarted(screen).getDataString());

        row.addProperty("online_sale", "1");
        // On a screen opened after another partner is created, the raw price 1,000,000 shows, and
        // buy dials even though online_sale is back to "1".
        partner("09104000109");
        ProductActivity partner_screen = open(row);
        assertEquals("1,000,000 toman", text(partner_screen, R.id.price_tv));
        partner_screen.findViewById(R.id.buy_btn).performClick();
        assertEquals(Intent.ACTION_DIAL, nextStarted(partner_screen).getAction());
    }
}
