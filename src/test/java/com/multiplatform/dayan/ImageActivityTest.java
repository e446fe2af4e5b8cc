/*
 * Checks that a product image in the product screen's slider opens full screen. A retailer adds a
 * product with a template image, and another user in the same city taps it on Home. The product
 * page's pager image must start ImageActivity with the same image_1 link the add_product reply
 * returned. The viewer must then load a drawable.
 */
package com.multiplatform.dayan;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.multiplatform.model.UserObject;

import org.json.JSONObject;
import org.junit.Test;

public class ImageActivityTest extends HomeTestBase {
    @Test
    public void tapping_a_slider_image_opens_it_full_screen() throws Exception {
        String city = city("Image city");
        UserObject shop = user("09103000101", "1", "1", city);
        // The image_1 field of the reply is the link ImageActivity must receive.
        String image = call("add_product", new JSONObject().put("user_id", shop.id).put("title", "Tyre 09103000101").put("city_id", city)
                .put("brand", "1").put("size", "205/55/16").put("price", "700000").put("template_image_link", "/files/template_1.png"))
                .getJSONObject("item").getString("image_1");
        user("09103000102", "2", "", city);
        HomeActivity home = home();
        item(home.findViewById(R.id.product_recycle), "Tyre 09103000101").performClick();
        ProductActivity product = launch(next(home, ProductActivity.class));
        ViewPager pager = product.findViewById(R.id.image_pager);
        // Pager pages are created after the product loads, so waits until a page with an img view
        // exists before tapping it.
        waitUntil(() -> pager.getChildCount() > 0 && pager.findViewById(R.id.img) != null);
        pager.findViewById(R.id.img).performClick();
        Intent intent = next(product, ImageActivity.class);
        assertEquals(image, intent.getStringExtra("data"));
        ImageActivity viewer = launch(intent);
        // A non-null drawable means the viewer loaded the image.
        waitUntil(() -> ((ImageView) viewer.findViewById(R.id.image_view)).getDrawable() != null);
    }
}
