/*
 * Describes a coupon: its title, description, discount with its unit, signature, image and the
 * club it belongs to. Every field is exposed through getters only, with no setters.
 */
package pl.wm.snapclub.model;

public class Coupon {

    private long id;
    private String title;
    private String description;
    private String discount;
    private String unit;
    private String signature;
    private String image;
    private Club club;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getDiscount() {
        return discount;
    }

    public String getUnit() {
        return unit;
    }

    public String getSignature() {
        return signature;
    }

    public String getImage() {
        return image;
    }

    public boolean hasImage() {
        // Null and empty text both count as having no image.
        return image != null && image.length() > 0;
    }

    public Club getClub() {
        return club;
    }
}
