/*
 * Drives a password change end to end under Robolectric: seed a known password, open the change
 * screen from settings, type a new code, then prove a fresh entry screen accepts it. Both screens
 * share the application's settingsDAO, so the last check only passes if the new code reached
 * storage.
 */
package lordavia.rndgroup.com.lordavia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import lordavia.rndgroup.com.lordavia.R;
import lordavia.rndgroup.com.lordavia.tools.AnalyticsApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChangePassActivityTest {

    @Test
    public void newPasswordIsStoredAndThenAccepted() {
        AnalyticsApplication app = (AnalyticsApplication) RuntimeEnvironment.getApplication();
        // Seeds a defined old password so the change starts from a known stored value.
        app.settingsDAO.updateSetting("password", "1111");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.change_password).performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        // Built from the intent settings actually started, so any extras settings sets reach the
        // change screen.
        ChangePassActivity change = Robolectric.buildActivity(ChangePassActivity.class, started).setup().get();

        ((EditText) change.findViewById(R.id.password)).setText("4321");
        // Typing alone must finish the screen; no confirm button is pressed.
        assertTrue(change.isFinishing());
        assertEquals("4321", app.settingsDAO.getSettingsValue("password"));

        // A new entry screen reads the password from storage, so accepting 4321 shows the change
        // was persisted.
        EnterPasswordActivity enter = Robolectric.buildActivity(EnterPasswordActivity.class).setup().get();
        ((EditText) enter.findViewById(R.id.password)).setText("4321");
        assertTrue(enter.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(enter).getResultCode());
    }
}
