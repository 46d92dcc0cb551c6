/*
 * Stand-in for the kankan wheel widget, which no registry serves: only the members that
 * SearchDialog calls.
 */
package kankan.wheel.widget;

public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
