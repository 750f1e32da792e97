/*
 * Builds the launcher screen in onCreate by splitting the shared Utils.apps list into three grids.
 * On every onResume it refreshes from shared state: settingsDAO values, Utils.contacts and, when
 * flagged, a fresh app list loaded on a background task. Order matters: loadFolders creates the
 * adapters that updateScreen and isClosed read, so it runs in onCreate before the first onResume.
 * Settings and exit both go first to EnterPasswordActivity for a result, and onActivityResult
 * continues only on RESULT_OK. Each resume also starts StephenStotch and GPSService, and the focus
 * handler keeps the screen in immersive full-screen.
 */
package lordavia.rndgroup.com.lordavia.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import lordavia.rndgroup.com.lordavia.AppUnit;
import lordavia.rndgroup.com.lordavia.CategoryTimeSettings;
import lordavia.rndgroup.com.lordavia.R;
import lordavia.rndgroup.com.lordavia.Utils;
import lordavia.rndgroup.com.lordavia.adapters.ContactsAdapter;
import lordavia.rndgroup.com.lordavia.adapters.CustomGridAdapter;
import lordavia.rndgroup.com.lordavia.services.GPSService;
import lordavia.rndgroup.com.lordavia.services.StephenStotch;
import lordavia.rndgroup.com.lordavia.tools.AnalyticsApplication;

import com.appsflyer.AppsFlyerLib;

import java.util.ArrayList;

/**
 * The child's home screen: the games, education and other folders with their allowed apps, the
 * contacts, and the password-guarded settings and exit buttons. It keeps the guard service running.
 */
public class ChildActivity extends Activity {

    private GridView gamesGrid;
    private GridView eduGrid;
    private GridView otherGrid;
    private TextView gamesClosed;
    private TextView eduClosed;
    private TextView otherClosed;
    /**
     * Created in loadFolders and replaced on each reload. updateScreen dereferences all three
     * adapters, so they must exist before it runs.
     */
    private CustomGridAdapter gamesAdapter;
    private CustomGridAdapter eduAdapter;
    private CustomGridAdapter otherAdapter;

    private View contactsBlock;
    private View sosBlock;
    private GridView contactsGrid;
    private GridView sosGrid;

    private ImageView wallpaper;
    private Button btnSettings;
    private Button btnExit;

