/*
 * Tests the StephenStotch guard's checkFrontApp. Each call reads the foreground app from the
 * shadow UsageStatsManager and either leaves it in front, or starts the home screen and asks the
 * analytics service to log a ban event. setUp stores one allowed game, default games times and an
 * active games daily limit of 1, then creates the service without starting it. Other cases cover
 * the default dialer while contact calls are on, the guard reading stored contacts when
 * Utils.contacts is null, and the guard restarting itself when destroyed without the PRivet extra.
 */
package lordavia.rndgroup.com.lordavia.services;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import lordavia.rndgroup.com.lordavia.CategoryTimeSettings;
import lordavia.rndgroup.com.lordavia.ContactUnit;
import lordavia.rndgroup.com.lordavia.ContactsBook;
import lordavia.rndgroup.com.lordavia.DailyLimits;
import lordavia.rndgroup.com.lordavia.Pair;
import lordavia.rndgroup.com.lordavia.Utils;
import lordavia.rndgroup.com.lordavia.tools.AnalyticsApplication;
import lordavia.rndgroup.com.lordavia.tools.Constants;

import org.joda.time.Duration;
import org.joda.time.LocalTime;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The guard looks at the app in front, as UsageStatsManager reports it, once per check. */
@RunWith(RobolectricTestRunner.class)
public class StephenStotchTest {

    /**
     * The only package listed in the games folder written by setUp.
     */
    private static final String GAME = "com.example.game";

    private AnalyticsApplication app;
    private ServiceController<StephenStotch> controller;
    private StephenStotch guard;

    @Before
    public void setUp() {
        app = (AnalyticsApplication) RuntimeEnvironment.getApplication();
        Utils.contacts = new ContactsBook();
        // The apps setting is JSON: a games array of objects with a label and a package name; a
        // package missing from it is banned as not allowed in the first test.
        app.settingsDAO.updateSetting("apps", "{\"games\":[{\"label\":\"Game\",\"name\":\"" + GAME + "\"}]}");
        app.settingsDAO.updateSetting("games_times", new CategoryTimeSettings().getBytes());
        DailyLimits limits = new DailyLimits();
        limits.setGamesLimitActive(true);
        limits.setGamesLimit(1);
        app.settingsDAO.updateSetting("daily_limits", limits.getBytes());
        // Only create() runs; the tests call checkFrontApp themselves rather than relying on the
        // service's own timing.
        controller = Robolectric.buildService(StephenStotch.class).create();
        guard = controller.get();
    }

    private void toFront(String pkg) throws InterruptedException {
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // A MOVE_TO_FOREGROUND event stamped now is what makes pkg the front app for the next
        // check.
        shadowOf(usage).addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        // The short sleep keeps the next event's timestamp later than this one, so the newest
        // event is the one checked.
        Thread.sleep(5);
    }

    /** The device was sent home and the ban reached the analytics with the app's package. */
    private void assertSentHome(String ban, String pkg) throws Exception {
        // Takes the next started activity, which must be the HOME one; a null gives a
        // NullPointerException.
        Intent home = shadowOf(app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        Intent started;
        // Services started for other events are skipped; the loop stops at the first event whose
        // action equals ban, leaving later starts queued.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            String event = started.getStringExtra("stringJsonEvent");
            if (event != null && new JSONObject(event).getString("action").equals(ban)) {
                assertEquals(pkg, new JSONObject(event).getString("event_label"));
                return;
            }
        }
        // Reached only if no started service carried a matching ban event.
        throw new AssertionError("no " + ban + " event");
    }

    @Test
    public void sendsDisallowedAppHomeAndCountsAllowedTimeUntilTheLimit() throws Exception {
        toFront("com.example.other");
        guard.checkFrontApp();
        assertSentHome(Constants.BAN_NOT_ALLOWED, "com.example.other");

        toFront(GAME);
        guard.checkFrontApp();
        // No activity started means the game is allowed; this check also writes
        // games_folder_expired as the string false.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("false", app.settingsDAO.getSettingsValue("games_folder_expired"));

        // Moving the clock 31 minutes uses up the games limit of 1. The next check sets
        // games_folder_expired to true, and the one after it is expected to send the game home
        // with BAN_BY_TIME_LIMIT.
        ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(31));
        guard.checkFrontApp();
        assertEquals("true", app.settingsDAO.getSettingsValue("games_folder_expired"));
        guard.checkFrontApp();
        assertSentHome(Constants.BAN_BY_TIME_LIMIT, GAME);
    }

    @Test
    public void appOutsideItsFolderTimesIsSentHome() throws Exception {
        // Enabled settings with empty sets for Sunday and Saturday leave those days without any
        // allowed window; the test expects the game to fall outside its times.
        CategoryTimeSettings never = new CategoryTimeSettings();
        never.setEnabled(true);
        never.setSettingsForADay(Calendar.SUNDAY, new TreeSet<Pair<LocalTime, Duration>>());
        never.setSettingsForADay(Calendar.SATURDAY, new TreeSet<Pair<LocalTime, Duration>>());
        app.settingsDAO.updateSetting("games_times", never.getBytes());

        toFront(GAME);
        guard.checkFrontApp();
        assertSentHome(Constants.BAN_BY_TIME, GAME);
    }

    @Test
    public void dialerIsAllowedWhileCallsToContactsAreOn() throws Exception {
        // The guard is expected to leave the package named by Utils.defaultCaller in front while
        // the book is enabled.
        Utils.defaultCaller = "com.example.dialer";
        Utils.contacts.setEnabled(true);

        toFront("com.example.dialer");
        guard.checkFrontApp();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void guardRecreatedWithoutTheSplashFiltersCallsByTheStoredContacts() throws Exception {
        ContactsBook book = new ContactsBook();
        book.setEnabled(true);
        book.getBasicContacts().add(new ContactUnit("Mum", "555", "basic", "mother_contact"));
        // Contacts are persisted and the static copy is cleared, so a new guard can only take them
        // from the store.
        Utils.storeContactsToDB(app, book);
        Utils.contacts = null;

        Robolectric.buildService(StephenStotch.class).create();
        TelephonyManager telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // allowedNumbers is private; its value is compared with a list holding only the stored
        // contact's number.
        Field numbers = PhoneCallListener.class.getDeclaredField("allowedNumbers");
        numbers.setAccessible(true);
        assertEquals(Arrays.asList("555"), numbers.get(shadowOf(telephonyManager).getListener()));
    }

    @Test
    public void onlyAStopAskedWithPRivetIsFinal() {
        // Destroyed without the PRivet extra, the guard starts itself again, so the next started
        // service is StephenStotch.
        controller.destroy();
        assertEquals(StephenStotch.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        ServiceController<StephenStotch> wanted = Robolectric.buildService(StephenStotch.class).create();
        // With PRivet set to PrYuVet in the start intent, destroy starts no new StephenStotch;
        // other services may still start and are checked only for not being the guard.
        wanted.withIntent(new Intent().putExtra("PRivet", "PrYuVet")).startCommand(0, 1).destroy();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            assertTrue(!started.getComponent().getClassName().equals(StephenStotch.class.getName()));
        }
    }
}
