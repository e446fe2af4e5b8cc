// Stand-in for the InsLoadingView library (not served by the registries here): a round image with a story status ring.
package com.qintong.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.SystemClock;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class InsLoadingView extends AppCompatImageView {
    public enum Status {
        UNCLICKED, LOADING, CLICKED
    }

    private Status status = Status.UNCLICKED;
    private long rotateDuration = 10000;
    private int startColor = Color.parseColor("#FFD700");
    private int endColor = Color.parseColor("#C2185B");
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private final RectF ring = new RectF();
    private final float ringWidth;

    /**
     * This stub reads none of the library's XML attributes (colours, durations, status) from
     * attrs, unlike the library, which takes them from the layout; here they keep the field
     * defaults until a setter is called.
     */
    public InsLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringWidth = 3 * context.getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        ringPaint.setStrokeWidth(ringWidth);
    }

    public void setStatus(Status status) {
        this.status = status;
        invalidate();
    }

    public void setRotateDuration(long rotateDuration) {
        this.rotateDuration = rotateDuration;
    }

    public void setStartColor(int startColor) {
        this.startColor = startColor;
        invalidate();
    }

    public void setEndColor(int endColor) {
        this.endColor = endColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - ringWidth / 2;

        // the image sits inside the ring, cut round
        clip.reset();
        clip.addCircle(cx, cy, Math.max(radius - ringWidth * 1.5f, 0), Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();

        ring.set(cx - radius, cy - radius, cx + radius, cy + radius);
        if (status == Status.CLICKED) {
            ringPaint.setShader(null);
            ringPaint.setColor(Color.LTGRAY);
            canvas.drawOval(ring, ringPaint);
        } else if (status == Status.UNCLICKED) {
            ringPaint.setShader(new SweepGradient(cx, cy, new int[]{startColor, endColor, startColor}, null));
            canvas.drawOval(ring, ringPaint);
        } else {
            float angle = (SystemClock.uptimeMillis() % Math.max(rotateDuration, 1)) * 360f / Math.max(rotateDuration, 1);
            ringPaint.setShader(new SweepGradient(cx, cy, new int[]{startColor, endColor, startColor}, null));
            canvas.save();
            canvas.rotate(angle, cx, cy);
            canvas.drawArc(ring, 0, 270, false, ringPaint);
            canvas.restore();
            postInvalidateOnAnimation();
        }
    }
}
