/*
 * A LinearLayout that hosts a four-digit PIN keypad, inflated from the hopen layout, with optional
 * fingerprint unlock. configure must be called first, because it sets the LockCallback, the
 * expected PIN and the background and text colours that the setup methods apply. One of the setup
 * methods then inflates the keypad, adds it as a child, sets its bottom margin, styles it and
 * wires the keys. Each key press goes through onClick, which edits passwordText and checks the PIN
 * once it reaches four characters. A match or a fingerprint success calls onUnlock, and a mismatch
 * shakes the field and clears it.
 */
package g.app.gl.lock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import g.app.gl.home.R;
import g.app.gl.home.ThemeUtils;
import g.app.gl.fingerprint.FingerPrintView;

public class PinKeypadView extends LinearLayout implements View.OnClickListener, FingerPrintView.Listener {

    /**
     * This mirrors passwordText and is re-read from the field on every click.
     */
    private String typedText;
    /**
     * equals is called on this value, so it must be set through configure before the fourth digit
     * is entered.
     */
    private String expectedPassword;
    private TextView passwordText;
    private TextView messageText;

    private FingerPrintView fingerPrintView;
    private View rootView;
    private LockCallback listener;
    private boolean vibrateOnError = false;
    private int themeId = 0;
    /**
     * These colours come from ThemeUtils.getDialogColors in configure, with index 0 as the
     * background and index 1 as the text.
     */
    private int backgroundColor;
    private int textColor;

