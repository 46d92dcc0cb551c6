/*
 * Stand-in for the kankan wheel widget, which no registry serves: only the members that
 * SearchDialog calls.
 */
package kankan.wheel.widget;

/** The items of a wheel, from an array. */
public class ArrayWheelAdapter<T> {
    private T[] items;

    public ArrayWheelAdapter(T[] items) {
        this.items = items;
    }

    int getItemsCount() {
        return items.length;
    }

    String getItem(int index) {
        return items[index].toString();
    }
}
