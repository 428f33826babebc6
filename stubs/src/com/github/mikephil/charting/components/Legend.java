// Stand-in for MPAndroidChart's Legend: when enabled, LineChart writes each data set's label in its
// colour under the lines; not the library.
package com.github.mikephil.charting.components;

public class Legend {
    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
