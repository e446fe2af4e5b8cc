/*
 * Opens SelectCityActivity with region selection on and checks how city and region choices end up
 * in its result. Each test adds cities with named regions through StoreTestBase, then taps a city
 * row to show that city's regions. It picks regions, steps back to the city list with
 * onBackPressed, and finally presses select. The result intent carries JSON lists, decoded with
 * Gson: "regions" holds the chosen regions and "items" the chosen cities.
 */
package com.multiplatform.dayan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.multiplatform.model.CityObject;
import com.multiplatform.model.RegionObject;

import org.junit.Test;

import java.util.LinkedList;

// SelectCityActivity picking regions of a city (select_region).
public class SelectCityRegionTest extends StoreTestBase {
    @Test
    public void region_row_button_selects_that_region() throws Exception {
        // The town gets three regions. List row 1 is later compared against region(town, 1).
        JsonObject town = city("Region town", "East end", "West end", "Old quarter");
        SelectCityActivity picker = launch(new Intent(ctx(), SelectCityActivity.class).putExtra("select_region", true));
        // The city list loads asynchronously, so the test waits for the town's title before
        // looking up its row index.
        waitUntil(() -> titles(picker, R.id.city_listview).contains("Region town"));
        tap_row(picker, R.id.city_listview, titles(picker, R.id.city_listview).indexOf("Region town"));
        assertTrue(visible(picker, R.id.region_listview));

        ListView regions = picker.findViewById(R.id.region_listview);
        // Clicks the action button inside row 1's view, not the row itself. The title still shows
        // the town, so the picker stays on the region list. A newly built view for row 1 then
        // shows its checkbox ticked, so the choice is kept in the adapter's data and not in the
        // discarded view.
        regions.getAdapter().getView(1, null, regions).findViewById(R.id.action_btn).performClick();
        assertEquals("Region town", ((TextView) picker.findViewById(R.id.title)).getText().toString());
        assertTrue(((CheckBox) regions.getAdapter().getView(1, null, regions).findViewById(R.id.select_checkbox)).isChecked());
        picker.findViewById(R.id.select_btn).performClick();
        LinkedList<RegionObject> chosen = new Gson().fromJson(shadowOf(picker).getResultIntent().getStringExtra("regions"),
                new TypeToken<LinkedList<RegionObject>>() {}.getType());
        // Only the region whose button was clicked is returned.
        assertEquals(1, chosen.size());
        assertEquals(id(region(town, 1)), chosen.get(0).id);
    }

    @Test
    public void single_select_region_of_another_city_leaves_only_that_city() throws Exception {
        city("First region town", "First east", "First west");
        JsonObject second = city("Second region town", "Second east");
        SelectCityActivity picker = launch(new Intent(ctx(), SelectCityActivity.class).putExtra("select_region", true)
                .putExtra("single_select", true));
        waitUntil(() -> titles(picker, R.id.city_listview).contains("Second region town"));
        // One region ListView serves whichever city is open, so it is looked up once and read
        // again later.
        ListView regions = picker.findViewById(R.id.region_listview);
        tap_row(picker, R.id.city_listview, titles(picker, R.id.city_listview).indexOf("First region town"));
        tap_row(picker, R.id.region_listview, 0);
        // onBackPressed returns from the region list to the city list without finishing the
        // picker, so the picks made so far stay.
        picker.onBackPressed();
        tap_row(picker, R.id.city_listview, titles(picker, R.id.city_listview).indexOf("Second region town"));
        tap_row(picker, R.id.region_listview, 0);
        picker.onBackPressed();
        tap_row(picker, R.id.city_listview, titles(picker, R.id.city_listview).indexOf("First region town"));
        assertFalse(((CheckBox) regions.getAdapter().getView(0, null, regions).findViewById(R.id.select_checkbox)).isChecked());
        picker.onBackPressed();
        picker.findViewById(R.id.select_btn).performClick();

        LinkedList<CityObject> cities = new Gson().fromJson(shadowOf(picker).getResultIntent().getStringExtra("items"),
                new TypeToken<LinkedList<CityObject>>() {}.getType());
        assertEquals(1, cities.size());
        assertEquals(id(second), cities.get(0).id);
        LinkedList<RegionObject> chosen = new Gson().fromJson(shadowOf(picker).getResultIntent().getStringExtra("regions"),
                new TypeToken<LinkedList<RegionObject>>() {}.getType());
        assertEquals(1, chosen.size());
        assertEquals(id(region(second, 0)), chosen.get(0).id);
    }
}
