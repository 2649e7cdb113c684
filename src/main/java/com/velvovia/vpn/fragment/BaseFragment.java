package com.velvovia.vpn.fragment;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
    /**
     * Whether the host shows this fragment: set when the host adds it, cleared when the host
     * removes or hides it. It defaults to false.
     */
    private boolean showing;

    public boolean isShowing() {

        return showing;
    }

    public void setShowing(boolean showing) {
        this.showing = showing;
    }
}
