/*
 * Stand-in for BaseItemAnimator of jp.wasabeef:recyclerview-animators (the 2.x line, on the old
 * support library), which Maven Central does not serve. Own code, written from what the app's
 * FadeSlideAnimator calls: the add/remove hooks, the listeners that report their end, the delays
 * and the interpolator. Moves are animated back from the old place; changes show at once.
 */
package jp.wasabeef.recyclerview.animators;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues adds, removes and moves until runPendingAnimations, then starts them all. A subclass
 * animates the add and remove itself and hands the matching listener to the animator, so the
 * holder is reported finished when its animation ends or is cancelled.
 */
public abstract class BaseItemAnimator extends SimpleItemAnimator {

    protected Interpolator mInterpolator = new LinearInterpolator();

    private final List<RecyclerView.ViewHolder> pendingRemovals = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> pendingAdditions = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> pendingMoves = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> removeAnimations = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> addAnimations = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> moveAnimations = new ArrayList<>();

    /**
     * Starts the remove animation of a holder; it must use a DefaultRemoveVpaListener.
     */
    protected abstract void animateRemoveImpl(RecyclerView.ViewHolder holder);

    /**
     * Puts an added holder in its start state, before it is queued.
     */
    protected abstract void preAnimateAddImpl(RecyclerView.ViewHolder holder);

    /**
     * Starts the add animation of a holder; it must use a DefaultAddVpaListener.
     */
    protected abstract void animateAddImpl(RecyclerView.ViewHolder holder);

    /**
     * Rows start one after another, a quarter of the duration apart, so the list cascades.
     */
    protected long getAddDelay(RecyclerView.ViewHolder holder) {
        return Math.max(0, holder.getLayoutPosition()) * getAddDuration() / 4;
    }

