package lordavia.rndgroup.com.lordavia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.joda.time.LocalDate;

/**
 * Daily usage limits of the three app categories (1 games, 2 education, 3 others), each in
 * half-hour steps with an on/off flag, and the time used in each category on one date, in
 * milliseconds. Stored as "daily_limits".
 */
public class DailyLimits implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final long STEP_MILLIS = 30 * 60 * 1000L;

    private int gamesLimit;
    private int eduLimit;
    private int otherLimit;

    private boolean gamesLimitActive;
    private boolean eduLimitActive;
    private boolean othersLimitActive;

    /**
     * Used time per category, indexed by category - 1, all belonging to date.
     */
    private long[] counters = new long[3];
    private LocalDate date;

    public int getGamesLimit() {
        return gamesLimit;
    }

    public void setGamesLimit(int gamesLimit) {
        this.gamesLimit = gamesLimit;
    }

    public int getEduLimit() {
        return eduLimit;
    }

    public void setEduLimit(int eduLimit) {
        this.eduLimit = eduLimit;
    }

    public int getOtherLimit() {
        return otherLimit;
    }

    public void setOtherLimit(int otherLimit) {
        this.otherLimit = otherLimit;
    }

    public boolean isGamesLimitActive() {
        return gamesLimitActive;
    }

    public void setGamesLimitActive(boolean gamesLimitActive) {
        this.gamesLimitActive = gamesLimitActive;
    }

    public boolean isEduLimitActive() {
        return eduLimitActive;
    }

    public void setEduLimitActive(boolean eduLimitActive) {
        this.eduLimitActive = eduLimitActive;
    }

    public boolean isOthersLimitActive() {
        return othersLimitActive;
    }

    public void setOthersLimitActive(boolean othersLimitActive) {
        this.othersLimitActive = othersLimitActive;
    }

    /**
     * Stamps today on the counters. Counters of another day are zeroed first.
     */
    public void setCurrentDate() {
        LocalDate today = Utils.getCurrentDate();
        if (!today.equals(date)) {
            counters = new long[3];
        }
        date = today;
    }

    public void dropCounterForCat(int cat) {
        counters[cat - 1] = 0;
    }

    /**
     * Adds used time to today's counter of the category.
     */
    public void addTimeForCat(int cat, long millis) {
        setCurrentDate();
        counters[cat - 1] += millis;
    }

    /**
     * True when the category's limit is on and today's used time has reached it. A counter of
     * another day counts as zero.
     */
    public boolean catLimitExpired(int cat) {
        boolean active;
        int limit;
        switch (cat) {
            case 1:
                active = gamesLimitActive;
                limit = gamesLimit;
                break;
            case 2:
                active = eduLimitActive;
                limit = eduLimit;
                break;
            default:
                active = othersLimitActive;
                limit = otherLimit;
                break;
        }
        long used = Utils.getCurrentDate().equals(date) ? counters[cat - 1] : 0;
        return active && used >= limit * STEP_MILLIS;
    }

    /**
     * Java serialization of this object, or null when it fails.
     */
    public byte[] getBytes() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(this);
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
