package pl.wm.snapclub.model;

/**
 * A named group that lists are filtered by: a coupon category or a party type.
 */
public class Category {

    protected long id;
    protected String name;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
