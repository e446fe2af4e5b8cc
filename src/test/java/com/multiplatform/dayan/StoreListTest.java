/*
 * Robolectric tests of the wholesaler and retailer lists opened from Home. Each scenario seeds
 * stores through StoreTestBase, signs in a user of a city and opens a list. It then drives the
 * list by top and bottom pulls, picker screens, the work dialog, the search field and a simulated
 * location, waiting on the row titles after each step. Pickers are started intents that are
 * launched by hand, and their results are handed back to the list. Filter, search and location
 * scenarios run for both levels, and private helpers read texts and a Snackbar's background
 * colour.
 */
package com.multiplatform.dayan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

// The wholesaler and retailer lists (WholesalerListActivity, RetailerListActivity) opened from Home.
public class StoreListTest extends StoreTestBase {
    @Test
    public void lists_show_stores_page_up_reload_down_and_tell_when_empty() throws Exception {
        JsonObject city = city("Paging town");
        JsonObject newest = null;
        // Twelve wholesalers are created, and newest holds the last, "Wholesaler 12". The list
        // shows the newest first.
        for (int i = 1; i <= 12; i++) newest = store("2", city, "Wholesaler " + i);
        store("1", city, "Retailer 1");
        JsonObject unverified = store("1", city, "Unverified retailer");
        find("users", "id", unverified.get("user_id").getAsString()).addProperty("is_verified", "0");
        user(city);

        WholesalerListActivity wholesalers = from_home(R.id.see_all_wholesaler);
        // The first page holds 10 rows, from "Wholesaler 12" down to "Wholesaler 3".
        waitUntil(() -> titles(wholesalers, R.id.listview).size() == 10);
        // The first two texts of a row are the title and then the city label, a space and the city
        // title.
        assertEquals(Arrays.asList("Wholesaler 12", wholesalers.getString(R.string.city) + " Paging town"), rows(wholesalers, R.id.listview).get(0).subList(0, 2));
        assertEquals("Wholesaler 3", titles(wholesalers, R.id.listview).get(9));
        // A bottom pull appends the next page: "Wholesaler 2" and "Wholesaler 1", 12 rows in all.
        pull(wholesalers.findViewById(R.id.swipyrefreshlayout), SwipyRefreshLayoutDirection.BOTTOM);
        waitUntil(() -> titles(wholesalers, R.id.listview).size() == 12);
        assertEquals("Wholesaler 1", titles(wholesalers, R.id.listview).get(11));
        // The title is changed on the server row. A top pull must reload from the first page, so
        // the count drops back to 10 and the new title leads.
        newest.addProperty("title", "Wholesaler 12 renamed");
        pull(wholesalers.findViewById(R.id.swipyrefreshlayout), SwipyRefreshLayoutDirection.TOP);
        waitUntil(() -> titles(wholesalers, R.id.listview).size() == 10);
        assertEquals("Wholesaler 12 renamed", titles(wholesalers, R.id.listview).get(0));

        RetailerListActivity retailers = from_home(R.id.see_all_retailer);
        waitUntil(() -> !titles(retailers, R.id.listview).isEmpty());
        assertEquals(Arrays.asList("Retailer 1"), titles(retailers, R.id.listview));

        // The user is signed in again in a new city with no stores, so the list comes back empty.
        user(city("Empty town"));
        RetailerListActivity empty = from_home(R.id.see_all_retailer);
        // The empty state is shown through error_msg with the no_store text, and the list has no
        // rows.
        waitUntil(() -> visible(empty, R.id.error_msg));
        assertTrue(shows(empty, empty.getString(R.string.no_store)));
        assertEquals(0, titles(empty, R.id.listview).size());
    }

