/*
 * Drives the tyre insurance form end to end against the test server. Each test signs in with its
 * own mobile, fills the form through its real views and the gallery-and-crop path, then reads the
 * saved row from the server's insurances table. The online test follows the record into
 * InsuranceActivity and checks its payment link. The local test checks that no payment page opens.
 * Two short tests check where a slot "0" photo lands and how a large photo is scaled.
 */
package com.multiplatform.dayan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.multiplatform.helper.Constant;
import com.multiplatform.model.UserObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;

public class AddInsuranceActivityTest extends OrderInsuranceTestBase {

    @Test
    public void form_checks_each_field_and_online_save_opens_the_record_and_the_payment_page_once() throws Exception {
        // The mobile differs from every other test's, so the insurances row found later by user id
        // is this test's own.
        UserObject user = signed_in("09106000030", "2");
        AddInsuranceActivity form = launch(new Intent(ctx(), AddInsuranceActivity.class));
        // With an empty form, save asks for the tyre photos first. Each tap_shows presses save and
        // expects one error, so the order of these steps is the form's own order of checks.
        tap_shows(form, R.id.save_btn, R.string.tire_date_pic);
        int[] slots = {R.id.image_cnt1, R.id.image_cnt2, R.id.image_cnt3, R.id.image_cnt4};
        for (int i = 0; i < slots.length; i++) {
            // Square 600×600 pictures, so the 3:4 check below shows that the crop screen reshaped
            // them.
            pick_photo(form, form.findViewById(slots[i]), gallery_photo("tyre" + i, 600, 600));
        }
        tap_shows(form, R.id.save_btn, R.string.error_name);
        type(form, R.id.name_et, "Hamid Moradi");
        tap_shows(form, R.id.save_btn, R.string.error_mobile);
        type(form, R.id.mobile_et, "09351112233");
        tap_shows(form, R.id.save_btn, R.string.error_count);
        form.findViewById(R.id.count_btn).performClick();
        // Item 1 of the count popup means four tyres, as this label and the stored number_of_tire
        // "4" show; item 0 gives two.
        pick_popup_item(1);
        assertEquals(ctx().getString(R.string.number_of_tire) + " : " + ctx().getString(R.string.number_of_tire4),
                ((TextView) form.findViewById(R.id.count_tv)).getText().toString());
        tap_shows(form, R.id.save_btn, R.string.error_price);
        type(form, R.id.price_et, "2000000");
        // Typing formats the price with thousands separators, while the row later holds the bare
        // digits "2000000".
        assertEquals("2,000,000", ((EditText) form.findViewById(R.id.price_et)).getText().toString());
        // The save label carries the fee once count and price are set: 80,000 is 4% of 2,000,000
        // for four tyres.
        assertEquals(ctx().getString(R.string.save) + " ( 80,000 " + ctx().getString(R.string.toman) + " )",
                ((TextView) form.findViewById(R.id.save_tv)).getText().toString());
        tap_shows(form, R.id.save_btn, R.string.error_size);
        type(form, R.id.size_et, "205/55/16");
        tap_shows(form, R.id.save_btn, R.string.error_brand);
        type(form, R.id.brand_et, "Barez");
        tap_shows(form, R.id.save_btn, R.string.error_tire_date);
        type(form, R.id.date_et, "1402/08");
        type(form, R.id.pattern_name_et, "P685");
        type(form, R.id.pelak_et, "22C333");
        ((CheckBox) form.findViewById(R.id.heist_insurance_cb)).setChecked(true);

        form.findViewById(R.id.save_btn).performClick();
        AlertDialog payment = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ctx().getString(R.string.payment_option1), payment.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The positive button is the online choice: the row is saved with state "5", the record
        // opens with do_payment set, and the form closes.
        payment.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent record = nextStarted(form);
        assertEquals(InsuranceActivity.class.getName(), record.getComponent().getClassName());
        assertTrue(record.getBooleanExtra("do_payment", false));
        assertTrue(form.isFinishing());

        JsonObject row = find("insurances", "user_id", user.id);
        assertEquals("5", row.get("state").getAsString());
        assertEquals("Hamid Moradi", row.get("full_name").getAsString());
        assertEquals("09351112233", row.get("mobile").getAsString());
        assertEquals("4", row.get("number_of_tire").getAsString());
        assertEquals("2000000", row.get("price").getAsString());
        assertEquals("1402/08", row.get("date_tire").getAsString());
        assertEquals("22C333", row.get("car_number").getAsString());
        assertEquals("1", row.get("heist_insurance").getAsString());
        for (int i = 1; i <= 4; i++) {
            // each photo was cut to 3:4 on the crop screen
            BufferedImage photo = ImageIO.read(new URL(row.get("image_" + i).getAsString()));
            // Three times the height equal to four times the width means width to height is 3:4; a
            // 450×600 picture, for example, gives 1800 on both sides.
            assertEquals(3 * photo.getHeight(), 4 * photo.getWidth());
        }

        // Built through a controller rather than launch, so the same activity can be taken through
        // its lifecycle below.
        ActivityController<InsuranceActivity> shown = Robolectric.buildActivity(InsuranceActivity.class, record).setup();
        Intent browser = nextStarted(shown.get());
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String url = browser.getDataString();
        assertTrue(url, url.startsWith(Constant.payment_insurance_webservice + "?token="));
        // The token after the first "=" is split on "-". Its second part, less a fixed offset,
        // must be the 80,000 fee, and its fourth, less another offset, the new row's id.
        String[] token = url.substring(url.indexOf("=") + 1).split("-");
        assertEquals(80000L, Long.parseLong(token[1]) - 76548314857L);
        assertEquals(row.get("id").getAsString(), "" + (Long.parseLong(token[3]) - 35382));
        assertTrue(shows(shown.get(), "Hamid Moradi - 09351112233"));
        // A full stop-and-resume cycle, then 300 ms of looper time, must not open the payment page
        // a second time.
        shown.pause().stop().restart().start().resume();
        waitFor(() -> false, 300);
        assertNull(shadowOf(shown.get()).getNextStartedActivity());
    }

