/*
 * Displays one story from a JSON list that is passed in with its index, and moves through the list
 * by replacing itself. The next and back buttons, and the end of the ten-second progress bar, each
 * build a StoryFragment for the neighbouring index in R.id.layout_main and hand it the same JSON;
 * stepping past the last story closes the StoryActivity host. Viewing a story records its id in
 * shared preferences, and the story's author can delete it through a dialog that posts to the web
 * service in the background.
 */
package com.multiplatform.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.multiplatform.dayan.R;
import com.multiplatform.dayan.RetailerActivity;
import com.multiplatform.dayan.StoryActivity;
import com.multiplatform.dayan.WholesalerActivity;
import com.multiplatform.enums.UserLevel;
import com.multiplatform.helper.Constant;
import com.multiplatform.helper.MultiplatformHelper;
import com.multiplatform.helper.NewAsyncTask;
import com.multiplatform.helper.Parser;
import com.multiplatform.model.RetailerObject;
import com.multiplatform.model.StoryObject;
import com.multiplatform.model.UserObject;
import com.multiplatform.model.WholesalerObject;

import java.lang.reflect.Type;
import java.util.LinkedList;

import jp.shts.android.storiesprogressview.StoriesProgressView;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds the full list but renders only mlist.get(index). Navigation never changes
 * the list; it creates a fresh fragment instead.
 */
