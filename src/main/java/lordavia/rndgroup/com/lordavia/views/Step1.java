/*
 * Builds the first setup page from the step_1 layout, where the child's gender, name and birth
 * date are chosen, then hands them to the activity's toStep2. The constructor fills the fields
 * from stored settings, and then listeners keep sexString and ageString up to date as the user
 * taps or picks a date. The next button reads both strings along with the trimmed name. If the
 * name is blank, the button plays an error animation instead. Views must be looked up before the
 * preset and listener code runs, because both use them directly.
 */
package lordavia.rndgroup.com.lordavia.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.DatePickerDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lordavia.rndgroup.com.lordavia.R;
import lordavia.rndgroup.com.lordavia.Utils;
import lordavia.rndgroup.com.lordavia.activities.SplashActivity;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Step1 {
    /**
     * Root of the inflated step_1 layout, inflated with no parent; getView hands it out so the
     * caller can attach it.
     */
    private final View view;
    private SplashActivity context;
    private RelativeLayout boy;
    private ImageView boyCircle;
    private TextView boyText;
    private RelativeLayout girl;
    private ImageView girlCircle;
    private TextView girlText;
    private EditText name;
    private RelativeLayout dateContainer;
    private TextView age;
    private TextView nameHint;
    private TextView genderLabel;
    private Button next;
    /**
     * Holds the text of the boy or girl string resource, not a flag; it is what gets forwarded to
     * toStep2 and the analytics event.
     */
    private String sexString;
    /**
     * Date in "dd.MM.yyyy" form, such as "05.03.2020"; the date container parses it back with the
     * same pattern to preset the picker.
     */
    private String ageString;
    /**
     * Error sequence built in setListeners and started by showNotValidName: show the error box,
     * pulse its colour, then fade it out.
     */
    private AnimatorSet set;
    private RelativeLayout nameError;
    private ValueAnimator anim;
    private ImageView underlineForAnim;
    private TextView nameErrorText;
    private final InputMethodManager inputMethodManager;
    private ImageView underLine;

    /**
     * The order matters: initViews finds the views, presetIfHaveSome writes into them, and
     * setListeners also builds the error animation that the next button relies on.
     */
    public Step1(final SplashActivity activity) {
        context = activity;
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        view = activity.inflater.inflate(R.layout.step_1, null);
        initViews();
        presetIfHaveSome();
        setListeners();
    }

    private void setListeners() {

        boy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing a gender closes any keyboard left open by the name field.
                inputMethodManager.hideSoftInputFromWindow(name.getWindowToken(), 0);
                if (!v.isSelected()) {
                    boyCircle.setSelected(true);
                    girlCircle.setSelected(false);
                    sexString = context.getResources().getString(R.string.boy);
                    // Resets every gender view to full opacity, undoing the 0.4 dimming that the
                    // name field applies while it has focus.
                    boyText.setAlpha(1);
                    girlText.setAlpha(1);
                    genderLabel.setAlpha(1);
                    boyCircle.setAlpha(1f);
                    girlCircle.setAlpha(1f);
                }
                // Moving focus to the tapped option takes it from the name field, whose focus-lost
                // branch then dims the underline and hint.
                v.requestFocusFromTouch();
            }
        });

        girl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputMethodManager.hideSoftInputFromWindow(name.getWindowToken(), 0);
                if (!v.isSelected()) {
                    boyCircle.setSelected(false);
                    girlCircle.setSelected(true);
                    sexString = context.getResources().getString(R.string.girl);
                    boyText.setAlpha(1);
                    girlText.setAlpha(1);
                    genderLabel.setAlpha(1);
                    boyCircle.setAlpha(1f);
                    girlCircle.setAlpha(1f);
                }
                v.requestFocusFromTouch();
            }
        });

        name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // While the name is being edited, the gender label and whichever option is not
                // selected drop to 0.4 alpha, so the current choice stays prominent.
                if (hasFocus) {
                    Utils.showKeyboard(context, name);
                    underLine.setAlpha(1f);
                    nameHint.setAlpha(1f);
                    genderLabel.setAlpha(0.4f);
                    if (boyCircle.isSelected()) {
                        girlCircle.setAlpha(0.4f);
                        girlText.setAlpha(0.4f);
                    } else {
                        boyCircle.setAlpha(0.4f);
                        boyText.setAlpha(0.4f);
                    }
                } else {
                    Utils.hideKeyboard(context, name);
                    underLine.setAlpha(0.4f);
                    nameHint.setAlpha(0.4f);
                }
            }
        });

        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit, in progress or about to happen, forces the cursor to show in the name
                // field.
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

        dateContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The container takes focus first, so the name field loses it and runs its
                // focus-lost branch before the dialog opens.
                v.setFocusableInTouchMode(true);
                v.requestFocus();
                // The current ageString is parsed back into a DateTime to give the dialog its
                // starting date; the pattern must match the one used in onDate and
                // presetIfHaveSome.
                DateTimeFormatter formatter = DateTimeFormat.forPattern("dd.MM.yyyy");
                Utils.showDatePickerDialog(context, onDate, formatter.parseDateTime(ageString));
                // Returning false leaves the touch unconsumed, so the view's normal touch handling
                // still runs.
                return false;
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateName()) {
                    context.application.sendEvent("user_event", "press_btn", "done");
                    // The event label is the trimmed name, the date and the gender text, joined by
                    // single spaces.
                    context.application.sendEvent("app_event", "child", name.getText().toString().trim() + " " + ageString + " " + sexString);
                    context.toStep2(name.getText().toString().trim(), ageString, sexString);
                } else {
                    showNotValidName();
                }
            }
        });

        set = new AnimatorSet();
        anim = new ValueAnimator();
        // ArgbEvaluator blends each colour channel from white to simple_red. With a repeat count
        // of 1 and REVERSE mode, it goes to red and back to white, taking 2 × 300 = 600 ms in
        // total.
        anim.setIntValues(context.getResources().getColor(android.R.color.white), context.getResources().getColor(R.color.simple_red));
        anim.setEvaluator(new ArgbEvaluator());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                underlineForAnim.setBackgroundColor((Integer) valueAnimator.getAnimatedValue());
                nameErrorText.setTextColor((Integer) valueAnimator.getAnimatedValue());
            }
        });
        anim.setRepeatCount(1);
        anim.setRepeatMode(ValueAnimator.REVERSE);
        anim.setDuration(300);

        // Played in order: a 10 ms fade-in, the 600 ms colour pulse, then a 200 ms fade-out, about
        // 810 ms in all.
        set.playSequentially(
                ObjectAnimator.ofFloat(nameError, View.ALPHA, 0, 1).setDuration(10),
                anim,
                ObjectAnimator.ofFloat(nameError, View.ALPHA, 1, 0).setDuration(200));

        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Hiding the box at the end means the next failure has to make it visible again
                // before starting the set.
                nameError.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    private void showNotValidName() {
        // The box must be visible before the set starts, because its alpha animations have no
        // effect on a view that is GONE.
        nameError.setVisibility(View.VISIBLE);
        set.start();
    }

    /**
     * Passes only when the name has at least one non-whitespace character, so "   " fails because
     * trimming leaves length 0.
     */
    private boolean validateName() {
        boolean flag = false;
        if (name.getText().toString().trim().length() != 0) flag = true;
        return flag;
    }

    DatePickerDialog.OnDateSetListener onDate = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // DatePicker months count from 0 and Joda months count from 1, so picking March gives
            // monthOfYear 2, which becomes 3. The time is set to midnight.
            DateTime jodaDate = new DateTime(year, monthOfYear + 1, dayOfMonth, 0, 0);
            ageString = jodaDate.toString("dd.MM.yyyy");
            age.setText(ageString);
        }
    };

    private void initViews() {
        boy = (RelativeLayout) view.findViewById(R.id.boy_btn);
        boyCircle = (ImageView) view.findViewById(R.id.boy_button);
        boyText = (TextView) view.findViewById(R.id.boy_text);
        girl = (RelativeLayout) view.findViewById(R.id.girl_btn);
        girlCircle = (ImageView) view.findViewById(R.id.girl_button);
        girlText = (TextView) view.findViewById(R.id.girl_text);
        name = (EditText) view.findViewById(R.id.name_edit_text);
        dateContainer = (RelativeLayout) view.findViewById(R.id.date_container);
        age = (TextView) view.findViewById(R.id.age_text);
        nameHint = (TextView) view.findViewById(R.id.name_hint);
        genderLabel = (TextView) view.findViewById(R.id.gender_label);
        next = (Button) view.findViewById(R.id.next);
        nameError = (RelativeLayout) view.findViewById(R.id.name_error);
        nameErrorText = (TextView) view.findViewById(R.id.name_error_text);
        underlineForAnim = (ImageView) view.findViewById(R.id.underline_for_anim);
        underLine = (ImageView) view.findViewById(R.id.underline);
    }

    private void presetIfHaveSome() {
        // Any stored value other than the girl string, an empty one included, falls back to boy
        // with the girl option dimmed to 0.4.
        sexString = (String) context.application.settingsDAO.getSettingsValue(context.getResources().getString(R.string.child_Gender));
        if (sexString.equals("") || !sexString.equals(context.getResources().getString(R.string.girl))) {
            sexString = context.getResources().getString(R.string.boy);
            boyCircle.setSelected(true);
            girlCircle.setSelected(false);
            boyCircle.setAlpha(1f);
            girlCircle.setAlpha(0.4f);
            boyText.setAlpha(1);
            girlText.setAlpha(0.4f);

        } else {
            boyCircle.setSelected(false);
            boyCircle.setAlpha(0.4f);
            girlCircle.setAlpha(1f);
            girlCircle.setSelected(true);
            boyText.setAlpha(0.4f);
            girlText.setAlpha(1);
        }


        name.setText((String) context.application.settingsDAO.getSettingsValue(context.getResources().getString(R.string.child_Name)));
        ageString = (String) context.application.settingsDAO.getSettingsValue(context.getResources().getString(R.string.child_Age));
        // With no stored age, the date defaults to exactly three years before today, formatted the
        // same way, so the date container always has something it can parse.
        if (ageString.equals("")) {
            ageString = new DateTime().minusYears(3).toString("dd.MM.yyyy");
        }
        age.setText(ageString);

    }

    public View getView() {
        return view;
    }
}
