/*
 * Builds and shows advertisement dialogs from one AdvertiseObject: an image popup with a timed
 * pager and link icons, a small icon popup, a fullscreen image and a fullscreen video. Each show_
 * method inflates its layout, wires its buttons to the shared dialog field and the optional
 * DialogAdsListener, then creates and shows the dialog. The image, fullscreen and video variants
 * also start a CountdownView from second_show. While it runs, the dialog is not cancelable and the
 * close button is hidden; when it ends, the close button appears and ontime_end fires. The link
 * helpers open a URL with ACTION_VIEW, or route URLs on Constant.domain_base to the wholesaler,
 * retailer or product screens.
 */
package com.multiplatform.helper.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.iwgang.countdownview.CountdownView;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.gson.Gson;
import com.multiplatform.dayan.ProductActivity;
import com.multiplatform.dayan.R;
import com.multiplatform.dayan.RetailerActivity;
import com.multiplatform.dayan.WholesalerActivity;
import com.multiplatform.helper.Constant;
import com.multiplatform.model.ProductObject;
import com.multiplatform.model.RetailerObject;
import com.multiplatform.model.WholesalerObject;

import java.util.ArrayList;
import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

/**
 * Holds one ad and one dialog reference at a time. Each show_ call overwrites the dialog field, so
 * close handlers, dismiss calls and open_page_or_url act on the dialog shown last.
 */
public class DialogHelper {

    /**
     * Its string fields are used with trim or equals directly, so every field read by a show_
     * method must be non-null. An empty string means the part is absent.
     */
    public AdvertiseObject advertise;
    /**
     * Used for inflation, Glide, intents and starting activities. show_fullscreen_dialog casts it
     * to Activity, so that method needs an Activity context.
     */
    Context ctx;
    /**
     * Null until a show_ method reaches builder.create, and replaced by each later call. Button
     * handlers check it for null before dismissing.
     */
    Dialog dialog=null;
    /**
     * Callbacks to the caller. onclick is for taps on the ad itself, onclose_clicked for the
     * close, skip or negative buttons, ondismiss for the dialog going away, and ontime_end for the
     * countdown or the video finishing.
     */
    public interface DialogAdsListener{
        void onclick();
        void onclose_clicked();
        void ondismiss();
        void ontime_end();
    }
    /**
     * Optional. Every callback site checks it for null and reads it when the event happens, so
     * set_listener also takes effect when called after a show_ method.
     */
    DialogAdsListener listener;
    /**
     * Set only by show_video_dialog. It is stopped, released and set back to null when that dialog
     * is dismissed.
     */
    SimpleExoPlayer video_player;
    /**
     * Only stores both references; no view or dialog is built until a show_ method runs.
     */
    public DialogHelper(Context ctx,AdvertiseObject advertise){
        this.ctx=ctx;
        this.advertise=advertise;
    }


    public void set_listener(DialogAdsListener listener){
        this.listener=listener;
    }

