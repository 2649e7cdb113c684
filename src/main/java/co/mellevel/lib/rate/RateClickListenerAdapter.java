/*
 * Default listener of RateDialogFragment, so mListener is non-null until setRateClickListener
 * replaces it.
 */
package co.mellevel.lib.rate;

/**
 * A RateClickListener that does nothing, so hosts override only what they need.
 */
public class RateClickListenerAdapter implements RateClickListener {

    @Override
    public void onFeedback() {
    }

    @Override
    public void onDismiss() {
    }
}
