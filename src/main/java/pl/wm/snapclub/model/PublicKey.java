/*
 * Holds a token and a public and a private key string, readable through getters only.
 */
package pl.wm.snapclub.model;

public class PublicKey {
    private String token;
    private String pubkey;
    private String privkey;

    public String getToken() {
        return token;
    }

    public String getPubkey() {
        return pubkey;
    }

    public String getPrivkey() {
        return privkey;
    }
}
