/*
 * Shows the server choice screen: a ViewPager with a VIP page and a free page, each a list driven
 * by a NodeListAdapter, linked to custom tabs. Tapping a VIP entry opens the VIP tab; tapping any
 * other entry sets VpnConfig.currentNode and, after an optional reorder animation, starts a
 * connection through ConnectFragment and switches to the connect tab. The refresh button and the
 * adapters' refresh action start the activation and server-check threads, and ActivateReceiver,
 * registered in onActivityCreated and unregistered in onDestroy, receives their progress
 * broadcasts to rebuild the lists and clear the spinners.
 */
package com.velvovia.vpn.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.net.ActivateUserThread;
import co.mellevel.lib.net.CheckServerThread;
import co.mellevel.lib.utils.VpnConstants;
import co.mellevel.lib.utils.VpnHelper;

import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.velvovia.vpn.activity.MainActivity;
import com.velvovia.vpn.apps.VpnConfig;
import com.velvovia.vpn.animation.FadeSlideAnimator;
import com.velvovia.vpn.network.NetworkTypeDetector;
import com.velvovia.vpn.serverlist.NodeListAdapter;
import com.velvovia.vpn.serverlist.ServerPagerAdapter;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.view.TabView;

import free.vpn.unblock.proxy.hinduvpn.R;

import java.util.ArrayList;
import java.util.List;

public class ServerListFragment extends BaseFragment implements View.OnClickListener {

    private MainActivity activity;
    private TextView titleText;
    private ProgressBar toolbarProgress, listProgress;
    private ImageView refreshButton;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    private ServerPagerAdapter pagerAdapter;

    private NodeListAdapter freeAdapter;
    private NodeListAdapter vipAdapter;
    /**
     * Index 0 holds the VIP list and index 1 the free list, matching the pager page order, so
     * viewPager.getCurrentItem indexes straight into it.
     */
    private List<ObservableRecyclerView> serverLists;
    private ObservableRecyclerView freeList;
    private ObservableRecyclerView vipList;

    private View rootView;

    private ActivateReceiver activateReceiver;
    private VpnAgent vpnAgent;
    private VpnNode selectedNode;
    private NetworkTypeDetector networkChecker;

    /**
     * Stays -1 until the first onPageSelected call.
     */
    private int selectedPage = -1;