    @Test
    public void a_second_pull_up_while_a_page_loads_lists_no_store_twice() throws Exception {
        JsonObject city = city("Double pull town");
        for (int i = 1; i <= 12; i++) store("1", city, "Retailer " + i);
        user(city);
        RetailerListActivity retailers = from_home(R.id.see_all_retailer);
        waitUntil(() -> titles(retailers, R.id.listview).size() == 10);
        // Two bottom pulls in a row. Only 12 retailers exist, so more than 12 rows would mean a
        // page was appended twice.
        pull(retailers.findViewById(R.id.swipyrefreshlayout), SwipyRefreshLayoutDirection.BOTTOM);
        pull(retailers.findViewById(R.id.swipyrefreshlayout), SwipyRefreshLayoutDirection.BOTTOM);
        waitUntil(() -> titles(retailers, R.id.listview).size() >= 12);
        // Once 12 rows are present, the count must not pass 12 within the one-second wait.
        assertFalse(waitFor(() -> titles(retailers, R.id.listview).size() > 12, 1000));
        assertEquals("Retailer 1", titles(retailers, R.id.listview).get(11));
    }

    @Test
    public void a_second_pull_while_the_region_picker_loads_lists_each_region_once() throws Exception {
        JsonObject town = city("Region pull town", "North side", "South side");
        user(town);
        RetailerListActivity retailers = from_home(R.id.see_all_retailer);
        // A city has to be chosen before the region picker opens, as the region test in
        // filters_narrow shows.
        pick(retailers, R.id.filter_city_btn, R.id.city_listview, "Region pull town");
        retailers.findViewById(R.id.filter_region_btn).performClick();
        Activity picker = launch(nextStarted(retailers));
        waitUntil(() -> titles(picker, R.id.listview).size() == 2);
        // Two top pulls on the region picker; with two regions, any count above 2 would be a
        // duplicated reload.
        pull(picker.findViewById(R.id.swipyrefreshlayout), SwipyRefreshLayoutDirection.TOP);
        pull(picker.findViewById(R.id.swipyrefreshlayout), SwipyRefreshLayoutDirection.TOP);
        waitUntil(() -> titles(picker, R.id.listview).size() >= 2);
        assertFalse(waitFor(() -> titles(picker, R.id.listview).size() > 2, 1000));
    }

    @Test
    public void each_filter_narrows_both_lists_and_its_cancel_clears_it() throws Exception {
        filters_narrow(R.id.see_all_wholesaler, "2");
        filters_narrow(R.id.see_all_retailer, "1");
    }

