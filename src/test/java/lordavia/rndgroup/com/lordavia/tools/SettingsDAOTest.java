/*
 * Checks SettingsDAO against the app's database: a second instance sees the latest value of a key
 * written twice and a serialized DailyLimits, and a key never written reads as an empty string
 * with a negative id, while session_id already exists with value 0.
 */
package lordavia.rndgroup.com.lordavia.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import lordavia.rndgroup.com.lordavia.DailyLimits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsDAOTest {

    @Test
    public void settingsSurviveANewStoreOnTheSameDatabase() {
        AnalyticsApplication app = (AnalyticsApplication) RuntimeEnvironment.getApplication();
        DailyLimits limits = new DailyLimits();
        limits.setEduLimit(3);
        app.settingsDAO.updateSetting("password", "1111");
        // The second write replaces the first, so only 1234 is read back.
        app.settingsDAO.updateSetting("password", "1234");
        app.settingsDAO.updateSetting("daily_limits", limits.getBytes());

        // A new instance must find the same rows, so nothing lives only in the app's own instance;
        // it is closed at the end.
        SettingsDAO reopened = new SettingsDAO();
        assertEquals("1234", reopened.getSettingsValue("password"));
        // The stored bytes come back deserialized as a DailyLimits object.
        assertEquals(3, ((DailyLimits) reopened.getSettingsValue("daily_limits")).getEduLimit());
        reopened.close();
    }

    @Test
    public void absentSettingReadsEmptyWithNegativeIdAndSessionStartsAtZero() {
        SettingsDAO dao = ((AnalyticsApplication) RuntimeEnvironment.getApplication()).settingsDAO;
        // An absent key gives an empty string, not null, so callers can compare it without a null
        // check.
        assertEquals("", dao.getSettingsValue("never_set"));
        assertTrue(dao.getSettingsId("never_set") < 0);
        assertEquals("0", dao.getSettingsValue("session_id"));
        assertTrue(dao.getSettingsId("session_id") >= 0);
    }
}
