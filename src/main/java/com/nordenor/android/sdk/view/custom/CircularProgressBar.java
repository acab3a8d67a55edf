/*
 * Draws a progress ring. The setters change a paint or the clamped progress, then invalidate.
 * onDraw recomputes the ring's bounds from the stroke widths on every draw.
 */
package com.nordenor.android.sdk.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * A ring that fills clockwise from the top with the progress, 0 to 100, over a background ring.
 */
public class CircularProgressBar extends View {
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    /**
     * Always between 0 and 100 once set; it starts at 0, which draws an empty arc.
     */
    private float progress;

    public CircularProgressBar(Context context) {
        super(context);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        foregroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setColor(Color.GRAY);
    }

    public void setColor(int color) {
        foregroundPaint.setColor(color);
        invalidate();
    }

    public void setProgressBarWidth(float width) {
        foregroundPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setBackgroundProgressBarWidth(float width) {
        backgroundPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setProgress(float progress) {
        // Clamps out-of-range input: 150 draws a full ring and -5 an empty one.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on the oval's edge, so the ring is inset by half the wider stroke.
        // With widths 8 and 12, it sits 6 px in, and neither stroke is clipped at the view's
        // bounds.
        float inset = Math.max(backgroundPaint.getStrokeWidth(), foregroundPaint.getStrokeWidth()) / 2;
        ring.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(ring, backgroundPaint);
        // -90 degrees is the top and the sweep runs clockwise: progress 25 sweeps 90 degrees, to
        // the right side. useCenter false draws the arc alone, not a wedge.
        canvas.drawArc(ring, -90, 360 * progress / 100, false, foregroundPaint);
    }
}
