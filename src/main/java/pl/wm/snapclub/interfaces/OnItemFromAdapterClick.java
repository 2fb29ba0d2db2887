/*
 * Generic callback that hands a clicked adapter item of type T to its listener.
 */
package pl.wm.snapclub.interfaces;

public interface OnItemFromAdapterClick<T> {
    void onItemClick(T item);
}
