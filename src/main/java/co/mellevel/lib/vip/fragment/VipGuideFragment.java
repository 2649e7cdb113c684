/*
 * Ties one billing helper to the lifetime of the guide. onCreate counts the showing and starts the
 * helper's setup. The trial button either launches the free-trial purchase or closes the guide.
 * The purchase screen's result travels from MainActivity through onPurchaseFinished into
 * handleActivityResult, which ends in purchaseListener, and onDestroy disposes the helper. Both
 * the trial path and the purchase result end in listener.onTrialClick.
 */
package co.mellevel.lib.vip.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.vip.R;
import co.mellevel.lib.vip.engine.VipSharePref;
import co.mellevel.lib.vip.utils.VipConstant;

import com.velvovia.vpn.subscription.IabHelper;
import com.velvovia.vpn.subscription.IabResult;
import com.velvovia.vpn.subscription.Purchase;

/**
 * The full-screen VIP offer that MainActivity shows over the tabs instead of the splash. The trial
 * button buys the free-trial subscription through the app's billing helper, and the privacy line
 * asks the listener to open the privacy policy. Each creation counts as one showing in
 * VipSharePref, which MainActivity reads to show the guide only once.
 */
public class VipGuideFragment extends Fragment {
    // MainActivity routes results of this request code to onPurchaseFinished while the guide exists.
    private static final int REQUEST_CODE_PURCHASE = 10019;
    // The same placeholder key ChargeTask passes: no purchase verifies until the real key is set.
    private static final String PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    /**
     * Every call on the listener is null-checked. Without a listener, the privacy line does
     * nothing and nothing closes the guide after a trial tap.
     */
    private OnVipGuideLisenter listener;
    private IabHelper iabHelper;
    /**
     * The application context is taken once in onCreate, so the billing callbacks can send stat
     * events without getActivity(), which is null once the fragment is detached.
     */
    private Context appContext;

    /**
     * A bought trial is charged to the user by the VIP tab, whose inventory query charges the owned
     * purchases. Whatever the result, the guide's work is done and the listener closes it.
     */
    private IabHelper.OnPurchaseFinishedListener purchaseListener = new IabHelper.OnPurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(IabResult result, Purchase purchase) {
            // The event value is always the trial product, whichever way the result went.
            StatAgent.onEvent(appContext, result.isSuccess() ? VipConstant.VIP_PURCHASE_SUCCESS
                    : VipConstant.VIP_PURCHASE_FAIL, VipConstant.IAB_PRODUCT_TRY_FREE);
            if (listener != null) {
                listener.onTrialClick();
            }
        }

        @Override
        public void onPurchaseInProgress(String sku) {
            // The sku reported by the helper becomes the event value.
            StatAgent.onEvent(appContext, VipConstant.VIP_PURCHASE_IN_PROGRESS, sku);
        }
    };

    public void setOnVipGuideLisenter(OnVipGuideLisenter listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getActivity().getApplicationContext();
        VipSharePref pref = VipSharePref.getInstance();
        // This is a read-then-write counter, so each onCreate adds one; a stored 0 becomes 1 on
        // the first showing, and a guide that is created again, for example after recreation,
        // counts again.
        pref.setGuideShowedTimes(pref.getGuideShowedTimes() + 1);
        StatAgent.onEvent(appContext, VipConstant.VIP_GUIDE_SHOW);

        // The trial button checks isSetupDone itself, so the setup result needs no listener.
        iabHelper = new IabHelper(appContext, PUBLIC_KEY);
        iabHelper.startSetup(null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vip_guide, container, false);
        view.findViewById(R.id.vip_guide_trial_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyTrial();
            }
        });
        view.findViewById(R.id.vip_guide_privacy_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPrivacyClick();
                }
            }
        });
        return view;
    }

    /**
     * The guide stays until the purchase has finished, so that MainActivity still routes the
     * purchase screen's result here. Without billing the trial button only closes the guide.
     */
    private void buyTrial() {
        StatAgent.onEvent(appContext, VipConstant.VIP_GUIDE_CLICK);
        // A tap before the helper's setup has finished, or after the setup has failed, takes this
        // branch and only closes the guide.
        if (!iabHelper.isSetupDone()) {
            if (listener != null) {
                listener.onTrialClick();
            }
            return;
        }
        try {
            // The activity hosts the purchase screen, whose result comes back to MainActivity with
            // REQUEST_CODE_PURCHASE. The empty string is passed as the last argument.
            iabHelper.launchPurchaseFlow(getActivity(), VipConstant.IAB_PRODUCT_TRY_FREE, REQUEST_CODE_PURCHASE,
                    purchaseListener, "");
        } catch (IabHelper.IabAsyncInProgressException e) {
            // A purchase is already under way; its result closes the guide.
        }
    }

    /**
     * The purchase screen's result, handed over by MainActivity.
     */
    public void onPurchaseFinished(int requestCode, int resultCode, Intent data) {
        // iabHelper is created in onCreate, so this must not be called before onCreate has run.
        iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the helper together with the fragment; no method here uses it after this point.
        iabHelper.dispose();
    }

    /**
     * Implemented by the host. onTrialClick is the one signal that the guide can be removed,
     * whether after a purchase result or when billing is not ready.
     */
    public interface OnVipGuideLisenter {
        void onPrivacyClick();

        void onTrialClick();
    }
}
