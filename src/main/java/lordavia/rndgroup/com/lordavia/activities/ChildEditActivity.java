/*
 * Screen for editing a child's profile: name, gender and a birth date stored under the child_Age
 * key, all read from and written back to application.settingsDAO. onCreate inflates the layout,
 * binds the views, fills them from stored settings and then attaches the listeners, in that order.
 * The fields ageString and sexString hold the current choice; the gender click handlers, the date
 * picker callback and onBackPressed share them. Leaving through the system back key or btnBack
 * saves only when the trimmed name is non-empty; otherwise a short animation flashes the name
 * error instead.
 */
package lordavia.rndgroup.com.lordavia.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lordavia.rndgroup.com.lordavia.R;
import lordavia.rndgroup.com.lordavia.Utils;
import lordavia.rndgroup.com.lordavia.tools.AnalyticsApplication;

import com.appsflyer.AppsFlyerLib;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/** Активити настройки профиля.
 *
 */
public class ChildEditActivity extends Activity {

    /**
     * View fields bound once by initViews; every later method and listener reads them, so
     * initViews must run first.
     */
    private TextView age;
    private TextView girlText;
    private TextView boyText;
    private TextView nameHint;
    private TextView genderLabel;
    private TextView nameErrorText;

    private ImageView boyCircle;
    private ImageView girlCircle;
    private ImageView underLine;
    private ImageView underlineForAnim;

    private RelativeLayout nameContainer;
    private RelativeLayout boy;
    private RelativeLayout girl;
    private RelativeLayout dateContainer;
    private RelativeLayout nameError;

    private ImageButton btnBack;

    private View view;

    /**
     * ageString is always a "dd.MM.yyyy" date string, because the date container's touch handler
     * parses it back with that exact pattern. sexString holds the boy or girl resource string.
     */
    private String ageString;
    private String sexString;

    /**
     * Reference to this activity, used as the Context inside anonymous listeners where plain this
     * would mean the listener.
     */
    private ChildEditActivity activity;
    private InputMethodManager inputMethodManager;
    private EditText name;

    /**
     * The error animation objects, built once in setListeners and started again by
     * showNotValidName on each failed save.
     */
    private AnimatorSet set;
    private ValueAnimator anim;
    /**
     * SDK level cached in onCreate and compared in onWindowFocusChanged.
     */
    private int currentApiVersion;
    private AnalyticsApplication application;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The orientation lock is requested before super.onCreate and before the layout is set.
        if (getResources().getBoolean(R.bool.portrait_only)) { //Определение portrait_only параметра.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        AppsFlyerLib.getInstance().sendDeepLinkData(this);

        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        application = (AnalyticsApplication) getApplication();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and kept in view, so initViews can look up the children from it.
        view = inflater.inflate(R.layout.your_child_layout, null);

        setContentView(view);

        activity = this;
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // initViews has to come before presetIfHaveSome and setListeners, because both use the
        // bound views.
        initViews();

        view.clearFocus();
        presetIfHaveSome();
        setListeners();

    }

    /** Инициация данных из вью.
     *
     */
    private void initViews() {
        boy = (RelativeLayout) view.findViewById(R.id.boy_btn);
        boyCircle = (ImageView) view.findViewById(R.id.boy_button);
        boyText = (TextView) view.findViewById(R.id.boy_text);

        girl = (RelativeLayout) view.findViewById(R.id.girl_btn);
        girlCircle = (ImageView) view.findViewById(R.id.girl_button);
        girlText = (TextView) view.findViewById(R.id.girl_text);

        nameContainer = (RelativeLayout) view.findViewById(R.id.name_container);
        name = (EditText) view.findViewById(R.id.name_edit_text);
        dateContainer = (RelativeLayout) view.findViewById(R.id.date_container);
        age = (TextView) view.findViewById(R.id.age_text);
        nameHint = (TextView) view.findViewById(R.id.name_hint);
        genderLabel = (TextView) view.findViewById(R.id.gender_label);

        nameError = (RelativeLayout) view.findViewById(R.id.name_error);
        nameErrorText = (TextView) view.findViewById(R.id.name_error_text);

        underlineForAnim = (ImageView) view.findViewById(R.id.underline_for_anim);
        underLine = (ImageView) view.findViewById(R.id.underline);

        btnBack = (ImageButton) view.findViewById(R.id.btnBack);
    }

