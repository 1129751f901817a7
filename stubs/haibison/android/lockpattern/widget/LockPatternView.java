/* Stand-in for the lock-pattern library's LockPatternView (not on Maven Central): a 3x3 grid of
 * dots; the cells the finger passes over (including a cell jumped over in a straight line) make
 * the pattern, reported to an OnPatternListener. */
package haibison.android.lockpattern.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LockPatternView extends View {

    public static final int MATRIX_WIDTH = 3;

    /**
     * One cell of the grid.
     */
    public static final class Cell {
        private static final Cell[][] CELLS = new Cell[MATRIX_WIDTH][MATRIX_WIDTH];

        static {
            for (int r = 0; r < MATRIX_WIDTH; r++) {
                for (int c = 0; c < MATRIX_WIDTH; c++) {
                    CELLS[r][c] = new Cell(r, c);
                }
            }
        }

        public final int row;
        public final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public static Cell of(int row, int column) {
            return CELLS[row][column];
        }

        /**
         * Index in the grid: row * 3 + column.
         */
        public int getId() {
            return row * MATRIX_WIDTH + column;
        }

        @Override
        public String toString() {
            return "(" + row + "," + column + ")";
        }
    }

    public enum DisplayMode {
        /** The pattern drawn is correct (or still being drawn). */
        Correct,
        /** The pattern drawn is wrong. */
        Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    private static final int COLOR_DOT = Color.argb(0xB0, 0xFF, 0xFF, 0xFF);
    private static final int COLOR_CORRECT = Color.rgb(0x4C, 0xAF, 0x50);
    private static final int COLOR_WRONG = Color.rgb(0xF4, 0x43, 0x36);

    private final List<Cell> mPattern = new ArrayList<>(MATRIX_WIDTH * MATRIX_WIDTH);
    private final boolean[][] mSelected = new boolean[MATRIX_WIDTH][MATRIX_WIDTH];
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private OnPatternListener mListener;
    private DisplayMode mDisplayMode = DisplayMode.Correct;
    private boolean mInStealthMode;
    private boolean mTactileFeedback = true;
    private boolean mInProgress;
    private float mTouchX = -1;
    private float mTouchY = -1;
    private boolean mAnimationOut;
    private float mAnimation = 1f;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDotPaint.setStyle(Paint.Style.FILL);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND);
        mPathPaint.setStrokeJoin(Paint.Join.ROUND);
        setClickable(true);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        mListener = listener;
    }

    public void setDisplayMode(DisplayMode mode) {
        mDisplayMode = mode;
        invalidate();
    }

    /**
     * In stealth mode the path and the chosen dots are not drawn while the user draws.
     */
    public void setInStealthMode(boolean inStealthMode) {
        mInStealthMode = inStealthMode;
        invalidate();
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        mTactileFeedback = enabled;
    }

    /**
     * Clears the pattern and goes back to the Correct mode, without telling the listener.
     */
    public void clearPattern() {
        mPattern.clear();
        for (boolean[] row : mSelected) {
            Arrays.fill(row, false);
        }
        mDisplayMode = DisplayMode.Correct;
        mInProgress = false;
        invalidate();
    }

    /**
     * Progress from 0 to 1 shows the dots one after the other; values above 1 hide them again
     * (1.5 is half hidden).
     */
    public void setAnimationProgress(float progress) {
        mAnimationOut = progress > 1f;
        mAnimation = mAnimationOut ? progress - 1f : progress;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int minSize = Math.round(160 * getResources().getDisplayMetrics().density);
        final int width = resolveSize(minSize, widthMeasureSpec);
        final int height = resolveSize(minSize, heightMeasureSpec);
        // The grid is square.
        final int size = Math.min(width, height);
        setMeasuredDimension(
                MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ? width : size,
                MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? height : size);
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) MATRIX_WIDTH;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) MATRIX_WIDTH;
    }

    private float centerX(int column) {
        return getPaddingLeft() + cellWidth() * (column + 0.5f);
    }

    private float centerY(int row) {
        return getPaddingTop() + cellHeight() * (row + 0.5f);
    }

    /**
     * The cell whose hit circle contains the point, or null.
     */
    private Cell hitCell(float x, float y) {
        final float radius = Math.min(cellWidth(), cellHeight()) * 0.35f;
        for (int r = 0; r < MATRIX_WIDTH; r++) {
            for (int c = 0; c < MATRIX_WIDTH; c++) {
                final float dx = x - centerX(c);
                final float dy = y - centerY(r);
                if (dx * dx + dy * dy <= radius * radius) {
                    return Cell.of(r, c);
                }
            }
        }
        return null;
    }

    /**
     * Takes the cell under the point, if any; the first one taken starts the pattern.
     */
    private void touchCell(float x, float y) {
        final Cell cell = hitCell(x, y);
        if (cell == null) {
            return;
        }
        if (!mInProgress) {
            mInProgress = true;
            if (mListener != null) {
                mListener.onPatternStart();
            }
        }
        addCell(cell);
    }

    private void addCell(Cell cell) {
        if (mSelected[cell.row][cell.column]) {
            return;
        }
        if (!mPattern.isEmpty()) {
            // A straight jump over a cell (e.g. from a corner to the opposite corner of a side)
            // takes the jumped cell too.
            final Cell last = mPattern.get(mPattern.size() - 1);
            final int dr = cell.row - last.row;
            final int dc = cell.column - last.column;
            if (Math.abs(dr) != 1 && Math.abs(dc) != 1 && (dr % 2 == 0) && (dc % 2 == 0)) {
                final Cell middle = Cell.of(last.row + dr / 2, last.column + dc / 2);
                if (!mSelected[middle.row][middle.column]) {
                    select(middle);
                }
            }
        }
        select(cell);
    }

    private void select(Cell cell) {
        mSelected[cell.row][cell.column] = true;
        mPattern.add(cell);
        if (mTactileFeedback) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING
                            | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
        if (mListener != null) {
            mListener.onPatternCellAdded(Collections.unmodifiableList(new ArrayList<>(mPattern)));
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        final float x = event.getX();
        final float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                clearPattern();
                if (mListener != null) {
                    mListener.onPatternCleared();
                }
                touchCell(x, y);
                mTouchX = x;
                mTouchY = y;
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                final int historySize = event.getHistorySize();
                for (int i = 0; i <= historySize; i++) {
                    final float hx = i < historySize ? event.getHistoricalX(i) : x;
                    final float hy = i < historySize ? event.getHistoricalY(i) : y;
                    touchCell(hx, hy);
                }
                mTouchX = x;
                mTouchY = y;
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP: {
                mInProgress = false;
                mTouchX = -1;
                mTouchY = -1;
                if (!mPattern.isEmpty() && mListener != null) {
                    mListener.onPatternDetected(new ArrayList<>(mPattern));
                }
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_CANCEL: {
                clearPattern();
                if (mListener != null) {
                    mListener.onPatternCleared();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Show progress of the dot with the given index: the dots appear one after the other, and
     * leave in reverse order.
     */
    private float dotProgress(int index) {
        final int len = MATRIX_WIDTH * MATRIX_WIDTH;
        final float idx = mAnimationOut ? (len - index - 1f) : index;
        final float sector = 1f / len;
        final float animSector = sector * (1 + idx);
        final float delayed = animSector / 2;
        final float value = Math.max(mAnimation - delayed, 0f) / (1f - delayed);
        final float progress = Math.min(value, animSector) / animSector;
        return mAnimationOut ? 1f - progress : progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float cell = Math.min(cellWidth(), cellHeight());
        if (cell <= 0) {
            return;
        }
        final boolean showPath = !mInStealthMode || mDisplayMode == DisplayMode.Wrong;
        final int color = mDisplayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;

        if (showPath && !mPattern.isEmpty()) {
            mPathPaint.setColor(color);
            mPathPaint.setStrokeWidth(cell * 0.06f);
            mPathPaint.setAlpha(Math.round(0xA0 * dotProgress(0)));
            Cell prev = null;
            for (Cell c : mPattern) {
                if (prev != null) {
                    canvas.drawLine(centerX(prev.column), centerY(prev.row),
                            centerX(c.column), centerY(c.row), mPathPaint);
                }
                prev = c;
            }
            if (mInProgress && prev != null && mTouchX >= 0) {
                canvas.drawLine(centerX(prev.column), centerY(prev.row), mTouchX, mTouchY, mPathPaint);
            }
        }

        for (int r = 0; r < MATRIX_WIDTH; r++) {
            for (int c = 0; c < MATRIX_WIDTH; c++) {
                final float p = dotProgress(r * MATRIX_WIDTH + c);
                if (p <= 0f) {
                    continue;
                }
                final boolean selected = showPath && mSelected[r][c];
                mDotPaint.setColor(selected ? color : COLOR_DOT);
                mDotPaint.setAlpha(Math.round(Color.alpha(mDotPaint.getColor()) * p));
                final float radius = cell * (selected ? 0.12f : 0.06f) * p;
                canvas.drawCircle(centerX(c), centerY(r), radius, mDotPaint);
            }
        }
    }
}
