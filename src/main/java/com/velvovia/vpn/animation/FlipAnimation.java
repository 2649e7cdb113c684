/*
 * Flips one view over to another as a view Animation, turning about the Y axis with a Camera. The
 * constructor shows fromView and hides toView, and applyTransformation swaps their visibility at
 * the halfway point, so the second view fills the back half of the turn. initialize must run first
 * because it creates the Camera and records the pivot.
 */
package com.velvovia.vpn.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation {
    private View fromView;
    private View toView;
    private boolean reverse = true;

    private float centerX;
    private float centerY;

    private Camera camera;

    public FlipAnimation(View fromView, View toView) {
        super();

        this.fromView = fromView;
        this.toView = toView;

        setDuration(1000);
        setFillAfter(true);

        fromView.setVisibility(View.VISIBLE);
        toView.setVisibility(View.GONE);
        setInterpolator(new AccelerateDecelerateInterpolator());

        setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Alternates the length of successive repeats: 1000 ms, then 600, then 1000 again.
                if (getDuration() == 1000) {
                    setDuration(600);
                } else {
                    setDuration(1000);
                }
            }
        });
    }

    @Override
    public void initialize(int width, int height, int parentWidth,
                           int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // Integer division, so a width of 301 gives a pivot of 150.
        centerX = (width / 2);
        centerY = (height / 2);
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        final double radian = interpolatedTime * Math.PI;
        // The π factors cancel, leaving interpolatedTime × 180; for example 0.25 gives 45.
        float degrees = (float) (180.0 * radian / Math.PI);

        // From the midpoint the angle is shifted back by 180, so the newly shown view starts
        // edge-on and turns to face the viewer: 0.75 gives -45, and 1.0 ends at 0.
        if (interpolatedTime >= 0.5f) {
            degrees -= 180.f;
            fromView.setVisibility(View.GONE);
            toView.setVisibility(View.VISIBLE);
        }

        // Negating the angle turns the flip in the other direction.
        if (reverse) {
            degrees = -degrees;
        }

        final Matrix matrix = t.getMatrix();

        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();

        // Moving the pivot to the origin around the rotation makes the view turn about its own
        // centre instead of its top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
