package pl.wm.snapclub.api.request;

public class SendSnapRequest {

    private String type;
    private String description;
    private int anonymous;
    private String token;
    private String key;

    /**
     * aby wysłać SNAP potrzebujemy
     *
     * @param video true dla "video", false dla "image"
     * @param description  description
     * @param anonymous anonymous (0/1)
     * @param token  token
     * @param key key
     */
    public SendSnapRequest(boolean video, String description, boolean anonymous, String token, String key) {
        // Boolean inputs become wire values: video gives "video" or "image", and anonymous gives 1
        // or 0. For example, (true, d, false, t, k) yields type "video" and anonymous 0.
        this.type = video ? "video" : "image";
        this.description = description;
        this.anonymous = anonymous ? 1 : 0;
        this.token = token;
        this.key = key;
    }
}
