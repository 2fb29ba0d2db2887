/*
 * Single-method callback contract, onScrollRequest, with no arguments or result.
 */
package pl.wm.snapclub.modules.clubs.utils;

public interface ScrollInterface {
    void onScrollRequest();
}
