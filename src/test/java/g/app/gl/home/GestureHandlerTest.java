package g.app.gl.home;

import android.app.Activity;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Handler under test is built directly on a plain activity; only gesture names reach the
 * callbacks, and they are recorded in order.
 */
@RunWith(RobolectricTestRunner.class)
public class GestureHandlerTest {

    /**
     * Filled by onGesture in call order; each test asserts the whole sequence.
     */
    private final List<String> gestures = new ArrayList<>();
    private GestureHandler handler;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(FakeLauncherActivity.class).setup().get();
        handler = new GestureHandler(activity, new GestureHandler.GestureCallbacks() {
            public void onHold() { }
            public void onGesture(String name) { gestures.add(name); }
            public void onGestureTouch(MotionEvent event) { }
            public void onDoubleTapped() { }
        }, 1500, 300);
    }

    /**
     * Both velocities get the same speed. The down event is at 0 ms and the up event at 10 ms, so
     * only the two end points and the speed matter.
     */
    private boolean fling(float x1, float y1, float x2, float y2, float speed) {
        return handler.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0),
                MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x2, y2, 0), speed, speed);
    }

    /**
     * Two pointers, ids 0 and 1, both at the origin. Only the next fling gets the "2" suffix: the
     * fling after it is plain "swipeleft" again.
     */
    private void twoFingerMove() {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        handler.onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void flingDirectionsAndTwoFingerNames() {
        // Each fling runs mostly along one axis. For example, 600 to 100 in x with 50 of drift in
        // y is a left swipe.
        assertTrue(fling(600, 800, 100, 850, 1000));
        assertTrue(fling(100, 800, 600, 850, 1000));
        assertTrue(fling(500, 1000, 500, 600, 1000));
        assertTrue(fling(500, 600, 500, 1000, 1000));
        twoFingerMove();
        fling(600, 800, 100, 800, 1000);
        fling(600, 800, 100, 800, 1000);
        assertEquals(List.of("swipeleft", "swiperight", "swipeup", "swipedown", "swipeleft2", "swipeleft"), gestures);
    }

    @Test
    public void slowOrShortFlingsAreIgnored() {
        // A speed of 400 is refused, and so is a 3 px move at full speed. Neither call records a
        // name.
        assertFalse(fling(600, 800, 100, 800, 400));
        assertFalse(fling(600, 800, 597, 800, 1000));
        assertTrue(gestures.isEmpty());
    }

    @Test
    public void boundsDecideDownSwipesAndTheAppsSwipe() {
        // A downward fling from y 200 is not handled at all. An upward fling of 200 px from y 1800
        // is consumed but names nothing.
        assertFalse(fling(500, 200, 500, 900, 1000));
        assertTrue(fling(500, 1800, 500, 1600, 1000));
        assertTrue(gestures.isEmpty());
        // The same start with an 800 px rise names the apps swipe.
        fling(500, 1800, 500, 1000, 1000);
        assertEquals(List.of("swipeupforapps"), gestures);
    }
}
