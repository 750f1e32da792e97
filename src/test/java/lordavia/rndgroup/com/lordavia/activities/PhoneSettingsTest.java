/*
 * Robolectric tests that drive the phone-settings screen from end to end. Each test opens the
 * screen from the settings screen through a started-for-result intent and acts on its grids and
 * switches. It then hands the result back to the settings screen and reads what ended up in
 * storage. The shared field holds the phone screen built in each test, and the edit helper needs
 * it to be set before it is called. The first test checks contacts and switches reloaded from the
 * contact book, and the second checks how turning calls on while a dialer is allowed changes the
 * stored app list.
 */
package lordavia.rndgroup.com.lordavia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import lordavia.rndgroup.com.lordavia.ContactUnit;
import lordavia.rndgroup.com.lordavia.R;
import lordavia.rndgroup.com.lordavia.Utils;
import lordavia.rndgroup.com.lordavia.tools.AnalyticsApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import org.json.JSONObject;

@RunWith(RobolectricTestRunner.class)
public class PhoneSettingsTest {

    /**
     * The phone-settings activity under test; each test assigns it before edit or the drag steps
     * use it.
     */
    private PhoneSettings phone;

    /** Taps a tile of the grid and saves the contact in EditContactActivity. */
    private void edit(int gridId, int position, String name, String number) {
        // Idling the main looper first lets pending layout and adapter work run, so the grid has
        // child views to tap; otherwise getChildAt can return null.
        shadowOf(Looper.getMainLooper()).idle();
        ((GridView) phone.findViewById(gridId)).getChildAt(position).performClick();
        // The tile click is expected to start the edit screen for a result; the recorded intent is
        // reused both to build that screen and to route its result back.
        ShadowActivity.IntentForResult started = shadowOf(phone).getNextStartedActivityForResult();
        // Building the editor from the same intent gives it whatever extras the phone screen put
        // there.
        EditContactActivity edit = Robolectric.buildActivity(EditContactActivity.class, started.intent).setup().get();
        ((EditText) edit.findViewById(R.id.name_edit_text)).setText(name);
        ((EditText) edit.findViewById(R.id.phone_number_edit_text)).setText(number);
        // Pressing done is what sets the editor's result code and intent, which are read on the
        // next line.
        edit.findViewById(R.id.done_layout).performClick();
        // Delivers the editor's result to the phone screen the way Android would, so its result
        // handling stores the contact for the tapped tile.
        shadowOf(phone).receiveResult(started.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
    }

    /**
     * Builds a drag event whose local state is the tile, so the drop target can tell which tile
     * was dragged.
     */
    private static DragEvent drag(int action, View tile) {
        return DragEventBuilder.newBuilder().setAction(action).setLocalState(tile).build();
    }

    @Test
    public void contactsAndSwitchesAreStoredInTheBook() {
        AnalyticsApplication app = (AnalyticsApplication) RuntimeEnvironment.getApplication();
        // Declares the telephony feature on the simulated device before any screen is built.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.phone_settings).performClick();
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        // The settings screen launches the phone screen with request code 325; receiveResult below
        // reuses this intent so the result reaches that request.
        assertEquals(325, started.requestCode);
        phone = Robolectric.buildActivity(PhoneSettings.class, started.intent).setup().get();

        // Four edits in order: Mum and Dad fill basic tiles 0 and 1, Help fills SOS tile 0, then
        // tile 0 is edited again to Mom, so the stored basic contact must be Mom with the new
        // number rather than Mum.
        edit(R.id.basic_grid, 0, "Mum", "+100200300");
        edit(R.id.basic_grid, 1, "Dad", "+100200301");
        edit(R.id.sos_grid, 0, "Help", "112");
        edit(R.id.basic_grid, 0, "Mom", "+100200309");

        // Dad's tile dragged onto the drop area is deleted.
        shadowOf(Looper.getMainLooper()).idle();
        // Position 1 holds Dad, added by the second edit.
        View tile = ((GridView) phone.findViewById(R.id.basic_grid)).getChildAt(1);
        // The long click starts the drag and is expected to show the drop area.
        tile.performLongClick();
        View drop = phone.findViewById(R.id.drop_area);
        assertEquals(View.VISIBLE, drop.getVisibility());
        // The events follow the platform order: STARTED goes to the whole view tree, DROP only to
        // the drop area, and ENDED again to the tree; after ENDED the tile is visible again and
        // the drop area is gone.
        drop.getRootView().dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, tile));
        drop.dispatchDragEvent(drag(DragEvent.ACTION_DROP, tile));
        drop.getRootView().dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENDED, tile));
        assertEquals(View.VISIBLE, tile.getVisibility());
        assertEquals(View.GONE, drop.getVisibility());

        // One click on each switch is expected to leave calls and SOS enabled, as the reload below
        // checks.
        phone.allowCallsSwitcher.performClick();
        ((View) phone.findViewById(R.id.sos_switcher)).performClick();
        phone.findViewById(R.id.btnBack).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(phone).getResultCode());
        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(phone).getResultIntent());

        // Clearing the cached book forces loadContacts to read from storage, so the asserts check
        // what was saved rather than what is still in memory.
        Utils.contacts = null;
        Utils.loadContacts(app);
        assertTrue(Utils.contacts.isEnabled());
        assertTrue(Utils.contacts.isSosEnabled());
        ArrayList<ContactUnit> basic = Utils.contacts.getBasicContacts();
        // Only Mom remains: Dad was dropped and Mum was overwritten in the same tile.
        assertEquals(1, basic.size());
        assertEquals("Mom", basic.get(0).getLabel());
        assertEquals("+100200309", basic.get(0).getPhone());
        assertEquals("Help", Utils.contacts.getSosContacts().get(0).getLabel());
    }

    @Test
    public void callsOnWithTheDialerAllowedTakeItOutOfItsFolder() throws Exception {
        AnalyticsApplication app = (AnalyticsApplication) RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // A package with an activity that answers ACTION_DIAL is installed, so a dialer can be
        // found on the simulated device.
        PackageInfo dialer = new PackageInfo();
        dialer.packageName = "com.example.dialer";
        dialer.applicationInfo = new ApplicationInfo();
        dialer.applicationInfo.packageName = dialer.packageName;
        pm.installPackage(dialer);
        ComponentName dial = new ComponentName(dialer.packageName, dialer.packageName + ".Dial");
        pm.addActivityIfNotPresent(dial);
        pm.addIntentFilterForActivity(dial, new IntentFilter(Intent.ACTION_DIAL));
        // Storage is seeded so the dialer sits in the "other" apps folder and is marked as the
        // allowed default dialer under that folder's key.
        app.settingsDAO.updateSetting("apps", "{\"other\":[{\"label\":\"Phone\",\"name\":\"com.example.dialer\"}]}");
        app.settingsDAO.updateSetting("default_dialer_allowed", "other");
        // AsyncTask work runs on the calling thread, so background tasks started by the screens
        // finish before the next line.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable r) {
                r.run();
            }
        });
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.phone_settings).performClick();
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        phone = Robolectric.buildActivity(PhoneSettings.class, started.intent).setup().get();

        // Turning calls on shows a warning dialog, and its OK button must be pressed for the
        // switch to stay checked.
        phone.allowCallsSwitcher.performClick();
        AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        warning.findViewById(R.id.btn_ok).performClick();
        assertTrue(phone.allowCallsSwitcher.isChecked());
        phone.onBackPressed();
        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(phone).getResultIntent());
        // Idling lets the settings screen run the work it queued while handling the result, before
        // storage is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The dialer has been taken out of "other", leaving that array empty, and the
        // allowed-dialer setting is cleared to an empty string.
        assertEquals(0, new JSONObject((String) app.settingsDAO.getSettingsValue("apps")).getJSONArray("other").length());
        assertEquals("", app.settingsDAO.getSettingsValue("default_dialer_allowed"));
    }
}
