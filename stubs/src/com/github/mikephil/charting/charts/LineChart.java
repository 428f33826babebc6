// Stand-in for MPAndroidChart's LineChart: a plain View that keeps its LineData and draws each data
// set's line in the set's colour, scaled to the view, with the enabled axes' end labels and the legend.
// Taps select the nearest entry and are reported to the listeners; it does not zoom or pan, so the
// drag, scale and pinch settings are only kept. Not the library.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener.ChartGesture;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/**
 * Extends View, whereas the library's LineChart is a ViewGroup built on BarLineChartBase. It draws
 * no grid lines, circles, value texts, description text or highlight marker, and it places axis
 * labels only at the ends of the range instead of at the library's spaced intervals.
 */
public class LineChart extends View {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final GestureDetector detector;
    private LineData data;
    private OnChartGestureListener gestureListener;
    private OnChartValueSelectedListener selectedListener;
    private ChartGesture lastGesture = ChartGesture.NONE;
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean pinchZoom;
    /**
     * Only stored here. The library fills the area behind the lines with a grid background when
     * this is set.
     */
    private boolean drawGridBackground;
    private float phaseX = 1f; // share of the x range drawn, animated by animateX
    private float left, top, right, bottom; // the lines' area
    private float xMin, xMax, yMin, yMax;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                lastGesture = ChartGesture.SINGLE_TAP;
                if (gestureListener != null) gestureListener.onChartSingleTapped(e);
                select(e.getX());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                lastGesture = ChartGesture.DOUBLE_TAP;
                if (gestureListener != null) gestureListener.onChartDoubleTapped(e);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                lastGesture = ChartGesture.LONG_PRESS;
                if (gestureListener != null) gestureListener.onChartLongPressed(e);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                lastGesture = ChartGesture.FLING;
                if (gestureListener != null) gestureListener.onChartFling(e1, e2, vx, vy);
                return true;
            }
        });
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    /** Redraws from the data's current bounds. */
    public void notifyDataSetChanged() {
        invalidate();
    }

    /** Draws the lines from left to right over the given time. */
    public void animateX(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(durationMillis);
        animator.addUpdateListener(a -> {
            phaseX = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        gestureListener = listener;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectedListener = listener;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The stub only reacts while data is set, and it never scales or translates, so
        // onChartScale and onChartTranslate are never called.
        if (!touchEnabled || data == null) return super.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && gestureListener != null) {
            gestureListener.onChartGestureStart(event, lastGesture);
        }
        detector.onTouchEvent(event);
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && gestureListener != null) {
            gestureListener.onChartGestureEnd(event, lastGesture);
        }
        return true;
    }

    /** Reports the entry nearest to the tapped x among the sets that allow highlighting, or nothing. */
    private void select(float x) {
        // The library keeps the selected entry and draws a highlight on it. Here the selection is
        // only reported to the listener, and nothing on the chart changes.
        if (selectedListener == null) return;
        Entry nearest = null;
        int nearestSet = -1;
        for (int i = 0; i < data.getDataSets().size(); i++) {
            ILineDataSet set = data.getDataSets().get(i);
            if (!set.isHighlightEnabled()) continue;
            for (Entry e : set.getValues()) {
                if (nearest == null || Math.abs(toX(e.getX()) - x) < Math.abs(toX(nearest.getX()) - x)) {
                    nearest = e;
                    nearestSet = i;
                }
            }
        }
        if (nearest == null) selectedListener.onNothingSelected();
        else selectedListener.onValueSelected(nearest, new Highlight(nearest.getX(), nearest.getY(), nearestSet));
    }

    private float toX(float x) {
        return left + (x - xMin) / (xMax - xMin) * (right - left);
    }

    private float toY(float y) {
        return bottom - (y - yMin) / (yMax - yMin) * (bottom - top);
    }

    private String label(AxisBase axis, float value) {
        return axis.getValueFormatter() != null ? axis.getValueFormatter().getFormattedValue(value, axis) : String.valueOf(Math.round(value));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no data the library writes its no-data text in the view, but this stub leaves the
        // view blank.
        if (data == null || data.getXMin() > data.getXMax()) return; // no data or no entries
        xMin = data.getXMin();
        xMax = data.getXMax() > xMin ? data.getXMax() : xMin + 1;
        // Only the left axis's fixed range is used for scaling. The library gives each axis its
        // own range, built from the data sets that depend on it.
        yMin = Float.isNaN(axisLeft.getAxisMinimum()) ? data.getYMin() : axisLeft.getAxisMinimum();
        yMax = Float.isNaN(axisLeft.getAxisMaximum()) ? data.getYMax() : axisLeft.getAxisMaximum();
        if (yMax <= yMin) yMax = yMin + 1;

        float line = textPaint.getFontSpacing();
        float labelWidth = textPaint.measureText(label(axisLeft, yMax)) + line / 2;
        left = getPaddingLeft() + (axisLeft.isEnabled() ? labelWidth : 0);
        right = getWidth() - getPaddingRight() - (axisRight.isEnabled() ? labelWidth : 0);
        top = getPaddingTop() + line / 2 + (xAxis.isEnabled() && xAxis.getPosition() == XAxis.XAxisPosition.TOP ? line : 0);
        bottom = getHeight() - getPaddingBottom() - line / 2
                - (xAxis.isEnabled() && xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? line : 0)
                - (legend.isEnabled() ? line : 0);

        float xEnd = xMin + phaseX * (xMax - xMin);
        for (ILineDataSet set : data.getDataSets()) {
            Path path = new Path();
            for (Entry e : set.getValues()) {
                if (e.getX() > xEnd) break;
                if (path.isEmpty()) path.moveTo(toX(e.getX()), toY(e.getY()));
                else path.lineTo(toX(e.getX()), toY(e.getY()));
            }
            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, set.getLineWidth(), getResources().getDisplayMetrics()));
            canvas.drawPath(path, linePaint);
        }

        drawYLabels(canvas, axisLeft, Paint.Align.RIGHT, left - line / 4);
        // The right axis is labelled with the left axis's range (yMax and yMin), not with a range
        // of its own.
        drawYLabels(canvas, axisRight, Paint.Align.LEFT, right + line / 4);
        if (xAxis.isEnabled()) {
            float y = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? bottom + line : top - line / 2;
            textPaint.setColor(xAxis.getTextColor());
            textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(label(xAxis, xMin), left, y, textPaint);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(label(xAxis, data.getXMax()), right, y, textPaint);
        }
        if (legend.isEnabled()) {
            textPaint.setTextAlign(Paint.Align.LEFT);
            float x = left;
            for (ILineDataSet set : data.getDataSets()) {
                textPaint.setColor(set.getColor());
                canvas.drawText(set.getLabel(), x, getHeight() - getPaddingBottom() - line / 4, textPaint);
                x += textPaint.measureText(set.getLabel()) + line;
            }
        }
    }

    private void drawYLabels(Canvas canvas, YAxis axis, Paint.Align align, float x) {
        if (!axis.isEnabled()) return;
        textPaint.setColor(axis.getTextColor());
        textPaint.setTextAlign(align);
        float half = (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(label(axis, yMax), x, top - half, textPaint);
        canvas.drawText(label(axis, yMin), x, bottom - half, textPaint);
    }
}
