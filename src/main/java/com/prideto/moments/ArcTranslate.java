package com.prideto.moments;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves a view along a quadratic curve from (fromX, fromY) to (toX, toY), bent toward the control
 * point. All values are pixel deltas from the view's own position.
 */
public class ArcTranslate extends Animation {

    private final float fromXDelta, toXDelta, fromYDelta, toYDelta, controlXDelta, controlYDelta;

    public ArcTranslate(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta,
                        float controlXDelta, float controlYDelta) {
        this.fromXDelta = fromXDelta;
        this.toXDelta = toXDelta;
        this.fromYDelta = fromYDelta;
        this.toYDelta = toYDelta;
        this.controlXDelta = controlXDelta;
        this.controlYDelta = controlYDelta;
    }

    @Override
    protected void applyTransformation(float t, Transformation transformation) {
        // Quadratic Bezier: (1-t)^2 * from + 2(1-t)t * control + t^2 * to
        float u = 1 - t;
        float dx = u * u * fromXDelta + 2 * u * t * controlXDelta + t * t * toXDelta;
        float dy = u * u * fromYDelta + 2 * u * t * controlYDelta + t * t * toYDelta;
        transformation.getMatrix().setTranslate(dx, dy);
    }
}