    /** Просетить данные из бд, если есть.
     *
     */
    private void presetIfHaveSome() {
        // Any stored gender other than the girl string, including an empty one, falls back to boy.
        // For example, a stored "" sets sexString to the boy string, selects the boy circle and
        // dims the girl circle and text to 0.4.
        sexString = (String) application.settingsDAO.getSettingsValue(getResources().getString(R.string.child_Gender));
        if (sexString.equals("")||!sexString.equals(activity.getResources().getString(R.string.girl))) {
            sexString = activity.getResources().getString(R.string.boy);
            boyCircle.setSelected(true);
            girlCircle.setSelected(false);
            boyCircle.setAlpha(1.0f);
            girlCircle.setAlpha(0.4f);
            boyText.setAlpha(1.0f);
            girlText.setAlpha(0.4f);
        } else {
            boyCircle.setSelected(false);
            boyCircle.setAlpha(0.4f);
            girlCircle.setAlpha(1.0f);
            girlCircle.setSelected(true);
            boyText.setAlpha(0.4f);
            girlText.setAlpha(1.0f);
        }
        // The stored name is shown as is; trimming happens only on save.
        name.setText((String) application.settingsDAO.getSettingsValue(getResources().getString(R.string.child_Name)));
        ageString = (String) application.settingsDAO.getSettingsValue(getResources().getString(R.string.child_Age));
        // With no stored date, the default is today minus three years, in the same dd.MM.yyyy
        // format that is parsed later.
        if (ageString.equals("")) {
            ageString = new DateTime().minusYears(3).toString("dd.MM.yyyy");
        }
        age.setText(ageString);
    }

