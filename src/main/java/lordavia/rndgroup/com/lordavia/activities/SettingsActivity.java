/*
 * Runs the parent settings screen. On creation it writes default category time, daily limit and
 * contact records where they are missing, starts and stops two services, and wires each settings
 * row to another activity or dialog. Wallpaper choice is a chain of requests that ends in
 * onActivityResult: a storage permission check, a picker dialog, then either the ChangeWallpapers
 * screen or a gallery pick followed by a system crop into tempFile. The result of that chain is
 * written to the wallpaper setting. App-choice and phone-settings results rewrite the JSON "apps"
 * setting, the phone-settings one on a background task. tempFile is the only state shared between
 * the crop launch and its result, and it survives recreation through the saved instance state.
 */
package lordavia.rndgroup.com.lordavia.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import lordavia.rndgroup.com.lordavia.AppUnit;
import lordavia.rndgroup.com.lordavia.CategoryTimeSettings;
import lordavia.rndgroup.com.lordavia.DailyLimits;
import lordavia.rndgroup.com.lordavia.R;
import lordavia.rndgroup.com.lordavia.Utils;
import lordavia.rndgroup.com.lordavia.services.GPSService;
import lordavia.rndgroup.com.lordavia.services.StephenStotch;
import lordavia.rndgroup.com.lordavia.tools.AnalyticsApplication;
import lordavia.rndgroup.com.lordavia.tools.DirectoryHelper;

import com.appsflyer.AppsFlyerLib;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The child-mode button and the back key both finish with RESULT_OK, so the caller cannot tell
 * these two exits apart by result code.
 */
public class SettingsActivity extends Activity{

    private ImageButton btnBack;
    private Button toChildMode;
    private LinearLayout toChildEdit;
    private LinearLayout privacyPolicy;
    private TextView privacyText;

    private LinearLayout wallpaperButton;
    private LinearLayout changePassword;
    private LinearLayout toSetApps;
    private LinearLayout timeSettings;
    private LinearLayout dailyLimit;
    private LinearLayout phoneSettings;
    private Button btnWriteUs;

    private AlertDialog writeUsDialog;

    private EditText message;
    private Button btnSend;
    private Button btnCancel;

    /**
     * Target file for the crop output. startCropIntent creates it, and the PHOTO_TYPE_CROP result
     * either stores its path or deletes it. It is saved in onSaveInstanceState and restored in
     * onCreate, so a recreated activity still knows which file the crop wrote.
     */
    private File tempFile;
    /**
     * Assigned in onCreate. It is read by the row listeners, by the ACCESS_SETTINGS branch and by
     * the background task that drops the default dialer.
     */
    public PackageManager packageManager;

    private AnalyticsApplication application;
    private View view;

