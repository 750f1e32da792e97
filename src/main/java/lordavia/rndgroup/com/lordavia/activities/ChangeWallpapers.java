/*
 * Presents four wallpaper tiles and reports the tapped one to the caller through setResult,
 * numbered 1 to 4 by its position in WALLPAPERS. The number fits the naming ChildActivity uses: a
 * digits-only wallpaper setting such as "2" is shown as drawable wallpaper_2. Back returns the
 * default RESULT_CANCELED with no extra, and the focus handler keeps the same immersive
 * full-screen as the other screens.
 */
package lordavia.rndgroup.com.lordavia.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import lordavia.rndgroup.com.lordavia.R;
import lordavia.rndgroup.com.lordavia.tools.AnalyticsApplication;

import com.appsflyer.AppsFlyerLib;

/**
 * The shipped wallpapers wallpaper_1 .. wallpaper_4; a tap returns RESULT_OK with its number in
 * "wallpaper_number".
 */
public class ChangeWallpapers extends Activity {

    /**
     * Position sets the returned number: index 0 returns 1. Adding a fifth id here would return 5,
     * and it needs a matching wallpaper_5 drawable.
     */
    private static final int[] WALLPAPERS = {R.id.wallpaper_item_1, R.id.wallpaper_item_2,
            R.id.wallpaper_item_3, R.id.wallpaper_item_4};

    private View view;
    private ImageButton btnBack;
    private int currentApiVersion;
    private AnalyticsApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Read once here and checked by onWindowFocusChanged before the KitKat-only flags are
        // used.
        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        super.onCreate(savedInstanceState);
        AppsFlyerLib.getInstance().sendDeepLinkData(this);

        application = (AnalyticsApplication) getApplication();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.change_wallpapers_layout, null);
        setContentView(view);

        for (int i = 0; i < WALLPAPERS.length; i++) {
            // The listener captures this per-iteration final copy, because the loop variable i
            // cannot be captured; the third tile returns 3.
            final int number = i + 1;
            view.findViewById(WALLPAPERS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The result is set before finish() so that it reaches the caller's
                    // onActivityResult.
                    setResult(RESULT_OK, new Intent().putExtra("wallpaper_number", number));
                    finish();
                }
            });
        }

        btnBack = (ImageButton) view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving this way sets no result, so the caller gets RESULT_CANCELED and no
                // "wallpaper_number".
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        application.sendEnterScreen("CHANGE_WALLPAPERS_ACTIVITY");
    }

    @Override
    @SuppressLint("NewApi")
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive flags exist only from KitKat on, which is why NewApi is suppressed for this
        // method.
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
                    // A cleared FULLSCREEN bit means the system bars came back, so the flags are
                    // applied again.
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
        // On focus loss, system dialogs such as the notification shade are asked to close.
        if (!hasFocus) {
            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeDialog);
        }
    }

    @Override
    public void finish() {
        // Logged before super.finish(); the default back handling also reaches this method.
        application.sendEvent("app_event", "finish", "change_wallpapers_activity");
        super.finish();
    }
}
