/*
 * A Button that, on each ACTION_DOWN, records the touch point and animates a radius from 0 to the
 * button's longer side, redrawing on every frame so onDraw paints a translucent white circle over
 * the normal button.
 */
package com.prideto.moments;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

/**
 * A Button that spreads a translucent circle from the touch point when pressed.
 */
public class RippleButton extends Button {

    private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float rippleX, rippleY, rippleRadius;

    public RippleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        ripplePaint.setColor(0x40FFFFFF);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            rippleX = event.getX();
            rippleY = event.getY();
            // The circle grows to the longer side in 400 ms, so a 200 x 80 button animates from 0
            // to 200.
            ValueAnimator ripple = ValueAnimator.ofFloat(0, Math.max(getWidth(), getHeight()));
            ripple.setDuration(400);
            ripple.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    // On the last frame the radius is set to 0, so onDraw stops painting and the
                    // circle vanishes.
                    rippleRadius = animation.getAnimatedFraction() < 1 ? (Float) animation.getAnimatedValue() : 0;
                    invalidate();
                }
            });
            ripple.start();
        }
        // The event always goes on to Button so clicks and the pressed state still work.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(rippleRadius > 0) {
            canvas.drawCircle(rippleX, rippleY, rippleRadius, ripplePaint);
        }
    }
}
