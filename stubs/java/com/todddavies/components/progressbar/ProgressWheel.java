/*
 * Stand-in for the outside ProgressWheel widget, which cannot be had here: written from the
 * members Moments calls. It draws a grey rim and a coloured bar arc of getProgress() degrees,
 * and spin() turns a short bar around the rim until stopSpinning().
 */
package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressWheel extends View {
    private static final int SPIN_BAR_LENGTH = 60;
    private static final int SPIN_STEP = 10;
    private static final int SPIN_DELAY_MS = 16;

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private volatile int progress = 0;
    private boolean spinning = false;

    private final Runnable spinner = new Runnable() {
        public void run() {
            if (spinning) {
                progress = (progress + SPIN_STEP) % 360;
                invalidate();
                postDelayed(this, SPIN_DELAY_MS);
            }
        }
    };

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setColor(Color.LTGRAY);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setColor(Color.BLUE);
    }

    /** Sets the bar to the given number of degrees, 0 to 360; safe from any thread. */
    public void setProgress(int degrees) {
        progress = degrees;
        postInvalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setBarColor(int color) {
        barPaint.setColor(color);
        postInvalidate();
    }

    public void spin() {
        if (!spinning) {
            spinning = true;
            post(spinner);
        }
    }

    public void stopSpinning() {
        spinning = false;
        removeCallbacks(spinner);
        progress = 0;
        postInvalidate();
    }

    public boolean isSpinning() {
        return spinning;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = Math.max(2, Math.min(getWidth(), getHeight()) / 12f);
        rimPaint.setStrokeWidth(stroke);
        barPaint.setStrokeWidth(stroke);
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        if (spinning) {
            canvas.drawArc(bounds, progress - 90, SPIN_BAR_LENGTH, false, barPaint);
        } else {
            canvas.drawArc(bounds, -90, progress, false, barPaint);
        }
    }
}
