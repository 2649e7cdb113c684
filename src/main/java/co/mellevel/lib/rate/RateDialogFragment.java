/*
 * Shows the stars and a close link, and turns a user's rating into a saved rated flag, a statistic
 * and either a store visit or a feedback request, then closes. Every way out ends in a call to the
 * listener's onDismiss: a star, the close link, or cancelling the dialog. The host uses that call
 * to remove an inline prompt.
 */
package co.mellevel.lib.rate;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import co.mellevel.lib.fb.R;
import co.mellevel.lib.stat.StatAgent;

/**
 * The rate prompt: five stars and a "not now". Shown with show() it is a dialog; added into a
 * container it shows inline and its host removes it in onDismiss. A rating of four or five stars
 * opens the app's store page, a lower one asks the host for feedback.
 */
public class RateDialogFragment extends DialogFragment {

    /**
     * Ratings at or above this open the store; 1 to 3 stars go to onFeedback.
     */
    private static final int HIGH_RATING = 4;

    /**
     * Starts as a no-op adapter, so callbacks work before a host sets one; any listener passed in
     * must be non-null, since calls on it are not checked.
     */
    private RateClickListener mListener = new RateClickListenerAdapter();

    public void setRateClickListener(RateClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar when shown as a dialog; theme 0 keeps the default dialog theme.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rate, container, false);
        ((RatingBar) view.findViewById(R.id.rb_rate)).setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Only user touches count, and a drag to zero stars is ignored; a half star is
                // truncated, so 3.5 becomes 3 and asks for feedback.
                if (fromUser && rating > 0) {
                    onRated((int) rating);
                }
            }
        });
        view.findViewById(R.id.tv_rate_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or an outside tap cancels the dialog without passing through close(), so the host
        // is told here instead.
        mListener.onDismiss();
    }

    private void onRated(int stars) {
        // Marked rated first, whatever the stars, so RateManager hands out no further prompts even
        // if the store cannot open.
        RateManager.setRated(getContext());
        StatAgent.onEvent(getContext(), "rate_rating", "star", String.valueOf(stars));
        if (stars >= HIGH_RATING) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getContext().getPackageName())));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            mListener.onFeedback();
        }
        // Closes after either branch, so onDismiss always follows onFeedback.
        close();
    }

    /**
     * A dialog closes itself; an inline prompt is removed by its host's onDismiss.
     */
    private void close() {
        if (getShowsDialog()) {
            dismissAllowingStateLoss();
        }
        mListener.onDismiss();
    }
}
