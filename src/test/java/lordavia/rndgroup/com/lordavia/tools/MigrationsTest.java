/*
 * Tests the AnalyticsApplication steps that move older settings into the settingsDAO store: shared
 * preferences, the serialized time and limits files under the app's directories, and the version
 * 26 change to stored daily limits. File-based tests write Java-serialized objects where the Utils
 * checks look for them, run the migration, then idle the main looper so completions posted there
 * run before the asserts. Both file migrations are expected to remove the old files, which the
 * Utils existence checks confirm.
 */
package lordavia.rndgroup.com.lordavia.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import lordavia.rndgroup.com.lordavia.CategoryTimeSettings;
import lordavia.rndgroup.com.lordavia.DailyLimits;
import lordavia.rndgroup.com.lordavia.Pair;
import lordavia.rndgroup.com.lordavia.R;
import lordavia.rndgroup.com.lordavia.Utils;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.concurrent.Executor;

import org.joda.time.Duration;
import org.joda.time.LocalTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MigrationsTest {

    private AnalyticsApplication app;

    @Before
    public void setUp() {
        app = (AnalyticsApplication) RuntimeEnvironment.getApplication();
        // doInBackground runs at once; onPostExecute waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable r) {
                r.run();
            }
        });
    }

    /**
     * Serializes o with ObjectOutputStream into file inside the named child directory of the app's
     * storage, the form the migrations read back.
     */
    private void write(String dir, String file, Object o) throws Exception {
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
                DirectoryHelper.getDirectoryChild(app, dir) + "/" + file));
        out.writeObject(o);
        // close flushes the object stream; without it the file could be left incomplete when the
        // migration reads it.
        out.close();
    }

    @Test
    public void sharedPrefsAreCopiedIntoTheStore() {
        // commit writes synchronously, so migrateSharedPrefs, run right after, sees both values.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("password", "4321")
                .putString(app.getString(R.string.child_Name), "Ann").commit();
        app.migrateSharedPrefs();
        assertEquals("4321", app.settingsDAO.getSettingsValue("password"));
        assertEquals("Ann", app.settingsDAO.getSettingsValue(app.getString(R.string.child_Name)));
        // promo was never put into the prefs yet gets a row: a non-negative id means the key
        // exists in the store.
        assertTrue(app.settingsDAO.getSettingsId("promo") >= 0);
    }

    @Test
    public void timeFilesMoveIntoTheStore() throws Exception {
        CategoryTimeSettings games = new CategoryTimeSettings();
        games.setEnabled(true);
        // Adds a 90-minute slot from 9:00 on Saturday to whatever the day already holds; the check
        // below expects 2 entries after migration, so the count also depends on the default
        // contents.
        games.getSettingsForADay(Calendar.SATURDAY).add(
                new Pair<>(new LocalTime(9, 0), Duration.standardMinutes(90)));
        write("times", "games.txt", games);
        write("times", "education.txt", new CategoryTimeSettings());
        // other.txt is expected to land under the key others_times; its default settings come back
        // disabled.
        write("times", "other.txt", new CategoryTimeSettings());
        assertTrue(Utils.checkIfTimeSettingsExists(app));

        // The migration runs an AsyncTask: with the inline executor its background part is done
        // when this returns, and idling the main looper runs its completion.
        app.migrateTimeSettings();
        shadowOf(Looper.getMainLooper()).idle();

        CategoryTimeSettings read = (CategoryTimeSettings) app.settingsDAO.getSettingsValue("games_times");
        assertTrue(read.getEnabled());
        assertEquals(2, read.getSettingsForADay(Calendar.SATURDAY).size());
        assertFalse(((CategoryTimeSettings) app.settingsDAO.getSettingsValue("others_times")).getEnabled());
        assertFalse(Utils.checkIfTimeSettingsExists(app));
    }

    @Test
    public void limitsFileMovesIntoTheStore() throws Exception {
        DailyLimits old = new DailyLimits();
        // Both the number and its active flag must survive the move.
        old.setOtherLimit(3);
        old.setOthersLimitActive(true);
        write("limits", "limits.txt", old);
        assertTrue(Utils.checkIfLimitsExists(app));

        app.migrateDailyLimits();
        shadowOf(Looper.getMainLooper()).idle();

        DailyLimits read = (DailyLimits) app.settingsDAO.getSettingsValue("daily_limits");
        assertEquals(3, read.getOtherLimit());
        assertTrue(read.isOthersLimitActive());
        assertFalse(Utils.checkIfLimitsExists(app));
    }

    @Test
    public void v26DoublesStoredLimitsOnce() {
        DailyLimits old = new DailyLimits();
        old.setGamesLimit(1);
        old.setEduLimit(2);
        old.setOtherLimit(3);
        // Limits 1, 2 and 3 stored directly under daily_limits are expected to come out as 2, 4
        // and 6.
        app.settingsDAO.updateSetting("daily_limits", old.getBytes());
        assertTrue(Utils.needUpdateToVer26(app));

        app.migrateDailyLimitsToV26();
        shadowOf(Looper.getMainLooper()).idle();

        DailyLimits read = (DailyLimits) app.settingsDAO.getSettingsValue("daily_limits");
        assertEquals(2, read.getGamesLimit());
        assertEquals(4, read.getEduLimit());
        assertEquals(6, read.getOtherLimit());
        // The check reads false after migrating, which the test takes as the doubling not being
        // due again.
        assertFalse(Utils.needUpdateToVer26(app));
    }
}
