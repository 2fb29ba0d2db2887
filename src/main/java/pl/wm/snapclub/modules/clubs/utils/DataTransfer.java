/*
 * Generic callback that hands an implementer a new list of T.
 */
package pl.wm.snapclub.modules.clubs.utils;

import java.util.List;

public interface DataTransfer<T> {
    void onDataChanged(List<T> data);

}