    public PinKeypadView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
    }

    private void setViewBottomMargin(View view, int px) {
        // The cast requires that the view sits in a LinearLayout inside the inflated layout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.bottomMargin = px;
        view.setLayoutParams(params);
    }

    /**
     * Every digit key and both action keys share this view as their click handler. When
     * setupFingerPrint is false, the fingerprint view is found but not started.
     */
    private void setupViews(boolean setupFingerPrint) {
        passwordText = (TextView) rootView.findViewById(R.id.textPassword);
        messageText = (TextView) rootView.findViewById(R.id.msgpass);
        rootView.findViewById(R.id.button0).setOnClickListener(this);
        rootView.findViewById(R.id.button1).setOnClickListener(this);
        rootView.findViewById(R.id.button2).setOnClickListener(this);
        rootView.findViewById(R.id.button3).setOnClickListener(this);
        rootView.findViewById(R.id.button4).setOnClickListener(this);
        rootView.findViewById(R.id.button5).setOnClickListener(this);
        rootView.findViewById(R.id.button6).setOnClickListener(this);
        rootView.findViewById(R.id.button7).setOnClickListener(this);
        rootView.findViewById(R.id.button8).setOnClickListener(this);
        rootView.findViewById(R.id.button9).setOnClickListener(this);
        rootView.findViewById(R.id.buttonC).setOnClickListener(this);
        rootView.findViewById(R.id.buttonB).setOnClickListener(this);

        View forgotPin = rootView.findViewById(R.id.forgotpin);
        forgotPin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback comes from configure, and this throws if configure was never
                // called.
                listener.onForgotPin();
            }
        });

        fingerPrintView = (FingerPrintView) rootView.findViewById(R.id.hopen_finger_img);
        if (setupFingerPrint)
            this.fingerPrintView.setup(this, this.textColor);
    }

    private int dpToPx(int dp) {
        // This converts dp to pixels with the display density, so 10 dp at density 3 gives 30 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private void applyTextColor() {
        // The digit buttons take the text colour, and the two image keys are tinted with the same
        // colour.
        passwordText.setTextColor(this.textColor);
        messageText.setTextColor(this.textColor);
        ((Button) rootView.findViewById(R.id.button0)).setTextColor(this.textColor);
        ((Button) rootView.findViewById(R.id.button1)).setTextColor(this.textColor);
        ((Button) rootView.findViewById(R.id.button2)).setTextColor(this.textColor);
        ((Button) rootView.findViewById(R.id.button3)).setTextColor(this.textColor);
        ((Button) rootView.findViewById(R.id.button4)).setTextColor(this.textColor);
        ((Button) rootView.findViewById(R.id.button5)).setTextColor(this.textColor);
        ((Button) rootView.findViewById(R.id.button6)).setTextColor(this.textColor);
        ((Button) rootView.findViewById(R.id.button7)).setTextColor(this.textColor);
        ((Button) rootView.findViewById(R.id.button8)).setTextColor(this.textColor);
        ((Button) rootView.findViewById(R.id.button9)).setTextColor(this.textColor);

        ((ImageButton) rootView.findViewById(R.id.buttonB)).setColorFilter(this.textColor, PorterDuff.Mode.SRC_ATOP);
        ((ImageButton) rootView.findViewById(R.id.buttonC)).setColorFilter(this.textColor, PorterDuff.Mode.SRC_ATOP);
    }

    private void setGradientBackground() {
        // A fixed opaque colour fades to transparent from top to bottom behind the header area.
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFFFF8000, Color.TRANSPARENT});
        rootView.findViewById(R.id.hopen_clr_hlder).setBackground(gd);
    }

    private void checkPassword() {
        if (expectedPassword.equals(typedText)) {
            // On a match, the field and the buffer are cleared before the callback, so a reused
            // view starts empty.
            passwordText.setText("");
            typedText = "";
            listener.onUnlock();
        } else {
            // On a mismatch, the text turns red and shakes, and 200 ms later it is cleared and
            // recolored. If postDelayed reports false or anything throws, the text is cleared at
            // once instead.
            passwordText.setTextColor(Color.RED);
            Animation animShake = AnimationUtils.loadAnimation(getContext(), R.anim.errorpassword);
            passwordText.startAnimation(animShake);
            try {
                if (vibrateOnError)
                    ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
                Handler handler = new Handler();
                if (!handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        passwordText.setText("");
                        passwordText.setTextColor(textColor);
                    }
                }, 200)) {
                    passwordText.setText("");
                    passwordText.setTextColor(textColor);
                }
            } catch (Exception e) {
                passwordText.setText("");
                passwordText.setTextColor(textColor);
            }
            // The buffer is cleared at once, even though the field keeps its text until the
            // delayed task runs.
            typedText = "";
        }
    }

    @Override
    public void onSucceeded() {
        // A fingerprint success unlocks without any PIN being entered.
        listener.onUnlock();
    }

    /**
     * bottomMargin becomes the bottom margin of the pattern area. The background image is hidden in
     * this mode.
     */
    public void setupLayout(int bottomMargin) {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.hopen, null, false);
        addView(rootView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View patternArea = rootView.findViewById(R.id.pattern);
        setViewBottomMargin(patternArea, bottomMargin);
        // The colours set by configure are applied here, so configure must come before this
        // method.
        setBackgroundColor(this.backgroundColor);
        View imageView = rootView.findViewById(R.id.hopenImageView);
        imageView.setVisibility(GONE);
        setupViews(true);
        applyTextColor();
    }

    public void configure(LockCallback callback, String expectedPassword, int themeId, boolean vibrateOnError) {
        // This stores the state that every setup method and every check rely on.
        this.listener = callback;
        this.expectedPassword = expectedPassword;
        this.vibrateOnError = vibrateOnError;
        this.themeId = themeId;

        int[] colors = ThemeUtils.getDialogColors(themeId);
        this.backgroundColor = colors[0];
        this.textColor = colors[1];
    }

    @Override
    public void showMessage(String message) {
        // The message view is made visible the first time a message arrives.
        messageText.setVisibility(VISIBLE);
        messageText.setText(message);
    }

    public void setupWithBackground(boolean extractColors, int bottomMargin, Drawable drawable) {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.hopen, null, false);
        addView(rootView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View patternArea = rootView.findViewById(R.id.pattern);
        setViewBottomMargin(patternArea, bottomMargin);
        // setupViews must run before applyBackgroundImage, which writes to passwordText.
        setupViews(true);
        applyBackgroundImage(extractColors, drawable);
    }

    public void applyBackgroundImage(boolean extractColors, Drawable drawable) {
        passwordText.setText("");
        ((ImageView) rootView.findViewById(R.id.hopenImageView)).setImageDrawable(drawable);
        if (messageText != null)
            messageText.setText("");
        if (extractColors) {
            try {
                // The drawable is drawn into a bitmap at its intrinsic size. A drawable with no
                // intrinsic size makes createBitmap throw, and the outer catch then sets only the
                // background colour.
                Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                drawable.draw(canvas);
                canvas.save();
                int pixel = 0;
                try {
                    // The sample is taken at a quarter of the width and height, so a 1080x1920
                    // image is sampled at 270,480. An alpha below 200 or a failed read falls back
                    // to the default colour.
                    pixel = bitmap.getPixel(bitmap.getWidth() / 4, bitmap.getHeight() / 4);
                    if ((Color.alpha(pixel)) < 200)
                        pixel = 0xFFFF8000;
                } catch (Exception e) {
                    pixel = 0xFFFF8000;
                }
                // Too bright or too dark samples fall back to the default colour
                int sum = Color.red(pixel) + Color.green(pixel) + Color.blue(pixel);
                // For example, a sample of 250,240,230 sums to 720, so the header uses the default
                // colour.
                if (sum > 665 || sum < 100) {
                    pixel = 0xFFFF8000;
                }
                GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{pixel, Color.TRANSPARENT});
                rootView.findViewById(R.id.hopen_clr_hlder).setBackground(gd);

                // Strongly red samples, with red above 200 and green and blue below 90, turn the
                // forgot-PIN label white.
                if (Color.red(pixel) > 200 && Color.green(pixel) < 90 && Color.blue(pixel) < 90) {
                    ((TextView) rootView.findViewById(R.id.forgotpin)).setTextColor(Color.WHITE);
                }
                setBackgroundColor(this.backgroundColor);
            } catch (Exception e) {
                setBackgroundColor(this.backgroundColor);
            }
        } else {
            setBackgroundColor(this.backgroundColor);
        }
        // This runs on both the extraction path and the plain path, so the keys are always
        // recolored.
        applyTextColor();
    }

    @Override
    public void onFailed() {
        // A fingerprint failure shakes only the fingerprint view and leaves the PIN entry
        // untouched.
        Animation animShake = AnimationUtils.loadAnimation(getContext(), R.anim.errorpassword);
        fingerPrintView.startAnimation(animShake);
    }

    @Override
    public void onError() {
    }

    /**
     * This style uses the gradient header, a white forgot-PIN label and the bundled locker image,
     * with the margin supplied by the caller.
     */
    public void setupLockerStyle(int bottomMargin) {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.hopen, null, false);
        addView(rootView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View patternArea = rootView.findViewById(R.id.pattern);
        setViewBottomMargin(patternArea, bottomMargin);
        setBackgroundColor(this.backgroundColor);
        setGradientBackground();
        TextView forgotPin = (TextView) rootView.findViewById(R.id.forgotpin);
        forgotPin.setTextColor(Color.WHITE);
        ImageView imageView = (ImageView) rootView.findViewById(R.id.hopenImageView);
        imageView.setImageResource(R.drawable.augl_locker);
        setupViews(true);
        applyTextColor();
    }

    /**
     * This applies no colours and does not start the fingerprint view, which startFingerPrint can
     * start later.
     */
    public void setupPlain(int bottomMargin) {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.hopen, null, false);
        addView(rootView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View patternArea = rootView.findViewById(R.id.pattern);
        setViewBottomMargin(patternArea, bottomMargin);
        setupViews(false);
    }

    public void blockParentClicks() {
        // The cast assumes the parent is a LinearLayout. A listener that does nothing makes the
        // parent clickable, so taps on it are consumed there.
        if (getParent() == null)
            return;
        LinearLayout parentLayout = (LinearLayout) getParent();
        parentLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    public void startFingerPrint() {
        // fingerPrintView stays null until a setup method has run, so an earlier call does
        // nothing.
        if (fingerPrintView != null) {
            fingerPrintView.setup(this, this.textColor);
        }
    }

    public void stopFingerPrint() {
        if (fingerPrintView != null) {
            fingerPrintView.stopAuthentication();
        }
    }

    public void setupDefaultStyle() {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.hopen, null, false);
        addView(rootView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View patternArea = rootView.findViewById(R.id.pattern);
        // This style uses a fixed 10 dp margin instead of one supplied by the caller.
        setViewBottomMargin(patternArea, dpToPx(10));
        setBackgroundColor(this.backgroundColor);
        setGradientBackground();
        TextView forgotPin = (TextView) rootView.findViewById(R.id.forgotpin);
        forgotPin.setTextColor(Color.WHITE);
        setupViews(true);
        applyTextColor();
    }

    @Override
    public void onClick(View v) {
        // typedText is refreshed from the field first, so "back" trims the text that is currently
        // shown.
        typedText = passwordText.getText().toString();
        // Digit buttons supply their label. Other views supply their tag, which must be "back" or
        // "clear" to act as a command, and any other tag is appended like a digit.
        String value = (v instanceof Button) ? ((Button) v).getText().toString() : v.getTag().toString();

        switch (value) {
            case "back":
                // "back" on an empty field leaves it unchanged.
                if (!passwordText.getText().toString().equals(""))
                    passwordText.setText(typedText.substring(0, typedText.length() - 1));
                break;
            case "clear":
                passwordText.setText("");
                typedText = "";
                break;
            default:
                passwordText.append(value);
                break;
        }
        // The buffer is re-read after the edit. For example, entering 1, 2, 3 and then 4 gives
        // length 4 and triggers the check, while a fifth character is never reached because each
        // check clears the buffer.
        typedText = passwordText.getText().toString();
        // The PIN is checked as soon as four digits are entered
        if (typedText.length() == 4) {
            checkPassword();
        }
    }
}
