/*
 * Displays and edits a list of daily time intervals in a RecyclerView, each held as a start
 * LocalTime and a Duration. onBindViewHolder turns each pair into "from" and "to" texts, which
 * appear both in the collapsed row and in an expanded scene, and sets the range bar pins in
 * half-hour steps. Moving the pins writes a new start and duration back into the same Pair object
 * the adapter's list holds. LocalTime cannot hold 24:00, so the end of the day is kept as 23:59
 * and shown as "24:00". Deleting and adding rebind every row, and the shared delimiter view is
 * shown only while the list has items.
 */
package lordavia.rndgroup.com.lordavia.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lordavia.rndgroup.com.lordavia.Pair;
import lordavia.rndgroup.com.lordavia.R;
import lordavia.rndgroup.com.lordavia.activities.TimeSettings;
import lordavia.rndgroup.com.lordavia.views.CustomRangeBar;

import com.appyvet.rangebar.IRangeBarFormatter;
import com.appyvet.rangebar.RangeBar;
import com.transitionseverywhere.ChangeBounds;
import com.transitionseverywhere.Fade;
import com.transitionseverywhere.Scene;
import com.transitionseverywhere.TransitionManager;
import com.transitionseverywhere.TransitionSet;

import java.util.ArrayList;
import java.util.SortedSet;

import org.joda.time.Duration;
import org.joda.time.LocalTime;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormat;

public class TimeSettingsRecyclerAdapter extends RecyclerView.Adapter<TimeSettingsRecyclerAdapter.ViewHolder> {

    /**
     * Starts in the iteration order of the sorted set given to the constructor; addInterval
     * appends at the end, so later entries need not follow that order.
     */
    public ArrayList <Pair<LocalTime, Duration>> pairs = new ArrayList<>();
    /**
     * Static because the ViewHolder constructor uses it to inflate the expanded scene, so an
     * adapter must be constructed before any holder is created.
     */
    public static LayoutInflater inflater;
    private TimeSettings activity;
    private View delimiter;

    public TimeSettingsRecyclerAdapter(TimeSettings ts, SortedSet<Pair<LocalTime, Duration>> dataSet, LayoutInflater inflater, View delimiter){

        activity = ts;
        TimeSettingsRecyclerAdapter.inflater = inflater;
        // Copied into a list so rows can be reached by position; later edits change this list, not
        // the set.
        pairs.addAll(dataSet);
        this.delimiter = delimiter;

    }

