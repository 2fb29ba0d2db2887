/*
 * A user profile record with display fallbacks: the name falls back to the email, the nick to the
 * stored name, and the avatar path becomes a full URL when read. UserPreferences stores and
 * restores it as JSON through Gson, and only the name, surname and two club flags have setters.
 */
package pl.wm.snapclub.user;

public class User {

    private long id;
    private String created_at;
    private String name;
    private String nick;
    private String surname;
    private String phone;
    private String role;
    private String api_token;
    private String fb;
    private String gp;
    private String email;
    private String remind_password_token;
    private String avatar;
    private String address;
    private boolean deleted;
    private boolean likeclubs;
    private boolean allclubs;

    public User() {
        if (name == null)
            setName(email);
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        // Falls back to email, so this is null only when name and email are both null.
        return name == null ? email : name;
    }

    public String getNick() {
        // Falls back to the name field itself, not getName, so with nick and name both null this
        // is null even when an email is set.
        return nick == null ? name : nick;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Same value as getApi_token; UserPreferences.getToken reads the token through this one.
     */
    public String getToken() {
        return api_token;
    }

    public String getAddress() {
        return address;
    }

    public String getAvatar() {
        // No avatar gives an empty string instead of null; an empty avatar still gets the base
        // prefix, which is why hasAvatar also checks the length.
        if (avatar == null)
            return "";

        return System.getProperty("snapclub.backend.url", "https://panel.backend.example/") + avatar;
    }

    public boolean hasAvatar() {
        return avatar != null && avatar.length() > 0;
    }

    public boolean hasNick() {
        return nick != null && nick.length() > 0;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getSurname() {
        return surname;
    }

    public String getPhone() {
        return phone;
    }

    public String getRole() {
        return role;
    }

    public String getApi_token() {
        return api_token;
    }

    public String getFb() {
        return fb;
    }

    public String getGp() {
        return gp;
    }

    public String getRemind_password_token() {
        return remind_password_token;
    }

    public String getCreated_at() {
        return created_at;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isLikeclubs() {
        return likeclubs;
    }

    public void setLikeclubs(boolean likeclubs) {
        this.likeclubs = likeclubs;
    }

    public boolean isAllclubs() {
        return allclubs;
    }

    public void setAllclubs(boolean allclubs) {
        this.allclubs = allclubs;
    }
}
