// Stand-in for MPAndroidChart's Description: only its switch, as the callers set no text, so nothing
// is drawn for it; not the library.
package com.github.mikephil.charting.components;

public class Description {
    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