    /**
     * Cached once in onCreate and read by onWindowFocusChanged to decide whether the immersive
     * flags apply.
     */
    private int currentApiVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The orientation request is made before super.onCreate, so the layout is built in
        // portrait on devices whose resources set portrait_only.
        if(getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        super.onCreate(savedInstanceState);
        AppsFlyerLib.getInstance().sendDeepLinkData(this);

        application = (AnalyticsApplication) getApplication();
        // Restores the crop target when the activity was recreated while the crop activity was in
        // front. On a fresh start tempFile stays null until startCropIntent runs.
        if(savedInstanceState != null){
            tempFile = (File) savedInstanceState.getSerializable("tempFile");
        }
        // A negative id means no row exists for the key. Only a missing key gets a freshly
        // constructed default serialized with getBytes, so values the parent already saved are
        // never overwritten here. The same rule applies to the next three keys.
        if(application.settingsDAO.getSettingsId("games_times")<0){
            application.settingsDAO.updateSetting("games_times", new CategoryTimeSettings().getBytes());
        }
        if(application.settingsDAO.getSettingsId("edu_times")<0){
            application.settingsDAO.updateSetting("edu_times", new CategoryTimeSettings().getBytes());
        }
        if(application.settingsDAO.getSettingsId("others_times")<0){
            application.settingsDAO.updateSetting("others_times", new CategoryTimeSettings().getBytes());
        }
        if(application.settingsDAO.getSettingsId("daily_limits")<0){
            application.settingsDAO.updateSetting("daily_limits", new DailyLimits().getBytes());
        }
        // Default contacts are generated only when Utils reports that none exist, so repeated
        // visits do not add duplicates.
        if(!Utils.checkIfContactsExists(application)){
            Utils.generateDefaultContacts(application);
        }
        // The service is started with this extra and a stop request is sent straight after. What
        // the service does on start is decided by its own code.
        startService(new Intent(this, StephenStotch.class)
                .putExtra("PRivet", "PrYuVet"));
        stopService(new Intent(this, StephenStotch.class));
        // The GPS service gets the same start-then-stop pair, but only when the stored value
        // equals exactly "true". Any other value, including an empty one, skips it.
        if(application.settingsDAO.getSettingsValue("gps_available").equals("true")){
            startService(new Intent(this, GPSService.class)
                    .putExtra("PRivet", "PrYuVet"));
            stopService(new Intent(this, GPSService.class));
        }

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and attached only by setContentView at the end of onCreate,
        // after every listener has been set.
        view = inflater.inflate(R.layout.settings_layout, null);
        packageManager = getPackageManager();
        this.toChildMode = (Button) view.findViewById(R.id.btn_to_child_mode);
        this.toChildMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_OK is set before finish, so the caller receives it together with the
                // finish event logged in finish().
                SettingsActivity.this.setResult(RESULT_OK);
                application.sendEvent("user_event", "press_btn", "to_child_mode");
                finish();
            }
        });
        // Builds writeUsDialog and its views. This has to happen in onCreate because the write-us
        // click handler dereferences the dialog without a null check.
        initDialogs();
        this.toChildEdit = (LinearLayout) view.findViewById(R.id.to_child_edit);
        toChildEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, ChildEditActivity.class));
            }
        });
        this.btnBack = (ImageButton) view.findViewById(R.id.btnBack);
        this.btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        this.wallpaperButton = (LinearLayout) view.findViewById(R.id.wallpaper);
        wallpaperButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No permission request or dialog is started once the activity is finishing.
                if(!isFinishing()){
                    // The runtime storage check applies only from API 16. Below that the dialog
                    // opens directly. PERMISSIONS_REQUEST is matched in onRequestPermissionsResult,
                    // which opens the dialog after a grant.
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
                        if (ContextCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            application.sendEvent("app_event", "request_permission", "write_read_storage");
                            ActivityCompat.requestPermissions(SettingsActivity.this,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, Utils.PERMISSIONS_REQUEST);
                        }else{
                            showWallpaperDialog(SettingsActivity.this);
                        }
                    }else{
                        showWallpaperDialog(SettingsActivity.this);
                    }
                }
            }
        });
        this.changePassword = (LinearLayout) view.findViewById(R.id.change_password);
        changePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingsActivity.this, ChangePassActivity.class);
                startActivity(i);
            }
        });
        this.toSetApps = (LinearLayout) view.findViewById(R.id.to_choose_apps);
        this.toSetApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choose-apps row does not open a screen of its own. It hands off to Utils
                // with the package manager.
                Utils.toDeviceSettings(SettingsActivity.this, packageManager);
            }
        });
        this.timeSettings = (LinearLayout) view.findViewById(R.id.time_settings);
        timeSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingsActivity.this, TimeSettings.class);
                // No case in onActivityResult handles TIME_SETTINGS or DAILY_LIMIT, so whatever
                // those screens return is ignored here.
                startActivityForResult(i, Utils.TIME_SETTINGS);
            }
        });
        this.dailyLimit = (LinearLayout) view.findViewById(R.id.day_time_limit);
        this.dailyLimit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingsActivity.this, DailyLimitActivity.class);
                startActivityForResult(i, Utils.DAILY_LIMIT);
            }
        });
        this.phoneSettings = (LinearLayout) view.findViewById(R.id.phone_settings);
        this.phoneSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only devices reporting FEATURE_TELEPHONY open PhoneSettings. The others get the
                // no-telephony notice from Utils.
                if(packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)){
                    Intent i = new Intent(SettingsActivity.this, PhoneSettings.class);
                    // Only devices with telephony reach PhoneSettings. Its result, PHONE_SETTINGS,
                    // can trigger removal of the default dialer from the allowed apps.
                    startActivityForResult(i, Utils.PHONE_SETTINGS);
                }else{
                    Utils.showNoTelephony(SettingsActivity.this);
                }
            }
        });
        this.btnWriteUs = (Button) view.findViewById(R.id.write_us_btn);
        btnWriteUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsActivity.this.writeUsDialog.show();
            }
        });
        this.privacyPolicy = (LinearLayout) view.findViewById(R.id.goto_privacy_policy);
        this.privacyText = (TextView) view.findViewById(R.id.privacy_text);
        // ORing in UNDERLINE_TEXT_FLAG keeps the existing paint flags, such as antialiasing, and
        // adds only the underline.
        privacyText.setPaintFlags(privacyText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        this.privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                application.sendEvent("user_event", "press_btn", "privacy_policy");
                Uri uri = Uri.parse(getResources().getString(R.string.kidix_privacy_policy_en));
                // Only a default language of exactly "ru" switches to the Russian policy link.
                // Every other locale keeps the English one.
                if(Locale.getDefault().getLanguage().equals("ru")){
                    uri = Uri.parse(getResources().getString(R.string.kidix_privacy_policy_ru));
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        setContentView(view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A screen-view event is sent on every resume, including returns from child screens and
        // dialogs launched from here.
        application.sendEnterScreen("SETTINGS_ACTIVITY");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The crop result may reach a recreated activity.
        outState.putSerializable("tempFile", tempFile);
    }

    /**
     * The dialog is created once and reused. Showing it focuses the message field, and dismissing
     * it clears the field, so each opening starts with an empty draft.
     */
    private void initDialogs(){
        View writeUs = View.inflate(this, R.layout.write_us_layout, null);
        writeUsDialog = new AlertDialog.Builder(this, R.style.CustomAlertDialog)
                .setView(writeUs)
                .create();
        writeUsDialog.setCanceledOnTouchOutside(true);
        writeUsDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // message is assigned further down in this method. This listener runs only when
                // the dialog is shown, by which time the field is set.
                message.requestFocus();
                Utils.showKeyboard(SettingsActivity.this, message);
            }
        });
        writeUsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Setting empty text fires afterTextChanged, which hides btnSend, so the next
                // opening starts without a send button.
                message.setText("");
                message.requestFocus();
            }
        });
        message = (EditText) writeUs.findViewById(R.id.etMessage);
        message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace alone does not count as a message. For example, "  hi " trims to "hi"
                // and shows the button, while "   " trims to "" and hides it. INVISIBLE keeps the
                // button's space in the layout.
                if(!message.getText().toString().trim().equals("")){
                    btnSend.setVisibility(View.VISIBLE);
                }else{
                    btnSend.setVisibility(View.INVISIBLE);
                }
            }
        });
        btnSend = (Button) writeUs.findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                application.sendEvent("user_event", "press_btn", "write_us");
                // The trimmed text goes to the mail chooser. This handler does not dismiss the
                // dialog, so it stays open behind the chooser.
                sendMessage(message.getText().toString().trim());
            }
        });
        btnCancel = (Button) writeUs.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                application.sendEvent("user_event", "press_btn", "cancel_write_us");
                writeUsDialog.dismiss();
            }
        });
    }

    /**
     * Static, but it needs a SettingsActivity because the gallery choice calls the private
     * showFileChooser and results must come back to this activity's onActivityResult.
     */
    public static void showWallpaperDialog(final SettingsActivity context){
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.CustomAlertDialog).create();
        dialog.setCanceledOnTouchOutside(true);
        // A transparent window background lets the dialog_wallpaper layout draw its own shape.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        if(!context.isFinishing()) dialog.show();
        // Content is set after show. The findViewById calls below depend on dialog_wallpaper
        // containing gallery_chat and camera_chat.
        dialog.setContentView(R.layout.dialog_wallpaper);
        dialog.findViewById(R.id.gallery_chat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gallery choice starts the PICK_IMAGE step. Its result leads to the crop
                // request.
                context.showFileChooser();
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.camera_chat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(context, ChangeWallpapers.class);
                // Request code WALLPAPER is handled in onActivityResult, which stores the returned
                // wallpaper number.
                context.startActivityForResult(intent, Utils.WALLPAPER);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK and RESULT_CANCELED are acted on. Any other result code, such as a custom
        // one, falls through without effect.
        if(resultCode == RESULT_OK){
            switch (requestCode){
                case Utils.WALLPAPER:
                    if(data != null){
                        // wallpaper_number is read with a generic get and turned into a string. A
                        // missing extra is stored as the text "null".
                        Bundle extras = data.getExtras();
                        // The same wallpaper key holds either a wallpaper number (this case) or an
                        // absolute image path (case PHOTO_TYPE_CROP). Readers of the setting must
                        // accept both forms.
                        application.settingsDAO.updateSetting(getResources().getString(R.string.wallpaper),
                                String.valueOf(extras.get("wallpaper_number")));
                    }
                    break;
                case Utils.PICK_IMAGE:
                    if(data != null){
                        Uri uri = data.getData();
                        // The picked content URI is turned into a filesystem path, then into a
                        // file URI, before it is handed to the crop activity. A provider with no
                        // path hands its content URI on as it is.
                        String path = getRealPathFromURI(uri);
                        // A null path leaves the original content URI in place. The crop is
                        // skipped only when the picker returned no URI at all.
                        if(path != null){
                            uri = Uri.fromFile(new File(path));
                        }
                        if(uri != null){
                            startCropIntent(uri);
                        }
                    }
                    break;
                case Utils.PHOTO_TYPE_CROP:
                    // tempFile here is the file created by the most recent startCropIntent, or the
                    // one restored from the saved state after recreation.
                    if(tempFile.exists()){
                        // The new crop's file name is passed as the one name to keep in the temp
                        // area. The wallpaper setting then points at that absolute path.
                        DirectoryHelper.cleanTempExcept(application, tempFile.getName());
                        application.settingsDAO.updateSetting(getResources().getString(R.string.wallpaper),
                                tempFile.getAbsolutePath());
                    }
                    break;
                case Utils.CHOOSE_APPS:
                    if(data != null){
                        Bundle extras = data.getExtras();
                        ArrayList<AppUnit> games = new ArrayList<>();
                        ArrayList<AppUnit> edu = new ArrayList<>();
                        ArrayList<AppUnit> other = new ArrayList<>();
                        try{
                            // Each category list is copied only when its extra is present, so a
                            // missing category becomes an empty list rather than a null.
                            if(extras.<AppUnit>getParcelableArrayList("games")!=null){
                                games.addAll((ArrayList<AppUnit>)extras.get("games"));
                            }
                            if(extras.<AppUnit>getParcelableArrayList("edu")!=null){
                                edu.addAll((ArrayList<AppUnit>)extras.get("edu"));
                            }
                            if(extras.<AppUnit>getParcelableArrayList("other")!=null){
                                other.addAll((ArrayList<AppUnit>)extras.get("other"));
                            }
                            if(extras.get("disablePhoneSettings") != null){
                                // Only an explicit true for disablePhoneSettings rewrites the
                                // contact book and stores Utils.contacts. An absent extra or false
                                // leaves contacts untouched.
                                if(extras.getBoolean("disablePhoneSettings")){
                                    Utils.updateContactBook(null, null, false, null);
                                    Utils.storeContactsToDB(application, Utils.contacts);
                                }
                            }
                            // Empty categories are left out of the JSON, and the "edu" extra is
                            // stored under the key "education". For example, two games and nothing
                            // else give {"games":[g1,g2]}, while three empty lists give {}.
                            JSONObject jObj = new JSONObject();
                            if(games.size()>0){
                                JSONArray arr = new JSONArray();
                                for(AppUnit unit : games){
                                    arr.put(unit.toJson());
                                }
                                jObj.put("games", arr);
                            }
                            if(edu.size()>0){
                                JSONArray arr = new JSONArray();
                                for(AppUnit unit : edu){
                                    arr.put(unit.toJson());
                                }
                                jObj.put("education", arr);
                            }
                            if(other.size()>0){
                                JSONArray arr = new JSONArray();
                                for(AppUnit unit : other){
                                    arr.put(unit.toJson());
                                }
                                jObj.put("other", arr);
                            }
                            // The whole "apps" value is replaced, including when it is "{}". An
                            // exception anywhere above skips this write, so the previous value
                            // stays.
                            application.settingsDAO.updateSetting("apps", jObj.toString());
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    break;
                case Utils.PHONE_SETTINGS:
                    // The exclusion runs only when PhoneSettings returned an "exclude" extra and
                    // both default_dialer_allowed and apps hold non-empty values. Otherwise the
                    // setting is left as it was.
                    if(data != null
                            && data.getExtras().get("exclude") != null
                            && !application.settingsDAO.getSettingsValue("default_dialer_allowed").equals("")
                            && !application.settingsDAO.getSettingsValue("apps").equals("")){
                        // Removes the default dialer from the category it was allowed in
                        AsyncTask excludeDefaultDialer = new AsyncTask() {
                            @Override
                            protected Object doInBackground(Object[] params) {
                                JSONObject object = null;
                                try{
                                    // Reading, filtering and parsing run in doInBackground off the
                                    // main thread. The write-back happens in onPostExecute on the
                                    // main thread.
                                    object = new JSONObject((String) application.settingsDAO.getSettingsValue("apps"));
                                    // default_dialer_allowed holds the JSON key of the category
                                    // the dialer was allowed in, for example "games".
                                    String catName = (String) application.settingsDAO.getSettingsValue("default_dialer_allowed");
                                    // The default dialer is resolved as the package that would
                                    // answer ACTION_DIAL.
                                    String defaultCaller = Utils.getDefaultPackageNameByIntent(new Intent(Intent.ACTION_DIAL),
                                            packageManager);
                                    if(object.has(catName)){
                                        JSONArray categoryApps = object.getJSONArray(catName);
                                        JSONArray result = new JSONArray();
                                        for(int i=0; i<categoryApps.length(); i++){
                                            // Every entry whose "name" equals the dialer package
                                            // is dropped, and the rest keep their order. For
                                            // example, entries named [a, dialer, b] become [a, b].
                                            if(!((JSONObject)categoryApps.get(i)).getString("name").equals(defaultCaller)){
                                                result.put(categoryApps.get(i));
                                            }
                                        }
                                        object.put(catName, result);
                                    }else{
                                        // When the category key is absent, or when parsing fails,
                                        // null is returned. In either case the stored apps value
                                        // is not rewritten.
                                        object = null;
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                    object = null;
                                }
                                return object;
                            }

                            @Override
                            protected void onPostExecute(Object o) {
                                if(o != null){
                                    application.settingsDAO.updateSetting("apps", o.toString());
                                }
                                // default_dialer_allowed is cleared after every run, even when
                                // nothing was removed, so the exclusion is not attempted again for
                                // the same value.
                                application.settingsDAO.updateSetting("default_dialer_allowed", "");
                            }
                        };
                        try{
                            // Any exception thrown while starting the task is swallowed. In that
                            // case neither setting changes.
                            excludeDefaultDialer.execute((Void) null);
                        }catch (Exception e){

                        }
                    }
                    break;
            }
        }else if(resultCode == RESULT_CANCELED){
            switch (requestCode){
                case Utils.PHOTO_TYPE_CROP:
                    //если создан файл - обнулить
                    if(tempFile.exists()){
                        DirectoryHelper.cleanFileInTemp(application, tempFile.getName());
                    }
                    break;
                case Utils.ACCESS_SETTINGS:
                    // The brand is compared exactly, in upper case. On that brand a canceled
                    // ACCESS_SETTINGS opens ChooseApps, whose result is stored by case CHOOSE_APPS.
                    if(Utils.getDeviceBrand().equals("LENOVO")){
                        Intent i = new Intent(this, ChooseApps.class);
                        this.startActivityForResult(i, Utils.CHOOSE_APPS);
                    }else{
                        Utils.toDeviceSettings(SettingsActivity.this, packageManager);
                    }
                    break;
            }
        }
    }

    /**
     * Only the first row's DATA column is read, and null is returned without a row or that column.
     * loadInBackground is called directly, so the query runs on the calling thread.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        CursorLoader loader = new CursorLoader(getApplicationContext(), contentUri, proj, null, null, null);
        Cursor cursor = loader.loadInBackground();
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        // getColumnIndex returns -1 when the provider has no DATA column. Together with an empty
        // cursor, that gives a null path, and the caller then keeps the content URI.
        String result = column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
        cursor.close();
        return result;
    }

    private void showFileChooser(){
        // ACTION_PICK on external image content, wrapped in a chooser titled with file_picker, so
        // the user picks the gallery app. The selection comes back as PICK_IMAGE.
        Intent pickIntent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickIntent.setType("image/*");
        Intent chooserIntent = Intent.createChooser(pickIntent, getResources().getString(R.string.file_picker));
        startActivityForResult(chooserIntent, Utils.PICK_IMAGE);
    }

    @Override
    @SuppressLint("NewApi")
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The immersive flags exist only from KITKAT on. The @SuppressLint above covers these
        // API-19 constants.
        if(currentApiVersion >= android.os.Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                      | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                      | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                              | View.SYSTEM_UI_FLAG_FULLSCREEN);
            // Re-apply immersive mode whenever the system bars come back
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // A cleared FULLSCREEN bit means the bars have been revealed.
                            // Visibility changes that keep the bit set are ignored.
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
        // Losing window focus broadcasts ACTION_CLOSE_SYSTEM_DIALOGS, which asks system windows
        // such as the notification shade to close.
        if (!hasFocus) {
            Intent closeDialog = new Intent(
                    Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeDialog);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case Utils.PERMISSIONS_REQUEST:
                // Only the first grant result is checked, since a single permission was requested.
                // A grant reopens the wallpaper dialog without a second tap. A refusal only logs
                // an event.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    application.sendEvent("app_event", "accept_permission", "read_phone_state");
                    showWallpaperDialog(SettingsActivity.this);
                } else {
                    application.sendEvent("app_event", "refuse_permission", "read_phone_state");
                }
                break;
        }
    }

    private void startCropIntent(Uri uri){
        try {
            //get screen size
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // This action is handled by whichever installed app registers it. With no such app,
            // startActivityForResult throws ActivityNotFoundException, which is caught below.
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            // Using the screen's pixel size as the aspect ratio makes the crop match the screen
            // shape. For example, a 1080x1920 display gives aspectX 1080 and aspectY 1920, that is
            // a 9:16 frame.
            intent.putExtra("aspectX", dm.widthPixels);
            intent.putExtra("aspectY", dm.heightPixels);
            // tempFile is reassigned before the launch, so case PHOTO_TYPE_CROP in onActivityResult
            // reads the file from this crop request.
            tempFile = Utils.createTemporaryImageFile(application);
            // The crop app writes JPEG output into tempFile through this file URI, so the result
            // branch reads the file and not the returned intent.
            intent.putExtra("output", Uri.fromFile(tempFile));
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            startActivityForResult(intent, Utils.PHOTO_TYPE_CROP);
        } catch (ActivityNotFoundException e) {
            // display an error message
            Toast toast = Toast.makeText(this,
                    getResources().getString(R.string.your_device_doesnt_support_the_crop_action), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    public void sendMessage(String mess){
        // ACTION_SENDTO with a bare mailto: URI limits the handlers to email apps. The address,
        // subject and body go in as extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.suggestions));
        intent.putExtra(Intent.EXTRA_TEXT, mess);
        startActivity(Intent.createChooser(intent, getString(R.string.choose_client)));
    }

    @Override
    public void onBackPressed() {
        // Back reports RESULT_OK just like the child-mode button, so the caller reacts to both
        // exits in the same way.
        setResult(RESULT_OK);
        application.sendEvent("user_event", "press_btn", "back");
        super.onBackPressed();
    }

    @Override
    public void finish() {
        // Every finish is logged, including the one reached through the default Activity back
        // handling, so a back press logs both the back event and this one.
        application.sendEvent("app_event", "finish", "settings_activity");
        super.finish();
    }
}
