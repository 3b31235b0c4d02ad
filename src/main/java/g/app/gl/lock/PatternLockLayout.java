/*
 * Builds a pattern lock screen from an inflated layout, checks each finished pattern against the
 * expected one and reports success or a forgot-PIN click to a LockCallback. configure must run
 * before any setup method, because the setups read the colors it stores and initViews reads its
 * haptic and stealth flags. Each setup variant inflates the same layout, sets the pattern view's
 * bottom margin, then wires listeners through initViews. The variants differ in the image shown,
 * the top gradient and whether fingerprint is started. Fingerprint results arrive through the
 * FingerPrintView.Listener methods: success unlocks and failure shakes the fingerprint icon.
 */
package g.app.gl.lock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import g.app.gl.home.R;
import g.app.gl.home.ThemeUtils;
import g.app.gl.fingerprint.FingerPrintView;
import g.app.gl.pattern.MaterialLockView;

import java.util.List;

public class PatternLockLayout extends LinearLayout implements FingerPrintView.Listener {
    private LockCallback callback;
    private boolean hapticEnabled = false;
    /**
     * enteredPattern holds the last detected pattern string until checkPattern compares it and
     * resets it to empty; expectedPattern is set by configure.
     */
    private String enteredPattern, expectedPattern;
    /**
     * backgroundColor fills the whole layout; accentColor tints the message, the pattern circles
     * and the fingerprint view. Both stay 0 until configure runs.
     */
    private int backgroundColor, accentColor;
    private View patternContainer;
    private MaterialLockView patternView;
    private TextView messageView;
    private boolean stealthMode = false;
    private FingerPrintView fingerPrintView;
    private int mode = 0;

