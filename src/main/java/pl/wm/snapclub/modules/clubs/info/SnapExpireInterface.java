/*
 * Single-method callback contract, onSnapExpired, taking no arguments and returning nothing.
 */
package pl.wm.snapclub.modules.clubs.info;

public interface SnapExpireInterface {
    void onSnapExpired();
}
