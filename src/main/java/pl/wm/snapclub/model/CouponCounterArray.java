/*
 * List of CouponCounter entries, looked up and removed by coupon id. The list stays null until the
 * list constructor, setList or the first add; get and remove treat null or empty as no match.
 */
package pl.wm.snapclub.model;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class CouponCounterArray {

    private List<CouponCounter> list;

    public CouponCounterArray() {
    }

    public CouponCounterArray(List<CouponCounter> list) {
        // Copies the argument, unlike setList, which keeps the caller's list.
        this.list = new ArrayList<>(list);
    }

    public List<CouponCounter> getList() {
        return list;
    }

    public void setList(List<CouponCounter> list) {
        this.list = list;
    }

    public void add(CouponCounter couponCounter) {
        if (list == null) {
            list = new ArrayList<>();
            list.add(couponCounter);
        } else
            list.add(couponCounter);

    }

    @Nullable
    public CouponCounter get(long couponId) {
        CouponCounter result = null;
        if (list != null && !list.isEmpty()) {

            // The loop does not stop at a match, so with duplicate ids the last one is returned.
            for (CouponCounter element : list) {
                if (element.getCouponId() == couponId){
                    result = element;
                }
            }
        }
        return result;
    }

    public void remove(long couponId) {

        if (list != null && !list.isEmpty()) {
            for(int i=0; i<list.size(); i++){

                // Only the first entry with the id is removed.
                if (list.get(i).getCouponId() == couponId){
                    list.remove(i);
                    break;
                }
            }
        }

    }


}
