package com.velvovia.vpn.fragment;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
    /**
     * A plain flag with no meaning inside this class. It defaults to false.
     */
    private boolean flag;

    public boolean getFlag() {

        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
