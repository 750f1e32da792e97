/*
 * Runs the app's entry screen, which either pages a first-time user through five promo pages or,
 * for a returning user, shows the splash with a wave animation while data loads. A one-shot
 * AsyncTask seeds default settings, runs the migrations flagged in onCreate, and loads apps and
 * contacts. When it finishes, it either reveals the wizard button or, when a password is stored,
 * hands off to child mode. The wizard (steps 1 to 3, a password screen, step 4) swaps views inside
 * fragmentContainer using two shared fade animations, whose listener each transition replaces.
 * Permission and activity results feed back into this flow, and a "finish_activity" broadcast
 * closes the screen.
 */
package lordavia.rndgroup.com.lordavia.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lordavia.rndgroup.com.lordavia.AppUnit;
import lordavia.rndgroup.com.lordavia.CategoryTimeSettings;
import lordavia.rndgroup.com.lordavia.DailyLimits;
import lordavia.rndgroup.com.lordavia.R;
import lordavia.rndgroup.com.lordavia.Utils;
import lordavia.rndgroup.com.lordavia.adapters.FullScreenImageAdapter;
import lordavia.rndgroup.com.lordavia.tools.AnalyticsApplication;
import lordavia.rndgroup.com.lordavia.views.Password;
import lordavia.rndgroup.com.lordavia.views.Step1;
import lordavia.rndgroup.com.lordavia.views.Step2;
import lordavia.rndgroup.com.lordavia.views.Step3;
import lordavia.rndgroup.com.lordavia.views.Step4;