    private View view;
    /**
     * Set when the settings screen returns or when the "update" setting reads "true". onResume
     * clears it and reloads the apps once.
     */
    private boolean needReloadApps;
    /**
     * Read once in onCreate and checked by onWindowFocusChanged before the KitKat-only flags are
     * used.
     */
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

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.child_layout, null);
        setContentView(view);

        initViews();
        // This must come before the first updateScreen in onResume, which calls methods on the
        // three adapters created here.
        loadFolders();

        // Location is requested only while it is not granted. The answer arrives in
        // onRequestPermissionsResult, which starts GPSService on a grant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            application.sendEvent("app_event", "request_permission", "location");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    Utils.LOCATION_PERMISSION_REQUEST);
        }
    }

    private void initViews() {
        wallpaper = (ImageView) view.findViewById(R.id.child_wallpaper);

        gamesGrid = (GridView) view.findViewById(R.id.child_games_grid);
        eduGrid = (GridView) view.findViewById(R.id.child_edu_grid);
        otherGrid = (GridView) view.findViewById(R.id.child_other_grid);
        gamesClosed = (TextView) view.findViewById(R.id.child_games_closed);
        eduClosed = (TextView) view.findViewById(R.id.child_edu_closed);
        otherClosed = (TextView) view.findViewById(R.id.child_other_closed);

        contactsBlock = view.findViewById(R.id.child_contacts_block);
        sosBlock = view.findViewById(R.id.child_sos_block);
        contactsGrid = (GridView) view.findViewById(R.id.child_contacts_grid);
        sosGrid = (GridView) view.findViewById(R.id.child_sos_grid);

        btnSettings = (Button) view.findViewById(R.id.child_btn_settings);
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                application.sendEvent("user_event", "press_btn", "settings");
                // Settings opens only if the password screen returns RESULT_OK; see the
                // PASS_REQUEST_TO_SETTINGS case in onActivityResult.
                startActivityForResult(new Intent(ChildActivity.this, EnterPasswordActivity.class),
                        Utils.PASS_REQUEST_TO_SETTINGS);
            }
        });
        btnExit = (Button) view.findViewById(R.id.child_btn_exit);
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                application.sendEvent("user_event", "press_btn", "exit");
                // Exit also needs the password first; the answer arrives as PASS_REQUEST_TO_EXIT.
                startActivityForResult(new Intent(ChildActivity.this, EnterPasswordActivity.class),
                        Utils.PASS_REQUEST_TO_EXIT);
            }
        });
    }

    /**
     * Splits Utils.apps by the category loadApps set on each entry and gives each folder its grid.
     */
    private void loadFolders() {
        ArrayList<AppUnit> games = new ArrayList<>();
        ArrayList<AppUnit> edu = new ArrayList<>();
        ArrayList<AppUnit> other = new ArrayList<>();
        // An entry whose category is none of the three strings, including null for an app in no
        // folder, lands in no grid; calling equals on the literal keeps null categories from
        // throwing.
        for (AppUnit unit : Utils.apps) {
            if ("games".equals(unit.getCategory())) games.add(unit);
            else if ("education".equals(unit.getCategory())) edu.add(unit);
            else if ("other".equals(unit.getCategory())) other.add(unit);
        }
        // Each adapter gets its folder's time settings now; updateScreen hands it a freshly read
        // copy on every resume.
        gamesAdapter = new CustomGridAdapter(application, games, getTimes("games_times"));
        eduAdapter = new CustomGridAdapter(application, edu, getTimes("edu_times"));
        otherAdapter = new CustomGridAdapter(application, other, getTimes("others_times"));
        gamesGrid.setAdapter(gamesAdapter);
        eduGrid.setAdapter(eduAdapter);
        otherGrid.setAdapter(otherAdapter);
    }

    private CategoryTimeSettings getTimes(String name) {
        // The cast needs the DAO to hold a CategoryTimeSettings under these keys; any other type
        // throws ClassCastException.
        return (CategoryTimeSettings) application.settingsDAO.getSettingsValue(name);
    }

    /**
     * Re-reads what the settings screens or the guard may have changed: times, expired limits,
     * contacts and the wallpaper.
     */
    private void updateScreen() {
        CategoryTimeSettings gamesTimes = getTimes("games_times");
        CategoryTimeSettings eduTimes = getTimes("edu_times");
        CategoryTimeSettings othersTimes = getTimes("others_times");
        gamesAdapter.updateTimeSettings(gamesTimes);
        eduAdapter.updateTimeSettings(eduTimes);
        otherAdapter.updateTimeSettings(othersTimes);
        // A folder closes when its intervals are on and the current time is outside them, or when
        // its expired flag reads "true". For example, games_times disabled but
        // games_folder_expired "true" still closes games.
        showFolder(gamesGrid, gamesClosed, isClosed(gamesTimes, gamesAdapter, "games_folder_expired"));
        showFolder(eduGrid, eduClosed, isClosed(eduTimes, eduAdapter, "edu_folder_expired"));
        showFolder(otherGrid, otherClosed, isClosed(othersTimes, otherAdapter, "others_folder_expired"));

        // A disabled contacts or SOS list hides its whole block. The adapters are rebuilt on each
        // call, so contacts edited in the settings show up.
        contactsBlock.setVisibility(Utils.contacts.isEnabled() ? View.VISIBLE : View.GONE);
        contactsGrid.setAdapter(new ContactsAdapter(this, Utils.contacts.getBasicContacts()));
        sosBlock.setVisibility(Utils.contacts.isSosEnabled() ? View.VISIBLE : View.GONE);
        sosGrid.setAdapter(new ContactsAdapter(this, Utils.contacts.getSosContacts()));

        String wallpaperValue = (String) application.settingsDAO
                .getSettingsValue(getResources().getString(R.string.wallpaper));
        // A digits-only value such as "3" picks drawable wallpaper_3 by name, and getIdentifier
        // returns 0 when no such drawable exists. Any other non-empty value is read as an image
        // file path. An empty value leaves the current image unchanged.
        if (wallpaperValue.matches("\\d+")) {
            wallpaper.setImageResource(getResources().getIdentifier("wallpaper_" + wallpaperValue,
                    "drawable", getPackageName()));
        } else if (!wallpaperValue.equals("")) {
            wallpaper.setImageDrawable(Drawable.createFromPath(wallpaperValue));
        }
    }

    private boolean isClosed(CategoryTimeSettings times, CustomGridAdapter adapter, String expired) {
        // The time check applies only when the category's intervals are enabled; the expired flag
        // applies whether they are enabled or not.
        return (times.getEnabled() && !adapter.isWithinAllowedInterval())
                || application.settingsDAO.getSettingsValue(expired).equals("true");
    }

    private void showFolder(GridView grid, TextView closed, boolean isClosed) {
        // A closed folder swaps its grid for the "closed" text, so exactly one of the two is
        // visible.
        grid.setVisibility(isClosed ? View.GONE : View.VISIBLE);
        closed.setVisibility(isClosed ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        application.sendEnterScreen("CHILD_ACTIVITY");

        // InstallReceiver marks a new package; returning from the settings may have changed the
        // chosen apps. Either way the app list is built again.
        if (application.settingsDAO.getSettingsValue("update").equals("true")) {
            // The flag is cleared before the reload, so one install mark triggers one reload.
            application.settingsDAO.updateSetting("update", "");
            needReloadApps = true;
        }
        if (needReloadApps) {
            needReloadApps = false;
            // loadApps runs off the main thread. onPostExecute then runs on the main thread and
            // rebuilds the adapters before refreshing the screen. Until then, the updateScreen
            // call below shows the old app list.
            AsyncTask<Void, Void, Void> appsLoader = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    Utils.loadApps(application);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    loadFolders();
                    updateScreen();
                }
            };
            try {
                appsLoader.execute((Void) null);
            } catch (Exception ex) { }
        }
        // Runs on every resume, so changed time settings, expired flags, contacts and the
        // wallpaper show without waiting for an app reload.
        updateScreen();

        // Both services are started on every resume; startService on a service that is already
        // running just delivers another start command to it.
        startService(new Intent(this, StephenStotch.class));
        startService(new Intent(this, GPSService.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // onActivityResult runs before onResume, so the FROM_CHILD case below sets
            // needReloadApps in time for the resume that follows.
            case Utils.PASS_REQUEST_TO_SETTINGS:
                if (resultCode == RESULT_OK) {
                    startActivityForResult(new Intent(this, SettingsActivity.class), Utils.FROM_CHILD);
                }
                break;
            case Utils.PASS_REQUEST_TO_EXIT:
                if (resultCode == RESULT_OK) {
                    // The exit path goes to Utils.showWarningDialog only after a correct password.
                    Utils.showWarningDialog(this, false);
                }
                break;
            case Utils.FROM_CHILD:
                // Any result from SettingsActivity marks the apps for a reload, because the chosen
                // apps or categories may have changed.
                needReloadApps = true;
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == Utils.LOCATION_PERMISSION_REQUEST) {
            // An empty grantResults means the request was interrupted, and it is logged as a
            // refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                application.sendEvent("app_event", "accept_permission", "location");
                startService(new Intent(this, GPSService.class));
            } else {
                application.sendEvent("app_event", "refuse_permission", "location");
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The immersive flags exist only from KitKat on, which is why NewApi is suppressed for
        // this method.
        if (currentApiVersion >= android.os.Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // A cleared FULLSCREEN bit means the system bars came back, so the same flags
                    // are applied again.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
                    }
                }
            });
        }
        // On focus loss, system dialogs such as the notification shade are asked to close.
        if (!hasFocus) {
            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeDialog);
        }
    }

    @Override
    public void onBackPressed() {
        // This is the home screen: back leads nowhere.
    }

    @Override
    public void finish() {
        // EvaAnalyticsService saves its offline queue on this event.
        application.sendEvent("app_event", "finish", "child_activity");
        super.finish();
    }
}
