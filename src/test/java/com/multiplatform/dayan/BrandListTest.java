/*
 * Checks the brand grid that Home's "see all" opens. The grid shows every server brand in table
 * order. A bottom pull pages in only newer rows, even when pulled twice, and a top pull reloads
 * the grid. Typing in the search field filters locally without a server request. Tapping a brand
 * opens the wholesaler list filtered by it. Four stores are made in one town so that the brand tap
 * can be checked against the two wholesalers carrying brand "3".
 */
package com.multiplatform.dayan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// BrandListActivity, Home's "see all" of brands.
public class BrandListTest extends StoreTestBase {
    @Test
    public void shows_all_brands_pages_on_without_repeats_searches_locally_and_a_brand_opens_its_wholesalers() throws Exception {
        JsonObject town = city("Brand town");
        // Brand "3" is the one later searched for and tapped.
        JsonObject brand = find("brands", "id", "3");
        // Store types mirror user(): "2" for the two wholesalers expected in the end, "1" for a
        // retailer that must not appear.
        store("2", town, "Works the brand", "brand_work", "[\"3\"]");
        store("2", town, "Partner of the brand", "brand_partner", "[\"3\"]");
        store("2", town, "Other brands", "brand_work", "[\"1\",\"2\"]");
        store("1", town, "Retailer of the brand", "brand_work", "[\"3\"]");
        user(town);
        BrandListActivity brands = from_home(R.id.see_all_brand);
        List<String> all = new ArrayList<>();
        // Expected titles in the server table's order, which the grid must match exactly.
        for (JsonElement row : server.table("brands")) all.add(row.getAsJsonObject().get("title").getAsString());
        waitUntil(() -> titles(brands, R.id.gridview).equals(all));

        // A pull from the bottom adds only the brands past the grid's end, once even if pulled again while it
        // loads; one from the top reloads it.
        JsonObject added = brand.deepCopy();
        // A new id and title make the copy a distinct row appended past the grid's current end.
        added.addProperty("id", "99");
        added.addProperty("title", "Added brand");
        server.table("brands").add(added);
        pull(brands.refresh_layout, SwipyRefreshLayoutDirection.BOTTOM);
        // The second pull arrives while the first may still load; it must not add the row again.
        pull(brands.refresh_layout, SwipyRefreshLayoutDirection.BOTTOM);
        List<String> paged = new ArrayList<>(all);
        paged.add("Added brand");
        waitUntil(() -> titles(brands, R.id.gridview).equals(paged));
        // waitFor returning false means no extra row appeared within 1000 ms.
        assertFalse(waitFor(() -> titles(brands, R.id.gridview).size() > paged.size(), 1000));
        server.table("brands").remove(added);
        pull(brands.refresh_layout, SwipyRefreshLayoutDirection.TOP);
        waitUntil(() -> titles(brands, R.id.gridview).equals(all));

        // Request count before searching; it must be unchanged once the filter shows.
        int requests = server.requests.size();
        String word = brand.get("title").getAsString().split(" ")[0].toLowerCase();
        ((EditText) brands.findViewById(R.id.search_et)).setText(word);
        List<String> found = new ArrayList<>();
        // Expected result is a case-insensitive substring match over the full list, kept in table
        // order.
        for (String title : all) if (title.toLowerCase().contains(word)) found.add(title);
        waitUntil(() -> titles(brands, R.id.gridview).equals(found));
        assertEquals(requests, server.requests.size());

        // The tapped position is the brand's index in the filtered grid, not the full list.
        tap_row(brands, R.id.gridview, found.indexOf(brand.get("title").getAsString()));
        WholesalerListActivity wholesalers = launch(nextStarted(brands));
        waitUntil(() -> titles(wholesalers, R.id.listview).equals(Arrays.asList("Partner of the brand", "Works the brand")));
        // The wholesaler list shows the chosen brand as its filter.
        assertEquals(brand.get("title").getAsString(), ((TextView) wholesalers.findViewById(R.id.filter_brand_tv)).getText().toString());
    }
}
