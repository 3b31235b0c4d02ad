/*
 * Turns raw touches into named gestures for a home screen. The host passes each MotionEvent to
 * onTouch, which feeds a GestureDetector whose callbacks land in this class and go out through
 * GestureCallbacks. Flings become names such as swipeleft, swipeup or swipeupforapps, with a 2
 * suffix when two pointers were seen during the moves. Long presses, confirmed single taps and
 * quick double taps get their own callbacks. The multiTouch flag is set in onTouch and cleared
 * after each fling, and the two Y bounds decide which vertical flings count.
 */
package g.app.gl.home;

import android.app.Activity;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

class GestureHandler extends GestureDetector.SimpleOnGestureListener
{



    interface GestureCallbacks
    {
        void onHold();

        void onGesture(String name);

        void onGestureTouch(MotionEvent event);

        void onDoubleTapped();

    }

    private int upperBound, lowerBound;

    private GestureDetector detector;
    private GestureCallbacks callbacks;

    /**
     * Constructs a GestureListener and Handles touch events
     *
     * @param context    Context to use
     * @param callbacks  Class which implements {@link GestureHandler.GestureCallbacks callback}
     *                   methods
     * @param upperBound Y co-ordinate an upward swipe has to cross to open the apps
     * @param lowerBound Y co-ordinate above which downward swipes are ignored
     */
    GestureHandler(Activity context, GestureCallbacks callbacks, int upperBound, int lowerBound)
    {
        super();
        this.upperBound = upperBound;
        this.lowerBound = lowerBound;
        detector = new GestureDetector(context, this);
        this.callbacks = callbacks;
    }


    /**
     * Update the Y co-ordinate an upward swipe has to cross to open the apps
     *
     * @param newBound The new Y co-ordinate
     */
    void setUpperBound(int newBound)
    {
        upperBound = newBound;
    }

    /**
     * Set by a move that carries exactly two pointers. It is cleared after each fling, and also
     * when more than two pointers appear, so only the next fling gets the 2 variant.
     */
    private boolean multiTouch = false;

    /**
     * Call this method in the {@link android.view.View.OnTouchListener#onTouch}
     * method of the Activity.
     *
     * @param event The touch MotionEvent
     */
    void onTouch(MotionEvent event)
    {
        if(event.getAction() == MotionEvent.ACTION_MOVE)
        {
            if(event.getPointerCount() == 2)
                multiTouch = true;
            // Move events with three or more pointers are not passed to the detector.
            if(event.getPointerCount() > 2)
            {
                multiTouch = false;
                return;
            }
        }
        detector.onTouchEvent(event);
    }

    /**
     * shortTap records whether the second tap of a double tap is released within the system tap
     * timeout; tapTimeout clears it once that time runs out.
     */
    private boolean shortTap = true;
    private Handler handler = new Handler();
    private Runnable tapTimeout = new Runnable()
    {
        @Override
        public void run()
        {
            shortTap = false;
        }
    };

    /**
     * The detector calls this for the events of the second tap. A release before the timeout fires
     * onDoubleTapped and then onGesture("noges"). A slower release reports nothing but still
     * consumes the event.
     */
    @Override
    public boolean onDoubleTapEvent(MotionEvent ev)
    {
        if(ev.getAction() == MotionEvent.ACTION_DOWN)
        {
            shortTap = true;
            handler.postDelayed(tapTimeout, ViewConfiguration.getTapTimeout());
        }
        else if(ev.getAction() == MotionEvent.ACTION_UP)
        {
            handler.removeCallbacks(tapTimeout);
            if(shortTap)
            {
                callbacks.onDoubleTapped();
                callbacks.onGesture("noges");
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        return super.onDown(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        velocityX = Math.abs(velocityX);
        velocityY = Math.abs(velocityY);
        boolean result = false;
        float deltaYabs = Math.abs(e2.getY() - e1.getY());
        float deltaXabs = Math.abs(e2.getX() - e1.getX());
        // The larger of the X and Y distances picks the axis. A fling counts only if its speed on
        // that axis is above 500 px/s and it travels more than 5 px.
        if(deltaXabs > deltaYabs)
        {
            if(velocityX > 500 && deltaXabs > 5)
            {
                result = true;
                if(e1.getX() > e2.getX())
                {
                    if(!multiTouch)
                        callbacks.onGesture("swipeleft");
                    else
                        callbacks.onGesture("swipeleft2");
                }
                else
                {
                    if(!multiTouch)
                        callbacks.onGesture("swiperight");
                    else
                        callbacks.onGesture("swiperight2");
                }
            }
        }
        else
        {
            if(velocityY > 500 && deltaYabs > 5)
            {
                result = true;
                if(e1.getY() < e2.getY())
                {
                    // Y grows downward, so this is a downward fling. If it starts above lowerBound
                    // it is rejected with false and no callback.
                    if(e1.getY() < lowerBound)
                    {
                        multiTouch = false;
                        return false;
                    }
                    else
                    {
                        if(!multiTouch)
                            callbacks.onGesture("swipedown");
                        else
                            callbacks.onGesture("swipedown2");
                    }
                }
                else
                {
                    // An upward fling that starts below upperBound reports swipeupforapps only if
                    // it ends above that line; this path has no two-finger variant. Example: with
                    // upperBound 1500, a fling from 1700 to 1200 reports swipeupforapps, while
                    // 1700 to 1600 reports nothing but still returns true.
                    if(e1.getY() > upperBound)
                    {
                        if(e2.getY() < upperBound)
                            callbacks.onGesture("swipeupforapps");
                    }
                    else
                    {
                        if(!multiTouch)
                            callbacks.onGesture("swipeup");
                        else
                            callbacks.onGesture("swipeup2");
                    }
                }
            }
        }
        // Reset so the next fling counts as single-finger unless new two-pointer moves arrive.
        multiTouch = false;
        return result;
    }

    @Override
    public void onLongPress(MotionEvent event)
    {
        super.onLongPress(event);
        callbacks.onHold();
        callbacks.onGesture("noges");
    }

    /**
     * Forwarded only once the detector knows that no second tap follows.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e)
    {
        callbacks.onGestureTouch(e);
        return super.onSingleTapConfirmed(e);
    }
}
