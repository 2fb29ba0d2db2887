/*
 * Snap extended with a Source and a key string, both read-only here.
 */
package pl.wm.snapclub.model;

public class Media extends Snap {
    private Source source;
    private String key;

    public Source getSource() {
        return source;
    }
    public String getKey(){
        return key;
    }
}
