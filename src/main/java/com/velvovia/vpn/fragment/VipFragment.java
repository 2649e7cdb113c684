/*
 * Shows the VIP purchase screen of a VPN app: subscription offers priced from the store inventory,
 * the current VIP status and renewal details, a picker for the device's Google accounts, and
 * either an ad or a free-trial offer for non-VIP users. Billing runs through ChargeTask, whose
 * callbacks in purchaseListener keep the helper, query the inventory, charge purchases and report
 * results back into the UI. refreshUi redraws every view from VpnData and skuList, and is called
 * from lifecycle methods, charge results, the account menu and a user-update broadcast. Account
 * checks run on AccountSyncThread and post their results through handler to the main thread.
 * Receivers and the activity-result listener are registered in setup callbacks or lifecycle
 * methods and released in onDestroyView or onDestroy.
 */
package com.velvovia.vpn.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.AdLoaderV2;
import co.mellevel.lib.fb.activity.ACFaqActivity;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.net.ActivateUserThread;
import co.mellevel.lib.net.CheckServerThread;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.utils.VpnConstants;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnHelper;
import co.mellevel.lib.utils.VpnUtils;

import com.velvovia.vpn.activity.MainActivity;
import com.velvovia.vpn.app.VipWelcomeActivity;
import com.velvovia.vpn.subscription.IabBroadcastReceiver;
import com.velvovia.vpn.subscription.IabHelper;
import com.velvovia.vpn.subscription.Inventory;
import com.velvovia.vpn.subscription.Purchase;
import com.velvovia.vpn.subscription.SkuInfo;
import com.velvovia.vpn.subscription.UserActivator;
import com.velvovia.vpn.subscription.c.AccountListenerRegistry;
import com.velvovia.vpn.subscription.c.ChargeTask;
import com.velvovia.vpn.subscription.c.LastCheckStore;
import com.velvovia.vpn.subscription.model.SkuDetails;
import com.velvovia.vpn.subscription.b.PeriodParser;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.util.LogUtils;

