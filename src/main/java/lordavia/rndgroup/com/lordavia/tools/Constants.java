/*
 * Holds the string keys shared across the app: field names for the JSON events that
 * AnalyticsApplication sends to EvaAnalyticsService, category and action names for analytics
 * events, and setting keys used with SettingsDAO and the old settings preferences. The values are
 * wire and storage names, so changing one changes what is sent or which stored value is found, and
 * the migration code reads and writes under these same keys.
 */
package lordavia.rndgroup.com.lordavia.tools;

public class Constants {
    /**
     Eva sender constants
     **/
    public final static String EVA_APP_PROTO = "proto";
    /**
     * sendEventToEva writes this group onto every outgoing event, along with the event time and
     * GPS fields. The signature, hardware_id, device_brand and device_model strings match the
     * literal keys in formBaseJson, so both JSON objects use the same field names.
     */
    public final static String EVA_APP_SIGNATURE = "signature";
    public final static String EVA_APP_NAME = "app";
    /**
     * This is a value, not a key: sendEventToEva writes it under EVA_APP_NAME as the fixed app
     * name.
     */
    public final static String EVA_APP_KIDIX = "gp_kidix";
    public final static String EVA_HARD_ID = "hardware_id";
    public final static String EVA_APP_VERSION = "app_version";
    public final static String EVA_DEVICE_BRAND = "device_brand";
    public final static String EVA_DEVICE_MODEL = "device_model";
    public final static String EVA_IS_TESTER = "is_tester";
    public final static String EVA_ONLINE = "device_network";

    /**
     * client_event_time gets System.currentTimeMillis() at send time; formJson writes category,
     * action and event_label only when the matching argument is non-null.
     */
    public final static String EVA_EVENT_TIME = "client_event_time";
    public final static String EVA_DEFINE_TIME = "define_time";
    public final static String EVA_CATEGORY = "category";
    public final static String EVA_ACTION = "action";
    public final static String EVA_EVENT_LABEL = "event_label";
    public final static String EVA_SESSION_ID = "session_id";

    /**
     * gps_available is read as a SettingsDAO key and written back under the same name as a boolean
     * JSON field. Only when its stored value equals "true" are the stored lat and lon copied into
     * the event under these two keys.
     */
    public static final String EVA_GPS_AVAILABLE = "gps_available";
    public static final String LAT = "lat";
    public static final String LON = "lon";

    /**
     Parents id preferences
     **/
    public final static String PARENT_ID = "parent_id";
    public final static String PARENT_NAME = "parent_name";

    /**
     Categories constants
     **/
    public final static String USER_EVENT_CAT = "user_event";
    /**
     * USER_EVENT_CAT is the category sendEnterScreen uses for screen events.
     */
    public final static String APP_EVENT_CAT = "app_event";

    /**
     Action constants
     **/
    // user events
    public final static String TAP = "press_btn";
    public final static String UPDATE = "update";
    public final static String START_CALL = "start_call";
    public final static String END_CALL = "end_call";

    // app events
    public final static String APP_START = "app_start";
    public static final String BAN_BY_TIME = "time_ban";
    public static final String BAN_BY_TIME_LIMIT = "time_limit_ban";
    public static final String BAN_NOT_ALLOWED = "not_allowed_ban";

    public static final String EXCEPTION = "exception";
    public static final String PERMISSION_REQUESTED = "request_permission";
    public static final String PERMISSION_OK = "accept_permission";
    public static final String PERMISSION_REFUSED = "refuse_permission";
    public static final String WRONG_PASSWORD = "wrong_password";
    public static final String SCAN_RESULT = "scan_result";
    public static final String REFUSED_SAVE_CHANGING = "refused_save_changing";
    public static final String SAVE_CHILD = "child";
    public static final String ATTEMPT_COUNTER = "attempt_counter";
    public static final String DEF_DIALER_ALLOWED = "default_dialer_allowed";
    public static final String SAVE_CHANGING = "save_changing";
    public static final String SET_DEFAULT_LAUNCHER = "set_default_launcher";
    public static final String RELEASE_TIME = "release_time";


    public static final String SCREEN_LOCKED = "screen_locked";
    public static final String ACTIVITY_FINISH = "finish";
    public static final String UPDATE_HOME_SCREEN = "update_home_screen";
    public static final String WALLPAPER_NUMBER = "wallpaper_number";

    /**
     Settings DAO constants
     **/

    public static final String ALL_INSTALLED_APPS = "apps";
    /**
     * The migrations store serialized CategoryTimeSettings under the three time keys (games,
     * education, other) and DailyLimits bytes under DAILY_LIMITS.
     */
    public static final String GAMES_TIMES ="games_times";
    public static final String EDU_TIMES = "edu_times";
    public static final String OTHERS_TIMES = "others_times";
    public static final String DAILY_LIMITS = "daily_limits";
    public static final String QRCODE = "pin";


    /**
     * Set to "done" once migrateDailyLimitsToV26 has written the doubled limits. PASSWORD through
     * CHOOSE_APPS_TUTOR are also keys in the old settings preferences, which migrateSharedPrefs
     * copies under the same names.
     */
    public static final String UPDATE_TO_26_VERSION = "update_to_26_version";
    public static final String NAVI_BAR = "navigation_bar";
    public static final String PASSWORD = "password";
    public static final String PROMO = "promo";
    public static final String FIRST_ENTER_TUTOR = "first_enter_tutor";
    public static final String CHOOSE_APPS_TUTOR = "tutor";
    public static final String GAMES_EXPIRED = "games_folder_expired";
    public static final String EDU_EXPIRED = "edu_folder_expired";
    public static final String OTHER_EXPIRED = "others_folder_expired";
}
