// Stand-in for WheelView (io.blackbox_vision.wheelview): a View that draws the selected string with
// its neighbours and moves the selection item by item on vertical drag or fling; not the library.
package io.blackbox_vision.wheelview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

import io.blackbox_vision.wheelview.LoopScrollListener;

public class WheelView extends View {
    private static final int ROWS = 5; // rows shown when the height wraps its content

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Scroller scroller;
    private final GestureDetector detector;
    private List<String> items = new ArrayList<>();
    private boolean canLoop = true;
    private LoopScrollListener listener;
    private float position; // scroll position in items; the selected item is the nearest whole one
    private int selected;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        setTextSize(20);
        scroller = new Scroller(context);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                moveTo(position + dy / itemHeight());
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                int h = itemHeight();
                int min = canLoop ? Integer.MIN_VALUE / 2 : 0;
                int max = canLoop ? Integer.MAX_VALUE / 2 : (items.size() - 1) * h;
                scroller.fling(0, Math.round(position * h), 0, (int) -vy, 0, 0, min, max);
                invalidate();
                return true;
            }
        });
    }

    public void setItems(List<String> items) {
        this.items = items;
        requestLayout();
        invalidate();
    }

    /** Selects an item without calling the listener. */
    public void setInitPosition(int initPosition) {
        scroller.forceFinished(true);
        position = selected = initPosition;
        invalidate();
    }

    public void setCanLoop(boolean canLoop) {
        this.canLoop = canLoop;
        invalidate();
    }

    /** Size in sp. */
    public void setTextSize(float size) {
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
        requestLayout();
        invalidate();
    }

    public void setLoopListener(LoopScrollListener listener) {
        this.listener = listener;
    }

    private int itemHeight() {
        return Math.round(paint.getTextSize() * 1.8f);
    }

    private int indexAt(int row) {
        int n = items.size();
        return canLoop ? Math.floorMod(row, n) : (row >= 0 && row < n ? row : -1);
    }

    private void moveTo(float newPosition) {
        if (items.isEmpty()) return;
        position = canLoop ? newPosition : Math.max(0, Math.min(items.size() - 1, newPosition));
        int index = indexAt(Math.round(position));
        if (index != selected) {
            selected = index;
            if (listener != null) listener.onItemSelect(index);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = detector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
            snap();
        }
        return handled || super.onTouchEvent(event);
    }

    /** Scrolls to the nearest whole item. */
    private void snap() {
        int h = itemHeight();
        int from = Math.round(position * h);
        int to = Math.round(position) * h;
        if (from != to) {
            scroller.startScroll(0, from, 0, to - from);
            invalidate();
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            moveTo((float) scroller.getCurrY() / itemHeight());
            if (scroller.isFinished()) snap();
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float width = 0;
        for (String item : items) width = Math.max(width, paint.measureText(item));
        setMeasuredDimension(
                resolveSize((int) width + itemHeight() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(ROWS * itemHeight() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (items.isEmpty()) return;
        int h = itemHeight();
        float centerY = getHeight() / 2f;
        float x = getWidth() / 2f;
        float baseline = -(paint.ascent() + paint.descent()) / 2;
        int first = (int) Math.floor(position - centerY / h) - 1;
        int last = (int) Math.ceil(position + centerY / h) + 1;
        for (int row = first; row <= last; row++) {
            int index = indexAt(row);
            if (index < 0) continue;
            float y = centerY + (row - position) * h;
            paint.setColor(row == Math.round(position) ? Color.BLACK : Color.GRAY);
            canvas.drawText(items.get(index), x, y + baseline, paint);
        }
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(0, centerY - h / 2f, getWidth(), centerY - h / 2f, paint);
        canvas.drawLine(0, centerY + h / 2f, getWidth(), centerY + h / 2f, paint);
    }
}
