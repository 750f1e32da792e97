/*
 * Tests the app sorting screen, where tiles are dragged from the apps list into games, education
 * or other folders. dragFirst replays a drag with synthetic DragEvents whose local state is the
 * tile, idling the main looper before and after so list changes are applied. Moving the default
 * dialer into a folder while calls to contacts are on raises a warning: cancel returns it to the
 * list, OK accepts the move and calls to contacts end up disabled. After the result is handed back
 * to settings, the layout is read as JSON from "apps"; dragging the dialer back out instead keeps
 * calls to contacts.
 */
package lordavia.rndgroup.com.lordavia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;
import android.widget.GridView;

import lordavia.rndgroup.com.lordavia.AppUnit;
import lordavia.rndgroup.com.lordavia.ContactsBook;
import lordavia.rndgroup.com.lordavia.R;
import lordavia.rndgroup.com.lordavia.Utils;
import lordavia.rndgroup.com.lordavia.tools.AnalyticsApplication;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChooseAppsTest {

    /** Long-presses the first tile of the list and drops it on the folder. */
    private static void dragFirst(GridView list, View folder) {
        // Idles first so the grid has laid out its children; getChildAt(0) would be null before
        // layout.
        shadowOf(Looper.getMainLooper()).idle();
        View tile = list.getChildAt(0);
        View root = list.getRootView();
        tile.performLongClick();
        // STARTED and ENDED go to the root so every listener in the tree sees them; the DROP goes
        // only to the target folder.
        root.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, tile));
        folder.dispatchDragEvent(drag(DragEvent.ACTION_DROP, tile));
        root.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENDED, tile));
        // The dragged tile must be visible again once the drag ends.
        assertEquals(View.VISIBLE, tile.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DragEvent drag(int action, View tile) {
        // The tile is the local state, so the drop target can tell which tile was dragged.
        return DragEventBuilder.newBuilder().setAction(action).setLocalState(tile).build();
    }

    @Test
    public void appsDraggedIntoFoldersAreStoredAndTheDialerWarns() throws Exception {
        AnalyticsApplication app = (AnalyticsApplication) RuntimeEnvironment.getApplication();
        // Utils.apps and Utils.defaultCaller are static and are read by the screen, so they are
        // set before any activity is built.
        Utils.apps = new ArrayList<>(Arrays.asList(new AppUnit("Game", "com.example.game", null, null),
                new AppUnit("Phone", "com.example.dialer", null, null)));
        // The second app is the default dialer, the one that triggers the warning.
        Utils.defaultCaller = "com.example.dialer";
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Calls are limited to contacts, the condition for the dialer warning.
        Utils.contacts.setEnabled(true);

        settings.findViewById(R.id.to_choose_apps).performClick();
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        // 9999 is the request code settings uses to start the app chooser.
        assertEquals(9999, started.requestCode);
        ChooseApps choose = Robolectric.buildActivity(ChooseApps.class, started.intent).setup().get();
        GridView list = (GridView) choose.findViewById(R.id.apps_grid);

        dragFirst(list, choose.findViewById(R.id.games_folder));
        // The dialer into a folder while calls are limited to contacts: cancel takes it back out.
        dragFirst(list, choose.findViewById(R.id.other_folder));
        AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        warning.findViewById(R.id.cancel).performClick();
        // Cancel puts the dialer back: the list still holds it, while the game has already left
        // for the games folder.
        assertEquals(1, list.getAdapter().getCount());
        // Again, and agreed to: calls to contacts are switched off on the way back.
        dragFirst(list, choose.findViewById(R.id.other_folder));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.btn_ok).performClick();
        // OK lets the dialer stay in the folder, so the list is empty.
        assertEquals(0, list.getAdapter().getCount());

        choose.findViewById(R.id.btn_done).performClick();
        assertTrue(choose.isFinishing());
        // Hands the chooser's result to settings, as the framework would on return.
        shadowOf(settings).receiveResult(started.intent, shadowOf(choose).getResultCode(),
                shadowOf(choose).getResultIntent());

        JSONObject apps = new JSONObject((String) app.settingsDAO.getSettingsValue("apps"));
        // Each folder is a JSON array of {label, name} entries; a folder with no apps has no key,
        // as the missing "education" shows.
        assertEquals("com.example.game", apps.getJSONArray("games").getJSONObject(0).getString("name"));
        assertEquals("com.example.dialer", apps.getJSONArray("other").getJSONObject(0).getString("name"));
        assertFalse(apps.has("education"));
        // Agreeing to the warning switched calls to contacts off.
        assertFalse(Utils.contacts.isEnabled());
    }

    @Test
    public void dialerTakenBackToTheListKeepsCallsToContacts() {
        Utils.apps = new ArrayList<>(Arrays.asList(new AppUnit("Phone", "com.example.dialer", null, null)));
        Utils.defaultCaller = "com.example.dialer";
        // A fresh book replaces whatever Utils.contacts already held, so the enabled flag starts
        // known.
        Utils.contacts = new ContactsBook();
        Utils.contacts.setEnabled(true);
        // Built without settings; the result intent is read directly from the chooser.
        ChooseApps choose = Robolectric.buildActivity(ChooseApps.class).setup().get();
        GridView list = (GridView) choose.findViewById(R.id.apps_grid);

        dragFirst(list, choose.findViewById(R.id.games_folder));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.btn_ok).performClick();
        // Drags from the games folder's grid back onto the apps list, the reverse direction.
        dragFirst((GridView) choose.findViewById(R.id.games_grid), list);
        assertEquals(1, list.getAdapter().getCount());

        choose.findViewById(R.id.btn_done).performClick();
        // The default passed to getBooleanExtra is true, so the check fails unless the extra is
        // present and false.
        assertFalse(shadowOf(choose).getResultIntent().getBooleanExtra("disablePhoneSettings", true));
    }
}
