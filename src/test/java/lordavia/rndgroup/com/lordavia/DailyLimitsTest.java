/*
 * A plain JUnit test of DailyLimits' per-category counting. The private date field is set back one
 * day by reflection to act as a day change without waiting for one.
 */
package lordavia.rndgroup.com.lordavia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class DailyLimitsTest {

    private static final long MINUTE = 60 * 1000L;

    @Test
    public void limitExpiresTodayAndCountsAnewAfterADateChange() throws Exception {
        DailyLimits limits = new DailyLimits();
        // With limit value 2, 59 minutes leave category 1 open, and one more minute (60 in all)
        // closes it.
        limits.setGamesLimit(2);
        limits.setGamesLimitActive(true);
        limits.setEduLimit(2);
        limits.addTimeForCat(1, 59 * MINUTE);
        assertFalse(limits.catLimitExpired(1));
        limits.addTimeForCat(1, MINUTE);
        limits.addTimeForCat(2, 90 * MINUTE);
        assertTrue(limits.catLimitExpired(1));
        // Education has a limit value, but its active flag is never set, so 90 minutes do not
        // expire it.
        assertFalse("edu limit is off", limits.catLimitExpired(2));

        Field date = DailyLimits.class.getDeclaredField("date");
        date.setAccessible(true);
        date.set(limits, Utils.getCurrentDate().minusDays(1));
        assertFalse("yesterday's counter counts as zero", limits.catLimitExpired(1));

        limits.setCurrentDate();
        assertFalse("stamping today drops yesterday's counter", limits.catLimitExpired(1));
        date.set(limits, Utils.getCurrentDate().minusDays(1));
        // With the date moved back again, time added counts from zero: the first 30 minutes stay
        // under the limit, and the second 30 reach the same 60-minute mark.
        limits.addTimeForCat(1, 30 * MINUTE);
        assertFalse(limits.catLimitExpired(1));
        limits.addTimeForCat(1, 30 * MINUTE);
        assertTrue(limits.catLimitExpired(1));
    }
}
