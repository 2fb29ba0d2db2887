/*
 * Single-method callback contract, onUpdateHomeBottomInfo, with no arguments or result.
 */
package pl.wm.snapclub.modules.clubs.utils;

public interface UpdateHomeBottomInfoListener {
    void onUpdateHomeBottomInfo();
}