import com.appsflyer.AppsFlyerLib;
import com.gameanalytics.sdk.GameAnalytics;
import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    /**
     * Request codes that onRequestPermissionsResult uses to tell the storage request from the
     * phone-state request; they only need to differ from each other.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_STORAGE = 65;
    private static final int PERMISSIONS_REQUEST_READ_PHONE_STATE = 195;

    public LayoutInflater inflater;
    public View mainView;
    public ImageView logo;

    public RelativeLayout btnDone;
    public AnalyticsApplication application;
    public RelativeLayout fragmentContainer;
    public RelativeLayout mainLayout;
    public TextView stepNum;

    public int screenWidth;
    public int screenHeight;
    /**
     * Assigned only on the promo path, so pager stays null for a returning user;
     * onRequestPermissionsResult relies on that to choose what a storage grant continues to.
     */
    ViewPager pager;
    Button next;
    ImageView dot1, dot2, dot3, dot4, dot5;
    FullScreenImageAdapter adapter;
    /**
     * images holds drawable names and texts holds string resource ids looked up by name, one entry
     * per promo page, five in all; both go to FullScreenImageAdapter with the screen size.
     */
    String[] images;
    int[] texts;


    public PackageManager packageManager;
    public Button wizard;
    /**
     * Created only when the password screen opens; toStep4 and onConfigurationChanged reach it
     * afterwards.
     */
    public Password passView;

    /**
     * The migration flags are read in onCreate before the load task is built and are consumed in
     * its onPreExecute; needMigratePrefs also selects the returning-user path over the promo
     * pages.
     */
    private boolean needMigratePrefs;
    private boolean needMigrateTimeSettings;
    private boolean needMigrateDailyLimits;

    private ImageButton btnBack;
    private LinearLayout dots;

    private Animation animationFadeIn;
    private Animation animationFadeOut;
    private Step1 step1;
    private Step2 step2;
    private Step3 step3;
    private Step4 step4;

    private AnimationDrawable waveAnimation;
    /**
     * Built once per activity. An AsyncTask may be executed only once and a later execute throws
     * IllegalStateException, which the empty catches around every execute absorb, so the load runs
     * at most once however many paths reach it.
     */
    private AsyncTask defaultLoadAppsTask;
    /**
     * When false, onPreExecute records "update_to_26_version" as "done" instead of migrating the
     * daily limits.
     */
    private boolean needUpdateToVer26;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // When the password screen is showing (the container's first child is tagged "pass"), a
        // configuration change lets it redraw its prompt.
        if(fragmentContainer.getChildAt(0).getTag() != null && fragmentContainer.getChildAt(0).getTag().equals("pass")){
            passView.redrawAttention();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Orientation is locked before super.onCreate, so devices whose resources set
        // portrait_only start in portrait.
        if(getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);

        application = (AnalyticsApplication) getApplication();
        // The screen event and the three analytics sessions start on every creation, before either
        // path is chosen.
        application.sendEnterScreen("SPLASH_CREATE");

        YandexMetrica.getReporter(this, "YOUR_YANDEX_METRICA_API_KEY").onResumeSession();
        GameAnalytics.initializeWithGameKey(this, "YOUR_GAMEANALYTICS_GAME_KEY", "YOUR_GAMEANALYTICS_SECRET_KEY");
        GameAnalytics.startSession();

        // The four checks run here, before the task seeds any defaults, so they see the stored
        // state as it was on launch.
        needMigratePrefs = AnalyticsApplication.prefsExist();
        needMigrateTimeSettings = Utils.checkIfTimeSettingsExists(application);
        needMigrateDailyLimits = Utils.checkIfLimitsExists(application);
        needUpdateToVer26 = Utils.needUpdateToVer26(application);


        initViews();
        defaultLoadAppsTask = new AsyncTask() {
            // onPreExecute runs on the main thread before doInBackground, so the three category
            // time blobs, the default contacts and the daily limits exist before migrations and
            // the app load run. A negative id from getSettingsId means the key is absent, and only
            // then is a fresh default written.
            @Override
            protected void onPreExecute() {
                if (application.settingsDAO.getSettingsId("games_times") < 0)
                    application.settingsDAO.updateSetting("games_times", new CategoryTimeSettings().getBytes());

                if (application.settingsDAO.getSettingsId("edu_times") < 0)
                    application.settingsDAO.updateSetting("edu_times", new CategoryTimeSettings().getBytes());

                if (application.settingsDAO.getSettingsId("others_times") < 0)
                    application.settingsDAO.updateSetting("others_times", new CategoryTimeSettings().getBytes());


                if (!Utils.checkIfContactsExists(application)) {
                    Utils.generateDefaultContacts(application);
                }

                if (application.settingsDAO.getSettingsId("daily_limits") < 0)
                    application.settingsDAO.updateSetting("daily_limits", new DailyLimits().getBytes());


                // Each migration runs only if its flag was set in onCreate.
                if (needMigratePrefs)
                    application.migrateSharedPrefs();
                if (needMigrateTimeSettings)
                    application.migrateTimeSettings();
                if (needMigrateDailyLimits)
                    application.migrateDailyLimits();

                if (needUpdateToVer26) {
                    application.migrateDailyLimitsToV26();
                } else {
                    application.settingsDAO.updateSetting("update_to_26_version", "done");
                }
            }

            @Override
            protected Object doInBackground(Object[] params) {
                try{
                    Utils.loadApps(application);
                    Utils.loadContacts(application);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                if(params[0] != null && params[0] instanceof AlertDialog){
                    return params[0];
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                // With an empty password, a dialog result means step 1 is already on screen and
                // only the dialog needs closing. A null result means the splash is waiting, so the
                // wave stops and the wizard button fades in. Any other password leads straight to
                // child mode.
                if (getPassword().equals("")) {
                    if (o != null && o instanceof AlertDialog)
                        ((AlertDialog)o).dismiss();
                    else
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (waveAnimation != null && waveAnimation.isRunning()) {
                                    waveAnimation.stop();
                                }
                                findViewById(R.id.btn_wizard).setVisibility(View.VISIBLE);
                                findViewById(R.id.btn_wizard).startAnimation(animationFadeIn);
                            }
                        });

                } else {
                    toChildMode();
                }
            }
        };
        // Kept for the usage-access check and the device settings call in onActivityResult.
        packageManager = getPackageManager();

        // Lets another screen close this one by broadcasting "finish_activity"; the receiver is
        // removed in onReceive or in onDestroy.
        registerReceiver(finishReceiver, new IntentFilter("finish_activity"));
        AppsFlyerLib.getInstance().setGCMProjectNumber("YOUR_GCM_PROJECT_NUMBER");
        AppsFlyerLib.getInstance().startTracking(this.getApplication(), "YOUR_APPSFLYER_DEV_KEY");

        // Phone-state and call permissions are requested together, but onRequestPermissionsResult
        // checks only the first result, phone state.
        if(!Utils.phonePermissionGranted(SplashActivity.this)){
            application.sendEvent("app_event","request_permission","read_phone_state");
            ActivityCompat.requestPermissions(SplashActivity.this,
                    new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE},
                    PERMISSIONS_REQUEST_READ_PHONE_STATE);
        }

        // A non-empty "promo" setting, written by toStep1FromPromo, or old prefs to migrate mark a
        // returning user, who skips the promo and sees the splash with the wave running while data
        // loads. A fresh install has neither, so the promo branch runs.
        if (needMigratePrefs || !application.settingsDAO.getSettingsValue("promo").equals("")) {
            mainLayout.setVisibility(View.VISIBLE);
            setContentView(mainView);
            waveAnimation.start();


            // On API 16 and later, the load waits for write-storage permission. If it is not yet
            // granted, the grant in onRequestPermissionsResult starts the load instead. Older
            // versions load at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    application.sendEvent("app_event","request_permission","write_read_storage");
                    //показываем системный запрос перместия
                    ActivityCompat.requestPermissions(SplashActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            PERMISSIONS_REQUEST_WRITE_STORAGE);
                } else {
                    try{
                        defaultLoadAppsTask.execute((Void) null);
                    } catch (Exception ex){}
                }
            } else {
                try{
                    defaultLoadAppsTask.execute((Void) null);
                } catch (Exception ex){}
            }

        } else {
            // Promo path: mainView is inflated but not yet shown. getBounds runs before the
            // adapter is built because the adapter takes the pixel size.
            setContentView(R.layout.promo_layout);
            getBounds();
            dot1 = (ImageView) findViewById(R.id.digit1_1);
            dot2 = (ImageView) findViewById(R.id.digit1_2);
            dot3 = (ImageView) findViewById(R.id.digit1_3);
            dot4 = (ImageView) findViewById(R.id.digit1_4);
            dot5 = (ImageView) findViewById(R.id.digit1_5);

            // The button advances the pages and, on the last one, ends the promo.
            next = (Button) findViewById(R.id.next);

            images = new String[5];
            images[0] = "promo_0";
            images[1] = "promo_1";
            images[2] = "promo_2";
            images[3] = "promo_3";
            images[4] = "promo_4";

            texts = new int[5];
            texts[0] = getResources().getIdentifier("promo_1_text", "string", getPackageName());
            texts[1] = getResources().getIdentifier("promo_1_text", "string", getPackageName());
            texts[2] = getResources().getIdentifier("promo_2_text", "string", getPackageName());
            texts[3] = getResources().getIdentifier("promo_3_text", "string", getPackageName());
            texts[4] = getResources().getIdentifier("promo_4_text", "string", getPackageName());

            pager = (ViewPager) findViewById(R.id.pager);

            adapter = new FullScreenImageAdapter(getSupportFragmentManager(), images, texts, screenWidth, screenHeight);

            // Keeps one page on each side of the current one alive.
            pager.setOffscreenPageLimit(1);
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Each page fills its own dot and clears the other four. Page 3 resets the
                    // label so swiping back from page 4 undoes the start label; pages 0 to 2 leave
                    // the label as it is.
                    switch (position) {
                        case 0:
                            application.sendEnterScreen("PROMO_0");
                            dot1.setImageResource(R.drawable.white_filled_circle);
                            dot2.setImageResource(R.drawable.white_circle);
                            dot3.setImageResource(R.drawable.white_circle);
                            dot4.setImageResource(R.drawable.white_circle);
                            dot5.setImageResource(R.drawable.white_circle);
                            break;
                        case 1:
                            application.sendEnterScreen("PROMO_1");
                            dot1.setImageResource(R.drawable.white_circle);
                            dot2.setImageResource(R.drawable.white_filled_circle);
                            dot3.setImageResource(R.drawable.white_circle);
                            dot4.setImageResource(R.drawable.white_circle);
                            dot5.setImageResource(R.drawable.white_circle);
                            break;
                        case 2:
                            application.sendEnterScreen("PROMO_2");
                            dot1.setImageResource(R.drawable.white_circle);
                            dot2.setImageResource(R.drawable.white_circle);
                            dot3.setImageResource(R.drawable.white_filled_circle);
                            dot4.setImageResource(R.drawable.white_circle);
                            dot5.setImageResource(R.drawable.white_circle);
                            break;
                        case 3:
                            application.sendEnterScreen("PROMO_3");
                            dot1.setImageResource(R.drawable.white_circle);
                            dot2.setImageResource(R.drawable.white_circle);
                            dot3.setImageResource(R.drawable.white_circle);
                            dot4.setImageResource(R.drawable.white_filled_circle);
                            dot5.setImageResource(R.drawable.white_circle);
                            next.setText(R.string.next);
                            break;
                        case 4:
                            application.sendEnterScreen("PROMO_4");
                            dot1.setImageResource(R.drawable.white_circle);
                            dot2.setImageResource(R.drawable.white_circle);
                            dot3.setImageResource(R.drawable.white_circle);
                            dot4.setImageResource(R.drawable.white_circle);
                            dot5.setImageResource(R.drawable.white_filled_circle);
                            next.setText(R.string.start_first_run);
                            break;
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            // The adapter is set after the listener. Selecting item 0 while already on item 0 is
            // not relied on to fire onPageSelected, so the first screen event below and the filled
            // first dot at the end are set directly.
            pager.setAdapter(adapter);
            pager.setCurrentItem(0);

            application.sendEnterScreen("PROMO_0");

            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On the last page, index 4, the button ends the promo, gated on storage
                    // permission just as the returning path is. On earlier pages it moves one page
                    // on, e.g. from 2 to 3.
                    if (pager.getCurrentItem() == 4) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            if (ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                //показываем системный запрос перместия
                                application.sendEvent("app_event","request_permission","write_read_storage");
                                ActivityCompat.requestPermissions(SplashActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        PERMISSIONS_REQUEST_WRITE_STORAGE);
                            } else {
                                fromPromoToSplash();
                            }
                        } else {
                            fromPromoToSplash();
                        }


                    } else {
                        pager.setCurrentItem(pager.getCurrentItem() + 1);
                    }

                }
            });

            dot1.setImageResource(R.drawable.white_filled_circle);
        }
    }

    /**
     * Makes the splash view the content and opens step 1 at once, without waiting for the load.
     * The loading dialog goes to the task as its parameter so onPostExecute can dismiss it.
     */
    private void fromPromoToSplash(){
        setContentView(mainView);
        toStep1FromPromo();


        AlertDialog dialog = Utils.showLoading(SplashActivity.this);
        try{
            defaultLoadAppsTask.execute(dialog);
        }catch (Exception ex){}
    }

    /**
     * Every lookup here goes through mainView, inflated without a parent, so these fields are
     * valid on both paths even while promo_layout is the content. The activity-level findViewById
     * calls in the step methods find views only after mainView becomes the content.
     */
    private void initViews() {
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mainView = inflater.inflate(R.layout.splash_fragment, null);
        mainLayout = (RelativeLayout) mainView.findViewById(R.id.splash_main);
        fragmentContainer = (RelativeLayout) mainView.findViewById(R.id.fragment_container);
        btnBack = (ImageButton) mainView.findViewById(R.id.btnBack);
        btnDone = (RelativeLayout) mainView.findViewById(R.id.done_layout);
        logo = (ImageView) mainView.findViewById(R.id.logo);
        stepNum = (TextView) mainView.findViewById(R.id.step_number);
        dots = (LinearLayout) mainView.findViewById(R.id.dots);
        wizard = (Button) mainView.findViewById(R.id.btn_wizard);
        wizard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toStep1();
            }
        });
        animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        animationFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);

        ImageView waveImage = (ImageView) mainView.findViewById(R.id.progressBar);
        // The cast expects the progressBar image's drawable to be an AnimationDrawable. It starts
        // on the returning path and is stopped in onPostExecute, toChildMode or onDestroy.
        waveAnimation = (AnimationDrawable) waveImage.getDrawable();
    }

    BroadcastReceiver finishReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver removes itself before finishing, so the unregister in onDestroy then
            // throws inside its try.
            if (intent.getAction().equals("finish_activity")) {
                unregisterReceiver(finishReceiver);
                application.sendEvent("app_event", "finish", "splash");
                finish();
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A grant after the promo pages continues through fromPromoToSplash; on the
                    // returning path (no pager) it starts the load, as a launch with the grant does.
                    application.sendEvent("app_event","accept_permission","write_read_storage");
                    // On the returning path the task has not run yet, so the grant starts it here.
                    if (pager == null) {
                        try{
                            defaultLoadAppsTask.execute((Void) null);
                        } catch (Exception ex){}
                    } else {
                        fromPromoToSplash();
                    }

                } else {
                    application.sendEvent("app_event","refuse_permission","write_read_storage");
                    // On refusal no load is started from this branch, and the warning is the only
                    // response.
                    Utils.showPermissionWarning(SplashActivity.this);
                }
                return;
            }
            case PERMISSIONS_REQUEST_READ_PHONE_STATE:{
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On grant, the device id and the Android id are read and passed to
                    // AppsFlyerLib.
                    TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
                    String imei = telephonyManager.getDeviceId();
                    String androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

                    AppsFlyerLib.getInstance().setImeiData(imei);
                    AppsFlyerLib.getInstance().setAndroidIdData(androidId);

                    application.sendEvent("app_event","accept_permission","read_phone_state");
                } else {
                    application.sendEvent("app_event","refuse_permission","read_phone_state");
                }
            }

        }
    }

    @Override
   protected void onDestroy() {
        // If finishReceiver already unregistered itself, unregisterReceiver throws
        // IllegalArgumentException, the rest of the block is skipped, and super.onDestroy still
        // runs.
        try {

            unregisterReceiver(finishReceiver);
            if(waveAnimation != null && waveAnimation.isRunning()){
                waveAnimation.stop();
            }
            waveAnimation = null;



        } catch (Exception e) {
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request FROM_SPLASH goes to child mode whatever the result code.
        if(requestCode == Utils.FROM_SPLASH){
            // Child mode either starts ChildActivity or shows the launcher warning, as toChildMode
            // decides.
            toChildMode();

        } else
        if(resultCode == RESULT_OK) {
            switch (requestCode) {
                case Utils.CHOOSE_APPS:

                    // The three lists arrive as extras "games", "edu" and "other" and are stored
                    // as one JSON object under "apps". "edu" is written as "education", and empty
                    // categories are left out. For example, two games and nothing else give
                    // {"games":[g1,g2]}.
                    if (data != null) {
                        Bundle extras = data.getExtras();
                        ArrayList<AppUnit> games = new ArrayList<AppUnit>();
                        ArrayList<AppUnit> edu = new ArrayList<AppUnit>();
                        ArrayList<AppUnit> other = new ArrayList<AppUnit>();

                        try {
                            if (extras.get("games") != null)
                                games.addAll((ArrayList<AppUnit>) extras.get("games"));
                            if (extras.getParcelableArrayList("edu") != null)
                                edu.addAll((ArrayList<AppUnit>) extras.get("edu"));
                            if (extras.getParcelableArrayList("other") != null)
                                other.addAll((ArrayList<AppUnit>) extras.get("other"));


                            JSONObject jObj = new JSONObject();
                            if (games.size() > 0) {
                                JSONArray arr = new JSONArray();
                                for (AppUnit unit : games) {
                                    arr.put(unit.toJson());
                                }
                                jObj.put("games", arr);
                            }

                            if (edu.size() > 0) {
                                JSONArray arr = new JSONArray();
                                for (AppUnit unit : edu) {
                                    arr.put(unit.toJson());
                                }
                                jObj.put("education", arr);
                            }

                            if (other.size() > 0) {
                                JSONArray arr = new JSONArray();
                                for (AppUnit unit : other) {
                                    arr.put(unit.toJson());
                                }
                                jObj.put("other", arr);
                            }

                            application.settingsDAO.updateSetting("apps", jObj.toString());

                        } catch (Exception e) {
                            // A failure while building or storing the JSON is only logged; the
                            // wizard still moves on to step 3.
                            e.printStackTrace();
                        }

                    }
                    // Step 3 opens whether or not any data came back.
                    toStep3();
                    break;

            }
        } else if(resultCode == RESULT_CANCELED){
            // Only a cancelled ACCESS_SETTINGS result is handled; other cancelled requests are
            // ignored.
            switch (requestCode){
                case Utils.ACCESS_SETTINGS:
                    // On LENOVO devices, app choice is done in ChooseApps, and its result comes
                    // back as CHOOSE_APPS. Other devices go to system settings, with usage access
                    // logged on LOLLIPOP and later only.
                    if(Utils.getDeviceBrand().equals("LENOVO")){
                        Intent intent = new Intent(SplashActivity.this, ChooseApps.class);
                        intent.putExtra("first_run", true);
                        startActivityForResult(intent, Utils.CHOOSE_APPS);

                    }else{
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                            if(Utils.checkUsageAccess(this, packageManager)){
                                application.sendEvent("app_event","accept_permission","access_settings");
                            }else{
                                application.sendEvent("app_event","refuse_permission","access_settings");
                            }
                        }
                        Utils.toDeviceSettings(SplashActivity.this, packageManager);
                    }
                    break;
            }
        }
    }

    /**
     * Unlike toStep1, this shows step 1 immediately with only a fade-in, because the splash view
     * has just become the content. It resets category times, daily limits and contacts to
     * defaults, and writes "promo", which sends later launches down the returning path in
     * onCreate.
     */
    public void toStep1FromPromo() {
        logo.setVisibility(View.INVISIBLE);
        stepNum.setVisibility(View.VISIBLE);
        dots.setVisibility(View.VISIBLE);

        fragmentContainer.removeAllViews();
        step1 = new Step1(SplashActivity.this);
        View v = step1.getView();

        mainLayout.setVisibility(View.VISIBLE);

        application.settingsDAO.updateSetting("games_times", new CategoryTimeSettings().getBytes());
        application.settingsDAO.updateSetting("edu_times", new CategoryTimeSettings().getBytes());
        application.settingsDAO.updateSetting("others_times", new CategoryTimeSettings().getBytes());
        application.settingsDAO.updateSetting("daily_limits", new DailyLimits().getBytes());
        Utils.generateDefaultContacts(application);
        application.settingsDAO.updateSetting("promo", "true");

        // Progress strip: step 1 is current with a yellow dot, and step 2 and its connecting line
        // are dimmed to 0.35.
        findViewById(R.id.first_circle).setBackgroundResource(R.drawable.white_circle_yellow_dot);
        findViewById(R.id.second_circle).setBackgroundResource(R.drawable.white_circle);
        findViewById(R.id.second_circle).setAlpha(0.35f);
        findViewById(R.id.second_line).setAlpha(0.35f);
        stepNum.setText(getResources().getString(R.string.step_1));
        stepNum.setAlpha(1f);

        fragmentContainer.addView(v);
        fragmentContainer.getChildAt(0).startAnimation(animationFadeIn);
        btnBack.setVisibility(View.GONE);

        application.sendEnterScreen("SPLASH_STEP_1");

    }

    /**
     * Reached from the wizard button and from step 2's back button. The container fades out, Step1
     * is built as the fade starts, and the view is swapped when it ends. animationFadeOut is
     * shared by every transition, and each call replaces its listener, so only the most recently
     * set end handler runs.
     */
    public void toStep1() {
        logo.setVisibility(View.INVISIBLE);
        stepNum.setVisibility(View.VISIBLE);
        dots.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.VISIBLE);
        animationFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                step1 = new Step1(SplashActivity.this);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Restarting at step 1 resets the same defaults as the promo path but leaves
                // "promo" unchanged.
                application.settingsDAO.updateSetting("games_times", new CategoryTimeSettings().getBytes());
                application.settingsDAO.updateSetting("edu_times", new CategoryTimeSettings().getBytes());
                application.settingsDAO.updateSetting("others_times", new CategoryTimeSettings().getBytes());
                application.settingsDAO.updateSetting("daily_limits", new DailyLimits().getBytes());
                Utils.generateDefaultContacts(application);

                View v = step1.getView();

                findViewById(R.id.first_circle).setBackgroundResource(R.drawable.white_circle_yellow_dot);
                findViewById(R.id.second_circle).setBackgroundResource(R.drawable.white_circle);
                findViewById(R.id.second_circle).setAlpha(0.35f);
                findViewById(R.id.second_line).setAlpha(0.35f);
                stepNum.setText(getResources().getString(R.string.step_1));
                stepNum.setAlpha(1f);

                fragmentContainer.removeAllViews();
                fragmentContainer.addView(v);

                application.sendEnterScreen("SPLASH_STEP_1");

                fragmentContainer.getChildAt(0).startAnimation(animationFadeIn);

                // Step 1 is first, so the back button is hidden and hardware back falls through to
                // the default in onBackPressed.
                btnBack.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        fragmentContainer.startAnimation(animationFadeOut);
    }

    /**
     * Null arguments skip the matching writes. Step 3's back button passes three nulls, so
     * returning to step 2 keeps the stored name, age and gender. The keys are string resources.
     */
    public void toStep2(final String name, final String age, final String gender) {
        if(name != null)
            application.settingsDAO.updateSetting(getResources().getString(R.string.child_Name), name);
        if(age != null)
            application.settingsDAO.updateSetting(getResources().getString(R.string.child_Age), age);
        if(gender != null)
            application.settingsDAO.updateSetting(getResources().getString(R.string.child_Gender), gender);

        animationFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                step2 = new Step2(SplashActivity.this);
                step2.adaptText();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                View v = step2.getView();

                // Step 1 is marked done with a small white dot. Step 2 becomes current with a
                // yellow dot at full alpha, and step 3 is dimmed to 0.35.
                findViewById(R.id.first_circle).setBackgroundResource(R.drawable.white_circle_white_dot_small);
                findViewById(R.id.second_circle).setAlpha(1f);
                findViewById(R.id.second_circle).setBackgroundResource(R.drawable.white_circle_yellow_dot);
                findViewById(R.id.second_line).setAlpha(1f);
                findViewById(R.id.third_circle).setAlpha(0.35f);
                findViewById(R.id.third_circle).setBackgroundResource(R.drawable.white_circle);
                findViewById(R.id.third_line).setAlpha(0.35f);
                stepNum.setText(getResources().getString(R.string.step_2));

                fragmentContainer.removeAllViews();
                fragmentContainer.addView(v);

                application.sendEnterScreen("SPLASH_STEP_2");

                fragmentContainer.getChildAt(0).startAnimation(animationFadeIn);

                btnBack.setVisibility(View.VISIBLE);
                btnBack.startAnimation(animationFadeIn);
                // Back fades the button out and returns to step 1, which then hides it.
                btnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        btnBack.startAnimation(animationFadeOut);
                        toStep1();
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        fragmentContainer.startAnimation(animationFadeOut);
    }

    /**
     * Also the back target of the password screen, so it undoes that screen's changes. The dots
     * and step number are shown again, and the done button is hidden with its listener and
     * clickability removed.
     */
    public void toStep3() {
        animationFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                step3 = new Step3(SplashActivity.this);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                View v = step3.getView();

                findViewById(R.id.second_circle).setBackgroundResource(R.drawable.white_circle_white_dot_small);
                findViewById(R.id.third_circle).setAlpha(1f);
                findViewById(R.id.third_circle).setBackgroundResource(R.drawable.white_circle_yellow_dot);
                findViewById(R.id.third_line).setAlpha(1f);
                findViewById(R.id.fourth_circle).setBackgroundResource(R.drawable.white_circle);
                findViewById(R.id.fourth_circle).setAlpha(0.35f);
                dots.setVisibility(View.VISIBLE);
                stepNum.setVisibility(View.VISIBLE);
                stepNum.setText(getResources().getString(R.string.step_3));
                btnDone.setAlpha(0.35f);
                btnDone.setVisibility(View.GONE);
                btnDone.setOnClickListener(null);
                btnDone.setClickable(false);

                fragmentContainer.removeAllViews();
                fragmentContainer.addView(v);

                application.sendEnterScreen("SPLASH_STEP_3");

                fragmentContainer.getChildAt(0).startAnimation(animationFadeIn);

                // Replaces step 2's listener; passing nulls keeps the stored child data as it is.
                btnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toStep2(null, null, null);
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        fragmentContainer.startAnimation(animationFadeOut);
    }


    /**
     * The password screen is not a numbered step, so the dots and step number are hidden and the
     * done button is shown. The keyboard opens on passView.password once its view is in the
     * container.
     */
    public void toSetPassword()
    {
        animationFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                passView = new Password(SplashActivity.this);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fragmentContainer.removeAllViews();
                btnDone.setVisibility(View.VISIBLE);
                dots.setVisibility(View.INVISIBLE);
                stepNum.setVisibility(View.INVISIBLE);
                fragmentContainer.addView(passView.getView());

                application.sendEnterScreen("SET_PASSWORD");

                fragmentContainer.getChildAt(0).startAnimation(animationFadeIn);

                Utils.showKeyboard(SplashActivity.this, passView.password);

                btnDone.setVisibility(View.VISIBLE);
                // The keyboard is hidden before returning so it does not stay over step 3.
                btnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.hideKeyboard(SplashActivity.this, passView.password);
                        toStep3();
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        fragmentContainer.startAnimation(animationFadeOut);
    }

    /**
     * The keyboard is closed first if the password screen was ever created. Then the done button
     * is disabled, step 3 is marked done and step 4 becomes current; btnBack's listener stays as
     * the previous screen set it.
     */
    public void toStep4() {
        if(passView != null){
            Utils.hideKeyboard(SplashActivity.this, passView.password);
        }

        animationFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                step4 = new Step4(SplashActivity.this);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                btnDone.setAlpha(0.35f);
                btnDone.setVisibility(View.GONE);
                btnDone.setOnClickListener(null);
                btnDone.setClickable(false);
                findViewById(R.id.third_circle).setBackgroundResource(R.drawable.white_circle_white_dot_small);
                findViewById(R.id.fourth_circle).setAlpha(1f);
                findViewById(R.id.fourth_circle).setBackgroundResource(R.drawable.white_circle_yellow_dot);
                stepNum.setText(getResources().getString(R.string.step_4));

                fragmentContainer.removeAllViews();
                fragmentContainer.addView(step4.getView());

                application.sendEnterScreen("SPLASH_STEP_4");

                fragmentContainer.getChildAt(0).startAnimation(animationFadeIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        fragmentContainer.startAnimation(animationFadeOut);
    }

    public void toChildMode() {
        // Stopping the wave first covers both outcomes: the warning dialog and leaving for
        // ChildActivity.
        if(waveAnimation != null && waveAnimation.isRunning()){
            waveAnimation.stop();
        }
        // If Lordavia is not the default launcher, a warning is shown and the activity stays.
        // Otherwise the new task flags clear the back stack before ChildActivity starts.
        if(!Utils.isLordaviaDefaultLauncher(SplashActivity.this)){
            Utils.showWarningDialog(SplashActivity.this, true);
        }else{
            Intent i = new Intent(SplashActivity.this, ChildActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            application.sendEvent("app_event", "finish", "splash");
            finish();
        }
    }


    /**
     * Casts the stored "password" value to String; onPostExecute compares it with an empty string
     * to choose between the wizard and child mode.
     */
    private String getPassword() {
        return (String) application.settingsDAO.getSettingsValue("password");
    }

    @Override
    public void onBackPressed() {
        application.sendEvent("user_event","press_btn","back");
        // While the on-screen back button is visible, hardware back clicks it, so it goes one
        // wizard screen back instead of leaving.
        if(btnBack.getVisibility() == View.VISIBLE)
            btnBack.performClick();
        else
            super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-measured on each resume until a value is stored.
        checkNavigationBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Measures the navigation bar height and stores it under "navigation_bar"; once a value is
     * stored, later calls do nothing.
     */
    public void checkNavigationBar(){

        if(application.settingsDAO.getSettingsValue("navigation_bar").equals("")){

            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();

            Point positionSize = new Point();
            display.getSize(positionSize);

            Point realScreenSize = new Point();
            // getSize gives the area apps can use, and the real size is the whole panel. Below API
            // 17 the raw size is read by reflection; if that fails, or below API 14, the real size
            // stays 0 by 0 and nothing is stored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealSize(realScreenSize);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                try {
                    realScreenSize.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                    realScreenSize.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
                }
                catch (Exception e) {

                }
            }
            // For example, a real height of 1920 and a usable height of 1794 store "126". With
            // equal heights nothing is stored, so the check repeats on the next resume.
            if(positionSize.y < realScreenSize.y) {
                application.settingsDAO.updateSetting("navigation_bar", String.valueOf(realScreenSize.y - positionSize.y));

            }
        }
    }

    /**
     * Pixel size of the usable display, passed to the promo adapter; getBounds must run before the
     * adapter is created.
     */
    private void getBounds(){

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

    }

}