    protected long getRemoveDelay(RecyclerView.ViewHolder holder) {
        return Math.max(0, holder.getLayoutPosition()) * getRemoveDuration() / 4;
    }

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        pendingRemovals.add(holder);
        return true;
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        preAnimateAddImpl(holder);
        pendingAdditions.add(holder);
        return true;
    }

    /**
     * The view already stands at its new place; it is shifted back to the old one and slides
     * over when the pending animations run.
     */
    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        View view = holder.itemView;
        fromX += (int) view.getTranslationX();
        fromY += (int) view.getTranslationY();
        endAnimation(holder);
        if (fromX == toX && fromY == toY) {
            dispatchMoveFinished(holder);
            return false;
        }
        view.setTranslationX(fromX - toX);
        view.setTranslationY(fromY - toY);
        pendingMoves.add(holder);
        return true;
    }

    /**
     * Changes are not animated: the new content shows at once.
     */
    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder,
                                 int fromX, int fromY, int toX, int toY) {
        if (oldHolder == newHolder) {
            return animateMove(oldHolder, fromX, fromY, toX, toY);
        }
        // The library cross-fades the old and new views here; this class ends both changes at
        // once.
        dispatchChangeFinished(oldHolder, true);
        if (newHolder != null) {
            dispatchChangeFinished(newHolder, false);
        }
        return false;
    }

    @Override
    public void runPendingAnimations() {
        for (RecyclerView.ViewHolder holder : pendingRemovals) {
            removeAnimations.add(holder);
            animateRemoveImpl(holder);
        }
        pendingRemovals.clear();
        for (final RecyclerView.ViewHolder holder : pendingMoves) {
            moveAnimations.add(holder);
            ViewCompat.animate(holder.itemView)
                    .translationX(0)
                    .translationY(0)
                    .setDuration(getMoveDuration())
                    .setInterpolator(mInterpolator)
                    .setStartDelay(0)
                    .setListener(new MoveVpaListener(holder))
                    .start();
        }
        pendingMoves.clear();
        // The library holds moves back until removals finish and holds adds back until removes and
        // moves finish; here all of them start together.
        for (RecyclerView.ViewHolder holder : pendingAdditions) {
            addAnimations.add(holder);
            animateAddImpl(holder);
        }
        pendingAdditions.clear();
    }

    /**
     * Cancels the holder's running animation, which reports it finished through its listener.
     * A subclass may animate a child instead of itemView; such a holder is reported here and its
     * listener then only resets the view.
     */
    @Override
    public void endAnimation(RecyclerView.ViewHolder holder) {
        View view = holder.itemView;
        ViewCompat.animate(view).cancel();
        boolean ended = false;
        if (pendingRemovals.remove(holder)) {
            dispatchRemoveFinished(holder);
            ended = true;
        }
        if (pendingAdditions.remove(holder)) {
            clear(view);
            dispatchAddFinished(holder);
            ended = true;
        }
        if (pendingMoves.remove(holder)) {
            view.setTranslationX(0);
            view.setTranslationY(0);
            dispatchMoveFinished(holder);
            ended = true;
        }
        if (removeAnimations.remove(holder)) {
            dispatchRemoveFinished(holder);
            ended = true;
        }
        if (addAnimations.remove(holder)) {
            dispatchAddFinished(holder);
            ended = true;
        }
        if (moveAnimations.remove(holder)) {
            dispatchMoveFinished(holder);
            ended = true;
        }
        if (ended) {
            dispatchFinishedWhenDone();
        }
    }

    @Override
    public void endAnimations() {
        List<RecyclerView.ViewHolder> all = new ArrayList<>();
        all.addAll(pendingRemovals);
        all.addAll(pendingAdditions);
        all.addAll(pendingMoves);
        all.addAll(removeAnimations);
        all.addAll(addAnimations);
        all.addAll(moveAnimations);
        for (RecyclerView.ViewHolder holder : all) {
            endAnimation(holder);
        }
        dispatchAnimationsFinished();
    }

    @Override
    public boolean isRunning() {
        return !pendingRemovals.isEmpty() || !pendingAdditions.isEmpty() || !pendingMoves.isEmpty()
                || !removeAnimations.isEmpty() || !addAnimations.isEmpty() || !moveAnimations.isEmpty();
    }

    private void dispatchFinishedWhenDone() {
        if (!isRunning()) {
            dispatchAnimationsFinished();
        }
    }

    /**
     * Back to the resting state, so a recycled view shows up whole.
     */
    private static void clear(View view) {
        view.setAlpha(1);
        view.setTranslationX(0);
        view.setTranslationY(0);
    }

    /**
     * Base of the listeners: the animator keeps a listener across animations, so it is dropped at
     * the end.
     */
    private abstract static class VpaListenerAdapter implements ViewPropertyAnimatorListener {
        @Override
        public void onAnimationStart(View view) {
        }

        @Override
        public void onAnimationCancel(View view) {
        }

        @Override
        public void onAnimationEnd(View view) {
            ViewCompat.animate(view).setListener(null);
        }
    }

    protected class DefaultAddVpaListener extends VpaListenerAdapter {
        private final RecyclerView.ViewHolder holder;

        public DefaultAddVpaListener(RecyclerView.ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onAnimationStart(View view) {
            dispatchAddStarting(holder);
        }

        @Override
        public void onAnimationCancel(View view) {
            clear(view);
        }

        @Override
        public void onAnimationEnd(View view) {
            super.onAnimationEnd(view);
            if (addAnimations.remove(holder)) {
                dispatchAddFinished(holder);
                dispatchFinishedWhenDone();
            }
        }
    }

    protected class DefaultRemoveVpaListener extends VpaListenerAdapter {
        private final RecyclerView.ViewHolder holder;

        public DefaultRemoveVpaListener(RecyclerView.ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onAnimationStart(View view) {
            dispatchRemoveStarting(holder);
        }

        @Override
        public void onAnimationEnd(View view) {
            super.onAnimationEnd(view);
            // The removed view goes back to the pool faded and shifted; it is made whole first.
            clear(view);
            if (removeAnimations.remove(holder)) {
                dispatchRemoveFinished(holder);
                dispatchFinishedWhenDone();
            }
        }
    }

    private class MoveVpaListener extends VpaListenerAdapter {
        private final RecyclerView.ViewHolder holder;

        MoveVpaListener(RecyclerView.ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onAnimationStart(View view) {
            dispatchMoveStarting(holder);
        }

        @Override
        public void onAnimationCancel(View view) {
            view.setTranslationX(0);
            view.setTranslationY(0);
        }

        @Override
        public void onAnimationEnd(View view) {
            super.onAnimationEnd(view);
            if (moveAnimations.remove(holder)) {
                dispatchMoveFinished(holder);
                dispatchFinishedWhenDone();
            }
        }
    }
}