    /**
     * Three stores in town differ by region, brand and work type, and a fourth sits in another
     * city. Each filter should then leave a known subset.
     */
    private void filters_narrow(int see_all, String level) throws Exception {
        JsonObject town = city("Filter town " + level, "North side", "South side");
        JsonObject other = city("Other town " + level);
        // This store is in region 0 ("North side") and has brand_work ["1"] and type_work ["1"].
        store(level, town, "North brand 1", "region_id", id(region(town, 0)), "brand_work", "[\"1\"]", "type_work", "[\"1\"]");
        store(level, town, "South partner 2", "region_id", id(region(town, 1)), "brand_partner", "[\"2\"]", "type_work", "[\"3\",\"5\"]");
        store(level, town, "Brand 4", "brand_work", "[\"4\"]");
        store(level, other, "Other");
        user(town);
        Activity list = from_home(see_all);
        // Newest first, so the three in-town stores appear in the reverse of their creation order.
        List<String> in_town = Arrays.asList("Brand 4", "South partner 2", "North brand 1");
        waitUntil(() -> shown(list).equals(in_town));

        // Choosing another city replaces the user's city, which leaves only "Other".
        pick(list, R.id.filter_city_btn, R.id.city_listview, "Other town " + level);
        waitUntil(() -> shown(list).equals(Arrays.asList("Other")));
        assertEquals("Other town " + level, text(list, R.id.filter_city_tv));
        list.findViewById(R.id.filter_city_cancel).performClick();
        // Without a city filter, stores of several cities are listed. Only the first four rows are
        // checked, newest first with "Other" on top.
        waitUntil(() -> shown(list).size() >= 4 && shown(list).subList(0, 4).equals(Arrays.asList("Other", "Brand 4", "South partner 2", "North brand 1")));
        assertEquals(list.getString(R.string.filter_city), text(list, R.id.filter_city_tv));

        // Asking for a region with no city chosen shows a red Snackbar and starts no picker.
        list.findViewById(R.id.filter_region_btn).performClick();
        waitUntil(() -> shows(list, list.getString(R.string.error_region_city)));
        assertEquals(list.getColor(R.color.material_red), message_color(list, list.getString(R.string.error_region_city)));
        assertNull(shadowOf(list).getNextStartedActivity());
        pick(list, R.id.filter_city_btn, R.id.city_listview, "Filter town " + level);
        waitUntil(() -> shown(list).equals(in_town));
        // The region picker lists its rows in R.id.listview, unlike the city picker's
        // city_listview.
        pick(list, R.id.filter_region_btn, R.id.listview, "North side");
        waitUntil(() -> shown(list).equals(Arrays.asList("North brand 1")));
        assertEquals("North side", text(list, R.id.filter_region_tv));
        list.findViewById(R.id.filter_region_cancel).performClick();
        waitUntil(() -> shown(list).equals(in_town));
        pick(list, R.id.filter_region_btn, R.id.listview, "North side");
        waitUntil(() -> shown(list).equals(Arrays.asList("North brand 1")));
        // The city picker hands back the same city with no region left: the region chip is reset too.
        list.findViewById(R.id.filter_city_btn).performClick();
        // The picker's own "items" extra is returned with an empty "regions" array.
        Intent city_picker = nextStarted(list);
        shadowOf(list).receiveResult(city_picker, Activity.RESULT_OK,
                new Intent().putExtra("items", city_picker.getStringExtra("items")).putExtra("regions", "[]"));
        waitUntil(() -> shown(list).equals(in_town));
        assertEquals(list.getString(R.string.filter_region), text(list, R.id.filter_region_tv));
        // With the region cleared, its cancel control is hidden as well.
        assertFalse(visible(list, R.id.filter_region_cancel));

        // Brands 1 and 2 match "North brand 1" by brand_work and "South partner 2" by
        // brand_partner; "Brand 4" drops out. The label shows the count, "2 ".
        pick(list, R.id.filter_brand_btn, R.id.gridview, brand("1"), brand("2"));
        waitUntil(() -> shown(list).equals(Arrays.asList("South partner 2", "North brand 1")));
        assertEquals("2 " + list.getString(R.string.brand), text(list, R.id.filter_brand_tv));
        list.findViewById(R.id.filter_brand_cancel).performClick();
        waitUntil(() -> shown(list).equals(in_town));

        list.findViewById(R.id.filter_work_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // In the detail test, type id "3" ticks the sanati box, so ticking sanati leaves only
        // "South partner 2", whose type_work ["3","5"] contains 3.
        dialog.findViewById(R.id.checkbox_sanati).performClick();
        dialog.findViewById(R.id.select_btn).performClick();
        waitUntil(() -> shown(list).equals(Arrays.asList("South partner 2")));
        assertEquals("1 " + list.getString(R.string.mored), text(list, R.id.filter_work_tv));
        list.findViewById(R.id.filter_work_cancel).performClick();
        waitUntil(() -> shown(list).equals(in_town));
    }

    @Test
    public void search_by_name_and_clearing_it_restores_the_list() throws Exception {
        search(R.id.see_all_wholesaler, "2");
        search(R.id.see_all_retailer, "1");
    }

    private void search(int see_all, String level) throws Exception {
        JsonObject town = city("Search town " + level);
        store(level, town, "Alpha Tyres");
        store(level, town, "Beta Wheels");
        user(town);
        Activity list = from_home(see_all);
        waitUntil(() -> shown(list).equals(Arrays.asList("Beta Wheels", "Alpha Tyres")));
        EditText search = list.findViewById(R.id.search_et);
        // Lower-case "alpha" must still match "Alpha Tyres". The cancel button appears as soon as
        // text is entered, before any search is run.
        search.setText("alpha");
        assertTrue(visible(list, R.id.search_cancel_btn));
        // The search runs on the IME search action.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> shown(list).equals(Arrays.asList("Alpha Tyres")));
        list.findViewById(R.id.search_cancel_btn).performClick();
        // Cancel empties the field, and the full list comes back.
        assertEquals("", search.getText().toString());
        waitUntil(() -> shown(list).equals(Arrays.asList("Beta Wheels", "Alpha Tyres")));
    }

    @Test
    public void location_filter_asks_permission_then_sorts_by_distance() throws Exception {
        nearest_first(R.id.see_all_wholesaler, "2");
        nearest_first(R.id.see_all_retailer, "1");
    }

    private void nearest_first(int see_all, String level) throws Exception {
        JsonObject town = city("Near town " + level);
        // Without location the order is newest first: Nearest, Farthest, Far.
        store(level, town, "Far", "latitude", "35.30", "longitude", "51.30");
        store(level, town, "Farthest", "latitude", "35.10", "longitude", "51.10");
        store(level, town, "Nearest", "latitude", "35.20", "longitude", "51.20");
        user(town);
        Activity list = from_home(see_all);
        waitUntil(() -> shown(list).equals(Arrays.asList("Nearest", "Farthest", "Far")));

        // With the permission denied, the tap requests ACCESS_COARSE_LOCATION, and the filter's
        // cancel control stays hidden.
        shadowOf(list.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        list.findViewById(R.id.filter_location_btn).performClick();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(visible(list, R.id.filter_location_cancel));

        shadowOf(list.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        list.findViewById(R.id.filter_location_btn).performClick();
        // From 35.21, 51.21: Nearest is 0.01 off in both coordinates, Far 0.09 and Farthest 0.11,
        // which gives the order Nearest, Far, Farthest.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.21);
        here.setLongitude(51.21);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) list.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        waitUntil(() -> shown(list).equals(Arrays.asList("Nearest", "Far", "Farthest")));
        assertTrue(visible(list, R.id.filter_location_cancel));
        list.findViewById(R.id.filter_location_cancel).performClick();
        // Cancelling the location filter restores the newest-first order.
        waitUntil(() -> shown(list).equals(Arrays.asList("Nearest", "Farthest", "Far")));
    }

    private static List<String> shown(Activity list) {
        return titles(list, R.id.listview);
    }

    /** The background colour of the message (a Snackbar) that shows the text. */
    private static int message_color(Activity activity, String text) {
        // The message text is found first, and then its ancestors are walked up to the first one
        // whose background is a plain colour.
        View view = find_text(activity.getWindow().getDecorView(), text);
        while (!(view.getBackground() instanceof ColorDrawable)) view = (View) view.getParent();
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * A depth-first search in child order returns the first TextView whose text equals the given
     * text, or null if there is none.
     */
    private static View find_text(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find_text(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String brand(String id) {
        return find("brands", "id", id).get("title").getAsString();
    }

    /** Opens a picker from the list screen, taps the rows of the titles, confirms, and hands the result back. */
    private static void pick(Activity list, int button, int picker_list, String... titles) {
        list.findViewById(button).performClick();
        Intent started = nextStarted(list);
        Activity picker = launch(started);
        for (String title : titles) {
            // The picker loads its rows on its own, so each title is waited for and then tapped at
            // its current index.
            waitUntil(() -> titles(picker, picker_list).contains(title));
            tap_row(picker, picker_list, titles(picker, picker_list).indexOf(title));
        }
        picker.findViewById(R.id.select_btn).performClick();
        // The picker's result code and intent go back to the list, as if the picker had finished.
        return_result(list, started, picker);
    }
}
