/*
 * One menu entry: a name and a price, both kept as text.
 */
package pl.wm.snapclub.model;

public class ClubMenuItem {

    private String name;
    private String price;

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }
}