    @Override
    public TimeSettingsRecyclerAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, int i) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.time_settings_recycler_item, parent, false);
        return new TimeSettingsRecyclerAdapter.ViewHolder(v, activity);

    }

    @Override
    public void onBindViewHolder(final TimeSettingsRecyclerAdapter.ViewHolder viewHolder, final int position) {

        // The holder keeps a reference to the list element itself, so its change listener edits
        // the stored pair in place.
        viewHolder.pair = pairs.get(position);

        LocalTime timeFr =  viewHolder.pair.getFirst();
        // A 23:59 start stands for 24:00, so all four texts show 24:00 whatever the duration.
        if (timeFr.toString("HH:mm").equals("23:59")) {
            viewHolder.timeFrom.setText("24:00");
            viewHolder.timeFromExpand.setText("24:00");
            viewHolder.timeTo.setText("24:00");
            viewHolder.timeToExpand.setText("24:00");
        }
        else if (viewHolder.pair.getSecond().equals(Duration.ZERO)) {
            // Zero duration means the interval starts and ends at the same moment.
            viewHolder.timeFrom.setText(timeFr.toString("HH:mm"));
            viewHolder.timeFromExpand.setText(timeFr.toString("HH:mm"));
            viewHolder.timeTo.setText(timeFr.toString("HH:mm"));
            viewHolder.timeToExpand.setText(timeFr.toString("HH:mm"));
        }
        else if ((int) viewHolder.pair.getSecond().getStandardSeconds() == 86400) {
            // 86400 seconds is a whole day, shown as 00:00 to 24:00.
            viewHolder.timeFrom.setText("00:00");
            viewHolder.timeFromExpand.setText("00:00");
            viewHolder.timeTo.setText("24:00");
            viewHolder.timeToExpand.setText("24:00");
        }
        else{

            viewHolder.timeFrom.setText(timeFr.toString("HH:mm"));
            viewHolder.timeFromExpand.setText(timeFr.toString("HH:mm"));
            // LocalTime wraps at midnight: for example, 22:00 plus 7200 seconds gives 00:00, which
            // is shown below as 24:00.
            String timeTo = timeFr.plusSeconds((int)viewHolder.pair.getSecond().getStandardSeconds()).toString("HH:mm");
            if (timeTo.equals("00:00")) {
                viewHolder.timeTo.setText("24:00");
                viewHolder.timeToExpand.setText("24:00");
            }
            else {
                viewHolder.timeTo.setText(timeTo);
                viewHolder.timeToExpand.setText(timeTo);
            }

        }

        // Range bar pins are in half-hour steps
        int firstMin = Minutes.minutesBetween(new LocalTime(0, 0), timeFr).getMinutes();
        // A start of 23:59 stands for 24:00, pin 48.
        if (timeFr.toString("HH:mm").equals("23:59")) firstMin = 24 * 60;
        // For example, a start of 07:30 gives 450 minutes and left pin 15, and a duration of 90
        // minutes gives (90 + 450) / 30 = 18, the 09:00 pin; a start of 23:59 gives 1440 / 30 =
        // 48.
        viewHolder.rangeBar.setRangePinsByIndices(firstMin / 30, (int)(viewHolder.pair.getSecond().getStandardMinutes() + firstMin) / 30);

        // The formatter and listener belong to the holder, so a recycled holder reuses the same
        // objects, now pointed at its new pair.
        viewHolder.rangeBar.setFormatter(viewHolder.formatter);
        viewHolder.rangeBar.setOnRangeBarChangeListener(viewHolder.changeListener);

        // The removed index is the position captured at bind time; notifyDataSetChanged rebinds
        // every row, which refreshes the positions the click handlers hold.
        viewHolder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                pairs.remove(position);
                checkDelimiter();
                notifyDataSetChanged();

            }
        });
        
        // With an empty list no row is bound, so hiding the delimiter relies on the call in the
        // delete handler.
        checkDelimiter();

    }

    private void checkDelimiter(){

        // GONE also frees the delimiter's layout space while there are no intervals.
        if (pairs.size() < 1){delimiter.setVisibility(View.GONE);}
        else {
            delimiter.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Appends a full-day interval, rebinds every row, then asks the activity to scroll so the new
     * row can be seen.
     */
    public void addInterval(){

        // 24 * 60 * 60 * 1000 = 86,400,000 ms, which onBindViewHolder recognises as 86400 seconds
        // and shows as 00:00 to 24:00.
        pairs.add(new Pair<>(DateTimeFormat.forPattern("HH:mm").parseLocalTime("00:00"), new Duration(24 * 60 * 60 * 1000L)));
        notifyDataSetChanged();

        if (activity != null){
            activity.scrollDown();
        }

    }

    @Override
    public int getItemCount() {
        return pairs.size();
    }


    /**
     * Holds two scenes for one container: the collapsed row from the item layout and the expanded
     * row with the range bar and delete button.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * 1 means collapsed and 2 means expanded; this is holder state that onBindViewHolder never
         * resets, so a recycled holder keeps its last scene.
         */
        public int sceneNum = 1;
        private TimeSettings act;

        public RangeBar.OnRangeBarChangeListener changeListener;
        public IRangeBarFormatter formatter;

        public Pair <LocalTime, Duration> pair;
        public TextView timeFrom;
        public TextView timeTo;
        public TextView timeFromExpand;
        public TextView timeToExpand;

        public CustomRangeBar rangeBar;

        public RelativeLayout openSeekBar;
        public ViewGroup sceneContainer;

        public Scene sceneBar;
        public Scene sceneNoBar;

        public ImageView arrow;
        public ImageView delete;

        public ViewHolder(View v, TimeSettings ts) {

            super(v);

            act = ts;

            openSeekBar = (RelativeLayout) v.findViewById(R.id.text_times);
            arrow = (ImageView) v.findViewById(R.id.arrow);
            timeFrom = (TextView) v.findViewById(R.id.time_from);
            timeTo = (TextView) v.findViewById(R.id.time_to);
            sceneContainer  = (ViewGroup) v.findViewById(R.id.scene_container);
            sceneNoBar = new Scene(sceneContainer, sceneContainer.findViewById(R.id.container));
            // The expanded views are looked up in viewResult rather than in v, because this scene
            // is not attached to the row until it is entered.
            View viewResult = inflater.inflate(R.layout.scene_seek_bar, null);
            sceneBar = new Scene(sceneContainer, viewResult);
            delete = (ImageView) viewResult.findViewById(R.id.delete_image);
            timeFromExpand = (TextView) viewResult.findViewById(R.id.time_from);
            timeToExpand = (TextView) viewResult.findViewById(R.id.time_to);

            openSeekBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Expanding first moves bounds for 50 ms and then fades in for 100 ms, run one
                    // after the other.
                    if (sceneNum == 1){

                        ChangeBounds transition = new ChangeBounds();
                        transition.setDuration(50);

                        Fade fade_in = new Fade(Fade.IN);
                        fade_in.setDuration(100);

                        TransitionSet transitionSet = new TransitionSet();
                        transitionSet.setOrdering(TransitionSet.ORDERING_SEQUENTIAL);

                        transitionSet.addTransition(transition).addTransition(fade_in);
                        TransitionManager.go(sceneBar, transitionSet);

                        arrow.setSelected(true);
                        sceneNum = 2;

                        if (act != null){
                            // Scrolls so that the expanded row can be seen.
                            act.scrollDown();
                        }

                    }
                    else{

                        ChangeBounds transition = new ChangeBounds();
                        transition.setDuration(50);

                        Fade fade_out = new Fade(Fade.OUT);
                        fade_out.setDuration(50);

                        TransitionSet transitionSet = new TransitionSet();
                        transitionSet.setOrdering(TransitionSet.ORDERING_SEQUENTIAL);

                        // Collapsing reverses the order: it fades out first, then changes bounds.
                        transitionSet.addTransition(fade_out).addTransition(transition);
                        arrow.setSelected(false);
                        TransitionManager.go(sceneNoBar, transitionSet);
                        sceneNum = 1;

                    }
                }
            });

            rangeBar = (CustomRangeBar) viewResult.findViewById(R.id.rangebar);

            // Maps a pin index n to n / 2 hours and (n % 2) * 30 minutes, so index 15 gives 07:30;
            // indexes at or beyond 48 give 23:59, shown as 24:00.
            changeListener = new RangeBar.OnRangeBarChangeListener() {
                @Override
                public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {

                    LocalTime jodaTimeFrom;
                    LocalTime jodaTimeTo;

                    // 24:00 is stored as 23:59 since LocalTime cannot hold it
                    if (leftPinIndex >= 48){

                        jodaTimeFrom = new LocalTime(23, 59);
                        timeFrom.setText("24:00");
                        timeFromExpand.setText("24:00");

                    }
                    else if (leftPinIndex <= 0){

                        jodaTimeFrom = new LocalTime(0, 0);
                        timeFrom.setText("00:00");
                        timeFromExpand.setText("00:00");

                    }
                    else {

                        jodaTimeFrom = new LocalTime(leftPinIndex / 2, (leftPinIndex % 2) * 30);
                        timeFrom.setText(jodaTimeFrom.toString("HH:mm"));
                        timeFromExpand.setText(jodaTimeFrom.toString("HH:mm"));

                    }

                    pair.setFirst(jodaTimeFrom);

                    if (rightPinIndex >= 48){

                        jodaTimeTo = new LocalTime(23, 59);
                        timeTo.setText("24:00");
                        timeToExpand.setText("24:00");

                    }
                    else if (rightPinIndex <= 0){

                        jodaTimeTo = new LocalTime(0, 0);
                        timeTo.setText("00:00");
                        timeToExpand.setText("00:00");

                    }
                    else {

                        jodaTimeTo = new LocalTime(rightPinIndex / 2, (rightPinIndex % 2) * 30);
                        timeTo.setText(jodaTimeTo.toString("HH:mm"));
                        timeToExpand.setText(jodaTimeTo.toString("HH:mm"));

                    }

                    Duration duration;

                    // Pins 0 and 48 mean the whole day, 86,400,000 ms, the same value that
                    // addInterval stores.
                    if (jodaTimeFrom.toString("HH:mm").equals("00:00") && jodaTimeTo.toString("HH:mm").equals("23:59")){

                        duration = new Duration(24 * 60 * 60 * 1000L);

                    }
                    else if (!jodaTimeFrom.toString("HH:mm").equals("23:59") && jodaTimeTo.toString("HH:mm").equals("23:59")){

                        // An end of 23:59 stands for 24:00, so one minute is added: 22:00 to 23:59
                        // gives 119 + 1 = 120 minutes.
                        duration = new Duration((Minutes.minutesBetween(jodaTimeFrom, jodaTimeTo).getMinutes() + 1) * 60 * 1000L);

                    }
                    else {

                        // Otherwise this is the plain minute difference; a start and an end both
                        // at 48 give zero.
                        duration = new Duration(Minutes.minutesBetween(jodaTimeFrom, jodaTimeTo).getMinutes() * 60 * 1000L);

                    }
                    pair.setSecond(duration);

                }
            };

            // Gives the pin labels the same mapping as the change listener; for example, "15"
            // becomes 07:30 and "48" becomes 24:00.
            formatter = new IRangeBarFormatter() {
                @Override
                public String format(String s) {
                    int input = Integer.parseInt(s);

                    if (input >= 48){

                        return "24:00";
                    } else if (input <= 0) {
                        return "00:00";
                    }
                    else return(new LocalTime(input / 2, (input % 2) * 30).toString("HH:mm"));
                }
            };

        }
    }
}
