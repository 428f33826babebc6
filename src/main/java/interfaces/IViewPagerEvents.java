/*
 * Receives forward and back presses from a view pager.
 */
package interfaces;

public interface IViewPagerEvents {
    void forwardPressed();
    void backPressed();
}
