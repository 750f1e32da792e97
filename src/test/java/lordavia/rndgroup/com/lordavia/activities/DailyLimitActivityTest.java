/*
 * Checks the daily limit editor. Limits stored as DailyLimits bytes under "daily_limits" load into
 * switches, bars and hour/minute labels. A category's bar takes touches only while its switch is
 * on, and leaving saves the edited limits and leaves edu_folder_expired at "false". The second
 * test stops the load from running and checks that leaving still closes without overwriting the
 * stored limits. touch sends its tap through the block around the bar, as a finger would.
 */
package lordavia.rndgroup.com.lordavia.activities;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import lordavia.rndgroup.com.lordavia.DailyLimits;
import lordavia.rndgroup.com.lordavia.R;
import lordavia.rndgroup.com.lordavia.tools.AnalyticsApplication;

import com.appyvet.rangebar.RangeBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DailyLimitActivityTest {

    /**
     * Screen under test, set by each test before touch is used.
     */
    private Activity activity;

    /** Touches the bar at a quarter of its length, through its block as a finger would. */
    private void touch(int blockId, int barId) {
        View block = activity.findViewById(blockId);
        View bar = activity.findViewById(barId);
        // x sits a quarter along the bar and y at its middle, both taken from the bar's layout
        // position.
        float x = bar.getLeft() + bar.getWidth() / 4f;
        float y = bar.getTop() + bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap, not a drag.
        block.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        block.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void showsLimitsTakesBarsOnlyWhileOnAndSaves() {
        AnalyticsApplication app = (AnalyticsApplication) RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        DailyLimits stored = new DailyLimits();
        // A limit of 5 shows as 2 hours 30 minutes: the value counts half-hour steps, 5 / 2 = 2
        // hours and the leftover step is 30 minutes.
        stored.setGamesLimit(5);
        stored.setGamesLimitActive(true);
        app.settingsDAO.updateSetting("daily_limits", stored.getBytes());

        activity = Robolectric.buildActivity(DailyLimitActivity.class).setup().get();
        // The inline executor runs the load at once, but its result may arrive through the main
        // looper, hence the idle.
        shadowOf(getMainLooper()).idle();
        assertTrue(((SwitchCompat) activity.findViewById(R.id.games_limit_switcher)).isChecked());
        assertEquals("2", ((TextView) activity.findViewById(R.id.games_daily_limit_count_hours)).getText().toString());
        assertEquals("30", ((TextView) activity.findViewById(R.id.games_daily_limit_count_minutes)).getText().toString());

        RangeBar edu = (RangeBar) activity.findViewById(R.id.edu_daily_limit_bar);
        touch(R.id.edu_block_to_hide, R.id.edu_daily_limit_bar);
        // With the education switch off the touch has no effect and the bar stays at 0.
        assertEquals(0, edu.getRightIndex());

        ((SwitchCompat) activity.findViewById(R.id.edu_limit_switcher)).setChecked(true);
        // The same touch with the switch on must move the right thumb past 0.
        touch(R.id.edu_block_to_hide, R.id.edu_daily_limit_bar);
        int eduLimit = edu.getRightIndex();
        assertTrue(eduLimit > 0);
        // The hours label shows the index divided by 2, e.g. index 4 shows "2".
        assertEquals(String.valueOf(eduLimit / 2),
                ((TextView) activity.findViewById(R.id.edu_daily_limit_count_hours)).getText().toString());

        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        DailyLimits saved = (DailyLimits) app.settingsDAO.getSettingsValue("daily_limits");
        // The games limit is unchanged, since only education was edited.
        assertEquals(5, saved.getGamesLimit());
        assertTrue(saved.isEduLimitActive());
        assertEquals(eduLimit, saved.getEduLimit());
        // Others was never switched on, so it stays inactive.
        assertFalse(saved.isOthersLimitActive());
        assertEquals("false", app.settingsDAO.getSettingsValue("edu_folder_expired"));
    }

    @Test
    public void backBeforeTheSavedLimitsLoadClosesAndKeepsThem() {
        AnalyticsApplication app = (AnalyticsApplication) RuntimeEnvironment.getApplication();
        DailyLimits stored = new DailyLimits();
        stored.setGamesLimit(5);
        app.settingsDAO.updateSetting("daily_limits", stored.getBytes());
        // An executor that drops every task, so the load never completes and back comes before any
        // stored limits reach the screen.
        ShadowPausedAsyncTask.overrideExecutor(runnable -> { });

        activity = Robolectric.buildActivity(DailyLimitActivity.class).setup().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Storage still holds 5, so leaving before the load did not write default limits over it.
        assertEquals(5, ((DailyLimits) app.settingsDAO.getSettingsValue("daily_limits")).getGamesLimit());
    }
}
