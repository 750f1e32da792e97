/*
 * Edits one contact passed in through the launching intent and hands the edited copy back as the
 * activity result. onCreate reads the "unit" and "new" extras and inflates the layout. It then
 * caches views and builds the avatar picker dialog, fills the fields, prepares the error
 * animations, and only after all that attaches listeners. The text watchers and setNewAvatar set
 * the shared contactChanged flag. The done and back handlers read that flag to choose between
 * validating and returning RESULT_OK, warning about unsaved changes, or returning RESULT_CANCELED.
 */
package lordavia.rndgroup.com.lordavia.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lordavia.rndgroup.com.lordavia.ContactUnit;
import lordavia.rndgroup.com.lordavia.R;
import lordavia.rndgroup.com.lordavia.Utils;
import lordavia.rndgroup.com.lordavia.adapters.AvatarAdapter;
import lordavia.rndgroup.com.lordavia.adapters.SosAvatarAdapter;
import lordavia.rndgroup.com.lordavia.tools.AnalyticsApplication;

import com.appsflyer.AppsFlyerLib;

/**
 * Full-screen editor for a single ContactUnit; the caller gets the result through setResult, with
 * extras "contact" and "new" on success.
 */
public class EditContactActivity extends Activity {

    private RelativeLayout nameContainer;
    private RelativeLayout phoneContainer;
    private RelativeLayout avatarContainer;
    private RelativeLayout nameError;
    private RelativeLayout phoneError;
    private EditContactActivity activity;
    private EditText nameEditText;
    private EditText phoneNumberEditText;
    private ImageView underLine;
    private ImageView underlineForAnim;
    private ImageView phoneunderlineForAnim;
    private ImageView phoneunderLine;
    private ImageView avatar;
    private TextView nameErrorText;
    private TextView phoneErrorText;
    private View view;
    private TextView nameHint;
    private TextView numberHint;
    private RelativeLayout btnDone;
    /**
     * Colour animator for the name error; it runs inside nameSet between the fade-in and the
     * fade-out of the name error block.
     */
    private ValueAnimator anim;
    private AnimatorSet nameSet;

    private ValueAnimator phoneAnim;
    private AnimatorSet phoneSet;

    /**
     * Set by either text watcher and by setNewAvatar; it decides whether done validates and saves
     * and whether back asks before leaving.
     */
    private boolean contactChanged;

    /**
     * Avatar picker built in initDialog; avatarContainer shows it and setNewAvatar dismisses it.
     */
    private AlertDialog dialog;

    /**
     * Captured once in onCreate and compared in onWindowFocusChanged to decide whether the
     * immersive flags are applied.
     */
    private int currentApiVersion;
    private ContactUnit contact;
    /**
     * Overwritten in onCreate from the "new" extra and sent back unchanged with the result, so the
     * caller receives the same marker it passed in.
     */
    private int newContact = -1;
    private ImageButton btnBack;
    private AnalyticsApplication app;


    LayoutInflater inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //locking portrait orientation where the resources require it
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        currentApiVersion = Build.VERSION.SDK_INT;

        super.onCreate(savedInstanceState);

        AppsFlyerLib.getInstance().sendDeepLinkData(this);

        app = (AnalyticsApplication) getApplication();

