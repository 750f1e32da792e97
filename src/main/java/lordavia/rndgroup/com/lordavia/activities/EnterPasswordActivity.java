/*
 * Shows a four-digit PIN screen and returns RESULT_OK with a "success" extra once the typed PIN
 * matches the value stored under "password" in the settings store. Every text change redraws the
 * dot indicators, and on the fourth digit the PIN is checked. Three wrong full entries store a
 * release time and start a countdown that locks input until it ends. The attempt counter and
 * release time are loaded in onCreate and saved on pause and back; onResume either resumes the
 * countdown or unlocks input. Holding the label for twenty seconds opens a dialog where the stored
 * master password resets the PIN.
 */
package lordavia.rndgroup.com.lordavia.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import lordavia.rndgroup.com.lordavia.R;
import lordavia.rndgroup.com.lordavia.Utils;
import lordavia.rndgroup.com.lordavia.tools.AnalyticsApplication;

import com.appsflyer.AppsFlyerLib;

import java.util.Locale;

public class EnterPasswordActivity extends Activity {

    View view;
    EditText password;
    /**
     * Static, so a PIN reset from the master-password dialog is seen by any instance of this
     * activity; onCreate reloads it from settings each time.
     */
    static String storedPass;
    TextView label;
    TextView ticker;
    TextView passBlockedText;
    ImageView digit1;
    ImageView digit2;
    ImageView digit3;
    ImageView digit4;
    LinearLayout pinLinearLayout;
    TextView condition;
    /**
     * Three-step horizontal shake of the PIN row, replayed through count so it runs three times
     * per error.
     */
    private AnimatorSet passShake;
    Animation fadeOut;
    ImageButton backBtn;
    /**
     * Completed shake runs; set to 0 before each start so onAnimationEnd replays the set exactly
     * twice more.
     */
    int count = 0;
    private int currentApiVersion;
    private AnalyticsApplication application;
    /**
     * Wall-clock milliseconds until which input stays locked; left at 0 when settings give no
     * value, which means no lock.
     */
    private long releaseTime;
    /**
     * Wrong four-digit entries typed since the last unlock; reaching 3 starts the lock.
     */
    private int attemptCounter = 0;
    /**
     * Countdown driving the lock display; null whenever no lock is shown.
     */
    private CountDownTimer waitTimer;
    /**
     * Long-press timer on the label; null when no press is being timed.
     */
    private CountDownTimer masterPassTimer;
    private String masterPassInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate so the activity is set up in portrait from the start.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        currentApiVersion = Build.VERSION.SDK_INT;
        AppsFlyerLib.getInstance().sendDeepLinkData(this);
        application = (AnalyticsApplication) getApplication();

        try {
            // Settings hold strings; a missing or unparsable value throws and is ignored, and a
            // failure here also skips reading release_time, leaving both at their defaults.
            attemptCounter = Integer.valueOf((String) application.settingsDAO.getSettingsValue("attempt_counter"));
            releaseTime = Long.valueOf((String) application.settingsDAO.getSettingsValue("release_time"));
        } catch (Exception ex) {

        }

        view = View.inflate(this, R.layout.pass_layout, null);
        password = (EditText) view.findViewById(R.id.password);
        condition = (TextView) view.findViewById(R.id.pass_condition);

