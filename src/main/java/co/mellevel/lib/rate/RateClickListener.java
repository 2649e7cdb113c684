/*
 * Two callbacks the rate prompt makes to its host, used by RateDialogFragment.
 */
package co.mellevel.lib.rate;

/**
 * What the rate prompt tells its host: a low rating asks for feedback, and the prompt has closed.
 */
public interface RateClickListener {

    void onFeedback();

    void onDismiss();
}
