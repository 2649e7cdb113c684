/*
 * Holds only public static final String constants, grouped by name prefix: purchasable item
 * identifiers, purchase-flow and guide event keys, ad action and placement keys, and config names.
 * The class has no methods or state, so callers read the values directly.
 */
package co.mellevel.lib.vip.utils;

public class VipConstant {
    /**
     * The eight item values are all distinct, but some differ only by a trailing digit, such as
     * vpn_sub_month and vpn_sub_month1, so changing a suffix can make one constant equal or swap
     * with another.
     */
    public static final String IAB_PRODUCT_SUB_YEAR = "vpn_sub_year1";
    public static final String IAB_PRODUCT_ONE_MONTH = "vpn_day_30";
    public static final String IAB_PRODUCT_SIX_MONTH = "vpn_day_180";
    public static final String IAB_PRODUCT_YEARLY = "vpn_sub_year";
    public static final String IAB_PRODUCT_MONTHLY = "vpn_sub_month";
    public static final String IAB_PRODUCT_TRY_FREE = "vpn_sub_1month_trial";
    public static final String IAB_PRODUCT_SUB_MONTH = "vpn_sub_month1";
    public static final String IAB_PRODUCT_TRY_FREE_THREE_DAYS = "vpn_sub_1month_trial_3";


    /**
     * In this block each value is its constant's name in lower case, for example
     * VIP_PURCHASE_OWNED is vip_purchase_owned, so keeping that pattern when adding a key keeps
     * names and values mapped one to one.
     */
    public static final String VIP_ENTER_PAGE = "vip_enter_page";
    public static final String VIP_PURCHASE_CLICK = "vip_purchase_click";
    public static final String VIP_PURCHASE_SUCCESS = "vip_purchase_success";
    public static final String VIP_PURCHASE_FAIL = "vip_purchase_fail";
    public static final String VIP_PURCHASE_TRY_SHOW = "vip_purchase_try_show";
    public static final String VIP_PURCHASE_TRY_CLICK = "vip_purchase_try_click";
    public static final String VIP_PURCHASE_CANCEL = "vip_purchase_cancel";
    public static final String VIP_PURCHASE_PROCESS = "vip_purchase_process";
    public static final String VIP_PURCHASE_VERIFICATION_FAILED = "vip_purchase_verification_failed";
    public static final String VIP_PURCHASE_OWNED = "vip_purchase_owned";
    public static final String VIP_PURCHASE_IN_PROGRESS = "vip_purchase_in_progress";
    public static final String VIP_PURCHASE_GET_SUCCESS = "vip_purchase_get_success";
    public static final String VIP_PURCHASE_GET = "vip_purchase_get";
    public static final String VIP_PURCHASE_CHANGE_OK = "vip_purchase_change_ok";
    public static final String VIP_PURCHASE_CHANGE_FAIL = "vip_purchase_change_fail";

    // vip 引导日志统计
    public static final String VIP_GUIDE_SHOW = "vip_guide_show";
    public static final String VIP_GUIDE_CLICK = "vip_guide_click";



    /**
     * These keys follow the same lower-case-of-name pattern as the purchase keys above.
     */
    public static final String VIP_IAP_UNSUPPORT = "vip_iap_unsupport";

    public static final String VIP_AD_INSTALL = "vip_ad_install";
    public static final String VIP_AD_INSTALL_FIRST_DAY = "vip_ad_install_first_day";
    public static final String VIP_AD_INSTALL_CALLBACK = "vip_ad_install_callback";

    /**
     * Unlike the keys above, these values do not mirror their names: trial_vip drops the AD_ACTION
     * prefix, and both placements start with vpn_.
     */
    public static final String AD_ACTION_TRIAL_VIP = "trial_vip";
    public static final String AD_PLACEMENT_VIP_DISCONNECTED = "vpn_vip_disconnected";
    public static final String AD_PLACEMENT_VIP_CONNECTED = "vpn_vip_connected";

    /**
     * Only CONFIG_VIP_GUIDE carries a .json extension; CONFIG_VIP_DEFAULT_SKUDETAILS is a bare
     * name.
     */
    public static final String CONFIG_VIP_GUIDE = "vip_guide.json";
    public static final String CONFIG_VIP_DEFAULT_SKUDETAILS = "vip_default_skudetails";

}
