/*
 * Checks the contact editor, opened with a ContactUnit in "unit" and an int in "new". Done with no
 * change cancels; a blank name or non-numeric phone shows errors and keeps the screen; back with
 * bad input opens a dialog instead of leaving. A valid edit with a picked avatar returns the
 * trimmed contact and the same "new" value with RESULT_OK.
 */
package lordavia.rndgroup.com.lordavia.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import lordavia.rndgroup.com.lordavia.ContactUnit;
import lordavia.rndgroup.com.lordavia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditContactActivityTest {

    private EditContactActivity activity;

    @Before
    public void setUp() {
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), EditContactActivity.class)
                .putExtra("unit", new ContactUnit("Mum", "+7555", "basic", "mother_contact"))
                .putExtra("new", 2);
        // Each test starts from the same freshly built screen showing Mum.
        activity = Robolectric.buildActivity(EditContactActivity.class, edit).setup().get();
    }

    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    @Test
    public void unchangedContactIsCancelled() {
        assertEquals("Mum", ((TextView) activity.findViewById(R.id.name_edit_text)).getText().toString());
        // Done with nothing edited returns RESULT_CANCELED rather than an unchanged contact.
        activity.findViewById(R.id.done_layout).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void badNameAndPhoneAreRefused() {
        // A lone space as the name and letters as the phone, so both checks fail together.
        type(R.id.name_edit_text, " ");
        type(R.id.phone_number_edit_text, "call me");
        activity.findViewById(R.id.done_layout).performClick();
        assertTrue(activity.findViewById(R.id.name_error).isShown());
        assertTrue(activity.findViewById(R.id.phone_number_error).isShown());
        // Both errors are shown at once and the screen stays open.
        assertFalse(activity.isFinishing());

        // Back with invalid edits opens a dialog and does not finish the screen.
        activity.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void changedContactWithNewAvatarIsReturned() {
        // Spaces around both values test trimming.
        type(R.id.name_edit_text, " Mom ");
        type(R.id.phone_number_edit_text, "+7 555 123 ");
        activity.findViewById(R.id.ava_container).performClick();
        Dialog avatars = ShadowDialog.getLatestDialog();
        GridView grid = (GridView) avatars.findViewById(R.id.avatar_grid);
        // The picker offers six avatars.
        assertEquals(6, grid.getAdapter().getCount());
        // Picking position 0 closes the picker; that position is father_contact, as the result
        // shows.
        grid.getAdapter().getView(0, null, grid).performClick();
        assertFalse(avatars.isShowing());

        activity.findViewById(R.id.done_layout).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        ContactUnit contact = (ContactUnit) result.getSerializableExtra("contact");
        // Only the ends are trimmed: " Mom " becomes "Mom" and "+7 555 123 " becomes "+7 555 123",
        // keeping the inner spaces.
        assertEquals("Mom", contact.getLabel());
        assertEquals("+7 555 123", contact.getPhone());
        assertEquals("father_contact", contact.getIconString());
        // The "new" value 2 from setUp comes back unchanged.
        assertEquals(2, result.getIntExtra("new", -1));
    }
}
