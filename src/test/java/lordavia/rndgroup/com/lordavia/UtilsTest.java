/*
 * Robolectric tests of the two lists Utils keeps in static fields and in the settings store. The
 * first test stores a contact book and clears the static copy, so that loadContacts must read the
 * stored book back. It checks that the enabled flag survives and that the icon names come back
 * repaired. The second test installs one launchable package and stores an apps setting that also
 * names a package which is not installed. It checks that loadApps rewrites the setting without
 * that package and gives the kept app its folder.
 */
package lordavia.rndgroup.com.lordavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import lordavia.rndgroup.com.lordavia.tools.AnalyticsApplication;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void contactBookIsStoredLoadedAndRepaired() {
        AnalyticsApplication app = (AnalyticsApplication) RuntimeEnvironment.getApplication();
        // The default book is written first, so checkIfContactsExists has a stored book to report.
        Utils.generateDefaultContacts(app);
        assertTrue(Utils.checkIfContactsExists(app));

        ContactsBook book = new ContactsBook();
        ArrayList<ContactUnit> basic = new ArrayList<>();
        basic.add(new ContactUnit("Mum", "+100", "basic", "mother_contact"));
        basic.add(new ContactUnit("Dad", "+200", "basic", "old_icon"));
        ArrayList<ContactUnit> sos = new ArrayList<>();
        sos.add(new ContactUnit("Help", "112", "sos", "old_sos_icon"));
        book.setBasicContacts(basic);
        book.setSosContacts(sos);
        book.setEnabled(true);
        // The stored book replaces the default one; the static copy is cleared next, so the values
        // read below come from the store.
        Utils.storeContactsToDB(app, book);

        Utils.contacts = null;
        Utils.loadContacts(app);
        assertTrue(Utils.contacts.isEnabled());
        assertEquals("mother_contact", Utils.contacts.getBasicContacts().get(0).getIconString());
        // old_icon comes back as duck_contact and old_sos_icon as sos_contact, while
        // mother_contact is kept as stored.
        assertEquals("duck_contact", Utils.contacts.getBasicContacts().get(1).getIconString());
        assertEquals("sos_contact", Utils.contacts.getSosContacts().get(0).getIconString());
        // With the icons repaired during loading, the loaded book reports that no update is
        // needed.
        assertFalse(Utils.contacts.updateIsNeeded());
    }

    @Test
    public void loadAppsPrunesStoredAppsNoLongerInstalled() throws Exception {
        AnalyticsApplication app = (AnalyticsApplication) RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // The package alone is not enough: the calls that follow give it an activity with a
        // MAIN/LAUNCHER filter, so it counts as a launchable app.
        pm.installPackage(info);
        ComponentName main = new ComponentName(info.packageName, info.packageName + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);

        // com.example.gone sits in two folders and is not installed; com.example.game is the only
        // installed entry.
        app.settingsDAO.updateSetting("apps", "{\"games\":[{\"label\":\"G\",\"name\":\"com.example.game\"},"
                + "{\"label\":\"X\",\"name\":\"com.example.gone\"}],\"other\":[{\"label\":\"X\",\"name\":\"com.example.gone\"}]}");
        Utils.loadApps(app);

        JSONObject stored = new JSONObject((String) app.settingsDAO.getSettingsValue("apps"));
        // Pruning reaches both folders: games keeps only the installed entry, and "other" ends up
        // empty.
        assertEquals(1, stored.getJSONArray("games").length());
        assertEquals("com.example.game", stored.getJSONArray("games").getJSONObject(0).getString("name"));
        assertEquals(0, stored.getJSONArray("other").length());
        // indexOf matches by equals, so a unit built with only the package name set must equal the
        // loaded unit for this lookup to find it.
        AppUnit game = Utils.apps.get(Utils.apps.indexOf(new AppUnit("", "com.example.game", null, null)));
        // The kept app takes its category from the folder it was stored under.
        assertEquals("games", game.getCategory());
    }
}
