package pl.wm.snapclub.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One section of a club's menu with its items.
 */
public class ClubMenu {

    private String name;
    private List<ClubMenuItem> items;

    public String getName() {
        return name;
    }

    public List<ClubMenuItem> getItems() {
        return items != null ? items : new ArrayList<ClubMenuItem>();
    }
}
