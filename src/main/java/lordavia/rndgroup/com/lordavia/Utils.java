package lordavia.rndgroup.com.lordavia;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import lordavia.rndgroup.com.lordavia.activities.ChooseApps;
import lordavia.rndgroup.com.lordavia.activities.FakeActivity;
import lordavia.rndgroup.com.lordavia.activities.PhoneSettings;
import lordavia.rndgroup.com.lordavia.activities.SplashActivity;
import lordavia.rndgroup.com.lordavia.services.GPSService;
import lordavia.rndgroup.com.lordavia.services.StephenStotch;
import lordavia.rndgroup.com.lordavia.tools.AnalyticsApplication;
import lordavia.rndgroup.com.lordavia.tools.DirectoryHelper;

import com.gameanalytics.sdk.GameAnalytics;
import com.yandex.metrica.YandexMetrica;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers shared by the activities: request codes, date and time helpers, the launchable
 * app list, the stored contact book, saved logs and the app's dialogs.
 */
public class Utils extends BroadcastReceiver {


    /**
     * These are request codes for startActivityForResult and requestPermissions. They must stay
     * distinct so that result handlers can tell the callers apart.
     */
    public static final int PERMISSIONS_REQUEST = 65;
    public static final int EXTRA_PERMISSIONS_REQUEST = 130;
    public static final int PHONE_PERMISSIONS_REQUEST = 195;
    public static final int LOCATION_PERMISSION_REQUEST = 7878;
    public static final int FROM_SPLASH = 8888;
    public static final int FROM_CHILD = 7777;
    public static final int PHONE_SETTINGS = 325;
    public static final int DAILY_LIMIT = 260;
    public static final int ADD_EDIT_CONTACT = 390;


    public static final int PASS_REQUEST_TO_SETTINGS = 4545;
    public static final int PASS_REQUEST_TO_EXIT = 5454;

    public static final int ACCESS_SETTINGS = 4444;
    public static final int HOME_SETTINGS = 5555;

    public static final int PICK_IMAGE = 3333;
    public static final int WALLPAPER = 2222;

    public static final int CHOOSE_APPS = 9999;
    public static final int BIND_DEVICE = 6767;
    public static final int BIND_DEVICE_MAIN = 3535;
    public static final int PHOTO_TYPE_CROP = 1111;
    public static final int TIME_SETTINGS = 1112;

    /**
     * loadApps replaces this list with a new one. Code holding the old reference keeps seeing the
     * old contents.
     */
    public static ArrayList<AppUnit> apps = new ArrayList<>();
    public static String defaultCaller;

    public static ContactsBook contacts;

    /**
     * A fixed English locale keeps the digits and pattern the same on every device, so the Joda
     * parser can read back what this formats.
     */
    public static DateFormat dateFormat = new SimpleDateFormat("dd:MM:yyyy", new Locale("en"));
    public static DateTimeFormatter fmt = DateTimeFormat.forPattern("dd:MM:yyyy");

    private static DateFormat timeFormat = new SimpleDateFormat("HH:mm", new Locale("en"));
    private static DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("HH:mm");

    private static DateFormat timeFormatWithSec = new SimpleDateFormat("HH:mm:ss", new Locale("en"));
    private static DateTimeFormatter timeFormatterWithSec = DateTimeFormat.forPattern("HH:mm:ss");


    public static LocalDate getCurrentDate(){
        // The format-then-parse round trip keeps only the day in the default time zone and drops
        // the time of day.
        return fmt.parseLocalDate(dateFormat.format(new Date()));
    }

    public static LocalTime getCurrentTime(){
        // Seconds are dropped. For example, 14:07:59 is formatted as "14:07" and parses to 14:07.
        return timeFormatter.parseLocalTime(timeFormat.format(new Date()));
    }

    public static LocalTime getCurrentTimeWithSec(){
        return timeFormatterWithSec.parseLocalTime(timeFormatWithSec.format(new Date()));
    }

