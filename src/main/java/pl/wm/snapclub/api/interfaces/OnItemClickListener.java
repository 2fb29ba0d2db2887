/*
 * Single-method callback that receives one item of type T whenever onItemClick is invoked.
 */
package pl.wm.snapclub.api.interfaces;

public interface OnItemClickListener<T> {

    void onItemClick(T item);

}
