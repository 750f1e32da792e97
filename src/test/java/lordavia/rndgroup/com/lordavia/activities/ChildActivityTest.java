/*
 * Exercises the child's home screen as a returning user reaches it. setUp seeds a stored password,
 * the promo flag, an apps layout with one game, one basic contact and a fake launchable game
 * package. Each test goes through launch, which runs the splash, idles the main looper and builds
 * ChildActivity from the intent the splash started, so the extras the splash adds reach the
 * screen. The tests then check folder grids, closed folders, app and contact taps, the
 * password-guarded settings and exit buttons, stopping GPSService, and refreshing after a package
 * install. AsyncTasks run inline, so background loads finish within setup.
 */
package lordavia.rndgroup.com.lordavia.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import lordavia.rndgroup.com.lordavia.CategoryTimeSettings;
import lordavia.rndgroup.com.lordavia.ContactUnit;
import lordavia.rndgroup.com.lordavia.ContactsBook;
import lordavia.rndgroup.com.lordavia.Pair;
import lordavia.rndgroup.com.lordavia.R;
import lordavia.rndgroup.com.lordavia.Utils;
import lordavia.rndgroup.com.lordavia.services.GPSService;
import lordavia.rndgroup.com.lordavia.services.InstallReceiver;
import lordavia.rndgroup.com.lordavia.services.StephenStotch;
import lordavia.rndgroup.com.lordavia.tools.AnalyticsApplication;

import org.joda.time.Duration;
import org.joda.time.LocalTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The child's home screen, reached as a returning user reaches it: from the launcher through the splash. */
@RunWith(RobolectricTestRunner.class)
public class ChildActivityTest {

    /**
     * Package name of the fake game; install gives it a launchable main activity.
     */
    private static final String GAME = "com.example.game";
    /**
     * Apps layout JSON stored under "apps": a games folder with the single GAME entry and no
     * education or other folder.
     */
    private static final String GAMES_ONLY = "{\"games\":[{\"label\":\"Game\",\"name\":\"" + GAME + "\"}]}";

    /**
     * Shared application whose settingsDAO every test reads and writes.
     */
    private AnalyticsApplication app;

    @Before
    public void setUp() {
        app = (AnalyticsApplication) RuntimeEnvironment.getApplication();
        // Granted before any activity starts, so the screen and its services see them as already
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        // Runs AsyncTasks on the calling thread, so work the screens start in the background is
        // done by the time setup() returns.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        install(GAME);
        // Settings a returning user would have; with them the splash is expected to open
        // ChildActivity, as launch asserts.
        app.settingsDAO.updateSetting("password", "1234");
        app.settingsDAO.updateSetting("promo", "true");
        app.settingsDAO.updateSetting("apps", GAMES_ONLY);
        ContactsBook book = new ContactsBook();
        book.setEnabled(true);
        // One basic contact, so the contacts grid should hold exactly one tile.
        book.getBasicContacts().add(new ContactUnit("Mum", "555", "basic", "mother_contact"));
        Utils.storeContactsToDB(app, book);
    }

