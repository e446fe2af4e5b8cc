/*
 * Base screen for activities with a bottom navigation bar. onCreate loads the "init" preferences
 * and the current user, and each onResume, run after a subclass has set its layout, picks the
 * partner or the user menu, wires the home buttons and installs the item handler. The handler
 * opens the chosen list screen, passing the static selected_city list as JSON, and then finishes
 * this screen unless dont_finish is set. The whole onResume setup sits in one try block, so a
 * layout without these views just gets no bottom bar.
 */
package com.multiplatform.dayan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.multiplatform.helper.MultiplatformHelper;
import com.multiplatform.model.CityObject;
import com.multiplatform.model.SettingAppObject;
import com.multiplatform.model.UserObject;

import java.lang.reflect.Type;
import java.util.LinkedList;

public class BaseActivity extends AppCompatActivity {
    Context ctx;
    SharedPreferences sp;
    SharedPreferences.Editor spe;

    public BottomNavigationView navigationView;

    BottomSheetBehavior sheetBehavior;

    /**
     * Static, so it is shared by every activity in the process; it is serialised with Gson into
     * the "selected_city" extra for the stores, wholesalers and product screens.
     */
    public static LinkedList<CityObject> selected_city = new LinkedList<>();

    /**
     * When false, the item handler finishes this activity after launching the target.
     */
    public boolean dont_finish = false;
    public boolean show_bottom_bar = true;
    public boolean is_init_bottom_view = false;

    UserObject current_user = new UserObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ctx = this;
        sp = getSharedPreferences("init", Activity.MODE_PRIVATE);
        spe = sp.edit();

        current_user = UserObject.get_current_user(ctx);
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            findViewById(R.id.bottom_home_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(ctx, HomeActivity.class));
                }
            });
            findViewById(R.id.home_tv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(ctx, HomeActivity.class));
                }
            });

            // Exactly one of the two menus is made visible, and navigationView is pointed at that
            // one, so later set_activated_menu calls act on the menu the user sees.
            if (MultiplatformHelper.is_verified_partner(current_user)) {
                findViewById(R.id.bottom_nav_menu_partner).setVisibility(View.VISIBLE);
                findViewById(R.id.bottom_nav_menu_user).setVisibility(View.GONE);
                navigationView = findViewById(R.id.bottom_nav_menu_partner);
            } else {
                findViewById(R.id.bottom_nav_menu_partner).setVisibility(View.GONE);
                findViewById(R.id.bottom_nav_menu_user).setVisibility(View.VISIBLE);
                navigationView = findViewById(R.id.bottom_nav_menu_user);
            }

            try {
                SettingAppObject setting = SettingAppObject.get_current_setting(ctx);
                // If the setting can't be loaded or the item is missing, the menu keeps its own
                // title.
                navigationView.getMenu().findItem(R.id.bottom_nav_insurance).setTitle(setting.insurance_list_str);
            } catch (Exception ex) {}

            // Checking bottom_nav_disable first means none of the destination items shows as
            // selected until a subclass calls set_activated_menu.
            navigationView.getMenu().findItem(R.id.bottom_nav_disable).setChecked(true);

            navigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull final MenuItem item) {
                    // Navigation runs 50 ms later on the view's message queue, after this listener
                    // has already returned.
                    navigationView.postDelayed(() -> {

                        int id = item.getItemId();
                        if (id == R.id.bottom_nav_support) {
                            startActivity(new Intent(ctx, AboutActivity.class));
                        } else if (id == R.id.bottom_nav_stores) {
                            Intent in = new Intent(ctx, RetailerListActivity.class);
                            Type cities = new TypeToken<LinkedList<CityObject>>(){}.getType();
                            String store_cities = new Gson().toJson(selected_city, cities);
                            in.putExtra("selected_city", store_cities);

                            startActivity(in);
                        } else if (id == R.id.bottom_nav_wholesalers) {
                            Intent in = new Intent(ctx, WholesalerListActivity.class);
                            Type cities = new TypeToken<LinkedList<CityObject>>(){}.getType();
                            String store_cities = new Gson().toJson(selected_city, cities);
                            in.putExtra("selected_city", store_cities);

                            startActivity(in);
                        } else if (id == R.id.bottom_nav_orders) {
                            Intent in = new Intent(ctx, OrderListActivity.class);
                            startActivity(in);
                        } else if (id == R.id.bottom_nav_insurance) {
                            // The insurance list opens only when the "allow_insurance" preference
                            // is true, and it defaults to false.
                            if (sp.getBoolean("allow_insurance", false)) {
                                Intent in = new Intent(ctx, InsuranceListActivity.class);
                                startActivity(in);
                            } else {
                                MultiplatformHelper.show_toast(getString(R.string.deny_insurance), "red", ctx);
                            }

                        } else if (id == R.id.bottom_nav_disable) {
                            startActivity(new Intent(ctx, HomeActivity.class));

                            // The disable and product branches return early and so never reach the
                            // finish below.
                            return;
                        } else if (id == R.id.bottom_nav_product) {
                            Intent in = new Intent(ctx, ProductListActivity.class);
                            Type cities = new TypeToken<LinkedList<CityObject>>(){}.getType();
                            String store_cities = new Gson().toJson(selected_city, cities);
                            in.putExtra("selected_city", store_cities);

                            startActivity(in);

                            return;
                        }

                        // Reached after the support, stores, wholesalers and orders branches and
                        // both insurance outcomes.
                        if (!dont_finish) {
                            finish();
                        }
                    }, 50);
                    // Returning false tells BottomNavigationView not to mark the tapped item as
                    // selected, so the checked item changes only through set_activated_menu.
                    return false;
                }
            });
        } catch (Exception ex) {}
    }

    public void goto_home() {
        // finishAffinity closes this activity and those below it in the task that share its
        // affinity, so the home screen starts as the only screen left.
        finishAffinity();
        startActivity(new Intent(ctx, HomeActivity.class));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing zero for both animations turns off the transition when this screen is left.
        overridePendingTransition(0, 0);
    }

    public void set_activated_menu(int item) {
        selectBottomNavigationBarItem(item);
    }

    void selectBottomNavigationBarItem(int itemId) {
        try {
            // Throws, and is silently skipped, when navigationView is still null or the id is not
            // in the visible menu.
            navigationView.getMenu().findItem(itemId).setChecked(true);
        } catch (Exception ex) {

        }
    }

    @Override
    public void onBackPressed() {
        try {
            // An expanded sheet is collapsed instead of leaving; when sheetBehavior was never
            // assigned, the call throws and the catch falls back to the normal back action.
            if (sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            } else {
                super.onBackPressed();
            }
        } catch (Exception ex) {
            super.onBackPressed();
        }
    }
}
