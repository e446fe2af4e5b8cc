package com.multiplatform.dayan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.multiplatform.model.UserObject;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

// Helpers for the order, payment and insurance tests (issue 6).
public abstract class OrderInsuranceTestBase extends AppTestBase {

    /** A GET of a page, as the browser opens it. */
    protected static String page(String url) throws Exception {
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
    }

    /** A tyre on sale by a verified partner (registered on the server only); returns the server's product. */
    protected static JSONObject tyre_on_sale(String partner_mobile, String title, String price) throws Exception {
        JSONObject partner = call("register", new JSONObject().put("mobile", partner_mobile).put("full_name", "Shop " + partner_mobile)
                .put("type", "1").put("city_id", "1")).getJSONObject("user");
        find("users", "id", partner.getString("id")).addProperty("is_verified", "1");
        return call("add_product", new JSONObject().put("user_id", partner.getString("id")).put("title", title).put("city_id", "1")
                .put("size", "205/55/16").put("brand", "1").put("price", price).put("number_of_product", "4")).getJSONObject("item");
    }

    /** An insurance of four tyres at 1,500,000 added on the server for the user (no photos); online "1" or local "0". */
    protected static JSONObject insurance(UserObject user, String name, String online) throws Exception {
        return call("add_insurance", new JSONObject().put("user_id", user.id).put("full_name", name).put("mobile", "09350001122")
                .put("brand", "Barez").put("pattern_name", "P1").put("size", "205/55/16").put("date_tire", "1402/05")
                .put("number_of_tire", "4").put("price", "1500000").put("car_number", "12B345").put("is_online_payment", online)
                .put("heist_insurance", "0")).getJSONObject("insurance");
    }

    /** The signed-in user opens the tyre's page and taps buy: the payment screen it opens. */
    protected static PaymentActivity payment_screen(String product_id) {
        ProductActivity product = launch(new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class).putExtra("data", "{\"id\":\"" + product_id + "\"}"));
        waitUntil(() -> product.findViewById(R.id.buy_btn).hasOnClickListeners());
        product.findViewById(R.id.buy_btn).performClick();
        return launch(nextStarted(product));
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Taps the view and waits for the screen to show the message, then for it to go: a snackbar
     * queued behind a showing one is held only weakly and may be lost to garbage collection.
     */
    protected void tap_shows(Activity activity, int id, int message) {
        String text = ctx().getString(message);
        activity.findViewById(id).performClick();
        waitUntil(() -> shows(activity, text));
        waitUntil(() -> !shows(activity, text));
    }

    /** The texts of row i of a list, as its adapter draws it. */
    protected static List<String> row(ListView list, int i) {
        return texts(list.getAdapter().getView(i, null, list));
    }

    /** Waits for the list to load and returns its row count. */
    protected static int loaded(ListView list) {
        waitUntil(() -> list.getAdapter().getCount() > 0);
        return list.getAdapter().getCount();
    }

    /** Picks the item at the position of the popup menu that is showing. */
    protected static void pick_popup_item(int position) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = list_in(popup.getContentView());
        shadowOf(items).performItemClick(position);
    }

    private static ListView list_in(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = list_in(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
