/*
 * The page borrows the activity's inflater, btnDone and application fields, so SplashActivity must
 * have set them before this constructor runs. The field's text is the only state. The text watcher
 * and setDoneActive keep the shared done button in step with the text's length. The digit markers
 * show one image for each typed character.
 */
package lordavia.rndgroup.com.lordavia.views;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import lordavia.rndgroup.com.lordavia.R;
import lordavia.rndgroup.com.lordavia.Utils;
import lordavia.rndgroup.com.lordavia.activities.SplashActivity;

/**
 * The wizard's password page. Four digits make the activity's done button active; its click
 * stores the password and goes on to step 4.
 */
public class Password {
    private final SplashActivity context;
    private final View view;
    public EditText password;
    private final TextView prompt;
    /**
     * There is one marker for each allowed character, and the watcher's loop runs over this
     * array's length.
     */
    private final ImageView[] digits = new ImageView[4];

    public Password(SplashActivity activity) {
        context = activity;
        // The root is tagged "pass", which the activity checks on a configuration change.
        view = activity.inflater.inflate(R.layout.password_layout, null);
        prompt = (TextView) view.findViewById(R.id.enter_pass_text);
        password = (EditText) view.findViewById(R.id.password);
        digits[0] = (ImageView) view.findViewById(R.id.digit1_1_selected);
        digits[1] = (ImageView) view.findViewById(R.id.digit1_2_selected);
        digits[2] = (ImageView) view.findViewById(R.id.digit1_3_selected);
        digits[3] = (ImageView) view.findViewById(R.id.digit1_4_selected);

        // Tapping the pin row gives focus back to the hidden field and brings up the keyboard
        // again.
        view.findViewById(R.id.pin_layout_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                password.requestFocus();
                Utils.showKeyboard(context, password);
            }
        });

        // setOnClickListener makes the button clickable, so it is made inactive again right after.
        context.btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.application.sendEvent("user_event", "press_btn", "done");
                // The field's raw text is stored as a String setting, unchanged.
                context.application.settingsDAO.updateSetting("password", password.getText().toString());
                context.toStep4();
            }
        });
        setDoneActive(false);

        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                for (int i = 0; i < digits.length; i++) {
                    // Markers light from the left: with 2 characters, markers 0 and 1 show, and 2
                    // and 3 are hidden but keep their space.
                    digits[i].setVisibility(i < s.length() ? View.VISIBLE : View.INVISIBLE);
                }
                // Only exactly four characters enable done; a fifth character or a deletion
                // disables it again.
                setDoneActive(s.length() == 4);
            }
        });
        // The field gets focus at once, so typing can start without a tap.
        password.requestFocus();
        redrawAttention();
    }

    private void setDoneActive(boolean active) {
        context.btnDone.setClickable(active);
        // The inactive button is dimmed to 35 percent opacity; setClickable(false) is what
        // actually blocks the click.
        context.btnDone.setAlpha(active ? 1f : 0.35f);
    }

    /** Plays the prompt's attention effect again. */
    public void redrawAttention() {
        prompt.startAnimation(AnimationUtils.loadAnimation(context, R.anim.z_bounce));
    }

    public View getView() {
        return view;
    }
}