    @Test
    public void a_photo_for_slot_zero_goes_into_the_first_slot() throws Exception {
        signed_in("09106000032", "2");
        AddInsuranceActivity form = launch(new Intent(ctx(), AddInsuranceActivity.class));
        View slot = new View(form);
        // A plain view whose click asks the upload helper for slot "0" directly, so the photo must
        // fill the first entry of the file array and show in image_iv1.
        slot.setOnClickListener(v -> form.upload_helper.selectImage("0", false));
        pick_photo(form, slot, gallery_photo("slot0", 300, 400));
        assertTrue(form.upload_helper.get_file_array().get(0).is_file);
        assertEquals(View.VISIBLE, form.findViewById(R.id.image_iv1).getVisibility());
    }

    @Test
    public void a_large_photo_is_scaled_down_to_the_maximum_size() throws Exception {
        signed_in("09106000033", "2");
        AddInsuranceActivity form = launch(new Intent(ctx(), AddInsuranceActivity.class));
        // A 1800×2400 picture is already 3:4, so the crop keeps its shape, and it is saved scaled
        // down to 768×1024 with the same ratio.
        pick_photo(form, form.findViewById(R.id.image_cnt1), gallery_photo("large", 1800, 2400));
        BitmapFactory.Options saved = new BitmapFactory.Options();
        saved.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(form.upload_helper.get_file_array().get(0).image_path, saved);
        assertEquals(768, saved.outWidth);
        assertEquals(1024, saved.outHeight);
    }

    @Test
    public void local_payment_saves_and_opens_the_record_without_the_payment_page() throws Exception {
        UserObject user = signed_in("09106000031", "2");
        AddInsuranceActivity form = launch(new Intent(ctx(), AddInsuranceActivity.class));
        int[] slots = {R.id.image_cnt1, R.id.image_cnt2, R.id.image_cnt3, R.id.image_cnt4};
        for (int i = 0; i < slots.length; i++) {
            pick_photo(form, form.findViewById(slots[i]), gallery_photo("local" + i, 400, 300));
        }
        type(form, R.id.name_et, "Nasrin Ahmadi");
        type(form, R.id.mobile_et, "09124445566");
        form.findViewById(R.id.count_btn).performClick();
        pick_popup_item(0);
        type(form, R.id.price_et, "900000");
        type(form, R.id.size_et, "185/65/14");
        type(form, R.id.brand_et, "Kavir");
        type(form, R.id.date_et, "1401/11");
        form.findViewById(R.id.save_btn).performClick();
        // The negative button is local payment: the row gets state "8", the unticked heist box
        // gives "0", and the record opens without do_payment.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        Intent record = nextStarted(form);
        assertFalse(record.hasExtra("do_payment"));
        JsonObject row = find("insurances", "user_id", user.id);
        assertEquals("8", row.get("state").getAsString());
        assertEquals("2", row.get("number_of_tire").getAsString());
        assertEquals("0", row.get("heist_insurance").getAsString());
        InsuranceActivity shown = launch(record);
        // two tyres: 6% of 900,000
        waitUntil(() -> shows(shown, ctx().getString(R.string.price) + " 54,000 " + ctx().getString(R.string.toman)
                + "(" + ctx().getString(R.string.local_payment) + ")"));
        // Unlike the online case, the record screen starts nothing.
        assertNull(shadowOf(shown).getNextStartedActivity());
    }
}
