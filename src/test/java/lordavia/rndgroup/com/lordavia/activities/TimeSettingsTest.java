/*
 * Robolectric tests of the time-settings screen, where each app category has weekday and weekend
 * lists of allowed intervals edited on range bars. The first test adds, moves and deletes
 * intervals, returns to the settings screen, and checks the stored per-category schedules and how
 * the child home screen reacts to them. The second test seeds a stored interval at midnight and
 * checks where its row is drawn. The row helper idles the main looper before looking up a view
 * holder, since RecyclerView binds rows only after layout.
 */
package lordavia.rndgroup.com.lordavia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import lordavia.rndgroup.com.lordavia.CategoryTimeSettings;
import lordavia.rndgroup.com.lordavia.Pair;
import lordavia.rndgroup.com.lordavia.R;
import lordavia.rndgroup.com.lordavia.adapters.TimeSettingsRecyclerAdapter;
import lordavia.rndgroup.com.lordavia.tools.AnalyticsApplication;

import java.util.Calendar;
import java.util.SortedSet;
import java.util.TreeSet;

import org.joda.time.Duration;
import org.joda.time.LocalTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TimeSettingsTest {

    /**
     * Returns the view holder at the given position in one list of a category block; it is null if
     * that row has not been laid out.
     */
    private static TimeSettingsRecyclerAdapter.ViewHolder row(View block, int listId, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return (TimeSettingsRecyclerAdapter.ViewHolder)
                ((RecyclerView) block.findViewById(listId)).findViewHolderForAdapterPosition(position);
    }

    @Test
    public void intervalsAddedChangedAndDeletedAreStored() {
        AnalyticsApplication app = (AnalyticsApplication) RuntimeEnvironment.getApplication();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.time_settings).performClick();
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        // Settings starts this screen with request code 1112, and the same intent routes its
        // result back.
        assertEquals(1112, started.requestCode);
        TimeSettings time = Robolectric.buildActivity(TimeSettings.class, started.intent).setup().get();

        View games = time.findViewById(R.id.games_times_block);
        // The switch enables the games block and weekdays_add adds a row, so the weekday list ends
        // with two intervals.
        games.findViewById(R.id.times_switcher).performClick();
        games.findViewById(R.id.weekdays_add).performClick();
        // The first whole-day row becomes 08:00-12:00 (pins are half hours).
        TimeSettingsRecyclerAdapter.ViewHolder first = row(games, R.id.weekdays_list, 0);
        // Calling the listener directly stands in for a drag: at 30 minutes a pin, pin 16 is 08:00
        // and pin 24 is 12:00, giving an interval of four hours.
        first.changeListener.onRangeChangeListener(first.rangeBar, 16, 24, "16", "24");
        View edu = time.findViewById(R.id.edu_times_block);
        edu.findViewById(R.id.times_switcher).performClick();
        // Both education lists end up empty, as the stored schedule below shows, and the weekend
        // delimiter is then hidden.
        row(edu, R.id.weekend_list, 0).delete.performClick();
        row(edu, R.id.weekdays_list, 0).delete.performClick();
        assertEquals(View.GONE, edu.findViewById(R.id.weekend_delimiter).getVisibility());

        time.findViewById(R.id.btnBack).performClick();
        assertTrue(time.isFinishing());
        shadowOf(settings).receiveResult(started.intent, shadowOf(time).getResultCode(), shadowOf(time).getResultIntent());

        CategoryTimeSettings gamesTimes = (CategoryTimeSettings) app.settingsDAO.getSettingsValue("games_times");
        assertTrue(gamesTimes.getEnabled());
        // Sunday is read from the weekdays list and Saturday from the weekend list, as these
        // asserts rely on.
        SortedSet<Pair<LocalTime, Duration>> weekdays = gamesTimes.getSettingsForADay(Calendar.SUNDAY);
        assertEquals(2, weekdays.size());
        // The set is sorted by start, so the untouched whole-day interval from 00:00 comes before
        // the moved 08:00 interval.
        assertEquals(new LocalTime(0, 0), weekdays.first().getFirst());
        assertEquals(Duration.standardHours(24), weekdays.first().getSecond());
        assertEquals(new LocalTime(8, 0), weekdays.last().getFirst());
        assertEquals(Duration.standardHours(4), weekdays.last().getSecond());
        CategoryTimeSettings eduTimes = (CategoryTimeSettings) app.settingsDAO.getSettingsValue("edu_times");
        assertTrue(eduTimes.getEnabled());
        assertTrue(eduTimes.getSettingsForADay(Calendar.SATURDAY).isEmpty());
        assertTrue(eduTimes.getSettingsForADay(Calendar.SUNDAY).isEmpty());

        // The child's home screen honours them: education has no allowed time left, games has.
        ChildActivity child = Robolectric.buildActivity(ChildActivity.class).setup().get();
        // Education has empty schedules, so its closed overlay shows, while games still has a
        // whole-day interval and stays open.
        assertEquals(View.VISIBLE, child.findViewById(R.id.child_edu_closed).getVisibility());
        assertEquals(View.GONE, child.findViewById(R.id.child_games_closed).getVisibility());
    }

    @Test
    public void intervalAt24StandsOnTheLastPin() {
        AnalyticsApplication app = (AnalyticsApplication) RuntimeEnvironment.getApplication();
        CategoryTimeSettings games = new CategoryTimeSettings();
        TreeSet<Pair<LocalTime, Duration>> atMidnight = new TreeSet<>();
        // A zero-length interval starting at 23:59 marks midnight; the other two categories are
        // stored empty so the screen has all three to load.
        atMidnight.add(new Pair<>(new LocalTime(23, 59), Duration.ZERO));
        games.setSettingsForADay(Calendar.SUNDAY, atMidnight);
        app.settingsDAO.updateSetting("games_times", games.getBytes());
        app.settingsDAO.updateSetting("edu_times", new CategoryTimeSettings().getBytes());
        app.settingsDAO.updateSetting("others_times", new CategoryTimeSettings().getBytes());

        TimeSettings time = Robolectric.buildActivity(TimeSettings.class).setup().get();
        TimeSettingsRecyclerAdapter.ViewHolder row = row(time.findViewById(R.id.games_times_block), R.id.weekdays_list, 0);
        // The row shows it as "24:00" with the right pin at index 48, which is 24 hours at
        // half-hour steps.
        assertEquals("24:00", row.timeFrom.getText().toString());
        assertEquals(48, row.rangeBar.getRightIndex());
    }
}
