package app.gl.drag;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The home pages. Pulling past the first or the last page lights a ripple at that edge.
 */
public class CustomViewPager extends ViewPager {

	private final RippleEffect leftRipple, rightRipple;
	private float lastX;

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		leftRipple = new RippleEffect(context);
		rightRipple = new RippleEffect(context);
		// The pager's own edge glow is turned off, so the two ripples are the only overscroll
		// feedback.
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The pager can take over a gesture before onTouchEvent sees its DOWN, so lastX is also
		// set here. Without it, the first MOVE would measure from an old point.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			lastX = ev.getX();
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = ev.getX();
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = ev.getX() - lastX;
				lastX = ev.getX();
				// On the first page a rightward pull lights the left ripple, and on the last page
				// a leftward pull lights the right one. The strength is the step as a fraction of
				// the width: 30 px on a 1080 px pager gives about 0.028.
				if (dx > 0 && !canScrollHorizontally(-1))
					leftRipple.start(dx / getWidth());
				else if (dx < 0 && !canScrollHorizontally(1))
					rightRipple.start(-dx / getWidth());
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				leftRipple.release();
				rightRipple.release();
				invalidate();
				break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		boolean animating = false;
		int width = getWidth(), height = getHeight();
		if (!leftRipple.isIdle()) {
			int count = canvas.save();
			// Rotated, the ripple runs along the left edge. Its width is the view's height, hence
			// setSize(height, width). getScrollX keeps it on the visible edge as the pages scroll.
			canvas.rotate(270);
			canvas.translate(-height, getScrollX());
			leftRipple.setSize(height, width);
			animating = leftRipple.draw(canvas);
			canvas.restoreToCount(count);
		}
		if (!rightRipple.isIdle()) {
			int count = canvas.save();
			canvas.rotate(90);
			canvas.translate(0, -(getScrollX() + width));
			rightRipple.setSize(height, width);
			animating |= rightRipple.draw(canvas);
			canvas.restoreToCount(count);
		}
		// Redraws continue only while a ripple still reports it is animating.
		if (animating)
			postInvalidateOnAnimation();
	}
}