public class StoryFragment extends Fragment {
    StoriesProgressView storiesProgressView;
    LinkedList<StoryObject> mlist = new LinkedList<>();
    /**
     * The raw JSON is kept so it can be handed unchanged to the next instance, which parses it
     * again.
     */
    String mlist_json = "";
    int index = 0;
    boolean next_action = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.row_show_story, container, false);
        try {
            // The anonymous TypeToken subclass keeps the generic LinkedList<StoryObject> type,
            // which a plain class literal would lose to erasure, so Gson builds StoryObject
            // elements.
            Type type = new TypeToken<LinkedList<StoryObject>>() {
            }.getType();
            mlist_json = getArguments().getString("data");
            mlist = new Gson().fromJson(mlist_json, type);
            // The index is not range-checked. An out-of-range value makes mlist.get throw below,
            // the catch swallows the exception, and the unpopulated layout is still returned.
            index = getArguments().getInt("index");

            v.findViewById(R.id.next_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    next_story();
                }
            });

            v.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    back_story();
                }
            });

            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("init", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            String viewed_stories = sharedPreferences.getString("viewed_stories", "");
            // Any earlier "*id*" token is removed before the id is appended, so each id appears
            // once and the latest viewed comes last. For example, "*5**9*" becomes "*9**5*" after
            // viewing id 5.
            viewed_stories = viewed_stories.replace("*" + mlist.get(index).id + "*", "") + "*" + mlist.get(index).id + "*";
            editor.putString("viewed_stories", viewed_stories)
                    .apply();
            editor.putBoolean("reload_story_view", true).commit();
            Glide.with(getActivity()).load(mlist.get(index).image_1).into((ImageView) v.findViewById(R.id.story_image));
            ((TextView) v.findViewById(R.id.title_image)).setText(mlist.get(index).title);
            ((TextView) v.findViewById(R.id.name_tv)).setText(mlist.get(index).user.full_name);
            ((TextView) v.findViewById(R.id.name_tv)).setText(getString(R.string.show_store));
            v.findViewById(R.id.show_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The level string is compared to "1". Any other value, including an unknown
                    // level, opens the wholesaler screen. Only the store id is filled in the
                    // object sent as the "data" extra.
                    if (mlist.get(index).user.level.equals(UserLevel.retailer.getValueStr())) {
                        RetailerObject obj = new RetailerObject();
                        obj.id = mlist.get(index).user.store_id;
                        startActivity(new Intent(getActivity(), RetailerActivity.class).putExtra("data", new Gson().toJson(obj)));
                    } else {
                        WholesalerObject obj = new WholesalerObject();
                        obj.id = mlist.get(index).user.store_id;
                        startActivity(new Intent(getActivity(), WholesalerActivity.class).putExtra("data", new Gson().toJson(obj)));
                    }

                }
            });

            v.findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    show_delete_dialog(mlist.get(index));
                }
            });

            storiesProgressView = v.findViewById(R.id.story_progress);
            // The bar has a single segment because this fragment shows one story. Progress across
            // the list comes from replacing fragments, and onComplete after 10000 ms advances just
            // as the next button does.
            storiesProgressView.setStoriesCount(1); // <- set stories
            storiesProgressView.setStoryDuration(10000L); // <- set a story duration
            storiesProgressView.setStoriesListener(new StoriesProgressView.StoriesListener() {
                @Override
                public void onNext() {

                }

                @Override
                public void onPrev() {

                }

                @Override
                public void onComplete() {
                    next_story();
                    // next_story runs first, so the replacement is already requested, or the
                    // activity is closing, when this bar is torn down.
                    storiesProgressView.destroy();
                }
            });
            storiesProgressView.startStories();

            // Only the story's author sees the delete button. The check compares against the id of
            // the user returned by UserObject.get_current_user.
            if (mlist.get(index).user_id.equals(UserObject.get_current_user(getActivity()).id)) {
                v.findViewById(R.id.delete_btn).setVisibility(View.VISIBLE);
            } else {
                v.findViewById(R.id.delete_btn).setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }

        return v;
    }

    /**
     * At the first story the call does nothing and does not wrap around. Otherwise the index is
     * decremented and a new fragment for that position replaces this one.
     */
    public void back_story() {
        if (index - 1 < 0) {
            return;
        }
        index--;
        next_action = false;
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        transaction.replace(R.id.layout_main, newInstance(index, mlist_json));
        transaction.commit();
    }

    public void next_story() {
        // Past the last story the host is cast to StoryActivity and closed, so this fragment must
        // be hosted by that activity.
        if (index + 1 >= mlist.size()) {
            ((StoryActivity) getActivity()).close_activity();
            return;
        }
        index++;

        next_action = true;
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        transaction.replace(R.id.layout_main, newInstance(index, mlist_json));
        transaction.commit();
    }

    /**
     * The index and JSON travel in the arguments Bundle, which onCreateView reads back. For
     * example, newInstance(2, json) shows the third story.
     */
    public static StoryFragment newInstance(int index, String mlist_json) {
        StoryFragment f = new StoryFragment();
        f.setArguments(new Bundle());
        f.getArguments().putInt("index", index);
        f.getArguments().putString("data", mlist_json);
        return f;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // storiesProgressView is still null if onCreateView failed before assigning it, and
        // onComplete may already have destroyed it. The try block absorbs either case.
        try {
            storiesProgressView.destroy();
        } catch (Exception eer) {

        }
    }


    /**
     * The positive button starts the background delete for the story's id, and the negative button
     * only dismisses the dialog.
     */
    public void show_delete_dialog(final StoryObject data) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        new asynctask_delete(data.id).execute();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.delete_story)).setPositiveButton(getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener);
        Dialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
        // The buttons are recoloured after show() because an AlertDialog's buttons only exist once
        // it has been shown. Any failure here is ignored.
        try {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.btn_simple_dialog));
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.btn_simple_dialog));
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(getActivity(), R.color.btn_simple_dialog));
        } catch (Exception err) {

        }
    }

    /**
     * Wraps story_id in a JSON object, encrypts its text and posts it as the single form field
     * "param" to the web service base plus url. The call blocks, so it runs from doInBackground.
     * Any failure, including a missing body, returns null.
     */
    public String postRequest(String url, String story_id) {
        FormBody.Builder mBuilder = new FormBody.Builder();
        JSONObject obj = new JSONObject();
        try {
            obj.put("story_id", story_id);
        } catch (Exception err) {

        }
        mBuilder.add("param", MultiplatformHelper.encrypt_string(obj.toString()));
        FormBody postBody = mBuilder.build();
        try {
            return new OkHttpClient()
                    .newCall(new Request.Builder().url(Constant.get_webservice() + url).post(postBody).build()).execute()
                    .body().string();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The message is anchored to the progress bar view, and any exception from showing it is
     * ignored.
     */
    public void show_msg(String msg, String color) {
        try {
            MultiplatformHelper.show_msg(msg,
                    color, getActivity(), storiesProgressView);
        } catch (Exception er) {

        }
    }

    /**
     * Deletes a story on the server and reports the outcome in error: 0 means success, 1 no
     * response or empty JSON, 2 a result other than "true", and 3 unparsable JSON or no result
     * field.
     */
    public class asynctask_delete extends NewAsyncTask<Boolean, Boolean, Boolean> {
        int error = 0;
        String story_id = "0";

        public asynctask_delete(String story_id) {
            this.story_id = story_id;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            String res = postRequest("delete_story", story_id);
            if (res == null) {
                error = 1;
                return false;
            }
            // The output of Parser.get_json counts as no response when it is null or blank.
            String json = Parser.get_json(res);
            if (json == null || json.trim().equals("")) {
                error = 1;
                return false;
            }
            try {
                JSONObject jsonObj = new JSONObject(json);
                // getString throws JSONException when "result" is absent, which also leads to
                // error 3. The value is trimmed, so " true " still counts as success.
                if (jsonObj.getString("result").trim().equals("true")) {
                    error = 0;
                    return true;
                } else {
                    error = 2;
                    return false;
                }

            } catch (JSONException e) {
                error = 3;
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The story may have moved on meanwhile, and a replaced fragment has no context for
            // getString.
            if (!isAdded())
                return;
            // Codes 2 and 3 show the same program-error text, and only code 0 uses green.
            if (error == 1) {
                show_msg(getString(R.string.connection_error), "red");
            } else if (error == 3) {
                show_msg(getString(R.string.programm_error), "red");
            } else if (error == 2) {
                show_msg(getString(R.string.programm_error), "red");
            } else if (error == 0) {
                show_msg(getString(R.string.your_story_deleted), "green");
            }
        }
    }
}
