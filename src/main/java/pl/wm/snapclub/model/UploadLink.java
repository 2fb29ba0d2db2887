/*
 * Wraps a single Source, exposed through a getter with no setter.
 */
package pl.wm.snapclub.model;

public class UploadLink {
    private Source source;

    public Source getSource() {
        return source;
    }
}