    /**
     * Shows the image popup. It pages through up to two square images, shows up to four link
     * icons, and blocks closing until a countdown of second_show seconds plus 1.5 s ends. The card
     * slides in after show, and the expandable text opens shortly after.
     */
    public void show_dialog(){

        final View view;
        // The view is inflated without a parent because the AlertDialog builder attaches it when
        // the dialog is created.
        view = View.inflate(ctx, R.layout.ads_dialog_advertise_popup_image, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx,R.style.CustomDialog);
        builder.setView(view);
        // swallow clicks on the background
        view.findViewById(R.id.bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // The card stays invisible until the dialog_in animation at the end of this method starts
        // on it, so it does not flash before animating.
        view.findViewById(R.id.cardview).setVisibility(View.INVISIBLE);

        ViewPager advertise_pager = view.findViewById(R.id.advertise_pager);

        // Collects only the non-blank square images. If both are blank, one empty entry is added
        // so the pager still has a page and the interval handler wraps against a count of 1 rather
        // than 0.
        ArrayList<String> data=new ArrayList<>();
        if(!advertise.image_square_1.trim().equals("")) {
            data.add(advertise.image_square_1);
        }
        if(!advertise.image_square_2.trim().equals("")) {
            data.add(advertise.image_square_2);
        }
        if(data.size()==0){
            data.add("");
        }
        final AdvertisePagerAdapter pager_adapter = new AdvertisePagerAdapter(ctx,data);
        advertise_pager.setAdapter(pager_adapter);


        // All four link slots start hidden; each is shown below only if its own image and link are
        // both present.
        view.findViewById(R.id.link1).setVisibility(View.GONE);
        view.findViewById(R.id.link2).setVisibility(View.GONE);
        view.findViewById(R.id.link3).setVisibility(View.GONE);
        view.findViewById(R.id.link4).setVisibility(View.GONE);
        // The click goes through open_url, so these links always open externally and never use the
        // in-app routing of open_page_or_url.
        if(!advertise.custom_image_1.equals("") && !advertise.custom_link_1.equals("")){
            Glide.with(ctx).load(advertise.custom_image_1).into((ImageView)view.findViewById(R.id.link1));
            view.findViewById(R.id.link1).setVisibility(View.VISIBLE);
            view.findViewById(R.id.link1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    open_url(advertise.custom_link_1);
                }
            });
        }
        if(!advertise.custom_image_2.equals("") && !advertise.custom_link_2.equals("")){
            Glide.with(ctx).load(advertise.custom_image_2).into((ImageView)view.findViewById(R.id.link2));
            view.findViewById(R.id.link2).setVisibility(View.VISIBLE);
            view.findViewById(R.id.link2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    open_url(advertise.custom_link_2);
                }
            });
        }
        if(!advertise.custom_image_3.equals("") && !advertise.custom_link_3.equals("")){
            Glide.with(ctx).load(advertise.custom_image_3).into((ImageView)view.findViewById(R.id.link3));
            view.findViewById(R.id.link3).setVisibility(View.VISIBLE);
            view.findViewById(R.id.link3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    open_url(advertise.custom_link_3);
                }
            });
        }
        if(!advertise.custom_image_4.equals("") && !advertise.custom_link_4.equals("")){
            Glide.with(ctx).load(advertise.custom_image_4).into((ImageView)view.findViewById(R.id.link4));
            view.findViewById(R.id.link4).setVisibility(View.VISIBLE);
            view.findViewById(R.id.link4).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    open_url(advertise.custom_link_4);
                }
            });
        }

        // Dismissing also runs the OnDismissListener set later, so a close tap delivers
        // onclose_clicked here and ondismiss from that listener.
        view.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog!=null) {
                    dialog.dismiss();
                }
                if (listener!=null) {
                    listener.onclose_clicked();
                }
            }
        });
        // Same behaviour as the close button: dismiss, then onclose_clicked.
        view.findViewById(R.id.skip_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog!=null) {
                    dialog.dismiss();
                }
                if (listener!=null) {
                    listener.onclose_clicked();
                }
            }
        });
        final CountdownView countdown=view.findViewById(R.id.advertise_countdown);

        // Only reports the tap; opening anything is left to the listener.
        view.findViewById(R.id.click_ads).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener!=null){
                    listener.onclick();
                }
            }
        });
        // advance the image pager every 5 seconds, wrapping around
        countdown.setOnCountdownIntervalListener(5000, new CountdownView.OnCountdownIntervalListener() {
            @Override
            public void onInterval(CountdownView cv, long remainTime) {
                int current=advertise_pager.getCurrentItem()+1;
                if (current>=pager_adapter.getCount()){
                    current=0;
                }
                advertise_pager.setCurrentItem(current,true);
            }
        });
        // Runs once the countdown finishes. It removes the blocking overlay, reveals the close
        // button, and makes back and outside taps dismiss the dialog.
        countdown.setOnCountdownEndListener(new CountdownView.OnCountdownEndListener() {
            @Override
            public void onEnd(CountdownView cv) {
                countdown.setVisibility(View.GONE);
                view.findViewById(R.id.close_btn).setVisibility(View.VISIBLE);
                view.findViewById(R.id.disable_view).setVisibility(View.GONE);
                dialog.setCancelable(true);

                if (listener!=null) {
                    listener.ontime_end();
                }
            }
        });

        // A blank or non-numeric second_show makes Integer.valueOf throw; the empty catch leaves
        // the value at 0.
        int sec_delay_second_show=0;
        try {
            sec_delay_second_show=Integer.valueOf(advertise.second_show.trim());
        }catch (Exception ex){
        }
        // countdown length in ms, with an extra 1.5 s for the entry animation
        int second_delay=(sec_delay_second_show*1000)+1500;

        // If start throws, the method returns before builder.create, so no dialog is shown and no
        // listener fires.
        try {
            countdown.start(second_delay);
            countdown.setVisibility(View.VISIBLE);
            view.findViewById(R.id.close_btn).setVisibility(View.GONE);
        }catch (Exception ex){
            return;
        }
        ((TextView)view.findViewById(R.id.ads_title)).setText(advertise.title);
        ((TextView)view.findViewById(R.id.ads_content)).setText(advertise.content);

        // Hides the content text when it is blank, so the title alone fills the card.
        if(advertise.content.trim().equals("")){
            view.findViewById(R.id.ads_content).setVisibility(View.GONE);
        }

        ((ExpandableLayout) view.findViewById(R.id.expandable_layout)).collapse(false);

        // Assigns the shared field here, before show, so the button handlers wired above can find
        // this dialog.
        dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (listener!=null) {
                    listener.ondismiss();
                }
            }
        });
        // Blocks back and outside taps until the countdown end handler calls setCancelable(true).
        if(second_delay!=0) {
            dialog.setCancelable(false);
        }else{
            dialog.setCancelable(true);
        }
        // Has to happen before show, because a window feature cannot be requested once content is
        // installed.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A transparent window background leaves only the inflated layout's own shapes visible
        // around the card.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        Animation anim;
        // setFillAfter keeps the card at the animation's final state, and the 200 ms offset lets
        // the dialog window appear first.
        anim = AnimationUtils.loadAnimation(ctx, R.anim.dialog_in);
        anim.setFillAfter(true);
        anim.setStartOffset(200);
        view.findViewById(R.id.cardview).startAnimation(anim);

        // Posts to the current thread's looper. 550 ms after show, the collapsed text section is
        // toggled open, after the card's 200 ms delayed entry.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                ((ExpandableLayout) view.findViewById(R.id.expandable_layout)).toggle();

            }
        }, 550);

    }

    /**
     * Shows a compact popup with an icon, title and content. There is no countdown, so the
     * builder's default cancelable behaviour applies and ontime_end never fires.
     */
    public void show_popup_with_icon_dialog(){

        final View view;
        view = View.inflate(ctx, R.layout.ads_dialog_popup_with_icon, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx,R.style.Theme_AppCompat_Dialog);
        builder.setView(view);

        view.findViewById(R.id.btn_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener!=null) {
                    listener.onclick();
                }
            }
        });
        // Besides this direct ondismiss, dismiss also runs the OnDismissListener set below, which
        // calls ondismiss again when a listener is set.
        view.findViewById(R.id.btn_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog!=null) {
                    dialog.dismiss();
                }
                if (listener!=null) {
                    listener.onclose_clicked();
                }
                if (listener!=null) {
                    listener.ondismiss();
                }
            }
        });
        // A tap anywhere on the root view counts as an ad click, the same as the positive button.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null) {
                    listener.onclick();
                }
            }
        });
        // Loads the icon asynchronously; the dialog is shown before the image arrives.
        Glide.with(ctx).load(advertise.image_icon).into((ImageView)view.findViewById(R.id.icon_iv));
        ((TextView)view.findViewById(R.id.title_tv)).setText(advertise.title);
        ((TextView)view.findViewById(R.id.content_tv)).setText(advertise.content);

        dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (listener!=null) {
                    listener.ondismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * Shows a fullscreen image ad whose close button appears only after a countdown of second_show
     * seconds, with a minimum of one second.
     */
    public void show_fullscreen_dialog(){
        final View view;
        view = View.inflate(ctx, R.layout.ads_dialog_full_screen, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx,android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        builder.setView(view);


        ((TextView)view.findViewById(R.id.ads_title)).setText(advertise.title);
        ((TextView)view.findViewById(R.id.ads_content)).setText(advertise.content);

        // Hides the content text when it is blank.
        if(advertise.content.trim().equals("")){
            view.findViewById(R.id.ads_content).setVisibility(View.GONE);
        }



        view.findViewById(R.id.show_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener!=null) {
                    listener.onclick();
                }
            }
        });
        // dismiss triggers the OnDismissListener below, which sends ondismiss after this
        // onclose_clicked.
        view.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog!=null) {
                    dialog.dismiss();
                }
                if (listener!=null) {
                    listener.onclose_clicked();
                }
            }
        });
        view.findViewById(R.id.skip_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog!=null) {
                    dialog.dismiss();
                }
                if (listener!=null) {
                    listener.onclose_clicked();
                }
            }
        });
        final CountdownView countdown=view.findViewById(R.id.advertise_countdown);
        // Reveals the close button, removes the overlay and allows cancelling once time is up.
        countdown.setOnCountdownEndListener(new CountdownView.OnCountdownEndListener() {
            @Override
            public void onEnd(CountdownView cv) {
                countdown.setVisibility(View.GONE);
                view.findViewById(R.id.close_btn).setVisibility(View.VISIBLE);
                view.findViewById(R.id.disable_view).setVisibility(View.GONE);
                dialog.setCancelable(true);
                if (listener!=null) {
                    listener.ontime_end();
                }
            }
        });

        // An unparsable second_show falls back to 0 through the empty catch.
        int sec_delay_second_show=0;
        try {
            sec_delay_second_show=Integer.valueOf(advertise.second_show.trim());
        }catch (Exception ex){
        }
        // countdown length in ms, at least one second
        int second_delay=(sec_delay_second_show*1000);
        // Example: "3" gives 3000 ms; a blank value or "0" gives 0, which is raised to 1000 ms.
        if(second_delay==0) {
            second_delay = 1 * 1000;
        }

        // A failing start returns before the dialog is created, so nothing is shown.
        try {
            countdown.start(second_delay);
            countdown.setVisibility(View.VISIBLE);
            view.findViewById(R.id.close_btn).setVisibility(View.GONE);
        }catch (Exception ex){
            return;
        }
        // Glide.with throws for a destroyed Activity, so the image load is skipped in that case;
        // the dialog is still built.
        if (!((Activity)ctx).isDestroyed()) {
            Glide.with(ctx).load(advertise.image_fullscreen).into((ImageView) view.findViewById(R.id.image_iv));
        }
        dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (listener!=null) {
                    listener.ondismiss();
                }
            }
        });
        // The dialog stays non-cancelable until the countdown end handler enables cancelling.
        if(second_delay!=0) {
            dialog.setCancelable(false);
        }else{
            dialog.setCancelable(true);
        }
        dialog.show();

    }

    /**
     * Shows a fullscreen video ad. A countdown of at least one second gates the close button while
     * an ExoPlayer plays advertise.video. The player is created for this dialog and torn down in
     * its dismiss listener.
     */
    public void show_video_dialog(){


        final View view;
        view = View.inflate(ctx, R.layout.ads_dialog_video, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx,android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        builder.setView(view);



        ((TextView)view.findViewById(R.id.ads_title)).setText(advertise.title);
        ((TextView)view.findViewById(R.id.ads_content)).setText(advertise.content);

        if(advertise.content.trim().equals("")){
            view.findViewById(R.id.ads_content).setVisibility(View.GONE);
        }



        view.findViewById(R.id.show_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener!=null) {
                    listener.onclick();
                }
            }
        });
        view.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog!=null) {
                    dialog.dismiss();
                }
                if (listener!=null) {
                    listener.onclose_clicked();
                }
            }
        });
        view.findViewById(R.id.skip_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog!=null) {
                    dialog.dismiss();
                }
                if (listener!=null) {
                    listener.onclose_clicked();
                }
            }
        });
        // The countdown is independent of playback: it can end while the video is still playing,
        // and each end fires ontime_end.
        final CountdownView countdown=view.findViewById(R.id.advertise_countdown);
        countdown.setOnCountdownEndListener(new CountdownView.OnCountdownEndListener() {
            @Override
            public void onEnd(CountdownView cv) {
                countdown.setVisibility(View.GONE);
                view.findViewById(R.id.close_btn).setVisibility(View.VISIBLE);
                view.findViewById(R.id.disable_view).setVisibility(View.GONE);
                dialog.setCancelable(true);
                if (listener!=null) {
                    listener.ontime_end();
                }
            }
        });

        // An unparsable second_show falls back to 0 through the empty catch.
        int sec_delay_second_show=0;
        try {
            sec_delay_second_show=Integer.valueOf(advertise.second_show.trim());
        }catch (Exception ex){
        }
        // countdown length in ms, at least one second
        int second_delay=(sec_delay_second_show*1000);
        // Example: "10" gives 10000 ms; a blank value gives 0, which is raised to 1000 ms.
        if(second_delay==0) {
            second_delay = 1 * 1000;
        }

        // A failing start returns before any player exists, so nothing needs releasing.
        try {
            countdown.start(second_delay);
            countdown.setVisibility(View.VISIBLE);
            view.findViewById(R.id.close_btn).setVisibility(View.GONE);
        }catch (Exception ex){
            return;
        }



        PlayerView playerView = view.findViewById(R.id.video_view);
        // A new player is built on every call. The dismiss listener stops and releases it and drops
        // the reference.
        video_player = new SimpleExoPlayer.Builder(ctx).build();
        playerView.setPlayer(video_player);

        // Sets the player view's fast-forward step to 10 seconds.
        playerView.setFastForwardIncrementMs(10000);

        // Any string is accepted here; a bad URI surfaces as a player error, not an exception in
        // this method.
        Uri videoUrl = Uri.parse(advertise.video);

        // The package name is passed as the user agent for HTTP requests made by this factory.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(ctx, ctx.getPackageName());
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(videoUrl);



        // Fires ontime_end when playback reaches STATE_ENDED. The video_player null check skips it
        // once the dismiss listener has released the player.
        video_player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if(playbackState==Player.STATE_ENDED){
                    if(video_player!=null) {
                        if (listener!=null) {
                            listener.ontime_end();
                        }
                    }
                }
            }
        });

        // playWhenReady is set first so playback starts automatically. Then prepare resets the
        // position and state before loading the source.
        video_player.setPlayWhenReady(true);
        video_player.prepare(mediaSource, true, true);

        dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Reports ondismiss first, then frees the player, so the listener may still observe a live
        // player during its callback.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (listener!=null) {
                    listener.ondismiss();
                }
                if(video_player!=null) {
                    // stop(true) also clears the playlist; release frees its codecs and threads.
                    // Setting the field to null makes the state listener skip ontime_end afterwards.
                    video_player.stop(true);
                    video_player.release();
                    video_player = null;
                }

            }
        });
        // Close is blocked until the countdown end handler enables cancelling.
        if(second_delay!=0) {
            dialog.setCancelable(false);
        }else{
            dialog.setCancelable(true);
        }
        dialog.show();
    }

    /**
     * Supplies one page per image URL. It is a non-static inner class because pages use the outer
     * ctx and listener. Pages are created on demand and removed in destroyItem, and the page view
     * itself serves as the key object.
     */
    public class AdvertisePagerAdapter extends PagerAdapter {

        /**
         * Holds the caller's list, not a copy. Changing it requires notifyDataSetChanged, or
         * getCount and the pages fall out of step.
         */
        private List<String> mListData;
        public AdvertisePagerAdapter(Context context, List<String> listData) {
            //STORE DATA IN CONSTRUCTOR
            this.mListData = listData;
        }

        /**
         * Remove a page from the pager
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view returned by instantiateItem for this page, which the pager passes
            // back as object.
            container.removeView((View) object);
        }

        /**
         * Number of images in the pager
         */
        @Override
        public int getCount() {
            // Also bounds the wrap-around in show_dialog's interval handler.
            return mListData.size();
        }

        /**
         * Inflate a page showing the image at the given position
         */
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            // Inflated with attachToRoot false and added explicitly below, because the pager
            // expects instantiateItem to add the page to the container itself.
            ViewGroup layout = (ViewGroup) LayoutInflater.from(ctx)
                    .inflate(R.layout.ads_row_advertise, container, false);
            ImageView image_view=layout.findViewById(R.id.img);

            String url=mListData.get(position);

            Glide.with(ctx).load(url).into(image_view);

            // Tapping an image counts as an ad click, the same as the click_ads view.
            image_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener!=null) {
                        listener.onclick();
                    }
                }
            });

            container.addView(layout);

            // Returns the layout as the key; isViewFromObject compares against it by identity.
            return layout;
        }

        /**
         * Whether the given view is the page object
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Any exception, such as ActivityNotFoundException when nothing handles the URI, is swallowed,
     * so a bad link simply does nothing.
     */
    public void open_url(String url){
        try {
            Intent i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));
            ctx.startActivity(i);
        }catch (Exception ex){

        }
    }
    /**
     * Routes a link either to an in-app screen or to open_url, then dismisses the current dialog
     * whatever happened.
     */
    public void open_page_or_url(String url){
        try {
            String type="";
            // Routes in-app only when the string contains both a scheme marker and
            // Constant.domain_base anywhere in it; everything else goes straight to open_url.
            if((url.contains("http://") && url.contains(Constant.domain_base)) ||(url.contains("https://") && url.contains(Constant.domain_base))){
                url.replace("http://","");
                url.replace("https://","");
                url.replace(Constant.domain_base,"");

                // Example: a link whose path segments are ..., product, 42 yields id "42" and type
                // "product" in the loop below.
                String[] link_array=url.split("/");

                String id="";
                // Later keyword matches overwrite earlier ones, so the last matching segment wins.
                // If a keyword is the final segment, i + 1 is out of range, and the outer catch
                // sends the URL to open_url.
                for(int i=0;i<link_array.length;i++){
                    if(link_array[i].trim().toLowerCase().equals("wholesaler")){
                        id = link_array[i + 1].trim().toLowerCase();
                        type="wholesaler";
                    }
                    else if(link_array[i].trim().toLowerCase().equals("retailer")){
                        id = link_array[i + 1].trim().toLowerCase();
                        type="retailer";
                    }
                    else if(link_array[i].trim().toLowerCase().equals("product")){
                        id = link_array[i + 1].trim().toLowerCase();
                        type="product";
                    }

                }
                // Each screen receives a fresh model object with only id set, serialized by Gson
                // into the "data" extra.
                if(type.equals("wholesaler")){
                    WholesalerObject object=new WholesalerObject();
                    object.id=id;
                    ctx.startActivity(new Intent(ctx,WholesalerActivity.class).putExtra("data",new Gson().toJson(object)));
                }else if(type.equals("retailer")){
                    RetailerObject object=new RetailerObject();
                    object.id=id;
                    ctx.startActivity(new Intent(ctx,RetailerActivity.class).putExtra("data",new Gson().toJson(object)));
                }else if(type.equals("product")){
                    ProductObject object=new ProductObject();
                    object.id=id;
                    ctx.startActivity(new Intent(ctx,ProductActivity.class).putExtra("data",new Gson().toJson(object)));
                }else{
                    // A domain URL without a wholesaler, retailer or product segment opens
                    // externally.
                    open_url(url);
                }

            }else{
                open_url(url);
            }


        }catch (Exception ex){
            // Any failure in parsing or starting an activity falls back to opening the link
            // externally.
            open_url(url);
        }
        // Runs after every path, including the fallbacks. With a null dialog the call throws
        // inside this try and is ignored.
        try {
            dialog.dismiss();
        }catch (Exception ex){

        }
    }
}
