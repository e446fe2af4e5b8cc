/*
 * Builds the app's picker dialogs. Static methods show filter pickers for a size, work types, type
 * of use, suitability and a price range. Instance methods show a brand list and a product list,
 * both loaded from a web service. Each static picker keeps its dialog in a static field, dismisses
 * any earlier one, inflates a fresh layout, pre-fills the controls from the caller's current
 * value, and on the select button hands the result and the dialog to a listener interface. The
 * brand and product pickers share instance state with their loader tasks: the dialog method builds
 * the list and adapter, the task clears and refills that same list, and postRequest sends the
 * stored size and brand with each request.
 */
package com.multiplatform.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.google.android.material.tabs.TabLayout;
import com.multiplatform.adapter.ProductAdapter;
import com.multiplatform.adapter.SelectBrandAdapter;
import com.multiplatform.adapter.SelectSpecialSizeAdapter;
import com.multiplatform.dayan.R;
import com.multiplatform.enums.SuitableType;
import com.multiplatform.enums.UseOfType;
import com.multiplatform.enums.WorkType;
import com.multiplatform.model.BrandObject;
import com.multiplatform.model.ProductObject;

import java.util.LinkedList;

import net.cachapa.expandablelayout.ExpandableLayout;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds static dialog slots for the filter pickers and per-instance state for the brand and
 * product pickers. Because that state is per instance, the brand list survives between
 * show_brand_dialog calls on the same DialogHelper.
 */
public class DialogHelper {

