/*
 * Runs RecyclerView item add and remove animations on top of BaseItemAnimator, and treats the
 * list's loading row differently from ordinary rows. For a NodeListAdapter.LoadingHolder only the
 * inner loadingLayout view moves: on removal it slides up out of the row, and on add it drops back
 * in from above. Every other row slides down by its own height while fading out, and enters from
 * one height below while fading in. preAnimateAddImpl sets the starting offset that animateAddImpl
 * then animates back to zero, so they must run in that order.
 */
package com.velvovia.vpn.animation;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velvovia.vpn.serverlist.NodeListAdapter;

import free.vpn.unblock.proxy.hinduvpn.R;

import jp.wasabeef.recyclerview.animators.BaseItemAnimator;

public class FadeSlideAnimator extends BaseItemAnimator {

    @Override
    protected void animateRemoveImpl(RecyclerView.ViewHolder holder) {
        View loadingLayout = null;
        // The loading row is recognised by holder type, and its itemView stays put while the inner
        // layout moves by the full row height; a 120 px row shifts the layout to -120.
        if (holder instanceof NodeListAdapter.LoadingHolder) {
            loadingLayout = holder.itemView.findViewById(R.id.loadingLayout);
            ViewCompat.animate(loadingLayout)
                    .translationY(-holder.itemView.getHeight())
                    .alpha(0)
                    .setDuration(getRemoveDuration())
                    .setInterpolator(mInterpolator)
                    .setListener(new DefaultRemoveVpaListener(holder))
                    .setStartDelay(getRemoveDelay(holder))
                    .start();
        } else {
            // Ordinary rows move down, the opposite way to the loading layout, and the base
            // class's default remove listener takes over when the animation ends.
            ViewCompat.animate(holder.itemView)
                    .translationY(holder.itemView.getHeight())
                    .alpha(0)
                    .setDuration(getRemoveDuration())
                    .setInterpolator(mInterpolator)
                    .setListener(new DefaultRemoveVpaListener(holder))
                    .setStartDelay(getRemoveDelay(holder))
                    .start();
        }
    }

    @Override
    protected void preAnimateAddImpl(RecyclerView.ViewHolder holder) {
        View loadingLayout = null;
        if (holder instanceof NodeListAdapter.LoadingHolder) {
            loadingLayout = holder.itemView.findViewById(R.id.loadingLayout);
            // Only translation is preset for the loading layout, which matches animateAddImpl
            // animating translation alone in this case.
            ViewCompat.setTranslationY(loadingLayout, -holder.itemView.getHeight());
        } else {
            ViewCompat.setTranslationY(holder.itemView, holder.itemView.getHeight());
            ViewCompat.setAlpha(holder.itemView, 0);
        }
    }

    @Override
    protected void animateAddImpl(RecyclerView.ViewHolder holder) {
        View loadingLayout = null;
        if (holder instanceof NodeListAdapter.LoadingHolder) {
            loadingLayout = holder.itemView.findViewById(R.id.loadingLayout);
            ViewCompat.animate(loadingLayout)
                    .translationY(0)
                    .setDuration(getAddDuration())
                    .setInterpolator(mInterpolator)
                    .setListener(new DefaultAddVpaListener(holder))
                    .setStartDelay(getAddDelay(holder))
                    .start();
        } else {
            ViewCompat.animate(holder.itemView)
                    .translationY(0)
                    .alpha(1)
                    .setDuration(getAddDuration())
                    .setInterpolator(mInterpolator)
                    .setListener(new DefaultAddVpaListener(holder))
                    .setStartDelay(getAddDelay(holder))
                    .start();
        }
    }
}
