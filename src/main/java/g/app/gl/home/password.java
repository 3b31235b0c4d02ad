/*
 * Manages two stored passwords, one for the locker and one for hidden apps, each kept as a single
 * row (type 1 for pattern, 0 for PIN, plus the value) in the PasswordDB tables password and
 * passwordhide. onCreate builds the schema and, when a hidden-apps password exists, shows a
 * pattern or PIN view that must be passed (onUnlock) before setupMainView builds the settings
 * screen, unless the intent extras ask to skip it or to start account recovery. Setting a password
 * runs button handler, then showTypeChooser, then showPasswordInput, then onEntered, then
 * savePasswordByMode; deleting runs showDeleteConfirm, then onResult. The fields hiddenMode,
 * usePattern and newPassword carry the choice between these steps. Recovery questions live in
 * LockDB (forgot, forgotans) and must be set on the first visit, and most setting changes restart
 * Passwordservice.
 */
package g.app.gl.home;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import g.app.gl.lock.LockCallback;
import g.app.gl.lock.PatternLockLayout;
import g.app.gl.lock.PinKeypadView;
import g.app.gl.locker.Passwordservice;

/**
 * Receives results from the unlock view and from the password, confirmation and recovery dialogs
 * through the implemented callback interfaces.
 */
public class password extends Activity implements LockCallback,
        YesNoDialog.Callback,
        LockDialog.PasswordCallback {

    private static final String SECURITY_TITLE = "Security";
    private static final String REMOVE_PASSWORD_TITLE = "Remove Password ?";
    /**
     * Intent extra key: the value "opened" skips the unlock view, and the FROM_SERVICE value shows
     * it together with the recovery dialog.
     */
    private static final String VIEW_TYPE_KEY = "forgotted";
    private static final String FROM_SERVICE = "fromService";
    private static final String VIBRATE_KEY = "VIBRATEPATTERN";
    private static final String USE_SAME_PASSWORD_KEY = "USESAMEPASS";
    private static final String DELETE_PASSWORD_TAG = "delete_password";

    /**
     * Id given to whichever pin or pattern view is added, so stopFingerprint can find it again
     * inside password_view.
     */
    private final int viewId;

    public password() {
        viewId = R.id.PASSWORD_VIEW_ID;
    }

    /**
     * Dialog references are kept so later calls and dismissDialogs can close an earlier instance
     * before another one opens.
     */
    private YesNoDialog confirmDialog;
    private ListDialog typeChooser;
    private InfoAlert infoDialog;
    private LockDialog passwordPad;
    private ForgotPasswordDialog forgotDialog;
    private boolean vibrate;
    /**
     * Chooses the target of the next save or delete: true for the hidden-apps buttons
     * (passwordhide), false for the locker buttons (password).
     */
    private boolean hiddenMode;
    /**
     * True when the password table is empty; it dims and disables the locker delete button.
     */
    private boolean noPassword;
    /**
     * Mirrors the USESAMEPASS preference; when true the locker row is a copy of the hidden-apps
     * row and the locker buttons are disabled.
     */
    private boolean useSamePass;
    /**
     * True when no hidden-apps password is stored; it disables the hidden delete button and the
     * shared-password checkbox.
     */
    private boolean hideDisabled;
    /**
     * True for pattern, false for PIN, stored as type 1 or 0; set by the type chooser or read from
     * a table, and also picks the view class stopFingerprint casts to.
     */
    private boolean usePattern;
    private CheckBox useSameCheck;
    /**
     * Holds the value from onEntered until savePassword or saveHiddenPassword writes it.
     */
    private String newPassword;
    /**
     * Stored hidden-apps password the unlock view checks input against; restoreHiddenPassword also
     * overwrites it.
     */
    private String savedPassword;
    /**
     * Set when the activity was started with the FROM_SERVICE extra; the recovery dialog's cancel
     * then finishes the activity.
     */
    private boolean fromService = false;

    private Spinner questionSpinner;
    private EditText answerField;
    private EditText customQuestionField;
    /**
     * The recovery-question dialog; forgotPattern cancels any earlier one before replacing it.
     */
    private AlertDialog dialog;

    private SharedPreferences prefs;
    /**
     * Both databases are opened in onCreate and closed in onDestroy.
     */
    private SQLiteDatabase passwordDb;
    private SQLiteDatabase lockDb;

    /**
     * Converts density-independent pixels for this screen and truncates; for example 10 dp at
     * density 2.0 gives 20 px, and 10 dp at 1.5 gives 15 px.
     */
    private int dpToPx(int dp) {

        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics()
                                              );
    }

    /**
     * Called from onStop; each reference is null until its dialog has been created at least once.
     */
    private void dismissDialogs() {

        if (dialog != null) dialog.cancel();
        if (confirmDialog != null) confirmDialog.dismiss();
        if (passwordPad != null) passwordPad.dismiss();
        if (typeChooser != null) typeChooser.dismiss();
        // stopFingerprint looks its view up inside password_view, so it is only called while that
        // layout is showing.
        if (findViewById(R.id.password_view) != null) stopFingerprint();
    }

    /**
     * Replaces the single hidden-apps row, re-enables the hidden delete button and, in shared
     * mode, copies the new value into the locker table through restoreHiddenPassword.
     */
    private void saveHiddenPassword() {

        // Deleting first keeps at most one row, which every reader takes with a single moveToNext.
        passwordDb.execSQL("DELETE FROM passwordhide");
        passwordDb.execSQL(usePattern
                      ? "INSERT INTO passwordhide VALUES(1,'" + newPassword + "')"
                      : "INSERT INTO passwordhide VALUES(0,'" + newPassword + "')"
                     );
        hideDisabled = false;
        findViewById(R.id.hided_delete_password).setEnabled(true);
        findViewById(R.id.hided_delete_password).setAlpha(1.0f);
        // Must follow the insert so the copy reads the new value; updateButtons then reflects
        // hideDisabled being false.
        restoreHiddenPassword();
        updateButtons();
        if (passwordPad != null) passwordPad.dismiss();
        showMessage(getString(R.string.password_set_success));
    }

    /**
     * Replaces the single locker row, enables the delete button through noPassword, and restarts
     * the service so the new value is used.
     */
    private void savePassword() {

        passwordDb.execSQL("DELETE FROM password");
        passwordDb.execSQL(usePattern
                      ? "INSERT INTO password VALUES(1,'" + newPassword + "')"
                      : "INSERT INTO password VALUES(0,'" + newPassword + "')"
                     );
        noPassword = false;
        updateButtons();
        restartLockerService();
        if (passwordPad != null) passwordPad.dismiss();
        showMessage(getString(R.string.password_set_success));
    }

    /**
     * hiddenMode was set by whichever new-password button started the flow.
     */
    private void savePasswordByMode() {

        if (hiddenMode) saveHiddenPassword();
        else savePassword();
    }

    /**
     * Creates the recovery dialog; onVerified closes this instance and starts a fresh one with the
     * "opened" extra so the settings show without unlocking, while onCancelled leaves only when
     * the activity came from the service.
     */
    private void forgotPassword() {

        forgotDialog = new ForgotPasswordDialog(
                this,
                new ForgotPasswordDialog.ForgotCallback() {
                    @Override
                    public void onVerified() {

                        forgotDialog.dismiss();
                        // onBackPressed is overridden to finish, so the old instance ends before
                        // the new one starts.
                        onBackPressed();
                        restartActivity();
                    }

                    @Override
                    public void onCancelled() {

                        if (fromService) finish();
                    }
                },
                lockDb,
                prefs
        );
    }

    // Restarts the locker service so it reloads the stored settings
    private void restartLockerService() {

        // Stopping before starting makes the service start again and reload; from Android 8.0 (API
        // 26) a service started from an app in this way must use startForegroundService.
        stopService(new Intent(this, Passwordservice.class));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(new Intent(this, Passwordservice.class));
        else
            startService(new Intent(this, Passwordservice.class));
    }

    /**
     * Casts to the class that matches usePattern, so usePattern must still match the type of view
     * that showPasswordView added.
     */
    private void stopFingerprint() {
        if (usePattern) {
            PatternLockLayout pView = (PatternLockLayout)
                    findViewById(R.id.password_view).findViewById(viewId);
            pView.stopFingerprint();
        } else {
            PinKeypadView pView = (PinKeypadView)
                    findViewById(R.id.password_view).findViewById(viewId);
            pView.stopFingerPrint();
        }
    }

    /**
     * Replaces the content with password_view and fills it with a keypad that checks input against
     * savedPassword using the THEME and vibration preferences; a correct entry arrives through
     * onUnlock.
     */
    private void showPinView() {
        setContentView(R.layout.password_view);
        PinKeypadView keypad = new PinKeypadView(this);
        // The id lets stopFingerprint find this view later.
        keypad.setId(viewId);
        keypad.configure(this,
                savedPassword,
                prefs.getInt("THEME", 0),
                prefs.getBoolean(VIBRATE_KEY, false)
                        );
        keypad.setupLayout(dpToPx(10));
        LinearLayout container = (LinearLayout) findViewById(R.id.password_view);
        container.addView(keypad,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
                      );
        keypad.blockParentClicks();
    }

    /**
     * Same as showPinView with a pattern grid, which also takes the HIDEPATTERN preference.
     */
    private void showPatternView() {
        setContentView(R.layout.password_view);
        PatternLockLayout patternLock = new PatternLockLayout(this);
        patternLock.setId(viewId);
        patternLock.configure(
                this,
                savedPassword,
                prefs.getInt("THEME", 0),
                prefs.getBoolean(VIBRATE_KEY, false),
                prefs.getBoolean("HIDEPATTERN", false)
                    );
        // The id set above lets stopFingerprint find this view after the layout is in place.
        patternLock.setupHiddenImage(dpToPx(10));

        LinearLayout parentLayout = findViewById(R.id.password_view);
        parentLayout.addView(
                patternLock,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
                            );
        patternLock.consumeParentClicks();
    }

    private void showPasswordView() {

        if (usePattern) {
            showPatternView();
        } else showPinView();
    }

    /**
     * Lists Pattern at position 0 and Pin at 1; picking one sets usePattern and opens password
     * entry, and cancelling does nothing, leaving hiddenMode as the button set it.
     */
    private void showTypeChooser() {

        String[] options = {"Pattern", "Pin"};
        if (typeChooser != null) typeChooser.dismiss();
        typeChooser = new ListDialog(
                this,
                new ListDialog.DialogCallback() {
                    @Override
                    public void onCancel(ListDialog dialog) {

                    }

                    @Override
                    public void onItemSelected(ListDialog dialog, int pos,
                                               String caption) {

                        // For example, pos 0 (Pattern) gives true and pos 1 (Pin) gives false.
                        usePattern = (pos == 0);
                        showPasswordInput();
                    }
                }, options, prefs, 0, "password"
        );
        typeChooser.show();
    }

    /**
     * A new LockDialog is made on each call; THEME 0 gives black with the first fixed colour, any
     * other theme white with the second, and the entered value returns through onEntered.
     */
    private void showPasswordInput() {

        passwordPad = new LockDialog();
        passwordPad.show(
                this,
                this,
                usePattern,
                prefs.getInt("THEME", 0) == 0 ? Color.BLACK : Color.WHITE,
                (prefs.getInt("THEME", 0) == 0)
                        ? 0xFFF9F9F9 : 0xFF363636,
                dpToPx(10)
                        );
    }


    // With the shared password enabled, copies the hidden-apps password over the locker password
    private void restoreHiddenPassword() {
        // Clearing savedPassword first means an empty passwordhide leaves the locker table empty
        // after the delete below; any exception skips the rest of the copy.
        try {
            if (useSamePass) {
                savedPassword = "";
                Cursor c = passwordDb.rawQuery("SELECT * FROM passwordhide", null);
                if (c.moveToNext()) {
                    // This also overwrites usePattern, so the locker row takes the hidden row's
                    // type.
                    usePattern = (c.getInt(0) == 1);
                    savedPassword = c.getString(1);
                }
                c.close();
                passwordDb.execSQL("DELETE FROM password");
                if (!savedPassword.equals("")) {
                    passwordDb.execSQL(usePattern
                                  ? "INSERT INTO password VALUES(1,'" + savedPassword + "')"
                                  : "INSERT INTO password VALUES(0,'" + savedPassword + "')"
                                 );
                }
                restartLockerService();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Example: with useSamePass true both locker buttons sit at 0.5 alpha and are disabled
     * whatever noPassword is; with it false, new is enabled and delete is enabled only when a
     * locker password exists.
     */
    private void updateButtons() {

        findViewById(R.id.locker_delete_password).setAlpha(useSamePass ? 0.5f : 1.0f);
        findViewById(R.id.locker_new_password).setAlpha(useSamePass ? 0.5f : 1.0f);
        findViewById(R.id.locker_delete_password).setEnabled(!useSamePass);
        findViewById(R.id.locker_new_password).setEnabled(!useSamePass);
        if (!useSamePass) {
            findViewById(R.id.locker_delete_password).setEnabled(!noPassword);
            findViewById(R.id.locker_delete_password).setAlpha(noPassword ? 0.5f : 1.0f);
        }
        // The checkbox shows checked only when a hidden-apps password exists and shared mode is
        // on.
        useSameCheck.setChecked(!hideDisabled && useSamePass);
        useSameCheck.setEnabled(!hideDisabled);
        useSameCheck.setAlpha(hideDisabled ? 0.5f : 1.0f);
    }

    /**
     * Builds the settings screen: reads the locker table into noPassword, wires three checkboxes
     * that save preferences and restart the service, and on a first visit forces the
     * recovery-question dialog.
     */
    private void setupMainView() {

        setContentView(R.layout.password_main);


        LayoutInflater inflater = getLayoutInflater();
        RelativeLayout dialogHost = findViewById(R.id.password_host);

        Cursor c = passwordDb.rawQuery("SELECT * FROM password", null);
        // With no rows noPassword is true; otherwise moveToNext succeeds and it becomes false.
        if (c.getCount() == 0) noPassword = true;
        else if (c.moveToNext()) noPassword = false;
        c.close();

        findViewById(R.id.hided_delete_password).setEnabled(!hideDisabled);
        findViewById(R.id.hided_delete_password).setAlpha(hideDisabled ? 0.5f : 1.0f);

        ViewGroup dialogView = (ViewGroup) inflater.inflate(
                R.layout.info_alert_dialog, null, false);

        // showMessage depends on this, so messages can only appear once this screen is built.
        infoDialog = new InfoAlert(this, dialogHost, dialogView);

        vibrate = prefs.getBoolean(VIBRATE_KEY, false);
        useSamePass = prefs.getBoolean(USE_SAME_PASSWORD_KEY, false);

        useSameCheck = findViewById(R.id.password_use_same);
        CheckBox hideCheck = findViewById(R.id.pattern_hide);
        CheckBox vibrateCheck = findViewById(R.id.pattern_vibrate);

        hideCheck.setChecked(prefs.getBoolean("HIDEPATTERN", false));
        vibrateCheck.setChecked(vibrate);

        // Must run after useSameCheck is assigned, since updateButtons changes it.
        updateButtons();

        // Saves the new state, refreshes the buttons and, when turned on, copies the hidden-apps
        // password into the locker table.
        useSameCheck.setOnCheckedChangeListener(

                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {

                        useSamePass = isChecked;
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(USE_SAME_PASSWORD_KEY, useSamePass);
                        editor.apply();
                        updateButtons();
                        restoreHiddenPassword();
                    }
                }
                                               );

        // Hide-pattern is stored both in the preference and in the passwordpattern row as 1 or 0,
        // then the service is restarted.
        hideCheck.setOnCheckedChangeListener(

                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("HIDEPATTERN", isChecked);
                        passwordDb.execSQL("UPDATE passwordpattern SET hidep=" + (isChecked ? 1 : 0));
                        editor.apply();
                        restartLockerService();
                    }
                }
                                            );

        // Vibration is stored the same way as hide-pattern, in the preference and in the
        // passwordpattern vibra column.
        vibrateCheck.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {

                        vibrate = isChecked;
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(VIBRATE_KEY, vibrate);
                        editor.apply();
                        passwordDb.execSQL("UPDATE passwordpattern SET vibra=" + (vibrate ? 1 : 0));
                        restartLockerService();
                    }
                }
                                               );
        // Until a recovery answer is saved, the recovery dialog opens on every visit.
        if (!prefs.getBoolean("PASSWORDINITIALIZED", false)) {
            forgotPattern(null);
            // forgotPattern has just assigned dialog, so it is not null here.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnDismissListener(
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog2) {

                            // Closing the dialog without saving ends the activity; the OK button
                            // sets the flag before cancelling, so a saved answer passes this
                            // check.
                            if (
                                    !prefs.getBoolean(
                                            "PASSWORDINITIALIZED", false
                                                     )
                            ) {
                                finish();
                            }
                        }
                    }
                                       );
        }
        prefs.edit().putBoolean("PASSWORDVISITED", true).apply();
    }

    /**
     * Shows the title through a custom view and tints the up arrow to that view's text colour.
     */
    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            View titleView = getLayoutInflater().inflate(R.layout.titleview, null);
            TextView title = (TextView) titleView.findViewById(R.id.title);
            title.setText(getTitle());
            // The bar takes the screen's background colour: the up arrow takes the title's colour.
            TypedArray up = actionBar.getThemedContext().obtainStyledAttributes(new int[]{android.R.attr.homeAsUpIndicator});
            // mutate gives this bar its own drawable state, so the colour filter does not reach
            // other users of the same themed drawable.
            Drawable arrow = up.getDrawable(0).mutate();
            // The TypedArray is recycled once the drawable has been taken from it.
            up.recycle();
            arrow.setColorFilter(title.getCurrentTextColor(), PorterDuff.Mode.SRC_IN);
            actionBar.setHomeAsUpIndicator(arrow);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setBackgroundDrawable(new ColorDrawable(ThemeUtils.getCurrentBackgroundColor()));
            actionBar.setCustomView(titleView);
        }
    }

    /**
     * The "opened" extra makes onCreate go straight to setupMainView.
     */
    private void restartActivity() {

        Intent restartIntent = new Intent(this, password.class);
        Bundle b = new Bundle();
        b.putString(VIEW_TYPE_KEY, "opened");
        restartIntent.putExtras(b);
        startActivity(restartIntent);
    }

    /**
     * Closes the recovery dialog and any earlier confirmation; the answer comes back through
     * onResult with DELETE_PASSWORD_TAG.
     */
    private void showDeleteConfirm() {
        if (dialog != null) dialog.cancel();
        if (confirmDialog != null) confirmDialog.dismiss();
        confirmDialog = new YesNoDialog(
                this,
                this,
                "Delete ?",
                REMOVE_PASSWORD_TITLE,
                DELETE_PASSWORD_TAG,
                prefs
        );
        confirmDialog.show();
    }

    /**
     * The fingerprint is stopped before setupMainView replaces password_view, which
     * stopFingerprint needs to find its view.
     */
    @Override
    public void onUnlock() {

        stopFingerprint();
        setupMainView();
    }

    @Override
    public void onResult(YesNoDialog dialog, boolean yes, String tag) {
        if (yes) {
            if (hiddenMode) {
                hideDisabled = true;

                findViewById(R.id.hided_delete_password).setEnabled(!hideDisabled);
                findViewById(R.id.hided_delete_password).setAlpha(hideDisabled ? 0.5f : 1.0f);
                // In shared mode the locker row was a copy of the hidden one, so shared mode is
                // turned off and that copy is removed as well.
                if (useSamePass) {
                    useSamePass = false;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(USE_SAME_PASSWORD_KEY, useSamePass);
                    editor.apply();
                    passwordDb.execSQL("DELETE FROM password");
                }
                updateButtons();
                passwordDb.execSQL("DELETE FROM passwordhide");
            } else {
                noPassword = true;
                findViewById(R.id.locker_delete_password).setEnabled(!noPassword);
                findViewById(R.id.locker_delete_password).setAlpha(noPassword ? 0.5f : 1.0f);
                passwordDb.execSQL("DELETE FROM password");
            }
            lockDb.execSQL("UPDATE locked SET no=0");
            showMessage(getString(R.string.locker_is_off));
            restartLockerService();
        }
    }

    @Override
    public void onEntered(String password) {
        newPassword = password;
        savePasswordByMode();
    }

    @Override
    public void onForgotPin() {

        forgotPassword();
    }

    public void showMessage(String info) {
        infoDialog.showMessage(info);
    }

    /**
     * Builds the recovery-setup dialog, filled from LockDB, and saves on OK; it takes a View so it
     * can serve as a click handler, and setupMainView passes null.
     */
    public void forgotPattern(View v) {
        AlertDialog.Builder b = new AlertDialog.Builder(
                password.this,
                (prefs.getInt("THEME", 0) == 0 ? AlertDialog.THEME_DEVICE_DEFAULT_LIGHT : AlertDialog.THEME_DEVICE_DEFAULT_DARK)
        );

        final View dialogView = getLayoutInflater().inflate(R.layout.forgot_password, null, false);

        questionSpinner = dialogView.findViewById(R.id.forgot_qn);
        answerField = dialogView.findViewById(R.id.forgot_ans);
        customQuestionField = dialogView.findViewById(R.id.forgot_custom_qn);
        dialogView.findViewById(R.id.forgot_cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        dialog.cancel();
                    }
                }
                                                                       );
        dialogView.findViewById(R.id.forgot_ok).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String answer = answerField.getText().toString().trim();
                        // Answers must trim to 4 to 20 characters: "blue" (4) passes, "red" (3) is
                        // refused; a refused entry returns and leaves the dialog open.
                        if (!answer.equals("") && (answer.length() > 3 && answer.length() < 21)) {
                            // Built-in questions are stored by spinner index alone with an empty
                            // question text.
                            if (questionSpinner.getSelectedItemPosition() != 4) {
                                lockDb.execSQL("DELETE FROM forgot");
                                String query = "INSERT INTO forgot VALUES("
                                        + questionSpinner.getSelectedItemPosition()
                                        + ",'')";
                                lockDb.execSQL(query);
                            } else {
                                String customQn = customQuestionField.getText().toString().trim();
                                // A custom question must trim to 10 to 50 characters, or nothing
                                // is saved and the dialog stays open.
                                if (!customQn.equals("") && (customQn.length() > 9 && customQn.length() < 51)) {
                                    lockDb.execSQL("DELETE FROM forgot");
                                    String query = "INSERT INTO forgot VALUES("
                                            + questionSpinner.getSelectedItemPosition()
                                            + ",?"
                                            + ")";
                                    lockDb.execSQL(query, new Object[]{customQn});
                                } else return;
                            }
                            lockDb.execSQL("DELETE FROM forgotans");
                            lockDb.execSQL("INSERT INTO forgotans VALUES(?)", new Object[]{answerField.getText().toString().trim()});
                            // commit writes the flag at once, before cancel below fires the
                            // dismiss listener that reads it.
                            prefs.edit().putBoolean("PASSWORDINITIALIZED", true).commit();
                            dialog.cancel();
                        } else {
                            return;
                        }
                    }
                });
        // The order must match the indices stored in forgot.id; index 4 is the custom question.
        String[] questions = {
                getString(R.string.what_is_your_fav_clr),
                getString(R.string.your_fav_car),
                getString(R.string.your_fav_food),
                getString(R.string.your_dob),
                getString(R.string.custom_question)
        };
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(
                        this, android.R.layout.simple_spinner_dropdown_item, questions);
        questionSpinner.setAdapter(adapter);
        // Prefills the saved answer when one exists.
        Cursor c = lockDb.rawQuery("SELECT * FROM forgotans", null);
        if (c.moveToNext()) {
            answerField.setText((c.getString(0)));
        }
        c.close();
        questionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The last entry is the custom question, which needs its own input field
                if (position == 4) {
                    dialogView.findViewById(R.id.forgot_qn_host)
                            .setVisibility(View.VISIBLE);
                    Cursor c = lockDb.rawQuery("SELECT * FROM forgot", null);
                    if (c.moveToNext()) {
                        customQuestionField.setText(c.getString(1));
                    }
                    c.close();
                } else {
                    dialogView.findViewById(R.id.forgot_qn_host)
                            .setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Restores the saved index, or 0 if none; selecting 4 lets the listener above show and
        // fill the custom field.
        c = lockDb.rawQuery("SELECT * FROM forgot", null);
        questionSpinner.setSelection(c.moveToNext() ? c.getInt(0) : 0);

        c.close();
        b.setView(dialogView);
        // Only one recovery dialog is kept open at a time.
        if (dialog != null) dialog.cancel();
        dialog = b.create();
        dialog.show();
    }

    /**
     * Each of these four handlers sets hiddenMode before opening a dialog, so the later callbacks
     * act on the right table.
     */
    public void hided_delete_password(View v) {

        hiddenMode = true;
        showDeleteConfirm();
    }

    public void hided_new_password(View v) {

        hiddenMode = true;
        showTypeChooser();
    }

    public void locker_delete_password(View v) {

        hiddenMode = false;
        showDeleteConfirm();
    }

    public void locker_new_password(View v) {

        hiddenMode = false;
        showTypeChooser();
    }

    /**
     * Back always finishes instead of using the default behaviour.
     */
    @Override
    public void onBackPressed() {

        finish();
    }

    /**
     * Reads preferences first because the theme must be set before super.onCreate, then builds the
     * schema and picks the first screen from the hidden-apps row and the extras.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefs = AppPrefs.prefs != null ? AppPrefs.prefs :
                PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        setTheme(ThemeUtils.getThemeResourceFrom(prefs));

        super.onCreate(savedInstanceState);

        setupActionBar();
        setTitle(SECURITY_TITLE);

        passwordDb = openOrCreateDatabase("PasswordDB", MODE_PRIVATE, null);
        passwordDb.execSQL(
                "CREATE TABLE IF NOT EXISTS password(type NUMBER,no VARCHAR);");
        passwordDb.execSQL(
                "CREATE TABLE IF NOT EXISTS passwordpattern(hidep NUMBER,vibra NUMBER);");
        passwordDb.execSQL(
                "CREATE TABLE IF NOT EXISTS passwordhide(type NUMBER,no VARCHAR);");
        lockDb = openOrCreateDatabase("LockDB", MODE_PRIVATE, null);
        lockDb.execSQL("CREATE TABLE IF NOT EXISTS lockedapps(name VARCHAR);");
        lockDb.execSQL("CREATE TABLE IF NOT EXISTS locked(no NUMBER);");
        lockDb.execSQL("CREATE TABLE IF NOT EXISTS forgot(id NUMBER,question VARCHAR);");
        lockDb.execSQL("CREATE TABLE IF NOT EXISTS forgotans(answer VARCHAR);");
        lockDb.execSQL("CREATE TABLE IF NOT EXISTS owner(no NUMBER);");
        // INSERT ... WHERE NOT EXISTS adds one seed row only when the table is empty, so repeat
        // launches do not duplicate it.
        lockDb.execSQL("INSERT INTO locked SELECT 0 WHERE NOT EXISTS (SELECT * FROM locked);");
        passwordDb.execSQL("INSERT INTO passwordpattern SELECT 0,0 WHERE NOT EXISTS (SELECT * FROM passwordpattern);");
        passwordDb.execSQL("CREATE TABLE IF NOT EXISTS theme(adaptive NUMBER,theme NUMBER,bottom NUMBER);");
        // The theme row is rewritten on every launch from THEME and LOCKBOTTOM, where LOCKBOTTOM
        // defaults to 80 dp converted to pixels.
        passwordDb.execSQL("DELETE FROM theme;");
        passwordDb.execSQL("INSERT INTO theme VALUES(1,?,?);", new Object[]{prefs.getInt("THEME", 0), prefs.getInt("LOCKBOTTOM", dpToPx(80))});

        Cursor c = passwordDb.rawQuery("SELECT * FROM passwordhide", null);
        // Without a hidden-apps password the settings open directly, with no unlock step.
        if (c.getCount() == 0) {
            hideDisabled = true;
            setupMainView();
        } else {
            if (c.moveToNext()) {
                hideDisabled = false;
                usePattern = (c.getInt(0) == 1);
                savedPassword = c.getString(1);
            }

            // Without extras the stored password must be entered before the settings are shown
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                fromService = false;
                showPasswordView();
            } else if (extras.getString(VIEW_TYPE_KEY).equals("opened")) {
                fromService = false;
                setupMainView();
            } else if (extras.getString(VIEW_TYPE_KEY).equals(FROM_SERVICE)) {
                // fromService is set before forgotPassword runs, so the recovery dialog's cancel
                // sees true and finishes the activity.
                showPasswordView();
                fromService = true;
                forgotPassword();
            }

        }

        c.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in setupActionBar closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    /**
     * Leaving the screen ends the activity, so the next visit goes through onCreate and the unlock
     * step again.
     */
    @Override
    protected void onStop() {

        super.onStop();
        dismissDialogs();
        finish();
    }

    @Override
    protected void onDestroy() {

        // Closes both databases opened in onCreate.
        passwordDb.close();
        lockDb.close();
        super.onDestroy();
    }
}
