/*
 * Tests the insurance list reached from the user bar. The allow_insurance flag in the "init"
 * preferences decides whether the bar opens the list or shows deny_insurance. bottom_bar_insurance
 * selects the item on a fresh AboutActivity, which carries the user bar, and returns what it
 * started. The list must show only the signed-in user's two records, newest first, each with its
 * customer, amount and state lines. The add button must open AddInsuranceActivity.
 */
package com.multiplatform.dayan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.multiplatform.model.UserObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class InsuranceListActivityTest extends OrderInsuranceTestBase {

    private static Intent bottom_bar_insurance() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ((BottomNavigationView) about.findViewById(R.id.bottom_nav_menu_user)).setSelectedItemId(R.id.bottom_nav_insurance);
        // Gives the bar time to start a screen; null afterwards means it started none.
        waitFor(() -> false, 300);
        return shadowOf(about).getNextStartedActivity();
    }

    @Test
    public void bottom_bar_opens_the_users_insurances_only_when_allowed() throws Exception {
        // Another customer's record must not show in this user's list.
        insurance(signed_in("09106000020", "2"), "Other Customer", "1");
        UserObject user = signed_in("09106000021", "2");
        insurance(user, "Reza Karimi", "1");
        insurance(user, "Mina Karimi", "0");

        // commit writes synchronously, so the flag is in place before the bar reads it.
        ctx().getSharedPreferences("init", 0).edit().putBoolean("allow_insurance", false).commit();
        assertNull(bottom_bar_insurance());
        String toast = ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
        assertTrue(toast, toast.endsWith(ctx().getString(R.string.deny_insurance)));

        ctx().getSharedPreferences("init", 0).edit().putBoolean("allow_insurance", true).commit();
        Intent opened = bottom_bar_insurance();
        assertEquals(InsuranceListActivity.class.getName(), opened.getComponent().getClassName());
        InsuranceListActivity list = launch(opened);
        ListView rows = list.findViewById(R.id.listview);
        // Exactly two rows: the other user's record is left out.
        assertEquals(2, loaded(rows));
        List<String> newest = row(rows, 0);
        assertTrue(newest.toString(), newest.contains(ctx().getString(R.string.customer_name) + " : Mina Karimi"));
        assertTrue(newest.toString(), newest.contains(ctx().getString(R.string.state) + " : " + ctx().getString(R.string.local_payment)));
        List<String> older = row(rows, 1);
        assertTrue(older.toString(), older.contains(ctx().getString(R.string.customer_name) + " : Reza Karimi"));
        // The pending record's amount uses thousands separators and toman.
        assertTrue(older.toString(), older.contains(ctx().getString(R.string.mablagh) + " : 1,500,000 " + ctx().getString(R.string.toman)));
        assertTrue(older.toString(), older.contains(ctx().getString(R.string.state) + " : " + ctx().getString(R.string.pending_payment)));

        list.findViewById(R.id.add_btn).performClick();
        assertEquals(AddInsuranceActivity.class.getName(), nextStarted(list).getComponent().getClassName());
    }
}
