/*
 * Animates one circle's radius with a single ValueAnimator and draws the circle in onDraw. Callers
 * set the start point, then call expand() or shrink(); each one converts the point into view
 * coordinates, cancels any running animation and animates from the current radius, so a shrink
 * begun mid-expand continues from the circle's present size. Expand frames report the lower edge
 * to ExpandListener, and only a shrink that runs to its end reaches ShrinkListener.
 */
package com.velvovia.vpn.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import free.vpn.unblock.proxy.hinduvpn.R;

/**
 * The connecting dialog's ripple: a coloured circle that grows from a start point until it covers
 * the view (expand) and collapses back to that point (shrink). The start point is given in window
 * coordinates, as the dialog takes it from getGlobalVisibleRect.
 */
public class ColorRippleView extends View {
    /**
     * Milliseconds; the shrink runs in half the time of the expand.
     */
    private static final long EXPAND_DURATION = 1000;
    private static final long SHRINK_DURATION = 500;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Start point in window coordinates, kept until locateCenter turns it into centerX and
     * centerY.
     */
    private float startX;
    private float startY;
    /**
     * The start point in this view's own coordinates, worked out when an animation begins.
     */
    private float centerX;
    private float centerY;
    /**
     * Current radius, kept between animations so the next one starts from it; zero draws nothing.
     */
    private float radius;
    /**
     * The running animation, or null when idle; its end callback compares against this to tell a
     * natural end from a cancelled or replaced one.
     */
    private ValueAnimator animator;
    private ExpandListener expandListener;
    private ShrinkListener shrinkListener;

    public ColorRippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.connecting_ripple));
    }

    public void setStartX(float startX) {
        this.startX = startX;
    }

    public void setStartY(float startY) {
        this.startY = startY;
    }

    /**
     * Read on each frame, so a listener set just after expand() still hears every step.
     */
    public void setExpandListener(ExpandListener expandListener) {
        this.expandListener = expandListener;
    }

    /**
     * Read when the shrink ends, so a listener set just after shrink() is still called.
     */
    public void setShrinkListener(ShrinkListener shrinkListener) {
        this.shrinkListener = shrinkListener;
    }

    /**
     * Grows the circle to the farthest corner of the view.
     */
    public void expand() {
        locateCenter();
        // Distance to the farther edge on each axis, e.g. centre (100, 50) in a 300 by 400 view
        // gives dx 200, dy 350 and a radius of about 403.
        float dx = Math.max(centerX, getWidth() - centerX);
        float dy = Math.max(centerY, getHeight() - centerY);
        animateRadius((float) Math.hypot(dx, dy), EXPAND_DURATION, false);
    }

    public void shrink() {
        // Re-reads the start point, so the circle collapses onto it even if the view has moved
        // since the expand.
        locateCenter();
        animateRadius(0, SHRINK_DURATION, true);
    }

    /**
     * Cancels a running expand or shrink without calling any listener; safe when idle. The dialog
     * calls it from dismiss(), which the shrink listener itself reaches.
     */
    public void stop() {
        if (animator != null) {
            ValueAnimator running = animator;
            // Cleared before cancel, so the end callback sees a stopped animation.
            animator = null;
            running.cancel();
        }
    }

    private void locateCenter() {
        int[] location = new int[2];
        // The view's top-left in window coordinates, e.g. start (540, 900) with the view at (0,
        // 200) puts the centre at (540, 700).
        getLocationInWindow(location);
        centerX = startX - location[0];
        centerY = startY - location[1];
    }

    private void animateRadius(float to, long duration, final boolean shrinking) {
        // Stopping first means only one animation ever writes radius, and the replaced one's end
        // callback returns early without calling a listener.
        stop();
        final ValueAnimator anim = ValueAnimator.ofFloat(radius, to);
        anim.setDuration(duration);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                radius = (Float) animation.getAnimatedValue();
                invalidate();
                // The expanding edge, in the parent's coordinates like the views beside this one.
                if (!shrinking && expandListener != null) {
                    expandListener.onExpand(getY() + centerY + radius);
                }
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // stop() clears the field before cancelling, so a cancelled animation fails this
                // check and neither clears a newer one nor calls the listener.
                if (animator != anim) {
                    return;
                }
                animator = null;
                if (shrinking && shrinkListener != null) {
                    shrinkListener.onShrinkEnd();
                }
            }
        });
        animator = anim;
        anim.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (radius > 0) {
            canvas.drawCircle(centerX, centerY, radius, paint);
        }
    }

    public interface ExpandListener {
        /**
         * @param y the ripple's lower edge, in the parent's coordinates
         */
        void onExpand(float y);
    }

    public interface ShrinkListener {
        void onShrinkEnd();
    }
}
