/*
 * toggle() and setExpanded() start a ValueAnimator that moves mFraction toward 1 or 0. Each frame
 * requests a layout, and onMeasure then scales the content's full measured height by mFraction.
 * mExpanded holds the target state, not the fraction reached, so it flips the moment a toggle
 * begins.
 */
package co.mellevel.lib.fb.other;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A vertical layout that starts collapsed (zero height) and, on toggle(), animates its height to
 * that of its content and back. The children keep their full size and are clipped meanwhile.
 */
public class ExpandLayout extends LinearLayout {

    /**
     * Milliseconds of every toggle, whether the animation starts from 0, 1 or a point in between.
     */
    private static final long DURATION = 200L;

    // Share of the content height shown: 0 collapsed, 1 expanded.
    private float mFraction;
    private boolean mExpanded;
    private ValueAnimator mAnimator;

    public ExpandLayout(Context context) {
        this(context, null);
    }

    public ExpandLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures the content at its own height, then reports only the visible share of it.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Rounded, so at fraction 0.5 a 301 px content reports 151 px (150.5 rounds up), and at 0
        // the layout takes no height at all.
        setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredHeight() * mFraction));
    }

    /**
     * Expands when collapsed and collapses when expanded, from wherever a running animation is.
     */
    public void toggle() {
        // The target flips even mid-animation, so two quick toggles end where they began.
        mExpanded = !mExpanded;
        if (mAnimator != null) {
            // Cancelled first so that no two animators write mFraction at once; the new one starts
            // from the fraction already reached.
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(mFraction, mExpanded ? 1f : 0f);
        mAnimator.setDuration(DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mFraction = (Float) animation.getAnimatedValue();
                requestLayout();
            }
        });
        mAnimator.start();
    }

    /**
     * Expands or collapses to the given state; a layout already in it is left as it is.
     */
    public void setExpanded(boolean expanded) {
        if (expanded != mExpanded) {
            toggle();
        }
    }
}
