/*
 * Follows a wallpaper choice from settings, through the wallpaper dialog, into the picker and
 * back. The picker's result is fed to settings with receiveResult before the stored wallpaper
 * value is read from the shared settingsDAO.
 */
package lordavia.rndgroup.com.lordavia.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;

import lordavia.rndgroup.com.lordavia.R;
import lordavia.rndgroup.com.lordavia.tools.AnalyticsApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChangeWallpapersTest {

    @Test
    public void pickedWallpaperIsStored() {
        AnalyticsApplication app = (AnalyticsApplication) RuntimeEnvironment.getApplication();
        // Granted before settings is built, so the screen finds the storage read permission
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.wallpaper).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.camera_chat).performClick();
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        // 2222 is the request code settings uses when it starts the picker; the result below is
        // routed back under the same intent.
        assertEquals(2222, started.requestCode);
        ChangeWallpapers wallpapers = Robolectric.buildActivity(ChangeWallpapers.class, started.intent).setup().get();

        // The third tile is picked; the stored value is expected to be its number as text, "3".
        wallpapers.findViewById(R.id.wallpaper_item_3).performClick();
        // Hands the picker's result code and data back to settings, as the framework would when
        // the picker returns.
        shadowOf(settings).receiveResult(started.intent, shadowOf(wallpapers).getResultCode(),
                shadowOf(wallpapers).getResultIntent());

        assertEquals("3", app.settingsDAO.getSettingsValue(app.getString(R.string.wallpaper)));
    }
}
