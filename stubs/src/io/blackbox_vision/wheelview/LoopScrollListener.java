// Stand-in for WheelView's (io.blackbox_vision.wheelview) selection callback; not the library.
package io.blackbox_vision.wheelview;

public interface LoopScrollListener {
    /** Called with the index of the newly selected item. */
    void onItemSelect(int item);
}
