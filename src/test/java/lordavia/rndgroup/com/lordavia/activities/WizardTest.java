/*
 * Robolectric tests of the first run as the splash screen presents it: a pager of promo pages, a
 * storage permission request, then four numbered wizard steps. The steps cover the child's name
 * and gender, the choice of apps, a four-digit password and the switch to child mode. setUp grants
 * the call permission, makes AsyncTask work run inline and clears the cached contact book, so each
 * test starts with no contacts loaded. The step helpers build on each other, each replaying the
 * earlier steps, and every click is followed by a one-second idle so that posted and delayed UI
 * work has run before the next check. Other tests cover the phone permission request, stored
 * settings kept for a returning user, and the home-screen warning.
 */
package lordavia.rndgroup.com.lordavia.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import lordavia.rndgroup.com.lordavia.AppUnit;
import lordavia.rndgroup.com.lordavia.DailyLimits;
import lordavia.rndgroup.com.lordavia.R;
import lordavia.rndgroup.com.lordavia.Utils;
import lordavia.rndgroup.com.lordavia.tools.AnalyticsApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first run: promo pages, then the wizard's steps as the splash screen joins them. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {

    private AnalyticsApplication app;
    /**
     * The splash activity built by launch; the view helpers need launch to have run first.
     */
    private SplashActivity splash;

    @Before
    public void setUp() {
        app = (AnalyticsApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // AsyncTask work runs on the calling thread, so background loading finishes within the
        // call that starts it.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // Clearing the static book lets the first test's assertNotNull show that the splash
        // created it.
        Utils.contacts = null;
    }

    private void launch() {
        // A launcher intent like the one a home screen sends, given to the splash as its starting
        // intent.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        idle();
    }

    private void idle() {
        // Advances the main looper's clock by one second, running posts delayed up to that time as
        // well as those already due.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void click(int id) {
        splash.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) splash.findViewById(id)).getText().toString();
    }

    /** Grants the storage permission that the splash has just asked for. */
    private void grantAskedStorage() {
        // Fails unless the last request asked for WRITE_EXTERNAL_STORAGE, then grants it and hands
        // the splash a granted result with request code 65.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        splash.onRequestPermissionsResult(65, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
    }

    /**
     * Sets this package's usage-stats app-op mode, which the choose-apps step checks before
     * opening the chooser.
     */
    private void setUsageAccess(int mode) {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid,
                app.getPackageName(), mode);
    }

    /** A returning user who never finished the wizard: the splash offers it. */
    private void toStep1() {
        // With storage already granted and promo stored as "true", launch goes straight to a
        // screen that offers the wizard button.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.settingsDAO.updateSetting("promo", "true");
        launch();
        click(R.id.btn_wizard);
    }

    private void toStep2(String name) {
        toStep1();
        ((TextView) splash.findViewById(R.id.name_edit_text)).setText(name);
        click(R.id.next);
    }

    private void toStep3() {
        toStep2("Anna");
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        click(R.id.choose_apps);
        ArrayList<AppUnit> games = new ArrayList<>();
        // The chooser's result carries one game under the "games" extra, and step 3 expects to
        // find it stored as JSON.
        games.add(new AppUnit("Game", "com.example.game", null, "games"));
        shadowOf(splash).receiveResult(shadowOf(splash).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("games", games));
        idle();
    }

    private void toPassword() {
        toStep3();
        click(R.id.enter_password);
    }

    @Test
    public void promoPagesThenStoragePermissionOpenStep1() {
        launch();
        ViewPager pager = (ViewPager) splash.findViewById(R.id.pager);
        // Five pages: four next clicks move through indexes 1 to 4, and on the last page the
        // button shows the start-first-run text.
        assertEquals(5, pager.getAdapter().getCount());
        for (int page = 1; page <= 4; page++) {
            click(R.id.next);
            assertEquals(page, pager.getCurrentItem());
        }
        assertEquals(app.getString(R.string.start_first_run), text(R.id.next));

        // The fifth next click asks for storage, and step 1 appears only after the grant.
        click(R.id.next);
        grantAskedStorage();

        assertTrue(splash.findViewById(R.id.name_edit_text).isShown());
        assertEquals(app.getString(R.string.step_1), text(R.id.step_number));
        // Granting storage also records promo as seen, creates a daily_limits row (an id of 0 or
        // more) and fills the contact book.
        assertEquals("true", app.settingsDAO.getSettingsValue("promo"));
        assertTrue(app.settingsDAO.getSettingsId("daily_limits") >= 0);
        assertNotNull(Utils.contacts);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void phonePermissionAskedAtLaunchLetsTheDeviceIdBeRead() {
        // With CALL_PHONE denied, launch asks for phone permissions, and the whole asked list is
        // granted.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        launch();
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        // As on a device, the device id needs READ_PHONE_STATE.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(
                app.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
        // Request code 195 with a zero-filled results array: zero equals PERMISSION_GRANTED, so
        // every asked permission is reported as granted.
        splash.onRequestPermissionsResult(195, asked, new int[asked.length]);
        assertTrue(Utils.phonePermissionGranted(splash));
    }

    @Test
    public void storageGrantOnTheReturningPathKeepsTheSettingsAndOpensChildMode() {
        // Promo seen, a password set and an active games limit describe a returning user; after
        // the storage grant the limits must still be stored and child mode started.
        app.settingsDAO.updateSetting("promo", "true");
        app.settingsDAO.updateSetting("password", "1234");
        DailyLimits limits = new DailyLimits();
        limits.setGamesLimitActive(true);
        app.settingsDAO.updateSetting("daily_limits", limits.getBytes());
        launch();
        grantAskedStorage();

        assertTrue(((DailyLimits) app.settingsDAO.getSettingsValue("daily_limits")).isGamesLimitActive());
        assertEquals(ChildActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void step1RefusesBlankNameThenStoresChildAndOpensStep2() {
        toStep1();
        ((TextView) splash.findViewById(R.id.name_edit_text)).setText("   ");
        splash.findViewById(R.id.next).performClick();
        assertTrue(splash.findViewById(R.id.name_error).isShown());
        idle();
        assertFalse(splash.findViewById(R.id.name_error).isShown());
        assertEquals(app.getString(R.string.step_1), text(R.id.step_number));

        ((TextView) splash.findViewById(R.id.name_edit_text)).setText(" Anna ");
        splash.findViewById(R.id.girl_btn).performClick();
        assertTrue(splash.findViewById(R.id.girl_button).isSelected());
        click(R.id.next);

        assertEquals("Anna", app.settingsDAO.getSettingsValue(app.getString(R.string.child_Name)));
        assertEquals(app.getString(R.string.girl), app.settingsDAO.getSettingsValue(app.getString(R.string.child_Gender)));
        // The age is stored as a date string: two digits, two digits and four digits, separated by
        // dots.
        assertTrue(((String) app.settingsDAO.getSettingsValue(app.getString(R.string.child_Age))).matches("\\d\\d\\.\\d\\d\\.\\d{4}"));
        assertEquals(app.getString(R.string.step_2), text(R.id.step_number));
        assertTrue(text(R.id.choose_apps_text).endsWith("Anna."));
    }

    @Test
    public void step2AsksUsageAccessOrOpensChooseApps() {
        toStep2("Anna");
        // With usage access ignored, the button shows a dialog that points to settings; once
        // access is allowed, ChooseApps starts with first_run set to true.
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        click(R.id.choose_apps);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.to_settings_dialog_text),
                ((TextView) dialog.findViewById(R.id.warning_text)).getText().toString());
        dialog.dismiss();

        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        click(R.id.choose_apps);
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(ChooseApps.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("first_run", false));
    }

    @Test
    public void step3OpensPasswordStep() {
        toStep3();
        assertEquals("{\"games\":[{\"label\":\"Game\",\"name\":\"com.example.game\"}]}",
                app.settingsDAO.getSettingsValue("apps"));
        assertEquals(app.getString(R.string.step_3), text(R.id.step_number));

        click(R.id.enter_password);
        // The password fragment is tagged "pass", and done is shown but unclickable until a
        // password is entered.
        assertEquals("pass", splash.fragmentContainer.getChildAt(0).getTag());
        assertTrue(splash.btnDone.isShown());
        assertFalse(splash.btnDone.isClickable());
    }

    @Test
    public void fourDigitsAndDoneStorePasswordAndOpenStep4() {
        toPassword();
        // Three digits leave done unclickable at 0.35 alpha; the fourth digit makes it clickable
        // at full alpha.
        splash.passView.password.setText("123");
        assertFalse(splash.btnDone.isClickable());
        assertEquals(0.35f, splash.btnDone.getAlpha(), 0.001f);
        splash.passView.password.setText("1234");
        assertTrue(splash.btnDone.isClickable());
        assertEquals(1f, splash.btnDone.getAlpha(), 0.001f);

        click(R.id.done_layout);
        assertEquals("1234", app.settingsDAO.getSettingsValue("password"));
        assertEquals(app.getString(R.string.step_4), text(R.id.step_number));
        assertTrue(splash.findViewById(R.id.to_child_mode).isShown());
    }

    @Test
    public void step4WarnsWhileAnotherAppIsTheHomeScreen() {
        toPassword();
        splash.passView.password.setText("1234");
        click(R.id.done_layout);
        // A home activity with priority 100 for MAIN, HOME and DEFAULT makes another app the home
        // screen. Going to child mode then shows the set-as-default warning, and the splash
        // neither finishes nor starts an activity.
        ComponentName home = new ComponentName("com.example.home", "com.example.home.Home");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.setPriority(100);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);

        click(R.id.to_child_mode);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.set_lordavia_as_default),
                ((TextView) dialog.findViewById(R.id.warning_text)).getText().toString());
        assertFalse(splash.isFinishing());
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }
}
