package pl.wm.snapclub.model;

/**
 * The type of a party, one of the categories that api/events/get-types lists.
 */
public class EventType extends Category {

    public EventType() {
    }

    public void setName(String name) {
        this.name = name;
    }
}