    public PatternLockLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
    }

    /**
     * Casts to LinearLayout params, so the view's existing layout params must be of that type or
     * the cast throws.
     */
    private void setViewBottomMargin(View view, int margin){
        LayoutParams params = (LayoutParams) view.getLayoutParams();
        params.bottomMargin = margin;
        view.setLayoutParams(params);
    }

    /**
     * Must run after patternContainer and patternView are assigned. With setupFingerprint false
     * the fingerprint view is still looked up but not started, so startFingerprint can start it
     * later.
     */
    private void initViews(boolean setupFingerprint){
        messageView = (TextView) patternContainer.findViewById(R.id.msgpass);

        patternView.setInStealthMode(stealthMode);
        patternView.setTactileFeedbackEnabled(hapticEnabled);
        patternView.setOnPatternListener(patternListener);

        patternContainer.findViewById(R.id.forgotpin).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onForgotPin();
            }
        });

        fingerPrintView = (FingerPrintView) patternContainer.findViewById(R.id.hopen_finger_img);
        if(setupFingerprint)
            fingerPrintView.setup(this, accentColor);
    }

    /**
     * Converts dp to pixels using the display density; at a density of 2.0, dpToPx(10) gives 20.
     */
    private int dpToPx(int dps) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dps, getResources().getDisplayMetrics());
    }

    private void applyColors(){
        messageView.setTextColor(accentColor);
        patternView.setCircleColor(accentColor);
    }

    /**
     * Fixed two-stop gradient from a constant color at the top to transparent at the bottom,
     * unlike applyImageBackground, which samples its top color from the image.
     */
    private void applyBackgroundGradient(){
        int[] colors = new int[2];

        colors[0] = 0xffff8000;
        colors[1] = Color.TRANSPARENT;

        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        patternContainer.findViewById(R.id.hopen_clr_hlder).setBackground(drawable);
    }

    /**
     * A match unlocks at once. A mismatch shows the Wrong state, vibrates for 200 ms if haptics
     * are on, and clears the pattern after 200 ms. If posting fails or any step throws, the
     * pattern is cleared immediately so the grid does not stay in the Wrong state.
     */
    private void checkPattern() {
        if (enteredPattern.equals(expectedPattern)) {
            // Pattern matched
            enteredPattern = ""; // clear entered pattern
            callback.onUnlock();
        } else {
            patternView.setDisplayMode(MaterialLockView.DisplayMode.Wrong);
            try {
                if (hapticEnabled) {
                    Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(200);
                }

                // new Handler() binds to the calling thread's looper. postDelayed returns false
                // when the message could not be queued, and then the pattern is cleared directly.
                if(!new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        patternView.clearPattern();
                    }
                }, 200))
                    patternView.clearPattern();
            } catch (Exception e) {
                patternView.clearPattern();
            }
        }

        // Reset on both paths so a stale attempt is not compared again.
        enteredPattern = "";
    }

    @Override
    public void onSucceeded() {
        callback.onUnlock();
    }

    /**
     * Plain setup without fingerprint; the background color, image and accent colors are left as
     * the layout defines them.
     */
    public void setupPattern(int bottomMargin){
        patternContainer = LayoutInflater.from(getContext()).inflate(R.layout.hopen_pattern, null, false);
        addView(patternContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        patternView = (MaterialLockView) patternContainer.findViewById(R.id.pattern);
        setViewBottomMargin(patternView, bottomMargin);

        initViews(false);
    }

    /**
     * Only stores settings. Setup methods and initViews read these fields, so later changes do not
     * update views that are already built.
     */
    public void configure(LockCallback callback, String pattern, int mode, boolean haptic, boolean stealth){
        this.callback = callback;
        expectedPattern = pattern;
        hapticEnabled = haptic;
        this.mode = mode;

        // Index 0 is used as the background color and index 1 as the accent color.
        int[] colors = ThemeUtils.getDialogColors(mode);
        backgroundColor = colors[0];
        accentColor = colors[1];

        stealthMode = stealth;
    }

    /**
     * Only onPatternDetected acts; the other overrides just call the base behavior.
     */
    MaterialLockView.OnPatternListener patternListener = new MaterialLockView.OnPatternListener() {
        @Override
        public void onPatternStart() {
            super.onPatternStart();
        }

        @Override
        public void onPatternCleared() {
            super.onPatternCleared();
        }

        @Override
        public void onPatternCellAdded(List<MaterialLockView.Cell> list, String pattern) {
            super.onPatternCellAdded(list, pattern);
        }

        @Override
        public void onPatternDetected(List<MaterialLockView.Cell> list, String pattern) {
            // The check runs before the base call, so a match unlocks before the listener's
            // default handling.
            enteredPattern = pattern;
            checkPattern();

            super.onPatternDetected(list, pattern);
        }
    };

    /**
     * Called by FingerPrintView to show status text; it makes the message view visible before
     * setting the text.
     */
    @Override
    public void showMessage(String msg) {
        messageView.setVisibility(VISIBLE);
        messageView.setText(msg);
    }

    /**
     * Full setup with an image: fingerprint is started here, then applyImageBackground sets the
     * image, the background and the colors.
     */
    public void setupWithImage(boolean transparent, int bottomMargin, Drawable drawable){
        patternContainer = LayoutInflater.from(getContext()).inflate(R.layout.hopen_pattern, null, false);
        addView(patternContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        patternView = (MaterialLockView) patternContainer.findViewById(R.id.pattern);
        setViewBottomMargin(patternView, bottomMargin);

        initViews(true);

        applyImageBackground(transparent, drawable);
    }

    /**
     * Can be called again later to swap the image; it first clears any half-drawn pattern and the
     * message.
     */
    public void applyImageBackground(boolean transparent, Drawable drawable){
        patternView.clearPattern();

        ((ImageView)patternContainer.findViewById(R.id.hopenImageView)).setImageDrawable(drawable);
        if(messageView != null)
            messageView.setText("");

        // With transparent set, the top gradient color is sampled from the image; any exception
        // during rendering falls back to the plain background color.
        if(transparent){
            try {
                // Throws if the drawable has no intrinsic size (-1); the outer catch turns that
                // into a plain background.
                Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                drawable.draw(canvas);
                canvas.save();

                int pixel;
                try {
                    // Samples one point a quarter of the way in from the top-left corner; for a
                    // 400 by 800 image that is pixel (100, 200).
                    pixel = bitmap.getPixel(bitmap.getWidth()/4, bitmap.getHeight()/4);

                    // A sample with alpha below 200 is replaced by the fallback color.
                    if(Color.alpha(pixel) < 200)
                        pixel = 0xffff8000;
                } catch (Exception e) { pixel = 0xffff8000;}

                // The RGB sum ranges from 0 to 765. Above 665 (near white, e.g. 250,250,250 sums
                // to 750) or below 100 (near black), the fallback color is used.
                int sum = Color.red(pixel) + Color.green(pixel) + Color.blue(pixel);
                if(sum > 3*200 + 65 || sum < 100)
                    pixel = 0xffff8000;

                int[] colors = new int[2];

                colors[0] = pixel;
                colors[1] = Color.TRANSPARENT;

                GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                patternContainer.findViewById(R.id.hopen_clr_hlder).setBackground(gradient);

                // A strongly red sample, e.g. 230,40,40, switches the forgot-PIN text to white.
                if(Color.red(pixel) > 200 && Color.green(pixel) < 90 && Color.blue(pixel) < 90)
                    ((TextView)patternContainer.findViewById(R.id.forgotpin)).setTextColor(Color.WHITE);

                // The whole layout still gets the theme background; the gradient covers only the
                // hopen_clr_hlder view.
                setBackgroundColor(backgroundColor);
            } catch (Exception e) { setBackgroundColor(backgroundColor); }
        } else
            setBackgroundColor(backgroundColor);

        // Colors are applied last so they hold whichever branch ran.
        applyColors();
    }

    @Override
    public void onFailed() {
        // Plays the errorpassword animation on the fingerprint icon for each failed read.
        fingerPrintView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.errorpassword));
    }

    @Override
    public void onError() {

    }

    /**
     * Hides the image and starts fingerprint; the background and colors come straight from
     * configure.
     */
    public void setupHiddenImage(int bottomMargin) {
        patternContainer = LayoutInflater.from(getContext()).inflate(R.layout.hopen_pattern, null, false);
        addView(patternContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        patternView = (MaterialLockView) patternContainer.findViewById(R.id.pattern);
        setViewBottomMargin(patternView, bottomMargin);
        setBackgroundColor(backgroundColor);

        patternContainer.findViewById(R.id.hopenImageView).setVisibility(GONE);

        initViews(true);
        applyColors();
    }

    /**
     * Shows the built-in locker image over the fixed gradient, with white forgot-PIN text.
     */
    public void setupWithLockerImage(int bottomMargin) {
        patternContainer = LayoutInflater.from(getContext()).inflate(R.layout.hopen_pattern, null, false);
        addView(patternContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        patternView = (MaterialLockView) patternContainer.findViewById(R.id.pattern);
        setViewBottomMargin(patternView, bottomMargin);
        setBackgroundColor(backgroundColor);
        applyBackgroundGradient();

        ((TextView)patternContainer.findViewById(R.id.forgotpin)).setTextColor(Color.WHITE);
        ((ImageView)patternContainer.findViewById(R.id.hopenImageView)).setImageResource(R.drawable.augl_locker);

        initViews(true);
        applyColors();
    }

    /**
     * Gives the parent an empty click listener so taps on it are consumed there; the parent is
     * assumed to be a LinearLayout.
     */
    public void consumeParentClicks(){
        if(getParent() == null)
            return;

        ((LinearLayout)getParent()).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Restarts fingerprint with the current accent color, e.g. after stopFingerprint; does nothing
     * before a setup method has looked up the view.
     */
    public void startFingerprint(){
        if(fingerPrintView != null)
            fingerPrintView.setup(this, accentColor);
    }

    public void stopFingerprint(){
        if(fingerPrintView != null)
            fingerPrintView.stopAuthentication();
    }

    /**
     * Same as setupWithLockerImage but with a fixed 10 dp bottom margin and no image.
     */
    public void setupCompact() {
        patternContainer = LayoutInflater.from(getContext()).inflate(R.layout.hopen_pattern, null, false);
        addView(patternContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        patternView = (MaterialLockView) patternContainer.findViewById(R.id.pattern);
        setViewBottomMargin(patternView, dpToPx(10));
        setBackgroundColor(backgroundColor);
        applyBackgroundGradient();

        ((TextView)patternContainer.findViewById(R.id.forgotpin)).setTextColor(Color.WHITE);
        patternContainer.findViewById(R.id.hopenImageView).setVisibility(GONE);

        initViews(true);
        applyColors();
    }
}
