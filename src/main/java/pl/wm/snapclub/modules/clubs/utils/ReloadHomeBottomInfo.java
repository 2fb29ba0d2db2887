/*
 * Empty class with only a no-argument constructor and no fields.
 */
package pl.wm.snapclub.modules.clubs.utils;

public class ReloadHomeBottomInfo {

    public ReloadHomeBottomInfo() {
    }
}
