// Stand-in for MPAndroidChart's OnChartValueSelectedListener: a tap on a LineChart selects the nearest
// entry or nothing; not the library.
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public interface OnChartValueSelectedListener {
    void onValueSelected(Entry e, Highlight h);

    void onNothingSelected();
}
