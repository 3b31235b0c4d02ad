package g.app.gl.pattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid on which a pattern is drawn by dragging across the dots. The pattern is handed on as
 * the numbers of the touched dots in order, 1 to 9 row by row (for example "1478").
 */
public class MaterialLockView extends View {

    public enum DisplayMode { Correct, Wrong }

    /**
     * row and column run 0 to 2. Each touch makes a new Cell, so cells are matched by row and
     * column, never by identity.
     */
    public static class Cell {
        public final int row, column;

        Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    /** Told of each step of drawing; override only what is needed. */
    public static class OnPatternListener {
        public void onPatternStart() {
        }

        public void onPatternCleared() {
        }

        public void onPatternCellAdded(List<Cell> pattern, String patternString) {
        }

        public void onPatternDetected(List<Cell> pattern, String patternString) {
        }
    }

    private final List<Cell> pattern = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;
    /**
     * Stealth hides the drawn path but not a Wrong result.
     */
    private boolean stealth, tactile = true;
    private int circleColor = Color.GRAY;
    private float touchX, touchY;
    private boolean drawing;

    public MaterialLockView(Context context) {
        super(context);
    }

    public MaterialLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInStealthMode(boolean inStealthMode) {
        stealth = inStealthMode;
        invalidate();
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactile = enabled;
    }

    public void setOnPatternListener(OnPatternListener onPatternListener) {
        listener = onPatternListener;
    }

    public void setCircleColor(int color) {
        circleColor = color;
        invalidate();
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    public void clearPattern() {
        pattern.clear();
        displayMode = DisplayMode.Correct;
        drawing = false;
        invalidate();
        if (listener != null) listener.onPatternCleared();
    }

    private String patternString() {
        StringBuilder sb = new StringBuilder();
        // This gives single digits 1 to 9; row 1, column 2 gives 6. So the string has one
        // character per dot.
        for (Cell cell : pattern) sb.append(cell.row * 3 + cell.column + 1);
        return sb.toString();
    }

    private float centerX(int column) {
        // The centres sit at 1/6, 3/6 and 5/6 of the size; a 600 px width gives 100, 300 and 500.
        return getWidth() * (2 * column + 1) / 6f;
    }

    private float centerY(int row) {
        return getHeight() * (2 * row + 1) / 6f;
    }

    /** The dot under the point, within a third of a cell from its centre, or null. */
    private Cell cellAt(float x, float y) {
        // The cast truncates toward zero, so a point just left of the view maps to column 0. The
        // distance check below turns it away.
        int column = (int) (x * 3 / getWidth()), row = (int) (y * 3 / getHeight());
        if (column < 0 || column > 2 || row < 0 || row > 2) return null;
        // In a 600 px square, a hit must lie within 66.7 px of a centre, a third of the 200 px
        // cell. A drag can pass between dots without taking one.
        if (Math.hypot(x - centerX(column), y - centerY(row)) > Math.min(getWidth(), getHeight()) / 9f) return null;
        // A dot already in the pattern is never added again, so a pattern holds at most 9 dots.
        for (Cell cell : pattern) if (cell.row == row && cell.column == column) return null;
        return new Cell(row, column);
    }

    private void addCellAt(float x, float y) {
        Cell cell = cellAt(x, y);
        if (cell == null) return;
        pattern.add(cell);
        if (tactile) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        // The live list is passed here and keeps changing. onPatternDetected gets a copy instead.
        if (listener != null) listener.onPatternCellAdded(pattern, patternString());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view does not take the touch, so the touch passes on.
        if (!isEnabled()) return false;
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Every new touch starts over, dropping the last pattern and any Wrong display.
                // The listener hears onPatternStart, not onPatternCleared.
                pattern.clear();
                displayMode = DisplayMode.Correct;
                drawing = true;
                if (listener != null) listener.onPatternStart();
                addCellAt(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                // Points batched into one move are checked too. Otherwise a fast swipe could skip
                // a dot lying between samples.
                for (int i = 0; i < event.getHistorySize(); i++)
                    addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
                addCellAt(touchX, touchY);
                break;
            case MotionEvent.ACTION_UP:
                drawing = false;
                // A lift over no dot reports cleared, so onPatternDetected never gets an empty
                // pattern.
                if (pattern.isEmpty()) {
                    if (listener != null) listener.onPatternCleared();
                } else if (listener != null) {
                    // The copy stays intact after the next touch clears the list.
                    listener.onPatternDetected(new ArrayList<>(pattern), patternString());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                break;
        }
        invalidate();
        // Returning true for the down event is what brings the following move and up events of the
        // gesture.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A 600 px square gives 20 px dots, 40 px rings around chosen dots, and 20 px wide lines.
        float radius = Math.min(getWidth(), getHeight()) / 30f;
        int lineColor = displayMode == DisplayMode.Wrong ? Color.RED : circleColor;
        paint.setStyle(Paint.Style.FILL);
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 3; column++) {
                // Dots always use circleColor; Wrong recolours only the path.
                paint.setColor(circleColor);
                canvas.drawCircle(centerX(column), centerY(row), radius, paint);
            }
        // In stealth mode, a Correct pattern shows the dots alone.
        if (stealth && displayMode != DisplayMode.Wrong) return;
        paint.setColor(lineColor);
        paint.setStrokeWidth(radius);
        for (int i = 0; i < pattern.size(); i++) {
            Cell cell = pattern.get(i);
            canvas.drawCircle(centerX(cell.column), centerY(cell.row), radius * 2, paint);
            if (i > 0) {
                Cell last = pattern.get(i - 1);
                canvas.drawLine(centerX(last.column), centerY(last.row), centerX(cell.column), centerY(cell.row), paint);
            }
        }
        // The trailing line to the finger shows only while drawing.
        if (drawing && !pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last.column), centerY(last.row), touchX, touchY, paint);
        }
    }
}