    /** Сеттим обработчики нажатий.
     *
     */
    private void setListeners() {
        // Boy tap hides the keyboard. The check reads the selected state of the tapped container,
        // while selection itself is set on boyCircle. On the branch, sexString becomes the boy
        // string and all gender views return to full alpha.
        boy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputMethodManager.hideSoftInputFromWindow(name.getWindowToken(), 0);
                if (!v.isSelected()) {
                    boyCircle.setSelected(true);
                    girlCircle.setSelected(false);
                    sexString = activity.getResources().getString(R.string.boy);
                    boyText.setAlpha(1.0f);
                    girlText.setAlpha(1f);
                    genderLabel.setAlpha(1.0f);
                    boyCircle.setAlpha(1.0f);
                    girlCircle.setAlpha(1.0f);
                }
                // Asks for focus on the tapped container. If it takes focus, the name field's
                // focus listener runs its lost-focus branch, dimming the underline and hint.
                v.requestFocusFromTouch();

            }
        });
        // Same as the boy handler with the roles swapped; sexString becomes the girl string.
        girl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputMethodManager.hideSoftInputFromWindow(name.getWindowToken(), 0);
                if (!v.isSelected()) {
                    boyCircle.setSelected(false);
                    girlCircle.setSelected(true);
                    sexString = activity.getResources().getString(R.string.girl);
                    boyText.setAlpha(1.0f);
                    girlText.setAlpha(1f);
                    genderLabel.setAlpha(1.0f);
                    boyCircle.setAlpha(1.0f);
                    girlCircle.setAlpha(1.0f);
                }
                v.requestFocusFromTouch();
            }
        });
        // On gaining focus: shows the keyboard, brightens the underline and hint, and dims the
        // gender label and the unselected option to 0.4. On losing focus: hides the keyboard and
        // dims only the underline and hint, leaving the gender alphas as they were.
        name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Utils.showKeyboard(activity, name);
                    underLine.setAlpha(1.0f);
                    nameHint.setAlpha(1.0f);
                    genderLabel.setAlpha(0.4f);
                    if (boyCircle.isSelected()) {
                        girlCircle.setAlpha(0.4f);
                        girlText.setAlpha(0.4f);
                    } else {
                        boyCircle.setAlpha(0.4f);
                        boyText.setAlpha(0.4f);
                    }
                } else {
                    Utils.hideKeyboard(activity, name);
                    underLine.setAlpha(0.4f);
                    nameHint.setAlpha(0.4f);
                }
            }
        });
        // Keeps the cursor visible before and during every edit; afterTextChanged does nothing.
        name.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    name.setCursorVisible(true);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    name.setCursorVisible(true);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

        // Runs for every touch event delivered to the container. Each one moves focus there and
        // opens a date picker seeded by parsing ageString with the pattern it was written in.
        // Returning false leaves the event unconsumed.
        dateContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.setFocusableInTouchMode(true);
                v.requestFocus();
                DateTimeFormatter formatter = DateTimeFormat.forPattern("dd.MM.yyyy");
                Utils.showDatePickerDialog(activity, onDate, formatter.parseDateTime(ageString));
                return false;
            }
        });

        // The colour pulse uses ArgbEvaluator, so intermediate values are blended ARGB colours
        // from white to simple_red rather than plain interpolated ints. Each value is applied to
        // both the animated underline and the error text.
        set = new AnimatorSet();
        anim = new ValueAnimator();
        anim.setIntValues(activity.getResources().getColor(android.R.color.white),
                activity.getResources().getColor(R.color.simple_red));
        anim.setEvaluator(new ArgbEvaluator());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                underlineForAnim.setBackgroundColor((Integer) valueAnimator.getAnimatedValue());
                nameErrorText.setTextColor((Integer) valueAnimator.getAnimatedValue());
            }
        });

        // One repeat in REVERSE mode plays white to red in 300 ms and then red back to white in
        // 300 ms, 600 ms in all.
        anim.setRepeatCount(1);
        anim.setRepeatMode(ValueAnimator.REVERSE);
        anim.setDuration(300);

        // The sequence is: the error block fades in over 10 ms, the 600 ms colour pulse plays,
        // then the block fades out over 200 ms, about 810 ms in total.
        set.playSequentially(ObjectAnimator.ofFloat(nameError, View.ALPHA, 0f, 1f).setDuration(10),
                anim,
                ObjectAnimator.ofFloat(nameError, View.ALPHA, 1f, 0f).setDuration(200));
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Sets the error block back to GONE once the sequence ends, undoing the VISIBLE
                // set in showNotValidName.
                nameError.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        // Routes through onBackPressed, so the on-screen back button gets the same validation and
        // saving as the system back key.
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
        // Reports the screen to analytics on every resume, not only on first creation.
        application.sendEnterScreen("CHILD_EDIT_ACTIVITY");
    }

    /**
     * Если валидация имени прошла успешно - сохраняем данные, иначе показываем ошибку в виде анимации.
     */
    @Override
    public void onBackPressed() {
        // On success, stores the trimmed name, the date string and the gender string, then sends
        // two events. The save_changing label joins the three values with single spaces.
        if (validateName()) {
            application.settingsDAO.updateSetting(getResources().getString(R.string.child_Name), name.getText().toString().trim());
            application.settingsDAO.updateSetting(getResources().getString(R.string.child_Age), ageString);
            application.settingsDAO.updateSetting(getResources().getString(R.string.child_Gender), sexString);
            application.sendEvent("user_event", "press_btn", "back");
            application.sendEvent("app_event", "save_changing", name.getText().toString().trim() + " " + ageString + " " + sexString);

            // Reached only after a successful save; the default back handling closes the activity,
            // which runs the overridden finish.
            super.onBackPressed();
        } else {
            showNotValidName();
        }
    }

    /**
     * Показываем ошибку имени.
     */
    private void showNotValidName() {
        // Made visible before the set starts, because the set animates only alpha; its end
        // listener hides the block again.
        nameError.setVisibility(View.VISIBLE);
        set.start();
    }

    /**
     * Валидация имени.
     *
     * @return true если валидация успешна, иначе false
     */
    private boolean validateName() {
        // Valid only when something remains after trimming, so a name of only spaces, such as "
        // ", trims to "" and fails.
        if (name.getText().toString().trim().length() == 0) {
            return false;
        } else return true;
    }

    @SuppressLint("NewApi")
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // From KitKat on, every window focus change re-applies sticky immersive fullscreen. The
        // listener sets the same flags again whenever the fullscreen bit drops out of the
        // visibility value.
        if (currentApiVersion >= android.os.Build.VERSION_CODES.KITKAT){
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // Re-hide the system bars once they leave fullscreen.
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
        // When the window loses focus, broadcasts ACTION_CLOSE_SYSTEM_DIALOGS.
        if (!hasFocus){
            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeDialog);
        }
    }

    @Override
    public void finish() {
        // Logged on every finish, including the one that follows a successful save.
        application.sendEvent("app_event","finish","edit_child_activity");
        super.finish();

    }

    //////////////////////////////////////////////
    ///// Datepicker section /////////////////////
    //////////////////////////////////////////////

    DatePickerDialog.OnDateSetListener onDate = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {
            // DatePicker months are zero-based, while Joda months run from 1 to 12, hence the +1;
            // a picker month of 0 becomes Joda month 1, January. The result is written back in
            // dd.MM.yyyy, so the touch handler can parse it again.
            DateTime jodaDate = new DateTime(year,monthOfYear+1,dayOfMonth,0,0);
            ageString = jodaDate.toString("dd.MM.yyyy");
            age.setText(ageString);
        }
    };
}
