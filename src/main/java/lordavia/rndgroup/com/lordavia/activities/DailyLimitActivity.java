/*
 * Edits three daily time limits, for games, education and others, and saves them. Each limit has a
 * switch that turns clickability of its block on or off, and a range bar whose right pin index
 * counts half-hour steps. onCreate builds the views, attaches listeners, then loads the saved
 * DailyLimits on a worker thread and pushes its values into the widgets. The back button and the
 * system back key both run one save-and-exit path. That path copies widget state into the loaded
 * object, resets counters for categories switched on during this visit, persists everything in the
 * background and finishes.
 */
package lordavia.rndgroup.com.lordavia.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import lordavia.rndgroup.com.lordavia.DailyLimits;
import lordavia.rndgroup.com.lordavia.R;
import lordavia.rndgroup.com.lordavia.tools.AnalyticsApplication;
import lordavia.rndgroup.com.lordavia.views.CustomLinearLayout;

import com.appsflyer.AppsFlyerLib;
import com.appyvet.rangebar.RangeBar;

public class DailyLimitActivity extends Activity {

    /**
     * Declared as ImageView but looked up as an ImageButton. Only its click is used, and that
     * click handler is the single save-and-exit path, also fired by onBackPressed.
     */
    private ImageView backSaveBtn;

    private RangeBar gamesSeekBar;
    private TextView gamesLimitCountHours;
    private TextView gamesLimitCountMinutes;
    private CustomLinearLayout gamesBlockToHide;
    private SwitchCompat gamesLimitSwitcher;
    /**
     * Games switch state as loaded. Save compares it with the switch so dropCounterForCat(1) runs
     * only on an off-to-on change made during this visit.
     */
    private boolean gamesLimitWasActivated;

    private RangeBar eduSeekBar;
    private TextView eduLimitCountHours;
    private TextView eduLimitCountMinutes;
    private CustomLinearLayout eduBlockToHide;
    private SwitchCompat eduLimitSwitcher;
    /**
     * Loaded education switch state, used the same way for category 2.
     */
    private boolean eduLimitWasActivated;

    private RangeBar othersSeekBar;
    private TextView othersLimitCountHours;
    private TextView othersLimitCountMinutes;
    private CustomLinearLayout othersBlockToHide;
    private SwitchCompat othersLimitSwitcher;
    /**
     * Loaded others switch state, used the same way for category 3.
     */
    private boolean othersLimitWasActivated;

    LayoutInflater inflater;

    /**
     * SDK level read once in onCreate and checked on every focus change before immersive flags are
     * applied.
     */
    private int currentApiVersion;

    /**
     * Root of the inflated layout; initViews looks up every child from it, so inflation must come
     * first.
     */
    private View view;

    /**
     * Stays null until the loader succeeds; the back handler checks for null and then only
     * finishes.
     */
    private DailyLimits dailyLimits;

    private AnalyticsApplication application;

