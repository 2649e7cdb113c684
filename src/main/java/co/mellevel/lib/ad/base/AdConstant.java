/*
 * Shared string keys and fixed values for the ad library: config entry keys, file and preference
 * names, ad type identifiers, stat name suffixes and one long interval. Nothing here is computed.
 * A config is only read back correctly when the code that writes it and the code that reads it use
 * the same constant. Changing a string value therefore breaks any stored or remote config that
 * still uses the old spelling.
 */
package co.mellevel.lib.ad.base;

public class AdConstant {
    /**
     * Per-ad entry keys; each constant's string value, not its name, is what appears in the data,
     * so KEY_DU_FB_IDS is looked up as "fbids".
     */
    public static final String KEY_FRESH_ID = "fresh_id";
    public static final String KEY_ID = "id";
    public static final String KEY_APP_PKG_NAME = "app_pkg_name";
    public static final String KEY_MIX_ID = "mix_id";
    public static final String KEY_MIX_FRESH_ID = "mix_fresh_id";
    public static final String KEY_MIX_RATIO = "mix_ratio";
    public static final String KEY_RETURN_AD_DELAY_MILLS = "return_delay_mills";
    public static final String KEY_AUTO_RELOAD = "auto_reload";
    /**
     * The value does not repeat the constant's prefix, so search for "fbids" when tracing where
     * this entry is produced.
     */
    public static final String KEY_DU_FB_IDS = "fbids";
    public static final String KEY_CONFIG = "config";
    public static final String KEY_RATIO = "ratio";
    public static final String KEY_USE_TRACK_URL = "use_track_url";
    public static final String KEY_AD_IMAGE_URL = "image_url";
    public static final String KEY_AD_ICON_URL = "icon_url";
    public static final String KEY_AD_IMAGE_NAME = "image_name";
    public static final String KEY_AD_ICON_NAME = "icon_name";
    public static final String KEY_AD_RATING = "rating";
    public static final String KEY_AD_NAME = "ad_name";
    public static final String KEY_AD_DESC = "ad_desc";
    public static final String KEY_AD_ACTION = "action";
    public static final String KEY_AD_CLICK = "ad_click";
    public static final String KEY_AD_DOWNLOAD = "download";
    public static final String KEY_AD_PLACEMENT = "ad_placement";
    public static final String KEY_AD_CONTENT_ID = "content_id";
    public static final String KEY_TYPE = "type";
    public static final String KEY_AD_LAYOUT_TYPE = "layout_type";
    public static final String KEY_WIDTH = "width";
    public static final String KEY_HEIGHT = "height";
    public static final String KEY_ENABLE = "enable";
    public static final String KEY_ID_CONFIG = "id_config";
    /**
     * Both id_config and ad_id_country_config are plain keys here; how their nested contents are
     * shaped is not defined in this class.
     */
    public static final String KEY_AD_ID_COUNTRY_CONFIG = "ad_id_country_config";
    public static final String KEY_SHOW_TIMES = "show_times";
    public static final String KEY_CACHE_SHOW_TIMES = "cache_show_times";
    public static final String KEY_CACHE_MINUTE = "cache_minute";

    /**
     * File name and preference key strings; the ".json" values are file names, while the others
     * name single preference entries.
     */
    public static final String HOME_AD_DAILY_PROMO_CONFIG = "home_ad_daily_promo_config.json";
    public static final String PREF_HOME_AD_SHOW_TIME = "pref_home_ad_show_time";
    public static final String HOME_AD_DAILY_LAST_PROMO_TIME = "home_ad_daily_last_promo_time";
    public static final String PREF_KEY_LAST_HOME_AD_LOADED = "last_home_ad_loaded";

    /**
     * Holds the same string "ad_placement" as KEY_AD_PLACEMENT, so a lookup with either constant
     * finds the same entry.
     */
    public static final String BUNDLE_EXTRA_AD_PLACEMENT_KEY = "ad_placement";
    public static final String KEY_HOME_AD = "home_ad";

    public static final String REMOTE_KEY_HOME_AD_CONFIG = "home_ad_config.json";
    public static final String MOB_VISTA_APP_WALL_UNIT_ID = "mob_vista_app_wall_unit_id";
    public static final String MOB_VISTA_FACEBOOK_ID = "mob_vista_facebook_id";
    public static final String MOB_VISTA_APP_ID = "mob_vista_app_id";
    public static final String MOB_VISTA_API_KEY = "mob_vista_api_key";
    /**
     * Preference file name, distinct from the config JSON names defined next to it.
     */
    public static final String PREF_AD_FILE_NAME = "ad.prefs";
    public static final String REMOTE_KEY_AD_CONFIG = "ad_config.json";

    /**
     * Ad type identifiers compared as exact strings; CT_NATIVE_SLOT_ID sits among them but is a
     * config key, not a type value.
     */
    public static final String TYPE_FULL_HOME = "full_home";
    public static final String TYPE_NATIVE_HOME = "native_home";
    public static final String TYPE_FULL_ADMOB = "full_admob";
    public static final String TYPE_FULL_FB = "full_fb";
    public static final String TYPE_FULL_APPLOVIN = "full_applovin";
    public static final String TYPE_NATIVE_ADMOB = "native_admob";
    public static final String TYPE_NATIVE_FB = "native_fb";
    public static final String TYPE_NATIVE_MOPUB = "native_mopub";
    public static final String TYPE_NATIVE_CT = "native_ct";
    public static final String TYPE_NATIVE_DU = "native_du";
    public static final String TYPE_NATIVE_MV = "native_mv";
    public static final String CT_NATIVE_SLOT_ID = "ct_native_slot_id";
    public static final String TYPE_NATIVE_ADVANCED_ADMOB = "native_advanced_admob";
    /**
     * Both begin with an underscore and differ only by "no", so a name built with one cannot
     * collide with a name built with the other.
     */
    public static final String CONSTANT_AD_SHOW = "_ad_show";
    public static final String CONSTANT_NO_AD_SHOW = "_no_ad_show";
    public static final long AD_STAT_INTERVAL = 20000;
}
