/*
 * Binds to search_et and search_cancel_btn in the given activity's layout. The cancel button shows
 * only while the box holds text. Enter or the keyboard's search action reports the trimmed text,
 * and the cancel button empties the box and then reports a cancel. Events before setSearchListener
 * is called are not reported.
 */
package com.multiplatform.helper;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.multiplatform.dayan.R;

// the search box of a list screen (layout search_box): reports the searched text and the cancel
public class SearchHandler {
    Context ctx;
    EditText search_et;
    View search_cancel_btn;
    SearchListener listener;

    public interface SearchListener {
        void onSearch(String text);

        void onCancel();
    }

    public SearchHandler(Context ctx) {
        this.ctx = ctx;
        // ctx must be an Activity whose layout, already set, holds both ids, or the cast or a
        // later call fails.
        search_et = ((Activity) ctx).findViewById(R.id.search_et);
        search_cancel_btn = ((Activity) ctx).findViewById(R.id.search_cancel_btn);
        // The initial state is set here, because the watcher fires only on later changes.
        search_cancel_btn.setVisibility(search_et.getText().length() > 0 ? View.VISIBLE : View.GONE);

        search_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search_cancel_btn.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });
        search_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter arrives as a key event rather than the search action; only
                // ACTION_DOWN counts, so one press is not reported twice.
                boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN;
                // Returning false lets other editor actions keep their default handling.
                if (actionId != EditorInfo.IME_ACTION_SEARCH && !enter) {
                    return false;
                }
                if (listener != null) {
                    // Text of spaces only is reported as an empty string.
                    listener.onSearch(search_et.getText().toString().trim());
                }
                return true;
            }
        });
        search_cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires afterTextChanged, which hides the cancel button.
                search_et.setText("");
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    //====================================================================================================================================
    public void setSearchListener(SearchListener listener) {
        // Replaces any earlier listener; null stops the reports.
        this.listener = listener;
    }
    //====================================================================================================================================
}