    public static void loadApps(AnalyticsApplication application){
        final PackageManager pm = application.getPackageManager();
        // This is an empty string when nothing handles ACTION_DIAL. cleanStorageApps compares it
        // with the stored package names.
        defaultCaller = getDefaultPackageNameByIntent(new Intent(Intent.ACTION_DIAL), pm);

        apps = new ArrayList<>();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> pkgAppsList  = pm.queryIntentActivities(mainIntent, 0);

        // Queries launcher activities, so each app appears once per launcher entry before the
        // contains check below.
        for (ResolveInfo resolveInfo : pkgAppsList){
            try {
                ApplicationInfo ai = pm.getApplicationInfo( resolveInfo.activityInfo.packageName, PackageManager.GET_META_DATA);
                // The launcher leaves itself out of the list it shows.
                if (!ai.packageName.equals("lordavia.rndgroup.com.lordavia")) {
                    AppUnit app = new AppUnit(
                            ai.loadLabel(pm).toString(),
                            ai.packageName,
                            pm.getApplicationIcon(ai), null);

                    // Entries equal to one already in the list are skipped.
                    if (!apps.contains(app)) apps.add(app);
                }
            } catch (Exception e) {
                // A package that fails to load is skipped, and the rest of the list still builds.
                e.printStackTrace();
            }
        }

        // This must run after the list is filled, because it matches the stored entries against
        // the apps list.
        cleanStorageApps(application);
    }

    public static void loadContacts(AnalyticsApplication application){

        try {
            FileInputStream fin = new FileInputStream(new File(DirectoryHelper.getDirectoryChild(application, "contacts") + "/contacts.txt"));
            ObjectInputStream oin = new ObjectInputStream(fin);
            // If the file is missing or unreadable, contacts keeps its previous value.
            contacts = (ContactsBook) oin.readObject();
            oin.close();
            checkForVersionUpdate(application);

        } catch (Exception e) {}
    }

    private static void checkForVersionUpdate(AnalyticsApplication application){
        // After repair, the book is written and then read back, so contacts holds the stored copy.
        // The reread runs this check again.
        if(contacts.updateIsNeeded()){
            contacts.repairContactsIcons();
            storeContactsToDB(application,contacts);
            loadContacts(application);
        }
    }