    /**
     * One slot per static picker. Each show method dismisses the dialog in its slot before
     * replacing it, and the click handlers read the slot at click time to close the dialog they
     * belong to.
     */
    static Dialog size_dialog, work_dialog, type_of_use_dialog, suitable_for_dialog, price_dialog;
    /**
     * Instance slot for the brand picker, read by its select and cancel handlers. Unlike the
     * static slots, show_brand_dialog does not dismiss it before assigning a new dialog.
     */
    Dialog brand_dialog = null;
    /**
     * Re-entry guards for the two price watchers. A watcher that calls setText on its own field is
     * invoked again from inside that call, and the flag makes the nested call skip the reformat.
     * The flags are static, so every price dialog shares them.
     */
    static boolean min_price_changing, max_price_changing;

/////////////////////////////filter
    public static void show_filter_size_dialog(final Context ctx, final String size, final GetSizeListener size_listener) {
        // An earlier size picker that is still open is dismissed before the new layout is
        // inflated; the slot itself is overwritten further down.
        if (size_dialog != null){
            size_dialog.dismiss();
            }
        final View view = View.inflate(ctx, R.layout.dialog_filter_size_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.CustomDialog);
        builder.setView(view);
        // Tapping the background view closes the dialog through the static slot, which by the time
        // of any tap holds the dialog created below.
        view.findViewById(R.id.bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (size_dialog != null) {
                    size_dialog.dismiss();
                }
            }
        });
        // The special sizes come from the "init" preferences as a JSON array of strings. If the
        // stored text is missing or cannot be parsed, the catch swallows the failure and the
        // special tab just shows an empty list.
        SharedPreferences pref = ctx.getSharedPreferences("init", Context.MODE_PRIVATE);
        LinkedList<String> list = new LinkedList<>();
        try {
            JSONArray array = new JSONArray(pref.getString("special_sizes", ""));
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (Exception e) {
        }
        final SelectSpecialSizeAdapter adapter = new SelectSpecialSizeAdapter(list, ctx);

        ListView special_listView = view.findViewById(R.id.special_listview);
        special_listView.setAdapter(adapter);

        //check normal_size or special_size is selected
        for (int i = 0; i < list.size(); i++) {
            // If the caller's size equals a special size, that index becomes the adapter's
            // selection, which later makes the dialog open on the special tab. With duplicate
            // entries, the last matching index wins.
            if (list.get(i).equals(size)) {
                adapter.selected_item = i;
            }
        }


        final EditText size1 = view.findViewById(R.id.size1);
        final EditText size2 = view.findViewById(R.id.size2);
        final EditText size3 = view.findViewById(R.id.size3);

        // The value is treated as a normal size of the form a/b/c only when no special size
        // matched. For example "205/55/16" fills the three fields with 205, 55 and 16. "205/55"
        // leaves size3 empty because the third split index throws and is caught. Each part has its
        // own try, so one missing part does not stop the others.
        if (adapter.selected_item < 0) {
            try {
                size1.setText(size.split("/")[0]);
            } catch (Exception e) {
            }
            try {
                size2.setText(size.split("/")[1]);
            } catch (Exception e) {
            }
            try {
                size3.setText(size.split("/")[2]);
            } catch (Exception e) {
            }
        }

        // Moves focus forward as the user types: three characters in the first field jump to the
        // second field.
        size1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (size1.getText().toString().length() == 3) {
                    size2.requestFocus();
                }
            }
        });
        // Two characters in the second field jump to the third. There is no jump after the third
        // field, so the user taps select.
        size2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (size2.getText().toString().length() == 2) {
                    size3.requestFocus();
                }
            }
        });

        EditText search_et = view.findViewById(R.id.search_et);

        // Typing narrows the special-size list through the adapter's filter; the search bar is
        // only made visible on the special tab.
        search_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The special tab is added first and the normal tab second with setSelected true, so the
        // normal tab is selected by default. A matched special size switches to the special tab
        // just below.
        final TabLayout tabLayout = view.findViewById(R.id.tabs);
        TabLayout.Tab tab = tabLayout.newTab();
        final TabLayout.Tab tab2 = tabLayout.newTab();
        tab.setText(ctx.getString(R.string.normal_size));
        tab2.setText(ctx.getString(R.string.special_size));
        tab.setTag("normal");
        tab2.setTag("special");
        tabLayout.addTab(tab2);
        tabLayout.addTab(tab, true);

        //check size view
        if (adapter.selected_item != -1) {
            // Visibility is set by hand in both branches because the tab listener is attached only
            // afterwards, so this selectTab call does not reach it.
            tabLayout.selectTab(tab2);
            // special size
            special_listView.setVisibility(View.VISIBLE);
            view.findViewById(R.id.normal_size_cnt).setVisibility(View.GONE);
            view.findViewById(R.id.search_bar).setVisibility(View.VISIBLE);
        } else {
            //normal_size
            special_listView.setVisibility(View.GONE);
            view.findViewById(R.id.normal_size_cnt).setVisibility(View.VISIBLE);
            view.findViewById(R.id.search_bar).setVisibility(View.GONE);

        }

        // From here on, switching tabs swaps which input is visible. The select button later reads
        // that visibility to decide between the list selection and the three fields.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getTag().equals("normal")) {
                    special_listView.setVisibility(View.GONE);
                    view.findViewById(R.id.normal_size_cnt).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.search_bar).setVisibility(View.GONE);
                } else {
                    special_listView.setVisibility(View.VISIBLE);
                    view.findViewById(R.id.normal_size_cnt).setVisibility(View.GONE);
                    view.findViewById(R.id.search_bar).setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // The content starts invisible and is revealed by the dialog_in animation started after
        // show(); setFillAfter keeps the animation's end state once it finishes.
        view.findViewById(R.id.scroll).setVisibility(View.INVISIBLE);

        // Builds the result from whichever mode is visible. On the special tab it needs a selected
        // row and returns silently without one. On the normal tab all three fields must be filled:
        // 205, 55 and 16 give "205/55/16", and any empty field shows the error toast instead.
        view.findViewById(R.id.select_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String sz = "";

                if (special_listView.getVisibility() == View.VISIBLE) {
                    if (adapter.selected_item<0){
                        return;
                    }
                    //special_sizes
                    sz = adapter.mList.get(adapter.selected_item);
                } else {
                    //normal_sizes
                    if (!size1.getText().toString().equals("") &&
                            !size2.getText().toString().equals("") &&
                            !size3.getText().toString().equals("")) {
                        sz = size1.getText().toString() + "/" + size2.getText().toString() + "/" + size3.getText().toString();
                    }else {
                        MultiplatformHelper.show_toast(ctx.getString(R.string.error_size2), "red", ctx);
                        return;
                    }
                }
                // The listener receives the dialog, and this handler does not dismiss it, so
                // closing the picker after a valid choice is left to the listener.
                if (size_listener != null) {
                    size_listener.size_accepted(sz, size_dialog);
                }
            }
        });

        // Back closes the picker without calling the listener, so the caller's size stays as it
        // was.
        view.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                size_dialog.dismiss();
            }
        });

        // The expandable area is collapsed without animation before the dialog shows. It is
        // toggled open 550 ms after show, later than the content animation's 200 ms start offset.
        final ExpandableLayout exLayout =view.findViewById(R.id.expandable_layout);
        exLayout.collapse(false);

        // The slot is assigned only after all handlers are wired; they read it at click time, so
        // they see this dialog. FEATURE_NO_TITLE is requested before show(), as window features
        // must be. The transparent window background leaves the layout's own bg view as the
        // backdrop.
        size_dialog=builder.create();
        size_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        size_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        size_dialog.show();

        Animation in = AnimationUtils.loadAnimation(ctx, R.anim.dialog_in);
        in.setFillAfter(true);
        in.setStartOffset(200);

        view.findViewById(R.id.scroll).startAnimation(in);

        // A Handler built with no arguments binds to the calling thread's looper, so the toggle
        // runs on that thread. The method therefore has to be called from a thread with a looper,
        // such as the UI thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                exLayout.toggle();
            }
        }, 550);


    }

    /**
     * Callback for the size picker. size is either a special size from the list or the three
     * fields joined with "/", and dialog is the still-open picker.
     */
    public interface GetSizeListener {
        public void size_accepted(String size, Dialog dialog);
    }

    /**
     * Shows the work-type picker. mlist holds the currently chosen values and ticks the matching
     * checkboxes; on select, the ticked boxes are written into a new JSONArray. mlist must not be
     * null, since its length is read outside any try.
     */
    public static void show_filter_work_dialog(final Context ctx, JSONArray mlist, final DialogWorkListener dialogWorkListener) {
        if (work_dialog != null)
            work_dialog.dismiss();

        final View view = View.inflate(ctx, R.layout.dialog_filter_work_type_layout, null);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ctx, R.style.CustomDialog);
        builder.setView(view);
        view.findViewById(R.id.bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (work_dialog != null) {
                    work_dialog.dismiss();
                }
            }
        });

        final AppCompatCheckBox savari = view.findViewById(R.id.checkbox_savari);
        final AppCompatCheckBox kamioni = view.findViewById(R.id.checkbox_kamioni);
        final AppCompatCheckBox sanati = view.findViewById(R.id.checkbox_sanati);
        final AppCompatCheckBox keshavarzi = view.findViewById(R.id.checkbox_keshavarzi);
        final AppCompatCheckBox sport = view.findViewById(R.id.checkbox_sport);
        final AppCompatCheckBox offroad = view.findViewById(R.id.checkbox_offroad);


        // Each type is looked up with its own scan of mlist, so input order and duplicates do not
        // matter. If reading an element throws, that type's scan stops there, and boxes already
        // ticked stay ticked.
        for (int i = 0; i < mlist.length(); i++) {
            try {
                if (mlist.getString(i).equals(WorkType.savari.getValueStr())) {
                    savari.setChecked(true);
                }
            } catch (Exception e) {
                break;
            }
        }
        try {
            for (int i = 0; i < mlist.length(); i++) {
                if (mlist.getString(i).equals(WorkType.sanati.getValueStr())) {
                    sanati.setChecked(true);
                }
            }
        } catch (Exception e) {
        }
        try {
            for (int i = 0; i < mlist.length(); i++) {
                if (mlist.getString(i).equals(WorkType.keshavarzi.getValueStr())) {
                    keshavarzi.setChecked(true);
                }
            }
        } catch (Exception e) {
        }
        try {
            for (int i = 0; i < mlist.length(); i++) {
                if (mlist.getString(i).equals(WorkType.kamioni.getValueStr())) {
                    kamioni.setChecked(true);
                }
            }
        } catch (Exception e) {
        }
        try {
            for (int i = 0; i < mlist.length(); i++) {
                if (mlist.getString(i).equals(WorkType.offroad.getValueStr())) {
                    offroad.setChecked(true);
                }
            }
        } catch (Exception e) {
        }
        try {
            for (int i = 0; i < mlist.length(); i++) {
                if (mlist.getString(i).equals(WorkType.sport.getValueStr())) {
                    sport.setChecked(true);
                }
            }
        } catch (Exception e) {
        }


        // Hidden until the entry animation started after show() reveals it, as in the size picker.
        view.findViewById(R.id.scroll).setVisibility(View.INVISIBLE);

        // The output order is fixed by these checks (savari, sanati, kamioni, keshavarzi, offroad,
        // sport) whatever order the input had, and nothing ticked gives an empty array. Unlike the
        // size picker, this handler dismisses the dialog after the listener returns.
        view.findViewById(R.id.select_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                    JSONArray check_work = new JSONArray();
                    if (savari.isChecked()) {
                        check_work.put(WorkType.savari.getValueStr());
                    }
                    if (sanati.isChecked()) {
                        check_work.put(WorkType.sanati.getValueStr());
                    }
                    if (kamioni.isChecked()) {
                        check_work.put(WorkType.kamioni.getValueStr());
                    }
                    if (keshavarzi.isChecked()) {
                        check_work.put(WorkType.keshavarzi.getValueStr());
                    }
                    if (offroad.isChecked()) {
                        check_work.put(WorkType.offroad.getValueStr());
                    }
                    if (sport.isChecked()) {
                        check_work.put(WorkType.sport.getValueStr());
                    }
                    if (dialogWorkListener != null) {
                        dialogWorkListener.get_result(check_work, work_dialog);
                    }

                work_dialog.dismiss();
            }
        });


        // Back dismisses without a callback, leaving the caller's selection unchanged.
        view.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                work_dialog.dismiss();
            }
        });

        // Same collapse, animate, then expand-after-550-ms sequence as the size picker.
        final ExpandableLayout exLayout =view.findViewById(R.id.expandable_layout);
        exLayout.collapse(false);

        work_dialog=builder.create();
        work_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        work_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        work_dialog.show();

        Animation in = AnimationUtils.loadAnimation(ctx, R.anim.dialog_in);
        in.setFillAfter(true);
        in.setStartOffset(200);

        view.findViewById(R.id.scroll).startAnimation(in);

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                exLayout.toggle();

            }
        }, 550);


    }

    /**
     * Callback for the work-type picker. mlist holds the ticked values in the fixed order, and the
     * dialog is dismissed right after the call.
     */
    public interface DialogWorkListener {
        public void get_result(JSONArray mlist, Dialog dialog);
    }

    /**
     * can_select_more_than_one_option decides whether the three boxes act as checkboxes or as one
     * exclusive choice. When it is false, ticking one box clears the other two.
     */
    public static void show_type_of_use_dialog(final Context ctx, JSONArray mlist, boolean can_select_more_than_one_option, final DialogTypeOfUseListener listener) {
        if (type_of_use_dialog != null)
            type_of_use_dialog.dismiss();

        final View view = View.inflate(ctx, R.layout.dialog_type_of_use_layout, null);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ctx, R.style.CustomDialog);
        builder.setView(view);
        view.findViewById(R.id.bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (type_of_use_dialog != null)
                    type_of_use_dialog.dismiss();
            }
        });

        final AppCompatCheckBox checkbox_new = view.findViewById(R.id.checkbox_new);
        final AppCompatCheckBox checkbox_used = view.findViewById(R.id.checkbox_used);
        final AppCompatCheckBox checkbox_zirsefri = view.findViewById(R.id.checkbox_zirsefri);

        // The listeners are attached before the boxes are pre-filled, so in single mode the
        // pre-fill itself applies the exclusion. An input holding both the no and karkade values
        // first ticks checkbox_new; ticking checkbox_used then clears it, leaving only
        // checkbox_used. An untick (b false) never touches the other boxes.
        checkbox_new.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!b || can_select_more_than_one_option)
                    return;

                checkbox_used.setChecked(false);
                checkbox_zirsefri.setChecked(false);
            }
        });
        checkbox_used.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!b || can_select_more_than_one_option)
                    return;

                checkbox_new.setChecked(false);
                checkbox_zirsefri.setChecked(false);
            }
        });
        checkbox_zirsefri.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!b || can_select_more_than_one_option)
                    return;

                checkbox_used.setChecked(false);
                checkbox_new.setChecked(false);
            }
        });

        // Same per-value scans as the work-type picker; a throwing element ends the scan for that
        // value only.
        for (int i = 0; i < mlist.length(); i++) {
            try {
                if (mlist.getString(i).equals(UseOfType.no.getValueStr())) {
                    checkbox_new.setChecked(true);
                }
            } catch (Exception e) {
                break;
            }
        }
        try {
            for (int i = 0; i < mlist.length(); i++) {
                if (mlist.getString(i).equals(UseOfType.karkade.getValueStr())) {
                    checkbox_used.setChecked(true);
                }
            }
        } catch (Exception e) {
        }
        try {
            for (int i = 0; i < mlist.length(); i++) {
                if (mlist.getString(i).equals(UseOfType.zirsefri.getValueStr())) {
                    checkbox_zirsefri.setChecked(true);
                }
            }
        } catch (Exception e) {
        }

        view.findViewById(R.id.scroll).setVisibility(View.INVISIBLE);

        view.findViewById(R.id.select_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // get_result ends as the value of the last ticked box in the order new, used,
                // zirsefri, or stays empty when none is ticked. In multi-select mode it therefore
                // holds one of several choices, while check_type holds them all.
                String get_result = "";

                JSONArray check_type = new JSONArray();
                if (checkbox_new.isChecked()) {
                    check_type.put(UseOfType.no.getValueStr());
                    get_result = UseOfType.no.getValueStr();
                }
                if (checkbox_used.isChecked()) {
                    check_type.put(UseOfType.karkade.getValueStr());
                    get_result = UseOfType.karkade.getValueStr();
                }
                if (checkbox_zirsefri.isChecked()) {
                    check_type.put(UseOfType.zirsefri.getValueStr());
                    get_result = UseOfType.zirsefri.getValueStr();
                }

                if (listener != null) {
                    listener.get_result(get_result, check_type, type_of_use_dialog);
                }

                type_of_use_dialog.dismiss();
            }
        });
        // Back dismisses without calling the listener.
        view.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                type_of_use_dialog.dismiss();
            }
        });

        final ExpandableLayout exLayout =view.findViewById(R.id.expandable_layout);
        exLayout.collapse(false);

        type_of_use_dialog=builder.create();
        type_of_use_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        type_of_use_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        type_of_use_dialog.show();

        Animation in = AnimationUtils.loadAnimation(ctx, R.anim.dialog_in);
        in.setFillAfter(true);
        in.setStartOffset(200);

        view.findViewById(R.id.scroll).startAnimation(in);

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                exLayout.toggle();

            }
        }, 550);

    }

    /**
     * Callback for the type-of-use picker: the single value described above, all ticked values,
     * and the dialog, which is dismissed right after the call.
     */
    public interface DialogTypeOfUseListener {
        public void get_result(String no_or_karkade_used, JSONArray type_of_use, Dialog dialog);
    }

    /**
     * Shows the suitability picker. It uses the same pre-fill and select flow as the work-type
     * picker, but passes the result on as JSON text rather than as a JSONArray.
     */
    public static void show_suitable_for_dialog(final Context ctx, JSONArray mlist, final DialogCustomListener listener) {
        if (suitable_for_dialog != null)
            suitable_for_dialog.dismiss();

        final View view = View.inflate(ctx, R.layout.dialog_suitable_for_layout, null);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ctx, R.style.CustomDialog);
        builder.setView(view);
        view.findViewById(R.id.bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (suitable_for_dialog != null) {
                    suitable_for_dialog.dismiss();
                }
            }
        });


        final AppCompatCheckBox checkbox_tabestan = view.findViewById(R.id.checkbox_tabestan);
        final AppCompatCheckBox checkbox_zemestan = view.findViewById(R.id.checkbox_zemestan);
        final AppCompatCheckBox checkbox_charfasl = view.findViewById(R.id.checkbox_charfasl);
        final AppCompatCheckBox checkbox_offroad = view.findViewById(R.id.checkbox_offroad);
        final AppCompatCheckBox checkbox_nimeeslik = view.findViewById(R.id.checkbox_nimeeslik);

        // One scan per suitability value; as above, an element that throws only ends that value's
        // scan.
        for (int i = 0; i < mlist.length(); i++) {
            try {
                if (mlist.getString(i).equals(SuitableType.tabestan.getValueStr())) {
                    checkbox_tabestan.setChecked(true);
                }
            } catch (Exception e) {
                break;
            }
        }
        try {
            for (int i = 0; i < mlist.length(); i++) {
                if (mlist.getString(i).equals(SuitableType.zemestan.getValueStr())) {
                    checkbox_zemestan.setChecked(true);
                }
            }
        } catch (Exception e) {
        }
        try {
            for (int i = 0; i < mlist.length(); i++) {
                if (mlist.getString(i).equals(SuitableType.charfasl.getValueStr())) {
                    checkbox_charfasl.setChecked(true);
                }
            }
        } catch (Exception e) {
        }
        try {
            for (int i = 0; i < mlist.length(); i++) {
                if (mlist.getString(i).equals(SuitableType.offroad.getValueStr())) {
                    checkbox_offroad.setChecked(true);
                }
            }
        } catch (Exception e) {
        }
        try {
            for (int i = 0; i < mlist.length(); i++) {
                if (mlist.getString(i).equals(SuitableType.nimeeslik.getValueStr())) {
                    checkbox_nimeeslik.setChecked(true);
                }
            }
        } catch (Exception e) {
        }

        view.findViewById(R.id.scroll).setVisibility(View.INVISIBLE);

        view.findViewById(R.id.select_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Values are appended in the fixed order tabestan, zemestan, charfasl, offroad,
                // nimeeslik. The listener gets the array's JSON text, which is "[]" when nothing
                // is ticked.
                JSONArray check_suitable = new JSONArray();
                if (checkbox_tabestan.isChecked()) {
                    check_suitable.put(SuitableType.tabestan.getValueStr());
                }
                if (checkbox_zemestan.isChecked()) {
                    check_suitable.put(SuitableType.zemestan.getValueStr());
                }
                if (checkbox_charfasl.isChecked()) {
                    check_suitable.put(SuitableType.charfasl.getValueStr());
                }
                if (checkbox_offroad.isChecked()) {
                    check_suitable.put(SuitableType.offroad.getValueStr());
                }
                if (checkbox_nimeeslik.isChecked()) {
                    check_suitable.put(SuitableType.nimeeslik.getValueStr());
                }

                if (listener != null) {
                    listener.get_result(check_suitable.toString(), suitable_for_dialog);
                }

                suitable_for_dialog.dismiss();
            }
        });

        // Back dismisses without a callback.
        view.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                suitable_for_dialog.dismiss();
            }
        });

        final ExpandableLayout exLayout =view.findViewById(R.id.expandable_layout);
        exLayout.collapse(false);

        suitable_for_dialog=builder.create();
        suitable_for_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        suitable_for_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        suitable_for_dialog.show();

        Animation in = AnimationUtils.loadAnimation(ctx, R.anim.dialog_in);
        in.setFillAfter(true);
        in.setStartOffset(200);

        view.findViewById(R.id.scroll).startAnimation(in);

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                exLayout.toggle();

            }
        }, 550);

    }

    ////////////////////////////////////////////////////////
    public interface DialogCustomListener {
        /**
         * Single-string callback, used here by the suitability picker with JSON array text as
         * value.
         */
        public void get_result(String value, Dialog dialog);
    }
    ////////////////////////////////////////////////////////

    public static void show_filter_price_dialog(final Context ctx, String min_price, String max_price, final DialogPriceListener listener) {

        // Shows a min/max price picker. Both starting values pass through
        // MultiplatformHelper.get_price before display, and every edit passes through it again, so
        // the fields stay in that helper's display form.
        if (price_dialog != null) {
            price_dialog.dismiss();
        }

        View view = View.inflate(ctx, R.layout.dialog_filter_price_layout, null);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ctx, R.style.CustomDialog);
        builder.setView(view);
        view.findViewById(R.id.bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (price_dialog != null) {
                    price_dialog.dismiss();
                }
            }
        });

        final EditText min_price_et = view.findViewById(R.id.min_price_et);
        final EditText max_price_et = view.findViewById(R.id.max_price_et);

        // These setText calls run before the watchers are attached, so the initial values are not
        // formatted a second time.
        min_price_et.setText(MultiplatformHelper.get_price(min_price));
        max_price_et.setText(MultiplatformHelper.get_price(max_price));

        min_price_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // setText on the same field calls this watcher again before it returns; the flag
                // makes that nested call skip the block and is then reset, so the next keystroke
                // is handled. Because setText replaces the whole text, the caret is moved back to
                // the end.
                if (!min_price_changing) {
                    min_price_changing = true;
                    min_price_et.setText(MultiplatformHelper.get_price(min_price_et.getText().toString()));
                    min_price_et.setSelection(min_price_et.getText().toString().length());
                }
                min_price_changing = false;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        max_price_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Same guard and caret handling as the minimum field, with its own flag so the two
                // fields never block each other.
                if (!max_price_changing) {
                    max_price_changing = true;
                    max_price_et.setText(MultiplatformHelper.get_price(max_price_et.getText().toString()));
                    max_price_et.setSelection(max_price_et.getText().toString().length());
                }
                max_price_changing = false;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Accepts when at least one field is non-empty, so a range with only a minimum or only a
        // maximum is allowed; with both fields empty the tap does nothing. Commas are stripped
        // before the callback, so a field showing 1,500,000 is passed as 1500000.
        view.findViewById(R.id.select_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!min_price_et.getText().toString().equals("") || !max_price_et.getText().toString().equals("")) {
                    if (listener != null) {
                        listener.get_result(min_price_et.getText().toString().replace(",", ""), max_price_et.getText().toString().replace(",", ""), price_dialog);
                    }
                    price_dialog.dismiss();
                }
            }
        });

        // Cancel closes without a callback, leaving the caller's prices as they were.
        view.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                price_dialog.dismiss();
            }
        });


        // The price dialog gets the transparent background but no entry animation or expandable
        // area.
        price_dialog=builder.create();
        price_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        price_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        price_dialog.show();

    }

    /**
     * Callback for the price picker with comma-free strings. Either string may be empty when only
     * one bound was entered.
     */
    public interface DialogPriceListener {
        public void get_result(String min_price, String max_price, Dialog dialog);
    }


    /////////////////////////////brand
    TextView error_msg = null;
    /**
     * Brand picker state lives on the instance. mlist_brand is created once and kept, so a later
     * show_brand_dialog on the same DialogHelper reuses the loaded brands. error_msg is shared
     * with the product picker, which reassigns it, so a loader task writes to the message view
     * that was set last.
     */
    LinkedList<BrandObject> mlist_brand = null;
    View loading_brand = null;
    SelectBrandAdapter adapter_brand = null;

    public void show_brand_dialog(final Context ctx, final DialogBrandListener dialogBrandListener) {

        // Selection flags are cleared on every open so a previous choice is not shown as selected;
        // the loaded brands themselves are kept.
        if (mlist_brand == null) {
            mlist_brand = new LinkedList<>();
        }
        for (int i = 0; i < mlist_brand.size(); i++) {
            mlist_brand.get(i).is_selected = false;
        }

        View view = View.inflate(ctx, R.layout.dialog_brand_layout, null);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ctx, R.style.CustomDialog);
        builder.setView(view);
        // The loading and error views are kept in fields because the loader task, not this method,
        // switches them while a fetch runs.
        loading_brand = view.findViewById(R.id.loading_brand);
        loading_brand.setVisibility(View.GONE);
        error_msg = view.findViewById(R.id.error_msg);
        GridView mlistview = view.findViewById(R.id.brand_gridview);

        error_msg.setVisibility(View.GONE);
        // Tapping the error text retries with a new task. The task clears the list first, so a
        // retry always starts from empty.
        error_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new asynctask_get_brands(ctx).execute();
            }
        });

        // The adapter is built on the shared list. After a successful load, the task also points
        // the adapter's mList and original_mList at that list.
        adapter_brand = new SelectBrandAdapter(mlist_brand, ctx);
        mlistview.setAdapter(adapter_brand);

        EditText search_et = view.findViewById(R.id.search_et);
        search_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter_brand.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // At most one brand is flagged at a time, because every flag is cleared before the tapped
        // one is set.
        mlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                for (int i = 0; i < mlist_brand.size(); i++) {
                    mlist_brand.get(i).is_selected = false;
                }

                // position indexes the adapter's current list, which may be narrowed by the search
                // filter. get_real_index maps that row back to its position in the full
                // mlist_brand, so the flag lands on the right brand.
                int index = adapter_brand.get_real_index(adapter_brand.mList.get(position));
                mlist_brand.get(index).is_selected = true;
                adapter_brand.notifyDataSetChanged();

            }
        });

        view.findViewById(R.id.select_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The loop keeps the last flagged brand, which the item click limits to the tapped
                // one. If nothing is flagged, the placeholder is kept and its empty id triggers
                // the toast, leaving the dialog open. On a valid choice, the dialog is dismissed
                // before the listener is called.
                BrandObject selected_item = new BrandObject();
                for (int i = 0; i < mlist_brand.size(); i++) {
                    if (mlist_brand.get(i).is_selected) {
                        selected_item = mlist_brand.get(i);
                    }
                }
                if (selected_item.id.equals("")) {
                    MultiplatformHelper.show_toast(ctx.getString(R.string.nothing_selected), "red", ctx);
                    return;
                }
                if (brand_dialog != null) {
                    brand_dialog.dismiss();
                }
                if (dialogBrandListener != null) {
                    dialogBrandListener.get_result(selected_item, brand_dialog);
                }
            }
        });
        view.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (brand_dialog != null) {
                    brand_dialog.dismiss();
                }
            }
        });

        // No transparent background or entry animation is applied to this dialog.
        brand_dialog=builder.create();
        brand_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        brand_dialog.show();


        // Brands are fetched only while the kept list is empty: on the first open, or after a load
        // that failed or returned nothing.
        if (mlist_brand.size() == 0) {
            new asynctask_get_brands(ctx).execute();
        }


    }

    /**
     * Loads brands from the "get_brand" action into temp_list, then into the shared mlist_brand.
     * error records the outcome for onPostExecute: 0 success, 1 no response or blank JSON, 2
     * result not "true", 3 unparsable JSON or no result key, 4 no list or an empty list.
     */
    public class asynctask_get_brands extends NewAsyncTask<Boolean, Boolean, Boolean> {
        Context ctx;
        int error = 0;
        LinkedList<BrandObject> temp_list;

        public asynctask_get_brands(Context context) {
            ctx = context;
        }

        @Override
        protected Boolean doInBackground(Boolean... booleans) {

            temp_list = new LinkedList<>();
            JSONObject json_object;

            // postRequest returns null on any exception, and that is counted as a connection
            // error.
            String res = postRequest("get_brand");

            if (res == null) {
                //connection error
                error = 1;
                return false;
            }
            // Whatever Parser.get_json returns from the body is parsed next; null or blank text is
            // also counted as a connection error.
            String json = Parser.get_json(res);

            if (json == null || json.trim().equals("")) {
                //connection error
                error = 1;
                return false;
            }

            try {
                json_object = new JSONObject(json);
            } catch (JSONException e) {
                //programm error
                error = 3;
                return false;
            }

            try {
                if (json_object.getString("result").trim().equals("true")) {
                    try {
                        JSONArray array = json_object.getJSONArray("list");

                        if (array == null || array.length() == 0) {
                            //empty list
                            error = 4;
                            return false;
                        }

                        // Exceptions from Parser.get_brand_array are swallowed, so whatever
                        // temp_list holds at that point is used and the task still reports
                        // success. A success that yields nothing is caught by the size check in
                        // onPostExecute.
                        try {
                            Parser.get_brand_array(ctx, array, temp_list);
                        } catch (Exception e) {
                        }

                    } catch (Exception e) {
                        //no list
                        error = 4;
                        return false;
                    }
                } else {
                    //unsuccessful result
                    error = 2;
                    return false;
                }
            } catch (JSONException e) {
                //programm error
                error = 3;
                return false;
            }
            error = 0;
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing the shared list and notifying empties the grid before the fetch, and any
            // earlier error text is hidden while the spinner shows.
            mlist_brand.clear();
            adapter_brand.notifyDataSetChanged();

            error_msg.setVisibility(View.GONE);
            loading_brand.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {


            loading_brand.setVisibility(View.GONE);
            // Codes 2 and 4 show the same no-brand text, while 1 and 3 each have their own. On any
            // error the list stays empty from onPreExecute, so the next open of the dialog fetches
            // again.
            if (error == 1) {
                //connection error
                error_msg.setVisibility(View.VISIBLE);
                error_msg.setText(ctx.getString(R.string.connection_error));
            } else if (error == 3) {
                //programm error
                error_msg.setVisibility(View.VISIBLE);
                error_msg.setText(ctx.getString(R.string.programm_error));
            } else if (error == 2) {
                //no item
                error_msg.setVisibility(View.VISIBLE);
                error_msg.setText(ctx.getString(R.string.no_brand));
            } else if (error == 4) {
                // empty list
                error_msg.setVisibility(View.VISIBLE);
                error_msg.setText(ctx.getString(R.string.no_brand));
            } else if (error == 0) {

                // Success can still yield no brands when the parser added none, and that case
                // shows the same no-brand text.
                mlist_brand.addAll(temp_list);

                if (mlist_brand.size() == 0) {
                    // no items
                    error_msg.setVisibility(View.VISIBLE);
                    error_msg.setText(ctx.getString(R.string.no_brand));
                }

                // Resetting mList replaces any search-narrowed view with the full fresh list.
                adapter_brand.mList = mlist_brand;
                // original_mList is the source the search filter starts from. Leaving it on the old
                // list would bring back stale brands.
                adapter_brand.original_mList = mlist_brand;
            }

            // Runs for every outcome, so either the cleared list or the new brands are drawn.
            adapter_brand.notifyDataSetChanged();
        }
    }

    /**
     * Callback with the chosen brand; the dialog passed in has already been dismissed.
     */
    public interface DialogBrandListener {
        public void get_result(BrandObject selected_brand, Dialog dialog);
    }

    //////////////////////////  Template


    Dialog product_dialog = null;
    /**
     * Product picker state. selected_brand and selected_size are also read by postRequest, so once
     * set they are sent with every later request from this instance, brand fetches included.
     */
    LinkedList<ProductObject> mlist_product = null;
    View loading_product = null;
    ProductAdapter adapter_product = null;
    BrandObject selected_brand;
    String selected_size;

    /**
     * Each call starts with a new empty product list, so products are fetched on every open,
     * unlike brands. The size and brand given here are stored for postRequest.
     */
    public void show_product_dialog(Context ctx, String size, BrandObject _selected_brand, final DialogTemplateListener dialogTemplateListener) {
        mlist_product = new LinkedList<>();
        for (int i = 0; i < mlist_product.size(); i++) {
            mlist_product.get(i).is_selected = false;
        }

        // Stored before the fetch starts so the request carries them. A null size or brand is
        // simply left out of the request.
        selected_brand = _selected_brand;
        selected_size = size;

        View view = View.inflate(ctx, R.layout.dialog_product_layout, null);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ctx, R.style.CustomDialog);
        builder.setView(view);
        loading_product = view.findViewById(R.id.loading_product);
        loading_product.setVisibility(View.GONE);
        // Reassigns the error_msg field shared with the brand picker.
        error_msg = view.findViewById(R.id.error_msg);
        ListView mlistview = view.findViewById(R.id.product_listview);

        error_msg.setVisibility(View.GONE);
        error_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new asynctask_get_products(ctx).execute();
            }
        });

        adapter_product = new ProductAdapter(mlist_product, ctx);
        adapter_product.is_select_template = true;
        mlistview.setAdapter(adapter_product);

        // Here position indexes mlist_product directly, because this dialog wires no search box
        // that could narrow the adapter's list.
        mlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                for (int i = 0; i < mlist_product.size(); i++) {
                    mlist_product.get(i).is_selected = false;
                }

                mlist_product.get(position).is_selected = true;
                adapter_product.mList = mlist_product;
                adapter_product.notifyDataSetChanged();

            }
        });

        view.findViewById(R.id.select_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same last-flagged search and empty-id check as the brand picker; the dialog is
                // dismissed before the listener is called.
                ProductObject selected_item = new ProductObject();
                for (int i = 0; i < mlist_product.size(); i++) {
                    if (mlist_product.get(i).is_selected) {
                        selected_item = mlist_product.get(i);
                    }
                }
                if (selected_item.id.equals("")) {
                    MultiplatformHelper.show_toast(ctx.getString(R.string.nothing_selected), "red", ctx);
                    return;
                }
                if (product_dialog != null) {
                    product_dialog.dismiss();
                }
                if (dialogTemplateListener != null) {
                    dialogTemplateListener.get_result(selected_item, product_dialog);
                }
            }
        });
        view.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (product_dialog != null) {
                    product_dialog.dismiss();
                }
            }
        });


        // This button skips the selection check and passes a newly constructed ProductObject, so
        // the listener receives an object that was not taken from the loaded list.
        view.findViewById(R.id.other_pattern_name_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ProductObject selected_item = new ProductObject();
                if (product_dialog != null) {
                    product_dialog.dismiss();
                }
                if (dialogTemplateListener != null) {
                    dialogTemplateListener.get_result(selected_item, product_dialog);
                }
            }
        });


        // As with brands, the dialog gets no transparent background or entry animation.
        product_dialog=builder.create();
        product_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        product_dialog.show();


        // The list was created empty at the start of this call, so the fetch starts on every open.
        if (mlist_product.size() == 0) {
            new asynctask_get_products(ctx).execute();
        }

    }

    /**
     * Mirrors the brand loader for the "get_system_products" action, with the same error codes.
     * Its request carries the size and brand stored by show_product_dialog.
     */
    public class asynctask_get_products extends NewAsyncTask<Boolean, Boolean, Boolean> {
        Context ctx;
        int error = 0;
        LinkedList<ProductObject> temp_list;

        public asynctask_get_products(Context context) {
            ctx = context;
        }

        @Override
        protected Boolean doInBackground(Boolean... booleans) {

            temp_list = new LinkedList<>();
            JSONObject json_object;

            // A null result from postRequest, meaning the call threw, is reported as a connection
            // error.
            String res = postRequest("get_system_products");

            if (res == null) {
                //connection error
                error = 1;
                return false;
            }
            String json = Parser.get_json(res);

            if (json == null || json.trim().equals("")) {
                //connection error
                error = 1;
                return false;
            }

            try {
                json_object = new JSONObject(json);
            } catch (JSONException e) {
                //programm error
                error = 3;
                return false;
            }

            try {
                if (json_object.getString("result").trim().equals("true")) {
                    try {
                        JSONArray array = json_object.getJSONArray("list");

                        if (array == null || array.length() == 0) {
                            //empty list
                            error = 4;
                            return false;
                        }

                        // Parser failures are swallowed as in the brand loader; an empty result is
                        // caught by the size check in onPostExecute.
                        try {
                            Parser.get_product_array(ctx, array, temp_list);
                        } catch (Exception e) {
                        }

                    } catch (Exception e) {
                        //no list
                        error = 4;
                        return false;
                    }
                } else {
                    //unsuccessful result
                    error = 2;
                    return false;
                }
            } catch (JSONException e) {
                //programm error
                error = 3;
                return false;
            }
            error = 0;
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Empties the shared list and redraws before the fetch, hiding old errors while the
            // spinner shows.
            mlist_product.clear();
            adapter_product.notifyDataSetChanged();

            error_msg.setVisibility(View.GONE);
            loading_product.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {


            loading_product.setVisibility(View.GONE);
            // Codes 2 and 4 share the no-product text. On failure the list stays empty, and the
            // retry tap on error_msg starts a new task.
            if (error == 1) {
                //connection error
                error_msg.setVisibility(View.VISIBLE);
                error_msg.setText(ctx.getString(R.string.connection_error));
            } else if (error == 3) {
                //programm error
                error_msg.setVisibility(View.VISIBLE);
                error_msg.setText(ctx.getString(R.string.programm_error));
            } else if (error == 2) {
                //no item
                error_msg.setVisibility(View.VISIBLE);
                error_msg.setText(ctx.getString(R.string.no_product));
            } else if (error == 4) {
                // empty list
                error_msg.setVisibility(View.VISIBLE);
                error_msg.setText(ctx.getString(R.string.no_product));
            } else if (error == 0) {

                // Success can still add nothing when the parser produced no products, which shows
                // the no-product text.
                mlist_product.addAll(temp_list);

                if (mlist_product.size() == 0) {
                    // no items
                    error_msg.setVisibility(View.VISIBLE);
                    error_msg.setText(ctx.getString(R.string.no_product));
                }

                adapter_product.mList = mlist_product;
            }

            // Runs for every outcome, so either the cleared list or the fetched products are
            // drawn.
            adapter_product.notifyDataSetChanged();
        }
    }

    /**
     * Callback with the chosen product, or with a newly constructed ProductObject from the
     * other-pattern button; the dialog is already dismissed.
     */
    public interface DialogTemplateListener {
        public void get_result(ProductObject selected_product, Dialog dialog);
    }


    /**
     * Builds the request for both loaders: a JSON object with optional size and brand, where the
     * brand id is wrapped in brackets as text, so id 12 gives "brand":"[12]". The JSON text goes
     * through MultiplatformHelper.encrypt_string and is sent as the single form field param, in a
     * POST to Constant.get_webservice() followed by the action name.
     */
    public String postRequest(String action) {

        FormBody body;
        final FormBody.Builder form_builder = new FormBody.Builder();
        JSONObject object = new JSONObject();

        // Any exception from put is ignored, and the object is sent with whatever keys were added.
        try {
            if (selected_size != null)
                object.put("size", selected_size);
            if (selected_brand != null)
                object.put("brand", "[" + selected_brand.id + "]");
        } catch (Exception e) {
        }

        form_builder.add("param", MultiplatformHelper.encrypt_string(object.toString()));
        body = form_builder.build();


        Response response = null;
        try {
            // execute() blocks until the response arrives. On Android, network calls on the main
            // thread throw, and the catch below would turn that into null.
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(Constant.get_webservice() + action)
                    .post(body)
                    .build();

            response = client.newCall(request).execute();

            // The body is read whole as a string, and the HTTP status is not checked, so an error
            // body is returned like any other and left to the parser. Any exception returns null,
            // which the loaders report as a connection error.
            return response.body().string();
        } catch (Exception e) {
            return null;
        }

    }

}
