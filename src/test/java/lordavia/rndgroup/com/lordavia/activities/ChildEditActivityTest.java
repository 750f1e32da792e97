/*
 * Checks the child profile editor. Stored name, birth date and gender fill the form. A blank name
 * blocks leaving with an error and leaves storage untouched. A valid edit is trimmed and saved
 * when the screen is left. Setting keys come from string resources, so the test stores and reads
 * under the same resources the screen uses.
 */
package lordavia.rndgroup.com.lordavia.activities;

import android.widget.TextView;

import lordavia.rndgroup.com.lordavia.R;
import lordavia.rndgroup.com.lordavia.tools.AnalyticsApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChildEditActivityTest {

    @Test
    public void showsProfileRefusesBlankNameAndSaves() {
        AnalyticsApplication app = (AnalyticsApplication) RuntimeEnvironment.getApplication();
        // The key is a string resource, so the test writes under whatever text that resource
        // holds.
        String name = app.getString(R.string.child_Name);
        app.settingsDAO.updateSetting(name, "Anna");
        app.settingsDAO.updateSetting(app.getString(R.string.child_Age), "01.02.2020");
        app.settingsDAO.updateSetting(app.getString(R.string.child_Gender), app.getString(R.string.girl));
        ChildEditActivity activity = Robolectric.buildActivity(ChildEditActivity.class).setup().get();
        TextView nameField = (TextView) activity.findViewById(R.id.name_edit_text);
        assertEquals("Anna", nameField.getText().toString());
        assertEquals("01.02.2020", ((TextView) activity.findViewById(R.id.age_text)).getText().toString());
        // The stored gender string selects the matching girl button.
        assertTrue(activity.findViewById(R.id.girl_button).isSelected());

        // A single space counts as blank, so the name is trimmed before the empty check.
        nameField.setText(" ");
        activity.findViewById(R.id.btnBack).performClick();
        assertTrue(activity.findViewById(R.id.name_error).isShown());
        assertFalse(activity.isFinishing());
        // The stored name is still Anna: nothing is written while validation fails.
        assertEquals("Anna", app.settingsDAO.getSettingsValue(name));

        nameField.setText(" Mark ");
        activity.findViewById(R.id.boy_btn).performClick();
        // Leaving by the system back key also validates and saves, like btnBack.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // " Mark " is stored as "Mark": the name is trimmed before storing.
        assertEquals("Mark", app.settingsDAO.getSettingsValue(name));
        assertEquals(app.getString(R.string.boy), app.settingsDAO.getSettingsValue(app.getString(R.string.child_Gender)));
        // The age was not edited, so its stored text stays the same.
        assertEquals("01.02.2020", app.settingsDAO.getSettingsValue(app.getString(R.string.child_Age)));
    }
}