    /**
     * Orientation is requested before super.onCreate. initViews runs before setListeners because
     * the listeners are attached to the fields it fills. loadSaved runs last, after the widgets
     * and listeners exist.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        if (getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        super.onCreate(savedInstanceState);

        // Passes this activity to the AppsFlyer SDK's deep-link reporting.
        AppsFlyerLib.getInstance().sendDeepLinkData(this);

        application = (AnalyticsApplication) getApplication();

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.daily_limit_layout, null);
        setContentView(view);

        initViews();
        setListeners();
        loadSaved();

        application.sendEnterScreen("DAILY_LIMITS_ACTIVITY");
    }

    /**
     * The setting is read off the UI thread and cast to DailyLimits; any exception is printed and
     * dailyLimits keeps its previous value. Widget updates happen in onPostExecute on the UI
     * thread.
     */
    private void loadSaved(){
        AsyncTask<Void, Void, Void> limitsLoader =
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            dailyLimits = (DailyLimits)
                                    application.settingsDAO.getSettingsValue("daily_limits");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // Snapshot of the loaded switch states, kept for the off-to-on check at
                        // save time.
                        gamesLimitWasActivated = dailyLimits.isGamesLimitActive();
                        eduLimitWasActivated = dailyLimits.isEduLimitActive();
                        othersLimitWasActivated = dailyLimits.isOthersLimitActive();

                        gamesLimitSwitcher.setChecked(gamesLimitWasActivated);
                        // Block clickability mirrors the switch here; after this the switch
                        // listeners keep them in step.
                        gamesBlockToHide.setClickable(gamesLimitWasActivated);

                        eduLimitSwitcher.setChecked(eduLimitWasActivated);
                        eduBlockToHide.setClickable(eduLimitWasActivated);

                        othersLimitSwitcher.setChecked(othersLimitWasActivated);
                        othersBlockToHide.setClickable(othersLimitWasActivated);

                        // Left pin fixed at 0, right pin at the stored index; for example a stored
                        // 5 means five half-hours.
                        gamesSeekBar.setRangePinsByIndices(0, dailyLimits.getGamesLimit());
                        eduSeekBar.setRangePinsByIndices(0, dailyLimits.getEduLimit());
                        othersSeekBar.setRangePinsByIndices(0, dailyLimits.getOtherLimit());
                    }
                };
        try {
            // A failure to start the task is ignored; the widgets keep their layout defaults and
            // dailyLimits stays null, so back simply finishes.
            limitsLoader.execute((Void) null);
        } catch (Exception ex) { }
    }

    @SuppressLint("NewApi")
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Sets full screen mode on every focus change
        if (currentApiVersion >= android.os.Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

            // This work only for android 4.4+
            final View decorView = getWindow().getDecorView();
            // Whenever the fullscreen flag is cleared, for example by the user swiping a bar into
            // view, the same flags are set again to hide the bars.
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    }
                }
            });
        }


        // On losing focus it broadcasts ACTION_CLOSE_SYSTEM_DIALOGS, asking open system dialogs to
        // close.
        if(!hasFocus) {
            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeDialog);
        }
    }

    /**
     * Every ID comes from daily_limit_layout and is cast to the widget type the rest of the class
     * expects.
     */
    private void initViews(){
        backSaveBtn = (ImageButton) view.findViewById(R.id.btnBack);

        gamesSeekBar = (RangeBar) view.findViewById(R.id.games_daily_limit_bar);
        gamesLimitSwitcher = (SwitchCompat) view.findViewById(R.id.games_limit_switcher);
        gamesLimitCountHours = (TextView) view.findViewById(R.id.games_daily_limit_count_hours);
        gamesLimitCountMinutes = (TextView) view.findViewById(R.id.games_daily_limit_count_minutes);
        gamesBlockToHide = (CustomLinearLayout) view.findViewById(R.id.games_block_to_hide);

        eduSeekBar = (RangeBar) view.findViewById(R.id.edu_daily_limit_bar);
        eduLimitSwitcher = (SwitchCompat) view.findViewById(R.id.edu_limit_switcher);
        eduLimitCountHours = (TextView) view.findViewById(R.id.edu_daily_limit_count_hours);
        eduLimitCountMinutes = (TextView) view.findViewById(R.id.edu_daily_limit_count_minutes);
        eduBlockToHide = (CustomLinearLayout) view.findViewById(R.id.edu_block_to_hide);

        othersSeekBar = (RangeBar) view.findViewById(R.id.others_daily_limit_bar);
        othersLimitSwitcher = (SwitchCompat) view.findViewById(R.id.others_limit_switcher);
        othersLimitCountHours = (TextView) view.findViewById(R.id.others_daily_limit_count_hours);
        othersLimitCountMinutes = (TextView) view.findViewById(R.id.others_daily_limit_count_minutes);
        othersBlockToHide = (CustomLinearLayout) view.findViewById(R.id.others_block_to_hide);
    }

    /**
     * Switches drive block clickability, bars drive the hour and minute labels, and the back
     * button saves.
     */
    private void setListeners(){
        gamesLimitSwitcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // An unchecked switch makes its block non-clickable.
                gamesBlockToHide.setClickable(isChecked);
            }
        });

        eduLimitSwitcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                eduBlockToHide.setClickable(isChecked);
            }
        });

        othersLimitSwitcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                othersBlockToHide.setClickable(isChecked);
            }
        });

        gamesSeekBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex,
                                              int rightPinIndex, String leftPinValue, String rightPinValue) {
                // The right pin index is split into half-hours: index 7 gives 7 / 2 = 3 hours and
                // (7 % 2) * 30 = 30 minutes; the left pin is ignored.
                gamesLimitCountHours.setText(String.valueOf(rightPinIndex / 2));
                gamesLimitCountMinutes.setText(String.valueOf((rightPinIndex % 2) * 30));
            }
        });

        eduSeekBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex,
                                              int rightPinIndex, String leftPinValue, String rightPinValue) {
                // Same half-hour split as the games bar.
                eduLimitCountHours.setText(String.valueOf(rightPinIndex / 2));
                eduLimitCountMinutes.setText(String.valueOf((rightPinIndex % 2) * 30));
            }
        });

        othersSeekBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex,
                                              int rightPinIndex, String leftPinValue, String rightPinValue) {
                // Same half-hour split as the games bar.
                othersLimitCountHours.setText(String.valueOf(rightPinIndex / 2));
                othersLimitCountMinutes.setText(String.valueOf((rightPinIndex % 2) * 30));
            }
        });

        backSaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the saved limits are loaded there is nothing to save.
                if (dailyLimits == null) {
                    finish();
                    return;
                }
                // Save all changes
                dailyLimits.setGamesLimit(gamesSeekBar.getRightIndex());
                dailyLimits.setEduLimit(eduSeekBar.getRightIndex());
                dailyLimits.setOtherLimit(othersSeekBar.getRightIndex());

                dailyLimits.setGamesLimitActive(gamesLimitSwitcher.isChecked());
                // Only a switch turned on during this visit resets its counter; turning it off or
                // leaving it on keeps the counter. Category numbers are 1 for games, 2 for
                // education and 3 for others, matching catLimitExpired below.
                if(!gamesLimitWasActivated && gamesLimitSwitcher.isChecked()){
                    dailyLimits.dropCounterForCat(1);
                }

                dailyLimits.setEduLimitActive(eduLimitSwitcher.isChecked());
                if(!eduLimitWasActivated && eduLimitSwitcher.isChecked()) {
                    dailyLimits.dropCounterForCat(2);
                }

                dailyLimits.setOthersLimitActive(othersLimitSwitcher.isChecked());
                if (!othersLimitWasActivated && othersLimitSwitcher.isChecked()) {
                    dailyLimits.dropCounterForCat(3);
                }

                // Called after all limits and flags are set, so the serialized bytes include it.
                dailyLimits.setCurrentDate();

                // Writes the serialized object plus three expired flags as "true" or "false"
                // strings. Exceptions are printed, and onPostExecute still runs, so the activity
                // finishes whether or not the write succeeded.
                AsyncTask<Void, Void, Void> limitsSaver =
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                try {
                                    application.settingsDAO.updateSetting("daily_limits",
                                            dailyLimits.getBytes());

                                    application.settingsDAO.updateSetting("games_folder_expired",
                                            String.valueOf(dailyLimits.catLimitExpired(1)));

                                    application.settingsDAO.updateSetting("edu_folder_expired",
                                            String.valueOf(dailyLimits.catLimitExpired(2)));

                                    application.settingsDAO.updateSetting("others_folder_expired",
                                            String.valueOf(dailyLimits.catLimitExpired(3)));

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                // RESULT_OK is returned even when a write above failed.
                                setResult(RESULT_OK);
                                application.sendEvent("user_event", "press_btn", "back");
                                finish();
                            }
                        };
                try {
                    // If the task cannot start, the same result, event and finish run at once,
                    // without saving.
                    limitsSaver.execute((Void) null);
                } catch (Exception ex) {
                    setResult(RESULT_OK);
                    application.sendEvent("user_event", "press_btn", "back");
                    finish();
                }
             }
        });
    }

    /**
     * Routes the system back key through the button so every exit by back tries to save.
     */
    @Override public void onBackPressed(){
        backSaveBtn.performClick();
    }

    @Override
    public void finish(){
        application.sendEvent("app_event", "finish", "daily_limit_activity");
        super.finish();
    }
}
