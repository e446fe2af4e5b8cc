// Stand-in for the StoriesProgressView library (not served by the registries here): timed story segments in a row.
package jp.shts.android.storiesprogressview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;

/**
 * Fills one horizontal bar per story over storyDuration, checked every 50 ms. This stub never
 * calls onPrev and has no skip, reverse, pause or resume, which the library offers.
 */
public class StoriesProgressView extends LinearLayout {
    private static final int MAX = 1000;
    private static final long TICK = 50;

    public interface StoriesListener {
        void onNext();

        void onPrev();

        void onComplete();
    }

    private final ArrayList<ProgressBar> segments = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long storyDuration = 2000;
    private StoriesListener storiesListener;
    private int current = 0;
    private long segmentStart = 0;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long elapsed = SystemClock.uptimeMillis() - segmentStart;
            if (elapsed < storyDuration) {
                segments.get(current).setProgress((int) (elapsed * MAX / storyDuration));
                handler.postDelayed(this, TICK);
                return;
            }
            segments.get(current).setProgress(MAX);
            current++;
            if (current < segments.size()) {
                segmentStart = SystemClock.uptimeMillis();
                handler.postDelayed(this, TICK);
                if (storiesListener != null) storiesListener.onNext();
            } else if (storiesListener != null) {
                storiesListener.onComplete();
            }
        }
    };

    public StoriesProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setStoriesCount(int storiesCount) {
        removeAllViews();
        segments.clear();
        int gap = (int) (2 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < storiesCount; i++) {
            ProgressBar segment = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            segment.setMax(MAX);
            LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
            params.setMargins(gap, 0, gap, 0);
            addView(segment, params);
            segments.add(segment);
        }
    }

    public void setStoryDuration(long duration) {
        storyDuration = duration;
    }

    public void setStoriesListener(StoriesListener storiesListener) {
        this.storiesListener = storiesListener;
    }

    public void startStories() {
        handler.removeCallbacks(tick);
        if (segments.isEmpty()) return;
        current = 0;
        for (ProgressBar segment : segments) segment.setProgress(0);
        segmentStart = SystemClock.uptimeMillis();
        handler.post(tick);
    }

    public void destroy() {
        handler.removeCallbacks(tick);
    }
}
