// Stand-in for MPAndroidChart's ILineDataSet: what LineChart reads from a data set to draw it; not the library.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

public interface ILineDataSet {
    List<Entry> getValues();

    String getLabel();

    int getColor();

    float getLineWidth();

    boolean isHighlightEnabled();
}
