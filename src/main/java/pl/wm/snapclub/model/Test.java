/*
 * Read-only holder for a single text string, with no setter.
 */
package pl.wm.snapclub.model;

public class Test {
    private String text;

    public String getText() {
        return text;
    }
}
