/*
 * Robolectric tests of the main settings screen. They check which screen or dialog each entry
 * opens, and how results coming back from the app chooser and the wallpaper picker are written to
 * the settings store. A further test covers a gallery image with no file path, which is cropped
 * and saved even after the activity is recreated. setUp grants storage permissions, declares
 * telephony and allows usage-stats access before building the screen, so every test starts from a
 * screen that already has those grants. The startedBy helper clicks an entry and reads the class
 * of the activity it launched.
 */
package lordavia.rndgroup.com.lordavia.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import lordavia.rndgroup.com.lordavia.AppUnit;
import lordavia.rndgroup.com.lordavia.R;
import lordavia.rndgroup.com.lordavia.Utils;
import lordavia.rndgroup.com.lordavia.tools.AnalyticsApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Cast to the app's own application type to reach its settingsDAO store.
     */
    private AnalyticsApplication app;
    private SettingsActivity settings;

    @Before
    public void setUp() {
        app = (AnalyticsApplication) RuntimeEnvironment.getApplication();
        // Grants are made before the activity is built, so it sees them during its own setup.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid,
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Returns the class name of the next activity the click started; idling first lets a launch
     * posted to the main looper happen. Each call consumes one recorded intent, so calls made in
     * sequence each read their own entry's launch.
     */
    private String startedBy(int id) {
        settings.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
        return shadowOf(settings).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void eachEntryStartsItsScreen() {
        assertEquals(ChildEditActivity.class.getName(), startedBy(R.id.to_child_edit));
        assertEquals(ChangePassActivity.class.getName(), startedBy(R.id.change_password));
        assertEquals(ChooseApps.class.getName(), startedBy(R.id.to_choose_apps));
        assertEquals(TimeSettings.class.getName(), startedBy(R.id.time_settings));
        assertEquals(DailyLimitActivity.class.getName(), startedBy(R.id.day_time_limit));
        assertEquals(PhoneSettings.class.getName(), startedBy(R.id.phone_settings));

        // The wallpaper entry shows a chooser dialog instead of starting a screen; its camera_chat
        // option then starts the wallpaper picker.
        settings.findViewById(R.id.wallpaper).performClick();
        Dialog wallpapers = ShadowDialog.getLatestDialog();
        assertTrue(wallpapers.isShowing());
        wallpapers.findViewById(R.id.camera_chat).performClick();
        assertEquals(ChangeWallpapers.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        settings.findViewById(R.id.write_us_btn).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The privacy entry opens a VIEW intent whose data is the policy string resource.
        settings.findViewById(R.id.goto_privacy_policy).performClick();
        Intent privacy = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(app.getString(R.string.kidix_privacy_policy_en), privacy.getData().toString());

        // Going to child mode finishes the settings screen with RESULT_OK.
        settings.findViewById(R.id.btn_to_child_mode).performClick();
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }

    @Test
    public void chosenAppsAndWallpaperAreStored() {
        // Contacts are generated and calls enabled first, so the disablePhoneSettings extra below
        // has something to switch off.
        Utils.generateDefaultContacts(app);
        Utils.contacts.setEnabled(true);
        ArrayList<AppUnit> edu = new ArrayList<>();
        edu.add(new AppUnit("Words", "com.example.words", null, "education"));
        // The fake chooser result puts one app under the "edu" extra, and the stored JSON keys it
        // as "education", so the extra name and the stored category name differ.
        Intent chosen = new Intent().putParcelableArrayListExtra("edu", edu)
                .putExtra("disablePhoneSettings", true);
        settings.findViewById(R.id.to_choose_apps).performClick();
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), Activity.RESULT_OK, chosen);
        assertEquals("{\"education\":[{\"label\":\"Words\",\"name\":\"com.example.words\"}]}",
                app.settingsDAO.getSettingsValue("apps"));
        // The disablePhoneSettings flag turns calls off in the shared contact book.
        assertFalse(Utils.contacts.isEnabled());

        settings.findViewById(R.id.wallpaper).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.camera_chat).performClick();
        // The picker's choice comes back as wallpaper_number 3 and is stored as the string "3"
        // under the wallpaper key.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("wallpaper_number", 3));
        assertEquals("3", app.settingsDAO.getSettingsValue(app.getString(R.string.wallpaper)));
    }

    /** A gallery whose images have a name but no file path. */
    public static class PathlessGallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"photo.jpg"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void galleryImageWithoutPathIsCroppedAndStoredAfterRecreation() {
        // Registers the provider under the "gallery" authority that the picked URI below uses.
        Robolectric.buildContentProvider(PathlessGallery.class).create("gallery");
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings = controller.get();
        settings.findViewById(R.id.wallpaper).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery_chat).performClick();
        Uri picked = Uri.parse("content://gallery/images/1");
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(picked));
        // An image without a path goes to a crop step started with request code 1111 on the same
        // URI; its "output" extra names the file the crop writes to.
        ShadowActivity.IntentForResult crop = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(1111, crop.requestCode);
        assertEquals(picked, crop.intent.getData());

        // Recreating the activity replaces the instance that started the crop, and the crop result
        // is delivered to the new one. The stored wallpaper must still be the absolute path of the
        // output file named in the crop intent.
        controller.recreate();
        controller.get().onActivityResult(1111, Activity.RESULT_OK, new Intent());
        assertEquals(new File(((Uri) crop.intent.getParcelableExtra("output")).getPath()).getAbsolutePath(),
                app.settingsDAO.getSettingsValue(app.getString(R.string.wallpaper)));
    }
}
