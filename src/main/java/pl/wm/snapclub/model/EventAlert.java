package pl.wm.snapclub.model;

/**
 * An alert for the main screen, posted on the EventBus with the HTTP code that caused it.
 */
public class EventAlert {

    private final String message;
    private final int code;

    public EventAlert(String message, int code) {
        this.message = message;
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }
}
