package lordavia.rndgroup.com.lordavia.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import lordavia.rndgroup.com.lordavia.AppUnit;
import lordavia.rndgroup.com.lordavia.R;
import lordavia.rndgroup.com.lordavia.Utils;
import lordavia.rndgroup.com.lordavia.adapters.AppsGridAdapter;
import lordavia.rndgroup.com.lordavia.tools.AnalyticsApplication;

import com.appsflyer.AppsFlyerLib;

import java.util.ArrayList;

/**
 * Sorts the launchable apps into the folders games / education / other. A long press drags a
 * tile (AppsGridAdapter); the tile itself is the drag's local state and its tag is its position
 * in the grid it came from. Done returns the three folders.
 */
public class ChooseApps extends Activity {

    private View view;
    private GridView appsGrid;
    private GridView gamesGrid;
    private GridView eduGrid;
    private GridView otherGrid;
    private LinearLayout gamesFolder;
    private LinearLayout eduFolder;
    private LinearLayout otherFolder;
    private Button btnDone;

    private ArrayList<AppUnit> apps = new ArrayList<>();
    private ArrayList<AppUnit> games = new ArrayList<>();
    private ArrayList<AppUnit> edu = new ArrayList<>();
    private ArrayList<AppUnit> other = new ArrayList<>();

    private AppsGridAdapter appsAdapter;
    private AppsGridAdapter gamesAdapter;
    private AppsGridAdapter eduAdapter;
    private AppsGridAdapter otherAdapter;

    public AppUnit dialerUnit;
    public boolean needChangePhoneSettings;

    private Toast toast;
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

        // loadApps set the category of every app stored in a folder; the rest are unsorted.
        for (AppUnit unit : Utils.apps) {
            if (unit.name.equals(Utils.defaultCaller)) dialerUnit = unit;
            if ("games".equals(unit.getCategory())) {
                games.add(unit);
            } else if ("education".equals(unit.getCategory())) {
                edu.add(unit);
            } else if ("other".equals(unit.getCategory())) {
                other.add(unit);
            } else {
                apps.add(unit);
            }
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.choose_apps_layout, null);
        setContentView(view);

        appsGrid = (GridView) view.findViewById(R.id.apps_grid);
        gamesGrid = (GridView) view.findViewById(R.id.games_grid);
        eduGrid = (GridView) view.findViewById(R.id.edu_grid);
        otherGrid = (GridView) view.findViewById(R.id.other_grid);
        gamesFolder = (LinearLayout) view.findViewById(R.id.games_folder);
        eduFolder = (LinearLayout) view.findViewById(R.id.edu_folder);
        otherFolder = (LinearLayout) view.findViewById(R.id.other_folder);
        btnDone = (Button) view.findViewById(R.id.btn_done);

        String toFolder = getResources().getString(R.string.screen_drag_to_folder);
        String toList = getResources().getString(R.string.screen_drag_to_list);
        appsAdapter = new AppsGridAdapter(this, apps, toFolder);
        gamesAdapter = new AppsGridAdapter(this, games, toList);
        eduAdapter = new AppsGridAdapter(this, edu, toList);
        otherAdapter = new AppsGridAdapter(this, other, toList);
        appsGrid.setAdapter(appsAdapter);
        gamesGrid.setAdapter(gamesAdapter);
        eduGrid.setAdapter(eduAdapter);
        otherGrid.setAdapter(otherAdapter);

        appsGrid.setOnDragListener(new DropListener(apps, null));
        gamesFolder.setOnDragListener(new DropListener(games, "games"));
        eduFolder.setOnDragListener(new DropListener(edu, "education"));
        otherFolder.setOnDragListener(new DropListener(other, "other"));

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putParcelableArrayListExtra("games", games);
                data.putParcelableArrayListExtra("edu", edu);
                data.putParcelableArrayListExtra("other", other);
                data.putExtra("disablePhoneSettings", needChangePhoneSettings);
                setResult(RESULT_OK, data);
                application.sendEvent("user_event", "press_btn", "done");
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        application.sendEnterScreen("CHOOSE_APPS_ACTIVITY");
    }

    /**
     * Moves a dropped tile's app into its list (a folder, or the unsorted list for a null
     * category) and shows the tile again when the drag ends.
     */
    private class DropListener implements View.OnDragListener {
        private final ArrayList<AppUnit> target;
        private final String category;

        DropListener(ArrayList<AppUnit> target, String category) {
            this.target = target;
            this.category = category;
        }

        @Override
        public boolean onDrag(View v, DragEvent event) {
            View tile = (View) event.getLocalState();
            switch (event.getAction()) {
                case DragEvent.ACTION_DROP:
                    ArrayList<AppUnit> source = listOf((View) tile.getParent());
                    if (source != null && source != target) {
                        AppUnit unit = source.remove(((Integer) tile.getTag()).intValue());
                        unit.setCategory(category);
                        target.add(unit);
                        notifyAdapters();
                        if (category != null && unit.equals(dialerUnit) && Utils.contacts.isEnabled()) {
                            Utils.showPhoneWarningReverse(ChooseApps.this);
                        } else if (category == null && unit.equals(dialerUnit)) {
                            needChangePhoneSettings = false;
                        }
                    }
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    tile.setVisibility(View.VISIBLE);
                    break;
            }
            return true;
        }
    }

    private ArrayList<AppUnit> listOf(View grid) {
        if (grid == appsGrid) return apps;
        if (grid == gamesGrid) return games;
        if (grid == eduGrid) return edu;
        if (grid == otherGrid) return other;
        return null;
    }

    private void notifyAdapters() {
        appsAdapter.notifyDataSetChanged();
        gamesAdapter.notifyDataSetChanged();
        eduAdapter.notifyDataSetChanged();
        otherAdapter.notifyDataSetChanged();
    }

    /**
     * Takes the default dialer back out of its folder into the unsorted list.
     */
    public void forbidDefaultDialer(AppUnit unit) {
        if (games.remove(unit) || edu.remove(unit) || other.remove(unit)) {
            unit.setCategory(null);
            apps.add(unit);
            notifyAdapters();
        }
    }

    public void showToast(String text) {
        if (toast != null) toast.cancel();
        toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.show();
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
        application.sendEvent("app_event", "finish", "choose_apps_activity");
        super.finish();
    }
}
