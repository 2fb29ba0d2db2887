/*
 * Club contact entry: a type string, meant to match the constants below, and its content, plus ids
 * for the entry and its club. The is...Type checks compare type case-sensitively, so "Phone" does
 * not count as a phone contact.
 */
package pl.wm.snapclub.model;

public class ClubContact {
    public final static String ADRESS_TYPE = "adress";
    public final static String PHONE_TYPE = "phone";
    public final static String MAIL_TYPE = "email";
    public final static String WWW_TYPE = "www";
    public final static String SOCIAL_TYPE = "social";

    private long id;
    private long club_id;
    private String type;
    private String content;

    /**
     * id and club_id stay 0 until they are set.
     */
    public ClubContact(String type, String content) {
        this.type = type;
        this.content = content;
    }

    public long getClub_id() {
        return club_id;
    }

    public void setClub_id(long club_id) {
        this.club_id = club_id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Only phone, mail and address have checks here; www and social types must be compared against
     * the constants directly.
     */
    public boolean isPhoneType() {
        return type.equals(PHONE_TYPE);
    }

    public boolean isMailType() {
        return type.equals(MAIL_TYPE);
    }

    public boolean isAdressType() {
        return type.equals(ADRESS_TYPE);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
