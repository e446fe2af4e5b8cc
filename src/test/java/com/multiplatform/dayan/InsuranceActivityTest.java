/*
 * Tests one insurance record screen opened from the list. A pending record shows pending_payment
 * and a state button that opens the payment page, and shows cancel_payment after the screen
 * restarts. Records paid locally or marked state "6" hide that button and share a receipt JPEG
 * through the app's FileProvider. open_row opens row i of a fresh list and returns the controller
 * so the test can run lifecycle steps. shared_receipt taps receipt and unwraps the chooser to the
 * shared image URI.
 */
package com.multiplatform.dayan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.multiplatform.helper.Constant;
import com.multiplatform.model.UserObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;

public class InsuranceActivityTest extends OrderInsuranceTestBase {

    /** The record of list row i, opened by a tap. */
    private ActivityController<InsuranceActivity> open_row(int i) {
        InsuranceListActivity list = launch(new Intent(ctx(), InsuranceListActivity.class));
        ListView rows = list.findViewById(R.id.listview);
        // The row tap needs the list's rows to be loaded first.
        loaded(rows);
        shadowOf(rows).performItemClick(i);
        // Built from the intent the list started, so the record gets exactly what a tap passes.
        return Robolectric.buildActivity(InsuranceActivity.class, nextStarted(list)).setup();
    }

    private void shows_text(InsuranceActivity record, String text) {
        waitUntil(() -> shows(record, text));
    }

    /** Taps the receipt button and returns the image the share sheet gets. */
    private Uri shared_receipt(InsuranceActivity record) {
        record.findViewById(R.id.receipt_btn).performClick();
        Intent chooser = nextStarted(record);
        // The share goes through a chooser wrapping an ACTION_SEND whose stream extra holds the
        // image.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void record_shows_its_state_pending_pays_again_paid_and_local_share_the_receipt() throws Exception {
        UserObject user = signed_in("09106000040", "2");
        // The list shows newest first: this first record is row 1, the later local one ("0") is
        // row 0.
        JSONObject pending = insurance(user, "Ali Rezaei", "1");
        insurance(user, "Sara Rezaei", "0");
        // Storage write permission is granted before the receipt image is written and shared.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // pending: the state button opens the payment page again
        ActivityController<InsuranceActivity> pending_record = open_row(1);
        InsuranceActivity record = pending_record.get();
        shows_text(record, ctx().getString(R.string.pending_payment));
        // The reference code shown is the insurance's id.
        assertTrue(shows(record, ctx().getString(R.string.ref_code) + " : " + pending.getString("id")));
        assertEquals(View.GONE, record.findViewById(R.id.receipt_btn).getVisibility());
        record.findViewById(R.id.state_btn).performClick();
        String url = nextStarted(record).getDataString();
        assertTrue(url, url.startsWith(Constant.payment_insurance_webservice + "?token="));
        assertEquals(60000L, Long.parseLong(url.split("-")[1]) - 76548314857L);
        page(url);
        // Running the screen through restart makes it reload the record after the payment page was
        // visited, and it must then show cancel_payment.
        pending_record.pause().stop().restart().start().resume();
        shows_text(record, ctx().getString(R.string.cancel_payment));

        // paid and local records hide the state button and share their receipt image through the FileProvider
        record = open_row(0).get();
        // Price uses thousands separators, with local_payment in brackets for a record paid
        // locally.
        shows_text(record, ctx().getString(R.string.price) + " 60,000 " + ctx().getString(R.string.toman)
                + "(" + ctx().getString(R.string.local_payment) + ")");
        assertEquals(View.GONE, record.findViewById(R.id.state_btn).getVisibility());
        Uri receipt = shared_receipt(record);
        assertEquals("com.multiplatform.dayan.com.multiplatform.dayan", receipt.getAuthority());
        assertTrue(receipt.getPath(), receipt.getPath().endsWith("/files/receipt.jpg"));
        try (InputStream in = ctx().getContentResolver().openInputStream(receipt)) {
            Bitmap image = BitmapFactory.decodeStream(in);
            assertNotNull(image);
            // Integer arithmetic on a fixed aspect ratio: a 1643-pixel-wide receipt must be 1763
            // pixels high.
            assertEquals(1763 * image.getWidth() / 1643, image.getHeight());
        }

        // Marking the server record state "6" turns the pending record into one with a receipt and
        // no state button.
        find("insurances", "id", pending.getString("id")).addProperty("state", "6");
        record = open_row(1).get();
        shows_text(record, ctx().getString(R.string.insurance_layout_share_receipt));
        assertEquals(View.GONE, record.findViewById(R.id.state_btn).getVisibility());
        File file = new File(ctx().getExternalFilesDir(null), "files/receipt.jpg");
        // Deleting the saved receipt checks that sharing writes it again at the same URI.
        assertTrue(file.delete());
        assertEquals(receipt, shared_receipt(record));
        assertTrue(file.exists());
    }
}
