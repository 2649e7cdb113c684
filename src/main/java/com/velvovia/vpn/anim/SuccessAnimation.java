/*
 * Scales a view about its own centre from zero to full size over 500 ms. The visibility changes in
 * the constructor take effect at once, before the animation starts.
 */
package com.velvovia.vpn.anim;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;

/**
 * The connecting dialog's success pop: toView grows from nothing to full size about its centre,
 * overshooting a little. fromView is hidden and toView shown as the animation is built, because an
 * INVISIBLE view would vanish again once the animation ends; the dialog passes its success layout
 * as both, so that layout simply appears and pops.
 */
public class SuccessAnimation extends Animation {
    private float centerX;
    private float centerY;

    public SuccessAnimation(View fromView, View toView) {
        fromView.setVisibility(View.INVISIBLE);
        toView.setVisibility(View.VISIBLE);
        setDuration(500);
        setInterpolator(new OvershootInterpolator());
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // initialize receives the size of the animated view, so the pivot is that view's centre; a
        // 200x100 view pivots at (100, 50).
        centerX = width / 2f;
        centerY = height / 2f;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The overshoot interpolator pushes interpolatedTime above 1 before it settles at 1, so
        // the view briefly grows past full size; at time 0 the scale is 0 and nothing is drawn.
        t.getMatrix().setScale(interpolatedTime, interpolatedTime, centerX, centerY);
    }
}
