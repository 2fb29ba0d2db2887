/*
 * Callback that a coupon detail screen uses to ask its owner to reload the coupon list.
 */
package pl.wm.snapclub.modules.coupon;

public interface CouponInterface {

    void onRefreshlist();
}