        activity = this;

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.add_edit_contact_layout, null);

        setContentView(view);

        //receiving extras (selected contact and new contact marker)
        contact = (ContactUnit) getIntent().getExtras().getSerializable("unit");

        initViews();

        // The "new" extra has to be present as an Integer: the unboxing cast needs a non-null
        // value.
        newContact = (Integer) getIntent().getExtras().get("new");

        // Fields are filled before setListeners runs, so these setText calls reach no TextWatcher
        // and do not mark the contact as changed.
        avatar.setImageDrawable(getDrawableByName(contact.getIconString()));
        nameEditText.setText(contact.getLabel());
        phoneNumberEditText.setText(contact.getPhone());

        app.sendEnterScreen("EDIT_CONTACT_ACTIVITY");

        initAnimations();

        // Runs before setListeners for the same reason; an empty label or phone leaves the field
        // with the text already set above.
        setSavedState();

        setListeners();
    }

    //filling the fields with the contact's non-empty values
    private void setSavedState() {
        if (!contact.getLabel().equals("")) {
            nameEditText.setText(contact.getLabel());
        }

        if (!contact.getPhone().equals("")) {
            phoneNumberEditText.setText(contact.getPhone());
        }
    }

    //caching views
    private void initViews() {
        // Every lookup goes through the inflated root view, so these ids must exist in
        // add_edit_contact_layout or the fields stay null.
        btnDone = (RelativeLayout) view.findViewById(R.id.done_layout);
        avatarContainer = (RelativeLayout) view.findViewById(R.id.ava_container);
        avatar = (ImageView) view.findViewById(R.id.avatar);
        nameContainer = (RelativeLayout) view.findViewById(R.id.name_container);
        phoneContainer = (RelativeLayout) view.findViewById(R.id.phone_number_container);
        nameEditText = (EditText) view.findViewById(R.id.name_edit_text);
        nameHint = (TextView) view.findViewById(R.id.name_hint);
        numberHint = (TextView) view.findViewById(R.id.phone_number_hint);


        nameError = (RelativeLayout) view.findViewById(R.id.name_error);
        nameErrorText = (TextView) view.findViewById(R.id.name_error_text);
        underlineForAnim = (ImageView) view.findViewById(R.id.underline_for_anim);
        underLine = (ImageView) view.findViewById(R.id.underline);

        phoneNumberEditText = (EditText) view.findViewById(R.id.phone_number_edit_text);

        numberHint = (TextView) view.findViewById(R.id.phone_number_hint);
        phoneError = (RelativeLayout) view.findViewById(R.id.phone_number_error);
        phoneErrorText = (TextView) view.findViewById(R.id.phone_number_error_text);
        phoneunderlineForAnim = (ImageView) view.findViewById(R.id.phone_number_underline_for_anim);
        phoneunderLine = (ImageView) view.findViewById(R.id.phone_number_underline);

        btnBack = (ImageButton) view.findViewById(R.id.btnBack);

        // Built here rather than on first tap, so the dialog exists before avatarContainer can be
        // clicked and before setNewAvatar can dismiss it.
        initDialog();
    }

    private void setListeners() {

        //name edittext listeners
        nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                // Gaining focus brightens the underline and hint to full opacity and opens the
                // keyboard; losing it dims them to 0.4 and closes the keyboard.
                if (focused) {
                    Utils.showKeyboard(activity, nameEditText);

                    underLine.setAlpha(1.0f);
                    nameHint.setAlpha(1.0f);
                } else {
                    Utils.hideKeyboard(activity, nameEditText);

                    underLine.setAlpha(0.4f);
                    nameHint.setAlpha(0.4f);
                }
            }
        });

        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                nameEditText.setCursorVisible(true);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit after the listener is attached, even one that restores the original
                // text, counts as a change.
                contactChanged = true;
                nameEditText.setCursorVisible(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //phone number edittext listeners
        phoneNumberEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                if (focused) {
                    // Requests focus on the phone field inside its own focus callback before
                    // showing the keyboard.
                    phoneNumberEditText.requestFocus();
                    Utils.showKeyboard(activity, phoneNumberEditText);

                    phoneunderLine.setAlpha(1.0f);
                    numberHint.setAlpha(1.0f);
                } else {
                    Utils.hideKeyboard(activity, phoneNumberEditText);

                    phoneunderLine.setAlpha(0.4f);
                    numberHint.setAlpha(0.4f);
                }
            }
        });

        phoneNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                phoneNumberEditText.setCursorVisible(true);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                contactChanged = true;
                phoneNumberEditText.setCursorVisible(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //edittexts containers listeners for requesting focus
        nameContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nameEditText.requestFocus();
            }
        });

        phoneContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phoneNumberEditText.requestFocus();
            }
        });

        avatarContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skips showing the dialog once the activity is finishing, so no window is added
                // while the activity is closing.
                if (!activity.isFinishing()) {
                    dialog.show();
                }
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routed through onBackPressed, so the toolbar button gets the same
                // unsaved-changes check as the system back key.
                onBackPressed();
            }
        });

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.sendEvent("user_event", "press_btn", "done");

                // With no change, done behaves like a plain cancel; with a change, nothing is
                // returned until validateContact passes. On failure the screen stays open with the
                // error animations running.
                if (contactChanged) {
                    if (validateContact()) {
                        // Stored values are trimmed, so "  Ann " is saved as "Ann"; validation
                        // checked the same trimmed text.
                        contact.setLabel(nameEditText.getText().toString().trim());
                        contact.setPhone(phoneNumberEditText.getText().toString().trim());

                        Intent changedContact = new Intent();

                        changedContact.putExtra("contact", contact);
                        changedContact.putExtra("new", newContact);

                        // Logs the saved name and phone joined by "@", for example "Ann@555 1234".
                        app.sendEvent("app_event", "save_changing", contact.getLabel().toString() + "@" + contact.getPhone().toString());

                        setResult(Activity.RESULT_OK, changedContact);
                        finish();
                    }
                } else {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            }
        });
    }

    //Init animations for not valid name and not valid phone number
    private void initAnimations() {
        nameSet = new AnimatorSet();
        anim = new ValueAnimator();
        anim.setIntValues(activity.getResources().getColor(android.R.color.white),
                activity.getResources().getColor(R.color.simple_red));
        anim.setEvaluator(new ArgbEvaluator());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Each frame gives the animated underline and the error text the same interpolated
                // ARGB colour.
                underlineForAnim.setBackgroundColor((Integer) valueAnimator.getAnimatedValue());
                nameErrorText.setTextColor((Integer) valueAnimator.getAnimatedValue());
            }
        });

        anim.setRepeatCount(1);
        anim.setRepeatMode(ValueAnimator.REVERSE);
        anim.setDuration(300L);

        nameSet.playSequentially(ObjectAnimator.ofFloat(nameError, View.ALPHA, 0, 1).setDuration(10),
                anim,
                ObjectAnimator.ofFloat(nameError, View.ALPHA, 1, 0).setDuration(200));
        nameSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Hides the block once the sequence ends, so it takes no layout space until
                // showNotValidName makes it visible again.
                nameError.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        phoneSet = new AnimatorSet();
        phoneAnim = new ValueAnimator();
        phoneAnim.setIntValues(activity.getResources().getColor(android.R.color.white),
                activity.getResources().getColor(R.color.simple_red));
        phoneAnim.setEvaluator(new ArgbEvaluator());
        phoneAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                phoneunderlineForAnim.setBackgroundColor((Integer) valueAnimator.getAnimatedValue());
                phoneErrorText.setTextColor((Integer) valueAnimator.getAnimatedValue());
            }
        });

        phoneAnim.setRepeatCount(1);
        phoneAnim.setRepeatMode(ValueAnimator.REVERSE);
        phoneAnim.setDuration(300L);

        phoneSet.playSequentially(ObjectAnimator.ofFloat(phoneError, View.ALPHA, 0, 1).setDuration(10),
                phoneAnim,
                ObjectAnimator.ofFloat(phoneError, View.ALPHA, 1, 0).setDuration(200));
        phoneSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Same cleanup for the phone error block after phoneSet finishes.
                phoneError.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

    }

    //Catching back press and show dialog if contact has been changed
    @Override
    public void onBackPressed() {
        app.sendEvent("user_event", "press_btn", "back");

        // Unsaved edits hand control to Utils.showNoSaveDialog instead of finishing; an untouched
        // form finishes with RESULT_CANCELED.
        if (contactChanged) {
            Utils.showNoSaveDialog(EditContactActivity.this);
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    private void showNotValidName() {
        // Visibility must be restored first, because the end listener of nameSet sets the block to
        // GONE after each run.
        nameError.setVisibility(View.VISIBLE);
        nameSet.start();
    }

    private void showNotValidPhone() {
        phoneError.setVisibility(View.VISIBLE);
        phoneSet.start();
    }

    private void initDialog() {
        View avaGrid = View.inflate(this, R.layout.avatar_grid, null);
        // The dialog window background is made transparent so only the inflated grid's own styling
        // shows.
        dialog = new AlertDialog.Builder(activity, R.style.CustomAlertDialog).setView(avaGrid).create();
        dialog.setCanceledOnTouchOutside(true);

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        GridView gridView = (GridView) avaGrid.findViewById(R.id.avatar_grid);
        // Only the category "basic" gets AvatarAdapter; every other category value gets
        // SosAvatarAdapter.
        if (contact.getCategory().equals("basic")) {
            AvatarAdapter adapter = new AvatarAdapter(activity);
            gridView.setAdapter(adapter);

        } else {
            SosAvatarAdapter adapter = new SosAvatarAdapter(activity);
            gridView.setAdapter(adapter);
        }
    }

    /**
     * Both checks always run without short-circuiting, so an empty name and a bad phone flash both
     * errors together. For example, a name of "   " trims to length 0 and fails. A phone of "abc"
     * is non-empty but does not match Patterns.PHONE, so it fails too.
     */
    private boolean validateContact() {
        boolean result = true;
        if (nameEditText.getText().toString().trim().length() == 0) {
            showNotValidName();
            result = false;
        }

        if (phoneNumberEditText.getText().toString().trim().length() == 0 ||
                !Patterns.PHONE.matcher(phoneNumberEditText.getText().toString().trim()).matches()) {
            showNotValidPhone();
            result = false;
        }

        return result;
    }

    /**
     * Public entry point for choosing an avatar: it marks the contact changed, stores the icon
     * name and shows the new image. Closing the picker dialog is part of this call.
     */
    public void setNewAvatar(String icon) {
        contactChanged = true;
        contact.setIconString(icon);
        avatar.setImageDrawable(getDrawableByName(contact.getIconString()));
        dialog.dismiss();
    }

    private Drawable getDrawableByName(String name) {
        // Resolves a drawable resource by its name in the application's package. A name with no
        // matching drawable yields id 0, which getDrawable rejects by throwing
        // Resources.NotFoundException.
        int resourceId = app.getResources().getIdentifier(name, "drawable", app.getPackageName());

        return app.getResources().getDrawable(resourceId);
    }

    //Keeping immersive full screen mode and closing system dialogs on focus loss
    @Override
    @SuppressLint("NewApi")
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Immersive flags are applied only on KitKat and later, which the NewApi suppression above
        // covers.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // Whenever the system clears the fullscreen flag, for instance after
                            // the user reveals the bars, the same flag set is applied again to
                            // return to immersive mode.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView
                                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                            }
                        }
                    });
        }

        // On losing window focus, broadcasts ACTION_CLOSE_SYSTEM_DIALOGS to close system dialogs.
        if (!hasFocus) {
            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeDialog);
        }
    }

    @Override
    public void finish() {

        // Every finish call in this class passes through here, so the event is logged on save, on
        // cancel and on back alike.
        app.sendEvent("app_event","finish","edit_contact_activity");

        super.finish();
    }
}
