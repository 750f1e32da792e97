package lordavia.rndgroup.com.lordavia.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;

import lordavia.rndgroup.com.lordavia.ContactUnit;
import lordavia.rndgroup.com.lordavia.R;
import lordavia.rndgroup.com.lordavia.Utils;
import lordavia.rndgroup.com.lordavia.adapters.ContactsGridAdapter;
import lordavia.rndgroup.com.lordavia.tools.AnalyticsApplication;

import com.appsflyer.AppsFlyerLib;

import java.util.ArrayList;

/**
 * Calls to contacts and SOS on/off, and the basic and SOS contact grids. A contact tile dragged
 * onto the drop area is deleted. Leaving saves the book and returns RESULT_OK, with "exclude"
 * when the user agreed to take the default dialer out of the allowed apps.
 */
public class PhoneSettings extends Activity {

    public SwitchCompat allowCallsSwitcher;
    private SwitchCompat sosSwitcher;
    private GridView basicGrid;
    private GridView sosGrid;
    private View dropArea;
    private ImageButton btnBack;

    private ArrayList<ContactUnit> basicContacts;
    private ArrayList<ContactUnit> sosContacts;
    private ContactsGridAdapter basicAdapter;
    private ContactsGridAdapter sosAdapter;

    public boolean excludeDefaultApp;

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

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.phone_settings_layout, null);
        setContentView(view);

        allowCallsSwitcher = (SwitchCompat) view.findViewById(R.id.allow_calls_switcher);
        sosSwitcher = (SwitchCompat) view.findViewById(R.id.sos_switcher);
        basicGrid = (GridView) view.findViewById(R.id.basic_grid);
        sosGrid = (GridView) view.findViewById(R.id.sos_grid);
        dropArea = view.findViewById(R.id.drop_area);
        btnBack = (ImageButton) view.findViewById(R.id.btnBack);

        // The grids edit copies; the book changes only when the screen is left.
        basicContacts = new ArrayList<>(Utils.contacts.getBasicContacts());
        sosContacts = new ArrayList<>(Utils.contacts.getSosContacts());
        basicAdapter = new ContactsGridAdapter(this, basicContacts, "basic");
        sosAdapter = new ContactsGridAdapter(this, sosContacts, "sos");
        basicGrid.setAdapter(basicAdapter);
        sosGrid.setAdapter(sosAdapter);

        // Set before the listeners, so loading the state shows no warning.
        allowCallsSwitcher.setChecked(Utils.contacts.isEnabled());
        sosSwitcher.setChecked(Utils.contacts.isSosEnabled());

        allowCallsSwitcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The default dialer sits in an allowed folder: the user must agree to take it out.
                if (isChecked && !application.settingsDAO.getSettingsValue("default_dialer_allowed").equals("")) {
                    try {
                        Utils.showPhoneWarning(PhoneSettings.this, getPackageManager());
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        dropArea.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                View tile = (View) event.getLocalState();
                switch (event.getAction()) {
                    case DragEvent.ACTION_DROP:
                        if (tile.getParent() == sosGrid) {
                            sosContacts.remove(((Integer) tile.getTag()).intValue());
                            sosAdapter.notifyDataSetChanged();
                        } else {
                            basicContacts.remove(((Integer) tile.getTag()).intValue());
                            basicAdapter.notifyDataSetChanged();
                        }
                        break;
                    case DragEvent.ACTION_DRAG_ENDED:
                        tile.setVisibility(View.VISIBLE);
                        setVisibilityDrop(false);
                        break;
                }
                return true;
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        application.sendEnterScreen("PHONE_SETTINGS_ACTIVITY");
    }

    public void setVisibilityDrop(boolean visible) {
        dropArea.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Utils.ADD_EDIT_CONTACT && resultCode == RESULT_OK && data != null) {
            ContactUnit contact = (ContactUnit) data.getSerializableExtra("contact");
            int index = data.getIntExtra("new", -1);
            ArrayList<ContactUnit> list = contact.getCategory().equals("sos") ? sosContacts : basicContacts;
            if (index == -1) {
                list.add(contact);
            } else {
                list.set(index, contact);
            }
            basicAdapter.notifyDataSetChanged();
            sosAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        Utils.updateContactBook(basicContacts, sosContacts, allowCallsSwitcher.isChecked(), sosSwitcher.isChecked());
        Utils.storeContactsToDB(application, Utils.contacts);
        // The caller reads the extras of any data it gets, so no data unless there is "exclude".
        setResult(RESULT_OK, excludeDefaultApp ? new Intent().putExtra("exclude", true) : null);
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
        application.sendEvent("app_event", "finish", "phone_settings_activity");
        super.finish();
    }
}
