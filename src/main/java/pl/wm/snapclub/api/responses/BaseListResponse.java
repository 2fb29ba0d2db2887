/*
 * Response wrapper extending MBase whose items list is returned by getItem.
 */
package pl.wm.snapclub.api.responses;

import java.util.List;

public class BaseListResponse<T> extends MBase {

    private List<T> items;

    public List<T> getItem() {
        return items;
    }
}
