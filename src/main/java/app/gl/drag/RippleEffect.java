/*
 * Draws a translucent white circular cap whose height follows accumulated pull and then fades out.
 * Callers call setSize, feed drag deltas to start or startWithPull, call release when the pull
 * ends, and call draw each frame while it returns true. A pull moves to recoil after 167 ms,
 * recoil fades over 2000 ms, and release fades over 600 ms, ending in the off state.
 */
package app.gl.drag;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public class RippleEffect {

	private static final float SIN_ANGLE = (float) Math.sin(0.6283185307179586);
	private static final float COS_ANGLE = (float) Math.cos(0.6283185307179586);

	private static final int STATE_OFF = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_FADING_MAX = 2;
	private static final int STATE_FADING_ZERO = 3;
	private static final int STATE_RECOIL = 4;

	private static final float MAX_PULL = 0.5f;
	private static final float MAX_ALPHA = 0.5f;

	private static final float PULL_TIME = 167f;
	private static final float RECOIL_TIME = 2000f;
	private static final float RELEASE_TIME_FAST = 600f;

	private int state = STATE_OFF;
	private float duration;
	private long startTime;
	private float startAlpha, endAlpha;
	private float startScale, endScale;
	private float alphaTarget = MAX_ALPHA;
	private float scaleTarget = MAX_PULL;
	private float currentAlpha, currentScale;
	private float radius, pull;
	private float scaleY;
	private final Rect bounds = new Rect();
	private final Paint paint = new Paint();
	private final Interpolator interpolator;

	RippleEffect(Context context) {
		paint.setAntiAlias(true);
		// The alpha byte is zero here; draw sets the alpha each frame from currentAlpha.
		paint.setColor(0x00FFFFFF);
		paint.setStyle(Paint.Style.FILL);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		this.interpolator = new DecelerateInterpolator();
	}

	/**
	 * Turns elapsed time into a 0..1 fraction, decelerates it and blends alpha and scale from
	 * start to end. With the default decelerate curve, t 0.5 gives 0.75 of the change.
	 */
	private void update() {
		final long time = AnimationUtils.currentAnimationTimeMillis();
		final float t = Math.min((time - startTime) / duration, 1.f);
		final float interp = interpolator.getInterpolation(t);
		currentAlpha = startAlpha + (endAlpha - startAlpha) * interp;
		currentScale = startScale + (endScale - startScale) * interp;
		alphaTarget = (alphaTarget + scaleTarget) / 2;

		if (t >= 0.999f) {
			switch (state) {
				case STATE_PULL:
					state = STATE_RECOIL;
					startTime = AnimationUtils.currentAnimationTimeMillis();
					duration = RECOIL_TIME;
					startAlpha = currentAlpha;
					startScale = currentScale;
					endAlpha = 0;
					endScale = 0;
					break;
				// Recoil sets no new timing, so on the next update t is still 1 and the state
				// falls through to off.
				case STATE_RECOIL:
					state = STATE_FADING_ZERO;
					break;
				case STATE_FADING_MAX:
					state = STATE_FADING_ZERO;
					startTime = AnimationUtils.currentAnimationTimeMillis();
					duration = RELEASE_TIME_FAST;
					startAlpha = currentAlpha;
					startScale = currentScale;
					endAlpha = 0;
					endScale = 0;
					break;
				case STATE_FADING_ZERO:
					state = STATE_OFF;
					break;
			}
		}
	}

	public void start(float dx) {
		startWithPull(dx, MAX_ALPHA);
	}

	/**
	 * Ignored while a recoil is still running. Pull accumulates across calls, and alpha rises by
	 * 0.8 times the step, capped at 0.5. End values equal start values, so the cap holds steady
	 * until the pull times out.
	 */
	public void startWithPull(float dx, float alphaTarget) {
		final long time = AnimationUtils.currentAnimationTimeMillis();
		scaleTarget = alphaTarget;

		if (state == STATE_RECOIL && time - startTime < duration) {
			return;
		}

		if (state != STATE_PULL) currentScale = Math.max(0, currentScale);

		state = STATE_PULL;
		startTime = time;
		duration = PULL_TIME;
		pull += dx;
		final float dist = Math.abs(dx);
		currentAlpha = startAlpha = Math.min(MAX_ALPHA, currentAlpha + dist * 0.8f);
		if (pull == 0) {
			currentScale = startScale = 0;
		}
		else {
			final float r = Math.abs(pull) * bounds.height();
			// With r = |pull| times the bounds height, pull 0.25 and height 100 give r 25 and
			// scale (1 - 0.2 - 0.3) / 0.7 ≈ 0.714; small r clamps to 0.
			currentScale = startScale = (float) (Math.max(0, 1.0 - 1.0 / Math.sqrt(r) - 0.3) / 0.7);
		}
		endAlpha = currentAlpha;
		endScale = currentScale;
	}

	/**
	 * Radius R makes a chord of the full width, and h is that arc's height. scaleY shrinks the cap
	 * when the same construction on the height gives a lower arc, and the bounds height is capped
	 * at h.
	 */
	public void setSize(int width, int height) {
		float R = 0.5f * width / SIN_ANGLE;
		float h = R - COS_ANGLE * R;
		float H = 0.5f * height / SIN_ANGLE;
		float h2 = H - COS_ANGLE * H;
		radius = R;
		scaleY = h > 0 ? Math.min(h2 / h, 1) : 1;
		bounds.set(bounds.left, bounds.top, width, (int) Math.min(height, h));
	}

	public boolean isIdle() {
		return state == STATE_OFF;
	}

	public boolean draw(Canvas canvas) {
		update();

		final int count = canvas.save();
		final float cx = bounds.centerX();
		// The centre sits one radius above the bottom of the bounds, so after clipping only the
		// cap of the circle shows. It is scaled vertically from the top edge.
		final float cy = bounds.height() - radius;
		canvas.scale(1, Math.min(currentScale, 1) * scaleY, cx, 0);
		canvas.clipRect(bounds);
		paint.setAlpha((int) (0xFF * currentAlpha));
		canvas.drawCircle(cx, cy, radius, paint);

		canvas.restoreToCount(count);

		boolean oneLastFrame = false;
		// When a fade reaches zero scale, the state turns off but draw returns true once more so
		// the cleared frame is drawn.
		if (state == STATE_FADING_ZERO && currentScale == 0) {
			state = STATE_OFF;
			oneLastFrame = true;
		}

		return state == STATE_OFF ? oneLastFrame : true;
	}

	public void reset() {
		state = STATE_OFF;
	}

	/**
	 * Always clears the accumulated pull, but starts a fast fade only from the pull or recoil
	 * state.
	 */
	public void release() {
		pull = 0;
		if (state != STATE_PULL && state != STATE_RECOIL) return;
		state = STATE_FADING_ZERO;
		startAlpha = currentAlpha;
		startScale = currentScale;
		endAlpha = 0;
		endScale = 0;
		startTime = AnimationUtils.currentAnimationTimeMillis();
		duration = RELEASE_TIME_FAST;
	}
}
