// Stand-in for MPAndroidChart's ChartTouchListener: only the gesture kinds LineChart reports; not the library.
package com.github.mikephil.charting.listener;

public abstract class ChartTouchListener {
    public enum ChartGesture { NONE, SINGLE_TAP, DOUBLE_TAP, LONG_PRESS, FLING }
}
