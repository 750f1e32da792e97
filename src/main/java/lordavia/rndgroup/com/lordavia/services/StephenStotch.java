package lordavia.rndgroup.com.lordavia.services;

import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import lordavia.rndgroup.com.lordavia.CategoryTimeSettings;
import lordavia.rndgroup.com.lordavia.DailyLimits;
import lordavia.rndgroup.com.lordavia.Utils;
import lordavia.rndgroup.com.lordavia.adapters.CustomGridAdapter;
import lordavia.rndgroup.com.lordavia.tools.AnalyticsApplication;
import lordavia.rndgroup.com.lordavia.tools.Constants;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The guard of the child mode. Every second it looks at the app in front and sends the device
 * home when that app is not allowed now; it counts the time of allowed apps against their
 * folder's daily limit, and filters calls through PhoneCallListener. It restarts itself unless a
 * start with the extra "PRivet" asked for the stop.
 */
public class StephenStotch extends Service {

    private static final long CHECK_PERIOD = 1000;

    private static final String[] FOLDERS = {"games", "education", "other"};
    private static final String[] TIMES = {"games_times", "edu_times", "others_times"};
    private static final String[] EXPIRED = {"games_folder_expired", "edu_folder_expired", "others_folder_expired"};

    private AnalyticsApplication application;
    private UsageStatsManager usageStatsManager;
    private TelephonyManager telephonyManager;
    private PhoneCallListener phoneCallListener;
    private Handler handler;
    private boolean stopWanted;

    private String frontApp;
    private long lastQuery;
    private long lastCheck;

    private final Runnable checker = new Runnable() {
        @Override
        public void run() {
            checkFrontApp();
            handler.postDelayed(this, CHECK_PERIOD);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = (AnalyticsApplication) getApplication();
        usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);

        // Recreated by the system in a new process, the guard has no splash to load the book.
        if (Utils.contacts == null) {
            Utils.loadContacts(application);
        }
        Object filterMode = null;
        if (Utils.contacts.isEnabled()) {
            filterMode = Boolean.TRUE;
        } else if (!application.settingsDAO.getSettingsValue("default_dialer_allowed").equals("")) {
            filterMode = Boolean.FALSE;
        }
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneCallListener = new PhoneCallListener(telephonyManager, application, filterMode);
        phoneCallListener.updateNumbers();
        telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);

        lastQuery = System.currentTimeMillis() - CHECK_PERIOD;
        lastCheck = SystemClock.elapsedRealtime();
        handler = new Handler();
        handler.postDelayed(checker, CHECK_PERIOD);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("PRivet")) {
            stopWanted = true;
        }
        return START_STICKY;
    }

    /**
     * One look at the app in front: the usage events since the last look tell which app came to
     * the front; the time since the last look is counted for it when it is allowed.
     */
    void checkFrontApp() {
        long now = System.currentTimeMillis();
        UsageEvents events = usageStatsManager.queryEvents(lastQuery, now);
        lastQuery = now;
        UsageEvents.Event event = new UsageEvents.Event();
        while (events != null && events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                frontApp = event.getPackageName();
            } else if (event.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND
                    && event.getPackageName().equals(frontApp)) {
                frontApp = null;
            }
        }
        long spent = SystemClock.elapsedRealtime() - lastCheck;
        lastCheck = SystemClock.elapsedRealtime();

        DailyLimits limits = (DailyLimits) application.settingsDAO.getSettingsValue("daily_limits");
        if (frontApp != null && !frontApp.equals(getPackageName())) {
            int folder = findFolder(frontApp);
            if (folder < 0) {
                if (!(frontApp.equals(Utils.defaultCaller) && Utils.contacts.isEnabled())) {
                    sendHome(Constants.BAN_NOT_ALLOWED);
                }
            } else {
                CategoryTimeSettings times = (CategoryTimeSettings) application.settingsDAO.getSettingsValue(TIMES[folder]);
                if (times.getEnabled() && !new CustomGridAdapter(application, null, times).isWithinAllowedInterval()) {
                    sendHome(Constants.BAN_BY_TIME);
                } else if (limits.catLimitExpired(folder + 1)) {
                    sendHome(Constants.BAN_BY_TIME_LIMIT);
                } else {
                    limits.addTimeForCat(folder + 1, spent);
                    application.settingsDAO.updateSetting("daily_limits", limits.getBytes());
                }
            }
        }
        // Also turns a folder closed yesterday open again when the day changes.
        for (int i = 0; i < EXPIRED.length; i++) {
            String expired = String.valueOf(limits.catLimitExpired(i + 1));
            if (!application.settingsDAO.getSettingsValue(EXPIRED[i]).equals(expired)) {
                application.settingsDAO.updateSetting(EXPIRED[i], expired);
            }
        }
    }

    /**
     * The index of the folder of setting "apps" that holds the package, or -1.
     */
    private int findFolder(String packageName) {
        try {
            String stored = (String) application.settingsDAO.getSettingsValue("apps");
            if (!stored.equals("")) {
                JSONObject apps = new JSONObject(stored);
                for (int i = 0; i < FOLDERS.length; i++) {
                    JSONArray folder = apps.optJSONArray(FOLDERS[i]);
                    for (int j = 0; folder != null && j < folder.length(); j++) {
                        if (folder.getJSONObject(j).getString("name").equals(packageName)) return i;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    private void sendHome(String ban) {
        application.sendEvent("app_event", ban, frontApp);
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
        frontApp = getPackageName();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(checker);
        telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
        if (!stopWanted) {
            startService(new Intent(this, StephenStotch.class));
        }
    }
}
