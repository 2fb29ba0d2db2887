/*
 * Holds base, path and source strings; hasSource is true only when source has more than one
 * character.
 */
package pl.wm.snapclub.model;

public class Source {
    private String base;
    private String path;
    private String source;

    public String getBase() {
        return base;
    }

    public String getPath() {
        return path;
    }

    public String getSource() {
        return source;
    }

    public boolean hasSource() {
        return source != null && source.length() > 1;
    }
}