    private static void cleanStorageApps(AnalyticsApplication app){
        // The setting holds a JSON object with optional "games", "education" and "other" arrays of
        // {label, name}. An empty string skips pruning, but the dialer flag is still cleared.
        String input = (String) app.settingsDAO.getSettingsValue("apps");
        // The flag is cleared before the scan. It ends up set only if the current dialer is still
        // listed in a stored category. If it is listed in several categories, the last one checked
        // wins, in the order games, education, other.
        app.settingsDAO.updateSetting("default_dialer_allowed", "");
        try {
            if(!input.equals("")){
                JSONObject appsObject = new JSONObject(input);
                if(appsObject.has("games")){
                    JSONArray games = appsObject.getJSONArray("games");
                    JSONArray result = new JSONArray();

                    for(int i = 0; i < games.length(); i++) {
                        JSONObject entry = (JSONObject) games.get(i);
                        AppUnit unit = new AppUnit(entry.getString("label"), entry.getString("name"),null,"games");
                        if(apps.contains(unit)) {
                            apps.get(apps.indexOf(unit)).setCategory("games");
                            if(unit.name.equals(defaultCaller)) {
                                app.settingsDAO.updateSetting("default_dialer_allowed", unit.getCategory());
                            }
                            // The original JSON entry is kept, not rebuilt from the AppUnit, so
                            // any extra fields it holds survive. Entries for apps that are no
                            // longer installed are dropped.
                            result.put(games.get(i));
                        }
                    }
                    appsObject.put("games",result);
                }
                if(appsObject.has("education")){

                    JSONArray education = appsObject.getJSONArray("education");
                    JSONArray result = new JSONArray();

                    for(int i = 0; i < education.length(); i++) {
                        JSONObject entry = (JSONObject) education.get(i);
                        AppUnit unit = new AppUnit(entry.getString("label"), entry.getString("name"),null,"education");
                        if(apps.contains(unit)) {
                            apps.get(apps.indexOf(unit)).setCategory("education");
                            if(unit.name.equals(defaultCaller)) {
                                app.settingsDAO.updateSetting("default_dialer_allowed", unit.getCategory());
                            }
                            result.put(education.get(i));
                        }
                    }
                    appsObject.put("education",result);
                }
                if(appsObject.has("other")) {

                    JSONArray other = appsObject.getJSONArray("other");
                    JSONArray result = new JSONArray();

                    for(int i = 0; i < other.length(); i++) {
                        JSONObject entry = (JSONObject) other.get(i);
                        AppUnit unit = new AppUnit(entry.getString("label"), entry.getString("name"),null,"other");
                        if(apps.contains(unit)) {
                            apps.get(apps.indexOf(unit)).setCategory("other");
                            if(unit.name.equals(defaultCaller)) {
                                app.settingsDAO.updateSetting("default_dialer_allowed", unit.getCategory());
                            }
                            result.put(other.get(i));
                        }
                    }
                    appsObject.put("other",result);
                }
                // The pruned lists replace the stored setting.
                app.settingsDAO.updateSetting("apps", appsObject.toString());
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public static boolean isLordaviaDefaultLauncher(final Activity context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        PackageManager packageManager = context.getPackageManager();
        // When no default home is chosen, the system resolves to its own chooser, whose package
        // differs. In that case this returns false.
        ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        String currentHomePackage = resolveInfo.activityInfo.packageName;
        return context.getPackageName().equals(currentHomePackage);
    }

    public static void showWarningDialog(final Activity context, final boolean enter) {
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.CustomAlertDialog).create();
        dialog.setCanceledOnTouchOutside(false);
        if (!context.isFinishing()) dialog.show();
        // The layout is set only after show(), because showing an AlertDialog installs its own
        // content and would replace a view set earlier. The findViewById calls below depend on
        // this layout being in place.
        dialog.setContentView(R.layout.instruction);

        Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);
        ImageView line = (ImageView) dialog.findViewById(R.id.line);
        TextView warning = (TextView) dialog.findViewById(R.id.warning_text);

        if(enter) {
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode,
                                     KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        context.finish();
                        dialog.dismiss();
                    }
                    // Returning true consumes every key, so back is the only key that acts here,
                    // and it closes the activity.
                    return true;
                }
            });

            warning.setText(context.getResources().getString(R.string.set_lordavia_as_default));
            line.setImageResource(R.drawable.iconka);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();

                    PackageManager packageManager = context.getPackageManager();
                    // Not every device has this settings screen. When it is absent, the chooser
                    // fallback below is used.
                    Intent intent = new Intent("android.settings.HOME_SETTINGS");
                    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
                    ((AnalyticsApplication) context.getApplication()).sendEvent("app_event", "set_default_launcher","enter");
                    if ((list != null) && (!list.isEmpty())) {
                        // The result comes back as FROM_SPLASH.
                        context.startActivityForResult(intent, Utils.FROM_SPLASH);
                    } else {

                        // Briefly enabling a second home activity makes the system show the launcher chooser
                        ComponentName fakeHome = new ComponentName(context, FakeActivity.class);
                        packageManager.setComponentEnabledSetting(fakeHome, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                PackageManager.DONT_KILL_APP);
                        Intent selector = new Intent(Intent.ACTION_MAIN);
                        selector.addCategory(Intent.CATEGORY_HOME);
                        selector.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(selector);

                        // The extra home activity is disabled again right after the chooser is
                        // launched, so it does not stay on as a home candidate.
                        packageManager.setComponentEnabledSetting(fakeHome, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                PackageManager.DONT_KILL_APP);
                        context.finish();
                    }
                }
            });
        } else {
            warning.setText(context.getResources().getString(R.string.exit_warning));
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The start request carries the extra to the service, and the stop request
                    // follows it. Keep the two calls in this order.
                    context.startService(new Intent(context, StephenStotch.class).putExtra("PRivet","PrYuVet"));
                    context.stopService(new Intent(context,StephenStotch.class));

                    AnalyticsApplication app = (AnalyticsApplication) context.getApplication();
                    if (app.settingsDAO.getSettingsValue("gps_available").equals("true")) {
                        context.startService(new Intent(context, GPSService.class).putExtra("PRivet", "PrYuVet"));
                        context.stopService(new Intent(context, GPSService.class));
                    }
                    dialog.dismiss();

                    PackageManager packageManager = context.getPackageManager();
                    Intent intent = new Intent("android.settings.HOME_SETTINGS");
                    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
                    ((AnalyticsApplication) context.getApplication()).sendEvent("app_event", "set_default_launcher","exit");
                    if ((list != null) && (!list.isEmpty())) {
                        // A new task is needed because this activity finishes right after.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        // The analytics sessions are closed before the activity finishes and the
                        // home screen changes.
                        YandexMetrica.getReporter(context, "YOUR_YANDEX_API_KEY").onPauseSession();
                        GameAnalytics.endSession();
                        context.finish();
                    } else {

                        // Briefly enabling a second home activity makes the system show the launcher chooser
                        ComponentName fakeHome = new ComponentName(context, FakeActivity.class);
                        packageManager.setComponentEnabledSetting(fakeHome, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                PackageManager.DONT_KILL_APP);
                        Intent selector = new Intent(Intent.ACTION_MAIN);
                        selector.addCategory(Intent.CATEGORY_HOME);
                        selector.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(selector);

                        packageManager.setComponentEnabledSetting(fakeHome, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                PackageManager.DONT_KILL_APP);
                        YandexMetrica.getReporter(context, "YOUR_YANDEX_API_KEY").onPauseSession();
                        GameAnalytics.endSession();
                        context.finish();
                    }
                }
            });
        }


    }

    public static void toDeviceSettings(Activity context,PackageManager packageManager) {
        // Below API 21 there is no usage-access check, so app choice opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // For this brand, the instruction dialog is always shown, without checking whether
            // access is already granted.
            if(Utils.getDeviceBrand().equals("LENOVO")) {
                Intent intent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
                List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
                // When the usage-access screen is missing, the dialog sends the user to security
                // settings instead.
                if ((list != null) && (!list.isEmpty())) {
                    Utils.showLenovoDialog(context,true);
                } else {
                    Utils.showLenovoDialog(context,false);
                }
            }  else {
                if(!Utils.checkUsageAccess(context,packageManager)) {

                    Intent intent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
                    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
                    if ((list != null) && (!list.isEmpty())) {
                        Utils.showSettingsDialog(context,true);
                    } else {
                        Utils.showSettingsDialog(context,false);
                    }
                } else {
                    Intent i = new Intent(context, ChooseApps.class);
                    // The extra tells ChooseApps that it was opened from the splash screen.
                    if(context instanceof SplashActivity) i.putExtra("first_run", true);
                    context.startActivityForResult(i, Utils.CHOOSE_APPS);
                }
            }
        } else {
            Intent i = new Intent(context, ChooseApps.class);
            if(context instanceof SplashActivity) i.putExtra("first_run", true);
            context.startActivityForResult(i, Utils.CHOOSE_APPS);
        }
    }

    public static String getDeviceBrand() {
        String brand = Build.MANUFACTURER;
        // A fixed English locale makes the upper-casing independent of the device language, for
        // example Turkish dotted and dotless i.
        brand = brand.toUpperCase(new Locale("en"));
        return brand;
    }

    public static boolean checkUsageAccess(Activity context,PackageManager packageManager) {
        boolean granted = false;
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // Only MODE_ALLOWED counts as granted. Any other mode, or any failure reaching this
            // line, returns false.
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
            if (mode == AppOpsManager.MODE_ALLOWED) {
                granted = true;
            } else {
                granted = false;
            }
        } catch (Exception exception) {
        }
        return granted;
    }


    public static void showNoSaveDialog(final Activity context) {
        final AlertDialog dialog = new AlertDialog.Builder(context,R.style.CustomAlertDialog).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        if(!context.isFinishing())dialog.show();
        dialog.setContentView(R.layout.save_dialog);


        final Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);
        TextView cancel  = (TextView) dialog.findViewById(R.id.cancel);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.setResult(Activity.RESULT_CANCELED);
                dialog.dismiss();

                AnalyticsApplication app = (AnalyticsApplication) context.getApplication();
                app.sendEvent("user_event", "refused_save_changing",null);
                context.finish();
            }
        });
    }

    public static void showNoTelephony(final Activity context) {
        final AlertDialog dialog = new AlertDialog.Builder(context,R.style.CustomAlertDialog).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        if(!context.isFinishing()) dialog.show();
        dialog.setContentView(R.layout.no_telephone_layout);

        final Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

    }


    public static void showPhoneWarning(final PhoneSettings context, PackageManager pm) throws PackageManager.NameNotFoundException {
        final AlertDialog dialog = new AlertDialog.Builder(context,R.style.CustomAlertDialog).create();
        dialog.setCanceledOnTouchOutside(false);
        // The dialog cannot be cancelled, so the switch is always set by one of the two buttons.
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // This throws NameNotFoundException if the resolved dialer package cannot be looked up.
        // With no dialer, the name is empty.
        String defaultDiallerPack = getDefaultPackageNameByIntent(new Intent(Intent.ACTION_DIAL),pm);
        String defaultDiallerApp = getAppNameByPackageName(defaultDiallerPack,pm);

        if(!context.isFinishing())dialog.show();
        dialog.setContentView(R.layout.save_dialog);

        final Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);
        btnOk.setText(R.string.ok);
        TextView warningText = (TextView) dialog.findViewById(R.id.warning_text);
        StringBuilder message =  new StringBuilder(context.getResources().getString(R.string.phone_warning_1));
        message.append(defaultDiallerApp).append(context.getResources().getString(R.string.phone_warning_2));
        warningText.setText(message.toString());
        TextView cancel  = (TextView) dialog.findViewById(R.id.cancel);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declining leaves calls switched off. Accepting below also excludes the default
                // dialer app.
                context.allowCallsSwitcher.setChecked(false);
                dialog.dismiss();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.excludeDefaultApp = true;
                context.allowCallsSwitcher.setChecked(true);
                dialog.dismiss();
            }
        });

    }

    public static String getAppNameByPackageName(String appPackage, PackageManager packageManager) throws PackageManager.NameNotFoundException {
        String label = "";
        // An empty package name returns an empty label without a lookup. An unknown name throws
        // NameNotFoundException.
        if(!appPackage.equals("")){
            ApplicationInfo appInfo = packageManager.getApplicationInfo(appPackage, PackageManager.GET_META_DATA);
            label = packageManager.getApplicationLabel(appInfo).toString();
        }

        return label;
    }

    public static void showPhoneWarningReverse(final ChooseApps context) {
        final AlertDialog dialog = new AlertDialog.Builder(context,R.style.CustomAlertDialog).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        if(!context.isFinishing())dialog.show();
        dialog.setContentView(R.layout.save_dialog);

        final Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);
        btnOk.setText(R.string.ok);
        TextView warningText = (TextView) dialog.findViewById(R.id.warning_text);
        warningText.setText(R.string.phone_warning_reverse);
        TextView cancel  = (TextView) dialog.findViewById(R.id.cancel);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel forbids the default dialer in ChooseApps. OK instead marks that phone
                // settings need changing.
                context.forbidDefaultDialer(context.dialerUnit);
                dialog.dismiss();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.needChangePhoneSettings = true;
                dialog.dismiss();
            }
        });

    }

    /**
     * The caller owns the returned dialog and must dismiss it, since the layout has no button.
     */
    public static AlertDialog showLoading(final Activity context){
        final AlertDialog dialog = new AlertDialog.Builder(context,R.style.CustomAlertDialog).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        if(!context.isFinishing())dialog.show();
        dialog.setContentView(R.layout.loading);
        return dialog;
    }

    public static void showPermissionWarning(final Activity context){
        final AlertDialog dialog = new AlertDialog.Builder(context,R.style.CustomAlertDialog).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        if(!context.isFinishing())dialog.show();
        dialog.setContentView(R.layout.instruction);

        final Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                AnalyticsApplication app = (AnalyticsApplication) context.getApplication();
                app.sendEvent("app_event", "request_permission","write_read_storage");
                // The request runs from the dismiss listener, so every way of closing this dialog
                // leads to the permission prompt. The answer comes back under PERMISSIONS_REQUEST.
                ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},PERMISSIONS_REQUEST);
            }
        });

        TextView warning = (TextView) dialog.findViewById(R.id.warning_text);
        warning.setText(R.string.permission_warning);

    }

    public static void showSettingsDialog(final Activity context,boolean available) {
        final AlertDialog dialog = new AlertDialog.Builder(context,R.style.CustomAlertDialog).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        if(!context.isFinishing())dialog.show();
        dialog.setContentView(R.layout.instruction);

        final Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);
        TextView warning = (TextView) dialog.findViewById(R.id.warning_text);
        warning.setText(R.string.to_settings_dialog_text);

        // Both targets report back under ACCESS_SETTINGS, so the caller re-checks access the same
        // way either way.
        if(available) {
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    AnalyticsApplication app = (AnalyticsApplication) context.getApplication();
                    app.sendEvent("app_event","request_permission","access_settings_available");
                    context.startActivityForResult(new Intent("android.settings.USAGE_ACCESS_SETTINGS"),ACCESS_SETTINGS);
                }
            });
        } else {
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    AnalyticsApplication app = (AnalyticsApplication) context.getApplication();
                    app.sendEvent("app_event","request_permission","access_settings_not_available");
                    context.startActivityForResult(new Intent("android.settings.SECURITY_SETTINGS"),ACCESS_SETTINGS);
                }
            });
        }

    }


    public static void showLenovoDialog(final Activity context,boolean available) {
        final AlertDialog dialog = new AlertDialog.Builder(context,R.style.CustomAlertDialog).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        if(!context.isFinishing())dialog.show();
        dialog.setContentView(R.layout.instruction);

        final Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);
        TextView warning = (TextView) dialog.findViewById(R.id.warning_text);
        warning.setText(R.string.lenovo_dialog_text);

        if(available) {

            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    AnalyticsApplication app = (AnalyticsApplication) context.getApplication();
                    app.sendEvent("app_event","request_permission","access_settings_available");
                    context.startActivityForResult(new Intent("android.settings.USAGE_ACCESS_SETTINGS"),ACCESS_SETTINGS);
                }
            });

        } else {

            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    AnalyticsApplication app = (AnalyticsApplication) context.getApplication();
                    app.sendEvent("app_event","request_permission","access_settings_not_available");
                    context.startActivityForResult(new Intent("android.settings.SECURITY_SETTINGS"),ACCESS_SETTINGS);
                }
            });
        }

    }

    public static void showKeyboard(Activity context, View view){
        // The window's soft-input mode is set as well, so the keyboard state holds when the window
        // regains focus.
        context.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }


    public static void hideKeyboard(Activity context, View view){
        context.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view must be attached to a window for its token to be valid.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    public static boolean checkIfLogsExists(AnalyticsApplication application){
        boolean answer = false;
        File directory = new File(DirectoryHelper.getDirectoryMain(application) + File.separator + "logs");
        // Both the logs directory and a regular logs.txt file inside it must exist.
        if( directory.exists() && directory.isDirectory() ){
            File file = new File(directory + File.separator + "logs.txt");
            if(file.exists() && !file.isDirectory()) answer = true;
        }
        return answer;
    }

    public static void printSavedQueue(AnalyticsApplication application){
        if(checkIfLogsExists(application)) {
            try {
                FileInputStream fis = new FileInputStream(new File(DirectoryHelper.getDirectoryMain(application) + File.separator + "logs/logs.txt"));
                ObjectInputStream oin = new ObjectInputStream(fis);
                // The queue is read back from the file and printed. The file itself is left as it
                // was.
                BlockingQueue<String> savedQueue = (BlockingQueue) oin.readObject();
                printQueue(savedQueue);
                oin.close();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Polling drains the queue passed in, so it is empty after printing.
     */
    private static void printQueue(BlockingQueue<String> queue){
        boolean stop = false;
        System.out.println("QUEUE           START           size:"+queue.size());
        while (!stop){
            String str = queue.poll();
            if(str == null){
                stop = true;
            }else {
                System.out.println(str);
            }
        }
        System.out.println("QUEUE               END  ");
    }

    public static boolean storeLogsToDB(AnalyticsApplication application, BlockingQueue queue) {
        boolean success = false;
        try {
            File file = new File(DirectoryHelper.getDirectoryChild(application, "logs") + "/logs.txt");
            // The whole file is overwritten with the queue. The result is false only on an I/O
            // error.
            ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(file));
            outputStream.writeObject(queue);
            outputStream.flush();
            outputStream.close();
            System.out.println("LOGS SAVED");
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return success;
    }

    public static boolean deleteLogs(AnalyticsApplication application){
        boolean success = false;
        if(checkIfLogsExists(application)) {
            File file = new File(DirectoryHelper.getDirectoryMain(application) + File.separator + "logs" + File.separator + "logs.txt");
            // Returns false when there was no file to delete or the delete failed.
            success = file.delete();
        }
        return success;
    }

    public static boolean needUpdateToVer26(AnalyticsApplication application){
        boolean needUpdate = false;
        // A negative id means the setting is absent. An update is needed when "daily_limits"
        // exists but the "update_to_26_version" marker does not.
        if(application.settingsDAO.getSettingsId("daily_limits")>=0 && application.settingsDAO.getSettingsId("update_to_26_version")<0) needUpdate = true;
        return needUpdate;
    }

    public static boolean checkIfTimeSettingsExists(AnalyticsApplication application){
        boolean answer = false;
        File directory = new File(DirectoryHelper.getDirectoryMain(application) + File.separator + "times");
        // Only the directory is checked here, not any file inside it.
        if( directory.exists() && directory.isDirectory() ) answer = true;
        return answer;
    }

    public static boolean checkIfLimitsExists(AnalyticsApplication application){
        boolean answer = false;
        File directory = new File(DirectoryHelper.getDirectoryMain(application) + File.separator + "limits");
        if( directory.exists() && directory.isDirectory() ){
            File file = new File(directory + File.separator + "limits.txt");
            if(file.exists() && !file.isDirectory()) answer = true;
        }
        return answer;
    }

    public static boolean checkIfContactsExists(AnalyticsApplication application){
        boolean answer = false;
        File directory = new File(DirectoryHelper.getDirectoryMain(application) + File.separator + "contacts");
        if( directory.exists() && directory.isDirectory() ){
            File file = new File(directory + File.separator + "contacts.txt");
            if(file.exists() && !file.isDirectory()) answer = true;
        }
        return answer;
    }

    public static void generateDefaultContacts(AnalyticsApplication application){
        // This replaces the in-memory book and overwrites the stored one.
        contacts = new ContactsBook();
        storeContactsToDB(application,contacts);
    }

    public static void storeContactsToDB(AnalyticsApplication application, ContactsBook contactsBook) {

        try {
            File file = new File(DirectoryHelper.getDirectoryChild(application, "contacts") + "/contacts.txt");
            // This overwrites the stored book. Failures are only printed, and callers are not
            // told.
            ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(file));
            outputStream.writeObject(contactsBook);
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public static void updateContactBook(ArrayList<ContactUnit> basic,
                                         ArrayList<ContactUnit> sos,
                                         Object active,
                                         Object activeSOS){
        // A null argument leaves that part unchanged. The Object arguments must be Boolean when
        // non-null. This changes only the in-memory book; saving is done by storeContactsToDB.
        if(basic!=null) contacts.setBasicContacts(basic);
        if(sos!=null) contacts.setSosContacts(sos);
        if(active!=null) contacts.setEnabled((Boolean)active);
        if(activeSOS!=null) contacts.setSosEnabled((Boolean)activeSOS);
    }


    public static String getDefaultPackageNameByIntent(Intent intent, PackageManager pm) {
        String packageName = "";
        List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
        // Takes the first match the query returns. An empty string means nothing handles the
        // intent.
        if (!resInfo.isEmpty()) {
            packageName = resInfo.get(0).activityInfo.packageName;
        }
        return packageName;
    }


    public static File createTemporaryImageFile(AnalyticsApplication application){
        File picture;
        try {
            picture = File.createTempFile("photo_tmp", ".jpeg", new File(DirectoryHelper.getDirectoryTempImages(application)));
        } catch (Exception e) {
            // On failure this returns a File with an empty path instead of throwing.
            picture = new File("");
        }
        return picture;
    }


    public static void showDatePickerDialog(Activity context, DatePickerDialog.OnDateSetListener onDate, DateTime start) {
        // Joda months run 1–12 and the picker's run 0–11. For example, March is 3 in Joda and 2
        // for the picker.
        DatePickerDialog dpDialog = new DatePickerDialog(context,R.style.CustomDatePicker, onDate,start.getYear(), start.getMonthOfYear()-1, start.getDayOfMonth());
        dpDialog.show();
    }

    public static boolean phonePermissionGranted(Activity activity) {
        // Below API 23, permissions are granted at install, so no runtime check is needed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED;
    }



    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
