package lordavia.rndgroup.com.lordavia.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import lordavia.rndgroup.com.lordavia.CategoryTimeSettings;
import lordavia.rndgroup.com.lordavia.R;
import lordavia.rndgroup.com.lordavia.adapters.TimeSettingsRecyclerAdapter;
import lordavia.rndgroup.com.lordavia.tools.AnalyticsApplication;

import com.appsflyer.AppsFlyerLib;

import java.util.Calendar;
import java.util.TreeSet;

/**
 * Allowed times of the three folders: for each, its on/off switch and its weekday
 * (Calendar.SUNDAY key) and weekend (Calendar.SATURDAY key) intervals. Back stores all three.
 */
public class TimeSettings extends Activity {

    private static final String[] SETTINGS = {"games_times", "edu_times", "others_times"};
    private static final int[] BLOCKS = {R.id.games_times_block, R.id.edu_times_block, R.id.others_times_block};
    private static final int[] TITLES = {R.string.games, R.string.education, R.string.other};

    private CategoryTimeSettings[] timeSettings = new CategoryTimeSettings[3];
    private SwitchCompat[] switchers = new SwitchCompat[3];
    private TimeSettingsRecyclerAdapter[] weekdayAdapters = new TimeSettingsRecyclerAdapter[3];
    private TimeSettingsRecyclerAdapter[] weekendAdapters = new TimeSettingsRecyclerAdapter[3];

    private ScrollView scrollView;
    private ImageButton btnBack;
    private LayoutInflater inflater;
    private View view;
    private int currentApiVersion;
    private AnalyticsApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        super.onCreate(savedInstanceState);
        AppsFlyerLib.getInstance().sendDeepLinkData(this);

        application = (AnalyticsApplication) getApplication();

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.time_settings_layout, null);
        setContentView(view);

        scrollView = (ScrollView) view.findViewById(R.id.time_scroll);
        btnBack = (ImageButton) view.findViewById(R.id.btnBack);

        for (int i = 0; i < 3; i++) {
            timeSettings[i] = (CategoryTimeSettings) application.settingsDAO.getSettingsValue(SETTINGS[i]);
            View block = view.findViewById(BLOCKS[i]);
            ((TextView) block.findViewById(R.id.category_title)).setText(TITLES[i]);
            switchers[i] = (SwitchCompat) block.findViewById(R.id.times_switcher);
            switchers[i].setChecked(timeSettings[i].getEnabled());
            weekdayAdapters[i] = initList(block, R.id.weekdays_list, R.id.weekdays_delimiter, R.id.weekdays_add,
                    timeSettings[i], Calendar.SUNDAY);
            weekendAdapters[i] = initList(block, R.id.weekend_list, R.id.weekend_delimiter, R.id.weekend_add,
                    timeSettings[i], Calendar.SATURDAY);
        }

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private TimeSettingsRecyclerAdapter initList(View block, int listId, int delimiterId, int addId,
                                                 CategoryTimeSettings settings, int day) {
        RecyclerView list = (RecyclerView) block.findViewById(listId);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setNestedScrollingEnabled(false);
        final TimeSettingsRecyclerAdapter adapter = new TimeSettingsRecyclerAdapter(this,
                settings.getSettingsForADay(day), inflater, block.findViewById(delimiterId));
        list.setAdapter(adapter);
        block.findViewById(addId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.addInterval();
            }
        });
        return adapter;
    }

    @Override
    protected void onResume() {
        super.onResume();
        application.sendEnterScreen("TIME_SETTINGS_ACTIVITY");
    }

    public void scrollDown() {
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    @Override
    public void onBackPressed() {
        for (int i = 0; i < 3; i++) {
            timeSettings[i].setEnabled(switchers[i].isChecked());
            timeSettings[i].setSettingsForADay(Calendar.SUNDAY, new TreeSet<>(weekdayAdapters[i].pairs));
            timeSettings[i].setSettingsForADay(Calendar.SATURDAY, new TreeSet<>(weekendAdapters[i].pairs));
            application.settingsDAO.updateSetting(SETTINGS[i], timeSettings[i].getBytes());
        }
        setResult(RESULT_OK);
        application.sendEvent("user_event", "press_btn", "back");
        super.onBackPressed();
    }

    @Override
    @SuppressLint("NewApi")
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (currentApiVersion >= android.os.Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            final View decorView = getWindow().getDecorView();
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
        if (!hasFocus) {
            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeDialog);
        }
    }

    @Override
    public void finish() {
        application.sendEvent("app_event", "finish", "time_settings_activity");
        super.finish();
    }
}
