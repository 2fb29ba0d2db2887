/*
 * Single no-argument callback asking the implementer to refresh itself.
 */
package pl.wm.snapclub.interfaces;

public interface RefreshInterface {
    void refresh();
}
