/*
 * Checks that SelectCityActivity lists every server city, filters rows by the search text, and
 * keeps a city picked under a filter after the filter is cleared, returning all picks as JSON in
 * "items".
 */
package com.multiplatform.dayan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.multiplatform.model.CityObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.LinkedList;

public class SelectCityTest extends AppTestBase {
    @Test
    public void lists_searches_and_returns_the_chosen_cities() {
        // Starts with an empty JSON list of already chosen cities.
        Intent intent = new Intent(ctx(), SelectCityActivity.class).putExtra("items", "[]");
        SelectCityActivity activity = Robolectric.buildActivity(SelectCityActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.city_listview);
        waitUntil(() -> list.getAdapter().getCount() > 0);
        assertEquals(server.table("cities").size(), list.getAdapter().getCount());

        ((EditText) activity.findViewById(R.id.search_et)).setText("shir");
        // "shir" leaves a single row, Shiraz, so the match ignores case.
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("Shiraz", ((CityObject) list.getAdapter().getItem(0)).title);
        shadowOf(list).performItemClick(0);
        ((EditText) activity.findViewById(R.id.search_et)).setText("");
        waitUntil(() -> list.getAdapter().getCount() == server.table("cities").size());
        // Row 0 of the full list adds Tehran. Shiraz stays chosen from the filtered click, so two
        // cities come back.
        shadowOf(list).performItemClick(0);
        activity.findViewById(R.id.select_btn).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        LinkedList<CityObject> chosen = new Gson().fromJson(shadowOf(activity).getResultIntent().getStringExtra("items"),
                new TypeToken<LinkedList<CityObject>>() {}.getType());
        assertEquals(2, chosen.size());
        assertTrue(chosen.stream().anyMatch(city -> city.title.equals("Shiraz")));
        assertTrue(chosen.stream().anyMatch(city -> city.title.equals("Tehran")));
    }
}