    /**
     * handleMessage ignores every message; the handler posts the delayed connect runnable, and the
     * receiver clears any pending what=1 messages.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    return;
            }
        }
    };

    /**
     * Marks only the tab at the selected position as checked and unchecks all others.
     */
    private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            selectedPage = position;
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null) {
                    View tabView = tab.getCustomView();
                    if (tabView instanceof TabView) {
                        ((TabView) tabView).setChecked(i == position);
                    }
                }
            }
        }
    };

    private NodeListAdapter.OnNodeActionListener serverClickListener = new NodeListAdapter.OnNodeActionListener() {
        @Override
        public void onNodeClick(int which, boolean isVip) {
            resetLoadingState();
            if (isVip) {
                activity.clickVipTab();
                VpnAgent.getInstance().sendStat("vip_enter_page", "from", "server_list");
            } else {
                RecyclerView serverList = serverLists.get(viewPager.getCurrentItem());
                selectedNode = ((NodeListAdapter) serverList.getAdapter()).getNode(which);

                // A node with an empty IP is replaced by the recommended node before it becomes
                // the current node.
                if (TextUtils.isEmpty(selectedNode.getIp())) {
                    selectedNode = AppUtils.getRecommendedNode();
                    VpnConfig.currentNode = selectedNode;
                } else {
                    VpnConfig.currentNode = selectedNode;
                }
                final RecyclerView recyclerView = serverList;
                int delay = 0;
                // Rows 0 and 1 stay where they are; any other row is removed and reinserted, and
                // the connect step waits 1100 ms so the 1000 ms change animation set in
                // initAdapters can finish. Example: which=5 gives a 1100 ms delay, which=1 gives
                // none.
                if (which != 0 && which != 1) {
                    VpnNode clickedNode = ((NodeListAdapter) recyclerView.getAdapter()).removeNode(which);
                    ((NodeListAdapter) recyclerView.getAdapter()).insertNode(clickedNode);
                    delay = 1100;
                }
                // After the delay the list redraws, the connect fragment starts a delayed connect
                // and accepts privacy, and the connect tab is selected.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((NodeListAdapter) recyclerView.getAdapter()).refresh();
                        ConnectFragment connectFragment = activity.getConnectFragment();
                        connectFragment.connectWithDelay();
                        connectFragment.acceptPrivacy();
                        activity.clickConnectTab();
                    }
                }, delay);
                // Both adapters record the click time, whichever list was tapped.
                freeAdapter.recordClickTime();
                vipAdapter.recordClickTime();
            }


        }

        @Override
        public void onRefreshClick() {
            startActivation();
        }
    };

    public ServerListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vpnAgent = VpnAgent.getInstance();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity must be a MainActivity, otherwise this cast throws.
        activity = (MainActivity) getActivity();
        registerActivateReceiver();

        networkChecker = new NetworkTypeDetector(activity.getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onCreateView can run before onActivityCreated, so the activity is fetched here as well.
        if (activity == null) {
            activity = (MainActivity) getActivity();
        }
        // rootView is reused when the view is recreated, so views, tabs and adapters are built
        // once. initToolbar must run first because initServerTabs uses tabLayout and viewPager,
        // and initAdapters needs the lists and pagerAdapter.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_server_list, container, false);
            initToolbar();

            initServerTabs();

            initAdapters();
        }

        return rootView;
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relies on onCreateView having created both adapters.
        freeAdapter.refresh();
        vipAdapter.refresh();
    }

    private void initServerTabs() {
        View tabView = LayoutInflater.from(activity).inflate(R.layout.tab_free_servers, null);
        freeList = (ObservableRecyclerView) tabView.findViewById(R.id.freeServerRecyclerView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity);
        freeList.setLayoutManager(mLayoutManager);
        freeList.setTouchInterceptionViewGroup((ViewGroup) rootView.findViewById(R.id.root));

        tabView = LayoutInflater.from(activity).inflate(R.layout.tab_vip_servers, null);
        vipList = (ObservableRecyclerView) tabView.findViewById(R.id.vipServerRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        vipList.setLayoutManager(layoutManager);
        vipList.setTouchInterceptionViewGroup((ViewGroup) rootView.findViewById(R.id.root));

        serverLists = new ArrayList<>();
        serverLists.add(vipList);
        serverLists.add(freeList);

        // A limit equal to the page count keeps both lists alive while the other page is shown.
        viewPager.setOffscreenPageLimit(serverLists.size());
        // These two listeners keep pager and tabs in step in both directions.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        viewPager.addOnPageChangeListener(pageChangeListener);
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
        pagerAdapter = new ServerPagerAdapter(activity, serverLists);

        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            TabLayout.Tab tab = tabLayout.newTab();
            // The first tab (VIP, index 0) starts checked.
            tab.setCustomView(new TabView(activity, pagerAdapter.getPageTitle(i), i == 0));
            tabLayout.addTab(tab);
        }
    }

    /**
     * Also called from the receiver, which replaces both adapters with new instances and resets
     * the pager adapter.
     */
    private void initAdapters() {
        freeAdapter = new NodeListAdapter(activity, false, serverClickListener);
        freeList.setItemAnimator(new FadeSlideAnimator());
        freeList.getItemAnimator().setChangeDuration(1000L);
        freeList.setAdapter(freeAdapter);

        vipAdapter = new NodeListAdapter(activity, true, serverClickListener);
        vipList.setItemAnimator(new FadeSlideAnimator());
        vipList.getItemAnimator().setChangeDuration(1000L);
        vipList.setAdapter(vipAdapter);
        viewPager.setAdapter(pagerAdapter);
    }

    private void initToolbar() {
        titleText = (TextView) rootView.findViewById(R.id.toolbar_title_view);
        titleText.setText(R.string.tab_location);

        toolbarProgress = (ProgressBar) rootView.findViewById(R.id.toolbar_progress_bar);
        listProgress = (ProgressBar) rootView.findViewById(R.id.servers_list_progress_bar);

        refreshButton = (ImageView) rootView.findViewById(R.id.toolbar_btn_view);
        tabLayout = (TabLayout) rootView.findViewById(R.id.servers_tab_layout);
        viewPager = (ViewPager) rootView.findViewById(R.id.servers_viewpager);

        refreshButton.setOnClickListener(this);

        refreshButton.setVisibility(View.VISIBLE);
        refreshButton.setImageResource(R.drawable.ic_refresh);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterActivateReceiver();
    }

    @Override
    public void onClick(View v) {
        if (v == refreshButton) {
            startActivation();
        }
    }

    /**
     * The same receiver is reused if it exists; after unregisterActivateReceiver clears it, a new
     * one is created.
     */
    private void registerActivateReceiver() {
        if (null == activateReceiver) {
            activateReceiver = new ActivateReceiver();
        }
        IntentFilter filter = new IntentFilter(VpnHelper.getActivateStatusAction());
        activity.registerReceiver(activateReceiver, filter);
    }

    private void unregisterActivateReceiver() {
        // Does nothing if the activity was never attached or the receiver is already unregistered.
        if (null == activity || null == activateReceiver) {
            return;
        }
        activity.unregisterReceiver(activateReceiver);
        activateReceiver = null;
    }

    /**
     * Undoes the loading display of startActivation: refresh button back, both spinners hidden.
     */
    private void resetLoadingState() {
        refreshButton.setVisibility(View.VISIBLE);
        toolbarProgress.setVisibility(View.GONE);
        listProgress.setVisibility(View.GONE);
    }

    /***
     *  Startup activation.
     * */
    private void startActivation() {
        // Spinners stay up until a STEP_SERVERS_CHECKED broadcast or a node tap calls
        // resetLoadingState.
        refreshButton.setVisibility(View.GONE);
        toolbarProgress.setVisibility(View.VISIBLE);
        listProgress.setVisibility(View.VISIBLE);
        new ActivateUserThread(activity.getApplicationContext()).start();
        // The server check thread is started with pinging enabled.
        new CheckServerThread(activity.getApplicationContext()).enablePingServer(true).start();
    }

    /**
     * Receive broadcast about activation.
     */
    private class ActivateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "step" extra reads as 0.
            int step = intent.getIntExtra("step", 0);
            // While connected, the current node and the lists are left alone, and only the
            // spinners are cleared and checkServers runs.
            if (step == VpnConstants.STEP_SERVERS_CHECKED && !vpnAgent.isConnected()) {
                // The recommended node becomes the current node before the network check, so it is
                // set even if the method returns early.
                VpnConfig.currentNode = AppUtils.getRecommendedNode();

                int networkType = networkChecker.getNetworkType();
                // Network type 0 returns before the lists are rebuilt and before
                // activity.checkServers; the check has ended, so the spinners are cleared.
                if (networkType == NetworkTypeDetector.RADIO_OFF) {
                    resetLoadingState();
                    return;
                }
                // Null checks guard against a broadcast arriving before onCreateView has created
                // the adapters.
                if (freeAdapter != null && vipAdapter != null) {
                    freeAdapter.buildNodeList();
                    vipAdapter.buildNodeList();
                }
                if (handler.hasMessages(1)) {
                    handler.removeMessages(1);
                }
                resetLoadingState();

                // Returning here also skips the checkServers block below, so an unprepared agent
                // leaves server checking undone.
                if (!vpnAgent.isPrepared()) {
                    handler.removeMessages(1);
                    return;
                }
                selectedNode = AppUtils.getRecommendedNode();

                // Fresh adapters are built after selectedNode is set, so the lists redraw from the
                // rebuilt node data.
                initAdapters();
            }
            // On the disconnected path that did not return early this block runs too, so
            // resetLoadingState runs a second time before activity.checkServers.
            if (step == VpnConstants.STEP_SERVERS_CHECKED) {
                resetLoadingState();
                activity.checkServers();
            }
        }
    }
}
