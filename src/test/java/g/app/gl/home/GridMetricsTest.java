package g.app.gl.home;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

public class GridMetricsTest {

    @Test
    public void imageCutByMaxReductionGoesToTheBottomSpace() {
        // Both splits of 1000 add up to 302. When 500 is asked for the middle it is cut to 153,
        // and the bottom takes the rest: 302 - 51 - 153 = 98.
        assertArrayEquals(new int[]{51, 100, 151}, GridMetrics.splitThreeWays(1000, 100));
        assertArrayEquals(new int[]{51, 153, 98}, GridMetrics.splitThreeWays(1000, 500));
        assertArrayEquals(new int[]{295, 180, 60, 100, 195}, GridMetrics.splitFiveWays(1000, 4, 10, 100));
    }

    @Test
    public void cellsAreCappedAndSquare() {
        assertArrayEquals(new int[]{130, 100, 20, 80, 50, 250}, GridMetrics.splitSixWays(1000, 4, 130, 10, 80));
        assertArrayEquals(new int[]{184, 141, 28, 100, 84, 235}, GridMetrics.splitSixWaysPadded(1000, 1000, 5, 4, 10, 100));
        assertArrayEquals(new int[]{200, 153, 31, 100, 100, 250}, GridMetrics.splitGridCells(1000, 1000, 5, 4, 100));
    }
}
