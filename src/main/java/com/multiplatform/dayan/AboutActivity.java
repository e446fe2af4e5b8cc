/*
 * Shows an about screen with text and an optional video, both fetched from the web service.
 * onCreate wires the views and starts asynctask_get_data, and a swipe on the refresh layout starts
 * it again. The task's background step calls postRequest("get_about") and parses the reply. It
 * stores the text and video link in the activity fields, which its UI-thread step then shows in
 * the TextView and an ExoPlayer. Failures appear in the inline error_msg view. The single player
 * field is rebuilt on each successful load, paused in onPause and released in onDestroy.
 */
package com.multiplatform.dayan;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.multiplatform.helper.Constant;
import com.multiplatform.helper.MultiplatformHelper;
import com.multiplatform.helper.NewAsyncTask;
import com.multiplatform.helper.Parser;
import com.multiplatform.model.UserObject;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends BaseActivity {

    Context ctx;
    SharedPreferences sp;
    SharedPreferences.Editor spe;

    /**
     * Base address of the service; postRequest appends the method name to it, so "get_about" is
     * requested at webservice + "get_about".
     */
    String webservice = "";
    String content_str = "";
    TextView error_msg;
    SwipeRefreshLayout refresh_layout;
    boolean refreshing = false;
    /**
     * Replaced in onCreate by the stored current user; its id is the only value sent with each
     * request.
     */
    UserObject current_user = new UserObject();

    PlayerView video_view;
    String video_link = "";
    /**
     * Stays null until the first successful load, so every lifecycle method that touches it must
     * cope with null.
     */
    SimpleExoPlayer video_player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        ctx = this;
        sp = getSharedPreferences("init", MODE_PRIVATE);
        spe = sp.edit();
        webservice = Constant.get_webservice();
        refresh_layout = findViewById(R.id.refresh_layout);
        error_msg = findViewById(R.id.error_msg);
        video_view = findViewById(R.id.video_view);


        refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                new asynctask_get_data().execute();
            }

        });

        // The user is loaded before the first task starts, because postRequest reads
        // current_user.id on the background thread.
        current_user = UserObject.get_current_user(ctx);
        new asynctask_get_data().execute();


    }

    /**
     * Result codes in error: 0 means success, 1 means no reply or an empty parse result, 2 means
     * the reply's "result" was not "true", and 3 means the JSON could not be read.
     */
    public class asynctask_get_data extends NewAsyncTask<Boolean, Boolean, Boolean> {
        int error = 0;

        @Override
        protected Boolean doInBackground(Boolean... params) {

            // Blocking network call; it is safe here only because doInBackground runs off the UI
            // thread.
            String data = postRequest("get_about");
            boolean result = false;
            if (data == null) {
                error = 1;
            } else {
                data = Parser.get_json(data);
                if (data != null && !data.trim().equals("")) {
                    try {
                        JSONObject json_obj = new JSONObject(data);
                        // Any "result" value other than the text "true", after trimming, counts as
                        // a server-side failure (code 2).
                        if (json_obj.getString("result").trim().equals("true")) {

                            // The text goes into a plain TextView, so "&nbsp;" entities are turned
                            // into ordinary spaces.
                            content_str = json_obj.getString("text").replace("&nbsp;", " ");
                            video_link = json_obj.getString("video_link");
                            result = true;
                        } else {
                            this.error = 2;
                        }
                    } catch (JSONException e) {
                        this.error = 3;// JSON Error
                    }
                } else {
                    error = 1;
                }
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {

                error_msg.setText("");
                error_msg.setVisibility(View.GONE);
                refreshing = true;
                TextView content_tv = findViewById(R.id.content_tv);
                content_tv.setText("");
                // Posted rather than set directly, so the spinner starts after the layout has been
                // attached and measured.
                refresh_layout.post(new Runnable() {@Override public void run() {refresh_layout.setRefreshing(true);}});
            } catch (Exception e) {

            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // After onDestroy nothing is shown, and a player built now would never be released.
            if (isDestroyed()) return;
            refresh_layout.setRefreshing(false);
            // The direct call stops the spinner now. The posted call queues behind any
            // setRefreshing(true) still pending from onPreExecute, so that earlier post cannot
            // turn the spinner back on.
            refresh_layout.post(new Runnable() {@Override public void run() {refresh_layout.setRefreshing(false);}});
            refreshing =false;
            // Codes 2 and 3 show the same message; only a connection failure gets its own text.
            if (error==1/*connection error*/)
                show_toast(ctx.getString(R.string.connection_error),"red");
            else if (error==3/*JSON error*/)
                show_toast(ctx.getString(R.string.programm_error),"red");
            else if (error==2)
                show_toast(ctx.getString(R.string.programm_error),"red");
            else if (error==0/*no error*/) {
                TextView content_tv = findViewById(R.id.content_tv);
                content_tv.setText(content_str);

                DefaultTrackSelector trackSelector = new DefaultTrackSelector(ctx);
                DefaultLoadControl loadControl = new DefaultLoadControl();
                DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(ctx);

                // The old player is released before a new one is built, so repeated refreshes
                // never leave two players holding decoders.
                if (video_player!=null){
                    video_player.stop();
                    video_player.release();
                }

                SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(ctx);
                builder.setTrackSelector(trackSelector);
                builder.setLoadControl(loadControl);
                video_player= builder.build();
                video_view.setPlayer(video_player);
                // Each fast-forward press skips 10 000 ms, that is 10 seconds.
                video_view.setFastForwardIncrementMs(10000);

                Uri url = Uri.parse(video_link);
                DefaultDataSourceFactory mediaDataSourceFactory = new DefaultDataSourceFactory(ctx,ctx.getPackageName());
                ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(mediaDataSourceFactory).createMediaSource(url);
                Player.EventListener eventListener = new Player.EventListener() {
                    @Override
                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    }
                };
                video_player.addListener(eventListener);
                video_player.setPlayWhenReady(true);
                // Both flags reset position and state, so a refresh starts the video from the
                // beginning instead of resuming the previous source.
                video_player.prepare(mediaSource, true, true);


                // A JSON null read through getString comes back as the text "null", so that text
                // and an empty string both hide the player view.
                if (video_link.equals("null") || video_link.equals(""))
                    video_view.setVisibility(View.GONE);
                else
                    video_view.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Sends a form with one field, "param", holding the encoded JSON {"user_id": ...}. It returns
     * the response body as text, or null if building or executing the call throws. No HTTP status
     * is checked, so an error page body is returned like any other.
     */
    public String postRequest(String method) {

        FormBody.Builder builder = new FormBody.Builder();
        JSONObject json_obj = new JSONObject();

        try {
            // If the put fails, the request still goes out with an empty JSON object.
            json_obj.put("user_id",current_user.id);
        } catch (Exception e) {

        }
        builder.add("param", MultiplatformHelper.encrypt_string(json_obj.toString()));
        FormBody formbody = builder.build();

        String servletUrl = webservice + method;
        OkHttpClient okhttp = new OkHttpClient();
        String result = null;
        try {
            Request request = new Request.Builder().url(servletUrl).post(formbody).build();
            Response response = okhttp.newCall(request).execute();
            result = response.body().string();
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Before any successful load the player is null; the exception this throws is
            // swallowed, so pausing then does nothing.
            if (video_player.isPlaying()){
                // Only playWhenReady is cleared, so the loaded media and position are kept for
                // when the user resumes.
                video_player.setPlayWhenReady(false);
            }
        }catch (Exception e){}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            video_player.stop();
            video_player.release();
        }catch (Exception e){}
    }

    /**
     * Shows the message in the inline error view rather than a toast; the color argument has no
     * effect here.
     */
    public void show_toast(String text, String color){
        error_msg.setVisibility(View.VISIBLE);
        error_msg.setText(text);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
