package lordavia.rndgroup.com.lordavia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.SortedSet;
import java.util.TreeSet;

import org.joda.time.Duration;
import org.joda.time.LocalTime;

/**
 * Allowed time intervals of one app category (start time plus length), one list for weekdays
 * kept under Calendar.SUNDAY and one for the weekend kept under Calendar.SATURDAY, and whether
 * they apply at all. Stored as "games_times", "edu_times" and "others_times".
 */
public class CategoryTimeSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean enabled;
    private HashMap<Integer, SortedSet<Pair<LocalTime, Duration>>> days = new HashMap<>();

    /**
     * Off, and each list holds one whole-day interval, 00:00 plus 24 h.
     */
    public CategoryTimeSettings() {
        enabled = false;
        days.put(Calendar.SUNDAY, wholeDay());
        days.put(Calendar.SATURDAY, wholeDay());
    }

    private static SortedSet<Pair<LocalTime, Duration>> wholeDay() {
        SortedSet<Pair<LocalTime, Duration>> set = new TreeSet<>();
        set.add(new Pair<>(new LocalTime(0, 0), new Duration(24 * 60 * 60 * 1000L)));
        return set;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The list kept under that day key; null for any key but Calendar.SUNDAY and
     * Calendar.SATURDAY.
     */
    public SortedSet<Pair<LocalTime, Duration>> getSettingsForADay(int calendarDay) {
        return days.get(calendarDay);
    }

    public void setSettingsForADay(int calendarDay, SortedSet<Pair<LocalTime, Duration>> intervals) {
        days.put(calendarDay, intervals);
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
