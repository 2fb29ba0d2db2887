package pl.wm.snapclub.api.responses;

/**
 * Wrapper które zawiera oczekiwany obiekt.
 *
 * @param <T>
 */
public class BaseResponse<T> extends MBase {

    private T items; // obiekt

    /**
     * Returns the wrapped object, or null when items was never set.
     */
    public T getItem() {
        return items;
    }

}
