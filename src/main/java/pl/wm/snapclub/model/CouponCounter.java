/*
 * Pairs a coupon id with an end time stored as epoch milliseconds. The Calendar overloads convert
 * to and from that single long field.
 */
package pl.wm.snapclub.model;

import java.util.Calendar;

public class CouponCounter {

    private long couponId;
    private long timeTo;

    public CouponCounter() {
    }

    public CouponCounter(long couponId, long timeTo) {
        this.couponId = couponId;
        this.timeTo = timeTo;
    }

    public CouponCounter(long couponId, Calendar calendarTimeTo) {
        this.couponId = couponId;
        this.timeTo = calendarTimeTo.getTimeInMillis();
    }

    public long getCouponId() {
        return couponId;
    }

    public void setCouponId(long couponId) {
        this.couponId = couponId;
    }

    public long getTimeTo() {
        return timeTo;
    }

    public Calendar getCalendarTimeTo(){
        // A new Calendar in the default time zone is built on each call, so changing it leaves
        // timeTo untouched.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeTo);
        return c;
    }

    public void setTimeTo(long timeTo) {
        this.timeTo = timeTo;
    }

    public void setTimeTo(Calendar c) {
        this.timeTo = c.getTimeInMillis();
    }


}