import free.vpn.unblock.proxy.hinduvpn.R;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VipFragment extends BaseFragment implements View.OnClickListener,
        IabBroadcastReceiver.BillingBroadcastListener {

    private static final String TAG = "VipFragment";

    /**
     * Created in onCreate, so its posts run on the main thread; AccountSyncThread uses it to touch
     * views, menus and the user maps.
     */
    private Handler handler;
    /**
     * Set only in onSetupReady and cleared in onDestroy; null means billing is not ready, which
     * onClick, onResume and handleActivityResult all check.
     */
    private IabHelper billingHelper;
    /**
     * Registered on getContext() in onSetupReady and unregistered in onDestroy.
     */
    public IabBroadcastReceiver billingReceiver;
    /**
     * Offers in a fixed order: index 0 one month, 1 twelve months, 2 trial; refreshUi reads them
     * by these indexes.
     */
    private ArrayList<SkuDetails> skuList;
    /**
     * Two-decimal pattern used both to find the amount inside the store's price text and to print
     * per-month prices; for example 4.99916 prints as "5.00".
     */
    private DecimalFormat priceFormat = new DecimalFormat("0.00");
    private MainActivity mainActivity;
    private View rootView;

    /**
     * Account picked in the account menu; switchAccount applies it only once vpnUsers holds a user
     * for it.
     */
    public String selectedAccount;
    /**
     * Activated users keyed by account name, merged on the main thread when each AccountSyncThread
     * finishes; showAccountMenu starts a sync when its size differs from the device's account
     * count.
     */
    private Map<String, VpnUser> vpnUsers = new HashMap<>();
    private ChargeTask billingManager;
    /**
     * The running sync or null; startSync sets it and the sync's final posted runnable clears it,
     * so a second sync is not started while one runs.
     */
    private AccountSyncThread syncThread;
    /**
     * Child fragment holding a cached ad; its showing flag records whether it is currently added
     * to childFragmentManager.
     */
    private VipAdFragment adFragment;

    /**
     * True while the charge dialog is meant to be up; the dialog's dismiss listener uses it to
     * tell a user cancel, which shows the progress bar, from hideSyncChargeDialog, which clears
     * the flag first.
     */
    private boolean syncChargeShowing = false;
    /**
     * Set after onSaveInstanceState and cleared in onStart; refreshUi skips while it is set,
     * because committing a fragment transaction after state is saved throws an
     * IllegalStateException.
     */
    private boolean stateSaved = false;
    /**
     * False until initViews has assigned the view fields, so refreshUi does not run against
     * unassigned views.
     */
    private boolean viewsReady = false;

    private AlertDialog syncChargeDialog;
    private FragmentManager childFragmentManager;
    private Context appContext;

    // 标题栏
    private ImageView vipTopImage;
    private ImageView toolbarButton;
    private TextView remainDaysText;
    private LinearLayout vipDaysRemainLayout;

    // SKU 列表相关
    private View skuListLayout;
    private View singleMonthLayout;
    private TextView singleMonthNameText;
    private TextView singleMonthCurrencyText;
    private TextView singleMonthPriceText;
    private TextView singleMonthUnitText;
    private View oneYearLayout;
    private TextView oneYearNameText;
    private TextView oneYearCurrencyText;
    private TextView oneYearPriceText;
    private TextView oneYearUnitText;
    private View oneWeekTrialLayout;
    private TextView oneWeekTrialNameText;

    // 账号相关视图
    private View accountDivider;
    private View accountLayout;
    private ImageView accountCrownView;
    private TextView accountEmailText;
    private ImageView accountSelectButton;
    private ProgressBar checkingProgressBar;

    // 订阅成功视图
    private View successTipsLayout;
    private TextView planNameText; // 计划名称：1个月 12 个月
    private TextView renewedDateText; // 续费日期
    private TextView renewalStateText; // 自动续订状态已开启 OR 已关闭

    /**
     * Receives ChargeTask's events: setup outcome, inventory, purchase and charge results, each
     * turned into dialogs, charges or a redraw here.
     */
    private ChargeTask.ChargeCallback purchaseListener = new ChargeTask.ChargeCallback() {
        // Called when billing setup succeeds: keeps the helper, listens for purchase-update
        // broadcasts and asks for the inventory, which arrives in onInventory. Registration and
        // query are skipped when the fragment has no context, though the helper is still kept.
        @Override
        public void onSetupReady(IabHelper helper) {
            billingHelper = helper;
            billingReceiver = new IabBroadcastReceiver(VipFragment.this);
            IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
            if (getContext() != null) {
                getContext().registerReceiver(billingReceiver, broadcastFilter);
                billingManager.queryInventory();
            }
        }

        @Override
        public void onNotReady() {
            showBillingUnavailableDialog();
        }

        // Purchases found while the user is not a subscription VIP are charged without retry
        // before prices are updated and the view redrawn; the success event is tracked on every
        // inventory.
        @Override
        public void onInventory(Inventory inventory) {
            List<Purchase> list = inventory.getPurchases();
            if (list != null && list.size() > 0 && !VpnData.isSubscriptionVip()) {
                billingManager.chargePurchases(inventory.getPurchases(), false);
            }
            onPurchasesLoaded(inventory);
            trackEvent("vip_purchase_get_success");
        }

        @Override
        public void onQueryFailed() {
        }

        // The message from ChargeTask is shown as a purchase-failed dialog.
        @Override
        public void onInProgress(String message) {
            showPurchaseError(message);
        }

        // A null purchase is ignored, so no dialog is left showing without a charge behind it.
        @Override
        public void onPurchased(Purchase purchase) {
            if (purchase != null) {
                // The dialog is shown before charging. Both onChargeResult and onChargeDone
                // hide it.
                showSyncChargeDialog();
                billingManager.chargePurchase(purchase);
            }
        }

        // The charge dialog closes and the view redraws whatever the result; only success opens
        // the welcome screen as a paid VIP, and the server check runs in both cases.
        @Override
        public void onChargeResult(boolean success) {
            hideSyncChargeDialog();
            refreshUi();
            if (success) {
                // 打开订阅成功界面
                openVipWelcome(false);
            }
            checkServer();
        }

        // Only a retryable failure asks the user what to do; otherwise the dialog just closes.
        @Override
        public void onChargeDone(final List<Purchase> purchases, final boolean retry) {
            hideSyncChargeDialog();

            if (retry) {
                showChargeRetryDialog(purchases, retry);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup is asynchronous. purchaseListener receives either onSetupReady or onNotReady.
        billingManager = new ChargeTask(getActivity(), purchaseListener);
        billingManager.setup();

        handler = new Handler();
        initSkuList();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // appContext is set once and reused when the view is re-created, so vipStatusReceiver is
        // registered and unregistered on the same context.
        if (appContext == null) {
            appContext = getActivity();
        }

        // Inflated once and kept, so a re-created view returns the same root and initViews finds
        // the same child views.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_vip, container, false);
        }
        childFragmentManager = getChildFragmentManager();
        initViews();

        // Drawn from current VpnData before the receiver is registered; later user updates redraw
        // through vipStatusReceiver.
        refreshUi();

        appContext.registerReceiver(vipStatusReceiver, new IntentFilter(
                VpnHelper.getActivateStatusAction()));
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host is cast here, so onResume and onDestroyView rely on it being a MainActivity;
        // updateBillingState then picks ad or trial once per activity creation.
        mainActivity = (MainActivity) getActivity();
        updateBillingState();
    }

    @Override
    public void onStart() {
        super.onStart();
        stateSaved = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the user activation on each resume, only while the network is connected.
        if (AppUtils.isNetworkConnected(getContext())) {
            new ActivateUserThread(appContext).start();
        }

        // A null helper means setup has not succeeded yet, and the setup started in onCreate is
        // left to finish. Otherwise a finished setup re-queries the inventory so prices and owned
        // purchases are current, and an unfinished one is retried.
        if (billingHelper != null) {
            if (billingHelper.isSetupDone()) {
                billingManager.queryInventory();
            } else {
                billingManager.setup();
            }
        }
        // Lets MainActivity pass purchase flow results to handleActivityResult; cleared in
        // onDestroyView.
        mainActivity.setActivityResultListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps the charge dialog from outliving the visible screen, and also hides the progress
        // bar if the user had cancelled that dialog.
        hideSyncChargeDialog();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }

    /**
     * Placeholder offers until updateSkuPrices overwrites price and currency from the inventory;
     * the trial entry has an empty product id.
     */
    private void initSkuList() {
        skuList = new ArrayList<>();

        SkuDetails singleMonthSkuDetail = new SkuDetails("vip_1_month", "1", "");
        SkuDetails oneYearSkuDetail = new SkuDetails("vip_12_months", "12", "");
        SkuDetails oneWeekTrialSkuDetail = new SkuDetails("", "1", "0");

        skuList.add(singleMonthSkuDetail);
        skuList.add(oneYearSkuDetail);
        skuList.add(oneWeekTrialSkuDetail);
    }

    private void initViews() {
        // Cleared first so refreshUi stays out while lookups are half done.
        viewsReady = false;

        vipTopImage = (ImageView) rootView.findViewById(R.id.vip_top_imgview);
        toolbarButton = (ImageView) rootView.findViewById(R.id.toolbar_btn_view);
        toolbarButton.setVisibility(View.VISIBLE);
        remainDaysText = (TextView) rootView.findViewById(R.id.vip_remain_days_text);
        vipDaysRemainLayout = (LinearLayout) rootView.findViewById(R.id.vip_2_days_remain_layout);

        skuListLayout = rootView.findViewById(R.id.fragment_vip_sku_list);
        singleMonthLayout = rootView.findViewById(R.id.vip_sku_list_single_month_layout);
        singleMonthNameText = (TextView) rootView.findViewById(R.id.vip_sku_list_name_single_month);
        singleMonthCurrencyText = (TextView) rootView.findViewById(R.id.vip_sku_list_currency_single_month);
        singleMonthPriceText = (TextView) rootView.findViewById(R.id.vip_sku_list_price_single_month);
        singleMonthUnitText = (TextView) rootView.findViewById(R.id.vip_sku_list_unit_single_month);

        oneYearLayout = rootView.findViewById(R.id.vip_sku_list_one_year_layout);
        oneYearNameText = (TextView) rootView.findViewById(R.id.vip_sku_list_name_one_year);
        oneYearCurrencyText = (TextView) rootView.findViewById(R.id.vip_sku_list_currency_one_year);
        oneYearPriceText = (TextView) rootView.findViewById(R.id.vip_sku_list_price_one_year);
        oneYearUnitText = (TextView) rootView.findViewById(R.id.vip_sku_list_unit_one_year);

        oneWeekTrialLayout = rootView.findViewById(R.id.vip_sku_list_oneweek_trial_layout);
        oneWeekTrialNameText = (TextView) rootView.findViewById(R.id.vip_sku_list_name_oneweek_trial);

        accountDivider = rootView.findViewById(R.id.fragment_vip_account_divider);
        accountLayout = rootView.findViewById(R.id.fragment_vip_account_layout);
        accountCrownView = (ImageView) rootView.findViewById(R.id.fragment_vip_account_crown_view);
        accountEmailText = (TextView) rootView.findViewById(R.id.fragment_vip_account_email_text);
        accountSelectButton = (ImageView) rootView.findViewById(R.id.fragment_vip_account_select_btn);
        checkingProgressBar = (ProgressBar) rootView.findViewById(R.id.fragment_vip_checking_progressbar);

        successTipsLayout = rootView.findViewById(R.id.fragment_vip_sussce_tips_layout);
        renewalStateText = (TextView) rootView.findViewById(R.id.vip_renewal_state_text);
        renewedDateText = (TextView) rootView.findViewById(R.id.vip_renewed_date);
        planNameText = (TextView) rootView.findViewById(R.id.vip_plan_name);

        // Every clickable view goes to onClick, which dispatches on the view id.
        singleMonthLayout.setOnClickListener(this);
        oneYearLayout.setOnClickListener(this);
        oneWeekTrialLayout.setOnClickListener(this);
        accountLayout.setOnClickListener(this);
        toolbarButton.setOnClickListener(this);

        viewsReady = true;
    }

    /**
     * For VIP users any ad fragment is removed. For others a showing ad is removed first and
     * showAdOrTrial decides again, so the ad is replaced rather than added twice.
     */
    private void updateBillingState() {
        if (isVip2()) {
            if (adFragment != null) {
                childFragmentManager.beginTransaction().remove(adFragment).commit();
                adFragment.setShowing(false);
            }
        } else {
            if (adFragment != null) {
                if (adFragment.isShowing()) {
                    childFragmentManager.beginTransaction().remove(adFragment).commit();
                    adFragment.setShowing(false);
                }
                showAdOrTrial();
            } else {
                showAdOrTrial();
            }
        }
    }

    /**
     * Redraws from VpnData in three states: subscription VIP (renewal details, offers hidden), VIP
     * without subscription (offers plus a remaining-days badge), and non-VIP (offers only). Offer
     * texts and the account email are then written in every state.
     */
    private void refreshUi() {
        if (stateSaved || !viewsReady) {
            return;
        }

        if (isVip2()) {
            // Wrapped so a failing transaction does not stop the rest of the redraw.
            try {
                if (adFragment != null) {
                    childFragmentManager.beginTransaction().remove(adFragment).commit();
                    adFragment.setShowing(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            vipTopImage.setImageResource(R.drawable.vip_main_promotion_vip);
            if (VpnData.isSubscriptionVip()) {
                vipDaysRemainLayout.setVisibility(View.GONE);
                skuListLayout.setVisibility(View.GONE);
                successTipsLayout.setVisibility(View.VISIBLE);
                accountDivider.setVisibility(View.GONE);

                accountLayout.setBackgroundResource(R.color.vip_account_layout_bg_vip);
                accountEmailText.setTextColor(getResources().getColor(R.color.vip_account_text_color_vip));
                accountSelectButton.setImageResource(R.drawable.ic_arrow_drop_down_white_24dp);

                // 续费日期
                String dateString = formatDate(VpnData.getExpireTime());
                if (TextUtils.isEmpty(dateString)) {
                    renewedDateText.setVisibility(View.GONE);
                } else {
                    renewedDateText.setVisibility(View.VISIBLE);
                    renewedDateText.setText(dateString);
                }

                if (VpnData.isAutoRenewing()) {
                    renewalStateText.setText(getString(R.string.vip_switch_on));
                } else {
                    renewalStateText.setText(getString(R.string.vip_switch_off));
                }

                // Service types 1, 100003 and 100007 show the one-month plan name and 3 the
                // one-year name; any other clears the name.
                int serviceType = VpnData.getVpnUser().getVipInfo().getServiceType();
                if (serviceType == 1 || serviceType == 100003 || serviceType == 100007) {
                    planNameText.setText(R.string.vip_plan_name_one_month);
                } else if (serviceType == 3) {
                    planNameText.setText(R.string.vip_plan_name_one_year);
                } else {
                    planNameText.setText("");
                }
            } else {
                skuListLayout.setVisibility(View.VISIBLE);
                successTipsLayout.setVisibility(View.GONE);
                accountDivider.setVisibility(View.VISIBLE);

                accountLayout.setBackgroundResource(R.color.vip_account_layout_bg_vip);
                accountEmailText.setTextColor(getResources().getColor(R.color.vip_account_text_color_vip));
                accountSelectButton.setImageResource(R.drawable.ic_arrow_drop_down_white_24dp);

                // Non-zero only within the last two days of VIP time; 0 hides the badge.
                int remainDays = getRemainingDaysTier();
                if (remainDays > 0) {
                    vipDaysRemainLayout.setVisibility(View.VISIBLE);
                    remainDaysText.setText(remainDays + "");
                } else {
                    vipDaysRemainLayout.setVisibility(View.GONE);
                }
            }
        } else {
            vipTopImage.setImageResource(R.drawable.vip_main_promotion_normal);
            vipDaysRemainLayout.setVisibility(View.GONE);
            skuListLayout.setVisibility(View.VISIBLE);
            successTipsLayout.setVisibility(View.GONE);
            accountDivider.setVisibility(View.VISIBLE);

            accountLayout.setBackgroundResource(R.color.vip_account_layout_bg_vip);
            accountEmailText.setTextColor(getResources().getColor(R.color.vip_account_text_color_vip));
            accountSelectButton.setImageResource(R.drawable.ic_arrow_drop_down_white_24dp);
        }

        // The one-year row shows a per-month price from formatPricePerMonth, so both rows use the
        // "/month" unit.
        String monthString = getResources().getString(R.string.month);
        String monthsString = getResources().getString(R.string.months);

        SkuDetails monthSkuDetail = skuList.get(0);
        singleMonthNameText.setText(monthSkuDetail.period + " " + monthString);
        singleMonthCurrencyText.setText(monthSkuDetail.currency);
        singleMonthPriceText.setText(monthSkuDetail.price);
        singleMonthUnitText.setText("/" + monthString.toLowerCase());

        SkuDetails yearSkuDetail = skuList.get(1);
        oneYearNameText.setText(yearSkuDetail.period + " " + monthsString);
        oneYearCurrencyText.setText(yearSkuDetail.currency);
        oneYearPriceText.setText(yearSkuDetail.price);
        oneYearUnitText.setText("/" + monthString.toLowerCase());

        SkuDetails freeSkuDetail = skuList.get(2);
        oneWeekTrialNameText.setText(getString(R.string.vip_try_vip_free));

        // Written from VpnUtils on each redraw, so after an account menu choice the label keeps
        // the chosen email only if switchAccount stored it.
        accountEmailText.setText(VpnUtils.getGoogleAccount(getContext()));
    }

    /**
     * Builds abbreviated month, two-digit day, a comma and four-digit year in US English from
     * epoch milliseconds, regardless of the device locale.
     */
    private String formatDate(long timeMillis) {
        Date date = new Date(timeMillis);
        String month = String.format(Locale.US, "%tb", date);
        String day = String.format(Locale.US, "%td", date);
        String year = String.format(Locale.US, "%tY", date);

        StringBuilder builder = new StringBuilder();
        builder.append(month).append(" ").append(day).append(", ").append(year);
        return builder.toString();
    }


    private boolean isVip2() {
        return VpnData.isVipUser();
    }

    /**
     * Maps remaining seconds to a day count: 100000 s gives 2, 3600 s gives 1, and 0 or 200000 s
     * give 0.
     */
    private int getRemainingDaysTier() {
        int result = 0;
        long remainingSeconds = VpnData.getRemainSeconds();
        if (remainingSeconds <= 0 || remainingSeconds > 86400 * 2) {
            return result;
        }

        if (remainingSeconds > 86400 && remainingSeconds <= 86400 * 2) {
            result = 2;
        } else if (remainingSeconds <= 86400) {
            result = 1;
        }

        return result;
    }


    /**
     * When an ad for the current placement is cached, the trial row is hidden and the ad fragment
     * added into its container; otherwise the trial row shows and an ad is preloaded for a later
     * call. Each path logs its own stat event.
     */
    private void showAdOrTrial() {
        if (AdLoaderV2.isCachedAdExist(appContext, getAdPlacement())) {
            oneWeekTrialLayout.setVisibility(View.GONE);
            adFragment = new VipAdFragment();
            adFragment.setAdVisibility(View.VISIBLE);
            childFragmentManager.beginTransaction().add(R.id.layout_free_vip_ad, adFragment).commit();
            adFragment.setShowing(true);
            StatAgent.onEvent(getContext(), "vip_adshow");
        } else {
            StatAgent.onEvent(getContext(), "vip_purchase_tryshow");
            oneWeekTrialLayout.setVisibility(View.VISIBLE);
            AdLoaderV2.preLoadAdReturnFirst(appContext, getAdPlacement());
        }
    }

    /**
     * Placement is "vip" or "vip_connected", so the cached-ad check and the preload match only
     * while the VPN connection state is unchanged.
     */
    private String getAdPlacement() {
        return "vip" + (VpnAgent.getInstance().isConnected() ? "_connected" : "");
    }

    /**
     * Redraws only on the user-updated step; other steps of the activation broadcast are ignored.
     */
    private BroadcastReceiver vipStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int step = intent.getIntExtra("step", 0);
            if (step == VpnConstants.STEP_USER_UPDATED) {
                refreshUi();
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Registered in onCreateView, so each view has the receiver once.
        if (vipStatusReceiver != null) {
            appContext.unregisterReceiver(vipStatusReceiver);
        }
        // Pairs with setActivityResultListener in onResume.
        mainActivity.clearActivityResultListener();
    }

    /**
     * Prices are updated before the redraw so refreshUi shows the store values.
     */
    private void onPurchasesLoaded(Inventory inventory) {
        updateSkuPrices(inventory);
        refreshUi();
    }

    /**
     * For each offer, the inventory entry for its product id supplies price and currency. The
     * price changes only when a per-month value could be computed, while currency is always
     * overwritten, so an offer with no store entry ends with an empty currency. A null inventory
     * leaves everything untouched.
     */
    private void updateSkuPrices(Inventory inventory) {
        if (inventory == null || skuList == null) {
            return;
        }

        for (int i = 0; i < skuList.size(); i++) {
            SkuDetails sd = skuList.get(i);
            String sku = sd.sku;
            SkuInfo skuInfo = inventory.getSkuInfo(sku);
            String pricePerMonth = formatPricePerMonth(skuInfo);
            if (LogUtils.isEnabled()) {
                LogUtils.logDebug(TAG, "sku: " + sku + "pricePerMonth: " + pricePerMonth);
            }
            if (skuInfo != null && pricePerMonth != null) {
                sd.price = pricePerMonth;
            }
            sd.currency = formatPriceSymbol(skuInfo);
        }
    }

    /**
     * Converts micros to a unit price and divides it by the period in months, but only when its
     * two-decimal text appears in the store's display price: 59990000 micros, "$59.99" and 12
     * months give "5.00". A month count of -1, no match or any exception yields null, which keeps
     * the placeholder price.
     */
    private String formatPricePerMonth(SkuInfo skuInfo) {
        String result = null;
        try {
            if (skuInfo != null) {
                int months = PeriodParser.getMonths(skuInfo.getSubscriptionPeriod());
                if (months != -1) {
                    double price = skuInfo.getPriceAmountMicros() / 1000000.0;
                    if (skuInfo.getPrice().contains(priceFormat.format(price))) {
                        result = priceFormat.format(price / months);
                    }
                }
            }
        } catch (Throwable th) {
            Log.e(TAG, "", th);
        }
        return result;
    }

    /**
     * Returns the text before the amount in the display price: "$59.99" gives "$", while "59.99 €"
     * gives "" because the amount starts the string. No match or an exception also yields "".
     */
    private String formatPriceSymbol(SkuInfo skuInfo) {
        try {
            if (skuInfo != null) {
                double price = skuInfo.getPriceAmountMicros() / 1000000.0;
                String details = skuInfo.getPrice();
                String formattedAmount = priceFormat.format(price);
                if (details.contains(formattedAmount)) {
                    return details.substring(0, details.indexOf(formattedAmount));
                }
            }
        } catch (Throwable th) {
            Log.e(TAG, "", th);
        }
        return "";
    }

    /**
     * Lists the device accounts followed by an add-account entry, each account with a VIP or
     * default icon. The add entry must stay last: the icon loop gives an intent to the last item,
     * and the click listener treats any item with an intent as that entry.
     */
    private void showAccountMenu() {
        PopupMenu popupMenu = new PopupMenu(getContext(), accountLayout, Gravity.END);
        try {
            // Reflection on the support PopupMenu's private helper forces icons to show; if it
            // fails the menu still opens, just without icons.
            Field mPopup = popupMenu.getClass().getDeclaredField("mPopup");
            mPopup.setAccessible(true);
            MenuPopupHelper mPopupHelper = (MenuPopupHelper) mPopup.get(popupMenu);
            mPopupHelper.setForceShowIcon(true);
        } catch (Throwable th) {
            th.printStackTrace();
        }
        List<String> accountList = VpnUtils.getGoogleAccounts(getContext());
        for (String account : accountList) {
            popupMenu.getMenu().add(account);
        }
        // A size mismatch means some accounts may have no cached user, so a sync checks them and
        // updates icons in this open menu as results arrive.
        if (vpnUsers.size() != accountList.size()) {
            AccountSyncThread thread = new AccountSyncThread(popupMenu.getMenu());
            thread.startSync(accountList);
            AccountListenerRegistry.getInstance().register(thread);
        }
        popupMenu.getMenu().add(getString(R.string.vip_add_account));
        for (int i = 0; i < popupMenu.getMenu().size(); i++) {
            MenuItem item = popupMenu.getMenu().getItem(i);
            if (i == popupMenu.getMenu().size() - 1) {
                // 最后一个 添加账号
                Intent intent = new Intent("android.settings.ADD_ACCOUNT_SETTINGS");
                item.setIntent(intent);
                item.setIcon(R.drawable.ic_add_green_24dp);
            } else if (isVipAccount(item.getTitle().toString())) {
                item.setIcon(R.drawable.ic_vip_gold_24dp);
            } else {
                item.setIcon(R.drawable.ic_vip_default_24dp);
            }
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getIntent() != null) {
                    startActivity(menuItem.getIntent());
                } else {
                    // The label changes at once; switchAccount applies the choice only if the
                    // account is cached, and the sync's final step calls switchAccount again for
                    // accounts resolved later.
                    selectedAccount = menuItem.getTitle().toString();
                    accountEmailText.setText(selectedAccount);
                    accountCrownView.setImageResource(R.drawable.ic_vip_default_24dp);
                    switchAccount();
                    refreshUi();
                }
                return true;
            }
        });
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu popupMenu) {
                if (isVip2() && VpnData.isSubscriptionVip()) {
                    accountSelectButton.setImageResource(R.drawable.ic_arrow_drop_down_white_24dp);
                } else {
                    accountSelectButton.setImageResource(R.drawable.ic_arrow_drop_down_white_24dp);
                }
            }
        });
        // The arrow points up while the menu is open and goes back down in the dismiss listener.
        if (isVip2() && VpnData.isSubscriptionVip()) {
            accountSelectButton.setImageResource(R.drawable.ic_arrow_drop_up_white_24dp);
        } else {
            accountSelectButton.setImageResource(R.drawable.ic_arrow_drop_up_white_24dp);
        }
        popupMenu.show();
    }

    /**
     * A cached user decides; otherwise only the current account can show as VIP, taken from the
     * global VpnData state.
     */
    private boolean isVipAccount(String account) {
        if (vpnUsers.containsKey(account)) {
            return vpnUsers.get(account).isVip();
        } else {
            return account.equals(VpnUtils.getGoogleAccount(getContext())) && VpnData.isVipUser();
        }
    }

    @Override
    public void receivedBroadcast() {
        if (LogUtils.isEnabled()) {
            LogUtils.logDebug(TAG, "receivedBroadcast");
        }
    }

    /**
     * Returns false while billingHelper is null, before setup succeeds or after onDestroy;
     * otherwise returns the helper's answer.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return billingHelper != null && billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Activates users for accounts missing from vpnUsers on a background thread. Results reach
     * usersByAccount and the menu only through handler posts, so both are changed on the main
     * thread.
     */
    private class AccountSyncThread extends Thread {
        private List<String> accountNames;
        private Map<String, VpnUser> usersByAccount = new HashMap<>();
        private Menu menu;

        private AccountSyncThread(Menu menu) {
            this.menu = menu;
        }

        /**
         * Starts only when no other sync is running; a call made while one runs leaves this thread
         * unstarted. The progress bar shows until the final post hides it.
         */
        private synchronized void startSync(List<String> accounts) {
            if (syncThread == null) {
                syncThread = this;
                accountNames = accounts;
                checkingProgressBar.setVisibility(View.VISIBLE);
                start();
            }
        }

        @Override
        public void run() {
            // accountNames was set before start(), so the new thread sees it without locking.
            for (String account : accountNames) {
                if (!vpnUsers.containsKey(account)) {
                    checkAccount(account);
                }
            }
            // Posted after every checkAccount post on the same handler, so the map is complete
            // when it joins vpnUsers, which keeps the users cached by earlier syncs.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    vpnUsers.putAll(usersByAccount);
                    checkingProgressBar.setVisibility(View.GONE);
                    syncThread = null;
                    switchAccount();
                }
            });
        }

        /**
         * activateUser runs on this background thread and its result is posted back. A null user
         * leaves no cache entry, so that account is checked again on the next sync, and its icon
         * is set to default.
         */
        private void checkAccount(final String account) {
            final VpnUser user = UserActivator.activateUser(getContext(), account);
            final boolean vipUser = user != null && user.isVip();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (user != null) {
                        usersByAccount.put(account, user);
                    }
                    // Items are matched by title, so every entry equal to the account name gets
                    // the icon; a null menu skips icon updates.
                    for (int i = 0; menu != null && i < menu.size(); i++) {
                        MenuItem item = menu.getItem(i);
                        if (item.getTitle().equals(account)) {
                            item.setIcon(vipUser ? R.drawable.ic_vip_gold_24dp : R.drawable.ic_vip_default_24dp);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        // Each offer tap logs its product id, then starts the purchase only when setup is done;
        // otherwise the unavailable dialog shows.
        int id = view.getId();
        if (id == R.id.vip_sku_list_single_month_layout) {
            trackEventWithParam("vip_purchase_click", "type", "vip_1_month");
            if (billingHelper != null && billingHelper.isSetupDone()) {
                billingManager.launchPurchase(getActivity(), "vip_1_month");
            } else {
                showBillingUnavailableDialog();
            }
        } else if (id == R.id.vip_sku_list_one_year_layout) {
            trackEventWithParam("vip_purchase_click", "type", "vip_12_months");
            if (billingHelper != null && billingHelper.isSetupDone()) {
                billingManager.launchPurchase(getActivity(), "vip_12_months");
            } else {
                showBillingUnavailableDialog();
            }
        } else if (id == R.id.vip_sku_list_oneweek_trial_layout) {
            // The trial row launches its own product id; skuList's trial entry is not used for the
            // purchase.
            trackEventWithParam("vip_purchase_click", "type", "vpn_sub_1month_trial");
            if (billingHelper != null && billingHelper.isSetupDone()) {
                billingManager.launchPurchase(getActivity(), "vpn_sub_1month_trial");
            } else {
                showBillingUnavailableDialog();
            }
            StatAgent.onEvent(getContext(), "vip_purchase_tryclick");
        } else if (id == R.id.fragment_vip_account_layout) {
            showAccountMenu();
        } else if (view.getId() == R.id.toolbar_btn_view) {
            // VIP users open the FAQ as "vip_user" with email required; others open it as "vip".
            Intent intent = new Intent(appContext, ACFaqActivity.class);
            if (VpnData.isVipUser()) {
                intent.putExtra("type", "vip_user");
                intent.putExtra("email_required", true);
            } else {
                intent.putExtra("type", "vip");
            }
            startActivity(intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses getContext() rather than appContext because that is where onSetupReady registered
        // the receiver.
        if (billingReceiver != null) {
            getContext().unregisterReceiver(billingReceiver);
        }

        if (LogUtils.isEnabled()) {
            LogUtils.logDebug(TAG, "Destroying helper.");
        }
        // Disposing and nulling makes later handleActivityResult and onResume checks treat billing
        // as not ready.
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
    }

    /**
     * Does nothing unless an account is chosen and its user is cached. Otherwise it stores the
     * account, makes its user global and saves it; a server check follows only when
     * VpnData.isVipUser() agrees with that user's isVip().
     */
    private void switchAccount() {
        if (!TextUtils.isEmpty(selectedAccount) && vpnUsers.containsKey(selectedAccount)) {
            VpnUtils.setGoogleAccount(selectedAccount);
            VpnData.user = vpnUsers.get(selectedAccount);
            VpnUtils.saveUser(getContext(), VpnData.user);
            boolean vipStateSame = VpnData.isVipUser() == VpnData.user.isVip();
            if (vipStateSame) {
                checkServer();
            }
        }
    }

    /**
     * Starts a server check with ping enabled on the application context and records the start
     * time, not the finish, in LastCheckStore.
     */
    private void checkServer() {
        new CheckServerThread(getContext().getApplicationContext())
                .enablePingServer(true)
                .start();
        LastCheckStore.getInstance().setLastCheckTime(System.currentTimeMillis());
    }

    /**
     * Skipped without a live activity. While the VPN is connected the dialog has only a cancel
     * button and the second message; otherwise it adds OK. show() is wrapped so a failure to show
     * does not crash the screen.
     */
    private void showBillingUnavailableDialog() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    dialog.dismiss();
                } else if (which == DialogInterface.BUTTON_POSITIVE) {
                    dialog.dismiss();
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle(R.string.error_no_bill_service);
        builder.setNegativeButton(R.string.dialog_cancel, listener);
        if (VpnAgent.getInstance().isConnected()) {
            builder.setMessage(R.string.error_no_bill_service_message2);
        } else {
            builder.setMessage(R.string.error_no_bill_service_message);
            builder.setPositiveButton(R.string.dialog_ok, listener);
        }
        try {
            builder.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * OK-only dialog carrying the message passed in from ChargeTask.
     */
    private void showPurchaseError(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.error_purchase_failed);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.dialog_ok, null);
        builder.show();
    }

    /**
     * Retry charges the same purchases again with the same retry flag, showing the charge dialog
     * first when retrying; Later does nothing, so the purchases remain for a later inventory query
     * to find and charge.
     */
    private void showChargeRetryDialog(final List<Purchase> purchases, final boolean retry) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (retry) {
                        showSyncChargeDialog();
                    }
                    billingManager.chargePurchases(purchases, retry);
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.error_charge_failed);
        builder.setPositiveButton(R.string.purchase_charge_retry, listener);
        builder.setNegativeButton(R.string.purchase_charge_later, listener);
        builder.show();
    }

    /**
     * Built once and reused; calling it while the dialog is visible does nothing. The dialog is
     * cancelable, and if the user dismisses it mid-charge the listener shows the progress bar in
     * its place.
     */
    private void showSyncChargeDialog() {
        if (syncChargeDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(true);
            builder.setView(R.layout.fragment_vip_sync_charge_dialog);
            syncChargeDialog = builder.create();
            syncChargeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (syncChargeShowing) {
                        checkingProgressBar.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        if (!syncChargeDialog.isShowing()) {
            syncChargeDialog.show();
            syncChargeShowing = true;
        }
    }

    /**
     * If the user had already cancelled the dialog, the progress bar shown in its place is hidden.
     * The flag is cleared before dismiss so the dismiss listener does not bring the bar back.
     */
    private void hideSyncChargeDialog() {
        if (syncChargeDialog != null && !syncChargeDialog.isShowing() && syncChargeShowing) {
            checkingProgressBar.setVisibility(View.GONE);
        }
        syncChargeShowing = false;
        if (syncChargeDialog != null && syncChargeDialog.isShowing()) {
            syncChargeDialog.dismiss();
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings back an existing welcome screen, clearing screens above it,
     * rather than starting a second one.
     */
    private void openVipWelcome(boolean freeVip) {
        Intent intent = new Intent(getActivity(), VipWelcomeActivity.class);
        intent.putExtra("free_vip", freeVip);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    // 输入 eventName 发送事件 & country 的值
    public void trackEvent(String eventName) {
        trackEventWithParam(eventName, null, null);
    }

    // 除了传入 eventName & country 的值，还可以传入一个类似于 url 中的 key & value
    public void trackEventWithParam(String eventName, String key, String value) {
        // "country" is always sent; the extra key and value are added only when both are non-null.
        Map<String, String> map = new HashMap<>();
        map.put("country", AppUtils.getCountryCodeOrUnknown(getContext()));
        if (key != null && value != null) {
            map.put(key, value);
        }
        StatAgent.onEvent(getContext(), eventName, map);
    }
}
