/*
 * Collects a new password on a PIN screen: the digits are typed into the password EditText through
 * the soft keyboard, and a TextWatcher mirrors how many there are on four marker images. When the
 * length reaches four, the text is written to settingsDAO under "password" and the screen
 * finishes, so there is no confirmation step. onResume refocuses the field and reopens the
 * keyboard each time the screen returns. onWindowFocusChanged keeps the window in immersive
 * full-screen and closes system dialogs whenever focus is lost.
 */
package lordavia.rndgroup.com.lordavia.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import lordavia.rndgroup.com.lordavia.R;
import lordavia.rndgroup.com.lordavia.Utils;
import lordavia.rndgroup.com.lordavia.tools.AnalyticsApplication;

import com.appsflyer.AppsFlyerLib;

/**
 * Takes a new four-digit password on the PIN layout; the fourth digit stores it as "password"
 * and closes the screen.
 */
public class ChangePassActivity extends Activity {

    View view;
    EditText password;
    TextView label;
    ImageView digit1;
    ImageView digit2;
    ImageView digit3;
    ImageView digit4;
    LinearLayout pinLinearLayout;
    ImageButton backBtn;
    /**
     * Read once in onCreate and checked by onWindowFocusChanged before it uses the KitKat-only
     * flags.
     */
    private int currentApiVersion;
    /**
     * The cast requires the app's Application class to be AnalyticsApplication; it supplies both
     * the analytics calls and settingsDAO.
     */
    private AnalyticsApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The resource flag decides per device configuration whether this screen is locked to
        // portrait.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        currentApiVersion = Build.VERSION.SDK_INT;
        AppsFlyerLib.getInstance().sendDeepLinkData(this);
        application = (AnalyticsApplication) getApplication();

        // The layout is inflated by hand and kept in view, so the lookups below can run before
        // setContentView.
        view = View.inflate(this, R.layout.pass_layout, null);
        password = (EditText) view.findViewById(R.id.password);
        pinLinearLayout = (LinearLayout) view.findViewById(R.id.pin_layout_1);
        // Tapping the marker row reopens the keyboard for the password field, which is what
        // actually receives the digits.
        pinLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.showKeyboard(ChangePassActivity.this, password);
            }
        });
        label = (TextView) view.findViewById(R.id.enter_pass_text);
        label.setText(R.string.new_password);

        digit1 = (ImageView) view.findViewById(R.id.digit1_1_selected);
        digit2 = (ImageView) view.findViewById(R.id.digit1_2_selected);
        digit3 = (ImageView) view.findViewById(R.id.digit1_3_selected);
        digit4 = (ImageView) view.findViewById(R.id.digit1_4_selected);

        backBtn = (ImageButton) view.findViewById(R.id.btnBack);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        setContentView(view);
        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each length shows the marker of the last digit typed and hides the next one, so
                // deleting also works. Typing "12" gives length 2, which shows digit2 and hides
                // digit3. Going back to 0 hides digit1. A length above 4 matches no case.
                switch (password.getText().length()) {
                    case 0:
                        digit1.setVisibility(View.INVISIBLE);
                        break;
                    case 1:
                        digit1.setVisibility(View.VISIBLE);
                        digit2.setVisibility(View.INVISIBLE);
                        break;
                    case 2:
                        digit2.setVisibility(View.VISIBLE);
                        digit3.setVisibility(View.INVISIBLE);
                        break;
                    case 3:
                        digit3.setVisibility(View.VISIBLE);
                        digit4.setVisibility(View.INVISIBLE);
                        break;
                    case 4:
                        digit4.setVisibility(View.VISIBLE);
                        // The setting is written before finish(), so the new value is stored even
                        // though the screen closes at once; the first four digits replace the old
                        // password.
                        application.settingsDAO.updateSetting("password", password.getText().toString());
                        finish();
                        break;
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        application.sendEnterScreen("CHANGE_PASSWORD_ACTIVITY");
        // The field gets focus and the keyboard again on every resume, so digits can be typed
        // straight away after returning to this screen.
        password.requestFocus();
        Utils.showKeyboard(this, password);
    }

    @Override
    @SuppressLint("NewApi")
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The immersive flags exist only from KitKat on; this check is why the method suppresses
        // the NewApi lint.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            final View decorView = getWindow().getDecorView();
            // Whenever the system bars come back, which clears the FULLSCREEN bit, the same flags
            // are applied again so the bars hide once more.
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    }
                }
            });
        }
        // Losing focus, for example to the notification shade, broadcasts
        // ACTION_CLOSE_SYSTEM_DIALOGS, which asks such system windows to close.
        if (!hasFocus) {
            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeDialog);
        }
    }

    @Override
    public void finish() {
        // The event is sent before super.finish(). The default back handling also goes through
        // finish(), so every way of leaving is logged.
        application.sendEvent("app_event", "finish", "change_pass_activity");
        super.finish();
    }
}
