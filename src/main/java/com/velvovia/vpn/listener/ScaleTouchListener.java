/*
 * Gives an app tile a press effect and its click handling. A touch down shrinks the view to 70%
 * around its centre, and lifting the finger plays the scale-back animation, whose end reports the
 * click to the AppClickListener. The pressed flag links the two steps: moving past an 8 dp slop,
 * or any other action such as a cancel, clears it before the release animation ends, so no click
 * is delivered.
 */
package com.velvovia.vpn.listener;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.velvovia.vpn.apps.AppItem;
import com.velvovia.vpn.util.AppUtils;

public class ScaleTouchListener implements View.OnTouchListener {
    private AppItem app;
    private AppClickListener listener;
    private boolean pressed = false;
    private float touchSlop;
    private float downX = 0, downY = 0;
    private float pressScale = 0.7f;
    private long animDuration = 100;
    private Animation.AnimationListener animListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The click is delivered once the release animation has finished
            if (pressed && listener != null) {
                listener.onAppClick(app);
            }
            pressed = false;
        }
    };

    public ScaleTouchListener(AppItem item, AppClickListener listener) {
        this.app = item;
        this.listener = listener;
        this.touchSlop = AppUtils.dpToPx(8);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Ignored while a press is still pending, so an earlier release animation can
                // still deliver its click.
                if (!pressed) {
                    downX = event.getX();
                    downY = event.getY();

                    v.startAnimation(createPressAnimation());
                    pressed = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressed) {
                    // With a density of 2, touchSlop is 16 px, so a drift of 17 px along either
                    // axis cancels the press.
                    if ( Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                        v.startAnimation(createReleaseAnimation());
                        pressed = false;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (pressed) {
                    v.startAnimation(createReleaseAnimation());
                }
                // performClick runs on every up, pressed or not; the app click itself comes only
                // from the animation listener.
                v.performClick();
                break;
            default:
                if (pressed) {
                    v.startAnimation(createReleaseAnimation());
                    pressed = false;
                }

        }
        // Consuming every event keeps the following move and up events coming to this listener.
        return true;
    }

    private Animation createPressAnimation() {
        ScaleAnimation animation = new ScaleAnimation(1.0f, pressScale, 1.0f, pressScale,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(animDuration);
        // Fill-after keeps the view at its shrunken size until the release animation replaces it.
        animation.setFillAfter(true);
        return animation;
    }

    private Animation createReleaseAnimation() {
        ScaleAnimation animation = new ScaleAnimation(pressScale, 1.0f, pressScale, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(animDuration);
        animation.setFillAfter(true);
        // Only the release animation carries the listener, so the end of the press animation never
        // triggers a click.
        animation.setAnimationListener(animListener);
        return animation;
    }
}
