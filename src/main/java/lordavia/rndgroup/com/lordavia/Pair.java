/*
 * Serves CategoryTimeSettings as a (start time, duration) entry in a TreeSet, where compareTo
 * decides both the order and what counts as a duplicate. Two intervals with the same start and the
 * same length collapse into one entry.
 */
package lordavia.rndgroup.com.lordavia;

import java.io.Serializable;

/**
 * A mutable pair, ordered by first, then by second.
 */
public class Pair<F extends Comparable, S extends Comparable> implements Serializable, Comparable<Pair<F, S>> {

    private static final long serialVersionUID = 1L;

    private F first;
    private S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public F getFirst() {
        return first;
    }

    /**
     * Changing a pair that already sits in a sorted set leaves that set out of order, so remove
     * it, change it and add it again.
     */
    public void setFirst(F first) {
        this.first = first;
    }

    public S getSecond() {
        return second;
    }

    public void setSecond(S second) {
        this.second = second;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int compareTo(Pair<F, S> other) {
        // A null first throws NullPointerException here; second is only compared when the firsts
        // tie, e.g. 08:00 vs 08:00 falls through to the durations.
        int result = first.compareTo(other.first);
        return result != 0 ? result : second.compareTo(other.second);
    }
}
