/*
 * Callback contract with a single no-argument method, hideAdd, returning nothing.
 */
package pl.wm.snapclub.interfaces;

public interface AddInterface {
    void hideAdd();
}