    /**
     * Makes pkg look installed and launchable: a main activity named pkg + ".Main" with a
     * MAIN/LAUNCHER filter, which is what a launch-intent lookup for the package matches.
     */
    private void install(String pkg) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** Launches the app and follows the splash's hand-over to the child's screen. */
    private ActivityController<ChildActivity> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // Idling lets the splash's posted hand-over run before its started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Fails the test outright if the splash routed anywhere but the child's screen.
        assertEquals(ChildActivity.class.getName(), next.getComponent().getClassName());
        // Returns the controller rather than the activity, so a test can drive the lifecycle
        // further, as installedPackageRefreshesTheList does with pause and resume.
        return Robolectric.buildActivity(ChildActivity.class, next).setup();
    }

    private GridView grid(Activity activity, int id) {
        return (GridView) activity.findViewById(id);
    }

    @Test
    public void returningLaunchShowsOpenFolderAndContacts() {
        ChildActivity child = launch().get();

        GridView games = grid(child, R.id.child_games_grid);
        assertTrue(games.isShown());
        // One tile from GAMES_ONLY; the education grid is empty because the layout has no
        // education folder.
        assertEquals(1, games.getAdapter().getCount());
        assertEquals(0, grid(child, R.id.child_edu_grid).getAdapter().getCount());
        assertTrue(grid(child, R.id.child_contacts_grid).isShown());
        assertEquals(1, grid(child, R.id.child_contacts_grid).getAdapter().getCount());
        // The SOS block stays hidden with these settings.
        assertFalse(child.findViewById(R.id.child_sos_block).isShown());
        // Launching the screen must also start the StephenStotch service.
        assertTrue(guardStarted());
    }

    /**
     * Consumes the queue of started services and returns true at the first StephenStotch; entries
     * after it stay queued.
     */
    private boolean guardStarted() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(StephenStotch.class.getName())) return true;
        }
        return false;
    }

    @Test
    public void folderOutsideItsTimesOrPastItsLimitIsClosed() {
        // An enabled schedule whose Saturday and Sunday sets are empty; under it the games folder
        // is expected closed.
        CategoryTimeSettings never = new CategoryTimeSettings();
        never.setEnabled(true);
        never.setSettingsForADay(Calendar.SUNDAY, new TreeSet<Pair<LocalTime, Duration>>());
        never.setSettingsForADay(Calendar.SATURDAY, new TreeSet<Pair<LocalTime, Duration>>());
        app.settingsDAO.updateSetting("games_times", never.getBytes());
        // Education and others get default-constructed schedules.
        app.settingsDAO.updateSetting("edu_times", new CategoryTimeSettings().getBytes());
        app.settingsDAO.updateSetting("others_times", new CategoryTimeSettings().getBytes());
        // Education is expected closed through this expired flag, not through its schedule.
        app.settingsDAO.updateSetting("edu_folder_expired", "true");
        ChildActivity child = launch().get();

        assertEquals(View.GONE, grid(child, R.id.child_games_grid).getVisibility());
        assertTrue(child.findViewById(R.id.child_games_closed).isShown());
        assertEquals(View.GONE, grid(child, R.id.child_edu_grid).getVisibility());
        assertTrue(child.findViewById(R.id.child_edu_closed).isShown());
        // Others has a default schedule and no expired flag, so its grid stays open and its closed
        // notice hidden.
        assertTrue(grid(child, R.id.child_other_grid).isShown());
        assertFalse(child.findViewById(R.id.child_other_closed).isShown());
    }

    @Test
    public void tappingAnAppStartsItsPackage() {
        GridView games = grid(launch().get(), R.id.child_games_grid);
        // getView builds a fresh tile for position 0; clicking it runs the adapter's click
        // handling without a laid-out grid.
        games.getAdapter().getView(0, null, games).performClick();

        assertEquals(GAME, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        // Once the package has no launchable activity left, its tile does nothing.
        shadowOf(app.getPackageManager()).clearIntentFilterForActivity(new ComponentName(GAME, GAME + ".Main"));
        // A new tile for the same package, clicked after its launcher filter is gone.
        games.getAdapter().getView(0, null, games).performClick();
        // Null means nothing was started at all, not even a fallback screen.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void tappingAContactPlacesTheCall() {
        ChildActivity child = launch().get();
        GridView contacts = grid(child, R.id.child_contacts_grid);
        // The contact stored in setUp has number 555, so the tap must start ACTION_CALL on
        // tel:555, which needs the CALL_PHONE grant from setUp.
        contacts.getAdapter().getView(0, null, contacts).performClick();

        Intent call = shadowOf(child).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:555"), call.getData());
    }

    @Test
    public void settingsAndExitAskThePasswordFirst() {
        ChildActivity child = launch().get();
        ShadowActivity shadow = shadowOf(child);

        child.findViewById(R.id.child_btn_settings).performClick();
        // Settings is not opened directly: a password request goes out first under
        // PASS_REQUEST_TO_SETTINGS.
        ShadowActivity.IntentForResult ask = shadow.getNextStartedActivityForResult();
        assertEquals(EnterPasswordActivity.class.getName(), ask.intent.getComponent().getClassName());
        assertEquals(Utils.PASS_REQUEST_TO_SETTINGS, ask.requestCode);
        // Only RESULT_OK with success=true lets SettingsActivity start.
        shadow.receiveResult(ask.intent, Activity.RESULT_OK, new Intent().putExtra("success", true));
        assertEquals(SettingsActivity.class.getName(),
                shadow.getNextStartedActivity().getComponent().getClassName());

        child.findViewById(R.id.child_btn_exit).performClick();
        ask = shadow.getNextStartedActivityForResult();
        assertEquals(Utils.PASS_REQUEST_TO_EXIT, ask.requestCode);
        // No warning dialog yet: it may only appear once the password is accepted.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        shadow.receiveResult(ask.intent, Activity.RESULT_OK, new Intent().putExtra("success", true));
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        // Confirming the warning finishes the child's screen.
        warning.findViewById(R.id.btn_ok).performClick();
        assertTrue(child.isFinishing());
    }

    @Test
    public void exitBeforeTheFirstLocationFixStopsGPSService() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is turned on for the location service.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ChildActivity child = launch().get();
        // Started by hand after launch and given no location, matching the no-fix-yet case in the
        // test name.
        Robolectric.buildService(GPSService.class).create().startCommand(0, 1);

        // Opens the exit warning straight through the helper, skipping the password step.
        Utils.showWarningDialog(child, false);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Intent stopped;
        // Drains stopped services until GPSService turns up; the test returns on success and fails
        // only once the queue is empty.
        while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
            if (stopped.getComponent().getClassName().equals(GPSService.class.getName())) return;
        }
        throw new AssertionError("GPSService still runs");
    }

    @Test
    public void installedPackageRefreshesTheList() {
        ActivityController<ChildActivity> controller = launch();
        // Simulates the install: the package becomes launchable, the layout gains an education
        // entry, then the install broadcast goes straight to the receiver.
        install("com.example.edu");
        app.settingsDAO.updateSetting("apps", "{\"games\":[{\"label\":\"Game\",\"name\":\"" + GAME
                + "\"}],\"education\":[{\"label\":\"Edu\",\"name\":\"com.example.edu\"}]}");
        new InstallReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.edu")));

        // Pause and resume make the screen take up the change; idling lets any posted reload
        // finish.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        // After the refresh the "update" setting must be empty again, and the education grid must
        // show the new app.
        assertEquals("", app.settingsDAO.getSettingsValue("update"));
        assertEquals(1, grid(controller.get(), R.id.child_edu_grid).getAdapter().getCount());
    }
}
