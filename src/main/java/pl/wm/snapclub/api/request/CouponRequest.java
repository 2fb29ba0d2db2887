/*
 * Request body carrying two lists of long ids, categories and clubs, that can be replaced after
 * construction.
 */
package pl.wm.snapclub.api.request;

import java.util.ArrayList;
import java.util.List;

public class CouponRequest  {

    private List<Long> categories;
    private List<Long> clubs;

    /**
     * Keeps the caller's lists by reference, so later changes to them show through, unlike the
     * setters below.
     */
    public CouponRequest(List<Long> categories, List<Long> clubs) {
        this.categories = categories;
        this.clubs = clubs;
    }

    public CouponRequest() {
    }

    public List<Long> getCategories() {
        return categories;
    }

    /**
     * Copies into a new ArrayList, so a null argument throws NullPointerException from that
     * constructor.
     */
    public void setCategories(List<Long> categories) {
        this.categories = new ArrayList<>(categories);
    }

    public List<Long> getClubs() {
        return clubs;
    }

    public void setClubs(List<Long> clubs) {
        this.clubs = new ArrayList<>(clubs);
    }
}
