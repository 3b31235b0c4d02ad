package g.app.gl.al.gesture;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Follows one finger moving over a view. On every move step the listener's onPan is asked,
 * and getTranslation gives the move since the step before.
 */
public class PanGestureDetector {

    /** Receives each move step; the default lets every step through. */
    public static class DefaultListener {
        public boolean onPan(PanGestureDetector detector) {
            return true;
        }
    }

    private final DefaultListener listener;
    private final PointF translation = new PointF();
    private float lastX, lastY;
    private int pointerId = -1;

    public PanGestureDetector(Context context, DefaultListener listener) {
        this.listener = listener;
    }

    /** The move since the last step, in pixels. */
    public PointF getTranslation() {
        return translation;
    }

    /** Feeds a touch event; true while a finger is followed. */
    public boolean handleEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                follow(event, 0);
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // the followed finger lifted: another one is followed from where it is
                if (event.getPointerId(event.getActionIndex()) == pointerId)
                    follow(event, event.getActionIndex() == 0 ? 1 : 0);
                return true;
            case MotionEvent.ACTION_MOVE:
                int index = event.findPointerIndex(pointerId);
                // No followed finger (after UP or CANCEL): false, and onPan is not called.
                if (index < 0)
                    return false;
                // A per-step delta, not the total since DOWN.
                translation.set(event.getX(index) - lastX, event.getY(index) - lastY);
                lastX = event.getX(index);
                lastY = event.getY(index);
                return listener.onPan(this);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pointerId = -1;
                return false;
            default:
                // Other actions, such as a second finger going down, report whether a finger is
                // still followed.
                return pointerId >= 0;
        }
    }

    private void follow(MotionEvent event, int index) {
        pointerId = event.getPointerId(index);
        lastX = event.getX(index);
        lastY = event.getY(index);
    }
}
