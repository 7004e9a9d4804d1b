/*
 * Draws a faint full ring and, over it, a blue arc running clockwise from twelve o'clock whose
 * sweep matches the stored percentage. setProgress clamps the value and requests a redraw, and
 * onDraw reads it.
 */
package com.taldatra.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** A round download-progress indicator: a faint ring with an arc for the percentage done. */
public class ProgressButton extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;

    public ProgressButton(Context context) {
        this(context, null);
    }

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Three density-independent pixels converted to pixels; both paints share this width, so
        // the arc lies exactly over the ring.
        float stroke = 3 * getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(0x33000000);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setColor(0xFF1E88E5);
    }

    /** Sets the percentage shown, clamped to 0..100. */
    public void setProgress(int progress) {
        // For example, 150 is stored as 100 and -5 as 0; invalidate schedules onDraw.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the oval's edge, so insetting by half its width keeps the whole
        // stroke inside the padded area.
        float inset = ringPaint.getStrokeWidth() / 2;
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawOval(bounds, ringPaint);
        // A start of -90 degrees is the top; 45 percent gives a sweep of 360 × 45 / 100 = 162
        // degrees.
        canvas.drawArc(bounds, -90, 360f * progress / 100f, false, arcPaint);
    }
}