        pinLinearLayout = (LinearLayout) view.findViewById(R.id.pin_layout_1);
        pinLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps raise the keyboard only while the field is activated; startTicker
                // deactivates it during a lock.
                if (password.isActivated()) {
                    Utils.showKeyboard(EnterPasswordActivity.this, password);
                }
            }
        });
        ticker = (TextView) view.findViewById(R.id.ticker);
        passBlockedText = (TextView) view.findViewById(R.id.pass_blocked_text);

        digit1 = (ImageView) view.findViewById(R.id.digit1_1_selected);
        digit2 = (ImageView) view.findViewById(R.id.digit1_2_selected);
        digit3 = (ImageView) view.findViewById(R.id.digit1_3_selected);
        digit4 = (ImageView) view.findViewById(R.id.digit1_4_selected);

        backBtn = (ImageButton) view.findViewById(R.id.btnBack);
        storedPass = (String) application.settingsDAO.getSettingsValue("password");
        // Waits 800 ms, fades for 100 ms, then onAnimationEnd empties the error message.
        fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        fadeOut.setDuration(100);
        fadeOut.setStartOffset(800);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                condition.setText("");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });


        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        // Shake targets around the centred position of a 141 dp span. With width 1080 px and
        // density 3: 540 - 211.5 = 328.5, so firstCheck = 328.5 - 30 + 3 = 301, secondCheck =
        // 328.5 + 30 + 3 = 361 and finaleCheck = (1080 - 423) / 2 = 328.
        int firstCheck = (int) (((width / 2) - (141 * metrics.density) / 2) - 30 + metrics.density);
        int secondCheck = (int) (((width / 2) - (141 * metrics.density) / 2) + 30 + metrics.density);
        int finaleCheck = (int) ((width - (141 * metrics.density)) / 2);


        passShake = new AnimatorSet();
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(pinLinearLayout, "x", firstCheck)
                .setDuration(10);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(pinLinearLayout, "x", secondCheck)
                .setDuration(15);
        ObjectAnimator animator3 = ObjectAnimator.ofFloat(pinLinearLayout, "x", finaleCheck)
                .setDuration(5);
        passShake.playSequentially(animator1, animator2, animator3);
        passShake.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs one and two end with a restart and the third end stops, giving three shakes
                // in all.
                if (++count < 3)
                    passShake.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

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
                // Each length shows the dot for the newest digit and hides the next one, so
                // deleting also works: going from 3 to 2 characters hides digit3.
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

                        // Checked as soon as the fourth digit arrives, without waiting for Done; a
                        // wrong PIN is left in the field here.
                        if (password.getText().toString().equals(storedPass)) {
                            Intent data = new Intent().putExtra("success", true);
                            setResult(RESULT_OK, data);
                            attemptCounter = 0;
                            finish();
                        }  else {
                            attemptCounter++;
                            // On the third wrong entry releaseTime becomes now plus
                            // pass_time_block ms and is saved, so a restart still honours it; the
                            // ticker gets the same span in whole seconds, e.g. 30000 ms shows
                            // 00:30.
                            if (attemptCounter >= 3) {
                                releaseTime = System.currentTimeMillis() + getResources().getInteger(R.integer.pass_time_block);
                                application.settingsDAO.updateSetting("release_time", String.valueOf(releaseTime));
                                startTicker(getResources().getInteger(R.integer.pass_time_block)/1000);
                            }
                        }
                        break;
                }
            }
        });

        password.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done with fewer than four digits shakes and shows pass_not_valid; a wrong
                // four-digit PIN sends an analytics event and shakes; the right one finishes.
                // While a shake is running, no new shake or message starts. This path leaves
                // attemptCounter unchanged.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (password.getText().length() < 4) {
                        if (!passShake.isRunning()) {
                            count = 0;
                            passShake.start();
                            condition.setText(getResources().getString(R.string.pass_not_valid));
                            condition.startAnimation(fadeOut);
                        }
                    } else {
                        if (!password.getText().toString().equals(storedPass)) {
                            application.sendEvent("user_event", "wrong_password", "");
                            if (!passShake.isRunning()) {
                                count = 0;
                                passShake.start();
                                condition.setText(getResources().getString(R.string.password_incorrect));
                                condition.startAnimation(fadeOut);
                            }
                        } else {
                            Intent data = new Intent().putExtra("success", true);
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    }
                }
                // Consumes every editor action, so the keyboard's default Done handling never
                // runs.
                return true;
            }
        });


        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        label = (TextView) view.findViewById(R.id.enter_pass_text);
        // Touching the label starts the long-press timer for the master-password dialog.
        label.setOnTouchListener(new CustomTouchListener());
        application.sendEnterScreen("ENTER_PASSWORD_ACTIVITY");
    }

    @Override
    @SuppressLint("NewApi")
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Immersive sticky flags need KitKat; the listener re-applies them whenever the status bar
        // becomes visible again.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView
                                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide
                                                // nav bar
                                                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide
                                                // status bar
                                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                            }
                        }
                    });
        }
        // On losing window focus, asks the system to close its dialogs that may cover this screen.
        if(!hasFocus) {
            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeDialog);
        }

    };

    @Override
    public void onBackPressed(){
        application.sendEvent("user_event", "press_btn", "back");
        // Saved before leaving so the count survives the next launch.
        application.settingsDAO.updateSetting("attempt_counter", String.valueOf(attemptCounter));
        super.onBackPressed();
    };

    @Override
    public void finish() {
        application.sendEvent("app_event", "finish", "enter_password_activity");
        super.finish();
    }

    @Override
    public void onResume() {
        // An expired lock unlocks input and clears a counter of 3 or more. An active lock restarts
        // the ticker with the remaining whole seconds, e.g. 45500 ms left gives 45.
        if (System.currentTimeMillis() >= releaseTime) {
            if (attemptCounter >= 3) {
                attemptCounter = 0;
            }
            removeTicker();
        } else {
            startTicker((int) ((releaseTime - System.currentTimeMillis()) / 1000));
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // release_time was already stored when the lock began, so only the counter needs saving.
        application.settingsDAO.updateSetting("attempt_counter", String.valueOf(attemptCounter));
        // onResume starts the countdown again from releaseTime.
        if (waitTimer != null) {
            waitTimer.cancel();
            waitTimer = null;
        }
        super.onPause();
    }

    /**
     * Shows the lock text and countdown, removes focus from the field and hides the keyboard. Each
     * second the timer lowers the value parsed back from the ticker text rather than using
     * millisUntilFinished.
     */
    private void startTicker(int secondsLeft) {
        passBlockedText.setVisibility(View.VISIBLE);
        ticker.setVisibility(View.VISIBLE);
        ticker.setText(formatTime(secondsLeft));
        password.setActivated(false);
        password.setFocusable(false);
        password.setFocusableInTouchMode(false);
        Utils.hideKeyboard(EnterPasswordActivity.this, password);
        waitTimer = new CountDownTimer(secondsLeft * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
                // For example "01:00" parses to 60, minus 1 gives 59, shown as "00:59".
                int tick = timeStringToInt((String) ticker.getText()) - 1;
                ticker.setText(formatTime(tick));
            }

            public void onFinish() {
                // Same end state as onResume with an expired lock: counter cleared and input
                // restored.
                attemptCounter = 0;
                removeTicker();
            }

        }.start();
    }

    /**
     * setActivated(true) comes before performClick so the row's click listener finds the field
     * active and raises the keyboard.
     */
    private void removeTicker() {
        ticker.setVisibility(View.GONE);
        passBlockedText.setVisibility(View.GONE);
        if (waitTimer != null) {
            waitTimer.cancel();
            waitTimer = null;
        }
        password.setActivated(true);
        pinLinearLayout.performClick();
        password.setFocusableInTouchMode(true);
        password.setFocusable(true);
        Utils.showKeyboard(EnterPasswordActivity.this, password);
    }

    private String formatTime(int secondsLeft) {
        // For example 75 becomes "01:15"; the fixed English locale keeps plain digits so
        // timeStringToInt can parse them back.
        return String.format(new Locale("en"), "%02d:%02d", secondsLeft / 60, secondsLeft % 60);
    }

    /**
     * Inverse of formatTime: "mm:ss" to total seconds, e.g. "02:05" gives 125; expects a
     * colon-separated pair of numbers.
     */
    private Integer timeStringToInt(String time) {
        String[] units = time.split(":"); //will break the string up into an array
        int minutes = Integer.parseInt(units[0]); //first element
        int seconds = Integer.parseInt(units[1]); //second element
        return 60 * minutes + seconds; //add up our values
    }

    /**
     * A press starts a 20-second timer and lifting or cancelling stops it, so only an unbroken
     * 20-second hold opens the dialog. Returning true keeps the whole gesture coming to this
     * listener.
     */
    class CustomTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Clears any earlier timer so one press never leaves two running.
                    removeMasterPassTimer();
                    masterPassTimer = new CountDownTimer(20000, 1000) {

                        public void onTick(long millisUntilFinished) {

                        }

                        public void onFinish() {
                            // The dialog can appear while the finger is still down; the timer
                            // reference is then cleared.
                            showMasterPassEditText();
                            removeMasterPassTimer();
                        }

                    }.start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    removeMasterPassTimer();
                    break;
            }
            return true;
        }
    }

    private void removeMasterPassTimer() {
        if (masterPassTimer != null) {
            masterPassTimer.cancel();
            masterPassTimer = null;
        }
    }

    /**
     * Builds a cancellable dialog with a centred white title and a masked text field for the
     * master password.
     */
    private void showMasterPassEditText() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);

        TextView title = new TextView(this);
        title.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        title.setText(getResources().getString(R.string.master_password));
        title.setTextColor(getResources().getColor(android.R.color.white));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        title.setLayoutParams(params);
        title.setGravity(Gravity.CENTER);
        builder.setCustomTitle(title);
        builder.setCancelable(true);

        // Set up the input
        final EditText input = new EditText(this);
        // Specify the type of input expected; this sets the input as a password, and will mask the text
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                masterPassInput = input.getText().toString();
                // The master secret is this install's own setting: with none stored, nothing resets
                // the PIN.
                String masterPass = (String) application.settingsDAO.getSettingsValue("master_password");
                if(!masterPass.equals("") && masterPassInput.equals(masterPass)) {
                    // A match resets the PIN to "0000" both in settings and in the static
                    // storedPass, so this screen accepts it at once.
                    application.settingsDAO.updateSetting("password", "0000");
                    storedPass = "0000";
                }
                dialog.cancel();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel discards whatever was typed.
                masterPassInput = "";
                dialog.cancel();
            }
        });

        builder.show();
    }
}
