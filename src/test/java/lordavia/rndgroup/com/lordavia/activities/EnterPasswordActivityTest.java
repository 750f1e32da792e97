/*
 * Exercises the password entry screen against a stored password of 1234. A correct code finishes
 * with RESULT_OK and success=true as soon as it is typed; a wrong one shows an error. Three wrong
 * entries lock the field behind a 30-second ticker that outlives the activity. Holding a touch on
 * the prompt for over 20 seconds opens a master password dialog that resets the password to 0000.
 * Timing is driven by idling the main looper for fixed durations.
 */
package lordavia.rndgroup.com.lordavia.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import lordavia.rndgroup.com.lordavia.R;
import lordavia.rndgroup.com.lordavia.tools.AnalyticsApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EnterPasswordActivityTest {

    private AnalyticsApplication app;
    /**
     * Kept so the lock test can destroy this screen and build a fresh one.
     */
    private ActivityController<EnterPasswordActivity> controller;
    private EnterPasswordActivity activity;
    private EditText password;

    @Before
    public void setUp() {
        app = (AnalyticsApplication) RuntimeEnvironment.getApplication();
        app.settingsDAO.updateSetting("password", "1234");
        controller = Robolectric.buildActivity(EnterPasswordActivity.class).setup();
        activity = controller.get();
        password = (EditText) activity.findViewById(R.id.password);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void storedPasswordLetsThrough() {
        // The matching text alone finishes the screen; no done action is sent.
        password.setText("1234");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("success", false));
    }

    @Test
    public void wrongPasswordIsRefused() {
        password.setText("1111");
        // The done action submits the wrong code.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(activity.isFinishing());
        assertEquals(app.getString(R.string.password_incorrect), text(R.id.pass_condition));
    }

    @Test
    public void threeWrongTriesBlockWithTicker() {
        for (int i = 0; i < 3; i++) {
            // Cleared first so each of the three setText calls is a separate full entry.
            password.setText("");
            password.setText("1111");
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ticker).getVisibility());
        // The countdown starts at 00:30 and the field stops taking focus.
        assertEquals("00:30", text(R.id.ticker));
        assertFalse(password.isFocusable());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // mm:ss strings of equal width compare in time order, so after one second e.g. "00:29"
        // sorts before "00:30".
        assertTrue(text(R.id.ticker).compareTo("00:30") < 0);

        // Destroying and rebuilding shows the lock is kept outside the activity instance: the new
        // screen still shows the ticker.
        controller.pause().stop().destroy();
        activity = Robolectric.buildActivity(EnterPasswordActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ticker).getVisibility());
        // 30 more seconds take the total past the lock, so the ticker hides and the field is
        // focusable again.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(View.GONE, activity.findViewById(R.id.ticker).getVisibility());
        assertTrue(activity.findViewById(R.id.password).isFocusable());
    }

    @Test
    public void masterPasswordResetsPassword() {
        // Seeds the master password the dialog must match.
        app.settingsDAO.updateSetting("master_password", "5550123");
        activity.findViewById(R.id.enter_pass_text)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(21));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ((EditText) shadowOf(dialog).getView()).setText("5550123");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        // The password is reset to 0000, and the still-open screen accepts it at once.
        assertEquals("0000", app.settingsDAO.getSettingsValue("password"));
        password.setText("0000");
        assertTrue(activity.isFinishing());
    }
}
